/*
 * Raw attributes of a slow-control element, read by ScAdapter; optional numeric attributes that
 * are absent keep Java's default of 0.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class ScType {
	
	@XmlAttribute(name="type") String type;
	@XmlAttribute(name="deppAddress", required=false) int deppAddress;
	@XmlAttribute(name="hdlcAddress", required=false) byte hdlcAddress;
	@XmlAttribute(name="spiFrequency", required=false) int spiFrequency;
		
}
