package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The H-type bench as JPDMDBDepp joins it: setup/mudaqh.xml unmarshalled and initialised on the
 * Adept stand-in. The lpGBT IC port (DEPP 64) keeps each IC frame at Wishbone address 0, so the
 * last one sent can be read back there. MuDaq's static state is restored afterwards.
 */
class MudaqhTest {

    static JniAdeptDepp depp;
    static MuDaq muDaq, savedMuDaq;
    static PdmdbMaster savedMaster, pdmdb;

    @BeforeAll
    static void init() throws Exception
    {
        savedMuDaq = MuDaq.muDaq;
        savedMaster = PdmdbMaster.pdmdbMaster;
        Class.forName( "cbsw.adept.JniAdeptDepp" );
        JniAdeptDepp.dmgr.enumerate();
        depp = new JniAdeptDepp( JniAdeptDepp.dmgr.getEnumeratedDevice( 0 ).split( "/" )[1] );
        depp.open();
        depp.enable();
        muDaq = (MuDaq) Cbsw.unmarshal( "http://daq.example/lhcb/muDAQ/xml/mudaqh.xml", MuDaq.class );
        MuDaq.muDaq = muDaq;
        muDaq.init( depp, Preferences.userNodeForPackage( JPDMDBDepp.class ).node( "JPDMDBDepp" ) );
        pdmdb = muDaq.pdmdbs.get( 0 );
    }

    @AfterAll
    static void restore()
    {
        MuDaq.muDaq = savedMuDaq;
        PdmdbMaster.pdmdbMaster = savedMaster;
        if( savedMuDaq != null )
            MuDaq.cfg.setIo( savedMuDaq );
    }

    /** Last IC frame: lpGBT address, R/W, length, register, first data byte. */
    static int[] lastIcFrame() throws Exception
    {
        byte[] b = new byte[7];
        depp.get( 64, 0, b );
        return new int[] { b[0] & 0xff, b[2] & 0xff, (b[4] & 0xff) | (b[5] & 0xff) << 8, b[6] & 0xff };
    }

    static List<String> tabNames( Component c, List<String> names )
    {
        if( c.getName() != null && c.getName().startsWith( "I2C." ) )
            names.add( c.getName() );
        if( c instanceof Container )
            for( Component child : ((Container) c).getComponents() )
                tabNames( child, names );
        return names;
    }

    @Test
    void framesHoldLpGbtPartsAndFrontEndTabs()
    {
        assertTrue( pdmdb.gbt instanceof LpGbtIcDepp && pdmdb.gbtI2c instanceof LpGbtDepp && pdmdb.sca instanceof LpGbtSc );
        assertNotNull( pdmdb.masterConfigurationJF );
        assertNotNull( pdmdb.masterI2cConfigurationJF );
        assertEquals( Arrays.asList( "I2C.fastic.0", "I2C.fastic.1", "I2C.fastic.2", "I2C.fastic.3", "I2C.fastic.4",
                                     "I2C.fastic.5", "I2C.fastic.6", "I2C.fastic.7", "I2C.picotdc" ),
                      tabNames( muDaq.pdmdbJF.getContentPane(), new ArrayList<>() ) );
    }

    @Test
    void lpGbtPanelSetConfigureDecodeAndFile( @TempDir Path dir ) throws Exception
    {
        LpGbtParent gbt = (LpGbtParent) pdmdb.gbt;
        // Set by regex: the four e-port enables of e-group 0 share register 0xc8
        gbt.set( "0\\.[0-3]\\.enable", "1" );
        assertArrayEquals( new int[] { 0x70 << 1, 1, 0xc8, 0xf0 }, lastIcFrame() );

        gbt.configure();
        assertEquals( "01", gbt.csr.getCsrBits().get( "dllconfigdone" ) );
        // the watchdogs are enabled again last
        assertArrayEquals( new int[] { 0x70 << 1, 1, 0xfa, 0 }, lastIcFrame() );

        // Decode and Verify read the whole map back
        gbt.readBits().decode();
        assertEquals( 494, gbt.gbtxReadBuf.length );
        assertTrue( Arrays.asList( "", "FAIL" ).contains( gbt.verify() ) );
        assertEquals( 2, gbt.get( "rom" ).length() );

        // Choose file reads the file's registers and finds the active groups, ports and clocks
        Path file = dir.resolve( "h.gbt" );
        Files.write( file, Arrays.asList( "1\\.datarate 2", "1\\.2\\.enable 1", "3\\.freq 5" ) );
        gbt.readConfigurationFile( file.toString() );
        assertEquals( Arrays.asList( "1" ), gbt.activeInEGroups );
        assertEquals( Arrays.asList( "1.2" ), gbt.activeEPorts );
        assertEquals( Arrays.asList( "3" ), gbt.activePSClocks );
    }

