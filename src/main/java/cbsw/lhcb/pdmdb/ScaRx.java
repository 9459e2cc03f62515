/*
 * Loads SCA command descriptors from XML through JAXB on first use of the class and indexes them
 * by name. The static block needs unmarshal to fill descriptors through the setter before it
 * builds the map.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "scacommands")
@XmlAccessorType(XmlAccessType.NONE)
class ScaRx {
	
    /**
     * Sets the static field, so the instance JAXB creates fills the list shared by the whole
     * class.
     */
    @XmlElement(name = "SCACommand")
    public void setDescriptors(ArrayList<ScaCommandDescriptor> d) {descriptors = d;}
    public ArrayList<ScaCommandDescriptor> getDescriptors() { return descriptors;}
    public static ArrayList<ScaCommandDescriptor> descriptors;
    public static HashMap<String,ScaCommandDescriptor> map;
    public ScaRx(){
    	// instantiated from unmarshal()
    }
	static {
		Cbsw.unmarshal("http://detector-lab.example/lhcb/PDMDB/sca/SCARXCommands.xml", ScaRx.class);
		map = new HashMap<String, ScaCommandDescriptor>();
		// If two descriptors share a name, the later one replaces the earlier in map.
		descriptors.forEach( d -> map.put(d.getName(), d));
	}
	
	public static ScaCommandDescriptor getDescriptor(String name) {
		ScaCommandDescriptor result;
		// For example, "I2C_3/read" gives parts[0] "I2C" and is looked up as "I2C_3". Other names
		// use the full string, and an unknown key returns null.
		String parts[] = name.split("[_/]");
		String slashParts[] = name.split("/");
		if( parts[0].equals("I2C")) {
			result = map.get(slashParts[0]);
		} else {
			result = map.get(name);
		}
		return result;
	}
	public static void main(String[] args) {
		ScaRx.descriptors.forEach( d -> System.out.println(d.getName()));
	}
}
