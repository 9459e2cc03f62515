/*
 * Holds the shared control logic for an lpGBT-type device. It builds a Swing panel whose buttons
 * drive register set and get, reset, configure, decode and verify; it loads configuration files,
 * does block register loads and readbacks, and splits I2C transfers into 16-byte chunks. The
 * configuration is kept in the inherited csr bit image built from LpGbt's descriptors and map.
 * readConfigurationFile fills that image and rebuilds the active e-group, ePort and
 * phase-shift-clock lists that resetPhaseShifter and resetEPorts later walk. The multi-byte I2C
 * helpers program per-bus controller registers at 256 + 7×bus onward, so a prepare call comes
 * before the write or read command.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.CsrBitSet;
import cbsw.Io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With XmlAccessType.NONE, JAXB maps only members that carry JAXB annotations, so the Swing fields
 * below are not bound.
 */
@XmlAccessorType(XmlAccessType.NONE)
abstract public class LpGbtParent extends GbtGrandParent implements Io
{
  /**
   * Created in makePanel and read by the Set and Get listeners; they stay null until makePanel has
   * run.
   */
  private JComboBox<String> regNameCB;
  private JTextField        regValueTF;
  
  /**
   * Read-only status field placed on the last panel row; nothing in this class writes text to it.
   */
  private JTextField puStateTF;

  public LpGbtParent()
  {
    super();
  }

