package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.TapBuilder;
import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Objects of this class allow you to access the FPGA device through
 * the built-in JTAG TAP controller.
 *
 * FPGA control is commonly accessed through a Swing panel, see makePanel().
 */
@XmlAccessorType(XmlAccessType.NONE)
public class XilS7Control {
    
// Properties and Preferences
private Preferences prefs = Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp");
// FPGA JTAG control depends on the back-end.  Use ScaDepp.
ScaDepp sca; 
// Provide space for output length, counting all devices in TAP chain.
@XmlAttribute(name = "tapLength")
private int tapLength;
// Provide target TAP device position in the TAP chain.
@XmlAttribute(name = "tapPosition")
private int tapPosition;
// Configuration Thread
private ProgramThread programThread;

// Parameters and data
private final int txPageSize = 5; // 5 tx buffers/page
private final int txPages = 16; // pages sent per transfer
// JTAG TAP Builder
private TapBuilder tap;
// GUI objects
private JTextField statusTF;
private JCheckBox statusLoopCB;
private JTextField binTF;

/**
 * @param tapLength number of bits of TDI
 */
public void setTapLength(int tapLength) {
    this.tapLength = tapLength;
}

/**
 * @param tapPosition position of the target device in the TAP chain
 */
public void setTapPosition(int tapPosition) {
    this.tapPosition = tapPosition;
}

/**
 * Initializer.
 * 
 * @param sca SCA instance.
 */
public void init(ScaDepp sca) {
    this.sca = sca;
    // TapBuilder takes the length and position at construction, so setTapLength and setTapPosition
    // must be called before init.
    tap = new TapBuilder(tapLength, tapPosition);
}

/**
 * This is the ActionListener for the GUI.
 */
    private ActionListener chooseAL = (ActionEvent e) -> {
        /* Filter the JFileChooser to display just the FPGA bin files. */
        FileNameExtensionFilter filter = new FileNameExtensionFilter("FPGA bin files (BIN)", "bin");
        /* Bring up the GUI for filename selection and return the result. */
        prefsSetFilename(Cbsw.chooseFile(prefs.get("bin.dir", "."), filter));
    };
    
/**
 * Select a bitstream file for use with FPGA configuration.
 * This sets up the preferences but will not load the FPGA.  File name of the Bin
 * file is also displayed in the Swing GUI.
 *
 * @param file
 */
void prefsSetFilename(File file) {
    // A cancelled chooser (null) or a path that is not a regular file leaves the preferences
    // unchanged.
    if (file == null) return;
    if (!file.isFile()) return;
    prefs.put("bin.dir", file.getParent());
    // The file name is kept per tapPosition, so each FPGA in the chain keeps its own file.
    prefs.put("bin.file-name." + tapPosition, file.getAbsolutePath());
    // binTF is only set by makePanel, so the panel must exist before a file is chosen.
    binTF.setText(prefs.get("bin.file-name." + tapPosition,"pdmdb.bin"));
}

/**
 * @param filename
 */
void prefsSetFilename(String filename) {
    prefsSetFilename(new File(filename));
}

public GuiJPanel makePanel() {
    // This is the same preference node as prefs, so makeTF shows the same "bin.file-name" key that
    // program() reads.
    GuiJPanel panel = new GuiJPanel(Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp"), "");
    panel.setName("FPGA." + tapPosition);
    panel.setBorder(BorderFactory.createTitledBorder("FPGA TAP[" + tapPosition + "]"));
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(1, 1, 1, 1);
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    // Add Buttons
    JButton jb_JSHUTDOWN = new JButton("JSHUTDOWN");
    jb_JSHUTDOWN.addActionListener((ActionEvent e) -> {
        jshutdown();
    });
    gbc.gridwidth = 1;
    panel.add(jb_JSHUTDOWN, gbc);        
    JButton jb_JSTART = new JButton("JSTART");
    jb_JSTART.addActionListener((ActionEvent e) -> {
        jstart();
    });
    gbc.gridwidth = 1;
    panel.add(jb_JSTART, gbc);
    JButton jb_LOAD = new JButton("Load FPGA");
    jb_LOAD.addActionListener((ActionEvent e) -> {
        programThread = new ProgramThread();
        programThread.start();
    });
    gbc.gridwidth = 1;
    panel.add(jb_LOAD, gbc);        
    JButton chooseB = new JButton("Choose file");
    chooseB.addActionListener(chooseAL);
    gbc.gridwidth = 1;
    panel.add(chooseB, gbc);
    binTF = panel.makeTF("bin.file-name." + tapPosition,"pdmdb.bin", 48, null, "FPGA configuration file [.bin]", false);
    binTF.setEditable(false);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(binTF, gbc);
    
    JButton statusB = new JButton("Status");
    statusB.addActionListener((ActionEvent e) -> {
        new StatusThread().start();
    });
    gbc.gridwidth = 1;
    panel.add(statusB, gbc);
    statusLoopCB = new JCheckBox("Loop", false);
    gbc.gridwidth = 1;
    panel.add(statusLoopCB, gbc);
    statusTF = new JTextField(10);
    statusTF.setEditable(false);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(statusTF, gbc);
    
    // These buttons are created but not added to the panel.
    JButton jb_JSHUT = new JButton("JSHUTDOWN");
    jb_JSHUT.addActionListener((ActionEvent e) -> { jshutdown(); });
    gbc.gridwidth = 1;
    JButton jb_JSTART2 = new JButton("JSTART");
    jb_JSTART2.addActionListener((ActionEvent e) -> { jstart(); });
    gbc.gridwidth = 1;
    JButton jb_TLR = new JButton("TLR");
    jb_TLR.addActionListener((ActionEvent e) -> { tlr(); });
    gbc.gridwidth = 1;
    JButton jb_RTI = new JButton("RTI");
    jb_RTI.addActionListener((ActionEvent e) -> { rti(); });
    gbc.gridwidth = 1;
    
    return panel;
    
}


/**
 * Pack the TAP associated with the SCA interface, Go and Get.
 */
public void packAndGo() {
    tap.show();
    ByteBuffer tdoBB = tap.tdoToByteBuffer();
    ByteBuffer tmsBB = tap.tmsToByteBuffer();
    int tapDataLength = tap.length();
    // An empty TAP sends nothing.
    if (tapDataLength < 1) return;
    // Clear command buffers ( Allocate 3 per word plus 2)
    sca.allocateTxRxBuffers(3*((tapDataLength+31)/32) + 2);
    // Form the SCA information packet
    sca.infoTx("JTAG_W_CTRL", 0x8000 | 0x1000 | tapDataLength&0x7F);
    /* Even if there are fewer bits, write full 32-bit words */
    for( int n = 0; n < tapDataLength; n+=32) {
        // getInt reads 4 bytes at byte offset n/8, so the buffers must cover whole words past the
        // last bit.
        sca.infoTx("JTAG_W_TDO"+n/32, tdoBB.getInt(n/8));
        sca.infoTx("JTAG_W_TMS"+n/32, tmsBB.getInt(n/8));
    }
    // Go.
    sca.infoTx("JTAG_GO", 0);
    // Reserve space in the receive buffer for the returning TDI data by
    // adding a read packet for each 32-bit register.
    for( int n = 0; n < tapDataLength; n+=32) { sca.infoTx("JTAG_R_TDI"+n/32, 0); }
    sca.putBytes(0, true);
}

/**
 * Unload received data as a byte array suitable for BitSet
 * 
 * Read from SPI 32b at a time and keep only the bits selected
 * by the TDO mask, shifted down to bit 0.
 * 
 * @return byte[] the bit set of TDI.
 */
public byte[] unpackData() {
    // Returns null when no TAP data was sent.
    if (tap.length() < 1) return null;
    // Unpack the DEPP Rx buffer
    sca.cache();
    // At most four 32-bit TDI words (128 bits) are kept; the copy stops at the first word with no
    // response.
    byte[] tdi = new byte[16];
    // Unload the 32b words as aligned bytes
    for(int j = 0; j < 4; j++) {
        byte[] w32 = sca.getResponseBytes("JTAG_R_TDI"+j);
        if (w32 == null) break;
        for(int k=0; k<4; k++) tdi[4*j+k] = w32[k];
    }
    BitSet tdo = BitSet.valueOf(tap.tdoMaskToByteBuffer());
    // Extract that from ALL the TDI
    BitSet tdi2 = BitSet.valueOf(tdi);
    tdi2.and(tdo);
    // Create a second BitSet and set bits corresponding to the TDO mask,
    // offsetted to zero.
    IntStream stream = tdi2.stream();
    BitSet tdi3 = new BitSet();
    // Result bits are shifted down by the first mask bit; if the mask covers bits 3..34, TDI bit 3
    // becomes bit 0.
    int offset = tdo.nextSetBit(0);
    stream.forEach( iBit -> { tdi3.set(iBit - offset); });
    // Done - We just select the little-endian TDO bits which were captured.
    return tdi3.toByteArray();
}

/**
 * Read the 12-bit XADC DRP address value.
 * 
 * @param address temperature sensor is 0.
 * 
 * @return 12-bit result value.
 */
public short xadc(int address) {
    // get the device-XADC TAP
    tap.clear();
    tap.rti(0);
    tap.ir("110111", false);
    // 10-bit binary address
    String s = Integer.toString(0x400 | (address & 0x3ff),2).substring(1,11);
    // The DR is 32 bits: a 6-bit command, the 10-bit address and 16 zero data bits.
    tap.dr("000001" + s + "0000000000000000",true);
    packAndGo();
    // The same shift is sent twice because the DRP read result comes back on the following shift,
    // so the data unpacked is from the second one.
    packAndGo();
    // Use the first 16 bits of the result.  We need to LE order
    // the 16b so getShort gets that value properly.
    ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(unpackData(), 0, 2));
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // shift the 12-bit value off and mask that to 12 bits.
    return (short)((bb.getShort(0) >>> 4) & 0x0fff);
}

/**
 * Decode the Xilinx XADC temperature result.
 */
public double xadcTemperature() {
    // temp=(ADC code x 503.975)/4096 − 273.15 (Celsius)
    return ((xadc(0)*503.975/4096)-273.15);
}

/**
 * Decode the Xilinx XADC supply voltages.
 */
public double xadcVoltage(int address) {
    // voltage=(ADC code x 3.0)/4096
    return (xadc(address)*3.0/4096);
}

/**
 * Capture the FPGA IDCODE.
 *
 * @return IDCODE
 */
public int idcode() {
    // get the device-IDCODE TAP
    tap.clear();
    tap.rti(0);
    tap.ir("001001", false);
    tap.dr("00000000000000000000000000000000", true);
    packAndGo();
    // copyOfRange pads with zeros when unpackData trimmed high zero bytes, so there are always 4
    // bytes.
    ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(unpackData(), 0, 4));
    bb.order(ByteOrder.LITTLE_ENDIAN);
    return bb.getInt();
}

