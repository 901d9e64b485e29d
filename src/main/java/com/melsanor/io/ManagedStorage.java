package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DataInput} and {@link DataOutput} implementation that provides
 * support for storing data in fixed sized blocks. The blocks are managed
 * by a {@link BlockCache} object which may release blocks from memory and
 * load them back when they are needed again.
 *
 */
public class ManagedStorage implements DataInput, DataOutput
{
    /**
     * The default block size, 1K.
     */
    public static final int DEFAULT_BLOCK_SIZE = 1024;

    // Constants for sizeof(...) values
    private static final int BYTE_SIZE = 1;
    private static final int SHORT_SIZE = 2;
    private static final int FLOAT_SIZE = 4;
    private static final int DOUBLE_SIZE = 8;
    private static final int INT_SIZE = SHORT_SIZE << 1;
    private static final int LONG_SIZE = FLOAT_SIZE << 1;

    private static final int INITIAL_BLOCK_COUNT = 5;

    // Block cache to use for storage management
    private BlockCache cache = null;
    private String name;

    // Size of each allocated memory block in bytes
    private int blockSize = DEFAULT_BLOCK_SIZE;

    // Byte order used for memory representation
    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    // Array of our MemoryBlocks.  The blockCount is based on current size.
    // We use the vector to support managing dynamically growing buffer
    private List blocks = new ArrayList(INITIAL_BLOCK_COUNT);

    // Current position in the current block.  Note that the current
    // position is computed as: (blockIndex * blockSize) + blockOffset
    private int blockIndex = 0;
    // This is the *current* buffer in use.
    private ByteBuffer currentBuffer = null;

    // Offset within the current block of the current position
    private int blockOffset = 0;

    // Transfer buffer for doing single byte reads
    private byte[] scratch = new byte[LONG_SIZE];
    // General purpose transfer buffer for doing I/O to streams
    private byte[] transferBuffer = null;

    /**
     * Create a new {@link ManagedStorage} instance with the given cache, name
     * and block size.
     */
    public ManagedStorage(BlockCache cache, String name, int blockSize)
    {
        // set cache
        this.cache = cache;

        this.name = name;

        // Block size of the allocated VM blocks
        this.blockSize = blockSize;
    }

    /**
     * Read data from an input stream and load it into the storage.
     * This call reads <code>count</code> bytes from the input stream
     * and places them into the managed storage instance sequentially
     * starting at the storage position <code>offset</code>, which
     * becomes the current position.
     *
     * @param  in     input stream to read data from
     * @param  count  number of bytes to read
     * @param  offset position in the storage to start placing the data at
     *
     * @throws IOException upon error
     */
    public void readFromStream(InputStream in, int count, int offset)
        throws IOException
    {
        // Figure out the block index to start reading into
        int blockIndex = offset / blockSize;

        // If our block count does not yet contain enough blocks to handle
        // this read add more blocks to the vector
        int blockCount = blocks.size();
        // Slots up to the target block are filled with new blocks, so no slot in the gap is left
        // empty.
        if (blockIndex >= blockCount)
        {
            // Reserve the slots we need, even though we might not use them immediately
            for (int i = 0; i < (blockIndex - blockCount + 1); i++)
            {
                // Block gets created now so every slot holds a block
                addBlock();
            }
        }

        // Set the current block index position
        this.blockIndex = blockIndex;
        // Set block offset
        this.blockOffset = offset - this.blockIndex * blockSize;

        // Start reading into buffers at the proper offset until we have filled
        // all data
        while (count > 0)
        {
            // If our current block is null we need to create new block
            // and set it at this position in the vector
            if (blocks.get(this.blockIndex) == null)
            {
                // Creating a block registers it with the cache, which may first make room by
                // releasing other blocks.
                MemoryBlock newBlock = new MemoryBlock(this.blockIndex, blockSize, byteOrder);
                blocks.set(this.blockIndex, newBlock);
            }

            // Invalidate the current buffer so the buffer of the block
            // at the current index is fetched afresh
            currentBuffer = null;
            // Passing true loads a released buffer back through the cache and clears the block's
            // dirty flag, because the bytes about to be written make any saved copy out of date.
            ByteBuffer byteBuf = prepareBuffer(true);

            // See if we read a full block or not
            int bytesToRead = blockSize - blockOffset;
            // Only the part of the count that fits in this block is read. For example, with
            // blockSize 1024, offset 1000 and count 100, 24 bytes go here and 76 go into the next
            // block.
            if (bytesToRead > count)
                bytesToRead = count;

            if (byteBuf.hasArray())
            {
                // This block's buffer has an underlying array!  Slurp data from the input
                // stream and put directly into the buffer starting at current offset.
                fillFromStream(in, byteBuf.array(), blockOffset, bytesToRead);
                blockOffset += bytesToRead;
            }
            else
            {
                // Slurp from the stream to get all the data
                byte[] data = getTransferBuffer();
                // Read from the stream, putting into our transfer buffer
                // starting at position 0
                fillFromStream(in, data, 0, bytesToRead);

                // Put to the buffer from the transfer buffer at the block offset
                byteBuf.put(data, blockOffset, bytesToRead);
            }

            count -= bytesToRead;

            // We just completed this block and we need to move on to the
            // next one (if there is any data remaining)
            if (count > 0)
            {
                // Move to the next block in our map
                this.blockIndex++;
                this.blockOffset = 0;
                // A slot is appended only when the next index lies past the list. An existing
                // slot, null or not, is reused.
                if (this.blockIndex >= blocks.size())
                    blocks.add(null);
            }
        }
    }

