package com.melsanor.io;

import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Maintains a cache for Persistable Objects. This cache is a 'soft' reference cache.
 * This means the cache will persist and save Persistable objects to disk on the events
 * of low memory and demand.
 */
public class StorageCache implements BlockCache {
	
	/** Leave this amount of memory free at all times in the VM in order to prevent an OOM situation. */
	public static final long MEMORY_RESERVE = MemoryDisplaySettings.getMaxMemory() / 20L;
	
	/** List of cache entries that are read or written to disk. */
	private LinkedList entries = new LinkedList();
	
	private final Object lock = new Object();
	
	private HashMapCache backend = null;
	
	/**
	 * Creates a cache with the specified prefix.
	 * 
	 * @param prefix <code>String</code> a complete name prefix for this cache instance.
	 */
	public StorageCache(String prefix) {
		String tempDir = HashMapCache.getTempDir();
		backend = new HashMapCache(tempDir, prefix);
	}
	
	/**
	 * Gets a lock for exclusive access the cache mechanism.
	 * 
	 * @return <code>Object</code> a lock to synchronize on.
	 */
	public Object getLock() {
		return this.lock;
	}
	
	/**
	 * Registers the provided cache entry. This entry may be added to the list of
	 * storage data objects that will be written to or read from disk.
	 * 
	 * @param entry A CacheEntry object.
	 */
	public void register(CacheEntry entry) {
		entries.add(entry);
	}
	
	/**
	 * Ensures that the provided <code>Persistable</code> object
	 * is loaded into memory.
	 */
	public void load(CacheEntry entry) {
		long memory = freeMemory();
		if (memory < entry.getSize()) {
			// When free memory is already negative, the deficit is added, e.g. -100 free and size
			// 50 asks evict for 150.
			evict((memory < 0L) ? (entry.getSize() - memory) : entry.getSize());
		}
		
		try {
			backend.load(entry);
		} catch (IOException e) {
			Messages.error("Failed to restore storage data from cache.", e);
			throw new RuntimeException("Failed to restore storage data from cache.", e);
		}
	}
	
	/**
	 * Makes room for a block of managed storage.
	 */
	public void reserve(int size) {
		ensureFree(size);
	}

	public void add(Storable block) {
		register(block);
	}

	public void load(Storable block) {
		load((CacheEntry) block);
	}

	/**
	 * Disposes internal files and memory.  Other methods of this class require
	 * to be re-initialized.
	 */
	public final void dispose() {
		backend.release();
	}
	
	/**
	 * Ensures that sufficient memory is free according to the provided
	 * parameter.
	 * 
	 * @param ensureFree <code>long</code> the number of bytes that should be free
	 * in the current runtime before allocating a new object.
	 */
	public void ensureFree(long ensureFree) {
		if (freeMemory() < ensureFree) {
			// freeMemory() is read a second time here, so the amount asked for reflects memory at
			// that moment.
			evict(ensureFree - freeMemory());
		}
	}
	
	/**
	 * Evicts all entries from main memory and saves them to the cache file.
	 * 
	 * @return the number of bytes saved.
	 */
	public long evictAll() {
		return evict(Long.MAX_VALUE);
	}
	
	/**
	 * Saves entries to the cache file until the in-memory size of the visited
	 * entries exceeds the given number of bytes.
	 * 
	 * @return the number of bytes saved.
	 */
	public long evict(long ensureFree) {
		long saved = 0L;
		int size = entries.size();
		
		try {
			boolean accomplished = false;
			
			// Rotates the list once at most: each entry is taken from the head and put back at the
			// tail, so the next eviction starts where this one stopped.
			for (int i = 0; !accomplished && i < size; i++) {
				CacheEntry cacheEntry = (CacheEntry) entries.poll();
				
				// store runs as a Task; the entry may still be written when isSaved is checked on
				// later calls.
				if (!cacheEntry.isSaved()) {
					backend.store(cacheEntry);
				}
				
				if (cacheEntry.isInMemory()) {
					saved+= cacheEntry.unload();
					
					// Only in-memory entries count towards the goal; passing Long.MAX_VALUE visits
					// every entry.
					if (saved > ensureFree) {
						accomplished = true;
					}
				}
				
				// Re-added even when it was not in memory, so registration is never lost; an
				// IOException ends the loop before this line.
				entries.add(cacheEntry);
			}
			
		} catch (IOException e) {
			Messages.error("Failed to save storage data in the cache.", e);
		}
		
		return saved;
	}
	
	/**
	 * Calculates and returns the total number of bytes that all Persistable objects would
	 * consume in the cache.
	 * 
	 * @return the total size of the Persistable content for this cache.
	 */
	public long totalSize() {
		long total = 0L;
		
		boolean accomplished = false;
		int size = entries.size();
		
		// Polls and re-adds every entry, so the list order is unchanged after a full pass.
		for (int i = 0; !accomplished && i < size; i++) {
			CacheEntry cacheEntry = (CacheEntry) entries.poll();
			total+= cacheEntry.getSize();
			entries.add(cacheEntry);
		}
		
		return total;
	}
	
	/**
	 * Gets the available free memory according to the runtime, less the reserve.
	 * 
	 * @return the free bytes in the Storage runtime.
	 */
	private long freeMemory() {
		// May be negative when less than the reserve is available; callers rely on that.
		return MemoryDisplaySettings.getAvailableMemory() - MEMORY_RESERVE;
	}
	
}
