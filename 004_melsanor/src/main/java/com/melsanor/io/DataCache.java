package com.melsanor.io;

/**
 * The {@link StorageCache} of the data a document loads, which it empties to make memory free.
 */
public class DataCache extends StorageCache {

	public DataCache(String prefix) {
		super(prefix);
	}

	/**
	 * Writes cached data out until at least <code>bytes</code> of memory are counted.
	 *
	 * @return the number of bytes of the data written out
	 */
	public long freeMemory(long bytes) {
		return evict(bytes);
	}

	/**
	 * Makes sure that <code>bytes</code> of memory are free.
	 */
	public void ensureFreeMemory(long bytes) {
		ensureFree(bytes);
	}
}
