/*
 * Reads a clip-region record as a region byte size, a combining mode and, when the size is
 * positive, the region data itself. The parsed region is exposed only while that size is non-zero,
 * and toString shows the mode by name.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttributes;

import java.io.DataInput;
import java.io.IOException;

/** EMF_EXTSELECTCLIPRGN record.  Sets the clipping region. */
public class ExtSelectClipRgnRecord extends NoBoundsRecord {
  /**
   * Raw combining mode; describeMode maps 1 to 5 to names and shows any other value as a number.
   */
  private int mode;
  /**
   * Kept so getRegion can return null for an empty region instead of a region left over from an
   * earlier read.
   */
  private int regionSize;
  private RegionAttributes region = new RegionAttributes();
  private PAN_Rectangle bounds = new PAN_Rectangle();
  
  /** Mode attribute.  */
  public final int getMode() {return mode;}
  /** Parsed region attribute. Returns null if region size is 0.  */
  public final RegionAttributes getRegion() {return regionSize > 0 ? region : null;}
  
  @Override
  public void read(DataInput in, RecordState c) throws IOException {
    final int rs =  in.readInt();
    regionSize = rs;
    mode       =  in.readInt();
     // With a zero or negative size no region bytes are consumed and region keeps whatever it held
     // before.
     if (rs > 0) {
       readRegion(in, region, bounds);
     } 
  }
 
  @Override
  public void accept(RecordVisitor v) throws InterruptedException {
    v.visit(this);
  }
  
  /** Names the region combining modes RGN_AND 1, RGN_OR 2, RGN_XOR 3, RGN_DIFF 4, RGN_COPY 5. */
  private static String describeMode(int mode) {
    switch (mode) {
      case 1: return "RGN_AND";
      case 2: return "RGN_OR";
      case 3: return "RGN_XOR";
      case 4: return "RGN_DIFF";
      case 5: return "RGN_COPY";
      default: return "unknown (" + mode + ")";
    }
  }

  @Override
  public String toString() {
    // Goes through getRegion so an empty region prints as null.
    RegionAttributes ra = this.getRegion();
    return "EMF ExtSelectClipRgn mode: " + describeMode(mode) + 
      ", region: " + ra;
  }
}
