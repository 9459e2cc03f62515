/*
 * Binds one pt1000 entry (id name and adc number) from XML; init calls set with its adc number on
 * sca's adcCurrentSource, and getAdc returns sca.getAdc for that number.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType (XmlAccessType.NONE)
class EcPt1000
{
    @XmlAttribute(name="id")
    String name;

    @XmlAttribute(name="adc")
    int adc;
    
    public String getName()
    {
        return name;
    }
    
    public EcPt1000()
    {
        
    }
    Sc sca;
    public void init(Sc sca)
    {
        this.sca=sca;
        sca.adcCurrentSource.set(adc);
    }
    
    public int getAdc()
    {
        return sca.getAdc(adc);
    }
    
}
