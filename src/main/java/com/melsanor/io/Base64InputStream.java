package com.melsanor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** a basic InputStream for reading in from a base64 encoded InputStream */


public class Base64InputStream extends FilterInputStream
{
    public static final int DEFAULT_BUFFER_SIZE = Base64Codec.DEFAULT_BUFFER_SIZE;
    private final byte[] byteBuffer; // intermediate buffer, typically size 512.
    
    private int bytePos = 0; // next unread byte
    /**
     * This is -1 once the underlying stream reports end. fillByteBuffer then never reads again.
     */
    private int byteLimit = 0; // end of valid bytes, < 0 at end of stream
    
    private int bits = 0; // bits waiting to be converted to 3 bytes
    private int bitCount = 0; // count of 6 bit digits in bits
    
    /**
     * Only indices 0..2 are used. outPos 3 means nothing is pending.
     */
    private byte[] outBuf = new byte[6]; // byte output buffer
    private int outPos = 3; // next unread byte
    
    /** base64 input stream to read a base64 encoded InputStream and deliver
     * decoded bytes of it. */
    public Base64InputStream(InputStream in)
    {
        this(in, DEFAULT_BUFFER_SIZE);
    }
    
    /** @param in -- the underlying stream to wrap
     * @param bufSize -- the byte buffer size to use
     */
    public Base64InputStream(InputStream in, int bufSize)
    {
        super(in);
        this.byteBuffer = new byte[bufSize];
        this.bits = 0;
        this.bitCount = 0;
        
        // start with both the output buffer and the input buffer empty
        this.outPos = 3;
        this.byteLimit = 0;
        this.bytePos = 0;
        
    }
    
    /** Return the next byte of decoded data, read from the underlying stream. */
    
    public int read()
        throws IOException {

        // try to decode at least a chunk of bytes.
        decodeChunk();

        // If the output buffer is still empty, we've hit end-of-file.
        // Any partially decoded bits left at the end are turned into 1 or 2 bytes.
        
        if (outPos >= 3) {
            // At end of stream, leftover digits are turned into bytes. 3 digits give 2 bytes,
            // placed at outPos 1 and 2.
            int leftBitCount = this.bitCount;
            if (leftBitCount > 0) {
                // place the remaining bytes so that the last one ends at index 2
                outPos = 3 - (3*leftBitCount)/4;
                
                // This left-aligns the leftover digits in 24 bits. For 3 digits the shift is 6.
                bits <<= 6*(4-leftBitCount); // shift left over empty bits
                Base64Codec.writeInt24BigEndian(bits, outBuf, outPos);
                
                bitCount = 0;
            } else {
                return -1;
            }
        }
        
        int datum = outBuf[outPos] & 0xFF;
        outPos++;
        
        return datum;
    }
    
    
    /** If we're out of bytes to decode, go try to get more from the underlying stream.
     * Does nothing once the end of the stream was reached.
     */
    private final void fillByteBuffer()
        throws IOException
    {
        if (byteLimit < 0 || bytePos < byteLimit)
            return;
            
        // out of bytes, read next chunk of them.
        bytePos = 0;
        // Reads from the wrapped stream. The -1 at end of stream is kept as the terminal state.
        byteLimit = this.in.read(byteBuffer);

    }
    /** Decode bytes off the byte buffer, refilling it from the underlying stream as needed,
     * until 3 bytes of decoded data are accumulated in outBuf.
     * Returns without a full chunk when the end of the stream is reached.
     */
    private final void decodeChunk()
        throws IOException
    {
        while (outPos >= 3) { // read in chunks of 3 after output buffer has been emptied.
            fillByteBuffer(); // <-- may setup new bytePos/byteLimit
            
            int bytesDecoded = 0;
            int currentBytePos = bytePos;
            
            // Stops after one group, leaving the remaining bytes in byteBuffer.
            while (bytesDecoded < 3 && currentBytePos < byteLimit) {
                bytesDecoded += decodeByte(byteBuffer[currentBytePos], outBuf, bytesDecoded);
                currentBytePos++;
            }
            
            bytePos = currentBytePos;
            
            // No full group without EOF means the loop refills and keeps the partial bits.
            if (bytesDecoded == 3) { // success, full chunk written to out buffer
                outPos = 0;
            } else if (byteLimit < 0) { // out of underlying data
                return;
            }
            // otherwise loop back and refill
        }
    }


