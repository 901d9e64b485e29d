/*
 * Acts as the access layer that display list nodes use to reach a DisplayListManager2. It forwards
 * reads and writes to the manager's model and display list, and keeps one instance of each scratch
 * object (record header, clip state, shape stack, layout, thickness, fill and mask buffers) to
 * pass into those calls. Clip shapes are built recursively: getShape looks up a cached shape,
 * buildShape combines a header record's base shape with its clip shape through combineShape, and
 * results are stored in the manager's geometry cache. That cache is tied to the clip rectangle
 * held in lastClip, so a call with a different rectangle purges it first.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.io.IOException;

/**
 * Gives display list nodes access to the model and display list of a DisplayListManager2
 * and to shared buffers used while reading records and building shapes.
 */
final class DisplayCache
{
    /**
     * Manager that every call is forwarded to; set once by a constructor and never changed in this
     * class.
     */
    private DisplayListManager2 source;
    /**
     * Created lazily by getScratchRecords and dropped by resetRecords, so the next use after a
     * reset gets a new factory.
     */
    private com.melsanor.cmf.records.RecordFactory scratchRecords;

    /**
     * Scratch header passed by readRecords, readRecordsByIndex and readShapeRecord; since all of
     * them pass this same object, what one call reads can be replaced by the next.
     */
    private com.melsanor.cmf.records.RecordHeader recordBuffer = new com.melsanor.cmf.records.RecordHeader();
    private RecordProxy request = new RecordProxy();
    /**
     * Target that readClip hands to getRecordModifier, so successive readClip calls share this
     * object.
     */
    private com.melsanor.cmf.displaylist.RecordHeader clipState = new com.melsanor.cmf.displaylist.RecordHeader();

    /**
     * Default target that putStack uses when getStack passes no stack of its own.
     */
    private ShapeStack shapeStack = new ShapeStack();

    /**
     * This and bounds are passed together to renderRecord and getRecordBounds by paintRegion and
     * computeBounds.
     */
    private BoundsRecord shapeCache = new BoundsRecord();
    private PAN_Rectangle bounds = new PAN_Rectangle();
    /**
     * Per-kind buffers handed to the model's lookups for glyphs, thickness, fill, transparency
     * masks and layout records; each getter always passes its own one.
     */
    private com.melsanor.cmf.model.Glyph transformBuffer = new com.melsanor.cmf.model.Glyph();
    private com.melsanor.cmf.model.Thickness lineStyle = new com.melsanor.cmf.model.Thickness();
    private FillSetting pointBuffer = new FillSetting();
    private com.melsanor.cmf.model.TransparencyMask dashBuffer = new com.melsanor.cmf.model.TransparencyMask();
    private com.melsanor.cmf.model.LayoutRecord pathBuffer = new com.melsanor.cmf.model.LayoutRecord();

    private CGeneralPath generalPath = Graphics2DFactory.createGeneralPath(1);

    // Clip rectangle the cached shapes were built with; a different one
    // clears the source's shape cache.
    private PAN_Rectangle lastClip = null;

    /**
     * Initializes the DisplayCache to use the specified manager.
     * 
     * @param source manager that supplies the model and display list
     */
    DisplayCache(DisplayListManager2 source)
    {
        this.source = source;
    }

    /**
     * Initializes a new DisplayCache that shares the manager of another DisplayCache.
     * 
     * @param other DisplayCache whose manager is used
     */
    DisplayCache(DisplayCache other)
    {
        // Only the manager is shared; this copy gets its own scratch buffers and starts with
        // lastClip null, so its first getCachedShape with a non-null rectangle purges the
        // manager's geometry cache.
        source = other.getSource();
    }

    /*
     * Utility Method: getSource
     * Return the source for the records used by the cache.
     */
    private DisplayListManager2 getSource()
    {
        return source;
    }

    /*
     * Utility Method: getModel
     * Return the model of the source.
     */
    private final com.melsanor.cmf.model.RecordStore getModel()
    {
        return (getSource().getModel());
    }

    final RecordStore getContext()
    {
        return (getSource().getDisplayList());
    }

