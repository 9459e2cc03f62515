package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.Io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="picotdc")
public class PicoTDCI2C extends PicoTDC implements Io {
	
	public PicoTDCI2C() {
		super();
	}

	public PicoTDCI2C(String id, int bus, int address, int ioAddress) {

		super(id, bus, address, ioAddress);
		csr = new Csr(ioAddress, PicoTDCMap.csrSize, PicoTDCMap.descriptors, PicoTDCMap.map);
	}

	/**
	 * since I2C is more or less the same across different devices
	 * this function should move to the base I2C class
	 */
	public void put(int register, byte[] data) {

		// allocate the buffer
		ByteBuffer myBuffer = ByteBuffer.allocate(6 + data.length);
		
		// set the byte order insider the buffer
		myBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// clear buffer to make sure that we do not have anything left in the buffer
		myBuffer.clear();
		
		// put the length into the buffer (register byte + data)
		myBuffer.putShort((short) (1+data.length));
		
		// put the address
		myBuffer.put((byte) (address << 1));
		
		// put the register
		myBuffer.put((byte) (register & 0xFF));
		
		// put data
		myBuffer.put(data);
		
		// set the ctrl bit
		myBuffer.putShort((short) (0xC000));
		
		// flip
		myBuffer.flip();

		// The frame holds a little-endian length (register byte plus data), the address shifted
		// left one, the register low byte, the data, then 0xC000. For address 0x20, register 0x05
		// and one data byte: 02 00 40 05 xx 00 C0.
		try {
			io.put(txrxBaseAddress,myBuffer);
		} catch (Exception e) {
			// Checked failures are rethrown unchecked.
			throw new RuntimeException("PicoTDCI2C.put(): "+e);
		}

	}

	/**
	 * Two transfers: a write of the register byte, then a read request carrying flag 0x4000 plus
	 * the byte count.
	 */
	public void get(int register, byte[] data) {

		ByteBuffer myBuffer = ByteBuffer.allocate(7);
		myBuffer.order(ByteOrder.LITTLE_ENDIAN);
		myBuffer.clear();

		// put the length into the buffer
		myBuffer.putShort((short) (1));

		// put the address
		myBuffer.put((byte) (address << 1));

		// put the register
		myBuffer.put((byte) (register));

		// set the ctrl bit
		myBuffer.putShort((short) (0xC000));

		// flip
		myBuffer.flip();

		try {
			io.put(txrxBaseAddress, myBuffer);
		} catch (Exception e) {
			// This message covers the register-select write.
			throw new RuntimeException("PicoTDCI2C.put(): "+e);
		}

		// The reply starts with one extra byte, so one more byte is read than asked for.
		byte[] realData = new byte[data.length + 1];

		myBuffer.clear();

		// read flag plus the length of the read
		myBuffer.putShort((short) (0x4000 + realData.length));
		/* For this device we have 7-bit addressing, use the lsbit as the read bit.
		 */
		myBuffer.put((byte) ((address << 1) | 1));	// Now do regular read.
		myBuffer.flip();

		try {
			io.put(txrxBaseAddress, myBuffer);
			// read one byte more, because of the leading 0
			io.get(txrxBaseAddress, realData);
			// The leading byte is dropped, and the rest fills data.
			System.arraycopy(realData, 1, data, 0, data.length);
		} catch (Exception e) {
			throw new RuntimeException("PicoTDCI2C.get(): "+e);		
		}
	
	}

	public void setDefaults() {
		System.err.println("Configuring "+getId());
		csr.getCsrBits();
	}

}
