package com.melsanor.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/** a basic OutputStream for writing base64 encoded data to a Writer. */


public class Base64WriterOutputStream extends OutputStream
{
    public static final int DEFAULT_BUFFER_SIZE = Base64Codec.DEFAULT_BUFFER_SIZE;
    public static final int NO_LINE_LENGTH = -1;
    
    private final Writer writer; // final output writer
    /**
     * This is false for both of the shorter constructors.
     */
    private final boolean closeWriter; // if true, close underlying writer if this stream is closed.
    private final int lineLength; // line length to write for text output.
    
    public final byte[] tail = new byte[3]; // hold the trailing bytes that don't form a complete triplet
    public final char[] outBuf; // internal encoded char output buffer
    /**
     * This is 3 only for a moment. encodeCompleteTriplet clears it before the next byte is stored.
     */
    public int tailLen = 0; // number of tail bytes (0-3).
    public int lineCount = 0; // number of chars written to the current line
    
    /** @param writer where to write out the base64 char stream.  When close()d,
     * this stream leaves the underlying writer open.
     */
    public Base64WriterOutputStream(Writer writer)
    {
        this(writer, NO_LINE_LENGTH, DEFAULT_BUFFER_SIZE, false);
    }
    
    /**
     * @param writer where to write out the base64 char stream.
     * @param lineLen how many base64 chars to output before a line break
     */
    public Base64WriterOutputStream(Writer writer, int lineLen)
    {
        this(writer, lineLen, DEFAULT_BUFFER_SIZE, false);
    }
    
    /** @param writer -- the underlying writer to write base64 data to
     * @param lineLen -- how many base64 chars to output before a line break
     * @param bufSize -- the char output buffer size
     * @param closeWriter -- if true, the underlying writer is closed when this stream is closed,
     * else it is left alone (open).
     */
    
    public Base64WriterOutputStream(Writer writer, int lineLen, int bufSize, boolean closeWriter)
    {
        this.writer = writer;
        this.lineLength = lineLen;
        this.outBuf = new char[bufSize];
        this.closeWriter = closeWriter;
        this.tailLen = 0;
    }

    private final void writeLineSeparator() throws IOException {
        writer.write(Base64Codec.LINE_SEPARATOR);
        lineCount=0;
    }
    
    private final void writeChars(final int lineLen, final char[] chars, final int inStart, final int inLen)
        throws IOException
    {
        // A line already longer than lineLen is ended first.
        if (lineCount > lineLen)
            writeLineSeparator();

        int inPos = 0;
        
        while (inPos < inLen) {
            // When space equals charsLeft, the line is filled and a separator is written right
            // away.
            int space = lineLen - lineCount;
            int charsLeft = inLen - inPos;
            if (space > charsLeft) { // write partial line
                writer.write(chars, inStart + inPos, charsLeft);
                inPos += charsLeft;
                lineCount += charsLeft;
            } else { // fill up the line and break it
                writer.write(chars, inStart + inPos, space);
                writeLineSeparator();
                inPos += space;
            }
        }
    }

    private final void writeEncoded(char[] encoded, final int inPos, final int count)
        throws IOException
    {
        int lineLen = this.lineLength;

        // With lineLen 0 or below there are no line breaks, but lineCount keeps growing.
        if (lineLen > 0)
            writeChars(lineLen, encoded, inPos, count);
        else {
            writer.write(encoded, inPos, count);
            this.lineCount += count;
        }
    }

    /** If we've gathered up a complete 3-byte triplet, encode it and write it out */
    private final void encodeCompleteTriplet()
        throws IOException
    {
        if (this.tailLen >= 3) {
            Base64Codec.encode3to4Chars(this.tail, this.outBuf, 0, 0);
            writeEncoded(this.outBuf, 0, 4);
            this.tailLen = 0;
        }
    }

    public void write(int ch)
        throws IOException {
        // This runs before storing, so the tail never overflows its 3 slots.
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
            // This has to finish before whole triplets, so the bytes keep their order. The tail
            // may empty partway through.
            write(in_[inStart + inPos]);
            inPos++;
        }
        
        int outPos = 0;
        
        final byte[] in = in_;
        final char[] buf = this.outBuf;
        
        // encode whole triplets, writing out the buffer whenever it is full.
        while (inPos + 3 <= inLen) {
            // When the buffer is full it is written out and reused. This needs a buffer of at
            // least 4 chars.
            if (outPos + 4 > buf.length) {
                writeEncoded(buf, 0, outPos);
                outPos = 0;
            }
            Base64Codec.encode3to4Chars(in, buf, inStart + inPos, outPos);
            inPos += 3;
            outPos += 4;
        }

        if (outPos > 0)
            writeEncoded(buf, 0, outPos);
            
        // save the trailing bytes so that on next call to write, they'll be prepended
        int inOffsetEnd = inLen - inPos;
        if (inOffsetEnd > 0) {
            // The 1 or 2 leftover bytes are kept until the next write or finishEncoding.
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
            // A tail of 1 or 2 bytes stays pending, so later writes can still join it.
            writer.flush();
        }
    }
    
    /** encodes any remaining tail bytes (without padding) and flushes the writer */
    public void finishEncoding()
        throws IOException
    {
        if (this.tailLen > 0) {
            // fill empty bytes in final triplet with 0
            int len = this.tailLen;
            // Zero fill means the last char only carries the real bits.
            for (int i = len; i < 3; i++) {
                tail[i] = 0;
            }
            
            Base64Codec.encode3to4Chars(this.tail, this.outBuf, 0, 0);

            // 1 byte -> 2 chars, 2 bytes -> 3 chars, 3 bytes -> 4 chars
            int outLen = (len * 4 + 2) / 3;
            writeEncoded(outBuf, 0, outLen);
            this.tailLen = 0;
        }
        writer.flush();
    }
    
    
    /** close(), finishes the encoding and optionally closes this stream's underlying
     * output writer too.
     */
    public void close()
        throws IOException
    {
        // A failed finish still lets the writer be closed when asked.
        try {
            finishEncoding();
        } finally {
            if (this.closeWriter)
                this.writer.close();
        }
    }

    

}
