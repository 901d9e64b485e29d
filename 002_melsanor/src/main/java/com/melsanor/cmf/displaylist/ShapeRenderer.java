package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.OverlayProvider;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.PatternGrid;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.model.ValueSettings;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.PathBuilder;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.Path;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.io.IOException;

class ShapeRenderer {
    private final DisplayCache store;
    private Mask currentPattern = null;
    private int lastPatternId = -1;
    /**
     * Work objects are reused between calls to avoid allocation. They hold no state from one use
     * to the next, so methods that share them must not rely on their contents across calls.
     */
    private Transform2D workTransform;
    private PAN_CtlPoint workPoint;
    private PAN_CtlRange workRange;
    private PAN_Rectangle workRect;
    private PAN_Rectangle workRectAlt;

    ShapeRenderer(DisplayListManager2 list) {
        this(new DisplayCache(list));
    }

    ShapeRenderer(DisplayCache cache) {
        store = cache;
        workTransform = new Transform2D();
        workPoint = new PAN_CtlPoint();
        workRange = new PAN_CtlRange();
        workRect = new PAN_Rectangle();
        workRectAlt = new PAN_Rectangle();
    }

    public DisplayCache getStore() {
        return store;
    }

    final void reset() {
        getStore().resetRecords();
    }

    /**
     * Runs while holding the lock of the display owner. Without show entities it draws the node at
     * the given depth and returns the offset where drawing stopped. Overlays of z order -1 are
     * drawn only at depth 0 and before the records; overlays of z order 1 are drawn after. With
     * show entities, each entity's node is drawn on its own and -1 is returned.
     */
    int render(CGraphics2D cgraphics2d, DisplayOptions displayoptions) throws IOException, InterruptedException {
        int i = -1;
        synchronized (displayoptions.getOwner()) {
            Vec2DShowEntity[] avec2dshowentity = displayoptions.getShowEntities();
            if (avec2dshowentity == null) {
                int j = displayoptions.getDepth();
                RecordIterator recorditerator = getStore().getIterator(j);
                RecordRenderer recordrenderer = new RecordRenderer(cgraphics2d, displayoptions, getStore());
                if (j == 0) {
                    drawOverlays(cgraphics2d, displayoptions, (byte) -1);
                }
                i = renderRecords(cgraphics2d, displayoptions, recorditerator, recordrenderer);
                drawOverlays(cgraphics2d, displayoptions, (byte) 1);
            } else {
                DisplayCache displaycache = getStore();
                RecordRenderer recordrenderer1 = new RecordRenderer(cgraphics2d, displayoptions, getStore());
                Transform2D transform2d = cgraphics2d.getTransform();
                PAN_Shape pan_shape = cgraphics2d.getClip();

                for (int k = 0; k < avec2dshowentity.length; k++) {
                    Vec2DShowEntity vec2dshowentity1 = avec2dshowentity[k];
                    RecordIterator recorditerator1 = displaycache.getLeftNode(vec2dshowentity1.getHandle());
                    if (recorditerator1 != null) {
                        recordrenderer1.reset();
                        recordrenderer1.setEntity(vec2dshowentity1);
                        renderRecords(cgraphics2d, displayoptions, recorditerator1, recordrenderer1);
                    }

                    // Transform and clip are restored after each entity, so one entity's changes
                    // never reach the next.
                    cgraphics2d.setTransform(transform2d);
                    cgraphics2d.setClip(pan_shape);
                }
            }
            return i;
        }
    }

    /**
     * Draws only overlays whose z order matches byte0 and whose parent matches the display
     * timestamp. An overlay with a state id is skipped when its layer is hidden, and is clipped to
     * that state's shape.
     */
    private void drawOverlays(CGraphics2D cgraphics2d, DisplayOptions displayoptions, byte byte0) throws InterruptedException {
        OverlayProvider overlayprovider = displayoptions.getOverlayProvider();
        if (overlayprovider == null)
            return;
        PAN_Overlay apan_overlay[] = overlayprovider.getOverlays();
        if (apan_overlay == null)
            return;
        DisplayCache displaycache = getStore();
        PAN_Shape pan_shape = cgraphics2d.getClip();
        Transform2D transform2d = new Transform2D(cgraphics2d.getTransform());
        for (int j = 0; j < apan_overlay.length; j++) {
            if (apan_overlay[j].getZOrder() != byte0 || apan_overlay[j].getParentID() != displayoptions.getTimestamp())
                continue;
            int k = apan_overlay[j].getStateID();
            PAN_Shape pan_shape1 = null;
            if (k != -1) {
                LayoutRecord layoutrecord = displaycache.lookupPathById(k);
                short word0 = layoutrecord.getWidth();
                if (word0 >= 0 && !displayoptions.isLayerVisible((byte) 0, word0)) {
                    continue;
                }
                pan_shape1 = displaycache.getShape(layoutrecord, displayoptions.getBounds());
            }
            if (pan_shape1 != null)
                cgraphics2d.setClip(pan_shape1);
            try {
                overlayprovider.paintOverlay(apan_overlay[j], cgraphics2d.getGraphics());
            } finally {
                cgraphics2d.setTransform(transform2d);
                cgraphics2d.setClip(pan_shape);
            }
        }
    }

