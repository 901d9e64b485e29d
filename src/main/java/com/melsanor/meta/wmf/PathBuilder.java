/*
 * Gathers the shapes that WMF records draw inside a path into one area, as a visitor called once
 * per record. Polygon, polyline, rectangle and round-rectangle records go through addShape and are
 * unioned into a single CArea. Arcs, ellipses, pies, lines, moves, poly-polygons and text are
 * logged as not implemented, and object, state, bitmap and coordinate records are logged as
 * ignored. Escape records drive the two flags: an end-path escape sets pathPending, and a
 * close-path escape sets both pathPending and clipPath. A caller visits records in order, checks
 * isPathOpen to learn that the path has ended, then reads getPath and isClipPath; no method resets
 * the flags or the area, so one instance serves one path.
 */
package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.wmf.records.ArcRecord;
import com.melsanor.meta.wmf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.wmf.records.CreateFontIndirectRecord;
import com.melsanor.meta.wmf.records.CreatePaletteRecord;
import com.melsanor.meta.wmf.records.CreatePenIndirectRecord;
import com.melsanor.meta.wmf.records.CreateRegionRecord;
import com.melsanor.meta.wmf.records.DeleteObjectRecord;
import com.melsanor.meta.wmf.records.DibBitBltRecord;
import com.melsanor.meta.wmf.records.DibCreatePatternBrushRecord;
import com.melsanor.meta.wmf.records.DibStretchBltRecord;
import com.melsanor.meta.wmf.records.EllipseRecord;
import com.melsanor.meta.wmf.records.EscapeRecord;
import com.melsanor.meta.wmf.records.ExtTextOutRecord;
import com.melsanor.meta.wmf.records.IntersectClipRectRecord;
import com.melsanor.meta.wmf.records.LineToRecord;
import com.melsanor.meta.wmf.records.MoveToRecord;
import com.melsanor.meta.wmf.records.OffsetWindowOriginRecord;
import com.melsanor.meta.wmf.records.PatBltRecord;
import com.melsanor.meta.wmf.records.PieRecord;
import com.melsanor.meta.wmf.records.PolyPolygonRecord;
import com.melsanor.meta.wmf.records.PolygonRecord;
import com.melsanor.meta.wmf.records.PolylineRecord;
import com.melsanor.meta.wmf.records.RectangleRecord;
import com.melsanor.meta.wmf.records.RestoreContextRecord;
import com.melsanor.meta.wmf.records.RoundRectangleRecord;
import com.melsanor.meta.wmf.records.SaveContextRecord;
import com.melsanor.meta.wmf.records.ScaleViewportExtentsRecord;
import com.melsanor.meta.wmf.records.ScaleWindowExtentsRecord;
import com.melsanor.meta.wmf.records.SelectClipRegionRecord;
import com.melsanor.meta.wmf.records.SelectObjectRecord;
import com.melsanor.meta.wmf.records.SelectPaletteRecord;
import com.melsanor.meta.wmf.records.SetBackgroundColorRecord;
import com.melsanor.meta.wmf.records.SetBackgroundModeRecord;
import com.melsanor.meta.wmf.records.SetMapModeRecord;
import com.melsanor.meta.wmf.records.SetPixelRecord;
import com.melsanor.meta.wmf.records.SetPolyFillModeRecord;
import com.melsanor.meta.wmf.records.SetRopRecord;
import com.melsanor.meta.wmf.records.SetTextAlignRecord;
import com.melsanor.meta.wmf.records.SetTextColorRecord;
import com.melsanor.meta.wmf.records.SetViewportExtentsRecord;
import com.melsanor.meta.wmf.records.SetViewportOriginRecord;
import com.melsanor.meta.wmf.records.SetWindowExtentsRecord;
import com.melsanor.meta.wmf.records.SetWindowOriginRecord;
import com.melsanor.meta.wmf.records.ShortArrayRecord;
import com.melsanor.meta.wmf.records.StretchDibRecord;
import com.melsanor.meta.wmf.records.TextOutRecord;
import com.melsanor.meta.wmf.records.RecordVisitor;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Record visitor that builds an area from the shapes of the WMF records that make up a clip
 * path, up to the escape that ends the path.
 */
