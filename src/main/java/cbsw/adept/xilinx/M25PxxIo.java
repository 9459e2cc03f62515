/*
 * Builds command packets for an M25Pxx serial flash in one reusable little-endian buffer, writes
 * each to the register interface and reads replies back from a separate receive region. A packet
 * is started by clear, filled by append and direct puts of address or data bytes in record order,
 * and closed and sent by op. The erase, read, page-program and whole-file routines are all built
 * on that sequence.
 */
package cbsw.adept.xilinx;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.swing.JTextField;

// Packet RegisterIo adapter for M25Pxx serial flash devices.

class M25PxxIo {
  Preferences prefs;
  RegisterIo io;
  JTextArea textArea;

  /**
   * 2048 bytes, enough for one program batch: four pages of 265 record bytes, plus the header and
   * terminator, take 1066.
   */
  byte[] bytes;
  ByteBuffer byteBuffer;

  final int pageSize = 256;
  final int txPages = 4;

  static final byte PP   = (byte) 0x02;
  static final byte READ = (byte) 0x03;
  static final byte WRDI = (byte) 0x04;
  static final byte RDSR = (byte) 0x05;
  static final byte WREN = (byte) 0x06;
  static final byte RDID = (byte) 0x9F;
  static final byte BE   = (byte) 0xC7;
  static final byte SE   = (byte) 0xD8;

