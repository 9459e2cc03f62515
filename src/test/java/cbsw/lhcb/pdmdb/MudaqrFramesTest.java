/*
 * Builds the MuDaq frames from mudaqr.xml on the first enumerated JniAdeptDepp device, as
 * JPDMDBDepp does, and drives them by clicking buttons chosen by text and position. It then checks
 * the CSR caches, the device values and the text fields. The device, muDaq, pdmdb and the static
 * MuDaq.muDaq and MuDaq.cfg are set up once in start and shared by all tests, so one test's
 * register writes stay visible to the next. Two tests build their own GbtxControl over a byte
 * array and their own PicoTDCI2C over ScaDeppTest.RecordingIo, so they do not use that shared
 * state.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The frames' jobs on setup/mudaqr.xml, joined as JPDMDBDepp joins them, on the device stand-in.
 * Buttons are pressed by their text in the frames MuDaq.init builds.
 */
class MudaqrFramesTest {
    static MuDaq muDaq;
    static PdmdbMaster pdmdb;
    static JniAdeptDepp depp;

    @BeforeAll
    static void start() {
        Preferences prefs = Preferences.userNodeForPackage( JPDMDBDepp.class ).node( "JPDMDBDepp" );
        JniAdeptDepp.showEnumeratedDevices();
        // The device name is the part after "/" of the first enumerated entry; an entry with no
        // "/" would throw here.
        depp = new JniAdeptDepp( JniAdeptDepp.dmgr.getEnumeratedDevice( 0 ).split( "/" )[1] );
        depp.open();
        depp.enable();
        // The XML location comes from the unmarshal.xml preference, or from the default URL, with
        // /mudaqr.xml appended.
        muDaq = (MuDaq) Cbsw.unmarshal( prefs.get( "unmarshal.xml", "http://daq.example/lhcb/muDAQ/xml" ) + "/mudaqr.xml", MuDaq.class );
        MuDaq.muDaq = muDaq;
        muDaq.init( depp, prefs );
        pdmdb = muDaq.pdmdbs.get( 0 );
    }

    /** The components of class k under c, depth first, with the given text if it is a button. */
    static <T extends Component> List<T> find( Container c, Class<T> k, String text ) {
        List<T> l = new ArrayList<>();
        for( Component x : c.getComponents() ) {
            // The cast to AbstractButton happens only when text is not null, so text must be null
            // unless k is a button class.
            if( k.isInstance( x ) && (text == null || text.equals( ((AbstractButton) x).getText() )) ) l.add( k.cast( x ) );
            // Each component is checked before its children, and that depth-first order gives the
            // index click uses; Send index 3 is the fourth Send button found.
            if( x instanceof Container ) l.addAll( find( (Container) x, k, text ) );
        }
        return l;
    }

    static void click( Container c, String text, int index ) throws Exception {
        // invokeAndWait runs the click on the event thread and returns after the handler ends, so
        // the assertions that follow see its effects.
        SwingUtilities.invokeAndWait( find( c, AbstractButton.class, text ).get( index )::doClick );
    }

    @Test
    void muDaqRegistersActionsAndMgtSend() throws Exception {
        // Registers Set then Get: the value comes back from the device, not from the cache
        MuDaq.cfg.putRegex( "daq\\.latency-compensation", "1f" );
        // Emptying the cache forces get to read the register from the device.
        MuDaq.cfg.getCsrBits().clear();
        assertEquals( "1f", MuDaq.cfg.get( "daq.latency-compensation" ) );

        // Init writes the preference state; a strobe is written as 1 and only cleared in the cache
        click( muDaq.muDaqJF, "Init", 0 );
        click( muDaq.muDaqJF, "BX reset", 0 );
        // The strobe is written to the device as 1 but shows 00 in the cache.
        assertEquals( "00", MuDaq.cfg.getCsrBits().get( "tfc-bxreset" ) );
        click( muDaq.muDaqJF, "Enable", 0 );
        // Refreshing from the device shows the 01 left there, and it shows that Init replaced the
        // 1f written earlier.
        MuDaq.cfg.cache();
        assertEquals( "01", MuDaq.cfg.get( "tfc-bxreset" ) );
        assertEquals( "01", MuDaq.cfg.get( "ttc.enable" ) );
        assertEquals( "1b", MuDaq.cfg.get( "daq.latency-compensation" ) );

        // MGT Send writes register gt.N, spanning that MGT's fields
        click( muDaq.muDaqJF, "Send", 3 );
        // The cache is cleared so the gt.3 fields are read back from what Send wrote.
        MuDaq.cfg.getCsrBits().clear();
        assertEquals( "05", MuDaq.cfg.get( "gt.3.postcursor" ) );
        assertEquals( "01", MuDaq.cfg.get( "gt.3.bitslip.enable" ) );
    }

    @Test
    void statusReadAndDecode() throws Exception {
        // Only bytes from the fifth onward appear in the Read text; decoded low byte first, 2a 01
        // 00 00 gives tfc.trigger 0000012a.
        depp.put( 17, 0, new byte[] { 0, 0, 0, 0, 0x2a, 1, 0, 0 } );
        click( muDaq.statusFrame, "Read", 0 );
        assertTrue( find( muDaq.statusFrame, JTextArea.class, null ).get( 0 ).getText().startsWith( "2a 01 00 00" ) );
        click( muDaq.statusFrame, "Decode", 0 );
        assertEquals( "0000012a", MuDaq.status.getCsrBits().get( "tfc.trigger" ) );
    }

