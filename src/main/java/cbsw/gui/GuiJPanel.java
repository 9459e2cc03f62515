package cbsw.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel whose fields take their start values from a Preferences node and can write them back.
 * Each key is prefsPrefix followed by the given key. The same string is set as the component's
 * name, and the static walkers below use that name as the key.
 */
public class GuiJPanel extends JPanel {
	
	
	protected Preferences prefs;
	protected String prefsPrefix;
	protected JFrame jF;
	protected JMenuBar mB;
	
	
	/**
	 * The path is resolved against the node of this class's package. A path starting with a slash
	 * is taken from the user root instead.
	 */
	public GuiJPanel(String path, String prefsPrefix){
		prefs = Preferences.userNodeForPackage(GuiJPanel.class).node(path);
		this.prefsPrefix = prefsPrefix;
	}
	
	
	public GuiJPanel(Preferences prefs, String prefsPrefix){
		this.prefs = prefs;
		this.prefsPrefix = prefsPrefix;
	}
	
	
	public Preferences getPrefsUserNode(){
		return prefs;
	}
	
	
	public Preferences setPrefsUserNode(String path, String prefsPrefix){
		prefs = Preferences.userNodeForPackage(GuiJPanel.class).node(path);
		this.prefsPrefix = prefsPrefix;
		return prefs;
	}
	
	
	public Preferences setPrefsUserNode(Preferences prefs, String prefsPrefix){
		this.prefs = prefs;
		this.prefsPrefix = prefsPrefix;
		return this.prefs;
	}
	
	
	/**
	 * Create a text field with an entry that is stored into prefs with the key given
	 * whenever the field fires an action, if saveOnUpdate is set.
	 * Used to eliminate a lot of code reuse and make the code cleaner. If a title is
	 * given, the field is also added to a titled panel, but the field itself is returned.
	 * @param key
	 * @param defaultVal
	 * @param w - width of the field in characters.
	 * @param title
	 * @param tip
	 * @param saveOnUpdate
	 * @return the JTextField.
	 */
	public JTextField makeTF(String key, String defaultVal, int w, String title, String tip, boolean saveOnUpdate) {
		// The stored value takes precedence; defaultVal is used only when prefsPrefix+key has no
		// entry.
		JTextField jTF = new JTextField(prefs.get(prefsPrefix+key,defaultVal), w);
		// The name is the preference key for the listener below and for savePreferences and
		// updateFields. Renaming the field later would make them read and write a different key.
		jTF.setName(prefsPrefix+key);
		// A text field fires an action only on Enter, so edits left without pressing Enter are
		// stored only by a later savePreferences.
		if(saveOnUpdate){
			class JTFAL implements ActionListener {
				public void actionPerformed(ActionEvent ae) {
					JTextField jTF = (JTextField) ae.getSource();
					prefs.put(jTF.getName(), jTF.getText());
				}
			}
			jTF.addActionListener(new JTFAL());
		}
		jTF.setToolTipText(tip);
		if(title!=null){
			JPanel jTFP = new JPanel();
			jTFP.setBorder(BorderFactory.createTitledBorder(title));
			jTFP.add(jTF);
		}
		return jTF;
	}
	
	
	/**
	 * Create a formatted text field with an entry that is stored into prefs with the key given
	 * whenever the field fires an action, if saveOnUpdate is set.
	 * Used to eliminate a lot of code reuse and make the code cleaner. If a title is
	 * given, the field is also added to a titled panel, but the field itself is returned.
	 * @param format 
	 * @param key
	 * @param defaultVal
	 * @param w - width of the field in characters.
	 * @param title
	 * @param tip
	 * @param saveOnUpdate
	 * @return the JTextField.
	 */
	public JTextField makeTF(Format format, String key, String defaultVal, int w, String title, String tip, boolean saveOnUpdate) {
		JFormattedTextField jTF = new JFormattedTextField(format);
		// Columns and text are set separately because this constructor takes only the format.
		jTF.setColumns(w);
		jTF.setText(prefs.get(prefsPrefix+key,defaultVal));
		jTF.setName(prefsPrefix+key);
		if(saveOnUpdate){
			class JTFAL implements ActionListener {
				public void actionPerformed(ActionEvent ae) {
					JTextField jTF = (JTextField) ae.getSource();
					prefs.put(jTF.getName(), jTF.getText());
				}
			}
			jTF.addActionListener(new JTFAL());
		}
		jTF.setToolTipText(tip);
		if(title!=null){
			JPanel jTFP = new JPanel();
			jTFP.setBorder(BorderFactory.createTitledBorder(title));
			jTFP.add(jTF);
		}
		return jTF;
	}
	
	
	/**
	 * Create a check box whose state is read from prefs and, if saveOnUpdate is set,
	 * stored back into prefs whenever it changes.
	 * @param key
	 * @param title
	 * @param defaultVal
	 * @param saveOnUpdate
	 * @return the JCheckBox.
	 */
	
