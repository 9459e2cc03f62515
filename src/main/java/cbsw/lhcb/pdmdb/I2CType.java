/*
 * Holds the raw attributes of one I2C element, which JAXB fills and I2CAdapter reads to pick and
 * build the device class.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class I2CType {
	@XmlAttribute(name="type")
	String type;
	@XmlAttribute(name="smbBus")
	int smbBus;
	@XmlAttribute(name="smbAddress")
	int smbAddress;
	@XmlAttribute(name="txrxBaseAddress")
	int txrxBaseAddress;
	@XmlAttribute(name="id")
	String id;
}
