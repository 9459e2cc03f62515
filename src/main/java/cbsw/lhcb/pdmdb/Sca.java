/*
 * Loads SCA command descriptors from XML into a static list at class initialization, then indexes
 * them by name. Static blocks run in source order, so map exists before the second block fills it.
 * Lookups map I2C keys onto a shared descriptor and a numbered channel.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="scacommands")
class Sca {
	
	public static ArrayList<ScaCommandDescriptor> descriptors;
	@XmlElement(name="SCACommand") public void setDescriptors(ArrayList<ScaCommandDescriptor> descriptors) { Sca.descriptors = descriptors;}
	public ArrayList<ScaCommandDescriptor> getDescriptors() {return Sca.descriptors; }
	
	static {
		Cbsw.unmarshal("http://config-server.example/lhcb/PDMDB/sca/SCATXCommands.xml", Sca.class);		
	}
	
	public static HashMap<String, ScaCommandDescriptor> map = new HashMap<String,ScaCommandDescriptor>();

	static {
		descriptors.forEach((i) -> {
			map.put(i.getName(),i);
		});
	}

	public Sca() {  }


	//
	//	 I2C keys have the form "I2C..../<n>"; the channel is n + 3.
	//
	public static Byte getI2cChannel(String key) {
		// Splitting on "_" or "/" only decides whether the key is I2C; the channel comes from the
		// last "/" segment. For "I2C_W/2", parts[0] is "I2C" and 2 + 3 gives channel 5;
		// Integer.decode also accepts a "0x" prefix.
		String[] parts = key.split("[_/]");
		String[] slashParts = key.split("/");
		if(parts[0].equals("I2C")) {
		return (byte) (Integer.decode(slashParts[slashParts.length-1])+3);
		}
		return null;
	}
	
	//
	//	 I2C keys are looked up by the part before the first "/",
	//	 all other keys as they are.
	//
	public static ScaCommandDescriptor getDescriptor(String key) {
		String[] parts = key.split("[_/]");
		String[] slashParts = key.split("/");
		ScaCommandDescriptor found;

		// For "I2C_W/2" the lookup key is "I2C_W", so every channel shares one descriptor.
		if(parts[0].equals("I2C")) found = Sca.map.get(slashParts[0]);
		else found = Sca.map.get(key);
		return found;
	}

	
	/**
	 * Referencing Sca triggers its static loading, then each descriptor name is printed.
	 */
	public static void main(String[] args) {
		Sca.descriptors.forEach((i) -> {System.out.println(i.getName());});

	}
}
