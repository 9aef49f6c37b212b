package com.syrorio.nodelink;

/** Told by Node.sendToSpecific whether each send went out or failed. */
public interface TransportStatusListener
{
	public void linkOK();

	public void linkDown(Throwable reason);
}
