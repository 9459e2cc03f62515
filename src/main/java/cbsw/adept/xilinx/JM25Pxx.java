/*
 * Swing front end that drives an M25Pxx serial flash through M25PxxIo over a RegisterIo link,
 * which main opens on a connected Adept DEPP device. Each button either builds one command packet
 * with clear, append and op, or calls a ready-made M25PxxIo routine such as read, sectorErase, pp
 * or bulkErase, with addresses typed as hex in one shared field. Replies are fetched separately
 * from sending: a Swing timer reads the first two receive bytes into the status field, and Show
 * dumps 64 of them. Program runs a background task that loads a .bin file, bulk-erases the chip
 * and then writes the file from address 0.
 */
package cbsw.adept.xilinx;

import cbsw.Cbsw;
import cbsw.RegisterIo;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JM25Pxx extends GuiJPanel implements ActionListener {
    final int pageSize = 256;
    final int txPages = 4;

    /**
     * Single adapter for all flash traffic; every button handler and the program task build their
     * packets in its one shared buffer.
     */
    M25PxxIo   m25;

    Timer timer;
    JButton programButton;
    JTextField progressTF;
    JTextField statusTF;
    JTextField rawTF;
    JTextArea  textArea;
    JScrollPane textSP;

    /**
     * Reads two bytes at receive offset 0 and shows byte 1 before byte 0 as four hex digits, so
     * after an RDSR the status byte that bulkErase polls comes first; for example, rx bytes FF 03
     * display as 03FF.
     */
    ActionListener timerAL = new ActionListener() { public void actionPerformed(ActionEvent e) {
        byte[] rgStatus = new byte[2];

        m25.getRxBuffer(0, rgStatus);
        statusTF.setText(String.format("%1$02X%2$02X", rgStatus[1], rgStatus[0]));
    }};

    public JM25Pxx(JMenuBar mainMenuBar, RegisterIo registerIo) {
        super(Preferences.userNodeForPackage(JM25Pxx.class).node("M25Pxx"), "");
        JMenu menu;
        JMenuItem menuItem;

        menu = new JMenu("Main");
        menuItem = new JMenuItem("Exit");
        menuItem.addActionListener(event -> {
            System.exit(0);
        });
        menu.add(menuItem);
        mainMenuBar.add(menu);

        m25 = new M25PxxIo(registerIo);

        // A row ends at each component added with gridwidth REMAINDER: Program with the progress
        // panel, then the address field with Show, READ, Sector Erase and PP, then Bulk Erase with
        // WREN, WRDI, RDSR and RDID, and last the text area across the full width.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        programButton = new JButton("Program");
        programButton.addActionListener(this);
        programButton.setActionCommand("program");
        programButton.setBackground(Color.green);
        programButton.setToolTipText("Green: Ready to program; Orange: Write/erase in progress.");
        c.gridwidth = 1;
        add(programButton, c);
        
        JPanel jPanel = new JPanel();
        jPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
        progressTF = new JTextField(20);
        progressTF.setToolTipText("Address (hex) of last page written.");
        jPanel.add(progressTF);
        statusTF = new JTextField(4);
        statusTF.setToolTipText("Status (hex) of flash memory.");
        jPanel.add(statusTF);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(jPanel, c);

        // Address for READ, Sector Erase and PP, parsed as hexadecimal; text that is not valid hex
        // makes parseInt throw NumberFormatException in the handler, and nothing is sent.
        rawTF = new JTextField("000000", 20);
        rawTF.setToolTipText("Address (hex) of read/write operation.");
        c.gridwidth = 1;
        add(rawTF, c);
         
        JButton showButton = new JButton("Show");
        showButton.addActionListener(this);
        showButton.setActionCommand("show");
        c.gridwidth = 1;
        add(showButton, c);
        JButton readButton = new JButton("READ");
        // READ only sends the command, the address and 64 filler bytes; the data read back is seen
        // with Show.
        readButton.addActionListener(event -> {
            int address = Integer.parseInt(rawTF.getText(), 16);
            m25.read(address);
        });
        readButton.setActionCommand("read");
        c.gridwidth = 1;
        add(readButton, c);
        JButton sectorEraseButton = new JButton("Sector Erase");
        sectorEraseButton.addActionListener(event -> {
            int address = Integer.parseInt(rawTF.getText(), 16);
            m25.sectorErase(address);
        });
        sectorEraseButton.setActionCommand("sector");
        c.gridwidth = 1;
        add(sectorEraseButton, c);
        JButton ppButton = new JButton("PP");
        ppButton.addActionListener(event -> {
            int address = Integer.parseInt(rawTF.getText(), 16);
            m25.pp(address);
        });
        ppButton.setActionCommand("pp");
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(ppButton, c);
        JButton bulkEraseButton = new JButton("Bulk Erase");
        bulkEraseButton.addActionListener(event -> {
            // Returns only when done: bulkErase sleeps and polls the status once a second until
            // the busy bit clears, updating the progress field as it goes.
            m25.bulkErase(true, progressTF);
        });
        bulkEraseButton.setActionCommand("erase");
        c.gridwidth = 1;
        add(bulkEraseButton, c);

        JButton wrenButton = new JButton("WREN");
        wrenButton.addActionListener(this);
        wrenButton.setActionCommand("wren");
        c.gridwidth = 1;
        add(wrenButton, c);
        JButton wrdiButton = new JButton("WRDI");
        wrdiButton.addActionListener(this);
        wrdiButton.setActionCommand("wrdi");
        c.gridwidth = 1;
        add(wrdiButton, c);
        JButton rdsrButton = new JButton("RDSR");
        rdsrButton.addActionListener(this);
        rdsrButton.setActionCommand("rdsr");
        c.gridwidth = 1;
        add(rdsrButton, c);
        JButton rdidButton = new JButton("RDID");
        rdidButton.addActionListener(this);
        rdidButton.setActionCommand("rdid");
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(rdidButton, c);
        
        textArea = new JTextArea(4, 10);
        textArea.setEditable(false);
        textSP = new JScrollPane(textArea);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(textSP, c);
        
        // From here on, showText output from M25PxxIo goes to this text area instead of standard
        // output.
        m25.setTextArea(textArea);
        
        // First tick one second after construction, then every second; with coalescing off, late
        // ticks are each delivered rather than merged into one.
        timer = new Timer(1000, timerAL);
        timer.addActionListener(timerAL);
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);
        timer.start();
    }

    public void actionPerformed(ActionEvent e){
        e.getSource();
        String s = e.getActionCommand();

        // Each raw command starts a fresh header with clear, adds one record and sends it with op,
        // with bit 15 set in the chip-select word. The record size counts the command byte plus
        // every byte after it: WREN and WRDI are size 1, RDSR adds one dummy byte (size 2) for the
        // status to come back in, and RDID adds 20 dummy bytes (size 21).
        if (s.equals("wren")) {
          m25.clear();
          m25.append(M25PxxIo.WREN, (short)1);
          m25.op(0, true);
        } else if (s.equals("wrdi")) {
          m25.clear();
          m25.append(M25PxxIo.WRDI, (short)1);
          m25.op(0, true);
        } else if (s.equals("rdsr")) {
          m25.clear();
          m25.append(M25PxxIo.RDSR, (short)(1+1), new byte[1]);
          m25.op(0, true);
        } else if (s.equals("rdid")) {
          m25.clear();
          m25.append(M25PxxIo.RDID, (short)(1+20), new byte[20]);
          m25.op(0, true);
        } else if (s.equals("show")) {
          // Shows the first 64 receive bytes as 128 hex digits in the text area.
          byte[] rx = new byte[64];
          m25.showRxBuffer(0, rx);
        } else if (s.equals("program")) {
          // Execute tasks in background thread using SwingWorker class 
          ProgramTask programTask = new ProgramTask();
          programTask.execute();
        }
    }

    byte[] loadBin() {
      File binary = Cbsw.chooseFile(prefs.get("bin.path", "."), new FileNameExtensionFilter("Flash bin files (BIN)", "bin"));
      // A null file returns null before anything is read or stored; otherwise the chosen file's
      // directory becomes the starting point next time.
      if (binary == null) return null;
      prefs.put("bin.path", binary.getParent());
      // The array is sized from the file length cast to int; on IOException the error is printed
      // and null is returned, which stops ProgramTask before it erases anything.
      byte[] bytes = new byte[((int) binary.length())];
      try (FileInputStream fs = new FileInputStream(binary)) {
          fs.read(bytes);
      } catch (IOException e) {
          System.out.println("loadBin(): IOException");
          System.out.println(e.getMessage());
          return null;
      }
      m25.showText("loadBin(): Buffered " + bytes.length + " bytes from " + binary);
      return bytes;
    }

    // Program flash in background thread
    class ProgramTask extends SwingWorker<Boolean, String> {
      
      /**
       * The button colour shows the phase, orange while bulk erasing and yellow while programming;
       * a null from loadBin ends the task with false before anything is erased.
       */
      @Override // Runs on background thread
      protected Boolean doInBackground () {
        byte[] programBytes;
        programBytes = loadBin();
        if (programBytes == null) {
          return false;
        } else {
          programButton.setBackground(Color.orange);
          m25.bulkErase(true, progressTF);          
          programButton.setBackground(Color.yellow);
          m25.program(programBytes, progressTF);
          return true;
        }
      }  
      
      @Override // Runs on EDT/GUI thread
      protected void done() {
        try {
          // If get() throws, the button turns orange as for false and the progress field shows
          // the failure.
          if (get()) {
            programButton.setBackground(Color.green);
          } else {
            programButton.setBackground(Color.orange);            
          }
        }
        catch (Exception e) {
          programButton.setBackground(Color.orange);
          progressTF.setText("Failed: " + e.getCause());
        }
      }

      @Override // Runs on EDT/GUI thread
      protected void process(List<String> chunks) {
        for (String message : chunks) {
          progressTF.setText(message);
        }
      }
  }

    public static void main(String[] args) {

      // One-second pause before any setup; an interrupt only prints a warning.
      try {Thread.sleep(1000);} catch(InterruptedException ignore) {System.err.println("Warning: " + ignore.getMessage());}

      String lookAndFeel;
      // Uses the platform's native look and feel; if it cannot be set, a message is printed and
      // the default stays.
      lookAndFeel = UIManager.getSystemLookAndFeelClassName();

      try {
          UIManager.setLookAndFeel(lookAndFeel);
      }
      catch(UnsupportedLookAndFeelException e) {
          System.err.println("Warning: UnsupportedLookAndFeel: " + lookAndFeel);
      }
      catch(Exception e) {
          System.err.println("Error loading " + lookAndFeel + ": " + e);
      }

      JFrame frame = new JFrame("M25PXX");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      Container contentPane = frame.getContentPane();
      contentPane.setLayout(new BorderLayout());

      final JMenuBar menuBar = new JMenuBar();
      frame.setJMenuBar(menuBar);

      // Needs at least two entries and uses entry 1 as the device name; otherwise it prints a
      // message and exits with status 0.
      String[] deviceId = JniAdeptDepp.selectConnectedDevice();
      if (deviceId==null || deviceId.length<2) {
        System.out.println("No connected device found. Exiting...");
        System.exit(0);
      }
      System.out.println("Connecting to " + deviceId[1]);  // Debug info

      RegisterIo registerIo = new JniAdeptDepp(deviceId[1]);
      // The link is opened, then enabled; a DeppException only prints its description, and the
      // window is still built.
      try {
        ((JniAdeptDepp)registerIo).open();
        ((JniAdeptDepp)registerIo).enable();
      } catch (JniAdeptDepp.DeppException e) {
        System.err.println("JM25Pxx.main(): Depp exception. " + e.getDescription());
      }

      // The panel sits at the top of the border layout, and pack sizes the frame to fit it.
      contentPane.add(new JM25Pxx(menuBar, registerIo), BorderLayout.NORTH);

      frame.pack();
      frame.setVisible(true);
    }
}
