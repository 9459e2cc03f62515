package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.RegisterIo;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in the copy of setup/, where Sca and ScaRx load SCATXCommands.xml and SCARXCommands.xml. */
class ScaDeppTest {

    /** Answers every read with byte i = i, so slot k's byte j reads k * 16 + j. */
    static class CountingIo implements RegisterIo {
        public void close() { }
        public void put( int address, int aai, byte[] buffer ) { }
        public void put( int address, ByteBuffer buf ) { }
        public void get( int address, int wbAddr, byte[] data ) { for( int i = 0; i < data.length; i++ ) data[i] = (byte) i; }
        public void get( int address, byte[] data ) { }
    }

    /** Keeps each frame put, as the Adept stand-in sends it: bytes 0 to limit. */
    static class RecordingIo extends CountingIo {
        final List<byte[]> frames = Collections.synchronizedList( new ArrayList<>() );
        public void put( int address, ByteBuffer buf ) { frames.add( Arrays.copyOf( buf.array(), buf.limit() ) ); }
    }

    static byte[] slot( ScaDepp sca, int k, int length )
    {
        return Arrays.copyOfRange( sca.scaTx.array(), 4 + 16 * k, 4 + 16 * k + length );
    }

    @Test
    void infoTxBuildsFramesFromDescriptors()
    {
        ScaDepp sca = new ScaDepp( 3, (byte) 0x7a, 5000 );
        sca.allocateTxRxBuffers( 3 );
        sca.infoTx( "NC_W_CRB", 62 );
        sca.infoTx( "I2C_W_DAT1/2", 0x44332211 );
        sca.infoTx( "NC_R_CRB", 0 );
        // length << 3, HDLC address, control (sequence number in bits 5-7 and 1-3), id, channel, length, code, data
        assertArrayEquals( new byte[] { 9 << 3, 0x7a, 0x00, 1, 0x00, 0x01, 0x02, 0, 62 }, slot( sca, 0, 9 ) );
        assertArrayEquals( new byte[] { 11 << 3, 0x7a, 0x22, 2, 2 + 3, 0x04, 0x50, 0x33, 0x44, 0x11, 0x22 }, slot( sca, 1, 11 ) );
        assertArrayEquals( new byte[] { 7 << 3, 0x7a, 0x44, 3, 0x00, 0x01, 0x03, 0 }, slot( sca, 2, 8 ) );
    }

    @Test
    void responsesAreReadByTheRxPattern()
    {
        ScaDepp sca = new ScaDepp( 3, (byte) 0, 5000 );
        sca.init( new CountingIo() );
        // NC_R_ID "2-01": reply bytes 6, 8, 9 of slot 0 are the value bytes 2, 0, 1, shown high byte first
        assertEquals( "0x060908", sca.readId() );

        // getI2c queues CTRL, DAT0, 7B_W, CTRL, 7B_R, then R_DAT3..R_DAT0: the first 4 bytes come
        // from R_DAT3 in slot 5, pattern "2301"
        byte[] data = new byte[4];
        sca.getI2c( 1, 0x50, 0, data, 0 );
        assertArrayEquals( new byte[] { 5 * 16 + 8, 5 * 16 + 9, 5 * 16 + 6, 5 * 16 + 7 }, data );
        // responses are consumed in order: R_DAT3 is gone, and a name not queued gives null
        assertNull( sca.getResponseBytes( "I2C_R_DAT3" ) );
    }

    @Test
    void gpioFramesCarryThisScasPins()
    {
        ScaDepp sca = new ScaDepp( 3, (byte) 0, 5000 );
        sca.init( new CountingIo() );
        new ScaDepp( 4, (byte) 0, 5000 );
        sca.gpioControl( new String[] { "4:out:0", "9:in:1" } );
        // GPIO_W_DIRECTION then GPIO_W_DATAOUT, data pattern "2301"
        assertArrayEquals( new byte[] { 0x20, 0, 0, 0x10, 0 }, Arrays.copyOfRange( slot( sca, 0, 11 ), 6, 11 ) );
        assertArrayEquals( new byte[] { 0x10, 0, 0, 0, 0x02 }, Arrays.copyOfRange( slot( sca, 1, 11 ), 6, 11 ) );

        // a GBTx reset drives the low level that init presets on pin 20: DATAOUT is written before
        // the direction (pins 4 and 9 as above)
        sca.gpioOut.set( 20 );
        GbtxControl gbtx = new GbtxControl();
        gbtx.resetGpio = 20;
        gbtx.init( sca, 0, 0 );
        gbtx.assertReset();
        assertArrayEquals( new byte[] { 0x10, 0, 0, 0, 0x02 }, Arrays.copyOfRange( slot( sca, 0, 11 ), 6, 11 ) );
        assertArrayEquals( new byte[] { 0x20, 0x10, 0, 0x10, 0 }, Arrays.copyOfRange( slot( sca, 1, 11 ), 6, 11 ) );
    }

    @Test
    void fpgaLoadSendsTheWholeBitstreamAndStatusWaitsForIt( @TempDir Path dir ) throws Exception
    {
        // 32 bytes: two pages, fewer than the 16 pages a transfer holds
        byte[] bin = new byte[32];
        for( int i = 0; i < bin.length; i++ ) bin[i] = (byte) (0x80 + i);
        Preferences prefs = Preferences.userNodeForPackage( XilS7Control.class ).node( "JPDMDBDepp" );
        prefs.put( "bin.file-name.2", Files.write( dir.resolve( "fpga.bin" ), bin ).toString() );
        CountDownLatch parked = new CountDownLatch( 1 ), release = new CountDownLatch( 1 );
        RecordingIo io = new RecordingIo() {
            public void put( int address, ByteBuffer buf ) {
                super.put( address, buf );
                parked.countDown();
                if( Thread.currentThread().getName().equals( "load" ) ) try { release.await(); } catch( InterruptedException e ) { }
            }
        };
        ScaDepp sca = new ScaDepp( 3, (byte) 0, 5000 );
        sca.init( io );
        XilS7Control fpga = new XilS7Control();
        fpga.setTapLength( 3 );
        fpga.setTapPosition( 2 );
        fpga.init( sca );

        // Status while Load runs waits until the load ends
        Thread load = new Thread( fpga::program, "load" ), status = new Thread( fpga::getStatus );
        load.start();
        parked.await();
        status.start();
        while( status.isAlive() && status.getState() != Thread.State.BLOCKED ) Thread.sleep( 10 );
        assertEquals( Thread.State.BLOCKED, status.getState() );
        assertEquals( 1, io.frames.size() );
        release.countDown();
        load.join();
        status.join();
        prefs.remove( "bin.file-name.2" );

        // the last word, 9c9d9e9f, goes out in JTAG_W_TDO0 (channel 0x13, code 0): pattern "2301"
        byte[] tdo = { 0x13, 4, 0, (byte) 0x9d, (byte) 0x9c, (byte) 0x9f, (byte) 0x9e };
        assertTrue( io.frames.stream().anyMatch( f -> Collections.indexOfSubList( toList( f ), toList( tdo ) ) >= 0 ) );
    }

    static List<Byte> toList( byte[] b )
    {
        List<Byte> l = new ArrayList<>();
        for( byte x : b ) l.add( x );
        return l;
    }
}
