/*
 * Runs a hardware test sequence for a detector-board tester and records the results: an ordered
 * list of Command objects, bound from an XML "testerSequence" document, is shown as buttons and
 * can be played, paused, stepped or looped. The static methods are the command actions: each takes
 * a String[] of arguments and returns a "OK|..." or "FAIL|..." string. They share static state:
 * the test directory, the command-response log, the test summary XML writer and the module
 * inventory. prepareTests must run before any results reach files, and endOfTests closes them
 * again. A SwingWorker walks the shared list iterator, so goTo can redirect the running sequence
 * by replacing it.
 */
package cbsw.lhcb.pdmdb;

import cbsw.CsrBitSet;
import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.DOMException;

/**
 * Only annotated members are bound, so commandList is the only field read from or written to the
 * XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "testerSequence")
public class TesterSequence
	{
	private Preferences prefs;
	/**
	 * Filled by JAXB from each "command" element in document order, which is the order in which
	 * the sequence runs; makePanel, prepare, step, go and TestTask all iterate this list.
	 */
	@XmlElement(
		name = "command")
	private ArrayList<Command> commandList;
	/**
	 * Remaining goTo jumps: zero means the next goTo starts a new loop, and a negative start value
	 * keeps decreasing, so it never reaches zero again.
	 */
	private int iterations; // used by the goTo command
	/**
	 * Cursor shared by prepare, step, goTo and TestTask; whichever of them assigns it last decides
	 * which command runs next.
	 */
	private ListIterator<Command> it;
	/**
	 * Volatile because the Pause and Resume buttons write it on the event thread while TestTask
	 * reads it on its worker thread.
	 */
	private volatile boolean suspend = false;
	/**
	 * Index of the last command that was run with its own button and completed without an
	 * exception; prepare restarts the sequence from here.
	 */
	private int lastCommandIndex = 0;
	private TestTask task;
	private JTextField cmdTF;
	/**
	 * Static so the static logMessage can append to it; makePanel must have built it before
	 * anything is logged.
	 */
	static JTextArea textArea;
	private JScrollPane textSP;
	private JButton recordingButton;
	private boolean recording = false;
	/**
	 * Shows the data root; chooseDataDirectory is the only shown code that changes its text.
	 */
	static JTextField rootDirectoryTF;	
	static String testSubdirectory;
	/**
	 * Non-null only between prepareTests and endOfTests; logMessage, xml, getAdc, doEyeScan and
	 * doScan2 write files only while it is set.
	 */
	public static Path testDirectory;
	/**
	 * Receives every message passed to logMessage while a test directory is open; each write is
	 * flushed at once.
	 */
	static BufferedWriter commandResponseFile;
	/**
	 * Accumulates the XML test summary: prepareTests writes the prolog and opening test element,
	 * the command methods append elements through xml, and endOfTests closes the element.
	 */
	static BufferedWriter testSummaryXml;
	static Path eyeScanDataDirectory;
	/**
	 * Loaded once by loadInventory; later calls only back it up, and scan, identify, programFpga
	 * and the postSeafTest methods update fields of its current element.
	 */
	static Inventory inventory;
	static Inventory tcmInventory;
	static Inventory dtmInventory;
	
	/**
	 * Lets the static goTo reach the instance cursor and counter; the constructor sets it, so it
	 * refers to the instance constructed last.
	 */
	static TesterSequence staticThis;
	

	/**
	 * Each new instance replaces staticThis, so static command methods act on the sequence created
	 * most recently.
	 */
	public TesterSequence()
		{
		prefs = Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");
		staticThis = this;
		}


	/**
	 * Builds the tester panel from top to bottom: data root, one button per command in a
	 * three-column grid, a free command field, the log area and the transport buttons; commandList
	 * must already be populated, as the loop below reads it.
	 */
	public JPanel makePanel()
		{
		Preferences richtbPrefs = Preferences.userRoot().node("RICHTB");
		JPanel panel = new JPanel();
		final int inner = GridBagConstraints.REMAINDER;
		GridBagConstraints c;
		panel.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1;
		c.weighty = 1;

		JPanel outerPanel;

		// Data directory
		outerPanel = new JPanel();
		outerPanel.setBorder(BorderFactory.createTitledBorder("Data root directory"));
		// Uses the same "RICHTB" preference key as prepareTests, so the directory shown here is
		// where the next test directory is created.
		rootDirectoryTF = new JTextField(richtbPrefs.get("data-directory", "/data/"));
		rootDirectoryTF.setEditable(false);
		outerPanel.add(rootDirectoryTF);
		JButton button = new JButton("Change");
		// The field is not editable, so this button is the only way to change the data root.
		button.addActionListener((e) -> { chooseDataDirectory(); });
		outerPanel.add(button);
		c.gridwidth = inner;
		panel.add(outerPanel, c);

		
		// Buttons to execute TesterSequence command objects
		outerPanel = new JPanel();
		outerPanel.setLayout(new GridLayout(0, 3));
		// One button per command; the status field created for each command is handed to the
		// command rather than added to this panel.
		for (Command cmd : commandList)
			{
			JButton cmdButton = new JButton(cmd.label);
			cmdButton.addActionListener((e) ->
				{
				try
					{
					// lastCommandIndex is updated only after go returns normally, so a failing
					// command leaves Play and First step starting where they did before.
					cmd.go();
					lastCommandIndex = commandList.indexOf(cmd);
					}
				catch (Exception x)
					{
					// Drains the response pipe before logging, so replies left over from the
					// failed command are not read as the reply to the next one.
					PdmdbModuleTester.readFlush();
					textArea.append("TesterSequence.makePanel(): " + x + "\n");
					}
				});
			outerPanel.add(cmdButton);
			JTextField status = new JTextField(60);
			status.setEditable(false);
			status.setFont(new Font("Monospaced", Font.PLAIN, 12));
			cmd.setStatusTextField(status);
			cmd.setButton(cmdButton);
			}
		c.gridwidth = inner;
		panel.add(outerPanel, c);

		// cmdTF command text field
		cmdTF = new JTextField(80);
		// Pressing Enter passes the raw text to PdmdbModuleTester.exec, outside the command list.
		cmdTF.addActionListener((e) -> { PdmdbModuleTester.exec(cmdTF.getText()); });
		cmdTF.setFont(new Font("Monospaced", Font.PLAIN, 12));
		c.gridwidth = inner;
		panel.add(GuiJPanel.addBorder(cmdTF, "Command"), c);

		// text area for log file
		textArea = new JTextArea(10, 10);
		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		textSP = new JScrollPane(textArea);
		c.gridwidth = inner;
		// The constraints object is shared, so this HORIZONTAL fill also applies to the
		// transport-button row added below.
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(textSP, c);
		
		outerPanel = new JPanel();
		JButton playButton = new JButton("Play");
		// Play rewinds to lastCommandIndex and clears all statuses before resume starts a worker;
		// Resume alone continues from the current cursor.
		playButton.addActionListener((e) -> { prepare(); resume(); });
		outerPanel.add(playButton);
		JButton pauseButton = new JButton("Pause");
		pauseButton.addActionListener((e) -> { pause(); });
		outerPanel.add(pauseButton);
		JButton resumeButton = new JButton("Resume");
		resumeButton.addActionListener((e) -> { resume(); });
		outerPanel.add(resumeButton);
		recordingButton = new JButton("Record");
		recordingButton.addActionListener((e) -> { recording(); });
		outerPanel.add(recordingButton);
		JButton firstStepButton = new JButton("First step");
		// First step rewinds the same way as Play but then runs just one command on the event
		// thread.
		firstStepButton.addActionListener((e) -> { prepare(); step(); });
		outerPanel.add(firstStepButton);
		JButton stepButton = new JButton("Step");
		stepButton.addActionListener((e) -> { step(); });
		outerPanel.add(stepButton);
		JButton flushButton = new JButton("Flush RX pipe");
		flushButton.addActionListener((e) -> { PdmdbModuleTester.readFlush(); });
		outerPanel.add(flushButton);
		c.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(outerPanel, c);
		
		return panel;
		}

	
	/**
	 * Stores the chosen directory under the shared "RICHTB" data-directory key; a cancelled dialog
	 * or a selection that is not a directory leaves the preference and the field unchanged.
	 */
	public void chooseDataDirectory()
		{
		Preferences richtbPrefs = Preferences.userRoot().node("RICHTB");
		JFileChooser jfc = new JFileChooser(richtbPrefs.get("data-directory", "/data/"));
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ret = jfc.showOpenDialog(null);
		if (ret != JFileChooser.APPROVE_OPTION)
			return;
		if ( ! jfc.getSelectedFile().isDirectory())
			return;
		richtbPrefs.put("data-directory", jfc.getSelectedFile().getAbsolutePath());
		rootDirectoryTF.setText(richtbPrefs.get("data-directory", "/data/"));
		}

	
	// Logs and prints a message composed from CharSequence cs. If testDirectory has
	// been created, the message is also written to the testDirectory log file.
	public static void logMessage(CharSequence cs)
		{
		// The text area always receives the message; the file receives it only after prepareTests
		// has opened it and before endOfTests clears testDirectory.
		textArea.append(cs.toString());
		if (testDirectory == null)
			return;
		if (commandResponseFile == null)
			return;
		try
			{
			commandResponseFile.write(cs.toString());
			commandResponseFile.flush();
			}
		catch (IOException e)
			{
			// Write failures become unchecked, so they reach the caller of the command rather than
			// being ignored.
			throw new RuntimeException("TesterSequence.logMessage()|" + e);
			}
		}

	
	// Asks for a module serial number in a dialog titled title; returns "" if it does not match
	static String scanModule(String title)
		{
		JOptionPane jop = new JOptionPane("Scan " + title, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, null);
    jop.setWantsInput(true);
		JDialog dialog = jop.createDialog(null, title);
    dialog.setVisible(true);
		String id = (String) jop.getInputValue();
		id = id.toUpperCase();
		// The upper-cased input must match the prefix pattern over its full length; anything else,
		// including extra characters, gives "".
		if (id.matches("^4RXCAMDB[DTRH][TC1][0-1][0-9][0-9][0-9]")) return id;
		return "";
		}

	
	/**
	 * For each module slot of the current inventory element, keeps a stored id that matches that
	 * slot's pattern and otherwise asks for a scan; a scanned id is stored only if it matches the
	 * slot pattern, which is narrower than the one in scanModule. Nothing is asked when there is
	 * no current element, and any exception is returned as a FAIL string.
	 */
	public static String scan(String[] names)
		{
		try
			{
			if (! inventory.isCurrentElementNull())
				{
				System.err.println("TesterSequence.scan(): Scan barcodes");
				// PDMDB
				String id = inventory.getFieldValue("serialNumber");
				// A missing field counts the same as one that does not match, so both trigger a
				// scan.
				if (id == null || ! id.matches("^4RXCAMDB[RH]10[0-4][0-9][0-9]"))
					{
					id = scanModule("PDMDB");
					if (id.matches("^4RXCAMDB[RH]10[0-4][0-9][0-9]"))
						inventory.updateField("serialNumber", id);
					else
						System.err.println("TesterSequence.scan(): " + id + " does not match pattern");
					}
				// TCM
				id = inventory.getFieldValue("tcm");
				if (id == null || ! id.matches("^4RXCAMDBTC[0-1][0-9][0-9][0-9]"))
					{
					id = scanModule("TCM");
					if (id.matches("^4RXCAMDBTC[0-1][0-9][0-9][0-9]"))
						inventory.updateField("tcm", id);
					else
						System.err.println("TesterSequence.scan(): " + id + " does not match pattern");
					}
				// DTM0
				id = inventory.getFieldValue("dtm0");
				if (id == null || ! id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
					{
					id = scanModule("DTM0");
					if (id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
						inventory.updateField("dtm0", id);
					else
						System.err.println("TesterSequence.scan(): " + id + " does not match pattern");
					}
				// DTM1
				if (inventory.getFieldValue("type").equals("r1"))
					{
					// Only the "r1" type has a dtm1 slot; for other types this field is neither
					// checked nor scanned.
					id = inventory.getFieldValue("dtm1");
					if (id == null || ! id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
						{
						id = scanModule("DTM1");
						if (id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
							inventory.updateField("dtm1", id);
						else
							System.err.println("TesterSequence.scan(): " + id + " does not match pattern");
						}
					}
				// DTM2
				id = inventory.getFieldValue("dtm2");
				if (id == null || ! id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
					{
					id = scanModule("DTM2");
					if (id.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
						inventory.updateField("dtm2", id);
					else
						System.err.println("TesterSequence.scan(): " + id + " does not match pattern");
					}
				}
			// OK is returned even when a scanned id was rejected; the rejection only appears on
			// standard error.
			return "OK|TesterSequence.scan";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.scan|" + e;
			}
		}

	
	public static String loadInventory(String[] names)
		{
		// names[0] is a directory; the inventory file in it has the fixed name PDMDB.fods.
		Path backup = Path.of(names[0] + "/PDMDB.fods").toAbsolutePath();
		try
			{
			// The first call loads the inventory from the file; every later call only writes a
			// backup to that path and does not reload.
			if (inventory != null) // Only backup
				inventory.writeBackup(backup);
			else
				{
				System.err.println("Loading " + backup);
				inventory = new Inventory(backup.toString(), "PDMDB");
				// Builds the index used later by identify, which passes the same "pdmdbIndex"
				// name.
				inventory.doIndex("assemblyDate", "pdmdbIndex");
				}
			return "OK|TesterSequence.loadInventory()";
			}
		catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.loadInventory()|" + e);
			}
		}

	
	public static String writeInventory(String[] names)
		{
		try
			{
			// Requires loadInventory to have run first; any failure is rethrown unchecked.
			inventory.write(Path.of(names[0]).toAbsolutePath());
			return "OK|TesterSequence.writeInventory()";
			}
		catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.writeInventory()|" + e);
			}
		}

	
	public static String idDialog()
		{
		JOptionPane jop = new JOptionPane("Identify", JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, null);
    jop.setWantsInput(true);
		JDialog dialog = jop.createDialog(null, "Identify");
    dialog.setVisible(true);
		String id = (String) jop.getInputValue();
		// Closing the dialog leaves the input uninitialised: no id.
		return id == JOptionPane.UNINITIALIZED_VALUE ? null : id.toUpperCase();
		}

	
	/**
	 * Selects or creates the inventory element for the id entered in the dialog and sets its type,
	 * location and assemblyDate; a closed dialog leaves the current element as it was.
	 */
	public static String identify(String[] names)
		{
		String id = idDialog();
		if (id == null)
			return "FAIL|TesterSequence.identify|Current element unchanged";
		// The id must match a letter R or H followed by a five-digit number, with "R00001" passed
		// as a further argument; the upper-casing in idDialog lets lower-case input match.
		inventory.identify(id, "^[RH]00[0-4][0-9][0-9]", "R00001", "pdmdbIndex");
		// The first letter chooses the type: R gives "r1", the type that also has a dtm1 module in
		// scan, and H gives "h1".
		if (id.charAt(0) == 'R')
			inventory.updateField("type", "r1");
		if (id.charAt(0) == 'H')
			inventory.updateField("type", "h1");
		inventory.updateField("location", "Cambridge");
		inventory.updateField("assemblyDate", id);
		return "OK|TesterSequence.identify|pdmdb=" + id;
		}

	
	/**
	 * prepareTests creates a time-stamped test data directory and opens
	 * the files to record the tests.
	 */
	public static String prepareTests(String[] names)
		{
		// Reads the same "RICHTB" data-directory preference that chooseDataDirectory writes.
		Preferences richtbPrefs = Preferences.userRoot().node("RICHTB");
		final String root = richtbPrefs.get("data-directory", "/data/");
		try
			{
			// The "A" pattern letter is milli-of-day, so two runs on the same day get different
			// directory names unless they start in the same millisecond.
			testSubdirectory = "TestData-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
			testDirectory = Files.createDirectories(Path.of(root + File.separator + testSubdirectory));
			System.err.println("Test output directory is " + testDirectory.toString());
			// CREATE_NEW makes this fail if the file already exists, and the failure is rethrown
			// as an unchecked exception.
			commandResponseFile = Files.newBufferedWriter(
					testDirectory.resolve(Path.of("CommandResponse.txt")), StandardOpenOption.CREATE_NEW,
					StandardOpenOption.WRITE);
			testSummaryXml = Files.newBufferedWriter(
					testDirectory.resolve(Path.of("TestSummary.xml")), StandardOpenOption.CREATE_NEW,
					StandardOpenOption.WRITE);
			testSummaryXml.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
			// This opening element stays open until endOfTests writes the closing tag; every xml
			// call in between lands inside it.
			testSummaryXml.write("<test xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
			// doEyeScan writes its raw eye data here, and only while both this and testDirectory
			// are set.
			eyeScanDataDirectory = Files.createDirectories(
					testDirectory.resolve(Path.of("EyeScanData")));
			return "OK|TesterSequence.prepareTests" ;
			}
		catch (IOException e)
			{
			throw new RuntimeException("TesterSequence.prepareTests()|" + e);
			}
		}

	
	public static String endOfTests(String[] names)
		{
		try
			{
			// Clearing testDirectory first makes logMessage and xml stop writing before the
			// writers are closed and cleared.
			testDirectory = null;
			eyeScanDataDirectory = null;
			commandResponseFile.close();
			commandResponseFile = null;
			testSummaryXml.write("</test>\n");
			testSummaryXml.close();
			testSummaryXml = null;
			return "OK|TesterSequence.endOfTests";
			}
		catch (IOException e)
			{
			throw new RuntimeException("TesterSequence.endOfTests()|" + e);
			}
		}

	
	// If the test directory is setup, adds the CharSequence cs to the test summary XML file.
	public static void xml(CharSequence cs)
		{
		// Both checks are needed: the directory is set before the writer is opened and cleared
		// before it is closed.
		if (testDirectory == null)
			return;
		if (testSummaryXml == null)
			return;
		try
			{
			testSummaryXml.write(cs.toString());
			testSummaryXml.flush();
			}
		catch (IOException e)
			{
			throw new RuntimeException("TesterSequence.xml(): " + e);
			}
		}

	
	/**
	 * configureDtm loads and verifies the GBTX configuration data for a
	 * specified DTM and records the GBTX ids and states in the test summary.
	 */
	public static String configureDtm(String[] names) // configureDtm(int dtm, [file])
		{
		// Runs the DTM configuration, pulses the receive reset of each GBTX's transceiver, then
		// verifies each GBTX and writes one dtm XML element holding the id and state of every
		// GBTX; the GBTX id is also stored in PdmdbModuleTester.dtmGbtxId. names[0] selects the
		// DTM and optional names[1] is a configuration file for all of its GBTXs.
		try
			{
			StringBuffer sb = new StringBuffer();
			final int DTM = Integer.decode(names[0]);
			DtmControl dtm = PdmdbMaster.pdmdbMaster.dtmList.get(DTM);
			if (names.length > 1)
				for (GbtxControl gbtxC : dtm.gbtxList)
					gbtxC.readConfigurationFile(names[1]);
			dtm.configure();
			// A one-second wait after configuring comes before the receivers are reset.
			Thread.sleep(1000);
			for (GbtxControl gbt : dtm.gbtxList)
				{
				System.err.println("Resetting MGT " + gbt.mgt);
				// Setting rxreset true then false pulses the receive reset of the transceiver
				// attached to this GBTX.
				MuDaq.cfg.put("gt." + gbt.mgt + ".rxreset", true);
				MuDaq.cfg.put("gt." + gbt.mgt + ".rxreset", false);
				}
			// Refreshes the status cache so the header read below reflects the state after the
			// resets.
			MuDaq.muDaq.status.cache(MuDaq.muDaq.io);
			// The returned string reports exactly two GBTX responses, one per slot of this array.
			String[] response = new String[2];
			sb.append(String.format("<dtm testerModule=\"dtm%d\"", dtm.dtm));
			int i = 0;
			for (GbtxControl gbt : dtm.gbtxList)
				{
				String gbtHeader = MuDaq.muDaq.status.get("gbt." + gbt.mgt + ".mgt.rx.header");
				String status = gbt.verify();
				response[i++] = "DTM" + dtm.dtm + "." + gbt.id + "|" + status + "|gbtHeader=" + gbtHeader;

				String[] fields = status.split("\\|");
				// The id is taken only from an OK verify status such as "OK|<id>|<state>"; the XML
				// element uses fields 1 and 2 of the status whatever its first field is.
				if (fields.length > 1 && fields[0].equals("OK"))
					PdmdbModuleTester.dtmGbtxId[dtm.dtm][i - 1] = fields[1]; // Get the GBTX id
				sb.append(String.format(" %sId=\"%s\" %sState=\"%s\"", gbt.id, fields[1], gbt.id, fields[2]));
				}
			sb.append(" />\n");
			xml(sb.toString());
			return "OK|TesterSequence.configureDtm|" + response[0] + "|" + response[1];
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.configureDtm()|" + e;
			}
		}

	
	/**
	 * Trains the electrical eports of each GBTX of a DTM and records the
	 * eport phases in the test summary.
	 */
	public static String trainEports(String[] names) // trainEports(int dtm)
		{
		// Sends a fixed pattern from the DTM, trains every GBTX eport and records one eportPhase
		// element per GBTX; the pattern is switched off again after all GBTXs are done.
		try
			{
			final int DTM = Integer.decode(names[0]);
			DtmControl dtm = PdmdbMaster.pdmdbMaster.dtmList.get(DTM);
			// Sets the TFC toggle enable to "0" and the TFC data to "A" before the DTM pattern is
			// enabled.
			MuDaq.cfg.put("tfctog-enable", "0");
			MuDaq.cfg.put("tfc-d", "A");
			dtm.set("sw.pattern.enable", "1");
			dtm.set("sw.eclock.phase", "5");
			dtm.set("sw.pattern.1", "aa");
			dtm.set("sw.pattern.2", "aa");
			for (GbtxParent gbt : dtm.gbtxList)
				{
				byte[] phase = gbt.trainEports();
				StringBuffer sb = new StringBuffer();
				sb.append("<eportPhase testerModule=\"dtm" + dtm.dtm +  "\" gbtx=\"" + gbt.id + "\" ");
				sb.append("timestamp=\"" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A")) + "\" ");
				// The phase array holds four bytes per egroup; only bytes 4*i and 4*i+2 are
				// recorded, as eport 0 and eport 4, and only their low four bits, so egroup 6
				// reads bytes 24 and 26.
				for (int i = 0; i < 7; ++i)
					{
					sb.append(String.format("egroup" + i + "Eport0=\"%d\" egroup" + i + "Eport4=\"%d\" ",
							phase[4 * i + 0] & 0x0f, phase[4 * i + 2] & 0x0f));
					}
				sb.append(String.format("/>\n"));
				xml(sb);
				}
			// Not reached if training throws, so the pattern stays enabled after a FAIL.
			dtm.set("sw.pattern.enable", "0");
			return "OK|TesterSequence.trainEports";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.trainEports()|" + e;
			}
		}

	
	public static String seafTest(String[] names)	// seafTest()
		{
		try
			{
			// Writes the single byte 1 to address 0x01 of every DTM, then calls setSpiSs with 0xff
			// on the SCA panel.
			for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
				{
				dtm.put(0x01, new byte[] { 1 });
				}
				ScaDepp.staticThis.setSpiSs(0xff);
			return "OK|TesterSequence.seafTest";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.seafTest()|" + e;
			}
		}

	
	public static String seafShortsTest(String[] names)	// seafShortsTest(int dtm)
		{
		try
			{
			// Repeats a read sequence 174 times for one DTM and prints the resulting bit pattern
			// of each pass; it only prints and returns OK.
			final int DTM = Integer.decode(names[0]);
			final byte clear = 0x01;
			final byte readCap = 0x02;
			DtmControl dtm = PdmdbMaster.pdmdbMaster.dtmList.get(DTM);
			// Writes the clear byte once before the loop, and the read byte once at the start of
			// each pass.
			dtm.put(0x00, new byte[] { clear });
			System.out.println("DTM." + dtm.dtm);
			byte[] inBytes = new byte[16];
			for (int i = 0; i < 174; ++i)
				{
				dtm.put(0x00, new byte[] { readCap });
				try { Thread.sleep(50); } catch (InterruptedException e) { }
				// Sixteen bytes from 0x100 followed by the first six bytes from 0x110 give 22
				// bytes, or 176 bits.
				byte[] stream = new byte[16 + 6];
				dtm.get(0x100, inBytes);
				System.arraycopy(inBytes, 0, stream, 0, inBytes.length);
				dtm.get(0x110, inBytes);
				System.arraycopy(inBytes, 0, stream, 16, 6);
				BitSet bits = BitSet.valueOf(stream);
				// Inverts bits 0 to 172, so in a pass where exactly one of those bits was zero,
				// the cardinality is 1, and only other counts print the full set.
				bits.flip(0, 173);
				if (bits.cardinality() != 1)
					System.out.println(bits);
				System.out.println(i + "#bits=" + bits.cardinality());
				}
			return "OK|TesterSequence.seafTest";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.seafTest()|" + e;
			}
		}

	
	public static String pdSignalTest(String[] names)	// pdSignalTest(int dtm, String pattern)
		{
		// Writes the pattern in names[1] to address 0x10, writes all-zero bytes to 0x20 and reads
		// back from 0x11a, then writes all-0xff bytes to 0x20 and reads back from 0x10c; the
		// result is "<0x10c read>|<0x11a read>".
		StringBuffer ret = new StringBuffer();
		try
			{
			final int DTM = Integer.decode(names[0]);
			DtmControl dtm = PdmdbMaster.pdmdbMaster.dtmList.get(DTM);
			// names[1] is a comma separated list of byte values
			String[] setting = names[1].split(",");
			final int len = setting.length;
			byte[] pds = new byte[len];
			ByteBuffer bb = ByteBuffer.wrap(pds);
			for (String b : setting)
				bb.put(Integer.decode(b).byteValue());
			dtm.put(0x10, pds);
			byte[] zero = new byte[pds.length];
			dtm.put(0x20, zero);
			try
				{
				Thread.sleep(100);
				} catch (InterruptedException e)
				{ }
			// The read buffer is as long as the pattern, so each read-back covers as many bytes as
			// were written.
			byte[] pdsBytes = new byte[pds.length];
			dtm.get(0x11a, pdsBytes);
			// Inserting each byte at the front reverses the byte order: bytes 01, 02 give "0201",
			// with the last byte first.
			for (byte b : pdsBytes)
				ret.insert(0, String.format("%02x", b));
			// The same buffer is reused, so the second write to 0x20 is all 0xff bytes of the same
			// length.
			for (int i = 0; i < zero.length; ++i)
				zero[i] = (byte) 0xff;
			dtm.put(0x20, zero);
			try
				{
				Thread.sleep(100);
				} catch (InterruptedException e)
				{ }
			dtm.get(0x10c, pdsBytes);
			// The separator goes in front of the first read, and the second read is then prepended
			// before it, so the 0x10c read comes first.
			ret.insert(0, "|");
			for (byte b : pdsBytes)
				ret.insert(0, String.format("%02x", b));
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.pdSignalTest()|" + e;
			}
		return "OK|TesterSequence.pdSignalTest()|" + ret;
		}

	
	/**
	 * Programs the FPGA of DTM names[0], optionally from bit file names[1], writes its status
	 * fields as one fpga XML element and stores its "dna" in the inventory if the stored value is
	 * missing or not 16 lower-case hex digits.
	 */
	public static String programFpga(String[] names) // programFpga(int dtm, bitfile)
		{
		final int DTM = Integer.decode(names[0]);
		DtmControl dtm = PdmdbMaster.pdmdbMaster.dtmList.get(DTM);
		XilS7Control fpga = dtm.xilS7;
		// The file name is saved in the FPGA control's preferences, so later calls without
		// names[1] reuse it.
		if (names.length > 1)
			fpga.prefsSetFilename(names[1]);
		fpga.program();
		HashMap<String, String> status = fpga.getStatus();
		StringBuffer sb = new StringBuffer();
		sb.append("<fpga testerModule=\"dtm" + dtm.dtm + "\" ");
		// Every status entry becomes an attribute; HashMap order is unspecified, so the attribute
		// order can differ between runs.
		status.forEach((field, value) -> sb.append(field + "=\"" + value + "\" "));
		sb.append("/>");
		xml(sb);
		if (! inventory.isCurrentElementNull())
			try
				{
				String currentDna = inventory.getFieldValue("fpga" + dtm.dtm);
				if (currentDna == null)
					System.err.println("currentDna is null");
				if (currentDna == null || ! currentDna.matches("^[0123456789abcdef]{16}"))
					inventory.updateField("fpga" + dtm.dtm, status.get("dna"));
				} catch (DOMException e)
				{ System.err.println("TesterSequence.programFpga(): " + e); }
		return "OK|TesterSequence.programFpga";
		}

	
	public static String configureMuDaq(String[] names)	// configureMuDaq(string configFile)
		{
		return MuDaq.muDaq.configure(names);
		}

	
	public static String resetMuDaq(String[] names)	// resetMuDaq()
		{
		try
			{
			MuDaq.muDaq.reset();
			return "OK|TesterSequence.resetMuDaq()";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.resetMuDaq()|" + e;
			}
		}

	
	/**
	 * names[1] and names[2] turn on only for the value 1; any other number turns the transmitter
	 * or receiver off, and a non-number is rethrown as an unchecked exception.
	 */
	public static String setMgtOnOff(String[] names)	// setMgtOnOff(int mgt, boolean txOn, boolean rxOn)
		{
		try
			{
			int mgt = Integer.decode(names[0]);
			boolean txOn = Integer.decode(names[1]) == 1;
			boolean rxOn = Integer.decode(names[2]) == 1;
			MuDaq.cfg.put("gt." + mgt + ".rxon", rxOn);
			MuDaq.cfg.put("gt." + mgt + ".txon", txOn);
			return "OK|TesterSequence.setMgtOnOff()";
			}
		catch (Exception e)
		{
		throw new RuntimeException("TesterSequence.setMgtOnOff(): " + e);
		}
		}

	
	/**
	 * Same argument rules as setMgtOnOff; each argument sets the reset level rather than pulsing
	 * it.
	 */
	public static String setMgtReset(String[] names)	// setMgtReset(int mgt, boolean txReset, boolean rxReset)
		{
		try
			{
			int mgt = Integer.decode(names[0]);
			boolean txReset = Integer.decode(names[1]) == 1;
			boolean rxReset = Integer.decode(names[2]) == 1;
			MuDaq.cfg.put("gt." + mgt + ".rxreset", rxReset);
			MuDaq.cfg.put("gt." + mgt + ".txreset", txReset);
			return "OK|TesterSequence.setMgtReset()";
			}
		catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.setMgtReset(): " + e);
			}
		}

	
	/**
	 * names[0] equal to "i2c" selects the I2C-connected master GBTX and anything else the other
	 * one; that choice also decides whether there is a 500 ms wait before verification.
	 */
	public static String configureMasterLink(String[] names)	// configureMasterLink([i2c], [GBTI2C.h5f])
		{
		try
			{
			GbtGrandParent gbtp = names[0].equals("i2c")?
					PdmdbMaster.pdmdbMaster.gbtI2c:
					PdmdbMaster.pdmdbMaster.gbt;
			if (names.length > 1)
				gbtp.readConfigurationFile(names[1]);
			gbtp.configure();
			if ( ! names[0].equals("i2c"))
				Thread.sleep(500);
			gbtp.verify();
			// The fuse serial read back after verification becomes the TCM GBTX id used in the XML
			// and in the returned string.
			PdmdbModuleTester.tcmGbtxId = gbtp.get("fuse.serial");
			String fsm = gbtp.get("powerup-fsm-state");
			String rom = gbtp.get("rom");
			// The tcm element is written before the checks below, so a failing ROM or FSM value is
			// still recorded in the summary.
			xml(String.format("<tcm testerModule=\"tcm\" gbtxId=\"%s\" gbtxState=\"%s\" />\n",
					PdmdbModuleTester.tcmGbtxId, fsm));
			// Only ROM values "a6" and "a5" and power-up FSM states "18" and "13" pass; anything
			// else returns FAIL after the XML was written.
			if ( ! (rom.equals("a6") || rom.equals("a5")))
				return "FAIL|TesterSequence.configureMasterLink()|rom=" + rom;
			if ( ! (fsm.equals("18") || fsm.equals("13")))
				return "FAIL|TesterSequence.configureMasterLink()|NOT_IDLE|FSM=" + fsm;
			Thread.sleep(500);
			return "OK|TesterSequence.configureMasterLink()|TCM.GBTX|0x" + PdmdbModuleTester.tcmGbtxId;
			}
		catch (Exception e)
			{
			System.err.println("TesterSequence.configureMasterLink(): " + e);
			return "FAIL|TesterSequence.configureMasterLink()|Exception";
			}
		}

	
	/**
	 * Configures every board in MuDaq whose id matches the regular expression in names[0], passing
	 * the remaining arguments; no match is not an error.
	 */
	public static String configureGbts(String[] names)	// configureGbts(idRegexp, [GBT3821.h5f, channel])
		{
		MuDaq.muDaq.pdmdbs
				.stream()
				.filter(e -> e.getId().matches(names[0]))
				.forEach(e ->
					{
					System.err.println("Configuring " + e.getId());
					e.configureGbts(Arrays.copyOfRange(names, 1, names.length));
					});
		return "OK|TesterSequence.configureGbts()";
		}

	
	/**
	 * Burns the efuses of the I2C master GBTX only when the ROM reads "a5", the enable byte is 0,
	 * or 7 with "force", names[0] is "enable" or "force", and the stored fusing expiry lies at
	 * least a full hour ahead; every other combination returns early.
	 */
	public static String fuseMasterGbtx(String[] names)	// fuseMasterGbtx([enable|disable|force])
		{
		try
			{
			// 0x16e [0] efuse.update.enable
			PdmdbMaster.pdmdbMaster.gbtI2c.verify();
			CsrBitSet bs = PdmdbMaster.pdmdbMaster.gbtI2c.rdBitSet;
			String rom = Gbtx.get("rom").get(bs);
			if ( ! rom.equals("a5"))
				return "FAIL|TesterSequence.fuseMasterGbtx()|a5!=" + rom;
			// Byte 366 of the read buffer, which the register comment above gives as 0x16e, holds
			// the update-enable value, so the buffer must hold at least 367 bytes.
			if (PdmdbMaster.pdmdbMaster.gbtI2c.gbtxReadBuf.length < 367)
				return "FAIL|TesterSequence.fuseMasterGbtx()|Wrong register buffer length";
			int u = PdmdbMaster.pdmdbMaster.gbtI2c.gbtxReadBuf[366];
			// A value of 7 counts as already enabled and returns OK unless "force" is given; any
			// value other than 0 or 7 fails.
			if (u == 7 && ! names[0].equals("force"))
				return "OK|TesterSequence.fuseMasterGbtx()|efuse.update.enable=" + u;
			if (u != 0 && u != 7)
				return "FAIL|TesterSequence.fuseMasterGbtx()|efuse.update.enable=" + u;
			// Passed to fuse, which uses it to toggle the efuse-program signal.
			Runnable device = () -> { MuDaq.muDaq.toggle("gbtx.efuse-program"); };
			Preferences prefs = Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");
			// The default expiry lies in the past, so without a stored "fusing-expiry" preference
			// fusing is always refused.
			LocalDateTime expiryTime = LocalDateTime.parse(prefs.get("fusing-expiry", "2000-01-01T12:00:00"));
			// Counts whole hours only: an expiry 59 minutes ahead gives 0 and fusing is skipped as
			// expired.
			long hrs = LocalDateTime.now().until(expiryTime, ChronoUnit.HOURS);
			if (names[0].equals("enable") || names[0].equals("force"))
				if (hrs > 0)
					{
					MuDaq.cfg.put("gbtx.efuse-power-enable", "1");
					try
						{
						PdmdbMaster.pdmdbMaster.gbtI2c.fuse(device);
						}
					finally
						{
						// In a finally block, so fusing power is switched off even when fuse
						// throws.
						MuDaq.cfg.put("gbtx.efuse-power-enable", "0");
						}
					return "OK|TesterSequence.fuseMasterGbtx()|Fusing done.";
					}
				else
					return "FAIL|TesterSequence.fuseMasterGbtx()|Fusing skipped. Fusing token has expired.";
			return "OK|TesterSequence.fuseMasterGbtx()|Fusing skipped. Not enabled.";
			}
		catch (Exception e)
			{
			System.err.println("TesterSequence.fuseMasterGbtx(): " + e);
			return "FAIL|TesterSequence.fuseMasterGbtx()|Exception during fusing";
			}
		}

	
	public static String setupSca(String[] names)	// setupSca
		{
		try
			{
			// The SCA id from configure is written as an sca XML element and returned.
			String id = ScaDepp.staticThis.configure();
			xml(String.format("<sca id=\"%s\"/>\n", id));
			return "OK|TesterSequence.setup()|scaId=" + id;
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.setupSca()|" + e;
			}
		}

	
	public static String setDac(String[] names)	// setDac(id voltage)
		{
		Sc.staticThis.setDac(Integer.decode(names[0]), Integer.decode(names[1]));
		return "OK|TesterSequence.setDac";
		}

	
	public static String setGpio(String[]names)	// setGpio(addr [state])
		{
		// Only "1" or "asserted" asserts the pin; any other state string deasserts it.
		if (names[1].equals("1") || names[1].equals("asserted"))
			Sc.staticThis.setGpio(Integer.decode(names[0]), Sc.GpioState.ASSERTED);
			else
			Sc.staticThis.setGpio(Integer.decode(names[0]), Sc.GpioState.DEASSERTED);
		return "OK|TesterSequence.setGpio";
		}

	
	public static String setGpioDirection(String[]names)	// setGpioDirection(addr [dir])
		{
		// Only "1" or "out" selects output; any other value selects input.
		if (names[1].equals("1") || names[1].equals("out"))
			Sc.staticThis.setGpio(Integer.decode(names[0]), Sc.GpioDirection.OUT);
		else
			Sc.staticThis.setGpio(Integer.decode(names[0]), Sc.GpioDirection.IN);
		return "OK|TesterSequence.setGpioDirection";
		}

	
	/**
	 * Applies the GPIO settings in names[1..], waits 30 ms, then reads every listed address back.
	 * names[0] has the form "test:expected", and the test passes only if every pin read equals the
	 * expected 0 or 1.
	 */
	public static String gpioControl(String[]names)	// gpioControl(test:expected, [addr:... addr:... ...])
		{
		String[] fields = Arrays.copyOfRange(names, 1, names.length);
		ScaDepp.staticThis.gpioControl(fields);
		try
			{
			Thread.sleep(30);
			} catch (InterruptedException e)
			{ }
		BitSet bs = ScaDepp.staticThis.getGpioState();
		// The returned string always starts with OK; the pass result reaches only the XML summary.
		StringBuffer sb = new StringBuffer("OK|TesterSequence.gpioControl");
		boolean pass = true;
		String[] testExpected = names[0].split(":");
		// Only the part before ":" of each entry is used as the address; for "5:1" bit 5 of the
		// read state is checked.
		for (String address : fields)
			{
			if (bs.get(Integer.decode(address.split(":")[0])))
				{
				if (testExpected[1].equals("0"))
					pass = false;
				sb.append("|1");
				}
			else
				{
				if (testExpected[1].equals("1"))
					pass = false;
				sb.append("|0");
				}
			}
		xml(String.format("<gpio test=\"%s\" pass=\"%b\" />\n", testExpected[0], pass));
		return sb.toString();
		}

	
	public static String setAdcCurrentSource(String[]names)	// setAdcCurrentSource(id current)
		{
		Sc.staticThis.setAdcCurrentSource(Integer.decode(names[0]), Integer.decode(names[1]));
		return "OK|TesterSequence.setAdcCurrentSource";
		}

	
	/**
	 * Shows the current gain as the default; cancelling leaves the gain unchanged and still
	 * returns OK.
	 */
	public static String setAdcGain(String[]names)	// setAdcGain()
		{
		String gain = (String) JOptionPane.showInputDialog(
				null,
				"Set ADC gain",
				"ADC Gain",
				JOptionPane.WARNING_MESSAGE,
				null,
				null,
				Integer.toString(ScaDepp.staticThis.getAdcGain()));
		if (gain != null)
			{
			int adcGain = Integer.valueOf(gain);
			ScaDepp.staticThis.setAdcGain(adcGain);
			}
		return "OK|TesterSequence.setAdcGain()";
		}

	
	/**
	 * Reads the selected SCA ADC channels nLoops times and, while a test directory is open, saves
	 * them as comma-separated text and passes the file to PdmdbModuleTester.plot; names[6]
	 * optionally lists channels as "0,3,7", otherwise all 32 are read.
	 */
	public static String getAdc(String[]names)	// getAdc(loops, firmwareVersion, slope, intercept, timeout, plot, [ids])
		{
		int nLoops, firmwareVersion;
		double slope, intercept, timeout;
		boolean plot;
		try
			{
			nLoops = Integer.decode(names[0]);
			firmwareVersion = Integer.valueOf(names[1]);
			slope = Double.valueOf(names[2]);
			intercept = Double.valueOf(names[3]);
			timeout = Double.valueOf(names[4]);
			plot = Boolean.valueOf(names[5]);
			}
		catch (NullPointerException e)
			{
			return "FAIL|TesterSequence.getAdc()|Invalid argument";
			}
		// A loop count below 1 is rejected before any hardware access or summary output.
		if (nLoops < 1)
			return "FAIL|TesterSequence.getAdc()|Invalid argument";
		final String[] adcIds = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
															"16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30",
															"31" };
		String[] ids = adcIds;
		if (names.length > 6)
			ids = names[6].split(",");
		String suffix = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
		try
			{
			int gain = ScaDepp.staticThis.getAdcGain();
			xml(String.format("<scaAdc gain=\"%d\"/>\n", gain));
			StringBuffer sb = new StringBuffer();
			// The file starts with a line of firmware version, slope and intercept, then a header
			// line of channel names, then one line per loop.
			sb.append(String.format("%d,%f,%f\n", firmwareVersion, slope, intercept));
			for (String i : ids)
				sb.append("adc" + i + ",");
			// Removes the trailing comma, so for channels 0 and 3 the header is "adc0,adc3".
			sb.deleteCharAt(sb.length() - 1);
			sb.append(String.format("\n"));
			for (int i = 0; i < nLoops; ++i)
				{
				for (String id : ids)
					{
					int adc = Sc.staticThis.getAdc(Integer.valueOf(id));
					sb.append(String.format("%d,", adc));
					}
				sb.deleteCharAt(sb.length() - 1);
				sb.append(String.format("\n"));
				}
			// Without a test directory the readings are taken and discarded, and the result is
			// still OK.
			if (testDirectory != null)
				{
				// The file name carries the milli-of-day timestamp, and CREATE_NEW makes an
				// existing file a FAIL.
				BufferedWriter adcResponseFile = Files.newBufferedWriter(testDirectory.resolve(Path.of("adc-" + suffix + ".dat")),
						StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				adcResponseFile.write(sb.toString());
				adcResponseFile.close();
				PdmdbModuleTester.plot(
						Files.newBufferedReader(testDirectory.resolve(Path.of("adc-" + suffix + ".dat"))),
						plot,
						"adc");
				}
			return "OK|TesterSequence.getAdc()";
			}
		catch (IOException e)
			{
			return "FAIL|TesterSequence.getAdc()|" + e;
			}
		}

	
	public static String configureClaros(String[]names)	// configureClaros(ecId)
		{
		int id = Integer.decode(names[0]);
		return "OK|TesterSequence.configureClaros|Verify:" + PdmdbMaster.pdmdbMaster.ecList.get(id).claro.configure();
		}

	
	/**
	 * Scans a 32 by 32 grid of eye positions on one link, counts the points with a zero second
	 * result as quality, and fails when quality is below minQuality; the data and an SVG plot are
	 * written only while the test and eye-scan directories exist.
	 */
	public static String doEyeScan(String[]names)	// doEyeScan(eLink, dwell, minQuality)
		{
		final int DWELL_MAX = 32;
		final int DWELL_MIN = 0;
		int eLink = Integer.parseInt(names[0]);
		int dwell = Integer.parseInt(names[1]);
		// The dwell is clamped to 0 to 31, so 40 becomes 31 and -2 becomes 0.
		if (dwell > DWELL_MAX - 1)
			dwell = DWELL_MAX - 1;
		if (dwell < DWELL_MIN)
			dwell = DWELL_MIN;
		int minQuality = Integer.parseInt(names[2]);
		int quality = 0;
		String ret = "OK|TesterSequence.doEyeScan({" + names[0] + "," + names[1] + "})";
		try
			{
			StringBuffer sb = new StringBuffer();
			sb.append(String.format("eye%d\n", eLink));
			DrpPanel.staticThis.eyeScanPrepare(eLink);
			for (int i = 0; i < DWELL_MAX; ++i)
				for (int j = 0; j < DWELL_MAX; ++j)
					{
					ArrayList<Integer> result = DrpPanel.staticThis.eyeScanDo(i, j, dwell);
					// A result without exactly two values ends only the current row: the outer
					// loop goes on with the next i.
					if (result.size() != 2)
						break;
					// With all 1024 grid points error-free, quality is 1024.
					if (result.get(1) == 0)
						++quality;
					sb.append(String.format("%d,%d,%d,%d\n", i, j, result.get(0), result.get(1)));
					}
			if (testDirectory != null && eyeScanDataDirectory != null)
				{
				BufferedWriter eyeScanResponseFile = Files.newBufferedWriter(
						eyeScanDataDirectory.resolve(Path.of("eyeScan-" + eLink + ".txt")),
						StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				eyeScanResponseFile.write(sb.toString());
				eyeScanResponseFile.close();
				BufferedReader eyeScanDataFile = Files.newBufferedReader(
						eyeScanDataDirectory.resolve(Path.of("eyeScan-" + eLink + ".txt")));
				Histogram2D h2d = new Histogram2D("");
				h2d.setPaintScale(-5.5, 1.5, 1.4);
				try
					{
					h2d.readStream(eyeScanDataFile);
					} catch (Histogram2D.EOFException e)
					{ }
				eyeScanDataFile.close();
				h2d.saveAsSVG(testDirectory.resolve(Path.of("eye" + eLink + ".svg")).toFile());
				}
			// The eye element and the quality check run whether or not the data files were
			// written.
			xml("<eye id=\"eye" + eLink + "\" binsWithoutErrors=\"" + quality + "\" />\n");
			ret = "OK|TesterSequence.doEyeScan({" + names[0] + "," + names[1] + "})|Quality=" + quality;
			System.err.println("TesterSequence.doEyeScan(): " + quality + " samples without errors");
			}
			catch (IOException e)
			{
			System.err.println("TesterSequence.doEyeScan(): " + e);
			ret = "FAIL|TesterSequence.doEyeScan({" + names[0] + "," + names[1] + "})|IO exception";
			}
		// Checked after the catch, so an IO failure with enough quality keeps its IO message,
		// while a low quality always ends as a quality FAIL.
		if (quality < minQuality)
			ret = "FAIL|TesterSequence.doEyeScan({" + names[0] + "," + names[1] + "})|Quality=" + quality;
		return ret;
		}


	// Set the thresholds of all CLARO channels of EC 0
	static ScanAction thrAction = (int x) ->
		{
		for (EcControl e : PdmdbMaster.pdmdbMaster.ecList)
			{
			if (e.getId() != 0)
				continue;
			for (Claro claro : e.getClaroControl().getClaros())
				claro.set("ch\\.[01234567]\\.threshold", String.format("%X", x & 0x3f));
			e.getClaroControl().configure();
			}
		};

	
	// Set the coarse and fine delays of the DTM clock phase shifters
	static ScanAction ps1Action = (int x) ->
		{
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			{
			// The low nibble gives the fine delay and the rest the coarse delay: x = 0x37 gives
			// fine "7" and coarse "3".
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".fine-delay", String.format("%X", x & 0x0f));
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".coarse-delay",  String.format("%X", x >> 4));
			dtm.set("sw.pattern.enable", "0");
			dtm.set("sw.eclock.phase", "5");
			}
		};

	
	// Set the coarse and fine delays then reset the DTM eclock
	static ScanAction ps2Action = (int x) ->
		{
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			{
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".fine-delay", String.format("%X", x & 0x0f));
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".coarse-delay",  String.format("%X", x >> 4));
			dtm.set("sw.pattern.enable", "0");
			dtm.set("sw.eclock.phase", "5");
			// Setting then clearing the reset pulses the eclock reset after the delays change.
			dtm.set("sw.eclock.reset", "1");
			dtm.set("sw.eclock.reset", "0");
			}
		};

	
	// Set the coarse and fine delays then pulse the sync reset of each DTM
	static ScanAction ps3Action = (int x) ->
		{
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			{
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".fine-delay", String.format("%X", x & 0x0f));
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".coarse-delay",  String.format("%X", x >> 4));
			dtm.set("as.sync-reset", "1");
			dtm.set("as.sync-reset", "0");
			}
		};

	
	// Set the coarse and fine delays then reprogram each DTM FPGA
	static ScanAction ps4Action = (int x) ->
		{
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			{
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".fine-delay", String.format("%X", x & 0x0f));
			PdmdbMaster.pdmdbMaster.gbt.put("ps." + dtm.gbtxClock + ".coarse-delay",  String.format("%X", x >> 4));
			// Reprograms the FPGA with its stored bit file after the delays change, which makes
			// each scan point slower than the other actions.
			dtm.xilS7.program();
			dtm.set("sw.pattern.enable", "0");
			dtm.set("sw.eclock.phase", "5");
			}
		};

	
	// Set the coarse and fine delays, reconfigure DTM 0 and reprogram each DTM FPGA
	static ScanAction ps5Action = (int x) ->
		{
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			{
			PdmdbMaster.pdmdbMaster.getGbt().put("ps." + dtm.getGbtxClock() + ".coarse-delay", 	String.format("%X", x >> 4));
			PdmdbMaster.pdmdbMaster.getGbt().put("ps." + dtm.getGbtxClock() + ".fine-delay", String.format("%X", x & 0x0f));
			// Runs the full configureDtm on DTM 0 for every DTM in the list, so DTM 0 is
			// reconfigured once per DTM at each scan point.
			String s = configureDtm(new String[] {"0"});
			System.out.println("DTM reset feedback: " + s);
			dtm.getXilS7().program();
			dtm.set("as.select-minislot", "1");
			dtm.set("sw.eclock.phase", "5");
			}
		};


	// Set all DACs to the same point in the scan
	static ScanAction dacAction = (int x) ->
		{
		// The cast keeps only the low eight bits of x, so 300 gives 44 on each of DACs 0 to 3.
		for (int i = 0; i < 4; ++i)
			Sc.staticThis.setDac(i, (byte) x);
		};

	
	/**
	 * Runs a two-dimensional scan through ScanControl, choosing the pair of actions by names[0];
	 * an unknown type uses ps1Action with dacAction, and "scanType1D" pairs a no-op with the
	 * threshold action.
	 */
	public static String doScan2(String[]names)	// doScan2(type, ...)
		{
		// Without an open test directory nothing is scanned, and OK is returned.
		if (testDirectory == null)
			return "OK|TesterSequence.doScan2|No scan - output not enabled";
		Path scan2Directory;				
		try
			{
			scan2Directory = Files.createDirectories(testDirectory.resolve(Path.of("Scan2Data")));
			} catch (Exception e)
			{
			return "FAIL|TesterSequence.doScan2()|" + e;
			}
		final String scan2Data = scan2Directory.toString() + "/scan2.%d.%d.dat";
		try
			{
			// Sets the TFC data to "0" and the TFC toggle enable to "8" before any scan type runs.
			MuDaq.cfg.put("tfc-d", "0");
			MuDaq.cfg.put("tfctog-enable", "8");
			if (names[0].equals("scanType2"))
				ScanControl.staticThis.scan2(names, ps2Action, dacAction);
			else if (names[0].equals("scanType3"))
				ScanControl.staticThis.scan2(names, ps3Action, dacAction);
			else if (names[0].equals("scanType4"))
				ScanControl.staticThis.scan2(names, ps4Action, dacAction);
			else if (names[0].equals("scanType1D"))
				ScanControl.staticThis.scan2(names, (x)-> { }, thrAction);
			else
				ScanControl.staticThis.scan2(names, ps1Action, dacAction);
			return "OK|TesterSequence.doScan2()";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.doScan2()|" + e;
			}
		}

	
	public static String prepareBER(String[] names)	// prepareBER()
		{
		MuDaq.muDaq.prepareBER();
		return "OK|TesterSequence.prepareBER";
		}

	
	public static String getBER(String[] names)	// getBER()
		{
		writeBERCounterXml(MuDaq.muDaq.getBER());
		return "OK|TesterSequence.getBER";
		}

	
	// Counts bit errors for 500 ms and writes the counters of all DTM GBTXs to the test summary.
	public static String countBitErrors(String[] names)	// countBitErrors()
		{
		// The 500 ms wait between prepareBER and getBER is the counting window.
		try
			{
			MuDaq.muDaq.prepareBER();
			Thread.sleep(500);
			writeBERCounterXml(MuDaq.muDaq.getBER());
			return "OK|TesterSequence.countBitErrors()";
			}
		catch (Exception e)
			{
			return "FAIL|TesterSequence.countBitErrors()|" + e;
			}
		}

	
	/**
	 * Writes one bitErrors element per GBTX of every DTM from the counter buffer, placing each
	 * GBTX's record by its transceiver number.
	 */
	private static void writeBERCounterXml(ByteBuffer bb)
		{
		List<GbtxControl> gbtxList = new ArrayList<>();
		for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
			gbtxList.addAll(dtm.gbtxList);
		try
			{
			for (GbtxControl gbt : gbtxList)
				{
				// Each record is 14 shorts plus one int, 32 bytes, starting at transceiver 2:
				// transceiver 5 starts at byte 96.
				bb.position((gbt.mgt - 2) * 2 * 16);
				xml(String.format("<bitErrors testerModule=\"dtm%d\" gbtx=\"%s\" ", gbt.dtm, gbt.id));
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 14; ++i)
					{
					short errorCounter = bb.getShort();
					sb.append(String.format("eport%d=\"%d\" ", i, errorCounter));
					}
				// Reading the int moves past the last four bytes of the 32-byte record.
				bb.getInt(); // ignore the bit counter
				xml(sb.toString());
				String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("timestamp=\"%s\" />\n", timestamp));
				}
			} catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.writeBERCounterXml(): " + e);
			}
		}

	
	/**
	 * Starts the SPI test by command, then sends each CLARO's prepared SPI data in one SCA
	 * transfer and records the toggle and clock counts of each slave select from the reply.
	 */
	public static String spiTest(String[]names)	// spiTest()
		{
		ArrayList<Claro> claros = PdmdbMaster.pdmdbMaster.ecList.get(0).claro.claros;
		ScaDepp sca = (ScaDepp) PdmdbMaster.pdmdbMaster.sca;
		// The receive sequence is advanced by hand, as the reply to this command is read directly
		// instead of through the command path.
		PdmdbModuleTester.exec("TEST_SPI|11111111");
		++PdmdbModuleTester.rxSeq;
		String[] response = PdmdbModuleTester.readResponse(3000);
		try { Thread.sleep(1000); } catch (InterruptedException e) { }
		// Ten bytes are allocated per CLARO on EC 0.
		sca.allocateTxRxBuffers(10 * claros.size());
		for (Claro claro : claros)
			claro.prepareSpi(false);
		sca.putBytes(0, true);
		response = PdmdbModuleTester.readResponse(15000);
		// Replies of two entries or fewer are treated as carrying no slave-select data, and no spi
		// element is written.
		if (response.length > 2)
			{
			xml("<spi>\n");
			for (String s : response)
				if (s.startsWith("SS"))
					{
					// Only one digit after "SS" is read, so slave selects above 9 are not handled.
					int ss = Integer.parseInt(s.substring(2, 3));
					// Splitting on colon, comma and equals puts the toggle count in field 2 and
					// the clock count in field 4.
					String[] fields = s.split("[:,=]");
					xml("  <ss index=\"" + ss + "\" toggles=\"" + fields[2] + "\" clocks=\"" + fields[4] + "\" />\n");
					}
			xml("</spi>\n");
			}
		return "OK|TesterSequence.spiTest";
		}

	
	// Reports a summary of the eport bit flips
	public static String bitflipSummary(String[]names)	// bitflipSummary()
		{
		try
			{
			// Refreshes the status cache first, so all 14 counters of every GBTX come from one
			// read.
			MuDaq.muDaq.status.cache(MuDaq.muDaq.io);
			List<GbtxControl> gbtxList = new ArrayList<>();
			for (DtmControl dtm : PdmdbMaster.pdmdbMaster.dtmList)
				gbtxList.addAll(dtm.gbtxList);
			xml("<bitflips>\n");
			for (GbtxControl gbt : gbtxList)
				{
				xml(String.format("<gbtx dtm=\"%d\" gbtx=\"%s\" flips=\"", gbt.dtm, gbt.id));
				for (int i = 0; i < 14; ++i)
					{
					// Counter i maps to egroup i/2 and elink i%2: i = 5 reads egroup 2, elink 1.
					String status = MuDaq.muDaq.status.get("gbt." + gbt.mgt + ".egroup." + i / 2 + ".elink." + i % 2 + ".bitflips");
					try
						{
						// A status that does not decode as a number is written as "ovfl".
						xml(Integer.decode(status).toString());
						}
					catch (NumberFormatException e)
						{ xml("ovfl"); }
					// Commas go between the 14 values, none after the last.
					if (i < 13)
						xml(",");
					}
				xml("\" />\n");
				}
			xml("</bitflips>\n");
			return "OK|TesterSequence.bitflipSummary()";
			}
		catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.bitflipSummary()|" + e);
			}
		}

	
	// Returns a summary of clock frequency measurements
	public static String clockSummary(String[]names)	// clockSummary()
		{
		// names holds the reply entries; at least 19 are required, and only entries with a TCM
		// clock, DTM FPGA clock or DTM GBTX1 output clock name are written.
		final int expectedItems = 19;
		if (names.length < expectedItems)
			throw new RuntimeException("TesterSequence.clockSummary()|Insufficient data in response");
		xml(String.format("<clocks>\n"));
		for (String s : names)
			{
			// An entry "TCM_CLK0:40.0" gives id "tcm_clk0" and frequency "40.0"; entries without a
			// separator are skipped.
			String[] fields = s.split("[:,=]");
			if (fields.length < 2)
				continue;
			if (fields[0].matches("TCM_CLK[012345]") || fields[0].matches("DTM[012]_FPGA_CLK") || fields[0].matches("DTM[012]_GBTX1_CLK_OUT"))
				xml(String.format("<clock id=\"%s\" frequency=\"%s\" />\n", fields[0].toLowerCase(), fields[1]));
			}
		xml(String.format("</clocks>\n"));
		return "OK|TesterSequence.clockSummary()";
		}

	
	// Returns a summary of power measurements
	public static String powerSummary(String[]names)	// powerSummary()
		{
		// At least seven entries are required, and only DTM and TCM entries with at least five
		// fields are written.
		final int expectedItems = 6 + 1;
		if (names.length < expectedItems)
			throw new RuntimeException("TesterSequence.powerSummary()|Insufficient data in response");
		for (String s : names)
			{
			String[] fields = s.split("[:,=]");
			// For an entry such as "TCM:I1=0.3,I2=0.4", fields 2 and 4 hold the two currents
			// written as i1v5 and i2v5.
			if (fields.length < 5)
				continue;
			if (fields[0].matches("DTM[012]") || fields[0].equals("TCM"))
				{
				String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("<power testerModule=\"%s\" i1v5=\"%s\" i2v5=\"%s\" timestamp=\"%s\" />\n",
					fields[0].toLowerCase(), fields[2], fields[4], timestamp));
				}
			}
		return "OK|TesterSequence.powerSummary()";
		}

	
	// Store number of open pins of the Electrical conector after the SEAF test
	public static String postSeafTestOpens(String[]names)	// postSeafTestOpens(int ecId, String NumOpenPins)
		{
		// Uses names[2] as the EC id and names[3] as the count, so at least four entries are
		// needed; without a current inventory element nothing is stored.
		if (names.length < 4)
			throw new RuntimeException("TesterSequence.postSeafTestOpens()|Insufficient data in response");
		if (! inventory.isCurrentElementNull())
			try
				{
				inventory.updateField("ec" + names[2] + "OpenPins", names[3]);
				}
			catch (DOMException e)
				{ System.err.println("TesterSequence.postSeafTestOpens(): " + e); }
		return "OK|TesterSequence.postSeafTestOpens()";
		}

	
	// Store number of shorted pins of the Electrical conector after the SEAF test
	public static String postSeafTestShorts(String[]names)	// postSeafTestShorts(int ecId, String NumShortedPins)
		{
		if (names.length < 4)
			throw new RuntimeException("TesterSequence.postSeafTestShorts()|Insufficient data in response");
		if (! inventory.isCurrentElementNull())
			try
				{
				// Stored under "ec<id>" with " shorted pins" appended, while the opens go to a
				// separate "ec<id>OpenPins" field.
				inventory.updateField("ec" + names[2], names[3] + " shorted pins");
				}
			catch (DOMException e)
				{ System.err.println("TesterSequence.postSeafTestShorts(): " + e); }
		return "OK|TesterSequence.postSeafTestShorts()";
		}

	
	// Report a summary of the temperature sensor readings
	public static String temperatureSummary(String[]names)	// temperatureSummary()
		{
		final int expectedItems = 6 + 1;
		if (names.length < expectedItems)
			throw new RuntimeException("TesterSequence.temperatureSummary()|Insufficient data in response");
		for (String s : names)
			{
			// Splits only on colon and equals, so a reading containing a comma is kept whole in
			// field 1.
			String[] fields = s.split("[:=]");
			if (fields.length < 2)
				continue;
			if (fields[0].matches("DTM[012]") || fields[0].equals("TCM"))
				{
				String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("<temperature testerModule=\"%s\" reading=\"%s\" timestamp=\"%s\" />\n",
					fields[0].toLowerCase(), fields[1], timestamp));
				}
			}
		return "OK|TesterSequence.temperatureSummary()";
		}

	
	public static String configureFastICs(String[]names)	// configureFastICs(regex, ...)
		{
		// Same selection as configureGbts: every board whose id matches names[0] receives the
		// remaining arguments.
		MuDaq.muDaq.pdmdbs.stream().filter(e -> e.getId().matches(names[0])).forEach(e ->
			{
				System.err.println("Configuring FastICs for " + e.getId());
				e.configureFastICs(Arrays.copyOfRange(names, 1, names.length));
			});
		return "OK|TesterSequence.configureFastICs";
		}

	
	public static String configurePicoTDC(String[]names)	// configurePicoTDC(regex, ...)
		{
		// Same selection as configureGbts, for picoTDC configuration.
		MuDaq.muDaq.pdmdbs.stream().filter(e -> e.getId().matches(names[0])).forEach(e ->
			{
			System.err.println("Configuring picoTDC for " + e.getId());
			e.configurePicoTDC(Arrays.copyOfRange(names, 1, names.length));
			});
		return "OK|TesterSequence.configurePicoTDC";
		}

	
	/** goTo(index, count, int time) causes the execution to jump to ListIterator zero-based
		index. The count, count = (goTo executions) - 1. goTo causes an endless loop if count = -1.
		If "time" is positive, execution pauses for "time" seconds at each loop. */
	public static String goTo(String[]names)	// goTo(index, iterationCount, pauseSeconds)
		{
		try
			{
			if (names.length < 3)
				throw new RuntimeException("TesterSequence.goTo()|Insufficient data in command");
			if (staticThis.iterations == 0) // First iteration?
				{
				// Replacing it redirects the running sequence, because TestTask re-reads the it
				// field before each command. listIterator(n).next() returns the element at
				// zero-based index n. A count of 0 is a single goTo execution: no jump.
				int count = Integer.valueOf(names[1]);
				if (count != 0)
					staticThis.it = staticThis.commandList.listIterator(Integer.valueOf(names[0]));
				staticThis.iterations = count;
				}
			else if (staticThis.iterations == 1) // Last iteration?
				{
				// The last iteration pauses once more, then lets the sequence continue after goTo;
				// the first iteration never pauses.
				Thread.sleep(Integer.valueOf(names[2]) * 1000);
				--staticThis.iterations;
				}
			else // iterating
				{
				// Each middle iteration jumps back again: with count 2, goTo runs three times,
				// jumping twice and falling through the third time.
				staticThis.it = staticThis.commandList.listIterator(Integer.valueOf(names[0]));
				Thread.sleep(Integer.valueOf(names[2]) * 1000);
				--staticThis.iterations;
				}
			return "OK|TesterSequence.goTo()";
			}
		catch (Exception e)
			{
			throw new RuntimeException("TesterSequence.goTo(): " + e);
			}
		}

	
	/**
	 * Clears every command status and positions the cursor so the next command taken is the one at
	 * lastCommandIndex.
	 */
	public void prepare()
		{
		for (Command cmd : commandList)
			cmd.clearStatus();
		it = commandList.listIterator(lastCommandIndex);
		}

	
	/**
	 * Only sets the flag; the worker stops after the command it is running completes.
	 */
	public void pause()
		{
		suspend = true;
		}

	
	public void resume()
		{
		suspend = false;
		// A task still running goes on with the cleared flag; only one task walks the list.
		if (task == null || task.isDone())
			(task = new TestTask()).execute();
		}

	
	/**
	 * Only toggles the flag and the button colour.
	 */
	public void recording()
		{
		recording = ! recording;
		if (recording)
			recordingButton.setBackground(Color.RED);
		else
			recordingButton.setBackground(new Color(220,220,220));
		}
	
	
	/**
	 * Runs the next command on the calling thread; with no cursor yet it starts at the first
	 * command, and at the end of the list it does nothing.
	 */
	public void step()
		{
		if (it == null)
			it = commandList.listIterator();
		try
			{
			if (it.hasNext())
				it.next().go();
			}
		catch (Exception x)
			{
			PdmdbModuleTester.readFlush();
			textArea.append("TesterSequence.step(): " + x + "\n");
			}
		}
	

	/**
	 * Runs every command in order on the calling thread, ignoring the cursor, and stops at the
	 * first exception.
	 */
	public void go()
		{
		for (Command cmd : commandList)
			cmd.clearStatus();
		try
			{
			for (Command cmd : commandList)
				cmd.go();
			}
		catch (Exception x)
			{
			PdmdbModuleTester.readFlush();
			textArea.append("TesterSequence.go(): " + x + "\n");
			}
		}


	/**
	 * Starts a worker without storing it in task, so resume cannot see it and may start another.
	 */
	public void launch()
		{
		new TestTask().execute();
		}

	
	/**
	 * Background runner for the sequence: it runs commands from the shared cursor until suspend is
	 * set, and restarts the list from the top each time the cursor reaches the end.
	 */
	class TestTask extends SwingWorker<Boolean, Integer>
		{
		@Override
		protected Boolean doInBackground()
			{
			boolean ret = true;
			try
				{
				// The loop repeats the whole list until paused: with suspend never set, the
				// sequence runs forever.
				while ( ! suspend)
					{
					for (Command cmd : commandList)
						cmd.clearStatus();
					// Clears the log at the start of every pass, so the text area shows only the
					// current pass.
					TesterSequence.textArea.setText("");
					// The it field is read again on every pass through this loop, which is how
					// goTo's replacement takes effect.
					while (it.hasNext())
						{
						it.next().go();
						if (suspend)
							break;
						}
					// After a full pass, or after a pause, the cursor is reset to the start, so a
					// later resume without prepare begins at the first command.
					it = commandList.listIterator();
					}
				}
			catch (Exception e)
				{
				textArea.append("TesterSequence.TestTask.doInBackground(): " + e + "\n");
				}
			return ret;
			}

		/**
		 * No progress values are published, so process and done are left empty.
		 */
		@Override
		protected void process(List<Integer> pairs)
			{ }

		@Override
		protected void done()
			{ }
		}
	}
