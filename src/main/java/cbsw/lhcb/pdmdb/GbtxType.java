/*
 * JAXB-bound entry for one GBTx with type, id, mgt, txrx base address and a GBT address, the last
 * taken from the gbtAddress attribute into address.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class GbtxType {
    @XmlAttribute(name = "type")
    String type;
    @XmlAttribute(name = "gbtAddress")
    int address;
    @XmlAttribute(name = "txrxBaseAddress")
    int txrxBaseAddress;
    @XmlAttribute(name = "id")
    String id;
    @XmlAttribute(name = "mgt")
    int mgt;
}
