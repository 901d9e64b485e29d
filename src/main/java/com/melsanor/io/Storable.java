package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A block of memory that a {@link BlockCache} may save to its cache file, drop from memory and
 * load back.
 */
public interface Storable extends CacheEntry {

	/**
	 * @return true once the block has been written out
	 */
	boolean isDirty();

	/**
	 * These are redeclared abstract, so every implementation must override them, which ends the
	 * default cycles of CacheEntry.
	 */
	boolean isLoaded();

	long getSize();

	/**
	 * Drops the block's memory.
	 *
	 * @return the number of bytes freed
	 */
	long release();

	void load(DataInput in) throws IOException;

	void save(DataOutput out) throws IOException;
}
