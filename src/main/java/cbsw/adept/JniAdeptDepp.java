package cbsw.adept;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.TapBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Low level Deppe I/O.
 *
 */
public class JniAdeptDepp implements RegisterIo {
    /** The -h int which identifies a device structure in C */
    private int hif;
    /**
     * This is bound to this instance, so JTAG calls go through the current interface handle
     * without the caller passing it.
     */
    public djtg jtg;
    /** Hardcoded limit */
    @Deprecated
    private BitSet regBits;
    private ReentrantLock lock;

    // inference connections
    @Deprecated
    static ActionListener importHWAL;
    @Deprecated
    static ActionListener enumerateAL;
    private Timer timer;
    /** A device identifier containing serial number and capabilities */
    String deviceString;

    /**
     * Add "Enumerate" menu item to caller's menu.
     * @param caller
     */
    public static void addMenuItems(JMenu caller) {
        JMenuItem item = new JMenuItem( "Enumerate" );
        item.addActionListener( (ActionEvent ae) -> {
            showEnumeratedDevices();
        } );
        caller.add( item );
    }

    /**
     * DeppException default constructor - fetch error details 
     * from the JNI thread
     */
    public class DeppException extends RegisterIoException {
        public DeppException () {
            // The error is read when the exception is built. Every throw in this class happens
            // inside the locked block, so no other call through this instance can run between the
            // failing native call and this read. Being a non-static inner class, it needs an
            // enclosing JniAdeptDepp.
            super(dmgr.getLastError(), 
                dmgr.getLastErrorName( dmgr.getLastError() ), 
                dmgr.getLastErrorDescription( dmgr.getLastError() ));
        }
    }

    static {// load the native library from the path, not the CWD
        // The library is resolved through java.library.path when the class is first initialised.
        // If it is missing, class initialisation fails with UnsatisfiedLinkError before any native
        // method can run.
        System.loadLibrary( "JniAdeptDepp" );
    } /* static */

    // inference timer action listener
    ActionListener timerAL = (ActionEvent ae) -> {
        // manage exception as it has no upward route. The lock is held across close and open,
        // so no register call from another thread runs on the closed handle in between.
        try {
            lock.lock();
            close();
            open();
        } catch (DeppException deppe) {
            System.out.println(
                "JniAdeptDepp.timerAL(): Exception opening " + deviceString );
        } finally {
            lock.unlock();
        }
    };

    // inference connections
    static {
        importHWAL = (ActionEvent ae) -> {
            // need to call the static directly...
            importHardware( 
                "http://prefs.example/xml/XilinxHardwarePrefs.xml" );
        };
        enumerateAL = (ActionEvent ae) -> {
            showEnumeratedDevices();
        };
    }

    public JniAdeptDepp(String s) {
        super();
        lock = new ReentrantLock();
        jtg = new djtg();
        regBits = new java.util.BitSet( 2048 );
        deviceString = s;
        // The period is 1000 ms with no initial delay, so the first reopen follows connect() at
        // once. Coalescing merges ticks that queue up while the event thread is busy.
        timer = new javax.swing.Timer( 1000, timerAL );
        timer.setInitialDelay( 0 );
        timer.setCoalesce( true );
    }

    /**
     * Constructor to enable a device-dependent timer action listener.
     * @param deviceString
     * @param al
     */
    public JniAdeptDepp(String deviceString, ActionListener al) {
        super();
        lock = new ReentrantLock();
        jtg = new djtg();
        regBits = new java.util.BitSet( 2048 );
        this.deviceString = deviceString;
        // The caller's listener replaces timerAL, so with this constructor the timer does not
        // close and reopen the channel unless al does.
        this.timer = new javax.swing.Timer( 1000, al );
        timer.setInitialDelay( 0 );
        timer.setCoalesce( true );
    }

    public void lock() {
        // This lets a caller hold the lock across several register calls. The lock is reentrant,
        // so the same thread can still call the locked methods in between. Each lock() needs a
        // matching unlock().
        lock.lock();
    }
    
    public void unlock() {
        lock.unlock();
    }

    /**
     * Device manager static methods. The underlying device driver structures
     * are shims between the C level structures ans the JNI thread.
     * Since pointers cannot be stored by Java, an int handle is used and
     * 0 is a failure indicator.
     */
    public static class dmgr {