  public M25PxxIo(RegisterIo registerIo) {
    prefs = Preferences.userNodeForPackage(M25PxxIo.class).node("M25PXX");
    io = registerIo;
    textArea = null;

    bytes = new byte[txPages * pageSize * 2];
    byteBuffer = ByteBuffer.wrap(bytes);
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  public void setTextArea(JTextArea textArea) {
    this.textArea = textArea;
  }

  public void showText(String s) {
    if (textArea == null) System.out.println(s);
    else textArea.append(s + "\n");
  }

  public void clear() {
    byteBuffer.clear();
    byteBuffer.position(4);  // Reserve space for REG_SIZE
  }

  /**
   * A record is a two-byte size and then the command byte; the size counts the command and every
   * byte the caller puts after it.
   */
  public void append(byte cmd, short size) {
    byteBuffer.putShort(size);
    byteBuffer.put(cmd);
  }

  public void append(byte cmd, short size, byte[] rawBytes) {
    byteBuffer.putShort(size);
    byteBuffer.put(cmd);
    byteBuffer.put(rawBytes);
  }

  /**
   * Closes the packet with a zero size, then writes the payload length (the total minus 4 header
   * bytes) at offset 0 and the chip-select word at offset 2. Example: a lone WREN with txRx true
   * gives 05 00 00 80 01 00 06 00 00, written to register base txBase, default 0x70.
   */
  public void op(int cs, boolean txRx) {
    byteBuffer.putShort((short)0);  // rxSize
    int txSize = byteBuffer.position();
    byteBuffer.putShort(0, (short)(txSize - 4));
    if (txRx) cs |= 0x8000;
    byteBuffer.putShort(2, (short)cs);
    byteBuffer.flip();
    byte[] transferBytes = new byte[txSize];
    byteBuffer.get(transferBytes);

    try {
      io.put(prefs.getInt("txBase", 0x70), ByteBuffer.wrap(transferBytes));
    } catch (RegisterIoException e) {
      System.out.println("op(): RegisterIo exception. " + e.getMessage());
      throw e;
    }
  }

  void bulkErase(boolean waitForDone, JTextField progressTF) {
    clear();
    append(WREN, (short)1);
    append(BE, (short)1);
    op(0, false);
    int sec = 0;
    if (waitForDone) {
      byte[] rgStatus = new byte[2];
      // Polls once a second with RDSR while bit 0 (write in progress) of rx byte 1 stays set,
      // showing the elapsed seconds.
      do {
        try {Thread.sleep(1000);} catch(InterruptedException e) {}
        clear();
        append(RDSR, (short)(1+1), new byte[1]);
        op(0, true);
        getRxBuffer(0, rgStatus);
        progressTF.setText(String.format("Erasing %dsec", sec++));
      } while ((rgStatus[1] & 0x01) == 0x01);
    }
  }

  void sectorErase(int startAddr) {
    clear();
    append(WREN, (short)1);
    append(SE, (short)4);
    // The address goes most significant byte first, low 24 bits only: 0x123456 gives 12 34 56.
    byteBuffer.put((byte)((startAddr >> 16) & 0xff));
    byteBuffer.put((byte)((startAddr >> 8) & 0xff));
    byteBuffer.put((byte)(startAddr & 0xff));
    op(0, false);
  }

  void read(int startAddr) {
    // byte is signed two's complement, needs masking
    clear();
    append(READ, (short)(1 + 3 + 64));
    byteBuffer.put((byte)((startAddr >> 16) & 0xff));
    byteBuffer.put((byte)((startAddr >> 8) & 0xff));
    byteBuffer.put((byte)(startAddr & 0xff));
    // Zero bytes pad the record to its declared size of 68; the reply is fetched later through
    // getRxBuffer.
    for (int i = 0; i < 64; i++) {
      byteBuffer.put((byte)0);
    }
    op(0, true);
  }
  
  void pp(int startAddr) {
    // byte is signed two's complement, needs masking
    clear();
    append(PP, (short)(1 + 3 + pageSize));
    byteBuffer.put((byte)((startAddr >> 16) & 0xff));
    byteBuffer.put((byte)((startAddr >> 8) & 0xff));
    byteBuffer.put((byte)(startAddr & 0xff));
    for (int i = 0; i < pageSize; i++) {
      byteBuffer.put((byte)5);
    }
    op(0, true);
  }

  void program(byte[] programBytes, JTextField progressTF) {
    // Example: 600 bytes give 3 pages of 256, 256 and 88 bytes, sent in a single batch after page
    // 2. Empty input sends nothing and reports 0 pages.
    int totalPages = (programBytes.length + pageSize - 1) / pageSize;
    int programAddr = 0;
    clear();
    for (int txPage = 0; txPage < totalPages; txPage++) {
      append(WREN, (short)1);
      int byteCount = (programAddr + pageSize) < programBytes.length ? pageSize : (programBytes.length - programAddr);
      append(PP, (short)(1 + 3 + byteCount));
      // Page number forms the upper two address bytes
      byteBuffer.order(ByteOrder.BIG_ENDIAN);
      byteBuffer.putShort((short)txPage);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.put((byte)0);  // Append LSB of page address
      for (int i = 0; i < byteCount; i++) {
        byteBuffer.put(programBytes[programAddr++]);
      }
      // Sends after every fourth page and after the last one; clear then starts the next batch's
      // header.
      if (((txPage % txPages) == (txPages - 1)) || (programAddr == programBytes.length)) {
        op(0, true);
        clear();
        progressTF.setText(String.format("Programming page %d", txPage));
      }
    }
    progressTF.setText(String.format("Programmed %d pages", totalPages));
  }

  public void showRxBuffer(int offset, byte[] rxBuffer) {
    getRxBuffer(offset, rxBuffer);
    StringBuffer stringBuffer = new StringBuffer();
    for (byte eachByte : rxBuffer) {
      stringBuffer.append(String.format("%1$02x", eachByte));
    }
    showText(stringBuffer.toString());
  }

  public void getRxBuffer(int offset, byte[] rxBuffer) {
    try {
      // Reads rxBuffer.length bytes at the offset from register base rxBase, default 0xF0.
      io.get(prefs.getInt("rxBase", 0xF0), offset, rxBuffer);
    } catch (RegisterIoException e) {
      System.out.println("showRxBuffer(): IO exception. " + e.getDescription());
      throw e;
    }
  }
}
