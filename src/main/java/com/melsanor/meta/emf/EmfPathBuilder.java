/*
 * Builds one vector path from EMF records by acting as a record visitor that is driven in record
 * order. Polygon, polyline, move-to, line-to and close-figure records add segments to the shared
 * path, and text records add glyph outlines. Pen and brush creation records and object selection
 * are passed on to the delegate, while the remaining records, including beziers, ellipses,
 * rectangles, arcs and the poly-poly records, change nothing. An end-path record sets a flag that
 * callers read through isPathOpen, and resetPath empties the path and clears that flag so the
 * builder can be reused. Because line-to and polyline-to records continue from the current point,
 * records must be visited in stream order.
 */
package com.melsanor.meta.emf;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.emf.records.AlphaBlendRecord;
import com.melsanor.meta.emf.records.AngleArcRecord;
import com.melsanor.meta.emf.records.ArcRecord;
import com.melsanor.meta.emf.records.ArcToRecord;
import com.melsanor.meta.emf.records.BeginPathRecord;
import com.melsanor.meta.emf.records.BitBltRecord;
import com.melsanor.meta.emf.records.ChordRecord;
import com.melsanor.meta.emf.records.CloseFigureRecord;
import com.melsanor.meta.emf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.emf.records.CreateDibPatternBrushPtRecord;
import com.melsanor.meta.emf.records.CreatePaletteRecord;
import com.melsanor.meta.emf.records.CreatePenRecord;
import com.melsanor.meta.emf.records.CreateMonoBrushRecord;
import com.melsanor.meta.emf.records.DeleteObjectRecord;
import com.melsanor.meta.emf.records.EllipseRecord;
import com.melsanor.meta.emf.records.EndPathRecord;
import com.melsanor.meta.emf.records.ExcludeClipRectRecord;
import com.melsanor.meta.emf.records.ExtCreateFontIndirectWRecord;
import com.melsanor.meta.emf.records.ExtCreatePenRecord;
import com.melsanor.meta.emf.records.ExtSelectClipRgnRecord;
import com.melsanor.meta.emf.records.ExtTextOutARecord;
import com.melsanor.meta.emf.records.ExtTextOutWRecord;
import com.melsanor.meta.emf.records.FillPathRecord;
import com.melsanor.meta.emf.records.FillRgnRecord;
import com.melsanor.meta.emf.records.FrameRgnRecord;
import com.melsanor.meta.emf.records.GenericRecord;
import com.melsanor.meta.emf.records.IntersectClipRectRecord;
import com.melsanor.meta.emf.records.LineToRecord;
import com.melsanor.meta.emf.records.MaskBltRecord;
import com.melsanor.meta.emf.records.HeaderRecord;
import com.melsanor.meta.emf.records.ModifyWorldTransformRecord;
import com.melsanor.meta.emf.records.MoveToRecord;
import com.melsanor.meta.emf.records.OffsetClipRgnRecord;
import com.melsanor.meta.emf.records.PaintRgnRecord;
import com.melsanor.meta.emf.records.PieRecord;
import com.melsanor.meta.emf.records.PlgBltRecord;
import com.melsanor.meta.emf.records.PolyBezierRecord;
import com.melsanor.meta.emf.records.PolyBezier16Record;
import com.melsanor.meta.emf.records.PolyBezierToRecord;
import com.melsanor.meta.emf.records.PolyBezierTo16Record;
import com.melsanor.meta.emf.records.PolyDrawRecord;
import com.melsanor.meta.emf.records.PolyDraw16Record;
import com.melsanor.meta.emf.records.PolyPolygonRecord;
import com.melsanor.meta.emf.records.PolyPolygon16Record;
import com.melsanor.meta.emf.records.PolyPolylineRecord;
import com.melsanor.meta.emf.records.PolyPolyline16Record;
import com.melsanor.meta.emf.records.PolygonRecord;
import com.melsanor.meta.emf.records.Polygon16Record;
import com.melsanor.meta.emf.records.PolylineRecord;
import com.melsanor.meta.emf.records.Polyline16Record;
import com.melsanor.meta.emf.records.PolylineToRecord;
import com.melsanor.meta.emf.records.PolylineTo16Record;
import com.melsanor.meta.emf.records.RealizePaletteRecord;
import com.melsanor.meta.emf.records.RecordVisitor;
import com.melsanor.meta.emf.records.RectangleRecord;
import com.melsanor.meta.emf.records.ResizePaletteRecord;
import com.melsanor.meta.emf.records.RestoreDCRecord;
import com.melsanor.meta.emf.records.RoundRectRecord;
import com.melsanor.meta.emf.records.SaveDCRecord;
import com.melsanor.meta.emf.records.ScaleViewportExtExRecord;
import com.melsanor.meta.emf.records.ScaleWindowExtExRecord;
import com.melsanor.meta.emf.records.SelectClipPathRecord;
import com.melsanor.meta.emf.records.SelectObjectRecord;
import com.melsanor.meta.emf.records.SelectPaletteRecord;
import com.melsanor.meta.emf.records.SetArcDirectionRecord;
import com.melsanor.meta.emf.records.SetBkColorRecord;
import com.melsanor.meta.emf.records.SetBkModeRecord;
import com.melsanor.meta.emf.records.SetDIBitsToDeviceRecord;
import com.melsanor.meta.emf.records.SetMapModeRecord;
import com.melsanor.meta.emf.records.SetMetaRgnRecord;
import com.melsanor.meta.emf.records.SetMiterLimitRecord;
import com.melsanor.meta.emf.records.SetPaletteEntriesRecord;
import com.melsanor.meta.emf.records.SetPixelVRecord;
import com.melsanor.meta.emf.records.SetPolyFillModeRecord;
import com.melsanor.meta.emf.records.SetRop2Record;
import com.melsanor.meta.emf.records.SetStretchBltModeRecord;
import com.melsanor.meta.emf.records.SetTextAlignRecord;
import com.melsanor.meta.emf.records.SetTextColorRecord;
import com.melsanor.meta.emf.records.SetViewportExtExRecord;
import com.melsanor.meta.emf.records.SetViewportOrgExRecord;
import com.melsanor.meta.emf.records.SetWindowExtExRecord;
import com.melsanor.meta.emf.records.SetWindowOrgExRecord;
import com.melsanor.meta.emf.records.SetWorldTransformRecord;
import com.melsanor.meta.emf.records.StretchBltRecord;
import com.melsanor.meta.emf.records.StretchDIBitsRecord;
import com.melsanor.meta.emf.records.StrokeAndFillPathRecord;
import com.melsanor.meta.emf.records.StrokePathRecord;
import com.melsanor.meta.emf.records.TransparentBltRecord;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

