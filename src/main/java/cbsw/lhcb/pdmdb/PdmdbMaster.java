/*
 * Binds a JAXB-mapped XML description of one board to its hardware helpers, builds a Swing control
 * panel over them, and exposes configuration and test commands. Unmarshalling fills the sca, db,
 * gbt, gbtI2c, ec, dtm, feb and picotdc fields. init(RegisterIo) must then run before the panel
 * buttons or commands are used. It stores the shared RegisterIo, links the SC to gbt, and hands
 * the SC, or io and gbt, to each child. It also publishes the instance in the static pdmdbMaster,
 * which testSpiSlaveLines reads. Most FastIC commands pick their targets by matching a regex
 * against each entry's id.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterIo;
import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XmlAccessType.NONE binds only annotated fields, so io, the frames and the Swing widgets never
 * appear in the XML.
 */
@XmlRootElement ( name = "pdmdb" )
@XmlAccessorType( XmlAccessType.NONE )
public class PdmdbMaster {

  // Also used as the bracketed prefix of every log line this class prints.
  @XmlAttribute( name = "id" )
  String id;

  public String getId() {
    return id;
  }

  // Set by init rather than the XML; passed on to both GBT objects, every FastIC and the picoTDC.
  RegisterIo io;
  // The adapter decides the concrete class; makePanel and init test for ScaDepp and LpGbtSc, while
  // DTM init, the SPI test and testSpiSlaveLines cast straight to ScaDepp.
  @XmlElement( name = "sca" )
  @XmlJavaTypeAdapter(ScAdapter.class)
  Sc sca;
  @XmlElement( name = "db" )
  PdmdbControl pdmdb;
  // gbtI2c gets the "GBT I2C" frame and gbt the "GBT IC" frame; only gbt is used for FE reset,
  // GPIO linking and FastIC/picoTDC init.
  @XmlElement( name = "gbtI2c" )
  @XmlJavaTypeAdapter ( GbtxAdapter.class )
  GbtGrandParent gbtI2c;
  @XmlElement( name = "gbt" )
  @XmlJavaTypeAdapter ( GbtxAdapter.class )
  GbtGrandParent gbt;

  @XmlElement( name = "ec" )
  public List<EcControl> ecList;
  @XmlElement( name = "dtm" )
  public List<DtmControl> dtmList;

  // Wrapped as <feb><i2c .../></feb>; listThresholdAction indexes this list by position, so the
  // XML order matters there.
  @XmlElementWrapper ( name = "feb" )
  @XmlElement ( name = "i2c" )
  @XmlJavaTypeAdapter ( I2CAdapter.class )
  ArrayList<I2C> febI2cs;

  public GbtGrandParent getGbt() {
    return gbt;
  }

  @XmlElement ( name = "picotdc" )
  @XmlJavaTypeAdapter ( I2CAdapter.class )
  PicoTDC picotdc;

  // Holds whichever instance ran init last; the static testSpiSlaveLines reaches the SC only
  // through it.
  public static PdmdbMaster pdmdbMaster;

  // Associated JFrames
  JFrame masterI2cConfigurationJF;
  JFrame masterConfigurationJF;
  JFrame masterLinkJF;

  JTextField claroTF;

  // SPI test
  JButton spiTestButton;
  JCheckBox spiTestLoopCB;
  JTextField spiTestTF;
  // volatile because the checkbox writes it on the Swing thread while SpiTestTask reads it on a
  // worker thread; if it is false when the test starts, doInBackground skips its loop and reports
  // true at once.
  public static volatile boolean loop=false;


