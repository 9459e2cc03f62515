/*
 * Holds the chip's register description in static fields that JAXB fills through the setters when
 * the static initializer unmarshals an XML document into this class. The instance only carries the
 * data; every read goes through the statics. map indexes descriptors by name, so for a repeated
 * name the later descriptor replaces the earlier one.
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
@XmlRootElement(name="fastic8")
class FastIc8Map
{
    public static ArrayList<RegisterDescriptor> descriptors;
    public static int csrSize;
    public static HashMap<String, RegisterDescriptor> map;
        
    /**
     * Runs once, the first time the class is used, such as when the FastIc8 constructor reads
     * csrSize.
     */
    static
    {
        Cbsw.unmarshal("http://xml.detector-lab.example/lhcb/FastIC8/xml/fastic8.xml", FastIc8Map.class);

        if(descriptors==null)
        {
            System.err.println("FastIc8Map.descriptors is null");
        }
        
        map = new HashMap<>();
        for(RegisterDescriptor r : descriptors)
        {
            map.put(r.getName(), r);
        }
        
    }

    /**
     * Annotated setters let JAXB write the bound values straight into the static fields.
     */
    @XmlAttribute
    public void setCsrSize(int csrSize)
    {
        FastIc8Map.csrSize = csrSize;
    }

    public int getCsrSize()
    {
        return FastIc8Map.csrSize;
    }
    
    @XmlElement(name="register")
    public void setDescriptors(ArrayList<RegisterDescriptor> r)
    {
        FastIc8Map.descriptors = r;
    }
    
    public ArrayList<RegisterDescriptor> getDescriptors()
    {
        return FastIc8Map.descriptors;
    }
    
    public FastIc8Map()
    {
        
    }
    
}
