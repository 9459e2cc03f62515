package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;

/** I2C access to a target.
 * Reads and writes from and to the target, possibly extracting 
 * from and placing into a byte array.
 */
public interface I2cIo {

	/** Put some bytes using an I2C master.
	 */
	public void i2cPut(ByteBuffer bb);

	/**
	 * Write bb to device smbAddress on bus smbBus, with the nack code placed in nackCode as in
	 * i2cGet. Bus and address are bytes here, unlike the int fields of I2C.
	 */
	public void i2cPut(byte smbBus, byte smbAddress, ByteBuffer bb, byte[] nackCode);

	/** Get some bytes using an I2C master.
	 * @param smbBus bus number
	 * @param smbAddress device address
	 * @param bb put the received bytes in this ByteBuffer
	 * @param nackCode place nack code in this array
	 */
	public void i2cGet(byte smbBus, byte smbAddress, ByteBuffer bb, byte[] nackCode);
	public void i2cPrepareMulti(byte cb, byte cb1, ByteBuffer bb);
	public void i2cPrepareMulti(byte cb, byte cb1);
	public void i2cWriteMulti(byte count, int txuStatus);
	public void i2cReadMulti(byte nack, short size, byte[] reply, int rxuStatus);
}
