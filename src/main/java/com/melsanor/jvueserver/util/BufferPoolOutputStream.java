package com.melsanor.jvueserver.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Collects written bytes in buffers taken from a shared pool; the last buffer in the list is
 * always the one being written to. Pool calls are synchronized on the pool itself, so every user
 * of the same pool must lock on it as well.
 */
public class BufferPoolOutputStream extends OutputStream
{
    final private static int      HEADER_SIZE = 4;

    /** The pool of byte buffers */
    private                ByteBufferPool          pool            = null;

    /** The buffers currently filled bytes */
    private                LinkedList              buffers         = new LinkedList();

    private                boolean                 hasHeader       = false;

    public BufferPoolOutputStream(ByteBufferPool pool)
    {
        this(pool, false);
    }

    /**
    * First 4 bytes of the data is for size, if hasHeader is true
    *
    * @param pool the byte buffer pool.
    * @param hasHeader whether to reserve a size header at the start of the data.
    */
    public BufferPoolOutputStream(ByteBufferPool pool, boolean hasHeader)
    {
        this.pool=pool;
        this.hasHeader = hasHeader;
        // The header is written before any data, so it always sits at the start of the first
        // buffer and is counted by getSize().
        if(hasHeader)
        {
            //Reserve 4 bytes for header
            ByteBuffer buffer = getActiveBuffer();
            buffer.putInt(0);
        }
    }

    /**
    * Write the single byte to the buffer pool.
    *
    * @param b the byte to write to the buffer pool.
    * @throws IOException if there is an error writing to the pool.
    */
    public void write(int b) throws IOException
    {
        // Rolls over to a fresh pool buffer when the active one is full, so the single put below
        // always has room.
        checkBuffers(1);
        ByteBuffer buffer=getActiveBuffer();
        buffer.put((byte)b);
    }

    /**
    * write the given byte array to the buffer pool.
    *
    * @param b the byte array to write to the buffer pool.
    * @throws IOException if there is an error writing to the pool.
    */
    public void write(byte b[]) throws IOException
    {
        write(b,0,b.length);
    }

    /**
    * Write the given byte array to the buffer pool.
    *
    * @param b the byte array to write to the buffer pool.
    * @param off the offset of the byte array to begin writing from.
    * @param len the length to write after the offset.
    * @throws IOException if there is an error writing to the pool.
    */
    public void write(byte b[],int off,int len) throws IOException
    {
        int bytesWritten=0;

        // while we still have bytes to write.
        while(bytesWritten<len)
        {
            // Each pass writes at most what fits in the active buffer; a full buffer triggers a
            // new one on the next pass. A len of zero writes nothing and takes no buffer.
            int bytesAvailable=checkBuffers(len-bytesWritten);
            ByteBuffer buffer=getActiveBuffer();
            buffer.put(b,bytesWritten+off,bytesAvailable);
            bytesWritten+=bytesAvailable;
        }
    }

    /**
     * Close the buffer pool stream.
     */
    public void close() throws IOException
    {
        // return the remaining buffers to the pool.
        while(buffers.size()!=0)
        {
            // Buffers the pool did not allocate as direct buffers are dropped by returnBuffer, so
            // temporary buffers are left to the garbage collector.
            ByteBuffer buffer=(ByteBuffer)buffers.removeFirst();
            synchronized(pool)
            {
                pool.returnBuffer(buffer);
            }
        }
    }

    /**
    * Checks we have enough space for this write. if the currently active buffer does not have enough space,
    * get a buffer from the buffer pool.
    *
    * @param numBytes the number of bytes that are attempted to be written to the buffer pool.
    * @return the number of bytes that can be written to the active buffer.
    */
    private int checkBuffers(int numBytes)
    {
        // Only an entirely full buffer is replaced, so a partly filled buffer is topped up before
        // a new one is taken.
        ByteBuffer activeBuffer=getActiveBuffer();

        // Check to see if the active buffer is full
        if (!activeBuffer.hasRemaining())
        {
            synchronized(pool)
            {
                setActiveBuffer(pool.getBuffer());
            }
            activeBuffer=getActiveBuffer();
        }
        return Math.min(numBytes,activeBuffer.remaining());
    }

    /**
    * Get the currently active buffer for this stream.
    *
    * @return a byte buffer currently being used for this stream.
    */
    public ByteBuffer getActiveBuffer()
    {
        // The first call on an empty list takes a buffer from the pool, so this never returns null
        // and may have the side effect of allocating.
        if(buffers.size()==0)
        {
            synchronized(pool)
            {
                setActiveBuffer(pool.getBuffer());
            }

        }
        // The last buffer in the list is the one that receives new writes.
        return (ByteBuffer)buffers.getLast();
    }

    /**
    * Sets the currently active buffer.
    *
    * @param buffer a byte buffer to use.
    */
    private void setActiveBuffer(ByteBuffer buffer)
    {
        buffers.add(buffer);
    }

    /**
    * get the array of buffers that contains the data written to this stream. This intended to be used at end of
    * writing to a stream when the data will be used by something else.
    *
    * @return the array of buffers previously used.
    */
    public ByteBuffer[] getFilledBuffers()
    {
        // The header holds the payload size without its own 4 bytes, e.g. 100 bytes written after
        // the header gives 104 - 4 = 100.
        if(hasHeader)
        {
            //Update the size in the header
            int totalSize = getSize() - HEADER_SIZE;

            //Set the new size
            ByteBuffer buffer=(ByteBuffer)buffers.getFirst();
            if(buffer != null)
            {
                int currentPosition = buffer.position();
                // Writes the size at offset 0 and then restores the write position, so getSize()
                // and flip() still see all the data.
                buffer.rewind();
                buffer.putInt(totalSize);
                buffer.position(currentPosition);
            }
        }

        // flip all the buffers as they will be used for reading
        ByteBuffer[] buffs=new ByteBuffer[buffers.size()];
        for (int a=0;a<buffers.size();a++)
        {
            buffs[a]=(ByteBuffer)buffers.get(a);
            // Flip sets each limit to the bytes written and the position to 0. Calling this twice,
            // or writing after it, would corrupt the buffers, so it belongs only at the end of
            // writing.
            buffs[a].flip();
        }
        return buffs;
    }

    /**
     * Returns total number of bytes in this output stream
     * @return int number of bytes in this output stream
     */
    public int getSize()
    {
        int size = 0;
        // Adds up each buffer's write position, so it is only correct before getFilledBuffers()
        // flips them.
        for (int a=0;a<buffers.size();a++)
        {
            size = size + ((ByteBuffer)buffers.get(a)).position();
        }
        return size;
    }
}
