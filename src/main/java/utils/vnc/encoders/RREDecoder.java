/*
 * Decodes one RRE rectangle into the image's pixel array. The full rectangle gets the background
 * color, then each subrectangle read from the stream is filled over it in order, with later ones
 * overwriting earlier ones. Subrectangle positions and sizes are unsigned shorts relative to
 * (xpos, ypos).
 */
package utils.vnc.encoders;

import java.io.IOException;
import java.util.Arrays;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

/**
 * Rise-and-Run Encoded Rectangles
 * 
 *
 */
public class RREDecoder {

		public static void doDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException {
			if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[RRE] Start Decoding");
			int[] pixels =image.getPixels();
			// [numberOfsubrectangles background-pixel-value sub-rectangle1 sub-rectangle2 ...]
			int numberOfSubRectangles = in.readInt();
			if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[RRE] "+numberOfSubRectangles+" Rectangles");
			// Set all the background pixels
			int backgroundColor = in.readPixel();
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			fillRect(pixels, imageWidth, imageHeight, xpos, ypos, width, height, backgroundColor);

			// A negative count read from the stream makes this loop run zero times, leaving only
			// the background.
			for (int i=0; i < numberOfSubRectangles; i++)
			{
				int subRectColor = in.readPixel();
				int x = in.readUnsignedShort();
				int y = in.readUnsignedShort();
				int w = in.readUnsignedShort();
				int h = in.readUnsignedShort();
				if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[RRE] Sub Rectangle ("+x+","+y+")->("+w+","+h+")");
				fillRect(pixels, imageWidth, imageHeight, xpos + x, ypos + y, w, h, subRectColor);
			}
		}

		/**
		 * Clips each fill to the image: with imageHeight 800, y=790 and h=20 give rows 790 to 799.
		 * A fill wholly outside horizontally leaves x1 <= x0 and returns.
		 */
		private static void fillRect(int[] pixels, int imageWidth, int imageHeight, int x, int y, int w, int h, int color) {
			int x0 = Math.max(x, 0);
			int x1 = Math.min(x + w, imageWidth);
			int y0 = Math.max(y, 0);
			int y1 = Math.min(y + h, imageHeight);
			if (x1 <= x0) return;
			for (int row = y0; row < y1; row++) {
				Arrays.fill(pixels, row * imageWidth + x0, row * imageWidth + x1, color);
			}
		}
 
}
