/*
 * Builds GBT-SCA command frames in a little-endian byte buffer, writes them through io to the
 * device at deppAddress, then reads the replies back and pulls out the response payloads. Most
 * operations run the same sequence. allocateTxRxBuffers sizes the buffer and clears the response
 * list, infoTx appends 16-byte command slots and records each command name, and putBytes pads the
 * buffer, writes the 4-byte header and sends it. For reads, cache then fetches 16 bytes per
 * recorded command, and getResponseBytes walks that list in order. The HDLC sequence number and
 * the id byte are shared counters advanced by each framed command; connect and reset re-zero them.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;
import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScaDepp extends Sc {
    
    private int deppAddress;
    /**
     * Sequence number kept in 0..7 by infoTx and sendRaw; it is written into both sequence fields
     * of each control byte.
     */
    private byte hdlcSeqTx=0x00;
    private byte scaHdlcAddress;
    private int spiFrequency;
    /**
     * Incremented per command and set back to 1 when it reaches -1, so it runs 1..127, -128..-2,
     * then 1 again, skipping 0 and -1.
     */
    private byte scaId;
    /**
     * Set to the most recently constructed instance.
     */
    static public ScaDepp staticThis;
    /**
     * Layout: 4 header bytes, then 16-byte command slots from offset 4, then one trailing byte
     * that putBytes requires to be 0.
     */
    ByteBuffer scaTx;
    /**
     * Names of the commands queued since the last allocation, in send order; cache sizes its read
     * from it and getResponseBytes walks it.
     */
    private ArrayList<String> responseList;
    boolean debug=false;
    private JFrame scaExpertFrame;
    private JComboBox<String> groupCB, commandCB, channelCB;
    private JTextField[] dataTF;
    private JTextField rawTF;
    private JTextArea textArea;
    private JScrollPane textSP;
    
    /**
     * The GPIO and ADC current-source shadow sets hold 32 bits each, and the whole word is resent
     * on every change.
     */
    public ScaDepp(int deppAddress, byte scaAddress, int spiFrequency) {
	this.deppAddress= deppAddress;
	this.scaHdlcAddress=scaAddress;
	this.spiFrequency = spiFrequency;
	staticThis=this;
	gpioDirection=new BitSet(32);
	gpioOut=new BitSet(32);
	adcCurrentSource=new BitSet(32);
	responseList=new ArrayList<>();
	scaId=1;
    }
    
    public GuiJPanel makePanel() {
	
	GuiJPanel panel=new GuiJPanel(Preferences.userNodeForPackage(ScaDepp.class).node("SCA"), "");
	
	// The expert frame is built once here; the Expert button only toggles its visibility.
	scaExpertFrame=GuiJPanel.makeFrame(makeExpertPanel(), "SCA expert panel");
	scaExpertFrame.pack();
	
	panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA commands"));
	panel.setLayout(new GridBagLayout());
	GridBagConstraints cc=new GridBagConstraints();
	cc.fill=GridBagConstraints.VERTICAL;
	cc.anchor=GridBagConstraints.CENTER;
	cc.insets=new Insets(1, 1, 1, 1);
	cc.weightx=1.0;
	cc.weighty=1.0;
	cc.fill=GridBagConstraints.BOTH;
	
	JButton button;
	button=new JButton("Connect");
	button.addActionListener(e->{connect();});
	cc.gridwidth=1;
	panel.add(button, cc);
	
	button=new JButton("Reset");
	button.addActionListener(e->{reset();});
	cc.gridwidth=1;
	panel.add(button, cc);
	
	button=new JButton("Setup");
	// The result of enableInterfaces is ignored here, unlike in configure.
	button.addActionListener(e->{enableInterfaces();setup();});
	cc.gridwidth=1;
	panel.add(button, cc);
	
	button=new JButton("Expert");
	button.addActionListener(e -> scaExpertFrame.setVisible(!scaExpertFrame.isVisible()));
	cc.gridwidth=GridBagConstraints.REMAINDER;
	panel.add(button, cc);
	
	return panel;
    }
    
    public GuiJPanel makeExpertPanel() {
	
	GuiJPanel panel=new GuiJPanel(Preferences.userNodeForPackage(ScaDepp.class).node("SCA"), "");
	
	panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA expert commands"));
	panel.setLayout(new GridBagLayout());
	GridBagConstraints cc=new GridBagConstraints();
	cc.fill=GridBagConstraints.VERTICAL;
	cc.anchor=GridBagConstraints.CENTER;
	cc.insets=new Insets(1, 1, 1, 1);
	cc.weightx=1.0;
	cc.weighty=1.0;
	cc.fill=GridBagConstraints.BOTH;
		
	JButton button=new JButton("Send");
	button.addActionListener(e->{sendCommand();});
	cc.gridwidth=1;
	panel.add(button, cc);
	
	groupCB=new JComboBox<>();
	groupCB.addItem("NC");
	groupCB.addItem("I2C");
	groupCB.addItem("SPI");
	groupCB.addItem("GPIO");
	groupCB.addItem("JTAG");
	groupCB.addItem("DAC");
	groupCB.addItem("ADC");
	groupCB.addActionListener(e->{updateCommandCB();});
	cc.gridwidth=1;
	panel.add(GuiJPanel.addBorder(groupCB, "Group"), cc);
	
	commandCB=new JComboBox<>();
	cc.gridwidth=1;
	panel.add(GuiJPanel.addBorder(commandCB, "Command"), cc);
	
	channelCB=new JComboBox<>();
	cc.gridwidth=1;
	panel.add(GuiJPanel.addBorder(channelCB, "Channel"), cc);
	
	// Must run after commandCB and channelCB exist, because updateCommandCB fills both.
	updateCommandCB();
	
	JPanel dataPanel=new JPanel();
	dataPanel.setBorder(BorderFactory.createTitledBorder("D[0..3]"));
	dataTF=new JTextField[4];
	for(int i=0;i<4;i++) {
	    dataTF[i]=new JTextField("0x00");
	    dataTF[i].setToolTipText("Prefix 0x, 0X or # for hexadecimal, 0 for octal");
	    dataPanel.add(dataTF[i]);
	}
	cc.gridwidth=GridBagConstraints.REMAINDER;
	panel.add(dataPanel, cc);
	
	rawTF=new JTextField(20);
	cc.gridwidth=1;
	panel.add(rawTF, cc);
	
	button=new JButton("Send raw");
	button.addActionListener(e->{sendRaw(rawTF.getText());});
	cc.gridwidth=1;
	panel.add(button, cc);
	
	JCheckBox checkBox=new JCheckBox("Enable text");
	checkBox.addActionListener((e) -> {debug=checkBox.isSelected();});
	cc.gridwidth=GridBagConstraints.REMAINDER;
	panel.add(checkBox, cc);
	
	textArea=new JTextArea(4, 10);
	textArea.setEditable(false);
	textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	textSP=new JScrollPane(textArea);
	cc.gridwidth=GridBagConstraints.REMAINDER;
	cc.fill=GridBagConstraints.HORIZONTAL;
	panel.add(textSP, cc);
	
	return panel;
    }
    
    /**
     * Integer.decode accepts "0x1F", "#1f" or "017", and byteValue keeps only the low 8 bits, so
     * "0x1FF" sends 0xFF.
     */
    private void sendCommand(){
	
	byte[] data=new byte[4];
	int i=0;
	try {
	    // A bad field is reported and nothing is sent.
	    for(JTextField tf : dataTF) data[i++]=Integer.decode(tf.getText()).byteValue();
	} catch(NumberFormatException exc) {
	    showText("ScaDepp.sendCommand(): "+exc.toString());
	    return;
	};
	String s=(String) commandCB.getSelectedItem();
	allocateTxRxBuffers(1);
	// I2C command names get a "/bus" suffix equal to the chosen channel minus 3; for example,
	// channel "5" gives "/2".
	if(s.matches("^I2C.*")) infoTx(s+"/"+(Integer.decode((String) channelCB.getSelectedItem())-3), data);
	else infoTx(s, data);

	putBytes(0, true);
    }
    
    /**
     * The group name is used as a regex prefix, and the channel list comes from the
     * comma-separated channels of whichever command ends up selected first.
     */
    private void updateCommandCB() {
	commandCB.removeAllItems();
	String s=(String) groupCB.getSelectedItem();
	Sca.descriptors.stream().filter(d -> d.getName().matches("^"+s+".*")).forEach(d-> commandCB.addItem(d.getName()));
	String command=(String) commandCB.getSelectedItem();
	ScaCommandDescriptor d=Sca.map.get(command);
	channelCB.removeAllItems();
	for(String c : d.getChannel().split(",")) channelCB.addItem(c);
    }
    
    /**
     * Capacity is 4 header bytes plus 16 per command plus 1 trailing byte; for example, 8 commands
     * give 133 bytes. Resetting the list and index makes reads see only this batch.
     */
    public void allocateTxRxBuffers(int commands) {
	scaTx=ByteBuffer.allocate(commands*16+5);
	scaTx.order(ByteOrder.LITTLE_ENDIAN);
	scaTx.position(4);
	responseList.clear();
	responseIndex=0;
    }
    
    /**
     * Rewinds for reuse without resizing; clear() does not zero old contents, and the response
     * list is kept.
     */
    public void resetBuffers() {
	scaTx.clear();
	scaTx.position(4);
    }
    
    /**
     * Falls back to stdout until the expert panel has created the text area.
     */
    public void showText(String s) {
	if(textArea==null) System.out.println(s);
	else textArea.append(s+"\n");
    }
    
    byte hdlcrx[];
    int responseIndex;
    
    /**
     * Reads 16 reply bytes per queued command from offset 0 into a fresh array. It gives up after
     * 51 failed attempts and prints the last exception, so no exception reaches the caller.
     */
    public void cache() {
	boolean notDone=true;
	int errorCounter=0;
	responseIndex=0;
	hdlcrx=new byte[16*responseList.size()];
	while(notDone) {
	    try{
		io.get(deppAddress, 0, hdlcrx);
		notDone=false;
	    } catch(RegisterIoException exc){
		if(++errorCounter>50) {
		    notDone=false;
		    System.err.println("ScaDepp.cache(): "+exc.toString());
		}
	    }
	}
	
    }
    
    /**
     * Hex-dumps the buffer after the header to stderr; a line ends when i%16==3, which is the last
     * byte of a slot starting at 4+16k.
     */
    public void showBuffer() {
	byte b[]=scaTx.array();
	StringBuffer s=new StringBuffer();
	for(int i=4;i<b.length;i++) {
	    s.append(String.format("%1$02x ", b[i]));
	    if((i%16)==3){
		System.err.println(s.toString());
		s.setLength(0);
	    }
	}
    }
    
    /**
     * The first short is the payload length (capacity minus 4), and the second is addr with bit 15
     * set when a reply is expected. For one command, capacity 21 gives the header bytes 11 00 00
     * 80.
     */
    public void putBytes(int addr, boolean response) {
	int byteCount=0;
	int limit=scaTx.capacity();
	// Zero-fills the unused slot bytes and the trailing byte before the header is written.
	for(int i=scaTx.position();i<limit;i++) {
	    scaTx.put((byte) 0);
	}
	scaTx.position(0);
	byte[] b;
	byteCount=scaTx.capacity()-4;
	scaTx.putShort((short) byteCount);
	if(response) addr|=0x8000;
	scaTx.putShort((short) addr);
	b=scaTx.array();
	if((b.length%16)!=5) {
	    System.err.println("ScaDepp::putBytes(): Wrong buffer length.");
	    return;
	}
	if(b[b.length-1]!=0) {
	    System.err.println("ScaDepp::putBytes(): Buffer incorrectly terminated.");
	    return;
	}
	// Up to 11 attempts; after the last failure it prints the base, address and length and dumps
	// the buffer.
	boolean notDone=true;
	int errorCounter=0;
	while(notDone) {
	    try{
		io.put(deppAddress, scaTx);
		notDone=false;
	    } catch(RegisterIoException exc){
		if(++errorCounter>10) {
		    notDone=false;
		    System.err.println("ScaDepp::putBytes(): "+exc.toString()
			    +" Base="+deppAddress
			    +" Addr="+addr
			    +" Length="+b.length);
		    showBuffer();
		}
	    }
	}
    }
    
    /**
     * CRC-16 with polynomial 0x1021 and start value 0xffff, taking each byte's bits LSB first,
     * then bit-reversing the 16-bit result. Bits shifted above bit 15 never feed back, because
     * only 0x8000 is tested and only bits 0..15 are reversed.
     */
    public int crc(byte[] a) {
	int crc=0xffff;
	int poly=0x1021;
	for(int i=0;i<a.length;i++) {
	    for(int j=0;j<8;j++) {
		boolean bit=((crc&0x8000)!=0)!=((a[i]&(1<<j))!=0);
		crc<<=1;
		if(bit) crc^=poly;
	    }
	}
	int swap=0;
	for(int j=0;j<16;j++) {
	    swap<<=1;
	    if((crc&(1<<j))!=0) swap|=1;
	}
	return swap&0xffff;
    }
    
    /**
     * Takes hex pairs; an odd final character is ignored, and non-hex input throws
     * NumberFormatException. The first byte is (1+n)<<3, because + binds tighter than <<; "0011AA"
     * gives n=3 and 0x20. Nothing is added to the response list, and no reply is requested.
     */
    public void sendRaw(String s) {
	allocateTxRxBuffers(1);
	scaTx.put((byte) (1+s.length()/2<<3));
	for(int i=0;i<s.length()/2;i++) {
	    scaTx.put((byte) Integer.parseInt(s.substring(2*i, 2*i+2), 16));
	}
	
	scaId++;
	if(scaId==-1) scaId=1;
	hdlcSeqTx++;
	if(hdlcSeqTx==8) hdlcSeqTx=0;
	putBytes(0, false);
    }
    
    /**
     * Scans forward from responseIndex and consumes non-matching entries, so repeated calls with
     * one name return successive matches, and null once none remain. Each hex digit d in the rx
     * pattern copies slot byte 6+i into b[d%4]; for example, pattern "3210" maps bytes 6..9 to
     * b[3]..b[0].
     */
    public byte[] getResponseBytes(String name) {
	byte[] b=new byte[4];
	while(responseIndex < responseList.size()) {
	    ScaCommandDescriptor d;
	    d=ScaRx.getDescriptor(responseList.get(responseIndex));
	    if((d.name).equals(name)) {
		for(int i=0;i<d.data.length();i++) {
		    if(d.data.charAt(i)=='-') ;
		    else {
			b[Integer.parseInt(d.data.substring(i, i+1), 16)%4]=hdlcrx[responseIndex*16+6+i];
		    }
		}
		responseIndex++;
		return b;
	    }
	    responseIndex++;
	}

	return null;
    }
    
    /**
     * Splits the value low byte first; 0x12345678 becomes {78,56,34,12}.
     */
    public void infoTx(String name, int data){
	byte b[]=new byte[4];
	b[0]=(byte) data;
	b[1]=(byte) (data>>8);
	b[2]=(byte) (data>>16);
	b[3]=(byte) (data>>24);
	infoTx(name, b);
    }
    
    public void infoTx(String name, BitSet bitSet){
	// toByteArray stops at the highest set bit, so copyOfRange pads with zeros to 4 bytes; an
	// empty set gives four zeros, and bits above 31 are dropped.
	byte b[]=Arrays.copyOfRange(bitSet.toByteArray(), 0, 4);
	infoTx(name, b);
    }
    
    /**
     * Slot layout: length<<3, HDLC address, control, id, channel, length, code, then the data
     * bytes picked by the tx pattern.
     */
    public void infoTx(String name, byte[] data){
	ScaCommandDescriptor tx, rx;
	int i, j, k, l, commandStartPointer;
	tx=Sca.getDescriptor(name);
	rx=ScaRx.getDescriptor(name);
	{
	    responseList.add(name);
	    // For example, position 4 stays 4, and position 13 becomes (24/16)*16+4 = 20.
	    commandStartPointer=((scaTx.position()+11)/16)*16+4; // aligns to SC boundaries
	    scaTx.position(commandStartPointer);
	    l=7+tx.data.length(); // message length in bytes
	    scaTx.put((byte) (l<<3));
	    scaTx.put(scaHdlcAddress); // HDLC address
	    k=hdlcSeqTx&0x7; // sequence number
	    byte b;
	    // k fills bits 5-7 and 1-3; k=3 gives 0x66.
	    b=(byte) (k<<5|k<<1);
	    scaTx.put(b);
	    scaTx.put(scaId); // HDLC id
	    Byte i2cChannel;
	    i2cChannel=Sca.getI2cChannel(name);
	    if(i2cChannel==null) scaTx.put(Integer.decode(tx.channel).byteValue()); // GBT-SCA channel
	    else scaTx.put(i2cChannel); // I2C channel converted to GBT-SCA channel
	    scaTx.put(tx.length);
	    scaTx.put(tx.code); // GBT-SCA code
	    if(tx.data.length()>4) System.err.println("ScaDepp.infoTx(): Invalid tx info descriptor length.");
	    for(i=0;i<tx.data.length();i++){
		// A '-' writes 0, and a hex digit d writes data[d%4]; pattern "10" with data {AA,BB,..}
		// writes BB then AA.
		if(tx.data.charAt(i)=='-') scaTx.put((byte)0);
		else{
		    j=Integer.parseInt(tx.data.substring(i,i+1), 16)%4;
		    scaTx.put(data[j]);
		}
	    }
	    if(rx.data.length()>4) System.err.println("ScaDepp.infoTx(): Invalid rx info descriptor length.");
	    
	    byte[] debugAray;
	    debugAray=new byte[l];
	    // Reading back leaves the position at the end of this frame, and the next infoTx realigns
	    // from there. The debug CRC covers the frame without its length byte.
	    scaTx.position(commandStartPointer);
	    scaTx.get(debugAray, 0, l);
	    if(debug) {
		StringBuffer sb=new StringBuffer();
		for(j=0;j<l;j++){
		    sb.append(String.format("%1$02x", debugAray[j]));
		}
		sb.append(" "+name+String.format(" [seq,ch,code,crc]=[%1$02x,%2$02x,%3$02x,%4$04x]", debugAray[3],debugAray[4],debugAray[6],crc(Arrays.copyOfRange(debugAray, 1, debugAray.length))));
		showText(sb.toString());
	    }
	    scaId++;
	    if(scaId==-1) scaId=1;
	    hdlcSeqTx++;
	    if(hdlcSeqTx==8) hdlcSeqTx=0;
	}
    }
    
    /**
     * Sends a 3-byte frame (length, address, control code) at offset 4; nothing is added to the
     * response list.
     */
    public void sfTx(HdlcControl sfType) {
	allocateTxRxBuffers(1);
	byte l=3;
	scaTx.put((byte) (l<<3));
	scaTx.put(scaHdlcAddress);
	scaTx.put(sfType.code);

	byte[] debugAray;
	debugAray=new byte[3];
	scaTx.position(4);
	scaTx.get(debugAray, 0, 3);
	if(debug) {
	    StringBuffer sb=new StringBuffer();
	    for(int j=0;j<l;j++){
		sb.append(String.format("%1$02x", debugAray[j]));
	    }
	    sb.append(" "+sfType.name()+String.format(" [crc]=[%1$04x]", crc(Arrays.copyOfRange(debugAray, 1, 3))));
	    showText(sb.toString());
	}
	putBytes(0, true);
    }
    
    /**
     * The sequence number is zeroed before SABM; reset also restarts the id at 1.
     */
    public void connect() {
	hdlcSeqTx=0x00;
	sfTx(HdlcControl.UF_SABM);
    }
    
    public void reset() {
	scaId=1;
	hdlcSeqTx=0x00;
	sfTx(HdlcControl.UF_RSET);
    }
    
    /**
     * Throws if the control-register readback does not match; otherwise returns the formatted id
     * from readId.
     */
    public String configure() {
	reset();
	if(!enableInterfaces()) throw new RuntimeException("FAIL|ScaDepp.configure|Failed to enable interfaces");
	setup();
	return readId();
    }
    
    public void setup() {
	allocateTxRxBuffers(8);
	infoTx("GPIO_W_DATAOUT", gpioOut);
	infoTx("GPIO_W_DIRECTION", gpioDirection);
	infoTx("SPI_W_CTRL", 0);
	// For example, spiFrequency 1000 gives 19; a spiFrequency of 0 throws ArithmeticException.
	infoTx("SPI_W_FREQ", (20000/spiFrequency-1)&0xffff);
	infoTx("SPI_W_SS", 0);
	infoTx("I2C_W_CTRL/0", 0);
	infoTx("I2C_W_CTRL/1", 0);
	infoTx("I2C_W_CTRL/2", 0);
	putBytes(0, true);
    }
    
    /**
     * The three writes are followed by three reads. After the 100 ms wait, 48 bytes from offset 48
     * (slots 3..5) hold the read replies, and byte 7 of each must equal the written value while
     * byte 4 must be 0. If io.get fails, data stays zero, and the 62 check fails.
     */
    public boolean enableInterfaces() {
	allocateTxRxBuffers(6);
	infoTx("NC_W_CRB", 62);
	infoTx("NC_W_CRC", 0);
	infoTx("NC_W_CRD", 56);
	infoTx("NC_R_CRB", 0);
	infoTx("NC_R_CRC", 0);
	infoTx("NC_R_CRD", 0);
	
	putBytes(0, true);
	
	try{
	    Thread.sleep(100);
	}catch(InterruptedException ex){
	}
	byte data[]=new byte[48];
	try{
	    io.get(deppAddress, 48, data);
	}catch(RegisterIoException exc){
	    System.err.println("ScaDepp::enableInterfaces(): "+exc.toString());
	}
	return (data[7]==62) && (data[4]==0)
		&& (data[23]==0) && (data[20]==0)
		&& (data[39]==56) && (data[36]==0);
    }
    
    /**
     * The three reply bytes b[2],b[1],b[0] are printed as six hex digits.
     */
    public String readId() {
	allocateTxRxBuffers(1);
	infoTx("NC_R_ID", 0);
	putBytes(0, true);
	try{
	    Thread.sleep(100);
	}catch(InterruptedException ex){
	}
	cache();
	byte[] b=getResponseBytes("NC_R_ID");
	return String.format("0x%02x%02x%02x", b[2], b[1], b[0]);
    }
    
    @Override
    public void setDac(int chan, int data){
	allocateTxRxBuffers(1);
	// Only the low 8 bits of data are sent.
	infoTx("DAC_W_"+chan, (byte) (data&0xff));
	putBytes(0, true);
    }
    
    @Override
    public void setGpio(int bit, GpioState state){
	// The shadow set is updated first, and then the whole 32-bit word is rewritten.
	if(state==GpioState.ASSERTED) gpioOut.set(bit);
	else gpioOut.clear(bit);
	allocateTxRxBuffers(1);
	infoTx("GPIO_W_DATAOUT", gpioOut);
	putBytes(0, true);
    }
    
    @Override
    public void setGpio(int bit, GpioDirection dir){
	if(dir==GpioDirection.OUT) gpioDirection.set(bit);
	else gpioDirection.clear(bit);
	allocateTxRxBuffers(1);
	infoTx("GPIO_W_DIRECTION", gpioDirection);
	putBytes(0, true);
    }
    
    @Override
    public void setAdcCurrentSource(int chan, int en){
	if(en==1) adcCurrentSource.set(chan);
	else adcCurrentSource.clear(chan);
	allocateTxRxBuffers(1);
	infoTx("ADC_W_CURR", adcCurrentSource);
	putBytes(0, true);
    }
    
    public void setSpiSs(int code) {
	allocateTxRxBuffers(1);
	infoTx("SPI_W_SS", code);
	putBytes(0, true);
    }
    
    @Override
    public void gpioControl(String[] data){
	for(String s:data){
	    int i;
	    String spec[]=s.split(":");
	    i=Integer.decode(spec[0]);
	    if(spec[1].equalsIgnoreCase("out")) gpioDirection.set(i);
	    else gpioDirection.clear(i);
	    if(spec[2].equals("1")) gpioOut.set(i);
	    else gpioOut.clear(i);
	}
	allocateTxRxBuffers(2);
	infoTx("GPIO_W_DIRECTION", gpioDirection);
	infoTx("GPIO_W_DATAOUT", gpioOut);
	putBytes(0, true);
    }
    
    public BitSet getGpioState(){
	allocateTxRxBuffers(1);
	infoTx("GPIO_R_DATAIN", 0);
	putBytes(0, true);
	cache();
	// The reply bytes are read as a little-endian bit set, so b[0] bit 0 is GPIO 0.
	return BitSet.valueOf(getResponseBytes("GPIO_R_DATAIN"));
    }
    
    @Override
    public int getAdc(int channel){
	// Current source, multiplexer and start go out in one batch; the result is the ADC_GO reply
	// read as a little-endian int.
	allocateTxRxBuffers(3);
	infoTx("ADC_W_CURR", adcCurrentSource);
	infoTx("ADC_W_MUX", channel);
	infoTx("ADC_GO", new byte[]{1});
	putBytes(0, true);
	cache();
	byte[] b=getResponseBytes("ADC_GO");
	ByteBuffer bb=ByteBuffer.wrap(b);
	bb.order(ByteOrder.LITTLE_ENDIAN);
	return bb.getInt(0);
    }

    @Override
    public void setAdcGain(int gain){
	allocateTxRxBuffers(1);
	infoTx("ADC_W_GAIN", gain);
	putBytes(0, true);
    }

    @Override
    public int getAdcGain(){
	allocateTxRxBuffers(1);
	infoTx("ADC_R_GAIN", 0);
	putBytes(0, true);
	cache();
	byte[] b=getResponseBytes("ADC_R_GAIN");
	ByteBuffer bb=ByteBuffer.wrap(b);
	bb.order(ByteOrder.LITTLE_ENDIAN);
	return bb.getInt(0);
    }

    /**
     * Splits data into 14-byte chunks with n = ceil(length/14); empty data sends nothing. Each
     * chunk queues 6 commands: CTRL, DAT0..DAT3 and a 7-bit-address write. For example, 20 bytes
     * at register 0x100 give two chunks, at 0x100 and 0x10E.
     */
    public void putI2c(int busId, int i2cAddress7b, int ctrlSettings, byte[] data, int i2cRegister){
    	int n, l, dPtr;
    	byte[] b;
    	b=new byte[4];
    	l=data.length;
    	n=(l+14-1)/14;
    	if(n<1) return;
    	allocateTxRxBuffers(3*n+3*n);
    	dPtr=0;
    	for(int i=0;i<n;i++){
    		// The byte count includes the two register bytes: a full chunk gives 16<<2 = 64, and a
    		// 6-byte chunk gives 8<<2 = 32, ORed with ctrlSettings.
    		if(l-i*14 > 13) b[0]=(byte)(14+2);
    		else b[0]=(byte)(l-i*14+2);
    		b[0]<<=2;
    		b[0]|=ctrlSettings;
    		infoTx("I2C_W_CTRL/"+busId, b);
    		int r=i2cRegister+i*14;
    		b[0]=(byte) (r);
    		b[1]=(byte) (r>>8);
    		// b[0..1] hold the register; data fill from b[2], and b is flushed every fourth index
    		// (j = 3, 7, 11, 15) as DAT0..DAT3.
    		for(int j=2;j<2+14;j++){
    			if(dPtr<l) b[j%4]=data[dPtr++];
    			if((j%4)==3) infoTx("I2C_W_DAT"+j/4+"/"+busId, b);
    		}
    		infoTx("I2C_M_7B_W/"+busId, i2cAddress7b);
    	}
    	putBytes(0, true);
    }
    
    /**
     * First writes the register pointer with CTRL 1<<3, then switches CTRL to 1<<6 and queues one
     * 7-bit read plus DAT3..DAT0 for each 16 bytes wanted.
     */
    public void getI2c(int busId, int i2cAddress7b, int ctrlSettings, byte[] data, int i2cRegister){
    	int n, dPtr;
    	n=(data.length+16-1)/16;
    	allocateTxRxBuffers(1+3+n+4*n);
    	infoTx("I2C_W_CTRL/"+busId, 1<<3|ctrlSettings);
    	infoTx("I2C_W_DAT0/"+busId, i2cRegister&0xffff);
    	infoTx("I2C_M_7B_W/"+busId, i2cAddress7b);
    	infoTx("I2C_W_CTRL/"+busId, 1<<6|ctrlSettings);
    	dPtr=0;
    	while(dPtr<data.length){
    		infoTx("I2C_M_7B_R/"+busId, i2cAddress7b);
    		for(int j=0;j<4;j++){
    			infoTx("I2C_R_DAT"+(3-j)+"/"+busId, 0);
    			dPtr+=4;
    		}
    	}
    	putBytes(0, true);
    	cache();
    	byte[] bb=null;
    	dPtr=0;
    	boolean next=true;
    	// Replies are unpacked in DAT3, DAT2, DAT1, DAT0 order, 4 bytes each, until no further
    	// match remains or data is full.
    	while(next){
    		next=false;
    		for(int i=0;i<4;i++){
    			bb=getResponseBytes("I2C_R_DAT"+(3-i));
    			if(bb==null) break;
    			next=true;
    			if(dPtr>data.length-1) break;
    			for(int j=0;j<4;j++){
    				if(dPtr<data.length) data[dPtr++]=bb[j];
    			}
    		}
    	}
    }
    
}
