package com.melsanor.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link ManagedStorage} whose blocks are kept by a {@link StorageCache}: data is copied in from a
 * stream at chosen offsets and read back in any order.
 */
public class DataBuffer extends ManagedStorage implements DataStore {

	public DataBuffer(StorageCache cache, String name, int blockSize) {
		super(cache, name, blockSize);
	}

	/**
	 * Copies <code>count</code> bytes of the stream into the buffer from <code>offset</code> on;
	 * without a stream the space is only allocated.
	 */
	public void readFrom(InputStream in, int count, int offset) throws IOException {
		// readFrom, load and write are three names for the same copy.
		readFromStream(in, count, offset);
	}

	/**
	 * The same as {@link #readFrom(InputStream, int, int)}.
	 */
	public void load(InputStream in, int count, int offset) throws IOException {
		readFromStream(in, count, offset);
	}

	public void write(InputStream in, int count, int offset) throws IOException {
		readFromStream(in, count, offset);
	}

	/**
	 * @return the number of bytes the buffer holds
	 */
	public int getSize() {
		// getSize and length both return capacity().
		return capacity();
	}

	public int length() {
		return capacity();
	}

	public int getPosition() {
		return position();
	}

	public DataInput inputAt(int offset) {
		// inputAt is DataStore's name for seek.
		return seek(offset);
	}
}
