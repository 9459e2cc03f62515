package cbsw.lhcb.pdmdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
IC comes in from Global Bus with the following structure:
Byte 0,1: number of bytes (including ? tid/srcid)
Byte 2  : reserved (0)
Byte 3  : {2'b0,gbt_id[5:0]} (6 bit -> 64 links possible).
Byte 4  : {tid[7:0]}   ... type ID (e.g. transaction ID) simply sent back
Byte 5  : {Mx[3:0],TC[3:0]} Master ID (Mx) and Transaction Class (e.g. 1 for IC).
Byte 6,7  : number of IC user-defined bytes (for TC 1).
Byte 8,…, 8+[num_ic_bytes-1] : OpField(first word at Bytes 8),Address,(third word at Bytes 12),WriteData,(last word to be sent to GBTx at Bytes 20)
last Byte of IC : PE_sel ? (for now 0 will be a valid packet, anything else an invalid packet(?)). 
*/

/**
* Class to handle GBTx serial controller 
*/
@XmlAccessorType (XmlAccessType.NONE)
public class GbtxIcDepp extends GbtxParent {
/**
*
* Constructor for ICDepp class
*/
  public GbtxIcDepp() {
  } // ICDepp

/**
*
* Constructor for ICDepp class
* @param id Gbtx device name used in the IP I/O map file
* @param mgt link id
* @param address chip address
* @param txrxBaseAddress base address of tx/rx register
*/
  public GbtxIcDepp(String id,final int mgt,final int address,final int txrxBaseAddress) {
    super(id,mgt,address,txrxBaseAddress);
  } // ICDepp    

/**
*
* Write data to the device
* @param offset register offset
* @param data vector of byte data to write to the device
*/
  @Override
  public void put(int offset,byte[] data) {
    // The header is 11 bytes, so a capacity of 12+n leaves one byte after the data for putParity.
    // 4 data bytes give a 16-byte buffer with icBytes 12.
    final ByteBuffer bb=ByteBuffer.allocate(12+data.length);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putShort((short)(8+data.length)); // icBytes
    bb.putShort((short)0); // reserved
    bb.put((byte)0); // gbtID
    // The chip address goes in with low bit 0 for a write; get sets the bit to 1.
    bb.put((byte)(address<<1)); // tid
    bb.put((byte)(1)); // srcID (TC)
    bb.putShort((short)data.length); // number of data bytes following
    bb.putShort((short)offset); // offset for transaction
    bb.put(data);
    putParity(bb);
    try {
      io.put(txrxBaseAddress,bb);
    } catch(Exception ex) {
      throw new RuntimeException("GbtxIcDepp::put(): "+ex.toString());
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
* Read data from the device
* @param offset register address offset
* @param data vector of data to be read from the hardware device
*/
  @Override
  public void get(int offset,byte[] data) {
    try {
      // A read request carries the byte count but no data, so the 11 header bytes plus parity fill
      // exactly 12.
      ByteBuffer bb=ByteBuffer.allocate(12);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putShort((short)(8)); // icBytes
      bb.putShort((short)0); // reserved
      bb.put((byte)0); // gbtID
      bb.put((byte)((address<<1)|1)); // tid
      bb.put((byte)(1)); // srcID (TC)
      bb.putShort((short)data.length); // number of data bytes to read
      bb.putShort((short)offset); // offset for transaction
      putParity(bb);
      io.put(txrxBaseAddress,bb);
      // The reply is read after a fixed 200 ms wait with no polling for readiness.
      Thread.sleep(200);
      // The buffer needs 7 header bytes plus data.length, e.g. 11 bytes for 4 data bytes.
      byte [] iDat=new byte[data.length+7];
      io.get(txrxBaseAddress,0,iDat);
      System.arraycopy(iDat,7,data,0,data.length); // skip the 7 byte reply header
    } catch(Exception ex) {
      // Any failure, including interruption of the sleep, surfaces as a RuntimeException.
      throw new RuntimeException("GbtxIcDepp.get(): "+ex.toString());
    }
  } // get
    
/**
*
* Reset the GBTx 
*/
  @Override
  public void reset() {
    // The watchdog settings are disabled across softReset and always set back to 1 afterwards.
    put("watchdog.enable","0");
    put("watchdog.startup-timeout-enable","0");
    softReset();        
    put("watchdog.enable","1");
    put("watchdog.startup-timeout-enable","1");    
  } // reset
  
/**
*
* Fuse the GBTx - not done over the IC
* @param waitMethod method to be called between fuse attempts
*/
  @Override
  public void fuse(final Runnable waitMethod) {
  } // fuse
  
} // class ICDepp
