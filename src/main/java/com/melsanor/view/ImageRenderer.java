/*
 * Renders a raster layer, either on its own or as a placed overlay, onto an AWT Graphics through a
 * CGraphics2D wrapper, and reports progress to the caller's image observer. renderModel picks one
 * of three paths: the cache renders a full image, the cache renders an overlay at its on-screen
 * pixel size, or the cache renders an image that is shifted to stay inside the page. It then draws
 * either that image or the cache's bands, the latter through drawSegments, which composes the
 * bands into one offscreen image. The observer field is set during renderModel and is shared with
 * imageUpdate, which forwards callbacks for images drawn with this renderer as observer. The
 * scaling helpers shrink images by repeated halving, and the colour helpers adjust an overlay's
 * foreground and background and mix its brightness and contrast with those of the view.
 */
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
 * Acts as its own ImageObserver so that asynchronous image loading during a draw is relayed to the
 * component taken from the render options.
 */
public class ImageRenderer extends ImageRenderer2
  implements ImageObserver
{
  /**
   * Component from the last renderModel call; imageUpdate and drawSegments forward to it, and it
   * stays set after the call returns.
   */
  private ImageObserver observer = null;
  /**
   * While true, imageUpdate swallows callbacks instead of forwarding them.
   */
  private boolean suppressUpdates;

  /**
   * Returns 3 when drawing finished or nothing is visible, 0 when there is nothing to draw or the
   * draw failed, and a negative band index from drawSegments when band drawing must resume later.
   */
  @Override
  public int renderModel(Graphics graphics, RenderOptions options, Layer layer)
    throws InterruptedException
  {
    // Holds the lock from getLock for the whole render, so the observer field and the shared
    // transform state are not mixed between concurrent calls.
    synchronized (getLock()) {
      RasterImageCache cache = null;
      PAN_Overlay overlay = null;
      if ((layer instanceof OverlayEntry)) {
        OverlayEntry entry = (OverlayEntry)layer;
        cache = (RasterImageCache)entry.getInner();
        overlay = entry.getOverlay();
      } else {
        cache = (RasterImageCache)layer;
      }

      options.getPageSize();

      // deviceTransform starts as the view transform and is replaced on each path; viewTransform
      // keeps the original for the bounds reported at the end.
      Transform2D deviceTransform = ViewTransform.computeTransform(options);
      Transform2D viewTransform = deviceTransform;

      Image image = null;
      Object scratch = null;
      Transform2D composed = null;

      RenderOptions drawOptions = options;

      // Without a renderer, the cache produces the whole image for these options, and any options
      // transform is chained in front of the device transform.
      if (!cache.hasRenderer()) {
        image = cache.getRenderedImage(options);
        if (options.getTransfrom() != null) {
          composed = new Transform2D(options.getTransfrom());
          composed.applyTransform(deviceTransform);
          deviceTransform = composed;
        }
        if (overlay != null) {
          // A copy is taken so the overlay colours do not leak into the caller's options.
          drawOptions = new RenderOptions(options);
          applyOverlayColors(overlay, layer.getContext().getPageInfo(), drawOptions);
        }
      } else if (overlay != null) {
        // The device clip is mapped back through the inverse of the options transform, so it can
        // be intersected with the overlay's source extents.
        PAN_CtlRange deviceClip = computeClipRange(options);
        Transform2D optionsTransform = new Transform2D(drawOptions.getTransfrom());
        scratch = new Transform2D();
        optionsTransform.inverse((Transform2D)scratch);
        PAN_CtlRange sourceClip = TransformUtil.transformRangeInto((Transform2D)scratch, deviceClip, new PAN_CtlRange());
        PAN_CtlRange visibleSource = sourceClip.intersection(overlay.getSrcExtents());
        // The overlay lies wholly outside the visible area, so the render counts as finished.
        if (visibleSource == null) {
          return 3;
        }
        // The unit square is taken through the overlay transform and then into device space, which
        // gives the overlay's on-screen parallelogram.
        PAN_CtlPolygon unitSquare = new PAN_CtlPolygon(new PAN_CtlPoint[] { new PAN_CtlPoint(0.0D, 0.0D), new PAN_CtlPoint(1.0D, 0.0D), new PAN_CtlPoint(1.0D, 1.0D), new PAN_CtlPoint(0.0D, 1.0D) }, 4);

        Transform2D overlayTransform = new Transform2D(overlay.getTransform());
        PAN_CtlPolygon outline = overlayTransform.transform(unitSquare, null);
        outline = deviceTransform.transform(outline, outline);

        PAN_CtlPoint corner0 = outline.getPoint(0);
        PAN_CtlPoint corner1 = outline.getPoint(1);
        PAN_CtlPoint corner2 = outline.getPoint(2);
        PAN_CtlPoint corner3 = outline.getPoint(3);

        PAN_Line edge = new PAN_Line(corner0, corner1);

        // Each projection drops a corner onto the line through the previous edge, so the distance
        // to its foot is the perpendicular side length even when the shape is sheared or rotated.
        PAN_CtlPoint footOnFirstEdge = edge.project(corner2, null);
        edge.setLine(corner1, corner2);
        PAN_CtlPoint footOnSecondEdge = edge.project(corner3, null);

        // Device-space width and height of the overlay's parallelogram
        double deviceWidth = corner3.distanceFrom(footOnSecondEdge);
        double deviceHeight = corner2.distanceFrom(footOnFirstEdge);

        Transform2D insertionTransform = new Transform2D();
        PAN_CtlRange unitRange;
        // Flag bit 8 makes the file's insertion rotation and flip apply inside the unit square.
        if ((overlay.getFlags() & 8) != 0) {
          scratch = null;
          PAN_CtlFileInfo.Ins insertion = overlay.getFileInfo().getInsertion();
          if ((insertion.flip != 0) || (insertion.rot != 0.0D))
          {
            unitRange = new PAN_CtlRange(0.0D, 0.0D, 1.0D, 1.0D);

            // Example: a rotation of pi, which is two quarter turns, gives rint 2, and 2 % 2 is 0,
            // so width and height are not swapped.
            insertionTransform = ViewTransform.applyRotationFlip(insertionTransform, unitRange, Util.getValidFileRotation(insertion.rot), insertion.flip);

            // An odd number of quarter turns swaps width and height
            int swapSides = Math.rint(insertion.rot / 1.5707963267948966D) % 2.0D == 1.0D ? 1 : 0;
            if (swapSides != 0) {
              double swap = deviceWidth;
              deviceWidth = deviceHeight;
              deviceHeight = swap;
            }
          }

        }

        PAN_CtlRange srcExtents = overlay.getSrcExtents();

        // Only the visible share of the overlay is rendered. Example: a device width of 400 with
        // half the source width visible asks for 200 pixels.
        double pixelWidth = deviceWidth * visibleSource.width() / srcExtents.width();
        double pixelHeight = deviceHeight * visibleSource.height() / srcExtents.height();

        // Below one pixel in either direction nothing would show, so the overlay is treated as
        // drawn.
        if ((pixelWidth < 1.0D) || (pixelHeight < 1.0D)) {
          return 3;
        }

        // A copy is made so these settings do not change the caller's options; the bands or the
        // image below are drawn with the same copy.
        RenderOptions overlayOptions = new RenderOptions(drawOptions);
        drawOptions = overlayOptions;

        overlayOptions.setSource(visibleSource);
        overlayOptions.setDestination(new PAN_CtlRange(0.0D, 0.0D, pixelWidth, pixelHeight));
        // Rotation and flip are zeroed because insertionTransform and the overlay transform already
        // account for them.
        overlayOptions.setRotate(0);
        overlayOptions.setFlip(0);

        applyOverlayColors(overlay, layer.getContext().getPageInfo(), overlayOptions);

        // Contrast is passed to the cache here through the options; brightness and contrast are
        // also set on the graphics further down when the cache has no renderer.
        overlayOptions.setContrast(mixLevels(overlay.getContrast(), options.getContrast(), 100));

        image = cache.getRenderedImage(overlayOptions);

        // A null image is allowed through so that band drawing can still happen; only a zero-sized
        // image ends the render.
        if ((image != null) && ((image.getHeight(null) == 0) || (image.getWidth(null) == 0))) {
          return 3;
        }
        // The chain maps rendered pixels into the unit square (scale by 1/deviceWidth and
        // 1/deviceHeight), shifts by the visible part's offset within the source extents, and then
        // applies insertion, optional flip, overlay and device transforms, in that order.
        composed = new Transform2D(1.0D / deviceWidth, 0.0D, 0.0D, 1.0D / deviceHeight);
        // Example: source extents from 0 to 1000 with the visible part starting at 250 give a unit
        // offset of 0.25.
        double offsetX = visibleSource.min.x - srcExtents.min.x;
        double offsetY = visibleSource.min.y - srcExtents.min.y;
        double unitOffsetX = offsetX / srcExtents.width();
        double unitOffsetY = offsetY / srcExtents.height();
        scratch = new Transform2D();
        ((Transform2D)scratch).setOffset(unitOffsetX, unitOffsetY);
        composed.applyTransform((Transform2D)scratch);

        composed.applyTransform(insertionTransform);

        // A negative product means the two page heights have opposite signs, so their y axes run
        // in opposite directions and the unit square is flipped about its middle.
        double heightProduct = options.getPageSize().height() * overlay.getFileInfo().getPageSize().height();
        if (heightProduct < 0.0D) {
          HMatrix flipMatrix = HMatrix.IDENTITY();
          flipMatrix.translate(new PAN_CtlPoint(0.0D, 1.0D), false);
          flipMatrix.scale(1.0D, -1.0D, 1.0D, false);
          composed.applyTransform(new Transform2D(flipMatrix));
        }

        composed.applyTransform(overlayTransform);
        composed.applyTransform(deviceTransform);

        deviceTransform = composed;
      } else {
        // With a renderer and no overlay, the image is rendered in device pixels, and only a
        // translation remains to place it.
        image = cache.getRenderedImage(options);
        PAN_CtlRange source = options.getSource();

        PAN_CtlRange page = options.getPageSize();

        PAN_CtlPoint offset = new PAN_CtlPoint(0.0D, 0.0D);
        // When the source lies inside the page, the image needs no shift.
        if ((source.min.x >= page.min.x) && (source.min.y >= page.min.y) && (source.max.x <= page.max.x) && (source.max.y <= page.max.y))
        {
          offset = new PAN_CtlPoint(0.0D, 0.0D);
        } else {
          // The corner chosen is the one that lands at the smaller device coordinate. With a
          // rotation of 90 or 270 the axes swap, so x is picked by comparing device y and y by
          // comparing device x.
          PAN_CtlPoint deviceMin = deviceTransform.transform(source.min, null);
          PAN_CtlPoint deviceMax = deviceTransform.transform(source.max, null);

          int rotation = drawOptions.getRotate();
          double cornerX = 0.0D;double cornerY = 0.0D;
          if ((rotation == 90) || (rotation == 270)) {
            cornerX = deviceMin.y < deviceMax.y ? source.min.x : source.max.x;

            cornerY = deviceMin.x < deviceMax.x ? source.min.y : source.max.y;
          }
          else {
            cornerX = deviceMin.x < deviceMax.x ? source.min.x : source.max.x;

            cornerY = deviceMin.y < deviceMax.y ? source.min.y : source.max.y;
          }

          // The corner is clamped to the page, and the device distance between the clamped and the
          // original corner becomes the shift. Example: with an identity device transform, a
          // corner at x = -50 on a page starting at 0 gives a 50-unit shift.
          double clampedX = cornerX;
          double clampedY = cornerY;
          if (cornerX < page.min.x) {
            clampedX = page.min.x;
          } else if (cornerX > page.max.x) {
            clampedX = page.max.x;
          }
          if (cornerY < page.min.y) {
            clampedY = page.min.y;
          } else if (cornerY > page.max.y) {
            clampedY = page.max.y;
          }
          PAN_CtlPoint clampedDevice = deviceTransform.transform(new PAN_CtlPoint(clampedX, clampedY), null);

          PAN_CtlPoint cornerDevice = deviceTransform.transform(new PAN_CtlPoint(cornerX, cornerY), null);

          offset = clampedDevice.offset(cornerDevice);
        }

        scratch = new Transform2D();
        ((Transform2D)scratch).translate(offset);
        deviceTransform = (Transform2D)scratch;

      }

      // Neither an image nor bands to draw, so the render reports 0.
      if ((image == null) && (cache.getBandCount() == 0)) {
        return 0;
      }

      // The background fill is skipped while mode 1048576 is enabled, which is the mode
      // applyOverlayColors enables for overlays with flag bit 4.
      Color background = null;
      if ((!options.isModeEnabled(1048576)) && (options.fillBackground()))
      {
        background = options.getBackgroundColor();
      }

      CGraphics2D g2 = Graphics2DFactory.createGraphics2D(graphics);
      g2.setTransform(deviceTransform);

      // Stored before drawing so that imageUpdate callbacks raised during the draw reach this
      // component.
      this.observer = options.getComponent();
      int status;
      // The option's image lock is held for the draw, which keeps the cache's images stable while
      // they are read.
      synchronized (options.getImageLock()) {
        if (cache.getBandCount() > 0)
        {
          // The band path clips in source coordinates, taken from the options' destination range.
          PAN_CtlRange clip = computeClipRange(options);

          if (clip == null) {
            return 3;
          }

          // The overlay's source extents are flipped about the top of its own page, intersected
          // with the clip taken back through the inverse options transform, and then used as the
          // clip. If the inverse fails, the flipped extents are used without that intersection.
          if (overlay != null) {
            PAN_CtlRange overlayExtents = overlay.getSrcExtents();
            Transform2D flipTransform = new Transform2D();
            HMatrix flipMatrix = HMatrix.IDENTITY();
            PAN_CtlPoint pageTop = new PAN_CtlPoint(0.0D, overlay.getFileInfo().getPageSize().height());

            flipMatrix.translate(pageTop, false);
            flipMatrix.scale(1.0D, -1.0D, 1.0D, false);
            flipTransform.setTransform(flipMatrix);

            overlayExtents = TransformUtil.transformRangeInto(flipTransform, overlayExtents, new PAN_CtlRange());

            if (options.getTransfrom() != null) {
              scratch = new Transform2D(options.getTransfrom());
              composed = new Transform2D();
              if (((Transform2D)scratch).inverse(composed) != null) {
                PAN_CtlRange sourceClip = new PAN_CtlRange(clip);
                TransformUtil.transformRangeInto(composed, sourceClip, sourceClip);

                overlayExtents = overlayExtents.intersection(sourceClip);
              }
            }
            if (overlayExtents == null) {
              return 3;
            }
            clip = overlayExtents;
          }

          // The colour option is saved and restored around the draw, because the same setting is
          // used for both branches.
          int savedColorOption = g2.getImageColorOption();

          if ((options.isModeEnabled(8388864)) && (!options.isModeEnabled(33554432)))
          {
            g2.setImageColorOption(1);
          }

          // Brightness and contrast are set on the graphics here only without a renderer; with a
          // renderer the contrast was already given to the cache.
          if ((overlay != null) && (!cache.hasRenderer()))
          {
            g2.setImageRenderingBrightness(mixLevels(overlay.getBrightness(), options.getBrightness(), 100));

            g2.setImageRenderingContrast(mixLevels(overlay.getContrast(), options.getContrast(), 100));
          }

          // Index 0 makes drawSegments start at the first band for overlays, ignoring any resume
          // index in the options.
          if (overlay != null) {
            drawOptions.setDisplayListIndex(0);
          }
          status = drawSegments(g2, cache, clip, drawOptions, background);

          // Both levels are reset to zero after the draw.
          if (overlay != null) {
            g2.setImageRenderingBrightness(0);
            g2.setImageRenderingContrast(0);
          }

          g2.setImageColorOption(savedColorOption);
        } else {
          int savedColorOption = g2.getImageColorOption();

          if ((options.isModeEnabled(8388864)) && (!options.isModeEnabled(33554432)))
          {
            g2.setImageColorOption(1);
          }

          if ((overlay != null) && (!cache.hasRenderer()))
          {
            g2.setImageRenderingBrightness(mixLevels(overlay.getBrightness(), options.getBrightness(), 100));

            g2.setImageRenderingContrast(mixLevels(overlay.getContrast(), options.getContrast(), 100));
          }

          PAN_CtlRange destination = drawOptions.getDestination();
          // drawImage returning true is treated as complete (3), and false as not drawn (0).
          status = g2.drawImage(image, destination.min.x, destination.min.y, background, this) ? 3 : 0;

          if (overlay != null) {
            g2.setImageRenderingBrightness(0);
            g2.setImageRenderingContrast(0);
          }

          g2.setImageColorOption(savedColorOption);
        }
      }

      if (status == 0) {
        Messages.debugMsg(10, "failed to draw image");
      }

      // The reported area is the destination, or for an overlay the device bounding box of its
      // source extents after the options and view transforms.
      PAN_CtlRange bounds = options.getDestination();

      if (overlay != null) {
        PAN_CtlRange srcExtents = overlay.getSrcExtents();

        Transform2D overlayToDevice = new Transform2D(options.getTransfrom());
        overlayToDevice.applyTransform(viewTransform);

        PAN_CtlPolygon outline = TransformUtil.transformRangeToPolygon(overlayToDevice, srcExtents, (PAN_CtlPolygon)null);

        bounds = new PAN_CtlRange(outline.getBounds(null));
      }

      if (this.observer != null) {
        // Status 3 is reported as ALLBITS and any other status as SOMEBITS, so the component
        // repaints the covered area.
        int infoflags = (status == 3 ? ALLBITS : SOMEBITS) & 0xFFFFFFFF;

        this.observer.imageUpdate(null, infoflags, (int)bounds.getMinX(), (int)bounds.getMinY(), (int)bounds.getWidth(), (int)bounds.getHeight());
      }

      return status;
    }
  }

  /**
   * Draws bands unscaled, stacked at their cumulative heights. Bands ending above the clip top are
   * skipped, drawing stops once the stack passes the clip bottom, and a band with height zero or
   * less stops the loop and gives false.
   */
  private boolean drawStrips(CGraphics2D g2, RasterImageCache cache, PAN_CtlRange clip, RenderOptions options, Color background)
  {
    int clipTop = (int)Math.ceil(clip.min.y);
    int clipBottom = (int)Math.ceil(clip.max.y);
    int bandTop = 0;
    int bandCount = cache.getBandCount();
    int band = 0;
    boolean complete = true;
    while (band < bandCount) {
      int bandHeight = cache.getBandHeight(band);
      if (bandHeight <= 0)
      {
        complete = false;
        break;
      }if (bandTop + bandHeight >= clipTop)
      {
        Image bandImage = cache.getBandImage(band, options);
        // Once one band fails, complete stays false, and later bands are still drawn.
        complete = (complete) && (g2.drawImage(bandImage, 0.0D, bandTop, background, this));
      }

      bandTop += bandHeight;
      if (bandTop > clipBottom) {
        break;
      }
      band++;
    }

    return complete;
  }

  /**
   * Composes the bands that overlap the clip into one offscreen image at device resolution and
   * draws it with a single call. The clip range passed in has its minimum clamped to zero in
   * place. The result is 3 when all bands are known and drawn, 0 on failure, or minus the band
   * index to resume from.
   */
  private int drawSegments(CGraphics2D g2, RasterImageCache cache, PAN_CtlRange clip, RenderOptions options, Color background)
  {
    if (clip.min.x < 0.0D) {
      clip.min.x = 0.0D;
    }
    if (clip.min.y < 0.0D) {
      clip.min.y = 0.0D;
    }
    // Example: bands of 100, 100 and 100 with the clip from 150 to 250 draw the lower half of band
    // 1 and the upper half of band 2, and the loop ends after band 2.
    int clipTop = (int)Math.ceil(clip.min.y);
    int clipBottom = (int)Math.ceil(clip.max.y);

    int knownHeight = 0;
    int bandCount = cache.getBandCount();
    boolean allKnown = true;
    int knownBands = 0;

    // Total height of the bands whose height is already known
    for (int i2 = 0; i2 < bandCount; i2++) {
      int n = cache.getBandHeight(i2);
      if (n < 0) {
        allKnown = false;
        break;
      }
      knownHeight += n;
      knownBands++;
    }

    // With every height known, the clip bottom is limited to the image's real height.
    if ((allKnown) && (clipBottom > knownHeight)) {
      clipBottom = knownHeight;
    }

    if ((knownHeight == 0) && (allKnown))
    {
      Messages.debugMsg("The image file is empty or corrupted.");
      return 3;
    }

    if ((knownHeight < clipTop) && (allKnown))
    {
      Messages.error("The image itself and image source doesn't match.");
      return 3;
    }

    // A negative display list index is the value this method returned earlier, and it resumes at
    // that band.
    int startBand = options.getDisplayListIndex();

    int skippedHeight = 0;
    if (startBand < 0) {
      // A negative index resumes drawing at that band
      startBand = -startBand;
      // The heights of the skipped bands shift the clip top down, so the offscreen image starts
      // where the earlier pass stopped.
      for (int n = 0; n < startBand; n++) {
        skippedHeight += cache.getBandHeight(n);
      }

      clip = new PAN_CtlRange(clip.min.x, clip.min.y + skippedHeight, clip.max.x, clip.max.y);

      clipTop = (int)Math.ceil(clip.min.y);
    }

    // Nothing is known yet below the clip top, so the method returns the resume index or 0 and
    // draws nothing.
    if ((knownHeight == 0) || (knownHeight < clipTop)) {
      if (startBand > 0) {
        return -startBand;
      }

      return 0;
    }

    Transform2D savedTransform = g2.getTransform();
    double scaleX = savedTransform.getScaleX();
    double scaleY = savedTransform.getScaleY();

    // Sizes in pixels come from the scale of the graphics transform, so the offscreen image
    // matches device resolution.
    int pixelWidth = (int)Math.round(clip.width() * scaleX);
    double sourceHeight = clipBottom > knownHeight ? knownHeight - clip.min.y : clip.height();

    int pixelHeight = (int)Math.round(sourceHeight * scaleY);

    // A clip that rounds to zero pixels counts as finished when all heights are known; otherwise
    // the method asks to be resumed.
    if ((pixelWidth == 0) || (pixelHeight == 0)) {
      if (allKnown) {
        return 3;
      }
      if (startBand > 0) {
        return -startBand;
      }
      return 0;
    }

    // Pixels per source unit are taken from the rounded sizes, so the strips fill the offscreen
    // image exactly.
    double pixelsPerUnitX = pixelWidth / clip.width();
    double pixelsPerUnitY = pixelHeight / sourceHeight;
    double srcLeft = 0.0D;
    double srcRight = 0.0D;
    double bandSrcTop = 0.0D;
    double bandSrcBottom = 0.0D;
    BufferedImage offscreen = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);

    CGraphics2D offscreenGraphics = Graphics2DFactory.createGraphics2D(offscreen.createGraphics());
    applyInterpolation(offscreenGraphics, options, pixelsPerUnitX);

    offscreenGraphics.setImageRenderingQuality(options.getImageRenderingQuality());
    double bandEnd;
    double deviceTop = bandEnd = 0.0D;
    int bandTop = skippedHeight;
    // If only some heights are known, the result asks to resume at the first unknown band.
    int result = knownBands == bandCount ? 3 : -knownBands;

    for (int band = startBand; band < knownBands; band++) {
      int n = cache.getBandHeight(band);
      // A band of height 0 ends the loop as finished; a negative height ends it as failed.
      if (n <= 0) {
        if (n == 0)
          result = 3;
        else {
          result = 0;
        }

        break;
      }
      int bandBottom = bandTop + n;
      if (bandBottom >= clip.min.y) {
        // Only the part of the band that lies inside the clip is copied: its top is cut by the
        // clip top and its bottom by the clip bottom, both relative to the band.
        if (bandTop >= clip.min.y) bandSrcTop = 0.0D; else
          bandSrcTop = clip.min.y - bandTop;
        if (bandBottom <= clipBottom) bandSrcBottom = n; else {
          bandSrcBottom = clip.max.y - bandTop;
        }
        if (bandBottom <= clipBottom) bandEnd = bandBottom; else {
          bandEnd = clip.max.y;
        }

        // Destination rows are computed from the clip top and rounded, so neighbouring strips
        // share edges without gaps or overlap.
        double deviceBottom = (bandEnd - clip.min.y) * pixelsPerUnitY;

        // A strip that rounds to zero rows is skipped, and deviceTop then stays where it was.
        if (Math.rint(deviceBottom) - Math.rint(deviceTop) > 0.0D) {
          srcLeft = clip.getMinX();
          srcRight = clip.getMaxX();

          Image bandImage = cache.getBandImage(band, options);
          offscreenGraphics.drawImage(bandImage, 0.0D, Math.rint(deviceTop), pixelWidth, Math.rint(deviceBottom), Math.rint(srcLeft), Math.rint(bandSrcTop), Math.rint(srcRight), Math.rint(bandSrcBottom), null, null);

          deviceTop = deviceBottom;
        }

      }

      bandTop = bandBottom;
      if (bandTop > clipBottom) {
        break;
      }
    }

    double imageX = 0.0D;
    double imageY = 0.0D;
    // The offscreen image is mapped back to source units at the clip origin, so it lands under the
    // existing device transform.
    Transform2D toSource = new Transform2D(1.0D / pixelsPerUnitX, 0.0D, 0.0D, 1.0D / pixelsPerUnitY, clip.min.x, clip.min.y);

    g2.transform(toSource);

    // The transform is restored afterwards so that the caller's graphics keeps its state.
    g2.drawImage(offscreen, imageX, imageY, this.observer);

    g2.setTransform(savedTransform);

    offscreenGraphics.dispose();

    offscreenGraphics = null;

    return result;
  }

  /**
   * When shrinking (scale below 1), bit 1 of the support mask turns on anti-aliasing. When
   * enlarging, bits 1 and 8 together select interpolation 1. At a scale of exactly 1 nothing
   * changes.
   */
  private void applyInterpolation(CGraphics2D g2, RenderOptions options, double scale)
  {
    int support = options.getAntiAliasingSupport();
    if (scale < 1.0D) {
      if ((support & 0x1) == 1)
        g2.setImageAntiAliasing(true);
    }
    else if ((scale > 1.0D) && 
      ((support & 0x9) == 9)) {
      g2.setInterpolation(1);
    }
  }

  /**
   * Maps the destination range back through the inverse view transform and returns its bounding
   * box in source coordinates.
   */
  private PAN_CtlRange computeClipRange(RenderOptions options)
  {
    Transform2D view = ViewTransform.computeTransform(options);

    Transform2D inverted = new Transform2D();
    view.inverse(inverted);

    PAN_CtlPolygon sourceArea = TransformUtil.transformRangeToPolygon(inverted, options.getDestination(), (PAN_CtlPolygon)null);

    return new PAN_CtlRange(sourceArea.getBounds(null));
  }

  /**
   * Removes the scale from the graphics transform and pre-scales each band with scaleImage, so
   * bands are drawn at device size. Band images must be BufferedImage instances.
   */
  private boolean drawScaledStrips(CGraphics2D g2, RasterImageCache cache, PAN_CtlRange clip, RenderOptions options, Color background)
  {
    double scaleX = g2.getTransform().getScaleX();
    double scaleY = g2.getTransform().getScaleY();

    Transform2D original = g2.getTransform();
    // The new transform is set on the graphics and is not restored before returning.
    Transform2D unscaled = new Transform2D(1.0D / scaleX, 0.0D, 0.0D, 1.0D / scaleY);
    unscaled.applyTransform(original);
    g2.setTransform(unscaled);

    int clipTop = (int)Math.ceil(clip.min.y);
    int clipBottom = (int)Math.ceil(clip.max.y);

    int deviceTop = 0;
    int sourceBottom = 0;

    int bandCount = cache.getBandCount();

    boolean complete = true;
    Image bandImage = null;
    BufferedImage scaled = null;

    for (int band = 0; band < bandCount; band++) {
      int bandHeight = cache.getBandHeight(band);
      if (bandHeight > 0) {
        sourceBottom += bandHeight;

        // The device bottom is rounded from the cumulative source height, so rounding errors do
        // not build up. Example: scaleY 0.5 with two bands of 3 gives bottoms 2 and 3, so the
        // heights are 2 and 1.
        int deviceBottom = (int)Math.round(sourceBottom * scaleY);

        int deviceHeight = deviceBottom - deviceTop;

        // A band that rounds to no rows is skipped, and the next band covers its area.
        if (deviceHeight == 0) {
          continue;
        }

        if (sourceBottom >= clipTop) {
          bandImage = cache.getBandImage(band, options);

          int deviceWidth = (int)Math.round(bandImage.getWidth(this) * scaleX);

          if (deviceWidth == 0) deviceWidth = 1;
          // A device width of zero is raised to one, because a BufferedImage cannot have zero
          // width.
          scaled = scaleImage((BufferedImage)bandImage, deviceWidth, deviceHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);

          g2.drawImage(scaled, 0.0D, deviceTop, background, this);
        }

        deviceTop = deviceBottom;

        if (sourceBottom > clipBottom) {
          break;
        }
      } else {
        complete = false;
        break;
      }
    }
    return complete;
  }

  /**
   * Scales in passes that at most halve each side. Example: 800 to 100 with stepFromSource gives
   * 400, 200 and then 100. Without stepFromSource, or when enlarging, there is a single pass
   * straight to the target.
   */
  public BufferedImage scaleImage(BufferedImage source, int width, int height, Object interpolation, boolean stepFromSource)
  {
    BufferedImage current = source;
    int imageType = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

    // Starting at the target size makes the loop run exactly once.
    int stepWidth = width;
    int stepHeight = height;
    if (stepFromSource) {
      stepWidth = source.getWidth();
      stepHeight = source.getHeight();
    }
    // Halve the size step by step until the target size is reached
    do
    {
      // A halving that would overshoot the target is raised to the target, which ends the loop.
      if (stepWidth > width) {
        stepWidth /= 2;
        if (stepWidth < width) {
          stepWidth = width;
        }
      } else {
        stepWidth = width;
      }

      if (stepHeight > height) {
        stepHeight /= 2;
        if (stepHeight < height) {
          stepHeight = height;
        }
      } else {
        stepHeight = height;
      }

      // Each pass draws into a new image with alpha only if the source had it; the previous pass's
      // image is simply dropped.
      BufferedImage next = new BufferedImage(stepWidth, stepHeight, imageType);

      Graphics2D g2 = next.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);

      g2.drawImage(current, 0, 0, stepWidth, stepHeight, null);
      g2.dispose();

      current = next;
    }
    while ((stepWidth != width) || (stepHeight != height));

    return current;
  }

  /**
   * Same halving as scaleImage, but the first pass copies only the rectangle from (x1, y1) to (x2,
   * y2) of the source.
   */
  public BufferedImage scaleImageRegion(BufferedImage source, int width, int height, int x1, int y1, int x2, int y2, Object interpolation, boolean stepFromSource)
  {
    BufferedImage current = source;
    int imageType = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

    int stepWidth = width;
    int stepHeight = height;
    if (stepFromSource) {
      stepWidth = source.getWidth();
      stepHeight = source.getHeight();
    }
    // Later passes scale the whole of the previous result, because it already holds only the
    // region.
    boolean firstPass = true;
    do
    {
      if (stepWidth > width) {
        stepWidth /= 2;
        if (stepWidth < width) {
          stepWidth = width;
        }
      } else {
        stepWidth = width;
      }

      if (stepHeight > height) {
        stepHeight /= 2;
        if (stepHeight < height) {
          stepHeight = height;
        }
      } else {
        stepHeight = height;
      }

      BufferedImage next = new BufferedImage(stepWidth, stepHeight, imageType);

      Graphics2D g2 = next.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);

      // Only the first pass crops the source region
      if (firstPass) {
        g2.drawImage(current, 0, 0, stepWidth, stepHeight, x1, y1, x2, y2, null);

        firstPass = false;
      } else {
        g2.drawImage(current, 0, 0, stepWidth, stepHeight, null);
      }

      g2.dispose();

      current = next;
    }
    while ((stepWidth != width) || (stepHeight != height));

    return current;
  }

  /**
   * Writes the overlay's background and foreground colours into the options, falling back to the
   * current values when the overlay does not set them.
   */
  private void applyOverlayColors(PAN_Overlay overlay, PageInfo pageInfo, RenderOptions options)
  {
    int background = options.getBackground();
    int foreground = options.getForeground();

    // Flag bit 4 turns on mode 1048576, the mode that makes renderModel skip the background fill.
    boolean suppressFill = (overlay.getFlags() & 0x4) != 0;

    int bgColor = background;
    if (overlay.isBgColorUsed()) {
      bgColor = overlay.getBgColor();
    }

    if (suppressFill) {
      options.enableMode(1048576);
    }
    int fgColor = foreground;
    if (overlay.isFgColorUsed()) {
      fgColor = overlay.getFgColor();
    }

    // When hint bit 0x80 is clear, a foreground too close to the background is replaced.
    if ((pageInfo.getHints() & 0x80) == 0) {
      fgColor = resolveForeground(fgColor, bgColor);
    }
    options.setBackground(bgColor);
    options.setForeground(fgColor);
  }

  // Replaces a foreground too close to the background with white or black
  private int resolveForeground(int foreground, int background)
  {
    // Each 8-bit channel is compared on its own. Example: a foreground with every channel at 32 on
    // a background of 0 is close on all three, and the background is dark, so the result is
    // 16777215.
    int mask = 255;
    int lowShift = 0;
    int midShift = 8;
    int highShift = 16;

    int bgLow = background >> lowShift & mask;
    int bgMid = background >> midShift & mask;
    int bgHigh = background >> highShift & mask;

    if ((isColorClose(foreground >> lowShift & mask, bgLow)) && (isColorClose(foreground >> midShift & mask, bgMid)) && (isColorClose(foreground >> highShift & mask, bgHigh)))
    {
      // Black is used unless all three background channels are below 128.
      return (bgLow < 128) && (bgMid < 128) && (bgHigh < 128) ? 16777215 : 0;
    }

    return foreground;
  }

  /**
   * The difference must be strictly less than 65, so 64 counts as close and 65 does not.
   */
  private boolean isColorClose(int first, int second)
  {
    int tolerance = 65;
    return Math.abs(first - second) < tolerance;
  }

  @Override
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    // Returning true asks the image producer to keep sending updates.
    if ((!this.suppressUpdates) && (this.observer != null)) {
      this.observer.imageUpdate(img, infoflags, x, y, width, height);
    }

    return true;
  }

  // Combines two levels given relative to the scale; a zero level leaves the other unchanged
  private int mixLevels(int first, int second, int scale) {
    // Example at scale 100: 50 and 50 give fractions 0.5 and 0.5, so 100 * 1.0 * 2.75 / 4 = 68.75,
    // truncated to 68, while 100 and 100 give exactly 100.
    if (first == 0) {
      return second;
    }
    if (second == 0) {
      return first;
    }
    double firstFraction = (double)first / scale;
    double secondFraction = (double)second / scale;
    return (int)(scale * (firstFraction + secondFraction) * (3.0D - firstFraction * secondFraction) / 4.0D);
  }
}
