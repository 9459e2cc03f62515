/*
 * Controls an external DAQ proxy process through its standard input and output. launch() starts
 * the process and opens the channels, so it must run before setup(), newRun() or endRun(). Each
 * message starts with a 12-byte little-endian header carrying a rising sequence number. The proxy
 * answers with sequence numbers, and readResponse() waits until it has seen the current one. The
 * menu and setup() read and write the same preferences node.
 */
package cbsw.lhcb.pdmdb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

public class DaqProxy {
    static final int bufSendSize = 388;
    static final int proxyMsgSize = 1024;
    ByteBuffer proxyMsg;
    /**
     * Incremented before each header is sent, so the first message carries 1.
     */
    int proxyMsgSeq = 0;
    static final int socketMsgSize = 8900;
    ByteBuffer socketMsg;
    OutputStream ostream;
    WritableByteChannel ochannel;
    ReadableByteChannel ichannel;
    DatagramSocket sock;
    /**
     * The menu items, setup() and launch() all share this preferences node.
     */
    Preferences prefs = Preferences.userRoot().node("RICHTB");

    public DaqProxy() {
        proxyMsg = ByteBuffer.allocate(proxyMsgSize);
        proxyMsg.order(ByteOrder.LITTLE_ENDIAN);
        socketMsg = ByteBuffer.allocate(socketMsgSize);
        socketMsg.order(ByteOrder.LITTLE_ENDIAN);
        try {
            // If the socket cannot be opened, sock stays null and only the message is printed.
            sock = new DatagramSocket();
        }
        catch(IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public JMenu makeMenu(String name) {
        JMenu menu = new JMenu(name);
        // path of proxy executable
        JMenuItem jmi = new JMenuItem("Proxy path...");
        jmi.addActionListener(e -> { 
           setPath("Please enter full path to proxy program", "proxy.path", "/usr/bin/daq-proxy"); });
        menu.add(jmi);
        // The initial state comes from the stored preference. The listener stores the new state
        // under the component name, which matches that preference key.
        JRadioButtonMenuItem prmi = new JRadioButtonMenuItem("PBW Enable", prefs.getBoolean("proxy.pbw.enable", false));
        prmi.setName("proxy.pbw.enable");
        prmi.addActionListener(e -> {
           AbstractButton buttonMenu = (AbstractButton) e.getSource();
           prefs.putBoolean(buttonMenu.getName(), buttonMenu.isSelected());
        });
        menu.add(prmi);
        jmi = new JMenuItem("PBW FIFO path...");
        jmi.addActionListener(e -> { 
            setPath("Please enter FIFO path", "proxy.pbw.fifo", "/dev/shm/pbwrly"); });
         menu.add(jmi);
        return menu;
    }

    private void setPath(String title, String name, String defaultPath) {
           // showInputDialog returns null on cancel, and new File(null) then throws the
           // NullPointerException caught below. Relative paths are dropped without any message.
           String path = JOptionPane.showInputDialog(title, prefs.get(name, defaultPath));
           try {
               if(!new File(path).isAbsolute()) return;
               prefs.put(name, path);
           }
           catch(NullPointerException npe) {
              // path name is null if user hits cancel
           }
    }

    /**
     * Reads 4-byte replies until one is at least the current sequence number. For example, with
     * proxyMsgSeq 5 and replies 3, 4, 5 queued, it stops after reading 5. End of stream is
     * reported as an IOException and printed, and an interrupt returns quietly.
     */
    void readResponse() {
        try {
            do {
                proxyMsg.clear();
                // Reads a 4-byte little-endian sequence number from the proxy. The limit keeps a
                // later reply in the stream for the next pass.
                proxyMsg.limit(4);
                while(proxyMsg.position() != 4) {
                    if(ichannel.read(proxyMsg) < 0) throw new IOException("proxy closed its output");
                }
                // Resets the position to 0 so that getInt() reads the four bytes just received.
                proxyMsg.flip();
                // read from channel until 4 bytes (sequence number size) have been
                // received
                    } while(proxyMsg.getInt() < proxyMsgSeq);
            }
        catch(@SuppressWarnings("unused") ClosedByInterruptException cbie) {
                // channel closed by an interrupt
            }
        catch(IOException ex) {
                System.err.println("DaqProxy.readResponse(): IOException at seq=" + proxyMsgSeq);
                System.err.println(ex.getMessage());
            }
    }

    // Sends a message header to the proxy
    void sendHeader(short size, short msgCode, int run, boolean readResponse) {
        try {
            proxyMsgSeq++;
            proxyMsg.clear();
            proxyMsg.putShort(size);
            proxyMsg.putShort(msgCode);
            proxyMsg.putInt(run);
            proxyMsg.putInt(proxyMsgSeq);
            proxyMsg.flip();
            ochannel.write(proxyMsg);
            // Flushes the process input stream so the header reaches the proxy before any reply is
            // awaited.
            ostream.flush();
            if(readResponse) {
                readResponse();
            }
        }
        catch(IOException ex) {
            System.err.println("DaqProxy.sendHeader(): IOException at seq=" + proxyMsgSeq);
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Takes hex pairs at indices 7-8, 5-6, 2-3 and 0-1, so dna needs at least 9 characters. For
     * example, "0123-4567" writes the bytes 0x67, 0x45, 0x23, 0x01, and index 4 is skipped.
     */
    public void putDna(String dna) {
        try {
            socketMsg.put((byte) Integer.parseInt(dna.substring(7, 9), 16));
            socketMsg.put((byte) Integer.parseInt(dna.substring(5, 7), 16));
            socketMsg.put((byte) Integer.parseInt(dna.substring(2, 4), 16));
            socketMsg.put((byte) Integer.parseInt(dna.substring(0, 2), 16));
        }
        catch(BufferOverflowException e) {
            throw e;
        }
    }

    public void putGeneralConfigData() {
        try {
            socketMsg.putShort((short) 0);
            socketMsg.putShort((short) 72);
        }
        catch(BufferOverflowException e) {
            throw e;
        }
    }

    public void putFeData(boolean active) {
        try {
            // Writes the shorts 8192 and 256, then 256 zero bytes from a fresh zero-filled array
            // of bufSendSize bytes.
            socketMsg.putShort((short) 8192);
            socketMsg.putShort((short) 256);
            // a dummy buffer
            byte data[] = new byte[bufSendSize];
            socketMsg.put(data, 0, 256);
        }
        catch(BufferOverflowException e) {
            throw e;
        }
    }

    /**
     * Builds one NUL-separated payload from the preferences. Each child of the "dna" node adds its
     * source MAC, source IP and file name. A "--" marker follows, then the FIFO path when PBW is
     * enabled, then a closing "--". Header code 4 is sent without waiting, then the payload, and
     * then the method waits for the reply.
     */
    public void setup() {
        Vector<String> phase2FileNames = new Vector<String>();
        Vector<String> phase2SourceMacAddresses = new Vector<String>();
        Vector<String> phase2SourceIpAddresses = new Vector<String>();
        String defaultDataPath = prefs.get("data-directory", "/data/");
        try {
            for(String dna: prefs.node("dna").childrenNames()) {
                Preferences p = prefs.node("dna/" + dna);
                // Spaces are removed from the name and the %06d placeholder stays unexpanded, so
                // "A 1" gives "<data dir>db-A1-%06d.dat".
                phase2FileNames.add(defaultDataPath + "db-"+ dna.replaceAll("\\s+", "") + "-%06d.dat");
                phase2SourceMacAddresses.add(p.get("daq.eth.source", "00:cc:bb:01:80:00"));
                phase2SourceIpAddresses.add(p.get("daq.ip.source", "192.168.0.128"));
            }
        }
        catch(BackingStoreException e) {
            System.err.println("DaqProxy.setupProxy(): " + e);
            return;
        }
        if(phase2SourceMacAddresses.size() != phase2FileNames.size() || phase2SourceIpAddresses.size() != phase2FileNames.size()) {
            System.err.println("DaqProxy.setup(): Don't have equal number of filenames, source ip's and source mac addresses");
        }
        StringBuilder s = new StringBuilder();
        for(int i = 0; i<phase2FileNames.size(); i++) {
            s.append(phase2SourceMacAddresses.get(i));
            s.append('\0');
            s.append(phase2SourceIpAddresses.get(i));
            s.append('\0');
            s.append(phase2FileNames.get(i));
            s.append('\0');
        }
        s.append("--");
        s.append('\0');
        if(prefs.getBoolean("proxy.pbw.enable", false)) {
            s.append(prefs.get("proxy.pbw.fifo", "/dev/shm/pbwrly"));
            s.append('\0');
        }
        s.append("--");
        s.append('\0');
        // The size is the character count, while the payload below is encoded with the default
        // charset.
        sendHeader((short) s.length(), (short) 4, 0, false);
        try {
            proxyMsg.clear();
            // A payload longer than 1024 bytes throws BufferOverflowException, which the
            // IOException catch does not handle.
            proxyMsg.put(s.toString().getBytes());
            proxyMsg.flip();
            ochannel.write(proxyMsg);
            ostream.flush();
            readResponse();
        }
        catch(IOException ex) {
            System.err.println("DaqProxy.setup(): IOException at seq=" + proxyMsgSeq);
            System.err.println(ex.getMessage());
        }
    }

    public void launch() {
        String path = prefs.get("proxy.path", "daq-proxy");
        // Runs the start script from the working directory, passing the configured proxy path and
        // a protocol option.
        String[] args = new String[] { "./startProxy.sh", path, "--protocol", "0xf2"};
        Process pProc = null;
        try {
            // Invoke the startProxy.sh script and pass the path
            // to DAQ Proxy as a parameter.
            pProc = Runtime.getRuntime().exec(args);
            // If exec fails, only the stack trace is printed and the stream fields keep their
            // previous values.
            ostream = pProc.getOutputStream();
            ochannel = Channels.newChannel(pProc.getOutputStream());
            ichannel = Channels.newChannel(pProc.getInputStream());
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of these sends a payload-free header and waits for the proxy to echo its sequence
     * number.
     */
    public void newRun(int runNumber) {
        // protocol number: 2=NEW_RUN
        sendHeader((short) 0, (short) 2, runNumber, true);
    }

    public void endRun() {
        // protocol number: 3=END_RUN
        sendHeader((short) 0, (short) 3, 0, true);
    }

}