class PathBuilder implements RecordVisitor {
    /**
     * Set by an end-path or clip-to-path escape; no record here clears it.
     */
    private boolean pathPending = false;
    /**
     * Set only by a clip-to-path escape, together with pathPending.
     */
    private boolean clipPath = false;
    /**
     * Null until the first shape is added; after that it only grows by union, since no visit
     * removes or replaces shapes.
     */
    private CArea area = null;

    /**
     * True once the escape that ends the path has been read.
     */
    boolean isPathOpen() {
        // Reports pathPending, which only an end-path or close-path escape sets, so this stays
        // false while shapes are still being gathered and stays true from then on.
        return pathPending;
    }

    /**
     * True only after a close-path escape; an end-path escape sets pathPending alone, so a caller
     * can tell the two endings apart by checking this after isPathOpen.
     */
    boolean isClipPath() {
        return clipPath;
    }

    /** Returns the area built from the visited shapes, or null if there is none. */
    CArea getPath() {
        // Null when no polygon, polyline, rectangle or round-rectangle record was visited, for
        // example when only state records and the ending escape came in, so callers must check for
        // null.
        return area;
    }

    /**
     * Arcs, ellipses, pies, lines, moves, poly-polygons and text are only logged and add nothing,
     * so a path drawn with them yields just the shapes from the supported records.
     */
    @Override
    public void visit(ArcRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFArc");
    }

    /**
     * Object creation, selection and deletion records are logged and skipped, so the pen, brush,
     * font or region they set has no effect on the shape gathered here.
     */
    @Override
    public void visit(CreateBrushIndirectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFCreateBrushIndirect");
    }

    @Override
    public void visit(CreateFontIndirectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFCreateFontIndirect");
    }

    @Override
    public void visit(CreatePaletteRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFCreatePalette");
    }

    @Override
    public void visit(CreatePenIndirectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFCreatePenIndirect");
    }

    @Override
    public void visit(CreateRegionRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFCreateRegion");
    }

    @Override
    public void visit(DeleteObjectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFDeleteObject");
    }

    @Override
    public void visit(DibBitBltRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFDIBBitBlt");
    }

    @Override
    public void visit(DibCreatePatternBrushRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFDIBCreatePatternBrush");
    }

    @Override
    public void visit(DibStretchBltRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFDIBStretchBlt");
    }

    @Override
    public void visit(EllipseRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFEllipse");
    }

    /**
     * Only records for which isEscape is true are examined; any other escape record falls through
     * with no log and no change to the flags.
     */
    @Override
    public void visit(EscapeRecord esc) throws IOException, InterruptedException {
        // A begin-path escape seen here is nested, since the builder is already inside a path, so
        // it is only logged.
        if (esc.isEscape()) {
            if (esc.isBeginPath()) {
                Messages.debugMsg("WARNING: META_ESCAPE nested BEGIN_PATH encountered and ignored!");
            } else if (esc.isEndPath()) {
                // clipPath is not changed here, so it reads false unless a close-path escape has
                // also been visited.
                pathPending = true;
            } else if (esc.isClosePath()) {
                // Clipping to the path also closes the path, and marks that it is used as a clip.
                pathPending = true;
                clipPath = true;
            } else if (esc.isRestoreClip()) {
                // Neither flag nor the area changes for this escape; it is only logged.
                Messages.debugMsg("WARNING: META_ESCAPE CLIP_TO_PATH pop clip path encountered while building path.  Record ignored.");
            }
        }
    }

    @Override
    public void visit(ExtTextOutRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFExtTextOut");
    }

    @Override
    public void visit(IntersectClipRectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFIntersectClipRect");
    }

    @Override
    public void visit(LineToRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFLineTo");
    }

    @Override
    public void visit(MoveToRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFMoveTo");
    }

    /**
     * Window and viewport origin, extents, scaling and map mode records are skipped, so shapes are
     * added in the coordinates the records carry, with no mapping applied by this builder.
     */
    @Override
    public void visit(OffsetWindowOriginRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFOffsetWindowOrigin");
    }

    @Override
    public void visit(PatBltRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFPatBlt");
    }

    @Override
    public void visit(PieRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFPie");
    }