  // Order matters: each GBT gets its preferences root before makePanel and init, and sca.init runs
  // before the SC is linked to gbt and passed to pdmdb and the DTM/EC children. Null ec, dtm, feb
  // or picotdc entries are skipped.
  public void init( RegisterIo io ) {
    pdmdbMaster=this;
    this.io = io;

    // I2C master configuration
    gbtI2c.setPreferencesRoot( Preferences.userNodeForPackage( JPDMDBDepp.class ).node( "JPDMDBDepp" ) );
    masterI2cConfigurationJF = GuiJPanel.makeFrame( gbtI2c.makePanel(), "GBT I2C" );
    masterI2cConfigurationJF.pack();
    gbtI2c.init( io );

    // Global master configuration frame
    gbt.setPreferencesRoot( Preferences.userNodeForPackage( JPDMDBDepp.class ).node( "JPDMDBDepp" ) );
    masterConfigurationJF = GuiJPanel.makeFrame( gbt.makePanel(), "GBT IC" );
    masterConfigurationJF.pack();
    gbt.init( io );

    // Initialise SCA
    sca.init( io );
 // for lpgbt we need the gbt object here for GPIO pins
    if (sca instanceof LpGbtSc) ((LpGbtSc) sca).setGbt( gbt);
    pdmdb.init( sca );
    if( dtmList != null )
      for( DtmControl dtmControl : dtmList.toArray( new DtmControl[0] ) )
        dtmControl.init( (ScaDepp)sca );
    if( ecList != null )
      for( EcControl ecControl : ecList.toArray( new EcControl[0] ) )
        ecControl.init( sca );

    // FastICs and the picoTDC are wired to gbt, not gbtI2c.
    if( febI2cs != null )
      febI2cs.forEach( f -> f.init( io, gbt ) );
    if (picotdc!= null) {
      picotdc.init(io, gbt);
    }
  }

