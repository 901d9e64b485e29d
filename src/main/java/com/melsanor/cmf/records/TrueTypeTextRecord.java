package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.DataReader;
import com.melsanor.util.IntPacking;

import java.io.DataInput;
import java.io.IOException;

/** Encapsulates a Metafile MetaTText record. */
public class TrueTypeTextRecord extends MetaRecord implements CharSource {

  /**
   * The low four bits of flags hold the glyph count. The value 15 escapes to an int count, which
   * is read before the index.
   */
  private static final int LENGTH_ESCAPE = 15;
  private static final int FLAG_NONE = 0;
  private static final int FLAG_16 = 16;
  private static final int FLAG_32 = 32;
  private static final int FLAG_64 = 64;
  private static final int FLAG_128 = 128;

  public static final int VALUE_0 = 0;

  public static final int VALUE_1 = 1<<0;
  public static final int VALUE_2 = 1<<1;
  public static final int VALUE_4 = 1<<2;
  public static final int VALUE_8 = 1<<3;
  public static final int VALUE_16 = 1<<4;
  public static final int VALUE_32 = 1<<5;
  public static final int VALUE_64 = 1<<6;
  public static final int VALUE_128 = 1<<7;
  public static final int VALUE_256 = 1<<8;
  public static final int VALUE_512 = 1<<9;
  public static final int VALUE_1024 = 1<<10;
  public static final int VALUE_2048 = 1<<11;
  public static final int VALUE_4096 = 1<<12;
  public static final int VALUE_8192 = 1<<13;
  public static final int VALUE_16384 = 1<<14;
  public static final int VALUE_32768 = 1<<15;
  public static final int VALUE_65536 = 1<<16;
  public static final int VALUE_131072 = 1<<17;
  public static final int VALUE_262144 = 1<<18;
  public static final int VALUE_16580 = 16580;
  public static final int VALUE_524288 = 1<<19;
  public static final int VALUE_1048576 = 1<<20;
  public static final int VALUE_2097152 = 1<<21;
  public static final int VALUE_4194304 = 1<<22;
  public static final int VALUE_8388608 = 1<<23;
  public static final int VALUE_16777216 = 1<<24;
  public static final int VALUE_33554432 = 1<<25;
  public static final int VALUE_67108864 = 1<<26;
  public static final int VALUE_134217728 = 1<<27;
  
  public static final int ALIGN_NONE = 0;
  public static final int ALIGN_8 = (1 << 3);
  public static final int ALIGN_24 = (1 << 3) + (1 << 4); 
  
  public static final int KIND_NONE = 0;
  public static final int KIND_2 = 1 << 1;
  public static final int KIND_6 = (1 << 1) + (1 << 2);
  
    
  /** Number of glyphs. */
  private int count = 0;

  /**
   * Read as a signed byte. Bit 7 still tests correctly, since sign extension keeps it set in the
   * int.
   */
  private byte flags = 0;
  private int index = -1;
  private double baseX = 0.0;
  private double baseY = 0.0;
  /**
   * glyphs and advances are reused and only grow, so they may be longer than count.
   */
  private char[] glyphs = null;
  private double[] advances = null;
  private int fontId = -1;

  private PAN_CtlPoint origin = new PAN_CtlPoint();
  private int styleFlags = 0;
  private int rotation = 0;
  private short alignFlags = 0;
  private double extra = 0.0; 
  private double shiftX = 0.0;
  private double shiftY = 0.0;
  private double width = 0.0;  
  private double height = 0.0;
  
  private int[] scratch = new int[2];
  
  private Transform2D transform = new Transform2D();
  private PAN_CtlPolygon outline = new PAN_CtlPolygon();
  
  public TrueTypeTextRecord() {
  }
  
  public PAN_CtlPoint getOrigin() {
    return origin;
  }
  
  /** @return the number of glyphs. */
  @Override
  public int getLength() {
    return count;
  }
  
  /** @return glyphs. */
  @Override
  public char[] getChars() {
    return glyphs;
  }
  

  /** @return index */
  public int getIndex() {
    return index;
  }

  /** @return advances. */
  public double[] getAdvances() {
    return advances;
  }

  /** @return baseX of insertion point. */
  public double getBaseX() {
    return baseX;
  }

  /** @return baseY of insertion point. */
  public double getBaseY() {
    return baseY;
  }

  /** @return style flags. */
  public int getStyleFlags() {
    return styleFlags;
  }

  /** @return the angle in tenths of a degree */
  public int getRotation() {
    return rotation;
  }

