package com.syrorio.nodelink.tcp;

/** Standard padded Base64 without line breaks, as used in HTTP Basic credentials. */
public class Base64
{
	public static String byteArrayToBase64(byte[] dat)
	{
		return java.util.Base64.getEncoder().encodeToString(dat);
	}

	public static StringBuffer byteArrayToBase64SB(byte[] dat)
	{
		// A new buffer on each call, so the caller may append to it.
		return new StringBuffer(byteArrayToBase64(dat));
	}
}
