/*
 * Shows a grid of cells that are each on or off, lets the user toggle rectangular blocks of them
 * with the mouse, and paints the grid to the screen or, scaled, to a printed page. Cell state
 * lives in cellState and per-cell opacity lives in alpha, both indexed [x][y]. A background image
 * holds the grid, and a foreground image is rebuilt from both arrays on each paint and then copied
 * to the panel. A popup menu sends commands back through actionPerformed to change the four
 * colours or to rotate the drawing in quarter turns about the array centre. Mouse presses and
 * releases are mapped back through the inverse of that rotation, so the pressed and released
 * points are read in unrotated cell coordinates.
 */
package cbsw.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Acts as its own mouse and menu listener; the constructor registers it for both.
 */
public class CellArray extends JPanel implements MouseMotionListener, MouseListener, ActionListener {
    Container container;
    JPopupMenu popupMenu;
    JColorChooser colorChooser = new JColorChooser();

    /**
     * Holds the grid that sits under the cells; paintComponent copies it into bifg before filling
     * cells, so it is only redrawn when the grid or background colour changes.
     */
    BufferedImage bibg; // background layer
    Graphics2D bibgg2d;

    /**
     * Rebuilt on every paintComponent and then copied to the panel; its graphics context carries
     * the quadrant rotation.
     */
    BufferedImage bifg; // foreground layer
    Graphics2D bifgg2d;

    // When true, switching a cell on or off also sets its alpha to onAlpha or offAlpha
    boolean onOffAlphaMode = false;
    Color onFgColor = Color.green; // For drawing cells in 'on' state
    float onAlpha = 1.0f;
    Color offFgColor = Color.red;// For drawing cells in 'off' state
    float offAlpha = 0.3f;
    Color bgColor = Color.blue; // For drawing background
    Color gridColor = Color.black;
    /**
     * Width 0 gives the thinnest line the device can draw; it is set on both image contexts.
     */
    BasicStroke gridStroke = new BasicStroke(0.0f);

    /**
     * Cell size in image pixels; both images are nxpixels*pixelWidth by nypixels*pixelHeight.
     */
    int pixelHeight;// height of each cell
    int pixelWidth;
    int nxpixels; // number of cells
    int nypixels;

    /**
     * These are cell coordinates, not pixel coordinates; lastPressed and lastReleased are clamped
     * into the array and mark the corners of the block that mouseReleased toggles.
     */
    Point lastClicked, lastPressed, lastReleased;

    /**
     * Maps unrotated image coordinates to drawn ones; the mouse handlers invert it, and
     * setRotation rebuilds it from the identity in atfgg2d instead of composing onto the old
     * rotation.
     */
    AffineTransform qrot; // Rotation in quadrants about the array centre (0..3)

    int quadrantRotation = 0; // Remember for transforms
    /**
     * Painting and toggling treat any non-zero value as on, but getSelectedCells counts only cells
     * equal to 1.
     */
    int[][] cellState; // Current state of each cell (0=off, 1=on)
    /**
     * Values go to AlphaComposite.getInstance while painting, which throws
     * IllegalArgumentException for anything outside 0.0 to 1.0.
     */
    float[][] alpha; // Transparency of each cell
    /**
     * Captured from a fresh image context; setRotation starts every rotation from it.
     */
    AffineTransform atfgg2d; // Store identity transform => No rotation

    AffineTransform atbgg2d;

