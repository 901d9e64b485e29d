package com.melsanor.io;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The region of a shared {@link CacheFile} that holds the cached geometry of one entity, and the
 * cache object that writes and restores it. The region is placed at the end of the file when its
 * offset is first asked for; reserving more than its capacity grows it in place while it is the
 * last region of the file, and moves it to the end otherwise.
 */
public class GeometryData {

	private final CacheFile cacheFile;

	/**
	 * -1 until the region has been placed in the file.
	 */
	private long offset = -1;

	private int capacity;

	private int length = 0;

	private Object cache = null;

	/**
	 * @param capacity the number of bytes the region is first given
	 */
	public GeometryData(CacheFile cacheFile, int capacity) {
		this.cacheFile = cacheFile;
		this.capacity = capacity;
	}

	public CacheFile getCacheFile() {
		return cacheFile;
	}

	/**
	 * @return the file offset of the region
	 * @throws UncheckedIOException when the file cannot be extended
	 */
	public int getCacheOffset() {
		// Regions share the file, so locking on it stops two regions from both taking the same end
		// of the file.
		synchronized (cacheFile) {
			if (offset < 0) {
				try {
					offset = cacheFile.length();
					cacheFile.setLength(offset + capacity);
				} catch (IOException e) {
					// The offset is reset so that the next call tries to place the region again.
					offset = -1;
					throw new UncheckedIOException(e);
				}
			}
			return (int) offset;
		}
	}

	/**
	 * Makes the region hold at least <code>size</code> bytes; that many bytes are then in use.
	 */
	public void reserveCache(int size) throws IOException {
		synchronized (cacheFile) {
			if (offset < 0 || size > capacity) {
				long end = cacheFile.length();
				// Offset 100 with capacity 50 and a file end of 150 grows in place. With an end of
				// 200, the region moves to 200 and its old bytes are not copied.
				if (offset < 0 || offset + capacity != end)
					offset = end;
				// Capacity never shrinks.
				capacity = Math.max(size, capacity);
				cacheFile.setLength(offset + capacity);
			}
			// The length is set even when size is below the capacity.
			length = size;
		}
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * @return the number of bytes in use, 0 while nothing is cached
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return the object that writes and restores this data, or null
	 */
	public Object getCache() {
		return cache;
	}

	public void setCache(Object cache) {
		this.cache = cache;
	}
}
