package com.melsanor.io;

/**
 * Memory limits of the client caches.
 */
public class MemoryLimits {

	/**
	 * Free memory (bytes) above which objects that can be made again are cached: a tenth of the
	 * memory the VM may use.
	 */
	public static long cacheThreshold = 2 * StorageCache.MEMORY_RESERVE;
}
