/*
 * Loads the chip's register map once, when the class is first used, and keeps it in static fields
 * shared by every user. The first static block unmarshals an XML description through Cbsw, whose
 * annotated setters fill csrSize and descriptors; the second indexes those descriptors by register
 * name. Static initializers run in source order, so map is created between the two blocks, before
 * it is filled.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="picotdc")
class PicoTDCMap {
	
	public static int csrSize;
	/**
	 * The setters are instance methods but write static fields, so whichever instance the
	 * unmarshaller builds fills the shared state.
	 */
	@XmlAttribute public void setCsrSize(int csrSize) {PicoTDCMap.csrSize = csrSize;}
	public  int getCsrSize() {return PicoTDCMap.csrSize;}
	
	public static ArrayList<RegisterDescriptor> descriptors;
	@XmlElement(name="register") public void setDescriptors(ArrayList<RegisterDescriptor> descriptors) {PicoTDCMap.descriptors = descriptors;}
	public ArrayList<RegisterDescriptor> getDescriptors() {return PicoTDCMap.descriptors;}
	
	static {
	Cbsw.unmarshal("http://config-server.example/lhcb/picoTDC/xml/picotdc.xml", PicoTDCMap.class);
	if (descriptors == null) System.err.println("PicoTDCMap.descriptors is null");
	}
	
	public static HashMap<String, RegisterDescriptor> map = new HashMap<String,RegisterDescriptor>();
		
	static {
		// Index descriptors by register name
		for (RegisterDescriptor descriptor: descriptors) map.put(descriptor.getName(), descriptor);
	}

	public PicoTDCMap() {

	}
}
