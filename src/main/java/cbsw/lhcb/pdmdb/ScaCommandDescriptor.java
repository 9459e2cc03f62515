package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One SCACommand of a command table. Length and code are written in hex, as the GBT-SCA manual
 * gives them. Each data character is '-' for a zero byte or a hex digit that picks one of the 4
 * data bytes.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ScaCommandDescriptor {

	@XmlAttribute(name="name") String name;
	// A channel such as 0x02, or the comma list of channels the SCA expert panel offers
	@XmlAttribute(name="channel") String channel;
	@XmlAttribute(name="data") String data="";
	byte length;
	byte code;

	@XmlAttribute(name="length") void setLength(String s) { length=Integer.decode(s).byteValue(); }
	String getLength() { return String.format("0x%02x", length); }

	@XmlAttribute(name="code") void setCode(String s) { code=Integer.decode(s).byteValue(); }
	String getCode() { return String.format("0x%02x", code); }

	public String getName() { return name; }

	public String getChannel() { return channel; }
}