  public LpGbtParent(String pi_id, int pi_mgt, int pi_address, int pi_csrAddressOnBus)
  {
    super(pi_id, pi_mgt, pi_address, pi_csrAddressOnBus);
    // The Csr gets this object as its Io, so register access made through csr can call back into
    // the Io methods implemented here.
    csr = new Csr(pi_csrAddressOnBus, LpGbt.csrSize, LpGbt.descriptors, 
                                       LpGbt.map);
    csr.setIo(this);
  }
  
  
  @Override
  public JPanel makePanel()
  {
    // Each row ends with a component whose gridwidth is REMAINDER: save/choose/file name, then
    // Set/Get/name/value, then Reset/Configure/Decode/Verify, then the status field.
    JPanel m_myPanel         = new JPanel();
           m_myPanel.setName(id);
           m_myPanel.setBorder(BorderFactory.createTitledBorder(id));
           m_myPanel.setLayout(new GridBagLayout());
    GridBagConstraints m_gbc = new GridBagConstraints();
                       m_gbc.fill   = GridBagConstraints.VERTICAL;
                       m_gbc.anchor = GridBagConstraints.CENTER;
                       m_gbc.insets = new Insets(1, 1, 1, 1);
                       m_gbc.weightx= 1.0;
                       m_gbc.weighty= 1.0;
           // This overrides the VERTICAL fill set just above, so every component stretches in both
           // directions.
           m_gbc.fill   = GridBagConstraints.BOTH;

    /////////////////////////////////////////////////////////////////////////
    JButton m_saveBinBtn = new JButton("Save As (binary)..."); 
            m_saveBinBtn.addActionListener(event ->this.csr.getCsrBits().saveToBinaryFile());
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_saveBinBtn , m_gbc);
    ///////////////////////
    JButton m_chooseBtn  = new JButton("Choose file");
            m_chooseBtn.addActionListener(event ->this.chooseConfigurationFile());
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_chooseBtn  , m_gbc); 
    ///////////////////////
    Preferences m_startupPrefs = Preferences.userNodeForPackage(LpGbtParent.class).node("");
    // Starts with the file name stored under the preference key id + ".file-name"; the field is
    // not editable by the user.
    this.cfgTF = new JTextField(m_startupPrefs.get(this.id + ".file-name", "")); 
      this.cfgTF.setEditable(false);
            m_gbc.gridwidth = GridBagConstraints.REMAINDER;
    m_myPanel.add(this.cfgTF, m_gbc);
    //----------------------2nd row--
    ///////////////////////
    JButton m_setRegBtn  = new JButton("Set");
            // Because the name box is editable, the text passed to set() may be typed in rather
            // than picked, and set() treats it as a regex.
            m_setRegBtn.addActionListener   (event ->this.set((String) this.regNameCB.getSelectedItem(), this.regValueTF.getText()));
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_setRegBtn  , m_gbc);
    ///////////////////////
    JButton m_getRegBtn  = new JButton("Get");
            m_getRegBtn.addActionListener   (event ->this.regValueTF.setText(this.get((String) this.regNameCB.getSelectedItem())));
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_getRegBtn  , m_gbc);
    ///////////////////////
        this.regNameCB = new JComboBox<String>();
        this.regNameCB.setEditable(true);
        // The two bracketed entries are pseudo-names that set() handles before any regex matching.
        this.regNameCB.addItem(""           );
        this.regNameCB.addItem("[minimal]"  );
        this.regNameCB.addItem("[clear]"    );
            m_gbc.gridwidth = 1;
    m_myPanel.add(this.regNameCB, m_gbc);
    ///////////////////////    
        this.regValueTF      = new JTextField("0");
            m_gbc.gridwidth = GridBagConstraints.REMAINDER;
    m_myPanel.add(this.regValueTF, m_gbc);
    ///////////////////////////
    JButton m_resetGbtBtn    = new JButton("Reset");
            m_resetGbtBtn.addActionListener   (event ->this.reset());
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_resetGbtBtn, m_gbc);
    ///////////////////////
    JButton m_configureGbtBtn= new JButton("Configure");
            m_configureGbtBtn.addActionListener   (event ->this.configure());
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_configureGbtBtn, m_gbc);
    ///////////////////////
    JButton m_decodeGbtBtn   = new JButton("Decode");
            // Decode reads the device again into rdBitSet first, so it shows device contents, not
            // the loaded configuration image.
            m_decodeGbtBtn.addActionListener   (event ->{this.readBits(); this.rdBitSet.decode(); });
            m_gbc.gridwidth = 1;
    m_myPanel.add(m_decodeGbtBtn  , m_gbc);    
    ////////////////////////
    JButton m_verifyGbtBtn   = new JButton("Verify");
            m_verifyGbtBtn.addActionListener   (event ->this.verify());
            m_gbc.gridwidth = GridBagConstraints.REMAINDER;
    m_myPanel.add(m_verifyGbtBtn, m_gbc);
    ////////////
    this.puStateTF          = new JTextField(10); 
      this.puStateTF.setEditable(false);
            m_gbc.gridwidth = GridBagConstraints.REMAINDER;
    m_myPanel.add(this.puStateTF, m_gbc);

    return m_myPanel;
  }
  
  
  @Override
  public abstract void reset();

  @Override
  public void set(String pi_registerName, String pi_value)
  {
    // The bracketed names are tested first because as regex patterns they would be character
    // classes matching single-letter names; a null name throws here.
    if(pi_registerName.equals("[minimal]"))
      this.minimal(); 
    else if(pi_registerName.equals("[clear]"))
      this.csr.getCsrBits().clear(); 
    else
    {
      System.err.println(pi_registerName);
      // String.matches needs a full match, so "pusm.*" writes every descriptor whose name starts
      // with "pusm", and a pattern that matches no name writes nothing.
      LpGbt.descriptors.stream()
              .filter(m_descriptor -> m_descriptor.getName().matches(pi_registerName))
        .forEach(m_descriptor -> m_descriptor.put(this.csr.getCsrBits(), pi_value, this));              
    }
  }  
  
  /**
   * Should be overridden by implementing class.
   */
  public void minimal()
  {
    // Resets the image the same way readConfigurationFile does before it reads a file.
    this.csr.getCsrBits().set(new File(""));
  }

  
  @Override
  public void readConfigurationFile(String pi_fileName) 
  {
    // A missing file makes the FileReader throw before any list is cleared, so the earlier active
    // lists stay in effect.
    System.err.println("LpGbtParent.readConfigurationFile: " + pi_fileName);
    try
    {
      this.csr.getCsrBits().set(new File(""));
      this.csr.getCsrBits().set(new FileReader(pi_fileName));
      // Determine active input e-groups.
      this.activeInEGroups.clear();
      // Input e-groups 0–6 count as active when their "<n>.datarate" field is not "00"; for
      // example, "10" in group 2 adds "2".
      for (int egroup = 0; egroup < 7; egroup++) {
          String m_egroup = "" + egroup;
          String dataRate = LpGbt.get(m_egroup + ".datarate").get(this.csr.getCsrBits());
          if (!dataRate.equals("00"))
              this.activeInEGroups.add(m_egroup);
      }
      for(String egroup : this.activeInEGroups)
        System.err.println("LpGbtParent.readConfigurationFile(): Input eGroup " + egroup + " is active");
      
      // Determine active output e-groups.
      this.activeOutEGroups.clear();
      // Output e-groups read the same "<n>.datarate" fields, limited to groups 0–3.
      for (int egroup = 0; egroup < 4; egroup++) {
          String m_egroup = "" + egroup;
          String dataRate = LpGbt.get(m_egroup + ".datarate").get(this.csr.getCsrBits());
          if (!dataRate.equals("00"))
              this.activeOutEGroups.add(m_egroup);
      }
      for(String egroup : this.activeOutEGroups)
        System.err.println("LpGbtParent.readConfigurationFile(): Output eGroup " + egroup + " is active");
      
      // Determine active EPorts
      this.activeEPorts.clear();
      // Checks all 28 "<group>.<port>" pairs; only an enable value of exactly "01" marks a port,
      // so "3.1" is added when "3.1.enable" reads "01".
      for(int egroup=0; egroup<7; egroup++)
        for(int eport=0; eport<4; eport++) {
            String m_eport = "" + egroup + "." + eport;
            String enable = LpGbt.get(m_eport + ".enable").get(this.csr.getCsrBits());
            if(enable.equals("01"))
              this.activeEPorts.add(m_eport);
        }
      for(String eport : this.activeEPorts)
        System.err.println("LpGbtParent.readConfigurationFile(): ePort " + eport + " is active");
        
      // Determine active PSClocks
      this.activePSClocks.clear();
      // Clocks 0–3 whose "<n>.freq" is not "00" are later reset by resetPhaseShifter.
      for(int m_psClock=0; m_psClock<4; m_psClock++) {
        String m_clockStr = "" + m_psClock;
        String m_freq = LpGbt.get(m_clockStr + ".freq").get(this.csr.getCsrBits());
        if(!m_freq.equals("00"))
          this.activePSClocks.add(m_clockStr);
      }
      for(String psClock : this.activePSClocks)
        System.err.println("LpGbtParent.readConfigurationFile(): PS clock " + psClock + " is active");
    }
    catch (IOException e) 
    {
      System.err.println("LpGbtParent.readConfigurationFile(): " + e);
    }
  }  
   
  
  
  @Override
  public String showStatus()
  {
    return ("");
  }
  

  /**
   * Works on the 1- or 2-byte offset at index 0, chosen by limit; other limits are left unchanged.
   * The sum wraps, and the buffer's byte order applies, e.g. big-endian 0x00FE + 14 gives 0x010C.
   */
  private void incrementOffset(ByteBuffer pi_offsetBB, int pi_increment)
  {
    if(pi_offsetBB.limit()==1)
      pi_offsetBB.put    (0, (byte )(pi_offsetBB.get    (0) + pi_increment));
    if(pi_offsetBB.limit()==2)
      pi_offsetBB.putShort(0,(short)(pi_offsetBB.getShort(0) + pi_increment));
  }
  
  
  @Override
  public void i2cPut(ByteBuffer pi_command) 
  {
    // On entry, the limit marks the end of the header: bus, slave address and a 1- or 2-byte
    // offset. The data runs from there up to capacity.
    int    m_offsetByteCount = pi_command.limit();
    byte   m_bus             = pi_command.get();
    byte   m_slaveAddress    = pi_command.get();
    Number m_offset;
    switch(pi_command.limit()-pi_command.position())
    {
      case 1: m_offset = pi_command.get();
        break;
      case 2: m_offset = pi_command.getShort();
        break;
      default:
        System.err.println("LpGbtParent.i2cPut() Unexpected offset length.");
        System.err.println("" + pi_command);
        return;
    }
    // The data per chunk is 16 minus the header length without the bus byte, so 14 bytes with a
    // 1-byte offset and 13 with a 2-byte one; each chunk then holds 15 bytes.
    int    m_dataLen         = 16 - (pi_command.limit()-1);

    ByteBuffer m_chunk = ByteBuffer.allocate(16);
    m_chunk.order(pi_command.order());
    // Raising the limit by m_dataLen, capped at capacity, bounds how much m_chunk.put(pi_command)
    // copies and advances the position by that much.
    pi_command.limit(pi_command.limit()+m_dataLen <= pi_command.capacity() ? pi_command.limit()+m_dataLen : pi_command.capacity());
    // Trace: with a 1-byte offset 0x10 and capacity 31, chunk one carries offset 0x10 and data
    // 0–13, and chunk two carries 0x1E and data 14–27. If capacity equals the header length,
    // nothing is sent.
    while(pi_command.position() < pi_command.capacity())
    {
      m_chunk.clear();
      if(m_offset instanceof Byte)
      {
        // The chunk offset is the start offset plus the index of the first data byte it carries
        // (position minus header length).
        m_chunk.put((byte)(m_offset.byteValue() + pi_command.position() - m_offsetByteCount));
      }
      if(m_offset instanceof Short)
      {
        m_chunk.putShort((short)(m_offset.shortValue() + pi_command.position() - m_offsetByteCount));
      }
      m_chunk.put(pi_command);
      
      // m_chunk is passed without a flip, with its position at the end of the bytes written.
      this.i2cPutChunk(m_bus, m_slaveAddress, m_chunk);
      
      pi_command.limit(pi_command.limit()+m_dataLen <= pi_command.capacity() ? pi_command.limit()+m_dataLen : pi_command.capacity());
    }
  }
  
  @Override
  public void i2cPut  (byte pi_bus, byte pi_slaveAddress, ByteBuffer pi_offset, byte[] pi_data)
  {
    ByteBuffer m_chunk = ByteBuffer.allocate(16);
             
    int i;
    // Each chunk carries the offset plus 16 − limit data bytes. The loop runs only while more than
    // one chunk's worth remains, so the last chunk, full or partial, is sent after it.
    for(i=0; i<pi_data.length-(16-pi_offset.limit()); i+=(16-pi_offset.limit()))
    {
      m_chunk.clear();             
      m_chunk.put(pi_offset);      
      // put() consumed the offset bytes; rewinding lets the next chunk copy the advanced offset
      // again.
      pi_offset.rewind();
      incrementOffset(pi_offset, 16-pi_offset.limit());  
      m_chunk.put(pi_data, i, 16-pi_offset.limit());
      i2cPutChunk   (pi_bus, pi_slaveAddress, m_chunk);
    }
    // Trace: with a 1-byte offset and 30 data bytes, the loop sends bytes 0–14 and the final chunk
    // sends 15–29. With empty data, one chunk carrying only the offset is sent.
    int m_remainingBytes = pi_data.length-i;
    m_chunk.clear();      
    m_chunk.put  (pi_offset);
           // There is no rewind here, so the caller's offset buffer ends with its position at its
           // limit, holding the offset after the data.
           incrementOffset(pi_offset, 16-pi_offset.limit());
    m_chunk.put(pi_data, i, m_remainingBytes);                                     
    i2cPutChunk   (pi_bus, pi_slaveAddress, m_chunk);                          
  }
    
  @Override
  public void i2cGet(byte pi_bus, byte pi_slaveAddress, ByteBuffer pi_offset, byte[] pi_data)
  {                                    
    ByteBuffer m_chunk = ByteBuffer.allocate(16);

    int i;
    // Each block first writes a chunk holding only the offset, then reads up to 16 bytes into
    // pi_data at i. For example, 40 bytes read as 16, 16 and 8, while 32 bytes read as 16 and a
    // final 16.
    for(i=0; i<pi_data.length-16; i+=16)
    {   
      m_chunk.clear();             
      m_chunk.put(pi_offset);
      pi_offset.rewind();
      incrementOffset(pi_offset, 16);
      i2cPutChunk(pi_bus, pi_slaveAddress, m_chunk);
      i2cGetChunk(pi_bus, pi_slaveAddress, (short)16, pi_data, i);
    }
    int m_remainingBytes = pi_data.length-i;
    m_chunk.clear();
    m_chunk.put  (pi_offset);
           incrementOffset(pi_offset, 16);                                            
    i2cPutChunk(pi_bus, pi_slaveAddress, m_chunk);
    i2cGetChunk(pi_bus, pi_slaveAddress, (short)m_remainingBytes, pi_data, i);
  }
    
                
  @Override
  public void putParity(ByteBuffer pi_packet)
  {
    byte m_parity = 0;
    // Bytes 0–3 are excluded. The XOR runs up to the current position and is appended there, e.g.
    // 0x12 and 0x34 give 0x26. The buffer needs one free byte.
    for(int i=4;i<pi_packet.position();i++)
      m_parity^=pi_packet.get(i);
    pi_packet.put(m_parity);
  }
          
  
  @Override
  void load()
  {
    int m_activeRegs = 336;
    // Only the first 336 bytes of the image go to the device, in one write from address 0;
    // copyOfRange zero-fills when toByteArray is shorter.
    byte[] m_gbtxDescr = Arrays.copyOfRange(this.csr.getCsrBits().toByteArray(), 0, m_activeRegs);
      //make sure the cfm is large enough, else bitset.tobytearray removes leading 0's
    try
    {
      this.put(0, m_gbtxDescr);
      return;
    }
    catch(Exception e)
    {
      // Any failure from put is rethrown unchecked with the method name prefixed.
      throw new RuntimeException("LpGbtParent.load(): " + e); 
    } 
  }  
  
  
  
  @Override
  public void configure()
  {
    // The load runs with both watchdogs disabled; they are enabled again only after dllconfigdone
    // has been written.
    System.out.println("LpGbtParent.configure(): Writing master GBT configuration");
    // Disable PLL & DLL watch dogs
    csr.put("pusm.pll.watchdog.disable", "1");
    csr.put("pusm.dll.watchdog.disable", "1");
    // load...
    this.load();
    // Clear DLL-DONE.
    csr.put("dllconfigdone", "1" );
    // Re-enable the watch-dogs
    csr.put("pusm.pll.watchdog.disable", "0");
    csr.put("pusm.dll.watchdog.disable", "0");
  }
  
  @Override
  CsrBitSet readBits()
  {
    // Replaces gbtxReadBuf and rdBitSet on every call; verify and the Decode button read these
    // shared fields right after calling this.
    gbtxReadBuf = new byte[494];
    get(0, gbtxReadBuf);
    rdBitSet = new CsrBitSet(LpGbt.csrSize, LpGbt.descriptors, LpGbt.map);
    rdBitSet.set(gbtxReadBuf);
    return rdBitSet;
  }
          
  
  @Override
  //verify complete configuration 
  public String verify() 
  {
    boolean m_CFGok = true;
    try
    {
      this.readBits();
      // Compares the 336 bytes that load() writes with the first 336 readback bytes. Any
      // difference makes the result "FAIL", and an exact match returns an empty string.
      byte[] m_image= Arrays.copyOfRange(this.csr.getCsrBits().toByteArray(), 0, 336);

      int i = 0;
      for(byte m_data: m_image)
      {
        if(m_data != gbtxReadBuf[i])
        {
          m_CFGok = false;
          System.err.println(String.format("", i, gbtxReadBuf[i], m_data));
        }
        i++;
      }
      i = 0;
      System.err.println("--- Non-zero bytes ---");
      // Iterating m_image only bounds the index to 336, so this lists the non-zero readback bytes
      // among the first 336.
      for(byte m_data: m_image)
      {
        if(gbtxReadBuf[i] != 0)
        {
          System.err.println(String.format("", i, i, gbtxReadBuf[i]));
        }
        i++;
      }
      System.err.println("----------------------");
      return m_CFGok ? "" : "FAIL";
    }
    catch(Exception e)
    {
      throw new RuntimeException("LpGbtParent.verify(): " + e); 
    } 
  }

  
  @Override
  public void resetPhaseShifter()
  {
    csr.put(""                 , "0");        // RSTI bit
    // Walks the list built by readConfigurationFile; with no active clocks, only the surrounding
    // writes and sleeps happen.
    for(String clock : this.activePSClocks)
      csr.put(clock + ".resetb", "0");        // Asserts ResetB (active low)
    // An interrupt is swallowed, so a wait can end early without any report.
    try{Thread.sleep(200);}catch(InterruptedException e){}
    csr.put(                                    "",  "1");        // RSTI bit
    try{Thread.sleep(  10);}catch(InterruptedException e){}
    for(String clock : this.activePSClocks)
      csr.put(clock + ".resetb",  "1");
  }
    

  @Override
  public void resetEPorts()
  {
    // Every active input e-group is written "1" before any is written "0", so all of them are held
    // in reset together.
    for (String egroup: this.activeInEGroups)
        csr.put(""+egroup, "1");
    for (String egroup: this.activeInEGroups)
        csr.put(""+egroup, "0");
    try{Thread.sleep(  10);}catch(InterruptedException e){}
  }

  
  @Override
  public void softReset()
  {
    // The phase shifter is reset before the ePorts.
    this.resetPhaseShifter();
    this.resetEPorts();
  }


  @Override
  public byte[] trainEports()
  {
    // This really ought to do something useful
    return new byte[4*7];
  }

  
  @Override
  public void i2cPrepareMulti(byte pi_bus, byte pi_slaveAddress, ByteBuffer pi_toWrite)
  {
    byte[] m_data = new byte[7];
    ByteBuffer m_dataBB = ByteBuffer.wrap(m_data);
               m_dataBB.order(ByteOrder.LITTLE_ENDIAN);
    short m_numBytes = (short) pi_toWrite.position();
    try
    {
      // (n+3)&~3 rounds the count up to a multiple of 4, so 6 becomes 8, 8 stays 8 and 0 writes
      // nothing. Reads use absolute get, so pi_toWrite's position is unchanged.
      for(int i=0 ; i<((m_numBytes+3) & ~3) ; i++)
      {
        if((i%4)==0)
        {
          m_dataBB.clear();
          m_dataBB.put(     (byte) 0);  // First byte address high, so 0
          m_dataBB.put(            pi_slaveAddress);  // Second byte slave address
        }
        
        // Pads the last group with zeros when the byte count is not a multiple of 4.
        if(i>=pi_toWrite.position())
        { // i.e. we're writing bytes off the end, so stuff is fake
          m_dataBB.put((byte) 0);
        }
        else
        {
          m_dataBB.put  (pi_toWrite.get(i));
        }
        
        if((i%4) == 3)
        {
          // Each 7-byte record has a group index in its low address byte: 6 bytes send data 0–3
          // tagged 0x08, then 4, 5, 0, 0 tagged 0x09.
          m_dataBB.put ((byte) (0x08+(i>>2)));  // Last byte address low,
                                                  // static nibble 1xxx
          this.put(             256+(7*pi_bus), m_data);
        }
      }
    }
    catch(Exception e)
    {
      throw new RuntimeException("LpGbtParent.i2cPrepareMulti(): " + e); 
    }      
  }

  @Override
  public void i2cPrepareMulti(byte pi_bus, byte pi_slaveAddress) 
  {
    byte[] m_data = new byte[2];
    ByteBuffer m_dataBB = ByteBuffer.wrap(m_data);
               m_dataBB.order(ByteOrder.LITTLE_ENDIAN);
    try
    {
      m_dataBB.clear();
      m_dataBB.put(     (byte) 0);  // First byte address high, so 0
      m_dataBB.put(            pi_slaveAddress);  // Second byte slave address
      // Writes only the two header bytes, with no data groups.
      this.put      (256+7*pi_bus, m_data);
    }
    catch(Exception e)
    {
      throw new RuntimeException("LpGbtParent.i2cPrepareMulti(): " + e); 
    }    
  }

  @Override
  public void i2cWriteMulti(byte pi_bus, int pi_numBytes)
  {
    // The (byte) cast keeps the low 8 bits, so counts above 63 lose their high bits. For bus 1 the
    // registers are 265 and 269.
    this.put(            258+7 * pi_bus, new byte[]{(byte)(pi_numBytes<<2)});  // control register: byte count in bits 6:2
    
    // The command register is written 0 before the command code, and a fixed wait follows with no
    // status check.
    this.put(            262+7 * pi_bus, new byte[]{0});
    this.put(            262+7 * pi_bus, new byte[]{12});//I2C_WRITE_MULTI
    try {Thread.sleep( 50);}catch(InterruptedException e){}
  }

  @Override
  public void i2cReadMulti(byte pi_bus, short pi_numBytes, 
                           byte[] pio_data, int pi_offset)
  {
    this.put(258+(7*pi_bus), new byte[]{(byte)(pi_numBytes<<2)});  // control register: byte count in bits 6:2
    this.put(262+(7*pi_bus), new byte[]{0});
    this.put(262+(7*pi_bus), new byte[]{13});
    // Waits twice as long as the write path before fetching the result bytes.
    try{Thread.sleep(100);}catch(InterruptedException e){}
    // 372..387
    i2cGetBytes((short) 372, pi_numBytes, pio_data, pi_offset);
  }
  
  // pi_address is an address on the GBTX I2C bus.
  // pio_data  is a buffer in which to return the data from that address.
  private void i2cGetBytes(short pi_address, 
                           short pi_numBytes, 
                           byte[] pio_data, 
                           int pi_offset)
  { 
    // Reads 16 bytes at pi_address and copies them in reverse: for 3 bytes, pio_data gets in[15],
    // in[14], in[13]. More than 16 bytes would index outside m_dataIn.
    byte[] m_dataIn = new byte[16]; 
    this.get(pi_address, m_dataIn);
    for(int i=0; i<pi_numBytes; i++)
      pio_data[pi_offset+i] = m_dataIn[15-i];
  }
  

}
