package com.melsanor.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/** a basic InputStream for reading in from a base64 encoded Reader */


public class Base64ReaderInputStream extends InputStream
{
    public static final int DEFAULT_BUFFER_SIZE = Base64Codec.DEFAULT_BUFFER_SIZE;
    private final Reader reader; // source of encoded characters
    private final char[] charBuffer; // intermediate buffer, typically size 512.
    
    private int charPos = 0; // next unread char
    /**
     * Here charLimit is -1 once the reader reports end of stream. fillCharBuffer then stops
     * reading.
     */
    private int charLimit = 0; // end of valid chars, < 0 at end of stream
    
    private int bits = 0; // bits waiting to be converted to 3 bytes
    private int bitCount = 0; // count of 6 bit digits in bits
    
    /**
     * This class only uses indices 0..2. outPos 3 means the buffer is empty.
     */
    private byte[] outBuf = new byte[6]; // byte output buffer
    private int outPos = 3; // next unread byte
    
    /** base64 input stream to read a base64 encoded Reader and deliver
     * decoded bytes of it. */
    public Base64ReaderInputStream(Reader reader)
    {
        this(reader, DEFAULT_BUFFER_SIZE);
    }
    
    /** @param reader -- the underlying reader to wrap
     * @param bufSize -- the char buffer size to use
     */
    public Base64ReaderInputStream(Reader reader, int bufSize)
    {
        this.reader = reader;
        this.charBuffer = new char[bufSize];
        this.bits = 0;
        this.bitCount = 0;
        this.outPos = 3;
        this.charLimit = 0;
        this.charPos = 0;
    }
    
    /** Return the next byte of decoded data, read from the Reader. */
    
    public int read() throws IOException {

        // try to decode at least a chunk of bytes.
        decodeChunk();

        // If the output buffer is still empty, we've hit end-of-file.
        // Any partially decoded bits left at the end are turned into 1 or 2 bytes.
        
        if (outPos >= 3) {
            // After EOF, 2 or 3 leftover digits become 1 or 2 bytes. A single digit yields no
            // whole byte.
            int leftBitCount = this.bitCount;
            if (leftBitCount > 0) {
                // place the remaining bytes so that the last one ends at index 2
                outPos = 3 - (3*leftBitCount)/4;
                
                // For 2 leftover digits this shift is 12. The 12 data bits move to the top of 24,
                // and the first byte written at outPos 2 holds the top 8 of them.
                int bitDecoderSize = 6*(4-leftBitCount);
                bits <<= bitDecoderSize; // shift left over empty bits
                Base64Codec.writeInt24BigEndian(bits, outBuf, outPos);
                
                this.bitCount = 0;
            } else {
                return -1;
            }
        }
        
        int datum = outBuf[outPos] & 0xFF;
        outPos++;
        
        return datum;
    }
    
    /** If we're out of characters to decode, go try to get more from the underlying reader.
     * Does nothing once the end of the reader was reached.
     */
    private final void fillCharBuffer() throws IOException
    {
        if (charLimit < 0 || charPos < charLimit)
            return;
            
        // out of characters, read next chunk of them.
        charPos = 0;
        // This may return -1, which marks end of stream for all later calls.
        charLimit = reader.read(charBuffer);
    }

    /** Decode characters off this stream's char buffer
     * until 3 bytes of decoded data are accumulated in outBuf.
     * Returns without a full chunk when the end of the reader is reached.
     */
    private final void decodeChunk() throws IOException
    {
        while (outPos >= 3) { // read in chunks of 3 after output buffer has been emptied.
            fillCharBuffer(); // <-- may setup new charPos/charLimit
        
            int bytesDecoded = 0;
            int currentCharPos = charPos;
            
            // Stops after one full 3-byte group. Any following chars stay for the next call.
            while (bytesDecoded < 3 && currentCharPos < charLimit) {
                bytesDecoded += decodeChar(charBuffer[currentCharPos], outBuf, bytesDecoded);
                currentCharPos++;
            }
            
            charPos = currentCharPos;
            
            // A pass with no full group keeps going unless at EOF. The digits gathered so far
            // remain in bits.
            if (bytesDecoded == 3) { // success, full chunk written
                outPos = 0;
            } else if (charLimit < 0) { // EOF
                return;
            }
            // otherwise loop back and refill
        }
    }
    
    /** Base64-decode a single character, adding its 6 bits to the pending bits.
     * Characters that are not base64 digits, and the pad character, are skipped.
     * When 4 digits have been collected, the 3 decoded bytes are written to out at outStart.
     *
     * @return the number of bytes written to out (0 or 3)
     */
    private final int decodeChar(final char inChar, final byte[] out, final int outStart)
        throws IOException
    {
        int bytesWritten = 0;
        
        // The char is masked to 8 bits, so chars above 255 map onto low table entries.
        int decoded = Base64Codec.DECODE_TABLE[inChar & 0xff];

        // '=' is skipped like any invalid char, so padding never ends decoding.
        switch (decoded) {
        
            case Base64Codec.SKIP_MARKER:
                break;
            
            case Base64Codec.PAD_MARKER:
                break;
            
            default:
                bits <<= 6;
                bits |= decoded;                
                
                this.bitCount++;
                
                // At the 4th digit, bits holds 24 bits. These are written as 3 bytes and the state
                // resets.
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
    public int read(byte[] array)
        throws IOException
    {
        return read(array, 0, array.length);
    }
    
    /** Fill the given array at the given offset with up to len bytes.
     * Returns fewer bytes if the stream runs out, and -1 if no bytes could be read.
     */
    public int read(byte[] array, final int offset, final int len)
        throws IOException
    {
        
        /* first get any leftover bytes from the last internal decoding */
        int bytesMoved = 0;
        // Bytes already decoded are handed out first, to keep their order ahead of newly decoded
        // bytes.
        while (bytesMoved < len && outPos < 3) {
            array[offset + bytesMoved] = outBuf[outPos];
            outPos++;
            bytesMoved++;
        }

        /* decode whole chunks straight into the array */
        int currentCharPos;
        final char[] chars = charBuffer;
        
        // Whole groups are decoded straight into the caller's array while at least 3 slots remain.
        while (bytesMoved + 3 <= len && charLimit >= 0) {
            
            if (charPos >= charLimit)
                fillCharBuffer();

            currentCharPos = charPos;

            // Each group is written at offset+bytesMoved, so the output stays contiguous.
            while (currentCharPos < charLimit && bytesMoved + 3 <= len) {
                int decodeCharRes = decodeChar(chars[currentCharPos],
                                               array,
                                               offset + bytesMoved);
                bytesMoved += decodeCharRes;
                currentCharPos++;
            }
            
            charPos = currentCharPos;
        }
        
        /* read the remaining bytes one at a time */
        
        while (bytesMoved < len) {
            // Fewer than 3 slots are left here, so the rest goes through read(). Its spare bytes
            // stay in outBuf.
            int datum = this.read();
            if (datum < 0) {
                if (bytesMoved == 0)
                    return -1;
                else
                    break;
            }
            array[offset + bytesMoved] = (byte) datum;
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
    
    /** Returns the number of chars left in the char buffer plus the
     * number of bytes in the output buffer.
     */
    public int available()
        throws IOException
    {
        int availChars = 0;
        if (charLimit >= 0)
            availChars = charLimit - charPos;
        // Chars are counted as if they were bytes. Pending bits are not included.
        return (availChars + 3) - this.outPos;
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
    throws IOException {
        // Resetting the state makes later reads return -1.
        this.reader.close();

        this.outPos=3;
        this.bitCount=0;
        this.charLimit=-1;
    }
    

}
