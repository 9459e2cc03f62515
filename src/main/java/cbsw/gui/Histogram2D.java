package cbsw.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * Encapsulation of a two-dimensional histogram, drawn as a block plot,
 * for use with the Java Swing GUI objects.
 */
public class Histogram2D {

    public JFreeChart chart;
    public XYPlot plot;
    public XYBlockRenderer renderer = new XYBlockRenderer();
    static StandardChartTheme theme = new StandardChartTheme("CBSW");
    public int currentIndex;
    static LookupPaintScale paintScale;
    
    /**
     * Set some common properties for a consistent set of settings.
     */
    static {
	/* Appearance of plot */
	theme.setChartBackgroundPaint(Color.white);
	theme.setPlotBackgroundPaint(Color.white);
	theme.setDomainGridlinePaint(Color.black);
	theme.setRangeGridlinePaint(Color.black);
	theme.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
	theme.setSmallFont(new Font("SansSerif", Font.PLAIN, 14));
	theme.setLargeFont(new Font("SansSerif", Font.PLAIN, 20));
	theme.setExtraLargeFont(new Font("SansSerif", Font.PLAIN, 24));

	/* Default paint scale */
	paintScale = createInfernoPaintScale(-5.5, 1.5, 1.4);
    }
    
    /**
     * Constructor for new histogram class.
     *
     * @param title - Title of histogram (currently unused)
     *
     */
    public Histogram2D(String title) {
	// Starts with an empty dataset. getDataset casts it back to DefaultXYZDataset, so the plot's
	// dataset must stay of that type.
	plot = new XYPlot(new DefaultXYZDataset(), new NumberAxis(), new NumberAxis(), renderer);
	/* Default paint scale until setPaintScale gives another */
	renderer.setPaintScale(paintScale);
	plot.setOrientation(PlotOrientation.VERTICAL);
	chart = new JFreeChart(plot);

	/* Set-up some style defaults */
	theme.apply(chart);
	
	/* Cross hairs. */
	plot.setDomainCrosshairVisible(true);
	plot.setRangeCrosshairVisible(true);
	
	/* Axis ranges. */
	plot.getRangeAxis().setAutoRange(true);
	plot.getDomainAxis().setAutoRange(true);

    }

    /**
     * Set the paint scale of the renderer and add a colour key legend.
     *
     * @param min    Minimum value on scale
     * @param max    Maximum value on scale
     * @param positif Value at which the top colour of the scale is reached
     */
    public void setPaintScale(double min, double max, double positif) {
	/* Paint scale */
	LookupPaintScale scale = createInfernoPaintScale(min, max, positif);
	((XYBlockRenderer) plot.getRenderer()).setPaintScale(scale);
	
	/* Colour key */
	PaintScaleLegend legend = new PaintScaleLegend(scale,
		   new NumberAxis());
	legend.setPosition(RectangleEdge.RIGHT); 
	legend.setAxisLocation(AxisLocation.TOP_OR_RIGHT);
	legend.setMargin(50, 20, 80, 0);
	// Each call adds another legend subtitle, and earlier ones stay on the chart.
	chart.addSubtitle(legend);
    }

    public JFreeChart getChart() {
	return chart;
    }

    /**
     * Return underlying histogram dataset
     *
     * @return The histogram dataset
     */
    public DefaultXYZDataset getDataset() {
	return (DefaultXYZDataset) plot.getDataset();
    }

    /**
     * Return a list of the dataset names (tags!)
     *
     * @return Array of dataset names
     */
    public Comparable[] keys() {
	// Keys come back in series index order, the order readStream added them. An empty dataset
	// gives an empty array.
	DefaultXYZDataset ds = this.getDataset();
	int size = ds.getSeriesCount();
	Comparable[] keys = new Comparable[size];
	for (int i=0;i<size;i++) {
	    keys[i] = ds.getSeriesKey(i);
	}
	return keys;
    }

    public void clear() {
    }

    public File chooseFile(String suff, final String desc) {
	/*
	 *J Create a file chooser dialog box with a filter on the given suffix.
	 */

	File theFile=null;

	JFileChooser chooser=new JFileChooser();
	// Only paths ending exactly in suff pass. The match is case-sensitive, so a file ending ".PNG"
	// is not listed for ".png".
	FileFilter filter=new javax.swing.filechooser.FileFilter() {
		public boolean accept(File f) {
		    return f.getPath().endsWith(suff);
		}
		public String getDescription() {
		    return desc;
		}
	    };
	chooser.setFileFilter(filter);
	
	// theFile stays null when the dialog is cancelled or closed, and callers check for that.
	int returnValue = chooser.showOpenDialog(null);
	if (returnValue == JFileChooser.APPROVE_OPTION) {
	    theFile=chooser.getSelectedFile();
	}
	return theFile;
    }

    public void saveAsPNG() {
	/*
	 *J Create a file chooser dialog box and filter (.png).
	 */
	File theFile=chooseFile(".png", "PNG image");
	if (theFile != null) {
	    saveAsPNG(theFile);
	}
    }

    public void saveAsPNG(File theFile)  {
	/*
	 *J Save plot as PNG image.
	 */
	try {
	    // Always 500 by 500 pixels, whatever the size on screen.
	    ChartUtils.saveChartAsPNG(theFile, chart, 500, 500);
	} catch (java.io.IOException e) { System.err.println("Histogram2D.saveAsPNG(): " + e); };
    }
    