    /** Base64-decode a single byte, adding its 6 bits to the pending bits.
     * Bytes that are not base64 digits, and the pad character, are skipped.
     * When 4 digits have been collected, the 3 decoded bytes are written to out at outStart.
     *
     * @return the number of bytes written to out (0 or 3)
     */
    private final int decodeByte(final byte inByte, final byte[] out, final int outStart)
        throws IOException
    {
        int bytesWritten = 0;
        
        // The mask turns the signed byte into an index 0..255.
        int decoded = Base64Codec.DECODE_TABLE[inByte & 0xff];

        switch (decoded) {
        
            case Base64Codec.SKIP_MARKER:
                break;
            
            // Padding is skipped. Data after '=' is still decoded.
            case Base64Codec.PAD_MARKER:
                break;
            
            default:
                bits <<= 6;
                bits |= decoded;                
                
                this.bitCount++;
                
                // Four 6-bit digits make 24 bits, which are written as 3 bytes.
                if (bitCount > 3) {
                    Base64Codec.writeInt24BigEndian(bits, out, outStart);
                    bitCount = 0;
                    bits = 0;
                    bytesWritten = 3;
                }
                break;
        }

        return bytesWritten;
    }
    
    /** Fill the given array with 1 to array.length bytes. */
    public int read(byte[] outArray)
        throws IOException
    {
        return read(outArray, 0, outArray.length);
    }
    
    /** Fill the given array at the given offset with up to len bytes.
     * Returns fewer bytes if the stream runs out, and -1 if no bytes could be read.
     */
    public int read(byte[] outArray, final int offset, final int len)
        throws IOException
    {
        
        /* first get any leftover bytes from the last internal decoding */
        int bytesMoved = 0;
        // Bytes left over in outBuf are handed out before any new decoding.
        while (bytesMoved < len && outPos < 3) {
            outArray[offset + bytesMoved] = outBuf[outPos];
            outPos++;
            bytesMoved++;
        }

        /* decode whole chunks straight into the array */
        int currentBytePos;
        final byte[] bytes = byteBuffer;
        
        // Groups go directly into outArray while 3 or more slots remain.
        while (bytesMoved + 3 <= len && byteLimit >= 0) {
            
            if (bytePos >= byteLimit)
                fillByteBuffer();

            currentBytePos = bytePos;

            while (currentBytePos < byteLimit && bytesMoved + 3 <= len) {
                int decodeByteRes = decodeByte(bytes[currentBytePos],
                                               outArray,
                                               offset + bytesMoved);
                bytesMoved += decodeByteRes;
                currentBytePos++;
            }
            
            bytePos = currentBytePos;
        }
        
        /* read the remaining bytes one at a time */
        
        while (bytesMoved < len) {
            // The last 1 or 2 slots, and any bytes left at EOF, go through read().
            int datum = this.read();
            if (datum < 0) {
                if (bytesMoved == 0)
                    return -1;
                else
                    break;
            }
            outArray[offset + bytesMoved] = (byte) datum;
            bytesMoved++;
        }
        
        return bytesMoved;
    }
    
    /** skip the given number of bytes.
     *   @return the actual number of bytes that were skipped
     */
    public long skip(long len)
        throws IOException
    {
        long bytesSkipped = 0;
        while (bytesSkipped < len) {
            int datum = this.read();
            if (datum < 0)
                break;
            bytesSkipped++;
        }
        return bytesSkipped;
    }
    
    /** Returns the bytes left in the byte buffer and the output buffer, plus
     * the decoded size of what the underlying stream has available.
     */
    public int available()
        throws IOException
    {
        int availRef = 0;
        if (byteLimit >= 0)
            availRef = byteLimit - bytePos;
            
        // Each 4 base64 bytes decode to 3 bytes. This estimate ignores invalid and pad bytes.
        int moreStreamBytes = 3 * this.in.available();
        
        // Buffered bytes are counted as if they were decoded bytes. For example, 8 buffered bytes,
        // outPos 3 and 4 stream bytes give 8 + 0 + 3 = 11.
        return (availRef + 3) - this.outPos + (moreStreamBytes + 3)/4;
    }


    // since our internal parsing reads ahead, we don't support mark/reset.
    
    public synchronized void mark(int readLimit) { /* ignore, not supported */ }
    public synchronized void reset()
        throws IOException
    {
        throw new IOException("reset/mark is not supported");
    }
    public boolean markSupported()
    {
        return false;
    }
    
    public void close()
        throws IOException
    {
        // Later reads return -1 after this reset.
        this.in.close();

        this.outPos = 3;
        this.bitCount = 0;
        this.byteLimit = -1;
    }

}
