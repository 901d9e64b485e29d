package com.melsanor.io;

/**
 * Keeps the blocks of {@link ManagedStorage} instances within the memory limits: it makes room
 * before a block is created, tracks the blocks and loads a dropped block back.
 */
public interface BlockCache {

	/**
	 * @return the object to synchronize on while blocks are added or loaded
	 */
	Object getLock();

	/**
	 * Makes room in memory for a block of the given number of bytes.
	 */
	void reserve(int size);

	/**
	 * Starts tracking the block, which the cache may then save, drop and load back.
	 */
	void add(Storable block);

	/**
	 * Brings the data of a block back into memory.
	 */
	void load(Storable block);
}
