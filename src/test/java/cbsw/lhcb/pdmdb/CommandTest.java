/*
 * Builds Command objects from JAXB XML and runs them with Command.go against PdmdbModuleTester,
 * which is connected to a board served by a local thread. Each command carries data "name|7", and
 * the board chooses its reply by that name. The tests then check the text of the exception go
 * throws when a reply is out of sequence, refused, of another opcode or reports an error, or when
 * no board is listening. After each failure the tester's input is flushed so that the next command
 * reads its own replies.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Command.go's response checks, through PdmdbModuleTester and a test board on an ephemeral port. */
class CommandTest {

    /**
     * Both tests put mtb.socket into this node before calling init, so each init sees the port of
     * its own test.
     */
    static Preferences prefs = Preferences.userNodeForPackage( JPDMDBDepp.class ).node( "JPDMDBDepp" );

    @BeforeAll
    static void logArea()
    {
        TesterSequence.textArea = new JTextArea();
    }

    /**
     * With responses true, go expects an ACK whose sequence number is one higher, then a response
     * whose opcode equals the name; with false, no reply is checked. For example, command("SEAF",
     * true, false) gives data='SEAF|7' with no response elements.
     */
    static Command command( String name, boolean stopOnFail, boolean responses )
    {
        String r = responses ? "<response incrementSequenceNumber='true' timeout='2000' opcode='ACK'/>"
                + "<response timeout='2000' opcode='" + name + "'/>" : "";
        return JAXB.unmarshal( new StringReader( "<command targetClass='PdmdbModuleTester' targetMethod='exec' data='"
                + name + "|7' stopOnFail='" + stopOnFail + "'>" + r + "</command>" ), Command.class );
    }

    /**
     * readFlush drains replies left unread by the failed command; without it a later command could
     * read them and fail out of sequence.
     */
    static String fails( Command c )
    {
        String message = assertThrows( Exception.class, c::go ).getMessage();
        PdmdbModuleTester.readFlush();
        return message;
    }

    @Test
    void responsesAreChecked() throws Exception
    {
        try( ServerSocket server = new ServerSocket( 0 ) ) {
            Thread board = new Thread( () -> {
                try( Socket s = server.accept();
                     BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
                     PrintWriter out = new PrintWriter( s.getOutputStream(), true ) ) {
                    String line;
                    while( ( line = in.readLine() ) != null ) {
                        // A line has the form sequence number, then name; for "3|SEAF|7" the
                        // default case answers "3|ACK" and then "3|SEAF|7|TEST_STATUS=OK".
                        String[] t = line.split( "\\|" );
                        int seq = Integer.parseInt( t[0] );
                        switch( t[1] ) {
                            // Acknowledges with the previous number, so a line sent as 4 is
                            // answered "3|ACK".
                            case "LATE": out.println( ( seq - 1 ) + "|ACK" ); break;
                            case "REFUSED": out.println( seq + "|ACK_ERROR" ); break;
                            case "OTHER": out.println( seq + "|ACK" ); out.println( seq + "|SOMETHING|7|TEST_STATUS=OK" ); break;
                            case "BROKEN": out.println( seq + "|ACK" ); out.println( line + "|TEST_STATUS=ERROR" ); break;
                            default: out.println( seq + "|ACK" ); out.println( line + "|TEST_STATUS=OK" );
                        }
                    }
                } catch( Exception e ) { }
            } );
            // As a daemon, the thread cannot keep the JVM running if the client never disconnects.
            board.setDaemon( true );
            board.start();
            prefs.put( "mtb.socket", "http://:" + server.getLocalPort() );
            new PdmdbModuleTester().init( prefs );
            // Clears anything read during init before the first command.
            PdmdbModuleTester.readFlush();

            command( "SEAF", true, true ).go();
            assertTrue( fails( command( "LATE", true, true ) ).contains( "Out-of-sequence" ) );
            assertTrue( fails( command( "REFUSED", true, true ) ).contains( "ACK_ERROR" ) );
            assertTrue( fails( command( "OTHER", true, true ) ).contains( "Unexpected response SOMETHING" ) );
            assertTrue( fails( command( "BROKEN", true, true ) ).contains( "TEST_STATUS=ERROR" ) );
            command( "SEAF", true, true ).go(); // back in step after the flushes
        }
    }

    @Test
    void noBoardFailsAndStopOnFailDecides() throws Exception
    {
        int port;
        // The socket is closed when the try block ends, so later connections to this free port are
        // expected to be refused.
        try( ServerSocket closed = new ServerSocket( 0 ) ) {
            port = closed.getLocalPort();
        }
        prefs.put( "mtb.socket", "http://:" + port );
        new PdmdbModuleTester().init( prefs );
        // Calling exec directly gives a FAIL string rather than an exception.
        assertTrue( PdmdbModuleTester.exec( "SEAF" ).startsWith( "FAIL|PdmdbModuleTester.exec()|" ) );
        assertTrue( fails( command( "SEAF", true, false ) ).contains( "Connection refused" ) );
        // With stopOnFail false and no responses, the refused connection does not stop go.
        command( "SEAF", false, false ).go();
        // Expecting responses still fails even with stopOnFail false, because no reply can be
        // read.
        assertTrue( fails( command( "SEAF", false, true ) ).contains( "readResponse() returned null" ) );
    }
}
