/*
 * Runs a demo of several library parts from the repository root: main prepares the output
 * directory, copies a sample inventory there, calls test by name to mark two boards tested,
 * renders the updated inventory to text with an XSL stylesheet and runs a shell command through a
 * Command object. It then builds a window on the Swing event thread with a CellArray and a
 * ColorArray. The window's buttons save the colour grid as a PNG and print it, and when no print
 * service exists the page is also drawn to an image by savePage. Every path is relative, so the
 * working directory decides where files land.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import cbsw.Cbsw;
import cbsw.Command;
import cbsw.gui.CellArray;
import cbsw.gui.ColorArray;
import cbsw.gui.FrameMovedListener;
import cbsw.lhcb.pdmdb.InventoryBasic;

/**
 * Uses the library parts that no program of the project uses. Started from the repository root,
 * it writes its files to target/example/.
 */
public class LibraryExample {
    /**
     * Relative to the working directory, and every file the demo writes goes under it.
     */
    static final String OUT = "target/example";

    public static void main(String[] args) throws Exception {
        // The copy on the next line and every later write need this directory, and -p lets a
        // second run succeed when it already exists.
        Cbsw.system(new String[] { "mkdir", "-p", OUT });
        // test rewrites the inventory file it is given, so it works on this copy and not on the
        // file under examples.
        Cbsw.system(new String[] { "cp", "examples/inventory.xml", OUT });
        // Cbsw.exec calls a static method by name, as a sequence step would
        Cbsw.exec(LibraryExample.class, "test|" + OUT + "/inventory.xml|PDMDB-0002 PDMDB-0003");
        // Reads back the inventory file that test wrote and renders it to inventory.txt with the
        // stylesheet.
        Cbsw.transformDocument(Cbsw.loadDocument(OUT + "/inventory.xml"), OUT + "/inventory.txt",
                "examples/inventory.xsl");

        Command command = new Command();
        command.targetClass = "Command";
        command.targetMethod = "shell";
        // The arguments are separated by | as in the exec call above, and the shell expands $(ls
        // ...) so the echoed line lists the files in OUT.
        command.data = "sh|-c|echo OK $(ls " + OUT + ")";
        command.go();

        // The window is built on the event dispatch thread, and main returns while it stays open
        // until EXIT_ON_CLOSE ends the program.
        SwingUtilities.invokeLater(LibraryExample::show);
    }

    /** Marks each of the boards (space-separated keys) tested and writes a time-stamped copy of file. */
    public static void test(String file, String keys) {
        InventoryBasic inventory = new InventoryBasic(file, "PDMDB");
        inventory.doIndex("serial", null);
        for (String key : keys.split(" ")) {
            // getFieldValue and updateField below take no key, so they act on whatever this call
            // selected.
            inventory.identify(key, "PDMDB-\\d{4}", null, "serial");
            System.out.println("LibraryExample.test(): " + key + " was '" + inventory.getFieldValue("status") + "'");
            inventory.updateField("status", "tested");
        }
        // Written once after the loop, so every key's change goes out in a single write.
        inventory.write(file);
    }

    static void show() {
        JFrame frame = new JFrame("LibraryExample");
        frame.setName("example");
        // The position comes from example.x and example.y in FrameMovedListener's package node,
        // with 100,100 on a first run, and the listener added below gets the same node.
        Preferences prefs = Preferences.userNodeForPackage(FrameMovedListener.class);
        frame.setLocation(prefs.getInt("example.x", 100), prefs.getInt("example.y", 100));
        frame.addComponentListener(new FrameMovedListener(prefs));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        CellArray cells = new CellArray(frame, 16, 8, 20, 20); // drag to toggle a rectangle
        ColorArray colors = new ColorArray(frame, 16, 8, 20, 20);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                // Hue follows the column and brightness the row: at x = 8 and y = 5 the colour is
                // hue 0.5 at brightness 0.5, and the bottom row y = 7 still has brightness 0.3.
                colors.setColor(Color.getHSBColor(x / 16f, 1f, 1f - y / 10f), x, y);
            }
        }
        JButton save = new JButton("Save PNG");
        save.addActionListener(e -> colors.saveToPng(new File(OUT, "colorarray.png")));
        JButton print = new JButton("Print...");
        print.addActionListener(e -> {
            Cbsw.print("LibraryExample", colors); // without a printer it reports "No print service found."
            // With a printer nothing is saved; without one the page goes to page.png in addition
            // to the printer message.
            if (PrinterJob.lookupPrintServices().length == 0) {
                savePage(colors, new File(OUT, "page.png"));
            }
        });

        // Two rows with a 4-pixel vertical gap, the cell array above the colour array.
        JPanel arrays = new JPanel(new GridLayout(2, 1, 0, 4));
        arrays.add(cells);
        arrays.add(colors);
        JPanel buttons = new JPanel();
        buttons.add(save);
        buttons.add(print);
        frame.add(arrays, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }

    /** Prints the page on an image instead of a printer. */
    static void savePage(ColorArray colors, File file) {
        PageFormat pf = new PageFormat();
        // The default PageFormat gives the image size in points, at one pixel per point.
        BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.black);
        try {
            colors.print(g, pf, 0);
            ImageIO.write(page, "png", file);
        } catch (Exception e) {
            // Errors from printing or from writing the image are reported and not thrown, because
            // this runs from a button listener.
            System.err.println("LibraryExample.savePage(): " + e);
        }
    }
}
