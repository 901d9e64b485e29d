/*
 * Declares one visit overload per concrete record type so that traversal can use double dispatch.
 * Each record's accept() calls vis.visit(this), and the compiler picks the overload from the
 * record's own static type. No instanceof chain is needed. A new record type needs its own method
 * here, and every implementing visitor must then handle it, or that record would fall through to a
 * broader overload. Every method may throw InterruptedException, and accept() passes it straight
 * up, so a visitor can stop a walk over the records part way through.
 */
package com.melsanor.meta.emf.records;

/**
 * The contract to be implemented by classes serving as the target of double
 * dispatch from the records' {@code accept} method.
 * 
 */
public interface RecordVisitor
{
    /**
     * Bitmap transfer records, from plain block copies to alpha and transparent blending.
     */
    void visit(BitBltRecord rec) throws InterruptedException;
    void visit(StretchBltRecord rec) throws InterruptedException;
    void visit(MaskBltRecord rec) throws InterruptedException;
    void visit(PlgBltRecord rec) throws InterruptedException;
    void visit(SetDIBitsToDeviceRecord rec) throws InterruptedException;
    void visit(StretchDIBitsRecord rec) throws InterruptedException;
    void visit(AlphaBlendRecord rec) throws InterruptedException;
    void visit(TransparentBltRecord rec) throws InterruptedException;

    /**
     * Clipping records that offset, exclude, intersect or replace the clip region, or set it from
     * the current path.
     */
    void visit(OffsetClipRgnRecord rec) throws InterruptedException;
    void visit(SetMetaRgnRecord rec) throws InterruptedException;
    void visit(ExcludeClipRectRecord rec) throws InterruptedException;
    void visit(IntersectClipRectRecord rec) throws InterruptedException;
    void visit(SelectClipPathRecord rec) throws InterruptedException;
    void visit(ExtSelectClipRgnRecord rec) throws InterruptedException;

    /**
     * 32-bit coordinate polygon and curve records; the "To" forms continue from the current
     * position.
     */
    void visit(PolyBezierRecord rec) throws InterruptedException;
    void visit(PolygonRecord rec) throws InterruptedException;
    void visit(PolylineRecord rec) throws InterruptedException;
    void visit(PolyBezierToRecord rec) throws InterruptedException;

    void visit(PolylineToRecord rec) throws InterruptedException;
    void visit(PolyPolylineRecord rec) throws InterruptedException;
    void visit(PolyPolygonRecord rec) throws InterruptedException;

    void visit(SetPixelVRecord rec) throws InterruptedException;

    /**
     * Single closed or open shapes, each defined by a rectangle, points or angles.
     */
    void visit(AngleArcRecord rec) throws InterruptedException;
    void visit(EllipseRecord rec) throws InterruptedException;
    void visit(RectangleRecord rec) throws InterruptedException;
    void visit(RoundRectRecord rec) throws InterruptedException;
    void visit(ArcRecord rec) throws InterruptedException;
    void visit(ChordRecord rec) throws InterruptedException;
    void visit(PieRecord rec) throws InterruptedException;
    void visit(LineToRecord rec) throws InterruptedException;
    void visit(ArcToRecord rec) throws InterruptedException;

    void visit(PolyDrawRecord rec) throws InterruptedException;

    /**
     * Records that paint the path built since BeginPath.
     */
    void visit(FillPathRecord rec) throws InterruptedException;
    void visit(StrokeAndFillPathRecord rec) throws InterruptedException;
    void visit(StrokePathRecord rec) throws InterruptedException;

    /**
     * Records that paint a previously created region.
     */
    void visit(FillRgnRecord rec) throws InterruptedException;
    void visit(FrameRgnRecord rec) throws InterruptedException;
    void visit(PaintRgnRecord rec) throws InterruptedException;

    /**
     * Text output in single-byte and wide-character forms.
     */
    void visit(ExtTextOutARecord rec) throws InterruptedException;
    void visit(ExtTextOutWRecord rec) throws InterruptedException;

