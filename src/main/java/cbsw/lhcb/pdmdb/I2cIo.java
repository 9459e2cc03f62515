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
	 * Write data to device smbAddress on bus smbBus, from the register given in offset. Bus and
	 * address are bytes here, unlike the int fields of I2C.
	 */
	public void i2cPut(byte smbBus, byte smbAddress, ByteBuffer offset, byte[] data);

	/** Get some bytes using an I2C master.
	 * @param smbBus bus number
	 * @param smbAddress device address
	 * @param offset register to read from
	 * @param data put the received bytes in this array
	 */
	public void i2cGet(byte smbBus, byte smbAddress, ByteBuffer offset, byte[] data);
	public void i2cPrepareMulti(byte bus, byte i2cSlaveAddress, ByteBuffer data);
	public void i2cPrepareMulti(byte bus, byte i2cSlaveAddress);
	public void i2cWriteMulti(byte bus, int nBytes);
	public void i2cReadMulti(byte bus, short nBytes, byte[] data, int byteOffset);
}