/**
 * Capture the FPGA device DNA, as a hexadecimal string.
 *
 * @return FPGA DNA.
 */
public String dna() {
    int bits = 64;
    // Clear the TAP Controller
    tap.clear();
    tap.rti(0);
    if (bits != 57) {
        tap.ir("110010", false);
        tap.dr("0000000000000000000000000000000000000000000000000000000000000000", true);
    } else {
        tap.ir("010000", true);
        tap.ir("010111", false);
        tap.dr("000000000000000000000000000000000000000000000000000000000", true);
        tap.ir("010110", true);
    }
    packAndGo();
    byte[] dna = unpackData();
    if (dna == null) return "?";
    // the dna is little-endian but standard to present it MSB first
    StringBuffer sb = new StringBuffer();
    // Leading zero bytes are already trimmed by unpackData, so the string can be shorter than 16
    // hex digits.
    for (int i = dna.length - 1; i >= 0; i--)
        sb.append(String.format("%1$02x", dna[i]));
    return sb.toString();
}

/**
 * Issue JSTART to the device and clock the start-up sequence.
 */
public void jstart() {
    // JSTART = "001100"
    tap.clear();
    tap.rti(0);
    tap.ir("001100", true);
    packAndGo();
    // Extra clock cycles for the start-up sequence.
    for (int i = 0; i < 16; i++) {
        // CTRL, four TMS words and GO make 6 buffers. TMS stays low so the TAP idles in
        // Run-Test/Idle while clocking.
        sca.allocateTxRxBuffers(6);
        sca.infoTx("JTAG_W_CTRL", 0x8000+0x1000+0);
        sca.infoTx("JTAG_W_TMS0", 0);
        sca.infoTx("JTAG_W_TMS1", 0);
        sca.infoTx("JTAG_W_TMS2", 0);
        sca.infoTx("JTAG_W_TMS3", 0);
        sca.infoTx("JTAG_GO", 0);
        sca.putBytes(0, true);
    }
    System.out.println("jstart(): Done.");
}