  /** @return the justification alignment flags. */
  public short getAlignFlags() {
    return alignFlags;
  }
    
  /** @return extra. */
  public double getExtra() {
    return extra;
  }
  
  /** @return shiftX. */
  public double getShiftX() {
    return shiftX;
  }
  
  /** @return shiftY. */
  public double getShiftY() {
    return shiftY;
  }

  /** @return width. */
  public double getWidth() {
    return width;
  }
  
  /** @return height. */
  public double getHeight() {
    return height;
  }
  
  /** @return a copy of the insertion point, free to be adjusted by the caller. */
  public PAN_CtlPoint getPosition() {
    return new PAN_CtlPoint(origin);
  }

  /** @return the packed font index carried by the record, or -1 when it has none. */
  public int getFontIndex() {
    return fontId;
  }

  /** @return the rotation angle in tenths of a degree. */
  public int getAngleTenths() {
    return rotation;
  }

  /** @return the alignment flags: bits 0x6 centre, 0x2 right, 0x18 baseline, 0x8 top. */
  public short getAlignment() {
    return alignFlags;
  }

  /** @return whether the text is mirrored horizontally (style bit 22). */
  public boolean isFlippedX() {
    return hasBit22();
  }

  /** @return whether the text is mirrored vertically (style bit 23). */
  public boolean isFlippedY() {
    return hasBit23();
  }

  /** @return the distance from the baseline to the top of the text (ascent). */
  public double getAscentOffset() {
    // shiftX holds the ascent and shiftY the descent. getBounds uses them that way.
    return shiftX;
  }

  /** @return the distance from the baseline to the bottom of the text (descent). */
  public double getDescentOffset() {
    return shiftY;
  }

  /** @return whether the text is underlined (style bit 2). */
  public boolean isUnderlined() {
    return hasBit2();
  }

  /** @return whether the text is struck out (style bit 3). */
  public boolean isStrikeout() {
    return hasBit3();
  }

  /** Bit 22: text is mirrored horizontally. */
  public boolean hasBit22() {
    return (styleFlags & (1 << 22)) != 0;
  }
  
  /** Bit 23: text is mirrored vertically. */
  public boolean hasBit23() {
    return (styleFlags & (1 << 23)) != 0;
  }

  /** @return whether style bit 17 is clear. */
  public boolean isBit17Clear() {
    return (styleFlags & (1 << 17)) == 0;
  }

  /** @return whether style bit 2 is set. */
  public boolean hasBit2() {
    return (styleFlags & (1 << 2)) != 0;
  }
  
  /** @return whether style bit 3 is set. */
  public boolean hasBit3() {
    return (styleFlags & (1 << 3)) != 0;
  }

  /**
   * @see com.melsanor.cmf.records.MetaRecord#readData(java.io.DataInput, 
   * com.melsanor.cmf.records.RecordHeader)
   */
  @Override
  public void readData(final DataInput in, final RecordHeader recordHeader) 
      throws IOException {
    // flags Bit 4 if has a font index; bit 5 if has style flags; bit 6 if has rotation
    //       bit 7 if has alignment.
    this.flags = in.readByte();
    // Example: flags 0x13 gives count 3 and a font index present.
    this.count = flags & 0xF;
    if (count == LENGTH_ESCAPE) {
      ArrayCodec.readIntArray(in, 2, scratch);
      this.count = scratch[0];
      this.index = scratch[1];
    } else {
      ArrayCodec.readIntArray(in, 1, scratch);
      this.index = scratch[0];
    }
    // Checked after the escape, where the count comes from a full int.
    if (count < 0) {
      throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
    }
    this.baseX = in.readDouble();
    this.baseY = in.readDouble();
    if (glyphs == null || glyphs.length < count) {
      this.glyphs = new char[count];
    }
    for (int i = 0; i < count; i++) {
      this.glyphs[i] = in.readChar();
    }
    if (advances == null || advances.length < count) {
      this.advances = new double[count];
    }
    DataReader.readDoubles(in, advances, 0, count);
    if ((flags & FLAG_16) != 0) {
      ArrayCodec.readIntArray(in, 2, scratch);
      this.fontId = IntPacking.pack(scratch[0], scratch[1]);
    } else {
      // Absent fields are reset, so values from an earlier read never carry over.
      this.fontId = -1;
    }
    this.origin = DataReader.readPoint(in, origin);
    
    // style flags
    if ((flags & FLAG_32) != 0) {
      this.styleFlags = in.readInt();
    } else {
      this.styleFlags = 0;
    }
    // rotation angle
    if ((flags & FLAG_64) != 0) {
      this.rotation = in.readInt();
    } else {
      this.rotation = 0;
    }
    // alignment
    if ((flags & FLAG_128) != 0) {
      this.alignFlags = in.readShort();
    } else {
      this.alignFlags = (short)0;
    }
    
    // Style flags must already be read here, because bit 18 decides whether an extra double is
    // present.
    if ((styleFlags & (1 << 18)) != 0) {
      this.extra = in.readDouble();
    } else {
      extra = 0.0;
    }
    
    // These four values are present whatever the flags.
    this.shiftX = in.readDouble();
    this.shiftY = in.readDouble();
    this.width = in.readDouble();
    this.height = in.readDouble();
  }

