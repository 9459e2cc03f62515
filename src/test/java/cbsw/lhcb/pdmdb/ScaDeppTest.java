package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.RegisterIo;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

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
}
