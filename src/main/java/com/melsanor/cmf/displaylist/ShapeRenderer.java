/*
 * Draws a cached display list of records onto a CGraphics2D, either the whole list at a given
 * depth or only the records of the entities listed in the options. renderRecords walks the records
 * in order and keeps the transform, layout, line, paint, clip and composite state of the previous
 * record, reloading each part only when its key changes. Along the way it culls records and whole
 * chunks whose bounds miss the clip, and writes shapes smaller than a pixel as single points or
 * pixels. Records tied to a tile stack are repeated over a pattern grid through drawTiled,
 * drawGrid and drawCell, which use computeTileRange to limit each axis to the tiles in view. The
 * scratch objects held in fields are shared by these methods, so each call overwrites what the
 * previous user left in them.
 */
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
    /**
     * Cache that supplies record iterators, records, styles, clip shapes and tile stacks to every
     * drawing method here.
     */
    private final DisplayCache store;
    /**
     * Mask for the pattern id in lastPatternId. It is null when the layout has no pattern (-1), or
     * when transparency is forced and the options hold no BufferedImage.
     */
    private Mask currentPattern = null;
    /**
     * Pattern id of the layout last used to configure the composite. It starts at -1 and is only
     * compared after firstPattern has forced the first configuration.
     */
    private int lastPatternId = -1;
    /**
     * Reused scratch objects. workTransform, workPoint, workRange and workRect each serve as
     * different temporaries in renderRecords, drawGrid, drawCell, computeBounds and isOutsideView,
     * so no value may be expected to survive a call to another of these methods.
     */
    private Transform2D workTransform;
    private PAN_CtlPoint workPoint;
    private PAN_CtlRange workRange;
    private PAN_Rectangle workRect;
    private PAN_Rectangle workRectAlt;

    /**
     * Wraps the display list in a new cache owned by this renderer.
     */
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

    /**
     * Drops the records held by the cache, so the next render reads them again.
     */
    final void reset() {
        getStore().resetRecords();
    }

    /**
     * Holds the options owner's lock for the whole pass. Without show entities it draws the list
     * at the options' depth and returns renderRecords' record offset. With show entities it draws
     * each entity's records and returns -1.
     */
    int render(CGraphics2D graphics, DisplayOptions options) throws IOException, InterruptedException {
        int i = -1;
        synchronized (options.getOwner()) {
            Vec2DShowEntity[] showEntities = options.getShowEntities();
            if (showEntities == null) {
                int depth = options.getDepth();
                RecordIterator iterator = getStore().getIterator(depth);
                RecordRenderer renderer = new RecordRenderer(graphics, options, getStore());
                // Overlays with z order -1 go under the records, and only at depth 0. Overlays
                // with z order 1 are drawn over the records at every depth.
                if (depth == 0) {
                    drawOverlays(graphics, options, (byte) -1);
                }
                i = renderRecords(graphics, options, iterator, renderer);
                drawOverlays(graphics, options, (byte) 1);
            } else {
                DisplayCache displayCache = getStore();
                RecordRenderer entityRenderer = new RecordRenderer(graphics, options, getStore());
                Transform2D savedTransform = graphics.getTransform();
                PAN_Shape savedClip = graphics.getClip();

                // Entities are drawn in array order with one renderer, which is reset and given
                // the entity before each one.
                for (int k = 0; k < showEntities.length; k++) {
                    Vec2DShowEntity entity = showEntities[k];
                    // The cache returns null for a handle with no records, and that entity is
                    // skipped.
                    RecordIterator entityRecords = displayCache.getLeftNode(entity.getHandle());
                    if (entityRecords != null) {
                        entityRenderer.reset();
                        entityRenderer.setEntity(entity);
                        renderRecords(graphics, options, entityRecords, entityRenderer);
                    }

                    // Transform and clip go back to their values from before the loop after every
                    // entity, including entities that had no records.
                    graphics.setTransform(savedTransform);
                    graphics.setClip(savedClip);
                }
            }
            return i;
        }
    }

    /**
     * Draws only overlays whose z order matches zOrder and whose parent matches the display
     * timestamp. An overlay with a state id is skipped when its layer is hidden, and is clipped to
     * that state's shape.
     */
    private void drawOverlays(CGraphics2D graphics, DisplayOptions options, byte zOrder) throws InterruptedException {
        OverlayProvider provider = options.getOverlayProvider();
        if (provider == null)
            return;
        // Neither a missing provider nor a null overlay array draws anything.
        PAN_Overlay overlays[] = provider.getOverlays();
        if (overlays == null)
            return;
        DisplayCache displayCache = getStore();
        // A copy of the transform is taken so that later changes to the graphics cannot alter the
        // saved value before it is restored.
        PAN_Shape savedClip = graphics.getClip();
        Transform2D savedTransform = new Transform2D(graphics.getTransform());
        for (int j = 0; j < overlays.length; j++) {
            if (overlays[j].getZOrder() != zOrder || overlays[j].getParentID() != options.getTimestamp())
                continue;
            int stateId = overlays[j].getStateID();
            PAN_Shape stateClip = null;
            if (stateId != -1) {
                // The state is a layout record whose width is used as a layer id. A negative id
                // skips the visibility test, and a hidden layer skips the overlay.
                LayoutRecord state = displayCache.lookupPathById(stateId);
                short layerId = state.getWidth();
                if (layerId >= 0 && !options.isLayerVisible((byte) 0, layerId)) {
                    continue;
                }
                // The state's shape may be null, and then the overlay is drawn under the clip in
                // force before the loop.
                stateClip = displayCache.getShape(state, options.getBounds());
            }
            if (stateClip != null)
                graphics.setClip(stateClip);
            // The finally block restores transform and clip even when paintOverlay throws, so one
            // overlay's changes never reach the next overlay or the records.
            try {
                provider.paintOverlay(overlays[j], graphics.getGraphics());
            } finally {
                graphics.setTransform(savedTransform);
                graphics.setClip(savedClip);
            }
        }
    }

    /**
     * Draws records from the iterator until it runs out or the renderer stops being visible.
     * Before each record it gives the pausable a chance to pause or interrupt and waits for the
     * cache loader. The graphics transform and clip are reset to their starting values at the end,
     * and the iterator's record offset is returned.
     */
    int renderRecords(final CGraphics2D graphics, final DisplayOptions options, final RecordIterator iterator, final RecordRenderer renderer)
            throws IOException, InterruptedException {
        DisplayCache displayCache = getStore();
        Transform2D baseTransform = graphics.getTransform();
        PAN_Shape baseClip = graphics.getClip();
        CComposite composite = graphics.getComposite();
        PAN_Rectangle clipBounds = graphics.getClipBounds();
        PAN_Rectangle viewBounds = options.getBounds();
        ImageObserver observer = options.getImageObserver();
        Object owner = options.getOwner();
        // When options.isVisible() is true, no view culling is done: chunk tests, isOutsideView
        // and tile ranges are all skipped.
        boolean visible = options.isVisible();
        Pausable pausable = options.getRenderer();
        Path path = options.getPath();
        // Last observer notification time, passed to notifyObserver and replaced by its result.
        long notifyTime = System.currentTimeMillis();
        Transform2D currentTransform = new Transform2D(baseTransform);
        PAN_Shape recordClip = null;
        boolean antiAliasing = graphics.isAntiAliasing();
        BufferedImage layer = null;

        // Only a BufferedImage allows direct pixel writes and the group alpha mask. Without one,
        // both sizes are 0 and sub-pixel shapes go through graphics.drawPoint.
        layer = (options.getImage() instanceof BufferedImage)
                ? (BufferedImage) options.getImage() : null;
        int layerWidth = (layer != null) ? layer.getWidth() : 0;
        int layerHeight = (layer != null) ? layer.getHeight() : 0;

        renderer.setViewRect(baseClip.getBounds());
        renderer.setSavedComposite(composite);
        // Keys of the state now applied to the graphics and renderer. -1 makes the first record
        // load every part. lastColorKey is set to -2 after a highlight fill, because the fill
        // changed the graphics colour and the paint state must be reapplied.
        int lastTransformKey = -1;
        int lastLayoutKey = -1;
        int lastWidth = -1;
        int lastStackIndex = -1;
        int lastThicknessKey = -1;
        int lastLineKey = -1;
        int lastColorKey = -1;
        int lastClipKey = -1;
        // These aliases point at the shared scratch fields, so drawCell and drawGrid overwrite
        // them during tiled drawing. composedTransform is only written before it is read, so this
        // causes no stale values.
        Transform2D composedTransform = workTransform;
        PAN_CtlPoint pixelPoint = workPoint;
        PAN_CtlPolygon polygon = new PAN_CtlPolygon();
        PAN_Rectangle recordBounds = new PAN_Rectangle();
        // The tile offsets stay 0 in this method, so top-level tiles are placed only by the grid's
        // own points.
        double tileDx = 0.0D;
        PAN_Rectangle workBox = workRect;
        double tileDy = 0.0D;
        PAN_CtlRange rangeBuffer = workRange;
        LayoutRecord cachedLayout = null;
        Transform2D fullTransform = new Transform2D();
        com.melsanor.cmf.displaylist.RecordHeader transformRecord = null;
        Transform2D recordTransform = null;
        ShapeStack tileStack = null;
        boolean highlighting = false;
        BufferedImage renderLayer = null;
        LayoutRecord layout = new LayoutRecord();
        Thickness thickness = null;
        ValueSettings lineSettings = null;
        boolean subPixel = false;
        PAN_LAYER drawLayer = null;
        MaskedCompositeContext highlight = null;
        CComposite highlightComposite = null;
        CGeneralPath highlightPath = null;
        // Start offset of the last chunk tested by the coarse cull. A chunk is tested only when
        // its start offset is beyond this, so its remaining records do not repeat the test.
        int clipOffset = -1;
        // Blend mode, pattern and low flag byte last given to the composite. firstPattern forces
        // the first record to configure it.
        byte mode = 0;
        int flags = 0;
        boolean firstPattern = true;
        boolean newTransform;
        boolean newBlock;
        boolean hasRecordTransform;
        boolean newLevelOrWidth;
        while (iterator.hasNext() && renderer.isVisible()) {
            pausable.checkState();
            displayCache.waitForLoader();
            RecordProxy proxy = iterator.next();
            newTransform = false;
            newBlock = false;
            hasRecordTransform = false;
            newLevelOrWidth = false;
            int startOffset = iterator.getStartOffset();
            // The chunk test needs a chunk start (>= 0), a clip, culling enabled and a chunk not
            // yet tested.
            boolean coarseCull = startOffset >= 0
                    && clipBounds != null
                    && !visible
                    && (clipOffset < 0 || startOffset > clipOffset);
            if (coarseCull) {
                clipOffset = startOffset;
                // With a highlight path the test is put off until the layer state has been
                // updated, and runs only when that record starts a new level or width.
                if (path == null && isCulled(startOffset, renderer, clipBounds)) {
                    iterator.skipChunk();
                    continue;
                }
            }
            RecordHeader header = displayCache.readRecords(proxy);
            MetaRecord metaRecord = displayCache.readMetaRecord(proxy, header);
            // The clip record is keyed by the proxy's length. A new key reads the record transform
            // and tile stack and rebuilds the composed transform: record transform first, then the
            // base transform.
            if (lastTransformKey != proxy.getLength()) {
                transformRecord = displayCache.readClip(proxy.getLength());
                if (transformRecord != null) {
                    recordTransform = transformRecord.getTransform();
                    // The stack is fetched again only when its index changes, so consecutive
                    // records sharing a stack reuse it.
                    if (lastStackIndex != transformRecord.getIndex()) {
                        tileStack = displayCache.getStack(transformRecord.getIndex());
                        lastStackIndex = transformRecord.getIndex();
                    }
                    composedTransform.setTransform(recordTransform);
                    composedTransform.applyTransform(baseTransform);
                    graphics.setTransform(composedTransform);
                    currentTransform.setTransform(composedTransform);
                } else {
                    // A record with no clip record draws in the base transform and is never tiled.
                    recordTransform = null;
                    tileStack = null;
                    lastStackIndex = -1;
                    graphics.setTransform(baseTransform);
                    currentTransform.setTransform(baseTransform);
                }
                lastTransformKey = proxy.getLength();
                newTransform = true;
                renderer.markStateDirty(recordTransform);
            }
            // The layout is keyed by the header size, and the cached layout object is kept between
            // records with the same key.
            if (lastLayoutKey != header.getSize()) {
                cachedLayout = displayCache.lookupPath(header);
                lastLayoutKey = header.getSize();
                newBlock = true;
            }
            // The style is copied into layout before it is changed, so the cached
            // cachedLayout keeps its original values.
            if (newTransform || newBlock) {
                layout.copyFrom(cachedLayout);
                if (transformRecord != null) {
                    // applyStyle may return a different object, so layout is reassigned, and the
                    // next copyFrom writes into whatever object it returned.
                    layout = displayCache.applyStyle(layout, transformRecord);
                }
                // Only a change in width after styling marks a new level or width, which drives
                // the highlight and deferred chunk logic below.
                if (lastWidth != layout.getWidth()) {
                    lastWidth = layout.getWidth();
                    newLevelOrWidth = true;
                }
            }
            // Highlighting is redone only for a loaded options object with a path, and only when
            // the width changed.
            if (path != null && options.isLoaded() && newLevelOrWidth) {
                // The previous layer's highlight is finished first. Its context is switched to
                // mode 1 and the path is filled in the base transform with the layer colour, then
                // the original composite is put back.
                if (highlighting) {
                    highlight.setMode((byte) 1);
                    graphics.setColor(renderer.resolveColor(drawLayer.getColor(),
                            options.getGlobalTransparency(), false, false));
                    graphics.setTransform(baseTransform);
                    graphics.fill(highlightPath);
                    graphics.setTransform(currentTransform);
                    lastColorKey = -2;
                    graphics.setComposite(composite);
                }
                drawLayer = options.getLayer(layout.getLevel(), layout.getWidth());
                // Only layers whose polarity is false are highlighted, and never when rendering
                // show entities.
                highlighting = options.getShowEntities() == null && drawLayer != null && !drawLayer.getPolarity();
                if (highlighting) {
                    // The path is built once per call and reused for every highlighted layer.
                    if (highlightPath == null) {
                        highlightPath = PathBuilder.buildPath(highlightPath, path.getFillMode(),
                                path.getTags(), path.getTagCount(), path.getPoints());
                    }
                    // Each highlighted layer gets a fresh context in mode 0, wrapped in a
                    // composite that stays in force until that layer is finished.
                    highlight = new MaskedCompositeContext();
                    highlight.setMode((byte) 0);
                    highlightComposite = Graphics2DFactory.createComposite(highlight);
                    graphics.setComposite(highlightComposite);
                }
                if (coarseCull && isCulled(startOffset, renderer, clipBounds)) {
                    iterator.skipChunk();
                    continue;
                }
            }
            // With transparency forced, layouts whose count has bit 0x40 set are not drawn at all.
            if (options.isTransparencyForced() && (layout.getCount() & 0x40) != 0) {
                continue;
            }
            // Line state is keyed by layout.getFirst() and paint state by layout.getLast(), so
            // each is looked up only when its key changes.
            if (lastThicknessKey != layout.getFirst()) {
                thickness = displayCache.getStyleInfo(layout);
                renderer.setLineState(thickness);
                lastThicknessKey = layout.getFirst();
            }
            if (lastColorKey != layout.getLast()) {
                renderer.setPaintState(displayCache.getPointInfo(layout));
                lastColorKey = layout.getLast();
            }
            // getBounds fills the reused recordBounds, or returns null for a record without
            // bounds. A null result turns off culling and the sub-pixel path.
            PAN_Rectangle shapeBounds = metaRecord.getBounds(recordBounds);
            if (thickness != null && shapeBounds != null) {
                // grow the bounds by half the line width
                double halfWidth = thickness.getWidth() * 0.5;
                // When the thickness is enabled, its width is divided by the graphics scale. For
                // example, width 4 at scale 2 gives a half width of 1, and 2 when not enabled.
                if (thickness.isEnabled()) {
                    halfWidth /= graphics.getScale();
                }
                shapeBounds.expand(halfWidth);
            }
            // The cull is skipped when there is no clip or view culling is off.
            if (shapeBounds != null && clipBounds != null && !visible
                    && isOutsideView(clipBounds, shapeBounds, workBox, polygon, rangeBuffer,
                    recordTransform, tileStack)) {
                continue;
            }
            renderer.setLayout(layout);
            renderer.setRecordHeader(transformRecord);
            // The clip is keyed by layout.getOffset(). The transform is reset to the base while
            // the clip is set, so the clip shape is not mapped twice by the record transform.
            if (lastClipKey != layout.getOffset()) {
                hasRecordTransform = !currentTransform.equals(baseTransform);
                if (hasRecordTransform) {
                    graphics.setTransform(baseTransform);
                }
                lastClipKey = layout.getOffset();
                // A negative offset means no record clip: the base clip is used and recordClip is
                // cleared.
                if (lastClipKey < 0) {
                    graphics.setClip(baseClip);
                    recordClip = null;
                } else {
                    PAN_Shape pan_shape2 = displayCache.getShape(layout, viewBounds);
                    if (pan_shape2 == null) {
                        graphics.setClip(baseClip);
                    } else {
                        // With a record transform the shape is mapped by it. Otherwise setClip
                        // gets the offset instead.
                        if (hasRecordTransform) {
                            graphics.setClip(pan_shape2, recordTransform);
                        } else {
                            graphics.setClip(pan_shape2, lastClipKey);
                        }
                        // The record clip is intersected with the base clip, so it can only narrow
                        // the area drawn.
                        graphics.clip(baseClip);
                    }
                    // recordClip keeps the final clip for the per-pixel containment test on the
                    // direct-write path.
                    recordClip = graphics.getClip();
                }
                if (hasRecordTransform) {
                    graphics.setTransform(currentTransform);
                }
            }
            // The composite is reconfigured when the blend mode, pattern id or low byte of flagsB
            // differs from the last record.
            if (firstPattern || layout.getMode() != mode
                    || layout.getExtra() != lastPatternId
                    || (255 & layout.getFlagsB()) != flags) {
                boolean useDisplayedImage = options.isTransparencyForced() && (layer == null);
                // The mask is rebuilt only when the pattern id changes, not when only the mode or
                // flags change.
                boolean patternUpdated = firstPattern || (lastPatternId != layout.getExtra());
                firstPattern = false;
                if (patternUpdated) {
                    if (useDisplayedImage || layout.getExtra() == -1) {
                        currentPattern = null;
                    } else {
                        currentPattern = renderer.buildMask(layout.getExtra(),
                                options, graphics.getFullTransform(fullTransform));
                    }
                }

                mode = layout.getMode();
                lastPatternId = layout.getExtra();
                flags = 255 & layout.getFlagsB();
                // The second context is used when xrefs are visible and the layout needs blending:
                // a non-zero mode, a pattern, flags strictly between 0 and 255, or a group first
                // context. Otherwise the first context, if present, takes the layout, and the
                // graphics get the highlight or original composite.
                BlendCompositeContext contextA = renderer.ensureCompositeContext(false);
                if (options.isXrefsVisible()
                        && (mode != 0
                        || lastPatternId != -1
                        || (flags > 0 && flags < 255)
                        || (contextA != null && contextA.isGroup()))
                ) {
                    BlendCompositeContext contextB = renderer.ensureCompositeContext(true);
                    graphics.setComposite(renderer.getComposite2());
                    contextB.configureLayer(layout.getMode(), layout.getFlagsB(), currentPattern);
                } else {
                    if (contextA != null) {
                        contextA.configureLayer(layout.getMode(), layout.getFlagsB(), currentPattern);
                    }
                    graphics.setComposite(highlighting ? highlightComposite
                            : composite);
                }
            }

            // The second argument is true when either of count bits 0x10 and 0x20 is set.
            renderer.applyStyle(true, (layout.getCount() & 48) != 0);
            Color drawColor = renderer.getFillColor();
            if (drawColor == null)
                drawColor = renderer.getLineColor();
            // Example: bounds 0.4 by 0.3 at scale 2 are 0.8 by 0.6, both under 1, so with
            // anti-aliasing off and a visible record the shape counts as sub-pixel.
            double scale = currentTransform.getScaleDouble();
            // shapes smaller than a pixel are drawn as a single point
            subPixel = !antiAliasing
                    && metaRecord.isVisible()
                    && shapeBounds != null
                    && shapeBounds.getWidth() * scale < 1.0D
                    && shapeBounds.getHeight() * scale < 1.0D;
            // Tiled records take the other branch even when they are sub-pixel, and sub-pixel
            // drawing there is left to drawCell.
            if (tileStack == null
                    && subPixel
                    && drawColor != null) {
                // For these two mask types, a sub-pixel record with zero or negative width or
                // height draws nothing.
                if (isBlankType(header.getMaskBit())
                        && (!(shapeBounds.getWidth() > 0.0D)
                        || !(shapeBounds.getHeight() > 0.0D))
                ) {
                    continue;
                }
                double x = shapeBounds.getX();
                double y = shapeBounds.getY();
                boolean hasImage = (layer != null);
                // While highlighting, the point must pass through the highlight composite, so the
                // direct pixel write is used only when an image exists and no highlight is active.
                if (!hasImage || highlighting) {
                    graphics.setColor(drawColor);
                    graphics.drawPoint(x, y);
                } else {
                    pixelPoint.setPoint(x, y);
                    graphics.getFullTransform(fullTransform).transform(pixelPoint, pixelPoint);
                    // Math.rint rounds halves to even, so 12.5 becomes 12 and 13.5 becomes 14.
                    int px = (int) Math.rint(pixelPoint.x);
                    int py = (int) Math.rint(pixelPoint.y);
                    int rgb = drawColor.getRGB();
                    // A pixel is written only if it lies inside the image, differs from the colour
                    // and lies inside the record clip. The clip is tested in user coordinates
                    // before the transform.
                    if (px >= 0 && px < layerWidth && py >= 0 && py < layerHeight
                            && layer.getRGB(px, py) != rgb
                            && (recordClip == null || recordClip.contains(x, y))
                    ) {
                        layer.setRGB(px, py, rgb);
                    }
                }
            } else {
                // Line settings are keyed by layout.getStart(). Their attribute info is fetched
                // from the cache together with them.
                if (lastLineKey != layout.getStart()) {
                    lineSettings = displayCache.getLineInfo(layout);
                    renderer.setStyles(lineSettings, displayCache.getAttributeInfo(lineSettings));
                    lastLineKey = layout.getStart();
                }

                BlendCompositeContext contextA = renderer.ensureCompositeContext(false);
                if (contextA != null) {
                    // A group context gets an alpha mask only when global transparency is on, an
                    // image exists, the record is drawable and count bit 0x02 is clear. Otherwise
                    // its mask raster is cleared, so no earlier record's mask remains.
                    if (options.isGlobalTransparencyEnabled() && (layer != null)
                            && contextA.isGroup()
                            && metaRecord.isDrawable()
                            && (0x02 & layout.getCount()) == 0
                    ) {
                        // renderLayer is created on first use and then reused for later records in
                        // this call.
                        renderLayer = renderAlphaMask(layerWidth, layerHeight, graphics, graphics.getFullTransform(fullTransform),
                                options, metaRecord, renderer, renderLayer);
                        contextA.setMaskRaster(renderLayer.getRaster());
                    } else {
                        contextA.setMaskRaster((Raster) null);
                    }
                }
                // The observer time is the proxy's count, type and offset packed by packKey.
                renderer.setObserverTime(packKey(proxy));
                if (tileStack == null) {
                    metaRecord.accept(renderer);
                } else {
                    // Tiled shapes need their bounds in the record's coordinates, so the box is
                    // transformed and its bounds taken again. A record without bounds keeps none.
                    if (shapeBounds != null) {
                        // This changes shapeBounds in place, and shapeBounds is the shared
                        // recordBounds object.
                        shapeBounds.to2DPolygon(polygon);
                        recordTransform.transform(polygon, polygon);
                        polygon.getBounds(shapeBounds);
                    }
                    drawTiled(tileStack, renderer, metaRecord, shapeBounds, recordTransform, tileDx, tileDy,
                            subPixel, graphics, baseTransform, clipBounds, recordClip, layer, visible);
                }
                // Observers are not notified for group blends or while highlighting, because those
                // results are not complete until the mask or highlight fill is done.
                if (observer != null
                        && (contextA == null || !contextA.isGroup())
                        && !highlighting
                ) {
                    notifyTime = renderer.notifyObserver(notifyTime, observer, clipBounds, owner);
                }
            }
        }
        // The last highlighted layer is never followed by a new width, so its highlight fill
        // happens here.
        if (highlighting) {
            highlight.setMode((byte) 1);
            graphics.setColor(renderer.resolveColor(drawLayer.getColor(),
                    options.getGlobalTransparency(), false, false));
            graphics.setTransform(baseTransform);
            graphics.fill(highlightPath);
            graphics.setTransform(currentTransform);
            lastColorKey = -2;
            graphics.setComposite(composite);
        }
        // When drawing stopped because the renderer became invisible, the iterator is moved back
        // one step with previous() before its offset is returned.
        if (!renderer.isVisible()) {
            iterator.previous();
        }
        graphics.setTransform(baseTransform);
        graphics.setClip(baseClip);
        return iterator.getRecordOffset();
    }

    /**
     * Returns true only when the chunk's bounds for the renderer's layer are known and neither
     * contain nor intersect the rectangle. Unknown bounds never cull.
     */
    private boolean isCulled(int startOffset, RecordRenderer renderer, PAN_Rectangle rect) throws IOException {
        PAN_Rectangle bounds = getStore().computeBounds(startOffset, renderer.getLayerIndex());
        return (bounds != null)
                && !bounds.contains(rect)
                && !rect.intersects(bounds);
    }

    /**
     * Draws one shape into a maskWidth by maskHeight grey image, used as the alpha mask for a group blend. The
     * buffer passed in is reused and cleared to black first.
     */
    private BufferedImage renderAlphaMask(int maskWidth, int maskHeight, CGraphics2D graphics,
                                          Transform2D maskTransform, DisplayOptions options, MetaRecord metaRecord, RecordRenderer renderer,
                                          BufferedImage layer)
            throws IOException, InterruptedException {
        BufferedImage bufferedImage = layer;
        // The size arguments are used only when a new buffer is made. A buffer passed in keeps its
        // own size, although the clear still covers maskWidth by maskHeight.
        if (layer == null) {
            bufferedImage = new BufferedImage(maskWidth, maskHeight, BufferedImage.TYPE_BYTE_GRAY);
        }
        CGraphics2D maskGraphics = Graphics2DFactory.createGraphics2D(bufferedImage.getGraphics());
        maskGraphics.setColor(Color.BLACK);
        maskGraphics.fillRect(0.0, 0.0, maskWidth, maskHeight);
        maskGraphics.setTransform(maskTransform);
        // The mask uses the main graphics' current clip, so it covers the same area as the shape
        // it belongs to.
        maskGraphics.setClip(graphics.getClip());
        maskGraphics.setAntiAliasing(true);
        Color savedForeground = options.getForeground();
        boolean flipped = options.isFlipped();
        // The options are changed for the duration of the mask draw only. The finally block
        // restores foreground and flip even if drawing throws.
        options.setForeground(Color.BLACK);
        options.setFlipped(true);
        // The record is drawn with a renderer bound to the mask graphics instead of the main one.
        final RecordRenderer newRenderer = renderer.forGraphics(maskGraphics);
        try {
            metaRecord.accept(newRenderer);
        } finally {
            maskGraphics.dispose();
            options.setForeground(savedForeground);
            options.setFlipped(flipped);
        }
        return bufferedImage;
    }

    /**
     * Fills patternBounds with the area the whole pattern covers, shifted by the parent tile
     * offset. When there is a nested stack, it also fills clippedBounds with the bounds after
     * that stack's clip.
     */
    private void computeBounds(PatternGrid grid, ShapeStack nested, PAN_Rectangle bounds, double dx, double dy,
                               PAN_Rectangle patternBounds, PAN_Rectangle clippedBounds) {
        // Uses the shared workRange, so the caller's range in workRange is overwritten.
        PAN_CtlRange range = workRange;
        range.setRange(bounds);
        if (nested != null) {
            range = nested.clipRange(range);
            // clippedBounds is not shifted by dx and dy, unlike patternBounds.
            clippedBounds.setRectangle(range.min.x, range.min.y,
                    range.width(), range.height());
        }
        range = grid.expandBounds(range);
        patternBounds.setRectangle(range.min.x, range.min.y,
                range.width(), range.height());
        patternBounds.translate(dx, dy);
    }

    /**
     * Finds which tiles of one grid axis overlap the view. origin is the grid origin, step the signed
     * step and count the tile count. cellStart and cellEnd are the cell's start and end relative to its tile, and
     * viewStart and viewEnd are the view's start and end. The result is stored as x = first index and y = end
     * index, exclusive. If nothing overlaps, both stay 0 and the caller draws nothing.
     */
    private void computeTileRange(double origin, double step, int count, double cellStart, double cellEnd,
                                  double viewStart, double viewEnd, PAN_CtlPoint result) {
        // Worked example: origin=0, step=10, count=5, cellStart=0, cellEnd=4 and a view from 25 to 38. Then gridStart=0 and
        // gridEnd=54. The floor gives first=2, and cell 2 ends at 24 < 25, so first becomes 3. end is min(5,
        // ceil(3.8)) = 4, so only tile 3 is drawn.
        double absStep = Math.abs(step);
        double gridStart = 0.0D;
        double gridEnd = 0.0D;
        int first = 0;
        int end = 0;
        // With a positive step, tile 0 is lowest. With a negative step, the tile at count - 1 is
        // lowest, and the indices below are counted from there.
        if (step > 0.0D) {
            gridStart = origin + cellStart;
            gridEnd = origin + (double) count * step + cellEnd;
        } else {
            gridStart = origin + (double) (count - 1) * step + cellStart;
            gridEnd = origin + cellEnd;
        }
        // A view that does not overlap the grid's span leaves first and end at 0, so the range is
        // empty.
        if (viewStart < gridEnd && viewEnd > gridStart) {
            double cellWidth = cellEnd - cellStart;
            if (viewStart > gridStart) {
                first = (int) Math.floor((viewStart - gridStart) / absStep);
                // A cell wider than one step reaches into later tiles, so first moves back by the
                // number of steps the cell spans. Example: step 10 and cell width 25 give span 3,
                // so first 7 becomes 4 and first 2 becomes 0.
                if (cellWidth > absStep) {
                    int span = (int) Math.ceil(cellWidth / absStep);
                    first = first > span ? first - span : 0;
                } else if (first < count) {
                    double cellEndPos = gridStart + (double) first * absStep + cellWidth;
                    if (cellEndPos < viewStart) {
                        first++;
                    }
                }
            } else {
                first = 0;
            }
            if (viewEnd < gridEnd) {
                // end rounds up, so a tile only partly inside the view is included.
                end = (int) Math.min(count, Math.ceil((viewEnd - gridStart) / absStep));
            } else {
                end = count;
            }
        }
        // For a negative step the range is mirrored into real tile indices. Example: count 5,
        // first 1 and end 3 give tiles 2 to 4, exclusive. The caller can then start at origin +
        // first * step and keep adding step.
        if (step < 0.0D) {
            result.x = (double) count - (double) end;
            result.y = (double) count - (double) first;
        } else {
            result.x = first;
            result.y = end;
        }
    }

    /**
     * Repeats one record over a stack's pattern. dx and dy carry the accumulated offset of the
     * enclosing tiles, and each nested stack adds its own grid offsets on top.
     */
    private void drawTiled(ShapeStack stack,
                           RecordRenderer renderer, MetaRecord metaRecord, PAN_Rectangle bounds,
                           Transform2D fullTrans, double dx, double dy, boolean subPixel,
                           CGraphics2D graphics, Transform2D defaultTrans, PAN_Rectangle globalClip,
                           PAN_Shape globalMask, BufferedImage layer, boolean ignoreView)
            throws IOException, InterruptedException {
        PatternGrid patternGrid = stack.getOutline();
        ShapeStack nested = stack.getNested();
        PAN_CtlPoint stepX = patternGrid.getStepX();
        PAN_CtlPoint stepY = patternGrid.getStepY();
        // A grid with no x step along x and no y step along y is laid out in rows and columns, so
        // with bounds it can use the culled grid path. Any other layout, or a record without
        // bounds, is walked point by point.
        if (bounds != null && stepX.x == 0.0D && stepY.y == 0.0D) {
            drawGrid(stack, renderer, metaRecord, bounds, fullTrans,
                    dx, dy, subPixel, graphics, defaultTrans, globalClip, globalMask, layer, ignoreView);
        } else {
            // Every grid point is drawn, with no view test.
            int count = patternGrid.getSize();
            Color color = renderer.getFillColor();
            if (color == null) {
                color = renderer.getLineColor();
            }
            for (int j = 0; j < count; j++) {
                // The grid point is translated by the parent offset, and its coordinates become
                // the offset passed down.
                PAN_CtlPoint tileOrigin = patternGrid.getPoint(j);
                tileOrigin.translate(dx, dy);
                if (nested != null) {
                    drawTiled(nested, renderer, metaRecord, bounds, fullTrans,
                            tileOrigin.x, tileOrigin.y, subPixel, graphics, defaultTrans,
                            globalClip, globalMask, layer, ignoreView);
                } else {
                    drawCell(renderer, metaRecord, bounds, fullTrans, tileOrigin.x,
                            tileOrigin.y, subPixel, color, graphics, defaultTrans, globalMask, layer);
                }
            }
        }
    }

    private void drawGrid(ShapeStack stack,
                          RecordRenderer renderer, MetaRecord metaRecord,
                          PAN_Rectangle bounds, Transform2D fullTrans, double dx, double dy, boolean subPixel,
                          CGraphics2D graphics, Transform2D defaultTrans, PAN_Rectangle globalRect,
                          PAN_Shape globalMask, BufferedImage layer, boolean ignoreView)
            throws IOException, InterruptedException {
        // computeBounds writes the shared workRect and workRectAlt, so patternBounds and
        // clippedBounds must be read before workRect is reused as the strip rectangle.
        PatternGrid patternGrid = stack.getOutline();
        ShapeStack nested = stack.getNested();
        PAN_Rectangle patternBounds = workRect;
        PAN_Rectangle clippedBounds = workRectAlt;
        computeBounds(patternGrid, nested, bounds, dx, dy, patternBounds, clippedBounds);
        // ignoreView skips the view test entirely. Otherwise the whole expanded pattern must touch the
        // view rectangle.
        if (ignoreView || globalRect.intersects(patternBounds)) {
            // Since stepX.x and stepY.y are 0, moving one column shifts only y by stepX.y and
            // moving one row shifts only x by stepY.x. Columns therefore index the y axis and rows
            // the x axis.
            double stepAlongX = patternGrid.getStepY().x;
            double stepAlongY = patternGrid.getStepX().y;
            // on-screen size of one step; a zero step counts as the whole pattern extent
            double sizeX = Math.abs((stepAlongX != 0.0D ? stepAlongX : patternBounds.getWidth()) * defaultTrans.getScaleX());
            // Example: a step of 0.5 at scale 1.5 is 0.75 pixels, under 1.
            double sizeY = Math.abs((stepAlongY != 0.0D ? stepAlongY : patternBounds.getHeight()) * defaultTrans.getScaleY());
            double onePixel = 1.0D;
            Color color = renderer.getFillColor();
            if (color == null) {
                color = renderer.getLineColor();
            }
            // When both steps are under a pixel, the tiles blur together, and the whole pattern
            // area is filled with one solid rectangle.
            if (sizeX < onePixel && sizeY < onePixel) {
                graphics.setTransform(defaultTrans);
                graphics.setColor(color);
                graphics.fill(patternBounds);
            } else if (sizeX < onePixel) {
                // Only x steps are under a pixel, so the rows of each column merge into one
                // horizontal strip that spans the pattern width.
                PAN_Rectangle cellBounds = nested == null ? bounds : clippedBounds;
                PAN_CtlPoint scratchPoint = workPoint;
                if (ignoreView) {
                    scratchPoint.setPoint(0.0D, patternGrid.getColumns());
                } else {
                    computeTileRange(dy, stepAlongY, patternGrid.getColumns(),
                            cellBounds.getY(), cellBounds.getY() + cellBounds.getHeight(),
                            globalRect.getY(), globalRect.getY() + globalRect.getHeight(), scratchPoint);
                }
                int firstTile = (int) scratchPoint.x;
                int endTile = (int) scratchPoint.y;
                // An empty range in view draws nothing.
                if (firstTile >= endTile) {
                    return;
                }
                graphics.setTransform(defaultTrans);
                graphics.setColor(color);
                scratchPoint = workPoint;
                scratchPoint.x = dx + cellBounds.getX();
                scratchPoint.y = dy + (double) firstTile * stepAlongY + cellBounds.getY();
                // With a negative x step, the last row is leftmost, so the strip starts that far
                // to the left.
                if (stepAlongX < 0.0D) {
                    scratchPoint.x += (double) (patternGrid.getRows() - 1) * stepAlongX;
                }
                // sizeX now holds the strip width in user units, no longer the pixel size.
                sizeX = patternBounds.getWidth();
                double stripHeight = cellBounds.getHeight();
                PAN_Rectangle strip = workRect;
                for (int tile = firstTile; tile < endTile; tile++) {
                    strip.setRectangle(scratchPoint.x, scratchPoint.y, sizeX, stripHeight);
                    graphics.fill(strip);
                    scratchPoint.y += stepAlongY;
                }
            } else if (sizeY < onePixel) {
                // Only y steps are under a pixel, so the columns of each row merge into one
                // vertical strip as tall as the pattern.
                PAN_Rectangle cellBounds = nested == null ? bounds : clippedBounds;
                PAN_CtlPoint scratchPoint = workPoint;
                if (ignoreView) {
                    scratchPoint.setPoint(0.0D, patternGrid.getRows());
                } else {
                    computeTileRange(dx, stepAlongX, patternGrid.getRows(),
                            cellBounds.getX(), cellBounds.getX() + cellBounds.getWidth(),
                            globalRect.getX(), globalRect.getX() + globalRect.getWidth(), scratchPoint);
                }
                int firstTile = (int) scratchPoint.x;
                int endTile = (int) scratchPoint.y;
                if (firstTile >= endTile) {
                    return;
                }
                graphics.setTransform(defaultTrans);
                graphics.setColor(color);
                scratchPoint = workPoint;
                // The y start is set before x. Both use workPoint, which computeTileRange has
                // already written its range into, and that range was copied out above.
                scratchPoint.y = dy + cellBounds.getY();
                scratchPoint.x = dx + (double) firstTile * stepAlongX + cellBounds.getX();
                // With a negative y step, the last column is topmost, so the strip starts that far
                // up.
                if (stepAlongY < 0.0D) {
                    scratchPoint.y += (double) (patternGrid.getColumns() - 1) * stepAlongY;
                }
                sizeX = cellBounds.getWidth();
                double stripHeight = patternBounds.getHeight();
                PAN_Rectangle strip = workRect;
                for (int tile = firstTile; tile < endTile; tile++) {
                    strip.setRectangle(scratchPoint.x, scratchPoint.y, sizeX, stripHeight);
                    graphics.fill(strip);
                    scratchPoint.x += stepAlongX;
                }
            } else {
                // Both steps are at least a pixel, so each visible cell is drawn, recursing into
                // nested stacks. When ignoreView is set, the full column and row ranges are used
                // without clipping to the view.
                PAN_Rectangle cellBounds = nested == null ? bounds : clippedBounds;
                // With ignoreView, every column and row is drawn.
                int firstCol = 0;
                int endCol = patternGrid.getColumns();
                int firstRow = 0;
                int endRow = patternGrid.getRows();
                if (!ignoreView) {
                    PAN_CtlPoint scratchPoint = workPoint;
                    computeTileRange(dy, stepAlongY, patternGrid.getColumns(),
                            cellBounds.getY(),
                            cellBounds.getY() + cellBounds.getHeight(),
                            globalRect.getY(),
                            globalRect.getY() + globalRect.getHeight(), scratchPoint);
                    firstCol = (int) scratchPoint.x;
                    endCol = (int) scratchPoint.y;
                    computeTileRange(dx, stepAlongX, patternGrid.getRows(), cellBounds
                                    .getX(),
                            cellBounds.getX() + cellBounds.getWidth(),
                            globalRect.getX(),
                            globalRect.getX() + globalRect.getWidth(), scratchPoint);
                    firstRow = (int) scratchPoint.x;
                    endRow = (int) scratchPoint.y;
                }
                double originX = dx;
                double originY = dy;
                PAN_CtlPoint stepX = patternGrid.getStepX();
                // The first cell's position is the offset plus firstCol column steps and firstRow
                // row steps. The loops then advance by whole steps instead of multiplying.
                double colX = originX + stepX.x * firstCol;
                double colY = originY + stepX.y * firstCol;
                PAN_CtlPoint stepY = patternGrid.getStepY();
                for (int col = firstCol; col < endCol; col++) {
                    double cellX = colX + stepY.x * firstRow;
                    double cellY = colY + stepY.y * firstRow;
                    for (int row = firstRow; row < endRow; row++) {
                        // A nested stack gets this cell's position as its offset. Otherwise the
                        // record is drawn at the cell.
                        if (nested != null) {
                            drawTiled(nested, renderer, metaRecord, bounds, fullTrans,
                                    cellX, cellY, subPixel, graphics,
                                    defaultTrans, globalRect, globalMask, layer, ignoreView);
                        } else {
                            drawCell(renderer, metaRecord, bounds,
                                    fullTrans, cellX, cellY, subPixel, color, graphics,
                                    defaultTrans, globalMask, layer);
                        }
                        cellX += stepY.x;
                        cellY += stepY.y;
                    }

                    colX += stepX.x;
                    colY += stepX.y;
                }

            }
        }
    }

    /**
     * Draws one copy of the record at tile offset tileDx, tileDy. The bounds and clip passed in
     * are already in the record transform's coordinates, so the sub-pixel path applies only the
     * base transform.
     */
    private void drawCell(RecordRenderer renderer,
                          MetaRecord metaRecord, PAN_Rectangle bounds, Transform2D fullTrans,
                          double tileDx, double tileDy, boolean subPixel, Color color, CGraphics2D graphics,
                          Transform2D baseTransform, PAN_Shape globalMask, BufferedImage layer)
            throws IOException, InterruptedException {
        // subPixel means the shape is smaller than a pixel. Only one pixel is set, at the bounds'
        // origin plus the tile offset.
        if (subPixel) {
            double x = bounds.getX();
            double y = bounds.getY();
            x += tileDx;
            y += tileDy;
            if (layer != null) {
                PAN_CtlPoint point = workPoint;
                point.setPoint(x, y);
                // The mask test uses the user coordinates of the point, before it is mapped to
                // pixels.
                if (globalMask != null && !globalMask.contains(point.x, point.y))
                    return;
                baseTransform.transform(point, point);
                int px = (int) Math.rint(point.x);
                int py = (int) Math.rint(point.y);
                int rgb = color.getRGB();
                // As on the untiled path, the pixel is written only inside the image and only if
                // its colour differs.
                if (px >= 0 && px < layer.getWidth() && py >= 0
                        && py < layer.getHeight()
                        && layer.getRGB(px, py) != rgb) {
                    layer.setRGB(px, py, rgb);
                }
            } else {
                graphics.setTransform(baseTransform);
                graphics.setColor(color);
                graphics.drawPoint(x, y);
            }
        } else {
            // Builds the same transform as renderRecords' composed one, record transform then
            // base, with the tile translation between them. It uses the shared workTransform and
            // leaves the graphics in that transform.
            Transform2D tileTransform = workTransform;
            tileTransform.setTransform(fullTrans);
            tileTransform.translate(tileDx, tileDy);
            tileTransform.applyTransform(baseTransform);
            graphics.setTransform(tileTransform);
            metaRecord.accept(renderer);
        }
    }

    /**
     * Returns true when the record's bounds, after the record transform and any stack clip,
     * neither contain nor intersect the clip rectangle. Without a record transform, null bounds
     * are never culled.
     */
    private boolean isOutsideView(PAN_Rectangle globalClip, PAN_Rectangle bounds, PAN_Rectangle box,
                                  PAN_CtlPolygon polygon, PAN_CtlRange range,
                                  Transform2D recordTransform, ShapeStack stack) {
        if (recordTransform != null) {
            if (stack != null) {
                bounds.to2DPolygon(polygon);
                recordTransform.transform(polygon, polygon);
                polygon.getBounds(box);
                range.setRange(box);
                // The stack's clip narrows the range in place, and the box is rebuilt from that
                // range.
                stack.clipRange(range);
                box.setRectangle(range.min.x, range.min.y,
                        range.width(), range.height());
            } else {
                bounds.to2DPolygon(polygon);
                recordTransform.transform(polygon, polygon);
                polygon.getBounds(box);
            }
            return !box.contains(globalClip)
                    && !globalClip.intersects(box);
        } else {
            return (bounds != null)
                    && !bounds.contains(globalClip)
                    && !globalClip.intersects(bounds);
        }
    }

    /**
     * Draws a shape's outline with a 1-unit stroke in the given transform and colour, then
     * restores the previous colour, transform and stroke.
     */
    private void drawOutline(CGraphics2D graphics, Transform2D lineTransform, PAN_Shape shape, Color color) {
        Color savedColor = graphics.getColor();
        CStroke stroke = graphics.getStroke();
        Transform2D savedTransform = graphics.getTransform();
        graphics.setStroke(Graphics2DFactory.createBasicStroke(1.0F));
        graphics.setTransform(lineTransform);
        graphics.setColor(color);
        graphics.draw(shape);
        graphics.setColor(savedColor);
        graphics.setTransform(savedTransform);
        graphics.setStroke(stroke);
    }

    /**
     * Outlines the current clip in green and fills it with an almost transparent red through the
     * underlying Graphics2D, then restores the colour.
     */
    private void drawDebugBounds(CGraphics2D graphics) {
        Color savedColor = graphics.getColor();
        graphics.setColor(Color.green);
        ((Graphics2D) graphics.getGraphics()).draw(((Graphics2D) graphics
                .getGraphics()).getClip());
        graphics.setColor(new Color(1.0F, 0.0F, 0.0F, 0.01F));
        ((Graphics2D) graphics.getGraphics()).fill(((Graphics2D) graphics
                .getGraphics()).getClip());
        graphics.setColor(savedColor);
    }

    /**
     * True for the two mask types whose empty sub-pixel records are skipped in renderRecords.
     */
    private boolean isBlankType(int type) {
        return (type == 32) || (type == 0x40000);
    }

    // packs count, type and offset into one key, 16 bits apart
    private static long packKey(RecordProxy proxy) {
        long key = 0L;
        // Example: count 1, type 2 and offset 3 give 0x100020003. A field wider than 16 bits, or a
        // negative one sign-extended by the cast to long, spills into the bits of the field above
        // it.
        key = ((long) proxy.getCount() << 16) | (long) proxy
                .getType();
        key = (key << 16) | (long) proxy.getOffset();
        return key;
    }

}