    final com.melsanor.cmf.records.RecordFactory getScratchRecords()
    {
        if(scratchRecords == null)
        {
            scratchRecords = new com.melsanor.cmf.records.RecordFactory();
        }
        return (scratchRecords);
    }

    final com.melsanor.cmf.records.RecordHeader getRecordBuffer()
    {
        return (recordBuffer);
    }

    final RecordProxy getRequest()
    {
        return (request);

    }

    final com.melsanor.cmf.displaylist.RecordHeader getClipState()
    {
        return (clipState);
    }

    private final ShapeStack getShapeStack()
    {
        return (shapeStack);
    }

    private final BoundsRecord getShapeCache()
    {
        return (shapeCache);
    }

    private final PAN_Rectangle getBounds()
    {
        return (bounds);
    }

    private final com.melsanor.cmf.model.Glyph getTransformBuffer()
    {
        return (transformBuffer);
    }

    private final CGeneralPath getGeneralPath()
    {
        return generalPath;
    }

    /* ------------------------------------------------------------
     * Model interface
     * (for calls that pass through certain primitives to the model)
     * ------------------------------------------------------------ */

    /**
     * Reads the record the specified RecordProxy points to into the
     * shared record buffer.
     */
    final com.melsanor.cmf.records.RecordHeader readRecords(RecordProxy proxy) throws IOException
    {
        // Passes the proxy's count as the list index and its type as the band index, so a proxy
        // whose count is -1 reads straight from the model at its offset.
        return (readRecordsAt(proxy.getCount(), proxy.getType(), proxy.getOffset(), getRecordBuffer()));
    }

    /**
     * Reads the record at the given offset of a band of a band list.
     * A list index of -1 reads the record directly from the model.
     * Returns null if the band list or band does not exist.
     */
    final com.melsanor.cmf.records.RecordHeader readRecordsAt(int listIndex, int bandIndex, int byteOffset, com.melsanor.cmf.records.RecordHeader header) throws IOException
    {
        // -1 marks a record held directly in the model rather than inside a band.
        if(listIndex == -1)
        {
            return (loadRecords(byteOffset, header));
        }
        // A missing band list or a missing band both fall through to the null return.
        com.melsanor.cmf.model.BandList dStore = getModel().getRecord(listIndex);
        if(dStore != null)
        {
            com.melsanor.cmf.model.Band band = dStore.getBand(bandIndex);
            if(band != null)
            {
                return (band.readRecord(byteOffset, header));
            }
        }
        return (null);
    }

    final com.melsanor.cmf.model.LayoutRecord lookupPath(com.melsanor.cmf.records.RecordHeader header)
    {
        // The header's size field serves as the record id; pathBuffer is the layout object handed
        // to the model.
        return (getModel().getRecordState(header.getSize(), pathBuffer));
    }

    final com.melsanor.cmf.model.LayoutRecord lookupPathById(int recordId)
    {
        return (getModel().getRecordState(recordId, pathBuffer));
    }

    final com.melsanor.cmf.model.LayoutRecord lookupPathClipped(com.melsanor.cmf.records.RecordHeader header, com.melsanor.cmf.displaylist.RecordHeader clip)
    {
        // Passes no target layout, unlike lookupPath, and then applies the clip state's modifiers.
        return (resolvePath(header, clip, null));
    }

    /**
     * Returns the layout record for the specified record header. If a clip
     * state is given, its attribute modifiers are applied to the result.
     *
     * @param header record header
     * @param clip clip state, or null
     * @param state layout record to fill, or null
     * @return the layout record for the record header
     */
    final com.melsanor.cmf.model.LayoutRecord resolvePath(com.melsanor.cmf.records.RecordHeader header, com.melsanor.cmf.displaylist.RecordHeader clip, com.melsanor.cmf.model.LayoutRecord state)
    {
        // The caller picks the layout object; applyStyle edits that object in place and returns
        // the same reference.
        com.melsanor.cmf.model.LayoutRecord pathRecord = getModel().getRecordState(header.getSize(), state);
        if(clip != null)
        {
            pathRecord = applyStyle(pathRecord, clip);
        }
        return (pathRecord);
    }