    int renderRecords(final CGraphics2D cgraphics2d, final DisplayOptions displayoptions, final RecordIterator recorditerator, final RecordRenderer recordrenderer)
            throws IOException, InterruptedException {
        DisplayCache displaycache = getStore();
        Transform2D transform2d = cgraphics2d.getTransform();
        PAN_Shape pan_shape = cgraphics2d.getClip();
        CComposite composite = cgraphics2d.getComposite();
        PAN_Rectangle pan_rectangle = cgraphics2d.getClipBounds();
        PAN_Rectangle pan_rectangle1 = displayoptions.getBounds();
        ImageObserver imageobserver = displayoptions.getImageObserver();
        Object obj = displayoptions.getOwner();
        boolean flag = displayoptions.isVisible();
        Pausable pausable = displayoptions.getRenderer();
        Path path = displayoptions.getPath();
        long l = System.currentTimeMillis();
        Transform2D transform2d1 = new Transform2D(transform2d);
        PAN_Shape pan_shape1 = null;
        boolean antiAliasing = cgraphics2d.isAntiAliasing();
        BufferedImage layer = null;

        layer = (displayoptions.getImage() instanceof BufferedImage)
                ? (BufferedImage) displayoptions.getImage() : null;
        int k = (layer != null) ? layer.getWidth() : 0;
        int i1 = (layer != null) ? layer.getHeight() : 0;

        recordrenderer.setViewRect(pan_shape.getBounds());
        recordrenderer.setSavedComposite(composite);
        // Each of these holds the last key that was loaded, set to -1 so that the first record
        // always loads its transform, style, thickness, line settings, colour and clip.
        int l1 = -1;
        int i2 = -1;
        int j2 = -1;
        int k2 = -1;
        int l2 = -1;
        int i3 = -1;
        int j3 = -1;
        int k3 = -1;
        Transform2D transform2d2 = workTransform;
        PAN_CtlPoint pan_ctlpoint = workPoint;
        PAN_CtlPolygon pan_ctlpolygon = new PAN_CtlPolygon();
        PAN_Rectangle pan_rectangle2 = new PAN_Rectangle();
        double d = 0.0D;
        PAN_Rectangle pan_rectangle3 = workRect;
        double d1 = 0.0D;
        PAN_CtlRange pan_ctlrange = workRange;
        LayoutRecord layoutrecord1 = null;
        Transform2D transform2d3 = new Transform2D();
        com.melsanor.cmf.displaylist.RecordHeader transformrecord = null;
        Transform2D transform2d6 = null;
        ShapeStack shapestack = null;
        boolean flag4 = false;
        BufferedImage renderLayer = null;
        LayoutRecord layoutrecord2 = new LayoutRecord();
        Thickness thickness = null;
        ValueSettings valuesettings = null;
        boolean flag7 = false;
        PAN_LAYER drawLayer = null;
        MaskedCompositeContext highlight2 = null;
        CComposite composite_part2 = null;
        CGeneralPath cgeneralpath = null;
        int clipOffset = -1;
        byte mode = 0;
        int flags = 0;
        boolean firstPattern = true;
        boolean obliqueClip;
        boolean newBlock;
        boolean newPattern;
        boolean newLevelOrWidth;
        // Stops when the records run out or the renderer reports it is no longer visible. In the
        // second case the iterator is stepped back afterwards so that a later pass resumes at the
        // same record.
        while (recorditerator.hasNext() && recordrenderer.isVisible()) {
            pausable.checkState();
            displaycache.waitForLoader();
            RecordProxy recordproxy = recorditerator.next();
            obliqueClip = false;
            newBlock = false;
            newPattern = false;
            newLevelOrWidth = false;
            int i4 = recorditerator.getStartOffset();
            // The coarse cull runs at most once per start offset, and only while offsets increase.
            // Its result applies to the whole group of records that follows.
            boolean flag16 = i4 >= 0
                    && pan_rectangle != null
                    && !flag
                    && (clipOffset < 0 || i4 > clipOffset);
            if (flag16) {
                clipOffset = i4;
                // With a highlight path, culling is put off until the layer is known, at the check
                // further down.
                if (path == null && isCulled(i4, recordrenderer, pan_rectangle)) {
                    recorditerator.skipChunk();
                    continue;
                }
            }
            RecordHeader recordheader1 = displaycache.readRecords(recordproxy);
            MetaRecord metarecord = displaycache.readMetaRecord(recordproxy, recordheader1);
            // A new record length means a new transform record. When there is none, the base
            // transform is restored and the tiling stack is cleared.
            if (l1 != recordproxy.getLength()) {
                transformrecord = displaycache.readClip(recordproxy.getLength());
                if (transformrecord != null) {
                    transform2d6 = transformrecord.getTransform();
                    if (k2 != transformrecord.getIndex()) {
                        shapestack = displaycache.getStack(transformrecord.getIndex());
                        k2 = transformrecord.getIndex();
                    }
                    // The composed transform is built in the reused work transform: the record
                    // transform first, then the base transform.
                    transform2d2.setTransform(transform2d6);
                    transform2d2.applyTransform(transform2d);
                    cgraphics2d.setTransform(transform2d2);
                    transform2d1.setTransform(transform2d2);
                } else {
                    transform2d6 = null;
                    shapestack = null;
                    k2 = -1;
                    cgraphics2d.setTransform(transform2d);
                    transform2d1.setTransform(transform2d);
                }
                l1 = recordproxy.getLength();
                obliqueClip = true;
                recordrenderer.markStateDirty(transform2d6);
            }
            if (i2 != recordheader1.getSize()) {
                layoutrecord1 = displaycache.lookupPath(recordheader1);
                i2 = recordheader1.getSize();
                newBlock = true;
            }
            // The style is copied into layoutrecord2 before it is changed, so the cached
            // layoutrecord1 keeps its original values.
            if (obliqueClip || newBlock) {
                layoutrecord2.copyFrom(layoutrecord1);
                if (transformrecord != null) {
                    layoutrecord2 = displaycache.applyStyle(layoutrecord2, transformrecord);
                }
                if (j2 != layoutrecord2.getWidth()) {
                    j2 = layoutrecord2.getWidth();
                    newLevelOrWidth = true;
                }
            }
            // When the layer changes while highlighting, the path gathered for the previous layer
            // is filled first. Then a new highlight is set up for the next layer.
            if (path != null && displayoptions.isLoaded() && newLevelOrWidth) {
                if (flag4) {
                    highlight2.setMode((byte) 1);
                    cgraphics2d.setColor(recordrenderer.resolveColor(drawLayer.getColor(),
                            displayoptions.getGlobalTransparency(), false, false));
                    cgraphics2d.setTransform(transform2d);
                    cgraphics2d.fill(cgeneralpath);
                    cgraphics2d.setTransform(transform2d1);
                    // -2 matches no colour index, so the next record reloads its colour after the
                    // highlight fill changed it.
                    j3 = -2;
                    cgraphics2d.setComposite(composite);
                }
                drawLayer = displayoptions.getLayer(layoutrecord2.getLevel(), layoutrecord2.getWidth());
                flag4 = displayoptions.getShowEntities() == null && drawLayer != null && !drawLayer.getPolarity();
                if (flag4) {
                    if (cgeneralpath == null) {
                        cgeneralpath = PathBuilder.buildPath(cgeneralpath, path.getFillMode(),
                                path.getTags(), path.getTagCount(), path.getPoints());
                    }
                    highlight2 = new MaskedCompositeContext();
                    highlight2.setMode((byte) 0);
                    composite_part2 = Graphics2DFactory.createComposite(highlight2);
                    cgraphics2d.setComposite(composite_part2);
                }
                if (flag16 && isCulled(i4, recordrenderer, pan_rectangle)) {
                    recorditerator.skipChunk();
                    continue;
                }
            }
            // Records whose count has bit 0x40 set are skipped while transparency is forced.
            if (displayoptions.isTransparencyForced() && (layoutrecord2.getCount() & 0x40) != 0) {
                continue;
            }
            if (l2 != layoutrecord2.getFirst()) {
                thickness = displaycache.getStyleInfo(layoutrecord2);
                recordrenderer.setLineState(thickness);
                l2 = layoutrecord2.getFirst();
            }
            if (j3 != layoutrecord2.getLast()) {
                recordrenderer.setPaintState(displaycache.getPointInfo(layoutrecord2));
                j3 = layoutrecord2.getLast();
            }
            PAN_Rectangle shapeBounds = metarecord.getBounds(pan_rectangle2);
            if (thickness != null && shapeBounds != null) {
                // grow the bounds by half the line width
                double halfWidth = thickness.getWidth() * 0.5;
                if (thickness.isEnabled()) {
                    halfWidth /= cgraphics2d.getScale();
                }
                shapeBounds.expand(halfWidth);
            }
            if (shapeBounds != null && pan_rectangle != null && !flag
                    && isOutsideView(pan_rectangle, shapeBounds, pan_rectangle3, pan_ctlpolygon, pan_ctlrange,
                    transform2d6, shapestack)) {
                continue;
            }
            recordrenderer.setLayout(layoutrecord2);
            recordrenderer.setRecordHeader(transformrecord);
            // The clip is rebuilt only when the clip offset changes. A negative offset means no
            // extra clip beyond the base clip.
            if (k3 != layoutrecord2.getOffset()) {
                // When the graphics holds a record transform, the clip is set under the base
                // transform so the clip is not distorted.
                newPattern = !transform2d1.equals(transform2d);
                if (newPattern) {
                    cgraphics2d.setTransform(transform2d);
                }
                k3 = layoutrecord2.getOffset();
                if (k3 < 0) {
                    cgraphics2d.setClip(pan_shape);
                    pan_shape1 = null;
                } else {
                    PAN_Shape pan_shape2 = displaycache.getShape(layoutrecord2, pan_rectangle1);
                    if (pan_shape2 == null) {
                        cgraphics2d.setClip(pan_shape);
                    } else {
                        if (newPattern) {
                            cgraphics2d.setClip(pan_shape2, transform2d6);
                        } else {
                            cgraphics2d.setClip(pan_shape2, k3);
                        }
                        // The record clip is intersected with the base clip, so drawing never goes
                        // outside the original clip.
                        cgraphics2d.clip(pan_shape);
                    }
                    pan_shape1 = cgraphics2d.getClip();
                }
                if (newPattern) {
                    cgraphics2d.setTransform(transform2d1);
                }
            }
            if (firstPattern || layoutrecord2.getMode() != mode
                    || layoutrecord2.getExtra() != lastPatternId
                    || (255 & layoutrecord2.getFlagsB()) != flags) {
                boolean useDisplayedImage = displayoptions.isTransparencyForced() && (layer == null);
                boolean patternUpdated = firstPattern || (lastPatternId != layoutrecord2.getExtra());
                firstPattern = false;
                if (patternUpdated) {
                    // No pattern is used when the displayed image is used for forced transparency,
                    // or when the pattern id is -1.
                    if (useDisplayedImage || layoutrecord2.getExtra() == -1) {
                        currentPattern = null;
                    } else {
                        currentPattern = recordrenderer.buildMask(layoutrecord2.getExtra(),
                                displayoptions, cgraphics2d.getFullTransform(transform2d3));
                    }
                }

                mode = layoutrecord2.getMode();
                lastPatternId = layoutrecord2.getExtra();
                flags = 255 & layoutrecord2.getFlagsB();
                BlendCompositeContext contextA = recordrenderer.ensureCompositeContext(false);
                // A separate blend composite is needed only for a non-default mode, a pattern, a
                // partial alpha (flags between 1 and 254), or a group.
                if (displayoptions.isXrefsVisible()
                        && (mode != 0
                        || lastPatternId != -1
                        || (flags > 0 && flags < 255)
                        || (contextA != null && contextA.isGroup()))
                ) {
                    BlendCompositeContext contextB = recordrenderer.ensureCompositeContext(true);
                    cgraphics2d.setComposite(recordrenderer.getComposite2());
                    contextB.configureLayer(layoutrecord2.getMode(), layoutrecord2.getFlagsB(), currentPattern);
                } else {
                    if (contextA != null) {
                        contextA.configureLayer(layoutrecord2.getMode(), layoutrecord2.getFlagsB(), currentPattern);
                    }
                    cgraphics2d.setComposite(flag4 ? composite_part2
                            : composite);
                }
            }

            recordrenderer.applyStyle(true, (layoutrecord2.getCount() & 48) != 0);
            Color drawColor = recordrenderer.getFillColor();
            if (drawColor == null)
                drawColor = recordrenderer.getLineColor();
            double scale = transform2d1.getScaleDouble();
            // shapes smaller than a pixel are drawn as a single point
            flag7 = !antiAliasing
                    && metarecord.isVisible()
                    && shapeBounds != null
                    && shapeBounds.getWidth() * scale < 1.0D
                    && shapeBounds.getHeight() * scale < 1.0D;
            if (shapestack == null
                    && flag7
                    && drawColor != null) {
                // Blank types with zero width or height draw nothing, even as a point.
                if (isBlankType(recordheader1.getMaskBit())
                        && (!(shapeBounds.getWidth() > 0.0D)
                        || !(shapeBounds.getHeight() > 0.0D))
                ) {
                    continue;
                }
                double x = shapeBounds.getX();
                double y = shapeBounds.getY();
                boolean hasImage = (layer != null);
                // With an image, the pixel is written straight into the image, inside the clip
                // only. Highlighting still draws through the graphics so that the composite
                // applies.
                if (!hasImage || flag4) {
                    cgraphics2d.setColor(drawColor);
                    cgraphics2d.drawPoint(x, y);
                } else {
                    pan_ctlpoint.setPoint(x, y);
                    cgraphics2d.getFullTransform(transform2d3).transform(pan_ctlpoint, pan_ctlpoint);
                    int x1 = (int) Math.rint(pan_ctlpoint.x);
                    int y1 = (int) Math.rint(pan_ctlpoint.y);
                    int rgb = drawColor.getRGB();
                    if (x1 >= 0 && x1 < k && y1 >= 0 && y1 < i1
                            && layer.getRGB(x1, y1) != rgb
                            && (pan_shape1 == null || pan_shape1.contains(x, y))
                    ) {
                        layer.setRGB(x1, y1, rgb);
                    }
                }
            } else {
                if (i3 != layoutrecord2.getStart()) {
                    valuesettings = displaycache.getLineInfo(layoutrecord2);
                    recordrenderer.setStyles(valuesettings, displaycache.getAttributeInfo(valuesettings));
                    i3 = layoutrecord2.getStart();
                }

                BlendCompositeContext contextA = recordrenderer.ensureCompositeContext(false);
                if (contextA != null) {
                    // A group blend with an image draws the shape into a grey mask first. The
                    // blend uses that mask as its alpha.
                    if (displayoptions.isGlobalTransparencyEnabled() && (layer != null)
                            && contextA.isGroup()
                            && metarecord.isDrawable()
                            && (0x02 & layoutrecord2.getCount()) == 0
                    ) {
                        renderLayer = renderAlphaMask(k, i1, cgraphics2d, cgraphics2d.getFullTransform(transform2d3),
                                displayoptions, metarecord, recordrenderer, renderLayer);
                        contextA.setMaskRaster(renderLayer.getRaster());
                    } else {
                        contextA.setMaskRaster((Raster) null);
                    }
                }
                recordrenderer.setObserverTime(packKey(recordproxy));
                if (shapestack == null) {
                    metarecord.accept(recordrenderer);
                } else {
                    // Tiled shapes need their bounds in the record's coordinates, so the box is
                    // transformed and its bounds taken again.
                    shapeBounds.to2DPolygon(pan_ctlpolygon);
                    transform2d6.transform(pan_ctlpolygon, pan_ctlpolygon);
                    pan_ctlpolygon.getBounds(shapeBounds);
                    drawTiled(shapestack, recordrenderer, metarecord, shapeBounds, transform2d6, d, d1,
                            flag7, cgraphics2d, transform2d, pan_rectangle, pan_shape1, layer, flag);
                }
                // Progress is not reported for group blends or highlighting, because the visible
                // result is only final later.
                if (imageobserver != null
                        && (contextA == null || !contextA.isGroup())
                        && !flag4
                ) {
                    l = recordrenderer.notifyObserver(l, imageobserver, pan_rectangle, obj);
                }
            }
        }
        // The last layer's highlight path is filled here, because the loop only fills it when the
        // layer changes.
        if (flag4) {
            highlight2.setMode((byte) 1);
            cgraphics2d.setColor(recordrenderer.resolveColor(drawLayer.getColor(),
                    displayoptions.getGlobalTransparency(), false, false));
            cgraphics2d.setTransform(transform2d);
            cgraphics2d.fill(cgeneralpath);
            cgraphics2d.setTransform(transform2d1);
            j3 = -2;
            cgraphics2d.setComposite(composite);
        }
        if (!recordrenderer.isVisible()) {
            recorditerator.previous();
        }
        cgraphics2d.setTransform(transform2d);
        cgraphics2d.setClip(pan_shape);
        // Returns where drawing stopped, so a caller can resume from that record.
        return recorditerator.getRecordOffset();
    }

