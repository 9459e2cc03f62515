/*
 * Shows comma-separated numeric data as a JFreeChart histogram and reports simple statistics on
 * it. readStream reads a header (bin count, lower bound, bin width), then a line of series keys,
 * then data rows. It keeps each raw value in xySeriesCollection and bins the same values into the
 * plot's HistogramDataset. The show, hide, next and previous methods toggle series visibility on
 * the shared renderer, with next and previous stepping currentIndex through the dataset's series.
 * mean and rms read the raw series, and the save methods write the chart as a 500 by 500 image.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.Range;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

public class Histogram {
	
	public JFreeChart chart;
	public XYPlot plot;
	public XYBarRenderer renderer;
	public XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
	/**
	 * Shared by every Histogram and applied only in the constructor, so a later change to it
	 * affects only charts built afterwards.
	 */
	static StandardChartTheme theme = new StandardChartTheme("CBSW");
	static {
		theme.setChartBackgroundPaint(Color.white);
		theme.setPlotBackgroundPaint(Color.white);
		theme.setDomainGridlinePaint(Color.black);
		theme.setRangeGridlinePaint(Color.black);
		theme.setAxisOffset(new RectangleInsets(5,5,5,5));
		theme.setSmallFont(new Font("SansSerif",Font.PLAIN,14));
		theme.setLargeFont(new Font("SansSerif",Font.PLAIN,20));
		theme.setExtraLargeFont(new Font("SansSerif",Font.PLAIN,24));
	}
	
	
	/**
	 * Index of the one series left visible by next and previous.
	 */
	public int currentIndex;
	
	
	
	
	public Histogram(String title){
		NumberAxis xAxis = new NumberAxis();
		NumberAxis yAxis = new NumberAxis();
		renderer = new XYBarRenderer();
		renderer.setBarPainter(new StandardXYBarPainter());
		// Starts with an empty dataset; readStream adds series to it later, and clear replaces it.
		plot = new XYPlot(new HistogramDataset(), xAxis, yAxis, renderer);
		plot.setOrientation(PlotOrientation.VERTICAL);
		chart = new JFreeChart(plot);
		theme.apply(chart);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);
		plot.getRangeAxis().setAutoRange(true);
		plot.getDomainAxis().setAutoRange(true);
	}
	
	public JFreeChart getChart() {
		return chart;
	}
	
	public HistogramDataset getDataset(){
		return (HistogramDataset)plot.getDataset();
	}
	
	/**
	 * Turns on each series whose key matches, without hiding the others.
	 */
	public void show(Comparable key){
		HistogramDataset hDS = getDataset();
		int n = hDS.getSeriesCount();
		for(int k=0;k<n;k++){
			if(hDS.getSeriesKey(k).equals(key))
				renderer.setSeriesVisible(k, true);
		}
	}
	
	public void show(){
		HistogramDataset hDS = getDataset();
		int n = hDS.getSeriesCount();
		for(int k=0;k<n;k++) renderer.setSeriesVisible(k, true);
	}
	
	public void hide(Comparable key){
		HistogramDataset hDS = getDataset();
		int n = hDS.getSeriesCount();
		for(int k=0;k<n;k++){
			if(hDS.getSeriesKey(k).equals(key))
				renderer.setSeriesVisible(k, false);
		}
	}
	
	public void hide(){
		HistogramDataset hDS = getDataset();
		int n = hDS.getSeriesCount();
		for(int k=0;k<n;k++) renderer.setSeriesVisible(k, false);
	}
	
	/**
	 * Advances from the given index, so next(2) leaves series 3 visible, or series 0 when 2 is the
	 * last index.
	 */
	public void next(int index){
		currentIndex = index;
		next();
	}
	
	public void next(){
		HistogramDataset hDS = getDataset();
		currentIndex++;
		// Wraps past the last series back to 0; the second check also resets a negative index left
		// by next(int).
		if(currentIndex>=hDS.getSeriesCount()) currentIndex = 0;
		if(currentIndex<0) currentIndex = 0;
		hide();
		renderer.setSeriesVisible(currentIndex, true);
	}
	
	public void previous(){
		HistogramDataset hDS = getDataset();
		currentIndex--;
		// Wraps below 0 to the last series, and pulls an index past the end back to the last
		// series.
		if(currentIndex>=hDS.getSeriesCount()) currentIndex = hDS.getSeriesCount()-1;
		if(currentIndex<0) currentIndex = hDS.getSeriesCount()-1;
		hide();
		renderer.setSeriesVisible(currentIndex, true);
	}
	
	public Comparable[] keys(){
		HistogramDataset hDS = getDataset();
		int n = hDS.getSeriesCount();
		Comparable[] keys = new Comparable[n];
		for(int k=0;k<n;k++) keys[k] = hDS.getSeriesKey(k);
		return keys;
	}
	
	/**
	 * Empties both stores so that the raw series and the binned dataset stay in step for the next
	 * readStream.
	 */
	public void clear(){
		xySeriesCollection.removeAllSeries();
		plot.setDataset(new HistogramDataset());
	}

	
	public File chooseFile(final String extension, final String description){
		File file = null;
		JFileChooser fileChooser = new JFileChooser();
		
		// Show only files with the given extension.
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File f){
				// Only paths ending in the extension are listed, and a directory is listed only
				// when its own path ends in it.
				String file = f.getPath();
				return file.endsWith(extension);
			}
			
			public String getDescription() {
				return description;
			}
		};
		
		fileChooser.setFileFilter(filter);
		// Show dialog and take the selected file.
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
		}
		return file;
	}
	
	
	public void saveAsPNG(){
		File file = chooseFile(".png", "PNG image");
		if(file!=null) saveAsPNG(file);
	}
	
	
	public void saveAsPNG(File file){
		try {
			// Fixed at 500 by 500 pixels. Write errors are reported here and not passed on.
			ChartUtils.saveChartAsPNG(file, chart, 500, 500);
		} catch (IOException e1) {
			System.err.println("Histogram.saveAsPNG(): " + e1);
		}
	}
	
	
	public void saveAsSVG(){
		File file = chooseFile(".svg", "SVG image");
		if(file!=null) saveAsSVG(file);
	}
	
	
	public void saveAsSVG(File file){
		SVGGraphics2D g2 = new SVGGraphics2D(500, 500);
		Rectangle2D r = new Rectangle2D.Double(0, 0, 500, 500);
		// Draws the chart over the whole 500 by 500 area, then outlines it with a rectangle inset
		// by 2.
		chart.draw(g2, r);
		r = new Rectangle2D.Double(2, 2, 498, 498);
		g2.draw(r);
		String svgElement = g2.getSVGElement();
		try {
			// The false argument writes plain SVG without gzip compression.
			SVGUtils.writeToSVG(file, svgElement, false);
		} catch (IOException e1) {
			System.err.println("Histogram.saveAsSVG(): " + e1);
		}
	}
	
	/**
	 * An inner class, not java.io.EOFException. readStream throws it when the header or key line
	 * is missing, and when the stream ends after the series are added.
	 */
	@SuppressWarnings("serial")
	public class EOFException extends Exception {}
	
	/**
	 * Each stored point has x as a value and y as its weight, which readStream sets to 1. For
	 * values 2 and 4, sum is 6 and count is 2, so the mean is 3. An empty series gives 0/0, which
	 * is NaN.
	 */
	public double mean(Comparable key){
		double[][] data = xySeriesCollection.getSeries(key).toArray();
		double sum = 0;
		double count = 0;
		for(int k=0;k<data[0].length;k++){
			sum += data[0][k] * data[1][k];
			count += data[1][k];
		}
		return sum/count;
	}
	
	
	public double rms(Comparable key){
		double[][] data = xySeriesCollection.getSeries(key).toArray();
		double sum = 0;
		double sumSq = 0;
		double count = 0;
		for(int k=0;k<data[0].length;k++){
			sum += data[0][k] * data[1][k];
			sumSq += data[0][k] * data[0][k] * data[1][k];
			count += data[1][k];
		}
		// Population standard deviation, sqrt(E[x²] − E[x]²). For values 2 and 4, this is
		// sqrt(20/2 − 36/4) = 1.
		return Math.sqrt(sumSq/count - sum*sum/(count*count));
	}
	
	
	public void readStream(BufferedReader br) throws IOException, EOFException {
		String line;
		try {
			line = br.readLine();
			if (line==null) throw new EOFException();
			String[] header = line.split(",");
			int n = Integer.valueOf(header[0]);
			double min = Double.valueOf(header[1]);
			// The upper bound is the lower bound plus bin count times bin width. For example, the
			// header "10,0,0.5" gives a range from 0 to 5.
			double max = min+n*Double.valueOf(header[2]);
			plot.getDomainAxis().setRange(new Range(min, max));
			line = br.readLine();
			if (line==null) throw new EOFException();
			String[] keys = line.split(",");
			for(String key : keys) xySeriesCollection.addSeries(new XYSeries(key));
			while(null!=(line=br.readLine())){
				String[] str = line.split(",");
				// A row whose field count differs from the key count is skipped as a whole.
				if (keys.length!=str.length) continue;
				int index = 0;
				for(String key : keys) xySeriesCollection.getSeries(key).add(Double.valueOf(str[index++]), (Double)1d);
			}
			for(String key : keys) {
				double[][] data = xySeriesCollection.getSeries(key).toArray();
				// Bins the raw x values into n equal bins over [min, max].
				getDataset().addSeries(key, data[0], n, min, max);
			}
			// Thrown even after a full read, so callers must catch it as the normal end of input.
			throw new EOFException();
		} catch (IOException e) {
			throw e;
		}
	}
	
	
	
	/**
	 * Colours only the series that exist at the time of the call.
	 */
	public void setPaint(Color color){
		for(int k=0;k<getDataset().getSeriesCount();k++){
			renderer.setSeriesPaint(k, color);
		}
	}
	
	
	public void setPaint(int index, Color color){
		renderer.setSeriesPaint(index, color);
	}

}
