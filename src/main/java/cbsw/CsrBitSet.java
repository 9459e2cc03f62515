/*
 * A bit image of a register block, where bit n is bit n%8 of byte n/8, kept with the descriptors
 * that name ranges of it. The image is filled from a binary file, a text file of assignments or
 * raw bytes, and saved as binary. Registers are read and set by name or regex through their
 * descriptors. Setter values are first turned into strings: 1 or 0 for booleans, uppercase hex for
 * integers.
 */
package cbsw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CsrBitSet extends BitSet
{
    int csrSize;
    ArrayList<RegisterDescriptor> descriptors;
    HashMap<String, RegisterDescriptor> map;

    public CsrBitSet( int size,
                      ArrayList<RegisterDescriptor> descriptors,
                      HashMap<String, RegisterDescriptor> map )
    {
        this.csrSize = size;
        this.descriptors = descriptors;
        this.map = map;
    }

    public int getCsrSize()
    {
        return csrSize;
    }

    public ArrayList<RegisterDescriptor> getDescriptors()
    {
        return descriptors;
    }

    public HashMap<String, RegisterDescriptor> getMap()
    {
        return map;
    }

    public Stream<RegisterDescriptor> streamRegisterDescriptors()
    {
        return descriptors.stream();
    }

    public String get( String regname )
    {
        return map.get( regname ).get( this );
    }

    public String get( String regname, BitSet bits )
    {
        return map.get( regname ).get( bits );
    }

    public String get( String regname, byte [] b )
    {
        BitSet bs = BitSet.valueOf( b );
        return map.get( regname ).get( bs );
    }

    /**
     * A short file leaves the remaining bytes zero. A missing file clears the whole image, because
     * clear still runs after the error is printed.
     */
    public void set( File file )
    {
        byte [] data = new byte[csrSize];
        try( FileInputStream fis = new FileInputStream( file ) ) {

            fis.read( data );

        } catch( IOException ex ) {
            System.out.println( "CsrBitSet.set(File): IOException " + ex );
        }

        clear();
        or( BitSet.valueOf( data ) );
    }

    /**
     * Each non-comment line is a name pattern and a value separated by whitespace, for example
     * "GAIN_.* 1F". A line with only one field throws ArrayIndexOutOfBoundsException.
     */
    public void set( FileReader fileReader )
    {
        try( BufferedReader reader = new BufferedReader( fileReader ) )
        {
             String line;

             while( (line = reader.readLine() ) != null ) {
                 // Ignore comment and empty lines
                 if( line.matches( "^ *#.*" ) || line.isBlank() ) continue;

                 String[] regVal = line.split( "\\s+" );
                 setRegex( regVal[0], regVal[1] );
            }
            
        } catch ( IOException e ) {
            System.err.println( "CsrBitSet.set(FileReader): IOException " + e );
        }
    }

    /**
     * toByteArray omits trailing zero bytes, so the file can be shorter than csrSize; set(File)
     * reads the missing bytes back as zeros.
     */
    public void saveToBinaryFile( File file )
    {
        try {
            FileOutputStream fos = new FileOutputStream( file );

            fos.write( toByteArray() );
            fos.close();

        } catch( IOException ex ) {
            System.err.println( "CsrBitSet.saveToBinaryFile(): IOException " + ex );
        }
    }

    public void saveToBinaryFile() {
        JFileChooser jfc = new JFileChooser();

        jfc.setFileFilter( new FileNameExtensionFilter( "CSR configuration binary (GBT)", "csr" ) );

        if( jfc.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ) {
            saveToBinaryFile( jfc.getSelectedFile() );
        }
    }

    /**
     * Overload resolution picks BitSet.valueOf(byte[]) here, not the String-returning valueOf
     * below.
     */
    public void set( byte [] data )
    {
        clear();
        or( valueOf( data ) );
    }

    /**
     * true gives 1 and 255 gives FF. Other types throw, and null throws NullPointerException when
     * its class is read.
     */
    public static String valueOf( Object value )
    {
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? "1" : "0";
        } else if( value instanceof Integer ) {
            return String.format( "%X", value );
        } else if( value instanceof String )
            return (String)value;

        else
            throw new RuntimeException( "CsrBitSet.valueOf: Unexpected type "
                                        + value.getClass().getName() );
    }

    static String getPrefsValue( String key,
                                 Preferences preferences,
                                 Object defaultValue )
    {
        if( defaultValue instanceof Boolean ) {
            return preferences.getBoolean( key, (Boolean)defaultValue ) ? "1" : "0";
        } else if( defaultValue instanceof Integer ) {
            return String.format( "%X", preferences.getInt( key, (Integer)defaultValue ) );
        } else if( defaultValue instanceof String ) {
            return preferences.get( key, (String)defaultValue );

        } else
            throw new RuntimeException( "CsrBitSet.getPrefsValue: Unexpected type "
                                        + defaultValue.getClass().getName() );
    }

    public <T> void set( String regname,
                         T value )
    {
        map.get( regname ).set( this, valueOf( value ) );
    }

    public <T> void set( String regname,
                             Preferences preferences,
                             T defaultValue )
    {
        set( regname, getPrefsValue( regname, preferences, defaultValue ) );
    }

    /**
     * matches needs the whole name to match, so "CH1" sets only CH1, while "CH1.*" also sets CH10.
     */
    public void setRegex( String regex, String value )
    {
        descriptors.stream()
                .filter( d -> d.getName().matches( regex ) )
                .forEach( d -> d.set( this, value ) );
    }

    /**
     * Prefixes startAddress zero bytes and pads to csrSize: with startAddress 4 and csrSize 8, the
     * array has 12 bytes and the image starts at index 4.
     */
    public byte[] toByteArray( int startAddress ) {
        byte [] dest = new byte[startAddress + csrSize];
        System.arraycopy( toByteArray(), 0, dest, startAddress, toByteArray().length );
        return dest;
    }

    public RegisterDescriptor getRegisterDescriptor( String regname )
    {
        return map.get( regname );
    }

    @Deprecated
    public byte[] getBytes( String regname, int extent )
    {
        return map.get( regname ).getBytes( this, extent );
    }

    public void decode()
    {
        for( RegisterDescriptor r : descriptors )
            System.out.println( r.getName() + ": " + r.get( this ) );
    }

    public void decode( BitSet data )
    {
        if( data == null )
            return;

        for( RegisterDescriptor r : descriptors )
            System.out.println( r.getName() + ": " + r.get( data ) );
    }
}
