/*
 * Holds SC command descriptors as static state. The static initializer passes LpGbtScRx.class to
 * Cbsw.unmarshal, and descriptors is expected to be filled through setDescriptors, the JAXB-bound
 * SCCommand setter, before map indexes it by name.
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
@XmlRootElement(name = "sccommands")
class LpGbtScRx
{

  public static ArrayList<ScaCommandDescriptor> descriptors;

  public static HashMap<String, ScaCommandDescriptor> map;

  static
  {
    Cbsw.unmarshal("", LpGbtScRx.class);
    map = new HashMap<>();
    // When two descriptors share a name, the later one replaces the earlier in map.
    descriptors.forEach(m_descriptor -> map.put(m_descriptor.getName(), m_descriptor));
  }

  @XmlElement(name = "SCCommand")
  public void setDescriptors(ArrayList<ScaCommandDescriptor> pi_descriptors)
  {
    LpGbtScRx.descriptors = pi_descriptors;
  }

  public ArrayList<ScaCommandDescriptor> getDescriptors()
  {
    return (descriptors);
  }

  public LpGbtScRx()
  {
  }

  /**
   * Returns null when the chosen key is not in map.
   */
  public static ScaCommandDescriptor getDescriptor(String pi_whole)
  {
    String[] m_blockParts = pi_whole.split("");
    String[] m_tmp = pi_whole.split("");
    ScaCommandDescriptor m_descriptor;
    if (m_blockParts[0].equals(""))
    {
      String m_name = m_tmp[0];
      m_descriptor = map.get(m_name);
    }
    else
    {
      String m_relativeName = pi_whole;
      m_descriptor = map.get(m_relativeName);
    }
    return (m_descriptor);
  }

  public static void main(String[] pi_args)
  {
    LpGbtScRx.descriptors.forEach(m_descriptor -> System.out.println(m_descriptor.getName()));
  }
}
