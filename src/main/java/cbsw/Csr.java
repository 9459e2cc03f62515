/*
 * Pairs an in-memory register image (a CsrBitSet, whose descriptors map names to bits) with I/O
 * calls on the io field, which setIo must set first. cache and verify pass a csrSize buffer to
 * io.get, then load it into or compare it with the image. load and the put methods send image
 * bytes to io.put. The overloads taking a RegisterIo use that object and add baseAddress.
 * makePanel wraps read, decode, get and set in one Swing row.
 */
package cbsw;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Csr {

    // CSR base address
    int baseAddress;
    // CSR image bits
    CsrBitSet csrBits;
    // CSR I/O access object
    Io io;

    //Fields
    JComboBox<String> regNameCB;
    JTextField regValueTF;

    public Csr()
    {
    }

    public Csr( int baseAddress,
                int csrSize,
                ArrayList<RegisterDescriptor> descriptors,
                HashMap<String, RegisterDescriptor> map )
    {
        this.baseAddress = baseAddress;
        this.csrBits = new CsrBitSet( csrSize, descriptors, map );
    }

    /**
     * Indexes the parsed descriptors by name; when two share a name, the later one wins in the map
     * while both stay in the list. A null parse result makes the loop throw NullPointerException.
     */
    public static Csr unmarshal( String source )
    {
        CsrType csrType = (CsrType)Cbsw.unmarshal( source, CsrType.class );

        HashMap<String, RegisterDescriptor> map = new HashMap<>();

        for( RegisterDescriptor regDesc : csrType.descriptors )
            map.put( regDesc.getName(), regDesc );

        return new Csr( csrType.baseAddress,
                        csrType.csrSize,
                        csrType.descriptors,
                        map );
    }

    public int getBaseAddress()
    {
        return this.baseAddress;
    }

    public CsrBitSet getCsrBits()
    {
        return this.csrBits;
    }

    public void setIo( Io io )
    {
        this.io = io;
    }

    public void cache()
            throws RegisterIoException
    {
        try {
            byte[] b = new byte[csrBits.getCsrSize()];
            io.get( 0, b );

            csrBits.set( b );
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    public String verify()
    throws RegisterIoException
    {
        try {
            byte[] b = new byte[csrBits.getCsrSize()];
            io.get( 0, b );

            // XOR leaves set exactly the bits where buffer and image differ, printed as indices:
            // {} when they match, {3, 17} when two bits disagree.
            BitSet bs = BitSet.valueOf( b );
            bs.xor( csrBits );

            return bs.toString();
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    public void load()
            throws RegisterIoException
    {
        try {
            // The buffer stays csrSize bytes because toByteArray drops trailing zero bytes. With
            // csrSize 8 and only bit 2 set, it returns one byte and the other seven stay zero.
            byte[] b = new byte[csrBits.getCsrSize()];
            {
                byte [] csrBS = csrBits.toByteArray();
                System.arraycopy( csrBS, 0, b, 0, csrBS.length );
            }
            io.put( 0, b );
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    public void cache( RegisterIo io )
            throws RegisterIoException
    {
        try {
            byte[] b = new byte[csrBits.getCsrSize()];
            io.get( baseAddress, 0, b );

            csrBits.set( b );
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    public String get( String regname )
    {
        // Refreshes the whole image through io on every call before decoding regname.
        cache();

        return csrBits.get( regname );
    }

    /**
     * Sends regname's current image bits, without changing them, once per comma-separated bit
     * offset. Each little-endian message is a 2-byte length, a 2-byte byte offset (bit offset
     * shifted right by 3), then the bytes; bit offset 40 with 3 bytes gives 03 00 05 00 and the
     * data.
     */
    public void put( String regname, RegisterIo io )
            throws RegisterIoException
    {
        RegisterDescriptor rd;

        try {
            rd = csrBits.getMap().get( regname );
            int offset;

            for( String offStr : rd.offset.split( "," ) ) {
                byte[] b = rd.getBytes( csrBits );
                ByteBuffer buf = ByteBuffer.allocate( 4 + b.length );
                buf.order( ByteOrder.LITTLE_ENDIAN );
                buf.putShort( (short)b.length );
                offset = Short.valueOf( offStr);
                buf.putShort( (short)(offset >> 3 ) );
                buf.put( b );
                buf.flip();
                io.put( baseAddress, buf );
            }
        } catch( Exception ex ) {
            throw ex;
        }
    }

    //
    // "Set"
    //
    public <T> void put( String regname, T value )
            throws RegisterIoException
    {
        // Sets regname in the image first, then writes its bytes at each listed offset divided by
        // 8, so offsets "16,48" write at 2 and 6. An unknown name throws NullPointerException.
        try {
            RegisterDescriptor rd = csrBits.getMap().get( regname );

            // Set CSR image bits
            rd.set( csrBits, CsrBitSet.valueOf( value ) );

            for( String offStr : rd.offset.split( "," ) ) {
                byte[] b = rd.getBytes( csrBits );
                io.put( Integer.valueOf( offStr ) >> 3, b );
            }
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    /**
     * defaultValue is both the fallback and the type selector for the preferences lookup keyed by
     * the register name.
     */
    public <T> void put( String regname, Preferences preferences, T defaultValue )
            throws RegisterIoException
    {
        try {
            put( regname, CsrBitSet.getPrefsValue( regname, preferences, defaultValue ) );
        } catch( RegisterIoException ex ) {
            throw ex;
        }
    }

    /**
     * Applies value to every descriptor whose whole name matches regex, using that descriptor's
     * put with this image and io.
     */
    public void putRegex( String regex, String value ) {
        csrBits.streamRegisterDescriptors()
               .filter( d -> d.getName().matches( regex ) )
               .forEach( d -> d.put( csrBits, value, io ) );
    }

    public JPanel makePanel()
    {
        JPanel p = new JPanel();

        p.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets( 1, 1, 1, 1 );
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        // Read CSR
        JButton b = new JButton( "Read" );
        b.addActionListener( e -> cache() );
        c.gridwidth = 1;
        p.add( b, c );
        
        // Decode CSR
        b = new JButton( "Decode" );
        b.addActionListener( e -> csrBits.decode() );
        c.gridwidth = 1;
        p.add( b, c );

        // Get register value from CSR
        b = new JButton( "Get" );
        // Listeners read regNameCB and regValueTF only when clicked, so those fields may be
        // created after the buttons.
        b.addActionListener( e -> {
            String value = Csr.this.get( (String)regNameCB.getSelectedItem() );
            regValueTF.setText( value );
        } );
        c.gridwidth = 1;
        p.add( b, c );

        // Set register value in CSR
        b = new JButton( "Set" );
        b.addActionListener( e -> {
            // Set goes through putRegex, so the editable combo box accepts a pattern that sets
            // several registers at once.
            this.putRegex( (String)regNameCB.getSelectedItem(), regValueTF.getText() );
        } );
        c.gridwidth = 1;
        p.add( b, c );

        // Register selection
        regNameCB = new JComboBox<>();
        regNameCB.setEditable( true );
        csrBits.streamRegisterDescriptors()
                .forEach( d -> regNameCB.addItem( d.getName() ) );
        c.gridwidth = 1;
        p.add( regNameCB, c );

        // Value entry
        regValueTF = new JTextField( "0", 3 );
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add( regValueTF, c );

        return p;
    }

    interface StringAdapter<T> {
        public String toString( T obj );
    }
}
