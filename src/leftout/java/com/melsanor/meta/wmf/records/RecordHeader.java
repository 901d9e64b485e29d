package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * The header of a WMF record. This is used to identify which function (type of
 * record, and therefore which Record subclass to use), and to get the size of
 * the record. The size is relevant because basic WMF data structures do not bring along their own
 * length: this is maintained in the header block.
 * 
 */
public class RecordHeader
{

	/** the size */
	private int size;


	/** the function number */
	private short function;


	public RecordHeader()
	{
		this.size = 0;
		this.function = 0;
	}


	/** read the size and function number of this record. */
	public void read(DataInput input)
		throws IOException
	{
		// The size is a 32-bit count of 16-bit words, and the function number follows it.
		this.size = input.readInt();
		this.function = input.readShort();
	}


	/**
	 * Returns the size of the record in double-bytes. This includes the size of
	 * the header, not merely the data.
	 * 
	 * @return	the size of the record in (two-)bytes.
	 */
	public int getSize()
	{
		return this.size;
	}


	public int getSizeInBytes()
	{
		// A shift by one doubles the word count: a size of 5 words is 10 bytes.
		return this.size << 1;
	}


	/** 
	 * Get the number of the function/type of this record.
	 * @return	the type code.
	 */
	public short getFunction()
	{
		return this.function;
	}


	/**
	 * Returns the size of the data in this record. This doesn't include the
	 * size of the header.
	 * 
	 * @return	the size of the data portion of this record, in number of
	 * 		double-bytes (words).
	 */
	public int getDataLength()
	{
		// The header takes three words (a 32-bit size and a 16-bit function), so a size of 5
		// leaves 2 words of data.
		return this.size - 3;
	}


	// overrides
	@Override
	public String toString()
	{
		return "[number : 0x" + Integer.toHexString(this.function) + ", " +
			"size   : " + this.size + "] ";
	}

}
