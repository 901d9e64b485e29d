package com.melsanor.cmf.util;

import com.melsanor.io.StorageCache;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class chains together a set of ByteBuffer objects creating a ByteBuffer
 * abstraction that is of effectively infinite size.
 * 
 *         This class has two modes of operation: MODE_LINEAR: This is a simple
 *         buffer where no buffers are reused as soon as all buffers have been
 *         used, a new buffer is appended on the end. MODE_RECYCLING: In this
 *         mode the maximum number of buffers is fixed at a specified limit and
 *         buffers, when all have been used, will be re-used starting
 *         chronologically at the first one in the list. The last buffer is
 *         followed by the first buffer.
 * 
 */
public class BufferChain implements DataInput, DataOutput {
	/**
	 * MODE_RECYCLING is the default mode; DataBlock receives the mode as isRecycling().
	 */
	public final static int MODE_LINEAR = 0;
	public final static int MODE_RECYCLING = 1;

	private final static int SIZE_BYTE = 1;
	private final static int SIZE_SHORT = 2;
	private final static int SIZE_INT = 4;
	private final static int SIZE_LONG = 8;
	private final static int SIZE_FLOAT = 4;
	private final static int SIZE_DOUBLE = 8;

	private final static int DEFAULT_BUFFER_COUNT = 5;
	private final static int DEFAULT_POOL_SIZE = 5;

	/**
	 * The list of buffers
	 */
	private List buffers = new ArrayList<>(DEFAULT_BUFFER_COUNT);

	/**
	 * The default size of the buffers
	 */
	private int bufferSize = 1024;

	/**
	 * The byte order
	 */
	private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

	/**
	 * Set to the index of the last buffer read or written to.
	 */
	private int currentIndex = 0;

	/**
	 * Set to the last buffer read or written to.
	 */
	private ByteBuffer currentBuffer = null;

	/**
	 * Set to the read position in the current buffer
	 */
	private int currentOffset = 0;

	/**
	 * The listener that should be notified of retrieval events.
	 */
	private StorageCache listener = null;

	/**
	 * A pool of available buffers for recycling.
	 */
	private ByteBuffer[] pool = null;

	/**
	 * The size of the pool, i.e. maximum number of buffers allowed for reuse
	 */
	private int bufferLimit = DEFAULT_POOL_SIZE;

	/**
	 * Only MODE_RECYCLING changes behaviour, via the flag passed to each DataBlock.
	 */
	private int mode = MODE_RECYCLING;

	private String name;

	/**
	 * The direction for circulation
	 */
	private boolean wrapAround = true;

	/**
	 * The strategy for compacting data
	 */
	private boolean compacting = false;

	/**
	 * Constructor. Creates a BufferChain whose first block wraps the given
	 * ByteBuffer.
	 * 
	 * @param bufferSize The size of the buffers
	 * @param buffer,  the initial buffer of the first block
	 * @param listener,  The listener to notify for buffer options
	 * @param name,  The name - useful for debugging!
	 * @throws IOException if an error occurs
	 */
	public BufferChain(int bufferSize, ByteBuffer buffer, StorageCache listener,
			String name) throws IOException {
		// The pool length and bufferLimit both come from DEFAULT_BUFFER_COUNT here.
		configure(bufferSize, listener, MODE_RECYCLING, DEFAULT_BUFFER_COUNT,
				name);
		appendBlock(buffer);
		currentBuffer = loadBuffer(0, true);
	}

	/**
	 * Constructor. Creates a BufferChain from a DataInputStream. This is 
	 * shorthand to calling more verbose constructs.
	 * 
	 * @param bufferSize The size of the buffers
	 * @param dataInput,  the DataInputStream to initialise
	 * @param listener,  The listener to notify for buffer options
	 * @param name,  The name - useful for debugging!
	 * @throws IOException if an error reading the stream
	 */
	public BufferChain(int bufferSize, DataInputStream dataInput,
			StorageCache listener, String name) throws IOException {
		// Default is recycling
		this(bufferSize, listener, MODE_RECYCLING, name);
		// blocking read
		dataInput.readFully(currentBuffer.array(), 0, bufferSize);
	}

	/**
	 * Constructor.
	 * 
	 * @param bufferSize
	 *            The size of the buffers
	 * @param listener
	 *            The listener to notify for buffer options
	 * @param mode
	 *            Recycling or Linear
	 * @param name
	 *            The name - useful for debugging
	 */
	public BufferChain(int bufferSize, StorageCache listener, int mode,
			String name) {
		// The chain always starts with one block, loaded as the current buffer so the first read
		// or write needs no lookup.
		configure(bufferSize, listener, mode, DEFAULT_BUFFER_COUNT, name);
		appendBlock();
		currentBuffer = loadBuffer(0, true);
	}

