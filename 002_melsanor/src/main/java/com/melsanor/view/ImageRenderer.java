package com.melsanor.view;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.Layer;
import com.melsanor.model.OverlayEntry;
import com.melsanor.model.RasterImageCache;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Draws a raster layer, optionally wrapped as an overlay entry, and reports progress to the
 * options' component through the ImageObserver callback.
 */
public class ImageRenderer extends ImageRenderer2
  implements ImageObserver
{
  private ImageObserver observer = null;
  private boolean suppressUpdates;

  @Override
  public int renderModel(Graphics paramGraphics, RenderOptions paramRenderOptions, Layer paramLayer)
    throws InterruptedException
  {
    // The whole render runs under the renderer lock, so only one thread draws through this
    // instance at a time.
    synchronized (getLock()) {
      RasterImageCache localRasterImageCache = null;
      PAN_Overlay localPAN_Overlay = null;
      if ((paramLayer instanceof OverlayEntry)) {
        OverlayEntry localOverlayEntry = (OverlayEntry)paramLayer;
        localRasterImageCache = (RasterImageCache)localOverlayEntry.getInner();
        localPAN_Overlay = localOverlayEntry.getOverlay();
      } else {
        // A layer that is not an overlay entry must itself be a RasterImageCache, or the cast
        // fails with ClassCastException.
        localRasterImageCache = (RasterImageCache)paramLayer;
      }

      paramRenderOptions.getPageSize();

      Transform2D localTransform2D1 = ViewTransform.computeTransform(paramRenderOptions);
      // The plain view transform is kept here because the overlay bounds reported at the end are
      // computed from it, not from the composed transform.
      Transform2D localTransform2D2 = localTransform2D1;

      Image localImage = null;
      Object localObject = null;
      Transform2D localTransform2D3 = null;

      RenderOptions localRenderOptions = paramRenderOptions;

      // Three paths: a cache without a renderer draws one pre-rendered image, an overlay with a
      // renderer is rendered at device resolution into its parallelogram, and the remaining case
      // draws bands with only a translation.
      if (!localRasterImageCache.hasRenderer()) {
        localImage = localRasterImageCache.getRenderedImage(paramRenderOptions);
        if (paramRenderOptions.getTransfrom() != null) {
          localTransform2D3 = new Transform2D(paramRenderOptions.getTransfrom());
          // The options transform is applied first, then the view transform, so source points pass
          // through both.
          localTransform2D3.applyTransform(localTransform2D1);
          localTransform2D1 = localTransform2D3;
        }
        if (localPAN_Overlay != null) {
          // A copy is made so the overlay colors do not leak into the caller's options.
          localRenderOptions = new RenderOptions(paramRenderOptions);
          applyOverlayColors(localPAN_Overlay, paramLayer.getContext().getPageInfo(), localRenderOptions);
        }
      } else if (localPAN_Overlay != null) {
        // The visible device area is taken back into the overlay's source space and clipped to the
        // overlay extents; nothing overlapping means nothing to draw.
        PAN_CtlRange localPAN_CtlRange1 = computeClipRange(paramRenderOptions);
        Transform2D localTransform2D4 = new Transform2D(localRenderOptions.getTransfrom());
        localObject = new Transform2D();
        localTransform2D4.inverse((Transform2D)localObject);
        PAN_CtlRange localPAN_CtlRange2 = TransformUtil.transformRangeInto((Transform2D)localObject, localPAN_CtlRange1, new PAN_CtlRange());
        PAN_CtlRange localPAN_CtlRange3 = localPAN_CtlRange2.intersection(localPAN_Overlay.getSrcExtents());
        if (localPAN_CtlRange3 == null) {
          return 3;
        }
        // The unit square is mapped through the overlay transform and then the view transform to
        // get the overlay's outline on the device.
        PAN_CtlPolygon localPAN_CtlPolygon1 = new PAN_CtlPolygon(new PAN_CtlPoint[] { new PAN_CtlPoint(0.0D, 0.0D), new PAN_CtlPoint(1.0D, 0.0D), new PAN_CtlPoint(1.0D, 1.0D), new PAN_CtlPoint(0.0D, 1.0D) }, 4);

        Transform2D localTransform2D5 = new Transform2D(localPAN_Overlay.getTransform());
        PAN_CtlPolygon localPAN_CtlPolygon2 = localTransform2D5.transform(localPAN_CtlPolygon1, null);
        localPAN_CtlPolygon2 = localTransform2D1.transform(localPAN_CtlPolygon2, localPAN_CtlPolygon2);

        PAN_CtlPoint localPAN_CtlPoint1 = localPAN_CtlPolygon2.getPoint(0);
        PAN_CtlPoint localPAN_CtlPoint2 = localPAN_CtlPolygon2.getPoint(1);
        PAN_CtlPoint localPAN_CtlPoint3 = localPAN_CtlPolygon2.getPoint(2);
        PAN_CtlPoint localPAN_CtlPoint4 = localPAN_CtlPolygon2.getPoint(3);

        PAN_Line localPAN_Line = new PAN_Line(localPAN_CtlPoint1, localPAN_CtlPoint2);

        // The projections give perpendicular distances, so a sheared or rotated overlay still
        // yields its true side lengths.
        PAN_CtlPoint localPAN_CtlPoint5 = localPAN_Line.project(localPAN_CtlPoint3, null);
        localPAN_Line.setLine(localPAN_CtlPoint2, localPAN_CtlPoint3);
        PAN_CtlPoint localPAN_CtlPoint6 = localPAN_Line.project(localPAN_CtlPoint4, null);

        // Device-space width and height of the overlay's parallelogram
        double d1 = localPAN_CtlPoint4.distanceFrom(localPAN_CtlPoint6);
        double d2 = localPAN_CtlPoint3.distanceFrom(localPAN_CtlPoint5);

        Transform2D localTransform2D6 = new Transform2D();
        PAN_CtlRange localPAN_CtlRange4;
        // Flag 8 applies the file's own insertion rotation and flip inside the unit square, before
        // placement.
        if ((localPAN_Overlay.getFlags() & 8) != 0) {
          localObject = null;
          PAN_CtlFileInfo.Ins localIns = localPAN_Overlay.getFileInfo().getInsertion();
          if ((localIns.flip != 0) || (localIns.rot != 0.0D))
          {
            localPAN_CtlRange4 = new PAN_CtlRange(0.0D, 0.0D, 1.0D, 1.0D);

            localTransform2D6 = ViewTransform.applyRotationFlip(localTransform2D6, localPAN_CtlRange4, Util.getValidFileRotation(localIns.rot), localIns.flip);

            // An odd number of quarter turns swaps width and height
            int i = Math.rint(localIns.rot / 1.5707963267948966D) % 2.0D == 1.0D ? 1 : 0;
            if (i != 0) {
              double d5 = d1;
              d1 = d2;
              d2 = d5;
            }
          }

        }

        PAN_CtlRange localPAN_CtlRange5 = localPAN_Overlay.getSrcExtents();

        // The pixel size requested is only the visible fraction of the overlay. For example, a
        // width of 800 with half the source visible asks for 400 pixels.
        double d3 = d1 * localPAN_CtlRange3.width() / localPAN_CtlRange5.width();
        double d4 = d2 * localPAN_CtlRange3.height() / localPAN_CtlRange5.height();

        // Less than one pixel in either direction is treated as nothing to draw.
        if ((d3 < 1.0D) || (d4 < 1.0D)) {
          return 3;
        }

        // A copy is made so these settings do not change the caller's options; the bands or the
        // image below are drawn with the same copy.
        RenderOptions localRenderOptions2 = new RenderOptions(localRenderOptions);
        localRenderOptions = localRenderOptions2;

        localRenderOptions2.setSource(localPAN_CtlRange3);
        localRenderOptions2.setDestination(new PAN_CtlRange(0.0D, 0.0D, d3, d4));
        // Rotation and flip are zeroed because localTransform2D6 and the overlay transform already
        // account for them.
        localRenderOptions2.setRotate(0);
        localRenderOptions2.setFlip(0);

        applyOverlayColors(localPAN_Overlay, paramLayer.getContext().getPageInfo(), localRenderOptions2);

        localRenderOptions2.setContrast(mixLevels(localPAN_Overlay.getContrast(), paramRenderOptions.getContrast(), 100));

        localImage = localRasterImageCache.getRenderedImage(localRenderOptions2);

        if ((localImage != null) && ((localImage.getHeight(null) == 0) || (localImage.getWidth(null) == 0))) {
          return 3;
        }
        // The transform is built inner to outer: scale pixels back to the unit square, shift to
        // the visible part's offset, apply the insertion rotation and flip, flip vertically when
        // the page axes disagree, then apply the overlay and view transforms.
        localTransform2D3 = new Transform2D(1.0D / d1, 0.0D, 0.0D, 1.0D / d2);
        double d7 = localPAN_CtlRange3.min.x - localPAN_CtlRange5.min.x;
        double d8 = localPAN_CtlRange3.min.y - localPAN_CtlRange5.min.y;
        double d9 = d7 / localPAN_CtlRange5.width();
        double d10 = d8 / localPAN_CtlRange5.height();
        localObject = new Transform2D();
        ((Transform2D)localObject).setOffset(d9, d10);
        localTransform2D3.applyTransform((Transform2D)localObject);

        localTransform2D3.applyTransform(localTransform2D6);

        // The product of the two page heights is negative when exactly one of them has a downward
        // y axis, and only then is the unit square flipped.
        double d6 = paramRenderOptions.getPageSize().height() * localPAN_Overlay.getFileInfo().getPageSize().height();
        if (d6 < 0.0D) {
          HMatrix localHMatrix = HMatrix.IDENTITY();
          localHMatrix.translate(new PAN_CtlPoint(0.0D, 1.0D), false);
          localHMatrix.scale(1.0D, -1.0D, 1.0D, false);
          localTransform2D3.applyTransform(new Transform2D(localHMatrix));
        }

        localTransform2D3.applyTransform(localTransform2D5);
        localTransform2D3.applyTransform(localTransform2D1);

        localTransform2D1 = localTransform2D3;
      } else {
        localImage = localRasterImageCache.getRenderedImage(paramRenderOptions);
        PAN_CtlRange localPAN_CtlRange1 = paramRenderOptions.getSource();

        PAN_CtlRange localPAN_CtlRange6 = paramRenderOptions.getPageSize();

        PAN_CtlPoint localPAN_CtlPoint7 = new PAN_CtlPoint(0.0D, 0.0D);
        // A source range lying entirely inside the page needs no offset.
        if ((localPAN_CtlRange1.min.x >= localPAN_CtlRange6.min.x) && (localPAN_CtlRange1.min.y >= localPAN_CtlRange6.min.y) && (localPAN_CtlRange1.max.x <= localPAN_CtlRange6.max.x) && (localPAN_CtlRange1.max.y <= localPAN_CtlRange6.max.y))
        {
          localPAN_CtlPoint7 = new PAN_CtlPoint(0.0D, 0.0D);
        } else {
          PAN_CtlPoint localPAN_CtlPoint12 = localTransform2D1.transform(localPAN_CtlRange1.min, null);
          PAN_CtlPoint localPAN_CtlPoint13 = localTransform2D1.transform(localPAN_CtlRange1.max, null);

          int k = localRenderOptions.getRotate();
          double d14 = 0.0D;double d15 = 0.0D;
          // At 90 or 270 degrees the device x and y axes swap, so the corner nearest the origin is
          // chosen by the other axis.
          if ((k == 90) || (k == 270)) {
            d14 = localPAN_CtlPoint12.y < localPAN_CtlPoint13.y ? localPAN_CtlRange1.min.x : localPAN_CtlRange1.max.x;

            d15 = localPAN_CtlPoint12.x < localPAN_CtlPoint13.x ? localPAN_CtlRange1.min.y : localPAN_CtlRange1.max.y;
          }
          else {
            d14 = localPAN_CtlPoint12.x < localPAN_CtlPoint13.x ? localPAN_CtlRange1.min.x : localPAN_CtlRange1.max.x;

            d15 = localPAN_CtlPoint12.y < localPAN_CtlPoint13.y ? localPAN_CtlRange1.min.y : localPAN_CtlRange1.max.y;
          }

          double d16 = d14;
          double d17 = d15;
          if (d14 < localPAN_CtlRange6.min.x) {
            d16 = localPAN_CtlRange6.min.x;
          } else if (d14 > localPAN_CtlRange6.max.x) {
            d16 = localPAN_CtlRange6.max.x;
          }
          if (d15 < localPAN_CtlRange6.min.y) {
            d17 = localPAN_CtlRange6.min.y;
          } else if (d15 > localPAN_CtlRange6.max.y) {
            d17 = localPAN_CtlRange6.max.y;
          }
          PAN_CtlPoint localPAN_CtlPoint8 = localTransform2D1.transform(new PAN_CtlPoint(d16, d17), null);

          PAN_CtlPoint localPAN_CtlPoint9 = localTransform2D1.transform(new PAN_CtlPoint(d14, d15), null);

          // The offset is the device distance between the corner clamped to the page and the
          // unclamped corner, so the image starts at the page edge.
          localPAN_CtlPoint7 = localPAN_CtlPoint8.offset(localPAN_CtlPoint9);
        }

        localObject = new Transform2D();
        ((Transform2D)localObject).translate(localPAN_CtlPoint7);
        localTransform2D1 = (Transform2D)localObject;

      }

      // The layer is skipped only when neither a whole image nor any band exists.
      if ((localImage == null) && (localRasterImageCache.getBandCount() == 0)) {
        return 0;
      }

      Color localColor = null;
      if ((!paramRenderOptions.isModeEnabled(1048576)) && (paramRenderOptions.fillBackground()))
      {
        localColor = paramRenderOptions.getBackgroundColor();
      }

      CGraphics2D localCGraphics2D = Graphics2DFactory.createGraphics2D(paramGraphics);
      localCGraphics2D.setTransform(localTransform2D1);

      // The observer is stored in a field so that imageUpdate and drawSegments can forward to it.
      this.observer = paramRenderOptions.getComponent();
      int j;
      // Drawing happens under the options' image lock as well as the renderer lock.
      synchronized (paramRenderOptions.getImageLock()) {
        if (localRasterImageCache.getBandCount() > 0)
        {
          PAN_CtlRange localPAN_CtlRange7 = computeClipRange(paramRenderOptions);

          if (localPAN_CtlRange7 == null) {
            return 3;
          }

          if (localPAN_Overlay != null) {
            PAN_CtlRange localPAN_CtlRange8 = localPAN_Overlay.getSrcExtents();
            Transform2D localTransform2D9 = new Transform2D();
            HMatrix localHMatrix2 = HMatrix.IDENTITY();
            // The overlay extents are flipped vertically about the overlay's page height before
            // they are intersected with the clip.
            PAN_CtlPoint localPAN_CtlPoint3 = new PAN_CtlPoint(0.0D, localPAN_Overlay.getFileInfo().getPageSize().height());

            localHMatrix2.translate(localPAN_CtlPoint3, false);
            localHMatrix2.scale(1.0D, -1.0D, 1.0D, false);
            localTransform2D9.setTransform(localHMatrix2);

            localPAN_CtlRange8 = TransformUtil.transformRangeInto(localTransform2D9, localPAN_CtlRange8, new PAN_CtlRange());

            if (paramRenderOptions.getTransfrom() != null) {
              localObject = new Transform2D(paramRenderOptions.getTransfrom());
              localTransform2D3 = new Transform2D();
              // When the options transform cannot be inverted, the clip is not narrowed.
              if (((Transform2D)localObject).inverse(localTransform2D3) != null) {
                PAN_CtlRange localPAN_CtlRange9 = new PAN_CtlRange(localPAN_CtlRange7);
                TransformUtil.transformRangeInto(localTransform2D3, localPAN_CtlRange9, localPAN_CtlRange9);

                localPAN_CtlRange8 = localPAN_CtlRange8.intersection(localPAN_CtlRange9);
              }
            }
            if (localPAN_CtlRange8 == null) {
              return 3;
            }
            localPAN_CtlRange7 = localPAN_CtlRange8;
          }

          // The color option is saved and restored, so the forced setting does not outlast this
          // draw.
          int i = localCGraphics2D.getImageColorOption();

          if ((paramRenderOptions.isModeEnabled(8388864)) && (!paramRenderOptions.isModeEnabled(33554432)))
          {
            localCGraphics2D.setImageColorOption(1);
          }

          if ((localPAN_Overlay != null) && (!localRasterImageCache.hasRenderer()))
          {
            localCGraphics2D.setImageRenderingBrightness(mixLevels(localPAN_Overlay.getBrightness(), paramRenderOptions.getBrightness(), 100));

            localCGraphics2D.setImageRenderingContrast(mixLevels(localPAN_Overlay.getContrast(), paramRenderOptions.getContrast(), 100));
          }

          if (localPAN_Overlay != null) {
            // Overlay band drawing always restarts at the first band.
            localRenderOptions.setDisplayListIndex(0);
          }
          j = drawSegments(localCGraphics2D, localRasterImageCache, localPAN_CtlRange7, localRenderOptions, localColor);

          if (localPAN_Overlay != null) {
            // Brightness and contrast are reset to 0 instead of the previous values, so any
            // earlier setting on the graphics is lost.
            localCGraphics2D.setImageRenderingBrightness(0);
            localCGraphics2D.setImageRenderingContrast(0);
          }

          localCGraphics2D.setImageColorOption(i);
        } else {
          int i = localCGraphics2D.getImageColorOption();

          if ((paramRenderOptions.isModeEnabled(8388864)) && (!paramRenderOptions.isModeEnabled(33554432)))
          {
            localCGraphics2D.setImageColorOption(1);
          }

          if ((localPAN_Overlay != null) && (!localRasterImageCache.hasRenderer()))
          {
            localCGraphics2D.setImageRenderingBrightness(mixLevels(localPAN_Overlay.getBrightness(), paramRenderOptions.getBrightness(), 100));

            localCGraphics2D.setImageRenderingContrast(mixLevels(localPAN_Overlay.getContrast(), paramRenderOptions.getContrast(), 100));
          }

          PAN_CtlRange localPAN_CtlRange2 = localRenderOptions.getDestination();
          // A drawImage that completes is returned as 3, and an incomplete one as 0.
          j = localCGraphics2D.drawImage(localImage, localPAN_CtlRange2.min.x, localPAN_CtlRange2.min.y, localColor, this) ? 3 : 0;

          if (localPAN_Overlay != null) {
            localCGraphics2D.setImageRenderingBrightness(0);
            localCGraphics2D.setImageRenderingContrast(0);
          }

          localCGraphics2D.setImageColorOption(i);
        }
      }

      if (j == 0) {
        Messages.debugMsg(10, "failed to draw image");
      }

      PAN_CtlRange localPAN_CtlRange10 = paramRenderOptions.getDestination();

      if (localPAN_Overlay != null) {
        PAN_CtlRange localPAN_CtlRange4 = localPAN_Overlay.getSrcExtents();

        Transform2D localTransform2D7 = new Transform2D(paramRenderOptions.getTransfrom());
        localTransform2D7.applyTransform(localTransform2D2);

        PAN_CtlPolygon localPAN_CtlPolygon3 = TransformUtil.transformRangeToPolygon(localTransform2D7, localPAN_CtlRange4, (PAN_CtlPolygon)null);

        localPAN_CtlRange10 = new PAN_CtlRange(localPAN_CtlPolygon3.getBounds(null));
      }

      if (this.observer != null) {
        // A finished draw sends ALLBITS (32); otherwise it sends SOMEBITS (8). The mask does not
        // change the value.
        int m = (j == 3 ? 32 : 8) & 0xFFFFFFFF;

        this.observer.imageUpdate(null, m, (int)localPAN_CtlRange10.getMinX(), (int)localPAN_CtlRange10.getMinY(), (int)localPAN_CtlRange10.getWidth(), (int)localPAN_CtlRange10.getHeight());
      }

      return j;
    }
  }

  /**
   * Draws whole bands stacked from y = 0, starting with the first band that reaches the clip top
   * and stopping once past the clip bottom. A band with a non-positive height stops the loop and
   * returns false.
   */
  private boolean drawStrips(CGraphics2D paramCGraphics2D, RasterImageCache paramRasterImageCache, PAN_CtlRange paramPAN_CtlRange, RenderOptions paramRenderOptions, Color paramColor)
  {
    int i = (int)Math.ceil(paramPAN_CtlRange.min.y);
    int j = (int)Math.ceil(paramPAN_CtlRange.max.y);
    int k = 0;
    int m = paramRasterImageCache.getBandCount();
    int n = 0;
    boolean bool = true;
    while (n < m) {
      int i1 = paramRasterImageCache.getBandHeight(n);
      if (i1 <= 0)
      {
        bool = false;
        break;
      }if (k + i1 >= i)
      {
        Image localImage = paramRasterImageCache.getBandImage(n, paramRenderOptions);
        bool = (bool) && (paramCGraphics2D.drawImage(localImage, 0.0D, k, paramColor, this));
      }

      k += i1;
      if (k > j) {
        break;
      }
      n++;
    }

    return bool;
  }

  /**
   * Draws the bands that fall in the clip range into one offscreen ARGB image at device scale,
   * then draws that image once. Returns 3 when done or when there is nothing to draw, 0 on
   * failure, and -n to resume at band n. The clip range is clamped in place, so the caller's range
   * changes too.
   */
  private int drawSegments(CGraphics2D paramCGraphics2D, RasterImageCache paramRasterImageCache, PAN_CtlRange paramPAN_CtlRange, RenderOptions paramRenderOptions, Color paramColor)
  {
    if (paramPAN_CtlRange.min.x < 0.0D) {
      paramPAN_CtlRange.min.x = 0.0D;
    }
    if (paramPAN_CtlRange.min.y < 0.0D) {
      paramPAN_CtlRange.min.y = 0.0D;
    }
    int i = (int)Math.ceil(paramPAN_CtlRange.min.y);
    int j = (int)Math.ceil(paramPAN_CtlRange.max.y);

    int k = 0;
    int m = paramRasterImageCache.getBandCount();
    boolean bool1 = true;
    int i1 = 0;

    // Total height of the bands whose height is already known
    for (int i2 = 0; i2 < m; i2++) {
      int n = paramRasterImageCache.getBandHeight(i2);
      if (n < 0) {
        bool1 = false;
        break;
      }
      k += n;
      i1++;
    }

    if ((bool1) && (j > k)) {
      j = k;
    }

    if ((k == 0) && (bool1))
    {
      Messages.debugMsg("The image file is empty or corrupted.");
      return 3;
    }

    if ((k < i) && (bool1))
    {
      Messages.error("The image itself and image source doesn't match.");
      return 3;
    }

    int i6 = paramRenderOptions.getDisplayListIndex();

    int i4 = 0;
    if (i6 < 0) {
      // A negative index resumes drawing at that band
      i6 = -i6;
      // The clip top moves down by the heights of the bands already drawn.
      for (int n = 0; n < i6; n++) {
        i4 += paramRasterImageCache.getBandHeight(n);
      }

      paramPAN_CtlRange = new PAN_CtlRange(paramPAN_CtlRange.min.x, paramPAN_CtlRange.min.y + i4, paramPAN_CtlRange.max.x, paramPAN_CtlRange.max.y);

      i = (int)Math.ceil(paramPAN_CtlRange.min.y);
    }

    if ((k == 0) || (k < i)) {
      if (i6 > 0) {
        return -i6;
      }

      return 0;
    }

    Transform2D localTransform2D = paramCGraphics2D.getTransform();
    double d1 = localTransform2D.getScaleX();
    double d2 = localTransform2D.getScaleY();

    // These are the device-pixel sizes of the offscreen image. For example, a width of 200 at
    // scale 0.5 gives 100 pixels.
    int i3 = (int)Math.round(paramPAN_CtlRange.width() * d1);
    double d3 = j > k ? k - paramPAN_CtlRange.min.y : paramPAN_CtlRange.height();

    int i5 = (int)Math.round(d3 * d2);

    if ((i3 == 0) || (i5 == 0)) {
      if (bool1) {
        return 3;
      }
      if (i6 > 0) {
        return -i6;
      }
      return 0;
    }

    double d4 = i3 / paramPAN_CtlRange.width();
    double d5 = i5 / d3;
    double d6 = 0.0D;
    double d7 = 0.0D;
    double d8 = 0.0D;
    double d9 = 0.0D;
    BufferedImage localBufferedImage = new BufferedImage(i3, i5, 2);

    CGraphics2D localCGraphics2D = Graphics2DFactory.createGraphics2D(localBufferedImage.createGraphics());
    applyInterpolation(localCGraphics2D, paramRenderOptions, d4);

    localCGraphics2D.setImageRenderingQuality(paramRenderOptions.getImageRenderingQuality());
    double d11;
    double d10 = d11 = 0.0D;
    int i7 = i4;
    // When some heights are unknown, the result asks the caller to resume at the first unknown
    // band.
    int i9 = i1 == m ? 3 : -i1;

    for (int i10 = i6; i10 < i1; i10++) {
      int n = paramRasterImageCache.getBandHeight(i10);
      if (n <= 0) {
        if (n == 0)
          i9 = 3;
        else {
          i9 = 0;
        }

        break;
      }
      int i8 = i7 + n;
      if (i8 >= paramPAN_CtlRange.min.y) {
        if (i7 >= paramPAN_CtlRange.min.y) d8 = 0.0D; else
          d8 = paramPAN_CtlRange.min.y - i7;
        if (i8 <= j) d9 = n; else {
          d9 = paramPAN_CtlRange.max.y - i7;
        }
        if (i8 <= j) d11 = i8; else {
          d11 = paramPAN_CtlRange.max.y;
        }

        double d13 = (d11 - paramPAN_CtlRange.min.y) * d5;

        // Comparing rounded device rows skips bands that would cover less than one pixel row, and
        // leaves no gaps between adjacent bands.
        if (Math.rint(d13) - Math.rint(d10) > 0.0D) {
          d6 = paramPAN_CtlRange.getMinX();
          d7 = paramPAN_CtlRange.getMaxX();

          Image localImage = paramRasterImageCache.getBandImage(i10, paramRenderOptions);
          localCGraphics2D.drawImage(localImage, 0.0D, Math.rint(d10), i3, Math.rint(d13), Math.rint(d6), Math.rint(d8), Math.rint(d7), Math.rint(d9), null, null);

          d10 = d13;
        }

      }

      i7 = i8;
      if (i7 > j) {
        break;
      }
    }

    double d12 = 0.0D;
    double d14 = 0.0D;
    // The offscreen image is scaled back to source units and placed at the clip origin; the
    // original transform is restored afterwards.
    Transform2D localTransform2D1 = new Transform2D(1.0D / d4, 0.0D, 0.0D, 1.0D / d5, paramPAN_CtlRange.min.x, paramPAN_CtlRange.min.y);

    paramCGraphics2D.transform(localTransform2D1);

    paramCGraphics2D.drawImage(localBufferedImage, d12, d14, this.observer);

    paramCGraphics2D.setTransform(localTransform2D);

    localCGraphics2D.dispose();

    localCGraphics2D = null;

    return i9;
  }

  private void applyInterpolation(CGraphics2D paramCGraphics2D, RenderOptions paramRenderOptions, double paramDouble)
  {
    int i = paramRenderOptions.getAntiAliasingSupport();
    // A factor below 1 means minifying, which uses antialiasing when bit 1 is supported;
    // magnifying needs bits 1 and 8 for interpolation.
    if (paramDouble < 1.0D) {
      if ((i & 0x1) == 1)
        paramCGraphics2D.setImageAntiAliasing(true);
    }
    else if ((paramDouble > 1.0D) && 
      ((i & 0x9) == 9)) {
      paramCGraphics2D.setInterpolation(1);
    }
  }

  /**
   * Maps the destination rectangle back into source space and returns its axis-aligned bounds.
   */
  private PAN_CtlRange computeClipRange(RenderOptions paramRenderOptions)
  {
    Transform2D localTransform2D1 = ViewTransform.computeTransform(paramRenderOptions);

    Transform2D localTransform2D2 = new Transform2D();
    localTransform2D1.inverse(localTransform2D2);

    PAN_CtlPolygon localPAN_CtlPolygon = TransformUtil.transformRangeToPolygon(localTransform2D2, paramRenderOptions.getDestination(), (PAN_CtlPolygon)null);

    return new PAN_CtlRange(localPAN_CtlPolygon.getBounds(null));
  }

  /**
   * The scale is removed from the graphics transform and each band is resized to device pixels
   * itself. Band positions come from rounding the running total, so the heights add up without
   * drift.
   */
  private boolean drawScaledStrips(CGraphics2D paramCGraphics2D, RasterImageCache paramRasterImageCache, PAN_CtlRange paramPAN_CtlRange, RenderOptions paramRenderOptions, Color paramColor)
  {
    double d1 = paramCGraphics2D.getTransform().getScaleX();
    double d2 = paramCGraphics2D.getTransform().getScaleY();

    Transform2D localTransform2D1 = paramCGraphics2D.getTransform();
    Transform2D localTransform2D2 = new Transform2D(1.0D / d1, 0.0D, 0.0D, 1.0D / d2);
    localTransform2D2.applyTransform(localTransform2D1);
    paramCGraphics2D.setTransform(localTransform2D2);

    int i = (int)Math.ceil(paramPAN_CtlRange.min.y);
    int j = (int)Math.ceil(paramPAN_CtlRange.max.y);

    int k = 0;
    int m = 0;

    int n = paramRasterImageCache.getBandCount();

    boolean bool = true;
    Image localImage = null;
    BufferedImage localBufferedImage = null;

    for (int i1 = 0; i1 < n; i1++) {
      int i2 = paramRasterImageCache.getBandHeight(i1);
      if (i2 > 0) {
        m += i2;

        int i3 = (int)Math.round(m * d2);

        int i4 = i3 - k;

        if (i4 == 0) {
          continue;
        }

        if (m >= i) {
          localImage = paramRasterImageCache.getBandImage(i1, paramRenderOptions);

          // A width that rounds to 0 is clamped to 1, because BufferedImage rejects a zero size.
          int i5 = (int)Math.round(localImage.getWidth(this) * d1);

          if (i5 == 0) i5 = 1;
          // The cast requires every band image to be a BufferedImage.
          localBufferedImage = scaleImage((BufferedImage)localImage, i5, i4, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);

          paramCGraphics2D.drawImage(localBufferedImage, 0.0D, k, paramColor, this);
        }

        k = i3;

        if (m > j) {
          break;
        }
      } else {
        bool = false;
        break;
      }
    }
    return bool;
  }

  /**
   * When the last argument is true, the steps start from the source size; otherwise the first pass
   * goes straight to the target. Steps only shrink, so a target larger than the source in one
   * dimension is reached in a single pass. Each pass halves the size but never goes below the
   * target, e.g. 1000 goes to 500, 250, then 200.
   */
  public BufferedImage scaleImage(BufferedImage paramBufferedImage, int paramInt1, int paramInt2, Object paramObject, boolean paramBoolean)
  {
    BufferedImage localBufferedImage = paramBufferedImage;
    // The result is ARGB when the source has alpha and RGB otherwise.
    int i = paramBufferedImage.getColorModel().hasAlpha() ? 2 : 1;

    int j = paramInt1;
    int k = paramInt2;
    if (paramBoolean) {
      j = paramBufferedImage.getWidth();
      k = paramBufferedImage.getHeight();
    }
    // Halve the size step by step until the target size is reached
    do
    {
      if (j > paramInt1) {
        j /= 2;
        if (j < paramInt1) {
          j = paramInt1;
        }
      } else {
        j = paramInt1;
      }

      if (k > paramInt2) {
        k /= 2;
        if (k < paramInt2) {
          k = paramInt2;
        }
      } else {
        k = paramInt2;
      }

      BufferedImage localBufferedImage2 = new BufferedImage(j, k, i);

      Graphics2D localGraphics2D = localBufferedImage2.createGraphics();
      localGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, paramObject);

      localGraphics2D.drawImage(localBufferedImage, 0, 0, j, k, null);
      localGraphics2D.dispose();

      localBufferedImage = localBufferedImage2;
    }
    while ((j != paramInt1) || (k != paramInt2));

    return localBufferedImage;
  }

  /**
   * The same as scaleImage, but the first pass reads only the rectangle from (arg 3, arg 4) to
   * (arg 5, arg 6).
   */
  public BufferedImage scaleImageRegion(BufferedImage paramBufferedImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, Object paramObject, boolean paramBoolean)
  {
    BufferedImage localBufferedImage = paramBufferedImage;
    int i = paramBufferedImage.getColorModel().hasAlpha() ? 2 : 1;

    int j = paramInt1;
    int k = paramInt2;
    if (paramBoolean) {
      j = paramBufferedImage.getWidth();
      k = paramBufferedImage.getHeight();
    }
    boolean bool = true;
    do
    {
      if (j > paramInt1) {
        j /= 2;
        if (j < paramInt1) {
          j = paramInt1;
        }
      } else {
        j = paramInt1;
      }

      if (k > paramInt2) {
        k /= 2;
        if (k < paramInt2) {
          k = paramInt2;
        }
      } else {
        k = paramInt2;
      }

      BufferedImage localBufferedImage2 = new BufferedImage(j, k, i);

      Graphics2D localGraphics2D = localBufferedImage2.createGraphics();
      localGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, paramObject);

      // Only the first pass crops the source region
      if (bool) {
        localGraphics2D.drawImage(localBufferedImage, 0, 0, j, k, paramInt3, paramInt4, paramInt5, paramInt6, null);

        bool = false;
      } else {
        localGraphics2D.drawImage(localBufferedImage, 0, 0, j, k, null);
      }

      localGraphics2D.dispose();

      localBufferedImage = localBufferedImage2;
    }
    while ((j != paramInt1) || (k != paramInt2));

    return localBufferedImage;
  }

  private void applyOverlayColors(PAN_Overlay paramPAN_Overlay, PageInfo paramPageInfo, RenderOptions paramRenderOptions)
  {
    int i = paramRenderOptions.getBackground();
    int j = paramRenderOptions.getForeground();

    // Overlay flag 4 turns on mode 1048576, which also stops renderModel from filling the
    // background.
    boolean bool = (paramPAN_Overlay.getFlags() & 0x4) != 0;

    int k = i;
    if (paramPAN_Overlay.isBgColorUsed()) {
      k = paramPAN_Overlay.getBgColor();
    }

    if (bool) {
      paramRenderOptions.enableMode(1048576);
    }
    int m = j;
    if (paramPAN_Overlay.isFgColorUsed()) {
      m = paramPAN_Overlay.getFgColor();
    }

    // Unless page hint 0x80 is set, the foreground is kept readable against the background.
    if ((paramPageInfo.getHints() & 0x80) == 0) {
      m = resolveForeground(m, k);
    }
    paramRenderOptions.setBackground(k);
    paramRenderOptions.setForeground(m);
  }

  // Replaces a foreground too close to the background with white or black
  private int resolveForeground(int paramInt1, int paramInt2)
  {
    int i = 255;
    int j = 0;
    int k = 8;
    int m = 16;

    // Colors are packed with the low byte at bit 0, then the next at bit 8, then bit 16.
    int n = paramInt2 >> j & i;
    int i1 = paramInt2 >> k & i;
    int i2 = paramInt2 >> m & i;

    if ((isColorClose(paramInt1 >> j & i, n)) && (isColorClose(paramInt1 >> k & i, i1)) && (isColorClose(paramInt1 >> m & i, i2)))
    {
      // Returns white on a background that is dark in all channels, and black otherwise.
      return (n < 128) && (i1 < 128) && (i2 < 128) ? 16777215 : 0;
    }

    return paramInt1;
  }

  private boolean isColorClose(int paramInt1, int paramInt2)
  {
    // The channels count as close when they differ by less than 65 out of 255.
    int i = 65;
    return Math.abs(paramInt1 - paramInt2) < i;
  }

  @Override
  public boolean imageUpdate(Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    if ((!this.suppressUpdates) && (this.observer != null)) {
      this.observer.imageUpdate(paramImage, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
    }

    // Always returns true, so the image producer keeps sending updates even while they are
    // suppressed.
    return true;
  }

  // Combines two levels given relative to the scale; a zero level leaves the other unchanged
  private int mixLevels(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt1 == 0) {
      return paramInt2;
    }
    if (paramInt2 == 0) {
      return paramInt1;
    }
    double d1 = (double)paramInt1 / paramInt3;
    double d2 = (double)paramInt2 / paramInt3;
    // For example, with 50 and 50 on a scale of 100: (0.5 + 0.5) times (3 - 0.25) / 4 = 0.6875, so
    // the result is 68.
    return (int)(paramInt3 * (d1 + d2) * (3.0D - d1 * d2) / 4.0D);
  }
}
