package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Presses the command buttons of the main window's sequence panel (setup/testerSequence.xml), so
 * each command runs through Command.go as the panel runs it, against the device stand-in and the
 * module test board stand-in.
 */
class TesterSequenceTest {
	static Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
	static Path root;
	static Process mtb;
	static JPanel panel;

	@BeforeAll
	static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		mtb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"../../stubs/mtb/ModuleTestBoard.java", "" + port).inheritIO().start();
		prefs.put("mtb.socket", "http://:" + port);
		root = Files.createTempDirectory(Path.of(".."), "data").toAbsolutePath();
		Preferences.userRoot().node("RICHTB").put("data-directory", root.toString());
		Preferences.userRoot().node("RICHTB").put("proxy.path", Path.of("../../stubs/daq-proxy/daq-proxy").toAbsolutePath().toString());
		Files.copy(Path.of("data/PDMDB.fods"), root.resolve("PDMDB.fods"));
		Files.deleteIfExists(Path.of("proxy.log"));
		JniAdeptDepp.showEnumeratedDevices(); // loads the library, as selectConnectedDevice does
		JniAdeptDepp depp = new JniAdeptDepp(JniAdeptDepp.dmgr.getEnumeratedDevice(0).split("/")[1]);
		depp.open();
		depp.enable();
		MuDaq.muDaq = (MuDaq) Cbsw.unmarshal("file:mudaqr.xml", MuDaq.class);
		MuDaq.muDaq.init(depp, prefs);
		Thread.sleep(1000);
		PdmdbModuleTester.readFlush();
		panel = ((TesterSequence) Cbsw.unmarshal("file:testerSequence.xml", TesterSequence.class)).makePanel();
		assertEquals(Color.GREEN, press("Load inventory")); // first, as Play runs it: the inventory shipped in data/
	}

	// prepareTests opens the test directory, getAdc, doEyeScan and doScan2 write into it, endOfTests closes it
	@Test
	void testFiles() throws Exception {
		assertEquals(Color.GREEN, press("Prepare tests"));
		Path d = TesterSequence.testDirectory;
		assertTrue(d.startsWith(root) && Files.exists(d.resolve("CommandResponse.txt")));
		for (String label : new String[] { "Setup SCA", "Get ADC", "Eye scan", "Scan 2D" })
			assertEquals(Color.GREEN, press(label), label);
		try (Stream<Path> f = Files.list(d)) {
			assertEquals(1, f.filter(x -> x.getFileName().toString().matches("adc-.*\\.dat")).count());
		}
		assertTrue(Files.exists(d.resolve("adc.svg")) && Files.exists(d.resolve("eye0.svg")));
		assertEquals("eye0", Files.readAllLines(d.resolve("EyeScanData/eyeScan-0.txt")).get(0));
		go("<command targetClass='TesterSequence' targetMethod='getAdc' data='0|1|1.0|0.0|1000|false'/>");
		assertTrue(log().contains("FAIL|TesterSequence.getAdc()|Invalid argument"));
		assertEquals(Color.GREEN, press("End of tests"));
		String summary = Files.readString(d.resolve("TestSummary.xml"));
		assertTrue(summary.contains("<scaAdc ") && summary.contains("<eye id=\"eye0\"") && summary.endsWith("</test>\n"));
		assertTrue(Files.readString(d.resolve("CommandResponse.txt")).contains("TesterSequence.doScan2()"));
	}

	// The link, SCA and module test board commands; with the token expired nothing is fused
	@Test
	void testDevices() throws Exception {
		prefs.remove("fusing-expiry");
		for (String label : new String[] { "Configure muDAQ", "Reset muDAQ", "Latency", "MGT on", "MGT reset",
				"MTB power on", "Configure master link", "Fuse master GBTX", "Configure GBTs", "Setup SCA",
				"GPIO direction", "GPIO set", "GPIO control", "Set DAC", "ADC current source", "Configure DTM 0",
				"Train eports DTM 0", "MTB temperatures", "SEAF test", "PD signal test",
				"Configure CLAROs", "SPI test", "SPI slave lines", "Configure FastICs", "Prepare BER", "Get BER",
				"Count bit errors", "Bit flips" })
			assertEquals(Color.GREEN, press(label), label + "\n" + log());
		assertTrue(log().contains("FAIL|TesterSequence.fuseMasterGbtx()|") && !log().contains("Fusing done"));
		go("<command targetClass='TesterSequence' targetMethod='configureMuDaq' data='none.cfg'/>");
		assertTrue(log().contains("FAIL|MuDaq.configure()|none.cfg"));
	}

	// After the FPGAs are programmed from the placeholder bitstreams, a USB run saves the front-end
	// registers and runs its scan; goTo repeats it and refuses too few arguments
	@Test
	void testRun() throws Exception {
		for (String label : new String[] { "Program muDAQ FPGA", "Program DTM 0 FPGA", "Start run (USB)" })
			assertEquals(Color.GREEN, press(label), label);
		Path run = Actions.runDirectory;
		assertTrue(run.startsWith(root) && Files.exists(run.resolve("pdmdb.0.fastic.0.regs")));
		for (String label : new String[] { "Next scan step", "Test pulse scan", "Stop run (USB)" })
			assertEquals(Color.GREEN, press(label), label);
		assertTrue(Files.isDirectory(run.resolve("Scan2Data")) && !MuDaq.muDaq.daqActive);
		assertEquals(Color.GREEN, press("Repeat run"));
		assertThrows(Exception.class, () -> go("<command targetClass='TesterSequence' targetMethod='goTo' data='43|2'/>"));
	}

	// An ethernet run goes through the DAQ proxy that MuDaq.init launched, which answers each message
	@Test
	void testRunEthernet() throws Exception {
		DaqProxy proxy = MuDaq.muDaq.daqProxy;
		go("<command targetClass='Actions' targetMethod='startRun' data='ethernet'/>");
		assertEquals(proxy.proxyMsgSeq, proxy.proxyMsg.getInt(0));
		assertTrue(Files.exists(Actions.runDirectory.resolve("pdmdb.0.fastic.0.regs")));
		go("<command targetClass='Actions' targetMethod='stopRun' data='ethernet'/>");
		assertEquals(proxy.proxyMsgSeq, proxy.proxyMsg.getInt(0));
		assertTrue(!MuDaq.muDaq.daqActive && Actions.runDirectory == null);
		String log = Files.readString(Path.of("proxy.log")); // startProxy.sh keeps the proxy's stderr there
		assertTrue(log.contains("daq-proxy: setup ") && log.contains("NEW_RUN") && log.contains("END_RUN"), log);
		// two replies that arrive together are read one at a time, up to the one awaited
		Pipe pipe = Pipe.open();
		pipe.sink().write(ByteBuffer.wrap(new byte[] { 1, 0, 0, 0, 2, 0, 0, 0 }));
		DaqProxy twoReplies = new DaqProxy();
		twoReplies.ichannel = pipe.source();
		twoReplies.proxyMsgSeq = 2;
		assertTimeoutPreemptively(Duration.ofSeconds(5), twoReplies::readResponse);
		assertEquals(2, twoReplies.proxyMsg.getInt(0));
	}

	// identify copies the template row for each new board, scan asks for the barcodes, writeInventory saves a copy
	@Test
	void testInventory() throws Exception {
		answer("R00042");
		assertEquals(Color.GREEN, press("Identify"));
		answer("4RXCAMDBR10042", "4RXCAMDBTC0001", "4RXCAMDBDT0001", "4RXCAMDBDT0002", "4RXCAMDBDT0003");
		assertEquals(Color.GREEN, press("Scan barcodes"));
		assertEquals("4RXCAMDBDT0003", TesterSequence.inventory.getFieldValue("dtm2"));
		answer("R00043"); // a second new board in the same session
		assertEquals(Color.GREEN, press("Identify"));
		answer((String) null); // the dialog closed: the board's row is left as it is
		press("Identify");
		assertEquals("R00043", TesterSequence.inventory.getFieldValue("assemblyDate"));
		assertTrue(log().contains("FAIL|TesterSequence.identify|"));
		assertTrue(TesterSequence.inventory.identify("R00043") != null && TesterSequence.inventory.identify("R00042") != null);
		go("<command targetClass='TesterSequence' targetMethod='writeInventory' data='" + root.resolve("PDMDB.fods") + "'/>");
		try (Stream<Path> f = Files.list(root)) {
			assertTrue(f.anyMatch(x -> x.getFileName().toString().matches("PDMDB-.*\\.fods")));
		}
	}

	// goTo with count 0 runs once without a jump; Resume pressed twice leaves one task walking the list
	@Test
	void testGoToAndResume() throws Exception {
		TesterSequence main = TesterSequence.staticThis;
		TesterSequence s = JAXBContext.newInstance(TesterSequence.class).createUnmarshaller().unmarshal(new StreamSource(new StringReader(
				"<sequence><command targetClass='TesterSequenceTest' targetMethod='count' data='a|0'/>"
				+ "<command targetClass='TesterSequence' targetMethod='goTo' data='0|0|0'/>"
				+ "<command targetClass='TesterSequenceTest' targetMethod='count' data='b|100'/></sequence>")), TesterSequence.class).getValue();
		try {
			s.prepare();
			s.step();
			s.step();
			s.step();
			assertEquals(1, counts.get("b"));
			s.prepare();
			s.resume();
			s.resume();
			Thread.sleep(500);
			s.pause();
			while (running.get() > 0) Thread.sleep(50);
			assertEquals(1, mostRunning);
		} finally {
			s.pause();
			TesterSequence.staticThis = main;
		}
	}

	static ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();
	static AtomicInteger running = new AtomicInteger();
	static volatile int mostRunning;

	// A sequence command that counts its calls under args[0] and takes args[1] ms
	public static String count(String[] args) throws InterruptedException {
		mostRunning = Math.max(mostRunning, running.incrementAndGet());
		counts.merge(args[0], 1, Integer::sum);
		Thread.sleep(Integer.parseInt(args[1]));
		running.decrementAndGet();
		return "OK|TesterSequenceTest.count";
	}

	@AfterAll
	static void stop() {
		mtb.destroy();
	}

	// Presses the button of the command and returns its colour
	static Color press(String label) {
		JButton b = buttons(panel).filter(x -> x.getText().equals(label)).findFirst().get();
		b.doClick();
		return b.getBackground();
	}

	static Stream<JButton> buttons(Container c) {
		return Stream.of(c.getComponents()).flatMap(x -> x instanceof JButton ? Stream.of((JButton) x)
				: x instanceof Container ? buttons((Container) x) : Stream.empty());
	}

	// Answers the next input dialogs with the given values, as a user types them; null closes the dialog
	static void answer(String... values) {
		Thread t = new Thread(() -> {
			for (String v : values)
				while (true) {
					JDialog d = (JDialog) Stream.of(Window.getWindows())
							.filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
					if (d != null) {
						// the dialog handles its shown event (which clears its value) before the answer
						try { Thread.sleep(300); } catch (InterruptedException e) { return; }
						JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
						if (v == null) {
							d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
						} else {
							p.setInputValue(v);
							p.setValue(JOptionPane.OK_OPTION);
						}
						while (d.isShowing()) Thread.onSpinWait();
						break;
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
		});
		t.setDaemon(true);
		t.start();
	}

	// Runs a command given in the sequence file's form, with arguments that point at the test's data root
	static void go(String command) throws Exception {
		JAXBContext.newInstance(Command.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(command)), Command.class).getValue().go();
	}

	static String log() {
		return TesterSequence.textArea.getText();
	}
}
