/*
 * Drives PDMDB parameter scans by writing DAQ tag and pulser keys into MuDaq.cfg, and turns a scan
 * data file into a 2D histogram SVG. The constructor publishes itself in staticThis, and init
 * supplies io. prepareNextStep keeps its step counters in static fields between calls. scan2 runs
 * caller-supplied ScanAction callbacks in nested loops and tags each pulse with the loop values.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.Histogram2D;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.jfree.data.xy.DefaultXYZDataset;

public class ScanControl  {
	public RegisterIo io;
	Preferences prefs;
	JTextField progressTF;
	public static ScanControl staticThis;
	String[] scanArgs;
	/**
	 * scan2 sizes its buffer from this length plus 4 bytes.
	 */
	static final int daqBufferLength = 4096;
	static int step1Value = 0;
	static int step2Value = 0;
	public enum ScanMode {PHASE_SCAN, DAC_SCAN, PS_SCAN1, PS_SCAN2, PS_SCAN3, PS_SCAN4};
	
	public void init(RegisterIo io) {
		this.io = io;
	}
	public ScanControl() {
		prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
		staticThis = this;
	}
	
	public static void makePicoTDCScanPlots(Path inPath) {
		// 64 outer steps times 64 bins gives firstSheet 4096 cells per row.
		final int step2Resolution = 64; // number of steps for dac or ps scanning
	    final int QHResolution = 64;

		System.err.println("ScanControl.makePicoTDCScanPlots(): Making scan plots");	
		FileInputStream reader = null;
		int step2Value = 0;
		try {
			reader = new FileInputStream(inPath.toFile());
		} catch (FileNotFoundException e) {
			System.err.println("ScanControl.makePicoTDCScanPlots(): "+e);
		}
		if( reader == null) {System.out.println("ScanControl.makePicoTDCScanPlots() Reader is null"); return;}
		// Row 0 holds x, row 1 holds y and row 2 holds z, the double[3][n] layout that addSeries
		// takes.
		double[][] firstSheet = new double[3][QHResolution*step2Resolution];
		byte[] b = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		 
		try {
			// Reads the file in 4-byte chunks until end of file.
			while( reader.read(b) != -1 ) {
				int[] channelHisto1 = new int[step2Resolution];
				boolean simultaneous;

				bb.clear();
				int event = 0xD0;
				int ch = 0;
				int step1Value = 0;
				int tag = 0;
				int seq = 0;
				switch (event) {
				case 0x08:
				case 0x09:
					simultaneous = false;
					break;
				case 0x0a:
					simultaneous = false;
					break;
				case 0x0f:
					simultaneous = true;
					break;
				default:
					channelHisto1[16*ch + step1Value]++;
				}		
				
				for( int ch2=0;ch2<2;ch2++) {
					for( int p=0; p<4; p++) {
						for( int c=0; c < 16; c++) {
							// Cell index is step2Value*64 + p*8 + c, so with step2Value 0, p 1 and
							// c 2 the cell is 10.
							firstSheet[0][step2Value*step2Resolution+p*8+c] = step2Value;
							firstSheet[1][step2Value*step2Resolution+p*8+c] = p*8+c;
							firstSheet[2][step2Value*step2Resolution+p*8+c] = channelHisto1[p*8+c];
						}
					}
				}
				
			}
			reader.close();
			Histogram2D sheetA = new Histogram2D("");
			sheetA.setPaintScale(0., 128., 128.);
			DefaultXYZDataset xyzData = sheetA.getDataset();
			String fName = "A";
			xyzData.addSeries(fName, firstSheet); 
			// The plot is written as A.svg under inPath.
			sheetA.saveAsSVG(inPath.resolve(Path.of(fName+".svg")).toFile());
			
		} catch (IOException e) {
		}
		
	}
	
	
	
	

	static public String prepareNextStep(String[] scanArgs) {
		// Only with at least four arguments are the counters reset from arguments 2 and 3, where
		// decode also accepts hex such as "0x10". Otherwise the values left by the previous call
		// are used.
		if(scanArgs.length>3) {
			step1Value = Integer.decode(scanArgs[2]);
			step2Value = Integer.decode(scanArgs[3]);
		}
		// DAQ stays disabled while the thresholds change and is enabled again at the end.
		MuDaq.cfg.put("daq.enable", false);
		MuDaq.cfg.put("daq.tag.step.1", step1Value);
		MuDaq.cfg.put("daq.tag.step.2", step2Value);
		
		// Only boards whose id is "pdmdb." followed by one digit from 0 to 7 are updated.
		MuDaq.muDaq.pdmdbs.stream().
			filter(p -> p.getId().matches("pdmdb\\.[0-7]")).
			forEach(p -> p.thresholdAction(scanArgs[0], scanArgs[1], step1Value));
		// The next call without arguments tags the following step, with step 1 back at 0.
		step2Value++;
		step1Value = 0;
		MuDaq.cfg.put("daq.enable", true);
		return "OK|ScanControl.prepareNextStep";
	}
	
	/*
	 * Generalised version of analysis jobs for the standard (non-averaging) two-parameter scan, 
	 * executed almost identically for different scan varables. A parameter actionOuter must be specified for the 
	 * right action to be taken for the outer scan variable (loop); this could be a fixed function though.
	 */
	public void scan2(String[] scanArgs, ScanAction actionInner, ScanAction actionOuter) {
	    int outer;
	    int inner;

		int step1Resolution = 1;	// number of repeats of the inner loop
		int step1Value0 = 0; 
		int step1End = 511;
		int step1Increment = 1;
		int step2Value0 = 0;
		int step2End = 511;
		int step2Increment = 1;
		int extraArg = 50;

		try {
			// Parsing stops at the first missing or bad argument. For example, with five
			// arguments, indices 1 to 4 are used and step 2 keeps its 0 to 511 default.
			step1Resolution = Integer.decode(scanArgs[1]);
			step1Value0 = Integer.decode(scanArgs[2]);
			step1End = Integer.decode(scanArgs[3]);
			step1Increment = Integer.decode(scanArgs[4]);
			step2Value0 = Integer.decode(scanArgs[5]);
			step2End = Integer.decode(scanArgs[6]);
			step2Increment = Integer.decode(scanArgs[7]);
			extraArg = Integer.decode(scanArgs[8]);
		} catch (Exception e) {
		}
		


		try {
			ByteBuffer bb = ByteBuffer.wrap(new byte[daqBufferLength + 4]).order(ByteOrder.LITTLE_ENDIAN);

			// Only the sign of the increment sets the direction, and the end value only bounds the
			// distance. A start of 10, end of 0 and increment of -2 gives 10, 8, …, 0, while an
			// increment of 2 gives 10, 12, …, 20.
			for (outer = step2Value0; Math.abs(outer - step2Value0) <= Math.abs(step2End - step2Value0); outer += step2Increment) {
				actionOuter.exec(outer);		    // Execute the outer action
				
				// The whole inner sweep runs step1Resolution times for each outer value.
				for (int repeat = 0; repeat < step1Resolution; repeat++) {
					for (inner = step1Value0; Math.abs(inner - step1Value0) <= Math.abs(step1End - step1Value0); inner += step1Increment) {
						actionInner.exec(inner);	// Execute the inner action
						
						// Take samples
						MuDaq.cfg.put("daq.tag.step.1", inner & 0XFF);
						MuDaq.cfg.put("daq.tag.step.2", outer & 0xFF);
						// The pulser trigger is raised through cfg and then cleared through the
						// CSR bits, giving one request per inner step.
						MuDaq.cfg.put("pulser-go",true);
						MuDaq.cfg.getCsrBits().set("pulser-go",false);
	
					}// inner loop
				} // loop of multiple pulses
			} // outer loop
		} catch (Exception e) {
			System.err.println("ScanControl.scan2(): "+e);
			e.printStackTrace();
		}
		System.err.println("ScanControl.scan2(): Scan completed.");
	} // End of scan2()
	
	/**
	 * Used as an inner action, it stores each scan value as the current channel.
	 */
	ScanAction channelAction = (int a) -> {Actions.currentChannel = a;};
	
	 /**
	  * Runs a scan off the Swing event thread. process shows each published message in progressTF,
	  * so the last one stays visible.
	  */
	 class ScanTask extends SwingWorker<Boolean,String> {
		String[] args;
		
		public ScanTask(String[] args) {
			this.args = args;
		}

		@Override
		protected Boolean doInBackground() {
			try {
				if (args[0].equals("threshold")) {

				}
			} catch (RegisterIoException e) {
			}
			return true;
		}
		
		@Override
		protected void done() {
			try {
				// get() rethrows any failure from the background work, and catching it here leaves
				// the progress text unchanged.
				if(get())
					progressTF.setText("Scan complete"); 
			} catch (Exception e) {}
		}
		
		@Override
		protected void process(List<String> messages) {
			for( String m : messages) {
				progressTF.setText(m);
			}
		}		
	}
}
