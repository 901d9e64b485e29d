package com.melsanor.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A temporary file that caches data which was dropped from memory. It is opened for reading and
 * writing and, besides the {@link java.io.DataInput} and {@link java.io.DataOutput} methods,
 * moves whole int and float arrays (big-endian, 4 bytes an element).
 */
public class CacheFile extends RandomAccessFile {

	public CacheFile(File file) throws IOException {
		// Mode "rw" creates the file when it does not exist.
		super(file, "rw");
	}

	/**
	 * @return the current offset in the file
	 */
	public long position() throws IOException {
		return getFilePointer();
	}

	/**
	 * The length counts elements, not bytes: 3 ints read 12 bytes. EOFException is thrown if the
	 * file ends first.
	 */
	public void readArray(int[] array, int offset, int length) throws IOException {
		ByteBuffer bytes = readBytes(length);
		bytes.asIntBuffer().get(array, offset, length);
	}

	public void readArray(float[] array, int offset, int length) throws IOException {
		ByteBuffer bytes = readBytes(length);
		bytes.asFloatBuffer().get(array, offset, length);
	}

	public void writeArray(int[] array, int offset, int length) throws IOException {
		// A ByteBuffer is big-endian by default, the same order readArray expects and that
		// RandomAccessFile.writeInt uses.
		ByteBuffer bytes = ByteBuffer.allocate(length * 4);
		bytes.asIntBuffer().put(array, offset, length);
		write(bytes.array());
	}

	public void writeArray(float[] array, int offset, int length) throws IOException {
		ByteBuffer bytes = ByteBuffer.allocate(length * 4);
		bytes.asFloatBuffer().put(array, offset, length);
		write(bytes.array());
	}

	private ByteBuffer readBytes(int elements) throws IOException {
		byte[] bytes = new byte[elements * 4];
		readFully(bytes);
		return ByteBuffer.wrap(bytes);
	}
}
