/*
 * Shows a grid of cells, each filled with its own colour from cellColor and outlined in black, and
 * can print that grid on a single page or save the painted image as a PNG. The three setColor
 * methods change one cell, every cell, or the non-null entries of a matching array, and each
 * requests a repaint. paintComponent then draws the cells and the grid into the foreground image
 * and copies it to the panel. saveToPng writes that foreground image, so the file holds whatever
 * the last paint produced. Printing goes through paintNonBuffered, which draws straight onto the
 * printer graphics, scaled to the imageable area.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class ColorArray extends JPanel 
                        implements MouseMotionListener,
                                   ActionListener,
                                   Printable
{
    Container container;

    BufferedImage bibg; // background layer
    Graphics2D bibgg2d;

    /**
     * Target of every paint and the image that saveToPng writes.
     */
    BufferedImage bifg; // foreground layer
    Graphics2D bifgg2d;

    Color bgColor = Color.blue;

    int pixelHeight;// height of each cell
    int pixelWidth;
    int nxpixels; // number of cells
    int nypixels;

    /**
     * Indexed [x][y]; the constructor sets every entry to bgColor before anything is painted.
     */
    Color[][] cellColor;

    /**
     * Sizes must be positive, because the images are nxpixels*pixelWidth by nypixels*pixelHeight
     * and BufferedImage rejects zero sizes.
     */
    public ColorArray(Container container,int nxpixels,int nypixels,int pixelWidth,int pixelHeight)
    {
        this.container = container;
        this.nxpixels = nxpixels;
        this.nypixels = nypixels;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        cellColor = new Color[this.nxpixels][this.nypixels];

        // Runs before the images exist; setColor only fills cellColor and queues a repaint, so it
        // needs neither image.
        setColor(this.bgColor);

        setOpaque(true);
        setPreferredSize(new Dimension(nxpixels*pixelWidth,nypixels*pixelHeight));

        bibg = new BufferedImage(nxpixels*this.pixelWidth,
                                  nypixels*this.pixelHeight,
                                  BufferedImage.TYPE_INT_RGB);
        bibgg2d = bibg.createGraphics();

        bifg = new BufferedImage(nxpixels*this.pixelWidth,
                                  nypixels*this.pixelHeight,
                                  BufferedImage.TYPE_INT_RGB);
        bifgg2d = bifg.createGraphics();
        bifgg2d.setColor(this.bgColor);
        bifgg2d.fillRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);

        // Only mouse motion is listened for; no click or press handling is registered.
        addMouseMotionListener(this);
    }//ColorArray(Container,int,int,int,int)

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }//mouseDragged(MouseEvent)

    @Override
    public void mouseMoved(MouseEvent e)
    {
        int mx,my;
        mx = e.getX();
        my = e.getY();
        mx = mx / this.pixelWidth;
        my = my / this.pixelHeight;
        if(mx < 0 || mx >= this.nxpixels ||
           my < 0 || my >= this.nypixels)
        {// out of bounds
            return;
        }
    }// void mouseMoved(MouseEvent)

    public void mouseEntered(MouseEvent e)
    {
    }//void mouseEntered(MouseEvent)

    public void mouseExited(MouseEvent e)
    {
    }//void mouseExited(MouseEvent)

    @Override
    public void actionPerformed(ActionEvent e)
    {
        e.getActionCommand();
    }// void actionPerformed(ActionEvent)

    public void update()
    {
        repaint();
    }// ColorArray.update()

    /**
     * x and y must lie inside the array; there is no bounds check here, so other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setColor(Color col,int x,int y)
    {
        cellColor[x][y] = col;
        repaint();
    }// void setColor(Color,int,int)

    public void setColor(Color col)
    {
        int x,y;
        for(x=0; x<this.nxpixels; x++)
        {
            for(y=0; y<this.nypixels; y++)
            {
                cellColor[x][y] = col;
            }//for y
        }//for x
        repaint();
    }//void setColor(Color)


    // Null entries leave the current cell colour unchanged
    public void setColor(Color[][] c)
    {
        int x,y;

        // c must be at least nxpixels by nypixels and indexed [x][y].
        for(x=0; x<this.nxpixels; x++)
        {
            for(y=0; y<this.nypixels; y++)
            {
                if(c[x][y] == null) continue;
                cellColor[x][y] = c[x][y];
            }//for y
        }//for x
        repaint();
    }// void setColor(Color[][])

    /**
     * Each outline is one pixel smaller than its cell, so a 10-pixel cell at x=20 is outlined from
     * 20 to 29.
     */
    public void drawGrid(Graphics g,Color gc)
    {
        g.setColor(gc);
        for(int gx=0; gx<this.nxpixels; gx++)
        {
            for(int gy=0; gy<this.nypixels; gy++)
            {
                g.drawRect(gx*this.pixelWidth,gy*this.pixelHeight,
                           this.pixelWidth-1,this.pixelHeight-1);
            }//for gy
        }//for gx
    }//void drawGrid(Graphics,Color)

    /**
     * Draws the whole array once, scaled uniformly to fit the paper's imageable area, straight
     * onto g2, then restores g2's transform. onWhite replaces the background colour with white;
     * the black grid and border are drawn either way.
     */
    public void paintNonBuffered(Graphics2D g2,Paper paper,boolean onWhite)
    {
        AffineTransform at2d = g2.getTransform();
        // For example, a 468 by 648 area and a 100 by 80 image give 4.68 and 8.1, so scale is 4.68
        // and the array fills the width.
        double xscale = paper.getImageableWidth()/(this.nxpixels*this.pixelWidth);
        double yscale = paper.getImageableHeight()/(this.nypixels*this.pixelHeight);
        double scale = (xscale<yscale)? xscale : yscale;
        g2.translate(paper.getImageableX(),paper.getImageableY());
        g2.scale(scale,scale);

        g2.clearRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        if(onWhite)
        {
            g2.setColor(Color.white);
            g2.fillRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
            g2.setColor(Color.black);
        }
        else
        {
            g2.setColor(this.bgColor);
            g2.fillRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        }

        for(int x=0; x<this.nxpixels; x++)
        {
            for(int y=0; y<this.nypixels; y++)
            {
                // The cells cover the whole image, so the white or background fill shows only
                // where a cell colour is translucent.
                g2.setColor(cellColor[x][y]);
                g2.fillRect(x*this.pixelWidth,y*this.pixelHeight,
                            this.pixelWidth,this.pixelHeight);
            }//for y
        }//for x
        drawGrid(g2,Color.black);
        g2.setColor(Color.black);
        g2.drawRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        g2.setTransform(at2d);
    }//ColorArray.paintNonBuffered(Graphics2D,Paper,boolean)

    /**
     * Writes the foreground image as last painted; failures go to standard error and are not
     * passed on, so the caller cannot tell whether the file was written.
     */
    public void saveToPng(File file)
    {
        try
        {
            ImageIO.write(this.bifg,"png",file);
        }
        catch(Exception e)
        {
            System.err.println("ColorArray.saveToPng() "+e);
        }
    }//ColorArray.saveToPng(File)

    /**
     * Redraws every cell colour and a black grid into the foreground image, then copies it to the
     * panel at its origin; saveToPng reads this image.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        this.bifgg2d.clearRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        this.bifgg2d.drawImage(this.bifg,0,0,this);

        for(int x=0; x<this.nxpixels; x++)
        {
            for(int y=0; y<this.nypixels; y++)
            {
                this.bifgg2d.setColor(this.cellColor[x][y]);
                this.bifgg2d.fillRect(x*this.pixelWidth,y*this.pixelHeight,
                                      this.pixelWidth,this.pixelHeight);
            }//for y
        }//for x
        drawGrid(this.bifgg2d,Color.black);
        g.drawImage(this.bifg,0,0,this);
    }// ColorArray.paintComponent(Graphics)
    
    @Override
    public int print(Graphics g,PageFormat pf,int pagenum) throws PrinterException
    {
        // Only page index 0 exists; the print system keeps asking for pages until it gets
        // NO_SUCH_PAGE, so any higher index ends the job.
        if(pagenum >= 1) return NO_SUCH_PAGE;
        Paper paper = pf.getPaper();
        // The page's imageable area, which a landscape page gives rotated from the paper's.
        paper.setImageableArea(pf.getImageableX(),pf.getImageableY(),pf.getImageableWidth(),pf.getImageableHeight());
        Graphics2D g2 = (Graphics2D) g;
        Date date = new Date();
        // Uses the default locale's date and time style.
        DateFormat df = DateFormat.getDateTimeInstance();
        String datestring = df.format(date);

        paintNonBuffered(g2,paper,false);

        // The print date goes at the bottom-left corner of the imageable area, drawn after the
        // array so that its clear and fill do not cover it.
        g2.drawString(datestring,(int)paper.getImageableX(),
                      (int)paper.getImageableY()+(int)paper.getImageableHeight());
        return PAGE_EXISTS;
    }// ColorArray.print(Graphics,PageFormat,int)

}//class ColorArray
