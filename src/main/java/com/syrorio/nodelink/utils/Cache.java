package com.syrorio.nodelink.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bounded, thread-safe map that forgets its least recently used entries. */
public class Cache
{
	private final LinkedHashMap map;

	public Cache(final int maxEntries)
	{
		// Access order (true), so a get counts as use. Once size exceeds maxEntries the least
		// recently used entry is dropped: with maxEntries 100, the 101st distinct key evicts one.
		map = new LinkedHashMap(16, 0.75f, true)
		{
			protected boolean removeEldestEntry(Map.Entry eldest)
			{
				return size() > maxEntries;
			}
		};
	}

	/** Null when the key is not (or no longer) held. */
	public synchronized Object getFromCache(Object key)
	{
		// Under access order get reorders the map, so it needs the lock as well.
		return map.get(key);
	}

	public synchronized void addToCache(Object key, Object value)
	{
		map.put(key, value);
	}
}