  // Rows are closed by gridwidth REMAINDER, and RELATIVE makes a cell second to last. So row one
  // holds the two GBT buttons, "Reset FE" sits alone, and the CLARO row ends with the file name
  // field.
  public GuiJPanel makePanel() {
    GuiJPanel sp = new GuiJPanel( Preferences.userNodeForPackage( PdmdbMaster.class ).node( "SCA" ), "" );
    sp.setLayout( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets( 1, 1, 1, 1 );
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    // GBT buttons
    JButton bt = new JButton( "GBT...");
    bt.addActionListener( e -> masterConfigurationJF.setVisible( true ) );
    c.gridwidth = 1;
    sp.add( bt, c );
    bt = new JButton( "GBT (I2C)...");
    bt.addActionListener( e -> masterI2cConfigurationJF.setVisible( true ) );
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( bt, c );

    // FE reset
    bt = new JButton( "Reset FE" );
    bt.addActionListener( e -> resetFE() );
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( bt, c );

    // SCA panel (if any)
    if(sca instanceof ScaDepp)
    {
      c.gridwidth = GridBagConstraints.REMAINDER;
      sp.add( ((ScaDepp)sca).makePanel(), c );
    }

    // CLARO buttons
    bt = new JButton( "Import" );
    bt.addActionListener( e -> importClaroSettings() );
    c.gridwidth = 1;
    sp.add( bt, c );
    bt = new JButton( "Save CLARO file" );
    bt.addActionListener( e -> saveClaroConfigurationFile() );
    c.gridwidth = 1;
    sp.add( bt, c );
    bt = new JButton( "Choose CLARO file" );
    bt.addActionListener( e -> chooseConfigurationFile() );
    c.gridwidth = GridBagConstraints.RELATIVE;
    sp.add( bt, c );
    // Shows the stored CLARO file path, defaulting to "claro.spi"; chooseConfigurationFile and
    // loadClaroConfiguration use the same preference key.
    claroTF = new JTextField( Preferences.userNodeForPackage( ClaroControl.class ).node( "SCA" ).get( "claro.filename", "claro.spi" ) );
    claroTF.setEditable( false );
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( claroTF, c );

    // CLARO SPI test
    spiTestButton = new JButton( "CLARO SPI test" );
    // The button stays yellow while the task runs; done() turns it green or orange.
    spiTestButton.addActionListener( e -> {
      ((JButton)e.getSource()).setBackground( Color.yellow );
      new SpiTestTask().execute();
    } );
    c.gridwidth = 1;
    sp.add( spiTestButton, c );
    spiTestLoopCB = new JCheckBox( "Loop", false );
    // Unticking stops a running test only once the current pass over all ECs finishes, since the
    // loop condition is checked once per pass.
    spiTestLoopCB.addActionListener( e -> loop = spiTestLoopCB.isSelected() );
    c.gridwidth = 1;
    sp.add( spiTestLoopCB, c );
    c.gridwidth = GridBagConstraints.RELATIVE;
    sp.add( new JLabel( "Status", SwingConstants.RIGHT ), c );
    spiTestTF = new JTextField( 10 );
    spiTestTF.setEditable( false );
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( spiTestTF, c );

    // Pdmdb
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( pdmdb.makePanel(), c );

    // EC(s)
    if( ecList != null ) {
      JTabbedPane ecPane = new JTabbedPane();
      for( EcControl ecControl : ecList.toArray( new EcControl[0] ) ) {
        ecPane.add( ecControl.makePanel() );
      }
      c.gridwidth = GridBagConstraints.REMAINDER;
      sp.add( ecPane, c );
    }

    // DTM(s)
    if( dtmList != null ) {
      JTabbedPane dtmPane = new JTabbedPane();
      for( DtmControl dtmControl : dtmList.toArray( new DtmControl[0] ) ) {
        dtmPane.add( dtmControl.makePanel() );
      }
      c.gridwidth = GridBagConstraints.REMAINDER;
      sp.add( dtmPane, c );
    }

    // FE(s)
    JTabbedPane fePane = new JTabbedPane();
    if( febI2cs != null ) {
      fePane.setBorder( BorderFactory.createTitledBorder( "I2C" ) );
      // matches needs the whole id to match, so only "fastic.0" to "fastic.7" get tabs; "fastic.8"
      // or "fastic.10" would still be configured but not shown.
      febI2cs.stream().filter( f -> f.getId().matches( "fastic\\.[0-7]" ) )
             .forEach( f -> {
               JPanel jp = f.makePanel();
               jp.setName( "I2C." + f.getId() );
               fePane.add( jp );
             } );
    }

    if( picotdc != null ) {
      JPanel jp = picotdc.makePanel();
      jp.setName( "I2C." + picotdc.getId() );
      fePane.add( jp );
    }
    c.gridwidth = GridBagConstraints.REMAINDER;
    sp.add( fePane, c );
    return sp;
  }

  // Each of the two pio direction settings goes to 1 and back to 0, in the order shown, through
  // gbt.
  public void resetFE() {
    System.err.println( "[" + id + "] PDMDBMaster.resetFE(): Resetting FE(s)" );
    // Toggle FE reset pios
    gbt.put( "pio.10.dir","1" );
    gbt.put( "pio.5.dir","1" );
    gbt.put( "pio.10.dir","0" );
    gbt.put( "pio.5.dir","0" );
  }

  // parameters[0] is the link mode and must exist; parameters[1], if given, is a configuration
  // file read before configure. Except in "i2c" mode, a 500 ms pause comes before verify.
  // Interrupts during either sleep are ignored.
  public void configureGbts( String[] parameters ) {
    System.err.println( "[" + id + "] PDMDBMaster.configureGbts(): Configuring GBT(s)" );
    // Load configuration
    if( parameters.length > 1 )
      gbt.readConfigurationFile( parameters[1] );
    gbt.configure();
    if( !parameters[0].equals("i2c") )
      try {
        Thread.sleep( 500 );
      } catch( InterruptedException e ) {
      }
    // Verify ROM via GBT IC
    gbt.verify();
    String rom = gbt.get( "rom" );
    // Only "a6" or "a5" count as a good read-back; any other value just logs a warning, and the
    // method still waits and returns normally.
    if( !(rom.equals( "a6" ) || rom.equals( "a5" )) )
      System.err.println( "[" + id + "] PdmdbMaster.configureGbts(): Incorrect ROM value read. Link probably not ready." );
    try {
      Thread.sleep( 500 );
    } catch( InterruptedException ex ) {
    }
  }

  // parameters[0] is the picoTDC configuration file; picotdc must be present in the XML.
  public void configurePicoTDC(String[] parameters) {
    System.err.println( "[" + id + "] PDMDBMaster.configurePicoTDC(): Configuring picoTDC" );
    // Load configuration
    picotdc.readConfigurationFile( parameters[0]);
    picotdc.configure();
  }

  // parameters[0] is an id regex, parameters[1] a mode, and optional parameters[2] a register
  // file. For example, {"fastic\\.[0-3]","feb","x.regs"} sets defaults on fastic.0–3, applies
  // x.regs, then loads those four. "reset" pulses the FE reset instead of setting defaults, and
  // "subaddr" enables subaddressing; both still reach the final load.
  public void configureFastICs( String[] parameters ) {
    System.err.println( "[" + id + "] PDMDBMaster.configureFastICs(): Configuring FastICs" );
    // Set defaults
    switch( parameters[1] ) {
    case "reset" :
      resetFE();
      break;
    case "subaddr":
      febI2cs.stream().filter( f -> f.getId().matches( parameters[0] ) )
              .forEach( f -> {
                System.err.println("Initialising FastIC subaddressing");
                // TODO: this is a sledgehammer. Maybe something more refined with multiple read/write calls?
                f.put ("i2c.subaddress.enable","1");
              });
      try {
        Thread.sleep( 100 ); // let the subaddressing update
      }
      catch (Exception except) {}
      break;
    case "feb" :
      System.err.println("Setting defaults for selected FastICs");
      febI2cs.stream().filter( f -> f.getId().matches(parameters[0]) )
              .forEach( f -> f.setDefaults() );
      break;

    default :
      febI2cs.stream().filter( f -> f.getId().matches(parameters[0]) )
              .forEach( f -> f.setDefaults() );
      break;
    }
    // Set values from file (if any)
    if( parameters.length >= 3 ) {
      try {
        System.err.println( "[" + id + "] PdmdbMaster.configureFastICs(): Configure using " + parameters[2] );
        setFastIcRegisters( new FileReader( parameters[2] ) );
      } catch( FileNotFoundException e ) {
        System.err.println( "[" + id + "] PDMDBMaster.configureFastICs(): " + parameters[2] + " not found" );
      }
    }
    // Load
    switch( parameters[1] ) {
      case "feb" :
        System.err.println("[" + id + "] PDMDBMaster.configureFastICs(): Configuring " +
          "selected FastICs");
        febI2cs.stream().filter( f -> f.getId().matches(parameters[0]) )
                .forEach( f -> f.load() );
        break;
      default :
        febI2cs.stream().filter( f -> f.getId().matches(parameters[0]) )
                .forEach( f -> f.load() );
        break;
    }
  }

  // Each line is split on whitespace into an id regex, a register regex and a value. For example,
  // "fastic\\..* comp\\.time.* 0" sets the matching bits to 0 on every FastIC. A line with fewer
  // than three fields throws out of the loop. Read errors are swallowed, and closing the
  // BufferedReader closes fr too.
  public void setFastIcRegisters( FileReader fr ) {
    try( BufferedReader br = new BufferedReader( fr ) ) {
      String line;
      while( (line = br.readLine()) != null ) {
        String[] kv = line.split( "\\s+" );
        febI2cs.stream().filter( f -> f.getId().matches( kv[0] ) )
               .forEach( f -> f.getCsr().getCsrBits().setRegex( kv[1], kv[2] ) );
      }
    } catch( IOException e ) {
    }
  }

  // Action for threshold scans. Scans threshold for baseline current setting for current FastIC and channel
  ScanAction listThresholdAction = (i) -> {
    // The FastIC index and channel come from Actions statics at each call, so the scan must set
    // them first; the step value is written in hex, e.g. 20 becomes "14".
    int currentIc = Actions.currentI2c;
    int currentChannel = Actions.currentChannel;
    febI2cs.get( currentIc ).getCsr().putRegex( "comp\\.time\\.ithcal\\.ch\\." + currentChannel,
                                                    String.format( "%x", i ) );
  };

  // Reapplies thresholdScan.regs to every FastIC first, so each step starts from that baseline.
  // Then, for ids matching i2c, it calls load and writes i in hex to registers matching the chan
  // regex.
  void thresholdAction( String i2c, String chan, int i ) {
    // TODO: probably can be less destructive here. Maybe try putRegex("comp\\.time\\.ithcal.*","0") first?
    try {
      setFastIcRegisters( new FileReader( "thresholdScan.regs" ) );
    } catch( FileNotFoundException e ) {
      System.err.println( "[" + id + "] PdmdbMaster.thresholdAction(): thresholdScan.regs not found" );
    }
    febI2cs.stream().filter( f -> f.getId().matches( i2c ) )
           .forEach( f -> {
      f.getCsr().load();
      f.getCsr().putRegex( chan,
                           String.format( "%x", i ) );
    } );
  }

  // Unlike thresholdAction, this touches every FastIC. After the baseline is applied, the current
  // channel gets i in hex, and a second pass writes 0 to channels matching the negated class. For
  // example, channel 3 gives "ch\\.[^3]". A two-digit channel such as 12 yields [^12], which
  // excludes each of those digits, not the number.
  void singleChannelThresholdAction( int i ) {
    try {
      setFastIcRegisters( new FileReader( "thresholdScan.regs" ) );
    } catch( FileNotFoundException e ) {
      System.err.println( "[" + id + "] PdmdbMaster.singleChannelThresholdAction(): thresholdScan.regs not found" );
    }
    // replace only the single channel in this case
    // TODO: figure out a way to avoid even this?
    febI2cs.stream().forEach( f -> {
      f.getCsr().load();
      f.getCsr().putRegex( "comp\\.time\\.ithcal\\.ch\\." + Actions.currentChannel,
                           String.format( "%x", i ) );
    } );
    // Zero the other channels
    febI2cs.stream().forEach( f -> {
      f.getCsr().load();
      f.getCsr().putRegex( "comp\\.time\\.ithcal\\.ch\\.[^" + Actions.currentChannel + "]", "0" );
    } );
  }


  // Cancelling leaves everything unchanged. Otherwise the folder and absolute path are stored, the
  // field is refreshed, and the file is pushed to every CLARO.
  public void chooseConfigurationFile() {
    Preferences claroPrefs = Preferences.userNodeForPackage( ClaroControl.class ).node( "SCA" );
    File configurationFile = Cbsw.chooseFile( claroPrefs.get( "claro.dir", "." ),
                                              new FileNameExtensionFilter( "CLARO configuration (SPI)", "spi" ) );
    if (configurationFile == null)
      return;
    claroPrefs.put( "claro.dir", configurationFile.getParent() );
    claroPrefs.put( "claro.filename", configurationFile.getAbsolutePath() );
    claroTF.setText( claroPrefs.get( "claro.filename", "claro.spi" ) );
    loadClaroConfiguration();
  }

  // Every Claro of every EC receives the same File; ecList is iterated without a null check.
  public void loadClaroConfiguration() {
    Preferences claroPrefs = Preferences.userNodeForPackage( ClaroControl.class ).node( "SCA" );
    File configurationFile = new File( claroPrefs.get( "claro.filename", "claro.spi" ) );
    for( EcControl ecControl : ecList )
      for( Claro claro : ecControl.claro.claros ) {
        claro.set( configurationFile );
      }
  }

  // Writes each Claro's bytes back to back, in ecList order and then in each EC's claros order,
  // into a single file.
  public void saveClaroConfigurationFile() {
    File configurationFile = Cbsw.chooseFile( Preferences.userNodeForPackage( ClaroControl.class ).node( "SCA" ).get( "claro.dir", "." ),
                                              new FileNameExtensionFilter( "CLARO configuration (SPI)", "spi" ) );
    if (configurationFile == null)
      return;
    try( FileOutputStream fos = new FileOutputStream( configurationFile ) ) {
      for( EcControl ecControl : ecList )
        for( Claro claro : ecControl.claro.claros ) {
          fos.write( claro.toByteArray() );}
    } catch( IOException e ) {
      System.err.println( "PdmdbMaster.saveClaroConfigurationFile(): " + e );
    }
  }

  // Handles lines such as "ec.0.feb.1.claro.2.gain 5": e=0, f=1, c=2 selects claro index
  // nClaros*1+2 of EC 0, and "gain" is set to "5". The strip pattern allows one character per
  // index, so multi-digit indices are not removed. Other lines are ignored.
  public void importClaroSettings() {
    File configurationFile = Cbsw.chooseFile( Preferences.userNodeForPackage( ClaroControl.class ).node( "SCA" ).get( "claro.dir", "." ),
            new FileNameExtensionFilter( "CLARO settings (cxt)", "cxt" ) );
    if (configurationFile == null)
      return;
    try( BufferedReader file = new BufferedReader( new FileReader( configurationFile ) ) ) {
      String str;
      while( (str = file.readLine()) != null ) {
        String[] tokens = str.split("\\.");
        // Find "ec.0.feb.0.claro.0.xxx" style lines
        if (tokens[0].equals("ec") &&
            tokens[2].equals("feb") &&
            tokens[4].equals("claro")) {
          int e = Integer.valueOf( tokens[1] );
          int f = Integer.valueOf( tokens[3] );
          int c = Integer.valueOf( tokens[5] );
          Claro claro = ecList.get(e).getClaroControl().getClaros().get(ClaroControl.nClaros*f+c);
          tokens = str.replaceFirst( "ec\\..\\.feb\\..\\.claro\\..\\.","").split(" ");
          claro.set( tokens[0], tokens[1] );
          System.out.println( String.format( "[%d,%d,%d] %s = %s", e, f, c, tokens[0], tokens[1] ) );
        }
      }
    } catch( IOException e) {
      System.err.println( "PdmdbMaster.importClaroSettings(): " + e );
    }
  }

  // Each pass draws one random byte and, for every EC with testEnable set, writes it to all its
  // Claros over SPI and verifies it, retrying once. The result is false if any retry also fails.
  // loops counts EC trials, not passes.
  class SpiTestTask extends SwingWorker<Boolean,String> {
    @Override
    protected Boolean doInBackground() {
      int loops=0;
      int errors=0;
      boolean allOK=true;
      while( loop ) {
        // Make a random value
        int claroTestValue = (int) (255 & Math.round( 256 * Math.random() ));
        for( EcControl ecControl : ecList ) {
          if( !ecControl.claro.testEnable )
            continue;
          ArrayList<Claro> claros = ecControl.claro.claros;
          claros.forEach( c -> c.setRandom( claroTestValue ) );
          ((ScaDepp)sca).allocateTxRxBuffers( 10 * claros.size() );
          claros.forEach( c -> c.prepareSpi( true ) );
          ((ScaDepp)sca).putBytes( 0,true );
          if( !ClaroControl.verify( ((ScaDepp)sca),claros ) ) {
            errors++;
            System.err.println( "[" + id + "] PdmdbMaster.doInBackground(): verification failed for trial " + loops + " retrying..." );
            if( !ClaroControl.verify( (ScaDepp)sca, claros ) ) {
              allOK=false;
              System.err.println( "[" + id + "] PdmdbMaster.doInBackground(): retry failed" );
            } else
              System.err.println( "[" + id + "] PdmdbMaster.doInBackground(): retry OK" );
          }
          // Status is published at trials 0, 10, 20 and so on, before loops is incremented.
          if( loops % 10==0 )
            publish( String.format( "[" + id + "] Trials: %d Errors: %d",loops,errors ) );
          loops++;
        }
      }
      return allOK;
    }

    @Override
    protected void done() {
      try {
        if( get() )
          spiTestButton.setBackground( Color.green );
        else
          spiTestButton.setBackground( Color.orange );
      } catch( Exception e ) {
        // TODO: determine what happened and report
      }
    }

    @Override
    protected void process( List<String> chunks ) {
      // Messages overwrite one another, so only the newest in each batch stays visible.
      for( String message : chunks ) {
        spiTestTF.setText( message );
      }
    }
  }

  // Sets the pattern flag to 1 on each DTM. Any failure, including a null dtmList, is rethrown
  // unchecked with the method name prefixed.
  public void prepareBER(){
    try{
      for( DtmControl dtmControl : dtmList )
      dtmControl.set( "sw.pattern.enable", "1" );
    }
    catch (Exception e)  { throw new RuntimeException("PdmdbMaster.prepareBER|" + e ); }
  }

  // Mirrors prepareBER, writing 0 instead of 1.
  public void endBER(){
    try{
      for( DtmControl dtmControl : dtmList )
        dtmControl.set( "sw.pattern.enable", "0" );
    }
    catch (Exception e)  { throw new RuntimeException("PdmdbMaster.endBER|" + e ); }
  }

  // For each of the eight slave-select bits (1, 2, 4 … 128), writes SPI_W_SS through the SC and
  // sends it, runs the tester command, and advances rxSeq. It returns
  // "OK|PdmdbMaster.testSpiSlaveLines" followed by eight "|"-separated values. init must already
  // have set pdmdbMaster.
  public static String testSpiSlaveLines( String[] s ){
    StringBuffer sb=new StringBuffer();
    for (int i = 0; i <8; i++ ) {
      ((ScaDepp) pdmdbMaster.sca).allocateTxRxBuffers( 1 );
      ((ScaDepp) pdmdbMaster.sca).infoTx( "SPI_W_SS", 1 << i );
      ((ScaDepp) pdmdbMaster.sca).putBytes( 0, true );
      PdmdbModuleTester.exec( "SPISLAVELINES" );
      PdmdbModuleTester.rxSeq++;
      // The first response is discarded; field 2 of the second, the first after its name, is recorded.
      PdmdbModuleTester.readResponse( 3000 );
      sb.append("|" + PdmdbModuleTester.readResponse( 3000 )[2]);
    }
    return  "OK|PdmdbMaster.testSpiSlaveLines"+sb.toString();
  }


}
