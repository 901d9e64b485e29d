package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Draw a text string.
 */
public class TextOutRecord extends PointRecord {

    /**
     * The character buffer of the text.
     */
    protected CharBuffer charBuffer;
    /** Length of the text, in characters. */
    protected int charCount = 0;
    /**
     * The byte buffer of the text.
     */
    protected ByteBuffer byteBuffer;
    /** Length of the text, in bytes. */
    protected int byteCount = 0;
    /** A decoder for decoding the text byte stream. */
    private CharsetDecoder decoder = null;

    /**
     * Both buffers are created lazily on the first read and then reused by later reads.
     */
    public TextOutRecord() {
        charBuffer = null;
        byteBuffer = null;
        setName("TextOut");
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // The length is in bytes, and an odd length is padded by one byte so the text data ends on
        // a 16-bit boundary.
        short stringLength = stream.readShort();

        int size1 = stringLength;
        if (stringLength % 2 != 0)
            size1++;
        // The text must be consumed before parseBase, because the point follows the text in the
        // stream.
        readText(stream, stringLength, size1, Util.getDefaultCharsetName());
        parseBase(stream, header);
    }

    /** Read the text of a text string from the stream. */
    protected void readText(DataInput stream, int textSize, int textSizeEven,
    		String aCharSetName)
            throws IOException {
         readTextBytes(stream, textSize, textSizeEven);
         // The charset name passed in is ignored, and the default charset is always used.
         decodeText(Util.getDefaultCharsetName());
    }

    /** Read the text of a text string from the stream. */
    protected void readTextBytes(DataInput stream, int textSize,
            int textSizeEven) throws IOException {
        // The buffer is reused when it is large enough and grows only when needed, so capacity can
        // exceed byteCount.
        if (byteBuffer == null || byteBuffer.capacity() < textSizeEven) {
            byteBuffer = ByteBuffer.allocate(textSizeEven);
        } else {
            byteBuffer.clear();
        }
        // The padded length is read so the stream stays aligned, and the limit then hides the pad
        // byte; for example textSize=5 reads 6 bytes with a limit of 5.
        stream.readFully(byteBuffer.array(), 0, textSizeEven);
        byteBuffer.position(0);
        byteBuffer.limit(textSize);
        byteCount = textSize;
    }

    /**
     * Decode the text sequence into a character sequence.
     */
    protected void decodeText(String aCharSetName) {
        // One byte decodes to at most one char here, so byteCount chars is enough capacity.
        if (charBuffer == null || charBuffer.capacity() < byteCount) {
            charBuffer = CharBuffer.allocate(byteCount);
        } else {
            charBuffer.clear();
        }

        // Symbol text skips the charset decoder and is mapped directly to the private-use range.
        if (aCharSetName.equals("CHARSET_SYMBOL")) {
            mapSymbolChars();
        } else {
            // Prepare a character decoder for this particular charset.
            if (decoder == null || ! decoder.charset().name().equals(aCharSetName)) {
                decoder = createDecoder(aCharSetName);
            } else {
                decoder.reset();
            }
            CoderResult decodeResult = decoder.decode(byteBuffer, charBuffer, true);
            // On a decode error the count is set to 0, so the text is treated as empty and is not
            // partly shown.
            if (decodeResult.isError()) {
                Messages.debugMsg("WMFTextOut.decode: error for decode is " + decodeResult);
                charCount = 0;
            } else {
                charCount = charBuffer.position();
            }
        }
    }

    /** Map from the symbol character set to the character set; symbol characters are
     * map to the private code page.
     */
    private void mapSymbolChars() {
        byte[] bytes = byteBuffer.array();
        char[] chars = charBuffer.array();
        for (int i = 0; i<byteCount; i++) {
            // Each byte is masked to unsigned and then placed at 0xF000 and above; for example
            // byte 0x41 becomes U+F041.
            chars[i] = (char) (0xF000 | (bytes[i] & 0xFF));
        }
        charBuffer.position(0);
        charBuffer.limit(byteCount);
        charCount = byteCount;
    }

    /** Read in base class state. */
    protected void parseBase(DataInput stream, RecordHeader header)
            throws IOException {
        super.read(stream, header);
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The characters of the Text in this text out record.
     */
    public char[] getChars(String aCharSetName) {
        // The array can be longer than the text, so only the first getCharCount entries are valid;
        // the charset argument is ignored.
        return charBuffer == null ? null : charBuffer.array();
    }

    /**
     * Get charCount, the number of characters in the text.
     *
     * @return charCount, the number of characters in the text.
     */
    public int getCharCount(String aCharSetName) {
        return charCount;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        return null;
    }

    /** Create a decoder for the specified charset name. */
    static CharsetDecoder createDecoder(String aCharSetName) {
        return Charset.forName(aCharSetName).newDecoder();
    }

    protected String describeText() {
        // Null is passed because both getters ignore the charset argument.
        return ("\n    Text: " + (getChars((String)null) == null ? "null"
                : new String(getChars((String)null), 0, getCharCount((String)null))));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(describeText());
        return sb.toString();
    }
}