        /**
         * Open a communication channel to a device.
         * 
         * @param deviceString concatenated serial number and DVC_ENUM_IF_xxx capabilities
         * @return an interface handle or 0 on error
         */
        public static native int open(String deviceString);

        /**
         * Close communication channel to a device.
         * 
         * @param JDMgr_ptr address of jdmgr structure
         * @return close status
         */
        public static native int close(int JDMgr_ptr);

        /**
         * 
         * @return number of devices in enumeration
         */
        public static native int enumerate();
        /**
         * 
         * @param n device number
         * @return the n<sup>th</sup> device string
         */
        public static native String getEnumeratedDevice(int n);

        /**
         * @param n device index
         * @return set of capability indices
         */
        public static native String getCapabilities(int n);

        /**
         * 
         * @return last C error code
         */
        public static native int getLastError();

        /**
         * 
         * @param error C error code
         * @return error class
         */
        public static native String getLastErrorName(int error);

        /**
         * 
         * @param error C error code
         * @return full error message
         */
        public static native String getLastErrorDescription(int error);
    } /* dmgr */



    /**
     * Deppe communication DeviceManager static methods.
     */
    public static class depp {

        /**
         * Enable communication channel.
         * 
         * @param hif JDMgr_t interface handle
         * @return 1 if successful
         */
        public static native int enable(int hif);

        /**
         * Disable communication channel.
         * 
         * @param hif JDMgr_t interface handle
         * @return 1 if successful
         */
        public static native int disable(int hif);

        /**
         * Get List of [Byte addresses] From Registers.
         * 
         * @param hif JDMgr_t interface handle
         * @param addresses byte address to start reading from
         * @param data result returned to this destination
         * @return 1 if successful
         */
        public static native int getSet(int hif, byte[] addresses, byte[] data);

        /**
         * Get Consecutive Registers.
         * 
         * @param hif JDMgr_t interface handle
         * @param address byte to start reading from
         * @param buffer
         * @return 1 if successful
         */
        public static native int getRepeat(int hif, byte address, byte[] buffer);

        /**
         * Put List Of [Byte addresses, Values] To Registers.
         * 
         * @param hif JDMgr_t interface handle
         * @param buffer
         * @return 1 if successful
         */
        public static native int putSet(int hif, byte[] buffer);

        /**
         * Put Data to Consecutive Registers.
         * 
         * @param hif JDMgr_t interface handle
         * @param address byte address to start putting to
         * @param buffer
         * @return 1 if successful
         */
        public static native int putRepeat(int hif, byte address, byte[] buffer);

        /**
         * Set new value for TMEOUT parameter.
         * <p>This function set timeout for data transfer.</p>
         * <p>JDMgr_t.hadapt - JTAG adapter handle</p>
         * <p>newValue - new TMEOUT value</p>
         * 
         * @param hif JDMgr_t interface handle
         * @param newValue - new TIMEOUT value 
         */
        public static native int setTimeout(int hif, long newValue);
    } /* depp */

    
    public static class Djtg {
    // JVM signature chars are:
    // Ljava/lang/String;    String
    // Z                     boolean
    // [B                    byte array
        public native static boolean enable(int hif);
        public native static boolean disable(int hif);
        public native static String getProperties(int hif, int properties);
        public native static boolean putTmsTdi(int hif, int bits, byte[] tms_tdi, byte[] tdo);
        public native static boolean putTmsTdi(int hif, int bits, byte[] tms_tdi);
        public native static boolean putTms(int hif, int bits, byte[] tms_data, byte[] tdo_data, boolean inout);
        public native static boolean putTms(int hif, int bits, byte[] tms_data, boolean inout);
        public native static boolean putTdi(int hif, int bits, byte[] tdi_data, byte[] tdo_data, boolean inout);
        public native static boolean putTdi(int hif, int bits, byte[] tdi_data, boolean inout);
        public native static boolean clock(int hif, boolean tms, boolean tdi, int cycles);
    }
    
    public class djtg {

