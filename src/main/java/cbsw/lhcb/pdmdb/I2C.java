/*
 * Abstract base for an I2C device read from XML, which gets its bus, device address, base address
 * and id as attributes and passes named field reads and writes to a control-status register set.
 * init must run after csr is set and before any put, get or generalCall, because it stores the
 * register I/O and hands this device to csr. The panel and load also come from csr, and the panel
 * is named after the id.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.Io;
import cbsw.RegisterIo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** I2C device whose registers are handled as a control-status register set.
 * Fields are read and written through the control-status register set.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class I2C implements Io {
	@XmlAttribute(name="txrxBaseAddress")
	int txrxBaseAddress;
	@XmlAttribute(name="smbBus")
	int bus;
	@XmlAttribute(name="smbAddress")
	int address;
	@XmlAttribute(name="id")
	String id;

	RegisterIo io;
	I2cIo i2cIo;

	Csr csr;

	JComboBox<String> regNameCB;
	JTextField regValueTF;

	public I2C() {
		super();
	}

	public I2C(String id, int bus, int address, int txrxBaseAddress) {
		super();
		this.id= id;
		this.bus = bus;
		this.address = address;
		this.txrxBaseAddress = txrxBaseAddress;
	}

	/**
	 * csr must already be set here, or this throws NullPointerException.
	 */
	public void init(RegisterIo io, I2cIo i2cIo) {
		this.io= io;
		csr.setIo(this);

		this.i2cIo= i2cIo;
	}

	public void setId(String id) {
		this.id= id;
	}

	public String getId() {
		return this.id;
	}

	public Csr getCsr() {
		return csr;
	}

	public JPanel makePanel() {
		JPanel jp= csr.makePanel();
		jp.setName(id);
		return jp;
	}

	/** Send an I2C general call with the given data byte.
	 */
	public void generalCall(byte data) {
		// The six bytes are written little-endian: the 16-bit value 1, a zero byte, the data byte,
		// then 0xc000 low byte first, giving 01 00 00 data 00 c0.
		ByteBuffer bb= ByteBuffer.allocate(6);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.clear();
		bb.putShort((short)1);
		bb.put((byte)0);
		bb.put(data);
		bb.putShort((short)0xc000);
		// flip sets the limit to 6 and the position to 0, so io.put sees all six bytes.
		bb.flip();
		try {
			io.put(txrxBaseAddress, bb);
		} catch(Exception e) {
			throw new RuntimeException("I2C.generallCall(): " + e);
		}
	}

	@Override
	public void put(String name, String value) {
		csr.put(name, value);
	}

	@Override
	public String get(String name) {
		return csr.get(name);
	}

	@Override
	public void put(ByteBuffer bb) {
		this.put(0, bb.array());
	}

	public void load() {
		csr.load();
	}

	abstract public void setDefaults();
}
