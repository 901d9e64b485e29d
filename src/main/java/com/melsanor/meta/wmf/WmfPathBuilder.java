/*
 * Collects the outlines of the WMF drawing records seen while a path is being recorded and merges
 * them into one CArea, while escape records mark when the path is finished. Polygon, polyline,
 * rectangle and round-rectangle records are the only ones that add geometry, and each goes through
 * addShape. An end-path escape sets pathPending, and a clip-to-path escape sets both pathPending
 * and clipPath. Every other record only logs a debug warning: warnUnsupported for drawing records
 * whose geometry is dropped, warnIgnored for object, state and mapping records. The flags and the
 * area are never reset here, so one instance collects one path, and its getters report the result.
 */
package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.wmf.records.Arc;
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
import com.melsanor.meta.wmf.records.GenericRecord;
import com.melsanor.meta.wmf.records.IntersectClipRectRecord;
import com.melsanor.meta.wmf.records.LineToRecord;
import com.melsanor.meta.wmf.records.MoveToRecord;
import com.melsanor.meta.wmf.records.OffsetWindowOrgRecord;
import com.melsanor.meta.wmf.records.PatBltRecord;
import com.melsanor.meta.wmf.records.PieRecord;
import com.melsanor.meta.wmf.records.Polygon;
import com.melsanor.meta.wmf.records.Polyline;
import com.melsanor.meta.wmf.records.PolyPolygonRecord;
import com.melsanor.meta.wmf.records.Rectangle2;
import com.melsanor.meta.wmf.records.RecordVisitor;
import com.melsanor.meta.wmf.records.RestoreDcRecord;
import com.melsanor.meta.wmf.records.RoundRectRecord;
import com.melsanor.meta.wmf.records.SaveDcRecord;
import com.melsanor.meta.wmf.records.ScaleViewportExtRecord;
import com.melsanor.meta.wmf.records.ScaleWindowExtRecord;
import com.melsanor.meta.wmf.records.SelectClipRegionRecord;
import com.melsanor.meta.wmf.records.SelectObjectRecord;
import com.melsanor.meta.wmf.records.SelectPaletteRecord;
import com.melsanor.meta.wmf.records.SetBkColorRecord;
import com.melsanor.meta.wmf.records.SetBkModeRecord;
import com.melsanor.meta.wmf.records.SetMapModeRecord;
import com.melsanor.meta.wmf.records.SetPixelRecord;
import com.melsanor.meta.wmf.records.SetPolyFillModeRecord;
import com.melsanor.meta.wmf.records.SetRop2Record;
import com.melsanor.meta.wmf.records.SetTextAlignRecord;
import com.melsanor.meta.wmf.records.SetTextColorRecord;
import com.melsanor.meta.wmf.records.SetViewportExtRecord;
import com.melsanor.meta.wmf.records.SetViewportOrgRecord;
import com.melsanor.meta.wmf.records.SetWindowExtRecord;
import com.melsanor.meta.wmf.records.SetWindowOrgRecord;
import com.melsanor.meta.wmf.records.StretchDibRecord;
import com.melsanor.meta.wmf.records.TextOutRecord;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Record visitor that builds an area from the shapes of WMF path records.
 */
public class WmfPathBuilder implements RecordVisitor {
  /**
   * Set to true only by an end-path or clip-to-path escape and never cleared, so once true it
   * stays true for this instance.
   */
  private boolean pathPending = false;
  /**
   * True only when the path ended with a clip-to-path escape, which also sets pathPending, so
   * clipPath implies pathPending.
   */
  private boolean clipPath = false;
  /**
   * Stays null until the first polygon, polyline, rectangle or round-rectangle record arrives, so
   * null means no shape has been collected.
   */
  private CArea area = null;
  
  /**
   * Becomes true after the escape that closes the path, whether or not any shape was collected by
   * then.
   */
  public boolean isPathPending() {
    return pathPending;
  }
  public boolean isClipPath() {return clipPath;}
  /** Returns the area built from the visited shapes, or null if there is none. */
  public CArea getArea() {return area;}
  
  /**
   * Arc geometry is not converted, so an arc drawn inside the path leaves no trace in the area and
   * only produces a debug message.
   */
  @Override
  public void visitArc(Arc arc) throws IOException, InterruptedException {
    warnUnsupported("WMFArc");
  }
  /**
   * Object-creation records are logged as ignored; no object table is kept, so later selections
   * cannot refer to anything here.
   */
  @Override
  public void visitCreateBrushIndirect(final CreateBrushIndirectRecord cbir)
  throws IOException, InterruptedException {
    this.warnIgnored("WMFCreateBrushIndirect");
  }
  
  @Override
  public void visitCreateFontIndirect(final CreateFontIndirectRecord crfi)
    throws IOException, InterruptedException {
    this.warnIgnored("WMFCreateFontIndirect");
  }
  