    // helper function to read data continuously from an input stream
    private void fillFromStream(InputStream in, byte[] buf, int offset, int length)
        throws IOException
    {
        // If we have a valid stream, read from it
        if (in != null)
        {
            int bytesRead = 0;

            while (bytesRead < length)
            {
                int bytesAvailable = length - bytesRead;
                int n = in.read(buf, offset + bytesRead, bytesAvailable);
                if (n < 0)
                {
                    // Stops once the stream reaches its end. A short
                    // result then fails the length check below.
                    break;
                }
                bytesRead += n;
            }

            // Make sure we gave up because we read all the
            // data and not for some other reason
            if (bytesRead != length)
            {
                // Someone expected us to read more data but
                // somehow we couldn't do it, so they need
                // to be told!
                throw new IOException("ManagedStorage failed to read data from InputStream, " +
                                      "required " + length + " bytes, only " + bytesRead + " bytes available!");
            }
        }
    }

    // Use the "transfer" buffer for doing I/O that requires a general memory
    // area.  Create it lazily when actually first asked for.
    private byte[] getTransferBuffer()
    {
        if (transferBuffer == null)
            transferBuffer = new byte[blockSize];

        return transferBuffer;
    }

    /**
     * Get the {@link BlockCache} for the specified block.
     *
     * @return the {@link BlockCache} instance
     */
    private BlockCache getCache()
    {
        return cache;
    }

    private String getName()
    {
        return name;
    }

    /**
     * Get the byte order {@link ByteOrder} of the data represented by this managed storage.
     *
     * @return the byte order
     */
    public final ByteOrder getByteOrder()
    {
        return byteOrder;
    }

    /**
     * Set the {@link ByteOrder} of the data represented by this managed storage.
     *
     * @param bo the byte order to set
     */
    public void setByteOrder(ByteOrder bo)
    {
        byteOrder = bo;
    }

    private boolean isLittleEndian()
    {
        return byteOrder == ByteOrder.LITTLE_ENDIAN;
    }
    
    /**
     * Accepts positions from 0 up to and including capacity(), so seeking to the end is allowed.
     * Anything outside that range throws BufferOverflowException.
     */
    private int blockIndexFor(int position)
    {
        if (position >= 0 && position <= capacity())
            return (position/blockSize);
        else
            throw new BufferOverflowException();
    }

    public final int capacity()
    {
        return (blocks.size() * blockSize);
    }

