/*
 * Every callback has an empty body and the class holds no state. A grab loop driven through it
 * therefore sends no pixels, masks or whole-screen data and never sees an IOException, so it can
 * replace the normal processor without any change to the caller's loop.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * 
 * A non-sending chunk processor, swapped in in place of the normal chunk
 *  processor to simulate pausing of screen updates
 * 
 *
 */
public class EmptyChunkProcessor implements ScreenChunkProcessor
{
	public void beginProcessingPixels(GrabSpec grabspec) throws IOException { }
	public void immediatelyBeforeGrab(MousePositionUtil mousepos) throws IOException { }
	public void processEntireScreen(NonNativeLogicalArray pixels,
			ScreenUtil screenutil, Rectangle rchanged, Dimension maxscrdim) throws IOException { }
	public void processPixels(GrabSpec grabspec, NonNativeLogicalArray pixels, LogicalArray mask,
			int x, int y, boolean fromScratch, boolean allChanged)
			throws IOException { }
	public void endProcessingPixels(GrabSpec grabspec) throws IOException { }

}
