package com.melsanor.core;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The data of one band of a display list: the band stream and, when the server shares them in
 * memory, buffers that already hold the record headers and the records of the band (these do
 * not travel).
 */
public class BandData implements Serializable {

	static final long serialVersionUID = 7780913286524079116L;

	private byte[] data;
	/**
	 * Both buffers are transient, so a deserialized band has them null and its readers fall back
	 * to the record headers and records in the band stream.
	 */
	private transient ByteBuffer headersBuffer;
	private transient ByteBuffer recordsBuffer;

	/**
	 * Creates the data of a band.
	 * @param data the band stream
	 */
	public BandData(byte[] data) {
		this.data = data;
	}

	/** Returns the band stream. */
	public byte[] getData() {
		return data;
	}

	/** Returns the buffer of the record headers, or null if they are in the band stream. */
	public ByteBuffer getHeadersBuffer() {
		return headersBuffer;
	}

	/** Returns the buffer of the records, or null if they are in the band stream. */
	public ByteBuffer getRecordsBuffer() {
		return recordsBuffer;
	}
}