/**
 * Supports the construction of a CGeneralPath from metafile records, which may
 * later be used for painting. This class is not thread safe.
 */
class EmfPathBuilder implements RecordVisitor
{
   /** The path under construction. */
   private final CGeneralPath path = Graphics2DFactory.createGeneralPath(1);

   /**
    * True once an end-of-path record has been visited; cleared by resetPath().
    */
   private boolean pathOpen = false;

   /** The visitor to which calls are delegated if necessary. */
   private RecordVisitor delegate = null;

   /**
    * Creates a new instance with the given delegate.
    * @param dele the delegate to where instructions are forwarded, if necessary
    */
   public EmfPathBuilder(RecordVisitor dele)
   {
      // The delegate receives the forwarded pen, brush and select-object visits, so it must not be
      // null if those records can occur. Text outlines are built only when the delegate is an
      // EmfGraphicsContext, because its font and alignment state is read for them.
      this.delegate = dele;
   }

   /**
    * Returns the current path.
    * @return the path
    */
   final CGeneralPath getPath()
   {
      // Returns the live path field itself, so later visits and resetPath change what the caller
      // holds.
      return path;
   }

   /**
    * Returns the flag that is set once an end-of-path record has been visited.
    * @return true if the end of the path has been reached
    */
   final boolean isPathOpen()
   {
      // The flag becomes true only in the end-path visit, so a caller can poll it after each
      // record to learn that the path records are complete.
      return pathOpen;
   }

