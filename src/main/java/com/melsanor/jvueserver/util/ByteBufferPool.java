/*
 * Hands out fixed-size direct byte buffers from a free list filled at construction, and takes them
 * back for reuse. When the list is empty it returns a new heap buffer instead. The list is not
 * synchronized, so callers such as BufferPoolOutputStream lock on the pool object around each
 * getBuffer and returnBuffer call.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class ByteBufferPool
{
    private LinkedList freeBuffers=new LinkedList();
    private final int bufferSize;

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.cache");

    public ByteBufferPool(int num, int capacity)
    {
        // Allocate the buffers
        for (int i=0;i<num;i++)
        {
            freeBuffers.add(ByteBuffer.allocateDirect(capacity));
        }
        bufferSize = capacity;
    }
    
    private JVueLogger getLogger()
    {
        return logger;
    }

    public ByteBuffer getBuffer()
    {
        ByteBuffer retValue;
        if (freeBuffers.size()==0)
        {
            getLogger().error("No buffers left in pool, allocating temporary buffer of size " + bufferSize);
            // The fallback buffer is a heap buffer, not a direct one, so returnBuffer later drops
            // it and the pool never grows past its initial count.
            retValue=ByteBuffer.allocate(bufferSize);
        }
        else
        {
            retValue=(ByteBuffer)freeBuffers.removeFirst();
        }
        return retValue;
    }
    
    public void returnBuffer(ByteBuffer buffer)
    {
        // Only direct buffers are pooled, which filters out null and the heap fallbacks; the
        // contains scan keeps a buffer returned twice from being listed twice and handed to two
        // writers.
        if (buffer != null && buffer.isDirect())
        {
            if(!freeBuffers.contains(buffer))
            {
                buffer.clear();
                freeBuffers.add(buffer);
            }
        }
    }
}
