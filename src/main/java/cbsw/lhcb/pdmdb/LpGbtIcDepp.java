package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** CBSW LpGbtIcDepp class: represents a single LpGBT in the MU and accessed via the IC.
  */
@XmlAccessorType(XmlAccessType.NONE)
public class LpGbtIcDepp extends LpGbtParent {
  /**
   * Static, so every link shares one lock. This keeps the shared gbt.ic.select value from changing
   * between selecting mgt and completing the transfer.
   */
  private static final ReentrantLock icLock = new ReentrantLock(); //!< Lock to serialise IC transactions.

  /** Constructor.
    * This contructor is called by JAXB.
    */
  public LpGbtIcDepp() {
  }

  /** Constructor.
    * This contructor creates a LP-GBT accessed via the IC.
    * @param id identifier.
    * @param mgt link id.
    * @param address I2C address, with R/W bit cleared.
    * @param txrxBaseAddress Base address in DePP controller.
    */
  public LpGbtIcDepp(String id, int mgt, int address, int txrxBaseAddress) {
    super(id, mgt, address, txrxBaseAddress);
  }

  /** Write a byte array to registers.
    */
  @Override
  public void put(int address, byte[] array) {
    icLock.lock();
    try {
      // Update GBT select value
      MuDaq.cfg.put("gbt.ic.select", mgt);

      // Overhead is 11 bytes: a 4-byte controller header, a 6-byte IC header, and one byte after
      // the payload for putParity. The length field 7 + n covers the IC header, payload and
      // parity, e.g. 4 data bytes give 11.
      ByteBuffer b = ByteBuffer.allocate(11 + array.length);
      b.order(ByteOrder.LITTLE_ENDIAN);

      // Controller header
      b.putShort((short)(7 + array.length));
      b.putShort((short)0);

      // IC frame header
      b.put((byte)(this.address << 1));
      b.put((byte)1);
      b.putShort((short)array.length);
      b.putShort((short)address);

      // Payload data
      b.put(array);

      // Calculate IC parity
      putParity(b);

      // Invoke I/O
      this.io.put(this.txrxBaseAddress, b);
    }
    catch (Exception e) {
      throw(new RuntimeException("LpGbtIcDepp::put(): " + e));
    }
    finally {
      // Unlocking in finally keeps a failed transfer from blocking all other links.
      icLock.unlock();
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
    // The lock is held through the 200 ms response wait, so concurrent IC accesses serialise at
    // that pace.
    icLock.lock();
    try {
      // Update GBT select value
      MuDaq.cfg.put("gbt.ic.select", mgt);

      ByteBuffer b = ByteBuffer.allocate(11);
      b.order(ByteOrder.LITTLE_ENDIAN);

      // Controller header
      b.putShort((short)7);
      b.putShort((short)0);

      // IC frame header
      b.put((byte)(this.address << 1 | 1));
      b.put((byte)1);
      b.putShort((short)dst.length);
      b.putShort((short)address);

      // Calculate IC parity
      putParity(b);

      // Invoke I/O
      this.io.put(this.txrxBaseAddress, b);

      // Time for the response
      Thread.sleep(200);

      // Read data
      byte [] buffer = new byte [0x200];
      this.io.get(this.txrxBaseAddress, 0, buffer);
      // Reply data starts at offset 6 of the 512-byte buffer. A dst longer than 506 bytes fails
      // here and is rethrown as a RuntimeException.
      System.arraycopy(buffer, 6, dst, 0, dst.length);
    }
    catch (Exception e) {
      throw(new RuntimeException("LpGbtIcDepp.get(): " + e));
    }
    finally {
      icLock.unlock();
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

  /** Fuse the chip (not implemented).
    * @param callback User function called after each byte is fused.
    */
  @Override
  public void fuse(Runnable callback) {
  }
}
