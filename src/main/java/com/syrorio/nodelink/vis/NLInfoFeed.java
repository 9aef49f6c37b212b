package com.syrorio.nodelink.vis;

/** Sink for a live graph of a NodeLink's state; NaN means "no new value". */
public interface NLInfoFeed
{
	public void updateBytesWrittenButUnacked(double v);
	public void updateBytesWrittenButNotContinuouslyValid(double v);
	public void updateRTT(double v);
	public void updateHoleyBufferSize(double v);
	public void updateFlowRate(double v);
	public void addMarker(double v);
	public void updateLatencyIncreases(double v);
	public void updateLatencyDecreases(double v);
}
