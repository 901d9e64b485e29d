package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

/** Encapsulates a Metafile MetaText record. */
public class TextRecord extends MetaRecord implements CharSource {

  /** Possible values for vertical alignment. */
  public static final int MODE_0 = 0;
  /** Possible values for vertical alignment. */
  public static final int MODE_1 = 1;
  /** Possible values for vertical alignment. */
  public static final int MODE_2 = 2;
  /** Possible values for vertical alignment. */
  public static final int MODE_3 = 3;
  
  /** Possible values for horizontal alignment. */
  public static final int ALIGN_0 = 0;
  /** Possible values for horizontal alignment. */
  public static final int ALIGN_1 = 1;
  /** Possible values for horizontal alignment. */
  public static final int ALIGN_2 = 2;
  
  
  /** The number of characters or glyphs in this <code>TString</code>. May be zero. */
  private int length;
  /** The number of characters or glyphs for display in this <code>TString</code>. May be zero. */
  private int altLength;
  /** The characters or glyphs in this <code>TString</code>.  May be zero length. */
  private char[] chars;
  /**
   * Alternative display characters, used instead of chars only when altLength is non-zero. Reused
   * across reads, so the array may be longer than altLength.
   */
  private char[] altChars;
  /** The id of the font of this text. */
  private int fontId;
  /** The extrude vector. */
  private PAN_CtlPoint extrude;
  /** The height of the text */
  private double height;
  /** The horizontal width scale factor. */
  private double widthFactor;
  /** The vertical alignment. */
  private byte vAlign;
  /** The horizontal alignment. */
  private byte hAlign;
  /** The insertion point of the text. */
  private PAN_CtlPoint insertion;
  /** The orientation of the string. */
  private double orientation;
  /** True if text is upside down. */
  private boolean upsideDown;
  /** True if text is written backwards. */
  private boolean backwards;
  /** The obliqueness of the string. */
  private double italicAngle;
  /** True if vertical mode is set. */
  private boolean vertical;
  /** Insertion points */
  private PAN_CtlPoint[] insertionPoints = new PAN_CtlPoint[100];
  /** String has been flagged. */
  private boolean flagged;
  
  /**
   * Created on the first read and reset in place afterwards.
   */
  private PAN_CtlPoint origin;
  private HMatrix matrix = new HMatrix();
  /** 2D view of matrix, built on demand and dropped whenever a record is read. */
  private Transform2D transform = null;
  /**
   * Spans the four corner points from the stream, widened by the extrude vector. Created on the
   * first read and reset in place after that.
   */
  private PAN_CtlRange range = null;
  
  
  public TextRecord() {
  }
  
  /** @return the number of characters. */
  @Override
  public int getLength() {
    return length;
  }

  /** @return the characters. */
  @Override
  public char[] getChars() {
    return chars;
  }

  /** @return the length of the display characters. */
  public int getDisplayLength() {
    // A zero alternative length means the display text is the main text.
    return altLength == 0 ? length : altLength;  
  }
  
  /** @return display characters as array. */
  public char[] getDisplayChars() {
    // The array may be longer than getDisplayLength because buffers are reused across reads. Only
    // that many leading entries are current.
    return altLength == 0 ? chars : altChars;
  }
  
  /** @return the font id. */
  public int getTextFontId() {
    return fontId;
  }

  /** @return the extruding vector, or <code>null</code> if it is zero or absent. */
  public PAN_CtlPoint getExtrude() {
    return extrude == null ||
        (extrude.x == 0.0 && extrude.y == 0.0 && extrude.z == 0.0) ? null : extrude;
  }

  /** @return the height. */
  public double getHeight() {
    return height;
  }

  /** @return the width factor. */
  public double getWidthFactor() {
    return widthFactor;
  }

  /** @return the vertical alignment. */
  public byte getVAlign() {
    return vAlign;
  }

  /** @return the horizontal alignment. */
  public byte getHAlign() {
    return hAlign;
  }

  /** @return the insertion point. */
  public PAN_CtlPoint getInsertion() {
    return insertion;
  }

  /** @return the orientation. */
  public double getOrientation() {
    return orientation;
  }

  /** @return whether the text is upside down. */
  public boolean isUpsideDown() {
    return upsideDown;
  }

  /** @return whether the text is backwards. */
  public boolean isBackwards() {
    return backwards;
  }

  /** @return the italic angle. */
  public double getItalicAngle() {
    return italicAngle;
  }

  /** @return whether vertical mode is set. */
  public boolean isVertical() {
    return vertical;
  }
  
  public PAN_CtlPoint getOrigin() {
    return origin;
  }
  
  public HMatrix getMatrix() {
    return matrix;
  }

  /** @return the font index of the text (the packed font id). */
  public int getFontIndex() {
    return fontId;
  }

  /** @return the 2D part of the text matrix, mapping text space onto the page. */
  public Transform2D getTransform() {
    // Built lazily from matrix. readData clears it, so a view of an older matrix is never
    // returned.
    if (transform == null) {
      transform = new Transform2D(matrix);
    }
    return transform;
  }

  /**
   * @return true when the per-character insertion offsets are applied after the text matrix
   * (page space), false when they are applied in text space before it. Carried by the record flag.
   */
  public boolean hasOffsetAfterTransform() {
    return flagged;
  }
  
