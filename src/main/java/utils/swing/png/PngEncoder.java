/*
 * Encodes a raw row-major RGB or RGBA byte buffer into a complete PNG file in memory. The file
 * holds the signature, an IHDR chunk, one IDAT chunk of deflated scanlines and an IEND chunk.
 * CrcOutputStream gathers every output byte and a running CRC. The CRC is reset after each length
 * field and before each chunk type, so it covers only the type and the data. The output stream,
 * compression buffer and Deflater are fields reused by every encode call, so one instance cannot
 * encode two images at once. main benchmarks the encoder on a screen capture and compares its
 * bytes with ImageIO's output.
 */
package utils.swing.png;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import utils.stream.GZIPer;
import com.syrorio.nodelink.utils.OpenByteArrayOutputStream;






public class PngEncoder
{
	static final boolean DEBUG=false;

	/**
	 * Every byte goes to both the buffer and the CRC. OutputStream's inherited array write passes
	 * each byte through write(int), so bulk writes are checksummed too.
	 */
	static class CrcOutputStream extends OutputStream
	{
		OpenByteArrayOutputStream bout;
		CRC32 crc;

		final PngEncoder encoder;

		CrcOutputStream(PngEncoder encoder)
		{
			this.encoder=encoder;

			bout=new OpenByteArrayOutputStream();
			crc=new CRC32();
		}

		public void resetCrc()
		{
			crc.reset();
		}

		public void write(int b) throws IOException
		{
			bout.write(b);
			crc.update(b);
		}

		public byte [] getByteArray()
		{
			return bout.getByteArray();
		}

		public byte [] toByteArray()
		{
			return bout.toByteArray();
		}

		public void reset()
		{
			bout.reset();
			crc.reset();
		}

		/**
		 * Writes the length through writeInt, so it is counted in the CRC unless resetCrc is
		 * called afterwards, which encode does.
		 */
		public void writePngLen(int len) throws IOException
		{
			writeInt(len);
		}

		public void writePngCrc() throws IOException
		{
			writeInt((int)crc.getValue());
		}

		public void writePngType(int n1, int n2, int n3, int n4) throws IOException
		{
			this.write(n1);
			this.write(n2);
			this.write(n3);
			this.write(n4);
		}


		/**
		 * Big-endian, as PNG requires. For example, 13 is written as 00 00 00 0D.
		 */
		public void writeInt(int n) throws IOException
		{
			this.write((byte)(n>>>24));
			this.write((byte)(n>>>16));
			this.write((byte)(n>>>8));
			this.write((byte)n);
		}

		public void stickTestMarker(String s)
		{
		}
	}


	HashMap testMap=new HashMap();


	CrcOutputStream out=new CrcOutputStream(this);
	OpenByteArrayOutputStream zipped=new OpenByteArrayOutputStream();
	/**
	 * Compression level 7. Passing false for nowrap keeps the zlib header and Adler-32 trailer,
	 * which IDAT data must carry.
	 */
	Deflater deflater=new Deflater(7, false);

	private Rectangle requestedArea;

	double time=System.currentTimeMillis();

	/**
	 * Prints the milliseconds since the previous call, or since construction, then restarts the
	 * clock.
	 */
	public void time(String s)
	{
		double d=System.currentTimeMillis();
		System.out.println(s+": "+(d-time));
		time=d;
	}

	public byte [] encode(int width, int height, byte [] rgb)
	{
		return encode(width, height, rgb, false);
	}

