package com.melsanor.util;

import com.melsanor.io.CacheFile;
import com.melsanor.io.ConvertedInputStream;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * An array of unsigned values of a fixed number of bits (1 to 32), packed without gaps, the first
 * bit of the array being the highest bit of the first byte. Element i starts at bit i times the
 * element size.
 * <p>
 * The array can be filled from a stream as a bit stream: the bytes of the stream become the
 * bytes of the array in order, and {@link #load(ConvertedInputStream, int)} and
 * {@link #readElements(ConvertedInputStream, int)} read only as many bytes as the bits asked for
 * so far need. Values are then taken at any bit position with {@link #getBits(int, byte)}.
 */
public class BitArray
{
    private final byte elementBits;

    private byte[] data;

    /** Number of elements in use. */
    private int size;

    /** Bit position up to which the array has been asked to load from a stream. */
    private int streamPosition = 0;

    /** Number of bits loaded from a stream (a multiple of 8). */
    private int loadedBits = 0;

    /**
     * An empty array of single bits, to be read with {@link #read(ConvertedInputStream, boolean)}.
     */
    public BitArray()
    {
        this(1);
    }

    /**
     * An array of <code>bitCount</code> single bits.
     */
    public BitArray(int bitCount)
    {
        this((byte) 1, bitCount);
    }

    /**
     * An array of <code>count</code> elements of <code>elementBits</code> bits each, all 0.
     */
    public BitArray(byte elementBits, int count)
    {
        this.elementBits = elementBits;
        this.size = count;
        this.data = new byte[byteLength(count)];
    }

    public BitArray(BitArray other)
    {
        this.elementBits = other.elementBits;
        this.size = other.size;
        // Cloned so the copy and the original change independently.
        this.data = other.data.clone();
        this.streamPosition = other.streamPosition;
        this.loadedBits = other.loadedBits;
    }

    private int byteLength(int count)
    {
        // Long arithmetic keeps count * elementBits from overflowing. Rounding up, 10 elements of
        // 3 bits (30 bits) take 4 bytes.
        return (int) (((long) count * elementBits + 7) / 8);
    }

    /**
     * @return the number of bytes that hold the first <code>count</code> elements
     */
    public int getByteLength(int count)
    {
        return byteLength(count);
    }

    public int getElementBits()
    {
        return elementBits;
    }

    /**
     * @return the number of elements
     */
    public int size()
    {
        return size;
    }

    /**
     * Sets every bit to 0 and starts stream loading again at bit 0.
     */
    public void clear()
    {
        Arrays.fill(data, (byte) 0);
        resetPosition();
    }

    /**
     * Starts stream loading again at bit 0.
     */
    public void resetPosition()
    {
        streamPosition = 0;
        loadedBits = 0;
    }

    /**
     * Continues stream loading at the given bit; the byte holding that bit is read again.
     */
    public void seek(int bitPosition)
    {
        streamPosition = bitPosition;
        // loadedBits is rounded down to the start of the byte, so the next load reads that byte
        // again. For example, seek(13) sets loadedBits to 8, and byte 1 is read next.
        loadedBits = (bitPosition / 8) * 8;
    }

    /**
     * Makes room for <code>count</code> elements without changing the size.
     */
    public void reserve(int count)
    {
        int bytes = byteLength(count);
        if (bytes > data.length)
        {
            // Growing by at least half avoids a copy for every small reserve. For example, 10
            // bytes needing 11 become 15.
            byte[] grown = new byte[Math.max(bytes, data.length * 3 / 2)];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
    }

    public void ensureCapacity(int count)
    {
        reserve(count);
    }

    /**
     * Sets the number of elements; new elements are 0.
     */
    public void resize(int count)
    {
        reserve(count);
        // data never shrinks, so bits dropped here are zeroed to keep the promise that a later
        // grow gives zero elements.
        if (count < size)
            clearBits((long) count * elementBits, (long) size * elementBits);
        size = count;
    }

    public void setSize(int count)
    {
        resize(count);
    }

    /**
     * Drops the elements from <code>count</code> on.
     */
    public void truncate(int count)
    {
        if (count < size)
            resize(count);
    }

    /**
     * Sets the size to the number of whole elements in <code>bitCount</code> bits.
     */
    public void setBitCount(int bitCount)
    {
        // A partial element is dropped. For example, 10 bits of 3-bit elements give 3 elements.
        resize(bitCount / elementBits);
    }

    private void clearBits(long from, long to)
    {
        // Stops at the end of data, which may be shorter than size * elementBits after the size
        // changed.
        for (long bit = from; bit < to && bit / 8 < data.length; bit++)
            data[(int) (bit / 8)] &= (byte) ~(0x80 >>> (bit % 8));
    }

    /**
     * @return the <code>width</code>-bit unsigned value starting at bit <code>bitPosition</code>
     */
    public int getBits(int bitPosition, byte width)
    {
        long bit = bitPosition;
        int value = 0;
        for (int i = 0; i < width; i++, bit++)
            value = (value << 1) | ((data[(int) (bit / 8)] >>> (7 - (int) (bit % 8))) & 1);
        return value;
    }

    public int getInt(int bitPosition, byte width)
    {
        return getBits(bitPosition, width);
    }

    public short getShort(int bitPosition, byte width)
    {
        return (short) getBits(bitPosition, width);
    }

    /**
     * @return element <code>index</code>
     */
    public int get(int index)
    {
        return getBits(index * elementBits, elementBits);
    }

    public int getValue(int index)
    {
        return get(index);
    }

    /**
     * Stores <code>value</code>, cut to the element size, as element <code>index</code>.
     */
    public void set(int value, int index)
    {
        long bit = (long) index * elementBits;
        // The lowest elementBits bits of value are written, highest first. For example, 9 (1001)
        // stored in 3 bits gives 001.
        for (int i = elementBits - 1; i >= 0; i--, bit++)
        {
            int mask = 0x80 >>> (bit % 8);
            if (((value >>> i) & 1) != 0)
                data[(int) (bit / 8)] |= (byte) mask;
            else
                data[(int) (bit / 8)] &= (byte) ~mask;
        }
    }

    /**
     * Loads from the stream the bytes that the next <code>bitCount</code> bits of the bit stream
     * need.
     */
    public void load(ConvertedInputStream in, int bitCount) throws IOException
    {
        // streamPosition counts bits asked for, while loadedBits advances by whole bytes. A partly
        // used byte is therefore read once. For example, load(3) reads byte 0 and a later load(6)
        // reads byte 1.
        streamPosition += bitCount;
        int bytes = (streamPosition + 7) / 8;
        if (bytes > data.length)
            reserve((int) (((long) bytes * 8 + elementBits - 1) / elementBits));
        while (loadedBits < streamPosition)
        {
            data[loadedBits / 8] = in.readByte();
            loadedBits += 8;
        }
    }

    /**
     * Loads the next <code>count</code> elements of the bit stream.
     */
    public void readElements(ConvertedInputStream in, int count) throws IOException
    {
        load(in, count * elementBits);
    }

    /**
     * Reads a whole array from the stream: with <code>counted</code>, first an int giving the
     * number of bits, then the bytes that hold them.
     */
    public void read(ConvertedInputStream in, boolean counted) throws IOException
    {
        if (counted)
            setBitCount(in.readInt());
        // Without counted, the current size gives the number of bytes to read.
        int bytes = byteLength(size);
        reserve(size);
        in.readFully(data, 0, bytes);
        // Both positions are set past the bytes read, so a later load continues after them.
        streamPosition = bytes * 8;
        loadedBits = bytes * 8;
    }

    /**
     * Reads <code>length</code> bytes of the array, from byte <code>offset</code> on.
     */
    public void read(DataInput in, int offset, int length) throws IOException
    {
        in.readFully(data, offset, length);
    }

    /**
     * Writes <code>length</code> bytes of the array, from byte <code>offset</code> on.
     */
    public void write(CacheFile file, int offset, int length) throws IOException
    {
        // Writing leaves the stream positions unchanged.
        file.write(data, offset, length);
    }
}
