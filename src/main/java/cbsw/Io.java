/*
 * Byte-offset register access with optional named access; the named methods throw
 * UnsupportedOperationException by default, and put(ByteBuffer) writes the buffer's whole backing
 * array at offset 0.
 */
package cbsw;

import java.nio.ByteBuffer;

/**
 * A register space addressed by byte offset.
 */
public interface Io {

    void put( int offset, byte[] data )
            throws RegisterIoException;

    void get( int offset, byte[] data )
            throws RegisterIoException;

    default void put( String name, String value )
    {
        throw new UnsupportedOperationException( "Io.put(): no named registers" );
    }

    default String get( String name )
    {
        throw new UnsupportedOperationException( "Io.get(): no named registers" );
    }

    default void put( ByteBuffer bb )
    {
        put( 0, bb.array() );
    }
}
