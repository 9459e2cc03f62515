package cbsw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Assemble instructions for a device on a JTAG chain.
 * <p>
 * Leading commas and asterisks indicate the point at which TAP commands are 
 * next to the device on the chain under consideration. It is conventional to 
 * arrange the chain with the FPGA at the TDO end.
 * </p>
 * <ul>
 * <li>The shift clocks following the TDI/TDO transition are always provided.
 * <li>The shift clock following the TMS/TDI transition is optional.
 * </ul>
 * The enclosing class must provide a facility to transmit the generated 
 * byte streams to the TAP and to store returned bits.
 */
public class TapBuilder {
    /** required length of the shift registers */
    int tapLength;
    /** position of the tap in an N:1 concentrator array */
    int tapPosition;
    /**
     * Three parallel representations, for TMS, TDI, TDI-enable:
     * <ul>
     * <li>Advance chain: ....*---->....
     * <li>Circuits: .... / | ----> | TAP | ----> | \ ....
     * <li>TMS stream: 101....
     * <li>TDO stream: 001*000000,*000
     * <li>MSK stream: 000*000000,*000
     * </ul>
     */
    StringBuilder tms, tdo, tdoMask;
    boolean debug;

    /**
     * Class initialiser.
     * 
     * @param tapLength shift register length
     * @param tapPosition of the target TAP relative to the FPGA TAP
     */
    public TapBuilder(int tapLength, int tapPosition) {
        this.tapLength = tapLength;
        this.tapPosition = tapPosition;
        debug = false;
    }

    /**
     * Set shift register length of the TAP chain.
     * 
     * @param n bit length
     */
    public void setTapLength (int n) {
        this.tapLength = n;
    }

    /**
     * Set position of the TAP in the JTAG chain.
     * 
     * @param n index relative to the FPGA
     */
    public void setTapPosition(int n) {
        this.tapPosition = n;
    }

    /**
     * Set/reset debug mode flag. In debug mode the TMS and TDI streams
     * are printed to STDERR.
     * 
     * @param state of the debug mode flag
     */
    public void setDebug(boolean state) {
        debug = state;
    }

    /**
     * Get length or error indicator
     * 
     * @return length of the dual bit stream to be sent to the FPGA, or
     * an error indicator (negative) if the streams are not of the same length
     */
    public int length() {
        int len0 = tms.length(), len1 = tdo.length();
        // Only tms and tdo are compared; the length of tdoMask is not checked.
        return (len0 == len1) ? len0 : -1;
    }

    /**
     * Convert TMS, TDI or TDI-masks to byte-aligned byte buffer, adding padding
     * bits if necessary.
     */
    public ByteBuffer toByteBuffer(StringBuilder s) {
        // Capacity is fixed at 32 bytes (256 bits), and a longer string overflows on put. Every
        // buffer returned has capacity 32, and an empty string yields 32 zero bytes. Any character
        // other than '0' or '1' throws NumberFormatException.
        ByteBuffer b = ByteBuffer.allocate( 32 );
        b.order( ByteOrder.LITTLE_ENDIAN );
        // pack into byte format from end of buffer
        int n;
        // Each builder method prepends, so the earliest bit sits at the right end of the string.
        // Packing from the end therefore puts it in bit 0 of byte 0. For example, a 10-character
        // string gives one byte from characters 2..9, then characters 0..1 as a second byte, then
        // two zero bytes of padding.
        for (n=s.length()-8; n>=0; n-=8)
            b.put( (byte) (Short.parseShort( s.substring( n, n+8 ), 2 ) &0xff) );
        // final [less than 8 bits] group
        if (n > -8)
            b.put( (byte) (Short.parseShort( s.substring( 0, n+8 ), 2 ) &0xff) );
        // pad with 0 bytes to required 4 byte alignment boundary
        for (; (b.position() % 4)!=0;)
            b.put( (byte) 0 );
        b.position( 0 );
        return b;
    }

    /**
     * Get the TDO mask as a pre-positioned byte buffer. 0 indicates
     * "don't care".
     * 
     * @return byte buffer with current position 0
     */
    public ByteBuffer tdoMaskToByteBuffer() {
        return toByteBuffer( tdoMask );
    }

    /**
     * Get the TDO pattern as a pre-positioned byte buffer
     * @return byte buffer with current position 0
     */
    public ByteBuffer tdoToByteBuffer() {
        return toByteBuffer( tdo );
    }

    /**
     * Get the TMS pattern as a pre-positioned byte buffer
     * @return byte buffer with current position 0
     */
    public ByteBuffer tmsToByteBuffer() {
        return toByteBuffer( tms );
    }

