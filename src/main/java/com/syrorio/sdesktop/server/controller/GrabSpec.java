package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * One screen grab request: the area, how its pixels are encoded (enc bits, filter type,
 * compression, colour depth) and the delay the viewer asked for after it.
 */
public class GrabSpec implements GC
{
	/** the colour depth used while the mouse drags, when lowQuality is set */
	public static final int LOW_QUALITY_COLDEPTH = 16;

	public int x, y, w, h;
	public int enc, fil, comp, coldepth;
	public long suggested_delay;
	/**
	 * Milliseconds, taken when the request object is made.
	 */
	public long t_created = System.currentTimeMillis();
	public Point lastKnownMousePos;
	public boolean useHardwareAcceleratedScreenGrabs;
	public boolean lowQuality;

	public boolean blackIsEmpty;
	public boolean colour;
	public boolean minimiseBandwidth;
	public ByteModder byteModder;

	public GrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth,
		long suggestedDelay, Point lastKnownMousePos, boolean useHardwareAcceleratedScreenGrabs,
		boolean lowQuality)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.enc = enc;
		this.fil = fil;
		this.comp = comp;
		this.coldepth = coldepth;
		this.suggested_delay = suggestedDelay;
		this.lastKnownMousePos = lastKnownMousePos;
		this.useHardwareAcceleratedScreenGrabs = useHardwareAcceleratedScreenGrabs;
		this.lowQuality = lowQuality;

		// Each enc bit is tested on its own, so any combination of bits is valid.
		blackIsEmpty = (enc & ENC_BLACK_IS_EMPTY) != 0;
		colour = (enc & ENC_COLOUR) != 0;
		minimiseBandwidth = comp >= COMP_GZIP_SMALLEST;
		int levels = coldepth;
		// While lowQuality is on, levels above 16, or 0 and below, become 16. Example: 256 becomes
		// 16, 8 stays 8, 0 becomes 16.
		if (lowQuality && (levels <= 0 || levels > LOW_QUALITY_COLDEPTH))
			levels = LOW_QUALITY_COLDEPTH;
		byteModder = new ByteModder(levels, blackIsEmpty);
	}

	public Rectangle getGrabRect()
	{
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Maps a channel byte to what is sent: ref[128 + (byte)v] is the value sent for the unsigned
	 * byte v. It cuts each channel to the given number of levels (under 2 or over 255 keeps all
	 * 256), and with blackIsEmpty it sends 0 as 1, since 0 then means "unchanged".
	 */
	public static class ByteModder
	{
		public byte[] ref = new byte[256];

		public ByteModder(int levels, boolean blackIsEmpty)
		{
			for (int i = 0; i < 256; i++)
			{
				// ref is indexed by signed byte + 128, so slot i stands for the unsigned value
				// (i+128)&0xff. Example: i=0 is 128, i=128 is 0.
				int v = (i + 128) & 0xff;
				if (levels >= 2 && levels <= 255)
				{
					// This rounds to the nearest of levels evenly spread steps and maps back to
					// 0-255. Example with levels=16 and v=200: q=(3000+127)/255=12, then
					// v=(3060+7)/15=204. 0 stays 0 and 255 stays 255.
					int q = (v * (levels - 1) + 127) / 255;
					v = (q * 255 + (levels - 1) / 2) / (levels - 1);
				}
				// Runs after quantising, so a value that quantises to 0 is still sent as 1.
				if (blackIsEmpty && v == 0)
					v = 1;
				ref[i] = (byte)v;
			}
		}
	}
}
