/*
 * Writes to a DAC over I2C. The register layout is unmarshalled from XML once, when the class
 * loads, into static fields that every instance shares. Each instance builds its Csr from that
 * shared layout. Only writes are supported: get() always throws and setDefaults() does nothing.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.Csr;
import cbsw.Io;
import cbsw.RegisterDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Driver for TI DAC 6571.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "dac6571")
public class Dac6571 extends I2C implements Io {
	// CSR size
    public static int csrSize;
	// the CSR descriptors
    public static ArrayList<RegisterDescriptor> descriptors;
    // Map to CSR descriptors
    public static HashMap<String, RegisterDescriptor> map;

    // register descriptors are unmarshalled when class is loaded
    static {
        // The loop below relies on this call having filled descriptors through setDescriptors().
        // Descriptors that share a name leave only the last one in the map.
        Cbsw.unmarshal("http://xml-server.example/lhcb/K7Chimaera/xml/dac6571.xml", Dac6571.class);
        // put CSR descriptors into map
        map = new HashMap<String, RegisterDescriptor>();
        for(RegisterDescriptor ds : descriptors) {
            map.put(ds.getName(), ds);
        }
    }

    /**
     * These JAXB setters write static fields, so a later unmarshal changes the layout for all
     * instances.
     */
    @XmlAttribute
    public void setCsrSize(int size) {
        csrSize = size;
    }

    public int getCsrSize() {
        return csrSize;
    }

    @XmlElement(name = "register")
    public void setDescriptors(ArrayList<RegisterDescriptor> descriptors) {
        Dac6571.descriptors = descriptors;
    }

    public ArrayList<RegisterDescriptor> getDescriptors() {
        return descriptors;
    }

    // for Unmarshal
    public Dac6571() {

    }

    /**
     * Constructor receives the name, channel, offset and I2C slave address.
     */
    public Dac6571(String name, int chan, int offset, int address) {
        super(name, chan, offset, address);
        // The static initializer has already run by this point, so csrSize, descriptors and map
        // are set.
        csr = new Csr(address, csrSize, descriptors, map);
    }

    @Override
    public void put(int offset, byte[] b) {
        // Frame layout: a 2-byte little-endian length of b, then the write address byte, then b[1]
        // and b[0] swapped, then the short 0xc000 as bytes 0x00, 0xc0. b needs at least 2 bytes.
        // With 2 bytes the 7-byte buffer is exactly full, and any extra capacity falls outside the
        // limit after flip(). offset is ignored.
        ByteBuffer bb = ByteBuffer.allocate(b.length + 5);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.clear();
        bb.putShort((short) b.length);
        bb.put((byte) (address << 1)); // Write mode is LSB = 0
        bb.put(b[1]);
        bb.put(b[0]);
        bb.putShort((short) 0xc000);
        bb.flip();
        try {
            io.put(txrxBaseAddress, bb);
        }
        catch(Exception e) {
            throw new RuntimeException("I2C.put(): " + e);
        }
    }

    @Override
    public void get(@SuppressWarnings("unused") int offset, @SuppressWarnings("unused") byte[] b) {
        throw new RuntimeException("I2C.get(): Operation not supported by device.");
    }

    @Override
    public void setDefaults() {
        ;
    }

}