    /**
     * A record group is culled only if its bounds neither contain nor intersect the view. Null
     * bounds are never culled.
     */
    private boolean isCulled(int i, RecordRenderer recordrenderer, PAN_Rectangle rect) throws IOException {
        PAN_Rectangle bounds = getStore().computeBounds(i, recordrenderer.getLayerIndex());
        return (bounds != null)
                && !bounds.contains(rect)
                && !rect.intersects(bounds);
    }

    /**
     * Draws one shape into an i by j grey image, used as the alpha mask for a group blend. The
     * buffer passed in is reused and cleared to black first.
     */
    private BufferedImage renderAlphaMask(int i, int j, CGraphics2D cgraphics2d,
                                          Transform2D transform2d, DisplayOptions displayoptions, MetaRecord metarecord, RecordRenderer recordrenderer,
                                          BufferedImage layer)
            throws IOException, InterruptedException {
        BufferedImage bufferedImage = layer;
        if (layer == null) {
            bufferedImage = new BufferedImage(i, j, BufferedImage.TYPE_BYTE_GRAY);
        }
        CGraphics2D cgraphics2d1 = Graphics2DFactory.createGraphics2D(bufferedImage.getGraphics());
        cgraphics2d1.setColor(Color.BLACK);
        cgraphics2d1.fillRect(0.0, 0.0, i, j);
        cgraphics2d1.setTransform(transform2d);
        cgraphics2d1.setClip(cgraphics2d.getClip());
        cgraphics2d1.setAntiAliasing(true);
        Color color = displayoptions.getForeground();
        boolean flipped = displayoptions.isFlipped();
        // The renderer reads the foreground and flip from the shared options. They are changed
        // only for the mask pass and restored in finally, even if drawing fails.
        displayoptions.setForeground(Color.BLACK);
        displayoptions.setFlipped(true);
        final RecordRenderer newRenderer = recordrenderer.forGraphics(cgraphics2d1);
        try {
            metarecord.accept(newRenderer);
        } finally {
            cgraphics2d1.dispose();
            displayoptions.setForeground(color);
            displayoptions.setFlipped(flipped);
        }
        return bufferedImage;
    }

