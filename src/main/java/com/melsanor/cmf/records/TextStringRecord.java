package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;
import com.melsanor.util.IntPacking;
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
 * Encapsulates a Metafile TString record whose text is stored as encoded bytes.
 */
public class TextStringRecord extends MetaRecord implements CharSource {

  /**
   * The low five bits of flags hold the byte length, and 31 escapes to a separate int. Example:
   * flags 69 (64 + 5) gives length 5 with a point present.
   */
  private static final int LENGTH_MASK = 31;
  private static final int FLAG_NONE = 0;
  private static final int FLAG_HAS_INDEX = 32;
  private static final int FLAG_HAS_POINT = 64;
  private static final int FLAG_HAS_VALUE1 = 128;
  private static final int FLAG_HAS_VALUE2 = 256;
  private static final int FLAG_HAS_VALUE3 = 512;
  private static final int FLAG_HAS_VALUE4 = 1024;
  private static final int FLAG_HAS_MATRIX = 2048;
  private static final int FLAG_HAS_PAIR = 4096;
  private static final int FLAG_8192 = 8192;
  private static final int FLAG_16384 = 16384;
  private static final int FLAG_32768 = 32768;
  /**
   * Flags read from the stream. The low-order 5 bits hold the byte length; the value 31 means
   * the length follows separately. The higher bits mark which optional fields are present.
   */
  private short flags;

  /** The number of encoded bytes in this <code>TString</code>.  May be zero. */
  private int length;

  /**
   * Reused when its capacity suffices. Position and limit frame exactly the current length bytes.
   */
  private ByteBuffer bytes = null;
  /**
   * The decoded characters. <code>null</code> until {@link #decode(String)} is first invoked.
   */
  protected CharBuffer chars = null;

  /**
   * The number of <code>char</code>s actually decoded.  This is the value returned when
   * {@link #getLength()} is invoked.  This <code>int</code> accompanies and informs the use of
   * the {@link #chars} instance field.
   */
  private int charCount;

  /**
   * Built from the encoding of the first decode call, then reset and reused by later calls.
   */
  private CharsetDecoder decoder = null;

  /**
   * Flag indicating whether <code>decode()</code> has been invoked after the current set of byte
   * data has been read-in from the current input stream.
   */
  private boolean decoded = false;

  private int index;
  private PAN_CtlPoint point;

  private double value1;
  private double value2;
  private double value3;
  private double value4;
  private HMatrix matrix;

  private PAN_CtlRange range;

  private int pairFirst;
  private int pairSecond;

  /**
   * Receive buffer shared by the ArrayCodec integer reads.
   */
  private int[] scratch = new int[2];
  
  /**
   * @see com.melsanor.cmf.records.TextRecord#getLength()
   */
  @Override
  public int getLength() {
    // Decoding is deferred to first access and runs once per read, with the default charset name
    // from Util.
    if (!decoded) {
      decode(Util.getDefaultCharsetName());
      decoded = true;
    }
    return charCount;
  }

  /** @see com.melsanor.cmf.records.TextRecord#getChars() */
  @Override
  public char[] getChars() {
    if (!decoded) {
      decode(Util.getDefaultCharsetName());
      decoded = true;
    }
    // The backing array may hold more chars than getLength reports. Only that many leading entries
    // are current.
    return chars.array();
  }

  /**
   * Gets index value.
   * @return index or -1 if no index is present
   */
  public int getIndex() {
    // Optional fields keep values from earlier reads, so each getter checks the flag of the
    // current read.
    return 0 != (flags & FLAG_HAS_INDEX) ? index : -1;
  }

  /** @return point. */
  public PAN_CtlPoint getPoint() {
    return point;
  }

  /** @return value. */
  public double getValue1() {
    return 0 != (flags & FLAG_HAS_VALUE1) ? value1 : 0.0;
  }

  /** @return value. */
  public double getValue2() {
    return 0 != (flags & FLAG_HAS_VALUE2) ? value2 : 0.0;
  }

  /** @return value. */
  public double getValue3() {
    return 0 != (flags & FLAG_HAS_VALUE3) ? value3 : 0.0;
  }

  /** @return value. */
  public double getValue4() {
    return 0 != (flags & FLAG_HAS_VALUE4) ? value4 : 0.0;
  }

  /** @return affine. */
  public HMatrix getMatrix() {
    return 0 != (flags & FLAG_HAS_MATRIX) ? matrix : null;
  }

  /** @return first of pair if present. */
  public int getPairFirst() {
    return 0 != (flags & FLAG_HAS_PAIR) ? pairFirst : -1;
  }

  /** @return second of pair if present. */
  public int getPairSecond() {
    return 0 != (flags & FLAG_HAS_PAIR) ? pairSecond : -1;
  }

  /** @return the insertion point of the string (value point). */
  public PAN_CtlPoint getPosition() {
    return point;
  }

  /** @return the width of the string box (value 1). */
  public double getWidth() {
    return getValue1();
  }

  /** @return the height of the string box (value 2). */
  public double getHeight() {
    return getValue2();
  }

  /** @return the rotation of the string box about the insertion point, in radians (value 3). */
  public double getRotation() {
    return getValue3();
  }

  /** @return the first index of the record range this string stands for, -1 if none. */
  public int getStartIndex() {
    return getPairFirst();
  }