    /**
     * Get the current position of this managed storage object.
     *
     * All read and write operations start at this position and increment
     * it as they succeed to the proper position. Moving through the storage object
     * may be done in a random or sequential fashion.
     *
     * @return the current position of this managed storage object
     */
    public final int position()
    {
        // For example, with blockSize 1024, blockIndex 2 and blockOffset 10, the position is 2058.
        return ((blockSize * blockIndex) + blockOffset);
    }

    /**
     * Move the current position within the storage to a different place
     * in the managed block space.
     *
     * @param newPosition the new position to set in the storage
     * @return this instance of the managed storage
     */
    public final ManagedStorage seek(int newPosition)
    {
        int newBlock = blockIndexFor(newPosition);
        // A position equal to capacity() is the end of the last block
        if (newBlock > 0 && newBlock == blocks.size())
            newBlock--;

        // Compute the offset within the new block
        blockOffset = newPosition - (blockSize * newBlock);

        // Set the block index - if we hit a new block load its buffer
        // from the cache
        if (blockIndex != newBlock)
        {
            // New block - switch to it and make its buffer
            // the current one
            blockIndex = newBlock;

            // Load it w/o dirty marking it
            currentBuffer = loadBlockBuffer(newBlock, true);
        }

        return this;
    }

    public final int totalLimit()
    {
        int limitTotal = 0;

        int count = blocks.size();
        // Uses peekBuffer, so released blocks are not reloaded. A released block counts as a full
        // block, as its reloaded buffer would have its limit at the block size.
        for (int i = 0; i < count; i++)
        {
            // Peek the block buffer without reloading it
            ByteBuffer buf = getBlockBuffer(i);
            // Add the limit for the block
            limitTotal += (buf != null) ? buf.limit() : blockSize;
        }

        return limitTotal;
    }

    public final ManagedStorage rewind()
    {
        // reset block index
        blockIndex = 0;
        // Invalidate current buffer
        currentBuffer = null;
        // Block offset
        blockOffset = 0;

        // Clear all the block buffers since we are at the head
        // of all blocks
        List blks = this.blocks;
        // Every slot must hold a block, since each entry is cast and used without a null check.
        for (int i = 0, mx = blks.size(); i < mx; i++)
        {
            MemoryBlock memBlock = (MemoryBlock)blks.get(i);
            // Clear the block's dirty flag to start new
            memBlock.clearDirty();

            // Rewind this block's buffer if we have one
            ByteBuffer bb = memBlock.peekBuffer();
            if(null != bb){
            	// clear() only resets position and limit. The data bytes stay as they are.
            	bb.clear();
            }
        }

        return this;
    }

    public final void seekClean(int newOffset)
    {
        // First do the seek
        seek(newOffset);
        // Get the new block to clear its flag so we don't dirty the block unnecessarily
        MemoryBlock mb = (MemoryBlock)blocks.get(this.blockIndex);
        mb.clearDirty();
    }

    private void syncPosition(ByteBuffer buf)
    {
        // Sync our physical position to the block buffer position
        blockOffset = buf.position();
    }

    private MemoryBlock addBlock()
    {
        int newBlockIndex = blocks.size();
        MemoryBlock newBlock = new MemoryBlock(newBlockIndex, blockSize, byteOrder);
        blocks.add(newBlock);
        return newBlock;
    }

