/*
 * Parses a text-output record of single-byte characters: bounds, scaling, reference point, a
 * string at offsetString and one spacing value per byte at offsetDx. The bytes are kept raw, and
 * decoding waits until getChars, getDecodedLength or getDx is called with an encoding name. Each
 * read clears the decoded flag, so the first encoding passed after a read decides the text until
 * the next read. The byte, char, spacing and decoder buffers are reused across reads and only
 * grow.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * EMF ExtTextOutA record: draws a string of single-byte characters.
 */
public class ExtTextOutARecord extends ShapeRecord {
  public static final int TEXT_FLAG_0001 = 0x0001;
  public static final int TEXT_FLAG_0002 = 0x0002;
  public static final int TEXT_FLAG_0002_ALT = 2;
  public static final int TEXT_FLAG_0004 = 0x0004;
  public static final int TEXT_FLAG_0010 = 0x0010;
  public static final int TEXT_FLAG_0080 = 0x0080;
  public static final int TEXT_FLAG_0100 = 0x0100;
  public static final int TEXT_FLAG_0200 = 0x0200;
  public static final int TEXT_FLAG_0400 = 0x0400;
  public static final int TEXT_FLAG_0800 = 0x0800;
  public static final int TEXT_FLAG_1000 = 0x1000;
  public static final int TEXT_FLAG_2000 = 0x2000;
  public static final int TEXT_FLAG_10000 = 0x10000;

  /**
   * Holds the object returned by ri.getBounds(); read passes it to readRectangle instead of
   * replacing it.
   */
  private final PAN_Rectangle bounds; // cached
  private int graphicsMode;
  private float exScale;
  private float eyScale;
  private final PAN_CtlPoint reference = new PAN_CtlPoint();
  private int charCount;
  private int decodedLength;
  private int options;
  private final PAN_Rectangle rectangle = new PAN_Rectangle();
  /** Raw string bytes; decoded into chars on first use. */
  private ByteBuffer rawBytes = null;
  protected CharBuffer chars = null;
  private CharsetDecoder decoder = null;
  private boolean decoded = false;
  protected int[] outputDx = null; 

  public ExtTextOutARecord(RecordState2 ri) {
    bounds = ri.getBounds();
  }
  
  public final PAN_Rectangle getBounds() {return bounds;}
  public final int getGraphicsMode() {return graphicsMode;}
  public final float getExScale() {return exScale;}
  public final float getEyScale() {return eyScale;}
  public final PAN_CtlPoint getReference() {return reference;}
  public final int getCharCount() {return charCount;}

  /** Count of characters produced by decoding the text. */
  public int getDecodedLength(String encoding) {
    if (!decoded) {
      decodeText(encoding);
      decoded = true;
    }
    return this.decodedLength;
  }

  public final int getOptions() {return options;}
  public final PAN_Rectangle getRectangle() {return rectangle;}
  
  /**
   * Returns the whole backing array, which may be longer than the decoded text; use getDecodedLength
   * for the valid length.
   */
  public char[] getChars(String encoding) {
    if (!decoded) {
      decodeText(encoding);
      decoded = true;
    }
    return chars.array();
  }
  
  protected void decodeText(final String encoding) { 
    // One char per raw byte; an existing buffer that is large enough is cleared and reused.
    if (chars == null || chars.capacity() < charCount)
      chars = CharBuffer.allocate(charCount);
    else
      chars.clear();
    // This name is not looked up as a Charset: symbol bytes take their own mapping.
    if (encoding.equals("CHARSET_SYMBOL")) {
      decodeSymbolFont();
    } else {
      // The decoder is reused only when its canonical charset name equals the string given, so
      // passing an alias builds a new decoder each time.
      if (decoder == null || !decoder.charset().name().equals(encoding))
        decoder = createDecoder(encoding);
      else
        decoder.reset(); // reuse the decoder of the same charset
      // Decode the rawBytes to chars.
      CoderResult result = decoder.decode(rawBytes, chars, true);
      if (result.isError()) {
        Messages.debugMsg("ExtTextOutA.decode: error for decode is " + result);
        // Any decode error leaves the text empty for callers.
        decodedLength = 0;
      } else {
        decodedLength = chars.position();
        final int let = decodedLength;
        // Multibyte text gives fewer chars than bytes while outputDx still has one entry per byte;
        // non-zero entries are moved to the front, so dx [10,0,12,0,8] with 3 decoded chars begins
        // [10,12,8].
        if (let < charCount) {
          // Fewer characters than bytes: keep only the non-zero spacing values.
          int k = 0;
          for (int injxLChars = 0; injxLChars < charCount; 
               ++injxLChars) {
            if (outputDx[injxLChars] != 0) {
              outputDx[k] = outputDx[injxLChars];
              ++k;
            }
          } 
        }
      }
    }
  } 