  /** @return an array of insertion points. */
  public PAN_CtlPoint[] getInsertionPoints() {
    return insertionPoints;
  }

  public boolean isFlagged() {
    return flagged;
  }
  
  /**
   * @see com.melsanor.cmf.records.MetaRecord#readData(java.io.DataInput, com.melsanor.cmf.records.RecordHeader)
   */
  @Override
  public void readData(final DataInput in, final RecordHeader recordHeader) throws IOException {
    this.length = in.readInt();
    if (length < 0) {
      // A negative count is reported as a corrupt stream instead of failing at allocation.
      throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
    }
    // The buffer is kept when large enough, so after a shorter record chars may be longer than
    // length.
    if (chars == null || chars.length < length) {
    this.chars = new char[length];
    }
    for (int i = 0; i < length; i++) {
      chars[i] = in.readChar();
    }
    this.altLength = in.readInt();
    if (altLength < 0) {
      throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
    }
    if (altChars == null || altChars.length < altLength) {
      this.altChars = new char[altLength];
    }
    for (int i = 0; i < altLength; i++) {
      altChars[i] = in.readChar();
    }

    // Metrics must come after both strings. readInsertionPoints checks its count against
    // getDisplayLength, which depends on length and altLength.
    this.readMetrics(in);
    if (origin == null) {
      origin = new PAN_CtlPoint();
    }
    origin.setPoint(in.readDouble(), in.readDouble());
    this.fontId = in.readInt();
    
    ArrayCodec.readMatrix(in, matrix);
    transform = null;

    double h, v;
    h = in.readDouble();
    v = in.readDouble();
    // The range starts at the first corner and is grown by the next three.
    if (range == null) {
      range = new PAN_CtlRange(h, v, h, v);
    } else {
      range.setRange(h, v, h, v);
    }
    h = in.readDouble();
    v = in.readDouble();
    range.add(h, v);
    h = in.readDouble();
    v = in.readDouble();
    range.add(h, v);
    h = in.readDouble();
    v = in.readDouble();
    range.add(h, v);
    
    // widen the range by the extrude vector
    h = this.extrude.x;
    v = this.extrude.y;
    // A positive component extends the max corner, any other component the min. Example: range
    // (0,0)-(10,5) with extrude (2,-1) becomes (0,-1)-(12,5).
    if (h != 0.0 || v != 0.0) {    
      if (h > 0.0) {
        range.max.translate(h, 0.0);
      } else {
        range.min.translate(h, 0.0);
      }
      if (v > 0.0) {
        range.max.translate(0.0,  v);
      } else {
        range.min.translate(0.0, v);
      }
    }
    // The base record data follows this record's fields in the stream, so it is read last.
    super.readData(in, recordHeader);
  }


  private void readMetrics(final DataInput in) throws IOException { 
    extrude = DataReader.readCoordinates(in, extrude);
    height = in.readDouble();
    widthFactor = in.readDouble();
    vAlign = in.readByte();
    hAlign = in.readByte();
    insertion = DataReader.readCoordinates(in, insertion);
    orientation = in.readDouble();
    // Only a byte of exactly 1 counts as true, here and in the flags below.
    upsideDown = in.readByte() == 1;
    backwards = in.readByte() == 1;
    italicAngle = in.readDouble();
    vertical = in.readByte() == 1;
    
    readInsertionPoints(in);
    flagged = in.readByte() == 1;
    // Two bytes are consumed so the fields after the metrics start at the right place.
    in.readShort(); // skipped
  }
  
  private void readInsertionPoints(final DataInput in) throws IOException {
    final int length = in.readInt();
    if (length < 0) {
      throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
    }
    // Each displayed glyph needs exactly one insertion point. Any other count is treated as a
    // corrupt stream.
    if (length != getDisplayLength()) {
      throw new IndexOutOfBoundsException("Number of insertion points (" + length +
          ") unequal to number of glyphs (" + getDisplayLength() + ")!");
    }
    // The array starts with 100 slots and only grows, so entries past length may belong to an
    // earlier record.
    if (insertionPoints.length < length) {
      insertionPoints = new PAN_CtlPoint[length];
    }
    DataReader.readPoints(in, insertionPoints, 0, length);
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
    // Returns null rather than an empty rectangle when the range is not valid, so callers must
    // check.
    if (range.isValidRange()) {
      rectangle.setFrameFromDiagonal(range.min, range.max);
      return rectangle;
    }
    return null;
  }

  @Override
  public String toString() {
    return
      new StringBuilder("MetaText : num chars = ").append(length).append(" ")
        .append((Object) chars).append(" ")
        .append(altLength).append(" ")
        .append((Object) altChars).append(" ")
        .append("font id = ").append(fontId).append(" ")
        .append(" extrude vector = ").append(extrude).append(" ")
        .append(" height = ").append(height).append(" ")
        .append(" width factor = ").append(widthFactor).append(" ")
        .append(" v align = ").append(vAlign).append(" ")
        .append(" h align = ").append(hAlign).append(" ")
        .append(" ins = ").append(insertion).append(" ")
        .append(" orientation = ").append(orientation).append(" ")
        .append(" upside down = ").append(upsideDown).append(" ")
        .append(" backwards = ").append(backwards).append(" ")
        .append(" italic angle = ").append(italicAngle).append(" ")
        .append(" vertical = ").append(vertical).toString();
  }

} // end class TextRecord
