/*
 * Builds one titled Swing panel per configured register block and stacks the panels vertically.
 * init must supply the RegisterIo before Read is pressed. Read fetches length bytes from address
 * and shows them in hex, sixteen to a line. Decode only fires the listeners registered through
 * addDecodeAction.
 */
package cbsw;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A titled view of a block of DEPP registers: Read shows the bytes, Decode runs the actions added.
 */
@XmlAccessorType( XmlAccessType.NONE )
public class RegisterIoTable {
    @XmlAttribute String title;
    @XmlAttribute int address;
    @XmlAttribute int length;

    RegisterIo io;
    JButton decodeB = new JButton( "Decode" );
    JTextArea bytesTA = new JTextArea( 0, 48 ); // rows are set from length in makeTablePanel

    public void init( RegisterIo io )
    {
        this.io = io;
    }

    public void addDecodeAction( ActionListener al )
    {
        decodeB.addActionListener( al );
    }

    void read()
    {
        byte[] b = new byte[length];
        try {
            io.get( address, 0, b );
        } catch( RegisterIoException ex ) {
            System.err.println( "RegisterIoTable.read(): " + ex );
            // The previous dump stays on screen, and the error goes only to standard error.
            return;
        }
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < b.length; i++ )
            sb.append( String.format( i % 16 == 15 ? "%02x\n" : "%02x ", b[i] ) );
        // Drops the space or newline after the last byte.
        bytesTA.setText( sb.toString().stripTrailing() );
    }

    JPanel makeTablePanel()
    {
        JPanel p = new JPanel( new BorderLayout() );
        p.setBorder( BorderFactory.createTitledBorder( title ) );
        bytesTA.setEditable( false );
        // Enough rows for the dump: a length of 20 gives (20 + 15) / 16 = 2 rows.
        bytesTA.setRows( ( length + 15 ) / 16 );
        p.add( bytesTA, BorderLayout.CENTER );
        JPanel buttons = new JPanel();
        JButton readB = new JButton( "Read" );
        readB.addActionListener( e -> read() );
        buttons.add( readB );
        buttons.add( decodeB );
        p.add( buttons, BorderLayout.SOUTH );
        return p;
    }

    public static JPanel makePanel( ArrayList<RegisterIoTable> tables )
    {
        JPanel p = new JPanel();
        p.setLayout( new BoxLayout( p, BoxLayout.Y_AXIS ) );
        for( RegisterIoTable t : tables )
            p.add( t.makeTablePanel() );
        return p;
    }
}