   /**
    * Resets the path so that it can be reconstructed.
    */
   final void resetPath()
   {
      // Both steps are needed for reuse: without clearing the flag, the next path would look
      // finished before its end-path record arrives.
      path.reset();
      pathOpen = false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(BitBltRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(StretchBltRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(MaskBltRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PlgBltRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetDIBitsToDeviceRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(StretchDIBitsRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(AlphaBlendRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(TransparentBltRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(OffsetClipRgnRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetMetaRgnRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExcludeClipRectRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(IntersectClipRectRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SelectClipPathRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExtSelectClipRgnRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyBezierRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolygonRecord r) throws InterruptedException
   {
      // Closed and open poly records both start a new subpath at their first point. The record
      // repeats its first point at the end; a closePath is added too, so the figure is closed and
      // its start is joined like its other corners.
      PAN_CtlPolygon poly = r.getPoints();
      // For points (0,0), (10,0), (10,10), (0,0) this gives moveTo(0,0), three lineTo calls and
      // then closePath.
      appendPolygon(poly, true);
      // The check keeps an empty record from closing a subpath that an earlier record began, since
      // with no points appendPolygon starts nothing.
      if (poly.npoints > 0)
      {
         path.closePath();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolylineRecord r) throws InterruptedException
   {
      // Starts a new subpath at the first point like a polygon, but no closePath follows, so the
      // figure stays open. For points (0,0), (10,0), (10,10) the result is moveTo(0,0),
      // lineTo(10,0), lineTo(10,10).
      appendPolygon(r.getPoints(), true);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyBezierToRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolylineToRecord r) throws InterruptedException
   {
      // Passing false makes every point a lineTo from the current point. After MoveTo(5,5), points
      // (10,0) and (10,10) draw lines from (5,5) to (10,0) and then on to (10,10), without
      // starting a new subpath.
      appendPolygon(r.getPoints(), false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyPolylineRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyPolygonRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetPixelVRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(AngleArcRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(EllipseRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(RectangleRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(RoundRectRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ArcRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ChordRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PieRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(LineToRecord r) throws InterruptedException
   {
      // Only the end point p2 is used, because the path's current point already supplies the start
      // of the segment.
      PAN_CtlPoint point = r.getLine().p2;
      path.lineTo(point.x, point.y);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ArcToRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyDrawRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(FillPathRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(StrokeAndFillPathRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(StrokePathRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(FillRgnRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(FrameRgnRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PaintRgnRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExtTextOutARecord r) throws InterruptedException
   {
      // The ANSI and wide text records share drawText, which takes an ExtTextOutARecord.
      drawText(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExtTextOutWRecord r) throws InterruptedException
   {
      // The call compiles only because ExtTextOutWRecord can be passed where ExtTextOutARecord is
      // expected, so the wide record goes through the same outline logic.
      drawText(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyBezier16Record r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(Polygon16Record r) throws InterruptedException
   {
      // Same steps as the 32-bit polygon visit: a new subpath from the first point, lines to the
      // rest, then closePath only when at least one point was added.
      PAN_CtlPolygon poly = r.getPoints();
      appendPolygon(poly, true);
      if (poly.npoints > 0)
      {
         path.closePath();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(Polyline16Record r) throws InterruptedException
   {
      // Open figure with a new subpath at the first point, matching the 32-bit polyline visit.
      appendPolygon(r.getPoints(), true);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyBezierTo16Record r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolylineTo16Record r) throws InterruptedException
   {
      // Continues the current subpath with every point, matching the 32-bit polyline-to visit.
      appendPolygon(r.getPoints(), false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyPolyline16Record r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyPolygon16Record r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(PolyDraw16Record r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(GenericRecord r) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(HeaderRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CreateMonoBrushRecord r) throws InterruptedException
   {
      // Creation records are forwarded so the delegate keeps its object table current while the
      // path is built, and a later select-object record can find the object.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CreateDibPatternBrushPtRecord r) throws InterruptedException
   {
      // Forwarded for the same reason as the other brush creation records.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExtCreatePenRecord r) throws InterruptedException
   {
      // Extended pens are registered in the delegate, as plain pens are.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CreatePenRecord r) throws InterruptedException
   {
      // Pens are registered in the delegate, not kept in this builder.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CreateBrushIndirectRecord r) throws InterruptedException
   {
      // Solid and hatched brushes are registered in the delegate.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CreatePaletteRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ExtCreateFontIndirectWRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SelectObjectRecord r) throws InterruptedException
   {
      // Selection changes the delegate's current pen or brush. Font creation records are not
      // forwarded here, so the font that drawText reads comes from the delegate's state as it
      // already stands.
      delegate.visit(r);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(DeleteObjectRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SelectPaletteRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetPaletteEntriesRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ResizePaletteRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(BeginPathRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(EndPathRecord record) throws InterruptedException
   {
      // Marks the path as complete; the path itself is left as it is, and records that arrive
      // afterwards still add to it until resetPath is called.
      pathOpen = true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(CloseFigureRecord record) throws InterruptedException
   {
      // Closes the current subpath, joining its last point back to its start.
      path.closePath();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetWindowOrgExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetViewportExtExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetViewportOrgExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(MoveToRecord r) throws InterruptedException
   {
      // Starts a new subpath, so a following LineTo or PolylineTo record draws from this point.
      PAN_CtlPoint pt = r.getPoint();
      path.moveTo(pt.x, pt.y);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ScaleViewportExtExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetWindowExtExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetMapModeRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetBkModeRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetPolyFillModeRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetRop2Record record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetStretchBltModeRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetTextAlignRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetTextColorRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetBkColorRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ScaleWindowExtExRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SaveDCRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(RestoreDCRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(RealizePaletteRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetArcDirectionRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetMiterLimitRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(ModifyWorldTransformRecord record) throws InterruptedException
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void visit(SetWorldTransformRecord record) throws InterruptedException
   {
   }

   /**
    * Appends a polygon to the path.
    * 
    * @param poly the polygon to add
    * @param close true to start a new subpath at the first point, false to
    *           continue the current subpath with all points
    */
   private void appendPolygon(PAN_CtlPolygon poly, boolean close)
   {
      // No points means no change: neither a moveTo nor a lineTo is issued.
      int np = poly.npoints;
      if (np > 0)
      {
         CGeneralPath p = path;
         int from = 0;
         // With close set, the first point only moves the pen and the loop starts at index 1.
         // Without it, the loop starts at 0 and every point becomes a line from the current point.
         // A single point with close set yields just a moveTo.
         if (close)
         {
            from = 1;
            PAN_CtlPoint point = poly.points[0];
            p.moveTo(point.x, point.y);
         }
         for (int i = from; i < np; i++)
         {
            PAN_CtlPoint point = poly.points[i];
            p.lineTo(point.x, point.y);
         }
      }
   }

   /**
    * Appends the outline of the text of a record to the path.
    * @param etor the instruction
    * @throws InterruptedException if the paint process is interrupted
    */
   private void drawText(ExtTextOutARecord etor) throws InterruptedException
   {
      // With any other delegate, or a null one, the text adds nothing to the path.
      if (delegate instanceof EmfGraphicsContext)
      {
         EmfGraphicsContext ctx = ((EmfGraphicsContext) delegate);
         // The face name of the current font is passed as the encoding argument to each of the
         // record's decoding calls, so characters, length and spacing are all decoded the same
         // way.
         String encoding = ctx.getFontState().getFaceName();
         char[] chars = etor.getChars(encoding);
         // The decoded length can be smaller than the character array, so it sets how many
         // characters are outlined and measured.
         int cuts = etor.getDecodedLength(encoding);
         PAN_CtlPoint pt = etor.getReference();

         int[] dx = etor.getDx(encoding);

         CFont font = ctx.getFontState().getCFont();
         FontRenderContext frc = ctx.getGraphics().getFontRenderContext();

         // Only the first cuts characters go into the glyph vector; arraycopy throws if cuts is
         // larger than the length of chars.
         char[] trimmedChars = new char[cuts];
         System.arraycopy(chars, 0, trimmedChars, 0, cuts);

         GlyphVector gv = font.createGlyphVector(frc, trimmedChars);
         // Calls the same getter as the font above, so the metrics come from the font that
         // produced the glyphs.
         CFont actualFont = ctx.getFontState().getCFont();
         int align = ctx.getTextAlign();
         // The stored alignment flags are split into a horizontal part and a vertical part by the
         // static helpers of the WMF SetTextAlignRecord.
         int horizulate = com.melsanor.meta.wmf.records.SetTextAlignRecord.horizontalAlign(align);
         int vertulate = com.melsanor.meta.wmf.records.SetTextAlignRecord.verticalAlign(align);
         // Metrics cover the same cuts characters as the glyph vector and include the dx spacing,
         // so the measured width matches the characters drawn.
         CTextMetrics tm = actualFont.getTextMetrics(chars, 0, cuts, dx);
         // Both components are passed here, because verticalOffset also uses bits of the
         // horizontal value.
         double yoffset = verticalOffset(tm, horizulate, vertulate);
         // The outline is placed at the reference point shifted by these offsets. For example,
         // reference (100,50) with xoffset -30 and yoffset 16 puts the glyph origin at (70,66).
         double xoffset = horizontalOffset(tm, horizulate);

         // append the vector to the path we're holding
         path.appendOutline(gv, pt.x + xoffset, pt.y + yoffset, false);

      }
   }

   /**
    * Returns the offset to be added to the y-value corresponding to the
    * alignment rendering flags.
    * 
    * @param metrics the text metrics under consideration
    * @param horizulate the alignment value of the horizontal component
    * @param vertulate the alignment value of the vertical component
    * @return the offset needed to correctly position the text vertically
    */
   private double verticalOffset(CTextMetrics metrics, int horizulate, int vertulate)
   {
      double yoffset = 0.0;
      // Fills the reused textBounds field, so concurrent calls on one builder would overwrite each
      // other's dimensions.
      PAN_CtlDimensions dims = metrics.getTextDimensions(textBounds);

      // Masking with 0xc keeps only bits 2 and 3 of the horizontal component. With a text height
      // of 20, value 4 subtracts 10, value 8 subtracts 20, and any other value adds nothing.
      switch (horizulate & 0xc)
      {
         case 4:
            yoffset -= dims.getHeight() * 0.5;
            break;
         case 8:
            yoffset -= dims.getHeight();
            break;
         default:
            break;
      }

      // vertical component
      switch (vertulate)
      {
         case 0:
            yoffset -= metrics.getDescent() * 0.5;
            break;
         // Case 1 adds ascent minus the mean of ascent and height. With ascent 16 and height 20
         // that is 16 - 18 = -2, added to any offset from the first switch.
         case 1:
            yoffset += metrics.getAscent()
                  - (metrics.getAscent() + metrics.getHeight()) * 0.5;
            break;
         // Case 2 lowers the text by its full ascent, so a reference on the top edge puts the
         // glyph baseline one ascent below it.
         case 2:
            yoffset += metrics.getAscent();
            break;
         // Any other vertical value leaves the offset from the first switch unchanged.
         default:
            break;
      }
      return yoffset;
   }

   /**
    * Returns the offset to be added to the x-value corresponding to the
    * alignment rendering flags.
    * 
    * @param metrics the text metrics under consideration
    * @param align the encoded alignment flags
    * @return the offset needed to correctly position the text horizontally
    */
   private double horizontalOffset(CTextMetrics metrics, int align)
   {
      double xoffset = 0.0;
      // Refills the same textBounds instance that verticalOffset uses, so each method reads its
      // own fresh dimensions.
      PAN_CtlDimensions dims = metrics.getTextDimensions(textBounds);
      // Only the two lowest bits are used. With a width of 60, value 1 gives -30 to centre the
      // text on the reference, value 2 gives -60 so it ends there, and values 0 and 3 leave the
      // text starting at the reference.
      switch (align & 3)
      {
         case 1 :
            xoffset = -dims.getWidth() / 2.0;
            break;
         case 2 :
            xoffset = -dims.getWidth();
            break;
         default :
            break;
      }
      return xoffset;
   }

   /** Dimensions used for font sizing. */
   private PAN_CtlDimensions textBounds = new PAN_CtlDimensions();

}
