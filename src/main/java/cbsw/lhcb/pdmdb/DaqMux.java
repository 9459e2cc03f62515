/*
 * Holds a mux id and a base address bound from XML attributes. As an Io it supports neither put
 * nor get; both always throw.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Io;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class DaqMux implements Io {
	@XmlAttribute(name="id")
	int mux;
	@XmlAttribute(name="baseAddress")
	int baseAddress;
	
	public int getId() {
		return mux;
	}
	
	public int getBaseAddress() {
		return baseAddress;
	}

	@Override
	public void put(int offset, byte[] b) {
	    throw new RuntimeException("DaqMux.put(): Operation not supported by device.");
	}

	@Override
	public void get(int offset, byte[] b) {
	    throw new RuntimeException("DaqMux.get(): Operation not supported by device.");		
	}
}
