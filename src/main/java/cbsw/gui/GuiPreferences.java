package cbsw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Static helpers for File menu items that import and export preference trees as XML, plus
 * component walkers that follow the same rules as those in GuiJPanel.
 */
public class GuiPreferences {
	
	
	public GuiPreferences() {
	}
	
	/*
	 * MENU ITEM COMMANDS
	 */
	
	//
	// File
	//
	
	//
	// File | Import
	//
	
	static ActionListener importAL = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			importPreferences();
		}
	};
	
	
	//
	// File | Export
	//
	
	static ActionListener exportAL = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// Passing null makes exportPreferences ask for the node path first.
			exportPreferences(null);
		}
	};
	
	
	/**
	 * Appends Import... then Export... to the given menu. Calling it twice adds the items twice.
	 */
	public static void addMenuItems(JMenu jM){
		//
		// File | Import
		//
		JMenuItem jMI = new JMenuItem("Import...");
		jMI.addActionListener(importAL);
		jM.add(jMI);
		//
		// File | Export
		//
		jMI = new JMenuItem("Export...");
		jMI.addActionListener(exportAL);
		jM.add(jMI);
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
		// The component name is the key. JCheckBox and JTextField are matched before Container
		// since both are Containers. A null component is logged and skipped, not fatal.
		for (Component component : components) {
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
		// Absent keys reset check boxes to false and text fields to empty text.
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
		// An empty stored string counts as no value and leaves the component as it is.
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

	
	//
	// Import
	//
	
	
	public static void importPreferences() {
		// Make a file chooser according to local convention.
		JFileChooser fileChooser = new JFileChooser();
		
		// Set to read only ".xml" file type.
		FileFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
		
		// The filter only narrows what the dialog lists. A name typed by hand is opened whatever
		// its extension.
		fileChooser.setFileFilter(filter);
		// Show dialog and read the selected file.
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			 try (FileInputStream fileInputStream = new FileInputStream(fileChooser.getSelectedFile())) {
				Preferences.userRoot();
				// Nodes go to the locations named inside the XML document, not under a node chosen
				// here. Values for keys that already exist are replaced.
				Preferences.importPreferences(fileInputStream);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Import failed: " + e);
			} catch (InvalidPreferencesFormatException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Import failed: " + e);
			}
		}
	}

	//
	// Export
	//
	
	public static void exportPreferences(String key) {
		// A null key prompts for a path. Cancelling the prompt gives null and returns before any
		// file dialog.
		if(key==null)key = JOptionPane.showInputDialog("Enter preferences path");
		if(key==null)return;
		// Make a file chooser according to local convention.
		JFileChooser fileChooser = new JFileChooser();
		
		// Set to read only ".xml" file type.
		FileFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
		
		fileChooser.setFileFilter(filter);
		// Show dialog and write to the selected file.
		if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			 // The file is written under exactly the chosen name; .xml is not appended.
			 try (FileOutputStream fos = new FileOutputStream(fileChooser.getSelectedFile())) {
				// The key is a path under the user root. node creates it if absent, so an unknown
				// path exports an empty node rather than failing. exportSubtree writes the node
				// and all its descendants.
				Preferences.userRoot().node(key).exportSubtree(fos);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
	}

}
