package com.melsanor.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** a basic FilterOutputStream for writing base64 encoded data to an output stream. */


public class Base64OutputStream extends FilterOutputStream
{
    public static final int DEFAULT_BUFFER_SIZE = 512;
    public static final int NO_LINE_LENGTH = -1;
    
    private final int lineLength; // line length to write for text output.
    
    public final byte[] tail = new byte[3]; // hold the trailing bytes that don't form a complete triplet
    public final byte[] outBuf; // internal encoded output buffer
    public int tailLen = 0; // number of tail bytes (0-3).
    /**
     * This counts bytes written on the current line, used for line breaking.
     */
    public int lineCount = 0; // number of chars written to the current line
    
    /** @param out where to write out the base64 char stream.  When close()d,
     * this stream will close the underlying stream.
     */
    public Base64OutputStream(OutputStream out)
    {
        this(out, NO_LINE_LENGTH, DEFAULT_BUFFER_SIZE);
    }
    
    /**
     * @param out where to write out the base64 char stream.
     * @param lineLen how many base64 chars to output before a line break
     */
    public Base64OutputStream(OutputStream out, int lineLen)
    {
        this(out, lineLen, DEFAULT_BUFFER_SIZE);
    }
    
    /** @param out -- the underlying OutputStream to write base64 encoded data to
     * @param lineLen -- how many base64 chars to output before a line break
     * @param bufSize -- the output buffer size
     */
    
    public Base64OutputStream(OutputStream out, int lineLen, int bufSize)
    {
        super(out);
        this.lineLength = lineLen;
        this.outBuf = new byte[bufSize];
        this.tailLen = 0;
    }

    private final void writeLineSeparator() throws IOException {
        out.write(Base64Codec.LINE_SEPARATOR_BYTES);
        lineCount=0;
    }
    
    private final void writeBytes(final int lineLen, final byte[] bytes, final int inStart, final int inLen)
        throws IOException
    {
        // A line already longer than lineLen is ended first.
        if (lineCount > lineLen)
            writeLineSeparator();

        int inPos = 0;
        
        while (inPos < inLen) {
            // When space equals charsLeft, a separator follows right away.
            int space = lineLen - lineCount;
            int charsLeft = inLen - inPos;
            if (space > charsLeft) { // write partial line
                out.write(bytes, inStart + inPos, charsLeft);
                inPos += charsLeft;
                lineCount += charsLeft;
            } else { // fill up the line and break it
                out.write(bytes, inStart + inPos, space);
                writeLineSeparator();
                inPos += space;
            }
        }
    }

    private final void writeEncoded(byte[] encoded, final int inPos, final int count)
        throws IOException
    {
        int lineLen = this.lineLength;

        // Only a positive lineLength turns on line breaks.
        if (lineLen > 0)
            writeBytes(lineLen, encoded, inPos, count);
        else {
            out.write(encoded, inPos, count);
            this.lineCount += count;
        }
    }

    /** If we've gathered up a complete 3-byte triplet, encode it and write it out */
    private final void encodeCompleteTriplet()
        throws IOException
    {
        if (this.tailLen >= 3) {
            Base64Codec.encode3to4(this.tail, this.outBuf, 0, 0);
            writeEncoded(this.outBuf, 0, 4);
            this.tailLen = 0;
        }
    }

    public void write(int ch)
        throws IOException {
        // Clearing a full tail before storing keeps the index within 0..2.
        encodeCompleteTriplet(); // flush out any complete triplet from last write.
        tail[this.tailLen] = (byte) ch;
        this.tailLen++;
        encodeCompleteTriplet(); // and maybe write out what we got
    }

    public void write(byte[] in_)
        throws IOException
    {
        write(in_, 0, in_.length);
    }


    public void write(final byte[] in_, int inStart, final int inLen)
        throws IOException
    {
        if (inLen <= 0)
            return;

        int inPos = 0;
        
        // complete any pending tail first.
        while (this.tailLen > 0 && inPos < inLen) {
            // Each byte goes through write(int), which flushes the tail once it fills up.
            write(in_[inStart + inPos]);
            inPos++;
        }
        
        int outPos = 0;
        
        final byte[] in = in_;
        final byte[] buf = this.outBuf;
        
        // encode whole triplets, writing out the buffer whenever it is full.
        while (inPos + 3 <= inLen) {
            // The buffer is flushed when full. bufSize must be at least 4.
            if (outPos + 4 > buf.length) {
                writeEncoded(buf, 0, outPos);
                outPos = 0;
            }
            Base64Codec.encode3to4(in, buf, inStart + inPos, outPos);
            inPos += 3;
            outPos += 4;
        }

        if (outPos > 0)
            writeEncoded(buf, 0, outPos);
            
        // save the trailing bytes so that on next call to write, they'll be prepended
        int inOffsetEnd = inLen - inPos;
        if (inOffsetEnd > 0) {
            // The leftover 1 or 2 bytes are carried into the next call.
            System.arraycopy(in, inStart + inPos, tail, 0, inOffsetEnd);
            this.tailLen = inOffsetEnd;
        }

    }
    
    public void flush()
        throws IOException
    {
        // an incomplete tail is not encoded here, since that would end the base64 data.
        if (this.tailLen >= 3) {
            finishEncoding();
        } else {
            // A partial tail stays pending. Encoding it now would end the data.
            out.flush();
        }
    }
    
    /** encodes any remaining tail bytes (without padding) and flushes the stream */
    public void finishEncoding()
        throws IOException
    {
        if (this.tailLen > 0) {
            // fill empty bytes in final triplet with 0
            int len = this.tailLen;
            // Filling with zero keeps garbage bits out of the final char.
            for (int i = len; i < 3; i++) {
                tail[i] = 0;
            }
            
            Base64Codec.encode3to4(this.tail, this.outBuf, 0, 0);

            // 1 byte -> 2 chars, 2 bytes -> 3 chars, 3 bytes -> 4 chars
            int outLen = (len * 4 + 2) / 3;
            writeEncoded(outBuf, 0, outLen);
            this.tailLen = 0;
        }
        out.flush();
    }
    
    
    /** close(), finishes the encoding and closes the underlying stream too.
     */
    public void close()
        throws IOException
    {
        // The underlying stream is closed even if finishing fails.
        try {
            finishEncoding();
        } finally {
            out.close();
        }
    }

    

}