    /**
     * Fills pan_rectangle with the area the whole pattern covers, shifted by the parent tile
     * offset. When there is a nested stack, it also fills pan_rectangle1 with the bounds after
     * that stack's clip.
     */
    private void computeBounds(PatternGrid grid, ShapeStack shapestack, PAN_Rectangle bounds, double dx, double dy,
                               PAN_Rectangle pan_rectangle, PAN_Rectangle pan_rectangle1) {
        PAN_CtlRange pan_ctlrange = workRange;
        pan_ctlrange.setRange(bounds);
        if (shapestack != null) {
            pan_ctlrange = shapestack.clipRange(pan_ctlrange);
            pan_rectangle1.setRectangle(pan_ctlrange.min.x, pan_ctlrange.min.y,
                    pan_ctlrange.width(), pan_ctlrange.height());
        }
        pan_ctlrange = grid.expandBounds(pan_ctlrange);
        pan_rectangle.setRectangle(pan_ctlrange.min.x, pan_ctlrange.min.y,
                pan_ctlrange.width(), pan_ctlrange.height());
        pan_rectangle.translate(dx, dy);
    }

    /**
     * Finds which tiles of one grid axis overlap the view. d is the grid origin, d1 the signed
     * step and i the tile count. d2 and d3 are the cell's start and end relative to its tile, and
     * d4 and d5 are the view's start and end. The result is stored as x = first index and y = end
     * index, exclusive. If nothing overlaps, both stay 0 and the caller draws nothing.
     */
    private void computeTileRange(double d, double d1, int i, double d2, double d3,
                                  double d4, double d5, PAN_CtlPoint pan_ctlpoint) {
        // Worked example: d=0, d1=10, i=5, d2=0, d3=4 and a view from 25 to 38. Then d7=0 and
        // d8=54. The floor gives j=2, and cell 2 ends at 24 < 25, so j becomes 3. k is min(5,
        // ceil(3.8)) = 4, so only tile 3 is drawn.
        double d6 = Math.abs(d1);
        double d7 = 0.0D;
        double d8 = 0.0D;
        int j = 0;
        int k = 0;
        if (d1 > 0.0D) {
            d7 = d + d2;
            d8 = d + (double) i * d1 + d3;
        } else {
            d7 = d + (double) (i - 1) * d1 + d2;
            d8 = d + d3;
        }
        if (d4 < d8 && d5 > d7) {
            double d10 = d3 - d2;
            if (d4 > d7) {
                j = (int) Math.floor((d4 - d7) / d6);
                // When a cell is wider than one step, earlier tiles can still reach into the view.
                // The start index is then pulled back by the number of steps the cell spans.
                if (d10 > d6) {
                    int l = (int) Math.ceil(d10 / d6);
                    j = j > l ? j - l : 0;
                } else if (j < i) {
                    double d11 = d7 + (double) j * d6 + d10;
                    if (d11 < d4) {
                        j++;
                    }
                }
            } else {
                j = 0;
            }
            if (d5 < d8) {
                k = (int) Math.min(i, Math.ceil((d5 - d7) / d6));
            } else {
                k = i;
            }
        }
        // With a negative step the tiles run backwards from the last one, so the index range is
        // mirrored about the count.
        if (d1 < 0.0D) {
            pan_ctlpoint.x = (double) i - (double) k;
            pan_ctlpoint.y = (double) i - (double) j;
        } else {
            pan_ctlpoint.x = j;
            pan_ctlpoint.y = k;
        }
    }

