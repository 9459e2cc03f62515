/*
 * One step of a scripted sequence, bound by JAXB from XML attributes. go() loads the named class,
 * runs its static method once per '?'-separated group of '|'-separated arguments, and checks each
 * returned status string. An optional button shows progress: yellow while running, green on
 * success, orange on failure.
 */
package cbsw;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * With access type NONE, only annotated fields come from XML; statusTF and button are set only
 * through the setters.
 */
@XmlAccessorType( XmlAccessType.NONE )
public class Command
{
    @XmlAttribute
    public String label;
    @XmlAttribute
    public String targetMethod;
    @XmlAttribute
    public String targetClass;
    @XmlAttribute
    private boolean stopOnFail;
    @XmlAttribute
    private boolean pause;
    @XmlAttribute
    public String data; // | delimited parameters in format "a|b|c"
    private JTextField statusTF;
    private JButton button;

    /**
     * Looks up targetClass inside the cbsw package first, then as a fully qualified name; a
     * failure of the second lookup propagates without touching the button. For example, data
     * "a|1?b" calls targetMethod with {"a","1"} and then with {"b"}.
     */
    public void go()
        throws Exception
    {
        Class<?> target;
        // Try to use CBSW implementation
        try {
            target = Class.forName( "cbsw." + targetClass );
        } catch( Exception e ) {
            // Else fall back to main implementation
            System.out.println( "Trying " + targetClass );
            target = Class.forName( targetClass );
        }

        try {
            // Multiple commands for same target are separated by '?'
            String[] commands = (data == null ? new String[] { "" } : data.split( "\\?" ));

            if( button != null )
                button.setBackground( Color.YELLOW );

            for( String item : commands ) {
                String[] params = item.split( "\\|" );
                String status = (String)exec( target, targetMethod, params );
                System.err.println( status );

                // A status passes if it starts with OK, or with FAIL when stopOnFail is false.
                // Anything else, including a null status from a failed exec (startsWith then
                // throws), stops the remaining groups.
                if( status.startsWith( "OK" ) || (status.startsWith( "FAIL" ) && ! stopOnFail) ) {
                    // OK
                } else {
                    // Fault
                    throw new RuntimeException( status );
                }
            }
            if( button != null ) {
                button.setBackground( Color.GREEN );
            }
        } catch( Exception e ) {
            if( button != null )
                button.setBackground( Color.ORANGE );

            throw new Exception( "Command.go(): " + e + " for " + targetMethod + "[" + data + "]" );
        }
    }

    /**
     * Invokes a public static method taking one String[]. The cast to Object passes data as that
     * single argument instead of spreading it as varargs. Returns the method's result, or null
     * after printing a failure.
     */
    public static Object exec( Class<?> targetClass, String targetMethod, String [] data )
    {
        Object result = null;
        try {
            Method method = targetClass.getMethod( targetMethod, String[].class );
            result = method.invoke( targetClass, (Object)data );
        } catch( Exception e ) {
            System.err.println( String.format( "Command.exec(): %s for %s.%s()", e, targetClass, targetMethod ) );
        }

        return result;
    }

    /**
     * Execute system command and return output
     * 
     * @param cmdarray array containing the command to call and its arguments.
     * 
     * @return status message
     * 
     * @see Runtime#exec(String[]) Runtime.exec()
     */
    public static String shell( String [] cmdarray )
    {
        String status = "FAIL|Command.shell";
        ByteBuffer dst = ByteBuffer.allocate( 1024 );
        dst.order( ByteOrder.LITTLE_ENDIAN );

        try {
            // The status holds only what a single read returns, at most 1024 bytes. The process
            // runs in the working directory and is not waited for.
            Channels.newChannel( Runtime.getRuntime()
                                        .exec( cmdarray, null, new File( "." ) )
                                        .getInputStream() )
                    .read( dst );
            dst.flip();
            byte [] ba = new byte[dst.limit()];
            dst.get( ba );
            status = new String( ba );
        } catch( Exception ex ) {
            System.err.println( "Command.shell(): " + ex );
            // The exception text is appended to the FAIL message, so callers see both.
            status += "|" + ex;
        }

        return status;
    }

    public void setStatusTextField( JTextField field )
    {
        statusTF = field;
    }

    public void setButton( JButton b )
    {
        button = b;
    }

    /**
     * Shows the button green, the same colour as a successful run.
     */
    public void clearStatus() {
        if( null != statusTF )
            statusTF.setText( "" );
        if( null != button )
            button.setBackground( Color.GREEN );
    }
}
