/*
 * Maps an image through a Transform2D as an AWT image filter, producing an output just large
 * enough for the transformed image bounds, optionally cut to a clip rectangle. The producer must
 * call setDimensions first, which fixes the source size and the visible output rectangle. It then
 * calls setColorModel and setPixels; the colour model is adapted so that output pixels the image
 * does not cover come out transparent. Pixel blocks are either resampled straight into a reused
 * output array or, in buffered mode, gathered into a full-size copy of the source and resampled
 * once. imageComplete then hands the consumer the whole output in a single setPixels call.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class TransformImageFilter extends ImageFilter
{
   /**
    * When true, setPixels only collects source pixels, and resampling waits until imageComplete.
    */
   private boolean useBuffer = false;
   /**
    * Output raster as a byte[] or int[], matching the setPixels variant used; it is kept and
    * reused while it is large enough for the output size.
    */
   private Object outputPixels = null;
   /**
    * Full-size copy of the source in buffered mode, indexed as row * source width + column.
    */
   private Object bufferedPixels = null;

   /**
    * Model sent with the output pixels; null until adapted, which makes the next setPixels adapt
    * the incoming model.
    */
   private ColorModel colorModel = null;
   private Color transparentColor;
   private Transform2D transform = new Transform2D();
   /**
    * Source image rectangle at 0,0, with the size given in setDimensions.
    */
   private PAN_Rectangle sourceBounds = new PAN_Rectangle();
   private PAN_Rectangle destBounds = new PAN_Rectangle();
   /**
    * Transformed source bounds cut to the clip; its size gives the output size, and its top-left
    * corner maps to output pixel 0,0.
    */
   private PAN_Rectangle visibleBounds = new PAN_Rectangle();
   private PAN_Rectangle clipRect = null;
   private static final double MAX_SCALE = 10;
   /**
    * Bits ORed into copied int pixels; nonzero only for a direct model without alpha.
    */
   private int unusedBitsMask;

   public TransformImageFilter(Transform2D transform, PAN_Rectangle clip)
   {
      this(transform, clip, false);
   }

   public TransformImageFilter(Transform2D transform, PAN_Rectangle clip, boolean buffer)
   {
      transparentColor = null;
      unusedBitsMask = 0;
      useBuffer = buffer;
      // The clip is read only in setDimensions, so both values must be set before the producer
      // starts.
      setTransform(transform);
      setClip(clip);
   }

   public boolean matchesTransform(Transform2D rhs)
   {
      return transform.equals(rhs);
   }

   public boolean isWithinClip(PAN_Rectangle rect)
   {
      // A null clip accepts any rectangle, even null; with a clip set, a null rectangle is
      // rejected.
      return clipRect == null ? true : (rect == null ? false : clipRect.contains(rect));

   }

   public PAN_Rectangle getClip()
   {
      // Returns a copy, so changes to the result do not reach the filter.
      return clipRect == null ? null : new PAN_Rectangle(clipRect);
   }

   public void setTransform(Transform2D xform)
   {
      transform.setMatrix(xform);
      // Dropping the adapted model makes the next setPixels adapt the incoming model again for the
      // new transform.
      colorModel = null;
   }

   public void setClip(PAN_Rectangle rect)
   {
      // The caller's rectangle is kept, not copied, and is read only when setDimensions next runs.
      clipRect = rect;
   }

   /**
    * For each of the first two matrix rows, computes a factor that shrinks the row vector to
    * length 10 if it is longer, else 1; for a row of 30 and 40 the length is 50, so the factor is
    * 0.2.
    */
   private double[] computeScaleFactors(Transform2D xform)
   {
      double matrix[][] = xform.getMatrix();
      double scales[] = {
         1.0D, 1.0D
      };
      for(int i = 0; i < 2; i++)
      {
         double length = Math.sqrt(matrix[i][0] * matrix[i][0] + matrix[i][1] * matrix[i][1]);
         if(length > 10D)
            scales[i] = 10D / length;
      }

      return scales;
   }

   private void clampScale(Transform2D xform)
   {
      double scales[] = computeScaleFactors(xform);
      xform.scale(scales[0], scales[1]);
   }

   public void setDimensions(int width, int height)
   {
      sourceBounds.setRectangle(0.0D, 0.0D, width, height);
      // The source corners are transformed as a polygon and its bounding box taken, so a rotation
      // gives a box larger than the image itself.
      PAN_CtlPolygon poly = sourceBounds.to2DPolygon(null);
      PAN_Rectangle tempBounds = transform.transform(poly, poly).getBounds(null);
      // With a clip, the visible part is the intersection; the output size follows it, not the
      // full box kept in destBounds.
      if(clipRect != null)
         PAN_Rectangle.intersect(tempBounds, clipRect, visibleBounds);
      else
         visibleBounds.setRectangle(tempBounds);
      destBounds.setRectangle(tempBounds);
      consumer.setDimensions(getOutputWidth(), getOutputHeight());
   }

   private int getOutputWidth()
   {
      // Rounds the visible width up to a whole pixel count but drops a fraction below 1e-9: 10.0
      // gives 10, and 10.2 gives rint(10.6999...) = 11.
      return (int)Math.rint((visibleBounds.getWidth() + 0.5D) - 1.0E-009D);
   }

   private int getOutputHeight()
   {
      return (int)Math.rint((visibleBounds.getHeight() + 0.5D) - 1.0E-009D);
   }

   private PAN_CtlPoint transformPoint(int x, int y)
   {
      PAN_CtlPoint pt = new PAN_CtlPoint(x, y);
      return transform.transform(pt, pt);
   }

   private PAN_CtlPoint transformedXAxis()
   {
      return transformPoint(1, 0);
   }

   private PAN_CtlPoint transformedYAxis()
   {
      return transformPoint(0, 1);
   }

   public void setProperties(java.util.Hashtable props)
   {
      // The incoming table is cloned so the producer's copy is untouched; this filter's toString
      // is appended to a String "filters" entry or stored as a new one, and an entry of any other
      // type is left as it is.
      Hashtable newProps = (Hashtable)props.clone();
      Object prop = newProps.get("filters");
      if(prop == null)
         newProps.put("filters", toString());
      else
      if(prop instanceof String)
         newProps.put("filters", (String)prop + toString());
      consumer.setProperties(newProps);
   }

   public void setColorModel(ColorModel model)
   {
      adaptColorModel(model);
      // The consumer is told the incoming model here, while the pixels sent from imageComplete
      // carry the adapted colorModel.
      consumer.setColorModel(model);
   }

   private void adaptColorModel(ColorModel model)
   {
      colorModel = model;
      // A trivial rotation matrix with no transparent colour keeps the model as it is; otherwise
      // uncovered output pixels need a transparent value.
      if(!transform.isTrivialRotationMatrix() || transparentColor != null)
      {
         if(model instanceof IndexColorModel)
         {
            IndexColorModel inmodel = (IndexColorModel)model;
            // The palette is copied into 256 entries, and index 0 gets alpha 0, so output pixels
            // left at 0 in a new array show as transparent.
            byte buf[][] = new byte[4][256];
            inmodel.getReds(buf[0]);
            inmodel.getGreens(buf[1]);
            inmodel.getBlues(buf[2]);
            inmodel.getAlphas(buf[3]);
            buf[3][0] = 0;
            colorModel = new IndexColorModel(inmodel.getPixelSize(), 256, buf[0], buf[1], buf[2], buf[3]);
         } else
         if(model instanceof DirectColorModel)
         {
            DirectColorModel direct = (DirectColorModel)model;
            int red_mask = direct.getRedMask();
            int green_mask = direct.getGreenMask();
            int blue_mask = direct.getBlueMask();
            // The alpha mask is every bit not used by colour; with masks 0xff0000, 0xff00 and 0xff
            // it is 0xff000000 in the new 32-bit model.
            int alpha_mask = ~(red_mask | green_mask | blue_mask);
            colorModel = new DirectColorModel(32, red_mask, green_mask, blue_mask, alpha_mask);
            unusedBitsMask = direct.hasAlpha() ? 0 : alpha_mask;
         }
      }
   }

   public void setHints(int hintflags)
   {
      // The output promises top-down left-right order, complete scanlines and a single pass, since
      // imageComplete sends it as one block; only the producer's SINGLEFRAME hint (0x10) is passed
      // on.
      consumer.setHints((4 | 8 | 2) + (hintflags & 0x10));
   }

   public void setPixels(int x, int y, int w, int h, ColorModel colormodel, byte buffer[], int off, int scanSize)
   {
      // Adapts the model lazily if setColorModel was not called or a new transform reset it.
      if(colorModel == null)
         setColorModel(colormodel);
      if(useBuffer)
      {
         int imageWidth = (int)sourceBounds.getWidth();
         int imageHeight = (int)sourceBounds.getHeight();
         int pixelCount = imageWidth * imageHeight;
         // The buffer is replaced when it is missing, of the other element type or too small; a
         // replacement starts empty, so rows copied before are dropped.
         if(bufferedPixels == null || !(bufferedPixels instanceof byte[]) || ((byte[])bufferedPixels).length < pixelCount)
            bufferedPixels = new byte[pixelCount];
         // Each block row r lands at source row y + r, column x, of the full-size buffer.
         for(int r = 0; r < h; r++)
            System.arraycopy(buffer, off + r * scanSize, bufferedPixels, (r + y) * imageWidth + x, w);

      } else
      {
         // Unbuffered, each block is resampled at once, so output pixels whose source lies in
         // other blocks are filled by those later calls.
         resampleBytes(x, y, w, h, buffer, off, scanSize);
      }
   }

   public void setPixels(int x, int y, int w, int h, ColorModel colormodel, int buffer[], int off, int scanSize)
   {
      if(colorModel == null)
         setColorModel(colormodel);
      if(useBuffer)
      {
         int imageWidth = (int)sourceBounds.getWidth();
         int imageHeight = (int)sourceBounds.getHeight();
         int pixelCount = imageWidth * imageHeight;
         if(bufferedPixels == null || !(bufferedPixels instanceof int[]) || ((int[])bufferedPixels).length < pixelCount)
            bufferedPixels = new int[pixelCount];
         for(int r = 0; r < h; r++)
            System.arraycopy(buffer, off + r * scanSize, bufferedPixels, (r + y) * imageWidth + x, w);

      } else
      {
         resampleInts(x, y, w, h, buffer, off, scanSize);
      }
   }

   /**
    * Writes into the reused output every pixel whose inverse-transformed source point falls inside
    * the block x, y, w, h of buffer, walking only the output columns the transformed outline
    * covers on each row.
    */
   public void resampleBytes(int x, int y, int w, int h, byte buffer[], int startOffset, int scanlineSize)
   {
      int resultTotalWidth = getOutputWidth();
      int resultTotalHeight = getOutputHeight();
      int resultPixelCount = resultTotalWidth * resultTotalHeight;

      byte resultBuffer[] = null;
      if(outputPixels == null || !(outputPixels instanceof byte[])
              || ((byte[])outputPixels).length < resultPixelCount) {
         resultBuffer = new byte[resultPixelCount];
         outputPixels = resultBuffer;
      } else
         resultBuffer = (byte[]) outputPixels;

      // For each output scanline, intersect it with the edges of the transformed source
      // bounds to find the start and stop columns, then walk the inverse-transformed
      // source position along the scanline and copy the covered source pixels.

      // Start offset of each source row in the input buffer
      int srcPixelOffsets[] = new int[y + h];

      // Only entries y to y + h - 1 are set, so lookups are valid only for rows inside the block,
      // which the bounds test in the inner loop ensures.
      for(int j = 0; j < h; j++)
         srcPixelOffsets[j + y] = startOffset + j * scanlineSize;

      Transform2D t = new Transform2D();
      // The inverse maps output positions back to source positions.
      transform.inverse(t);

      PAN_CtlPolygon srcPoly = sourceBounds.to2DPolygon(null);
      PAN_CtlPolygon srcBounds = transform.transform(srcPoly, srcPoly);
      // Shifting by the visible corner puts the transformed source outline in output pixel
      // coordinates.
      srcBounds.translate(-visibleBounds.getX(), -visibleBounds.getY());

      PAN_CtlPoint corner = new PAN_CtlPoint(visibleBounds.getX(), visibleBounds.getY());
      PAN_CtlPoint origin = new PAN_CtlPoint(0.0D, 0.0D);
      PAN_CtlPoint xaxis = new PAN_CtlPoint(1.0D, 0.0D);
      PAN_CtlPoint yaxis = new PAN_CtlPoint(0.0D, 1.0D);

      // Source position of output pixel 0,0.
      corner = t.transform(corner, corner);

      origin = t.transform(origin, origin);
      xaxis = t.transform(xaxis, xaxis);
      yaxis = t.transform(yaxis, yaxis);

      // Subtracting the image of the origin leaves the source step for one output pixel across
      // (xaxis) and down (yaxis), without translation.
      xaxis.translate(-origin.x, -origin.y);
      yaxis.translate(-origin.x, -origin.y);

      PAN_CtlPoint point = corner;

      // For our endpoints use the right and bottom corners...
      int right = x + w;
      int bottom = y + h;
      int pos = 0;
      int trpos = 0;

      double pt_x = 0.0D, pt_y = 0.0D;
      try {
         for(int ty = 0; ty < resultTotalHeight; ty++)
         {
            // outcodes counts accepted crossings of this output row with the outline's edges,
            // stopping at two.
            int outcodes = 0;
            double isx[] = {
               0.0D, 0.0D
            };
            for(int bline = 0; bline < 4 && outcodes < 2; bline++)
            {
               double by1 = srcBounds.points[bline].y;
               double by2 = srcBounds.points[(bline + 1) % 4].y;
               // Edges spanning less than one pixel vertically are skipped, as are edges whose y
               // range, widened by half a pixel each way, does not contain ty.
               if(Math.abs(by1 - by2) < 1.0D || (by1 - 0.5D >= (double)ty || (double)ty >= by2 + 0.5D) && (by2 - 0.5D >= (double)ty || (double)ty >= by1 + 0.5D))
                  continue;
               double ratio = by2 - by1;
               double bx1 = srcBounds.points[bline].x;
               double bx2 = srcBounds.points[(bline + 1) % 4].x;
               double horz = (double)ty - by1;
               double width = bx2 - bx1;
               // Linear interpolation along the edge gives the x where it meets row ty; a crossing
               // outside the edge's x range, possible through the half-pixel widening, is not
               // counted.
               isx[outcodes] = (horz * width) / ratio + srcBounds.points[bline].x;
               if(bx1 <= isx[outcodes] && isx[outcodes] <= bx2 || bx2 <= isx[outcodes] && isx[outcodes] <= bx1)
                  outcodes++;
            }

            // Without two crossings at least 2 pixels apart, the whole output row is walked.
            if(outcodes != 2 || Math.abs(isx[0] - isx[1]) < 2D)
            {
               isx[0] = 0.0D;
               isx[1] = resultTotalWidth;
            }
            // Widening the span by half a pixel on the left and 1.5 on the right covers edge
            // pixels: crossings 3.2 and 7.8 give tx = rint(2.7) = 3 and toEndX = rint(9.3) = 9, so
            // columns 3 to 8.
            int tx = isx[0] > isx[1] ? (int)Math.rint(isx[1] - 0.5D) : (int)Math.rint(isx[0] - 0.5D);
            int toEndX = isx[0] > isx[1] ? (int)Math.rint(isx[0] + 1.5D) : (int)Math.rint(isx[1] + 1.5D);
            if(tx < 0)
               tx = 0;
            if(toEndX > resultTotalWidth)
               toEndX = resultTotalWidth;
            // Source position of the first walked column: the row's start point plus tx steps.
            pt_x = point.x + tx * xaxis.x;
            pt_y = point.y + tx * xaxis.y;
            trpos = 0;
            pos = ty * resultTotalWidth + tx;
            while(tx < toEndX)
            {
               // The extra tests reject positions less than one pixel before x or y, which the int
               // casts would truncate onto the first column or row; with y = 0, pt_y = -0.5 casts
               // to 0 but is refused.
               if((int)pt_x >= x && (int)pt_x < right && (int)pt_y >= y && (int)pt_y < bottom
                       && (-1D >= pt_y - (double)y || pt_y - (double)y >= 0.0D)
                       && (-1D >= pt_x - (double)x || pt_x - (double)x >= 0.0D))
               {
                  // Offset is the row start in buffer plus the column relative to the block's left
                  // edge.
                  trpos = srcPixelOffsets[(int)pt_y] + (int)pt_x - x;
                  resultBuffer[pos] = buffer[trpos];
               }

               // For bytes the colour of the index is compared, ignoring alpha, with the
               // transparent colour; a match becomes index 0, which adaptColorModel made transparent.
               if(transparentColor != null && (colorModel.getRGB(resultBuffer[pos] & 0xff) | 0xff000000) == transparentColor.getRGB())
                  resultBuffer[pos] = 0;
               pt_x += xaxis.x;
               pt_y += xaxis.y;
               tx++;
               pos++;
            }
            // The next output row starts one yaxis step further on in the source.
            point.x += yaxis.x;
            point.y += yaxis.y;
         }

      }
      catch (Exception exc) {
         // Any exception ends resampling for the remaining rows; the position reached is logged
         // and nothing is rethrown, so imageComplete still sends whatever was written.
         Messages.debugMsg("pos = " + pos + ", pt = " + pt_x + "," + pt_y);
         Messages.debugMsg("trpos  = " + trpos);
         Messages.debugMsg("Exception =", exc);
      }
   }

   /**
    * Same walk as resampleBytes for int pixels; the differences are noted below.
    */
   public void resampleInts(int x, int y, int w, int h, int buffer[], int startOffset, int scanlineSize)
   {
      int resultTotalWidth = getOutputWidth();
      int resultTotalHeight = getOutputHeight();
      int resultPixelCount = resultTotalWidth * resultTotalHeight;

      int resultBuffer[] = null;
      if(outputPixels == null || !(outputPixels instanceof int[])
              || ((int[])outputPixels).length < resultPixelCount) {
         resultBuffer = new int[resultPixelCount];
         outputPixels = resultBuffer;
      } else
         resultBuffer = (int[]) outputPixels;

      // For each output scanline, intersect it with the edges of the transformed source
      // bounds to find the start and stop columns, then walk the inverse-transformed
      // source position along the scanline and copy the covered source pixels.

      // Start offset of each source row in the input buffer
      int srcPixelOffsets[] = new int[y + h];

      for(int j = 0; j < h; j++)
         srcPixelOffsets[j + y] = startOffset + j * scanlineSize;

      Transform2D t = new Transform2D();
      transform.inverse(t);

      PAN_CtlPolygon srcPoly = sourceBounds.to2DPolygon(null);
      PAN_CtlPolygon srcBounds = transform.transform(srcPoly, srcPoly);
      srcBounds.translate(-visibleBounds.getX(), -visibleBounds.getY());

      PAN_CtlPoint corner = new PAN_CtlPoint(visibleBounds.getX(), visibleBounds.getY());
      PAN_CtlPoint origin = new PAN_CtlPoint(0.0D, 0.0D);
      PAN_CtlPoint xaxis = new PAN_CtlPoint(1.0D, 0.0D);
      PAN_CtlPoint yaxis = new PAN_CtlPoint(0.0D, 1.0D);

      corner = t.transform(corner, corner);

      origin = t.transform(origin, origin);
      xaxis = t.transform(xaxis, xaxis);
      yaxis = t.transform(yaxis, yaxis);

      xaxis.translate(-origin.x, -origin.y);
      yaxis.translate(-origin.x, -origin.y);

      PAN_CtlPoint point = corner;

      // For our endpoints use the right and bottom corners...
      int right = x + w;
      int bottom = y + h;
      int pos = 0;
      int trpos = 0;

      double pt_x = 0.0D, pt_y = 0.0D;
      try {
         for(int ty = 0; ty < resultTotalHeight; ty++)
         {
            int outcodes = 0;
            double isx[] = {
               0.0D, 0.0D
            };
            for(int bline = 0; bline < 4 && outcodes < 2; bline++)
            {
               double by1 = srcBounds.points[bline].y;
               double by2 = srcBounds.points[(bline + 1) % 4].y;
               if(Math.abs(by1 - by2) < 1.0D || (by1 - 0.5D >= (double)ty || (double)ty >= by2 + 0.5D) && (by2 - 0.5D >= (double)ty || (double)ty >= by1 + 0.5D))
                  continue;
               double ratio = by2 - by1;
               double bx1 = srcBounds.points[bline].x;
               double bx2 = srcBounds.points[(bline + 1) % 4].x;
               double horz = (double)ty - by1;
               double width = bx2 - bx1;
               isx[outcodes] = (horz * width) / ratio + srcBounds.points[bline].x;
               if(bx1 <= isx[outcodes] && isx[outcodes] <= bx2 || bx2 <= isx[outcodes] && isx[outcodes] <= bx1)
                  outcodes++;
            }

            if(outcodes != 2 || Math.abs(isx[0] - isx[1]) < 2D)
            {
               isx[0] = 0.0D;
               isx[1] = resultTotalWidth;
            }
            // Here the span ends are truncated, not rounded: crossings 3.2 and 7.8 give tx =
            // (int)2.7 = 2 and toEndX = (int)9.3 = 9, one column more on the left than the byte
            // version.
            int tx = isx[0] > isx[1] ? (int)(isx[1] - 0.5D) : (int)(isx[0] - 0.5D);
            int toEndX = isx[0] > isx[1] ? (int)(isx[0] + 1.5D) : (int)(isx[1] + 1.5D);
            if(tx < 0)
               tx = 0;
            if(toEndX > resultTotalWidth)
               toEndX = resultTotalWidth;
            pt_x = point.x + tx * xaxis.x;
            pt_y = point.y + tx * xaxis.y;
            trpos = 0;
            pos = ty * resultTotalWidth + tx;
            while(tx < toEndX)
            {
               if((int)pt_x >= x && (int)pt_x < right && (int)pt_y >= y && (int)pt_y < bottom
                       && (-1D >= pt_y - (double)y || pt_y - (double)y >= 0.0D)
                       && (-1D >= pt_x - (double)x || pt_x - (double)x >= 0.0D))
               {
                  trpos = srcPixelOffsets[(int)pt_y] + (int)pt_x - x;
                  // Without source alpha, the unused high bits of the direct model are ORed in so
                  // that, with the alpha mask built in adaptColorModel, copied pixels come out opaque
                  // while untouched pixels stay 0 and so transparent.
                  resultBuffer[pos] = unusedBitsMask | buffer[trpos];
               }
               pt_x += xaxis.x;
               pt_y += xaxis.y;
               // The test runs after the step but still on pos, and checks every walked column,
               // whether copied in this call or not; a match clears the top 8 bits, which hold
               // alpha under the model from adaptColorModel when colour uses the low 24 bits.
               if(transparentColor != null && (resultBuffer[pos] | 0xff000000) == transparentColor.getRGB())
                  resultBuffer[pos] &= 0xffffff;
               tx++;
               pos++;
            }
            point.x += yaxis.x;
            point.y += yaxis.y;
         }

      }
      catch (Exception exc) {
         Messages.debugMsg("pos    = " + pos + ", pt = " + pt_x + "," + pt_y);
         Messages.debugMsg("trpos  = " + trpos);
         Messages.debugMsg("Exception = ", exc);
      }
   }

   public void imageComplete(int status)
   {
      // The status constants are those of ImageConsumer.
      if(status != IMAGEERROR && status != IMAGEABORTED)
      {
         // A null model means no model or pixels arrived; the consumer is sent status 1, which is
         // IMAGEERROR.
         if(colorModel == null)
         {
            consumer.imageComplete(1);
            return;
         }
         int w = (int)sourceBounds.getWidth();
         int h = (int)sourceBounds.getHeight();
         // The output array type follows whichever setPixels variant ran; in buffered mode it
         // follows the collected source buffer. Otherwise, with no output buffer, the int branch
         // is taken.
         if(useBuffer ? bufferedPixels instanceof byte[] : outputPixels instanceof byte[])
         {
            // Buffered mode resamples the whole collected source as one block, with a scan width
            // equal to the source width.
            if(useBuffer)
               resampleBytes(0, 0, w, h, (byte[])bufferedPixels, 0, w);
            // The entire output goes out in one call with a scan size equal to the output width,
            // matching the hints given in setHints.
            consumer.setPixels(0, 0, getOutputWidth(), getOutputHeight(), colorModel, (byte[])outputPixels, 0, getOutputWidth());
         } else
         {
            if(useBuffer)
               resampleInts(0, 0, w, h, (int[])bufferedPixels, 0, w);
            consumer.setPixels(0, 0, getOutputWidth(), getOutputHeight(), colorModel, (int[])outputPixels, 0, getOutputWidth());
         }
         consumer.imageComplete(status);
      } else
      {
         Messages.debugMsg("IMAGEERROR or IMAGEABORTED status = " + status);
         // Error and abort statuses are passed on without sending any pixels.
         consumer.imageComplete(status);
         return;
      }
   }

   public Object clone()
   {
      // Object.clone copies fields by reference, so a clone shares the transform, the bounds
      // rectangles and the pixel arrays with this filter.
      return (TransformImageFilter)super.clone();
   }

   public int hashCode()
   {
      // Every instance has the same hash code, so hashing alone never tells filters apart.
      return 1;
   }

   public void setTransparentColor(Color color)
   {
      // Affects the colour model only when adaptColorModel next runs, but is checked per pixel in
      // each resample; its alpha is compared too, so a colour with alpha below 255 never matches.
      transparentColor = color;
   }

   public Color getTransparentColor()
   {
      return transparentColor;
   }
}
