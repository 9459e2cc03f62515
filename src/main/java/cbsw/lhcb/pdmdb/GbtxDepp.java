package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
* Class for Gbtx handling
*/
@XmlAccessorType (XmlAccessType.NONE)
public class GbtxDepp extends GbtxParent {
/**
*
* Constructor for Gbtx class
*/
  public GbtxDepp() {
  } // GBTX

/**
*
* Constructor for Gbtx class
* @param id Gbtx device name used in the IP I/O map file
* @param mgt link id
* @param address chip address
* @param txrxBaseAddress base address of tx/rx register
*/
  public GbtxDepp(String id,final int mgt,final int address,final int txrxBaseAddress) {
    super(id,mgt,address,txrxBaseAddress);
  } // GBTX    

/**
*
* Write data to the device
* @param offset register offset
* @param data vector of byte data to write to the device
*/
  @Override
  public void put(int offset,byte[] data) {
    // Frame layout is a 2-byte length, the address byte, a 2-byte offset, the data and a 2-byte
    // trailer. The length counts offset plus data, so 3 data bytes give a 10-byte frame with
    // length 5.
    final ByteBuffer bb=ByteBuffer.allocate(7+data.length);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.clear();
    bb.putShort((short)(data.length+2));
    // The low address bit is 0 for a write; get sets it to 1 for the read phase.
    bb.put((byte)(address<<1));
    bb.putShort((short)offset);
    bb.put(data);
    bb.putShort((short)0xC000);
    // flip limits the buffer to the bytes written and rewinds it, so io.put sends exactly the
    // frame.
    bb.flip();
    try {
      io.put(txrxBaseAddress,bb);
    } catch(Exception ex) {
      throw new RuntimeException("GbtxDepp.put(): "+ex);
    }    
  } // put
  
/**
*
* Write data directly to the hardware - not within the padding bits
* @param bb data to be written to the hardware device
*/
public void put(ByteBuffer bb) {
  // Sends the whole backing array at offset 0, ignoring position and limit; a buffer with no
  // accessible array throws.
  put(0,bb.array());
  } // put

/**
*
* Read data from device
* @param offset register address offset
* @param data vector of data to be read from the hardware device
*/
  @Override
  public void get(int offset,byte[] data) {
    final byte buf[]=new byte[data.length+1];
    final ByteBuffer bb=ByteBuffer.allocate(8);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.clear();
    bb.putShort((short)2);
    bb.put((byte)(address<<1));
    bb.putShort((short)offset);
    // The read count includes one extra leading byte that is dropped below, so 3 requested bytes
    // give 0x4004.
    bb.putShort((short)(0x4000+buf.length));
    bb.put((byte)((address<<1)+1));
    bb.flip();
    try {
      io.put(txrxBaseAddress,bb);
      io.get(txrxBaseAddress,buf);
      System.arraycopy(buf,1,data,0,data.length); // remove leading returned virtual wire
    } catch(Exception ex) {
      throw new RuntimeException("GbtxDepp.get(): "+ex);
    }    
  } // get
    
/**
*
* Reset the GBTx 
*/
  @Override
  public void reset() {
    // Both watchdog settings are turned off across softReset and always set back to 1 afterwards,
    // whatever they were before.
    put("watchdog.enable","0");
    put("watchdog.startup-timeout-enable","0");
    softReset();
    put("watchdog.enable","1");
    put("watchdog.startup-timeout-enable","1");    
  } // reset
  
/**
*
* Fuse the GBTx 
* @param waitMethod method to be called between fuse attempts
*/
  @Override
  public void fuse(final Runnable waitMethod) {
    csr.getCsrBits().clear();
    minimal();
    // copyOfRange truncates or zero-pads to exactly 367 bytes, so addresses run from 0 to 366.
    final byte [] csrByte=Arrays.copyOfRange(csr.getCsrBits().toByteArray(),0,367); // maintains a 367 byte array
    int addr=0;
    final byte [] addrByte=new byte [3]; // 16 bits + 1 byte CSR
    System.err.println("--- Fusing non-zero bytes ---");    
    try {
      for(final byte indata:csrByte) {    
      // Zero bytes are skipped but still advance addr, so addr always equals the byte index; index
      // 300 sends {0x2C,0x01,value}.
      if(indata!=0) {
        addrByte[0]=(byte)(addr); // LSB
        addrByte[1]=(byte)(addr>>8); // MSB
        addrByte[2]=indata;
        put(0xee,addrByte);
        final byte [] rdata=new byte [3];
        get(0xee,rdata); // read back
        // Any readback mismatch aborts all remaining bytes.
        if(rdata[0]!=addrByte[0]) throw new RuntimeException("Fuse address LSB error");
        if(rdata[1]!=addrByte[1]) throw new RuntimeException("Fuse address MSB error");
        if(rdata[2]!=addrByte[2]) throw new RuntimeException("Fuse value error");
        System.err.println(String.format("[%03d,%03x] %02X",addr,addr,indata));        
        // Exceptions from waitMethod or the sleep are ignored, and fusing continues.
        try {
          waitMethod.run();
          Thread.sleep(10);
        } catch(Exception ex) {          
        }
    }  
    addr++;
  }      
  } catch(Exception ex) {
    throw new RuntimeException("GbtxDepp.fuse(): "+ex);
  }
} // fuse
  
} // class GbtxDepp