	public JCheckBox makeCheckBox(String key, String title, boolean defaultVal, boolean saveOnUpdate){
		// Preferences.getBoolean yields defaultVal both when the key is absent and when the stored
		// string is neither true nor false.
		boolean check = prefs.getBoolean(prefsPrefix+key, defaultVal);
		JCheckBox jCB = new JCheckBox(title, check);
		jCB.setName(prefsPrefix+key);
		// A check box fires an action on each click, so every change is stored at once.
		if(saveOnUpdate){
			class JCBAL implements ActionListener {
				public void actionPerformed(ActionEvent ae) {
					JCheckBox jCB = (JCheckBox)ae.getSource();
					prefs.putBoolean(jCB.getName(), jCB.isSelected());
				}
			}
			jCB.addActionListener(new JCBAL());
		}
		return jCB;
	}
	
	
	/**
	 * Returns the new bordered panel, not comp, unlike makeTF, which returns the field.
	 */
	public static JPanel addBorder(JComponent comp, String title){
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(comp);
		return panel;
	}



	/**
	 * Puts this panel in a new frame with an empty menu bar and keeps both, so getFrame and
	 * getMenuBar return them. A second call replaces both.
	 */
	public JFrame makeFrame(String title){
		jF = new JFrame(title);
		Container cont = jF.getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add(this);
		mB = new JMenuBar();
		jF.setJMenuBar(mB);
		return jF;
	}
	
	public JFrame getFrame(){
		return jF;
	}
	
	
	/**
	 * Same layout as the instance version, but neither frame nor menu bar is kept. The menu bar is
	 * reached through the returned frame's getJMenuBar.
	 */
	public static JFrame makeFrame(JPanel panel, String title){
		JFrame jF = new JFrame(title);
		Container cont = jF.getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add(panel);
		jF.setJMenuBar(new JMenuBar());
		return jF;
	}
	
	public JMenuBar getMenuBar(){
		return mB;
	}
	
	
	
	/**
	 * searches up through the hierarchy of components until it finds a
	 * Frame and returns its MenuBar. Returns null if there is no Frame.
	 * 
	 * @param container
	 * @return
	 */
	public static MenuBar getMenuBar(Container container) {
		// A null here also ends the upward walk when no Frame was passed. Only the AWT MenuBar is
		// returned, so a JMenuBar set with setJMenuBar is not found this way.
		if (container == null) {
			System.out.println("GuiJPanel.getMenuBar(): Null container. Aborting...");
			return null;
		}
		if (container instanceof Frame) return ((Frame) container).getMenuBar();
		if (container instanceof Container) return getMenuBar(container.getParent());
		return null;
	}
	