/**
 * Force the JTAG interface to Test Logic Reset (TLR).
 */
public void tlr() {
    // TMS held high
    sca.allocateTxRxBuffers(3);
    sca.infoTx("JTAG_W_CTRL", 0x8000+0x1000+0x20);
    // All 32 TMS bits are high, well over the five clocks that reach Test-Logic-Reset from any
    // state.
    sca.infoTx("JTAG_W_TMS0", -1);
    sca.infoTx("JTAG_GO", 0);
    sca.putBytes(0, true);
    System.out.println("tlr(): Done.");
}

/**
 * Move the JTAG interface to Run-Test/Idle (RTI).
 */
public void rti() {
    sca.allocateTxRxBuffers(3);
    sca.infoTx("JTAG_W_CTRL", 0x8000+0x1000+0x20);
    // 0x7FFFFFFF holds TMS high for 31 clocks, which reaches Test-Logic-Reset from any state. The
    // low bit 31 then steps to Run-Test/Idle.
    sca.infoTx("JTAG_W_TMS0", Integer.MAX_VALUE);
    sca.infoTx("JTAG_GO", 0);
    sca.putBytes(0, true);
    System.out.println("rti(): Done.");
}

/**
 * Issue JSHUTDOWN to the device.
 */
public void jshutdown() {
    // JSHUTDOWN = "001101"
    tap.clear();
    tap.rti(0);
    tap.ir("001101", true);
    // sixteen clock cycles for the shutdown sequence.
    tap.clock(16);
    packAndGo();
    System.out.println("jshutdown(): Done.");
}


