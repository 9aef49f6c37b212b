package utils.vnc.encoders;

/**
 * Various encodings for VNC sessions
 */
public class Encodings
{
	// pixels in RGB format (depth varies), row by row
	public static final int RAW_ENCODING		= 0;

	// the rectangle is copied from elsewhere in the framebuffer:
	// (source-x-position, source-y-position)
	public static final int COPYRECT_ENCODING	= 1;

	// allows filling a rectangle of pixels with 1 color
	// [num-subrectangles(4 bytes)
	// background-pixel-value
	// subrectangles [pixel value, x, y, width, height]]
	public static final int RRE_ENCODING		= 2;

	// like RRE, but sub-rectangle positions and sizes are single bytes
	// [num-subrectangles(4 bytes)
	// background-pixel-value
	// subrectangles [pixel-value, x, y, width, height]]
	public static final int CORRE_ENCODING		= 4;

	// zlib-compressed raw pixel data
	public static final int ZLIB_ENCODING		= 6;

	// zlib-compressed data split into tiles of 64x64 pixels
	public static final int ZRLE_ENCODING		= 16;

	/**
	 * Every encoding constant above appears here once. A new encoding must be added here too, at
	 * the position it should take in this order.
	 */
	public static final int[] ALL_ENCODINGS_ORDERED = new int[]{ZRLE_ENCODING, COPYRECT_ENCODING, ZLIB_ENCODING, CORRE_ENCODING, RRE_ENCODING, RAW_ENCODING};

}
