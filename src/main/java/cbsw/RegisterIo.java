package cbsw;

import java.nio.ByteBuffer;

/**
 * Registers reached through a DEPP register address, optionally through a Wishbone address.
 */
public interface RegisterIo {

    void close()
            throws RegisterIoException;

    void put( int address, int aai, byte[] buffer )
            throws RegisterIoException;

    void put( int address, ByteBuffer buf )
            throws RegisterIoException;

    void get( int address, int wbAddr, byte[] data )
            throws RegisterIoException;

    void get( int address, byte[] data )
            throws RegisterIoException;
}
