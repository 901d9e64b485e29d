/*
 * Declares one visit overload per record class so processing code can handle each record type
 * without casts. Each record's accept calls v.visit(this), and the compiler picks the overload
 * from the static type of this, which is the record class itself; a record class without its own
 * accept override falls back to its superclass's overload. Adding a record type means adding an
 * overload here and implementing it in every visitor. Every method may throw IOException or
 * InterruptedException, which pass through accept unchanged to its caller.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public interface RecordVisitor {

	/**
	 * Reached from ArcRecord.accept, after the start point, end point and bounds have been read.
	 */
	void visit(ArcRecord r) throws IOException, InterruptedException;

	void visit(CreateBrushIndirectRecord r) throws IOException,
			InterruptedException;

	void visit(CreateFontIndirectRecord r) throws IOException,
			InterruptedException;

	void visit(CreatePaletteRecord r) throws IOException, InterruptedException;

	void visit(CreatePenIndirectRecord r) throws IOException,
			InterruptedException;

	void visit(CreateRegionRecord r) throws IOException, InterruptedException;

	void visit(DeleteObjectRecord r) throws IOException, InterruptedException;

	void visit(DibBitBltRecord r) throws IOException, InterruptedException;

	void visit(DibCreatePatternBrushRecord r) throws IOException,
			InterruptedException;

	void visit(DibStretchBltRecord r) throws IOException, InterruptedException;

	void visit(EllipseRecord r) throws IOException, InterruptedException;

	void visit(EscapeRecord r) throws IOException, InterruptedException;

	void visit(ExtTextOutRecord r) throws IOException, InterruptedException;

	void visit(IntersectClipRectRecord r) throws IOException,
			InterruptedException;

	void visit(LineToRecord r) throws IOException, InterruptedException;

	void visit(MoveToRecord r) throws IOException, InterruptedException;

	void visit(OffsetWindowOriginRecord r) throws IOException,
			InterruptedException;

	void visit(PatBltRecord r) throws IOException, InterruptedException;

	void visit(PieRecord r) throws IOException, InterruptedException;

	/**
	 * PolygonRecord extends PolylineRecord but overrides accept, so polygons arrive here and not
	 * at visit(PolylineRecord). Without that override they would reach the polyline overload, with
	 * the closing point already appended.
	 */
	void visit(PolygonRecord r) throws IOException, InterruptedException;

	/**
	 * PolygonRecord does not reach this overload, because it supplies its own accept.
	 */
	void visit(PolylineRecord r) throws IOException, InterruptedException;

	void visit(PolyPolygonRecord r) throws IOException, InterruptedException;

	/**
	 * Reached from RectangleRecord.accept; getBounds() there holds the normalized box.
	 */
	void visit(RectangleRecord r) throws IOException, InterruptedException;

	void visit(RestoreContextRecord r) throws IOException, InterruptedException;

	void visit(RoundRectangleRecord r) throws IOException, InterruptedException;

	void visit(SaveContextRecord r) throws IOException, InterruptedException;

	void visit(ScaleViewportExtentsRecord r) throws IOException,
			InterruptedException;

	void visit(ScaleWindowExtentsRecord r) throws IOException,
			InterruptedException;

	void visit(SelectClipRegionRecord r) throws IOException,
			InterruptedException;

	void visit(SelectObjectRecord r) throws IOException, InterruptedException;

	void visit(SelectPaletteRecord r) throws IOException, InterruptedException;

	void visit(SetBackgroundColorRecord r) throws IOException,
			InterruptedException;

	void visit(SetBackgroundModeRecord r) throws IOException,
			InterruptedException;

	void visit(SetMapModeRecord r) throws IOException, InterruptedException;

	void visit(SetPixelRecord r) throws IOException, InterruptedException;

	void visit(SetPolyFillModeRecord r) throws IOException, InterruptedException;

	void visit(SetRopRecord r) throws IOException, InterruptedException;

	void visit(SetTextAlignRecord r) throws IOException, InterruptedException;

	void visit(SetTextColorRecord r) throws IOException, InterruptedException;

	void visit(SetViewportExtentsRecord r) throws IOException,
			InterruptedException;

	void visit(SetViewportOriginRecord r) throws IOException,
			InterruptedException;

	void visit(SetWindowExtentsRecord r) throws IOException,
			InterruptedException;

	void visit(SetWindowOriginRecord r) throws IOException,
			InterruptedException;

	void visit(StretchDibRecord r) throws IOException, InterruptedException;

	void visit(TextOutRecord r) throws IOException, InterruptedException;

	void visit(ShortArrayRecord r) throws IOException, InterruptedException;

}
