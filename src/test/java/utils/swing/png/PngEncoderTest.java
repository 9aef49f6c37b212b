/*
 * Paints a 100x100 window half red and half blue at the screen's top-left corner, captures it with
 * Robot and turns the ARGB ints into packed RGB bytes. It then checks that a PngEncoder, used once
 * before on an unrelated image, produces a PNG that ImageIO reads back pixel for pixel. Finally it
 * encodes a 2x1 RGBA image and checks that the alpha values survive.
 */
package utils.swing.png;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;

import org.junit.Test;

public class PngEncoderTest {

	@Test
	public void screenCaptureEncodesToAPngThatShowsIt() throws Exception {
		JWindow w = new JWindow();
		w.setContentPane(new JComponent() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.RED);
				g.fillRect(0, 0, 50, 100);
				g.setColor(Color.BLUE);
				g.fillRect(50, 0, 50, 100);
			}
		});
		w.setBounds(0, 0, 100, 100);
		w.setVisible(true);
		try {
			Robot r = new Robot();
			// waitForIdle plus 300 ms give the window time to paint before the capture.
			r.waitForIdle();
			Thread.sleep(300);
			BufferedImage shot = r.createScreenCapture(new Rectangle(0, 0, 100, 100));
			int[] ints = shot.getRGB(0, 0, 100, 100, null, 0, 100);
			byte[] rgb = new byte[ints.length * 3];
			for (int i = 0; i < ints.length; i++) {
				// Each ARGB int becomes R, G, B bytes and the alpha byte is dropped; for example
				// 0xFFFF0000 gives 0xFF, 0x00, 0x00.
				rgb[i * 3] = (byte) (ints[i] >> 16);
				rgb[i * 3 + 1] = (byte) (ints[i] >> 8);
				rgb[i * 3 + 2] = (byte) ints[i];
			}
			PngEncoder enc = new PngEncoder();
			// A 10x10 RGB image needs 10*10*3 = 300 bytes, here all zero.
			enc.encode(10, 10, new byte[300]);
			// the reused encoder gives a whole new image
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(enc.encode(100, 100, rgb)));
			assertEquals(100, png.getWidth());
			assertEquals(100, png.getHeight());
			for (int i = 0; i < ints.length; i++)
				assertEquals(ints[i] & 0xffffff, png.getRGB(i % 100, i / 100) & 0xffffff);
			// Column 10 lies in the red half (x below 50) and column 90 in the blue half.
			assertEquals(0xff0000, png.getRGB(10, 50) & 0xffffff);
			assertEquals(0x0000ff, png.getRGB(90, 50) & 0xffffff);

			// Two RGBA pixels, (1,2,3,200) and (4,5,6,0), encoded with the alpha flag set.
			byte[] rgba = { 1, 2, 3, (byte) 200, 4, 5, 6, 0 };
			BufferedImage alpha = ImageIO.read(new ByteArrayInputStream(enc.encode(2, 1, rgba, true)));
			// 200 is 0xC8, so the first pixel reads back as ARGB 0xC8010203; the unsigned shift
			// takes the second pixel's alpha without sign extension, and it must be 0.
			assertEquals(0xc8010203, alpha.getRGB(0, 0));
			assertEquals(0, alpha.getRGB(1, 0) >>> 24);
		} finally {
			w.dispose();
		}
	}
}
