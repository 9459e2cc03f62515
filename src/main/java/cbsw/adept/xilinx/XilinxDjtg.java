/*
 * Configures an FPGA on a JTAG chain over an Adept connection by streaming a .bin file, and reads
 * back its IDCODE, DNA, XADC temperature and supply voltages and a configuration status word into
 * a Swing panel. Each JTAG operation clears the shared TapBuilder, adds IR and DR shifts, runs
 * them with jniAdept.jtg.packAndGo, keeps the captured bits in tdi, and unpackData pulls the
 * captured field out using the builder's TDO mask. GUI handlers bracket JTAG use with lock, DEPP
 * disable and JTAG enable, undone in reverse order afterwards. Raw byte streams sent with putTdi
 * are bit-reversed per byte through the swap table. A device must be attached with
 * setConnectedDevice before any button is used.
 */
package cbsw.adept.xilinx;

import cbsw.TapBuilder;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class XilinxDjtg implements ActionListener
{
	Preferences prefs;
	/**
	 * Connection used by every JTAG operation; it stays null until one of the setConnectedDevice
	 * overloads runs.
	 */
	JniAdeptDepp jniAdept;
	
	int chainPosition;
	
	/**
	 * Holds the most recently started load thread; each "load" press replaces it with a new one.
	 */
	ProgramThread pth;
	  
	/**
	 * Shared sequence builder: every operation clears it before building, so two operations
	 * running at once would overwrite each other's sequence.
	 */
	TapBuilder tap;

	
	JTextField statusTF;
	JTextField binTF;
	
	// Working variables for JTAG access
	byte [] tdi;
	final int txPages = 1;
	/**
	 * Bytes read from the bin file and sent per putTdi call; with txPages at 1 this is 128.
	 */
	final int txPageSize = (txPages * 128);
	
	JProgressBar progressBar;
	
	/**
	 * Bit-reversal table indexed by the unsigned byte value, filled in init.
	 */
	byte[] swap;
	
	enum Family
	{
		SERIES6,
		SERIES7;
	}
	
	enum family
	{
		SERIES6,
		SERIES7;
	}
	
	/**
	 * init runs first because tap is created only after prefs and the swap table exist.
	 */
	public XilinxDjtg(int device, int chainPosition)
	{
		init();
		this.chainPosition = chainPosition;
		
		tap = new TapBuilder(device, chainPosition);
	}
	
	public void init()
	{
	    prefs = Preferences.userNodeForPackage(XilinxDjtg.class).node("XilinxDjtg");

		// Bit-reversal lookup table for bytes
		swap = new byte[256];
		
		for(int i = 0; i < 256; i++)
		{
			int ix = i;
			for(int j = 0; j < 8; j++)
			{
				// Each of the eight passes shifts the entry left and appends the next low bit of
				// ix, so bit order is reversed: 0x01 becomes 0x80 and 0x06 (00000110) becomes 0x60
				// (01100000).
				swap[i]<<=1;
				swap[i]|= ix&0x01;
				ix>>=1;
			}
		}
	}
	
	public void setConnectedDevice(JniAdeptDepp jni)
	{		
		jniAdept = jni;
	}
	
	// Called from here only (initialization)
	public void setConnectedDevice()
	{
		// Select and open a connected Adept DEPP device
		String [] dev = JniAdeptDepp.selectConnectedDevice();
		// Needs at least two entries because the connection name is taken from index 1; otherwise
		// the whole process exits.
		if(dev == null || dev.length < 2)
		{
			System.out.println("No connected device found. Exiting...");
			System.exit(0);
		}
		System.out.println("Connecting to " + dev[1]);
		jniAdept = new JniAdeptDepp(dev[1]);
		try
		{
			// A failed open is only printed, leaving jniAdept set to the unopened connection.
			jniAdept.open();
		}
		catch (JniAdeptDepp.DeppException e)
		{
			System.err.println("XilinxDjtg.main(): Depp exception. " + e.getDescription());
		}
	}

	public GuiJPanel makePanel()
	{
		// Create a panel for scanchain controls
		GuiJPanel djtgPanel = new GuiJPanel(prefs, "");
		djtgPanel.setName("FPGA."+chainPosition);
		
		// Give it a nice border
		djtgPanel.setBorder(BorderFactory.createTitledBorder("FPGA."+chainPosition));
		// Give it a layout manager
		djtgPanel.setLayout(new GridBagLayout());
		final GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.VERTICAL;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(1,1,1,1);
		
		gc.weightx = 1.0;  // If these are left zero, all components stack up in the center
		gc.weighty = 1.0;  //
		gc.fill = GridBagConstraints.BOTH;

		final JButton progB = new JButton("Program");
		// Runs program() directly on the event thread, while "Load FPGA" runs the same method on a
		// ProgramThread.
		progB.addActionListener(e -> program());
		
		gc.gridwidth = 1;		
		djtgPanel.add(progB, gc);

		final JButton loadB = new JButton("Load FPGA");
		loadB.addActionListener(this);
		loadB.setActionCommand("load");
		
		gc.gridwidth = 1;		
		djtgPanel.add(loadB, gc);
		
		final JButton chooseB = new JButton("Choose file");
		chooseB.addActionListener(this);
		chooseB.setActionCommand("choose");

		// REMAINDER ends the grid row, so rows are: the three action buttons, the file field, DNA
		// and Status, the status field, then the five TAP buttons with the progress bar closing
		// that row.
		gc.gridwidth = GridBagConstraints.REMAINDER;		
		djtgPanel.add(chooseB, gc);
		
		// Shows the stored absolute path, falling back to the default name when none was saved.
		binTF = new JTextField(prefs.get("bin.file-name", "pdmdb.bin"));
		binTF.setEditable(false);

		gc.gridwidth = GridBagConstraints.REMAINDER;		
		djtgPanel.add(binTF, gc);
		
		final JButton idcode = new JButton("S6 DNA");
		idcode.addActionListener(this);
		idcode.setActionCommand("s6dna");
		
		gc.gridwidth = 1;		
		djtgPanel.add(idcode, gc);
		
		final JButton statusB = new JButton("Status");
		statusB.addActionListener(this);
		statusB.setActionCommand("status");
		
		gc.gridwidth = GridBagConstraints.REMAINDER;		
		djtgPanel.add(statusB, gc);
		
		statusTF = new JTextField(10);
		statusTF.setEditable(false);

		gc.gridwidth = GridBagConstraints.REMAINDER;		
		djtgPanel.add(statusTF, gc);
		
        final JButton shutdownB = new JButton("JSHUTDOWN");
        shutdownB.addActionListener(e -> jshutdown());
        gc.gridwidth = 1;        
        djtgPanel.add(shutdownB, gc);

        final JButton jprogramB = new JButton("JPROGRAM");
        jprogramB.addActionListener(e -> jprogram());
        gc.gridwidth = 1;        
        djtgPanel.add(jprogramB, gc);

        final JButton jstartB = new JButton("JSTART");
        jstartB.addActionListener(e -> jstart());
        gc.gridwidth = 1;        
        djtgPanel.add(jstartB, gc);

        final JButton tlrB = new JButton("TLR");
        tlrB.addActionListener(e -> tlr());
        gc.gridwidth = 1;        
        djtgPanel.add(tlrB, gc);

        final JButton rtiB = new JButton("RTI");
        rtiB.addActionListener(e -> rti());
        gc.gridwidth = 1;        
        djtgPanel.add(rtiB, gc);

        progressBar = new JProgressBar(0, 100);

        gc.gridwidth = GridBagConstraints.REMAINDER;        
        djtgPanel.add(progressBar, gc);

		return djtgPanel;
	}

	public String getSTAT7()
	{
		tap.clear();
		tap.rti(0);
		// The DR shift with no data leaves the TAP ready for the raw putTdi stream that follows.
		tap.ir("000101",false);

		tap.dr( null, false);
		jniAdept.jtg.packAndGo(tap, false);

		byte [] testbyte = new byte[32];
		// ByteBuffer defaults to big-endian, so each word is laid out most significant byte first
		// before the per-byte bit reversal.
		ByteBuffer packets = ByteBuffer.wrap(testbyte);
		packets.putInt(0xaa995566);
		packets.putInt(0x20000000);
		packets.putInt(0x2800e001);
		packets.putInt(0x20000000);
		packets.putInt(0x20000000);
		packets.putInt(0x20000000);
		packets.putInt(0x20000000);
		packets.putInt(0x20000000);

		byte[] tTdi = new byte[testbyte.length];
		for(int i = 0; i < testbyte.length; i++)
		{
			// Maps the signed byte to 0..255 for the table index, e.g. -86 becomes 170.
			int index = testbyte[i] >= 0 ? testbyte[i] : 256 + testbyte[i];
			tTdi[i] = swap[index];
		}
		jniAdept.jtg.putTdi(8 * testbyte.length, tTdi, false);

		byte[] hi = new byte[4];
		hi[3] = -64;
		// Fixed 32-step TMS pattern that ends the raw data shift before the next IR is built.
		jniAdept.jtg.putTms(32, hi, false);

		tap.clear();
		tap.ir("000100",false);


		tap.dr(null, false);

		jniAdept.jtg.packAndGo(tap, false);

		byte [] zeros = new byte[8];
		tTdi = new byte[8];
		// Shifts zeros for 32 + chainPosition bits and captures TDO into tTdi; with chainPosition
		// 0 that is exactly 32 bits.
		jniAdept.jtg.putTdi(32 + chainPosition, zeros, tTdi, false);

		byte [] hi2 = new byte[4];
		hi2[2] = -13;
		hi2[3] = -1;

		jniAdept.jtg.putTms(32, hi2, false);

		// Reverses the captured bytes back so the first four read as a big-endian int, printed as
		// eight hex digits.
		for(int i = 0; i < tTdi.length; i++)
		{
			int index = tTdi[i] >= 0 ? tTdi[i] : 256 + tTdi[i];
			tTdi[i] = swap[index];
		}

		ByteBuffer bb = ByteBuffer.wrap(tTdi);
		return String.format("%08x\n", bb.getInt());	
	}

	public String getSTAT6()
	{
		tap.clear();
		tap.rti(0);
		tap.ir("000101",false);

		tap.dr( null, false);
		jniAdept.jtg.packAndGo(tap, false);

		// Same two-phase sequence as getSTAT7 but with a 20-byte packet, a 16 + chainPosition bit
		// readback and a different TMS exit pattern.
		byte [] testbyte = new byte[20];
		ByteBuffer packets = ByteBuffer.wrap(testbyte);
		packets.putInt(0xffffffff);
		packets.putInt(0xaa995566);
		packets.putInt(0x20002000);
		packets.putInt(0x29012000);
		packets.putInt(0x20002000);

		byte[] tTdi = new byte[testbyte.length];
		for(int i = 0; i < testbyte.length; i++)
		{
			int index = testbyte[i] >= 0 ? testbyte[i] : 256 + testbyte[i];
			tTdi[i] = swap[index];
		}
		jniAdept.jtg.putTdi(8 * testbyte.length, tTdi, false);

		byte[] hi = new byte[4];
		hi[3] = -64;
		jniAdept.jtg.putTms(32, hi, false);

		tap.clear();
		tap.ir("000100",false);

		tap.dr(null, false);

		jniAdept.jtg.packAndGo(tap, false);

		byte [] zeros = new byte[8];
		tTdi = new byte[8];
		jniAdept.jtg.putTdi(16 + chainPosition, zeros, tTdi, false);

		byte [] hi2 = new byte[4];
		hi2[3] = 0x60;

		jniAdept.jtg.putTms(32, hi2, false);

		for(int i = 0; i < tTdi.length; i++)
		{
			int index = tTdi[i] >= 0 ? tTdi[i] : 256 + tTdi[i];
			tTdi[i] = swap[index];
		}

		ByteBuffer bb = ByteBuffer.wrap(tTdi);
		// Only the first two captured bytes are used, printed as four hex digits.
		return String.format("%04x\n", bb.getShort());	
	}
	
	// Called by GUI
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		final String comm = ae.getActionCommand();
		if(comm.equals("status"))
		{
			// Order matters: DEPP is disabled before JTAG is enabled, and the three steps at the
			// end undo them in reverse.
			jniAdept.lock();
			jniAdept.disable();
			jniAdept.jtg.enable();
			System.err.println(jniAdept.jtg.getProperties(0));	
			
			// ID the FPGA
			int idcode = idcode();
			
			// Only this exact IDCODE takes the short path through getSTAT6; every other value
			// reads XADC, DNA and getSTAT7.
			if(idcode != 0x0402e093) // series 7
			{
				double t = xadcTemperature();
				double vc = xadcVoltage(0x1);
				double va = xadcVoltage(0x2);
				String dna = dna();
				String stat = getSTAT7();
				statusTF.setText(String.format("DNA: %s, IDCODE: %08x, CFG: 0x%s, Temp[C]=%3.1f, VCCint[V]=%4.2f, VCCaux[V]=%4.2f", 
						       dna, idcode, stat, t, vc, va));
			}
			else
			{
				String stat = getSTAT6();
				
				statusTF.setText(String.format("IDCODE: %08x, CFG: 0x%s", idcode, stat));				
			}
				
			jniAdept.jtg.disable();
			jniAdept.enable();
			jniAdept.unlock();
		}
		else if(comm.equals("s6dna"))
		{
			jniAdept.lock();
			jniAdept.disable();
			jniAdept.jtg.enable();
			String dna = s6dna();
			statusTF.setText(String.format("DNA: %s", dna));
			jniAdept.jtg.disable();
			jniAdept.enable();
			jniAdept.unlock();			
		}
		else if(comm.equals("choose"))
		{
			// Opens in the directory saved by the last successful choice, or the working
			// directory.
			final JFileChooser fc = new JFileChooser(prefs.get("bin.dir", "."));
			FileNameExtensionFilter filt = new FileNameExtensionFilter("FPGA bin files (BIN)", "bin");
			fc.setFileFilter(filt);
			int returnVal = fc.showOpenDialog(null);
			if(returnVal != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			// Cancelling the dialog returns before anything is stored.
			prefsSetFilename(fc.getSelectedFile());
		}
		else if(comm.equals("load"))
		{
            // Loading runs on its own thread so the event thread keeps repainting the progress
            // bar.
            pth = new ProgramThread();
            pth.start();
		}
	}
	public class ProgramThread extends Thread
	{
		// Constructor
    	public ProgramThread()
    	{
    	}
	
    	public void run()
    	{
    		program();
    	}
	}

	/**
	 * Null or non-regular files are ignored; otherwise both the parent directory and the absolute
	 * path are stored, and the text field is refreshed from the stored value.
	 */
	public void prefsSetFilename(File fil)
	{
		if(fil == null)
		{
			return;         // No file selected - bail out
		}
		if(!fil.isFile())
		{
			return;         // Selection is not valid - bail out
		}
		prefs.put("bin.dir",fil.getAbsoluteFile().getParent());
		prefs.put("bin.file-name",fil.getAbsolutePath());
		binTF.setText(prefs.get("bin.file-name", "pdmdb.bin"));
	}

	/**
	 * Returns null when the builder holds no sequence.
	 */
	public byte[] unpackData()
	{
		if(tap.length() < 1)
		{
			return null;
		}
		// The following incantations extract the meat from the returned data array
		// using bit twiddling....
		BitSet bset = BitSet.valueOf(tap.tdoMaskToByteBuffer());
		BitSet bsetTdi = BitSet.valueOf(tdi);
		// Keeps only the TDI bits that fall where the builder marked TDO capture.
		bsetTdi.and(bset);
		IntStream tt = bsetTdi.stream();
		BitSet unpacked = new BitSet();
		int index = bset.nextSetBit(0);
		// Shifts each kept bit down by the first mask position so the field starts at bit 0; with
		// mask bits 5 to 36 set, bit 5 becomes bit 0. toByteArray drops trailing zero bytes, which
		// is why callers pad with Arrays.copyOfRange.
		tt.forEach((i) ->  {unpacked.set(i - index);});
		return unpacked.toByteArray();
	}
	
	// ADC channel # (in hex)
	//
	// Temp 0
	// VCCint 1
	// VCCaux 2
	// VP/VN 3
	// VREFP 4
	// VREFN 5
	// VCCBRAM 6
	
	public short xadc(int channel)
	{
		tap.clear();
		tap.rti(0);
		tap.ir("110111",false);  // DRP Access
		
		// Setting bit 10 forces an 11-digit binary string, and dropping its first digit leaves a
		// zero-padded 10-bit address: channel 2 gives 0x402, "10000000010", then "0000000010".
		String adr = Integer.toString(0x400 | (channel & 0x3ff), 2).substring(1, 11);

		// The DR word is 32 bits: a 6-bit prefix, the 10-bit address and 16 data bits.
		tap.dr( "000001" + adr + "0000000000000000", true);
		jniAdept.jtg.packAndGo(tap, false);
		// The sequence is run twice and only the second run's capture is kept in tdi.
		tdi = jniAdept.jtg.packAndGo(tap, true);
		
		// Unpack the data
		byte[] rv = unpackData();
		// The following incantations extract the meat from the returned data array
		// using bit twiddling....
		
		ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(rv, 0, 2));
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    // Takes the top 12 bits of the 16-bit little-endian reading; the unsigned shift on the
	    // promoted int is masked to 0..4095.
	    return (short) ((bb.getShort(0) >>> 4) & 0xfff);
	}		

	public double xadcTemperature()
	{
		// Raw 2500 gives 2500 * 503.975 / 4096 = 307.60, minus 273.15, about 34.5 degrees C.
		return xadc(0x0000)*503.975/4096. - 273.15;
	}
	
	public double xadcVoltage(int channel)
	{
		// Raw 1365 gives 1365 * 3 / 4096, about 1.00 V.
		return xadc(channel)*3./4096.;
	}
	
	
	public int idcode()
	{
		tap.clear();
		tap.rti(0);
		tap.ir("001001",false);

		tap.dr( "00000000000000000000000000000000", true);
		tdi = jniAdept.jtg.packAndGo(tap, true);

		// Unpack the data
		byte[] rv = unpackData();
		// The following incantations extract the meat from the returned data array
		// using bit twiddling....
		
		ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(rv, 0, 4));
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    // Four captured bytes read little-endian, so captured bit 0 becomes bit 0 of the result.
	    return bb.getInt();
	}
	
	public String dna()
	{	
		// fuseDnaSeries7 only builds the sequence; the next line runs it with readback.
		fuseDnaSeries7();
		tdi = jniAdept.jtg.packAndGo(tap, true);

		// Unpack the data
		byte[] rv = unpackData();
		if(rv == null)
			return "Unknown";
		
		// The following incantations extract the meat from the returned data array
		// using bit twiddling....
		BitSet bset = BitSet.valueOf(rv);
		BitSet bseta = new BitSet();
		
		// Reverses the 57 captured bits: captured bit 56 becomes bit 0 and captured bit 0 becomes
		// bit 56.
		for(int i = 0; i < 57; i++)
		{
			if(bset.get(56 - i))
			{
				bseta.set(i);
			}
		}
		
		byte[] dnaBytes = Arrays.copyOfRange(bseta.toByteArray(), 0, 8);
		StringBuffer ret = new StringBuffer("");
		for(byte bt : dnaBytes)
		{
			// Each byte is inserted at the front, so the string prints the most significant byte
			// first as 16 hex digits; if only bit 0 is set the result is "0000000000000001".
			ret.insert(0, String.format("%1$02x", bt & 0xff));
		}
		return ret.toString();		
	}
	
	public String s6dna()
	{	
		// jshutdown runs its own sequence before tap is rebuilt for the DNA read.
		jshutdown();
		iscDnaSpartan6();
		tdi = jniAdept.jtg.packAndGo(tap, true);

		// Unpack the data
		byte[] rv = unpackData();
		if(rv == null)
			return "Unknown";
		
		// The following incantations extract the meat from the returned data array
		// using bit twiddling....
		BitSet bset = BitSet.valueOf(rv);
		BitSet bseta = new BitSet();
		
		for(int i = 0; i < 57; i++)
		{
			if(bset.get(56 - i))
			{
				bseta.set(i);
			}
		}
		
		byte[] dnaBytes = Arrays.copyOfRange(bseta.toByteArray(), 0, 8);
		StringBuffer ret = new StringBuffer("");
		for(byte bt : dnaBytes)
		{
			ret.insert(0, String.format("%1$02x", bt & 0xff));
		}
		return ret.toString();		
	}
	
	public void fuseDnaSeries7()
	{	
		tap.clear();
		tap.rti(0);
		tap.ir("110010",true);
		// 64 capture bits, of which dna() keeps the low 57.
		tap.dr( "0000000000000000000000000000000000000000000000000000000000000000", true);
	}
    
	public void iscDnaSeries7()
	{	
		tap.clear();
		tap.rti(0);
		tap.ir("010000",true); //  ISC ENABLE
		tap.ir("010111",false);  // ISC DNA
		tap.dr( "000000000000000000000000000000000000000000000000000000000", true);
		tap.ir("010110", true); // ISC DISABLE
	}
	
	public void iscDnaSpartan6()
	{	
		tap.clear();
		tap.rti(0);
		tap.ir("010000",true); //  ISC ENABLE
		tap.ir("110000",false);  // ISC DNA
		tap.dr( "000000000000000000000000000000000000000000000000000000000", true);
		tap.ir("010110", true); // ISC DISABLE
	}
    
    public void jstart()
    {
        tap.clear();
        tap.rti(0);
        tap.ir("001100", true);
        jniAdept.jtg.packAndGo(tap, false);     
        // 2000 clocks with TMS low after the instruction.
        jniAdept.jtg.clock(false, false, 2000);
        System.out.println("jstart(): Done.");
    }
    
    public void tlr()
    {
    	// 16 clocks with TMS high.
    	jniAdept.jtg.clock(true, false, 16);
    	System.out.println("tlr(): Done.");
    }
    
    public void rti()
    {
    	tlr();
    	// One TMS-low clock after reset.
    	jniAdept.jtg.clock(false, false, 1);
    	System.out.println("rti(): Done.");
    }
    
    public void jshutdown()
    {
        tap.clear();
        tap.rti(0);
        tap.ir("001101", true);
        // 32 extra clocks are queued after the instruction in the same sequence.
        tap.clock(32);
        jniAdept.jtg.packAndGo(tap, false);  
        System.out.println("jshutdown(): Done.");
    }
    
    public void jprogram()
    {
        tap.clear();
        tap.rti(0);
        tap.ir("001011", true);
        jniAdept.jtg.packAndGo(tap, false);  
        System.out.println("jprogram(): Done.");
    }
    
    public void program()
    {
    	progressBar.setValue(0);
        // Load the program
        jniAdept.lock();
        try
        {
        jniAdept.disable();
        jniAdept.jtg.enable();

    	// The stored path is used, so the file must have been chosen before this button press or a
    	// stored value must exist.
    	File binFile = new File(prefs.get("bin.file-name", "pdmdb.bin"));
    	InputStream is = null;
    	// Opening errors are rethrown unchecked; the finally block below still restores the
    	// interfaces.
    	try {is = Files.newInputStream(binFile.toPath());} catch (IOException e) {throw new UncheckedIOException(e);}

    	System.err.println("Loading " + binFile.length() + " bytes from " + binFile.toPath());
    	// Progress denominator in pages: a 340,000-byte file gives 2656 pages, so page 100 shows
    	// 100 * 100 / 2656 = 3 percent.
    	int progressLen = (int)binFile.length() / txPageSize;

    	// Shutdown, program and reset to idle come before the configuration data, then the IR and
    	// open DR shift make the TAP accept the raw stream.
    	jshutdown();
        jprogram();
        rti();
    	tap.clear();
        tap.ir("000101",false);
        tap.dr( null, false);
        jniAdept.jtg.packAndGo(tap, false);
    	
        int count = 0;
    	boolean eof = false;
    	byte page[] = new byte[txPageSize];
    	
    	byte[] swapped = new byte[txPageSize];
        try
        {
        	while(!eof)
        	{
	        	int bytesRead = is.read(page);
	        	if(bytesRead < 0)
	        	{
	        		break;
	        	}
	        	// The whole buffer is reversed, but only 8 * bytesRead bits are sent below, so
	        	// stale bytes past a short read are not shifted out.
	        	for(int i = 0; i < swapped.length; i++)
	        	{
	        		int index = page[i] >= 0 ? page[i] : 256 + page[i];
	        		swapped[i] = swap[index];
	        	}
	        	
	        	count++;
	        	// With txPages at 1 every page is sent as soon as it is read.
	        	if((count % txPages) == 0)
	        	{
	        		jniAdept.jtg.putTdi(8 * bytesRead, swapped, false);
	        		if((count % 100) == 0)
	        		{
	        			progressBar.setValue(100 * count / progressLen);
	        		}
	        	}
	        	// A read shorter than a full page ends the loop after that page is sent.
	        	if(bytesRead < txPageSize)
	        	{
	        		eof = true;
	        	}
        	}
        }
        catch(IOException ex)
        {
        	throw new UncheckedIOException(ex);
        }
        System.err.println(count + " pages loaded");
        
        byte[] hi = new byte[4];
    	hi[3] = 0x60;
    	// Ends the data shift before jstart issues its instruction.
    	jniAdept.jtg.putTms(32, hi, false);
    	
    	jstart();
        tlr();
        }
        finally
        {
        jniAdept.jtg.disable();
        jniAdept.enable();
        jniAdept.unlock();
        }
		progressBar.setValue(100);
        System.out.println("program(): Done.");
    	}
    
	ActionListener exitAL = new ActionListener()
    {
		public void actionPerformed(ActionEvent e)
		{
			System.exit(0);
		}
	};

	// Method to inject the Adept menu items into our menu bar
	public JMenu makeMainMenu(String title)
	{
		JMenu menu = new JMenu(title);
		// Adept and preferences items come first, then a separator and Exit.
		JniAdeptDepp.addMenuItems(menu);
		GuiPreferences.addMenuItems(menu);
		// Add an Exit menu item
		menu.addSeparator();
		JMenuItem item = new JMenuItem("Exit");
		item.addActionListener(exitAL);
		menu.add(item);
		return menu;
	}   
    
	public static void main(String[] args)
	{
		try
		{
			// One-second pause before the UI is set up; an interrupt only prints a warning.
			Thread.sleep(1000);
		}
		catch(InterruptedException ex)
		{
			System.err.println("Warning: " + ex.getMessage());
		}
		
		// Install the standard cross-platform swing look and feel
		String standardLnF = UIManager.getCrossPlatformLookAndFeelClassName();
		try
		{
			UIManager.setLookAndFeel(standardLnF);
		}
		catch (UnsupportedLookAndFeelException ex)
		{
			System.err.println("Warning: UnsupportedLookAndFeel: " + standardLnF);
		}
		catch (Exception ex)
		{
			System.err.println("Error loading " + standardLnF + ": " + ex);
		}
		
		// Set some defaults that help with the look of our apps
		UIManager.put("Button.background", new java.awt.Color(220, 220, 220));
		UIManager.put("TextField.background", new java.awt.Color(240, 240, 240));
		UIManager.put("TextArea.background", new java.awt.Color(240, 240, 240));
		UIManager.put("Table.background", new java.awt.Color(240, 240, 240));

		// Device 1 at chain position 0; the connection is opened before the panel is built.
		XilinxDjtg c = new XilinxDjtg(1, 0);
		c.setConnectedDevice();   
		
		// Get the panel we're going to embed
		GuiJPanel xilinxPanel = c.makePanel();
		// Wrap it in a frame so we can show it
		JFrame f = GuiJPanel.makeFrame(xilinxPanel, "XilinxDjtg");
		f.getJMenuBar().add(c.makeMainMenu("Main"));

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);

	}
}
