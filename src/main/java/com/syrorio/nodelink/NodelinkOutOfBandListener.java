package com.syrorio.nodelink;

/** An application's listener for the out-of-band data of one NodeLink. */
public interface NodelinkOutOfBandListener extends NodeOutOfBandListener
{
}
