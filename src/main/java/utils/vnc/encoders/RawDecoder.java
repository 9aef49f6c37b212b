package utils.vnc.encoders;

import java.io.IOException;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class RawDecoder
{
	
	// raw encoding is just a stream where each pixel is encoded by x bits depending on depth
	public static void doRawDecoding(PixelInputStream in, int xpos, int ypos, int width, int height, ImageDataInterface image, PixelFormat format) throws IOException
	{
		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[RAW] Start Decoding");

		
		// Every pixel is read even when it falls outside the image. This keeps the stream
		// positioned at the start of the next rectangle.
		for (int yy=0; yy < height; yy++)
		{
			for (int xx=0; xx < width; xx++)
			{
				int pixel = in.readPixel();
				if (xx + xpos < image.getWidth() && yy + ypos < image.getHeight())
				{
					image.setRGB(xx+xpos, yy+ypos, pixel);
				}
			}
		}
	}

}