    /**
     * Returns the buffer for the current block with its position set to blockOffset. When the
     * offset has reached the end of a block, it first moves to the start of the next block and
     * appends a new block if none exists yet. Reads therefore grow the storage too.
     */
    private ByteBuffer prepareBuffer(boolean forWrite)
    {
        ByteBuffer buffer = null;

        // Check our current position vs. block capacity.
        // If we are at the end of the block we need to move to
        // the next block in the vector.
        if (blockOffset >= blockSize)
        {
            blockIndex++;
            blockOffset = 0;
            // If we have passed the number of allocated blocks, we must
            // need to extend the block count for this storage object.
            // Otherwise, move along to the next existing block
            if (blockIndex >= blocks.size())
            {
                // Must grow
                MemoryBlock newBlock = addBlock();
                // Get our current buffer
                buffer = newBlock.peekBuffer();
            }
            else
            {
                // This always passes true, even for reads, so a released buffer is loaded back
                // rather than coming back null.
                buffer = loadBlockBuffer(blockIndex, true);
            }

            // Set the current buffer to this one when exiting
            currentBuffer = buffer;
            // Reset buffer position
            buffer.position(blockOffset);
        }
        else
        {
            // If our current buffer is null or invalid...
            if (currentBuffer == null)
            {
                // Get the buffer for this block
                currentBuffer = loadBlockBuffer(blockIndex, true);
            }

            // Now set the buffer position
            buffer = currentBuffer;
            // The position is reset on every call because another access, such as dump or a seek,
            // may have left the shared buffer positioned elsewhere.
            buffer.position(blockOffset);
        }

        // Clear the dirty flag on the block - the buffer should be
        // expected to be modified by the caller after this call
        if (forWrite)
        {
            // Writing makes the block differ from any copy the cache saved, so the saved state is
            // marked out of date. This also happens on the readFromStream path.
            MemoryBlock block = (MemoryBlock)blocks.get(blockIndex);
            block.clearDirty();
        }

        return buffer;
    }

    private void releaseBuffer(ByteBuffer bb)
    {
        // Called from MemoryBlock.release so that the storage never keeps a reference to a buffer
        // the cache has dropped. The next access then reloads it.
        if (currentBuffer == bb)
            currentBuffer = null;
    }

    private ByteBuffer getBlockBuffer(int blockIndex)
    {
        MemoryBlock block = (MemoryBlock)blocks.get(blockIndex);
        return block.peekBuffer();
    }

    private ByteBuffer loadBlockBuffer(int blockIndex, boolean forWrite)
    {
        MemoryBlock block = (MemoryBlock)blocks.get(blockIndex);
        return block.loadBuffer(forWrite);
    }

    public final void readFully(byte[] b) throws IOException
    {
        this.readFully(b, 0, b.length);
    }

    /**
     * A request larger than what is left in the block is split. The remainder is read by
     * recursion, which moves into the following blocks through prepareBuffer. For example, with
     * blockSize 1024, offset 1020 and len 10, 4 bytes come from this block and 6 from the next.
     */
    public final void readFully(byte[] b, int off, int len) throws IOException
    {
        // Must get read buffer
        ByteBuffer dataBuf = prepareBuffer(false);

        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;
        // Go ahead and read into the data buffer if available
        if (availableSize >= len)
        {
            dataBuf.get(b, off, len);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // Read what we can into the buffer first
            dataBuf.get(b, off, availableSize);
            // Sync our position
            syncPosition(dataBuf);
            // Now read the rest of the data into the rest of the buffer
            readFully(b, off + availableSize, len - availableSize);
        }
    }

    /**
     * Skipping runs past the end of the storage by appending blocks rather than stopping early, so
     * the result always equals n.
     */
    public final int skipBytes(int n) throws IOException
    {
        int skipCount = 0;

        // Must get read buffer
        ByteBuffer dataBuf = prepareBuffer(false);

        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;
        // Go ahead and read into the data buffer if available
        if (availableSize >= n)
        {
            // Set buffer position to block offset + skip count
            dataBuf.position(blockOffset + n);
            // Sync our position
            syncPosition(dataBuf);

            // Set skip count
            skipCount = n;
        }
        else
        {
            // Read what we can into the buffer first
            dataBuf.position(blockSize);
            // Sync our position
            syncPosition(dataBuf);
            // Now read the rest of the data into the rest of the buffer
            skipCount = availableSize + skipBytes(n - availableSize);
        }

        return skipCount;
    }

    public final boolean readBoolean() throws IOException
    {
        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);

        byte data = dataBuf.get();
        // Sync up position
        syncPosition(dataBuf);