    private void drawTiled(ShapeStack shapestack,
                           RecordRenderer recordrenderer, MetaRecord metarecord, PAN_Rectangle bounds,
                           Transform2D fullTrans, double dx, double dy, boolean flag,
                           CGraphics2D cgraphics2d, Transform2D defaultTrans, PAN_Rectangle globalClip,
                           PAN_Shape globalMask, BufferedImage layer, boolean flag1)
            throws IOException, InterruptedException {
        PatternGrid patterngrid = shapestack.getOutline();
        ShapeStack shapestack1 = shapestack.getNested();
        PAN_CtlPoint pan_ctlpoint = patterngrid.getStepX();
        PAN_CtlPoint pan_ctlpoint1 = patterngrid.getStepY();
        // A grid with no x step along x and no y step along y is laid out in rows and columns, so
        // it can use the culled grid path. Any other layout is walked point by point.
        if (pan_ctlpoint.x == 0.0D && pan_ctlpoint1.y == 0.0D) {
            drawGrid(shapestack, recordrenderer, metarecord, bounds, fullTrans,
                    dx, dy, flag, cgraphics2d, defaultTrans, globalClip, globalMask, layer, flag1);
        } else {
            int i = patterngrid.getSize();
            Color color = recordrenderer.getFillColor();
            if (color == null) {
                color = recordrenderer.getLineColor();
            }
            // Each point is offset by the parent tile's dx and dy, so nested stacks place tiles
            // relative to their parent.
            for (int j = 0; j < i; j++) {
                PAN_CtlPoint pan_ctlpoint2 = patterngrid.getPoint(j);
                pan_ctlpoint2.translate(dx, dy);
                if (shapestack1 != null) {
                    drawTiled(shapestack1, recordrenderer, metarecord, bounds, fullTrans,
                            pan_ctlpoint2.x, pan_ctlpoint2.y, flag, cgraphics2d, defaultTrans,
                            globalClip, globalMask, layer, flag1);
                } else {
                    drawCell(recordrenderer, metarecord, bounds, fullTrans, pan_ctlpoint2.x,
                            pan_ctlpoint2.y, flag, color, cgraphics2d, defaultTrans, globalMask, layer);
                }
            }
        }
    }

