/*
 * Writes a 30x20 image through BMPFile to a temporary file, then reads it back with ImageIO to
 * check its size, its 24-bit depth and three pixels.
 */
package com.syrorio.utils;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BMPFileTest {

  @Test
  public void writesReadable24BitBitmap() throws Exception {
    BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, 0x123456);
    img.setRGB(29, 19, 0xffffff);
    File f = File.createTempFile("bmp", ".bmp");
    BMPFile.saveBitmap(f.getPath(), img, 30, 20);
    BufferedImage back = ImageIO.read(f);
    f.delete();
    assertEquals(30, back.getWidth());
    assertEquals(20, back.getHeight());
    assertEquals(24, back.getColorModel().getPixelSize());
    // Alpha is masked off because only RGB is compared; pixel 1,1 was never set and reads back as
    // black.
    assertEquals(0x123456, back.getRGB(0, 0) & 0xffffff);
    assertEquals(0xffffff, back.getRGB(29, 19) & 0xffffff);
    assertEquals(0, back.getRGB(1, 1) & 0xffffff);
  }
}
