package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Persistable interface should be implemented by Objects that can be saved
 * out or read in for persistence to and from a DataOutput or DataInput.
 */
public interface Persistable {
	
	/** An offset value indicating a value has never been initialized. */
	public static final int NO_SUCH_OFFSET = -1;
	
	/**
	 * Writes the data stored in this object to DataOutput stream.
	 * Always write the data in the same order as the original object
	 * so that it can be read back properly by the readFrom().
	 *
	 * @param out Stream to write this data.
	 * @throws IOException if there are any errors writing to output stream.
	 */
	public void writeTo(DataOutput out) throws IOException ;
	
	/**
	 * Reads the data of this object from a DataInput stream.
	 * Always read the data in the order the writeTo() wrote it.
	 *
	 * @param in Stream to read this data.
	 * @throws IOException if there are any errors reading from input stream.
	 */
	public void readFrom(DataInput in) throws IOException ;
	
}
