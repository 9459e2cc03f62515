package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.LocalTime;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;

/**
 * Client of the PDMDB module test board (MTB). Each command goes out as the line seq|NAME|args...;
 * the board answers lines that start with the same sequence number, and a reader thread queues them.
 */
public class PdmdbModuleTester {

	static Preferences prefs;
	static Socket socket;
	static PrintWriter out;
	static LinkedBlockingQueue<String> rxQueue=new LinkedBlockingQueue<>();
	static int cmdSeq=0;
	// expected sequence number of the next response; callers advance it before reading
	public static int rxSeq=0;
	// GBTX ids per DTM (0-2) and per GBTX, and of the TCM
	public static String[][] dtmGbtxId=new String[3][2];
	public static String tcmGbtxId;

	public void init(Preferences prefs) {
		PdmdbModuleTester.prefs=prefs;
		try {
			connect();
		} catch(IOException e) {
			System.err.println("PdmdbModuleTester.init(): "+prefs.get("mtb.socket", "http://:7999")+": "+e);
		}
	}

	// An empty host in the mtb.socket URL is this machine.
	static synchronized void connect() throws IOException {
		if(socket!=null) socket.close();
		socket=null;
		out=null;
		URL url=new URL(prefs.get("mtb.socket", "http://:7999"));
		Socket s=new Socket();
		s.connect(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()), 3000);
		BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream()));
		Thread reader=new Thread(()->{
			try {
				String line;
				while((line=in.readLine())!=null) rxQueue.add(line);
			} catch(IOException e) {
			}
			System.err.println("PdmdbModuleTester.connect(): connection closed");
			synchronized(PdmdbModuleTester.class) {
				if(socket==s) { socket=null; out=null; }
			}
		}, "PdmdbModuleTester");
		reader.setDaemon(true);
		socket=s;
		out=new PrintWriter(s.getOutputStream(), true);
		reader.start();
	}

	/**
	 * Sends seq|command with the next command sequence number, connecting first if need be.
	 * Returns OK|... or FAIL|... with the reason.
	 */
	public static synchronized String exec(String command) {
		String line=++cmdSeq+"|"+command;
		try {
			if(prefs==null) throw new IOException("not initialised");
			if(out==null) connect();
			out.println(line);
			if(out.checkError()) throw new IOException("write failed");
		} catch(IOException e) {
			log("PdmdbModuleTester.exec(): "+line+": "+e+"\n");
			return "FAIL|PdmdbModuleTester.exec()|"+line+"|"+e;
		}
		log(">["+LocalTime.now().toString()+"] "+line+"\n");
		return "OK|PdmdbModuleTester.exec()|"+line;
	}

	public static String exec(String[] args) {
		return exec(String.join("|", args));
	}

	public static int getCmdSeq() {
		return cmdSeq;
	}

	public static String[] readResponse(int timeoutMs) {
		try {
			String line=rxQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
			return line==null ? null : line.split("\\|");
		} catch(InterruptedException e) {
			return null;
		}
	}

	// Discards the queued lines; the next response expected is that of the next command.
	public static void readFlush() {
		String line;
		while((line=rxQueue.poll())!=null) log("PdmdbModuleTester.readFlush(): "+line+"\n");
		rxSeq=cmdSeq;
	}

	static void log(String s) {
		if(TesterSequence.textArea!=null) TesterSequence.logMessage(s);
		else System.out.print(s);
	}

	/**
	 * Reads a data file in Histogram's format, saves name.svg in the test directory and shows
	 * the chart when show is set.
	 */
	public static void plot(BufferedReader br, boolean show, String name) {
		Histogram histogram=new Histogram(name);
		try {
			histogram.readStream(br);
			br.close();
		} catch(IOException|Histogram.EOFException e) {
			System.err.println("PdmdbModuleTester.plot(): "+e);
			return;
		}
		if(TesterSequence.testDirectory!=null)
			histogram.saveAsSVG(TesterSequence.testDirectory.resolve(name+".svg").toFile());
		if(show) {
			JFrame frame=GuiJPanel.makeFrame(new ChartPanel(histogram.getChart()), name);
			frame.pack();
			frame.setVisible(true);
		}
	}
}
