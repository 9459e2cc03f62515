/*
 * Runs one step of a test sequence by reflection. It resolves a class name, splits the data string
 * into invocations and calls a static method taking String[] for each one. After each call it
 * checks the leading status token, then reads and checks any expected responses in order, with
 * optional post-processing. When a button is attached, its colour tracks progress. Any failure
 * inside the run is rethrown with the method name and data attached.
 */
package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class Command {

    @XmlAttribute
    String label;
    // name of the static method invoked on the target class
    @XmlAttribute
    private String targetMethod;

    // class name, either in package cbsw.lhcb.pdmdb or fully qualified
    @XmlAttribute
    private String targetClass;

    // if set, a FAIL result also makes go() throw
    @XmlAttribute
    private boolean stopOnFail;

    // not yet implemented
    @XmlAttribute
    private boolean pause;

    // '?'-separated invocations, each with '|'-separated arguments
    @XmlAttribute
    private String data;

    // responses expected after each invocation
    @XmlElement(name="response")
    private ArrayList<TesterResponse> responseList;
    /**
     * Both widgets are optional: every use checks for null, so a Command also runs without a GUI.
     */
    private JTextField statusTF;
    private JButton button;

    /**
     * Each invocation must return a String whose first '|' field is the status. A response must
     * match the running sequence number and the expected opcode, and must not report an error.
     * When any check fails, the loop stops at that invocation.
     */
    public void go() throws Exception {
        Class<?> c;
        try {
            // Short names are tried inside this package first. If the fully qualified lookup also
            // fails, the exception leaves go() unwrapped because it is outside the try below.
            c = Class.forName("cbsw.lhcb.pdmdb." + targetClass);
        }
        catch(Exception e) {
            System.out.println("Trying " + targetClass);
            c = Class.forName(targetClass);
        }
        try {
            String s;
            // A null data string still gives one invocation, with a single empty argument. For
            // example, "a|b?c" becomes two calls, with arguments ["a","b"] and then ["c"].
            String[] data = (this.data == null) ? new String[] { "" } : this.data.split("\\?");
            if(button != null) {
                // Yellow while calling, orange while awaiting responses and green once every
                // invocation passes. After an exception the button keeps the last colour set.
                button.setBackground(Color.YELLOW);
            }
            for(String dataString : data) {
                if(statusTF != null && targetClass.equals("PdmdbModuleTester")) {
                    // The addition is evaluated before the string concatenation, so a getCmdSeq()
                    // of 4 displays "5>".
                    statusTF.setText(PdmdbModuleTester.getCmdSeq()+1 + ">");
                }
                if(!targetClass.equals("PdmdbModuleTester")) {
                    TesterSequence.logMessage(
                            ">[" + LocalTime.now().toString() + "] " + targetClass + "." + targetMethod + "(" + dataString + ")\n");
                }
                String[] args = dataString.split("\\|");
                // exec throws when reflection or the method fails, and the catch at the end wraps
                // that exception.
                s = (String) exec(c, targetMethod, args);
                TesterSequence.logMessage("<[" + LocalTime.now().toString() + "] " + s + "\n");
                // A null return makes this split throw, and the catch below wraps that exception.
                String status = s.split("\\|")[0];
                // OK always continues, and FAIL continues unless stopOnFail is set. For example,
                // "FAIL|x" passes when stopOnFail is false, while "ERR|x" always throws.
                if(!status.equals("OK") && (!status.equals("FAIL") || stopOnFail)) {
                    throw new RuntimeException(s);
                }
                if(responseList != null) {
                    if(button != null) {
                        button.setBackground(Color.ORANGE);
                    }
                    for(TesterResponse response : responseList) {
                        // The expected sequence number is advanced before the read, so the check
                        // below compares against the new value.
                        if(response.incrementSequenceNumber) PdmdbModuleTester.rxSeq++;
                    	String[] ts = PdmdbModuleTester.readResponse(response.timeout);
                        if(ts == null) throw new NullPointerException("readResponse() returned null");
                        if(ts.length < 2) throw new NoSuchElementException("readResponse() returned insufficient tokens ");

                        if(statusTF != null) statusTF.setText(statusTF.getText() + "|" + ts[0] + ">" + ts[1]);
                        // A non-numeric first token throws NumberFormatException, which the outer
                        // catch wraps.
                        if(Integer.parseInt(ts[0]) != PdmdbModuleTester.rxSeq) {
                            throw new RuntimeException("Out-of-sequence response to targetMethod " + targetMethod + " " + ts[0] + "|" + ts[1]);
                        }
                        if(ts[1].equals("ACK_ERROR")) throw new RuntimeException("ACK_ERROR received for targetMethod " + targetMethod);
                        if(ts[1].equals(response.opcode) == false) {
                            throw new UnsupportedOperationException("Unexpected response "+ts[1] + '!' + '=' + response.opcode);
                        }
                        // The last token is tested only after the opcode has matched.
                        if(ts[ts.length-1].startsWith("TEST_STATUS=ERROR")) {
                            throw new RuntimeException("TEST_STATUS=ERROR for targetMethod " + targetMethod);
                        }
                        if(response.postProcessor != null) {
                            // The post-processor receives the whole response token array as its
                            // arguments. Its result replaces s and is judged by the same status
                            // rule as the main call.
                            s = (String) exec(Class.forName("cbsw.lhcb.pdmdb.TesterSequence"), response.postProcessor, ts);
                            status = s.split("\\|")[0];
                            if(!status.equals("OK") && (!status.equals("FAIL") || stopOnFail)) {
                                throw new RuntimeException(s);
                            }
                        }
                    }
                }
            }
            if(button != null) {
                button.setBackground(Color.GREEN);
            }
        }
        catch(Exception e) {
            // report target method & data for traceability
            throw new Exception("Command.go(): " + e + " for " + targetMethod + "[" + this.data + "]");
        }
    }

    /**
     * Calls a public static method taking String[]. The receiver passed to invoke is ignored for
     * static methods. The (Object) cast passes the array as one argument instead of spreading it
     * as varargs. Any failure is rethrown unchecked, naming the method and the cause.
     */
    static public Object exec(Class<?> c, String methodName, String[] args) {
        Object retObj = null;
        try {
            retObj = c.getMethod(methodName, String[].class).invoke(c, (Object) args);
        }
        catch(Exception e) {
            // getCause() unwraps the exception from invoke, so the message names the called
            // method's own exception rather than the reflection wrapper.
            throw new RuntimeException(String.format("Command.exec(): %s for %s.%s()", e.getCause() != null ? e.getCause() : e, c, methodName), e);
        }
        return retObj;
    }

    /**
     * Runs ts as a command in the test directory and returns what one read of its standard output
     * yields, at most 1024 bytes, decoded with the default charset. On error it returns
     * "FAIL|Command.shell|" followed by the exception text.
     */
    public static String shell(String[] ts) {
        String response = "FAIL|Command.shell";
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.order(ByteOrder.LITTLE_ENDIAN);
        try {
            Process process = Runtime.getRuntime().exec(ts, null, TesterSequence.testDirectory.toFile());
            Channels.newChannel(process.getInputStream()).read(b);
            // flip() makes the bytes just read the readable range, so the limit equals the byte
            // count.
            b.flip();
            byte[] outArray = new byte[b.limit()];
            b.get(outArray);
            response = new String(outArray);
        }
        catch(Exception e) {
            System.err.println("Command.shell(): " + e);
            response += '|' + e.toString();
        }
        return response;
    }

    public void setStatusTextField(JTextField tf) {
        statusTF = tf;
    }

    public void setButton(JButton button) {
        this.button = button;
    }

    /**
     * Resets the field to empty and the button to a neutral light grey.
     */
    public void clearStatus() {
        if(statusTF != null) statusTF.setText("");
        if(button != null) button.setBackground(new Color(220,220,220));
    }
}
