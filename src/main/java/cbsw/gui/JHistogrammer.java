package cbsw.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;

/** Application to plot and manipulate histograms and associated data.  Data
 * are read from a URL or streamed from a socket data server.
 */

public class JHistogrammer extends JPanel {
    /**
     * Preferences
     */
    Preferences prefs = Preferences.userNodeForPackage(JHistogrammer.class).node("JHistogrammer");
  

    /** Thread for getting data from the data source */
    DataThread dataThread;

    /** 
     * The data source URL.  A URL on port 7999 is read over a plain
     * socket connection; any other URL is opened as a normal URL stream.
     */
    URL dataURL;
 
    /** Socket connection */
    Socket dataSocket;

    /** High level TCP/IP input stream. */
    BufferedReader dataInStream;

    /** Character string for data source */
    String dataSourceString;
    


    JComboBox<String> dataSourceCombo;
    Histogram hist;
    Histogram2D hist2D;
    JComboBox<String> keysCombo;

    /* 
     * @param menuBar Menu bar to which the Main menu is added.
     */
    public JHistogrammer (JMenuBar menuBar) {

	JMenu menu = new JMenu("Main");
	JMenuItem menuItem=new JMenuItem("Exit...");
	menuItem.addActionListener((event)->System.exit(0));
	menu.add(menuItem);
	menuBar.add(menu);

	/* A panel for the histogram and annotations to 'sit' on. */
	JPanel panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets = new Insets(2, 2, 2, 2);
	
	/* One dimensional histogram chart panel. */
	hist = new Histogram("");
	ChartPanel chartPanel = new ChartPanel(hist.getChart());
	chartPanel.setPreferredSize(new Dimension(700, 300));
	chartPanel.setMouseZoomable(true, false);

	/* Add across the full width of the panel. */
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	panel.add(chartPanel, constraints);		

	/* For checking out the two dimensional histogrammer. */
	hist2D = new Histogram2D("");
	    
	/* Data source URL text field together with label. */
	JLabel label = new JLabel("Data source URL");
	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.EAST;
	// Only the label carries weight, so spare width goes to its column, and EAST keeps it against
	// the combo box. The weights are reset right after.
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.gridwidth = 1;
	panel.add(label, constraints);
	constraints.weightx = 0.0;
	constraints.weighty = 0.0;
	    
	/* Data source URL text field. */
	dataSourceCombo = new JComboBox<String>();
	dataSourceCombo.setEditable(true);
      	// The last used source comes first. The key must match the one written in updateDataURL
      	// and browse.
      	dataSourceCombo.addItem(prefs.get("JHistogrammer.dataSourcePath",
					  "file:hist.dat"));

	/* may or may not exist - ignore */
	File[] listOfFiles =
	    new File(prefs.get("JHistogrammer.dataSourceDirectory",
			       "file:.")).listFiles(new FileFilter() {
		    public boolean accept(File f) {
			// This matches on the URI string, and a directory's URI ends in a slash, so
			// directories are never listed.
			return f.toURI().toString().endsWith(".dat");
		    }		    
		});
	// listFiles gives null when the stored directory does not exist or is not a directory.
	if (listOfFiles != null) {
	    for (File ff : listOfFiles) {
		dataSourceCombo.addItem(ff.toURI().toString());
	    }
	}
	dataSourceCombo.addItem("http://histograms.example/hist.dat");
	dataSourceCombo.addItem("file:/c:/Data/hist.dat");
	dataSourceCombo.addItem("http://localhost:7999/");
	// The listener is added after the initial items, so filling the list does not start a read.
	dataSourceCombo.addActionListener((event)->{
		updateDataURL();
	    });
	dataSourceCombo.setToolTipText("URL of dataset");
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.anchor = GridBagConstraints.CENTER;
	panel.add(dataSourceCombo, constraints);
	    
	/* Browse button for data source. */
	JButton browse = new JButton("Browse");
	browse.addActionListener((event)->{
		browse();
	    });
	constraints.fill = GridBagConstraints.VERTICAL;
	constraints.anchor = GridBagConstraints.CENTER;
	// Browse ends the row, and gridwidth goes back to 1 for the cells of the next row.
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	panel.add(browse, constraints);
	constraints.gridwidth = 1;
	
	/* Data manipulation buttons (sub-panel)  */
	JPanel sub = new JPanel();
	sub.setBorder(BorderFactory.createTitledBorder("Add/remove series"));
	    
	/* Key textfield.  Add data manipulation button. */
	keysCombo = new JComboBox<String>();
	keysCombo.setEditable(true);
	sub.add(keysCombo);
	    
	/* Key textfield buttons. */
	final JButton show = new JButton("Show");
	show.addActionListener((event)->{
		// The cast holds because the combo box only holds strings, whether typed in or filled from
		// the keys.
		hist.show((String) keysCombo.getSelectedItem());
	    });
	sub.add(show);
	
	final JButton hide = new JButton("Hide");
	hide.addActionListener((event)->{
		hist.hide((String) keysCombo.getSelectedItem());
	    });
	sub.add(hide);
	
	final JButton showall = new JButton("Show all");
	showall.addActionListener((event)->{
		hist.show();
	    });
	sub.add(showall);
	
	final JButton hideall = new JButton("Hide all");
	hideall.addActionListener((event)->{
		hist.hide();
	    });
	sub.add(hideall);
	    
	/* Buttons which step through the series. */
	final JButton next = new JButton("Next");
	next.addActionListener((event)->{
		hist.next();
	    });
	sub.add(next);
	
	final JButton prev = new JButton("Previous");
	prev.addActionListener((event)->{
		hist.previous();
	    });
	sub.add(prev);
	    
	/* Save image. */
	JButton saveSVG = new JButton("SVG");
	saveSVG.addActionListener((event)->{
		hist.saveAsSVG();
	    });
	sub.add(saveSVG);
	    
	/* Add across the full width of the panel. */
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	panel.add(sub, constraints);
	constraints.gridwidth = 1;
	    
	/* Default options and we are done. */
	constraints.weightx = 0.0;
	constraints.weighty = 0.0;
	this.add(panel, BorderLayout.SOUTH);
	
	/* Some sensible defaults. */
	setPreferences();
    }


