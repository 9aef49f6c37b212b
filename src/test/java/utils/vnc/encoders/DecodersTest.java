package utils.vnc.encoders;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import org.junit.Test;

import utils.vnc.PixelFormat;
import utils.vnc.encoders.datatarget.IntArrayTarget;
import utils.vnc.utils.PixelInputStream;

/**
 * Each decoder on the bytes a server sends for the 32 bit little-endian
 * format the client asks for.
 */
public class DecodersTest {

  static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
  static final PixelFormat FORMAT = PixelFormat.rgb32();

  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream out = new DataOutputStream(bytes);
  /**
   * An 8x4 target starts all zero, so pixels no decoder touches read as 0.
   */
  IntArrayTarget image = new IntArrayTarget(8, 4);

  /** a pixel as sent: B, G, R, 0 */
  void pixel(int rgb) throws IOException {
    // Little-endian, low byte first: RED 0xFF0000 goes out as 00 00 FF 00.
    out.writeByte(rgb);
    out.writeByte(rgb >> 8);
    out.writeByte(rgb >> 16);
    out.writeByte(0);
  }

  /** a ZRLE compressed pixel: B, G, R */
  void cpixel(int rgb) throws IOException {
    // A compressed pixel is three bytes, the same as a pixel without its zero padding byte.
    out.write(new byte[] {(byte) rgb, (byte) (rgb >> 8), (byte) (rgb >> 16)});
  }

  PixelInputStream sent() {
    return new PixelInputStream(FORMAT, new ByteArrayInputStream(bytes.toByteArray()));
  }

  void assertRow(int y, int[] expected) {
    for (int x = 0; x < expected.length; x++) {
      assertEquals("pixel " + x + "," + y, expected[x], image.getPixels()[y * image.getWidth() + x]);
    }
  }

  @Test
  public void raw() throws IOException {
    pixel(RED); pixel(GREEN); pixel(BLUE);
    pixel(WHITE); pixel(RED); pixel(GREEN);
    // A 3x2 rectangle at x=6 in an 8-wide image: the third column falls off the edge, yet the
    // stream must still advance 3 pixels a row, or row 3 would start with BLUE.
    RawDecoder.doRawDecoding(sent(), 6, 2, 3, 2, image, FORMAT);
    assertRow(2, new int[] {0, 0, 0, 0, 0, 0, RED, GREEN});
    assertRow(3, new int[] {0, 0, 0, 0, 0, 0, WHITE, RED});
  }

  @Test
  public void copyRect() throws IOException {
    for (int i = 0; i < 8; i++) image.setRGB(i, 0, i + 1);
    // copy 4 pixels of row 0 from x=0 to x=2 (overlapping), then row 0 down to row 1
    out.writeShort(0); out.writeShort(0);
    // Copies {1,2,3,4} onto x=2..5. The source must be read before it is overwritten, or the row
    // would come out 1,2,1,2,1,2.
    CopyRectDecoder.doDecoding(sent(), 2, 0, 4, 1, image, FORMAT);
    bytes.reset();
    out.writeShort(0); out.writeShort(0);
    // Copies the finished row 0 down to row 1.
    CopyRectDecoder.doDecoding(sent(), 0, 1, 8, 1, image, FORMAT);
    assertRow(0, new int[] {1, 2, 1, 2, 3, 4, 7, 8});
    assertRow(1, new int[] {1, 2, 1, 2, 3, 4, 7, 8});
  }

  @Test
  public void rre() throws IOException {
    out.writeInt(2);
    pixel(BLUE);
    // Subrectangle offsets are relative to the rectangle at (1,1): RED at (1,0) 2x1 lands at x 2-3
    // of row 1, and GREEN at (0,1) lands at x 1 of row 2.
    pixel(RED); out.writeShort(1); out.writeShort(0); out.writeShort(2); out.writeShort(1);
    pixel(GREEN); out.writeShort(0); out.writeShort(1); out.writeShort(1); out.writeShort(1);
    RREDecoder.doDecoding(sent(), 1, 1, 4, 2, image, FORMAT);
    assertRow(0, new int[] {0, 0, 0, 0, 0, 0});
    assertRow(1, new int[] {0, BLUE, RED, RED, BLUE, 0});
    assertRow(2, new int[] {0, GREEN, BLUE, BLUE, BLUE, 0});
  }

