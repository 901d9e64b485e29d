package com.melsanor.cmf;

import java.io.DataInput;
import java.io.IOException;

/**
 * Index read from a data stream: 257 entries followed by four header values.
 *
 */
public class FileIndex
{
	public static final int MAGIC_NUMBER = 2072;
	private IndexEntry[] entries = new IndexEntry[257];
	private int headerA;
	private int headerB;
	private int headerC;
	private int headerD;

	public void load(DataInput in) throws IOException
	{
		for (int i = 0; i < this.entries.length; i++)
		{
			this.entries[i] = new IndexEntry();
			this.entries[i].read(in);
		}

		this.headerA = in.readInt();
		this.headerB = in.readInt();
		this.headerC = in.readInt();
		this.headerD = in.readInt();
	}

	/* Internal class defining an index entry */
	public class IndexEntry
	{
		private int id;
		private short width;
		private short height;

		/**
		 * Reads one entry: a 4-byte id followed by two 2-byte values, 8 bytes per entry.
		 */
		void read(DataInput in) throws IOException
		{
			this.id = in.readInt();
			this.width = in.readShort();
			this.height = in.readShort();
		}
	}
}
