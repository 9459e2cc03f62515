/*
 * Gives register access to a chip on an I2C bus, sending bus, address and a one-byte register
 * offset with each put or get through i2cIo. The full constructor builds a named-register Csr from
 * the static tables in FastIc8Map, which loads them on first use. setDefaults only changes values
 * in the bit set it gets from csr and makes no transfer itself. dumpRegs reads the first eight
 * registers for a quick printout.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.CsrBitSet;
import cbsw.Io;
import cbsw.RegisterIoException;

import java.nio.ByteBuffer;

public class FastIc8 extends I2C implements Io
{

    public FastIc8()
    {
        super();
    }
    
    public FastIc8(String id, int mgt, int address, int txrxBaseAddress)
    {
        // The no-argument constructor leaves csr unset, so named-register calls need this
        // constructor.
        super(id, mgt, address, txrxBaseAddress);

        csr = new Csr(
            txrxBaseAddress,
            FastIc8Map.csrSize,
            FastIc8Map.descriptors,
            FastIc8Map.map
        );
    }

    @Override
    public void put(int offset, byte[] data)
    {
        // Only the low eight bits of offset survive the byte cast, so offset 0x1A3 is sent as
        // 0xA3.
        ByteBuffer offsetBB = ByteBuffer.allocate(1);
        
        byte busByte = (byte) bus;
        byte addressByte = (byte) address;
        offsetBB.put((byte) offset);
        // flip resets position to 0 and limit to 1 so the receiver reads exactly the offset byte.
        offsetBB.flip();
                
        i2cIo.i2cPut(busByte, addressByte, offsetBB, data);
    }

    @Override
    public void get(int offset, byte[] data)
    {
        ByteBuffer offsetBB = ByteBuffer.allocate(1);
        
        byte busByte = (byte) bus;
        byte addressByte = (byte) address;
        offsetBB.put((byte) offset);
        offsetBB.flip();
                
        i2cIo.i2cGet(busByte, addressByte, offsetBB, data);
    }
    
    public void enableAddresses()
    {
        // Only the chip at address 0x10 accepts this; any other address throws RuntimeException
        // before csr is touched.
        if( address != 0x10)
        {
            throw new RuntimeException("FastIc8LpGbt.enableAddresses(): Operation not supported for address "+address);
        }
        
        csr.put("i2c.subaddress.enable", "1");
    }
    
    @Override
    public void setDefaults()
    {
        System.err.println("Configuring " + getId());

        CsrBitSet b = csr.getCsrBits();

        // Configure the I2C peripheral
        b.set("i2c.subaddress.enable", "1");

        // Invert polarity for all channels
        b.set("polarity", "1");
        
        // Set discrimination mode for all channels
        b.setRegex("out\\.drv-mode\\.ch\\..", "2");

        // Enable ToT non linearity correction
        b.set("out.time-nonlin", "1");

        // Disable charge measurement for all channels
        // Enable time measurement only for all channels
        b.setRegex("out\\.energy-tot-en\\.ch\\..", "0");
        b.setRegex("out\\.time-tot-en\\.ch\\..", "1");

        // Configure the streamline
        // Use "time" path 
        // Disable fast trigger
        // Disable cluster map generation
        // Disable I2C readout

        b.set("comp.time.enable", "1");
        b.set("comp.trg.enable", "0");
        b.set("comp.cluster-trg.enable", "0");
        b.set("ecomp.enable", "0");

        // Disable the unused trigger output
        b.set("pad.trg0.enable", "0");
        
    }

    public void dumpRegs()
    {
        try
        {
            // Prints the eight bytes from index 7 down to 0 in %#04x form, so a byte 0x0a prints
            // as 0x0a and a negative byte such as -1 as 0xff.
            int numBytes = 8;
            byte[] data = new byte[numBytes];
            get(0x0,data);

            for(int i=7; i>=0; i--)
            {
                System.err.printf("%#04x ",data[i]);
            }
            System.err.printf("\n");
        } catch(RegisterIoException e)
        {
            System.err.println("FastIc8.dumpRegs(): Exception while reading regs.");
        }

    }

    
    
}
