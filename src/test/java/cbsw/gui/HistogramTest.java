package cbsw.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.swing.JMenuBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @Test
    void histogram2DDrawsWithTheDefaultScale() {
        // 1.45 lies in the default scale's top band
        assertEquals(new Color(245, 255, 163), new Histogram2D("").renderer.getPaintScale().getPaint(1.45));
    }

    @Test
    void aNewSourceIsReadAfterTheRunningRead(@TempDir Path dir) throws Exception {
        // The first source sends its header, then its key and one row after a pause.
        CountDownLatch asked = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write("4,0,1\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                asked.countDown();
                Thread.sleep(500);
                out.write("a\n1\n".getBytes(StandardCharsets.US_ASCII));
            } catch (InterruptedException e) {
            }
        });
        server.start();
        Path dat = Files.writeString(dir.resolve("hist.dat"), "4,0,1\nu,v\n1,2\n");
        try {
            JHistogrammer jh = new JHistogrammer(new JMenuBar());
            jh.dataSourceCombo.addItem("http://127.0.0.1:" + server.getAddress().getPort() + "/a.dat");
            jh.dataSourceCombo.setSelectedIndex(jh.dataSourceCombo.getItemCount() - 1);
            asked.await();
            jh.dataSourceCombo.addItem(dat.toUri().toString()); // a second source while the first is read
            jh.dataSourceCombo.setSelectedIndex(jh.dataSourceCombo.getItemCount() - 1);
            jh.dataThread.join();
            Thread.sleep(800); // until the first source has ended, whether waited for or not
            assertArrayEquals(new Comparable[] {"u", "v"}, jh.hist.keys());
        } finally {
            server.stop(0);
        }
    }
}
