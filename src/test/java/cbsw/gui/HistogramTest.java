package cbsw.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class HistogramTest {

    @Test
    void readStreamBinsEachKeyAndEndsWithEof() {
        Histogram h = new Histogram("");
        String dat = "4,0,1\nu,v\n1,2\n2,4\n3,6\n9\n";
        BufferedReader br = new BufferedReader(new StringReader(dat));
        assertThrows(Histogram.EOFException.class, () -> h.readStream(br));
        assertArrayEquals(new Comparable[] {"u", "v"}, h.keys());
        assertEquals(2.0, h.mean("u"), 1e-12);
        assertEquals(Math.sqrt(2.0 / 3), h.rms("u"), 1e-12);
        assertEquals(4.0, h.mean("v"), 1e-12);
        // u's values 1, 2, 3 fall in bins 1, 2 and 3 of [0, 4); the short row is skipped
        assertEquals(0.0, h.getDataset().getYValue(0, 0));
        assertEquals(1.0, h.getDataset().getYValue(0, 2));

        h.clear(); // a new source: the same keys are read again
        assertThrows(Histogram.EOFException.class,
                () -> h.readStream(new BufferedReader(new StringReader(dat))));
        assertEquals(2, h.keys().length);
    }
}