    @Test
    void scaSetupAndClaroConfigureThenVerify() throws Exception {
        ScaDepp sca = (ScaDepp) pdmdb.sca;
        // Connect and Reset come before enableInterfaces, which must then report success.
        click( muDaq.pdmdbJF, "Connect", 0 );
        click( muDaq.pdmdbJF, "Reset", 0 );
        assertTrue( sca.enableInterfaces() );

        ClaroControl claro = pdmdb.ecList.get( 1 ).claro;
        claro.claros.forEach( c -> c.set( "ch\\.[0-7]\\.threshold", "2a" ) );
        // Index 1 selects the second EC's buttons, matching ecList.get(1).
        click( muDaq.pdmdbJF, "CLARO Configure", 1 );
        click( muDaq.pdmdbJF, "CLARO Verify", 1 );
        assertTrue( ClaroControl.verify( sca, claro.claros ) );
        // a setting that was not configured does not verify
        claro.claros.get( 0 ).set( "ch\\.0\\.threshold", "15" );
        assertFalse( ClaroControl.verify( sca, claro.claros ) );
    }

    @Test
    void dtmGbtxAndFpgaCsr() throws Exception {
        DtmControl dtm = pdmdb.dtmList.get( 2 );
        // Index 2 is the third DTM's button, matching dtmList.get(2); the directions of GPIOs 20
        // and 21 must then be set.
        click( muDaq.pdmdbJF, "Hold all reset", 2 );
        assertTrue( dtm.sca.gpioDirection.get( 20 ) && dtm.sca.gpioDirection.get( 21 ) );

        GbtxControl gbtx = dtm.gbtxList.get( 1 );
        gbtx.set( "[minimal]", "0" );
        gbtx.configure();
        // Only the form of the reply is checked, not whether it passed.
        assertTrue( gbtx.verify().matches( "(OK|FAIL)\\|.*" ) );

        dtm.set( "sw\\.pattern\\.enable", "1" );
        // cache is only checked not to throw.
        dtm.fpgaCsr.cache();
    }

    @Test
    void gbtFileNameShownFromWhereItIsKept() {
        // makePanel reads this preference into cfgTF, so it must be put before the panel is made.
        Preferences.userNodeForPackage( GbtGrandParent.class ).node( "GBT" ).put( "master.ic.file-name", "/data/tcm.gbt" );
        pdmdb.gbt.makePanel();
        assertEquals( "/data/tcm.gbt", pdmdb.gbt.cfgTF.getText() );
    }

    @Test
    void sensorsAndFrontEndPanels() throws Exception {
        click( muDaq.pdmdbJF, "Read Power Sensors", 0 );
        assertEquals( "V1.5: 0", pdmdb.pdmdb.pwrTFList.get( 1 ).getText() );
        click( muDaq.pdmdbJF, "Read SEU Sensors", 0 );
        // an EC described without pt1000 or seu elements has nothing to read
        EcControl bare = new EcControl();
        // Both actions must return without error when there is nothing to read.
        bare.actionPerformed( new ActionEvent( this, 0, "adc" ) );
        bare.actionPerformed( new ActionEvent( this, 0, "seu" ) );

        I2C fastic = pdmdb.febI2cs.get( 3 );
        fastic.getCsr().putRegex( "comp\\.time\\.global-ith", "5" );
        click( muDaq.pdmdbJF, "Read", 3 );
        pdmdb.picotdc.configure();
        assertEquals( "5c", pdmdb.picotdc.getCsr().getCsrBits().get( "magic" ) );
    }

    @Test
    void gbtxVerifyComparesTheBytesConfigureWrites() {
        byte[] device = new byte[436];
        // Overriding put and get makes the 436-byte array act as the chip, so verify reads back
        // exactly what load wrote.
        GbtxControl gbtx = new GbtxControl() {
            public void put( int addr, byte[] data ) { System.arraycopy( data, 0, device, addr, data.length ); }
            public void get( int addr, byte[] data ) { System.arraycopy( device, addr, data, 0, data.length ); }
        };
        gbtx.makePanel();
        byte[] image = new byte[436];
        Arrays.fill( image, (byte) 0x5a );
        // Every byte of the image is 0x5a, so any byte load writes wrongly or skips would differ
        // on readback.
        gbtx.csr.getCsrBits().set( image );
        gbtx.load();
        assertTrue( gbtx.verify().startsWith( "OK|" ) );
    }

    @Test
    void picoTdcI2cReadSendsItsFrames() {
        ScaDeppTest.RecordingIo io = new ScaDeppTest.RecordingIo();
        // 0xc0 in the frames is the address 0x60 shifted left by one. Two-byte fields go low byte
        // first, so 0xc000 appears as 0, 0xc0 and 0x4003 as 3, 0x40.
        PicoTDCI2C tdc = new PicoTDCI2C( "tdc", 0, 0x60, 80 );
        tdc.init( io, null );
        byte[] data = new byte[2];
        tdc.get( 5, data );
        // register select: length 1, address, register, 0xc000; read request: 0x4000 + 3, address | 1
        assertArrayEquals( new byte[] { 1, 0, (byte) 0xc0, 5, 0, (byte) 0xc0 }, io.frames.get( 0 ) );
        assertArrayEquals( new byte[] { 3, 0x40, (byte) 0xc1 }, io.frames.get( 1 ) );
    }
}
