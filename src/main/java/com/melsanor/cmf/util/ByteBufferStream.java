/*
 * Adapts a ByteBuffer wrapped around a caller's array to both DataInput and DataOutput, so the
 * codec routines can work on it directly. Reads and writes share the buffer's single position, so
 * after writing, a caller must seek, rewind or flip before reading back. Byte order is big-endian
 * unless setOrder changes it. Running past the limit throws the buffer's unchecked overflow or
 * underflow exceptions rather than EOFException. The string read and write methods throw
 * IOException.
 */
package com.melsanor.cmf.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferStream implements java.io.DataInput, java.io.DataOutput {

  private ByteBuffer buffer = null;

  /**
   * The array is shared, not copied: writes land in it and toArray returns that same array.
   */
  public ByteBufferStream(byte[] value) {
    buffer = ByteBuffer.wrap(value);
  }

  public final int capacity() {
    return buffer.capacity();
  }

  public final int position() {
    return buffer.position();
  }

  public final ByteBufferStream seek(int newPosition) {
    buffer.position(newPosition);
    return this;
  }

  public final int limit() {
    return buffer.limit();
  }

  public final ByteBufferStream setLimit(int newLimit) {
    buffer.limit(newLimit);
    return this;
  }

  public final ByteBufferStream mark() {
    buffer.mark();
    return this;
  }

  public ByteOrder getOrder() {
    return buffer.order();
  }

  /**
   * Returns the underlying ByteBuffer rather than this stream, unlike the other setters.
   */
  public ByteBuffer setOrder(ByteOrder value) {
    return buffer.order(value);
  }

  /**
   * Moves back to the position saved by mark(); ByteBuffer throws InvalidMarkException if no mark
   * was set.
   */
  public final ByteBufferStream resetPosition() {
    buffer.reset();
    return this;
  }

  public final ByteBufferStream clear() {
    buffer.clear();
    return this;
  }

  public final ByteBufferStream flip() {
    buffer.flip();
    return this;
  }

  public final ByteBufferStream rewind() {
    buffer.rewind();
    return this;
  }

  public final int remaining() {
    return buffer.remaining();
  }

  public final boolean hasRemaining() {
    return buffer.hasRemaining();
  }

  /**
   * Reads bytes from the buffer until the given array is filled.
   *
   * @param b the array into which the data is read.
   */
  @Override
  public void readFully(byte[] b) throws IOException {
    buffer.get(b);
  }

  @Override
  public void readFully(byte[] b, int start, int length) throws IOException {
    buffer.get(b, start, length);
  }

  @Override
  public int skipBytes(int n) throws IOException {
    // Clamps against capacity and returns the bytes actually skipped: at position 90 in a 100-byte
    // buffer, skipping 20 moves to 100 and returns 10.
    int position = buffer.position();
    int capacity = buffer.capacity();
    if (position + n > capacity) {
      buffer.position(capacity);
      return capacity - position;
    }
    else {
      buffer.position(position + n);
      return n;
    }
  }

  @Override
  public boolean readBoolean() throws IOException {
    return (buffer.get() != 0);
  }

  @Override
  public byte readByte() throws IOException {
    return buffer.get();
  }

  @Override
  public int readUnsignedByte() throws IOException {
    // Masking turns the signed byte -1 into 255.
    return buffer.get() & 0xFF;
  }

  @Override
  public short readShort() throws IOException {
    return buffer.getShort();
  }

  @Override
  public int readUnsignedShort() throws IOException {
    return buffer.getShort() & 0xFFFF;
  }

  @Override
  public char readChar() throws IOException {
    return buffer.getChar();
  }

  @Override
  public int readInt() throws IOException {
    return buffer.getInt();
  }

  @Override
  public long readLong() throws IOException {
    return buffer.getLong();
  }

  @Override
  public float readFloat() throws IOException {
    return buffer.getFloat();
  }

  @Override
  public double readDouble() throws IOException {
    return buffer.getDouble();
  }

  /**
   * Returns the whole backing array, regardless of the current position or limit.
   */
  public byte[] toArray() {
    return buffer.array();
  }

  @Override
  public String readLine() throws IOException {
    throw new IOException("Unsupported Operation");
  }

  @Override
  public String readUTF() throws IOException {
    throw new IOException("Unsupported Operation");
  }

  @Override
  public void write(int value) throws IOException {
    buffer.put((byte)(value & 0xFF));
  }

  @Override
  public void write(byte[] b) throws IOException {
    buffer.put(b);
  }

  @Override
  public void write(byte[] b, int start, int length) throws IOException {
    buffer.put(b, start, length);
  }

  @Override
  public void writeBoolean(boolean value) throws IOException {
    buffer.put((byte)(value ? 1 : 0));
  }

  @Override
  public void writeByte(int value) throws IOException {
    buffer.put((byte)(value & 0xFF));
  }

  @Override
  public void writeShort(int value) throws IOException {
    // Only the low 16 bits are kept, so 70000 is stored as 4464.
    buffer.putShort((short)(value&0xFFFF));
  }

  @Override
  public void writeChar(int value) throws IOException {
    buffer.putChar((char)(value & 0xFFFF));
  }

  @Override
  public void writeInt(int value) throws IOException {
    buffer.putInt(value);
  }

  @Override
  public void writeLong(long value) throws IOException {
    buffer.putLong(value);
  }

  @Override
  public void writeFloat(float value) throws IOException {
    buffer.putFloat(value);
  }

  @Override
  public void writeDouble(double value) throws IOException {
    buffer.putDouble(value);
  }

  @Override
  public void writeBytes(String s) throws IOException {
    throw new IOException("Unsupported Operation");
  }

  @Override
  public void writeChars(String s) throws IOException {
    throw new IOException("Unsupported Operation");
  }

  @Override
  public void writeUTF(String s) throws IOException {
    throw new IOException("Unsupported Operation");
  }
}