    final MetaRecord readMetaRecord(RecordProxy proxy, com.melsanor.cmf.records.RecordHeader header) throws IOException
    {
        // A count of -1 means the offset addresses a shape record in the model itself; otherwise
        // count and type select the attribute, with the header and scratch factory passed along.
        if(proxy.getCount() == -1)
        {
            return (readShapeRecord(proxy.getOffset()));
        }
        return (getModel().lookupAttribute(proxy.getCount(), proxy.getType(), header, getScratchRecords()));
    }

    /**
     * getIterator(id) and getEntryIterator use the manager's forward iterators, while
     * getIteratorFrom and the no-argument getIterator use its reverse ones.
     */
    final RecordIterator getIterator(int id)
    {
        return (getSource().iteratorFrom(id));
    }

    final RecordIterator getIteratorFrom(int id)
    {
        return (getSource().reverseIteratorFrom(id));
    }

    final PAN_Rectangle getRegion(int id)
    {
        return (getSource().getBlockBounds(id));
    }

    final RecordIterator getIterator()
    {
        return (getSource().reverseIterator());
    }

    final RecordIterator getEntryIterator(int id)
    {
        return (getSource().iteratorForBlock(id));
    }

    /**
     * Returns the cached shape with the given id, building and caching it
     * if needed. A change of the clip rectangle clears the shape cache first.
     */
    private final CachedShape getCachedShape(int shapeId, PAN_Rectangle mark)
    {
        // Negative ids mean no shape; buildShape relies on this when a header has no base record.
        if(shapeId < 0)
        {
            return (null);
        }
        // The identity check covers two nulls or the same rectangle object, and equals catches an
        // equal rectangle passed as another object. On a change the whole manager cache is purged,
        // because incomplete shapes were built from the old rectangle.
        if(lastClip != mark && (lastClip == null || !lastClip.equals(mark)))
        {
            getSource().purgeGeometryCache();
            lastClip = mark;
        }
        // On a miss the shape is built from the model's header record; a null build result is not
        // cached, so a later call tries again.
        CachedShape shape = getSource().getGeometryCacheEntry(shapeId);
        if(shape == null)
        {
            com.melsanor.cmf.model.HeaderRecord header = getModel().getClip(shapeId);
            if(header != null)
            {
                // buildShape calls back here for the base record, so shapes nest recursively and
                // each level is cached under its own id.
                shape = buildShape(header, mark);
                if(shape != null)
                {
                    getSource().putGeometryCacheEntry(shapeId, shape);
                }
            }
        }
        return (shape);
    }

    /**
     * Returns the shape based on the layout record supplied
     * @param pathRecord the layout record containing info on the shape
     * @param mark the clip rectangle
     * @return the shape, or null
     */
    final PAN_Shape getShape(com.melsanor.cmf.model.LayoutRecord pathRecord, PAN_Rectangle mark)
    {
        // The layout record's offset is the shape id.
        CachedShape shape = getCachedShape(pathRecord.getOffset(), mark);
        if(shape != null)
        {
            return (shape.getShape());
        }
        return (null);
    }

    /**
     * Builds the shape described by the header record by combining its
     * base shape with its clip shape.
     */
    private CachedShape buildShape(com.melsanor.cmf.model.HeaderRecord shape, PAN_Rectangle mark)
    {
        // Starts true so a header without a base record leaves the combined result's own
        // completeness as it is.
        boolean isClosed = true;
        CArea area = null;
        int basicRecord = shape.getFirstValue();
        int clipRecord = shape.getSecondValue();
        int operation = shape.getKind();
        if(basicRecord >= 0)
        {
            // A null base leaves area null, so combineShape works from the clip shape alone;
            // otherwise the base shape is converted to an area for combineShape to modify.
            CachedShape base = getCachedShape(basicRecord, mark);
            if((base == null) || (base instanceof CArea))
            {
                area = (CArea) base;
            }
            else
            {
                area = Graphics2DFactory.createArea(base.getShape());
            }
            // True unless a base exists and is incomplete, so a base built against the clip
            // rectangle makes every shape built on it incomplete too.
            isClosed = !((base != null) && !base.isComplete());
        }
        com.melsanor.cmf.model.ShapeRecord clipShape = getModel().getClipShape(clipRecord);
        CachedShape clip = combineShape(operation, area, clipShape, mark);
        if(clip != null)
        {
            // Completeness of the result is the AND of the combined shape's flag and its base's
            // flag.
            clip.setComplete(clip.isComplete() && isClosed);
        }
        return (clip);
    }