        return data != 0;
    }

    public final byte readByte() throws IOException
    {
        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);

        byte data = dataBuf.get();
        // Sync up position
        syncPosition(dataBuf);

        return data;
    }

    public final int readUnsignedByte() throws IOException
    {
        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);

        byte data = dataBuf.get();
        // Sync up position
        syncPosition(dataBuf);

        // Masking lifts the signed byte into 0..255, so a byte of -1 gives 255.
        return 0xFF & data;
    }

    public final short readShort() throws IOException
    {
        short data = 0;

        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and read into the data buffer if available
        if (availableSize >= SHORT_SIZE)
        {
            data = dataBuf.getShort();
            // Sync up position
            syncPosition(dataBuf);
        }
        else
        {
            // Read what we can into the data item buffer first
            readFully(scratch, 0, SHORT_SIZE);
            // Now take what we read and fill the integer
            // Note, this picks up the value according to byte order
            if (isLittleEndian())
            {
                // For example, the little-endian bytes 0x34 then 0x12 give 0x1234. Only the high
                // byte keeps its sign; the low byte is masked.
                data = (short)((scratch[1] << 8) | (scratch[0] & 0xff));
            }
            else
            {
                // For example, the big-endian bytes 0x12 then 0x34 give 0x1234.
                data = (short)((scratch[0] << 8) | (scratch[1] & 0xff));
            }
        }

        return data;
    }

    public final int readUnsignedShort() throws IOException
    {
        // Masking drops sign extension, so a short of -1 gives 65535.
        return (0xffff & readShort());
    }

    public final char readChar() throws IOException
    {
        return (char)readShort();
    }

    public final int readInt() throws IOException
    {
        int data = 0;

        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and read into the data buffer if available
        if (availableSize >= INT_SIZE)
        {
            data = dataBuf.getInt();
            // Sync our position up with the buffer data
            syncPosition(dataBuf);
        }
        else
        {
            // Read what we can into the data item buffer first
            readFully(scratch, 0, INT_SIZE);
            // Now take what we read and fill the integer
            // Note, this picks up the value according to byte order
            if (isLittleEndian())
            {
                // Only the top byte is not masked, because its sign bits are shifted out past bit
                // 31 anyway.
                data = (scratch[3] << 24) |
                              (scratch[2] & 0xff) << 16 |
                              (scratch[1] & 0xff) << 8 |
                              (scratch[0] & 0xff);
            }
            else
            {
                data = (scratch[0] << 24) |
                              (scratch[1] & 0xff) << 16 |
                              (scratch[2] & 0xff) << 8 |
                              (scratch[3] & 0xff);
            }
        }

        return data;
    }

    public final long readLong() throws IOException
    {
        long data = 0;

        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and read into the data buffer if available
        if (availableSize >= LONG_SIZE)
        {
            data = dataBuf.getLong();
            // Sync our position up with the buffer data
            syncPosition(dataBuf);
        }
        else
        {
            // Read what we can into the data item buffer first
            readFully(scratch, 0, LONG_SIZE);
            // Now take what we read and fill the integer.
            // Note, this picks up the value according to byte order
            if (isLittleEndian())
            {
                int startPos = 7;
                // Walks from the most significant byte, which is stored last in little-endian
                // order, down to the first byte.
                for (; startPos >= 0; startPos--)
                {
                    data = (data << 8) | (scratch[startPos] & 0xff);
                }
            }
            else
            {
                for (int startPos = 0; startPos < LONG_SIZE; startPos++)
                {
                    data = (data << 8) | (scratch[startPos] & 0xff);
                }
            }
        }

        return data;
    }

    public final float readFloat() throws IOException
    {
        float data = 0;

        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and read into the data buffer if available
        if (availableSize >= FLOAT_SIZE)
        {
            data = dataBuf.getFloat();
            // Sync our position up with the buffer data
            syncPosition(dataBuf);
        }
        else
        {
            // Read what we can into the data item buffer first
            int bits = readInt();
            data = Float.intBitsToFloat(bits);
        }

        return data;
    }

    public final double readDouble() throws IOException
    {
        double data = 0;

        // Get buffer for reading
        ByteBuffer dataBuf = prepareBuffer(false);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and read into the data buffer if available
        if (availableSize >= DOUBLE_SIZE)
        {
            data = dataBuf.getDouble();
            // Sync our position up with the buffer data
            syncPosition(dataBuf);
        }
        else
        {
            // Jump through hoops to determine the long bits which
            // make up the data and then construct the double
            long bits = readLong();
            data = Double.longBitsToDouble(bits);
        }

        return data;
    }

    public final String readLine() throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    public final String readUTF() throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    public final void write(int b) throws IOException
    {
        // Must get write buffer
        ByteBuffer buf = prepareBuffer(true);
        buf.put((byte)(b & 0xFF));
        // Sync up position
        syncPosition(buf);
    }

    public final void write(byte[] b) throws IOException
    {
        this.write(b, 0, b.length);
    }

    /**
     * Writes past the last block append new blocks through prepareBuffer, so the storage grows to
     * fit.
     */
    public final void write(byte[] b, int off, int len) throws IOException
    {
        // Must get write buffer
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Go ahead and write into the data buffer if available
        if (availableSize >= len)
        {
            dataBuf.put(b, off, len);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // Write what we can into the buffer first
            dataBuf.put(b, off, availableSize);
            // Sync our position
            syncPosition(dataBuf);
            // Now write the rest of the data into the rest of the buffer
            write(b, off + availableSize, len - availableSize);
        }
    }

    public final void writeBoolean(boolean v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);

        byte data = (byte)(v ? 1 : 0);
        dataBuf.put(data);
        // Sync up position
        syncPosition(dataBuf);
    }

    public final void writeByte(int v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);

        byte data = (byte)(v & 0xFF);
        dataBuf.put(data);
        // Sync up position
        syncPosition(dataBuf);
    }

    public final void writeShort(int v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Now we can either put it into the buffer or do it piece by piece
        if (availableSize >= SHORT_SIZE)
        {
            // Just write it out directly
            short data = (short)(v & 0xFFFF);
            dataBuf.putShort(data);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // We must write it piece by piece
            // so now write it out according to the
            // byte order
            if (isLittleEndian())
            {
                scratch[1] = (byte) ((v >>> 8) & 0xff);
                scratch[0] = (byte) (v & 0xff);
            }
            else
            {
                scratch[0] = (byte) ((v >>> 8) & 0xff);
                scratch[1] = (byte) (v & 0xff);
            }

            write(scratch, 0, SHORT_SIZE);
        }
    }

    public final void writeChar(int v) throws IOException
    {
        // Just write it as a short
        writeShort(v);
    }

    public final void writeInt(int v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Now we can either put it into the buffer or do it piece by piece
        if (availableSize >= INT_SIZE)
        {
            // Just write it out directly
            dataBuf.putInt(v);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // We must write it piece by piece
            // so now write it out according to the
            // byte order
            if (isLittleEndian())
            {
                scratch[3] = (byte) ((v >>> 24) & 0xff);
                scratch[2] = (byte) ((v >>> 16) & 0xff);
                scratch[1] = (byte) ((v >>> 8) & 0xff);
                scratch[0] = (byte) (v & 0xff);
            }
            else
            {
                scratch[0] = (byte) ((v >>> 24) & 0xff);
                scratch[1] = (byte) ((v >>> 16) & 0xff);
                scratch[2] = (byte) ((v >>> 8) & 0xff);
                scratch[3] = (byte) (v & 0xff);
            }

            write(scratch, 0, INT_SIZE);
        }
    }

    public final void writeLong(long v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Now we can either put it into the buffer or do it piece by piece
        if (availableSize >= LONG_SIZE)
        {
            // Just write it out directly
            dataBuf.putLong(v);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // We must write it piece by piece
            // so now write it out according to the
            // byte order
            if (isLittleEndian())
            {
                scratch[7] = (byte) ((v >>> 56) & 0xff);
                scratch[6] = (byte) ((v >>> 48) & 0xff);
                scratch[5] = (byte) ((v >>> 40) & 0xff);
                scratch[4] = (byte) ((v >>> 32) & 0xff);
                scratch[3] = (byte) ((v >>> 24) & 0xff);
                scratch[2] = (byte) ((v >>> 16) & 0xff);
                scratch[1] = (byte) ((v >>> 8) & 0xff);
                scratch[0] = (byte) (v & 0xff);
            }
            else
            {
                scratch[0] = (byte) ((v >>> 56) & 0xff);
                scratch[1] = (byte) ((v >>> 48) & 0xff);
                scratch[2] = (byte) ((v >>> 40) & 0xff);
                scratch[3] = (byte) ((v >>> 32) & 0xff);
                scratch[4] = (byte) ((v >>> 24) & 0xff);
                scratch[5] = (byte) ((v >>> 16) & 0xff);
                scratch[6] = (byte) ((v >>> 8) & 0xff);
                scratch[7] = (byte) (v & 0xff);
            }

            write(scratch, 0, LONG_SIZE);
        }
    }

    public final void writeFloat(float v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Now we can either put it into the buffer or do it piece by piece
        if (availableSize >= FLOAT_SIZE)
        {
            // Just write it out directly
            dataBuf.putFloat(v);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // We must write it piece by piece
            // so now write it out according to the
            // byte order
            int bits = Float.floatToIntBits(v);
            writeInt(bits);
        }
    }

    public final void writeDouble(double v) throws IOException
    {
        // Get buffer for writing
        ByteBuffer dataBuf = prepareBuffer(true);
        // Get the number of bytes available in the current block for reading
        int availableSize = blockSize - blockOffset;

        // Now we can either put it into the buffer or do it piece by piece
        if (availableSize >= DOUBLE_SIZE)
        {
            // Just write it out directly
            dataBuf.putDouble(v);
            // Sync our position
            syncPosition(dataBuf);
        }
        else
        {
            // We must write it piece by piece
            // so now write it out according to the
            // byte order
            long longValue = Double.doubleToLongBits(v);
            writeLong(longValue);
        }
    }

    public final void writeBytes(String s) throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    public final void writeChars(String s) throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    public final void writeUTF(String str) throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    private String toHexString(byte b)
    {
        String value = Integer.toHexString((b & 0xff));
        // Pads to two digits, so 10 prints as 0x0a.
        if (value.length() == 1)
        {
            value = "0" + value;
        }

        return "0x" + value;
    }

    public void dump()
    {
        try
        {
            System.out.println();
            // Reads capacity() bytes starting at the current position and leaves the position
            // advanced by that amount.
            byte[] b = new byte[capacity()];
            readFully(b);

            int count = 0;
            while (count < b.length)
            {
                System.out.print(toHexString(b[count]) + " ");
                // Starts a new line after every 40 bytes.
                if ((count+1)%40 == 0)
                    System.out.println();

                count++;
            }

            System.out.println();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * {@link MemoryBlock} class for managing our blocks of memory.
     * A {@link MemoryBlock} is registered with the cache, which may release
     * its buffer and load it back when it is needed again.
     */
    class MemoryBlock implements Storable
    {
        private ByteBuffer buffer = null;

        private boolean dirty = false;
        // block index of my containing data
        private int index;
        // size of the block
        private int size;
        // Byte order for the data we represent
        private ByteOrder order;

        /**
         * Constructor for this memory block. Allocates the block's buffer
         * with the given size and byte order and registers the block with
         * the cache.
         */
        public MemoryBlock(int newIndex, int newSize, ByteOrder bo)
        {
            // Set the index for this block
            this.index = newIndex;

            // Set the size of this particular block
            this.size = newSize;

            // Set the byte order this block will be represented in
            this.order = bo;

            // Get the transient cache to use for storage management
            BlockCache storage = getCache();
            // Let the cache make room for the new block
            storage.reserve(newSize);
            // create our block buffer
            this.buffer = ByteBuffer.allocate(newSize);

            // Set the desired byte order on the buffer
            buffer.order(bo);

            // Synchronize on the cache since there could be concurrency
            // contention
            synchronized (storage.getLock())
            {
                // Push ourselves into the cache to manage buffer space
                storage.add(this);
            }
        }

        /**
         * Get the buffer for the memory block. If the buffer was released and
         * <code>forWrite</code> is set, the cache is asked to load it back.
         *
         * @return the data buffer for this {@link MemoryBlock}, which may be null
         */
        public final ByteBuffer loadBuffer(boolean forWrite)
        {
            // Get the cache for the MemoryBlock
            BlockCache storage = getCache();
            // Data buffer
            ByteBuffer dataBuf = buffer;

            // If we have to re-load the buffer, do it
            if (forWrite && (dataBuf == null))
            {
                // Synchronize so this is done atomically
                synchronized (storage.getLock())
                {
                    // Re-insert ourself into storage and get buffer
                    storage.load(this);
                    dataBuf = buffer;
                }
            }

            return dataBuf;
        }

        /**
         * Peek the underlying buffer for this {@link MemoryBlock} without
         * re-loading it from any underlying cache storage.
         *
         * @return the current buffer for this {@link MemoryBlock} which may be null
         */
        public final ByteBuffer peekBuffer()
        {
            return buffer;
        }

        /**
         * Get the dirty state of this {@link Storable}, which is set once its
         * data has been written out and cleared again when it is rewound or
         * prepared for writing.
         *
         * @return <code>true</code> if dirty else <code>false</code>
         */
        @Override
        public final boolean isDirty()
        {
            return dirty;
        }

        /**
         * Dump the {@link Storable} object to a {@link DataOutput}. This is method is
         * called by the caching mechanism to write the data out.
         *
         * @param out the {@link DataOutput} instance to write to
         *
         * @throws IOException upon error
         */
        @Override
        public final void save(DataOutput out) throws IOException
        {
            ByteBuffer buf = this.buffer;

            // If we have a valid buffer, write it out
            // Note: We do not do this if we are using a DirectByteBuffer
            if ((buf != null) && !buf.isDirect())
            {
                // Slurp the buffer contents and dump them out on
                // the DataOutput
                out.write(buf.array(), 0, getBlockSize());
                // Mark as dirty
                dirty = true;
            }
        }

        /**
         * Clear the dirty flag from this {@link MemoryBlock}.
         */
        public final void clearDirty()
        {
            dirty = false;
        }

        /**
         * Load and assign the state of the object from the {@link DataInput} if
         * the buffer is not currently loaded. A buffer of the block size is
         * allocated to hold the data read from the {@link DataInput}.
         *
         * @param in the {@link DataInput} instance to read from
         *
         * @throws IOException upon error
         */
        @Override
        public final void load(DataInput in) throws IOException
        {
            // A block that is still resident ignores the input, so data held in memory is never
            // overwritten by a saved copy.
            if (buffer == null)
            {
                ByteBuffer tempBlock = ByteBuffer.allocate(getBlockSize());
                // Set the desired byte order on the buffer
                tempBlock.order(this.order);
                // Read it all in directly
                in.readFully(tempBlock.array(), 0, getBlockSize());

                buffer = tempBlock;
            }
        }

        /**
         * Is the {@link ByteBuffer} contained within this {@link Storable} loaded
         * (memory resident) or not.
         *
         * @return <code>true</code> if it is memory resident else <code>false</code>
         */
        @Override
        public final boolean isLoaded()
        {
            return (buffer != null);
        }

        public final int getBlockSize()
        {
            return size;
        }

        @Override
        public long getSize()
        {
            return size;
        }

        @Override
        public long release()
        {
            long remove = 0L;
            ByteBuffer buf = this.buffer;

            // If we have a valid buffer, remove it
            // Note: If we are using a DirectByteBuffer, do not attempt to remove
            if ((buf != null) && !buf.isDirect())
            {
                // Ask ManagedStorage to release it and then remove it
                releaseBuffer(buf);
                this.buffer = null;

                // Size extracted
                remove = size;
            }

            return remove;
        }

        public String toString()
        {
            return ManagedStorage.this.getName() + ": " + this.index;
        }
    }
}