  @Test
  public void coRRE() throws IOException {
    out.writeInt(1);
    pixel(WHITE);
    // CoRRE gives x, y, w, h one byte each: RED at (2,1) 1x1 lands at (6,1).
    pixel(RED); out.write(new byte[] {2, 1, 1, 1});
    CoRREDecoder.doDecoding(sent(), 4, 0, 4, 2, image, FORMAT);
    assertRow(0, new int[] {0, 0, 0, 0, WHITE, WHITE, WHITE, WHITE});
    assertRow(1, new int[] {0, 0, 0, 0, WHITE, WHITE, RED, WHITE});
  }

  /** compresses what was written so far as the next part of one zlib stream */
  void deflate(Deflater deflater) throws IOException {
    deflater.setInput(bytes.toByteArray());
    byte[] buffer = new byte[4096];
    // SYNC_FLUSH completes each piece without ending the stream, so the next rectangle continues
    // the same zlib stream; 4096 bytes is ample for these inputs.
    int n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
    bytes.reset();
    // Like the server, each rectangle carries the length of its compressed data first.
    out.writeInt(n);
    out.write(buffer, 0, n);
  }

  @Test
  public void zlib() throws IOException {
    // two rectangles share one zlib stream, as on a connection
    Deflater deflater = new Deflater();
    ZlibDecoder decoder = new ZlibDecoder();
    pixel(RED); pixel(GREEN);
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 2, 1, image, FORMAT);
    bytes.reset();
    pixel(BLUE); pixel(WHITE);
    deflate(deflater);
    // This 1x2 rectangle at (1,1) only decodes if the decoder keeps one inflater across
    // rectangles.
    decoder.doDecoding(sent(), 1, 1, 1, 2, image, FORMAT);
    assertRow(0, new int[] {RED, GREEN, 0});
    assertRow(1, new int[] {0, BLUE, 0});
    assertRow(2, new int[] {0, WHITE, 0});
  }

  @Test
  public void zrle() throws IOException {
    // one 8x4 rectangle after another on one stream: raw, solid, packed palette, plain RLE, palette RLE
    Deflater deflater = new Deflater();
    ZRLEDecoder decoder = new ZRLEDecoder();
    out.writeByte(0);
    // Subencoding 0 is raw: 32 compressed pixels, red and blue alternating.
    for (int i = 0; i < 32; i++) cpixel(i % 2 == 0 ? RED : BLUE);
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 8, 4, image, FORMAT);
    assertRow(3, new int[] {RED, BLUE, RED, BLUE, RED, BLUE, RED, BLUE});

    bytes.reset();
    out.writeByte(1); cpixel(GREEN);
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 8, 4, image, FORMAT);
    assertRow(0, new int[] {GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN});

    // 3x4, 3 colours: 2 bits an index, each row starts on a new byte
    bytes.reset();
    out.writeByte(3); cpixel(RED); cpixel(GREEN); cpixel(BLUE);
    // 0x18 is 00 01 10 00, giving RED GREEN BLUE plus 2 pad bits; 0x93 is 10 01 00 11, giving BLUE
    // GREEN RED, with its last index lying past the row's 3 pixels.
    out.write(new byte[] {(byte) 0x18, (byte) 0x93, (byte) 0x18, (byte) 0x93});
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 3, 4, image, FORMAT);
    // x=3 lies outside the 3-wide rectangle, so it keeps GREEN from the solid fill.
    assertRow(0, new int[] {RED, GREEN, BLUE, GREEN});
    assertRow(1, new int[] {BLUE, GREEN, RED, GREEN});

    // plain RLE: 20 red (255-free length 19), then 12 white
    bytes.reset();
    // 128 is plain RLE. The 20 red fill rows 0 and 1 and the first 4 pixels of row 2; the 12 white
    // fill the rest.
    out.writeByte(128); cpixel(RED); out.writeByte(19); cpixel(WHITE); out.writeByte(11);
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 8, 4, image, FORMAT);
    assertRow(2, new int[] {RED, RED, RED, RED, WHITE, WHITE, WHITE, WHITE});

    // palette RLE: index 1 once, index 0 for 300 pixels (length 255 + 44 + 1) of which 31 fit
    bytes.reset();
    // 130 is 128 plus a palette of 2: BLUE is index 0 and GREEN index 1. Byte 1 is a single GREEN,
    // and 128 is index 0 with a run.
    out.writeByte(130); cpixel(BLUE); cpixel(GREEN); out.writeByte(1); out.writeByte(128); out.writeByte(255); out.writeByte(44);
    deflate(deflater);
    decoder.doDecoding(sent(), 0, 0, 8, 4, image, FORMAT);
    assertRow(0, new int[] {GREEN, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE});
    assertRow(3, new int[] {BLUE, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE, BLUE});
  }
}
