package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.RegisterIo;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class DrpPanelTest {

    /** A DEPP port as memory: put stores the payload at the header's Wishbone address. */
    static class PortIo implements RegisterIo {
        byte[] mem = new byte[0x8000];
        public void close() { }
        public void put( int address, int aai, byte[] buffer ) { System.arraycopy( buffer, 4, mem, aai & 0x7fff, buffer.length - 4 ); }
        public void put( int address, ByteBuffer buf ) { }
        public void get( int address, int wbAddr, byte[] data ) { System.arraycopy( mem, wbAddr & 0x7fff, data, 0, data.length ); }
        public void get( int address, byte[] data ) { }
    }

    @Test
    void eyeScanGivesSampleCountThenErrorCount() throws Exception
    {
        DrpPanel drp = new DrpPanel();
        drp.io = new PortIo();
        drp.write( 2, DrpPanel.ES_SAMPLE_COUNT, 1234 );
        drp.write( 2, DrpPanel.ES_ERROR_COUNT, 5 );
        drp.eyeScanPrepare( 2 );
        // never done: the scan gives up after its polls, with no result
        assertEquals( List.of(), drp.eyeScanDo( 16, 16, 3 ) );
        drp.write( 2, DrpPanel.ES_CONTROL_STATUS, 1 );
        assertEquals( List.of( 1234, 5 ), drp.eyeScanDo( 16, 16, 3 ) );
        assertEquals( 0x0300, drp.read( 2, DrpPanel.ES_CONTROL ) ); // enabled, stopped
    }
}
