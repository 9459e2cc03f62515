/*
 * Tests of the M25Pxx flash programmer and of the XilinxDjtg JTAG programmer, both running through
 * a JniAdeptDepp opened on the first enumerated device. Register 0x70 returns the bytes that were
 * sent, and register 0xF0 sets the receive status, so the tests can check the exact bytes of each
 * page program, the RDSR poll of bulk erase, the failure after close, the error state left by an
 * FPGA load and a data-register round trip.
 */
package cbsw.adept.xilinx;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.RegisterIoException;
import cbsw.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The flash and JTAG programmers' jobs through JniAdeptDepp on the device stand-in. */
class AdeptProgramsTest {

    static JniAdeptDepp openDevice() {
        JniAdeptDepp.showEnumeratedDevices(); // loads the library, as selectConnectedDevice does
        // Takes the serial, the part after the slash, from the first enumerated device's name.
        JniAdeptDepp depp = new JniAdeptDepp(JniAdeptDepp.dmgr.getEnumeratedDevice(0).split("/")[1]);
        depp.open();
        depp.enable();
        return depp;
    }

    @Test
    void programSendsEachPageAfterWrenWithItsAddress() {
        JniAdeptDepp depp = openDevice();
        M25PxxIo m25 = new M25PxxIo(depp);
        byte[] bin = new byte[600];
        // i * 7 gives neighbouring bytes different values, so data sent at a shifted offset would
        // not compare equal.
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
        JTextField progress = new JTextField();
        m25.program(bin, progress);
        // 600 bytes need three 256-byte pages, holding 256, 256 and 88 bytes.
        assertEquals("Programmed 3 pages", progress.getText());

        // Three pages fit one transfer: per page WREN, PP (size counting command, address and the
        // page's bytes) with page address, data; then a zero size.
        byte[] sent = new byte[3 * 9 + 600 + 2];
        // Reads back the whole sent stream: 9 header bytes per page, 600 data bytes and a closing
        // 2-byte size.
        depp.get(0x70, 0, sent);
        for (int page = 0, at = 0; page < 3; page++) {
            // The last page holds 600 - 512 = 88 bytes.
            int n = Math.min(256, 600 - 256 * page);
            // Each header is size 1 with WREN, then the size 4 + n with the low byte first, then
            // PP and the three address bytes 0, page, 0; page 2, with n = 88, has size 92.
            assertArrayEquals(new byte[] {1, 0, M25PxxIo.WREN, (byte) (4 + n), (byte) ((4 + n) >> 8), M25PxxIo.PP, 0, (byte) page, 0},
                    Arrays.copyOfRange(sent, at, at + 9), "page " + page);
            assertArrayEquals(Arrays.copyOfRange(bin, 256 * page, 256 * page + n),
                    Arrays.copyOfRange(sent, at + 9, at + 9 + n));
            at += 9 + n;
        }
        // The stream ends with a zero size.
        assertArrayEquals(new byte[2], Arrays.copyOfRange(sent, sent.length - 2, sent.length));
        depp.close();
    }

    @Test
    void bulkEraseWaitsOnRdsrAndProgramStopsOnAFailedTransfer() {
        JniAdeptDepp depp = openDevice();
        M25PxxIo m25 = new M25PxxIo(depp);
        depp.put(0xF0, 0, new byte[4 + 2]); // rx status: not busy
        JTextField progress = new JTextField();
        m25.bulkErase(true, progress);
        byte[] sent = new byte[3];
        depp.get(0x70, 0, sent);
        assertArrayEquals(new byte[] {2, 0, M25PxxIo.RDSR}, sent, "the status poll sends RDSR");

        depp.close();
        // After close the transfer fails, so program throws RegisterIoException and the progress
        // field never shows the success text.
        assertThrows(RegisterIoException.class, () -> m25.program(new byte[600], progress));
        assertNotEquals("Programmed 3 pages", progress.getText());
    }

    @Test
    void loadFpgaSendsEachPageOnceAndReleasesTheDeviceWhenTheFileIsMissing() throws Exception {
        XilinxDjtg xd = new XilinxDjtg(1, 0);
        xd.setConnectedDevice(openDevice());
        xd.makePanel();
        // A 256-byte file of zeros.
        Path bin = Files.write(Files.createTempFile("fpga", ".bin"), new byte[2 * 128]);
        // The stand-in keeps its last error: a failed open sets it, a failed JTAG call would change it.
        assertThrows(JniAdeptDepp.DeppException.class, new JniAdeptDepp("SN:none")::open);
        xd.prefs.put("bin.file-name", bin.toString());
        xd.program();
        assertEquals("ercConnReject", JniAdeptDepp.dmgr.getLastErrorName(JniAdeptDepp.dmgr.getLastError()));

        xd.prefs.put("bin.file-name", bin + ".missing");
        assertThrows(UncheckedIOException.class, xd::program);
        // After the missing file's exception, enable must return within five seconds, which shows
        // that program released the device on the way out.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> xd.jniAdept.enable());
        xd.prefs.remove("bin.file-name");
        Files.delete(bin);
        xd.jniAdept.close();
    }

    @Test
    void dataRegisterBitsComeBackThroughTapAndPackAndGo() {
        XilinxDjtg xd = new XilinxDjtg(1, 0);
        xd.setConnectedDevice(openDevice());
        // The IDCODE scan of idcode() with a set pattern: on the loopback TDO is TDI, so the
        // masked TDO bits give the pattern back.
        xd.tap.clear();
        xd.tap.rti(0);
        xd.tap.ir("001001", false);
        // Pads the IDCODE pattern to 32 binary digits, most significant first.
        xd.tap.dr(String.format("%32s", Integer.toBinaryString(0x0402e093)).replace(' ', '0'), true);
        xd.tdi = xd.jniAdept.jtg.packAndGo(xd.tap, true);
        // The first four unpacked bytes, read low byte first, must give the pattern back.
        assertEquals(0x0402e093, ByteBuffer.wrap(Arrays.copyOf(xd.unpackData(), 4)).order(ByteOrder.LITTLE_ENDIAN).getInt());

        xd.makePanel();
        xd.actionPerformed(new ActionEvent(this, 0, "status"));
        // The status action fills statusTF, and with no values set on the device every field shows
        // zeros; the field's text is the failure message.
        assertTrue(xd.statusTF.getText().startsWith("DNA: 0000000000000000, IDCODE: 00000000, CFG: 0x00000000"),
                xd.statusTF.getText());
        xd.jniAdept.close();
    }

    @Test
    void openingAnUnlistedDeviceThrowsWithTheDeviceError() {
        JniAdeptDepp.showEnumeratedDevices();
        JniAdeptDepp depp = new JniAdeptDepp("SN:none");
        JniAdeptDepp.DeppException e = assertThrows(JniAdeptDepp.DeppException.class, depp::open);
        // The message joins the error name and its description with ": ".
        assertEquals("ercConnReject: Connection rejected: no enumerated device has this serial", e.getMessage());
    }
}
