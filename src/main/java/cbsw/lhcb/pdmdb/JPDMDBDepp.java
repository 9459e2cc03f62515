/*
 * Starts the PDMDB tester window over a connected device. The constructor opens the first
 * selectable device, asks for a hardware name and a sequence name, and unmarshals the MuDaq
 * description and the TesterSequence from XML addresses built from those names. It also publishes
 * the MuDaq in a static field and initialises it with the device and preferences. Preferences keep
 * the last names, the MTB socket URL and a fusing-token expiry time. The constructor must finish
 * before makePanel, which uses testerSequence, and before makeMainMenu, whose MuDaq item reads the
 * static field.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class JPDMDBDepp {
	JniAdeptDepp depp;
	MuDaq muDaq;

	TesterSequence testerSequence;
	JFrame testerJF;

	Preferences prefs;

	JTextField fusingTF;

	public JPDMDBDepp() {
		prefs= Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
		String[] sl= JniAdeptDepp.selectConnectedDevice();
		// sl[1] is used as the device name, so fewer than two entries ends the program with status
		// 0.
		if (sl==null || sl.length<2) {
			System.err.println("No connected device found. Exiting...");
			System.exit(0);
		}
		System.out.println("Connecting to " + sl[1]);
		depp= new JniAdeptDepp(sl[1]);
		// A failure to open or enable is only logged, and start-up goes on with the unopened
		// device.
		try {
			depp.open();
			depp.enable();
		} catch (Exception e) {
			System.err.println("JPDMDBDepp.JPDMDBDepp(): " + e);
		}
		// The default is the last stored name, or mudaqr; a cancelled dialog returns null.
		String hardware= (String) JOptionPane.showInputDialog(null, "Choose hardware", "Name", JOptionPane.WARNING_MESSAGE, null, null, prefs.get("unmarshal.name", "mudaqr"));
		if (hardware==null) {
			System.err.println("No hardware description specified. Exiting...");
			System.exit(0);
		}
		prefs.put("unmarshal.name", hardware);
		// The address is the stored prefix, a slash, the hardware name and .xml, so the name
		// mudaqr gives prefix/mudaqr.xml.
		muDaq= (MuDaq) Cbsw.unmarshal(prefs.get("unmarshal.xml", "http://daq.example/lhcb/muDAQ/xml") + "/" + hardware + ".xml", MuDaq.class);
		// The static field is set before init, and the menu action reads it later.
		MuDaq.muDaq= muDaq;
		muDaq.init(depp, prefs);

		String sequence= (String) JOptionPane.showInputDialog(null, "Sequence name", "Name", JOptionPane.WARNING_MESSAGE, null, null, prefs.get("sequence.name", "testerSequence"));
		if (sequence==null) {
			System.err.println("No hardware description specified. Exiting...");
			System.exit(0);
		}
		prefs.put("sequence.name", sequence);
		// Unlike the hardware file, this base address is fixed and not read from preferences.
		testerSequence= (TesterSequence) Cbsw.unmarshal("http://daq.example/lhcb/PDMDB/xml/" + sequence + ".xml", TesterSequence.class);
	}

	public JPanel makePanel() {
		JPanel jp= new JPanel();
		jp.setLayout(new GridBagLayout());
		GridBagConstraints g= new GridBagConstraints();
		g.fill= GridBagConstraints.VERTICAL;
		g.anchor= GridBagConstraints.CENTER;

		g.insets= new Insets(2, 2, 2, 2);
		g.weightx= 1.0;
		g.fill= GridBagConstraints.BOTH;

		JPanel jp1= new JPanel();
		jp1.setBorder(BorderFactory.createTitledBorder("Fusing token"));
		// The expiry is shown read-only and changes only through the two buttons below.
		fusingTF= new JTextField(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
		fusingTF.setEditable(false);
		jp1.add(fusingTF);
		JButton jb1= new JButton("Extend");
		jb1.addActionListener((e)->{
			extendFusingToken();
		});
		jp1.add(jb1);
		jb1= new JButton("Discard");
		jb1.addActionListener((e)->{
			discardFusingToken();
		});
		jp1.add(jb1);
		// REMAINDER ends the grid row, so the token panel and the sequence panel each take a full
		// row.
		g.gridwidth= GridBagConstraints.REMAINDER;
		jp.add(jp1, g);

		g.gridwidth= GridBagConstraints.REMAINDER;
		jp.add(testerSequence.makePanel(), g);

		return jp;
	}

	public void extendFusingToken() {
		// Stores an expiry nine hours from now as an ISO local date-time, then shows the stored
		// value again.
		prefs.put("fusing-expiry", LocalDateTime.now().plusHours(9).toString());
		fusingTF.setText(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
	}

	public void discardFusingToken() {
		// Stores a time one hour in the past, so the stored expiry has already passed.
		prefs.put("fusing-expiry", LocalDateTime.now().minusHours(1).toString());
		fusingTF.setText(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
	}

	ActionListener socketUrlAL= new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Cancelling returns null, which leaves the stored socket URL as it was.
			String s= JOptionPane.showInputDialog("Please enter socket URL", prefs.get("mtb.socket", "http://:7999"));
			if (s!=null) prefs.put("mtb.socket", s);
		}
	};

	public JMenu makeMainMenu(String s) {
		JMenu jm= new JMenu(s);
		GuiPreferences.addMenuItems(jm);
		jm.addSeparator();
		JMenuItem muDaqJMI= new JMenuItem("MuDaq...");
		muDaqJMI.addActionListener((ActionEvent e)->{
			// Needs the constructor to have set MuDaq.muDaq, or this throws NullPointerException.
			MuDaq.muDaq.muDaqJF.setVisible(true);
		});
		jm.add(muDaqJMI);
		JMenuItem socketJMI= new JMenuItem("Set MTB socket...");
		socketJMI.addActionListener(socketUrlAL);
		jm.add(socketJMI);
		jm.addSeparator();
		JMenuItem jmi= new JMenuItem("Exit");
		jmi.addActionListener((ActionEvent e)->{
			System.exit(0);
		});
		jm.add(jmi);
		return jm;		
	}

	public static void main(String[] args) {
		try {
			// Waits one second before building the GUI; an interrupt is only logged.
			Thread.sleep(1000);
		} catch(Exception e) {
			System.err.println("JPDMDBDepp.main(): " + e);
		}
		String lafName = UIManager.getCrossPlatformLookAndFeelClassName();
		try { 
			UIManager.setLookAndFeel(lafName);
		} catch (Exception e) { 
			System.err.println("Error loading " + lafName + ": " + e); 
		}
		// These colours override the look-and-feel defaults for components created after this
		// point.
		UIManager.put("Button.background", new Color(220, 220, 220));
		UIManager.put("TextField.background", new Color(240, 240, 240));
		UIManager.put("TextArea.background", new Color(240, 240, 240));
		UIManager.put("Table.background", new Color(240, 240, 240));
		JPDMDBDepp jfe= new JPDMDBDepp();
		JFrame jf= GuiJPanel.makeFrame(jfe.makePanel(), "JPDMDBDepp");
		// Relies on GuiJPanel.makeFrame having given the frame a menu bar.
		jf.getJMenuBar().add(jfe.makeMainMenu("Main"));
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.pack();
		jf.setVisible(true);
	}

}