    /**
     * Get tightly-packed TMS & TDO groups as a byte buffer.
     * @return a pre-positioned byte buffer with current position 0
     */
    public ByteBuffer tmsTdoToByteBuffer() {
        StringBuilder tms_tdo = new StringBuilder();     // TMS,TDO alternating
        int n = tdo.length();
        // The loop runs over the tdo length, so tms must be at least as long. Each step becomes a
        // TMS,tdo pair, and after packing the tdo bit is the lower of each two-bit pair. Two bits
        // per step halve the 256-bit limit to 128 steps.
        for (int ii=0; ii<n; ++ii) {
            tms_tdo.append( tms.charAt( ii ) );
            tms_tdo.append( tdo.charAt( ii ) );
        }
        if (debug)
            System.err.println( "TMSTDO>" + tms_tdo.toString() + ">" );
        return toByteBuffer( tms_tdo );
    }

    /**
     * Reset buffers.
     */
    public void clear() {
        // The three streams are null until clear() runs, so call it before any builder method or
        // length().
        tms = new StringBuilder();
        tdo = new StringBuilder();
        tdoMask = new StringBuilder();
    }

    /**
     * Debug method to show TMS and TDI streams.
     */
    public void show() {
        if (! debug) return;
        System.err.println( "TMS>" + tms.toString() + ">" );
        System.err.println( "TDO>" + tdo.toString() + ">" );
        System.err.println( "MSK>" + tdoMask.toString() + ">" );
    }

    /**
     * Send an instruction to the IR.
     * 
     * @param instruction bit pattern for the instruction
     * @param clock is the final extra clock required?
     */
    public void ir(String instruction, boolean clock) {
        // The prefix is shifted before anything inserted later in this call. Read right to left,
        // TMS 1,1,0,0 moves from Run-Test/Idle to Shift-IR.
        tms.insert( 0, "0011");
        tdo.insert( 0, "0000");
        tdoMask.insert( 0, "0000");
        // Each of the tapLength positions takes six bits, so instruction must be six characters or
        // length() returns -1. The other TAPs get all ones (BYPASS). Iteration 0 is shifted first.
        for (int ii=0; ii<tapLength; ++ii) {
            tms.insert( 0, "000000");
            tdoMask.insert( 0, "000000");
            if (ii == tapPosition)
                tdo.insert( 0, instruction );
            else
                tdo.insert( 0, "111111" );
        }
        // This replaces the most recent TMS 0 with "11". The last shift bit then goes with TMS 1
        // to exit, and one more TMS 1 updates. Because this adds a TMS bit, tdo and tdoMask each
        // take a 0 to stay equal in length. With tapLength 2, the 16 TMS bits become 17.
        tms.replace( 0, 1, "11" );
        tdo.insert( 0, "0" );
        tdoMask.insert( 0, "0" );
        if (clock) {
            tms.insert( 0, "0" );
            tdo.insert( 0, "0" );
            tdoMask.insert( 0, "0" );
        }
    }

    /**
     * Access the data register.
     * 
     * @param data to be input into the DR
     * @param clock is the final extra clock required?
     */
    public void dr(String data, boolean clock) {
        // TMS 1,0,0 moves from Run-Test/Idle to Shift-DR. With null data, only these three steps
        // are added.
        tms.insert( 0, "001" );
        tdo.insert( 0, "000" );
        tdoMask.insert( 0, "000" );
        if (data == null) return;
        // Each non-target TAP adds one bit. The target adds data.length bits with mask 1, marking
        // the bits whose TDO is compared. For example, tapLength 3 with 8 data bits gives 14 steps
        // before the optional clock.
        for (int ii=0; ii<tapLength; ++ii)
            if (ii == tapPosition) {
                for (int jj=0; jj<data.length(); ++jj) {
                    tdoMask.insert( 0, "1" );
                    tms.insert( 0, "0" );
                }
                tdo.insert( 0, data );
            } else {
                tms.insert( 0, "0" );
                tdo.insert( 0, "0" );
                tdoMask.insert( 0, "0" );
            }
        tms.replace( 0, 1, "11" );
        tdo.insert( 0, "0" );
        tdoMask.insert( 0, "0" );
        if (clock) {
            tms.insert( 0, "0" );
            tdo.insert( 0, "0" );
            tdoMask.insert( 0, "0" );
        }
    }

    /**
     * Return to idle.
     * 
     * @param clocks shift register length or less
     */
    public void rti(int clocks) {
        // Read right to left, five TMS 1s reach Test-Logic-Reset from any state, then a 0 enters
        // Run-Test/Idle. The loop then adds that many idle cycles.
        tms.insert( 0, "011111" );
        tdo.insert( 0, "000000" );
        tdoMask.insert( 0, "000000" );
        for (int ii=0; ii<clocks; ++ii) {
            tms.insert( 0, "0" );
            tdo.insert( 0, "0" );
            tdoMask.insert( 0, "0" );
        }
    }

    public void clock(int clocks) {
        for (int ii=0; ii<clocks; ++ii) {
            tms.insert( 0, "0" );
            tdo.insert( 0, "0" );
            tdoMask.insert( 0, "0" );
        }
    }
}
