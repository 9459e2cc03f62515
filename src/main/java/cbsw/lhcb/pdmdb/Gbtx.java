/*
 * Holds the gbtx register table, FSM state names and csr size in static fields that JAXB fills
 * through the setters when the static initializer unmarshals the XML description. map indexes
 * descriptors by name once loading ends, and get returns null for a name not in it.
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
@XmlRootElement(name="gbtx")
class Gbtx
{
    public static ArrayList<RegisterDescriptor> descriptors;
    public static ArrayList<String> fsmStates;
    public static HashMap<String, RegisterDescriptor> map;
    public static int csrSize;
    
    static
    {
        // Runs once on first use of the class; descriptors must be filled by this call before the
        // loop below reads it.
        Cbsw.unmarshal("http://xml.detector-lab.example/lhcb/PDMDB/xml/gbtx2.xml", Gbtx.class);

        map = new HashMap<>();
        
        for(RegisterDescriptor r : descriptors)
        {
            map.put(r.getName(), r);
        }
    }

    @XmlAttribute
    public void setCsrSize(int csrSize)
    {
        Gbtx.csrSize = csrSize;
    }

    @XmlElement(name="register")
    public void setDescriptors(ArrayList<RegisterDescriptor> r)
    {
        Gbtx.descriptors = r;
    }
    
    public ArrayList<RegisterDescriptor> getDescriptors()
    {
        return Gbtx.descriptors;
    }

    @XmlElement(name="fsmState")
    public void setFsmStates(ArrayList<String> s)
    {
        Gbtx.fsmStates = s;
    }
    
    public ArrayList<String> getFsmStates()
    {
        return Gbtx.fsmStates;
    }
    
    public Gbtx()
    {
    }

    public static RegisterDescriptor get(String id)
    {
            return map.get(id);
    }
}
