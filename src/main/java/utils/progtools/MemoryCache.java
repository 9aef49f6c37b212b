package utils.progtools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache bounded by the total size of its entries. When adding goes over the bound, the least
 * recently used entries are dropped, oldest first, so two caches fed the same calls drop the same
 * entries.
 */
public class MemoryCache {

	long maxSizeBytes;
	long sizeBytes = 0;
	/**
	 * Access order (true): each get or put moves the entry to the end, so iteration starts at the
	 * least recently used entry.
	 */
	LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);

	public MemoryCache(long maxSizeBytes) {
		this.maxSizeBytes = maxSizeBytes;
	}

	public long maxSizeBytes() {
		return maxSizeBytes;
	}

	/**
	 * Synchronized even for reads, because get reorders the access-ordered map.
	 */
	public synchronized Object getFromCache(Object key) {
		Entry e = (Entry) entries.get(key);
		return e == null ? null : e.value;
	}

	public synchronized void addToCache(Object key, Object value, long sizeBytes) {
		Entry old = (Entry) entries.put(key, new Entry(value, sizeBytes));
		// When a key is replaced, the old size is taken off first, so the total counts each key
		// once.
		if (old != null) this.sizeBytes -= old.sizeBytes;
		this.sizeBytes += sizeBytes;
		Iterator it = entries.entrySet().iterator();
		// The new entry is last, so it is dropped only when it alone exceeds the bound.
		while (this.sizeBytes > maxSizeBytes && it.hasNext()) {
			Entry e = (Entry) ((Map.Entry) it.next()).getValue();
			this.sizeBytes -= e.sizeBytes;
			it.remove();
		}
	}

	public synchronized void clear() {
		entries.clear();
		sizeBytes = 0;
	}

	static class Entry {
		Object value;
		long sizeBytes;

		Entry(Object value, long sizeBytes) {
			this.value = value;
			this.sizeBytes = sizeBytes;
		}
	}
}