  @Override
  public void visitCreatePalette(final CreatePaletteRecord cpr)
    throws IOException, InterruptedException {
    this.warnIgnored("WMFCreatePalette");
  }
  @Override
  public void visitCreatePenIndirect(final CreatePenIndirectRecord cpr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFCreatePenIndirect");
  }
  @Override
  public void visitCreateRegion(CreateRegionRecord crr) 
  throws IOException, InterruptedException {
    this.warnIgnored("WMFCreateRegion");
  }
  
  /**
   * Deleting an object has no effect on the collected area.
   */
  @Override
  public void visitDeleteObject(DeleteObjectRecord dor) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFDeleteObject");
  }
  /**
   * Bitmap transfers add nothing to the path outline.
   */
  @Override
  public void visitDibBitBlt(final DibBitBltRecord dbbr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFDIBBitBlt");
  }
  @Override
  public void visitDibCreatePatternBrush(final DibCreatePatternBrushRecord dcpbr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFDIBCreatePatternBrush");
  }
  @Override
  public void visitDibStretchBlt(final DibStretchBltRecord dsblt) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFDIBStretchBlt");
  }
  /**
   * The ellipse outline is not converted, so it is missing from the area.
   */
  @Override
  public void visitEllipse(EllipseRecord er) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFEllipse");
  }
  /**
   * Escapes that are not path escapes fall through with no message. For path escapes the checks
   * run in the order begin, end, clip, pop, and only the first match acts.
   */
  @Override
  public void visitEscape(EscapeRecord esc) 
  throws IOException, InterruptedException {
    if (esc.isPathEscape()) {
      if (esc.isBeginPath()) {
        // A second begin-path neither restarts the path nor drops the shapes already collected.
        Messages.debugMsg("WARNING: META_ESCAPE nested BEGIN_PATH encountered and ignored!");
      }
      else if (esc.isEndPath()) {
        // A plain end-path leaves clipPath false, so the caller gets a path to draw rather than a
        // clip.
        pathPending = true;
      } else if (esc.isClipToPath()) {
        // Clip-to-path also closes the path, so after it both isPathPending and isClipPath return
        // true.
        pathPending = true;
        clipPath = true;
      }
      else if (esc.isClipToPathPop()) {
        // A pop of the clip path changes neither flag nor the area.
        Messages.debugMsg("WARNING: META_ESCAPE CLIP_TO_PATH pop clip path encountered while building path.  Record ignored.");
      }
    }
  }
  /**
   * Text outlines are not turned into shapes, so text inside the path is absent from the area.
   */
  @Override
  public void visitExtTextOut(ExtTextOutRecord etor) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFExtTextOut");
  }
  /**
   * Clip changes are not applied, so shapes are collected whatever the current clip rectangle is.
   */
  @Override
  public void visitIntersectClipRect(IntersectClipRectRecord icrr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFIntersectClipRect");
  }
  
  /**
   * The current position is not tracked, so segments drawn with line-to and move-to records are
   * missing from the area.
   */
  @Override
  public void visitLineTo(LineToRecord ltr) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFLineTo");
  }
  /**
   * Moving the current position only logs a warning, since no current position is kept.
   */
  @Override
  public void visitMoveTo(final MoveToRecord mtr) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFMoveTo");
  }
  /**
   * No coordinate mapping is applied here; shapes are merged in whatever coordinates the record's
   * getShape returns.
   */
  @Override
  public void visitOffsetWindowOrg(final OffsetWindowOrgRecord owor) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFOffsetWindowOrigin");
  }
  @Override
  public void visitPatBlt(PatBltRecord pbr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFPatBlt");
  }
  @Override
  public void visitPie(PieRecord pier) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFPie");
  }
  /**
   * The record's own shape is merged into the area unchanged.
   */
  @Override
  public void visitPolygon(Polygon p) 
    throws IOException, InterruptedException {
    this.addShape(p.getShape());
  }
  /**
   * Takes the same route as a polygon; open and closed outlines are not told apart here.
   */
  @Override
  public void visitPolyline(Polyline p) 
    throws IOException, InterruptedException {
    this.addShape(p.getShape());
  }
  /**
   * Multi-polygon records are not converted, so their rings are absent from the area.
   */
  @Override
  public void visitPolyPolygon(PolyPolygonRecord ppr) 
    throws IOException, InterruptedException {
    this.warnUnsupported("WMFPolyPolygon");
  }
  /**
   * The rectangle's shape is merged like any other outline.
   */
  @Override
  public void visitRectangle(Rectangle2 p) 
    throws IOException, InterruptedException {
    this.addShape(p.getShape());
  }
  /** not implemented for path builder */
  @Override
  public void visitRestoreDc(RestoreDcRecord rr) 
  throws IOException, InterruptedException {
    // Saved device-context state is not tracked, so restoring it leaves the flags and the area as
    // they were.
    this.warnIgnored("WMFRestoreDC");
  }
  /**
   * The rounded corners come with the record's shape; no corner math is done here.
   */
  @Override
  public void visitRoundRect(RoundRectRecord rrr) 
    throws IOException, InterruptedException {
    this.addShape(rrr.getShape());
  }
  /** not implemented for path builder */
  @Override
  public void visitSaveDc(SaveDcRecord sr) 
    throws IOException, InterruptedException {
    // Saving device-context state has no effect on the flags or the area.
    this.warnIgnored("WMFSaveDC");
  }
  /** not implemented for path builder */
  @Override
  public void visitSetPixel(SetPixelRecord spr) 
    throws IOException, InterruptedException {
    // A single pixel adds nothing to the area.
    this.warnIgnored("WMFSetPixel");
  }
  /**
   * Viewport and window scaling are not applied to the collected shapes.
   */
  @Override
  public void visitScaleViewportExt(ScaleViewportExtRecord svep) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFScaleViewportExtents");
  }
  
  @Override
  public void visitScaleWindowExt(ScaleWindowExtRecord swer) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFScaleWindowExtents");
  }
    
  /**
   * Selecting a clip region does not restrict which shapes are merged.
   */
  @Override
  public void visitSelectClipRegion(SelectClipRegionRecord scrr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSelectClipRegion");
  }
  /** not implemented for path builder */
  @Override
  public void visitSelectObject(SelectObjectRecord sr) 
    throws IOException, InterruptedException {
    // The selected pen or brush does not affect the outline, so selection records are skipped.
    this.warnIgnored("WMFSelectObject");
  }
  @Override
  public void visitSelectPalette(SelectPaletteRecord spr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSelectPalette");
  }
  @Override
  public void visitSetBkColor(SetBkColorRecord sbcr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetBackgroundColor");
  }
  @Override
  public void visitSetBkMode(SetBkModeRecord sbmr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetBackgroundMode");
  }
  
  @Override
  public void visitSetMapMode(SetMapModeRecord smmr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetMapMode");
  }
  /**
   * The area is built through addShape without regard to the fill mode set by this record.
   */
  @Override
  public void visitSetPolyFillMode(SetPolyFillModeRecord spfmr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetPolyFillMode");
  }
  /**
   * The raster operation affects drawing only, not the path outline.
   */
  @Override
  public void visitSetRop2(SetRop2Record sr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetRop");
  }
  @Override
  public void visitSetTextAlign(SetTextAlignRecord star) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetTextAlign");
  }
  @Override
  public void visitSetTextColor(SetTextColorRecord stcr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetTextColor");
  }
  @Override
  public void visitSetViewportExt(final SetViewportExtRecord svector) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetViewportExtents");
  }
  @Override
  public void visitSetViewportOrg(final SetViewportOrgRecord svorgr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetViewportOrigin");
  }
  @Override
  public void visitSetWindowExt(final SetWindowExtRecord swer) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetWindowExtents");
  }
  @Override
  public void visitSetWindowOrg(final SetWindowOrgRecord sworgr) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFSetWindowOrigin");
  }
  
  /**
   * Stretched bitmaps contribute nothing to the path.
   */
  @Override
  public void visitStretchDib(final StretchDibRecord stdir) 
    throws IOException, InterruptedException {
    this.warnIgnored("WMFStretchDib");
  }
  @Override
  public void visitTextOut(TextOutRecord tor) 
    throws IOException, InterruptedException {
    // Plain text output is not turned into glyph outlines here.
    this.warnUnsupported("WMFTextOut");
  }
  /** not implemented for path builder */
  @Override
  public void visitGeneric(GenericRecord gr) 
    throws IOException, InterruptedException {
    // Any record without a dedicated visit method ends here and is skipped with a warning.
    this.warnIgnored("WMFGenericRecord");
  }
  
  /**
   * The first shape creates the area and later ones are combined into it through CArea.add. For
   * example, a polygon followed by a rectangle makes the area from the polygon, then wraps the
   * rectangle in its own CArea and adds it.
   */
  private void addShape(PAN_Shape shape) {
    if (area == null) {
      area = Graphics2DFactory.createArea(shape);
    } else {
      CArea ga = Graphics2DFactory.createArea(shape);
      area.add(ga);
    }
  }
  /**
   * Used for drawing records whose geometry could belong in a path but is not converted.
   */
  private void warnUnsupported(final String det) {
    Messages.debugMsg("Warning: path building is not implemented for " + det);
  }
  /**
   * Used for records that carry no path geometry, such as objects, state, mapping and bitmaps.
   */
  private void warnIgnored(final String det) {
    Messages.debugMsg("Warning:  " + det + " encountered and ignored during path building.");
  }
}
