/*
 * Turns I2CType records read from XML into concrete I2C devices by matching the type attribute
 * exactly, case included, against five fixed strings. The other attributes pass in order to each
 * four-argument constructor. An unknown type gives null, and marshal always returns null.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** XML adapter for implementations of the I2C class.
 * Builds the matching device object from the type attribute.
 */
public final class I2CAdapter extends XmlAdapter<I2CType,I2C> {
	public I2CAdapter() {
		super();
	}

	@Override
	public I2C unmarshal(I2CType type) throws Exception {
		// A missing type attribute leaves type.type null, and this equals call then throws.
		if (type.type.equals("dac6571")) {
			return new Dac6571(type.id, type.smbBus, type.smbAddress, type.txrxBaseAddress);
		} else if (type.type.equals("fastic8")) {
			return new FastIc8I2C(type.id, type.smbBus, type.smbAddress, type.txrxBaseAddress);
		} else if (type.type.equals("fastic8-lpgbt")) {
			return new FastIc8(type.id, type.smbBus, type.smbAddress, type.txrxBaseAddress);
		} else if (type.type.equals("picotdc")) {
			return new PicoTDCI2C(type.id, type.smbBus, type.smbAddress, type.txrxBaseAddress);
		} else if (type.type.equals("picotdc-lpgbt")) {
			return new PicoTDC(type.id, type.smbBus, type.smbAddress, type.txrxBaseAddress);
		}
		return null;
	}

	@Override
	public I2CType marshal(I2C i2c) throws Exception {
		return null;
	}
}
