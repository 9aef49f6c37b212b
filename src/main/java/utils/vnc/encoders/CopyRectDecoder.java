/*
 * Handles a CopyRect rectangle by reading only a source corner and copying a width by height block
 * inside the image's own pixel array to (xpos, ypos).
 */
package utils.vnc.encoders;

import java.io.IOException;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class CopyRectDecoder
{
	
	public static void doDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
	{
        if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[CopyRect] Start Decoding");
        int srcX = in.readUnsignedShort();
        int srcY = in.readUnsignedShort();		
		int imageWidth = image.getWidth();
		int[] pixels = image.getPixels();
		int imageHeight = image.getHeight();
		// Clips so that source and destination both fit: imageWidth 100, srcX 90, xpos 10 and
		// width 30 give min(30, min(10, 90)) = 10 columns.
		width = Math.min(width, Math.min(imageWidth - srcX, imageWidth - xpos));
		height = Math.min(height, Math.min(imageHeight - srcY, imageHeight - ypos));
		// Nothing is copied when clipping leaves no area or the destination starts off-image.
		if (width <= 0 || height <= 0 || xpos < 0 || ypos < 0) return;
        // copy top-down when moving up, bottom-up when moving down, so overlapping rows are not overwritten first
        if (ypos <= srcY) {
        	for (int i=0; i < height; i++) {
        		System.arraycopy(pixels, srcX + (i + srcY) * imageWidth, pixels, xpos + (i + ypos) * imageWidth, width);
        	}
        	return;
        }
        for (int i = height - 1; i >= 0; i--) {
        	System.arraycopy(pixels, srcX + (i + srcY) * imageWidth, pixels, xpos + (i + ypos) * imageWidth, width);
        }
	}

}
