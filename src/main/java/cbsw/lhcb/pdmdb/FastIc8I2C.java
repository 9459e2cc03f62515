/*
 * Replaces the i2cIo path of FastIc8 with framed transfers: put and get build little-endian byte
 * buffers and pass them to io at txrxBaseAddress, and get then reads the reply back from the same
 * address. Any failure is rethrown as RuntimeException.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FastIc8I2C extends FastIc8 implements Io
{

    public FastIc8I2C()
    {
        super();
    }
    
    public FastIc8I2C(String id, int mgt, int address, int txrxBaseAddress)
    {
        super(id, mgt, address, txrxBaseAddress);
    }
    
    @Override
    public void put(int offset, byte[] data)
    {
        int numBytes=data.length;

        // Frame layout is a 2-byte count of 1+n (offset plus data), the write address, the offset,
        // the data and a 2-byte trailer, 6+n bytes in all; for 2 data bytes the count is 3 and the
        // frame is 8 bytes.
        ByteBuffer b = ByteBuffer.allocate(6+numBytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.clear();
        b.putShort((short)( 1+numBytes));
        // Shifting left puts the 7-bit address above the I2C read/write bit, left 0 for a write,
        // so 0x10 becomes 0x20.
        b.put((byte) (address<<1));
        b.put((byte) (offset&0xff));
        b.put(data);
        b.putShort((short) 0xc000);
        b.flip();
        
        try
        {
            io.put(txrxBaseAddress, b);
        } catch(Exception e)
        {
            throw new RuntimeException("FastIc8I2C.put(): "+e);
        }

    }

    @Override
    public void get(int offset, byte[] data)
    {
        int numBytes=data.length;
        // The reply has one byte more than requested; the copy below drops its first byte.
        byte[] reply = new byte[numBytes+1];

        // This writes the offset (length 1), then issues a read of reply.length bytes from the read
        // address. For 4 requested bytes the read word is 0x4005.
        ByteBuffer b = ByteBuffer.allocate(7);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.clear();
        b.putShort((short)1);        
        b.put((byte) (address<<1));
        b.put((byte) offset);
        b.putShort((short)(0x4000+reply.length));
        // Same address with the low bit set, the I2C read form, so 0x10 becomes 0x21.
        b.put((byte) (address<<1|1));
        b.flip();
        
        try
        {
            io.put(txrxBaseAddress, b);
            
            io.get(txrxBaseAddress, reply);
            
            
            // Copies reply[1..n] into data[0..n-1].
            System.arraycopy(reply, 1, data, 0, numBytes);

        } catch(Exception e)
        {
            throw new RuntimeException("FastIc8I2C.get(): "+e);
        }        

    }
    
    
}