    public void saveAsSVG() {
	/*
	 *J Create a file chooser dialog box and filter (.svg).
	 */
	File theFile=chooseFile(".svg", "SVG image");
	if (theFile != null) {
	    saveAsSVG(theFile);
	}
    }


    public void saveAsSVG(File theFile) {
	/*
	 *J Save plot as SVG image.
	 */
	int ww = 500;
	int hh = 500;
	SVGGraphics2D g2 = new SVGGraphics2D(ww, hh);
	chart.draw(g2, new Rectangle2D.Double(0, 0, ww, hh));
	// Drawn after the chart, so the border lies on top of it.
	g2.draw(new Rectangle2D.Double(2, 2, ww-2, hh-2));
	String svgElement = g2.getSVGElement();
	try {
	    SVGUtils.writeToSVG(theFile, svgElement, false);
	} catch (java.io.IOException e) { System.err.println("Histogram2D.saveAsSVG(): " + e); };
    }

    /**
     * Exception thrown on reading end of stream within readStream().
     *
     */
    public class EOFException extends Exception {}; 

    /**
     * Read one series from the stream.  The first line is the series tag;
     * each following line holds at least four comma-separated fields
     * x, y, n, k, and the plotted value is log10(k/n).
     *
     * @param in  Buffered Reader object for reading and streams.
     * @throws EOFException if the stream holds no tag line
     *
     */
    public void readStream(BufferedReader in) throws java.io.IOException, EOFException {

	DefaultXYZDataset ds = this.getDataset();

	// All lines are buffered first because the dataset arrays need the row count up front.
	ArrayList<String[]> rows = new ArrayList<String[]>();
	try {

	    /* Series id/tag */
	    String tag=in.readLine();
	    // A stream with no lines at all adds no series.
	    if (tag == null) throw new EOFException();
	    String line;

	    /* Read data lines until EOF, skipping short ones */
	    while (null != (line = in.readLine())) {

		String[] fields = line.split(",");
		// Lines with fewer than four fields are dropped. Fields past the fourth are ignored.
		if (fields.length < 4) continue;
		rows.add(fields);
	    }
	  
	    // Row 0 holds x, row 1 holds y and row 2 holds z, the layout DefaultXYZDataset.addSeries
	    // expects.
	    double[][] vals = new double[3][rows.size()];
	    int ii = 0;
	    for (String[] fields : rows) {
		// A field that does not parse throws NumberFormatException out of this method, and no
		// series is added for the stream.
		vals[0][ii] = new Double(fields[0]).doubleValue();
		vals[1][ii] = new Double(fields[1]).doubleValue();
		if ( (new Integer(fields[3]).intValue() == 65535) ||
		     (new Integer(fields[2]).intValue() ==0)
		     ) {
		    // 1.45 lies between 1.4 and 1.5, so on a scale built as createInfernoPaintScale(-5.5,
		    // 1.5, 1.4) it gets the top colour.
		    vals[2][ii] = 1.45;
		} else if (new Integer(fields[3]).intValue() == 0) {
		    // log10(0) would be minus infinity. -10.0 is below -5.5, so on that scale it gets the
		    // default paint, black.
		    vals[2][ii] = -10.0;
		} else {
		    // For example, k=5 and n=50 give log10(0.1) = -1.
		    vals[2][ii] = Math.log10((new Double(fields[3]).doubleValue())/
					     (new Double(fields[2]).doubleValue()));
		}
		ii++;
	    }
	    // The tag is the series key. Adding a tag already present replaces that series.
	    ds.addSeries(tag, vals);


	} catch (java.io.IOException e) {
	    throw e;
	}
    }


    static LookupPaintScale createInfernoPaintScale(double min, double max, double positif) {
	Color[] colours = {
	    new Color(1, 0, 4),
	    new Color(6, 3, 19),
	    new Color(16, 7, 37),
	    new Color(28, 9, 57),
	    new Color(42, 8, 77),
	    new Color(56, 4, 93),
	    new Color(70, 2, 103),
	    new Color(83, 4, 108),
	    new Color(95, 10, 110),
	    new Color(107, 16, 111),
	    new Color(119, 22, 110),
	    new Color(131, 28, 108),
	    new Color(143, 33, 105),
	    new Color(155, 38, 101),
	    new Color(167, 44, 96),
	    new Color(179, 50, 89),
	    new Color(190, 57, 81),
	    new Color(201, 65, 73),
	    new Color(211, 74, 64),
	    new Color(220, 85, 54),
	    new Color(228, 97, 44),
	    new Color(234, 110, 34),
	    new Color(239, 123, 22),
	    new Color(242, 138, 10),
	    new Color(244, 153,  1),
	    new Color(245, 169,  6),
	    new Color(243, 185, 23),
	    new Color(241, 201, 44),
	    new Color(237, 217, 68),
	    new Color(233, 233, 97),
	    new Color(234, 246, 131),
	    new Color(245, 255, 163)
	};	

	// Values below min or above max get the default colour, black.
	LookupPaintScale paintScale = new LookupPaintScale(min, max, Color.black);
	double cmin = min;
	// The 32 colours are spread from min up to positif. For -5.5 and 1.4, step = 6.9/32 =
	// 0.215625, so the last table colour starts at 1.184375.
	double step= (positif-min)/32.0;
	for (Color c:colours) {
	    paintScale.add(cmin, c);
	    cmin+=step;
	}
	// From positif up to max the top colour is used again, so values in that band all look the
	// same.
	paintScale.add(positif, new Color(245, 255, 163));
	return paintScale;
    }

}
