/*
 * Reads and writes one bit field inside a BitSet. get builds a hex string from the first copy, set
 * writes a hex or boolean value to every copy, and put sets the bits and then sends the field's
 * covering bytes to an Io at each copy's byte offset. Offsets are parsed again from the comma list
 * on every call.
 */
package cbsw;

import java.math.BigInteger;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A register (bit field) of a register map: bit offset(s) of its stored copies and width in bits.
 */
@XmlAccessorType( XmlAccessType.NONE )
public class RegisterDescriptor {
    @XmlAttribute String name;
    // Bit offset; a comma list where the field is stored several times (the first copy is read)
    @XmlAttribute public String offset;
    @XmlAttribute int width;

    public String getName()
    {
        return name;
    }

    int[] offsets()
    {
        String[] s = offset.split( "," );
        int[] o = new int[s.length];
        for( int i = 0; i < s.length; i++ )
            o[i] = Integer.parseInt( s[i].trim() );
        return o;
    }

    public String get( BitSet bits )
    {
        int first = offsets()[0];
        BigInteger v = BigInteger.ZERO;
        for( int i = 0; i < width; i++ )
            if( bits.get( first + i ) )
                v = v.setBit( i );
        // Two hex digits for each started byte: width 12 gives (12 + 7) / 8 = 2 bytes, so 0xabc
        // prints as 0abc.
        return String.format( "%0" + 2 * ((width + 7) / 8) + "x", v );
    }

    public void set( BitSet bits, String value )
    {
        String hex = value.trim();
        if( hex.matches( "(?i)true|false" ) )
            hex = Boolean.parseBoolean( hex ) ? "1" : "0";
        // An optional 0x prefix is dropped before hex parsing, and bits above width are never
        // copied, so 1f in a 4-bit field stores f.
        BigInteger v = new BigInteger( hex.replaceFirst( "(?i)^0x", "" ), 16 );
        for( int o : offsets() )
            for( int i = 0; i < width; i++ )
                bits.set( o + i, v.testBit( i ) );
    }

    public void set( BitSet bits, boolean value )
    {
        set( bits, value ? "1" : "0" );
    }

    public byte[] getBytes( BitSet bits )
    {
        int first = offsets()[0];
        // Counts the bytes from the first bit's byte to the last bit's byte: offset 12 and width
        // 12 give (23 >> 3) - (12 >> 3) + 1 = 2.
        return getBytes( bits, ((first + width - 1) >> 3) - (first >> 3) + 1 );
    }

    @Deprecated
    public byte[] getBytes( BitSet bits, int extent )
    {
        int from = offsets()[0] >> 3;
        byte[] b = new byte[extent];
        // toByteArray omits trailing zero bytes, so all can be shorter than extent, and the zeros
        // already in b fill the rest.
        byte[] all = bits.get( from << 3, (from + extent) << 3 ).toByteArray();
        System.arraycopy( all, 0, b, 0, all.length );
        return b;
    }

    public void put( CsrBitSet bits, String value, Io io )
    {
        set( bits, value );
        byte[] b = getBytes( bits );
        // Each copy is written at its own byte offset: offsets 24 and 40 go to bytes 3 and 5.
        for( int o : offsets() )
            io.put( o >> 3, b );
    }
}