    /**
     * Applies operation to area and the clip record's shape: 0 replaces, 1 intersects, 2
     * subtracts, 3 adds and 4 takes the exclusive or; any other code leaves area as it is. area is
     * modified in place.
     */
    private CachedShape combineShape(int operation, CArea area, com.melsanor.cmf.model.ShapeRecord clip, PAN_Rectangle mark)
    {
        PAN_Shape source = clip.buildShape();
        boolean isClosed = true;
        if(source != null)
        {
            // With no base, replace and intersect both reduce to the clip shape itself, returned
            // as complete.
            if(area == null)
            {
                // 0: replace, 1: intersect
                if((operation == 0) || (operation == 1))
                {
                    return (new CachedShape(source, true));
                }
                // For subtract, add and exclusive or without a base, the clip rectangle serves as
                // the base and the result is marked incomplete; e.g. operation 2 with mark
                // 0,0,100,100 yields that rectangle minus the clip shape. With no rectangle, null
                // is returned.
                if(mark != null)
                {
                    area = Graphics2DFactory.createArea(mark);
                    isClosed = false;
                }
                else
                {
                    return (null);
                }
            }
            CArea clipArea = Graphics2DFactory.createArea(source);
            if(clipArea != null)
            {
                switch(operation)
                {
                    case 0:
                    {
                        // Reset followed by add makes the area equal to the clip area.
                        area.reset();
                        area.add(clipArea);
                        break;
                    }
                    case 1:
                    {
                        area.intersect(clipArea);
                        break;
                    }
                    case 2:
                    {
                        area.subtract(clipArea);
                        break;
                    }
                    case 3:
                    {
                        area.add(clipArea);
                        break;
                    }
                    case 4:
                    {
                        area.exclusiveOr(clipArea);
                        break;
                    }
                }
            }
        }
        // When the clip record builds no shape, area is returned unchanged with completeness true.
        return (new CachedShape(area, isClosed));
    }

    final com.melsanor.cmf.model.ValueSettings getLineInfo(com.melsanor.cmf.model.LayoutRecord pathRecord)
    {
        // These lookups key the model by different fields of the layout record: start for the line
        // style, first for thickness and last for fill.
        return (getModel().getLineStyleSetting(pathRecord.getStart()));
    }

    final com.melsanor.cmf.model.Thickness getStyleInfo(com.melsanor.cmf.model.LayoutRecord pathRecord)
    {
        return getModel().getThickness(pathRecord.getFirst(), lineStyle);  
    }

    final FillSetting getPointInfo(com.melsanor.cmf.model.LayoutRecord pathRecord)
    {
        return (getModel().getFillSetting(pathRecord.getLast(), pointBuffer));
    }

    final com.melsanor.cmf.model.TransparencyMask getDashInfo(int dashRecord)
    {
        return (getModel().getTransparencyMask(dashRecord, dashBuffer));
    }

    final com.melsanor.cmf.model.StyleSettings getAttributeInfo(com.melsanor.cmf.model.ValueSettings familyId)
    {
        // A null value settings object yields null without asking the model.
        if(familyId == null)
        {
            return (null);
        }
        return (getModel().getLineStyle(familyId.getKind()));
    }

    final com.melsanor.cmf.model.ThickPoly getSymbolInfo(int symbolId)
    {
        // Negative symbol ids mean no symbol and yield null.
        if(symbolId < 0)
        {
            return (null);
        }
        return (getModel().getThickPoly(symbolId));
    }

    final com.melsanor.cmf.model.BandList getEntryInfo(int nodeID)
    {
        return (getModel().getRecord(nodeID));
    }