        public boolean enable() {
            // hif is read at each call, so a handle replaced by open() is picked up without
            // rebuilding this object.
            return Djtg.enable(hif);
        }
        public boolean disable() {
            return Djtg.disable(hif);
        }
        public String getProperties(int selector) {
            return Djtg.getProperties(hif, selector);
        }
        public boolean putTmsTdi(int bits, byte[] tms_tdi, byte[] tdo) {
            return Djtg.putTmsTdi(hif, bits, tms_tdi, tdo);
        }

        public boolean putTmsTdi(int bits, byte[] tms_tdi) {
            return Djtg.putTmsTdi(hif, bits, tms_tdi);
        }
        
        public boolean putTms(int bits, byte[] tms, byte[] tdo, boolean clock) {
            return Djtg.putTms(hif, bits, tms, tdo, clock);
        }
        public boolean putTms(int bits, byte[] tms, boolean clock) {
            return Djtg.putTms(hif, bits, tms, clock);
        }
        public boolean putTdi(int bits, byte[] tdi, byte[] tdo, boolean clock) {
            return Djtg.putTdi(hif, bits, tdi, tdo, clock);
        }
        public boolean putTdi(int bits, byte[] tdi, boolean clock) {
            return Djtg.putTdi(hif, bits, tdi, clock);
        }     
        public boolean clock(boolean tms, boolean tdi, int cycles) {
            return Djtg.clock(hif, tms, tdi, cycles);
        }
        
        public byte[] packAndGo(TapBuilder tb, boolean unpackTdo) {
            // length() is -1 when the TMS and tdo streams differ in length, and 0 when nothing was
            // built; in both cases null is returned and nothing is sent. The count is in steps,
            // and each step takes two bits of tt.
            int bitCount = tb.length();  
            if (bitCount < 1) return null;
            tb.show();
            ByteBuffer tt = tb.tmsTdoToByteBuffer();
            // the following can be switched off at any time...
            tb.setDebug( false );
            byte[] tdo = null;
            boolean result;
            if (unpackTdo) {
                // One bit is returned per step, against two bits sent per step, so this is half
                // the 32-byte capacity: 16 bytes, or 128 steps. The whole 32-byte array is passed
                // to the driver.
                tdo = new byte[tt.capacity()/2];
                result = Djtg.putTmsTdi( hif, bitCount, tt.array(), tdo );
            } else
                result = Djtg.putTmsTdi( hif, bitCount, tt.array() );
            // Failure is reported only on standard error; the tdo array is returned either way.
            if (! result) System.err.println( 
                    "JniAdeptDepp.djtg.packAndGo(): putTmsTdi() failed." );
            return tdo;
        }
    }
    
    /**
     * 
     * @return always true
     * @deprecated no longer supported
     */
    @Deprecated
    public boolean OK() {
        return true;
    }

    /**
     * Issue device enumeration, displaying the output STDOUT.
     */
    public static void showEnumeratedDevices() {
        int n = dmgr.enumerate();
        if (n == 0)
            System.out.println( 
                    "JniAdeptDepp.showEnumeratedDevices(): No devices found." );
        for (int ii=0; ii<n; ++ii) {
            System.out.println( dmgr.getEnumeratedDevice( ii ) );
        }
    }

    /**
     * Start Swing polled timer.
     */
    public void connect() {
        timer.start();
    }

    public void disconnect() {
        // The timer stops first so that no later tick reopens the channel after close.
        timer.stop();
        close();
    }

