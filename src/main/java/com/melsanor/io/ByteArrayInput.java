package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * A {@link DataInput} over bytes held in memory, read from any position.
 */
public interface ByteArrayInput extends DataInput {

	/**
	 * Moves to the byte at <code>position</code>.
	 */
	void seek(int position) throws IOException;

	/**
	 * @return the bytes read from (not a copy)
	 */
	byte[] toByteArray();

	/**
	 * Reads an (x, y) point of two doubles.
	 */
	PAN_CtlPoint readPoint() throws IOException;
}
