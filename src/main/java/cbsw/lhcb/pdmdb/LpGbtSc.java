package cbsw.lhcb.pdmdb;

import cbsw.CsrBitSet;

import java.util.Arrays;
import java.util.BitSet;

/**
 *
 * Class to map general Sc functions into GBT
 */
public class LpGbtSc extends Sc
{
  // Make this available to static methods
  public static LpGbtSc staticThis;
  
  GbtGrandParent gbt;  // This is the GBT to whom we relay instructions

  public LpGbtSc()
  {
    LpGbtSc.staticThis = this;
    gpioDirection = new BitSet(16);
    gpioOut       = new BitSet(16);
    adcCurrentSource = new BitSet(8);
  }

  
  public void setGbt(GbtGrandParent pi_gbt)
  {
    this.gbt = pi_gbt;
  }
  

  public void setup()
  {
    gbt.put("dac.voltage.enable"   , "1" );  // Activate voltage DACs
    byte[] m_dacBts = Arrays.copyOfRange(adcCurrentSource.toByteArray(), 0, 1);
    // Each bit turns on a current DAC so 8 possible.
    gbt.put("dac.current.ch.enable", String.format("", m_dacBts[0]));
    gbt.put("dac.current.value"     , "10" );
    gbt.put("dac.current.enable"    , "1" );
    gbt.put("vref.enable"          , "1" );
    gbt.put("adc.enable"           , "1" );
    gpioOut.set(0);
    gpioOut.clear(1);
    gpioDirection.set(0);
    gpioDirection.set(1);
    putPio();    
  }

  
  void putPio()
  {
    byte[] m_bts = Arrays.copyOfRange(gpioDirection.toByteArray(), 0, 2);
    gbt.put("pio.direction", String.format("", m_bts[0], m_bts[1]));
    byte[] m_opbts = Arrays.copyOfRange(this.gpioOut.toByteArray(), 0, 2);
    gbt.put("", String.format("", m_opbts[0], m_opbts[1]));
  }
  
  
  public void tbCarrierPulse()
  {
    byte[] m_req = new byte[] {(byte) 2};
    gbt.put( 86, m_req);
    try {Thread.sleep(10);} catch (InterruptedException e) {}
    m_req[0] = (byte) 1;
    gbt.put( 86, m_req);
  }

  
  @Override
  public void setDac(int pi_dacIndex, int pi_dacValue)
  {
    // Here 'pi_dacIndex' not used as hi and lo values have
    // fixed addresses in GBTX address map.
    gbt.put("dac.voltage.value.h", String.format("", ((pi_dacValue>>8)&0xf)));
    gbt.put("dac.voltage.value.l", String.format("",   (pi_dacValue   &0xff)));
    
    return;
  }

  
  @Override
  public void setGpio(int pi_pin, GpioState pi_setState)
  {
    if(pi_setState == GpioState.ASSERTED) // 1 => assert(high)
    {
      this.gpioOut.set(pi_pin);
    }
    else
    {
      this.gpioOut.clear(pi_pin);
    }
    this.putPio();        
  }  

  
  @Override
  public void setGpio(int pi_pin, GpioDirection pi_direction)
  {
    if(pi_direction == Sc.GpioDirection.OUT)
    {
      this.gpioDirection.set(pi_pin);
    }
    else
    {
      this.gpioDirection.clear(pi_pin);
    }
    this.putPio();     
  }
  
  
  @Override
  public void gpioControl(String[] pi_gpioSettings)
  {
    for (String m_gpioSetting : pi_gpioSettings)
    {
      String[] m_gpioSets = m_gpioSetting.split(":");
      int m_gpioIdx = Integer.decode(m_gpioSets[0]);
      if(m_gpioSets[1].equalsIgnoreCase("out"))
      {
        this.gpioDirection.set(m_gpioIdx);
      }
      else
      {
        this.gpioDirection.clear(m_gpioIdx);
      }

      if(m_gpioSets[2].equals("1"))
      {
        this.gpioOut.set(m_gpioIdx);
      }
      else
      {
        this.gpioOut.clear(m_gpioIdx);
      }
    }
    this.putPio();
  }
  
  
  /**
   * Return a BitSet indicating the state of the GPIO pins.
   */
  public BitSet getGpioState()
  {
    // We don't need to buffer locally. Return a BitSet showing the state
    BitSet m_bs = new BitSet(16);
    CsrBitSet m_csr = this.gbt.readBits();
    for(int i=0; i<16; i++)
      if(m_csr.get("" + i + "").equals("01"))
        m_bs.set(i);
    return(m_bs);
  }
  
  
  // Enables current source on ADC inputs. Set bit representing channel1
  // to 1 to turn on current source on channel 1.
  @Override
  public void setAdcCurrentSource(int pi_channel, int pi_enable)
  {
    if(pi_enable == 1)
      adcCurrentSource.set(pi_channel);
    else
      adcCurrentSource.clear(pi_channel);
    byte[] m_bts = Arrays.copyOfRange(adcCurrentSource.toByteArray(), 0, 1);
    gbt.put("dac.current.ch.enable", String.format("", m_bts[0]));
  }
  
  
  @Override
  public int getAdc(int pi_channel)
  {
    // Configure GBT ADC. 
    gbt.put("adc.in.select.n", "");
    gbt.put("adc.in.select.p", String.format("", pi_channel));               //; chose channel
    gbt.put("adc.convert", "1");                      // Turn ADC on
    // Wait for it to turn on
    for(int timeout = 10; timeout > 0; timeout--)
    {
      try{Thread.sleep(10);}catch(InterruptedException e){}
      if(!gbt.get("").equals("00"))
        break;
    }
    
    return(Integer.parseInt(gbt.get("") + 
                            gbt.get(""), 16));
  }  
  
  
  @Override
  public void setAdcGain(int pi_gain)
  {
    gbt.put("", String.format("", pi_gain&0x3));
  }


  @Override
  public int getAdcGain()
  {
    return(Integer.valueOf(gbt.get("") ));
  }


}
