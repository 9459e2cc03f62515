/*
 * Connects two register models, cfg for writable settings and status for read-only monitoring, to
 * a DEPP register bus, builds the Swing frames for them, and runs data acquisition into files.
 * init() needs tableList, pdmdbs, mgts, drp and mux already filled by XML unmarshalling, and the
 * static muDaq already set, because it hands cfg to this object's framed put()/get(), hands status
 * to the read-only statusIo, starts the child blocks and builds every frame. A run is bracketed by
 * prepareDAQ and startDaqTask, then stopDaqTask and endDAQ, and the volatile daqActive flag is
 * shared by the calling thread and the background DaqTask.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.Io;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;
import cbsw.adept.xilinx.XilinxDjtg;
import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mudaq")
@XmlAccessorType(XmlAccessType.NONE)
public class MuDaq implements Io {
  Preferences prefs;
  JniAdeptDepp depp;
  DaqProxy daqProxy;
  /**
   * Also the bus used directly for block writes in configure() and the Init/Shutdown buttons, and
   * for BER and status reads.
   */
  RegisterIo io; // RegisterIo interface to the DEPP unit, set to depp in init()
  @XmlAttribute(name="id") String id;
  /**
   * StatusPanel reads entries 0 and 1 of this list, so it needs at least two tables or building
   * the status frame fails with an index error.
   */
  @XmlElementWrapper(name="deppTables") @XmlElement(name="deppTable") 
  ArrayList<RegisterIoTable> tableList;
  /**
   * Only its base address is used here: DaqTask and dumpDaqBuffers read whole data buffers from
   * it.
   */
  @XmlElement(name="daqMux") DaqMux mux;
  @XmlElement(name="mgt") ArrayList<MGTControl> mgts;
  @XmlElement(name="pdmdb") ArrayList<PdmdbMaster> pdmdbs;
  @XmlElement(name="drp") DrpPanel drp;
  private JComboBox<String> regNameCB;
  private JTextField regValueTF;
  PdmdbModuleTester tester;
  JFrame pdmdbJF, testerJF, programJF, muDaqJF;
  private GuiJPanel jP;
  /**
   * Set by prepareDAQ and formatted into the DAQ output file name by DaqTask.
   */
  int runNumber = 0;
  XilinxDjtg xilinx;
  /**
   * makeMenu and init reach frames and panels through this static reference, so it has to point to
   * the initialised instance before either runs.
   */
  public static MuDaq muDaq;
  ScanControl scanControl;
  JFrame statusFrame;
  JTextField triggerNumberTF;
  /**
   * Volatile because stopDaqTask clears it on the caller's thread while DaqTask polls it on a
   * SwingWorker thread.
   */
  volatile boolean daqActive = false;
  /**
   * Bytes taken by dumpDaqBuffers; DaqTask reads two more than this in each buffer.
   */
  final int daqBufferLength = 4096;

  /**
   * Shared by all instances; the XML location comes from the "csr-xml" preference under the
   * JPDMDBDepp node, with the literal as fallback.
   */
  public static Csr cfg=Csr.unmarshal(Preferences.userNodeForPackage(JPDMDBDepp.class)
       .node("JPDMDBDepp")
       .get("csr-xml","http://config.example/muDAQ/xml/mudaq-csr-config.xml"));
  /**
   * Read through statusIo once init has run, so its writes never reach the bus.
   */
  static Csr status=Csr.unmarshal(Preferences.userNodeForPackage(JPDMDBDepp.class)
       .node("JPDMDBDepp")
       .get("status-xml","http://config.example/muDAQ/xml/mudaq-csr-status.xml"));

  /**
   * Only scanControl is made here; the other parts come from unmarshalling and from init().
   */
  public MuDaq() {
    scanControl = new ScanControl();
  }

  public String getId() { return id; }

  public GuiJPanel makePanel() {
    // Main panel
    jP = new GuiJPanel(prefs,"");
    jP.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.NONE; c.anchor=GridBagConstraints.CENTER;
    c.insets = new Insets(1,1,1,1);
    c.weightx=1.0; c.weighty=1.0;
    c.gridwidth=2;
    ControlPanel controlPanel = new ControlPanel();
    jP.add(controlPanel.makePanel(), c);
    return jP;
  }

  /**
   * Status and PDMDBs open frames through the static muDaq, Program through this instance; all
   * three frames exist only after init().
   */
  public JMenu makeMenu(String prefix) {
    JMenu jM = new JMenu(prefix);
    JMenuItem statusJMI = new JMenuItem("Status...");
    statusJMI.addActionListener(e->{ muDaq.statusFrame.setVisible(true); });
    jM.add(statusJMI);
    JMenuItem pdmdbJMI = new JMenuItem("PDMDBs...");
    pdmdbJMI.addActionListener(e->{ muDaq.pdmdbJF.setVisible(true); } );
    jM.add(pdmdbJMI);
    jM.addSeparator();
    JMenuItem programJMI = new JMenuItem("Program FPGA...");
    programJMI.addActionListener(e->{ programJF.setVisible(true); });
    jM.add(programJMI);
    return jM;
  }

  public void init(JniAdeptDepp depp, Preferences prefs) {
    this.depp = depp;
    this.io = depp;
    this.prefs = prefs;
    // From here on cfg writes and reads pass through put() and get() below, so they are framed and
    // addressed from cfg's base address.
    cfg.setIo(this);
    status.setIo(statusIo);
    // Tables get the raw bus, not this object's framed put().
    for(RegisterIoTable table : tableList) table.init(io);

    // Built before the PDMDB blocks start, so it depends only on tableList, cfg and status.
    statusFrame = GuiJPanel.makeFrame(new StatusPanel().makePanel(), "Status");
    statusFrame.pack();

    for(PdmdbMaster block : pdmdbs) {
      block.init(io);
      // After the loop the static holder names the last block in the list, which is the one
      // fuseGbtx uses.
      PdmdbMaster.pdmdbMaster=block;
    }

    for(MGTControl mgt : mgts) mgt.init(io,cfg);

    drp.init(depp);
    scanControl.init(io);
    JTabbedPane jTP = new JTabbedPane();
    for(PdmdbMaster block : pdmdbs) {
      GuiJPanel jP1 = block.makePanel();
      jP1.setName(block.getId());
      jTP.add(jP1);
    }
    JPanel pdmdbPanel = new JPanel();
    pdmdbPanel.add(jTP);
    pdmdbJF = GuiJPanel.makeFrame(pdmdbPanel, "PDMDBs");
    pdmdbJF.pack();;

    xilinx = new XilinxDjtg(1,0);
    // The programmer shares the same DEPP connection as the register bus.
    xilinx.setConnectedDevice(depp);
    programJF = GuiJPanel.makeFrame(xilinx.makePanel(), "Xilinx programmer");
    programJF.pack();
    // The proxy is set up before the muDaq panel starts its refresh timer, which must not fire
    // while the frame is still being packed here.
    daqProxy = new DaqProxy();
    daqProxy.launch();
    daqProxy.setup();
    // Starts ControlPanel's one-second refresh timer, which reads status through statusIo set up
    // above.
    muDaqJF = GuiJPanel.makeFrame(muDaq.makePanel(), "muDaq");
    muDaqJF.getJMenuBar().add(makeMenu("Main"));
    muDaqJF.getJMenuBar().add(daqProxy.makeMenu("Proxy"));
    muDaqJF.pack();
    tester = new PdmdbModuleTester();
    tester.init(prefs);
  }

  //
  // IO for registers
  //
  /** Write byte array to register address, framed with length and address.
      @param address register address
      @param data buffer containing data  */
  public void put(int address, byte[] data) {
    // Four header bytes, then the payload: a 4-byte payload for address 0x10 gives 04 00 10 00
    // followed by the data, 8 bytes in all.
    ByteBuffer bb = ByteBuffer.allocate(4+data.length);
    bb.order(ByteOrder.LITTLE_ENDIAN); bb.clear();
    // The short casts keep only the low 16 bits of the length and the address.
    bb.putShort((short)data.length); bb.putShort((short)address);
    bb.put(data);
    // Sets position 0 and limit 4+data.length so io.put sees exactly the frame.
    bb.flip();
    // Any failure is rethrown unchecked, with the method name in its message.
    try { io.put(cfg.getBaseAddress(),bb); }
    catch(Exception e) { throw new RuntimeException("MuDaq.put(): " + e); }
  }

  /** Read from register address into byte array.  
      @param address register address
      @param data buffer to receive data  */
  public void get(int address, byte[] data) {
    // Unlike put(), reads pass the register address as a separate argument, with no header.
    try { io.get(cfg.getBaseAddress(),address,data); }
    catch(Exception e) { throw new RuntimeException("MuDaq.get(): " + e); }
  }

  /**
   * The write side does nothing, so writes made through the status model are dropped; reads come
   * from the status base address.
   */
  Io statusIo= new Io(){
      public void put(int address, byte[] data) {
      }

      public void get(int address, byte[] data) {
        try{MuDaq.this.io.get(MuDaq.status.getBaseAddress(),address,data); }
        catch(Exception e) { throw new RuntimeException("MuDaq.get(): " + e); }
      }
    };

  /**
   * Turns DAQ off, pulses counter-reset high then low, then resets each MGT's transmitter before
   * its receiver.
   */
  public void reset() {
    try {
      cfg.put("daq.enable", false);
      cfg.put("counter-reset",true);
      cfg.put("counter-reset",false);
      for(MGTControl mgt : mgts) {
        mgt.txreset(); mgt.rxreset();
      }
    }
    catch(Exception e) { throw new RuntimeException("MuDaq.reset(): " + e); }
  }

  /**
   * Read configuration file into the register settings.
   * Doesn't actually write registers.
   * @return false if the file could not be read
   */
  public boolean readConfigurationFile(String fileName) {
    System.err.println("MuDaq.readConfigurationFile: " + fileName);
    try {
      // Only the in-memory bits of cfg change; IOException gives false, other exceptions reach the
      // caller.
      cfg.getCsrBits().set(new FileReader(fileName));
      return true;
    }
    catch (IOException e) {
      System.err.println("MuDaq.readConfigurationFile(): " + e);
      return false;
    }
  }

  /**
   * Results are pipe-separated strings: OK|MuDaq.configure(), FAIL|MuDaq.configure(), or
   * FAIL|MuDaq.configure()|name when file name cannot be read.
   */
  public String configure(String[] parameterList) {
    for(MGTControl mgt : mgts) mgt.setStateFromPreferences();
    // Also asks each MGT for its preference state a second time, after the loop above.
    setStateFromPreferences();
    // An empty first parameter means no file, leaving the preference values in place. A file that
    // cannot be read fails before anything is written.
    if (parameterList.length>0 && !parameterList[0].equals("")) 
      if (!readConfigurationFile(parameterList[0])) return "FAIL|MuDaq.configure()|" + parameterList[0];
    try {
      // Writes the whole cfg bit block starting at register 0 of cfg's base address, so
      // preferences and file values reach the device together.
      io.put(cfg.getBaseAddress(),0,cfg.getCsrBits().toByteArray(4));
    }
    catch (Exception e) {
      System.err.println("Mudaq.configure(): "+e);
      return "FAIL|MuDaq.configure()";
    }
    // Runs only after a successful block write, then waits 100 ms before reporting OK.
    reset();
    try { Thread.sleep(100); } catch (InterruptedException e) {};
    return "OK|MuDaq.configure()";
  }

  /**
   * Changes only the in-memory bits; the Shutdown button writes them to the device afterwards.
   */
  void setStateShutdown() {
    cfg.getCsrBits().set("tfc.enable",false);
    cfg.getCsrBits().set("dcms.enable",false);
    for(MGTControl mgt : mgts) mgt.setStateOff();
  }

  /**
   * Read defaults from preferences, used in initialisation.
   */
  public void setStateFromPreferences() {
    System.out.println("MuDaq.setStateFromPreferences(): Setting state from prefs path " + 
      prefs.absolutePath());
    try {
      // Re-reads the stored preferences first; a sync failure is only printed and the cached
      // values are used.
      prefs.sync();
    } 
    catch(BackingStoreException e) {
      e.printStackTrace();
    }
    // Each entry takes its value from prefs under the same key, with the literal as default; these
    // defaults match the ControlPanel text fields, e.g. pulser.count 80.
    cfg.getCsrBits().set("daq.latency-compensation",prefs,"1b");
    for(MGTControl mgt : mgts) mgt.setStateFromPreferences();
    cfg.getCsrBits().set("pulser.count", prefs, "80");
    cfg.getCsrBits().set("pulser.delay", prefs, "1000");
    cfg.getCsrBits().set("pulser.delay.0.leading",prefs,"1");
    cfg.getCsrBits().set("pulser.delay.1.leading",prefs,"1");
    cfg.getCsrBits().set("pulser.delay.0.trailing",prefs,"2");
    cfg.getCsrBits().set("pulser.delay.1.trailing",prefs,"2");
    cfg.getCsrBits().set("gate.enable",prefs,false);
    cfg.getCsrBits().set("gt.txpattern",prefs,"AA");
  }

  /**
   * The program pulse is handed to the I2C fuse routine of the static PdmdbMaster, which decides
   * when to run it.
   */
  public void fuseGbtx() {
    Runnable exec = () -> { toggle("gbtx.efuse-program"); };
    PdmdbMaster.pdmdbMaster.gbtI2c.fuse(exec);
  }

  /**
   * Writes the bit true through cfg, then clears it with getCsrBits().set, the call
   * readConfigurationFile uses to change bits without writing registers.
   */
  public void toggle(String name) {
    try {
      cfg.put(name,true);
      cfg.getCsrBits().set(name,false);
    } catch (Exception e) {
      throw new RuntimeException("GbtxDepp.write(): " + e);
    }
  }

  /**
   * Stops TFC toggling, sets tfc-d to A, lets every PDMDB prepare, then pulses counter-reset so
   * error counts start from zero.
   */
  public void prepareBER() {
    try {
      cfg.put("tfctog-enable","0");
      cfg.put("tfc-d","A");
      for(PdmdbMaster pdmdb : pdmdbs) {
        pdmdb.prepareBER();
      }
      cfg.put("counter-reset",true);
      cfg.put("counter-reset",false);
    }
    catch(Exception e) { 
      throw new RuntimeException("MuDaq.prepareBER|"+e); 
    }
  }

  /**
   * Reads 192 bytes from status register 0x100, then ends BER on each PDMDB; the returned
   * little-endian buffer starts at position 0.
   */
  public ByteBuffer getBER() {
    try {
      byte[] data = new byte[192]; 
      this.io.get(status.getBaseAddress(),0x100,data);
      ByteBuffer bb = ByteBuffer.wrap(data);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      for(PdmdbMaster pdmdb : pdmdbs) {
        pdmdb.endBER();
      }
      return bb;
    }
    catch (Exception e) {
      throw new RuntimeException("MuDaq.getBER|"+e);
    }
  }

  /**
   * Widgets made through MuDaq.this.jP are bound to preferences under their key; REMAINDER ends a
   * grid row and RELATIVE leaves one cell for the next component.
   */
  public class ControlPanel {

    public JPanel makePanel() { 
      JPanel jP = new JPanel();
      jP.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.VERTICAL; c.anchor=GridBagConstraints.CENTER;
      c.insets = new Insets(2,2,2,2);
      c.weightx=1.0; c.weighty=1.0; c.fill=GridBagConstraints.BOTH;
      JPanel jP1;
      JTextField jTF;

      //  Register descriptor panel
      jP1 = cfg.makePanel();
      jP1.setBorder( BorderFactory.createTitledBorder("Registers"));
      c.fill=GridBagConstraints.BOTH;
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jP1,c);

      c.gridwidth=GridBagConstraints.RELATIVE;
      jP.add(MuDaq.this.jP.makeCheckBox("daq.trigger.external","External trigger", false, true),c);

      jTF = MuDaq.this.jP.makeTF("daq.latency-compensation","1b",10,"Latency","Latency compensation, hexadecimal [0,1f], 25ns steps",true);
      jTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11));
      c.gridwidth=GridBagConstraints.REMAINDER;
      // The field's parent container is added to the grid, not the field itself.
      jP.add(jTF.getParent(),c);

      //
      // Actions
      //
      JPanel jP2 = new JPanel();
      jP2.setBorder( BorderFactory.createTitledBorder("Actions"));
      // Buttons given a name are handled by buttonAL, which dispatches on that name; unnamed ones
      // call their action directly.
      JButton jBshutdown = new JButton("Shutdown"); jBshutdown.setName("shutdown");
      jBshutdown.addActionListener(buttonAL); jP2.add(jBshutdown);
      JButton jBinit = new JButton("Init"); jBinit.setName("init");
      jBinit.addActionListener(buttonAL); jP2.add(jBinit);
      JButton jBenable = new JButton("Enable"); jBenable.setName("enable");
      jBenable.addActionListener(buttonAL); jP2.add(jBenable);
      JButton jBdisable = new JButton("Disable"); jBdisable.setName("disable");
      jBdisable.addActionListener(buttonAL); jP2.add(jBdisable);
      JButton jBreset = new JButton("Reset");
      jBreset.addActionListener(e->{ reset(); });
      jP2.add(jBreset);
      JButton jBefuse = new JButton("Efuse"); 
      jBefuse.addActionListener(e->{ fuseGbtx(); });
      jP2.add(jBefuse);
      JButton jBtrigger = new JButton("Trigger"); 
      // trigger-tog is written true, then cleared in the cached bits, as toggle() does for every
      // TFC button below.
      jBtrigger.addActionListener(e->{ toggle("trigger-tog"); });
      jP2.add(jBtrigger);
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jP2,c);

      // TFC
      jP2 = new JPanel();
      jP2.setBorder( BorderFactory.createTitledBorder("TFC"));
      JButton jBUTFCSendTrigger = new JButton("Trigger"); 
      jBUTFCSendTrigger.addActionListener(e->{ toggle("tfc-trigger"); });
      jP2.add(jBUTFCSendTrigger);
      JButton jBUTFCEidReset = new JButton("EID reset");
      jBUTFCEidReset.addActionListener(e->{ toggle("tfc-eidreset"); });
      jP2.add(jBUTFCEidReset);
      JButton jBTFCSendTP = new JButton("Test pulse");
      jBTFCSendTP.addActionListener(e->{ toggle("tfc-tp"); });
      jP2.add(jBTFCSendTP);
      JButton jBTFCBXReset = new JButton("BX reset");
      jBTFCBXReset.addActionListener(e->{ toggle("tfc-bxreset"); });
      jP2.add(jBTFCBXReset);
      // Stored in the outer field so updatePanel can write the trigger count into it.
      triggerNumberTF = new JTextField("",10);
      triggerNumberTF.setBorder(BorderFactory.createTitledBorder("Trigger"));
      jP2.add(triggerNumberTF);
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jP2,c);

      //  Pulsers
      jP2 = new JPanel();
      jP2.setBorder( BorderFactory.createTitledBorder("Pulser"));
      jP2.add(MuDaq.this.jP.makeCheckBox("gate.enable","Gate enable",false,true));
      jP2.add(new JLabel("Count"));
      jTF = MuDaq.this.jP.makeTF("pulser.count", "80", 10, "Pulser count", "Pulser count", true);
      jTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11)); jP2.add(jTF);
      jP2.add(new JLabel("Delay"));
      jTF = MuDaq.this.jP.makeTF("pulser.delay","1000",10,"Pulser delay","Pulser delay",true);
      jTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11)); jP2.add(jTF);
      JButton jBF = new JButton("Pulse"); jBF.setName("pulse");
      jBF.addActionListener(buttonAL); jP2.add(jBF);
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jP2,c);

      // Delay 0 panel
      jP2 = new JPanel();
      jP2.setBorder( BorderFactory.createTitledBorder("Pulser output 0 delay"));
      jP2.add(new JLabel("Leading"));
      jP2.add(MuDaq.this.jP.makeTF("pulser.delay.0.leading","1",5,"Pulser delay 0 leading edge delay","1=25ns,[1,16385]",true));
      jP2.add(new JLabel("Trailing"));
      jP2.add(MuDaq.this.jP.makeTF("pulser.delay.0.trailing","2",5,"Pulser delay 0 trailing edhe delay","1=25ns,[1,16385]",true));
      // RELATIVE leaves this panel one cell from the end of its row, so the output 1 panel below,
      // added with REMAINDER, shares that row.
      c.gridwidth=GridBagConstraints.RELATIVE;
      jP.add(jP2,c);

      // Delay 1 panel
      jP2 = new JPanel();
      jP2.setBorder( BorderFactory.createTitledBorder("Pulser output 1 delay"));
      jP2.add(new JLabel("Leading"));
      jP2.add(MuDaq.this.jP.makeTF("pulser.delay.1.leading","1",5,"Pulser delay 1 leading edge delay","1=25ns,[1,16385]",true));
      jP2.add(new JLabel("Trailing"));
      jP2.add(MuDaq.this.jP.makeTF("pulser.delay.1.trailing","2",5,"Pulser delay 1 trailing edge delay","1=25ns,[1,16385]",true));
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jP2,c);

      // MGT panel
      JTabbedPane jTP = new JTabbedPane();
      for(MGTControl mgt : mgts) {
        GuiJPanel jPanel = mgt.makePanel(); 
        jPanel.setName("MGT."+mgt.getId());
        jTP.add(jPanel);
      }
      JPanel jPDRP = drp.makePanel();
      jPDRP.setName("DRP");
      jTP.add(jPDRP);
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(jTP, c);
      c.fill=GridBagConstraints.NONE;

      // Refresh TFC trigger number every second
      Timer timer = new Timer(1000, e->{ updatePanel(); });
      timer.setInitialDelay(1000);
      // With coalescing off, ticks that pile up while the event thread is busy are each run.
      timer.setCoalesce(false);
      timer.start();
      return jP; 
    } // makePanel

    void updatePanel() {
      // Refreshes the status bits from the device before the field is read.
      status.cache();
      // The field text is hexadecimal and is shown as decimal, e.g. "1f" becomes 31.
      int triggerNumber=Integer.parseInt(status.getCsrBits().get("tfc.trigger"),16);
      triggerNumberTF.setText(String.format("%d", triggerNumber));
    }

    public void set() {
      try {
        // The selected item is used as a regular expression, so one value can go to many
        // registers.
        String nameRegex=(String)regNameCB.getSelectedItem();
        cfg.getCsrBits().streamRegisterDescriptors()
          .filter(
            i->{ return i.getName().matches(nameRegex); }
          )
          .forEach( 
            i->{
              // A failed register is skipped, so the remaining matches are still written.
              try{cfg.put(i.getName(),regValueTF.getText());} catch(RegisterIoException e) {} 
            }
          );
      }
      catch(Exception e) { throw new RuntimeException("MuDaq.set(): "+e); }
    }

    // Action listener
    private ActionListener buttonAL = new ActionListener() {
        // Names come from setName when the buttons were made; a name matching no branch does
        // nothing, and any failure is rethrown unchecked.
        public void actionPerformed(ActionEvent e) {
          JButton jB = (JButton) e.getSource();
          String name = jB.getName();
          try {
            if (name.equals("disable")) {
              cfg.put("ttc.enable",false);
            }
            else if (name.equals("enable")) {
              cfg.put("ttc.enable",true);
            }
            else if (name.equals("init")) {
              MuDaq.this.setStateFromPreferences();
              // Writes the whole cfg block from register 0, as configure() does, but without the
              // reset that follows there.
              MuDaq.this.io.put(cfg.getBaseAddress(),0,cfg.getCsrBits().toByteArray(4));
            }
            else if (name.equals("shutdown")) {
              MuDaq.this.setStateShutdown();
              MuDaq.this.io.put(cfg.getBaseAddress(),0,cfg.getCsrBits().toByteArray(4));
            }
            else if (name.equals("pulse")) {
              // Each pulser setting is written from prefs with the same defaults as
              // setStateFromPreferences before the start bit is pulsed.
              cfg.put("pulser.count", prefs, "80");
              cfg.put("pulser.delay",  prefs, "1000");
              cfg.put("pulser.delay.0.leading",prefs,"1");
              cfg.put("pulser.delay.1.leading",prefs,"1");
              cfg.put("pulser.delay.0.trailing",prefs,"2");
              cfg.put("pulser.delay.1.trailing",prefs,"2");
              cfg.put("gate.enable",prefs,false);
              // pulser-go is written true, then cleared in the cached bits, as toggle() does.
              cfg.put("pulser-go",true);
              cfg.getCsrBits().set("pulser-go",false);
            } 
          }
          catch(Exception ex) { throw new RuntimeException("MuDaq.buttonAL: "+ex); }
        } // actionPerformed
      };  // End button listener
  } // End control panel

  public class StatusPanel {
    JPanel jP;
    
    public JPanel makePanel() {
      // Set up the status table
      jP = new JPanel();
      jP.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.VERTICAL; c.anchor=GridBagConstraints.CENTER;
      c.insets = new Insets(2,2,2,2);
      c.weightx=1.0; c.weighty=1.0; c.fill=GridBagConstraints.BOTH;
      c.gridwidth=GridBagConstraints.REMAINDER;
      jP.add(RegisterIoTable.makePanel(tableList),c);
      // Action for decoding of status table: Load and decode status registers
      tableList.get(0).addDecodeAction(e->{
          try { status.cache(); status.getCsrBits().decode(); }
          catch (RegisterIoException ex) {
            System.err.println("MuDaq: "+ex);
          }
        });
      tableList.get(1).addDecodeAction(e->{
          // Table 1 decodes cfg's cached bits without reading the device.
          cfg.getCsrBits().decode();
        });
      return jP;
    }
  } // StatusPanel

  /**
   * Prepare DAQ: hold TDCs in reset, disable then enable DAQ, set run tag,
   * release TDC reset, send BX and event ID resets, select trigger source.
   */
  public void prepareDAQ(int runNumber) {
    // Refused while a task is running, so runNumber and the tag cannot change under an open file.
    if(daqActive)  {
      System.err.println("MuDaq.prepareDaq(): DAQ already active. Refusing to prepare new run.");
      return;
    }
    this.runNumber=runNumber;
    try {
      // TDC digital reset stays held from here until the tag is set below.
      for(PdmdbMaster block : pdmdbs) block.picotdc.put("digital-reset","1");
      cfg.put("exttrg.enable","0");
      cfg.put("tfctog-enable","f");
      cfg.put("tfc-d","0");
      cfg.put("daq.enable", false);
      cfg.put("daq.enable", true);
      cfg.put("daq.tag",0);
      // The run tag keeps the low 16 bits: run 70000 becomes 70000 & 0xffff = 4464.
      cfg.put("daq.tag.run",runNumber&0xffff);
      for(PdmdbMaster block : pdmdbs) block.picotdc.put("digital-reset","0");
      toggle("tfc-bxreset");
      toggle("tfc-eidreset");
      // Uses the same preference key as the External trigger check box, and external trigger is
      // only turned on once every reset is done.
      if (prefs.getBoolean("daq.trigger.external",false))  {
        cfg.put("exttrg.enable","1");
      } else {
        cfg.put("exttrg.enable","0");
      }
    }
    catch (Exception ex) {
      throw new RuntimeException("MuDaq.prepareDAQ|"+ex);
    }
  }

  /**
   * Leaves daqActive unchanged; ending the reader task is stopDaqTask's job.
   */
  public void endDAQ() {
    cfg.put("daq.enable",false);
    cfg.put("tfctog-enable","0");
    cfg.put("exttrg.enable","0");
  }

  public void startDaqTask(String[] parameterList) {
    if(daqActive)  {
      System.err.println("MuDaq.startDaqTask(): DAQ already active. Refusing to start new task.");
      return;
    }
    System.err.println(getId()+": MuDaq.startDaqTask(): Starting DAQ.");
    // Construct task, arrange to start it. The flag is set here, so a second start is refused and
    // a stop that comes before the task runs is seen.
    daqActive = true;
    // The format gets the id, then the run number; with no parameter, id "mudaq0" and run 12 give
    // mudaq0-run.12.dat.
    if (parameterList.length>0) (new DaqTask(parameterList[0])).execute();
    else (new DaqTask("%s-run.%d.dat")).execute();
  }

  public void stopDaqTask(String[] parameterList) {
    // Send halt to DAQ task
    System.err.println(getId()+": MuDaq.stopDaqTask(): Stopping DAQ");
    // The task sees this only between drain passes, so it can keep writing until the current pass
    // ends plus its 100 ms pause.
    daqActive=false;
    // Wait for DAQ task to finalise
    try { Thread.sleep(2000); } catch(InterruptedException e) {};
  }

  /**
   * Read DAQ buffer and output to a file.
   */
  public void dumpDaqBuffers(String name) {
    try {
      // The file name is the given prefix, a dash, text formatted from the current local time, and
      // .dat.
      String nameDate=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
      FileOutputStream fos = new FileOutputStream(name+"-"+nameDate+".dat");
      byte[] dataBuffer=new byte[daqBufferLength];
      // One read of daqBufferLength bytes from the mux; errors are only printed.
      depp.get(mux.getBaseAddress(), dataBuffer);
      fos.write(dataBuffer,0,dataBuffer.length);
      fos.close();
    } catch(Exception e) {
      System.err.println("MuDaq.dumpDaqBuffers(): "+e);
    }
  }

  //
  // Swing Task
  //
  class DaqTask extends SwingWorker<Boolean,String> {
    /*
     * Main task. Executed in background thread.
     * Reads RawBuffers of 4098 bytes from the DaqMux and writes them to file
     * until an empty buffer, marked by 0xef in byte 5, is returned.
     */
    String fileNameFormat;
    public DaqTask(String fileNameFormat) {
      this.fileNameFormat=fileNameFormat;
    }
    @Override
      protected Boolean doInBackground() {
      // Open file to contain DAQ data
      try {
        FileOutputStream fos=null;
        if(fileNameFormat!=null) {
          String fileName=String.format(fileNameFormat,getId(),runNumber);
          System.out.println("MuDaq.DaqTask.doInBackground(): Writing to " + fileName);
          fos = new FileOutputStream(fileName);
        }
        // Each pass allocates a fresh buffer of daqBufferLength+2, 4098 bytes.
        while(daqActive) {
          byte[] dataBuffer=new byte[daqBufferLength+2];
          // Readout all the DAQ buffers
          do {
            depp.get(mux.baseAddress, dataBuffer);
            // The marker buffer itself is never written, only the buffers before it.
            if (fileNameFormat!=null && dataBuffer[5]!=(byte)0xef) {
              fos.write(dataBuffer,0,dataBuffer.length);
            }
          } while(dataBuffer[5]!=(byte)0xef);
          // Between drains the thread pauses 100 ms, then checks daqActive again.
          try { Thread.sleep(100); } catch(InterruptedException e) {};
        }
        if(fileNameFormat!=null) fos.close();
      }
      catch(Exception e) { System.err.println("MuDaq.DaqTask.doInBackground(): "+e); }
      return true;
    } // doInBackground

    @Override
      protected void done() {
      Boolean status;
      try {
        // Completion is printed only for a true result; an exception from get() is ignored.
        status = get();
        if (status) {
          System.err.println(getId()+": Daq complete");
        }
      }
      catch(Exception e) { }
    };

    @Override 
      protected void process(List<String> chunks) {
      // Append each String from the published chunks
      for(String s : chunks) System.err.println(s);
    } // process
  } // DaqTask
} // MuDaq
