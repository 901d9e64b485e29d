/*
 * Finds display-list records near a snap point, either for general snapping or once per link on
 * the current layer. Both entry points run collectHits over a RecordIterator from one DisplayCache
 * built in the constructor, so that cache is the state shared across calls. collectHits skips
 * whole chunks by their bounds and filters records by flags and geometry type before reading
 * layouts. It then maps the test point into each record's space through its clip transform and
 * stack offsets, and lets a HitCollector visit the record to produce Pan2DHitInfo results.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.IntPacking;

import java.io.IOException;
import java.util.ArrayList;

class HitFinder {
    private DisplayCache tracker;
    /**
     * Zero-length array passed to toArray so the returned array is typed Pan2DHitInfo[] and sized
     * by the list.
     */
    private static final Pan2DHitInfo[] EMPTY_HITS = new Pan2DHitInfo[0];

    HitFinder(DisplayListManager2 displayListMgr) {
        tracker = new DisplayCache(displayListMgr);
    }

    private DisplayCache getTracker() {
        return tracker;
    }

    /**
     * Returns at most one hit per link, with its handle set to the link's index in
     * opts.getLinks(), or null when nothing is hit. A link is searched only when it is non-null,
     * its page equals opts.getLayerLimit() and it is not range-based. With allowFlag false, the
     * scan ends at the first link that yields a hit.
     */
    Pan2DHitInfo[] findLinkHits(PAN_Snap snapInfo, DisplayOptions opts, boolean allowFlag) throws IOException,
            InterruptedException {
        PAN_LINK[] links = opts.getLinks();
        int i = 0;
        ArrayList hits = null;

        while (links != null && i < links.length) {
            PAN_LINK link = links[i];

            if (link != null && link.getPage() == opts.getLayerLimit() && !link.isRangeBased()) {
                RecordIterator it = getTracker().getRightNode(i);

                if (it != null) {
                    // Flags 0 skips no layout, bounds-only hits are kept, and singleHit ends the
                    // scan after the first record that hits.
                    Pan2DHitInfo[] linkHits = collectHits(snapInfo, opts, it, 0, false, true);

                    // keep the first hit for each link
                    if (linkHits != null && linkHits.length > 0) {
                        if (hits == null) {
                            hits = new ArrayList();
                        }
                        Pan2DHitInfo hit = linkHits[0];

                        // Replaces the record flags that collectHits stored as the handle, so
                        // callers can tell which link was hit.
                        hit.setHandle(i);
                        hits.add(hit);
                        if (!allowFlag) {
                            break;
                        }
                    }
                }
            }
            i++;
        }
        if (hits != null) {
            return (Pan2DHitInfo[]) hits.toArray(EMPTY_HITS);
        }
        return null;
    }

    /**
     * Searches the whole display list. Without snap-to-entity, the search ends after the first
     * record that hits; with it, records keep being visited.
     */
    Pan2DHitInfo[] findSnapHits(PAN_Snap snapInfo, DisplayOptions opts) throws IOException, InterruptedException {
        return collectHits(snapInfo, opts, getTracker().getIterator(), 2, true, !snapInfo.isSnapToEntity());
    }

    /**
     * Returns hits in visiting order, or null when there are none. The last* locals remember the
     * key each cached layout, shape, clip, stack and thickness was read with, so a value is
     * reloaded only when its key changes between records.
     */
    private Pan2DHitInfo[] collectHits(PAN_Snap snapInfo, DisplayOptions opts, RecordIterator it, int flags,
            boolean snapPoints, boolean singleHit) throws IOException, InterruptedException {
        HitCollector hitCollector = new HitCollector(getTracker(), opts);
        PAN_CtlPoint testPoint = new PAN_CtlPoint(snapInfo.getOrigin());
        PAN_Rectangle testRect = new PAN_Rectangle();
        PAN_Rectangle shapeBounds = new PAN_Rectangle();
        Transform2D xformAccum = new Transform2D(); // transform used by HitCollector
        Transform2D xformCache = new Transform2D(); // inverse transform
        ArrayList hits = null;
        int lastSize = -1;
        int lastOffset = -1;
        int lastHandle = -1;
        int lastFirst = -1;
        int lastStack = -1;
        LayoutRecord lyr = null;
        PAN_Shape shape = null;
        RecordHeader clip = null;
        Thickness thickness = null;
        ShapeStack stack = null;
        int geometryFilter = snapInfo.getGeometryFilter();
        boolean[] blankFlags = opts.getBlankFlags();
        boolean hit = false;
        int lastStart = -1;

        // At this point hit holds the previous record's outcome, so with singleHit the loop ends
        // right after the first record that produced a hit.
        while (it.hasNext() && (!singleHit || !hit)) {
            hit = false;
            getTracker().waitForLoader();

            // Re-read for every record because it is divided by the clip's scale further down, and
            // that division must not carry over to the next record.
            double snapDist = snapInfo.getSnapRadius();
            RecordProxy rec = it.next();
            int proxyOffset = it.getStartOffset();

            // get the parent box bounds for fast culling. note that sometimes the iterator already skipped in between
            if (lastStart < 0 || proxyOffset < lastStart) {
                // This chunk test runs only for the first record and whenever the start offset
                // drops below the last one seen. testPoint is reset because an earlier record may
                // have left it offset and transformed.
                testPoint.setPoint(snapInfo.getOrigin());
                // snap rectangle around the test point
                testRect.setRectangle(testPoint.x - snapDist, testPoint.y - snapDist, 2 * snapDist, 2 * snapDist);
                lastStart = proxyOffset;

                // A null box disables culling; otherwise a chunk whose bounds neither contain nor
                // intersect the snap square is skipped whole.
                PAN_Rectangle box = getTracker().computeBounds(proxyOffset, -1);
                if (box != null && !box.contains(testRect) && !testRect.intersects(box)) {
                    it.skipChunk();
                    continue;
                }
            }

            int flags2 = rec.getFlags();

            // check the flags without reading the record when no links are specified
            if (!snapInfo.isSnapToEntity() && opts.getLinks() == null && isFilteredByFlags(flags2, blankFlags)) {
                continue;
            }
            com.melsanor.cmf.records.RecordHeader nop = getTracker().readRecords(rec);

            // two-stage filter to avoid reading layout
            if (isFilteredByType(nop.getMaskBit(), geometryFilter)) {
                continue;
            }
            // only rebuilt when size changes
            if (nop.getSize() != lastSize) {
                lyr = getTracker().lookupPath(nop);
                lastSize = nop.getSize();
            }
            // findSnapHits passes 2, so layouts whose count has that bit set are skipped;
            // findLinkHits passes 0 and skips none.
            if ((lyr.getCount() & flags) != 0) {
                continue;
            }
            if (lastOffset != lyr.getOffset()) {
                shape = getTracker().getShape(lyr, null);
                lastOffset = lyr.getOffset();
            }
            // A null shape sets no limit; otherwise the untransformed snap origin must lie inside
            // it, or the record is not tested.
            if (shape == null || shape.contains(snapInfo.getOrigin())) {
                boolean resetClip = false;

                // The clip is keyed by rec.getLength(), and resetClip marks that the cached
                // inverse below must be recomputed.
                if (lastHandle != rec.getLength()) {
                    lastHandle = rec.getLength();
                    clip = getTracker().readClip(lastHandle);
                    resetClip = true;
                }
                hitCollector.setLayout(lyr);

                Transform2D xform = null;

                if (clip != null) {
                    if (clip.getIndex() != lastStack) {
                        stack = getTracker().getStack(clip.getIndex());
                        lastStack = clip.getIndex();
                    }
                    xform = clip.getTransform();
                    // The radius is scaled into the record's space: a radius of 5 with scale 2
                    // becomes 2.5.
                    snapDist /= xform.getScaleDouble();
                } else {
                    stack = null; // only use stack when clip !=
                    // null
                }
                hitCollector.setTransform(xform);

                MetaRecord cmrec = getTracker().readMetaRecord(rec, nop);
                int points = stack == null ? 1 : stack.getDepth();

                for (int i = 0; i < points; i++) {
                    testPoint.setPoint(snapInfo.getOrigin());
                    if (stack != null) {
                        PAN_CtlPoint offset = stack.getPoint(i);

                        testPoint.offset(offset);
                        // The collector gets the clip transform translated by this offset, while
                        // the test point is shifted by the same offset and then mapped by the
                        // clip's inverse alone.
                        xformAccum.setTransform(xform);
                        xformAccum.translate(offset);
                        hitCollector.setTransform(xformAccum);
                    }
                    if (xform != null) {
                        // offset relative to transform matrix
                        if (resetClip) {
                            // xformCache persists across records and is refreshed only after a new
                            // clip was read.
                            xform.inverse(xformCache);
                        }
                        testPoint = xformCache.transform(testPoint, testPoint);
                    }
                    // snap rectangle around the test point
                    testRect.setRectangle(testPoint.x - snapDist, testPoint.y - snapDist, 2 * snapDist, 2 * snapDist);
                    if (lastFirst != lyr.getFirst()) {
                        thickness = getTracker().getStyleInfo(lyr);
                        lastFirst = lyr.getFirst();
                    }
                    // take the stroke width into account
                    if (thickness != null && !thickness.isEnabled()) {
                        // For example, a stroke width of 4 grows the square by 2 on each side.
                        testRect.expand(.5 * thickness.getWidth());
                    }

                    PAN_Rectangle bounds = cmrec.getBounds(shapeBounds);

                    // A record without bounds is always tested. For example, origin (10,10) with
                    // radius 2.5 gives the square (7.5, 7.5, 5, 5), which must touch the record's
                    // bounds.
                    if (bounds == null || bounds.contains(testRect) || testRect.intersects(bounds)) {
                        hitCollector.setThickness(thickness);
                        hitCollector.hitTest(testPoint, snapDist, snapInfo.getHitMode(), geometryFilter, !snapInfo
                                .isSnapToEntity());
                        cmrec.accept(hitCollector);
                        Pan2DHitInfo result = hitCollector.getResult();

                        // if hit point is null, it's a bounds hit
                        if (result != null) {
                            // In a snap search, a bounds-only hit survives only when the flag is a
                            // sentinel and its tag is set in a non-null blankFlags. Any other such
                            // hit is dropped and the next stack offset is tried.
                            if (result.getHitPoint() == null && snapPoints) {
                                int tag = IntPacking.getTag(flags2);

                                if (!IntPacking.isSentinel(flags2) || blankFlags == null || !blankFlags[tag]) {
                                    continue;
                                }
                            }
                            // tag the hit with the record's flags
                            result.setHandle(flags2);
                            if (hits == null) {
                                hits = new ArrayList();
                            }
                            hits.add(result);
                            hit = true;
                        }
                    }
                }
            }
            // Hits on mask types 256 and 32768 let the search go on; a completed hit on any other
            // type ends it with the hits gathered so far.
            if (hit && hitCollector.isComplete()) {
                switch (nop.getMaskBit()) {
                // keep searching after a hit on these types
                case 256:
                case 32768:
                    break;
                default:
                    return hits == null ? null : (Pan2DHitInfo[]) hits.toArray(EMPTY_HITS);
                }
            }
        }
        return hits == null ? null : (Pan2DHitInfo[]) hits.toArray(EMPTY_HITS);
    }

    /**
     * Returns true when flags alone exclude a record: every flag without the sentinel is excluded,
     * as is a sentinel flag whose tag is false in a non-empty blankFlags. A null or empty
     * blankFlags lets every sentinel flag through.
     */
    private boolean isFilteredByFlags(int flag, boolean[] blankFlags) {
        boolean sentinel = IntPacking.isSentinel(flag);
        // flags without the sentinel are always filtered
        boolean tmp = !sentinel;

        // filter entries whose blank flag is not set
        if (sentinel && blankFlags != null && blankFlags.length > 0) {
            if (!blankFlags[IntPacking.getTag(flag)]) {
                return true;
            }
        }
        return tmp;
    }

    // true when the geometry filter excludes records of this type
    private boolean isFilteredByType(int mask, int filter) {
        // Each mask passes only if its filter bit is set: mask 8 with filter 4 passes, while with
        // filter 0 it is excluded.
        switch (mask) {
        case 1:
        case 128:
            return (((filter & 2) == 0));
        case 2:
        case 256:
            return (((filter & 8) == 0));
        case 4:
            return (((filter & 0x20) == 0));
        case 8:
        case 16:
            return (((filter & 4) == 0));
        case 32:
        case 262144:
            return false;
        case 32768:
            return (((filter & 0x80) == 0));
        case 524288:
            return (((filter & 0x10) == 0));
        case 16777216:
            return (((filter & 1) == 0));
        }
        // Any mask not listed above is always excluded.
        return true;
    }
}