	/**
	 * rgb needs at least width*height*3 bytes, or width*height*4 with alpha. The offsets are zero
	 * and the target size equals the source size, so the whole buffer is encoded. Returns null if
	 * an IOException occurs.
	 */
	public byte [] encode(int width, int height, byte [] rgb, boolean includeAlpha)
	{
		int xoffset=0, yoffset=0;
		int targetWidth=width, targetHeight=height;

		try
		{
			// Clears the bytes and CRC left by any previous call.
			out.reset();


			// The fixed 8-byte PNG signature, written before any chunk.
			out.write(0x89);
			out.write(0x50);
			out.write(0x4e);
			out.write(0x47);
			out.write(0x0d);
			out.write(0x0a);
			out.write(0x1a);
			out.write(0x0a);


			// The IHDR data is 13 bytes: width and height (4 each), followed by one byte each for
			// bit depth, colour type, compression, filter method and interlace.
			final int IHDR_LEN=13;
			out.writePngLen(IHDR_LEN);

			out.resetCrc();

			out.writePngType(0x49, 0x48, 0x44, 0x52);

			out.writeInt(targetWidth);
			out.writeInt(targetHeight);
			// 8 bits per sample. Colour type 2 is truecolour RGB, and 6 is truecolour with alpha.
			out.write(8);
			if (!includeAlpha) out.write(2);
			else
			{
				out.write(6);
			}
			// Compression method 0, filter method 0 and no interlacing, in that order.
			out.write(0);

			out.write(0);

			out.write(0);


			out.writePngCrc();


			// Both are reused between calls and must be emptied before new data is compressed.
			zipped.reset();
			deflater.reset();


			DeflaterOutputStream dout=new DeflaterOutputStream(zipped, deflater);

			if (!includeAlpha)
			{
				final int width3=width*3, targetWidth3=targetWidth*3;

				for (int h=yoffset; h<yoffset+targetHeight; ++h)
				{
					// Each scanline starts with filter type 0 (None), so a 100-pixel RGB row
					// becomes 1+300 = 301 bytes before compression.
					dout.write(0);

					dout.write(rgb, h*width3+xoffset*3, targetWidth3);
				}
			}
			else
			{
				final int width4=width*4, targetWidth4=targetWidth*4;

				for (int h=yoffset; h<yoffset+targetHeight; ++h)
				{
					dout.write(0);

					dout.write(rgb, h*width4+xoffset*4, targetWidth4);
				}
			}

			// finish flushes all pending deflated output into zipped, so the size read next is
			// complete.
			dout.finish();

			dout.close();


			int zsize=zipped.size();

			// The IDAT length is the compressed size. Writing exactly zsize bytes keeps the data
			// consistent with this length.
			out.writePngLen(zsize);

			out.resetCrc();

			out.writePngType(0x49, 0x44, 0x41, 0x54);

			out.write(zipped.getByteArray(), 0, zsize);

			out.writePngCrc();


			// IEND has no data, so its CRC covers only the four type bytes.
			out.writePngLen(0);

			out.resetCrc();

			out.writePngType(0x49, 0x45, 0x4e, 0x44);

			out.writePngCrc();


			return out.toByteArray();
		}
		catch (IOException xx) { xx.printStackTrace(); return null; }
	}

	/**
	 * Treats the byte as unsigned and rounds it down to a multiple of bits. For example, with 32,
	 * 0xC7 (199) becomes 199 - 7 = 192.
	 */
	private static byte modSlow(int bits, byte dat)
	{
		int tmp=(255&(int)dat);
		tmp=tmp-(tmp%bits);
		dat=((byte)(255&tmp));
		return dat;
	}

	/**
	 * Captures a 128x128 screen area and packs its top-left 100x100 pixels into RGB bytes. It
	 * coarsens them with modSlow and encodes repeatedly for about five seconds. It then writes its
	 * own PNG and ImageIO's PNG of the full capture, and prints them side by side byte by byte.
	 */
	public static void main(String [] args) throws Exception
	{

		final int  MODBITS=16;

		Robot r=new Robot();
		final BufferedImage bimg=r.createScreenCapture(new Rectangle(0, 0, 128, 128));
		final int blocks=187;
		System.out.println(blocks+" blocks in a decent sized monitor (1920x1600)");
		final PngEncoder enc=new PngEncoder();

			// getRGB fills packed ARGB ints. The shifts take out red, green and blue, and alpha is
			// dropped.
			final int [] ints=new int [100*100];
			bimg.getRGB(0, 0, 100, 100, ints, 0, 100);
			byte [] rgbs=new byte[ints.length*3];
			int index=0;
			for (int i=0; i<ints.length; ++i)
			{
				rgbs[index++]=(byte)(ints[i]>>>16);
				rgbs[index++]=(byte)(ints[i]>>>8);
				rgbs[index++]=(byte)(ints[i]);
			}

			for (int i=0; i<rgbs.length; ++i)
				rgbs[i]=modSlow(32, rgbs[i]);

			byte [] data=null;
			int N=0;

			final long t=System.currentTimeMillis()+5000;

			while (System.currentTimeMillis()<t)
			{
				for (int i=0; i<10; ++i)
				{
					data=enc.encode(100, 100, rgbs);

					++N;
				}
			}

			System.out.println(N+" per second, final size went from "+rgbs.length+" to "+data.length+" vs GZIP "+GZIPer.compress(rgbs, 1.0).length);

		byte [] data1=enc.encode(100, 100, rgbs);

		FileOutputStream fout=new FileOutputStream("test.png");
		fout.write(data1);

		fout.close();

		ImageIO.write(bimg, "PNG", new File("test_imageio.png"));

		FileInputStream finA=new FileInputStream("test.png");
		FileInputStream finJ=new FileInputStream("test_imageio.png");

		System.out.println("Comparing...");

		boolean fail=false;
		int X=10;
		// Stops when both files reach the end, or ten bytes after the first difference.
		for (int i=0; ; ++i)
		{
			int A=finA.read();
			int J=finJ.read();

			String info=(String)enc.testMap.get(new Integer(i));
			if (info!=null) System.out.println(" --- "+info+" --- ");

			System.out.print("SH = "+A);
			if (A<10) System.out.print(" ");
			if (A<100) System.out.print(" ");
			System.out.println("  JAVA = "+J);

			if (A!=J)
			{
				System.out.println("DIFFERENCE AT INDEX "+i);

				fail=true;
			}

			if (fail) if (--X==0) break;

			if (A==-1&&J==-1) break;
		}
	}
}
