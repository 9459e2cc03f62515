/*
 * Holds the configuration bits of one CLARO chip and moves them over SPI through a ScaDepp. The
 * register layout (csrSize and the descriptor list) is loaded once for the class from XML, and the
 * XML setters write static fields, so every instance shares one layout. init must run first,
 * because the file offset, SPI select line and GPIO lines come from its arguments. Bits are filled
 * by set, queued by prepareSpi, sent by doSpi, and checked against a readback with verify.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.CsrBitSet;
import cbsw.RegisterDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="claro")
public class Claro
{
   ScaDepp sca;
   @XmlAttribute public void setCsrSize(int arg) {csrSize=arg;}
   @XmlElement(name="register") public void setDescriptors(ArrayList<RegisterDescriptor> arg) {descriptors=arg;}
   public ArrayList<RegisterDescriptor> getDescriptors() {return descriptors;}
   
   public static int csrSize;
   
   public static ArrayList<RegisterDescriptor> descriptors;
   public static HashMap<String,RegisterDescriptor> map;
   
   public BitSet csrBits=new BitSet();
   public int ec;
   public int feb;
   public int claro;
   public int febEnableGpio;
   public int writeEnableGpio;

   static
   {
      Cbsw.unmarshal("http://pdmdb.example/lhcb/PDMDB/xml/claro.xml", Claro.class);
      map=new HashMap<String,RegisterDescriptor>();
      // If two descriptors share a name, the later one wins in map.
      descriptors.forEach(d->map.put(d.getName(), d));
   }

   public void init(ScaDepp theSca, int theEc, int theFeb, int theClaro, int theFebEnableGpio, int theWriteEnableGpio)
   {
      sca=theSca;
      ec=theEc;
      feb=theFeb;
      claro=theClaro;
      febEnableGpio=theFebEnableGpio;
      writeEnableGpio=theWriteEnableGpio;
   }
   
   /**
    * Reads csrSize bytes starting at 256*ec+128*feb+16*claro. For example, ec=1, feb=1, claro=3
    * starts at 432. On an IOException the message is printed and the bits come from the
    * zero-filled buffer.
    */
   public void set(File f)
   {
      byte[] csrBytes=new byte[csrSize];
      try
      {
         FileInputStream fis = new FileInputStream(f);
         fis.skip(256*ec+128*feb+16*claro);
         fis.read(csrBytes);
         fis.close();
      }
      catch(IOException e)
      {
         System.out.println("Csr.set(File): IOException"+e.toString());
      }
      csrBits=BitSet.valueOf(csrBytes);
   }
   
   /**
    * key is a regular expression matched against each whole descriptor name. Every match is
    * updated, so "ch\\.[01234567]\\.threshold" sets all eight channels. A key that matches nothing
    * changes nothing.
    */
   public<T> void set(String key, T value)
   {
      descriptors.stream().filter(d -> d.getName().matches(key)).forEach(d -> d.set(csrBits, CsrBitSet.valueOf(value)));
   }
   
   public byte[] toByteArray()
   {
      // BitSet.toByteArray drops trailing zero bytes; copyOfRange pads the result back to 16 with
      // zeros.
      return Arrays.copyOfRange(csrBits.toByteArray(), 0, 16); // Fixed size of 16 bytes
   }

   public static void decode(BitSet bs)
   {
      if(bs==null) return;
      descriptors.forEach(d -> System.out.println(d.getName()+": "+d.get(bs)));
   }
   
   /**
    * Only queues transactions; doSpi or the caller's putBytes sends them. It works on a clone of
    * the output bits so the controller's own state is untouched. Both modes queue exactly ten
    * transactions. A write queues GPIO, control, select, four MOSI, go, deselect and GPIO. A read
    * queues six control steps plus four MISO reads. Callers size their buffers at ten per chip.
    */
   public void prepareSpi(boolean write)
   {
      BitSet gpioWData=(BitSet)sca.gpioOut.clone();
      if(write)
         gpioWData.set(writeEnableGpio); // Enable CLARO write
      else
         gpioWData.clear(writeEnableGpio); // Disable CLARO write
      gpioWData.set(febEnableGpio);    // Select CLARO FEB

      sca.infoTx("GPIO_W_DATAOUT",gpioWData);

      byte[] data=Arrays.copyOfRange(csrBits.toByteArray(), 0, 16); // Fixed size of 16 bytes

      sca.infoTx("SPI_W_CTRL", 0x1000); // Set SPI control register

      // Each chip has its own select bit; claro 3 gives 0x8.
      sca.infoTx("SPI_W_SS", 1<<claro); // Select CLARO

      int offset=0;
      if(write)
      {
         // The 16 bytes go out as four 4-byte words: bytes 0-3 in MOSI0, up to bytes 12-15 in
         // MOSI3.
         sca.infoTx("SPI_W_MOSI0",Arrays.copyOfRange(data, offset, offset+4));offset+=4;
         sca.infoTx("SPI_W_MOSI1",Arrays.copyOfRange(data, offset, offset+4));offset+=4;
         sca.infoTx("SPI_W_MOSI2",Arrays.copyOfRange(data, offset, offset+4));offset+=4;
         sca.infoTx("SPI_W_MOSI3",Arrays.copyOfRange(data, offset, offset+4));offset+=4;
      }

      sca.infoTx("SPI_GO",0); // Kick it off

      sca.infoTx("SPI_W_SS", 0); // Deselect CLARO

      gpioWData.clear(febEnableGpio);    // De-select CLARO FEB
      sca.infoTx("GPIO_W_DATAOUT",gpioWData);

      if(!write)
      {
         // The read requests carry 4 dummy bytes each; the replies are fetched later by name with
         // getResponseBytes.
         byte[] dummyData=new byte[4];
         sca.infoTx("SPI_R_MISO0", dummyData);
         sca.infoTx("SPI_R_MISO1", dummyData);
         sca.infoTx("SPI_R_MISO2", dummyData);
         sca.infoTx("SPI_R_MISO3", dummyData);
      }
      gpioWData.clear(writeEnableGpio); // Disable CLARO write
   }

   public void doSpi(boolean write)
   {
      sca.allocateTxRxBuffers(10);
      prepareSpi(write);
      sca.putBytes(0, true);
   }
   
   public boolean verify(byte[] rdData)
   {
      BitSet rdDataBits=BitSet.valueOf(rdData);
      BitSet mask=new BitSet();
      // Only bits 0 to 103 (13 bytes) of the readback are compared, so csrBits must have nothing
      // set above bit 103 to match. On a mismatch the XOR shows which bits differ.
      mask.set(0, 104);
      rdDataBits.and(mask);
      boolean result = rdDataBits.equals(csrBits);

      if(!result)
      {
         System.err.println("csrBits="+csrBits);
         rdDataBits.xor(csrBits);
         System.err.println("Differences: "+rdDataBits);
      }
      return result;
   }

   public void setRandom(int seed)
   {
      // Derives every field from bits of the seed. For example, 0x5A gives threshold 26, enable 0,
      // attenuation 1, hysteresis 1, offset 0 and testpulse-disable 1.
      for(int channel=0;channel<8;channel++)
      {
         set("ch."+channel+".threshold", seed&0x3f);
         set("ch."+channel+".enable", seed&1);
         set("ch."+channel+".attenuation", (seed>>6)&3);
         set("ch."+channel+".hysteresis-enable", (seed>>1)&1);
         set("ch."+channel+".threshold-offset", (seed>>2)&1);
         set("ch."+channel+".testpulse-disable", (seed>>3)&1);
      }
      set("mux-address", seed&7); 
         set("seu-generate-enable", (seed>>3)&1);
         set("internal-correction", (seed>>4)&1);
         set("aux-testpulse", (seed>>5)&1);
         set("testpulse-enable", (seed>>6)&1);
         set("seu-count-reset", (seed>>7)&1);
   }

}
