/*
 * Binds one SEU monitor entry (id name and adc number) from XML; unlike EcPt1000, init calls clear
 * with its adc number on sca's adcCurrentSource, and getAdc returns sca.getAdc for that number.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType (XmlAccessType.NONE)
class EcSeuMonitor
{
    @XmlAttribute(name="id")
    String name;

    @XmlAttribute(name="adc")
    int adc;
    
    public String getName()
    {
        return name;
    }
    
    public EcSeuMonitor()
    {
        
    }

    Sc sca;
    public void init(Sc sca)
    {
        this.sca = sca;
        sca.adcCurrentSource.clear(adc);
   }
    
    public int getAdc()
    {
        return sca.getAdc(adc);
    }
    
}
