package com.syrorio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.stream.StreamUtils;

public class CompressionUtil
{
	/**
	 * Compress a String value into a byte[] using GZIP
	 * @param source String to compress
	 * @param encoding String encoding
	 * @return byte[] GZIP compressed data
	 */
	public static byte[] compressString(String source,String encoding) {
		// Null in gives null out. After an error the result is an empty array instead, so the two
		// cases stay distinct.
		if(source==null) {
			return null;
		}
		
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzout=new GZIPOutputStream(bout);
			gzout.write(source.getBytes(encoding));
			// Closing writes the GZIP trailer; reading bout before close would give truncated
			// data.
			gzout.close();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		
		return bout.toByteArray();
	}
	
	/**
	 * Decompress a GZIP compressed byte[] data into a String.
	 * @param data byte[] GZIP compressed data
	 * @param encoding String encoding
	 * @return String decompressed String value
	 */
	public static String decompressString(byte[] data,String encoding) {
		if(data==null) {
			return null;
		}
		
		ByteArrayInputStream bin=new ByteArrayInputStream(data);
		try {
			GZIPInputStream gzin=new GZIPInputStream(bin);
			return new String(StreamUtils.readAll(gzin),encoding);
		} catch (IOException e) {
			e.printStackTrace();
			// Corrupt or non-GZIP input, or an unknown encoding name, yields "".
			return "";
		}
	}
}