    public class DataThread extends Thread {

	public void run() {
	    
	    try {
		/* Socket interface on port 7999, URL stream otherwise */
		int port = dataURL.getPort();
		// getPort gives -1 when the URL names no port, so only an explicit 7999 takes the socket
		// path. The localhost:7999 entry is one such URL.
		if (port == 7999) {
		    /* By convention, data is streamed over a socket
		     * connection; otherwise we open it as a normal URL
		     * to which we can retrieve data.  The difference:
		     * the socket interface allows continual data
		     * transmission; URL retrieval typically ends once
		     * data are transferred completely.
		     */
		    dataSocket = new Socket(dataURL.getHost(), port);
		    dataInStream = new BufferedReader(new InputStreamReader(
				    dataSocket.getInputStream()));
		} else {
		    dataInStream = new BufferedReader(new InputStreamReader(
				 dataURL.openStream()));
		}

		hist.readStream(dataInStream);
		    
	    } catch (Histogram.EOFException eof) {  
		// The key list is rebuilt only when readStream ends with EOFException. An IOException
		// leaves the previous keys in place. The components change on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			keysCombo.removeAllItems();
			for (Comparable key : hist.keys()) {
			    // This cast holds only while every series key is a String.
			    keysCombo.addItem((String) key);
			}
			hist.show();
		    });
	    } catch (IOException e) {
		System.err.println("Warning: "+e.getMessage());
	    } finally {
		// This runs on every exit, including exceptions not caught here, so each read closes its
		// stream and socket.
		closeStream();
	    }
	}
    }


    /**
     * Close the tcp/ip or other stream.
     */
    public void closeStream() {
	try {
	    if (dataInStream != null) {
		dataInStream.close();
		// The fields are nulled so that a second call does nothing.
		dataInStream = null;
	    }
	    if (dataSocket != null) {
		dataSocket.close();
		dataSocket = null;
	    }
	} catch (IOException e) {
	    System.err.println("closeStream(): Warning: "+e.getMessage());
	}
    }

    public void updateDataURL() {
	// An edited entry (and Browse) fires this twice: a read of the same source still running is
	// not started again, as two reads at once would add the same series twice.
	if (dataThread != null && dataThread.isAlive() && dataSourceCombo.getSelectedItem().equals(dataSourceString)) return;
	dataSourceString = (String) dataSourceCombo.getSelectedItem();
	// The path is saved before it is parsed, so even a string that is not a valid URL becomes the
	// stored default.
	prefs.put("JHistogrammer.dataSourcePath",dataSourceString);
	System.out.println("Setting source "+dataSourceString);
	/* New selection in dropdown.  Set up a  new socket
	 * connection when necessary, then start a read. 
	 */
	try {
	    URL u = new URL(dataSourceString);
	    if (u == null) {
		System.err.println("Error forming data source URL: "+dataSourceString);
	    }
	    // A read still running ends first, as both reads would use the stream fields and the
	    // histogram. Closing its socket stops a socket read; a URL read ends at its end of data.
	    while (dataThread != null && dataThread.isAlive()) {
		Socket socket = dataSocket;
		if (socket != null) socket.close();
		dataThread.join(100);
	    }
	    dataURL = null;
	    dataURL = u;
	    hist.clear();
	    // The new thread reads the shared dataURL field, so dataURL must be set before the thread
	    // is started.
	    startThread();
	} catch (MalformedURLException e) {
	    System.err.println("Warning: "+e.getMessage());
	} catch (IOException | InterruptedException e) {
	    System.err.println("Warning: "+e.getMessage());
	}
    }


    public void setPreferences() {
    }

    public void browse() {
	JFileChooser fd = new JFileChooser();
	javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter() {
		public boolean accept(File f) {
		    return f.getPath().endsWith(".dat");
		}
		public String getDescription() {
		    return "Histogram files";
		}
	    };
	fd.setFileFilter(filter);
	
	int returnValue = fd.showOpenDialog(null);
	if (returnValue == JFileChooser.APPROVE_OPTION) {
	    File selectedFile = fd.getSelectedFile();
	    // Inserting and selecting at index 0 shows the chosen file in the box, and the selection
	    // also fires the combo box listener.
	    dataSourceCombo.insertItemAt(selectedFile.toURI().toString(), 0);
	    dataSourceCombo.setSelectedIndex(0);
	    prefs.put("JHistogrammer.dataSourcePath",
			       selectedFile.toURI().toString());
	    // The parent is stored as a plain path. On the next start the constructor lists it with
	    // new File.
	    prefs.put("JHistogrammer.dataSourceDirectory",
			       selectedFile.getParent());
	    updateDataURL();
	}
    }
    
    public void startThread() {
	dataThread=null;
	dataThread = new DataThread();
	dataThread.start();
    }

    public static void main(String[] args) {

	try {
	    Thread.sleep(1000);
	} catch (java.lang.InterruptedException e) {
	    System.err.println("Warning: " + e.getMessage());
	}	

	String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
	try { 
	    // This is set before any component is built, so all components take this look and feel.
	    UIManager.setLookAndFeel(lookAndFeel); 
	} catch (javax.swing.UnsupportedLookAndFeelException e) {
	    System.err.println("Warning: UnsupportedLookAndFeel: "+lookAndFeel);
	} catch (Exception e) { 
	    System.err.println("Error loading "+lookAndFeel+": "+e); 
	}
	
	JFrame frame = new JFrame("JHistogrammer");
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	Container contentPane = frame.getContentPane();
	contentPane.setLayout(new BorderLayout());
	
	JMenuBar menuBar = new JMenuBar();
	frame.setJMenuBar(menuBar);

	contentPane.add(new JHistogrammer(menuBar), BorderLayout.NORTH);

	/* Display. */
	frame.pack();
	frame.setVisible(true);
    }
}