    private void drawGrid(ShapeStack shapestack,
                          RecordRenderer recordrenderer, MetaRecord metarecord,
                          PAN_Rectangle bounds, Transform2D fullTrans, double dx, double dy, boolean flag,
                          CGraphics2D cgraphics2d, Transform2D defaultTrans, PAN_Rectangle globalRect,
                          PAN_Shape globalMask, BufferedImage layer, boolean flag1)
            throws IOException, InterruptedException {
        PatternGrid patterngrid = shapestack.getOutline();
        ShapeStack shapestack1 = shapestack.getNested();
        PAN_Rectangle pan_rectangle = workRect;
        PAN_Rectangle pan_rectangle1 = workRectAlt;
        computeBounds(patterngrid, shapestack1, bounds, dx, dy, pan_rectangle, pan_rectangle1);
        // flag1 skips the view test entirely. Otherwise the whole expanded pattern must touch the
        // view rectangle.
        if (flag1 || globalRect.intersects(pan_rectangle)) {
            double d = patterngrid.getStepY().x;
            double d1 = patterngrid.getStepX().y;
            // on-screen size of one step; a zero step counts as the whole pattern extent
            double d2 = Math.abs((d != 0.0D ? d : pan_rectangle.getWidth()) * defaultTrans.getScaleX());
            double d3 = Math.abs((d1 != 0.0D ? d1 : pan_rectangle.getHeight()) * defaultTrans.getScaleY());
            double d4 = 1.0D;
            Color color = recordrenderer.getFillColor();
            if (color == null) {
                color = recordrenderer.getLineColor();
            }
            // Both on-screen steps are under one pixel, so tiles would merge anyway. The whole
            // pattern extent is filled as one rectangle instead of drawing each cell.
            if (d2 < d4 && d3 < d4) {
                cgraphics2d.setTransform(defaultTrans);
                cgraphics2d.setColor(color);
                cgraphics2d.fill(pan_rectangle);
            } else if (d2 < d4) {
                PAN_Rectangle pan_rectangle2 = shapestack1 == null ? bounds : pan_rectangle1;
                PAN_CtlPoint pan_ctlpoint = workPoint;
                if (flag1) {
                    pan_ctlpoint.setPoint(0.0D, patterngrid.getColumns());
                } else {
                    computeTileRange(dy, d1, patterngrid.getColumns(),
                            pan_rectangle2.getY(), pan_rectangle2.getY() + pan_rectangle2.getHeight(),
                            globalRect.getY(), globalRect.getY() + globalRect.getHeight(), pan_ctlpoint);
                }
                int k = (int) pan_ctlpoint.x;
                int i1 = (int) pan_ctlpoint.y;
                // An empty or inverted index range means no tile is in view.
                if (k >= i1) {
                    return;
                }
                cgraphics2d.setTransform(defaultTrans);
                cgraphics2d.setColor(color);
                pan_ctlpoint = workPoint;
                pan_ctlpoint.x = dx + pan_rectangle2.getX();
                pan_ctlpoint.y = dy + (double) k * d1 + pan_rectangle2.getY();
                // With a negative step, the strip starts at the last tile so that it still covers
                // every tile.
                if (d < 0.0D) {
                    pan_ctlpoint.x += (double) (patterngrid.getRows() - 1) * d;
                }
                d2 = pan_rectangle.getWidth();
                double d5 = pan_rectangle2.getHeight();
                PAN_Rectangle pan_rectangle3 = workRect;
                for (int j1 = k; j1 < i1; j1++) {
                    pan_rectangle3.setRectangle(pan_ctlpoint.x, pan_ctlpoint.y, d2, d5);
                    cgraphics2d.fill(pan_rectangle3);
                    pan_ctlpoint.y += d1;
                }
            } else if (d3 < d4) {
                PAN_Rectangle pan_rectangle2 = shapestack1 == null ? bounds : pan_rectangle1;
                PAN_CtlPoint pan_ctlpoint = workPoint;
                if (flag1) {
                    pan_ctlpoint.setPoint(0.0D, patterngrid.getRows());
                } else {
                    computeTileRange(dx, d, patterngrid.getRows(),
                            pan_rectangle2.getX(), pan_rectangle2.getX() + pan_rectangle2.getWidth(),
                            globalRect.getX(), globalRect.getX() + globalRect.getWidth(), pan_ctlpoint);
                }
                int l = (int) pan_ctlpoint.x;
                int j1 = (int) pan_ctlpoint.y;
                if (l >= j1) {
                    return;
                }
                cgraphics2d.setTransform(defaultTrans);
                cgraphics2d.setColor(color);
                pan_ctlpoint = workPoint;
                pan_ctlpoint.y = dy + pan_rectangle2.getY();
                pan_ctlpoint.x = dx + (double) l * d + pan_rectangle2.getX();
                if (d1 < 0.0D) {
                    pan_ctlpoint.y += (double) (patterngrid.getColumns() - 1) * d1;
                }
                d2 = pan_rectangle2.getWidth();
                double d5 = pan_rectangle.getHeight();
                PAN_Rectangle pan_rectangle3 = workRect;
                for (int k1 = l; k1 < j1; k1++) {
                    pan_rectangle3.setRectangle(pan_ctlpoint.x, pan_ctlpoint.y, d2, d5);
                    cgraphics2d.fill(pan_rectangle3);
                    pan_ctlpoint.x += d;
                }
            } else {
                // Both steps are at least a pixel, so each visible cell is drawn, recursing into
                // nested stacks. When flag1 is set, the full column and row ranges are used
                // without clipping to the view.
                PAN_Rectangle pan_rectangle2 = shapestack1 == null ? bounds : pan_rectangle1;
                int l1 = 0;
                int l2 = patterngrid.getColumns();
                int l4 = 0;
                int l5 = patterngrid.getRows();
                if (!flag1) {
                    PAN_CtlPoint pan_ctlpoint = workPoint;
                    computeTileRange(dy, d1, patterngrid.getColumns(),
                            pan_rectangle2.getY(),
                            pan_rectangle2.getY() + pan_rectangle2.getHeight(),
                            globalRect.getY(),
                            globalRect.getY() + globalRect.getHeight(), pan_ctlpoint);
                    l1 = (int) pan_ctlpoint.x;
                    l2 = (int) pan_ctlpoint.y;
                    computeTileRange(dx, d, patterngrid.getRows(), pan_rectangle2
                                    .getX(),
                            pan_rectangle2.getX() + pan_rectangle2.getWidth(),
                            globalRect.getX(),
                            globalRect.getX() + globalRect.getWidth(), pan_ctlpoint);
                    l4 = (int) pan_ctlpoint.x;
                    l5 = (int) pan_ctlpoint.y;
                }
                double d6 = dx;
                double d7 = dy;
                PAN_CtlPoint pan_ctlpoint3 = patterngrid.getStepX();
                double d8 = d6 + pan_ctlpoint3.x * l1;
                double d9 = d7 + pan_ctlpoint3.y * l1;
                PAN_CtlPoint pan_ctlpoint4 = patterngrid.getStepY();
                for (int i3 = l1; i3 < l2; i3++) {
                    double d10 = d8 + pan_ctlpoint4.x * l4;
                    double d11 = d9 + pan_ctlpoint4.y * l4;
                    for (int j3 = l4; j3 < l5; j3++) {
                        if (shapestack1 != null) {
                            drawTiled(shapestack1, recordrenderer, metarecord, bounds, fullTrans,
                                    d10, d11, flag, cgraphics2d,
                                    defaultTrans, globalRect, globalMask, layer, flag1);
                        } else {
                            drawCell(recordrenderer, metarecord, bounds,
                                    fullTrans, d10, d11, flag, color, cgraphics2d,
                                    defaultTrans, globalMask, layer);
                        }
                        d10 += pan_ctlpoint4.x;
                        d11 += pan_ctlpoint4.y;
                    }

                    d8 += pan_ctlpoint3.x;
                    d9 += pan_ctlpoint3.y;
                }

            }
        }
    }

