/*
 * Maps an XML power-sensor id and ADC channel onto an SC. init stores the SC and clears that
 * channel's current source, and it must run before getAdc reads the channel.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType( XmlAccessType.NONE )
class PdmdbPowerSensor {

  Sc sca;

  @XmlAttribute( name = "id" )
  String name;

  @XmlAttribute( name = "adc" )
  int adc;

  public void init( Sc sca ) {
	  this.sca = sca;
    sca.adcCurrentSource.clear( adc );
  }

  public String getName() {
    return name;
  }

  public PdmdbPowerSensor() {
  }

  public int getAdc(){
	  return sca.getAdc( adc );
  }
}
