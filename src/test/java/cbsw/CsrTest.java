/*
 * Unit tests of the CSR classes against a six-byte map of four fields, one of them stored twice.
 * MemIo is an in-memory Io that counts its puts, so tests can check which bytes each Csr call
 * wrote. Further tests check field encoding, cache, verify and load round trips, loading from
 * binary and text files, Cbsw.system with large output, and TapBuilder stream lengths and packing.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsrTest {

    /**
     * Layout: flag at bit 0 and nib at bits 4-7 share byte 0, span covers bits 12-23 in bytes 1
     * and 2, and copies fills bytes 3 and 5.
     */
    static final String MAP = "<csr csrSize='6'>"
            + "<register name='flag' offset='0' width='1'/>"
            + "<register name='nib' offset='4' width='4'/>"
            + "<register name='span' offset='12' width='12'/>"
            + "<register name='copies' offset='24,40' width='8'/>"
            + "</csr>";

    /** A register space in memory. */
    static class MemIo implements Io {
        byte[] mem = new byte[6];
        int puts;

        /**
         * Copies the data at the byte offset and counts the call, so a test can tell how many
         * writes one register put made.
         */
        public void put( int offset, byte[] data ) { puts++; System.arraycopy( data, 0, mem, offset, data.length ); }

        public void get( int offset, byte[] data ) { System.arraycopy( mem, offset, data, 0, data.length ); }
    }

    static Csr csr() throws Exception
    {
        // Parses the map anew on each call, so no test sees another test's changes.
        return new CsrAdapter().unmarshal( JAXB.unmarshal( new StringReader( MAP ), CsrType.class ) );
    }

    @Test
    void registerDescriptorGetSetAndBytes() throws Exception
    {
        CsrBitSet bits = csr().getCsrBits();
        RegisterDescriptor span = bits.getRegisterDescriptor( "span" );

        bits.set( "flag", true );
        assertEquals( "01", bits.get( "flag" ) );
        bits.set( "nib", "B" );
        assertEquals( "0b", bits.get( "nib" ) );
        span.set( bits, "aBc" );
        // Letter case does not matter in the hex value, and the result is padded to two bytes.
        assertEquals( "0abc", span.get( bits ) );
        // bits 12..23 lie in bytes 1 and 2
        assertArrayEquals( new byte[] { (byte)0xc0, (byte)0xab }, span.getBytes( bits ) );
        // a value wider than the field keeps its low bits, and neighbours stay
        bits.set( "nib", "1f" );
        assertEquals( "0f", bits.get( "nib" ) );
        assertEquals( "01", bits.get( "flag" ) );
        // every stored copy is written; the first one is read
        bits.set( "copies", "a5" );
        assertEquals( "a5", bits.get( "copies" ) );
        // Index 5 of the byte array holds bits 40-47, the second copy.
        assertEquals( (byte)0xa5, bits.toByteArray()[5] );
    }

    @Test
    void csrPutCacheLoadVerifyAndRegex() throws Exception
    {
        Csr csr = csr();
        MemIo io = new MemIo();
        csr.setIo( io );

        csr.put( "copies", 0x3c );
        // One put for each copy of the field.
        assertEquals( 2, io.puts );
        assertEquals( 0x3c, io.mem[3] );
        assertEquals( 0x3c, io.mem[5] );

        csr.putRegex( "fl.*|nib", "1" );
        // The regex selects flag and nib, and the value 1 sets bit 0 and bit 4, so byte 0 becomes
        // 0x11.
        assertEquals( 0x11, io.mem[0] );

        io.mem[1] = (byte)0xf0;
        csr.cache();
        // cache reads memory into the bits: 0xf0 in byte 1 sets bits 12-15, which are span's low
        // four bits, so span reads 000f.
        assertEquals( "000f", csr.getCsrBits().get( "span" ) );
        assertEquals( "{}", csr.verify() );
        io.mem[0] = 0;
        // verify lists the bit positions where memory and cache differ, and clearing byte 0 loses
        // bits 0 and 4 of 0x11.
        assertEquals( "{0, 4}", csr.verify() );

        csr.load();
        // load writes the cached bits back, which restores byte 0 and leaves the other bytes as
        // cached.
        assertArrayEquals( new byte[] { 0x11, (byte)0xf0, 0, 0x3c, 0, 0x3c }, io.mem );
    }

    @Test
    void csrBitSetLoadsBinaryAndTextFiles( @TempDir Path dir ) throws Exception
    {
        CsrBitSet bits = csr().getCsrBits();
        File bin = dir.resolve( "c.csr" ).toFile();
        Files.write( bin.toPath(), new byte[] { 1, 0, 0, 0x77 } );
        // A binary file is taken as raw bytes from bit 0: byte 0 with value 1 sets flag, and byte
        // 3 with 0x77 fills the first copy of copies.
        bits.set( bin );
        assertEquals( "01", bits.get( "flag" ) );
        assertEquals( "77", bits.get( "copies" ) );

        File txt = dir.resolve( "c.txt" ).toFile();
        // Text lines pair a name regex with a value; comment and blank lines are skipped, and n.b
        // selects nib.
        Files.writeString( txt.toPath(), "# comment\nflag 0\n\nn.b 5\nco.* 9\n" );
        bits.set( new FileReader( txt ) );
        assertEquals( "00", bits.get( "flag" ) );
        assertEquals( "05", bits.get( "nib" ) );
        assertEquals( "09", bits.get( "copies" ) );
    }

    @Test
    void systemWaitsForACommandWithLongOutput( @TempDir Path dir )
    {
        // more output than a pipe holds, then a mark that the command ran to its end
        Path done = dir.resolve( "done" );
        // The touch after 300000 bytes runs only if the command is not stalled on its output, and
        // the timeout turns a hang into a failure.
        assertTimeoutPreemptively( Duration.ofSeconds( 30 ), () -> Cbsw.system(
                new String[] { "sh", "-c", "head -c 300000 /dev/zero; touch " + done } ) );
        assertTrue( Files.exists( done ) );
    }

    @Test
    void tapBuilderStreamsAndPacking()
    {
        TapBuilder tap = new TapBuilder( 2, 1 );
        tap.clear();
        tap.rti( 2 );
        assertEquals( 8, tap.length() );
        tap.ir( "001001", true );
        // 4 + 2 x 6 shift bits, one more TMS for exit/update, one clock
        assertEquals( 8 + 18, tap.length() );
        tap.dr( "1010", false );
        // 3 + 1 bypass + 4 data + 1
        assertEquals( 26 + 9, tap.length() );
        tap.ir( "0010", false );
        assertEquals( -1, tap.length() );

        StringBuilder s = new StringBuilder( "1100000001" );
        byte[] b = new byte[4];
        tap.toByteBuffer( s ).get( b );
        assertArrayEquals( new byte[] { 1, 3, 0, 0 }, b );
        // An empty bit string still gives a 32-byte buffer of zeros.
        assertTrue( Arrays.equals( new byte[32], tap.toByteBuffer( new StringBuilder() ).array() ) );
    }
}
