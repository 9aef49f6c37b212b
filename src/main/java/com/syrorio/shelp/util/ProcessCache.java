package com.syrorio.shelp.util;

import com.syrorio.utils.NonNativeLogicalArray;

import utils.progtools.MemoryCache;

/**
 * The screen chunk cache shared by the two ends of a session: the server keeps a cache of the
 * same size and charges each chunk the same size as the viewer does, so both drop the same chunks
 * and a cache reference from the server always names a chunk the viewer still holds.
 */
public class ProcessCache
{
	/** the viewer's chunk cache size */
	public static final long CHUNK_CACHE_BYTES = 32L*1024*1024;

	/** a new cache as big as the viewer's */
	public static MemoryCache getEquivalentCacheCustomerSide()
	{
		// Both ends must build their cache from this size, or they would drop different chunks.
		return new MemoryCache(CHUNK_CACHE_BYTES);
	}

	/** the size a chunk is charged in the cache: 4 bytes a pixel */
	public static long getStoredChunkSize(NonNativeLogicalArray chunk)
	{
		// For example, a 64 x 64 chunk costs 16384 bytes. Long arithmetic keeps large chunks from
		// overflowing int.
		return 4L*chunk.getWidth()*chunk.getHeight();
	}
}
