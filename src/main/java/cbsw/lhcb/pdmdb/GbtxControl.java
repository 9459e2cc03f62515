/*
 * Drives a chip reached over I2C through a ScaDepp, with bus, slave address and speed applied to
 * every put and get. init must run first: it stores sca, dtm and the bus and presets the reset
 * GPIO. reset pulses that GPIO by driving it low and then returning it to input. configure writes
 * the register image from csr and, when the GBLD box is ticked, programs and reads back the GBLD
 * registers.
 */
package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType (XmlAccessType.NONE)
public class GbtxControl extends GbtxParent
{
    // Not bound from XML; set by init along with sca and i2cBus.
    int dtm;
    
    ScaDepp sca;
    
    @XmlAttribute(name="resetGpio")
    int resetGpio;

    int i2cBus;

    @XmlAttribute(name="i2cSlaveAddress")
    int i2cSlaveAddress;

    @XmlAttribute(name="i2cSlaveSpeed")
    int i2cSlaveSpeed;

    public int getDtm()
    {
        return dtm;
    }

    @Override
        public void put(int addr, byte[] data)
        {
            sca.putI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed,  data, addr);
        }

        // Sends the whole backing array from address 0 whatever the buffer's position or limit, so
        // b must be array-backed.
        public void put(ByteBuffer b)
        {
            put(0, b.array());
        }

    @Override
        public void get(int addr, byte[] data)
        {
            sca.getI2c(i2cBus, i2cSlaveAddress, i2cSlaveSpeed,  data, addr);
        }

    public void init(ScaDepp sca, int dtm, int i2cBus)
    {
        this.sca = sca;
        this.dtm = dtm;
        this.i2cBus = i2cBus;

        // Release the reset line and preset its output level low
        sca.gpioDirection.clear(resetGpio);
        sca.gpioOut.clear(resetGpio);

        
    }
    
    
    @Override
    public void reset()
    {
        // Holds the line for 10 ms after asserting and waits 100 ms after releasing.
        assertReset();
        deassertReset();
    }
    
    public void assertReset()
    {
        // The low output level preset in init is written first, then the direction register
        // drives it.
        sca.allocateTxRxBuffers(2);
        sca.infoTx("GPIO_W_DATAOUT", sca.gpioOut);
        sca.gpioDirection.set(resetGpio);
        sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
        sca.putBytes(0, true);

        // An interrupt ends the wait early and is swallowed, which also clears the thread's
        // interrupt flag.
        try{Thread.sleep(10);}catch(InterruptedException ex){}
    }
    
    public void deassertReset()
    {
        // Set GPIO back to input
        sca.allocateTxRxBuffers(1);
        sca.gpioDirection.clear(resetGpio);
        sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
        sca.putBytes(0,true);
        try{Thread.sleep(100);}catch(InterruptedException ex){}
    }
    
    @Override
    public void configure()
    {
        try
        {
            // copyOfRange pads with zero bytes if the bit image is shorter than 366 bytes.
            put(0, Arrays.copyOfRange(csr.getCsrBits().toByteArray(),0,366));
            if( gbldCB.isSelected() )
            {
                programGBLD();
                readGBLD();
                // Seven bytes from register 381 are printed one per line as 0x%02X, so 10 prints
                // as 0x0A and -1 as 0xFF.
                byte[] data = new byte[7];
                get(381,data);

                System.out.println("GBLD registers for DTM"+dtm+"."+id);
                for(byte b : data)
                {
                    System.out.println( String.format("0x%02X", b) );
                }
            }
        } catch(Exception e)
        {
            // Any failure, including those from the GBLD steps, is rethrown with the cause's text.
            throw new RuntimeException("GbtxControl.configure(): "+e.toString());
        }
    }
 
    @Override
    public void fuse(Runnable callback)
    {
        
    }
}
