package cbsw.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.MouseEvent;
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
}