  /** @return the last index (inclusive) of the record range this string stands for, -1 if none. */
  public int getEndIndex() {
    return getPairSecond();
  }

  /**
   * @see com.melsanor.cmf.records.MetaRecord#readData(java.io.DataInput, com.melsanor.cmf.records.RecordHeader)
   */
  @Override
  public void readData(final DataInput in, final RecordHeader recordHeader) throws IOException {
    // Cleared first so the next getLength or getChars decodes the new bytes.
    decoded = false;
    this.flags = in.readShort();
    this.length = flags & LENGTH_MASK;
    if (length == LENGTH_MASK) {
      ArrayCodec.readIntArray(in, 1, scratch);
      this.length = scratch[0];
    }
    if (length < 0) {
      throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
    }

    if (bytes != null && bytes.capacity() >= length) {
      bytes.clear();
    } else {
      bytes = ByteBuffer.allocate(length);
    }
    // allocate gives an array-backed buffer at offset 0, so reading into array() fills the buffer
    // directly.
    in.readFully(bytes.array(), 0, length);
    bytes.position(0);
    bytes.limit(length);
    // Optional fields appear in a fixed order: index, point, values 1 to 4, pair with range, then
    // matrix. The matrix follows the pair although its bit is lower, so reading in bit order would
    // misalign the stream.
    if (0 != (flags & FLAG_HAS_INDEX)) {
      ArrayCodec.readIntArray(in, 2, scratch);
      this.index = IntPacking.pack(scratch[0], scratch[1]);
    }
    if (0 != (flags & FLAG_HAS_POINT)) {
      this.point = DataReader.readPoint(in, point);
    } else {
      // An absent point becomes a fresh zero point, so a point from an earlier read is never
      // carried over.
      this.point = new PAN_CtlPoint();
    }
    if (0 != (flags & FLAG_HAS_VALUE1)) {
      this.value1 = in.readDouble();
    }
    if (0 != (flags & FLAG_HAS_VALUE2)) {
      this.value2 = in.readDouble();
    }
    if (0 != (flags & FLAG_HAS_VALUE3)) {
      this.value3 = in.readDouble();
    }
    if (0 != (flags & FLAG_HAS_VALUE4)) {
      this.value4 = in.readDouble();
    }
    if (0 != (flags & FLAG_HAS_PAIR)) {
      ArrayCodec.readIntArray(in, 2, scratch);
      this.pairFirst = scratch[0];
      this.pairSecond = scratch[1];
      // The range is present only together with the pair. getBounds tests the pair flag to know
      // the range is current.
      range = DataReader.readRange(in, range);
    }
    if (0 != (flags & FLAG_HAS_MATRIX)) {
      if (matrix == null) {
        matrix = new HMatrix();
      }
      ArrayCodec.readMatrix(in, matrix);
    }
    super.readData(in, recordHeader);
  }

  /** Reads the record data in the same way as {@link #readData(DataInput, RecordHeader)}. */
  public void readPayload(final DataInput in, final RecordHeader recordHeader)
      throws IOException {
    readData(in, recordHeader);
  }

  /** @see com.melsanor.cmf.records.MetaRecord#hasIndex() */
  @Override
  public boolean hasIndex() {
    return false;
  }

  @Override
  public void accept(final RecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this);
  }

  /**
   * @see com.melsanor.cmf.records.MetaRecord#getBounds(com.melsanor.core.PAN_Rectangle)
   */
  @Override
  public PAN_Rectangle getBounds(final PAN_Rectangle rectangle) {
    if (0 != (flags & FLAG_HAS_PAIR)) {
      rectangle.setFrameFromDiagonal(range.min, range.max);
      return rectangle;
    }
    return null;
  }

  /**
   * Decodes the bytes with the specified encoding, and stores the result in the chars buffer.
   * On a decoding error the number of decoded characters is set to zero.
   * @param encoding the name of the encoding
   */
  protected void decode(final String encoding) {
    if (decoder == null) {
      decoder = createDecoder(encoding);
    } else {
      decoder.reset();
    }
    if (chars != null && chars.capacity() >= length) {
      chars.clear();
    } else {
      // A capacity of length chars assumes the decoded text is no longer than its byte count.
      chars = CharBuffer.allocate(length);
    }
    // This consumes bytes by advancing its position. A second decode without a new read would see
    // nothing, which the decoded flag prevents.
    CoderResult result = decoder.decode(bytes, chars, true);
    if (result.isError()) {
      Messages.debugMsg("MetaTString.decode: error for decode is " + result +
          " (Is OS default charset appropriate for this multibyte text?)");
      // On error the text counts as empty rather than partly decoded.
      charCount = 0;
    } else {
      // Example: 6 bytes decoding to 4 chars leave position 4, so getLength returns 4.
      charCount = chars.position();  // the position marks the end of the decoded chars
    }
  }

  
  /** Returns new {@link java.nio.charset.CharsetDecoder} for the specified encoding.
   * @param encoding the encoding to be used
   * @return a new {@link java.nio.charset.CharsetDecoder} for the specified encoding
   */
  static CharsetDecoder createDecoder(final String encoding) {
    return Charset.forName(encoding).newDecoder();
  }

  @Override
  public String toString() {
    return "TString : ";
  }

}
