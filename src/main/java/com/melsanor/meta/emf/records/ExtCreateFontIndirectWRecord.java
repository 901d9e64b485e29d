package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.convert.FontInfo;
import com.melsanor.meta.attributes.Font2;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMF ExtCreateFontIndirectW record: defines a logical font that can be selected as the font for a device context.
 */
public class ExtCreateFontIndirectWRecord extends NoBoundsRecord {
  /** Index of the created font in the EMF Object Table */
  private int index;
  /** Face name from the logical font. */
  private final char[] faceName = new char[32];
  
  /** Contains all the information related to the font. */
  private final Font2 font = new Font2();

  /** Size of the extended logical font structure. */
  private static final int EXT_LOGFONT_SIZE = 320;
  
  /** Returns the Index of the created font in the EMF Object Table */
  public final int getIndex() {
    return index;
  }
  
  /** Returns (a reference to) the font that was read from the EMF record. */
  public final Font2 getFont() {
    return font;
  }
  
  @Override
  public void read(DataInput in, RecordState c) throws IOException {
    // The index is read first because it precedes the logical font in the record body.
    index = in.readInt();
    readLogFont(in, c);
    // Data size minus the 4-byte index tells whether the record carries more than the plain
    // logical font; only then are the reserved block and trailing array skipped.
    if ((c.getDataSize() - 4) > EXT_LOGFONT_SIZE) {
      skipReserved(in, c);
      skipTrailingArray(in, c);
    }
  }
  
  /**
   * Reads the fixed logical font fields in stream order: five ints (20 bytes), eight single bytes,
   * then the 64-byte face name, for 92 bytes in all.
   */
  private void readLogFont(DataInput in, RecordState c) throws IOException {
    int height           = in.readInt();
    int width            = in.readInt();
    int escapement       = in.readInt();
    int orientation      = in.readInt();
    int weight           = in.readInt();
    // Each flag takes one byte, and any non-zero byte reads as true.
    boolean italic          = in.readBoolean();
    boolean underline       = in.readBoolean();
    boolean strikeOut       = in.readBoolean();
    int characterSet     = in.readByte();
    in.readByte(); // out precision
    in.readByte(); // clip precision
    in.readByte(); // quality
    in.readByte(); // pitch and family
    
    // Read the NUL-terminated face name.
    char[] faceName = this.faceName;
    // Returns the count of characters before the terminator, or 32 when no terminator is found.
    int spaceTaken = readFaceName(in, faceName);
    
    // Set flags used in CreateFont.
    int flags = 0;
    // Weight 700 and above counts as bold; lighter weights, 400 for example, stay plain.
    if (weight >= 700)
     flags |= java.awt.Font.BOLD;
    if (italic)
      flags |= java.awt.Font.ITALIC;
    // Underline and strike-through use bits 4 and 8, above the AWT bold and italic bits, so all
    // four can be combined.
    if (underline)
      flags |= 4; // underline
    if (strikeOut)
      flags |= 8; // strike-through
    
    // Only the characters before the terminator form the name. A name filling all 32 slots has no
    // terminator and uses all of them.
    String tf = new String(faceName, 0, spaceTaken);

    // Force Font Name (if necessary)
    tf = FontInfo.resolveFontName(tf);
    
    CFont lf = Graphics2DFactory.createFont(tf, flags, width, height);

    // The character set was read as a signed byte, so masking gives back 0 to 255; a byte of 0x80
    // would otherwise read as -128.
    font.setAttributes(lf, escapement, orientation, characterSet & 0xff);
  }

  private void skipReserved(DataInput in, RecordState c) throws IOException {
    // The reserved block is a fixed 256 bytes, and the record state is not consulted.
    final int EXTLOGFONT_RESERVED = 256;
    in.skipBytes(EXTLOGFONT_RESERVED);
  }
  
  private void skipTrailingArray(final DataInput di, final RecordState c) throws IOException {
    // The first int of the trailing array is read and discarded; the second is the entry count.
    di.readInt();
    // The count is read as a signed int, so a corrupt high bit makes it negative.
    int nEntries = di.readInt();
    // A zero or negative count skips nothing.
    if (nEntries <= 0)
      return;
    // Each entry takes 4 bytes, so 3 entries skip 12 bytes.
    di.skipBytes(4 * nEntries);
  }
  
  /**
   * Stores the terminator in the array too, but returns only the count of characters before it.
   */
  private int readFaceName(DataInput in, char[] faceName) throws IOException {
    int spaceTaken = 0;
    int max = faceName.length;
    char fc;
    // At most 32 UTF-16 characters are read; the field always occupies 64 bytes in the stream.
    for (; spaceTaken < max; ++spaceTaken) {
        fc = in.readChar();
        faceName[spaceTaken] = fc;
        if (fc == 0) {
          // Skip the rest of the fixed-size name field.
          in.skipBytes((max-spaceTaken-1) * 2);
          break;
        }
    }
    return spaceTaken;
  }
  
  @Override
  public void accept(RecordVisitor v) throws InterruptedException {
    v.visit(this);
  }

  @Override
  public String toString() {
    return "EMF ExtCreateFontIndirectW index: " + index + ", font: " + font;
  }
}