    /**
     * The same poly shapes as above, but read with 16-bit coordinates.
     */
    void visit(PolyBezier16Record rec) throws InterruptedException;
    void visit(Polygon16Record rec) throws InterruptedException;
    void visit(Polyline16Record rec) throws InterruptedException;
    void visit(PolyBezierTo16Record rec) throws InterruptedException;
    void visit(PolylineTo16Record rec) throws InterruptedException;
    void visit(PolyPolyline16Record rec) throws InterruptedException;
    void visit(PolyPolygon16Record rec) throws InterruptedException;
    void visit(PolyDraw16Record rec) throws InterruptedException;

    /**
     * Header, catch-all and object records that create, select, delete or resize graphics objects
     * and palettes.
     */
    void visit(GenericRecord rec) throws InterruptedException;
    void visit(HeaderRecord rec) throws InterruptedException;
    void visit(ModifyWorldTransformRecord rec) throws InterruptedException;
    void visit(CreateMonoBrushRecord rec) throws InterruptedException;
    void visit(CreateDibPatternBrushPtRecord rec) throws InterruptedException;
    void visit(ExtCreatePenRecord rec) throws InterruptedException;
    void visit(CreatePenRecord rec) throws InterruptedException;
    void visit(CreateBrushIndirectRecord rec) throws InterruptedException;
    void visit(CreatePaletteRecord rec) throws InterruptedException;
    void visit(ExtCreateFontIndirectWRecord rec) throws InterruptedException;
    void visit(SelectObjectRecord rec) throws InterruptedException;
    void visit(DeleteObjectRecord rec) throws InterruptedException;
    void visit(SelectPaletteRecord rec) throws InterruptedException;
    void visit(SetPaletteEntriesRecord rec) throws InterruptedException;
    void visit(ResizePaletteRecord rec) throws InterruptedException;

    /**
     * Path bracketing, current-position and window or viewport mapping records.
     */
    void visit(BeginPathRecord rec) throws InterruptedException; 
    void visit(EndPathRecord rec) throws InterruptedException; 
    void visit(CloseFigureRecord rec) throws InterruptedException; 
    void visit(SetWindowOrgExRecord rec) throws InterruptedException;
    void visit(SetViewportExtExRecord rec) throws InterruptedException;
    void visit(SetViewportOrgExRecord rec) throws InterruptedException;
    void visit(MoveToRecord rec) throws InterruptedException;
    void visit(ScaleViewportExtExRecord rec) throws InterruptedException;
    void visit(SetWindowExtExRecord rec) throws InterruptedException;

    /**
     * Drawing mode records that change later output but draw nothing themselves.
     */
    void visit(SetMapModeRecord rec) throws InterruptedException;
    void visit(SetRop2Record rec) throws InterruptedException;
    void visit(SetBkModeRecord rec) throws InterruptedException;
    void visit(SetPolyFillModeRecord rec) throws InterruptedException;
    void visit(SetStretchBltModeRecord rec) throws InterruptedException;

    void visit(SetTextAlignRecord rec) throws InterruptedException;
    void visit(SetTextColorRecord rec) throws InterruptedException;
    void visit(SetBkColorRecord rec) throws InterruptedException;

    /**
     * Device context save and restore, palette realisation, and arc, miter and world transform
     * settings.
     */
    void visit(ScaleWindowExtExRecord rec) throws InterruptedException;
    void visit(SaveDCRecord rec) throws InterruptedException;
    void visit(RestoreDCRecord rec) throws InterruptedException;
    void visit(RealizePaletteRecord rec) throws InterruptedException;
    void visit(SetArcDirectionRecord rec) throws InterruptedException;;
    void visit(SetMiterLimitRecord rec) throws InterruptedException;;
    void visit(SetWorldTransformRecord rec) throws InterruptedException;;
 
}
