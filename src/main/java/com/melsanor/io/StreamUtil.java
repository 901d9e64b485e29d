/*
 * Copies bytes between streams, and reads or skips an exact number of bytes. copy moves single
 * bytes and never flushes. copyWithBuffer and copyLimited move chunks through a caller-supplied
 * buffer and flush the output when they finish. readFully and skipFully loop over partial reads or
 * skips, and throw EOFException once the stream yields nothing more.
 */
package com.melsanor.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
    public static final int BUFFER_SIZE = 65536;
    

    /** Copies the input to the output byte by byte, without flushing the output.
       Wrap the streams in java.io Buffered*Stream's for better performance.
       @return the number of bytes copied
	*/
    public static final int copy(InputStream input, OutputStream output)
        throws IOException
    {
        int b = -1;
        int bytesCopied = 0;
        loop: for (;;)
        {
            b = input.read();
            if (b < 0)
                break loop;
            output.write(b);
            bytesCopied++;
            if (b < 0)
                break loop;
        }
        return bytesCopied;
    }


    public static final int copyWithBuffer(InputStream input, OutputStream output, byte[] buf)
        throws IOException
    {
        int len = -1;
        int bytesCopied = 0;
        loop: for (;;)
        {
            // A read of zero bytes writes nothing and the loop tries again. Only a negative count,
            // meaning end of stream, ends it.
            len = input.read(buf);
                
            if (len > 0) {
                output.write(buf, 0, len);
                bytesCopied += len;
            }
            if (len < 0)
                break loop;
        }
        output.flush();
        return bytesCopied;
    }
    
    
    
    public static final int copyLimited(InputStream input,
                                        OutputStream output,
                                        int maxBytesToCopy,
                                        byte[] buf)
        throws IOException
    {
        int len = -1;
        int bytesCopied = 0;
        loop: for (;;)
        {
            // Each request is capped at the bytes still allowed. For example, with a 65536-byte
            // buffer and a 100000-byte limit, the first request is for 65536 bytes and the next
            // for 34464.
            len = input.read(buf, 0, Math.min(buf.length, maxBytesToCopy-bytesCopied));
            if (len > 0) {
                output.write(buf, 0, len);
                bytesCopied += len;
            }
            // With a limit of 0, the first request asks for zero bytes, and the loop exits right
            // after it.
            if (bytesCopied >= maxBytesToCopy || len < 0)
                break loop;
        }
        output.flush();
        return bytesCopied;
    }
    


    /**
     * See java.io.DataInputStream.readFully
     * Throws EOFException if the stream ends before len bytes were read.
     */
    
    public static final void readFully(InputStream input, byte data[], int offset, int len)
        throws IOException
    {
        int m;
        int n = 0;
        
        while (n < len) {
            // A read may return fewer bytes than asked for, so the offset and remaining count
            // advance only by what actually arrived.
            m = input.read(data, offset + n, len - n);
            if (m < 0) {
                throw new EOFException("Expecting to read " + len + " bytes, got " + n + " instead.");
            }
            n += m;
        }
    }
    
    /**
     * Skips exactly len bytes.
     * Throws EOFException if the stream cannot skip any further.
     */
    
    public static final void skipFully(InputStream input, int len)
        throws IOException
    {
        long m;
        int n = len;
        
        while (n > 0) {
            m = input.skip(n);
            // A skip of zero also throws, so a stream that skips nothing counts as ended even
            // before its real end.
            if (m <= 0) {
                throw new EOFException("Expecting to skip " + len + " bytes, got " + (len-n) + " instead.");
            }
            n -= m;
        }
    }
    

}
