package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Measures the records of entities and hyperlinks for {@link DisplayListManager2}: their page
 * bounds, their physical layer and the smallest acute angle between their segments.
 *
 * <p>Entities are found through their handle ({@link DisplayCache#getLeftNode(int)}), hyperlinks
 * through their link index ({@link DisplayCache#getRightNode(int)}). Bounds are taken in page
 * coordinates: each record's bounds go through the transform of its clip state, are spread over
 * the copies of its multiple inserter, and grow by half the line width when the width is given in
 * page units.</p>
 */
class RangeCalculator {

    /** Returned by {@link #indexAt} when the entity has no records. */
    private static final int NO_LAYER = -4;

    private final DisplayCache cache;

    /**
     * These scratch objects are reused for every record, so no method here may run while another
     * is in progress.
     */
    private final PAN_Rectangle recordBounds = new PAN_Rectangle();
    private final PAN_CtlPolygon corners = new PAN_CtlPolygon();
    private final PAN_CtlRange range = new PAN_CtlRange();

    RangeCalculator(DisplayListManager2 manager) {
        this.cache = new DisplayCache(manager);
    }

    /**
     * Bounds of the records of a hyperlink.
     *
     * @param options   display options of the query
     * @param linkIndex index of the hyperlink
     * @param bounds    rectangle to fill, or null for a new one
     * @return the bounds, or null if the link has no bounded records
     */
    PAN_Rectangle computeBounds(DisplayOptions options, int linkIndex, PAN_Rectangle bounds)
            throws IOException, InterruptedException {
        // accumulate always returns a new rectangle, so it can be handed out when the caller
        // passes none.
        PAN_Rectangle result = accumulate(cache.getRightNode(linkIndex));
        if (result == null) {
            return null;
        }
        if (bounds == null) {
            return result;
        }
        bounds.setRectangle(result);
        return bounds;
    }

    /**
     * Page ranges of entities.
     *
     * @param handles entity handles
     * @return one range per handle, null for entities without bounded records
     */
    PAN_CtlRange[] getRanges(int[] handles) throws IOException, InterruptedException {
        if (handles == null) {
            return null;
        }
        PAN_CtlRange[] ranges = new PAN_CtlRange[handles.length];
        for (int i = 0; i < handles.length; i++) {
            PAN_Rectangle r = accumulate(cache.getLeftNode(handles[i]));
            ranges[i] = r != null ? new PAN_CtlRange(r) : null;
        }
        return ranges;
    }

    /**
     * Physical layer of an entity: the layer of its first record, after the attribute modifiers of
     * its clip state.
     *
     * @param index   entity index, mapped through the id map of the options when they have one
     * @param options display options of the query
     * @return the layer id, or -4 if the entity has no records
     */
    int indexAt(int index, DisplayOptions options) throws IOException, InterruptedException {
        // The id map of the options applies only here. The other methods take handles directly.
        int handle = (options != null && options.hasIdMap()) ? options.mapId(index) : index;
        RecordIterator it = cache.getLeftNode(handle);
        if (it == null || !it.hasNext()) {
            return NO_LAYER;
        }
        RecordProxy proxy = it.next();
        com.melsanor.cmf.records.RecordHeader header = cache.readRecords(proxy);
        if (header == null) {
            return NO_LAYER;
        }
        // The proxy length is passed as the clip state key, as in accumulate.
        LayoutRecord layout = cache.resolvePath(header, cache.readClip(proxy.getLength()), null);
        return layout != null ? layout.getWidth() : NO_LAYER;
    }

    /**
     * Smallest acute angle, in degrees, between consecutive segments of the entities: inside their
     * polylines and where segments of one entity meet at a common point.
     *
     * @param handles entity handles
     * @return the angle, or -1 if no two segments meet
     */
    double measure(int[] handles) throws IOException, InterruptedException {
        if (handles == null) {
            return -1.0;
        }
        IntHashtable table = new IntHashtable();
        PointAdjacency adjacency = new PointAdjacency(table);
        for (int i = 0; i < handles.length; i++) {
            // The key is set before visiting the records, so points are grouped per entity and
            // only segments of one entity are compared.
            adjacency.setCurrentKey(handles[i]);
            RecordIterator it = cache.getLeftNode(handles[i]);
            while (it != null && it.hasNext()) {
                RecordProxy proxy = it.next();
                com.melsanor.cmf.records.RecordHeader header = cache.readRecords(proxy);
                if (header == null) {
                    continue;
                }
                MetaRecord rec = cache.readMetaRecord(proxy, header);
                if (rec != null) {
                    rec.accept(adjacency);
                }
            }
        }
        // This starts from the angles found inside polylines. It is Double.MAX_VALUE while none
        // was found.
        double min = adjacency.getMinAngle();
        IntIterator keys = table.keyIterator();
        while (keys.hasNext()) {
            Map points = (Map) table.get(keys.next());
            for (Iterator entries = points.entrySet().iterator(); entries.hasNext();) {
                Map.Entry entry = (Map.Entry) entries.next();
                PAN_CtlPoint vertex = (PAN_CtlPoint) entry.getKey();
                List neighbors = (List) entry.getValue();
                for (int a = 0; a < neighbors.size(); a++) {
                    PAN_CtlPoint pa = (PAN_CtlPoint) neighbors.get(a);
                    for (int b = a + 1; b < neighbors.size(); b++) {
                        PAN_CtlPoint pb = (PAN_CtlPoint) neighbors.get(b);
                        // Coincident neighbours, or a neighbour at the vertex itself, form a
                        // zero-length segment with no direction.
                        if (pa.equals(pb) || pa.equals(vertex) || pb.equals(vertex)) {
                            continue;
                        }
                        double angle = Util.compute2DAngle(pa, vertex, pb);
                        // A reflex angle is folded to the smaller side. For example, 300 degrees
                        // counts as 60.
                        min = Math.min(min, Math.min(angle, 360.0 - angle));
                    }
                }
            }
        }
        // Double.MAX_VALUE is the sentinel for no two segments meeting.
        return min == Double.MAX_VALUE ? -1.0 : min;
    }

    /** Union of the page bounds of the records of an iterator, or null if none has bounds. */
    private PAN_Rectangle accumulate(RecordIterator it) throws IOException, InterruptedException {
        PAN_Rectangle result = null;
        // No clip key equals this sentinel, so the first record always loads its clip state.
        int lastClip = Integer.MIN_VALUE;
        RecordHeader clip = null;
        ShapeStack stack = null;
        while (it != null && it.hasNext()) {
            cache.waitForLoader();
            RecordProxy proxy = it.next();
            com.melsanor.cmf.records.RecordHeader header = cache.readRecords(proxy);
            if (header == null) {
                continue;
            }
            MetaRecord rec = cache.readMetaRecord(proxy, header);
            // Clip rectangle records add nothing to the bounds.
            if (rec == null || rec instanceof ClipRectRecord) {
                continue;
            }
            // The clip state and its stack are re-read only when the key changes, so runs of
            // records sharing a clip reuse them.
            if (proxy.getLength() != lastClip) {
                lastClip = proxy.getLength();
                clip = cache.readClip(lastClip);
                stack = clip != null ? cache.getStack(clip.getIndex()) : null;
            }
            PAN_Rectangle r = rec.getBounds(recordBounds);
            if (r == null) {
                continue;
            }
            Transform2D tx = clip != null ? clip.getTransform() : null;
            if (tx != null) {
                // The corners are transformed and their bounds taken, so rotated record bounds
                // stay enclosed.
                r.to2DPolygon(corners);
                tx.transform(corners, corners).getBounds(r);
                // Only records whose clip has a transform are spread over the copies of a multiple
                // inserter.
                if (stack != null) {
                    range.setRange(r);
                    PAN_CtlRange spread = stack.clipRange(range);
                    r.setRectangle(spread.min.x, spread.min.y, spread.width(), spread.height());
                }
            }
            LayoutRecord layout = cache.lookupPath(header);
            Thickness thickness = layout != null ? cache.getStyleInfo(layout) : null;
            // Only a disabled thickness with a positive width widens the bounds, as that width is
            // in page units.
            if (thickness != null && !thickness.isEnabled() && thickness.getWidth() > 0.0) {
                double width = thickness.getWidth();
                if (tx != null) {
                    // The width is scaled by the clip transform so it matches the page units of
                    // the bounds.
                    width *= tx.getScaleDouble();
                }
                // Half the width is added on each side. For example, width 2 grows every edge by
                // 1.
                r.expand(0.5 * width);
            }
            if (result == null) {
                // The rectangle is copied because r may be the reused recordBounds scratch.
                result = new PAN_Rectangle(r);
            } else {
                result.add(r);
            }
        }
        return result;
    }
}