    final void storeRecord(int listIndex, int bandIndex, int blockOffset, int byteOffset, int byteSize, short attrType, int args) throws IOException
    {
        RecordProxy request = getRequest();
        // Packs the list index into the upper 16 bits and the band index into the lower 16; e.g.
        // list 3 and band 5 give 0x00030005, which is 196613.
        request.setFields((listIndex << 16) | (bandIndex & 0x0000FFFF), blockOffset, byteOffset, byteSize);
        getSource().writeRecord(request, attrType, args);
    }

    final boolean hasEntry(int nodeId)
    {
        return (getSource().hasData(nodeId));
    }

    final boolean isCached(int clipId)
    {
        // Asks the manager the same hasData question as hasEntry does.
        return (getSource().hasData(clipId));
    }

    /**
     * Writes clip state information 
     */
    final int writeClip(com.melsanor.cmf.displaylist.RecordHeader state) throws IOException
    {
        return (getSource().appendRecordModifier(state));
    }

    final com.melsanor.cmf.displaylist.RecordHeader readClip(int clipId) throws IOException
    {
        // Negative clip ids mean no clip state and yield null.
        if(clipId < 0)
        {
            return (null);
        }
        return (getSource().getRecordModifier(clipId, getClipState()));
    }

    final com.melsanor.cmf.model.PatternGrid getOutlineInfo(int multiBoxId)
    {
        // Only -1 is treated as no outline; other ids, negative ones included, go to the model.
        if(multiBoxId != -1)
        {
            return (getModel().getMultipleInserter(multiBoxId));
        }
        return (null);
    }

    final int writeStack(ShapeStack matrixList) throws IOException
    {
        return (getSource().appendInserter(matrixList));
    }

    final ShapeStack getStack(int matrixId)
    {
        return (putStack(matrixId, (ShapeStack) null));
    }

    final ShapeStack putStack(int matrixId, ShapeStack target)
    {
        // Negative ids yield null without touching target.
        if(matrixId < 0)
        {
            return (null);
        }
        try
        {
            if(target == null)
            {
                // A null target falls back to the shared stack, so every getStack call passes the
                // same object.
                target = getShapeStack();
            }
            return (getSource().getInserter(matrixId, target));
        }
        catch(IOException iox)
        {
            // A read failure is printed and reported as null, the same as a negative id, so
            // callers cannot tell the two apart.
            iox.printStackTrace();
            return (null);
        }
    }

    final void evictEntry(int key)
    {
        // Each evict method forwards its key to a different recordLink call on the manager.
        getSource().recordLinkStart(key);
    }

    final void evictNode(int key)
    {
        getSource().recordLinkEnd(key);
    }

    final void evictShape(int key)
    {
        getSource().recordLinkFirst(key);
    }

    final void evictPath(int key)
    {
        getSource().recordLinkLast(key);
    }

    final void evictClip(int key)
    {
        getSource().recordLinkRange(key);
    }

    final RecordIterator getLeftNode(int recordId)
    {
        return (getSource().getRecordRangeForLink(recordId));
    }

    final RecordIterator getRightNode(int endOffset)
    {
        return (getSource().getRecordForLink(endOffset));
    }

    final com.melsanor.cmf.model.RangeMap getAnchorInfo(int id)
    {
        // Passes no target object; setAnchorInfo passes the caller's one instead.
        return (getModel().getAttributeModifier(id, (com.melsanor.cmf.model.RangeMap) null));
    }

    final com.melsanor.cmf.model.RangeMap setAnchorInfo(int id, com.melsanor.cmf.model.RangeMap temp)
    {
        return (getModel().getAttributeModifier(id, temp));
    }

    final com.melsanor.cmf.model.Glyph getTransformInfo(int attrCode, int fontId, int symbolId) throws IOException
    {
        return (getModel().readGlyph(attrCode, fontId, symbolId, getTransformBuffer()));
    }

    final void flush()
    {
        getSource().clear();
    }

    final void resetRecords()
    {
        // The next getScratchRecords call creates a new factory.
        scratchRecords = null;
    }

    final void waitForLoader() throws InterruptedException
    {
        getSource().waitForDisplayList();
    }

