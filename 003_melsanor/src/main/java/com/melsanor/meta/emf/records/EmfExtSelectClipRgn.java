package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttribute;

import java.io.DataInput;
import java.io.IOException;

/** EMF_EXTSELECTCLIPRGN record.  Sets the clipping region. */
public class EmfExtSelectClipRgn extends EmfRegionRecord {
  private int mode;
  private int regionSize;
  private RegionAttribute region = new RegionAttribute();
  private PAN_Rectangle bounds = new PAN_Rectangle();
  
  /** Mode attribute.  */
  public final int getMode() {return mode;}
  /** Parsed region attribute. Returns null if region size is 0.  */
  public final RegionAttribute getRegion() {return regionSize > 0 ? region : null;}
  
  @Override
  public void read(DataInput in,  EmfStreamContext c) throws IOException {
    final int rs =  in.readInt();
    regionSize = rs;
    mode       =  in.readInt();
     // The region body is parsed only when the size is positive; otherwise nothing beyond size and
     // mode is read.
     if (rs > 0) {
       readRegion(in, region, bounds);
     } 
  }
 
  @Override
  public void accept(EmfRecordVisitor v) throws InterruptedException {
    v.visitExtSelectClipRgn(this);
  }
  
  @Override
  public String toString() {
    RegionAttribute ra = this.getRegion();
    return "EMF ExtSelectClipRgn mode: " + describeMode(mode) + 
      ", region: " + (ra != null ? ra.describe(false) : "null");
  }
}
