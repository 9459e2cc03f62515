package cbsw.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class CellArrayTest {
    // 5 by 4 cells of 10 by 10 pixels
    CellArray cells = new CellArray(null, 5, 4, 10, 10);

    void drag(int x0, int y0, int x1, int y1) {
        cells.mousePressed(new MouseEvent(cells, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON1));
        cells.mouseReleased(new MouseEvent(cells, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void dragTogglesTheRectangleBetweenPressAndRelease() {
        drag(15, 15, 35, 25); // cells (1,1)..(3,2) on
        drag(35, 25, 25, 15); // backwards over (2,1)..(3,2): off again
        drag(99, 99, 45, 35); // past the edge: the edge cell (4,3)
        assertEquals(List.of(new Point(1, 1), new Point(1, 2), new Point(4, 3)), cells.getSelectedCells());
    }

    @Test
    void dragMapsThroughTheRotation() {
        cells.setRotation(2); // 180 degrees: the shown bottom-right corner is cell (0,0)
        drag(45, 35, 45, 35);
        assertEquals(List.of(new Point(0, 0)), cells.getSelectedCells());
    }

    /** A white page of the page format, printed on with print or paintNonBuffered alone. */
    static BufferedImage page(ColorArray colors, PageFormat pf, boolean print) throws Exception {
        BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.black);
        if (print) colors.print(g, pf, 0);
        else colors.paintNonBuffered(g, pf.getPaper(), false);
        return page;
    }

    @Test
    void colorArrayPrintKeepsTheDateAndTheLandscapePage() throws Exception {
        // The documented example: 20 by 30 cells of 10 pixels on the default page (imageable area
        // 468 by 648 at 72,72), so the height sets the scale and the array reaches the bottom.
        ColorArray colors = new ColorArray(null, 20, 30, 10, 10);
        PageFormat pf = new PageFormat();
        BufferedImage printed = page(colors, pf, true), plain = page(colors, pf, false);
        int changed = 0;
        for (int x = 72; x < 200; x++) {
            for (int y = 700; y < 720; y++) { // above the date's baseline at 720
                if (printed.getRGB(x, y) != plain.getRGB(x, y)) changed++;
            }
        }
        assertNotEquals(0, changed, "print date");

        // Landscape: the imageable area is 648 wide and 468 high, so the array ends at y = 540.
        pf.setOrientation(PageFormat.LANDSCAPE);
        BufferedImage landscape = page(colors, pf, true);
        assertEquals(Color.white.getRGB(), landscape.getRGB(300, 560));
        assertEquals(Color.blue.getRGB(), landscape.getRGB(300, 530));
    }
}
