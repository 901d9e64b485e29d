package com.melsanor.meta.dib;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.AbstractMetafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Implements a DIB metafile object convenient for playing.
 * 
 * This class extends our metafile implementation in order to draw an 
 * image given its native pixels.
 */
class DibMetafile extends AbstractMetafile
{
   private static final boolean DEBUG = false;

   /** The file header. */
   private DibFileHeader fileHeader = new DibFileHeader();

   /** The frame from which this file was rendered. */
   private PAN_Rectangle frame = new PAN_Rectangle();

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean isFileHeaderValid()
   {
      try
      {
         ConvertedInputStream cis = openStream();
         new DibFileHeader().readFrom(cis);
         DibHeader dibInfoHeader = new DibHeader();
         dibInfoHeader.read(cis);
         // The frame is filled here as a side effect, so getFrame gives the image size after
         // detection even before play has run.
         frame.setRectangle(
            0.0,
            0.0,
            dibInfoHeader.imageWidth,
            dibInfoHeader.imageHeight);
         return true;
      }
      catch (Exception ex)
      {
         // Any failure, including a bad header size or a stream too short for either header, is
         // reported as an invalid file rather than thrown.
         Messages.debugMsg("File detection failed for BMP format", ex);
         return false;
      }
      finally
      {
         // The stream opened for detection is released on both the success and the failure path.
         closeStream();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PAN_Rectangle getFrame(PAN_Rectangle rv)
   {
      if (rv == null)
         rv = new PAN_Rectangle();
      rv.setRectangle(frame);
      return rv;
   }

   /**
    * {@inheritDoc}
    * 
    * @see AbstractMetafile#play(CGraphics2D, PAN_CtlRange,
    *      PlayOptions)
    */
   @Override
   public synchronized void play(
      CGraphics2D graphics,
      PAN_CtlRange frame,
      PlayOptions options) throws IOException, InterruptedException
   {
      // save the CTM, interpolation mode and image AA
      Transform2D tCTM = graphics.getTransform();
      int i = graphics.getInterpolation();
      boolean aa = graphics.isImageAntiAliasing();

      try
      {
         ConvertedInputStream cis = openStream();
         DibImage dibImage = new DibImage();
         dibImage.read(cis, true);

         if (options.isImageAntiAliasing())
            graphics.setImageAntiAliasing(true);
         if (options.useImageColorOption())
            graphics.setImageColorOption(2);

         Transform2D xform = null;

         // draw transformed image
         double xs = frame.getWidth() / dibImage.getWidth();
         // A zero image width or height makes these scales infinite or NaN under double division
         // rather than throwing.
         double ys = frame.getHeight() / dibImage.getHeight();

         // If required, set scaling factor same(xs == ys) before multiplying
         // with the transform matrix.
         Transform2D xf = graphics.getTransform();
         // Using the smaller scale for both axes fits the whole image inside the frame; a frame
         // 200 by 100 over a 100 by 100 image gives 1.0 on both axes instead of 2.0 and 1.0.
         if (options.isKeepAspectRatio() == true)
            xs = ys = Math.min(xs, ys);

         // The frame origin is moved into device space so the scale can be applied about that
         // point instead of about the device origin.
         PAN_CtlPoint pt = new PAN_CtlPoint(frame.min);
         xf.transform(pt, pt);
         // Translating to the origin, scaling, then translating back scales the image about the
         // frame corner, which keeps its drawn position at frame.min.
         xf.translate(-pt.x, -pt.y);
         xf.scale(xs, ys);
         xf.translate(pt.x, pt.y);
         graphics.setTransform(xf);
         graphics.drawImage(dibImage.getImage(), frame.min.x, frame.min.y, null);
         // The frame is set to the image's pixel size, not to the target range passed in.
         this.frame.setRectangle(0.0, 0.0, dibImage.getWidth(), dibImage.getHeight());
      }
      finally
      {
         // restore CTM, interpolation mode and image AA
         graphics.setTransform(tCTM);
         // Restored in finally so a failed read or draw does not leave the caller's graphics state
         // altered.
         graphics.setInterpolation(i);
         graphics.setImageAntiAliasing(aa);

         closeStream();
      }
   }

}
