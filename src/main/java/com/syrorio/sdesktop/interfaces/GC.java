package com.syrorio.sdesktop.interfaces;

/**
 * Grab constants: the enc bits, filter types and compression values of a screen grab request.
 */
public interface GC
{
	/** enc bit: pixels equal to the previous screen are sent as 0 (black) */
	public static final int ENC_BLACK_IS_EMPTY = 1;
	/** enc bit: colour, otherwise grey */
	public static final int ENC_COLOUR = 2;

	/** filter type: change detection in chunks of 64 pixels */
	public static final int FIL_CHUNKS_64 = 51;

	/** compression: none (or with the batch), gzip, gzip at the cost of more CPU */
	public static final int COMP_NONE = 100;
	public static final int COMP_GZIP = 101;
	/**
	 * Any comp of COMP_GZIP_SMALLEST (102) or above sets GrabSpec.minimiseBandwidth.
	 */
	public static final int COMP_GZIP_SMALLEST = 102;
}
