/*
 * Loads command descriptors from an XML document once, when the class is first used, and indexes
 * them by name. Unmarshalling goes through the annotated setter into the shared static list, and
 * getDescriptor and getI2cChannel read the map built from it.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="scacommands")
@XmlAccessorType(XmlAccessType.NONE)
class LpGbtScTx
{
    
    public static ArrayList<ScaCommandDescriptor> descriptors;
    public static HashMap<String, ScaCommandDescriptor> map;
    
    /**
     * The list must already be filled by the unmarshal step when the map is built, or forEach
     * fails on null. A repeated name keeps the later descriptor.
     */
    static
    {
        Cbsw.unmarshal("http://config.example/lhcb/PDMDB/lpgbt/SCTXCommands.xml", LpGbtScTx.class);
        map = new HashMap<String, ScaCommandDescriptor>();
        descriptors.forEach(d -> {map.put(d.getName(), d);});
    }
    
    @XmlElement(name="SCACommand")
    public void setDescriptors(ArrayList<ScaCommandDescriptor> descriptors)
    {
        LpGbtScTx.descriptors = descriptors;
    }

    public ArrayList<ScaCommandDescriptor> getDescriptors()
    {
        return descriptors;
    }
    
    public LpGbtScTx()
    {
    }
    
    /**
     * Returns null unless the text before the first underscore or slash is I2C. Otherwise it
     * decodes the last slash segment and adds 3, so I2C_X/0x2 gives 5.
     */
    public static Byte getI2cChannel(String name)
    {
        String[] parts = name.split("[_/]");
        String[] slashParts = name.split("/");
        if (parts[0].equals("I2C"))
        {
            // I2C channel numbers are offset by 3
            return (byte) (Integer.decode(slashParts[slashParts.length - 1]).intValue() + 3);
        }
        return null;
    }
    
    /**
     * I2C names are looked up by the part before the first slash, and other names by the whole
     * name. An unknown name returns null.
     */
    public static ScaCommandDescriptor getDescriptor(String name)
    {
        ScaCommandDescriptor rv;
        String[] parts = name.split("[_/]");
        String[] slashParts = name.split("/");
        if (parts[0].equals("I2C"))
        rv = map.get(slashParts[0]);
        else
        rv = map.get(name);
        return rv;
    }
    
    public static void main(String[] args)
    {
        descriptors.forEach(d -> System.out.println(d.getName()));
    }
}
