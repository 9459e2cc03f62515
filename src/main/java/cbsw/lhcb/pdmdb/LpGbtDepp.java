package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** CBSW LpGbtDepp class: represents a single LpGBT link in DePP mode.
  */
@XmlAccessorType(XmlAccessType.NONE)
public class LpGbtDepp extends LpGbtParent {
  /** Constructor.
    * This contructor is called by JAXB.
    */
  public LpGbtDepp() {
  }

  /** Constructor.
    * This contructor creates a simple DePP link.
    * @param id identifier.
    * @param mgt link id.
    * @param address I2C address, with R/W bit cleared.
    * @param txrxBaseAddress Base address in DePP controller.
    */
  public LpGbtDepp(String id, int mgt, int address, int txrxBaseAddress) {
    super(id, mgt, address, txrxBaseAddress);
  }

  /** Write a byte array to registers.
    */
  @Override
  public void put(int address, byte[] array) {

    // Allocate ByteBuffer
    ByteBuffer b = ByteBuffer.allocate(7 + array.length);
    // Frame layout: 16-bit length, slave byte, 16-bit register address, payload, then 16-bit
    // footer 0xC000. Multi-byte fields go low byte first. Overhead is 7 bytes, e.g. 3 data bytes
    // give a 10-byte frame.
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.clear();

    // Tx header
    b.putShort((short)(2 + array.length));
    // The slave address is shifted left by one, leaving bit 0 clear for a write. The length field
    // above counts the 2 address bytes plus the payload, e.g. 3 data bytes give 5.
    b.put((byte)(this.address << 1));
    b.putShort((short)address);

    // Payload data
    b.put(array);

    // Tx footer
    b.putShort((short)0xC000);

    // Invoke I/O
    b.flip();
    // flip sets the limit to the end of the written frame before it is sent.
    try {
      this.io.put(this.txrxBaseAddress, b);
    }
    catch (Exception e) {
      throw(new RuntimeException("LpGbtDepp.put(): " + e));
    }
  }

  /** Write a byte buffer to registers.
    */
  public void put(ByteBuffer src) {
    put(0, src.array());
  }

  /** Read a byte array from registers.
    */
  @Override
  public void get(int address, byte[] dst) {
    // Allocate ByteBuffers
    byte [] reply = new byte [dst.length + 1];
    // The request is a write of the register address followed by a read. The count word is 0x4000
    // plus dst.length + 1, e.g. 3 bytes give 0x4004. The final slave byte has the R/W bit set.
    ByteBuffer b = ByteBuffer.allocate(8);
    b.order(ByteOrder.LITTLE_ENDIAN);

    b.clear();

    // Tx header
    b.putShort((short)2);
    b.put((byte)(this.address << 1));
    b.putShort((short)address);
    b.putShort((short)(0x4000 + reply.length));

    // Tx footer
    b.put((byte)(this.address << 1 | 1));

    // Invoke I/O
    b.flip();
    try {
      // The reply carries one extra leading byte, so data is copied from reply[1].
      this.io.put(this.txrxBaseAddress, b);

      // Read back data
      this.io.get(this.txrxBaseAddress, reply);

      // Copy result to dst
      System.arraycopy(reply, 1, dst, 0, dst.length);
    }
    catch (Exception e) {
      throw(new RuntimeException("LpGbtDepp.get(): " + e));
    }
  }

  /** Reset this link.
    * This primitive issues a soft reset with the watchdog disabled.
    */
  @Override
  public void reset() {
    // Disable the watchdog
    csr.put("watchdog.enable", "0");
    // Both watchdog fields stay 0 while softReset runs and are set back to 1 afterwards.
    csr.put("watchdog.startup-timeout-enable", "0");

    softReset();

    // Re-enable the watchdog
    csr.put("watchdog.enable", "1");
    csr.put("watchdog.startup-timeout-enable", "1");
  }

  /** Fuse the chip.
    * The programming CSR is reset to the minimal configuration and all non-zero CSR bytes are fused.
    * @param callback User function called after each byte is fused.
    */
  @Override
  public void fuse(Runnable callback) {
    // Reset CSR to the minimal configuration
    csr.getCsrBits().clear();
    // The CSR is cleared first so only bits set by minimal() are fused.
    minimal();

    // Covers registers 0 to 366. Bytes past the last set bit come back as zero and are skipped.
    byte [] array = Arrays.copyOfRange(csr.getCsrBits().toByteArray(), 0, 367);
    int address = 0;

    // Fuse non-zero bytes
    System.err.println("--- Fusing non-zero bytes ---");
    try {
      for(byte b : array) {
        // Zero bytes are not programmed, but the address still advances.
        if (b != 0) {

          // Program data
          put(238, new byte [] { (byte)address, (byte)(address >> 8), b });

          // Readback data for checking
          byte [] rb = new byte [3];
          get(238, rb);
          // Any readback mismatch aborts the loop. No later byte is fused.
          if (rb[0] != (byte)address)
            throw(new RuntimeException("Fuse address LSB error"));
          if (rb[1] != (byte)(address >> 8))
            throw(new RuntimeException("Fuse address MSB error"));
          if (rb[2] != b)
            throw(new RuntimeException("Fuse value error"));

          // Print to System.err
          System.err.println(String.format("[%03d,%03x] %02X", address, address, b));

          // Callback
          try {
            // A null or throwing callback is ignored and also skips the 10 ms pause; fusing
            // continues.
            callback.run();
            Thread.sleep(10);
          } catch (Exception e) {
            // Do nothing
          }
        }
        address++;
      }
    }
    catch (Exception e) {
      throw(new RuntimeException("LpGbtDepp.fuse(): " + e));
    }
  }
}