	/**
	 * Configure all state elements
	 * 
	 * @param bufferSize,
	 *            current size of the buffers in the chain
	 * @param listener,
	 *            Listens to storage events for buffers
	 * @param mode,
	 *            Recycling or Linear
	 * @param bound,
	 *            bound for truncating on circulation/recycling
	 * @param name,
	 *            the name of the chain
	 */
	private void configure(int bufferSize, StorageCache listener, int mode,
			int bound, String name) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException(
					"The inital capacity must be positive");
		}
		this.bufferSize = bufferSize;
		// A non-positive bound falls back to the default, so the pool array is never zero-length.
		if (bound <= 0) {
			bound = BufferChain.DEFAULT_POOL_SIZE;
		}
		this.pool = new ByteBuffer[bound];
		this.listener = listener;
		this.mode = mode;
		this.bufferLimit = bound;
		this.name = name;
	}

	/**
	 * position may equal capacity(), which yields an index one past the last block; seek relies on
	 * this to grow the chain.
	 */
	private int bufferIndexOf(int position) {
		if (position < 0 || position > capacity()) {
			throw new BufferOverflowException();
		}
		return position / bufferSize;
	}

	/**
	 * Return the capacity of the DataStore.
	 */
	public final int capacity() {
		return buffers.size() * bufferSize;
	}

	/**
	 * Return the next position to be read in the DataStore.
	 * 
	 * @return position - The next index involved in a read or write operation.
	 */
	public final int position() {
		if (currentIndex == 0) {
			return currentOffset;
		} else {
			return currentIndex * bufferSize + currentOffset;
		}
	}

	/**
	 * Set the position
	 */
	public final BufferChain seek(int position) {
		int newIndex = bufferIndexOf(position);
		// Offset within the block, e.g. position 2500 with bufferSize 1024 gives index 2 and
		// offset 452.
		currentOffset = position - newIndex * bufferSize;
		// currentIndex is only set if body of if-then block runs
		if (currentIndex != newIndex) {
			currentIndex = newIndex;
			// Grow
			if (newIndex >= buffers.size()) {
				appendBlock();
			}
			currentBuffer = loadBuffer(newIndex, true);
		}
		return this;
	}

	/**
	 * Return the sum of the limits of all buffers in the chain.
	 */
	public final int limit2() {
		// Uses peekBuffer, so it sums the limits of buffers currently held by each block.
		final List list = buffers;
		int limit = 0;
		for (int i = 0, l = list.size(); i < l; i++) {
			ByteBuffer bb = bufferAt(i);
			if (bb != null) {
				limit += bb.limit();
			}
		}
		return limit;
	}

	/**
	 * Return the byte order that currently applies.
	 * 
	 * @return get - The ByteOrder currently in force.
	 */
	public final ByteOrder getByteOrder() {
		return byteOrder;
	}

	/**
	 * Set the ByteOrder of the chain and of all its blocks.
	 * 
	 * @param byteOrder
	 * @return this chain
	 */
	public final BufferChain setByteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
		final List list = buffers;
		for (int i = 0, l = list.size(); i < l; i++) {
			final DataBlock db = (DataBlock) list.get(i);
			db.setOrder(byteOrder);
		}
		return this;
	}

	/**
	 * Reset all buffers to clear them and put the index at 0.
	 * 
	 * @return - The resultant DataStore class.
	 */
	public final BufferChain reset() {
		// Reset current state
		this.currentIndex = 0;
		// Nulling currentBuffer makes the next reserve reload block 0 through loadBuffer.
		this.currentBuffer = null;
		this.currentOffset = 0;

		// Reset all buffers
		List list = buffers;
		int l = list.size();
		for (int i = 0; i < l; i++) {
			DataBlock db = (DataBlock) list.get(i);
			db.clearDirty();
			ByteBuffer bb = db.peekBuffer();
			if (bb != null) {
				bb.clear();
			}
		}
		return this;
	}

	/**
	 * Clears from the specified point in the Data
	 * 
	 * @param position
	 *            The index into the buffer at which to clear.
	 */
	public final void clearFrom(int position) {

		seek(position);
		DataBlock db = (DataBlock) buffers.get(currentIndex);
		db.clearDirty();
	}

	/**
	 * synchronise the current mark in the buffer into the DataStore read
	 * position.
	 */
	private void syncPosition(ByteBuffer buffer) {
		currentOffset = buffer.position();
	}

	/**
	 * Create a DataBlock and append it to the buffers collection
	 * 
	 * @return a new DataBlock
	 */
	private DataBlock appendBlock() {
		return appendBlock(null);
	}

	/**
	 * Create a DataBlock and append it to the buffers collection
	 * 
	 * @param recycleCandidate
	 * @return a new DataBlock
	 */
	private DataBlock appendBlock(ByteBuffer recycleCandidate) {
		int index = buffers.size();
		DataBlock db = new DataBlock(index, bufferSize, byteOrder,
				this.isRecycling(), name, listener, this, recycleCandidate);
		buffers.add(db);
		return db;
	}

	/**
	 * 
	 * @param requiredSize
	 *            the amount of number of bytes to be contiguous
	 * @param write
	 *            indicates the mode of retrieval
	 * @return a buffer that is either at the end of a chain block or the
	 *         beginning of a new block. Contiguous means that look-ahead errors
	 *         are avoided as the caller can check that there is 'requiredSize'
	 *         space.
	 */
	private ByteBuffer reserve(int requiredSize, boolean write) {
		// Any value that would cross the end of a block is placed whole at the start of the next
		// block, so the tail bytes of the previous block are skipped. Writers and readers must
		// therefore use identical sizes for the layout to match. For example, with bufferSize 1024
		// and offset 1022, a 4-byte int starts at the next block's offset 0. readFully and write
		// split a request larger than bufferSize into requests that each fit one block.
		ByteBuffer buffer = null;
		int totalLength = currentOffset + requiredSize;
		boolean spans = totalLength > bufferSize;
		if (spans) {
			currentIndex++;
			currentOffset = 0;
			// Are we appending a new buffer or have we enough buffers?
			if (currentIndex >= buffers.size()) {
				// append a new one
				buffer = appendBlock().peekBuffer();
			} else {
				buffer = loadBuffer(currentIndex, true);
			}
			currentBuffer = buffer;
			buffer.position(currentOffset);
		} else {
			buffer = currentBuffer;
			if (buffer == null) {
				buffer = loadBuffer(currentIndex, true);
				currentBuffer = buffer;
			}
			buffer.position(currentOffset);
		}
		// Writes clear the block's dirty flag after the buffer is positioned.
		if (write) {
			DataBlock db = (DataBlock) buffers.get(currentIndex);
			db.clearDirty();
		}
		return buffer;
	}

	/**
	 * Called when a block gives up its buffer; dropping the cached reference forces reserve to
	 * re-acquire it.
	 */
	final void invalidate(ByteBuffer expiredInstance) {
		// This can only revoke a requestor's current buffer
		if (currentBuffer == expiredInstance) {
			currentBuffer = null;
		}
	}

	// ----------------------------------
	// access modes
	// ----------------------------------

	private boolean isRecycling() {
		return mode == MODE_RECYCLING;
	}

	private boolean isLinear() {
		return mode == MODE_LINEAR;
	}

	private boolean isWrapAround() {
		return wrapAround;
	}

	public final void setWrapAround(boolean wrapAround) {
		this.wrapAround = wrapAround;
	}

	private boolean isCompacting() {
		return compacting;
	}

	// -----------------------------------
	// Other
	// -----------------------------------
	public final void trim(int selCount) {
		// Keep only bufferLimit blocks, starting at the current one
		List list = buffers;
		int size = list.size();
		int pages = bufferLimit; // do not keep more than this
		if (size > pages) {
			int pointer = currentIndex;
			// the most recent will be the keeper, regardless of
			// the direction
			for (int i = 0; i < pages; i++) {
				((DataBlock) list.get(pointer)).setEvictable(false);
				pointer = nextIndex(pointer, size);
			}

			for (int i = 0; i < size - pages; i++) {
				discardBlock(((DataBlock) list.get(pointer)));
				pointer = nextIndex(pointer, size);
			}

			// the kept blocks are handed to the StorageCache
			for (int i = 0; i < pages; i++) {
				releaseBlock(((DataBlock) list.get(pointer)));
				pointer = nextIndex(pointer, size);
			}

		}
	}

	/**
	 * With wrapAround the index steps forward and wraps from the last block to 0; otherwise it
	 * steps backward and wraps from 0 to the last block.
	 */
	private int nextIndex(int pointer, int size) {
		if (isWrapAround()) {
			return pointer == (size - 1) ? 0 : pointer + 1;
		} else {
			return pointer == 0 ? size - 1 : pointer - 1;
		}
	}

	private void discardBlock(DataBlock db) {
	}

	private void releaseBlock(DataBlock db) {
		// The listener must be non-null whenever trim releases blocks.
		this.getListener().load(db);
	}

	private ByteBuffer bufferAt(int i) {
		return ((DataBlock) buffers.get(i)).peekBuffer();
	}

	private ByteBuffer loadBuffer(int i, boolean background) {
		return ((DataBlock) buffers.get(i)).acquireBuffer(background);
	}

	private StorageCache getListener() {
		return this.listener;
	}

	/**
	 * Reuses a pooled buffer when one is available, otherwise allocates one with the chain's
	 * current byte order. The buffer is cleared either way.
	 */
	private ByteBuffer acquireBuffer() {
		ByteBuffer result = null;
		synchronized (pool) {
			for (int i = 0; i < pool.length; i++) {
				if (pool[i] != null) {
					result = pool[i];
					pool[i] = null;
					break;
				}
			}
		}
		if (result == null) {
			// Allocate space and pass to return
			result = ByteBuffer.allocate(this.bufferSize);
			result.order(byteOrder);
		}
		result.clear();
		return result;
	}

	/**
	 * When the pool is full the candidate is dropped.
	 */
	private void recycleBuffer(ByteBuffer candidate) {
		synchronized (pool) {
			for (int i = 0; i < pool.length; i++) {
				if (pool[i] == null) {
					pool[i] = candidate;
					pool[i].clear();
					break;
				}
			}
		}
	}

	public String describe() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(name + " buffers: ");
		for (Iterator iter = buffers.iterator(); iter.hasNext();) {
			buffy.append("\n" + ((DataBlock) iter.next()).describeTree());
		}
		return buffy.toString();
	}

	// -----------------------------------
	// DataInput interface
	// -----------------------------------
	public final void readFully(byte[] bytes) throws IOException {
		this.readFully(bytes, 0, bytes.length);
	}

	/**
	 * Read multiple chunks over buffers: a count larger than bufferSize is read on from the
	 * current position to the end of each buffer in turn, as write stores it.
	 */
	public final void readFully(final byte[] buffer, final int offset,
			final int count) throws IOException {
		int done = 0;
		do {
			int size = count > bufferSize ? Math.min(count - done, bufferSize - currentOffset % bufferSize) : count;
			ByteBuffer bb = reserve(size, false);
			bb.get(buffer, offset + done, size);
			syncPosition(bb);
			done += size;
		} while (done < count);
	}

	/**
	 * Advanced this read index by the number of bytes given as the parameter.
	 * This may cross buffers.
	 */
	public final int skipBytes(final int offset) throws IOException {
		// Skips of more than bufferSize are capped at the end of the buffer and return the shorter
		// count. In that branch currentOffset is not synced.
		int result = offset;
		ByteBuffer bb = reserve(offset, false);
		int pos = bb.position();
		int lim = bb.capacity();
		if (pos + offset > lim) {
			bb.position(lim);
			return lim - pos;
		} else {
			bb.position(pos + offset);
		}
		syncPosition(bb);
		return result;
	}

	/**
	 * Reads in a boolean value from the current position
	 */
	public final boolean readBoolean() throws IOException {
		final ByteBuffer bb = reserve(SIZE_BYTE, false);
		final boolean result = bb.get() == 0 ? false : true;
		syncPosition(bb);
		return result;
	}

	public final byte readByte() throws IOException {
		ByteBuffer bb = reserve(SIZE_BYTE, false);
		final byte result = bb.get();
		syncPosition(bb);
		return result;
	}

	public final int readUnsignedByte() throws IOException {
		final ByteBuffer bb = reserve(SIZE_BYTE, false);
		// Masking with 0xFF gives 0..255 instead of a sign-extended byte.
		final int result = (bb.get() & (short) 0xFF);
		syncPosition(bb);
		return result;
	}

	public final short readShort() throws IOException {
		final ByteBuffer bb = reserve(SIZE_SHORT, false);
		final short result = bb.getShort();
		syncPosition(bb);
		return result;
	}

	public final int readUnsignedShort() throws IOException {
		final ByteBuffer bb = reserve(SIZE_SHORT, false);
		final int result = bb.getShort() & 0xFFFF;
		syncPosition(bb);
		return result;
	}

	public final char readChar() throws IOException {
		final ByteBuffer bb = reserve(SIZE_SHORT, false);
		final char result = bb.getChar();
		syncPosition(bb);
		return result;
	}

	public final int readInt() throws IOException {
		final ByteBuffer bb = reserve(SIZE_INT, false);
		final int result = bb.getInt();
		syncPosition(bb);
		return result;
	}

	public final long readLong() throws IOException {
		final ByteBuffer bb = reserve(SIZE_LONG, false);
		final long result = bb.getLong();
		syncPosition(bb);
		return result;
	}

	public final float readFloat() throws IOException {
		final ByteBuffer bb = reserve(SIZE_FLOAT, false);
		final float result = bb.getFloat();
		syncPosition(bb);
		return result;
	}

	public final double readDouble() throws IOException {
		final ByteBuffer bb = reserve(SIZE_DOUBLE, false);
		final double result = bb.getDouble();
		syncPosition(bb);
		return result;
	}

	/**
	 * Not supported.
	 */
	public final String readLine() throws IOException {
		throw new IOException("Unsupported Operation");
	}

	public final String readUTF() throws IOException {
		throw new IOException("Unsupported Operation");
	}

	// -----------------------------------
	// DataOutput interface
	// -----------------------------------
	public final void write(int b) throws IOException {
		final ByteBuffer bb = reserve(SIZE_BYTE, true);
		bb.put((byte) (b & 0xFF));
		syncPosition(bb);
	}

	public final void write(byte[] bytes) throws IOException {
		this.write(bytes, 0, bytes.length);
	}

	public final void write(byte[] buffer, int offset, int count)
			throws IOException {
		// A count larger than bufferSize is written on to the end of each buffer in turn.
		int done = 0;
		do {
			int size = count > bufferSize ? Math.min(count - done, bufferSize - currentOffset % bufferSize) : count;
			final ByteBuffer bb = reserve(size, true);
			bb.put(buffer, offset + done, size);
			syncPosition(bb);
			done += size;
		} while (done < count);
	}

	public final void writeBoolean(boolean bool) throws IOException {
		final ByteBuffer bb = reserve(SIZE_BYTE, true);
		bb.put(bool ? (byte) 1 : (byte) 0);
		syncPosition(bb);
	}

	public final void writeByte(int b) throws IOException {
		final ByteBuffer bb = reserve(SIZE_BYTE, true);
		bb.put((byte) (b & 0xFF));
		syncPosition(bb);
	}

	public final void writeShort(int s) throws IOException {
		final ByteBuffer bb = reserve(SIZE_SHORT, true);
		bb.putShort((short) (s & 0xFFFF));
		syncPosition(bb);
	}

	public final void writeChar(int c) throws IOException {
		final ByteBuffer bb = reserve(SIZE_SHORT, true);
		bb.putChar((char) (c & 0xFFFF));
		syncPosition(bb);
	}

	public final void writeInt(int i) throws IOException {
		final ByteBuffer bb = reserve(SIZE_INT, true);
		bb.putInt(i);
		syncPosition(bb);
	}

	public final void writeLong(long l) throws IOException {
		final ByteBuffer bb = reserve(SIZE_LONG, true);
		bb.putLong(l);
		syncPosition(bb);
	}

	public final void writeFloat(float f) throws IOException {
		final ByteBuffer bb = reserve(SIZE_FLOAT, true);
		bb.putFloat(f);
		syncPosition(bb);
	}

	public final void writeDouble(double d) throws IOException {
		final ByteBuffer bb = reserve(SIZE_DOUBLE, true);
		bb.putDouble(d);
		syncPosition(bb);
	}

	public final void writeBytes(String s) throws IOException {
		throw new IOException("Unsupported Operation");
	}

	public final void writeChars(String s) throws IOException {
		throw new IOException("Unsupported Operation");
	}

	public final void writeUTF(String s) throws IOException {
		throw new IOException("Unsupported Operation");
	}

	private String hexOf(byte b) {
		int integer = (b & (short) 0xFF);
		String hex = Integer.toHexString(integer);
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return "0x" + hex;
	}

	/**
	 * Reads capacity() bytes starting from the current position rather than from 0, printing 40
	 * bytes per line.
	 */
	public void dump() {
		try {
			System.out.println();
			int length = this.capacity();
			byte[] data = new byte[length];
			readFully(data);
			for (int i = 0; i < data.length; i++) {
				System.out.print(hexOf(data[i]) + " ");
				if ((i + 1) % 40 == 0) {
					System.out.println();
				}
			}
			System.out.println();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