    /**
     * Each polygon's area is merged into the running area by union.
     */
    @Override
    public void visit(PolygonRecord p) throws IOException, InterruptedException {
        addShape(p.getPolygon());
    }

    @Override
    public void visit(PolylineRecord p) throws IOException, InterruptedException {
        // The polyline's points are taken as a polygon and added exactly like a PolygonRecord, so
        // it contributes whatever area createArea gives for that polygon.
        addShape(p.getPolygon());
    }

    @Override
    public void visit(PolyPolygonRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFPolyPolygon");
    }

    @Override
    public void visit(RectangleRecord p) throws IOException, InterruptedException {
        // The rectangle contributes its bounds as the shape.
        addShape(p.getBounds());
    }

    @Override
    public void visit(RestoreContextRecord r) throws IOException, InterruptedException {
        // Saving and restoring the device context are logged and skipped; this builder keeps no
        // drawing state that would need saving.
        warnIgnored("WMFRestoreDC");
    }

    @Override
    public void visit(RoundRectangleRecord rrr) throws IOException, InterruptedException {
        // The rounded rectangle is passed as its own shape, not as its bounds, so its corners stay
        // rounded in the area.
        addShape(rrr.getRoundRect());
    }

    @Override
    public void visit(SaveContextRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSaveDC");
    }

    @Override
    public void visit(ScaleViewportExtentsRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFScaleViewportExtents");
    }

    @Override
    public void visit(ScaleWindowExtentsRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFScaleWindowExtents");
    }

    @Override
    public void visit(SelectClipRegionRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSelectClipRegion");
    }

    @Override
    public void visit(SelectObjectRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSelectObject");
    }

    @Override
    public void visit(SelectPaletteRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSelectPalette");
    }

    @Override
    public void visit(SetBackgroundColorRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetBackgroundColor");
    }

    @Override
    public void visit(SetBackgroundModeRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetBackgroundMode");
    }

    @Override
    public void visit(SetMapModeRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetMapMode");
    }

    @Override
    public void visit(SetPixelRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetPixel");
    }

    @Override
    public void visit(SetPolyFillModeRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetPolyFillMode");
    }

    @Override
    public void visit(SetRopRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetRop");
    }

    @Override
    public void visit(SetTextAlignRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetTextAlign");
    }

    @Override
    public void visit(SetTextColorRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetTextColor");
    }

    @Override
    public void visit(SetViewportExtentsRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetViewportExtents");
    }

    @Override
    public void visit(SetViewportOriginRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetViewportOrigin");
    }

    @Override
    public void visit(SetWindowExtentsRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetWindowExtents");
    }

    @Override
    public void visit(SetWindowOriginRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFSetWindowOrigin");
    }

    @Override
    public void visit(StretchDibRecord r) throws IOException, InterruptedException {
        warnIgnored("WMFStretchDib");
    }

    @Override
    public void visit(TextOutRecord r) throws IOException, InterruptedException {
        warnUnsupported("WMFTextOut");
    }

    @Override
    public void visit(ShortArrayRecord r) throws IOException, InterruptedException {
        // Records handled only as a generic short array are logged under one common name, so the
        // log does not say which record type it was.
        warnIgnored("WMFGenericRecord");
    }

    /**
     * The first shape starts the area; later shapes are unioned into it, so overlapping shapes
     * merge rather than cancel.
     */
    private void addShape(PAN_Shape shape) {
        // Example: a rectangle from 0,0 to 10,10 followed by one from 5,0 to 15,10 gives one area
        // covering 0,0 to 15,10, with the overlap from 5 to 10 counted once.
        if (area == null) {
            area = Graphics2DFactory.createArea(shape);
        } else {
            area.add(Graphics2DFactory.createArea(shape));
        }
    }

    /**
     * Logs drawing records that this builder does not turn into shapes; the visit still returns
     * normally but adds nothing to the area.
     */
    private void warnUnsupported(final String det) {
        Messages.debugMsg("Warning: path building is not implemented for " + det);
    }

    /**
     * Logs state, object and bitmap records that this builder does not use; like warnUnsupported
     * it only writes a debug message and changes no field.
     */
    private void warnIgnored(final String det) {
        Messages.debugMsg("Warning:  " + det + " encountered and ignored during path building.");
    }
}