    private void drawCell(RecordRenderer recordrenderer,
                          MetaRecord metarecord, PAN_Rectangle bounds, Transform2D fullTrans,
                          double d, double d1, boolean flag, Color color, CGraphics2D cgraphics2d,
                          Transform2D transform2d, PAN_Shape globalMask, BufferedImage layer)
            throws IOException, InterruptedException {
        // flag means the shape is smaller than a pixel. Only one pixel is set, at the bounds'
        // origin plus the tile offset.
        if (flag) {
            double x = bounds.getX();
            double y = bounds.getY();
            x += d;
            y += d1;
            if (layer != null) {
                PAN_CtlPoint pan_ctlpoint = workPoint;
                pan_ctlpoint.setPoint(x, y);
                // The mask is tested in drawing coordinates before the point is mapped to pixels.
                // A point outside it is dropped.
                if (globalMask != null && !globalMask.contains(pan_ctlpoint.x, pan_ctlpoint.y))
                    return;
                transform2d.transform(pan_ctlpoint, pan_ctlpoint);
                int i = (int) Math.rint(pan_ctlpoint.x);
                int j = (int) Math.rint(pan_ctlpoint.y);
                int rgb = color.getRGB();
                // Pixels outside the image are ignored. A pixel that already has the colour is not
                // written again.
                if (i >= 0 && i < layer.getWidth() && j >= 0
                        && j < layer.getHeight()
                        && layer.getRGB(i, j) != rgb) {
                    layer.setRGB(i, j, rgb);
                }
            } else {
                cgraphics2d.setTransform(transform2d);
                cgraphics2d.setColor(color);
                cgraphics2d.drawPoint(x, y);
            }
        } else {
            // The tile offset is applied after the record's own transform and before the base
            // transform. This places each copy of the shape in its tile.
            Transform2D transform2d1 = workTransform;
            transform2d1.setTransform(fullTrans);
            transform2d1.translate(d, d1);
            transform2d1.applyTransform(transform2d);
            cgraphics2d.setTransform(transform2d1);
            metarecord.accept(recordrenderer);
        }
    }

