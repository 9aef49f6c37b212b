package com.syrorio.thp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A GZIPOutputStream with a chosen compression level (0-9).
 */
public class LevelGzipOutputStream extends GZIPOutputStream
{
	public LevelGzipOutputStream(OutputStream out, int level) throws IOException
	{
		super(out);
		// def is the Deflater of GZIPOutputStream. The header is already written; the level
		// applies to the data that follows.
		def.setLevel(level);
	}
}