    @Test
    void frontEndsGoThroughTheLpGbtI2cMaster() throws Exception
    {
        I2C fastic = pdmdb.febI2cs.get( 3 );
        fastic.getCsr().putRegex( "polarity", "1" );
        // the write ends with I2C_WRITE_MULTI (0xc) in I2CM0Cmd (0x106)
        assertArrayEquals( new int[] { 0x70 << 1, 1, 0x106, 0x0c }, lastIcFrame() );

        assertEquals( 2, fastic.get( "polarity" ).length() );
        // a read ends by fetching the 16 read-back bytes from 0x174 (372)
        int[] frame = lastIcFrame();
        assertEquals( (0x70 << 1) | 1, frame[0] );
        assertEquals( 16, frame[1] );
        assertEquals( 372, frame[2] );

        pdmdb.picotdc.getCsr().putRegex( "magic", "5c" );
        assertArrayEquals( new int[] { 0x70 << 1, 1, 0x106, 0x0c }, lastIcFrame() );
    }

    @Test
    void lpGbtI2cCommandBufferAndGpioControl() throws Exception
    {
        LpGbtParent gbt = (LpGbtParent) pdmdb.gbt;
        gbt.set( "0\\.[0-3]\\.enable", "1" );
        // master 0, slave 0x20, one-byte offset 7, then two data bytes; the limit ends the offset
        ByteBuffer command = ByteBuffer.wrap( new byte[] { 0, 0x20, 7, 0x11, 0x22 } );
        command.limit( 3 );
        gbt.i2cPut( command );
        assertArrayEquals( new int[] { 0x70 << 1, 1, 0x106, 0x0c }, lastIcFrame() );

        // index:direction:value; the PIO registers' values are formatted by blanked strings, so
        // the write to the lpGBT stops there
        LpGbtSc sc = (LpGbtSc) pdmdb.sca;
        try {
            sc.gpioControl( new String[] { "3:out:0", "4:in:1" } );
        } catch( RuntimeException e ) { }
        assertTrue( sc.gpioDirection.get( 3 ) && !sc.gpioOut.get( 3 ) );
        assertTrue( !sc.gpioDirection.get( 4 ) && sc.gpioOut.get( 4 ) );
    }

    @Test
    void sequenceConfiguresFastIcsAndPicoTdc( @TempDir Path dir ) throws Exception
    {
        Path regs = dir.resolve( "fastic.regs" );
        Files.write( regs, Arrays.asList( "fastic\\.[0-3] comp\\.time\\.global-ith 2a" ) );
        Object r = Command.exec( TesterSequence.class, "configureFastICs",
                                 new String[] { "pdmdb.*", "fastic.*", "feb", regs.toString() } );
        assertEquals( "OK|TesterSequence.configureFastICs", r );
        assertEquals( "02", pdmdb.febI2cs.get( 6 ).getCsr().getCsrBits().get( "out.drv-mode.ch.5" ) );
        assertEquals( "2a", pdmdb.febI2cs.get( 2 ).getCsr().getCsrBits().get( "comp.time.global-ith" ) );
        assertEquals( "00", pdmdb.febI2cs.get( 5 ).getCsr().getCsrBits().get( "comp.time.global-ith" ) );

        // reset toggles the FE reset pins (lpGBT PIOs 5 and 10), subaddr enables sub-addressing
        assertEquals( r, Command.exec( TesterSequence.class, "configureFastICs", new String[] { "pdmdb.*", "fastic.*", "reset" } ) );
        assertEquals( "00", pdmdb.gbt.csr.getCsrBits().get( "pio.10.dir" ) );
        assertEquals( r, Command.exec( TesterSequence.class, "configureFastICs", new String[] { "pdmdb.*", "fastic\\.1", "subaddr" } ) );
        assertEquals( "01", pdmdb.febI2cs.get( 1 ).getCsr().getCsrBits().get( "i2c.subaddress.enable" ) );

        // the configuration file that testerSequence.xml names, read over the defaults
        r = Command.exec( TesterSequence.class, "configurePicoTDC", new String[] { "pdmdb.*", "picotdc.regs" } );
        assertEquals( "OK|TesterSequence.configurePicoTDC", r );
        byte[] image = pdmdb.picotdc.getCsr().getCsrBits().toByteArray();
        assertEquals( 0x77, image[0x120] & 0xff );
        assertEquals( "5c", pdmdb.picotdc.getCsr().getCsrBits().get( "magic" ) );
        assertEquals( "00", pdmdb.picotdc.getCsr().getCsrBits().get( "digital-reset" ) );

        assertEquals( "OK|Actions.dumpFastICRegs", Command.exec( Actions.class, "dumpFastICRegs", new String[] { "" } ) );
    }

    @Test
    void lpGbtScTxMainListsItsTable()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buf, true ) );
        try {
            LpGbtScTx.main( new String[0] );
        } finally {
            System.setOut( out );
        }
        List<String> lines = Arrays.asList( buf.toString().trim().split( "\\R" ) );
        assertTrue( lines.containsAll( Arrays.asList( "GPIO_W_DIRECTION", "I2C_W_CTRL", "DAC_W_0", "ADC_GO" ) ) );
        assertEquals( LpGbtScTx.descriptors.size(), lines.stream().filter( l -> LpGbtScTx.map.containsKey( l ) ).count() );
        // an I2C command is found by the part before "/", its master index + 3 is the channel
        assertSame( LpGbtScTx.map.get( "I2C_W_CTRL" ), LpGbtScTx.getDescriptor( "I2C_W_CTRL/2" ) );
        assertEquals( (byte) 5, LpGbtScTx.getI2cChannel( "I2C_W_CTRL/2" ) );
    }
}