    final com.melsanor.cmf.model.LayoutRecord applyStyle(com.melsanor.cmf.model.LayoutRecord recordRef, com.melsanor.cmf.displaylist.RecordHeader clipState)
    {
        // The clip body's three slots hold modifier ids: first remaps kind, second width and third
        // level, and a negative id skips its slot. All changes are made in place on recordRef.
        IntTriple clipRef = clipState.getBody();
        int anchor = 0;
        int value = clipRef.getFirst();
        if(value >= 0)
        {
            com.melsanor.cmf.model.RangeMap infoAttributeModifier = getAnchorInfo(value);
            if(infoAttributeModifier != null)
            {
                anchor = recordRef.getKind();
                // Kind -1 is left alone, so a missing kind is never remapped.
                if(anchor != -1)
                {
                    recordRef.setKind(infoAttributeModifier.lookup(anchor));
                }
            }
        }
        value = clipRef.getThird();
        if(value >= 0)
        {
            com.melsanor.cmf.model.RangeMap infoAttributeModifier = getAnchorInfo(value);
            if(infoAttributeModifier != null)
            {
                anchor = recordRef.getLevel();
                // The cast truncates the lookup result; e.g. 300 becomes 44 as a byte, and width
                // likewise keeps only 16 bits as a short.
                recordRef.setLevel((byte) infoAttributeModifier.lookup(anchor));
            }
        }
        value = clipRef.getSecond();
        if(value >= 0)
        {
            com.melsanor.cmf.model.RangeMap infoAttributeModifier = getAnchorInfo(value);
            if(infoAttributeModifier != null)
            {
                anchor = recordRef.getWidth();
                recordRef.setWidth((short) infoAttributeModifier.lookup(anchor));
            }
        }
        return (recordRef);
    }

    final int applyAlpha(int color, com.melsanor.cmf.displaylist.RecordHeader clipState)
    {
        int alpha = color;
        // Uses the same first-slot modifier that applyStyle applies to kind and maps the color
        // through it; with no modifier the color is returned as it came.
        int value = clipState.getBody().getFirst();
        if(value >= 0)
        {
            com.melsanor.cmf.model.RangeMap infoAttributeModifier = getAnchorInfo(value);
            if(infoAttributeModifier != null)
            {
                alpha = infoAttributeModifier.lookup(color);
            }
        }
        return (alpha);
    }

    final void paintRegion(PAN_Rectangle mark, int recordKey) throws IOException
    {
        // Shares shapeCache and bounds with computeBounds, so both calls pass the same objects.
        getSource().renderRecord(mark, recordKey, getShapeCache(), getBounds());
    }

    final PAN_Rectangle computeBounds(int fontRef, int recordKey) throws IOException
    {
        return (getSource().getRecordBounds(fontRef, recordKey, getShapeCache(), getBounds()));
    }

    final com.melsanor.cmf.records.RecordHeader readRecordsByIndex(int byteOffset) throws IOException
    {
        return (loadRecords(byteOffset, getRecordBuffer()));
    }

    final com.melsanor.cmf.records.RecordHeader loadRecords(int byteOffset, com.melsanor.cmf.records.RecordHeader sourceRef) throws IOException

    {
        return (getModel().getAttributeRecord(byteOffset, sourceRef));
    }

    final MetaRecord readShapeRecord(int byteOffset) throws IOException
    {
        // Reads through the shared record buffer and scratch factory.
        return (getModel().lookupAttribute(byteOffset, getRecordBuffer(), getScratchRecords()));
    }

    final com.melsanor.cmf.model.RecordCursor getRecordInfo(int byteOffset, int byteSize)
    {
        return (getModel().getRecordCursor(byteOffset, byteSize, getScratchRecords()));
    }

    /**
     * Stores an object in the source's soft reference cache under the given key.
     */
    final void putObject(long key, Object reference)
    {
        getSource().putSoftReference(key, reference);
    }

    final Object getObject(long key)
    {
        return (getSource().getSoftReference(key));
    }

    final ServerFontMetrics getFontTables(int resFontNum) throws IOException
    {
        return (getModel().getFontMetrics(resFontNum));
    }

}
