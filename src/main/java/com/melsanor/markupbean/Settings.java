/*
 * Holds the placement settings of one file: the extent of work, type, flags, calibration and the
 * orientation values offset, scale, dpi, rotation and default view. The setters and the copy
 * constructor store newly built PAN_CtlPoint and PAN_CtlRange instances rather than the caller's
 * references, and most of them replace null with a default value. loadInfo refreshes only the
 * orientation from a PAN_CtlFileInfo.Ins.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

//;
//; This class contains the settings describing a file
//;

public class Settings {

   //; Extent of work in the file

   public PAN_CtlRange extent = null;

   public short       type = 2;
   /**
    * Starts with the low 16 bits set; the no-argument constructor does not reassign it, so every
    * new object begins with this value.
    */
   public int         flags          = 0xFFFF;
   public double      calibration    = 1;

   //; Orientation Settings 

   public PAN_CtlPoint  offset         = new PAN_CtlPoint ();
   public PAN_CtlPoint  scale          = new PAN_CtlPoint (1,1);
   public PAN_CtlPoint  dpi            = new PAN_CtlPoint (1,1);
   public double        rotation       = 0;
   public short	        defaultView    = -1;

   /**
    * Repeats the field initializers except flags, but gives extent an empty PAN_CtlRange instead
    * of null, so a fresh object has a non-null extent until setExtent(null) is called.
    */
   public Settings () {
      extent = new PAN_CtlRange (); 
      type           = 2;
      calibration    = 1.0;
      offset         = new PAN_CtlPoint ();
      scale          = new PAN_CtlPoint (1,1);
      dpi            = new PAN_CtlPoint (1,1);
      rotation       = 0;
      defaultView    = -1;
   }

   /**
    * other must not be null. A null extent in other becomes an empty range here, unlike setExtent,
    * which keeps null; the points go through the setters, so null points become the same defaults
    * as the field initializers.
    */
   public Settings (Settings other) {
      if (other.extent != null)
         extent = new PAN_CtlRange (other.extent);
      else
         extent = new PAN_CtlRange ();
      type           = other.type;
      flags          = other.flags;
      calibration    = other.calibration;
      setOffset (other.offset);
      setScale (other.scale);
      setDpi (other.dpi);
      rotation       = other.rotation; 
      defaultView    = other.defaultView;
   }

   /**
    * Unlike the copy constructor, null is stored as null, so callers reading extent afterwards
    * must allow for it.
    */
   public void setExtent (PAN_CtlRange extent) {
      if (extent != null)
         this.extent = new PAN_CtlRange (extent);
      else
         this.extent = null;

   }

   /**
    * A null offset becomes a newly built no-argument PAN_CtlPoint, the same value the field
    * initializer uses.
    */
   public void setOffset(PAN_CtlPoint offset) {
      if (offset != null)
         this.offset = new PAN_CtlPoint (offset);
      else
         this.offset = new PAN_CtlPoint ();	 
   }

   /**
    * A null scale becomes (1,1), matching the field initializer.
    */
   public void setScale(PAN_CtlPoint scale) {
      if (scale != null)
         this.scale = new PAN_CtlPoint (scale);
      else
         this.scale = new PAN_CtlPoint (1,1);	 
   }

   public void setDpi(PAN_CtlPoint dpi) {
      if (dpi != null)
         this.dpi = new PAN_CtlPoint (dpi);
      else
         this.dpi = new PAN_CtlPoint (1,1);	 
   }

   /**
    * Any int is stored as given, with no masking against the 0xFFFF default.
    */
   public void setFlags (int flags) { 
      this.flags = flags;
      return;
   }



   /**
    * Only the orientation comes from the insertion set, which holds no extent; extent, type, flags,
    * calibration and defaultView keep their current values.
    */
   public void loadInfo(PAN_CtlFileInfo.Ins info) {
      setOffset(info.offset);
      setScale(info.scale);
      setDpi(info.dpi);
      this.rotation = info.rot;
   }

   @Override
   public String toString() {
       // flags and defaultView are left out of this text.
       return
           "Ext = " + extent + ", type = " + type +
           ", cal = " + calibration + ", off = " + offset + " scale = " + scale +
           ", dpi = " + dpi + ", rot = " + rotation;
   }

}
