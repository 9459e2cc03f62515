package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** LpGBT accessed via the I2C bus of an SCA.
  */
@XmlAccessorType(XmlAccessType.NONE)
public class LpGbtControl extends GbtxParent {
  ScaDepp sca; //!< SCA controller.
  int dtm; //!< DTM id.
  /**
   * Left at 0 when the XML omits the attribute.
   */
  @XmlAttribute(name="resetGpio") int resetGpio; //!< GPIO bit to reset the LpGBT (default=0).
  int i2cBus; //!< I2C bus id.
  @XmlAttribute(name="i2cSlaveAddress") int i2cSlaveAddress; //!< I2C slave address (default=0).
  @XmlAttribute(name="i2cSlaveSpeed") int i2cSlaveSpeed; //!< I2C slave speed.

  /** Return the DTM number.
    * @return Returns the desired DTM number
    */
  public int getDtm() {
    return dtm;
  }

  /** Write a byte array to registers.
    */
  @Override
  public void put(int address, byte[] b) {
    sca.putI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed, b, address);
  }

  /** Write a byte buffer to registers.
    */
  public void put(ByteBuffer src) {
    // Sends the whole backing array from register 0, ignoring position and limit. The buffer must
    // be array-backed.
    put(0, src.array());
  }

  /** Read a byte array from registers.
    */
  @Override
  public void get(int address, byte[] dst) {
    sca.getI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed, dst, address);
  }

  /** Initialise the controller and the reset GPIO.
    * @param sca SCA controller.
    * @param dtm DTM number.
    * @param i2cBus I2C bus id.
    */
  public void init(ScaDepp sca, int dtm, int i2cBus) {
    // Controller
    this.sca = sca;
    this.dtm = dtm;
    this.i2cBus = i2cBus;

    // Initialise GPIOs
    sca.gpioDirection.clear(resetGpio);
    // The reset pin starts as an input with its output latch cleared. Asserting then only flips
    // the direction bit, so the pin drives the cleared level.
    sca.gpioOut.clear(resetGpio);
  }

  /** Reset LpGBT.
    * This primitive resets the LpGBT via the SCA reset GPIO.
    */
  @Override
  public void reset() {
    // Blocks at least 110 ms: 10 ms held in reset plus a 100 ms settle after release.
    assertReset();
    deassertReset();
  }

  /** Assert reset.
    * This primitive asserts the LpGBT reset via the SCA reset GPIO.
    */
  public void assertReset() {
    // Set GPIO to reset
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.set(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);

    // Hold reset for 10 ms
    try {
      // An interrupt ends the wait early and is swallowed, which also clears the thread's
      // interrupt status.
      Thread.sleep(10);
    } catch (InterruptedException e) {
      // Do nothing
    }
  }

  /** Deassert reset.
    * This primitive deasserts the LpGBT reset via the SCA reset GPIO.
    */
  public void deassertReset() {
    // Clear reset GPIO direction
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.clear(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);

    // Wait 100 ms after releasing reset
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      // Do nothing
    }
  }

  /** Configure LpGBT.
    */
  @Override
  public void configure() {
    // Programs the first 366 CSR bytes starting at register 0. Trailing zero bytes dropped by
    // toByteArray are padded back by copyOfRange.
    try {
      // Program LpGBT core
      put(0, Arrays.copyOfRange(csr.getCsrBits().toByteArray(), 0, 366));

      // Program GBLD registers
      if (gbldCB.isSelected()) {
        programGBLD();
        readGBLD();

        // Read back the registers for cross checking
        byte [] array = new byte [7];
        get(381, array);
        System.out.println("GBLD registers for DTM" + dtm + "." + id);
        for (byte b : array)
          System.out.println(String.format("0x%02X", b));
      }
    }
    catch (Exception e) {
      // Any failure, including unchecked ones, surfaces only as a RuntimeException message. The
      // original exception is not attached as a cause.
      throw new RuntimeException("LpGbtControl.configure(): " + e.toString());
    }
  }

  /** Fuse LpGBT (not implemented).
    */
  @Override
  public void fuse(Runnable callback) {
  }
}