/**
 * Capture the FPGA status register.
 *
 * @return status register as a hexadecimal string
 */
public String getSTAT() {
    // get the device-STAT TAP
    tap.clear();
    tap.rti(0);
    tap.ir("000101", false);
    tap.dr(null, false);
    packAndGo();
    // Send special words
    sca.allocateTxRxBuffers(5);
    sca.infoTx("JTAG_W_TMS0", 0);
    sca.infoTx("JTAG_W_TMS1", 0);
    sca.infoTx("JTAG_W_TMS2", 0);
    sca.infoTx("JTAG_W_TMS3", 0);
    sca.infoTx("JTAG_W_CTRL", 0x9800);
    // Do NOT use GO as absence of waveform causes the interface to hang.
    sca.putBytes(0, true);
    // Sync word followed by the status register read command
    sca.allocateTxRxBuffers(11);
    sca.infoTx("JTAG_W_TDO3", 0xAA995566);
    sca.infoTx("JTAG_W_TDO2", 0x20000000);
    sca.infoTx("JTAG_W_TDO1", 0x2800E001);
    sca.infoTx("JTAG_W_TDO0", 0x20000000);
    sca.infoTx("JTAG_GO", 0);
    sca.infoTx("JTAG_W_TDO3", 0x20000000);
    sca.infoTx("JTAG_W_TDO2", 0x20000000);
    sca.infoTx("JTAG_W_TDO1", 0x20000000);
    sca.infoTx("JTAG_W_TDO0", 0x20000000);
    sca.infoTx("JTAG_W_TMS0", 0x00000003);
    sca.infoTx("JTAG_GO", 0);
    sca.putBytes(0, true);
    

    // Read back the status register
    tap.clear();
    tap.ir("000100", false);
    tap.dr(null, false);
    packAndGo();
    sca.allocateTxRxBuffers(10);
    sca.infoTx("JTAG_W_CTRL", 0x9800+0x60 +tapPosition);
    sca.infoTx("JTAG_W_TMS3", 0);
    sca.infoTx("JTAG_W_TMS2", 0);
    sca.infoTx("JTAG_W_TMS1", 207);
    sca.infoTx("JTAG_W_TMS0", -1);
    sca.infoTx("JTAG_GO", 0);
    sca.infoTx("JTAG_R_TDI3", 0);
    sca.infoTx("JTAG_R_TDI2", 0);
    sca.infoTx("JTAG_R_TDI1", 0);
    sca.infoTx("JTAG_R_TDI0", 0);
    sca.putBytes(0, true);
    sca.cache();
    // Only the TDI2 word carries the status register.
    byte[] sta = sca.getResponseBytes("JTAG_R_TDI2");
    // the status is little-endian
    return String.format("%02x%02x%02x%02x", sta[3],sta[2],sta[1],sta[0]);
}

/**
 * Load FPGA configuration bits.
 */
