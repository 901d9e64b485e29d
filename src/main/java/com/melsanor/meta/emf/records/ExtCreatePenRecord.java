/*
 * Reads an extended pen definition from the stream and stores its style, width, brush style and
 * color in a reusable Pen2 kept with the object-table index. Style entries that follow the fixed
 * fields are read into a cached float array, and whatever remains of the record is skipped so the
 * stream ends on the next record.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.Pen2;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMF_EXTCREATEPEN record.
 */
public class ExtCreatePenRecord extends NoBoundsRecord {
  private int index, bmiOffset, bmiSize, bitsOffset, bitsSize;
  private Pen2 pen = new Pen2();
  /** Cache of the style array. */
  private float[] styleArray = null;
  private byte[] dibBytes = null; 
  
  public final int getIndex() {return index;}
  public final Pen2 getPen() {return pen;}
  
  @Override
  public void read(DataInput in, RecordState c) throws IOException {
    index     = in.readInt();
    bmiOffset  = in.readInt();
    bmiSize    = in.readInt();
    bitsOffset = in.readInt();
    bitsSize   = in.readInt();
    int pstyle   =  in.readInt();
    int cwidth   =  in.readInt();
    pen.setStyleAndWidth(pstyle, cwidth);
    int pbrush   =  in.readInt();
    pen.setBrushStyle(pbrush);
    readPenColor(in,pen);
    in.readInt(); // brush hatch
    // Read the style array.
    int nStyleEntries =  in.readInt(); 
    // Rejects counts larger than the record size before any allocation; a count of zero or less
    // reads no entries.
    if (nStyleEntries > c.getSize()) {
      throw new IOException("EMF ExtCreatePen: invalid style entry count " + nStyleEntries);
    }
    if (nStyleEntries > 0) {
      // The cache only grows, so it can be longer than the current entry count.
      if (styleArray == null || styleArray.length < nStyleEntries)
        styleArray = new float[nStyleEntries];
      for (int i=0; i<nStyleEntries; i++) {
       styleArray[i] = (float) in.readInt();
      }
    }
    
    // 52 bytes is taken as the size of the part ahead of the style entries; with 3 entries
    // bytesRead is 64, and any bytes left up to c.getSize() are skipped below.
    int bytesRead = 52 + (nStyleEntries * 4);
    
    // Skip whatever is left of the record.
    int howMany = c.getSize() - bytesRead;
    if (howMany > 0) {
      in.skipBytes(howMany);
    }
  }
  
  @Override
  public void accept(RecordVisitor v) throws InterruptedException {
    v.visit(this);
  }
  
  @Override
  public String toString() {
    return "EMF ExtCreatePen index: " + index + ", pen: " + pen;
  }
}
