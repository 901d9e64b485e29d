package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.BandList;
import com.melsanor.cmf.model.TransparencyMask;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A soft mask used by a blend layer: the band list named by a {@link TransparencyMask} is drawn
 * off screen over the visible area, and each device pixel of that drawing gives a coverage
 * value between 0 and 1 (see {@link #valueAt(int, int)}).
 *
 * <p>The mask drawing is kept until another mask id or another page-to-device transform is
 * built, so consecutive records that share a mask do not redraw it.</p>
 */
class Mask {

    /** Largest mask drawing, in pixels, so a huge view cannot exhaust memory. */
    private static final long MAX_PIXELS = 4096L * 4096L;

    private final PAN_Rectangle viewRect;
    private final DisplayCache stack;

    private BufferedImage image = null;
    private int originX = 0;
    private int originY = 0;
    private TransparencyMask.MaskFunction function = null;
    private int builtId = -1;
    /**
     * Filled by copying through setTransform, so later changes to the caller's transform cannot
     * make the cache match.
     */
    private final Transform2D builtTransform = new Transform2D();
    /**
     * This scratch array is shared by every valueAt call, so those calls must not overlap.
     */
    private final int[] rgba = new int[4];

    /**
     * @param viewRect visible area in page units, or null when unknown
     * @param stack    display cache giving access to the model and the display list blocks
     */
    Mask(PAN_Rectangle viewRect, DisplayCache stack) {
        this.viewRect = viewRect;
        this.stack = stack;
    }

    /**
     * Draws the mask source of a transparency mask.
     *
     * @param id      index of the transparency mask in the model
     * @param options display options used to draw the source
     * @param tx      page-to-device transform of the destination
     * @return true if the mask is ready, false if it has no source or nothing visible
     */
    boolean build(int id, DisplayOptions options, Transform2D tx) throws IOException, InterruptedException {
        if (id < 0 || tx == null) {
            return false;
        }
        // A cached drawing is reused only for the same id and an equal transform.
        if (image != null && id == builtId && builtTransform.equals(tx)) {
            return true;
        }
        TransparencyMask tm = stack.getDashInfo(id);
        if (tm == null) {
            return false;
        }
        // the display cache reuses its buffer: keep what is needed before drawing
        int sourceId = tm.getSourceId();
        TransparencyMask.MaskFunction maskFunction = tm.getFunction();
        BandList source = stack.getEntryInfo(sourceId);
        if (source == null) {
            return false;
        }
        // The view area takes precedence. The source's own region is used only when no view is
        // known.
        PAN_Rectangle area = viewRect != null ? viewRect : stack.getRegion(sourceId);
        if (area == null || area.isEmpty()) {
            return false;
        }
        // All four corners are transformed, so the device bounds still enclose the area under
        // rotation or shear.
        PAN_CtlPolygon corners = tx.transform(area.to2DPolygon(null), (PAN_CtlPolygon) null);
        PAN_Rectangle device = corners.getBounds();
        // Flooring the start and ceiling the end keeps partly covered pixels. For example, x 10.4
        // and width 5.2 give x0 = 10 and w = ceil(15.6) - 10 = 6.
        int x0 = (int) Math.floor(device.getX());
        int y0 = (int) Math.floor(device.getY());
        int w = (int) Math.ceil(device.getX() + device.getWidth()) - x0;
        int h = (int) Math.ceil(device.getY() + device.getHeight()) - y0;
        // The product is taken in long to avoid int overflow. The limit is 4096 * 4096 =
        // 16,777,216 pixels.
        if (w <= 0 || h <= 0 || (long) w * h > MAX_PIXELS) {
            return false;
        }

        BufferedImage drawing = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        CGraphics2D g = Graphics2DFactory.createGraphics2D(drawing.getGraphics());
        try {
            Transform2D toImage = new Transform2D(tx);
            // The drawing is shifted so that device pixel (x0, y0) lands at image pixel (0, 0),
            // matching the origin subtraction in valueAt.
            toImage.translate(-x0, -y0);
            g.setTransform(toImage);
            g.setClip(area);
            g.setAntiAliasing(true);
            DisplayCache childStack = new DisplayCache(stack);
            RecordRenderer renderer = new RecordRenderer(g, options, childStack);
            renderer.setLayerIndex(sourceId);
            RecordIterator records = stack.getEntryIterator(sourceId);
            if (records != null) {
                new ShapeRenderer(childStack).renderRecords(g, options, records, renderer);
            }
        } finally {
            // The graphics is released even when drawing throws or is interrupted.
            g.dispose();
        }

        // State is replaced only after drawing completes, so a failed build keeps the previous
        // mask.
        image = drawing;
        originX = x0;
        originY = y0;
        function = maskFunction;
        builtId = id;
        builtTransform.setTransform(tx);
        return true;
    }

    /**
     * Returns the mask coverage of a device pixel: the mask function applied to the drawn colour,
     * or without a function the luminance of the drawing weighted by its alpha. Pixels outside the
     * drawing are not covered.
     *
     * @param x device x
     * @param y device y
     * @return a value from 0.0 (hidden) to 1.0 (fully shown)
     */
    double valueAt(int x, int y) {
        BufferedImage drawing = image;
        if (drawing == null) {
            return 0.0;
        }
        int px = x - originX;
        int py = y - originY;
        if (px < 0 || py < 0 || px >= drawing.getWidth() || py >= drawing.getHeight()) {
            return 0.0;
        }
        int argb = drawing.getRGB(px, py);
        rgba[0] = (argb >> 16) & 0xff;
        rgba[1] = (argb >> 8) & 0xff;
        rgba[2] = argb & 0xff;
        rgba[3] = (argb >>> 24) & 0xff;
        double value;
        if (function != null) {
            value = function.evaluate(rgba);
        } else {
            // An opaque white pixel gives 1.0, opaque red gives 0.3, and white at alpha 128 gives
            // about 0.50.
            value = (rgba[0] * 0.3 + rgba[1] * 0.59 + rgba[2] * 0.11) / 255.0 * (rgba[3] / 255.0);
        }
        // The result is clamped because a mask function may return values outside 0 to 1.
        return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
    }
}
