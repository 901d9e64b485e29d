package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RectangularShape;
import com.melsanor.core.PAN_RoundRectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.CAlphaComposite;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.attributes.Attribute;
import com.melsanor.meta.attributes.AttributeTable;
import com.melsanor.meta.attributes.Brush;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.attributes.Font2;
import com.melsanor.meta.attributes.Palette;
import com.melsanor.meta.attributes.Pen2;
import com.melsanor.meta.dib.DibImage;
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
import com.melsanor.meta.wmf.records.RecordHeader;
import com.melsanor.meta.wmf.records.RecordVisitor;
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
import com.melsanor.meta.wmf.records.WmfRecord;
import com.melsanor.meta.wmf.records.WmfRecordTypes;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;

//======================================================================
/// Class declaration
//======================================================================

/** Interprets WMF Metafile records to render a graphical image.
  *
  *   The image is drawn while the records are read from the input
  * stream; the interpreter keeps the graphic state (pen, brush, font,
  * clip, mapping) and applies it to the graphics instance as each
  * graphical object is drawn.
  *
 **/
//======================================================================
public final class WmfRenderVisitor implements RecordVisitor
	{
	//================================================================
	///	Constants
	//================================================================
	//================================================================
	///	Instance variables
	//================================================================

	/** Miter limit used for pen strokes
	**/
	private static final float DEFAULT_STROKE_WIDTH = 25;

	/** Modes and current value(s) of graphic state
	**/
	private WmfContext state = new WmfContext();

	/** Saved contexts
	**/
	private ArrayList savedStates = new ArrayList();
	/**
	 * The number of saved contexts in use. Slots at or beyond this index are kept for reuse.
	 */
	private int savedDepth = 0;

	/** Table of Windows GDI objects
	**/
	private ArrayList objectTable = new ArrayList();

	/** The nominal scale and translation to display coordinates,
	  * taken from the graphics at construction.
	 **/
	private Transform2D baseTransform = null;
	/**
	 * When this is true, colours equal to the graphics background are drawn inverted.
	 */
	private boolean invertColors = false;
	/** Picture size set by the player, or null. **/
	private Dimension pictureSize = null;
	/** Colours are drawn as shades of grey when this is true. **/
	private boolean greyScale = false;

	/** Set of attribute templates for computing colors, images, etc.
	**/
	private AttributeTable attributes = new AttributeTable();

	/** The 2D graphics instance through which the image is drawn
	**/
	private CGraphics2D graphics = null;

	/** The input stream from which the file contents is read.
	 **/
	private ConvertedInputStream input = null;

	private PAN_Shape savedClip = null;		// clip to restore after a path clip
	private PAN_Shape currentClip = null;	// clip captured at the last transform change
	private PAN_Rectangle scratchBounds = new PAN_Rectangle();
	private PAN_Rectangle clipRect = new PAN_Rectangle();
	private IntHashtable compositeCache = null;
	/**
	 * -1 means no rop has been applied yet, so the first setRop call always installs a composite.
	 */
	private int currentRop = -1;
	private Color ropColor = null;			// color for selected raster operation
	private RasterOpState ropState = new RasterOpState();
	private boolean inPath = false;
	private CArea pathArea = null;
	private int pathSegments = 0;

	/** Reusable transforms
	 **/
	private Transform2D scratchTransform = new Transform2D();
	private Transform2D currentTransform = new Transform2D();

	private PAN_CtlPoint scratchPoint1 = new PAN_CtlPoint();
	private PAN_CtlPoint scratchPoint2 = new PAN_CtlPoint();

	/**
	 * A stroke built for the current pen and transform. It is null when either of them changes.
	 */
	private CStroke currentStroke = null;

	/** Scratch workspace for arcs and things
	**/
	private PAN_Arc scratchArc = new PAN_Arc();
	private PAN_Rectangle boundsRect = new PAN_Rectangle();
	private PAN_RoundRectangle scratchRoundRect = new PAN_RoundRectangle();
	private PAN_CtlPoint scratchPoint3 = new PAN_CtlPoint();
	private PAN_CtlPoint scratchPoint4 = new PAN_CtlPoint();

	//================================================================
	///	Constructor
	//================================================================

	/** Create a new rendering interpreter for Wmf (Windows Metafile)
	  * content.
	 **/
	WmfRenderVisitor( CGraphics2D graphics, ConvertedInputStream input)
		{
		this.graphics = graphics;
		this.input = input;
		// The display transform is captured once. Every later transform change is composed onto
		// this base.
		baseTransform = getGraphics().getTransform();

		// The starting clip is the clip of the graphics passed in. Later clip changes are made
		// relative to it in the state.
		state.setClipShape( graphics.getClip());
		}

	//================================================================
	///	Instance variable accessors
	//================================================================
	final CGraphics2D getGraphics()
		{ return graphics; }
	private WmfContext getState()
		{ return state; }
	private AttributeTable getAttributes()
		{ return attributes; }
	private Transform2D getCurrentTransform()
		{ return getGraphics().getTransform( currentTransform); }
	private Transform2D getScratchTransform()
		{ return scratchTransform; }
	private PAN_CtlPoint getScratchPoint1()
		{ return scratchPoint1; }
	private PAN_CtlPoint getScratchPoint2()
		{ return scratchPoint2; }
	//================================================================
	///	Rendering of individual records
	//================================================================

	/** Render an elliptical arc - ArcRecord
	**/
	@Override
	public final void visit( ArcRecord arc)
		throws IOException, InterruptedException
		{
		drawArc( arc.getBounds(), arc.getStartPoint(), arc.getEndPoint(), 0);
		}

	/** Create a Windows brush - CreateBrushIndirectRecord
	 **/
	@Override
	public final void visit( CreateBrushIndirectRecord cbi)
		throws IOException, InterruptedException
		{
		Brush brush = getAttributes().newBrush();
		brush.load( cbi.getBrush());

		storeAttribute( brush);
		}

	/** Create a Windows font - CreateFontIndirectRecord
	 **/
	@Override
	public final void visit( CreateFontIndirectRecord cfi)
		throws IOException, InterruptedException
		{
		Font2 font = getAttributes().newFont();
		font.load( cfi.getFont());
		storeAttribute( font);
		}

	/** Create a palette - CreatePaletteRecord
	 **/
	@Override
	public final void visit( CreatePaletteRecord cpr) throws IOException, InterruptedException
		{
		Palette pal = getAttributes().newPalette();
		pal.load( cpr.getPalette());
		storeAttribute( pal);
		}

	/** Create a Windows pen - CreatePenIndirectRecord
	 **/
	@Override
	public final void visit( CreatePenIndirectRecord cpi) throws IOException, InterruptedException
		{
		Pen2 pen = getAttributes().newPen();
		pen.load( cpi.getPen());
		storeAttribute( (Attribute) pen);
		}

	 /** Set the clip from a region - CreateRegionRecord
	 **/
	@Override
	public final void visit( CreateRegionRecord crr)
		throws IOException, InterruptedException
		{
		setClipShape( crr.getRegionAttributes().getShape());
		}

	/** Delete a GDI object - DeleteObjectRecord
	 **/
	@Override
	public final void visit( DeleteObjectRecord dor)
		throws IOException, InterruptedException
		{
		deleteObject( dor.getIndex());
		}

	/** Display a bitmap - DibBitBltRecord
	 **/
	@Override
	public final void visit( DibBitBltRecord rec)
		throws IOException, InterruptedException
		{
		drawRasterOp( rec.getRop(), rec.getBounds( boundsRect), rec.getDib(), null);
		}

	 /** Create a pattern brush - DibCreatePatternBrushRecord
	  *
	  *	The brush is converted to a Brush object and stored in the
	  *interpreter's object table.
	  *
	 **/
	@Override
	public final void visit( DibCreatePatternBrushRecord rec)
		throws IOException, InterruptedException
		{
		Brush brush = getAttributes().newBrush();
		brush.load( rec.getBrush());
		storeAttribute( brush);
		}

	/** Display a transformed bitmap - DibStretchBltRecord
	 **/
	@Override
	public final void visit( DibStretchBltRecord rec)
		throws IOException, InterruptedException
		{
		drawRasterOp( rec.getRop(), rec.getBounds( boundsRect), rec.getDib(), rec.getTransform());
		}

	 /** Render an elliptical region - EllipseRecord
	  *
	  *	The ellipse is drawn with the currently selected
	  *pen, and filled with the currently selected brush.
	  *
	 **/
	@Override
	public final void visit( EllipseRecord eor) throws IOException, InterruptedException
		{
		boundsRect.setRectangle( eor.getBounds());
		scratchArc.setArc( boundsRect, 0.0, 360.0, 0);
		drawShape( scratchArc, true);
		}

	/** Handle escape - EscapeRecord
	  *
	  *	Handles the path escapes used for clipping to a path and
	  *restoring the clip afterwards.
	 **/
	@Override
	public final void visit( EscapeRecord rec) throws IOException, InterruptedException
		{
		if (rec.isEscape()) {
			if (rec.isBeginPath()) {
				inPath = true;
				pathSegments = 0;
				pathArea = null;
				} else if (rec.isClosePath()) {
					inPath = false;
					Messages.debugMsg( "Warning:  WMF META_ESCAPE CLIP_TO_PATH CLOSE_PATH encountered that was not preceded by a BEGIN_PATH.");
					} else if (rec.isClipToPath()) {
						// CLIP_TO_PATH reads the records that follow directly from the stream into
						// a PathBuilder. These records are therefore consumed here and never
						// visited by this renderer.
						PathBuilder pb = readPathRecords();
						CArea area = pb.getPath();
						if (area != null) {
							pathSegments++;
							if (pathArea == null) {
								pathArea = area;
								} else {
									pathArea.add( area);
									}

							// Install the clip when no path is open or the builder reports a clip path.
							if (!inPath || pb.isClipPath()) {
								applyClipPath( pathArea, pathSegments);
								pathSegments = 0;
								inPath = false;
								pathArea = null;
								}
							}
						} else if (rec.isEndPath()) {
							Messages.debugMsg( "Warning:  WMF META_ESCAPE END_PATH encountered that was not preceded by a BEGIN_PATH.");
							} else if (rec.isRestoreClip()) {
								// This reverts to the clip saved by the last applied path clip. If
								// no path clip has been applied yet, savedClip is still null.
								getState().setClipShape( savedClip);
								setClipShape( getState().getClipShape());
								}
			}
		}
	/** Clip to a path collected after a BEGIN_PATH escape.
	  *
	 **/
	private final void applyClipPath( CArea path, int count)
		{
		// The clip is installed whenever at least one path area was collected. The merged area of
		// all collected paths becomes the clip.
		if (count >= 1) { // the merged collected paths are applied
			savedClip = getState().getClipShape();
			getState().setClipShape( path);
			setClipShape( getState().getClipShape());
			}
		}
	/** Read records until the path is complete.
	 **/
	private final PathBuilder readPathRecords()
		throws IOException, InterruptedException
		{
		PathBuilder buf = new PathBuilder();
		WmfRecordTypes rtypes = new WmfRecordTypes();
		RecordHeader head = new RecordHeader();
		// Records are read until the builder reports the path is finished, or until a record type
		// is unknown (null), which stops the loop.
		while (!buf.isPathOpen()) {
			long filePos = input.getFilePointer();
			head.read( input);
			WmfRecord rec = rtypes.createRecord( head);
			if (rec != null) {
				rec.read( input, head);
				long nbytes = input.getFilePointer() - filePos;
				if ( nbytes != head.getSizeInBytes()) {
					Messages.msg( "Record 0x" + Integer.toHexString( head.getType()) +
						" size = " + head.getSize() + "==>" + head.getSizeInBytes() +
						", bytes read = " + nbytes);
					// If a record read fewer bytes than its header declares, the rest is skipped
					// so the stream stays aligned to the next record. For example, a size of 20
					// with 14 bytes read skips 6. Overreading cannot be recovered from, so it
					// throws.
					long delta = head.getSizeInBytes() - nbytes;
					// If more than the record size was read, parsing cannot continue
					if (delta <= 0) {
						throw new IOException( "Corrupted data : read bytes do not correspond to record size");
						}
					Messages.msg( "skipping " + delta + " bytes");
					input.skip( delta);
					}
				rec.accept( buf);
				} else {
					break;
					}
			}
		return buf;
		}
	/** High-level polygon rendering method.
	  *
	  * 'polygon' is given as a set of sub-polygon counts and a sequence
	  * of concatenated points that correspond to all of the subpolygon
	  * vertices.
	 **/
	@Override
	public final void visit( PolyPolygonRecord ppr)
		throws IOException, InterruptedException
		{
		drawPolyPolygon2( ppr.getPolygonPointCounts(), ppr.getPolygon());
		}
	/** Render horizontally aligned text - ExtTextOutRecord
	  *
	  * Paints text with the current font, optionally filling
	  *the bounding box first.
	  *
	 **/
	@Override
	public final void visit( ExtTextOutRecord eto)
		throws IOException, InterruptedException
		{
		String faceName = getState().getFont().getFaceName();
		char[] buffer = eto.getChars( faceName);
		int nChars = eto.getCharCount( faceName);
		short[] spacing = eto.getSpaces( faceName);
		drawTextRun( buffer, nChars, eto.getPoint(), eto.getBoundingBox(), spacing, eto.mapSymbolChars(), false);
		}
	/** Intersect the clip region with a box - IntersectClipRectRecord
	 **/
	@Override
	public final void visit( IntersectClipRectRecord clipRect)
		throws IOException, InterruptedException
		{
		setClipShape( getState().intersectClip( clipRect.getBounds()));
		}

	 /** Render a line by connecting to a new point - LineToRecord
	  *
	  *	Draw a line from the current position to the specified point
	  *using the currently selected pen.
	  *
	 **/
	@Override
	public final void visit( LineToRecord ltr) throws IOException, InterruptedException
		{
		PAN_CtlPoint ep = ltr.getPoint();
		applyStrokeDefaults();
		getGraphics().drawLine( getPosition(), ep);
		setCurrentPosition( ep);
		}
	 /** Move the current rendering position - MoveToRecord
	  *
	 **/
	@Override
	public final void visit( MoveToRecord mtr) throws IOException, InterruptedException
		{
		setCurrentPosition( mtr.getPoint());
		}
	/** Set window logical offset - OffsetWindowOriginRecord
	  *
	 **/
	@Override
	public final void visit( OffsetWindowOriginRecord wor)
		throws IOException, InterruptedException
		{
		applyOffsetWindow( wor.getPoint());
		}
	/** Fill an area with the current brush - PatBltRecord
	  *
	 **/
	@Override
	public final void visit( PatBltRecord pbr) throws IOException, InterruptedException
		{
		if (getBrush().isVisible()) {
			// The fill ignores colour inversion, and the earlier inversion flag is put back
			// afterwards.
			boolean saved = isInvertColors();
			setInvertColors( false);
			applyFillPaint();
			getGraphics().fill( pbr.getBounds());
			setInvertColors( saved);
			}
		}

	/** Render a pie-shape - PieRecord
	  *
	 **/
	@Override
	public final void visit( PieRecord por) throws IOException, InterruptedException
		{
		drawArc( por.getBounds(), por.getStartPoint(), por.getEndPoint(), 2);
		}

	 /** Render filled polygon - PolygonRecord
	  *
	  *	Fills the interior with the current brush, then draws the outline
	  * of the specified polygon using the currently selected pen.
	  *
	 **/
	@Override
	public final void visit( PolygonRecord prp) throws IOException, InterruptedException
		{
		drawPolygon( prp.getPolygon());
		}

	 /** Render polyline - PolylineRecord
	  *
	  *	Draw a list of line segments using the currently
	  *selected pen.  No winding rule applies; there is
	  *no interior one way or the other.
	  *
	 **/
	@Override
	public final void visit( PolylineRecord plr) throws IOException, InterruptedException
		{
		applyStrokeDefaults();
		getGraphics().draw( plr.getPolygon());
		}

	 /** Render a rectangle - RectangleRecord
	  *
	  *	Draw a bordered, filled rectangle using the currently selected
	  *pen for the border and brush for the fill.
	  *
	 **/
	@Override
	public final void visit( RectangleRecord rr) throws IOException, InterruptedException
		{
		boundsRect.setRectangle( rr.getBounds());
		drawShape( boundsRect, true);
		}

	/** Restore a saved context - RestoreContextRecord
	  *
	  *	Moves the pointer on the stack of interpreter contexts
	  *to the point represented by the index (negative means
	  *relative to the current depth; non-negative means an
	  *absolute depth), and restores the saved interpreter state
	  *at that point.
	  *
	 **/
	@Override
	public final void visit( RestoreContextRecord rr) throws IOException, InterruptedException
		{
		int index = rr.getIndex();
		WmfContext saved = null;
		// A negative index is relative to the current depth. For example, at depth 3, index -1
		// restores slot 2 and leaves the depth at 2. A non-negative index must be below the depth.
		// Anything else is logged and leaves the state unchanged.
		if ((index < 0) && (-index <= savedDepth)) {
			savedDepth += index;
			saved = (WmfContext )savedStates.get( savedDepth);
			} else if ((index >= 0) && (index < savedDepth)) {
				savedDepth = index;
				saved = (WmfContext )savedStates.get( savedDepth);
				} else {
					Messages.debugMsg( "Unexpected index in WMFRestoreDC: " + index);
					}

		if (saved != null) {
			// Copy over all of the saved graphic state
			state.copyFrom( saved);

			// Reassert the transform and clip of the restored state
			applyTransformAndClip( getState().computeTransform(), false);
			setClipShape( getState().getClipShape());
			}
		}
	 /** Render rectangle with rounded corners - RoundRectangleRecord
	  *
	  *	Paints the rectangle using the currently selected pen and
	  *fills it with the currently selected brush.
	  *
	 **/
	@Override
	public final void visit( RoundRectangleRecord rrr) throws IOException, InterruptedException
		{
		scratchRoundRect.setRoundRectangle( rrr.getRoundRect());
		drawRoundRect( scratchRoundRect);
		}

	/** Save the current graphics context onto the context stack.
	  *
	 **/
	@Override
	public final void visit( SaveContextRecord scr) throws IOException, InterruptedException
		{
		// Context slots are allocated only when the stack grows past what has been allocated
		// before. After that they are reused by copying into them, so restore-then-save cycles
		// allocate nothing.
		if (savedDepth == savedStates.size()) {
			savedStates.add( new WmfContext());
			}
		((WmfContext )savedStates.get( savedDepth)).copyFrom( getState());
		++savedDepth;
		}

	/** Set the pixel at a point - SetPixelRecord
	  *
	 **/
	@Override
	public final void visit( SetPixelRecord scp) throws IOException, InterruptedException
		{
		PAN_CtlPoint p = scp.getPoint();
		CGraphics2D g2 = getGraphics();
		// The pixel colour goes through the same palette, inversion and forced-colour rules as pens,
		// and the previous graphics colour is restored after drawing.
		java.awt.Color oldColor = g2.getColor();
		applyColorAttribute( scp.getColor());
		g2.drawPoint( p.x, p.y);
		g2.setColor( oldColor);
		}

	/** Scale the viewport extents - ScaleViewportExtentsRecord
	  *
	 **/
	@Override
	public final void visit( ScaleViewportExtentsRecord svp) throws IOException, InterruptedException
		{
		drawLineTo( svp.getScaleX(), svp.getScaleY());
		}

	/** Scale the window extents - ScaleWindowExtentsRecord
	  *
	 **/
	@Override
	public final void visit( ScaleWindowExtentsRecord svp) throws IOException, InterruptedException
		{
		moveTo( svp.getScaleX(), svp.getScaleY());
		}

	/** Apply a clip region - SelectClipRegionRecord
	  *
	  * Only index 0 is supported: it reinstates the clip captured
	  *at the last transform change.
	  *
	 **/
	@Override
	public final void visit( SelectClipRegionRecord scr)
		throws IOException, InterruptedException
		{
		int index = scr.getIndex();
		if (index == 0) {
			// This depends on currentClip having been set by applyTransformAndClip beforehand. A
			// rectangle clip is copied into clipRect so the state does not share scratchBounds,
			// which later transform changes overwrite.
			if (currentClip.getType() == 2) {
				clipRect.setFrame( (PAN_Rectangle) currentClip);
				getState().setClipShape( (PAN_Shape) clipRect);
				} else {
					getState().setClipShape( currentClip);
					}
			setClipShape( getState().getClipShape());
			} else {
				Messages.debugMsg( "SelectClipRegion index=" + index + " IGNORED.  This record is implemented only for index 0!");
				}
		}

	/** Select a graphics object - SelectObjectRecord
	  *
	 **/
	@Override
	public final void visit( SelectObjectRecord sor)
		throws IOException, InterruptedException
		{
		selectObject( sor.getIndex());
		}

	/** Select a palette - SelectPaletteRecord
	  *
	 **/
	@Override
	public final void visit( SelectPaletteRecord spr)
		throws IOException, InterruptedException
		{
		selectObject( spr.getIndex());
		}

	 /** Store a new background color into the interpreter state - SetBackgroundColorRecord
	  *
	 **/
	@Override
	public final void visit( SetBackgroundColorRecord rec)
		throws IOException, InterruptedException
		{
		getState().setBgColor( rec.getColor());
		}

	 /** Store background drawing mode - SetBackgroundModeRecord
	 **/
	@Override
	public final void visit( SetBackgroundModeRecord rec)
		throws IOException, InterruptedException
		{
		getState().setBgMode( rec.getMode());
		}

	/** Define a new mapping mode - SetMapModeRecord
	  *
	  * Ignored.
	  *
	 **/
	@Override
	public final void visit( SetMapModeRecord rec)
		throws IOException, InterruptedException
		{
		// noop
		}

	/** Define a new polygon filling mode - SetPolyFillModeRecord
	  *
	 **/
	@Override
	public final void visit( SetPolyFillModeRecord rec)
		throws IOException, InterruptedException
		{
		getState().setPolyfillMode( rec.getMode());
		}

	/** Define a new raster operation - SetRopRecord
	  *
	 **/
	@Override
	public final void visit( SetRopRecord rec)
		throws IOException, InterruptedException
		{
		// A forced foreground color always uses rop 13.
		int ropid = rec.getRop();
		// While a foreground colour is forced, every SetRop is replaced by rop 13 (copy).
		if (getState().getFgColor() != null) {
			ropid = 13;
			}
		getState().setRop2Mode( ropid);
		}

	 /** Store text alignment mode - SetTextAlignRecord
	  *
	 **/
	@Override
	public final void visit( SetTextAlignRecord rec)
		throws IOException, InterruptedException
		{
		getState().setTextAlign( rec.getMode());
		}

	 /** Store a new text color - SetTextColorRecord
	  *
	 **/
	@Override
	public final void visit( SetTextColorRecord rec)
		throws IOException, InterruptedException
		{
		getState().setTextColor( rec.getColor());
		}

	/** Set viewport extents - SetViewportExtentsRecord (ignored)
	  *
	 **/
	@Override
	public final void visit( SetViewportExtentsRecord oer)
		throws IOException, InterruptedException
		{
		noopPointAlt( oer.getPoint());
		}

	/** Set viewport origin - SetViewportOriginRecord (ignored)
	  *
	 **/
	@Override
	public final void visit( SetViewportOriginRecord wor)
		throws IOException, InterruptedException
		{
		noopPoint( wor.getPoint());
		}

	/** Stores currently applicable window extents - SetWindowExtentsRecord
	  *
	 **/
	@Override
	public final void visit( SetWindowExtentsRecord sor)
		throws IOException, InterruptedException
		{
		applyWindowExtent( sor.getPoint());
		}

	/** Stores currently applicable window upper-left corner - SetWindowOriginRecord
	  *
	 **/
	@Override
	public final void visit( SetWindowOriginRecord sor)
		throws IOException, InterruptedException
		{
		applyWindowOrigin( sor.getPoint());
		}

	/** Render transformed bitmap - StretchDibRecord
	 **/
	@Override
	public final void visit( StretchDibRecord rec)
		throws IOException, InterruptedException
		{
		drawRasterOp( rec.getRop(), rec.getBounds( boundsRect), rec.getDib(), rec.getTransform());
		}

	/** Render horizontally aligned text - TextOutRecord
	  *
	 **/
	@Override
	public final void visit( TextOutRecord tor)
		throws IOException, InterruptedException
		{
		drawTextAt( tor.getChars( (String )null), tor.getCharCount( (String )null), tor.getPoint(), true);
		}

	/** Arbitrary data - ShortArrayRecord
	  *
	  *	No interpretation of contents.
	 **/
	@Override
	public final void visit( ShortArrayRecord rr) throws IOException, InterruptedException
		{}

	//================================================================
	private void applyTransform( Transform2D t)
		{
		applyTransformAndClip( t, true);
		}
	private void applyTransformAndClip( Transform2D t, boolean fromContext)
		{
		Transform2D scratch = getScratchTransform();
		scratch.setTransform( t);
		// The metafile transform is combined with the display transform captured at construction.
		// This means the graphics transform is always base plus state, never accumulated.
		scratch.applyTransform( baseTransform);
		getGraphics().setTransform( scratch);
		// Optionally take the clip from the graphics after the transform change
		if (fromContext) {
			getState().setClipShape( getGraphics().getClip());
			}
		PAN_Shape clip = getState().getClipShape();
		// A type-2 clip is copied into the reused scratchBounds rectangle. Any other clip is
		// converted to an area. Either way, currentClip holds its own copy for SelectClipRegion
		// index 0.
		if (clip.getType() == 2) {
			scratchBounds.setFrame( clip.getBounds());
			currentClip = scratchBounds;
			} else {
				currentClip = Graphics2DFactory.createArea( clip);
				}
		// The cached stroke is dropped because its width was scaled by the old transform.
		currentStroke = null;
		}

	private void setClipShape( PAN_Shape clip)
		{ getGraphics().setClip( clip); }

	//================================================================
	void restoreRange( PAN_CtlRange range)
		{
		// A picture size, when given, is the window extent that the range shows.
		getState().setWindowExtent( pictureSize != null
			? new PAN_CtlPoint( pictureSize.width, pictureSize.height) : range.max);
		applyTransform( getState().setViewRange( range));
		}

	//================================================================
	/** No-op for the viewport origin
	 **/
	private void noopPoint( PAN_CtlPoint pt)
		{ }

	/** No-op for the viewport extents
	 **/
	private void noopPointAlt( PAN_CtlPoint pt)
		{ }

	//================================================================
	private void drawLineTo( double sx, double sy)
		{
		applyTransform( getState().scaleViewExtent( sx, sy));
		}
	//================================================================
	private void applyWindowOrigin( PAN_CtlPoint offset)
		{
		applyTransform( getState().moveWindowOrigin( offset));
		}
	//================================================================
	private void applyWindowExtent( PAN_CtlPoint size)
		{
		applyTransform( getState().setWindowExtent( size));
		}
	//================================================================
	private void moveTo( double sx, double sy)
		{
		applyTransform( getState().scaleWindowExtent( sx, sy));
		}
	//================================================================
	private void applyOffsetWindow( PAN_CtlPoint pt)
		{
		applyTransform( getState().offsetWindow( pt));
		}
	//================================================================
	private void setCurrentPosition( PAN_CtlPoint pt)
		{
		getState().setPosition( pt);
		}
	//================================================================
	private PAN_CtlPoint getPosition()
		{
		return getState().getPosition();
		}
	//================================================================
	void setIsotropic( boolean yesno)
		{
		getState().setIsotropic( yesno);
		}
	//================================================================
	boolean isIsotropic()
		{
		return getState().isIsotropic();
		}
	//================================================================
	// Accessors for the interpreter state
	private Pen2 getPen()
		{ return getState().getPen(); }
	private Brush getBrush()
		{ return getState().getBrush(); }
	private Font2 getFont()
		{ return getState().getFont(); }

	private ColorAttribute getTextColorAttribute()
		{ return getState().getTextColor(); }
	private ColorAttribute getBgColorAttribute()
		{ return getState().getBgColor(); }

	private int getTextAlign()
		{ return getState().getTextAlign(); }

	//================================================================
	private void applyStrokeDefaults()
		{ applyPenStroke( false); }

	/** Select the pen for line drawing
	 **/
	private void applyPenStroke( boolean inSolid)
		{
		Pen2 pen = getPen();
		applyColorAttribute( pen);

		int ropMode = getState().getRop2Mode();

		// A copy-pen rop (13) with an invisible pen is switched to rop 11. The draw still happens,
		// but it leaves the destination unchanged.
		if ((ropMode == 13) && !pen.isVisible()) {
			ropMode = 11;
			}
		setRop( ropMode);
		// The cached stroke is reused only for normal strokes. Inside-frame (solid) strokes are
		// always rebuilt and never cached, so they do not replace the normal cached stroke.
		if ((inSolid ? null : currentStroke) != null) {
			return;
			}
		// Scale the pen width by the current transform
		PAN_CtlPoint p = getScratchPoint1();
		p.setPoint( pen.getWidth(), 0.0);
		// The pen width is passed through the current transform's scale, and the larger axis is
		// used. For example, width 2 with a scale of 3 in x and 1.5 in y gives a line width of 6.
		PAN_CtlPoint scaled = TransformUtil.transformPointScale( getCurrentTransform(), p, p);
		float lineWidth = (float) Math.max( scaled.x, scaled.y);
		int capStyle = 1;	// round
		int joinStyle = 1;	// round
		// This constant is used as the miter limit, despite its name.
		float miterLimit = DEFAULT_STROKE_WIDTH;
		if (inSolid) {
			capStyle = 0;	// butt
			joinStyle = 0;	// miter
			} else {
				int penStyle = pen.getStyle();
				// Pen style bits select the end cap (0x200 flat, 0x100 square) and the join
				// (0x1000 bevel, 0x2000 miter). Flat takes precedence over square, and bevel over
				// miter. If no bit is set, the cap and join stay round.
				if ((penStyle & 0x200) != 0) {
					capStyle = 0;	// flat end cap
					} else if ((penStyle & 0x100) != 0) {
						capStyle = 2;	// square end cap
						}
				if ((penStyle & 0x1000) != 0) {
					joinStyle = 2;	// bevel join
					} else if ((penStyle & 0x2000) != 0) {
						joinStyle = 0;	// miter join
						}
				}
		float[] dashes = null;
		float dashPhase = 0.0f;
		if (pen.isInsideFrame()) {
			// handled by shape computations
			}
		CBasicStroke stroke = Graphics2DFactory.createBasicStroke( lineWidth, capStyle, joinStyle, miterLimit, dashes, dashPhase);
		getGraphics().setStroke( stroke);
		if (!inSolid) {
			currentStroke = stroke;
			}
		}

	//================================================================
	private void applyFillPaint()
		{ applyBrush( getBrush());}

	//================================================================
	private void applyBrush( Brush brush)
		{
		applyBrushColor( brush);
		setRop( getState().getRop2Mode());
		}
	//================================================================
	private void applyBrushColor( Brush brush)
		{
		if (brush.isDib()) {
			// Mode 1 in this method means the pattern brush's colour is resolved from the text
			// colour and the background colour when bg mode is 1.
			boolean useBG = (getState().getBgMode() == 1);
			applyColorAttribute(
				brush.resolveColor(
					getState().getTextColor(),
					useBG,
					getState().getBgColor()
				)
			);
			}else {
				applyColorAttribute( (ColorAttribute) brush);
				}
		}

	//================================================================
	/** Store an attribute in the table
	 **/

	private void storeAttribute( Attribute a)
		{
		int slot = -1;
		// New objects take the lowest free slot left by DeleteObject, matching how WMF numbers its
		// object table. For example, with slots [pen, null, brush], the next object is stored at
		// index 1.
		for (int k = 0; k < objectTable.size(); ++k) {
			if (objectTable.get( k) == null) {
				slot = k;
				break;
				}
			}
		if (slot < 0) {
			slot = objectTable.size();
			objectTable.add( a);
			} else {
				objectTable.set( slot, a);
				}
		}

	/** Remove an object from the attribute table
	 **/
	private void deleteObject( int index)
		{
		try {
			// An out-of-range index or an already-empty slot is ignored. Any failure while
			// releasing is only logged, so a bad delete never stops rendering.
			if ((index >= 0) && (index < objectTable.size())) {
				Object attr = objectTable.get( index);
				if (attr != null) {
					getAttributes().release( (Attribute )attr);
					objectTable.set( index, null);
					}
				}
			} catch (Throwable t) {
				Messages.msg( "Error removing object at " + index, t);
				}
		}

	/** Push a table attribute into graphics state; palettes (kind 5) are not selected.
	 **/
	private void selectObject( int index)
		{
		if ((index < 0) || (index >= objectTable.size())) {
			Messages.debugMsg( "Unexpected object index in SelectObject: " + index);
			return;
			}
		Attribute attr = (Attribute )objectTable.get( index);
		// Null slots (deleted objects) and palettes (kind 5) are skipped without comment. An
		// out-of-range index is logged and ignored.
		if ((attr != null) && (attr.getKind() != 5)) {
			// The previous pen is captured before selection so the cached stroke can be dropped
			// when the new pen differs. Other kinds keep the cached stroke.
			Pen2 last = (attr.getKind() == 4) ? getState().getPen() : null;
			getState().setAttribute( attr);
			// Installing new pen: clear current stroke if not same as most recent pen
			if ((last != null) && !last.isSameAs( (Pen2 )attr)) {
				currentStroke = null;
				}
			return;
			}
		}
	private PAN_Arc computeArc( PAN_Rectangle box, PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_Arc arc)
		{
		arc.setArc( box, 0.0, 360.0, 0);
		arc.setAngles( p1, p2);
		return arc;
		}

	///	Core of pie shape and arc.
	private void drawArc( PAN_Rectangle rect, PAN_CtlPoint p1, PAN_CtlPoint p2, int how)
		{
		boundsRect.setRectangle( rect);
		scratchPoint3.setPoint( p1.x, p1.y);
		scratchPoint4.setPoint( p2.x, p2.y);
		computeArc( boundsRect, scratchPoint3, scratchPoint4, scratchArc);
		scratchArc.setArcType( how);
		// Type 0 draws an open arc that is stroked only. Pies (type 2) are filled first.
		drawShape( scratchArc, how != 0);
		}

	private void drawShape( PAN_RectangularShape shape, boolean fill)
		{
		if (fill) {
			if (getBrush().isVisible()) {
				applyFillPaint();
				getGraphics().fill( shape);
				}
			}
		if (getPen().isVisible()) {
			Pen2 pen = getPen();
			// Inside-frame pens are stroked with butt caps and miter joins, and the shape is
			// shrunk by half the pen width so the whole stroke lies inside the original bounds.
			// For example, a 10x10 box with a 2-unit pen is drawn as 1,1 to 9,9.
			applyPenStroke( pen.isInsideFrame());
			if (pen.isInsideFrame()) { // Inset to frame
				insetShape( shape, pen.getWidth() * 0.5);
				}
			getGraphics().draw( shape);
			}
		}
	/** Renders round rectangle.
	 **/
	private void drawRoundRect( PAN_RoundRectangle r2d)
		{
		if (getBrush().isVisible()) {
			applyFillPaint();
			getGraphics().fill( r2d);
			}
		if (getPen().isVisible()) {
			Pen2 pen = getPen();
			applyPenStroke( pen.isInsideFrame());
			if (pen.isInsideFrame()) { // Inset to frame
				double addend = pen.getWidth() * 0.5d;
				insetShape( r2d, addend);
				// The corner arcs shrink by the same inset as the frame so they still fit the
				// smaller rectangle.
				r2d.setArc( r2d.getArcWidth() - addend, r2d.getArcHeight() - addend);
				}
			getGraphics().draw( r2d);
			}
		}
	/** Inset rectangular frame to allow for full line width.
	 **/
	private void insetShape( PAN_RectangularShape r2d, double addend)
		{
		double width = r2d.getWidth();
		double height = r2d.getHeight();
		// A pen wider than the shape gives a negative width or height. The frame is set as it is
		// computed, without clamping.
		r2d.setFrame(
			r2d.getMinX() + addend,
			r2d.getMinY() + addend,
			width - 2 * addend,
			height - 2 * addend
			);
		}
	//================================================================
	/** Draw an image scaled into a box, optionally with an extra transform.
	 **/
	private void drawScaledImage( Image image, PAN_Rectangle box, Transform2D otran)
		{
		Transform2D saved = getCurrentTransform();
		Transform2D scratch = getScratchTransform();

		// Incorporate the image transform if provided
		if ((otran != null) && !otran.isIdentity()) {
			// The image transform is applied first and the current transform after it. The box
			// corner is then mapped to device space, and the scale is applied about that corner.
			// For example, a 100x50 box with a 200x100 image scales by 0.5 in both x and y.
			scratch.setTransform( otran);
			scratch.applyTransform( saved);
			} else {
				scratch.setTransform( saved);
				}
		PAN_CtlPoint p1 = getScratchPoint2();
		p1.setPoint( box.getX(), box.getY());
		scratch.transform( p1, p1);
		scratch.translate( -p1.x, -p1.y);
		scratch.scale(
			box.getWidth() / (double) image.getWidth( null),
			box.getHeight() / (double) image.getHeight( null)
		);
		scratch.translate( p1.x, p1.y);
		getGraphics().setTransform( scratch);
		try {
			getGraphics().drawImage( image, box.getX(), box.getY(), null);
			} catch (RasterFormatException rfe) {
				Messages.debugMsg( "Warning:  wmfDrawImage caught " + rfe);
				} catch (InternalError ie) {
					Messages.debugMsg( "Warning:  wmfDrawImage caught " + ie);
					}
		// The earlier transform is restored after drawing, even when the draw failed with one of
		// the caught errors.
		getGraphics().setTransform( saved);
		}

	private void drawPolyPolygon2( int[] nPts, PAN_CtlPolygon polygon)
		{
		int rule = 0;
		// Polyfill mode 2 selects winding rule 1, and every other mode selects rule 0. drawPolygon
		// uses the same mapping.
		if (getState().getPolyfillMode() == 2) {
			rule = 1;
			}
		if (getBrush().isVisible()) {
			applyFillPaint();
			getGraphics().fillPolyPolygon( nPts.length, nPts, polygon.points, rule);
			}

		if (getPen().isVisible()) {
			applyStrokeDefaults();
			getGraphics().drawPolyPolygon( nPts.length, nPts, polygon.points, rule);
			}
		}

	private void drawPolygon( PAN_CtlPolygon poly)
		{
		// The winding rule is set on the record's own polygon before both the fill and the stroke
		// use it.
		poly.setWindingRule( (getState().getPolyfillMode() == 2 ? 1 : 0));
		if (getBrush().isVisible()) {
			applyFillPaint();
			getGraphics().fill( poly);
			}
		if (getPen().isVisible()) {
			applyStrokeDefaults();
			getGraphics().draw( poly);
			}
		}
	//================================================================
	private void drawRasterOp( int rasterOp, PAN_Rectangle bounds, DibImage dib, Transform2D bltT)
		{
		// Rops that MarkupSpec does not know are rejected before any graphics state is touched.
		// Because of this, nothing needs restoring on that path.
		if (com.melsanor.meta.emf.records.RenderState.ropName( rasterOp) == null) {
			Messages.debugMsg( "Warning: unrecognized raster op " + Integer.toHexString( rasterOp) + " ignored.");
			return;
			}

		CGraphics2D g2 = getGraphics();
		// The composite and colour are saved here and restored at the end of the method. Without
		// this, the rop composite would leak into the drawing that follows.
		CComposite saveComposite = g2.getComposite();
		Color saveColor = g2.getColor();
		if (fillRopState( rasterOp, ropState)) {
			g2.setComposite( ropState.getComposite());
			// Pattern rops fall through and draw nothing. The saved composite and colour are still
			// restored below.
			if (!ropState.isPatternOp()) {
				if (ropState.isColorOp()) {
					Color color = ropState.getColor4();
					if (color != null) {
						g2.setColor( color);
						getGraphics().fill( bounds);
						} else if (getBrush().isVisible()) {
							applyBrushColor( getBrush());
							getGraphics().fill( bounds);
							}
					} else if (dib != null) {
						// A blit record without a bitmap has nothing to copy.
						drawScaledImage( dib.getImage(), bounds, bltT);
						}
				}
			} else {
				Messages.debugMsg( "Warning:  emfCompositeDib: non-one-shot rop not yet implemented:  " + com.melsanor.meta.emf.records.RenderState.ropName( rasterOp) + ".  Ignored.");
				}

		g2.setColor( saveColor);
		g2.setComposite( saveComposite);
		}

	private PAN_Rectangle computeTextBounds( char[] buffer, int nChars, CFont font, int align, PAN_CtlPoint p, PAN_Rectangle rect)
		{
		CTextMetrics metrics = font.getTextMetrics( buffer, 0, nChars);
		double w = metrics.getWidth();
		double h = metrics.getHeight();
		int halign = SetTextAlignRecord.horizontalAlign( align);
		double x1 = p.getX();
		// Horizontal alignment 2 ends the text at p and 1 centres it on p. For example, with width
		// 40 the box starts at x-40 or x-20. Vertical alignment 0 puts p at the bottom and 3 puts
		// it at the baseline.
		if (halign == 2) {
			x1 -= w;
			} else if (halign == 1) {
				x1 -= w / 2.0;
				}

		int vAlign = SetTextAlignRecord.verticalAlign( align);
		double y1 = p.getY();
		if (vAlign == 0) {
			y1 -= h;
			} else if (vAlign == 3) {
				y1 -= metrics.getAscent();
				}
		rect.setRectangle( x1, y1, w, h);
		return rect;
		}

	/// Used by TextOutRecord
	private void drawTextAt( char[] buffer, int nChars, PAN_CtlPoint p, boolean mirror)
		{
		// Only background mode 2 paints the text box with the background colour before drawing the
		// text. The box is computed from the font metrics and the text alignment.
		boolean useBG = (getState().getBgMode() == 2);
		if (!useBG) {
			drawTextRun( buffer, nChars, p, null, null, useBG, mirror);
			} else {
				// Opaque mode: compute the text bounds for the background fill
				boundsRect = computeTextBounds( buffer, nChars, getFont().getCFont(), getTextAlign(), p, boundsRect);
				drawTextRun( buffer, nChars, p, boundsRect, null, useBG, mirror);
				}
		}

	/// Shared text drawing
	private void drawTextRun( char[] buffer, int nChars, PAN_CtlPoint origin, PAN_Rectangle clip, short[] spacing, boolean useBG, boolean mirror)
		{
		Color saveColor = getGraphics().getColor();

		if (useBG) {
			applyColorAttribute( getBgColorAttribute());
			getGraphics().fill( clip);
			}
		CFont font = getFont().getCFont();
		applyColorAttribute( getTextColorAttribute());
		getGraphics().setFont( font);
		int textAlign = getTextAlign();
		int escapement = getFont().getEscapement();
		Transform2D savedTransform = null;
		// Escapement is in tenths of a degree. For example, 900 rotates by 90 degrees about the
		// text origin. The angle is negated to match the direction of the device y axis.
		if (escapement != 0) {
			double angle = (double) escapement / 10.0;
			savedTransform = getCurrentTransform();
			Transform2D t = getScratchTransform();
			t.identity();
			t.translate( -origin.x, -origin.y); // back off
			t.rotate( -Math.toRadians( angle));
			t.translate( origin.x, origin.y);
			getGraphics().transform( t);
			}
		if (mirror) {
			// Flip the text where the mapping flips an axis
			double sy = (getState().getScaleY() < 0) ? -1.0 : 1.0;
			double sx = (getState().getScaleX() < 0) ? -1.0 : 1.0;
			if ((sx < 0) || (sy < 0)) {
				// The original transform is captured only once, so that when rotation and
				// mirroring are both applied, a single restore undoes them both.
				if (savedTransform == null) {
					savedTransform = getCurrentTransform();
					}
				Transform2D flipper = getScratchTransform();
				flipper.identity();
				flipper.translate( -origin.x, -origin.y);
				flipper.scale( sx, sy);
				flipper.translate( origin.x, origin.y);
				getGraphics().transform( flipper);
				}
			}
		// The spacing values are the advance of each character, as drawChars takes them
		int[] advances = null;
		if (spacing != null) {
			advances = new int[spacing.length];
			for (int i = 0; i < spacing.length; i++) {
				advances[i] = spacing[i];
				}
			}
		getGraphics().drawChars(
			buffer, 0, nChars,
			origin.x, origin.y,
			SetTextAlignRecord.horizontalAlign( textAlign),
			SetTextAlignRecord.verticalAlign( textAlign),
			advances
		);

		if (savedTransform != null) {
			// Undo rotation and mirroring
			getGraphics().setTransform( savedTransform);
			}
		// Restore the previous color
		setTextColor( saveColor);
		}
	//================================================================
	/** Set colors of text to be higher visibility on background
	 **/
	void setInvertColors( boolean invert)
		{ invertColors = invert; }
	private boolean isInvertColors()
		{ return invertColors; }
	//================================================================
	/** Set a color on the graphics, inverting it if it matches the background
	 *  while colors are inverted.
	 */
	private void setTextColor( Color color)
		{
		Color drawColor = color;
		if (isInvertColors()) {
			// check for overall background color and possibly reverse it
			Color bg = getGraphics().getBackground();
			if (color.equals( bg)) {
				int r = Math.abs( color.getRed() - 0xFF);
				int g = Math.abs( color.getGreen() - 0xFF);
				int b = Math.abs( color.getBlue() - 0xFF);
				drawColor = new Color( r, g, b);
				}
			}
		getGraphics().setColor( drawColor);
		}
	/** Set the current color from a color attribute, resolving palette
	  * references, inversion and a forced foreground color.
	  *
	 **/
	private void applyColorAttribute( ColorAttribute atrib)
		{
		Color baseColor = null;
		// Palette
		if (getState().hasPaletteEntries() && atrib.isPaletteRef()) {
			Palette pal = getState().getPalette();
			// The highest valid index is the entry count minus 1. Indices out of range are clamped
			// into the range 0 to count-1 instead of failing. For example, with 16 entries, index
			// 20 uses entry 15 and index -3 uses entry 0.
			int paletteSize = (pal.getEntryCount() - 1);// the entries start at ZER0 not ONE
			int index = atrib.getPaletteIndex();
			// Fall back on the last entry rather than failing
			if (index > paletteSize) {
				index = paletteSize;
				}
			if (index < 0) {
				index = 0;
				}
			baseColor = pal.getEntry( index);
			} else {
				baseColor = atrib.getColor();
				}
		Color drawColor = baseColor;
		// While inversion is on, a colour equal to the graphics background is drawn as its RGB
		// complement so it stays visible. For example, white (255,255,255) on a white background
		// becomes black (0,0,0).
		if (isInvertColors()) {
			// check for overall background color and reverse it
			Color bg = getGraphics().getBackground();
			if (baseColor.equals( bg)) {
				int r = Math.abs( baseColor.getRed() - 0xFF);
				int g = Math.abs( baseColor.getGreen() - 0xFF);
				int b = Math.abs( baseColor.getBlue() - 0xFF);
				drawColor = new Color( r, g, b);
				}
			}
		// When a foreground colour is forced, every non-white colour becomes that colour. White
		// becomes fully transparent (alpha 0), unless force-to-black is set, in which case white
		// is kept.
		if (greyScale) {
			int lum = (int) Math.round( 0.299 * drawColor.getRed() + 0.587 * drawColor.getGreen()
				+ 0.114 * drawColor.getBlue());
			drawColor = new Color( lum, lum, lum, drawColor.getAlpha());
			}
		Color forceColor = getState().getFgColor();
		if (forceColor != null) {
			// Inversion is applied before the forced colour, so an inverted colour can itself be
			// replaced by the forced colour.
			if (drawColor.equals( Color.white)) {
				if (!getState().isForceToBlack()) {
					drawColor = new Color( 0x00FFFFFF,true);
					}
				} else {
					drawColor = forceColor;
					}
			}
		getGraphics().setColor( drawColor);
		}
	//================================================================
	/// Pen opts: To set up a pen color and not change anything else
	void setPenColor( Color color)
		{ getState().setFgColor( color); }
	/// Pen opts: When pen color set, set this true to force to black else white becomes transparent
	void setForceToBlack( boolean isForce)
		{ getState().setForceToBlack( isForce); }
	/// Shapes drawn anti-aliased or not
	void setAntiAliasing( boolean antiAliasing)
		{ getGraphics().setAntiAliasing( antiAliasing); }
	/// Size of the picture in logical units, or null for the extent of the range played into
	void setPictureSize( Dimension size)
		{ pictureSize = size; }
	/// Colours drawn as shades of grey
	void setGreyScale( boolean grey)
		{ greyScale = grey; }
	/// Background of the graphics
	void setBackgroundColor( Color color)
		{ getGraphics().setBackground( color); }
	//================================================================
	private void setPaint2( CPaint p)
		{ getGraphics().setPaint( p); }
	//================================================================
	void setPaintMode2()
		{ getGraphics().setPaintMode(); }
	//================================================================
	/** Set a Java 2D drawing style for a WMF rop2 mode (a RopCode)
	 **/
	private void setRop( int ropCode)
		{
		// The composite is rebuilt only when the rop changes. The rop colour is still re-applied
		// on every call, because a colour set in between (by a pen or brush) would otherwise
		// override black or white.
		if (ropCode != currentRop) {
			// Values outside 1 to 16 are ignored and leave the current composite, colour and
			// currentRop unchanged.
			if ((ropCode < 1) || (ropCode > 16)) {
				return;
				}
			CGraphics2D g2 = getGraphics();
			g2.setComposite( getComposite( ropCode));
			ropColor = getRopColor( ropCode);
			if (ropColor != null) {
				g2.setColor( ropColor);
				}
			currentRop = ropCode;
			}
		else if (ropColor != null) {
			getGraphics().setColor( ropColor);
			}
		}
	private void ensureCompositeCache()
		{
		if (compositeCache == null) {
			compositeCache = new IntHashtable();
			// Rules 3 and 4 are passed to the alpha composite factory with alpha 1.0. Rop 11 maps
			// to its own composite, while rops 1, 13 and 16 share one. For rops 1 and 16 the black
			// or white comes from getRopColor, not from the composite.
			CAlphaComposite a3 = Graphics2DFactory.createAlphaComposite( 3, (float) 1.0);
			CAlphaComposite a4 = Graphics2DFactory.createAlphaComposite( 4, (float) 1.0);
			compositeCache.put( 1, a3);
			compositeCache.put( 11, a4);
			compositeCache.put( 13, a3);
			compositeCache.put( 16, a3);
			}
		}
	private CComposite getComposite( int ropCode)
		{
		ensureCompositeCache();
		CComposite comp = (CComposite )compositeCache.get( ropCode);
		// Rops not pre-seeded get a per-pixel RasterOpComposite. It is created lazily and cached
		// under its rop code.
		if (comp == null) {
			comp = Graphics2DFactory.createComposite( new RasterOpComposite( ropCode));
			compositeCache.put( ropCode, comp);
			}
		return comp;
		}
	private Color getRopColor( int ropCode)
		{
		Color ropColor = null;
		switch (ropCode) {
			case 1 : ropColor = Color.black; break;
			// Rop 4 explicitly has no colour, the same as the default case, so the paint colour is
			// left as set.
			case 4 : ropColor = null; break;
			case 16 : ropColor = Color.white; break;
			/// default: no color
			}
		return ropColor;
		}
	//================================================================
	/** Fill in the composite, color and kind for a raster operation;
	  * false if the operation is not supported.
	  *
	 **/
	private boolean fillRopState( int rop, RasterOpState state)
		{
		// The composite code stays -1 for any rop not listed, and the method then returns false.
		// The flags choose the drawing path in drawRasterOp: COLOR fills the bounds, SOLID draws
		// the bitmap, and PATTERN draws nothing.
		int compositeCode = -1;
		Color color = null;
		int itsFlags = -1;
		switch (rop) {
			case 0 :
				// Only the two extreme cases carry a fixed colour (black here, white for 255). For
				// the other COLOR cases getColor4 is null, so the fill colour comes from the
				// current brush.
				compositeCode = 1; color = Color.BLACK; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 5 :
				compositeCode = 2; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 10 :
				compositeCode = 3; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 15 :
				compositeCode = 4; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 17 :
				compositeCode = 2; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 34 :
				compositeCode = 3; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 51 :
				compositeCode = 4; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 68 :
				compositeCode = 5; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 80 :
				compositeCode = 5; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 85 :
				compositeCode = 6; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 90 :
				compositeCode = 7; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 95 :
				compositeCode = 8; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 102 :
				compositeCode = 7; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 119 :
				compositeCode = 8; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 136 :
				compositeCode = 9; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 153 :
				compositeCode = 10; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 160 :
				compositeCode = 9; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 165 :
				compositeCode = 10; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 170 :
				compositeCode = 11; itsFlags = RasterOpState.FLAG_PATTERN;
				break;
			case 175 :
				compositeCode = 12; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 187 :
				compositeCode = 12; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 192 :
				compositeCode = 9; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 204 :
				compositeCode = 13; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 221 :
				compositeCode = 14; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 238 :
				compositeCode = 15; itsFlags = RasterOpState.FLAG_SOLID;
				break;
			case 240 :
				compositeCode = 13; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 245 :
				compositeCode = 14; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 250 :
				compositeCode = 15; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			case 255 :
				compositeCode = 16; color = Color.WHITE; itsFlags = RasterOpState.FLAG_COLOR;
				break;
			default :
				break;
			} // end rop switch()
		if (compositeCode >= 0) {
			// The composite is looked up through the same cache as setRop, so each composite code
			// is built once per visitor.
			state.set( rop, getComposite( compositeCode), color, itsFlags);
			return true;
			} else {
				return false;
				}
		}
	private void debugIgnored( String op)
		{ Messages.debugMsg("Warning:  " + op + " encountered and ignored during rendering."); }

	//================================================================
	// RasterOpState
	//================================================================
	private static class RasterOpState
		{
		public static final int FLAG_COLOR = 0;
		public static final int FLAG_SOLID = 1;
		public static final int FLAG_PATTERN = 2;

		private int rop;
		private CComposite composite = null;
		private Color color = null;
		private int flags;

		public RasterOpState()
			{}

		/** Store attributes of raster operation
		 **/
		public void set( int rop, CComposite comp, Color color, int flags)
			{
			this.rop = rop;
			this.composite = comp;
			this.color = color;
			this.flags = flags;
			}

		/** Return the rop code from a rop having these attributes.
		 **/
		public int getRop()
			{ return rop; }

		/** Return the composite that will perform this rop.
		 **/
		public CComposite getComposite()
			{ return composite; }

		/** Return the color specified for filling a rectangular region;
		  *null if the value must be obtained from a brush.
		 **/
		public Color getColor4()
			{ return color; }

		/** Return the state flags for this operation
		 **/
		public int getFlags()
			{ return flags;}

		/** Return true if the ROP is a fill of rectangular region with color.
		 **/
		public boolean isColorOp()
			{ return (flags == FLAG_COLOR);}

		/** Return true if the ROP is a pattern operation.
		 **/
		public boolean isPatternOp()
			{ return (flags == FLAG_PATTERN);}

		}// end class RasterOpState
	//================================================================
	// RasterOpComposite
	//================================================================

	/** Composite context that combines src and destination pixels
	  *
	 **/
	private static class RasterOpComposite implements CCompositeContext
		{
		//================================================================
		///	Constants
		//================================================================
		private static final int BAND_COUNT = 4;

		//================================================================
		///	Instance variables
		//================================================================
		private final int[] srcPixel = new int[BAND_COUNT];
		private final int[] dstPixel = new int[BAND_COUNT];
		private final int[] resultPixel = new int[BAND_COUNT];

		private int rop;

		//================================================================
		///	Constructors
		//================================================================
		RasterOpComposite( int rop)
			{
			this.rop = rop;
			}

		//================================================================
		@Override
		public void compose( Raster src, Raster dstIn, WritableRaster dstOut)
			{
			int width = dstOut.getWidth();
			int height = dstOut.getHeight();
			int numBands = src.getNumBands();

			// Only four-band rasters are handled, because band 3 is read as alpha. Any other band
			// count leaves dstOut untouched.
			if (numBands != BAND_COUNT) {
				Messages.debugMsg( "WMFRenderVisitor compose(): image has " + numBands + " bands, not " + BAND_COUNT + " -- composite FAILED!");
				return;
				}

			// The per-instance pixel buffers are reused for every pixel to avoid allocating in the
			// inner loop. Because of this, one instance must not compose on two threads at once.
			final int[] srcPixel = this.srcPixel;
			final int[] dstPixel = this.dstPixel;
			final int[] resultPixel = this.resultPixel;

			int srcColor, dstColor;
			int ropColor;
			// The loops index both rasters from 0 to the size of dstOut. This assumes src and
			// dstIn are at least as large as dstOut.
			for (int x = 0; x < width; ++x) {
				for (int y = 0; y < height; ++y) {
					src.getPixel( x, y, srcPixel);
					dstIn.getPixel( x, y, dstPixel);
					// Pixels whose source alpha is 0 keep the destination colour, so transparent
					// source areas leave the destination unchanged. Every other pixel goes through
					// the rop. The result is always written fully opaque.
					if (srcPixel[3] == 0) {
						ropColor = packRgb( dstPixel);
						} else {
							srcColor = packRgb( srcPixel);
							dstColor = packRgb( dstPixel);
							ropColor = applyRop( srcColor, dstColor);
							}
						// The packed 0xRRGGBB result is split back into bands in the same order
						// packRgb used to pack them.
						resultPixel[0] = ((ropColor >> 16) & 0xFF);
						resultPixel[1] = ((ropColor >> 8) & 0xFF);
						resultPixel[2] = (ropColor & 0xFF);
						resultPixel[3] = (0x00FF); // opaque
						dstOut.setPixel( x, y, resultPixel);
					}
				}
			}

		@Override
		public void dispose()
			{ }

		//================================================================
		private int packRgb( int[] tuple)
			{ return ((tuple[0] << 16) | (tuple[1] << 8) | (tuple[2])); }

		//================================================================
		private int applyRop( int src, int dst)
			{
			int result;
			// Codes 1 to 16 follow the rop2 numbering that setRop and getComposite pass in. Any
			// other code copies the source.
			switch (rop) {
				case 1 :
					result = 0x000000; break;
				case 2 :
					result = ~(src | dst); break;
				case 3 :
					result = ~src & dst; break;
				case 4 :
					result = ~src; break;
				case 5 :
					result = src & ~dst; break;
				case 6 :
					result = ~dst; break;
				case 7 :
					result = src ^ dst; break;
				case 8 :
					result = ~(src & dst); break;
				case 9 :
					result = src & dst; break;
				case 10 :
					result = ~( src ^ dst ); break;
				case 11 :
					result = dst; break;
				case 12 :
					result = ~src | dst; break;
				case 13 :
					result = src; break;
				case 14 :
					result = src | ~dst; break;
				case 15 :
					result = src | dst; break;
				case 16 :
					result = 0x00FFFFFF; break;
				default :
					result = src;
				} // end rop switch()
			// Only the low 24 bits are kept, because the bitwise NOT cases set the upper byte. For
			// example, ~0x000000 gives 0xFFFFFFFF, which is masked to 0xFFFFFF. compose() then
			// writes alpha itself.
			result = (result & 0x00FFFFFF);
			return result;
			}
		} // end class RasterOpComposite
	//================================================================
	}// end class WmfRenderVisitor