public synchronized void program() {
// "pdmdb.bin" is the fallback when no file was chosen for this position.
File binFile = new File(prefs.get("bin.file-name." + tapPosition,"pdmdb.bin"));
InputStream bin = null;
// Open data file
try {
    bin = Files.newInputStream(binFile.toPath());
    
} catch (IOException e) { }
if (bin == null) {
    System.err.println("Cannot open " + binFile.toPath());
    return;
}

System.err.println("Loading FPGA from " + binFile.toPath());
// program timer
long startTime = System.nanoTime();
// Shutdown FPGA
jshutdown();

// Program
tap.clear();
tap.ir("000101", false);
tap.dr(null, false);
packAndGo();
// Send special words
sca.allocateTxRxBuffers(5);
sca.infoTx("JTAG_W_TMS0", 0);
sca.infoTx("JTAG_W_TMS1", 0);
sca.infoTx("JTAG_W_TMS2", 0);
sca.infoTx("JTAG_W_TMS3", 0);
sca.infoTx("JTAG_W_CTRL", 0x9800);
// Do NOT use GO as absence of waveform causes the interface to hang.
sca.putBytes(0, true);
// Configuration load (makes assumptions about number of devices in chain)
int page = 0;sca.allocateTxRxBuffers(1+txPages*txPageSize);
byte[] bytes = new byte[16];
ByteBuffer rb = ByteBuffer.wrap(bytes);
int return_length;
do {
    // The loop ends when read returns fewer than 16 bytes, including -1 at end of file. In that
    // case no TDO words are written but a GO is still queued.
    try { return_length = bin.read(bytes); }
    catch (IOException e) { break; }
    // Only complete 32-bit words read from the file are sent.
    for (int n = 0; n < bytes.length/4; n++)
        if (n < return_length/4)
            sca.infoTx("JTAG_W_TDO" + ((3-n)%4), (rb.getInt(n*4)));
    sca.infoTx("JTAG_GO", 0);
    page++;
    // check for end of memory-pack
    if (page%txPages == 0) {
        // Send this page of allocateTxRxBuffer
        sca.putBytes(0, true);
        sca.resetBuffers();
        // Progress is printed every 8000 pages, which is 128000 bytes.
        if (page%(txPages*500) == 0) System.out.println("page="+page);
    }
} while (return_length == bytes.length);
// Send the pages queued since the last transfer
if (page%txPages != 0) sca.putBytes(0, true);

sca.allocateTxRxBuffers(2);
sca.infoTx("JTAG_W_TMS0", 6);
sca.infoTx("JTAG_GO", 0);
sca.putBytes(0, true);

/* Bring the FPGA into life via JTAG */
jstart();
tlr();

// Shutdown timer
long elapsed = System.nanoTime() - startTime;

// Close configuration file
try { bin.close(); }
catch (IOException e) { }

// Done
System.out.println("program(): Done. Elapsed time=" + elapsed + "ns");

}

// Runs program() off the GUI thread.
public class ProgramThread extends Thread {
    public void run() {
        program();
    }
} 


public void showStatus() {
    StringBuffer sb = new StringBuffer();
    getStatus().forEach((s, t) -> sb.append(s+"="+t+" ")); 
    statusTF.setText(sb.toString());
}

// Provide the status as a hash map.
public synchronized HashMap<String,String> getStatus() {
    HashMap<String,String> hashMap = new HashMap<>();
    // Each query clears and rebuilds the shared TAP and SCA buffers, so the queries run one after
    // another, and a status or a load waits for the one in progress to end.
    hashMap.put("cfg", getSTAT());
    hashMap.put("idcode", Integer.valueOf(idcode()).toString());
    hashMap.put("temperature", Double.valueOf(xadcTemperature()).toString());
    hashMap.put("vccInt", Double.valueOf(xadcVoltage(1)).toString());
    hashMap.put("vccAux", Double.valueOf(xadcVoltage(2)).toString());
    hashMap.put("dna", dna());
    return hashMap;
}

// Shows the status once, or repeatedly while the Loop box is checked.
public class StatusThread extends Thread {
    public void run() {
        // With Loop unchecked the status is shown once. Otherwise it repeats every 500 ms until
        // the box is cleared or the thread is interrupted.
        if (!statusLoopCB.isSelected()) {
            showStatus();
            return;
        }
        try {
        do {
            showStatus();
            Thread.sleep(500);
        } while (statusLoopCB.isSelected());
        } catch (InterruptedException e) { }
    }
} 

}
