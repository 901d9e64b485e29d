/*
 * Declares one callback for each record class the factory hands out, so code that walks a metafile
 * can act on each record type without testing its class. A record's accept method calls the
 * callback for its own type: Arc.accept calls visitArc, Rectangle2.accept calls visitRectangle,
 * and Polyline and Polygon each call their own callback. Every callback may throw IOException or
 * InterruptedException, and these pass out through accept to whatever code drives the walk. Adding
 * a record type means adding a method here, which every implementing class must then provide.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Visitor over the WMF record types.
 */
public interface RecordVisitor
{

	/**
	 * The Arc passed in is the factory's single shared Arc, and its read method refills the same
	 * point and rectangle objects in place. A visitor that keeps those objects past this call will
	 * see them change when the next arc is read, so copy out any values that must outlive the
	 * call.
	 */
	public abstract void visitArc(Arc r)
		throws IOException, InterruptedException;


	public abstract void visitSetBkColor(SetBkColorRecord r)
		throws IOException, InterruptedException;


    public abstract void visitCreateBrushIndirect(CreateBrushIndirectRecord r)
        throws IOException, InterruptedException;


	public abstract void visitCreateFontIndirect(CreateFontIndirectRecord r)
		throws IOException, InterruptedException;


	public abstract void visitCreatePalette(CreatePaletteRecord r)
		throws IOException, InterruptedException;


	public abstract void visitCreatePenIndirect(CreatePenIndirectRecord r)
		throws IOException, InterruptedException;


	public abstract void visitCreateRegion(CreateRegionRecord r)
		throws IOException, InterruptedException;


	public abstract void visitDeleteObject(DeleteObjectRecord r)
		throws IOException, InterruptedException;

        

	public abstract void visitEllipse(EllipseRecord r)
		throws IOException, InterruptedException;

    
	public abstract void visitEscape(EscapeRecord r)
		throws IOException, InterruptedException;
    
    
	public abstract void visitExtTextOut(ExtTextOutRecord r)
	      throws IOException, InterruptedException;
    

	/** records without a dedicated type */
	public abstract void visitGeneric(GenericRecord r)
		throws IOException, InterruptedException;


	public abstract void visitIntersectClipRect(IntersectClipRectRecord r)
		throws IOException, InterruptedException;


	public abstract void visitLineTo(LineToRecord r)
		throws IOException, InterruptedException;


	public abstract void visitMoveTo(MoveToRecord r)
		throws IOException, InterruptedException;


    public abstract void visitOffsetWindowOrg(OffsetWindowOrgRecord r)
        throws IOException, InterruptedException;


    public abstract void visitPatBlt(PatBltRecord r)
        throws IOException, InterruptedException;

	
	public abstract void visitPie(PieRecord r)
		throws IOException, InterruptedException;


	/**
	 * Polygon extends Polyline but overrides accept, so polygon records arrive here and not at
	 * visitPolyline. Their point list already ends with a copy of the first point: three points
	 * read from the file give four here, which closes the outline.
	 */
	public abstract void visitPolygon(Polygon r)
		throws IOException, InterruptedException;


	/**
	 * Receives only true polyline records, whose points are exactly those read, in file order,
	 * with no closing point added.
	 */
	public abstract void visitPolyline(Polyline r)
		throws IOException, InterruptedException;

        
	public abstract void visitPolyPolygon(PolyPolygonRecord r)
		throws IOException, InterruptedException;
    
    
	/**
	 * Rectangle2 holds a frame already normalised by readFrame, so its width and height are never
	 * negative, whatever order the corners had in the file.
	 */
	public abstract void visitRectangle(Rectangle2 r)
		throws IOException, InterruptedException;

        
	public abstract void visitRestoreDc(RestoreDcRecord r)
		throws IOException, InterruptedException;
    
    
    public abstract void visitRoundRect(RoundRectRecord r)
        throws IOException, InterruptedException;
    
    
    public abstract void visitSaveDc(SaveDcRecord r)
        throws IOException, InterruptedException;

    
	public abstract void visitSetMapMode(SetMapModeRecord r)
		throws IOException, InterruptedException;
    
    
	public abstract void visitSetPolyFillMode(SetPolyFillModeRecord r)
		throws IOException, InterruptedException;
    
    
	public abstract void visitSetRop2(SetRop2Record r)
		throws IOException, InterruptedException;
    
    
	public abstract void visitSetTextAlign(SetTextAlignRecord r)
		throws IOException, InterruptedException;
    
    
	public abstract void visitSetTextColor(SetTextColorRecord r)
		throws IOException, InterruptedException;
    
    
    public abstract void visitScaleWindowExt(ScaleWindowExtRecord r)
        throws IOException, InterruptedException;

 
    public abstract void visitScaleViewportExt(ScaleViewportExtRecord r)
        throws IOException, InterruptedException;

    
    public abstract void visitSelectClipRegion(SelectClipRegionRecord r)
    throws IOException, InterruptedException;
    
    
    public abstract void visitSelectObject(SelectObjectRecord r)
        throws IOException, InterruptedException;
    
    
	public abstract void visitSelectPalette(SelectPaletteRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitSetBkMode(SetBkModeRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitSetPixel(SetPixelRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitSetViewportExt(SetViewportExtRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitSetViewportOrg(SetViewportOrgRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitSetWindowExt(SetWindowExtRecord r)
		throws IOException, InterruptedException;
	
	
    public abstract void visitSetWindowOrg(SetWindowOrgRecord r)
        throws IOException, InterruptedException;
    
    
	public abstract void visitTextOut(TextOutRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitStretchDib(StretchDibRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitDibStretchBlt(DibStretchBltRecord r)
		throws IOException, InterruptedException;
	
	
	public abstract void visitDibBitBlt(DibBitBltRecord r)
		throws IOException, InterruptedException;
    
    
    public abstract void visitDibCreatePatternBrush(DibCreatePatternBrushRecord r)
    throws IOException, InterruptedException;
    
}