  /** @see com.melsanor.cmf.records.MetaRecord#hasIndex() */
  @Override
  public boolean hasIndex() {
    // True only when the record carries a font index and the packed value is the IntPacking
    // sentinel.
    return (flags & FLAG_16) != 0 && IntPacking.isSentinel(fontId);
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
    
    // The angle is stored in tenths of a degree, so 900 gives 90.
    double theta = (double)rotation/10.0d;
    boolean mirrorXAxis = hasBit22();
    boolean mirrorYAxis = hasBit23();
    // Mirroring both axes equals a half turn. It becomes 180 degrees of rotation with no
    // mirroring.
    if (mirrorXAxis && mirrorYAxis) {
        theta += 180;
        mirrorXAxis = false;
        mirrorYAxis = false;
    }

    // A vertical mirror swaps the ascent and descent sides by negating both offsets.
    double divideBySx = mirrorYAxis ? -shiftX : shiftX;
    double divideBySy = mirrorYAxis ? -shiftY : shiftY;
    
    double x = 0.0;
    double y = 0.0;
    // Centre (0x6) includes the right bit (0x2), so it must be tested first. Example: with
    // origin.x 50 and width 10, centred gives x 45 and right-aligned gives 40.
    if ((alignFlags & 6) == 6) {
      x = origin.x - width / 2.0;
    } else if ((alignFlags & 2) == 2) {
      x = origin.x - width;
    } else {
      x = origin.x;
    }
    // Baseline (0x18) includes the top bit (0x8), so it must be tested first.
    if ((alignFlags & 24) == 24) {
      y = origin.y;
    } else if ((alignFlags & 8) == 8) {
       y = origin.y + divideBySy;
    } else {
       y = origin.y - divideBySx;
    }

    // outline and transform are fields reused on every call. The result depends only on the
    // record's fields.
    outline.reset(0);
    // The four corners of the text box, ascent above y and descent below. The fifth point (x,
    // origin.y) serves as the mirror axis.
    outline.addPoint(x, y + divideBySx);
    outline.addPoint(x + width, y + divideBySx);
    outline.addPoint(x + width, y - divideBySy);
    outline.addPoint(x, y - divideBySy);
    outline.addPoint(x, origin.y);
    if (theta != 0) {
      // A single horizontal mirror reverses the direction of rotation.
      theta = mirrorXAxis ? -theta : theta;
      theta = theta * Math.PI / 180.0;
      transform.identity();
      transform.translate(-origin.x, -origin.y);
      transform.rotate(theta);
      transform.translate(origin.x, origin.y);
      outline = transform.transform(outline, outline);
    }
    if (mirrorXAxis) {
      // Reflects the four corners across the vertical line through the fifth point, which itself
      // stays put.
      final PAN_CtlPoint rotPnt = outline.points[4];
      for (int i = 0; i < 4; i++) {
        outline.points[i].x = rotPnt.x - (outline.points[i].x - rotPnt.x);
      }
    }
    return outline.getBounds(rectangle);

  }

  @Override
  public String toString() {
    return "TText :  " + count + " " + flags + " " + index + " " + baseX + " " + baseY + " " +
        glyphs + " " + advances + " " + fontId + " " + origin + " 0x" + Integer.toHexString(styleFlags) +
        " " + rotation + " 0x" + Integer.toHexString(alignFlags) + " " + extra + " " + shiftX + " " +
        shiftY +" " + height + " " + width;
  }
  
  /** Font id of this run, or -1 when the record carries no index. */
  public int getFontId() {
    // Unlike getFontIndex, this returns the value only when hasIndex holds.
    if (hasIndex()) {
      return fontId;
    }
    return -1;
  }
  
} // end class TrueTypeTextRecord