  private void decodeSymbolFont() {
    // Map the symbol bytes into the private use area at U+F000.
    byte[] bytes = rawBytes.array();
    char[] sa = chars.array();
    for (int i = 0; i < this.charCount; i++) {
      // The & 0xFF stops sign extension, so byte 0x41 becomes U+F041 and byte 0xB7 becomes U+F0B7.
      sa[i] = (char) (0xF000 | (bytes[i] & 0xFF));
    }
    // The array was written directly, so position and limit are set here by hand.
    chars.position(0);
    chars.limit(charCount);
    decodedLength = charCount;
  }

  static CharsetDecoder createDecoder(final String encoding) {
    // Charset.forName throws for an unknown or illegal name.
    Charset targetCS = Charset.forName(encoding); 
    CharsetDecoder decoder = targetCS.newDecoder();
    return decoder;
  }
  
  public int[] getDx(String encoding) {
    if (!decoded) {
      decodeText(encoding);
      decoded = true;
    }
    return outputDx;
  }
  
  @Override
  public void read(DataInput in, RecordState c) throws IOException {
    decoded = false;
    readRectangle(in, bounds);
    graphicsMode = in.readInt();
    exScale      = in.readFloat();
    eyScale      = in.readFloat();
    readPoint(in, reference);
    charCount      = in.readInt();
    // The count is reset to 0 before throwing so later getters and toString see an empty string.
    if (charCount < 0 || charCount > c.getSize()) {
      int badCount = charCount;
      charCount = 0;
      throw new IOException("EMF ExtTextOut: invalid character count " + badCount);
    }
    int offsetString = in.readInt();
    options      = in.readInt();
    readRectangle(in, rectangle);
    int offsetDx = in.readInt();
    // Size of the fixed part of the record, header included.
    int bytesRead = 76;
    // Skip to the start of the string data.
    int skip = offsetString - bytesRead;
    if (skip > 0) {
      in.skipBytes(skip);
      bytesRead += skip;
    }

    int rawByteLength;
    rawByteLength = (charCount);
    // The return value counts bytes consumed, which the subclass doubles for two-byte chars, so
    // the skip to offsetDx stays correct.
    int actualBytes = readRawBytes(in, rawByteLength);

    // Skip to the start of the spacing values.
    int between = offsetDx - (bytesRead + actualBytes);
    if (between > 0) {
      in.skipBytes(between);
    }
    int[] outputDx = this.outputDx;
    if (outputDx == null || outputDx.length < charCount) {
      this.outputDx = outputDx = new int[charCount];
    }
    for (int i = 0; i < charCount; i++) {
      outputDx[i] = in.readInt();
    }
  }
  
  /** Reads the string data and returns the number of bytes read. */
  protected int readRawBytes(DataInput in, int rawByteLength)
          throws IOException {
    int actualBytes = rawByteLength;
    if (rawBytes == null || rawBytes.capacity() < actualBytes)
      rawBytes = ByteBuffer.allocate(actualBytes);
    else
      rawBytes.clear();
    // The limit set below keeps the decoder to this record's bytes even when the reused buffer is
    // larger.
    in.readFully(rawBytes.array(), 0, rawByteLength);
    rawBytes.position(0);
    rawBytes.limit(actualBytes);
    return actualBytes;
  }

  @Override
  public void accept(RecordVisitor v) throws InterruptedException {
    v.visit(this);
  }
  @Override
  public PAN_Rectangle boundsInto(PAN_Rectangle r) {r.setRectangle(bounds); return r;}
  private String dxToString() {
    StringBuffer sb = new StringBuffer(this.charCount);
    for (int i = 0; i < this.charCount; i++)
      sb.append(this.outputDx[i] + " ");
    return sb.toString();
  }
  protected String rawText() {
    // new String(byte[], int, int) uses the platform default charset, not the encoding given to
    // the getters.
    return "raw bytes: " + new String(rawBytes.array(), 0, charCount);
  }
  /**
   * Shared with the subclass, which changes only rawText.
   */
  protected final String describeFields() {
    return this.rawText() + "\n  graphicsMode: " + graphicsMode + ", exScale: " + exScale + ", eyScale: " + eyScale + 
      "\n  reference: " + reference + ", options: " + options + ", rectangle: " + rectangle + 
      "\n  outputDx: " + dxToString();
  }
  @Override
  public String toString() {
    return "EMF ExtTextOutA: " + describeFields();
  }
}