    /**
     * Open a communication channel to the FPGA.
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     */
    public void open() throws DeppException {
        try {
            lock.lock();
            // hif is overwritten even on failure, so after a failed open it is 0.
            hif = dmgr.open(deviceString);
            if (hif == 0)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        try {
            lock.lock();
            dmgr.close(hif);
        } finally {
            lock.unlock();
        }
    }

    public void enable() {
        try {
            lock.lock();
            depp.enable(hif);
        } finally {
            lock.unlock();
        }
    }

    public void disable() {
        try {
            lock.lock();
            depp.disable(hif);
        } finally {
            lock.unlock();
        }
    }

    public void get(byte offset, byte[] buffer) throws DeppException {
        try {
            lock.lock();
            byte[] addressBuffer = {offset};
            if (depp.getSet(hif, addressBuffer, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    public void get(byte[] addresses, byte[] buffer) throws DeppException {
        try {
            lock.lock();
            if (depp.getSet(hif, addresses, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Single atomic byte put to a register address.
     * <p>
     * Private buffer allocation and assignment occurs within the locked block.
     * </p>
     */
    public void put(byte address, byte data) throws DeppException {
        try {
            lock.lock();
            // putSet takes address, value pairs; this buffer is a single pair.
            byte[] buffer = {address, data};
            if (depp.putSet(hif, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    public void put(byte[] buffer) throws DeppException {
        try {
            lock.lock();
            if (depp.putSet(hif, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    private void bbPut(ByteBuffer bb, java.lang.Integer i) {
        bb.putInt( i.intValue() );
    } 
    private void bbPut(ByteBuffer bb, java.lang.Short s) {
        bb.putShort( s.shortValue() );
    }
    private void bbPut(ByteBuffer bb, java.lang.Long l) {
        bb.putLong( l.longValue() );
    }
    private void bbPut(ByteBuffer bb, Byte b) {
        bb.put( b.byteValue() );
    }

    /**
     * Atomic generalised put(...) method using Java generics
     * @param <T> one of Byte, Integer, Short, Long
     * @param address Wishbone address of USB-registerIo CBDRR
     * @param aai Wishbone address auto increment
     * @param typeInstance default instance of one of Byte, Integer, Short, Long
     */
    public <T extends Byte, Integer, Short, Long> void put(int address, int aai, T typeInstance) 
    throws RegisterIoException {
        int n = 1;
        ByteBuffer bb = ByteBuffer.allocate( 4 + n );
        bb.order( ByteOrder.LITTLE_ENDIAN );
        bb.putShort( (short) n ); 
        bb.putShort( (short) aai );
        // T is bounded by Byte alone. Integer, Short and Long in the type parameter list declare
        // further type variables and hide the java.lang types inside this method. This call
        // therefore always resolves to the Byte overload, which fits the five-byte buffer; the
        // other overloads would overflow it.
        bbPut( bb, typeInstance );
        try {
            lock.lock();
            if (depp.putRepeat(hif, (byte) address, bb.array()) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Put a packet whose first four bytes hold the address auto increment
     * and the count (15 bits), with the top bit set for no auto increment.
     * @param address
     * @param aai
     * @param count
     * @param data_ptr
     * @param nai
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     */
    @Deprecated // Use generic push
    public void push(int address, int aai, int count, byte[] data_ptr, boolean nai) 
    throws DeppException{
        // The layout differs from put(int, int, byte[]): aai comes first, then count. Count keeps
        // 15 bits, and bit 7 of byte 3 is the no-auto-increment flag. For example, count 300
        // (0x12C) gives 0x2C, 0x01, and with nai set byte 3 becomes 0x81. The caller's first four
        // bytes are overwritten.
        data_ptr[0] = (byte) (aai       );
        data_ptr[1] = (byte) (aai >>  8 );
        data_ptr[2] = (byte) (count      );
        data_ptr[3] = (byte) ((count >>  8) & 0x7f );
        if (nai) data_ptr[3] |= 0x80;
        try {
            push((byte) address, data_ptr );
        } catch (DeppException deppe) {
            throw deppe;
        }
    }

    /**
     * Put Data to Consecutive Registers.
     * 
     * @param address byte address to start putting to
     * @param buffer
     * @throws DeppException
     */
    @Deprecated
    public void push(byte address, byte[] buffer) throws DeppException {
        try {
            lock.lock();
            if (depp.putRepeat(hif, address, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get Consecutive Registers.
     * 
     * @param address byte to start reading from
     * @param result_ptr
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     * @deprecated use generic get(...)
     */
    @Deprecated
    public void pop(byte address, byte[] result_ptr) throws DeppException {
        try {
            lock.lock();
            if (depp.getRepeat(hif, address, result_ptr) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Byte put with repeated byte address.
     * @param address
     * @param aai
     * @param data
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     */
    public void put1(int address, int aai, byte[] data) throws DeppException {
        byte[] setAddrBuffer = new byte[4];
        // Two address/value pairs load the aai low and high bytes into address and address+1, and
        // the data then streams to address+2. Addresses wrap in the byte cast: address 0xFF puts
        // the high byte at 0x00 and the data at 0x01.
        setAddrBuffer[0] = (byte) address;
        setAddrBuffer[1] = (byte) aai;
        setAddrBuffer[2] = (byte) (address + 1);
        setAddrBuffer[3] = (byte) (aai >> 8);
        try {
            lock.lock();
            // putRepeat runs only after putSet succeeds. Both run under one lock hold, so no other
            // call on this instance can interleave between them.
            if (depp.putSet(hif, setAddrBuffer) != 1) {
                throw new DeppException();
            } else if (depp.putRepeat(hif, (byte) (address + 2), data) != 1) {
                throw new DeppException();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Generalised unsigned put.
     * @param address
     * @param aai
     * @param buffer  first four bytes reserved for packet count & AAI
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     */
    @Override
    public void put(int address, int aai, byte[] buffer) 
    throws RegisterIoException {
        // The first four bytes of the caller's buffer are overwritten with the payload count and
        // aai, low byte first, so the buffer must hold at least four bytes. For example, a 20-byte
        // buffer gives count 16, written as bytes 0x10, 0x00.
        int n = buffer.length - 4;
        int ii= 0;
        buffer[ii++] = (byte) (n);
        buffer[ii++] = (byte) (n >> 8);
        buffer[ii++] = (byte) (aai);
        buffer[ii++] = (byte) (aai >> 8);
        try {
            lock.lock();
            if (depp.putRepeat(hif, (byte) address, buffer) != 1)
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    @Override 
    public void put(int address, java.nio.ByteBuffer buf) 
    throws RegisterIoException {
        try {
            lock.lock();
            // This sends array indices 0 to limit, regardless of position or array offset. buf
            // must be array-backed, or array() throws. Exactly limit bytes are sent, not the whole
            // backing array.
            if (depp.putRepeat(hif, (byte) address, 
                    java.util.Arrays.copyOfRange(buf.array(), 0, buf.limit())) 
                    != 1 )
                throw new DeppException();
            } finally {
                lock.unlock();
        }
    }

    /**
     * Get data from Wishbone slave
     * 
     * @param regCapOffset offset to BDRR
     * @param aai Wishbone destination address autoincrement size
     * @param data_ptr receive buffer
     * @throws cbsw.adept.JniAdeptDepp.DeppException
     */
    public void getBytes(int regCapOffset, int aai, byte[] data_ptr) 
    throws DeppException {
        byte[] setAddrBuffer = new byte[4];
        setAddrBuffer[0] = (byte) regCapOffset; // -REGCAP_BDRR Always assume 16-bit+ aai
        setAddrBuffer[1] = (byte) aai;          // _BDRR-
        setAddrBuffer[2] = (byte) (regCapOffset + 1); // _BACK--+
        setAddrBuffer[3] = (byte) (aai >> 8);         //        |
        try {
            lock.lock();
            // These are the same register pairs as put1(). Data is read from regCapOffset+2 only
            // if the setup write succeeded.
            if (depp.putSet( hif, setAddrBuffer ) == 1) {
                if (depp.getRepeat( hif, (byte) (regCapOffset+2), data_ptr ) != 1)
                    throw new DeppException();
            } else
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Generalised get.
     * @param address
     * @param wb_addr
     * @param data
     */
    @Override
    public void get(int address, int wb_addr, byte[] data) 
    throws RegisterIoException {
        byte[] addrTab = new byte[4];
        int ii = 0;
        int n = data.length;
        // The header holds the count of bytes to read, then the Wishbone address, each low byte
        // first. For example, 300 bytes at wb_addr 0x0010 gives 0x2C, 0x01, 0x10, 0x00.
        addrTab[ii++] = (byte) (n);
        addrTab[ii++] = (byte) (n >> 8);
        addrTab[ii++] = (byte) wb_addr;
        addrTab[ii++] = (byte) (wb_addr >> 8 );
        try {
            lock.lock();
            if (depp.putRepeat(hif, (byte) address, addrTab) == 1) {
                // The data comes back through the same register address the header was written to,
                // and only after that header write succeeded.
                if (depp.getRepeat(hif, (byte) address, data) != 1)
                    throw new DeppException();
            } else
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void get(int address, byte[] data) throws RegisterIoException {
        try {
            lock.lock();
            if (depp.getRepeat( hif, (byte) address, data ) != 1 )
                throw new DeppException();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Convert our BitSet to a byte array. Records longer than 
     * <code>record_length</code> are not handled.
     * 
     * @param record_length length of the required array
     * @return byte array
     */
    @Deprecated
    public byte[] getByteArray(int record_length) {
        byte[] result = new byte[record_length];
        // This copies the BitSet's significant bytes; toByteArray stops at the highest set bit. An
        // empty set therefore leaves all zeros, and more bytes than record_length throw
        // IndexOutOfBoundsException.
        System.arraycopy( regBits.toByteArray(), 0, result, 0, 
                regBits.toByteArray().length );
        return result;
    }

    /**
     * Convert our BitSet to a byte array. Records longer than 
     * <code>wants</code> are not handled.
     * 
     * <code>wants</code> bytes will be returned
     * within a byte array.
     * 
     * @param wants length of the required array
     * @param offset within BitSet
     * @return byte array
     */
    @Deprecated
    public byte[] getByteArray(int wants, int offset) {
        byte[] result = new byte[wants];
        int have = regBits.toByteArray().length;
        if (have < offset)
            return result;
        // At most the bytes past offset are copied. For example, have 10, wants 8 and offset 4
        // copy 6 bytes and leave the last two zero. When have equals offset, nothing is copied.
        int got = (have < (wants+offset)) ? have-offset : wants;
        System.arraycopy( regBits.toByteArray(), offset, result, 0, got );
        return result;
    }

    /**
     * Load a database of devices identified by attributes from the given
     * URL into the user preferences.
     * @see Preferences
     */
    @Deprecated
    public static void importHardware(String urlString) {
        System.out.println( "JniAdeptDepp.importHardware(): Importing " + urlString );
        try {
            java.net.URL exportURL = new java.net.URL(urlString);
            if (exportURL == null) {
                System.err.println( "Error forming data source URL: " + urlString );
                return;
            }
            try (java.io.InputStream is = exportURL.openStream()) {
                Preferences.userRoot();
                // Entries go into the user or system tree named inside the XML document.
                Preferences.importPreferences( is );
            }
        } catch (MalformedURLException mue) {
            System.err.println( "Warning: " + mue.getMessage() );
        } catch (EOFException eofe) {
            // EOFException must stay caught before IOException, its superclass; otherwise this
            // catch becomes unreachable and the file does not compile.
            System.err.println( "End of file" );
        } catch (IOException ioe) {
            System.err.println( "Warning: " + ioe.getMessage() );
        } catch (InvalidPreferencesFormatException ipfe) {
            ipfe.printStackTrace();
        }
    } /* importHardware */

    /**
     * Devices on the system can be identified by a single very long integer
     * (dna) which can be obtained by running xilinx::Serve. They can also
     * be labelled idx to idx+n in a disambiguation process.
     * <p>
     * @return menu of matching class devices (nodes)
     * </p>
     */
    @Deprecated 
    public static JMenu makeDeviceMenu(String menuTitle, ActionListener l) {
        JMenu deviceMenu = new JMenu( menuTitle );
        try {
            String userNodeString = "Hardware/Xilinx";
            Preferences xilinxNode = Preferences.userRoot().node( userNodeString );
            // Each child node name under Hardware/Xilinx becomes one item. A BackingStoreException
            // leaves the menu holding whatever was added before it.
            String[] dnas = xilinxNode.childrenNames();
            for (String dna : dnas) {
                JMenuItem dnaItem = new JMenuItem( dna );
                dnaItem.addActionListener( l );
                deviceMenu.add( dnaItem );
            }       
        } catch (java.util.prefs.BackingStoreException bse) {}
        return deviceMenu;
    } /* makeDeviceMenu */

    /**
     * Devices on the system can be identified by a single very long integer
     * (dna) which can be obtained by running xilinx::Serve. They can also
     * be labelled idx to idx+n in a disambiguation process.
     * 
     * @param type device type name
     * @return selected device name, or null
     * @deprecated use enumeration
     */
    @Deprecated
    public static String selectDevice(String type) {
        java.util.ArrayList<String> tempArray = new java.util.ArrayList<String>();
        if (type == null)
            type = new String( "chimaera2v3" );
        try {
            String userNodeString = "Hardware/Xilinx";
            Preferences xilinxNode = Preferences.userRoot().node( userNodeString );
            String[] dnas = xilinxNode.childrenNames();
            for (String dna : dnas) {
                // A node without typeName counts as chimaera2v3, the same default used when type
                // is null, so untyped nodes match the default request.
                String classString = Preferences.userRoot().node( userNodeString )
                .node(dna).get( "typeName", "chimaera2v3" );
                if (classString.equals( type ))
                    tempArray.add( dna );
            }
        } catch (java.util.prefs.BackingStoreException bse) {
        }
        Object[] values = tempArray.toArray();
        // This returns null when no node matches; the dialog also returns null if cancelled.
        if (values.length < 1) return null;
        return (String) JOptionPane.showInputDialog(
                null,
                "Select hardware",
                "EC tester",
                JOptionPane.QUESTION_MESSAGE,
                null,
                values,
                values[0]);
    } /* selectDevice */

    /**
     * Select enumerated device string.
     * <p>
     * Split result on '/'.
     * </p>
     */
    public static String[] selectConnectedDevice() {
        ArrayList<String> tempArray = new ArrayList<>();
        int n = dmgr.enumerate();
        for (int ii=0; ii<n; ++ii)
            tempArray.add( dmgr.getEnumeratedDevice( ii ) );
        Object[] values = tempArray.toArray();
        if (values.length < 1) return null;
        final String result = (String) JOptionPane.showInputDialog(
                null, 
                "Select hardware", 
                "Enumerated devices", 
                JOptionPane.QUESTION_MESSAGE, 
                null, 
                values, 
                values[0]);
        if (result == null) return null;
        String[] rc = result.split("/");
        // Only a string with exactly one '/' and text after it is accepted. Anything else gives
        // null, as do an empty enumeration and a cancelled dialog.
        return (rc.length == 2) ? rc : null;
    }

    /**
     * Devices on the system can be identified by a single very long integer
     * (dna) which can be obtained by running xilinx::Serve. They can also
     * be labelled idx to idx+n in a disambiguation process.
     * 
     * @param selected device or null to accept first
     * @param l action listener to aim at combo box
     * @param typeName device class e.g. chimaera2v3_1MHz
     * @return combo box of matching class devices (nodes)
     */
    @Deprecated
    public static javax.swing.JComboBox<String>makeDeviceComboBox(String selected, ActionListener l, String typeName) {
        if (typeName == null)
            typeName = new String( "chimaera2v3" );
        javax.swing.JComboBox<String> deviceComboBox = new javax.swing.JComboBox<String>();
        // The listener is registered before items are added, so l also receives the events raised
        // when the first addItem selects its item and when setSelectedItem changes the selection.
        if (l != null) deviceComboBox.addActionListener( l );
        try {
            String userNodeString = "Hardware/Xilinx";
            Preferences xilinxNode = Preferences.userRoot().node( userNodeString );
            String[] dnas = xilinxNode.childrenNames();
            for (String dna: dnas) {
                String className = Preferences.userRoot().node( userNodeString )
                .node(dna).get("typeName", "chimaera2v3");
                if (className.equals( typeName )) {
                    deviceComboBox.addItem( dna );
                    if (dna.equals( selected ))
                        deviceComboBox.setSelectedItem( dna );
                }       
            }
        } catch (java.util.prefs.BackingStoreException bse) {
        } 
        return deviceComboBox;
    } /* makeDeviceComboBox */

    /**
     * Get hardware preferences node containing hardwareId.
     * @return node
     * @deprecated use enumeration
     */
    @Deprecated
    public static Preferences getDevicePreferences(Class c, String panelType) {
        Preferences panelTypeNode = Preferences.userNodeForPackage( c ).node(panelType);    
        String config = panelTypeNode.get("hardwareId", "default");
        // node() creates the node if it is absent, so an unknown or "default" id yields an empty
        // node rather than null.
        return Preferences.userRoot().node( "Hardware/Xilinx" ).node( config ); 
    } /* getDevicePreferences */
}