    /**
     * All four sizes must be positive: the arrays and both images are sized from them,
     * BufferedImage rejects a zero width or height, and the mouse handlers divide by the cell
     * size.
     */
    public CellArray(Container container, int nxpixels, int nypixels, int pixelWidth, int pixelHeight) {
        int x, y;
        this.container = container;
        this.nxpixels = nxpixels;
        this.nypixels = nypixels;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        lastPressed = new Point(0, 0);
        lastReleased = new Point(0, 0);
        lastClicked = new Point(0, 0);
        cellState = new int[this.nxpixels][this.nypixels];
        alpha = new float[this.nxpixels][this.nypixels];

        // Every cell starts fully opaque; cellState needs no loop because Java zero-fills int
        // arrays, which leaves every cell off.
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                this.alpha[x][y] = 1.0f;
            }
        }

        setOpaque(true);
        // One image pixel per screen pixel, e.g. 8 by 6 cells of 10 pixels ask for an 80 by 60
        // panel.
        setPreferredSize(new Dimension(nxpixels * pixelWidth, nypixels * pixelHeight));

        bibg = new BufferedImage(nxpixels * this.pixelWidth,
                nypixels * this.pixelHeight,
                BufferedImage.TYPE_INT_RGB);
        bibgg2d = bibg.createGraphics();
        atbgg2d = new AffineTransform(bibgg2d.getTransform());
        bibgg2d.setStroke(this.gridStroke);

        bifg = new BufferedImage(nxpixels * this.pixelWidth,
                nypixels * this.pixelHeight,
                BufferedImage.TYPE_INT_RGB);
        bifgg2d = bifg.createGraphics();
        atfgg2d = new AffineTransform(bifgg2d.getTransform()); // Store identity transform => No rotation
        qrot = new AffineTransform(bifgg2d.getTransform());
        bifgg2d.setStroke(this.gridStroke);

        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        bibgg2d.setComposite(ac);

        bifgg2d.setColor(this.bgColor);
        bifgg2d.fillRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);

        // The grid is drawn once onto the background layer here; setGridColor draws it again when
        // the colour changes.
        drawGrid(bibgg2d, this.gridColor);

        popupMenu = new JPopupMenu();
        // Every menu item sends its command to this panel's actionPerformed.
        makePopupMenu(popupMenu, this);

        // Clicks, presses, releases and moves update state; the dragged, entered and exited
        // handlers are empty.
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }

    /**
     * Builds four colour items and a Rotation submenu, tagging each with an action command that
     * actionPerformed and setColor(String) match by exact string; a new item needs a matching
     * branch there.
     */
    public void makePopupMenu(JPopupMenu popupMenu, ActionListener al) {
        JMenuItem mi;

        mi = popupMenu.add("On colour...");
        mi.setActionCommand("oncolor");
        mi.addActionListener(al);

        mi = popupMenu.add("Off colour...");
        mi.setActionCommand("offcolor");
        mi.addActionListener(al);

        mi = popupMenu.add("Background colour...");
        mi.setActionCommand("bgcolor");
        mi.addActionListener(al);

        mi = popupMenu.add("Grid colour...");
        mi.setActionCommand("gridcolor");
        mi.addActionListener(al);

        JMenu submenu = new JMenu("Rotation");

        mi = submenu.add("Rotate 0");
        mi.setActionCommand("rotate0");
        mi.addActionListener(al);

        mi = submenu.add("Rotate 90");
        mi.setActionCommand("rotate90");
        mi.addActionListener(al);

        mi = submenu.add("Rotate 180");
        mi.setActionCommand("rotate180");
        mi.addActionListener(al);

        mi = submenu.add("Rotate 270");
        mi.setActionCommand("rotate270");
        mi.addActionListener(al);

        popupMenu.add(submenu);

    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Reports the cell under the pointer through showStatus, e.g. with 10-pixel cells x=37, y=12
     * gives cell (3,1); points past the array are ignored. The raw pointer position is used here,
     * without undoing the rotation.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        int mx, my;
        mx = e.getX();
        my = e.getY();
        mx = mx / this.pixelWidth;
        my = my / this.pixelHeight;
        if (mx < 0 || mx >= this.nxpixels
                || my < 0 || my >= this.nypixels) {
            // out of bounds
            return;
        }

        showStatus("(x,y)=(" + mx + "," + my + ") state=" + this.cellState[mx][my]);
    }// void mouseMoved(MouseEvent)

    /**
     * Records the pressed cell for mouseReleased. The popup check is made on both press and
     * release because platforms differ on which of the two is the popup trigger.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        Point2D pout;
        if (e.isPopupTrigger()) {
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }

        try {
            // Undo the quadrant rotation so the point is in the image's unrotated coordinates; if
            // the call throws, lastPressed keeps its previous value.
            pout = this.qrot.inverseTransform(new Point(e.getX(), e.getY()), null);
            // Integer division truncates toward zero, so positions just left of the image already
            // give cell 0; the next lines clamp the rest, e.g. with 8 columns of 10 pixels, x=95
            // gives 9 and is clamped to 7.
            this.lastPressed.x = (int) pout.getX()
                    / this.pixelWidth;
            this.lastPressed.x = (this.lastPressed.x < 0) ? 0 : this.lastPressed.x;
            this.lastPressed.x = (this.lastPressed.x >= this.nxpixels) ? this.nxpixels - 1 : this.lastPressed.x;
            this.lastPressed.y = (int) pout.getY()
                    / this.pixelHeight;
            this.lastPressed.y = (this.lastPressed.y < 0) ? 0 : this.lastPressed.y;
            this.lastPressed.y = (this.lastPressed.y >= this.nypixels) ? this.nypixels - 1 : this.lastPressed.y;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }// void mousePressed(MouseEvent)

    /**
     * Completes a press-drag-release gesture by toggling every cell in the block between the
     * pressed and released cells, with both corners included.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        Point2D pout;
        int minx, maxx, miny, maxy;

        if (e.isPopupTrigger()) {
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }

        try {
            pout = this.qrot.inverseTransform(new Point(e.getX(), e.getY()), null);
            this.lastReleased.x = (int) pout.getX()
                    / this.pixelWidth;
            this.lastReleased.x = (this.lastReleased.x < 0) ? 0 : this.lastReleased.x;
            this.lastReleased.x = (this.lastReleased.x >= this.nxpixels) ? this.nxpixels - 1 : this.lastReleased.x;
            this.lastReleased.y = (int) pout.getY()
                    / this.pixelHeight;
            this.lastReleased.y = (this.lastReleased.y < 0) ? 0 : this.lastReleased.y;
            this.lastReleased.y = (this.lastReleased.y >= this.nypixels) ? this.nypixels - 1 : this.lastReleased.y;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Toggle every cell in the rectangle between the pressed and released cells
        minx = (this.lastReleased.x >= this.lastPressed.x) ? this.lastPressed.x : this.lastReleased.x;
        maxx = (this.lastReleased.x >= this.lastPressed.x) ? this.lastReleased.x : this.lastPressed.x;
        miny = (this.lastReleased.y >= this.lastPressed.y) ? this.lastPressed.y : this.lastReleased.y;
        maxy = (this.lastReleased.y >= this.lastPressed.y) ? this.lastReleased.y : this.lastPressed.y;
        // Ordering the corners lets a drag in any direction cover the same block, e.g. a press at
        // (2,5) and a release at (4,1) toggle x 2..4 by y 1..5, which is 15 cells.
        for (int posx = minx; posx <= maxx; posx++) {
            for (int posy = miny; posy <= maxy; posy++) {
                // Any non-zero state counts as on here and is switched off.
                if (cellState[posx][posy] == 0) {
                    this.setCellOn(posx, posy);
                } else {
                    this.setCellOff(posx, posy);
                }
            }
        }
        // setCellOn and setCellOff have already requested repaints; Swing may merge them with this
        // one.
        update();
    }// void mouseReleased(MouseEvent)

    /**
     * Stores the clicked cell for getLastClickedX and getLastClickedY from raw pointer
     * coordinates, without the inverse rotation or clamping that press and release use, so the
     * result can lie outside the array.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        int mx, my;
        mx = e.getX();
        my = e.getY();
        this.lastClicked.x = mx / this.pixelWidth;
        this.lastClicked.y = my / this.pixelHeight;
    }// void mouseClicked(MouseEvent)

    @Override
    public void mouseEntered(MouseEvent e) {
    }// mouseEntered(MouseEvent)

    @Override
    public void mouseExited(MouseEvent e) {
    }// mouseExited(MouseEvent)

    public int getLastClickedX() {
        return this.lastClicked.x;
    }// CellArray.getLastClickedX()

    public int getLastClickedY() {
        return this.lastClicked.y;
    }// CellArray.getLastClickedY()

    // Handle popup menu standard actions
    @Override
    public void actionPerformed(ActionEvent e) {
        // Colour commands open a chooser through setColor(String); the rotate commands map 0, 90,
        // 180 and 270 degrees to quadrant counts 0 to 3; any other command is ignored.
        String actionCmd = e.getActionCommand();

        if (actionCmd.equals("oncolor") || actionCmd.equals("offcolor") || actionCmd.equals("bgcolor") || actionCmd.equals("gridcolor")) {
            setColor(actionCmd);
        } else if (actionCmd.equals("rotate0")) {
            this.setRotation(0);
        } else if (actionCmd.equals("rotate90")) {
            this.setRotation(1);
        } else if (actionCmd.equals("rotate180")) {
            this.setRotation(2);
        } else if (actionCmd.equals("rotate270")) {
            this.setRotation(3);
        }
    }// void actionPerformed(ActionEvent)

    /**
     * Outlines each cell with a rectangle one pixel narrower and shorter than the cell, so its
     * right and bottom edges stay inside that cell, e.g. a 10-pixel cell at x=20 is outlined from
     * 20 to 29.
     */
    public void drawGrid(Graphics2D g2, Color gc) {
        int gx, gy;
        g2.setColor(gc);
        for (gx = 0; gx < this.nxpixels; gx++) {
            for (gy = 0; gy < this.nypixels; gy++) {
                g2.drawRect(gx * this.pixelWidth, gy * this.pixelHeight,
                        this.pixelWidth - 1, this.pixelHeight - 1);
            }// for gy
        }// for gx
    }// void drawGrid(Graphics2D,Color)

    /**
     * Only queues a repaint; the drawing itself happens later in paintComponent.
     */
    public void update() {
        repaint();
    }// CellArray.update()

    /**
     * Turns every cell off but leaves alpha unchanged, even in on/off alpha mode.
     */
    public void clear() {
        int x, y;
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                this.cellState[x][y] = 0;
            }
        }
        repaint();
    }// void clear()

    public void setColor(Color[][] c) {
        int x, y;
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
            }
        }
        repaint();
    }// void setColor(Color[][])

    /**
     * a must be at least nxpixels by nypixels and indexed [x][y]; every value must lie in 0.0 to
     * 1.0 for painting to succeed.
     */
    public void setAlpha(float[][] a) {
        int x, y;
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                this.alpha[x][y] = a[x][y];
            }
        }
        repaint();
    }// void setAlpha(float[][])

    /**
     * Gives every cell the same opacity, which must lie in 0.0 to 1.0.
     */
    public void setAlpha(float a) {
        int x, y;
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                this.alpha[x][y] = a;
            }
        }
        repaint();
    }// void setAlpha(float)

    /**
     * Takes effect at the next paint; no repaint is requested here.
     */
    public void setOnColor(Color c) {
        this.onFgColor = c;
    }// void setOnColor(Color)

    public void setOffColor(Color c) {
        this.offFgColor = c;
    }// void setOffColor(Color)

    public Color getOnColor() {
        return this.onFgColor;
    }// Color getOnColor()

    public Color getOffColor() {
        return this.offFgColor;
    }// Color getOffColor()

    /**
     * Refilling the background layer also covers the grid drawn on it; paintComponent still
     * outlines each cell itself. No repaint is requested here.
     */
    public void setBackgroundColor(Color c) {
        this.bgColor = c;
        bibgg2d.setColor(this.bgColor);
        bibgg2d.fillRect(0, 0, nxpixels * this.pixelWidth, nypixels * this.pixelHeight);
    }// void setBackgroundColor(Color)

    public Color getBackgroundColor() {
        return this.bgColor;
    }// Color getBackgroundColor()

    /**
     * Draws the grid over the background layer in the new colour; the per-cell outlines in
     * paintComponent read gridColor directly.
     */
    public void setGridColor(Color c) {
        this.gridColor = c;
        drawGrid(bibgg2d, this.gridColor);
    }// void setGridColor(Color)

    public Color getGridColor() {
        return this.gridColor;
    }// Color getGridColor()

    // Let the user pick a colour for the given popup menu command
    public void setColor(String actionCmd) {
        // showDialog blocks until the dialog closes and returns null on cancel, in which case no
        // colour changes.
        Color newColor = null;
        if (actionCmd.equals("oncolor")) {
            newColor = JColorChooser.showDialog(this, "On colour chooser", this.onFgColor);
        } else if (actionCmd.equals("offcolor")) {
            newColor = JColorChooser.showDialog(this, "Off colour chooser", this.offFgColor);
        } else if (actionCmd.equals("bgcolor")) {
            newColor = JColorChooser.showDialog(this, "Background colour chooser", this.bgColor);
        } else if (actionCmd.equals("gridcolor")) {
            newColor = JColorChooser.showDialog(this, "Grid colour chooser", this.gridColor);
        }

        if (newColor != null) {
            if (actionCmd.equals("oncolor")) {
                setOnColor(newColor);
            } else if (actionCmd.equals("offcolor")) {
                setOffColor(newColor);
            } else if (actionCmd.equals("bgcolor")) {
                setBackgroundColor(newColor);
            } else if (actionCmd.equals("gridcolor")) {
                setGridColor(newColor);
            }
        }
    }// setColor(String)

    /**
     * Indices outside the array are reported through showStatus and ignored instead of thrown. In
     * on/off alpha mode the cell also takes onAlpha, which is 1.0 by default.
     */
    public void setCellOn(int x, int y) {

        if (x >= this.nxpixels || y >= this.nypixels || x < 0 || y < 0) {
            showStatus("Array index out of bounds [x][y]="
                    + "[" + x + "][" + y + "]");
            return;
        }
        cellState[x][y] = 1; // On state
        if (onOffAlphaMode)
        {
            alpha[x][y] = onAlpha;
        }
        update();
    }// void setCellOn(int,int)

    /**
     * Mirrors setCellOn; in on/off alpha mode the cell takes offAlpha, which is 0.3 by default.
     */
    public void setCellOff(int x, int y) {
        if (x >= this.nxpixels || y >= this.nypixels || x < 0 || y < 0) {
            showStatus("Array index out of bounds [x][y]="
                    + "[" + x + "][" + y + "]");
            return;
        }
        cellState[x][y] = 0; // Off state

        if (onOffAlphaMode) {
            alpha[x][y] = offAlpha;
        }
        update();
    }// void setCellOff(int,int)

    /**
     * Draws one copy of the array as tile (posx,posy) of an nxbmps by nybmps layout, scaled to fit
     * the paper's imageable area and drawn straight onto g2 without the image buffers or the
     * rotation. With onWhite the background is white and no grid is drawn; otherwise the screen's
     * background and grid colours are used.
     */
    public void paintNonBuffered(Graphics2D g2, Paper paper, int posx, int posy,
            int nxbmps, int nybmps, boolean onWhite) {
        double xscale, yscale, scale;
        AffineTransform at2d = g2.getTransform();

        // The smaller scale keeps the aspect ratio and fits every tile, e.g. a 500 by 400 area, an
        // 80 by 60 image and a 2 by 2 layout give xscale 3.125 and yscale 3.33, so scale is 3.125.
        xscale = paper.getImageableWidth() / (nxbmps * this.nxpixels * this.pixelWidth);
        yscale = paper.getImageableHeight() / (nybmps * this.nypixels * this.pixelHeight);
        scale = (xscale < yscale) ? xscale : yscale;
        g2.translate(paper.getImageableX(), paper.getImageableY());
        g2.scale(scale, scale);
        // Shifts to the chosen tile in unscaled image units, e.g. posx 1 moves right by 80 units,
        // which is 250 points after scaling.
        g2.translate(posx * this.nxpixels * this.pixelWidth,
                posy * this.nypixels * this.pixelHeight);

        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        g2.setComposite(ac);
        g2.clearRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);

        if (onWhite) {
            g2.setColor(Color.white);
            g2.fillRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);
            g2.setColor(Color.black);
        } else {
            g2.setColor(this.bgColor);
            g2.fillRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);
            drawGrid(g2, this.gridColor);
        }

        for (int x = 0; x < this.nxpixels; x++) {
            for (int y = 0; y < this.nypixels; y++) {
                // Each cell is filled with its own opacity over the background, so a cell with
                // alpha 0.3 lets 70% of the colour beneath show through.
                ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[x][y]);
                g2.setComposite(ac);

                if (this.cellState[x][y] == 0) {
                    g2.setColor(offFgColor);
                } else {
                    g2.setColor(onFgColor);
                }
                g2.fillRect(x * this.pixelWidth, y * this.pixelHeight,
                        this.pixelWidth, this.pixelHeight);
            } //for y
        } // for x
        g2.setColor(Color.black);
        g2.drawRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);
        // Puts back the caller's transform so later drawing on g2 is not scaled or shifted; the
        // composite and colour stay as set here.
        g2.setTransform(at2d);
    }// paintNonBuffered(Graphics2D,Paper,int,int,int,int,boolean)

    /**
     * Rebuilds the foreground image on every paint: the background layer first, then each cell
     * filled with its own opacity and outlined in the grid colour, and finally the whole image
     * copied to the panel at its origin. Drawing into the image goes through the rotation set on
     * its context, while the copy to the panel is not rotated.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Reset to opaque so the clear and the background copy do not blend with the last cell's
        // alpha from the previous paint.
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        this.bifgg2d.setComposite(ac);
        this.bifgg2d.clearRect(0, 0, this.nxpixels * this.pixelWidth, this.nypixels * this.pixelHeight);
        this.bifgg2d.drawImage(this.bibg, 0, 0, this);

        for (int x = 0; x < this.nxpixels; x++) {
            for (int y = 0; y < this.nypixels; y++) {
                ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.alpha[x][y]);
                this.bifgg2d.setComposite(ac);

                if (this.cellState[x][y] == 0)// Off
                {
                    this.bifgg2d.setColor(this.offFgColor);
                } else// On
                {
                    this.bifgg2d.setColor(this.onFgColor);
                }
                this.bifgg2d.fillRect(x * this.pixelWidth, y * this.pixelHeight,
                        this.pixelWidth, this.pixelHeight);

                // The outline uses the same composite as its cell, so it fades with that cell's
                // alpha.
                this.bifgg2d.setColor(this.gridColor);
                this.bifgg2d.drawRect(x * this.pixelWidth, y * this.pixelHeight,
                        this.pixelWidth - 1, this.pixelHeight - 1);
            } //for y
        } // for x
        g.drawImage(this.bifg, 0, 0, this);
    }//CellArray.paintComponent(Graphics)

    /**
     * state must be at least nxpixels by nypixels; values are written into the caller's array
     * instead of returning the internal one.
     */
    public void getState(int[][] state) {
        int x, y;
        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                state[x][y] = this.cellState[x][y];
            }//for y
        }//for x
    }// void getState(int[][])

    public void setOnOffAlphaMode(boolean onOffAlphaMode) {
        this.onOffAlphaMode = onOffAlphaMode;
    }// void setOnOffAlphaMode(boolean)

    public void showStatus(String message) {

    }// void showStatus(String)

    /**
     * Lists the cells whose state is exactly 1 in column order: every cell of x=0 by increasing y,
     * then x=1, and so on. An all-off array gives an empty vector.
     */
    public Vector<Point> getSelectedCells() {
        int x, y;
        Vector<Point> vp;

        vp = new Vector<Point>();

        for (x = 0; x < this.nxpixels; x++) {
            for (y = 0; y < this.nypixels; y++) {
                if (this.cellState[x][y] == 1) {
                    vp.add(new Point(x, y));
                }
            }//for y
        }//for x

        return vp;
    }//Vector<Point> getSelectedCells()

    /**
     * Turns the identity by the given number of quarter turns about the image centre, e.g. 8 by 6
     * cells of 10 pixels turn about (40,30). The same transform goes on both image contexts, so
     * later drawing into them and the inverse mapping in the mouse handlers all use it.
     */
    public void setRotation(int quadrantRotation) {
        this.quadrantRotation = quadrantRotation;
        this.qrot = new AffineTransform(this.atfgg2d);
        this.qrot.quadrantRotate(this.quadrantRotation, this.nxpixels * this.pixelWidth / 2.0,
                this.nypixels * this.pixelHeight / 2.0);
        this.bifgg2d.setTransform(this.qrot);
        this.bibgg2d.setTransform(this.qrot);

        update();
    }// CellArray.setRotation(int)
} //class CellArray
