package com.syrorio.sdesktop.server.controller;

import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Receives what ScreenChunkGrabber finds in one grab: begin, the moment before the grab, the whole
 * previous screen (for translations), each changed chunk, then end.
 */
public interface ScreenChunkProcessor
{
	/**
	 * Called first for each grab, before immediatelyBeforeGrab and any pixels.
	 */
	public void beginProcessingPixels(GrabSpec spec) throws IOException;

	/**
	 * Called once per grab just before the screen is read, so a mouse position taken here matches
	 * the grabbed pixels.
	 */
	public void immediatelyBeforeGrab(MousePositionUtil mouseUtil) throws IOException;

	/** previousScreen is the whole screen as last sent; grab holds the pixels of grabRect */
	public void processEntireScreen(NonNativeLogicalArray previousScreen, ScreenUtil grab,
		Rectangle grabRect, Dimension screenSize) throws IOException;

	/** deviceChunk is the chunk now, previousChunk the same chunk as last sent, at absX,absY */
	public void processPixels(GrabSpec spec, NonNativeLogicalArray deviceChunk, LogicalArray previousChunk,
		int absX, int absY, boolean immediateSend, boolean sendFromScratch) throws IOException;

	/**
	 * Called last for each grab, after every processPixels call of that grab.
	 */
	public void endProcessingPixels(GrabSpec spec) throws IOException;
}
