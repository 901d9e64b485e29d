package com.melsanor.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data read from a stream once and then read at any offset.
 */
public interface DataStore {

	/**
	 * @return the data positioned at <code>offset</code>
	 */
	DataInput inputAt(int offset) throws IOException;

	/**
	 * @return the number of bytes held
	 */
	int length();

	/**
	 * Copies <code>count</code> bytes of the stream into the store from <code>offset</code> on.
	 */
	void write(InputStream in, int count, int offset) throws IOException;
}
