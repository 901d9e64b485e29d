package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Data that a {@link StorageCache} may write to its cache file and read back. The cache uses
 * {@link #readFrom}, {@link #writeTo}, {@link #getSize}, {@link #isSaved}, {@link #isInMemory}
 * and {@link #getInMemorySize}. Implementations name these in several ways; each group of
 * methods below passes on to the next, so an implementation overrides one name of each group:
 * read (readFrom, load, read), write (writeTo, save, write), saved (isSaved, isWritten, isDirty;
 * a block is "dirty" once it has been written out), in memory (isInMemory, isLoaded, hasImage),
 * sizes (getSize, getInMemorySize, getSizeInMemory, getMemorySize) and release (unload, evict,
 * freeMemory, release, releaseImage).
 */
public interface CacheEntry {

	/**
	 * Each group below forms a cycle back to its first name. An implementation that overrides no
	 * method of a group recurses without end and fails with StackOverflowError.
	 */
	default void readFrom(DataInput in) throws IOException {
		load(in);
	}

	default void load(DataInput in) throws IOException {
		read(in);
	}

	default void read(DataInput in) throws IOException {
		readFrom(in);
	}

	default void writeTo(DataOutput out) throws IOException {
		save(out);
	}

	default void save(DataOutput out) throws IOException {
		write(out);
	}

	default void write(DataOutput out) throws IOException {
		writeTo(out);
	}

	/**
	 * @return true when the data is in the cache file
	 */
	default boolean isSaved() {
		// Saved, written and dirty all mean the same here: true once the data is in the cache
		// file.
		return isWritten();
	}

	default boolean isWritten() {
		return isDirty();
	}

	default boolean isDirty() {
		return isSaved();
	}

	default boolean isInMemory() {
		return isLoaded();
	}

	default boolean isLoaded() {
		return hasImage();
	}

	default boolean hasImage() {
		return isInMemory();
	}

	/**
	 * @return the number of bytes of the data
	 */
	default long getSize() {
		return getInMemorySize();
	}

	/**
	 * @return the number of bytes the data takes in memory now
	 */
	default long getInMemorySize() {
		return getSizeInMemory();
	}

	default long getSizeInMemory() {
		return getMemorySize();
	}

	/**
	 * This closes the size cycle only when getSize or a method of the in-memory group is
	 * overridden. Data not in memory counts as 0 bytes.
	 */
	default long getMemorySize() {
		return isInMemory() ? getSize() : 0L;
	}

	/**
	 * Drops the data from memory.
	 *
	 * @return the number of bytes freed
	 */
	default long unload() {
		return evict();
	}

	default long evict() {
		return freeMemory();
	}

	default long freeMemory() {
		return release();
	}

	default long release() {
		return releaseImage();
	}

	/**
	 * This loops back to unload, so one of the release methods must be overridden.
	 */
	default long releaseImage() {
		return unload();
	}
}