	/**
	 * Recursively look through all components of the container passed in to
	 * find JCheckBoxes and JTextFields and then get their values into the
	 * prefs passed in.
	 * 
	 * @param prefs
	 * @param container
	 */
	public static void savePreferences(Preferences prefs, Container container) {
		if (prefs == null) {
			System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
			return;
		}
		if (container == null) {
			System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
			return;
		}
		Component[] components = container.getComponents();
		for (Component component : components) {
			// JCheckBox and JTextField are tested before Container because both are Containers; in
			// the other order they would be walked instead of saved. A JFormattedTextField takes
			// the JTextField branch. A null component is logged and the loop goes on.
			if (component == null) {
				System.out.println("GuiJPanel.savePreferences(): Null component. Aborting...");
			} else if (component instanceof JCheckBox) {
				if (component.getName() == null) System.out.println("CheckBox component name is null");
				else {
					System.out.println(prefs.absolutePath() + "/" + component.getName() + "=" + ((JCheckBox)component).isSelected());
					prefs.putBoolean(component.getName(), ((JCheckBox)component).isSelected());
				}
			} else if (component instanceof JTextField) {
				if (component.getName() == null) System.out.println("TextField component name is null");
				else if (((JTextField)component).getText() == null) System.out.println("TextField text is null");
				else {
					System.out.println(prefs.absolutePath() + "/" + component.getName() + "=" + ((JTextField)component).getText());
					prefs.put(component.getName(), ((JTextField)component).getText());
				}
			} else if (component instanceof Container)
				savePreferences(prefs, (Container) component);
		}
	}
	
	
	
	/**
	 * Recursively look through all components of the container passed in to
	 * find JCheckBoxes and JTextFields and set their values to the ones in
	 * prefs.
	 * 
	 * @param prefs
	 * @param container
	 */
	public static void updateFields(Preferences prefs, Container container) {
		if (prefs == null) {
			System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
			return;
		}
		if (container == null) {
			System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
			return;
		}
		Component[] components = container.getComponents();
		// Keys with no stored value reset the component: check boxes to false, text fields to
		// empty text.
		for (Component component : components) {
			if (component == null) {
				System.out.println("GuiJPanel.updateFields(): Null component. Aborting...");
			} else if (component instanceof JCheckBox) {
				if (component.getName() == null) System.out.println("CheckBox component name is null");
				else {
					((JCheckBox)component).setSelected(prefs.getBoolean(component.getName(), false));
				}
			} else if (component instanceof JTextField) {
				if (component.getName() == null) System.out.println("TextField component name is null");
				else if (((JTextField)component).getText() == null) System.out.println("TextField text is null");
				else {
					((JTextField)component).setText(prefs.get(component.getName(), ""));
				}
			} else if (component instanceof Container)
				updateFields(prefs, (Container) component);
		}
	}

	
	
	/**
	 * Recursively look through all components of the container passed in to
	 * find JCheckBoxes and JTextFields and set their values to the ones in
	 * prefs, but only if the keys have a value in the prefs.
	 * 
	 */
	public static void updateUndefinedFields(Preferences prefs, Container container) {
		if (prefs == null) {
			System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
			return;
		}
		if (container == null) {
			System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
			return;
		}
		Component[] components = container.getComponents();
		// A key counts as set only when its stored string is non-empty, so a stored empty text is
		// skipped like an absent one. For a check box the raw string is tested first, then parsed
		// as a boolean.
		for (Component component : components) {
			if (component == null) {
				System.out.println("GuiJPanel.updateFields(): Null component. Aborting...");
			} else if (component instanceof JCheckBox) {
				if (component.getName() == null) System.out.println("CheckBox component name is null");
				else if (!prefs.get(component.getName(),"").equals("")) {
					((JCheckBox)component).setSelected(prefs.getBoolean(component.getName(), false));
				}
			} else if (component instanceof JTextField) {
				if (component.getName() == null) System.out.println("TextField component name is null");
				else if (((JTextField)component).getText() == null) System.out.println("TextField text is null");
				else if (!prefs.get(component.getName(), "").equals("")) {
					((JTextField)component).setText(prefs.get(component.getName(), ""));
				}
			} else if (component instanceof Container)
				updateUndefinedFields(prefs, (Container) component);
		}
	}

	
	/*
	 * MENU ITEM COMMANDS
	 */
	
	//
	// Exit
	//
	
	ActionListener exitAL = new ActionListener() {
		// Ends the JVM at once. Values not already written by a listener or savePreferences are
		// not stored here.
		public void actionPerformed(ActionEvent ae) {
			System.exit(0);
		}
	};
	
	
	public JMenu makeMainMenu(String title){
		JMenu jM = new JMenu(title);
		JMenuItem jMI  = new JMenuItem("Exit");
		jMI.addActionListener(exitAL);
		jM.add(jMI);
		return jM;
	}
}