    /**
     * With a record transform, the bounds are mapped as a polygon and its axis-aligned box is
     * used. A tiling stack further limits that box to its clip range. The shape is outside only if
     * the box neither contains nor intersects the view.
     */
    private boolean isOutsideView(PAN_Rectangle globalClip, PAN_Rectangle bounds, PAN_Rectangle work1,
                                  PAN_CtlPolygon work2, PAN_CtlRange work3,
                                  Transform2D transform2d, ShapeStack shapestack) {
        if (transform2d != null) {
            if (shapestack != null) {
                bounds.to2DPolygon(work2);
                transform2d.transform(work2, work2);
                work2.getBounds(work1);
                work3.setRange(work1);
                shapestack.clipRange(work3);
                work1.setRectangle(work3.min.x, work3.min.y,
                        work3.width(), work3.height());
            } else {
                bounds.to2DPolygon(work2);
                transform2d.transform(work2, work2);
                work2.getBounds(work1);
            }
            return !work1.contains(globalClip)
                    && !globalClip.intersects(work1);
        } else {
            return (bounds != null)
                    && !bounds.contains(globalClip)
                    && !globalClip.intersects(bounds);
        }
    }

    /**
     * Draws a 1-pixel outline under the given transform. Colour, stroke and transform are put back
     * afterwards.
     */
    private void drawOutline(CGraphics2D cgraphics2d, Transform2D transform2d, PAN_Shape pan_shape, Color color) {
        Color color1 = cgraphics2d.getColor();
        CStroke stroke = cgraphics2d.getStroke();
        Transform2D transform2d1 = cgraphics2d.getTransform();
        cgraphics2d.setStroke(Graphics2DFactory.createBasicStroke(1.0F));
        cgraphics2d.setTransform(transform2d);
        cgraphics2d.setColor(color);
        cgraphics2d.draw(pan_shape);
        cgraphics2d.setColor(color1);
        cgraphics2d.setTransform(transform2d1);
        cgraphics2d.setStroke(stroke);
    }

    /**
     * Draws the current clip in green, then fills it with a nearly transparent red. The colour is
     * restored afterwards.
     */
    private void drawDebugBounds(CGraphics2D cgraphics2d) {
        Color color = cgraphics2d.getColor();
        cgraphics2d.setColor(Color.green);
        ((Graphics2D) cgraphics2d.getGraphics()).draw(((Graphics2D) cgraphics2d
                .getGraphics()).getClip());
        cgraphics2d.setColor(new Color(1.0F, 0.0F, 0.0F, 0.01F));
        ((Graphics2D) cgraphics2d.getGraphics()).fill(((Graphics2D) cgraphics2d
                .getGraphics()).getClip());
        cgraphics2d.setColor(color);
    }

    private boolean isBlankType(int i) {
        return (i == 32) || (i == 0x40000);
    }

    // packs count, type and offset into one key, 16 bits apart
    private static long packKey(RecordProxy recordproxy) {
        long l = 0L;
        l = ((long) recordproxy.getCount() << 16) | (long) recordproxy
                .getType();
        l = (l << 16) | (long) recordproxy.getOffset();
        return l;
    }

}
