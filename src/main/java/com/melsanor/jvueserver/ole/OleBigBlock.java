package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple entry micro-stream block.
 *
 */
class OleBigBlock implements OleDataBlock {
    /**
     * Fixed-size buffer allocated once in the constructor; getData exposes the same array, so a
     * subclass can prefill it before read.
     */
    private final byte[] data;

    /**
     * Creates the <code>OleBigBlock</code> using the specified big block
     * size in bytes.
     *
     * @param size The big block size in bytes.
     */
    public OleBigBlock(final int size) {
        this.data = new byte[size];
    }

    /**
     * Returns the raw data for the <code>BigBlock</code>.
     *
     * @return the big block data.
     */
    protected byte[] getData() {
        return data;
    }

    /**
     * Reads the content of this <code>BigBlock</code> from an input stream.
     *
     * @param is the input stream to read from.
     * @throws IOException if unable to read <code>BigBlock</code> from stream.
     */
    @Override
    public void read(final InputStream is) throws IOException {
        read(is, 0);
    }

    /**
     * Reads the content of this <code>BigBlock</code> from an input stream at
     * an offset.
     *
     * @param is the input stream to read from.
     * @param position the position in the input stream to start reading at.
     * @throws IOException if unable to read <code>BigBlock</code> from stream.
     */
    public void read(final InputStream is, final int position) throws IOException {
        int read;
        // Starts at position so bytes already placed in the buffer are kept; loops because a
        // single read may return fewer bytes than asked.
        for (int offset = position; offset < this.data.length; offset += read) {
            read = is.read(this.data, offset, this.data.length - offset);
            // A read of zero bytes just repeats the loop; only a negative return ends it, so the
            // block is either filled completely or fails.
            if (read < 0) {
                throw new IOException("Unexpected EOF while reading BigBlock");
            }
        }

    }

    /**
     * Returns an input stream representing this entire
     * <code>OleBigBlock</code>.
     *
     * @return input stream of entire <code>BigBlock</code>.
     */
    public LittleEndianInputStream getInputStream() {
        return OleUtil.getInputStream(this.data);
    }

    /**
     * Returns an input stream representing a segment of
     * this <code>OleBigBlock</code>.
     *
     * @param position the starting point for the stream.
     * @param length the length of the stream.
     * @return input stream of defined segment.
     */
    @Override
    public LittleEndianInputStream getInputStream(final int position, final int length) {
        return OleUtil.getInputStream(this.data, position, length);
    }

    /**
     * Returns the size of the big block data.
     *
     * @return size of the big block in bytes.
     */
    @Override
    public int getSize() {
        return this.data.length;
    }
}
