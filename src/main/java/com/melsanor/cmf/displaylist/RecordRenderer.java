/*
 * Replays decoded display-list records onto a CGraphics2D as a RecordVisitor: the visit methods
 * turn lines, polygons, arcs, ellipses, markers, text, bitmaps, embedded metafiles, paths,
 * overlays and clip groups into drawing calls, and several other record kinds are accepted and
 * ignored. Style inputs arrive through setters (pen layout, thickness, dash values, paint,
 * header), and applyStyle and updateStroke turn them into a cached colour and stroke that are
 * rebuilt only when the pen's values change, so the pen must be set before any visit that reads
 * it. DisplayOptions decides colour mapping, line weights and transparency handling, while
 * DisplayCache supplies glyphs, symbols, cached bitmaps and nested entry lists. Scratch
 * transforms, points, polygons and paths are pooled in fields and reused by every visit, so visits
 * on one instance share those objects and cannot overlap.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.OverlayProvider;
import com.melsanor.cmf.model.BandList;
import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.Glyph;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.ThickPoly;
import com.melsanor.cmf.model.StyleSettings;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.model.ValueSettings;
import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.BeginEntityRecord;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.ImageDataRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MatrixRecord;
import com.melsanor.cmf.records.ObjectStyleRecord;
import com.melsanor.cmf.records.OverlayObjectRecord;
import com.melsanor.cmf.records.PathRecord;
import com.melsanor.cmf.records.PointsRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectRecord;
import com.melsanor.cmf.records.SetHandleRecord;
import com.melsanor.cmf.records.ShortIndexRecord;
import com.melsanor.cmf.records.ShortOpRecord;
import com.melsanor.cmf.records.SymbolsRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.HighResPrinter;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class RecordRenderer implements RecordVisitor {

	/**
	 * Pen kind or colour index that stands for the layer's colour: applyStyle and createStroke
	 * replace it with resolveLayerColor(), and resolveSpecialColor replaces it with its layerIndex
	 * argument.
	 */
	private static final int BY_LAYER_INDEX = -5;

	/**
	 * Colour index that, in resolveSpecialColor with a clip header, turns the global alpha off
	 * before DisplayCache.applyAlpha remaps the index.
	 */
	private static final int BY_BLOCK_INDEX = -6;

	private static final int ARC_SEGMENT_COUNT = 3;

	// 5 degrees
	private static final double ARC_STEP_RADIANS = 0.08726646259971647;

	private static final int DEFAULT_JOIN_STYLE = 3;
	
	/**
	 * Device-space height limit used by visit(TextRecord): glyphs whose height vector is shorter
	 * than this also get a line-coloured outline when no pen colour is set.
	 */
	private static final double MAX_TEXT_NORM = 48.0;

	/**
	 * Created on first use by cachedRgbColor and passed to Util.getRGBColor on every colour
	 * conversion.
	 */
	private IntHashtable colorCache = null;

	private CGraphics2D graphics;

	private DisplayOptions renderContext;

	/**
	 * Source of glyphs, symbol outlines, cached bitmaps and nested entry lists; a clip group gets
	 * a child DisplayCache built around this one.
	 */
	private DisplayCache stateStack;

	/**
	 * Current pen; applyStyle, updateStroke, createStroke, resolveLayerColor and several visits
	 * dereference it without a null check, so it must be set before those run.
	 */
	private LayoutRecord pen = null;

	/**
	 * Header consulted by resolveSpecialColor when clipping, to remap colour indices through
	 * DisplayCache.applyAlpha.
	 */
	private RecordHeader patternState = null;

	/**
	 * Dash pattern (values and count) used by createDashedStroke; it only takes effect when line
	 * styles are enabled and fillState is also set.
	 */
	private StyleSettings brushState = null;

	/**
	 * Supplies the dash length multiplier for createDashedStroke; a multiplier of zero is treated
	 * as 1.
	 */
	private ValueSettings fillState = null;

	/**
	 * Thickness settings: width, caps and enabled flag feed updateStroke, and several visits test
	 * them to choose how outlines are drawn.
	 */
	private Thickness lineState = null;

	/**
	 * Paint for fills; read by applyStyle, isCompositingNeeded and, through paintSource, by the
	 * blend composite at compositing time.
	 */
	private FillSetting paintState = null;

	/**
	 * Reused fills for plated (A) and non-plated (B) drill holes, created when first needed in
	 * applyStyle and substituted for paintState.
	 */
	private FillSetting fillOverrideA = null;

	private FillSetting fillOverrideB = null;

	/**
	 * Set by markStateDirty so that the next updateStroke rebuilds the stroke even with an
	 * unchanged pen; cleared after each rebuild.
	 */
	private boolean stateDirty = false;

	/**
	 * Set by applyStyle when the scale looked up for the old and new colour index differ, forcing
	 * a stroke rebuild because createStroke's width depends on that lookup.
	 */
	private boolean colorChanged = false;

	/**
	 * Colour resolved from the pen kind by applyStyle; the visits stroke lines, outlines, markers
	 * and glyph outlines with it, and null means no outline is drawn.
	 */
	private Color fillColor = null;

	/**
	 * Colour resolved by resolveLineColor; null when nothing resolved or when filling is off
	 * without forceApply.
	 */
	private Color lineColor = null;

	/**
	 * Index and alpha the cached fillColor was resolved from; the reset values -1 and -1 only
	 * match a pen of kind -1 with opaque flags, whose colour is null anyway, so any other pen
	 * forces a new resolution.
	 */
	private int fillIndex = -1;

	private int lineIndex = -1;

	private byte fillAlpha = -1;

	private byte lineAlpha = -1;

	/**
	 * Pen start and first values the current stroke was built for; -2 after reset, so the next
	 * updateStroke rebuilds unless the pen carries -2 as well. strokeWidth also returns to -2
	 * after a fake-fill stroke built without line weights, forcing the following ordinary stroke
	 * to be rebuilt.
	 */
	private int strokeType = -2;

	private double strokeWidth = -2;

	private int cachedKey = -2;

	/**
	 * Cleared when an overlay record finds nothing painted; reset() does not touch it, so once
	 * false it stays false for this renderer and isVisible reports that.
	 */
	private boolean overlayVisible = true;

	/**
	 * Caps requested at the last stroke rebuild, before the thickness defaults are filled in;
	 * compared on every updateStroke call.
	 */
	private int lastCapStart = -1;

	private int lastCapEnd = -1;

	/**
	 * Grow-only pools returned whole by getTransforms and getMatrices; every call hands back the
	 * same objects, so values left by an earlier visit stay until overwritten.
	 */
	private Transform2D transformPool[] = null;

	private HMatrix matrixPool[] = null;

	/**
	 * Single scratch shapes: getArc, getPolygon, getRectangles, getScratchPoint and
	 * getScratchArray return these same instances on every call.
	 */
	private PAN_Arc arcScratch = null;

	private PAN_CtlPolygon polygonScratch = null;

	private PAN_Rectangle rectScratch[] = null;

	private PAN_CtlPoint pointScratch = null;

	private double[] pathCoords = null;

	/**
	 * Entity being shown; its colour overrides colours in resolveColorFull, and its mode 2 widens
	 * strokes in createStroke.
	 */
	private Vec2DShowEntity entity = null;

	private Color entityColor = null;

	/**
	 * Shared path every glyph is converted into; the size hint only matters when it is first
	 * created.
	 */
	private CGeneralPath glyphPath = null;

	/**
	 * Zero-width and one-unit strokes, created once and returned wherever a hairline or unit pen
	 * is wanted; createStroke returns them without modifying them.
	 */
	private CStroke hairlineStroke = null;

	private CStroke unitStroke = null;

	/**
	 * Holds the fill state and the fill renderer that getFillPaint returns; it receives this
	 * renderer at construction.
	 */
	private FillRenderManager stateHolder = new FillRenderManager(this);

	/**
	 * Composite put back on the graphics when a clip group ends without needing compositing;
	 * setSavedComposite stores a value only while none is held.
	 */
	private CComposite savedComposite = null;

	/**
	 * Composite wrapped around compositeContext; both are created together by
	 * ensureCompositeContext(true) or handed in by a parent through setComposites.
	 */
	private CComposite activeComposite = null;

	private BlendCompositeContext compositeContext = null;

	/**
	 * Lets the blend context read this renderer's paint state at the moment it composites; a clip
	 * group temporarily points the shared context at its child renderer's source.
	 */
	private BlendCompositeContext.StyleSource paintSource = new BlendCompositeContext.StyleSource() {
		@Override
		public FillSetting getStyle() {
			return getPaintState();
		}

	};

	/**
	 * Separate LayoutRecord that forGraphics copies the pen into, so the sub-renderer never holds
	 * this renderer's own pen object.
	 */
	private LayoutRecord layoutScratch;

	/**
	 * Renderer reused by forGraphics for other graphics targets; created on the first request.
	 */
	private RecordRenderer subRenderer;

	private PAN_Rectangle viewRect;

	/**
	 * Created on the first buildMask call over the view rectangle held at that moment, then reused
	 * for every later call.
	 */
	private Mask mask;

	/**
	 * Entry id of the clip group this renderer draws; -1 when it draws none.
	 */
	private int layerIndex = -1;

	/**
	 * Key under which visit(CompressedDibRecord) stores and finds its decoded bitmap in the
	 * DisplayCache.
	 */
	private long observerTime;

	/**
	 * Unit pentagon vertices starting at the top (90°) and going counter-clockwise through 162°,
	 * 234°, 306° and 18°, used as the outer points of star markers.
	 */
	private static final double[][] PENTAGON_POINTS = {
			{ 0.0, 1.0 },
			{ -0.951056516295154, 0.3090169943749480 },
			{ -0.587785252292473, -0.809016994374947 },
			{ 0.587785252292473, -0.809016994374948 },
			{ 0.951056516295154, 0.3090169943749470 } };

	/**
	 * Only stores the target, options and cache; every style input starts null, so setLayout must
	 * run before any visit that reads the pen.
	 */
	RecordRenderer(CGraphics2D graphics, DisplayOptions renderContext, DisplayCache stateStack) {
		this.graphics = graphics;
		this.renderContext = renderContext;
		this.stateStack = stateStack;
	}

	/**
	 * Clears cached colours, alphas, stroke keys, style inputs, composites, mask and layer index
	 * so the next applyStyle and updateStroke recompute everything; the graphics, options, cache,
	 * entity, scratch pools, view rectangle and overlay flag are kept.
	 */
	void reset() {
		fillIndex = -1;
		fillColor = null;
		lineIndex = -1;
		lineColor = null;
		fillAlpha = -1;
		lineAlpha = -1;
		strokeType = -2;
		strokeWidth = -2;
		cachedKey = -2;
		lastCapStart = -1;
		lastCapEnd = -1;
		pen = null;
		patternState = null;
		brushState = null;
		fillState = null;
		lineState = null;
		paintState = null;
		fillOverrideA = null;
		fillOverrideB = null;
		stateDirty = false;
		colorChanged = false;
		savedComposite = null;
		activeComposite = null;
		compositeContext = null;
		mask = null;
		layerIndex = -1;
		observerTime = 0;
	}

	private CGraphics2D getGraphics2() {
		return graphics;
	}

	private void setGraphics(CGraphics2D graphics){
		this.graphics = graphics;
	}
	
	private DisplayOptions getRenderContext() {
		return renderContext;
	}

	private DisplayCache getStateStack() {
		return stateStack;
	}

	public final void setLayerIndex(int index) {
		this.layerIndex = index;
	}

	public final int getLayerIndex() {
		return layerIndex;
	}

	/**
	 * A stored value is not replaced until reset() clears it; a null argument leaves the slot open
	 * for a later call.
	 */
	public final void setSavedComposite(CComposite c) {
		if (savedComposite == null) {
			savedComposite = c;
		}
	}

	final void setLayout(LayoutRecord pen) {
		this.pen = pen;
	}

	final void setRecordHeader(RecordHeader patternState) {
		this.patternState = patternState;
	}

	final void setStyles(ValueSettings fillState, StyleSettings brushState) {
		this.fillState = fillState;
		this.brushState = brushState;
	}

	private ValueSettings getFillState() {
		return fillState;
	}

	final void setLineState(Thickness lineState) {
		this.lineState = lineState;
	}

	private Thickness getLineState() {
		return lineState;
	}

	final void setPaintState(FillSetting paintState) {
		this.paintState = paintState;
	}

	private FillSetting getPaintState() {
		return paintState;
	}

	/**
	 * Forces the next updateStroke to rebuild the stroke even when the pen's start, width and caps
	 * are unchanged.
	 */
	final void markStateDirty(Transform2D deltaFromLast) {
		stateDirty = true;
	}

	private StyleSettings getBrushState() {
		return brushState;
	}

	private LayoutRecord getPen() {
		return pen;
	}

	private RecordHeader getPatternState() {
		return patternState;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * The entity colour is resolved once here: -1 means no override, and any other value becomes a
	 * Color that resolveColorFull returns ahead of entity-independent handling (after the
	 * alpha-zero, -1 and -2 cases).
	 */
	void setEntity(Vec2DShowEntity entity) {
		this.entity = entity;

		int c = entity.getColor();
		this.entityColor = c == -1 ? null : cachedRgbColor(c);
	}

	private Vec2DShowEntity getEntity() {
		return entity;
	}

	private Color getEntityColor() {
		return entityColor;
	}

	/**
	 * A parent clip group calls this so the child draws through the parent's composite and shared
	 * blend context.
	 */
	public void setComposites(CComposite cc, BlendCompositeContext cme) {
		this.activeComposite = cc;
		this.compositeContext = cme;
	}

	public CComposite getComposite2() {
		return activeComposite;
	}

	public BlendCompositeContext.StyleSource getPaintSource() {
		return paintSource;
	}

	/**
	 * With create false this only reports the context, which may be null; with true it builds the
	 * context on first need, points it at this renderer's paint and wraps a composite around it.
	 */
	public BlendCompositeContext ensureCompositeContext(boolean create) {
		if (create && compositeContext == null) {
			compositeContext = new BlendCompositeContext();
			compositeContext.setStyleSource(getPaintSource());
			activeComposite = Graphics2DFactory.createComposite(compositeContext);
		}

		return compositeContext;
	}

	/**
	 * Tells whether a fill drawn in the given outline colour must also stroke its outline: only a
	 * line with a world width above one unit shows beyond the filled area.
	 */
	boolean isThickOutline(Color outline) {
		Thickness t = getLineState();
		return outline != null && t != null && !t.isEnabled() && t.getWidth() > 1.0;
	}

	public void setViewRect(PAN_Rectangle r) {
		this.viewRect = r;
	}

	/**
	 * Builds the mask for entry id in the lazily created Mask and returns null when Mask.build
	 * reports failure. The Mask keeps the view rectangle it was created with, so later setViewRect
	 * calls do not reach it.
	 */
	public Mask buildMask(int id, DisplayOptions renderContext, Transform2D tx) throws IOException, InterruptedException {
		if (mask == null) {
			mask = new Mask(viewRect, getStateStack());
		}
		if (mask.build(id, renderContext, tx))
			return mask;
		else
			return null;
	}

	/**
	 * Lines are drawn only in the pen colour with the default stroke; a null pen colour draws
	 * nothing.
	 */
	@Override
	public void visit(LineRecord line) throws IOException, InterruptedException {
		Color color = getFillColor();
		if (color != null) {
			getGraphics2().setColor(color);
			applyDefaultStroke();
			PAN_Line l = line.getLine();
			getGraphics2().drawLine(l.p1.x, l.p1.y, l.p2.x, l.p2.y);
		}
	}

	@Override
	public void visit(PolygonRecord2 polygon) throws IOException, InterruptedException {
		PAN_CtlPolygon ctlPoly = polygon.getPolygon();
		// Filling needs at least three points; the outline below is drawn only when
		// isCompositingNeeded says the fill does not already cover it.
		if (!getFillPaint().isTransparent() && ctlPoly.npoints > 2) {
			getFillPaint().applyPaint(getGraphics2());
			getGraphics2().fill(ctlPoly);
		}
		Color color = getFillColor();
		if (color != null && isCompositingNeeded(color, true)) {
			getGraphics2().setColor(color);
			applyDefaultStroke();

			if (ctlPoly.npoints > 2) {

				// draw the outline segment by segment when line weights are applied without caps and joins
				if (!getRenderContext().isLineCapsJoinsVisible() && getRenderContext().isLineWeightEnabled()
						&& getPen().getFirst() != -1) {
					// Each segment is stroked by its own drawLine call, so no joins form between
					// consecutive segments.
					for (int i = 0; i < ctlPoly.npoints - 1; i++) {
						getGraphics2().drawLine(ctlPoly.points[i].x, ctlPoly.points[i].y, ctlPoly.points[i + 1].x, ctlPoly.points[i + 1].y);
					}
				} else {
					getGraphics2().draw(ctlPoly);
				}
			} // only 1 or 2 points, draw lines or points
			else if (ctlPoly.npoints == 1) {
				getGraphics2().drawPoint(ctlPoly.points[0].x, ctlPoly.points[0].y);
			} else if (ctlPoly.npoints == 2) {
				getGraphics2().drawLine(ctlPoly.points[0].x, ctlPoly.points[0].y, ctlPoly.points[1].x, ctlPoly.points[1].y);
			}
		}

	}

	@Override
	public void visit(PolygonRecord polygon) throws IOException, InterruptedException {

		// Unlike the other polygon record, this one resolves colour and fill itself before
		// anything reads getFillColor or getFillPaint.
		applyStyle(true, true);
		PAN_CtlPolygon poly = polygon.getPolygon();
		int startKind = polygon.getStartKind();
		Thickness lineState = getLineState();
		// A two-point polyline with coinciding points is stretched by moving the second point up
		// one device unit in world terms (1/scale, e.g. 0.25 at scale 4), and an unset start kind
		// becomes 2; this edits the record's own polygon.
		if (lineState != null && poly.npoints == 2 && poly.points[0].equals(poly.points[1])) {
			poly.points[1].y += 1.0 / getGraphics2().getScale();
			if (startKind == 0) {
				startKind = 2;
			}
		}

		Color color = getFillColor();
		Color lineColor = getLineColor();
		boolean hasOverlay = false;
		// hasOverlay marks a pen colour that differs from the line colour while a thickness is
		// set; the stroke is then built as a fake fill and the overlay branch below draws the
		// polygon.
		if (color != null && !color.equals(lineColor) && lineState != null) {
			hasOverlay = true;
		}

		updateStroke(hasOverlay, polygon.hasFlagBit1(), startKind, polygon.getEndKind(), false); // for real endcaps

		if (color != null && !hasOverlay) {
			getGraphics2().setColor(color);
			getGraphics2().draw(polygon.getPolygon());
		}

		if (hasOverlay) {

			// Symbol outlines are looked up by the record's count. With one, the polygon is
			// stroked in the fill paint and the symbol outline is drawn over it in the pen colour
			// with the unit stroke, restoring the earlier stroke afterwards.
			ThickPoly symbol = getStateStack().getSymbolInfo(polygon.getCount());
			if (symbol != null) {

				// draw fill
				if (!getFillPaint().isTransparent()) {
					getFillPaint().applyPaint(this.graphics);
					getGraphics2().draw(polygon.getPolygon());
				}

				// draw symbol along path
				PAN_CtlPolygon symbolPoly = getPolygon(symbol.getCount() * 2 + 2);
				symbolPoly = symbol.toPolygon(symbolPoly, getScratchPoint());
				if (symbolPoly != null) {
					CStroke st = getGraphics2().getStroke();
					getGraphics2().setStroke(getUnitStroke());
					getGraphics2().setColor(color);
					getGraphics2().draw(symbolPoly);
					getGraphics2().setStroke(st);
				}
			} else {
				getGraphics2().setColor(color);
				getGraphics2().draw(polygon.getPolygon());
			}
		}
	}

	@Override
	public void visit(RectRecord rect) throws IOException, InterruptedException {
		// The default stroke is set only when an outline colour exists; the fill renderer then
		// draws the rectangle with that colour.
		PAN_Rectangle r = rect.getBounds();
		if (getFillColor() != null) {
		    applyDefaultStroke();
		}
		getFillPaint().renderRect(getGraphics2(), r, getFillColor());
	}

	@Override
	public void visit(EllipticArcRecord ellipticArc) throws IOException, InterruptedException {

		applyDefaultStroke();

		// Circular unrotated arcs become a PAN_Arc: the sweep is converted from radians to degrees
		// (π/2 gives 90) while the start angle is applied separately through setAngleStart. Every
		// other arc is tessellated into the scratch polygon.
		if (ellipticArc.isCircular() && !ellipticArc.isRotated()) {
			PAN_CtlPoint cpt = ellipticArc.getCenter();
			double rx = ellipticArc.getMajor().x;
			double ry = ellipticArc.isCircular() ? rx : ellipticArc.getMinor().y;
			PAN_Arc a = getArc();
			double sweep = ellipticArc.getSweep() * 180F / Math.PI;
			a.setArc(cpt.x, cpt.y, rx * 2.0, ry * 2.0, 0, sweep, ellipticArc.getDirectionIndex());

			a.setAngleStart(ellipticArc.getStart());
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(a);
			}

			Color color = getFillColor();
			if (color != null && isCompositingNeeded(color, true)) {
				getGraphics2().setColor(color);
				getGraphics2().draw(a);
			}
		} else {
			Color color = getFillColor();
			PAN_CtlPoint major = ellipticArc.getMajor();
			PAN_CtlPoint minor = ellipticArc.getMinor();
			PAN_CtlPolygon poly = getPolygon(0);
			// Ratio of minor to major axis length handed to the tessellation; axes of length 10
			// and 5 give 0.5.
			double squash = minor.norm() / major.norm();
			GeometryMath.tessellateArc(poly, ellipticArc.getCenter(), major, squash, ARC_STEP_RADIANS, ellipticArc.getStart(),
					ellipticArc.getEnd(), ellipticArc.getDirectionIndex(), ellipticArc.getSweep());

			if (poly.npoints > 0) {
				if (!getFillPaint().isTransparent()) {
					getFillPaint().applyPaint(getGraphics2());
					getGraphics2().fill(poly);
				}

				if (color != null && isCompositingNeeded(color, true)) {
					getGraphics2().setColor(color);
					getGraphics2().draw(poly);
				}
			}

		}
	}

	@Override
	public void visit(EllipseRecord ellipse) throws IOException, InterruptedException {

		Color lineColor = getLineColor();
		Color fillcolor = getFillColor();

		applyDefaultStroke();

		// Only a non-circular rotated ellipse is tessellated; circles and axis-aligned ellipses go
		// to the PAN_Arc branch below.
		if (!ellipse.isCircular() && ellipse.isRotated()) {
			PAN_CtlPoint center = ellipse.getCenter();
			PAN_CtlPoint major = ellipse.getMajor();
			PAN_CtlPoint minor = ellipse.getMinor();

			if (ellipse.isCircular())
				minor.y = major.x;
			// A full turn from 0 to 2π at the 5° step; an empty enumeration leaves without
			// drawing.
			Enumeration en = GeometryMath.tessellateEllipse(center, major, minor, 0, 2 * Math.PI, ARC_STEP_RADIANS);
			if (!en.hasMoreElements())
				return;
			PAN_CtlPolygon poly = getPolygon(0);
			poly.npoints = 0;
			while (en.hasMoreElements()) {
				poly.addPoint((PAN_CtlPoint) en.nextElement());
			}

			if (poly.npoints > 0) {
				if (!getFillPaint().isTransparent()) {
					getFillPaint().applyPaint(getGraphics2());
					getGraphics2().fill(poly);
				}

				if (fillcolor != null) {
					getGraphics2().setColor(fillcolor);
					getGraphics2().draw(poly);
				}
			}

		} else {
			// axis aligned if we get here
			PAN_CtlPoint center = ellipse.getCenter();
			PAN_CtlPoint major = ellipse.getMajor();
			PAN_CtlPoint minor = ellipse.getMinor();

			// When the major axis has no x component it lies along y, so the axes are swapped and
			// rx is still taken from an x component.
			if (Math.abs(major.x) < 1e-9) {
				PAN_CtlPoint swap = major;
				major = minor;
				minor = swap;
			}

			// Both values are diameters, twice the absolute axis component; a circle reuses rx for
			// ry.
			double rx = Math.abs(major.x) * 2.0;
			double ry = ellipse.isCircular() ? rx : Math.abs(minor.y) * 2.0;

			PAN_Arc arc = getArc();
			arc.setArc(center.x, center.y, rx, ry, 0.0, 360.0, 1);

			Thickness thickness = getLineState();
			CStroke prevStroke = null;
			boolean prevAntialiasing = graphics.isAntiAliasing();
			// w is the diameter in device units: a diameter of 0.5 at scale 20 gives w = 10, which
			// counts as thin (under 20 with no line colour and no background) and is above 3, so
			// anti-aliasing is switched on for it.
			double w = rx * getGraphics2().getScale();
			boolean thin = (w < 20 && lineColor == null && getRenderContext().getBackground() == null);

			// anti-alias small ellipses only when they are more than a few pixels wide
			boolean needLowThreshold = thin && (w > 3);
			// A thin ellipse whose thickness is zero, or under one unit and enabled, is drawn with
			// the unit stroke when no stroke type is set and no scale table is in use; the
			// previous stroke is kept for restoring afterwards.
			if (thin && thickness != null && strokeType < 0
					&& (thickness.getWidth() == 0.0 || thickness.getWidth() < 1.0 && thickness.isEnabled())
					&& getRenderContext().getScaleTable() == null) {
				if (needLowThreshold)
					graphics.setAntiAliasing(needLowThreshold);

				prevStroke = this.graphics.getStroke();
				this.graphics.setStroke(getUnitStroke());
			}

			// Same test as isThickOutline: the fill renderer is told whether the outline is wider
			// than one unit.
			boolean thickLine = (thickness != null && !thickness.isEnabled() && thickness.getWidth() > 1.0);
			this.getFillPaint().renderArc(getGraphics2(), arc, getFillColor(), thickLine);
			if (thin) {
				//Reset the AA mode
				if (needLowThreshold)
					graphics.setAntiAliasing(prevAntialiasing);
				// Restore the pen
				if (prevStroke != null) {
					this.graphics.setStroke(prevStroke);
				}
			}
		}
	}

	@Override
	public void visit(ImageRecord image) throws IOException, InterruptedException {

		// The transform is saved and restored in finally because every band replaces it with the
		// image transform.
		Transform2D restore = getGraphics2().getTransform();
		try {
			ImageObserver observer = getRenderContext().getImageObserver();
			Object imgObj = getRenderContext().getOwner();
			PAN_Rectangle clip = getGraphics2().getClipBounds();

			Pausable pausable = getRenderContext().getRenderer();

			long mark = System.currentTimeMillis();
			PAN_CtlPoint pt = image.getPosition();
			int w = image.getWidth();
			int h = image.getHeight();
			// Both colour indices at -1 means there is nothing to draw.
			if (image.getSourceX() == -1 && image.getSourceY() == -1) {
				return;
			}
			// Two-entry colour model: pixel value 1 takes the second index (foreground) and 0 the
			// first; a side that does not resolve becomes transparent.
			IndexColorModel cm = resolveImageColors(image.getSourceX(), image.getSourceY());
			double s = image.getScale();
			int x0 = (int) Math.rint(pt.x);
			int y0 = (int) Math.rint(pt.y);

			int bandHeight = h, bandWidth = w;
			int bandCount = 1;
			int bandOff = 0;
			// Bytes per row at one bit per pixel, rounded up: 100 pixels need 13 bytes; only used
			// to step past bands that are not drawn.
			int rowSize = (w + 7) / 8;
			PAN_Rectangle r[] = getRectangles(2);
			PAN_Rectangle r0 = r[0];

			if (Math.abs(s) > 1e-12) {
				x0 /= s;
				y0 /= s;
			}

			// split tall images into bands of at most 300 rows
			if (h > 300) {
				// Ceiling division: h = 700 gives 3 bands, each 700 / 3 = 233 rows high.
				bandCount = (h + 300 - 1) / 300;
				bandHeight = h / bandCount;
			}

			// wide images are cropped to the clip
			if (w > 800) {
				// The clip is brought into image units by dividing by s and intersected with the
				// first band; the overlap gives the left crop bandOff and the kept bandWidth.
				PAN_Rectangle r1 = r[1];
				r1.setRectangle(clip);
				if (Math.abs(s) > 1e-12) {
					r1.scale(1.0 / s);
				}
				r0.setRectangle(x0, y0, w, bandHeight);
				PAN_Rectangle.intersect(r0, r1, r0);
				bandOff = (int) Math.rint(r0.getX());
				bandWidth = (int) Math.rint(r0.getWidth());

			}

			Transform2D ctm[] = getTransforms(2);
			// When one image unit covers less than a device pixel (s * scale below 1) the image is
			// later area-averaged down by this factor: s = 0.5 at scale 1 gives scaleAdj = 2 and
			// fudge = 1, and a 400-pixel band is drawn as 200 pixels.
			double scaleAdj = Math.max(1.0, 1.0 / (s * getGraphics2().getScale()));
			ctm[0].setTransform(restore);
			double fudge = s * scaleAdj;
			PAN_CtlPoint offset = ctm[0].getOffset(getScratchPoint());
			int rotDegrees = (int) Math.rint(restore.getRotationAngle() * 180 / Math.PI);
			// At 0 or 180 degrees the y axis of the image transform is negated, at any other angle
			// the x axis.
			if (rotDegrees == 0 || rotDegrees == 180) {
				ctm[0].scale(fudge, -fudge);
			} else {
				// case of 90 or 270 rotation
				ctm[0].scale(-fudge, fudge);
			}
			ctm[0].setOffset(offset); // resets the translation lost by setTransform

			// ctm[1] maps device points back into the scaled image space, where each band's origin
			// is placed.
			ctm[0].inverse(ctm[1]); // create the inverse

			// The clip rectangle mapped by the saved transform; its bounds cc decide which bands
			// are visible, and cc reuses r[1], which held the crop rectangle until this point.
			PAN_CtlPolygon clipPoly = clip.to2DPolygon(getPolygon(1));
			restore.transform(clipPoly, clipPoly);

			PAN_Rectangle cc = clipPoly.getBounds(r[1]);
			int clipWidth = (int) Math.rint(bandWidth / scaleAdj);
			int clipHeight = (int) Math.rint(bandHeight / scaleAdj);

			PAN_CtlPoint dpt = getScratchPoint();
			for (int i = 0; i < bandCount; i++) {

				dpt.x = pt.x;
				if (w > 800) {
					dpt.x = Math.max(pt.x, bandOff * s);
				}
				// Each band starts bandHeight image rows further down, converted to world units by
				// multiplying with s.
				dpt.y = pt.y - i * bandHeight * s;

				//Transform content to image coords
				restore.transform(dpt, dpt);
				ctm[1].transform(dpt, dpt);

				PAN_Rectangle dr = r[0];
				dr.setRectangle(dpt.x, dpt.y, clipWidth, clipHeight);
				dr.to2DPolygon(clipPoly);

				ctm[0].transform(clipPoly, clipPoly);
				clipPoly.getBounds(dr);

				// A band whose device bounds miss the clip is never decoded.
				if (!cc.intersects(dr)) {
					// still need to advance past the band's data
					image.skipBytes(rowSize, bandHeight);
					continue;
				}

				if (x0 < 0)
					x0 = 0;
				// One pixel per byte, bandWidth per row; the first band also skips the bandOff
				// columns cropped on the left.
				byte[] bits = image.readBitmap(bandHeight, bandWidth, bandHeight, 0, bandOff);
				// A null read ends the whole image, leaving any later bands undrawn.
				if (bits == null)
					return;

				ImageProducer ip = new MemoryImageSource(bandWidth, bandHeight, cm, bits, 0, bandWidth);

				// Area averaging to clipWidth by clipHeight; a zero target size ends the drawing.
				if (scaleAdj > 1.0) {
					if (clipWidth == 0 || clipHeight == 0)
						return;
					ip = new FilteredImageSource(ip, new AreaAveragingScaleFilter(clipWidth, clipHeight));
				}

				Image img = Toolkit.getDefaultToolkit().createImage(ip);

				getGraphics2().setTransform(ctm[0]);

				getGraphics2().drawImage(img, dpt.x, dpt.y, null);

				// Only images with three or more bands check the pause state and report progress
				// between bands.
				if (bandCount > 2) {
					pausable.checkState();
					if (observer != null) {
						mark = notifyObserver(mark, observer, clip, imgObj);
					}
				}

			} // end of band loop
		} finally {
			getGraphics2().setTransform(restore);
		}

	}

	/**
	 * Resolves the foreground first so the background can default to it; both go through
	 * resolveColorFull with isDrawing false and opaque alpha. When neither resolves, index 0 is
	 * the one marked transparent because trans is overwritten.
	 */
	public IndexColorModel resolveImageColors(int bk, int fg) {
		int trans = -1;
		Color defColor = getRenderContext().getForeground();
		byte[] r = new byte[2];
		byte[] g = new byte[2];
		byte[] b = new byte[2];
		Color color;
		color = resolveColor(fg, (byte) -1, false, defColor);
		if (color != null) {
			r[1] = (byte) color.getRed();
			g[1] = (byte) color.getGreen();
			b[1] = (byte) color.getBlue();
		} else {
			trans = 1;
		}

		defColor = color;
		color = resolveColor(bk, (byte) -1, false, defColor);
		if (color != null) {
			r[0] = (byte) color.getRed();
			g[0] = (byte) color.getGreen();
			b[0] = (byte) color.getBlue();
		} else {
			trans = 0;
		}

		// A 1-bit model with two entries; trans stays -1 when both colours resolved.
		return new IndexColorModel(1, 2, r, g, b, trans);
	}

	@Override
	public void visit(ClipRectRecord clipRect) throws IOException, InterruptedException {
		// The record's origin x is the id of a nested entry list; with no entry info nothing is
		// drawn.
		int id = clipRect.getOriginX();
		BandList bl = getStateStack().getEntryInfo(id);
		if (bl != null) {
			// The nested records are drawn by a child renderer over a child cache but on the same
			// graphics, with the shared blend context pushed one layer and its paint source
			// switched to the child, so fills inside the group read the child's paint.
			DisplayCache clipStack = new DisplayCache(getStateStack());
			ShapeRenderer rend = new ShapeRenderer(clipStack);
			RecordIterator rl = getStateStack().getEntryIterator(id);
			BlendCompositeContext cme = ensureCompositeContext(true);
			RecordRenderer childRend;
			CGraphics2D g2DChild = getGraphics2();
			g2DChild.setComposite(getComposite2());
			childRend = new RecordRenderer(g2DChild, getRenderContext(), clipStack);
			childRend.setLayerIndex(id);
			childRend.setComposites(getComposite2(), cme);
			childRend.setSavedComposite(savedComposite);

			cme.setStyleSource(childRend.getPaintSource());
			cme.pushLayer(bl.hasFirstFlag(), bl.hasSecondFlag(), false);

			rend.renderRecords(getGraphics2(), getRenderContext(), rl, childRend);

			// Pop and source restore run in reverse order of setup; when the context no longer
			// needs compositing the graphics get the saved composite back.
			cme.popLayer();
			cme.setStyleSource(getPaintSource());

			if (!cme.needsCompositing()) {
				getGraphics2().setComposite(savedComposite);
			}

		}
	}

	@Override
	public void visit(MatrixRecord matrix) throws IOException, InterruptedException {
	}

	@Override
	public void visit(ObjectStyleRecord objectStyle) throws IOException, InterruptedException {
	}

	@Override
	public void visit(PolyPolygonRecord polyPolygon) throws IOException, InterruptedException {

		int nParts = polyPolygon.getPolygonCount();
		int[] nPoints = polyPolygon.getCounts();
		PAN_CtlPoint[] points = polyPolygon.getPoints();
		int rule = 0;
		// Fill rules 0 and 1 both map to rule 0 and 2 maps to rule 1, any other value keeps 0; a
		// record rule of 0 also turns the fill off, so only the outline is drawn.
		switch (polyPolygon.getFillRule()) {
			case 0:
			case 1:
				rule = 0;
				break;
			case 2:
				rule = 1;
				break;
			default:
				break;
		}

		if (!getFillPaint().isTransparent() && polyPolygon.getFillRule() != 0) {
			getFillPaint().applyPaint(getGraphics2());
			getGraphics2().fillPolyPolygon(nParts, nPoints, points, rule);
		}

		Color color = getFillColor();
		if (color != null) {
			getGraphics2().setColor(color);
			applyDefaultStroke();
			getGraphics2().drawPolyPolygon(nParts, nPoints, points, rule);
		}
	}

	@Override
	public void visit(PointsRecord points) throws IOException, InterruptedException {
		// A width under one unit turns every point into the small fixed cross; otherwise the width
		// is divided by scale into a half-size, e.g. width 6 at scale 2 gives 3, so a square spans
		// 6 world units.
		PAN_CtlPolygon poly = points.getPoints();

		int dotType = points.getStyle();
		double sizex = points.getWidth();
		if (sizex < 1)
			dotType = 0;
		double symSize = sizex / this.graphics.getScale();
		drawMarker(poly, dotType, symSize, symSize);
	}

	@Override
	public void visit(SymbolsRecord symbols) throws IOException, InterruptedException {
		// The record's point gives separate x and y half-sizes, used as they are with no division
		// by scale.
		PAN_CtlPolygon poly = symbols.getPoints();
		int dotType = symbols.getStyle();
		PAN_CtlPoint p = symbols.getPoint();
		drawMarker(poly, dotType, p.x, p.y);
	}

	/**
	 * symSizeX and symSizeY are half-extents around each point. Style 0 ignores them and draws a
	 * cross reaching 0.25/scale each way, style 10 draws a plus and a cross together, and unknown
	 * styles draw nothing.
	 */
	private void drawMarker(PAN_CtlPolygon poly, int dotType, double symSizeX, double symSizeY) {
		switch (dotType) {
			case 0:
				double scale = 0.25 / getGraphics2().getScale();
				drawCross(poly, scale, scale);
				break;
			case 1:
				drawSquares(poly, symSizeX, symSizeY);
				break;
			case 2:
				drawCircles(poly, symSizeX, symSizeY);
				break;
			case 3:
				drawTriangles(poly, symSizeX, symSizeY);
				break;
			case 4:
				drawStars(poly, symSizeX, symSizeY);
				break;
			case 5:
				drawPlus(poly, symSizeX, symSizeY);
				break;
			case 6:
				drawCross(poly, symSizeX, symSizeY);
				break;
			case 7:
				drawDiamonds(poly, symSizeX, symSizeY);
				break;
			case 8:
				drawBowties(poly, symSizeX, symSizeY);
				break;
			case 9:
				drawHourglasses(poly, symSizeX, symSizeY);
				break;
			case 10:
				drawPlus(poly, symSizeX, symSizeY);
				drawCross(poly, symSizeX, symSizeY);
				break;
		}
	}

	/**
	 * Each point gets a filled square when the fill is visible, then an outline in the pen colour;
	 * the fill paint is applied again before every fill since the outline's setColor ran in
	 * between.
	 */
	private void drawSquares(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		applyDefaultStroke();
		for (int i = 0; i < poly.npoints; i++) {
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2()
						.fillRect(poly.points[i].x - symSizeX, poly.points[i].y - symSizeY, symSizeX * 2.0, symSizeY * 2.0);
			}
			getGraphics2().setColor(getFillColor());
			getGraphics2().drawRect(poly.points[i].x - symSizeX, poly.points[i].y - symSizeY, symSizeX * 2.0, symSizeY * 2.0);
		}
	}

	/**
	 * One arc sized to the marker is moved to each point with setCenter instead of being rebuilt.
	 */
	private void drawCircles(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		applyDefaultStroke();
		PAN_Arc arc = getArc();
		arc.setArc(0.0, 0.0, symSizeX * 2.0, symSizeY * 2.0, 0.0, 360.0, 1);
		for (int i = 0; i < poly.npoints; i++) {
			arc.setCenter(poly.points[i]);
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(arc);
			}
			getGraphics2().setColor(getFillColor());
			getGraphics2().draw(arc);
		}
	}

	/**
	 * Apex at y + symSizeY, base corners at y - symSizeY; the first point is appended so the
	 * outline closes.
	 */
	private void drawTriangles(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		applyDefaultStroke();
		PAN_CtlPolygon ctlPoly = getPolygon(4);
		for (int i = 0; i < poly.npoints; i++) {
			ctlPoly.npoints = 0;
			ctlPoly.addPoint(poly.points[i].x - symSizeX, poly.points[i].y - symSizeY);
			ctlPoly.addPoint(poly.points[i].x, poly.points[i].y + symSizeY);
			ctlPoly.addPoint(poly.points[i].x + symSizeX, poly.points[i].y - symSizeY);
			ctlPoly.addPoint(ctlPoly.points[0]);
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(ctlPoly);
			}
			getGraphics2().setColor(getFillColor());
			getGraphics2().draw(ctlPoly);
		}
	}

	private void drawStars(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		applyDefaultStroke();
		PAN_CtlPolygon ctlPoly = getPolygon(11);

		for (int i = 0; i < poly.npoints; i++) {
			ctlPoly.npoints = 0;
			// inner radius of the star
			double adjxratio = 0.3819660112 * symSizeX;
			double adjyratio = 0.3819660112 * symSizeY;

			PAN_CtlPoint center = poly.points[i];

			// Ten vertices alternate between outer pentagon points and inner points; each inner
			// point is the negated pentagon vertex (3 + j/2) % 5 scaled by the inner radius. For j
			// = 1 that is -(0.588, -0.809) = (-0.588, 0.809), at 126°, between the outer vertices
			// at 90° and 162°.
			for (int j = 0; j < 10; j++) {
				if (j % 2 == 0) {
					ctlPoly.addPoint(center.x + PENTAGON_POINTS[j / 2][0] * symSizeX, center.y + PENTAGON_POINTS[j / 2][1] * symSizeY);
				} else {
					ctlPoly.addPoint(center.x + -PENTAGON_POINTS[(3 + j / 2) % 5][0] * adjxratio, center.y + -PENTAGON_POINTS[(3 + j / 2) % 5][1] * adjyratio);
				}
			}

			// Add the first point to the end so that the drawn polygon is closed.
			ctlPoly.addPoint(ctlPoly.points[0]);
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(ctlPoly);
			}
			getGraphics2().setColor(getFillColor());
			getGraphics2().draw(ctlPoly);
		}
	}

	/**
	 * A horizontal and a vertical stroke through each point, in the pen colour only, with no fill.
	 */
	private void drawPlus(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		getGraphics2().setColor(getFillColor());
		applyDefaultStroke();
		for (int i = 0; i < poly.npoints; i++) {
			getGraphics2().drawLine(poly.points[i].x - symSizeX, poly.points[i].y, poly.points[i].x + symSizeX, poly.points[i].y);
			getGraphics2().drawLine(poly.points[i].x, poly.points[i].y + symSizeY, poly.points[i].x, poly.points[i].y - symSizeY);
		}
	}

	private void drawCross(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		getGraphics2().setColor(getFillColor());
		applyDefaultStroke();
		for (int i = 0; i < poly.npoints; i++) {
			getGraphics2()
					.drawLine(poly.points[i].x - symSizeX, poly.points[i].y - symSizeY, poly.points[i].x + symSizeX, poly.points[i].y + symSizeY);
			getGraphics2()
					.drawLine(poly.points[i].x - symSizeX, poly.points[i].y + symSizeY, poly.points[i].x + symSizeX, poly.points[i].y - symSizeY);
		}
	}

	/**
	 * Vertices at x - s, y - s, x + s and y + s in turn, closed by repeating the first.
	 */
	private void drawDiamonds(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		getGraphics2().setColor(getFillColor());
		applyDefaultStroke();

		PAN_CtlPolygon ctlPoly = getPolygon(5);
		for (int i = 0; i < poly.npoints; i++) {
			ctlPoly.npoints = 0;
			ctlPoly.addPoint(poly.points[i].x - symSizeX, poly.points[i].y);
			ctlPoly.addPoint(poly.points[i].x, poly.points[i].y - symSizeY);
			ctlPoly.addPoint(poly.points[i].x + symSizeX, poly.points[i].y);
			ctlPoly.addPoint(poly.points[i].x, poly.points[i].y + symSizeY);
			ctlPoly.addPoint(ctlPoly.points[0]);
			if (!getFillPaint().isTransparent()) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(ctlPoly);
			}
			getGraphics2().setColor(getFillColor());
			getGraphics2().draw(ctlPoly);
		}
	}

	/**
	 * A horizontal stroke plus two diagonals whose ends sit at half the x size and the full y
	 * size.
	 */
	private void drawBowties(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		getGraphics2().setColor(getFillColor());
		applyDefaultStroke();

		for (int i = 0; i < poly.npoints; i++) {
			getGraphics2().drawLine(poly.points[i].x - symSizeX, poly.points[i].y, poly.points[i].x + symSizeX, poly.points[i].y);
			getGraphics2()
					.drawLine(poly.points[i].x - symSizeX * 0.5, poly.points[i].y - symSizeY, poly.points[i].x + symSizeX * 0.5, poly.points[i].y
							+ symSizeY);
			getGraphics2()
					.drawLine(poly.points[i].x + symSizeX * 0.5, poly.points[i].y - symSizeY, poly.points[i].x - symSizeX * 0.5, poly.points[i].y
							+ symSizeY);
		}
	}

	/**
	 * A vertical stroke plus two diagonals reaching the full x size and half the y size.
	 */
	private void drawHourglasses(PAN_CtlPolygon poly, double symSizeX, double symSizeY) {
		getGraphics2().setColor(getFillColor());
		applyDefaultStroke();

		for (int i = 0; i < poly.npoints; i++) {
			getGraphics2().drawLine(poly.points[i].x, poly.points[i].y - symSizeY, poly.points[i].x, poly.points[i].y + symSizeY);
			getGraphics2()
					.drawLine(poly.points[i].x - symSizeX, poly.points[i].y - symSizeY * 0.5, poly.points[i].x + symSizeX, poly.points[i].y
							+ symSizeY * 0.5);
			getGraphics2()
					.drawLine(poly.points[i].x - symSizeX, poly.points[i].y + symSizeY * 0.5, poly.points[i].x + symSizeX, poly.points[i].y
							- symSizeY * 0.5);
		}
	}

	@Override
	public void visit(ArrowLine arrowLine) throws IOException, InterruptedException {
	}

	@Override
	public void visit(ShortOpRecord shortOp) throws IOException, InterruptedException {
	}

	@Override
	public void visit(ShortIndexRecord shortIndex) throws IOException, InterruptedException {
	}

	@Override
	public void visit(TextRecord text) throws IOException, InterruptedException {
		int fontIndex = text.getFontIndex();
		int count = text.getLength();
		char[] codePoints = text.getChars();
		applyDefaultStroke();

		int h = 1; //1 = normal, -1 = mirrored in x axis
		int v = 1; //1 = normal, -1 = mirrored in y axis

		// Five pooled transforms: per-glyph matrix, saved graphics transform, record transform,
		// full device transform and text-to-device.
		Transform2D[] xforms = getTransforms(5);
		Transform2D scaled = xforms[0];
		Transform2D restore = xforms[1];
		Transform2D compound = xforms[2];
		Transform2D current = xforms[3];
		Transform2D textToDevice = xforms[4];

		compound.setTransform(text.getTransform());
		double angle = text.getItalicAngle();
		// The italic angle in radians becomes an x shear: π/12 gives tan ≈ 0.268.
		double shearX = (angle != 0.0 ? Math.tan(angle) : 0.0);
		PAN_CtlPoint arrowSize = text.getExtrude();
		double height = text.getHeight();
		double width = height * text.getWidthFactor();
		PAN_CtlPoint base = text.getOrigin();
		PAN_CtlPoint[] charOffsets = text.getInsertionPoints();

		this.graphics.getTransform(restore);
		// Get the "full" transform that represents the scale
		this.graphics.getFullTransform(current);
		textToDevice.setTransform(text.getTransform());
		textToDevice.applyTransform(current);

		// text height in device space
		PAN_CtlPoint hv = getScratchPoint();
		hv.setPoint(0.0, height);
		textToDevice.transformRelative(hv, hv);
		// Small text gets an extra outline in the line colour when no pen colour is set, only
		// without anti-aliasing or forced transparency and with a visible fill.
		boolean hairlineText = (!this.graphics.isAntiAliasing() && !getRenderContext().isTransparencyForced()
				&& !getFillPaint().isTransparent() && hv.norm() < MAX_TEXT_NORM);

		if (getRenderContext().isTransparencyForced()) {
			graphics.setRenderTextMode(1);
		}

		// Each character's glyph comes from the cache with type 0; missing glyphs or paths are
		// skipped without any advance, since positions come from the record's insertion points.
		for (int i = 0; i < count; i++) {
			Glyph gi = getStateStack().getTransformInfo(0, fontIndex, codePoints[i]);
			if (gi == null) {
				continue;
			}

			CGeneralPath path = glyphToPath(gi);
			if (path == null) {
				continue;
			}

			// h and v stay 1 in this method, so the scale is simply width and height.
			double horizontalScale = h * width;
			double verticalScale = v * height;

			double delta_x = (base.x + charOffsets[i].x);
			double delta_y = (base.y + charOffsets[i].y);

			scaled.identity();
			scaled.scale(horizontalScale, verticalScale);
			if (shearX != 0.0) {
				scaled.shear(shearX, 0.0);
			}
			// The record's flag chooses whether the character offset is added before or after
			// combining with the record transform.
			if (!text.hasOffsetAfterTransform()) {
				scaled.translate(delta_x, delta_y);
			}

			scaled.applyTransform(compound);

			if (text.hasOffsetAfterTransform()) {
				scaled.translate(delta_x, delta_y);
			}
			path.transform(scaled);

			// Glyphs with encoding 0 are outlined only, never filled.
			if (!getFillPaint().isTransparent() && gi.getEncoding() != 0) {
				getFillPaint().applyPaint(getGraphics2());
				getGraphics2().fill(path);
			}
			Color c = getFillColor();
			if (c != null) {
				getGraphics2().setColor(c);
				getGraphics2().draw(path);
			} else if (hairlineText && gi.getEncoding() != 0) {
				Color saveit = this.graphics.getColor();
				getGraphics2().setColor(getLineColor());
				getGraphics2().draw(path);
				getGraphics2().setColor(saveit);
			}
			// A non-null extrude vector draws a second, shifted copy joined to the first.
			if (arrowSize != null) {
				drawPathWithOffset(path, gi.getEncoding(), arrowSize);
			}
		}

		//Reset the transform
		getGraphics2().setTransform(restore);

		if (getRenderContext().isTransparencyForced()) {
			graphics.setRenderTextMode(0);
		}
	}

	/**
	 * Moves the shared glyph path by the extrude vector, fills and outlines the moved copy, then
	 * draws a connector from every segment end point back by the same vector; connectors are drawn
	 * only with a pen colour. The pair read depends on segment type: first for 0 and 1, second for
	 * 2, third for 3, none for 4.
	 */
	private void drawPathWithOffset(CGeneralPath path, int encoding, PAN_CtlPoint arrowSize) {
		path.translate(arrowSize);
		if (!getFillPaint().isTransparent() && encoding != 0) {
			getFillPaint().applyPaint(getGraphics2());
			getGraphics2().fill(path);
		}
		Color c = getFillColor();
		if (c != null) {
			getGraphics2().setColor(c);
			getGraphics2().draw(path);
			CPathIterator pathIterator = path.getPathIterator(null);
			if (pathIterator != null) {
				int type;
				// Six doubles hold up to three coordinate pairs per segment.
				double pt[] = getScratchArray();
				while (!pathIterator.isDone()) {
					type = pathIterator.currentSegment(pt);
					double to_x = 0, to_y = 0;
					// connect each segment end point with its offset copy
					switch (type) {
						case 0:
						case 1: {
							to_x = pt[0];
							to_y = pt[1];
							getGraphics2().drawLine(to_x, to_y, to_x - arrowSize.x, to_y - arrowSize.y);
							break;
						}
						case 2: {
							to_x = pt[2];
							to_y = pt[3];
							getGraphics2().drawLine(to_x, to_y, to_x - arrowSize.x, to_y - arrowSize.y);
							break;
						}
						case 3: {
							to_x = pt[4];
							to_y = pt[5];
							getGraphics2().drawLine(to_x, to_y, to_x - arrowSize.x, to_y - arrowSize.y);
							break;
						}
						case 4: {
							break;
						}
						default: {
							getGraphics2().drawLine(to_x, to_y, to_x - arrowSize.x, to_y - arrowSize.y);
							break;
						}
					}
					pathIterator.next();
				}
			}
		}
	}

	@Override
	public void visit(TrueTypeTextRecord txt) throws IOException, InterruptedException {
		PAN_CtlPoint position = txt.getPosition();
		int fontIndex = txt.getFontIndex();
		int stringHeight = txt.getLength();
		char[] codePoints = txt.getChars();
		double[] charWidths = txt.getAdvances();
		double fontSize = txt.getHeight();
		double height = txt.getHeight();
		double stringWidth = txt.getWidth();

		applyDefaultStroke();
		Color cachedFillColor = getFillColor();
		this.graphics.setColor(cachedFillColor);
		// Integer division truncates tenths to whole degrees: 455 gives 45.
		int degrees = txt.getAngleTenths() / 10;
		double c = Math.cos(degrees * Math.PI / 180.0);
		double s = Math.sin(degrees * Math.PI / 180.0);
		int h = txt.isFlippedX() ? -1 : 1; //1 = normal, -1 = mirrored in x axis
		int v = txt.isFlippedY() ? -1 : 1; //1 = normal, -1 = mirrored in y axis

		// swapXY is true for odd multiples of 90 degrees: 90 gives r = 0.5 with rint 0 and 270
		// gives 1.5 with rint 2, both at distance 0.5, while 180 gives distance 0; the mirror
		// signs are then exchanged.
		double r = degrees / 180.0;
		boolean swapXY = (Math.abs(r - Math.rint(r)) == .5);

		int hh = swapXY ? v : h;
		int vv = swapXY ? h : v;

		PAN_CtlPoint loc = getScratchPoint();
		short alignment = txt.getAlignment();

		// Alignment bits 2 and 4 together pull the start back by half the string width along the
		// text direction; bit 2 alone pulls it back by the full width.
		if ((alignment & 6) == 6) { //Center
			position.x -= (vv * stringWidth / 2) * c;
			position.y -= (hh * stringWidth / 2) * s;
		} else if ((alignment & 2) == 2) {
			position.x -= (vv * stringWidth) * c;
			position.y -= (hh * stringWidth) * s;
		}

		// Unless bits 8 and 16 are both set, the position moves across the text direction by the
		// ascent offset when bit 8 is set and by the descent offset otherwise.
		if ((alignment & 0x18) != 24) {
			if ((alignment & 8) == 8) {
				position.x -= hh * txt.getAscentOffset() * s;
				position.y += vv * txt.getAscentOffset() * c;
			} else {
				position.x += hh * txt.getDescentOffset() * s;
				position.y -= vv * txt.getDescentOffset() * c;
			}
		}
		// Saved here because decorations and glyph drawing each replace the stroke; restored at
		// the end when non-null.
		CStroke cachedStroke = this.graphics.getStroke();

		// get 2 matrices
		Transform2D[] txPool = getTransforms(2);
		Transform2D R = txPool[0];
		Transform2D M = txPool[1];

		// R rotates about the text position for the decoration lines; at 0 degrees it stays the
		// identity.
		if (txt.isUnderlined() || txt.isStrikeout()) {
			R.identity();
			if (degrees != 0) {
				R.translate(-position.x, -position.y);
				R.rotate(degrees * Math.PI / 180.0);
				R.translate(position);
			}

			// The scratch polygon may hold null points, so both endpoints are created on demand
			// and stored back.
			PAN_CtlPolygon poly = getPolygon(2);
			PAN_CtlPoint p1 = poly.points[0];
			PAN_CtlPoint p2 = poly.points[1];
			if (p1 == null) {
				p1 = new PAN_CtlPoint();
				poly.points[0] = p1;
			}
			if (p2 == null) {
				p2 = new PAN_CtlPoint();
				poly.points[1] = p2;
			}
			if (txt.isUnderlined()) {
				// loc is still the origin here, so the underline starts at the position offset by
				// half the ascent offset; its stroke is fontSize / 15 wide and scales with the
				// transform.
				double delh = 0.5 * txt.getAscentOffset();
				p1.setPoint(position);
				p1.translate(loc).offset(0.0, delh);
				p2.setPoint(p1);
				p2.translate(stringWidth, 0.0);
				CStroke stroke = Graphics2DFactory.createBasicStroke((float) (fontSize / 15.0));
				stroke.setScaledLineWidth(true);
				this.graphics.setStroke(stroke);
				R.transform(p1, p1);
				R.transform(p2, p2);
				getGraphics2().drawLine(p1, p2);
			}

			if (txt.isStrikeout()) {
				// Strikeout sits halfway between the descent and ascent offsets, with a stroke
				// fontSize / 20 wide.
				double del = (txt.getDescentOffset() - txt.getAscentOffset()) * 0.5;
				p1.setPoint(position);
				p1.translate(loc).translate(0.0, del);
				p2.setPoint(p1);
				p2.translate(stringWidth, 0.0);
				CStroke stroke = Graphics2DFactory.createBasicStroke((float) (fontSize / (20.0)));
				stroke.setScaledLineWidth(true);
				this.graphics.setStroke(stroke);
				R.transform(p1, p1);
				R.transform(p2, p2);
				getGraphics2().drawLine(p1, p2);
			}
		}

		boolean antiAliasingHero = this.graphics.isAntiAliasing();

		// Turn on Anti-Aliasing to handle small text heights.
		if (!getRenderContext().isTransparencyForced()) {
			// Anti-aliasing is turned on for text taller than one device unit unless transparency
			// is forced; the original setting is restored at the end either way.
			boolean needLowThreshold = (fontSize * getGraphics2().getScale() > 1.0) ? true : false;
			if (!antiAliasingHero && needLowThreshold) {
				this.graphics.setAntiAliasing(true);
			}
		}

		CStroke hStroke = getHairlineStroke();
		getGraphics2().setStroke(hStroke);

		Transform2D restoreI;
		// Glyphs are drawn in a frame translated to the text position, so loc only advances along
		// x.
		restoreI = this.graphics.getTransform();
		R.identity();
		R.translate(position.x, position.y);
		R.applyTransform(restoreI);

		getGraphics2().setTransform(R);

		if (getRenderContext().isTransparencyForced()) {
			graphics.setRenderTextMode(1);
		}

		Glyph mi;
		// The loop runs getLength() times; every character advances loc by its width times the x
		// mirror sign, including characters that have no glyph.
		for (int i = 0; i < stringHeight; i++) {
			double w = charWidths[i];
			char ch = codePoints[i];
			mi = getStateStack().getTransformInfo(1, fontIndex, ch);
			if (mi == null) {
				loc.translate(w * h, 0.0);
				continue;
			}

			CGeneralPath shape = glyphToPath(mi);
			if (shape == null) {
				loc.translate(w * h, 0.0);
				continue;
			}
			// M is rebuilt for each glyph: scale by the height times the glyph's own
			// height-to-width ratio in x and the font size in y, move to the current advance,
			// rotate by the text angle, then apply to the shared path.
			M.identity();

			double mw = mi.getHeight() / mi.getWidth();
			double sx = h * height * mw;
			double sy = v * fontSize;
			M.scale(sx, sy);
			M.translate(loc);
			M.rotate(degrees * Math.PI / 180.0);

			shape.transform(M);

			//Stroke the glyph
			getGraphics2().draw(shape);
			// Stroke (the hairline set before the loop) and fill both use the pen colour set at
			// the start; encoding 0 glyphs are stroked only.
			if (mi.getEncoding() != 0) {
				getGraphics2().fill(shape);
			}
			loc.translate(w * h, 0.0);
		} //for 

		if (getRenderContext().isTransparencyForced()) {
			graphics.setRenderTextMode(0);
		}

		// reset the transform
		this.graphics.setTransform(restoreI);

		// Restore state
		this.graphics.setAntiAliasing(antiAliasingHero);
		if (cachedStroke != null) {
			this.graphics.setStroke(cachedStroke);
		}
	} // end of visitTrueTypeText

	@Override
	public void visit(TextStringRecord textString) throws IOException, InterruptedException {
	}

	@Override
	public void visit(BeginEntityRecord beginEntity) throws IOException, InterruptedException {
	}

	@Override
	public void visit(IntPairSubRecord intPair) throws IOException, InterruptedException {
	}

	@Override
	public void visit(PushBlockRecord pushBlock) throws IOException, InterruptedException {
	}

	@Override
	public void visit(PopBlockRecord popBlock) throws IOException, InterruptedException {
	}

	@Override
	public void visit(CompressedDibRecord image) throws IOException, InterruptedException {
		DibImage bitmap = null;
		Object imgObj = null;

		// Forced-transparency rendering decodes a fresh bitmap each time; otherwise the decoded
		// bitmap is cached in the DisplayCache under the observer time and reused.
		if (getRenderContext().isTransparencyForced()) {
			bitmap = image.createBitmap();
		}

		// otherwise reuse the cached bitmap
		else {
			bitmap = (DibImage) getStateStack().getObject(getObserverTime());

			if (bitmap == null) {
				bitmap = image.createBitmap();
				getStateStack().putObject(getObserverTime(), bitmap);
			}
		}

		// Transform, composite, image anti-aliasing and transparent-image mode are saved before
		// the try and restored in finally.
		Transform2D restore;
		restore = getGraphics2().getTransform();

		CComposite restoreCme;
		restoreCme = getGraphics2().getComposite();

		boolean restoreImageAA;
		restoreImageAA = getGraphics2().isImageAntiAliasing();

		int restoreImageAM;
		restoreImageAM = getGraphics2().getRenderTransparentImageMode();

		Transform2D total;
		total = getTransforms(1)[0];

		HMatrix[] matrices = getMatrices(4);

		HMatrix matrix = matrices[0];
		HMatrix matrix2 = matrices[1];
		HMatrix flip = matrices[2];
		HMatrix total1 = matrices[3];

		PAN_CtlPoint pt = getScratchPoint();

		PAN_Rectangle rect = getRectangles(1)[0];

		try {
			double w = bitmap.getWidth();
			double h = bitmap.getHeight();

			image.getRawBounds(rect);

			// matrix maps the bitmap's pixel size onto its raw bounds: 200 pixels across 50 units
			// gives an x scale of 0.25, and the bounds origin is then added.
			matrix.loadIdentity();

			// scale the natural size of the bitmap to its bounds
			matrix.scale(rect.getWidth() / w, rect.getHeight() / h, 1.0, false);
			pt.setPoint(rect.getX(), rect.getY());
			matrix.translate(pt, false);

			// The record's own matrix is combined with that mapping, the product going into
			// matrix2.
			image.getMatrix().mult(matrix, matrix2);

			// correct for y-axis flip of the image pixels
			flip.loadIdentity();
			// flip negates y and shifts by the bitmap height, so pixel rows run the other way
			// within 0 to h.
			flip.scale(1.0, -1.0, 1.0, false);

			pt.setPoint(0.0, h);
			flip.translate(pt, true);

			// total1 maps image pixels to world units; combined with the saved transform it
			// becomes the transform the image is drawn with.
			matrix2.mult(flip, total1);

			total.setTransform(total1);
			total.applyTransform(restore);

			getGraphics2().setTransform(total);

			if (getRenderContext().isTransparencyForced() && !getRenderContext().isPrintMode()) {
				getGraphics2().setImageAntiAliasing(false);
				// rotated images other than by multiples of 90 degrees get a composite that draws nothing
				if (getRenderContext().getImage() == null && total.isRotated() && !total.isTrivialRotationMatrix()) {
					getGraphics2().setComposite(Graphics2DFactory.createComposite(new CCompositeContext() {
						@Override
						public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
						}

						@Override
						public void dispose() {
						}
					}));
				}
			}

			// Transparent bitmaps switch the graphics to transparent image mode for this draw
			// only.
			if (bitmap.getTransparent()) {
				getGraphics2().setRenderTransparentImageMode(1);
			}
			getGraphics2().drawImage(bitmap.getImage(), 0.0, 0.0, null);
		} finally {
			getGraphics2().setTransform(restore);
			getGraphics2().setComposite(restoreCme);
			getGraphics2().setImageAntiAliasing(restoreImageAA);
			getGraphics2().setRenderTransparentImageMode(restoreImageAM);
		}
	} // visitCompressedDib

	@Override
	public void visit(SetHandleRecord handle) throws IOException, InterruptedException {
	}

	/**
	 * Plays an embedded metafile; compressed EMF data is rendered to a bitmap when the context requires it.
	 */
	@Override
	public void visit(ImageDataRecord imgData) throws IOException, InterruptedException {
		Transform2D restoreX;
		Transform2D[] xformPool = getTransforms(2);
		restoreX = xformPool[0];
		getGraphics2().getTransform(restoreX);

		try {
			PAN_CtlRange r = imgData.getRange();
			HMatrix matrix = imgData.getMatrix();
			Transform2D th = xformPool[1];

			// A non-identity record matrix moves the range corners and is appended to the graphics
			// transform.
			if (!matrix.isIdentity()) {
				th.setTransform(matrix);
				th.transform(r.min, r.min);
				th.transform(r.max, r.max);
				getGraphics2().transform(th);
			}

			double cx, cy;
			cx = r.getCenterX();
			cy = r.getCenterY();

			// flip vertically around the center of the range
			th.identity();
			th.translate(-cx, -cy);
			th.scale(1.0, -1.0);
			th.translate(cx, cy);

			getGraphics2().transform(th);

			// Mode 0 plays the data as a type 0 metafile; mode 1 plays a type 1 metafile directly
			// when the options are not dirty, otherwise it inflates the data, renders it to a
			// bitmap through HighResPrinter and draws that at device coordinates; other modes draw
			// nothing.
			switch (imgData.getMode()) {
				case 0:
					Metafile meta = MetaFactory.createMetafile(0);
					meta.setFile(imgData.getData(), 2);

					meta.play(getGraphics2(), r, createMetaContext());
					break;
				case 1:
					if (!getRenderContext().isDirty()) {
						Metafile metaB = MetaFactory.createMetafile(1);
						metaB.setFile(imgData.getData(), 2);

						metaB.play(getGraphics2(), r, createMetaContext());
					} else {
						// th now holds the full current transform so the visible part of the range
						// can be mapped to device pixels.
						getGraphics2().getTransform(th);
						RenderOptions options = new RenderOptions();
						options.setPageSize(r);
						// Only the part of the range inside the clip bounds is rendered.
						PAN_CtlRange r1 = r.intersection(new PAN_CtlRange(getGraphics2().getClipBounds()), null);
						options.setSource(r1);

						// destination range in device coordinates
						PAN_CtlRange dest = new PAN_CtlRange();
						th.transform(r1.min, dest.min);
						th.transform(r1.max, dest.max);
						// The corners are put in order after the transform; x0 and y0 keep the
						// device origin and dest is shifted to start at zero, so the rendered
						// bitmap is drawn at (x0, y0).
						dest.sortpoints();
						int x0;
						x0 = (int) Math.rint(dest.min.x);
						int y0;
						y0 = (int) Math.rint(dest.min.y);

						dest.offset(new PAN_CtlPoint(dest.min.x, dest.min.y));

						options.setDestination(dest);

						int bkARGB;
						// The foreground colour is converted to the Windows RGB order and passed
						// as the render background.
						bkARGB = Util.jToWinRGB(getRenderContext().getForeground().getRGB());
						options.setBackground(bkARGB);
						// A failed initialisation is only logged; rendering is still attempted.
						boolean ok = HighResPrinter.isInitialized();
						if (!ok) {
							Messages.error("Failed to init EMF rendering");
						}

						long mark = System.currentTimeMillis();
						//Unpack the EMF.
						ByteArrayOutputStream emfOut = new ByteArrayOutputStream();
						// The data is inflated in 1 KB chunks until read returns no bytes; the
						// Inflater is ended in finally so its native resources are released even
						// on error.
						ByteArrayInputStream gzipIn = new ByteArrayInputStream(imgData.getData());
						Inflater decompresser = new Inflater();
						try {
							InputStream in = new InflaterInputStream(gzipIn, decompresser, 1024);
							int chunkSize = 1024;
							byte[] buffer = new byte[chunkSize];
							while (true) {
								int n;
								n = in.read(buffer, 0, chunkSize);
								if (n <= 0) {
									break;
								}
								emfOut.write(buffer, 0, n);
							}
						} finally {
							decompresser.end();
						}

						byte[] emfData;

						emfData = HighResPrinter.renderWithDefaults(options, emfOut.toByteArray());

						// A null result is reported as an interruption, which leaves this method
						// because only IOException is caught below.
						if (emfData == null) {
							throw new InterruptedException("Rendering interrupted");
						}

						long renderTime = System.currentTimeMillis() - mark;
						Messages.debugMsg("EMF Rendering time: " + renderTime);
						DibImage dib;
						dib = new DibImage();

						dib.setPreserveAlpha(false);

						ConvertedInputStream in;
						in = new ConvertedInputStream(new ByteArrayInputStream(emfData));
						try {
							long loadMark = System.currentTimeMillis();
							dib.read(in, false);
							long loadTime = System.currentTimeMillis() - loadMark;
							Messages.debugMsg("DIB loading time: " + loadTime);

							long drawMark = System.currentTimeMillis();
							Image image;
							image = dib.getImage();
							Color bgColor = null;

							// The bitmap is drawn on the underlying Graphics at the device origin
							// computed above, under the options' image lock.
							synchronized (options.getImageLock()) {
								getGraphics2().getGraphics().drawImage(image, x0, y0, bgColor, null);
							}
							image.flush();

							long drawTime = System.currentTimeMillis() - drawMark;
							Messages.debugMsg("Image drawing time: " + drawTime);
						} catch (IOException ee) {
							Messages.error("Error drawing image", ee);
						}
					}
					break;
				default:
					break;
			}
			// With graphical debugging on, the range is outlined in magenta.
			if (Messages.isGraphicalDebugEnabled()) {
				PAN_Rectangle box;
				box = new PAN_Rectangle(r);
				drawDebugBounds(box);
			}
		} catch (IOException ioe) {
			// IO errors are logged and the image is skipped; the finally block still restores the
			// transform.
			Messages.error("Detected IO Exception in Windows Metafile: File Corrupted!", ioe);
			return;
		} finally {
			getGraphics2().setTransform(restoreX);
		}
	}

	/**
	 * Draws the box unclipped in magenta and puts clip and colour back even if drawing throws.
	 */
	private void drawDebugBounds(PAN_Rectangle box) {
		if (box != null) {
			CGraphics2D g2 = getGraphics2();

			PAN_Shape clip = g2.getClip();

			Color gray = g2.getColor();
			try {
				g2.setClip(null);
				g2.setColor(Color.magenta);
				g2.draw(box);
			} finally {
				g2.setClip(clip);
				g2.setColor(gray);
			}

		}
	}

	/**
	 * No fake fill, joins-only test on, caps taken from the thickness (or 1 without one), no
	 * symbol cap marking.
	 */
	private void applyDefaultStroke() {
		updateStroke(false, true, -1, -1, false);
	}

	/**
	 * The null bkgd selects the Color overload, so this resolves with isDrawing false, the
	 * options' foreground as reference, no fill-path conversion and contrast allowed.
	 */
	private Color resolveColor(int color, byte flags) {
		return resolveColor(color, flags, false, null);
	}

	/**
	 * Colour of the layer named by the pen's level and width, or -1 (no colour) when there is no
	 * such layer.
	 */
	private int resolveLayerColor() {
		DisplayOptions opts = getRenderContext();
		LayoutRecord pen = getPen();
		PAN_LAYER lay = opts.getLayer((int) pen.getLevel(), (int) pen.getWidth());
		if (lay != null) {
			return lay.getColor();
		}
		return -1;
	}

	/**
	 * isDrawing is fixed to true and the two flags become fillPath and pensOff. resolveLineColor
	 * reaches this overload, so its isDrawing arrives here as fillPath and its isNewPath as
	 * pensOff.
	 */
	Color resolveColor(int c, byte flags, boolean fillPath, boolean pensOff) {
		return resolveColorFull(c, flags, true, null, fillPath, pensOff);
	}

	private Color resolveColor(int color, byte fillStyle, boolean isDrawing, Color bkgd) {
		return resolveColorFull(color, fillStyle, isDrawing, bkgd, false, false);
	}

	/**
	 * Turns a colour value plus alpha byte into a Color: alpha 0 gives null, -2 gives the
	 * reference colour, -1 gives null, the entity colour overrides the rest, -4 and -3 give black
	 * and white, and other values go through background, palette, flip and contrast handling in
	 * that order.
	 */
	private Color resolveColorFull(int c, byte flags, boolean isDrawing, Color bkgd, boolean fillPath, boolean pensOff) {

		DisplayOptions opts = getRenderContext();

		// an alpha of zero is not visible at all
		if (flags == 0)
			return null;

		// bkgd, when given, replaces the options' foreground as the reference for -2, contrast and
		// flipped decisions.
		Color savedFg = bkgd;

		if (savedFg == null) {
			savedFg = opts.getForeground();
		}

		switch (c) {
			case -2: {
				return savedFg;
			}

			case -1: { // no color / null
				return null;
			}

			default: {
				// the entity color overrides all other colors
				Color eo = getEntityColor();
				if (eo != null) {
					return eo;
				}

				switch (c) {
					case -4:
						return Color.black;
					case -3:
						return Color.white;
					default: {
						// With a background set, every remaining value becomes that background,
						// except that flipped and mirrored output turns near-white values (each
						// channel within 2 of 255) into white when drawing or cross references are
						// shown.
						Color background = opts.getBackground();

						if (background != null) {
							if (opts.isFlipped() && opts.isMirrored() && (isDrawing || opts.isXrefsVisible())
									&& (255 - (c & 0xff)) < 3 && (255 - ((c >> 8) & 0xff)) < 3
									&& (255 - ((c >> 16) & 0xff)) < 3) {
								return Color.white;
							}
							return background;
						}

						if (!opts.isColorMatching()) {

							// Palette mode clamps the value into the palette, values below -4
							// going to entry 0. For fill paths the value is first converted by
							// jToWinRGB and capped at the last entry, and fillPath is cleared, so
							// the fill-path branch below only runs when colour matching is on.
							int palette[] = opts.getPalette();

							if (fillPath) {
								c = Util.jToWinRGB(c);

								if (c >= palette.length)
									c = palette.length - 1;
								fillPath = false;
							}

							c = palette[c < -4 ? 0 : c >= palette.length ? palette.length - 1 : c];
						}

						// Flipped output ignores the computed colour: white for pure-white drawing
						// in mirrored mode or when the reference is dark (all channels under 128),
						// black otherwise.
						if (opts.isFlipped()) {
							if (opts.isMirrored() && isDrawing && (c & 0xffffff) == 0xffffff) {
								return Color.white;
							} else if (savedFg.getRed() < 128 && savedFg.getGreen() < 128 && savedFg.getBlue() < 128) {
								return Color.white;
							} else {
								return Color.black;
							}
						}

						Color resolvedColor;
						// Alpha -1 means opaque; any other alpha goes into the top byte. Only the
						// non-fill-path translucent case converts with winToJRGB; fill paths use
						// the value as it is.
						if (fillPath) {
							if (flags == -1)
								resolvedColor = new Color(c & 0xffffff);
							else
								resolvedColor = new Color((c & 0xffffff) | (flags << 24), true);
						} else if (flags == -1) {
							resolvedColor = cachedRgbColor(c);
						} else {
							int argb = (Util.winToJRGB(c) & 0xffffff) | (flags << 24);
							resolvedColor = new Color(argb, true);
						}

						// Contrast adjustment is skipped when pens are off or output is mirrored.
						if (!pensOff && !opts.isMirrored()) {
							return contrastColor(resolvedColor, savedFg);
						}
						return resolvedColor;
					}
				}
			}
		}
	}

	/**
	 * A colour equal in RGB to the reference becomes white on a dark reference and black on a
	 * light one, keeping its alpha, so black on a black foreground turns white. In smoothed mode
	 * opaque white or black is likewise replaced by whichever contrasts with the reference.
	 */
	private Color contrastColor(Color c, Color savedFg) {
		if ((c.getRGB() & 0xffffff) == (savedFg.getRGB() & 0xffffff)) {
			if (savedFg.getRed() < 128 && savedFg.getGreen() < 128 && savedFg.getBlue() < 128)
			{
				return c.getAlpha() == 0xff ? Color.white : new Color(0xff, 0xff, 0xff, c.getAlpha());
			} else {
				return c.getAlpha() == 0xff ? Color.black : new Color(0x00, 0x00, 0x00, c.getAlpha());
			}
		} else {
			if (getRenderContext().isSmoothed() && (c.equals(Color.white) || (c.equals(Color.black)))) {
				if (savedFg.getRed() < 128 && savedFg.getGreen() < 128 && savedFg.getBlue() < 128)
					return Color.white;
				else
					return Color.black;
			}

			return c;
		}
	}

	private Color cachedRgbColor(int c) {
		if (colorCache == null) {
			colorCache = new IntHashtable();
		}
		return Util.getRGBColor(c, colorCache);
	}

	/**
	 * Resolves fillColor from the pen and, when withFill is set, hands the paint to the fill
	 * manager. Outside clip-inactive mode the pen alpha is scaled by the global transparency. Pen
	 * count bits 0x100 and 0x200 replace the colour with the plated or non-plated hole colour
	 * unless the options use the native colour, plated taking precedence.
	 */
	void applyStyle(boolean withFill, boolean clipInActive) {
		LayoutRecord pen = getPen();
		int c = pen.getKind();
		byte flags = pen.getFlagsA();
		if (!clipInActive)
			flags = multiplyAlpha(flags, getRenderContext().getGlobalTransparency());
		boolean useHole1 = (pen.getCount() & 0x100) != 0 && !getRenderContext().usesNativePlatedHoleColor();
		boolean useHole2 = (pen.getCount() & 0x200) != 0 && !getRenderContext().usesNativeNonPlatedHoleColor();
		boolean usingDrillHoles = useHole1 || useHole2;
		if (usingDrillHoles) {
			if (useHole1) {
				c = getRenderContext().getPlatedHoleColor();
			} else if (useHole2) {
				c = getRenderContext().getNonPlatedHoleColor();
			}
		}

		if (c == BY_LAYER_INDEX) {
			c = resolveLayerColor();
		}
		// The colour is resolved again only when index or alpha changed; colorChanged tells
		// updateStroke whether the scale looked up for the index changed too.
		if (c != fillIndex || flags != fillAlpha) {
			colorChanged = getRenderContext().getScale(c) != getRenderContext().getScale(fillIndex);
			// Hole colours are resolved as fill paths with pens off, so no contrast adjustment
			// applies to them.
			fillColor = usingDrillHoles ? resolveColorFull(c, flags, false, null, true, true) : resolveColor(c, flags);
			fillIndex = c;
			fillAlpha = flags;
		}

		if (withFill) {
			// While the blend context needs compositing, the fill goes to the fill manager fully
			// opaque (0xff) instead of with the pen's fill alpha.
			byte fillFlags = (ensureCompositeContext(false) != null && ensureCompositeContext(false).needsCompositing()) ? (byte) 0xff : getPen()
					.getFlagsB();

			if (!clipInActive)
				fillFlags = multiplyAlpha(fillFlags, getRenderContext().getGlobalTransparency());

			FillSetting paint = getPaintState();

			// handle override drill hole colors here
			if (useHole1) {
				// A hole fill keeps the paint's alpha when the paint is solid: alpha 0x80 with
				// hole colour 0x00ff0000 gives 0x80ff0000. The override FillSetting is only
				// updated when its RGB value differs.
				int holeFill = getRenderContext().getPlatedHoleColor();
				if (paint.hasSolidColor()) {
					holeFill = ((paint.getColorSettings().getAlpha() << 24) | (0x00ffffff & holeFill));
				}

				if (fillOverrideA == null)
					fillOverrideA = new FillSetting();
				FillSetting.SolidFill solid = fillOverrideA.getColorSettings();
				if (solid.getRgb() != holeFill)
					solid.setColor(new FillSetting.SpecialColor(holeFill));
				paint = fillOverrideA;
			} else if (useHole2) {
				int holeFill = getRenderContext().getNonPlatedHoleColor();
				if (paint.hasSolidColor()) {
					holeFill = ((paint.getColorSettings().getAlpha() << 24) | (0x00ffffff & holeFill));
				}

				if (fillOverrideB == null)
					fillOverrideB = new FillSetting();
				FillSetting.SolidFill solid = fillOverrideB.getColorSettings();
				if (solid.getRgb() != holeFill)
					solid.setColor(new FillSetting.SpecialColor(holeFill));
				paint = fillOverrideB;
			}

			// The layer colour is looked up on every call and passed along with the chosen paint.
			stateHolder.updateFill(paint, resolveLayerColor(), clipInActive, fillFlags, getGraphics2(), usingDrillHoles);
		}
	}

	/**
	 * Puts the pen colour into a neutral state: none for pen kind -1, otherwise opaque white, and
	 * asks the fill manager for a white fill; fillIndex is left as it was.
	 */
	void resetStyle(boolean withFill, boolean clipInActive) {
		if (getPen().getKind() == -1)
		{
			fillColor = (null);
		} else {
			fillColor = (Color.WHITE);
			fillAlpha = -1;
		}
		if (withFill) {
			stateHolder.applyWhiteFill(getPaintState());
		}
	}

	/**
	 * Pen count bit 0x80 suppresses the line colour unless pads are filled. With filling enabled
	 * the colour is cached by index and alpha; with filling off it is resolved only under
	 * forceApply and cached under index -2, so the next call with any other index resolves again.
	 * A null colour comes back as FillRenderManager.TRANSPARENT, never as null.
	 */
	private Color resolveLineColor(int c, byte alpha, boolean isDrawing, boolean forceApply, boolean isNewPath) {
		if ((getPen().getCount() & 0x80) != 0 && !getRenderContext().isPadFilled())
		{
			c = -1;
		}

		if (c != lineIndex || alpha != lineAlpha) {
			if (getRenderContext().isFillingEnabled()) {
				lineColor = resolveColor(c, alpha, isDrawing, isNewPath);
				lineIndex = c;
				lineAlpha = alpha;
			} else if (forceApply) {
				lineColor = resolveColor(c, alpha, isDrawing, isNewPath);
				lineIndex = -2;
				lineAlpha = -1;
			} else {
				lineIndex = -1;
				lineAlpha = -1;
				lineColor = null;
			}
		}
		return lineColor != null ? lineColor : FillRenderManager.TRANSPARENT;
	}

	/**
	 * Clipping with a header remaps the index through the cache; a by-block index in that case, or
	 * a by-layer index, turns forceApply off, and by-layer takes the caller's layer index. The
	 * alpha passed on is the product of the given alpha and the colour's own.
	 */
	Color resolveSpecialColor(FillSetting.SpecialColor value, int layerIndex, byte alpha, boolean isDrawing, boolean clip, boolean isNewPath) {
		int index = value.getIndex();
		boolean globalAlpha = true;

		RecordHeader header = getPatternState();
		if (clip && header != null) {
			if (index == BY_BLOCK_INDEX) {
				globalAlpha = false;
			}
			index = getStateStack().applyAlpha(index, header);
		}
		if (index == BY_LAYER_INDEX) {
			index = layerIndex;
			globalAlpha = false;
		}

		// The computed globalAlpha is passed as forceApply and the isDrawing argument as
		// isDrawing.
		return resolveLineColor(index, multiplyAlpha(alpha, value.getAlpha()), isDrawing, globalAlpha, isNewPath);
	}

	/**
	 * Multiplies two alphas stored as bytes, with 0xff (the byte -1) as identity: 0x80 and 0x80
	 * give 128 * 128 / 255 = 64.
	 */
	private static byte multiplyAlpha(byte a0, byte a1) {
		if (a0 == (byte) 0xff)
			return a1;
		if (a1 == (byte) 0xff)
			return a0;
		return (byte) ((a0 & 0xff) * (a1 & 0xff) / 255);
	}

	/**
	 * An entity in mode 2 widens the stroke by 2, divided by scale unless onlyJoins. The options
	 * may replace the width for the pen's colour index, and a replaced width is not scaled with
	 * the transform. Line styles give a dashed stroke; otherwise width 0 gives the shared
	 * hairline, width 1 with onlyJoins the shared unit stroke, and anything else a new basic
	 * stroke.
	 */
	private CStroke createStroke(boolean onlyJoins, double lineWidth, int startCap, int endCap, boolean markIfSymbols) {
		ValueSettings lsValues = getFillState();
		StyleSettings lsPat = getBrushState();
		Vec2DShowEntity sieChk = getEntity();

		if (sieChk != null && sieChk.getMode() == 2) {
			lineWidth += (onlyJoins) ? 2.0 : 2.0 / getGraphics2().getScale();
		}

		int lc = getPen().getKind();
		if (lc == BY_LAYER_INDEX) {
			lc = resolveLayerColor();
		}

		double w0 = getRenderContext().lookupScale(lc, lineWidth);

		boolean cacheAdjust = false;
		if (w0 != lineWidth) {
			lineWidth = w0;
			cacheAdjust = true;
		}

		CStroke stroke = null;

		if (getRenderContext().isLinestyleEnabled() && lsValues != null && lsPat != null && lsPat.getValues() != null) {
			// The start cap is passed only when symbol marking is requested; otherwise 0.
			stroke = createDashedStroke((float) lineWidth, getFillState(), getBrushState(), markIfSymbols ? startCap : 0, endCap);
		} else {

			if (lineWidth == 0) {
				return getHairlineStroke();
			}

			if (lineWidth == 1 && onlyJoins) {
				return getUnitStroke();
			}

			stroke = Graphics2DFactory.createBasicStroke((float) lineWidth, startCap, endCap, 3.0f, null, 0.0f);
		}

		// The shared strokes returned above skip this line, so they are never modified here.
		stroke.setScaledLineWidth(!onlyJoins && !cacheAdjust);
		return stroke;
	}

	/**
	 * Turns the style's dash values into floats multiplied by the value multiplier. A negative
	 * first value adds its unscaled magnitude as an extra leading entry, and an odd count gets a
	 * final 0: {-2, 3, 4} with k = 1 gives {2, 2, 3, 4, 0}, and {5, 2} with k = 2 gives {10, 4}.
	 */
	private CStroke createDashedStroke(float lineWidth, ValueSettings lsValues, StyleSettings lsPat, int startCap, int endCap) {
		double k = lsValues.getValue(); // line value multiplier
		if (k == 0.0)
			k = 1.0;

		double ary[] = lsPat.getValues();
		int z = lsPat.getCount();
		// pad extra slot for the leading offset if negative
		int length = z;
		if (ary[0] < 0.0)
			length++;
		// pad for final gap
		if (z % 2 != 0)
			length++;

		float dash[] = new float[length];

		for (int i = 0, j = 0; i < length; i++, j++) {
			if (i < z) {
				if (i == 0 && ary[i] < 0.0) {
					dash[0] = (float) Math.abs(ary[i]);
					j++;
				}
				dash[j] = (float) (k * Math.abs(ary[i]));
			} else if (j < dash.length) {
				dash[j] = 0.0f;
			}
		}

		CStroke stroke = Graphics2DFactory
				.createBasicStroke(lineWidth, startCap, endCap, 3.0f, dash, 0.0f);

		// Dash lengths follow the transform only when the style is enabled.
		stroke.setScaledLineStyle(lsPat.isEnabled());
		return stroke;
	}

	/**
	 * Without line weights, a non-fake-fill pen with negative start and no entity just gets the
	 * unit stroke and records its keys. When caps and joins are hidden, caps are forced to 0 and
	 * 2. The stroke is rebuilt only when the dirty flag, pen start, pen first value, requested
	 * caps or colorChanged differ from the last build.
	 */
	private void updateStroke(boolean isFakeFill, boolean onlyJoins, int startCap, int endCap, boolean markSymbols) {

		int st = getPen().getStart();
		int sw = getPen().getFirst();

		if (!isFakeFill && !getRenderContext().isLineWeightEnabled() && st < 0 && getEntity() == null)
		{
			this.graphics.setStroke(getUnitStroke());
			strokeType = st;
			strokeWidth = -1;
			lastCapStart = -1;
			lastCapEnd = -1;
			return;
		}

		if (!isFakeFill && !getRenderContext().isLineCapsJoinsVisible()) {
			startCap = 0;
			endCap = 2;
		}

		// only rebuild the stroke when something changed
		if (stateDirty || st != strokeType || sw != strokeWidth || startCap != lastCapStart || endCap != lastCapEnd
				|| colorChanged) {
			boolean needsTestOnlyJoins = true;
			double lineWidth = 1;
			Thickness lineThickness = getLineState();

			// Thickness settings apply only with line weights or a fake fill; otherwise the width
			// stays 1 and the joins-only test stays on.
			if (isFakeFill || getRenderContext().isLineWeightEnabled()) {
				needsTestOnlyJoins = onlyJoins;

				if (lineThickness != null) {
					needsTestOnlyJoins = lineThickness.isEnabled();
					lineWidth = lineThickness.getWidth();
				}
			}

			lastCapStart = startCap;
			lastCapEnd = endCap;

			// A cap of -1 falls back to the thickness cap, or 1 without a thickness; the keys
			// stored above keep the requested values, not these.
			startCap = startCap != -1 ? startCap : lineThickness != null ? lineThickness.getStartCap() : 1;
			endCap = endCap != -1 ? endCap : lineThickness != null ? lineThickness.getEndCap() : 1;

			this.graphics.setStroke(createStroke(needsTestOnlyJoins, lineWidth, startCap, endCap, markSymbols));
			// A fake fill built with line weights off stores -2 so the next ordinary stroke is
			// rebuilt.
			if (!getRenderContext().isLineWeightEnabled() && isFakeFill) {
				strokeWidth = -2;
			} else {
				strokeWidth = sw;
			}
			strokeType = st;

			stateDirty = false;
			colorChanged = false;
		}
	}

	/**
	 * Grows the pool to at least size, keeping existing transforms, and returns the whole array,
	 * which may be longer than asked; callers always get the same objects back.
	 */
	private Transform2D[] getTransforms(int size) {
		if (transformPool == null || transformPool.length < size) {
			Transform2D p2[] = new Transform2D[size];
			int start = 0;
			if (transformPool != null) {
				start = transformPool.length;
				System.arraycopy(transformPool, 0, p2, 0, start);
			}
			for (int i = start; i < p2.length; i++) {
				p2[i] = new Transform2D();
			}
			transformPool = p2;
		}
		return transformPool;
	}

	/**
	 * Same growth rule as getTransforms, for matrices.
	 */
	private HMatrix[] getMatrices(int size) {
		if (matrixPool == null || matrixPool.length < size) {
			HMatrix p2[] = new HMatrix[size];
			int start = 0;
			if (matrixPool != null) {
				start = matrixPool.length;
				System.arraycopy(matrixPool, 0, p2, 0, start);
			}
			for (int i = start; i < p2.length; i++) {
				p2[i] = new HMatrix();
			}
			matrixPool = p2;
		}
		return matrixPool;
	}

	private PAN_Arc getArc() {
		if (arcScratch == null)
			arcScratch = new PAN_Arc();
		return arcScratch;
	}

	/**
	 * Returns the one shared point reset to the origin; a second call in the same method returns
	 * the same object and clears it again.
	 */
	private PAN_CtlPoint getScratchPoint() {
		if (pointScratch == null)
			pointScratch = new PAN_CtlPoint();
		else
			pointScratch.setPoint(0.0, 0.0, 0.0);
		return pointScratch;
	}

	/**
	 * Returns the one shared polygon reset for size points, discarding what it held.
	 */
	private PAN_CtlPolygon getPolygon(int size) {
		if (polygonScratch == null)
			polygonScratch = new PAN_CtlPolygon(size);
		else
			polygonScratch.reset(size);
		return polygonScratch;
	}

	/**
	 * Unlike the transform pool, growing replaces every rectangle with a new one.
	 */
	private PAN_Rectangle[] getRectangles(int size) {
		if (rectScratch == null || rectScratch.length < size) {
			rectScratch = new PAN_Rectangle[size];
			for (int i = 0; i < rectScratch.length; i++) {
				rectScratch[i] = new PAN_Rectangle();
			}
		}
		return rectScratch;
	}

	private double[] getScratchArray() {
		if (pathCoords == null) {
			pathCoords = new double[6];
		}
		return pathCoords;
	}

	/**
	 * Sends SOMEBITS for the clip bounds at most once every 250 ms and returns the new mark,
	 * otherwise returns mark unchanged; an interrupt during the 10 ms wait is swallowed.
	 */
	long notifyObserver(long mark, ImageObserver observer, PAN_Rectangle clip, Object imgObj) {
		long chk = System.currentTimeMillis();

		// 4 fps
		if (chk - mark >= 1000 / 4) {
			observer.imageUpdate(null, ImageObserver.SOMEBITS, (int) clip.getX(), (int) clip.getY(), (int) clip.getWidth(),
					(int) clip.getHeight());

			if (imgObj != null) {
				try {
					// Object.wait needs the monitor of imgObj, so it is taken here.
					synchronized (imgObj) {
						imgObj.wait(10);
					}
				} catch (InterruptedException ee) {
				}
			}
			mark = chk;
		}

		return mark;
	}

	/**
	 * The size is only used on first creation; later calls return the same path whatever size is
	 * asked.
	 */
	private CGeneralPath getGeneralPath(int size) {
		if (glyphPath == null) {
			glyphPath = Graphics2DFactory.createGeneralPath(size);
		}
		return glyphPath;
	}

	/**
	 * Converts a given glyph into a CGeneralPath, reusing a shared path.
	 * 
	 * @param glyph The glyph to convert.
	 * @return The resulting CGeneralPath.
	 */
	private CGeneralPath glyphToPath(Glyph glyph) {
		// The returned path is shared, so converting the next glyph overwrites it; each caller
		// draws it before asking for another.
		return glyph.toPath(getGeneralPath(glyph.getCharCode()));
	}

	private CStroke getHairlineStroke() {
		if (hairlineStroke == null) {
			hairlineStroke = Graphics2DFactory.createBasicStroke(0F);
		}
		return hairlineStroke;
	}

	private CStroke getUnitStroke() {
		if (unitStroke == null) {
			unitStroke = Graphics2DFactory.createBasicStroke(1F);
		}
		return unitStroke;
	}

	private FillRenderManager.FillRenderer getFillPaint() {
		return stateHolder.getRenderer();
	}

	@Override
	public void visit(OverlayObjectRecord overlayObject) throws IOException, InterruptedException {
		CGraphics2D g2d = getGraphics2();
		// The transform is copied so anything the provider does to it is undone in finally.
		Transform2D xForm = new Transform2D(g2d.getTransform());
		try {
			OverlayProvider provider = getRenderContext().getOverlayProvider();
			boolean painted = false;
			PAN_Overlay[] overlays = provider.getOverlays();
			if (overlays != null) {
				for (int i = 0; i < overlays.length; i++) {
					// The first overlay whose id matches the record name and whose parent id
					// equals the options' timestamp is painted on the underlying Graphics; later
					// matches are ignored.
					if (overlays[i].getOverlayID().equals(overlayObject.getName())
							&& overlays[i].getParentID() == getRenderContext().getTimestamp()) {
						painted = provider.paintOverlay(overlays[i], g2d.getGraphics());
						break;
					}
				}
			}

			if (!painted) {
				overlayVisible = false;
			}
		} finally {
			g2d.setTransform(xForm);
		}
	}

	boolean isVisible() {
		return overlayVisible;
	}

	@Override
	public void visit(PathRecord pathRecord) throws IOException, InterruptedException {

		boolean isSmoothed = this.graphics.isAntiAliasing();

		// Pen count bit 0x002 turns anti-aliasing off for this path; bits 0x010 or 0x020 keep the
		// stroke control hint from being switched on for the outline.
		boolean smoothedHero = (getPen().getCount() & 0x002) != 0;
		boolean testForXorHero = (getPen().getCount() & 0x030) != 0;

		int smHint;
		smHint = getGraphics2().getStrokeControl();
		Transform2D fullRooTxHero = getGraphics2().getFullTransform(null);
		boolean optimizedFill;
		// A non-drawable path under a transform with no rotation, or only a trivial one, is filled
		// without anti-aliasing.
		optimizedFill = !pathRecord.isDrawable() && (!fullRooTxHero.isRotated() || fullRooTxHero.isTrivialRotationMatrix());
		if (smoothedHero || optimizedFill)
			getGraphics2().setAntiAliasing(false);

		CGeneralPath path;
		path = pathRecord.getPath();

		if (path != null) {
			Color color;
			color = getFillColor();

			boolean delayTurnOn = false;
			if (!getFillPaint().isTransparent() && pathRecord.getFillRule() != 0)
			{
				getFillPaint().applyPaint(getGraphics2());
				boolean skipPainting = false;

				// With no outline colour, an optimized fill checks its device size: when both
				// sides reach one unit the fill uses stroke control 1, otherwise it becomes a
				// hairline through the bounds. Bounds 0.4 wide and 10 high give a vertical line at
				// the centre x from y to maxY.
				if (optimizedFill && color == null) {
					PAN_Rectangle boundsHero = path.getBounds();

					// see if X or Y go sub-pixel
					boolean xHero = fullRooTxHero.transformX(boundsHero.getWidth()) < 1.0;
					boolean yHero = fullRooTxHero.transformY(boundsHero.getHeight()) < 1.0;

					if (!xHero && !yHero) {
						getGraphics2().setStrokeControl(1);
					} else {
						// sub-pixel shapes are drawn as a hairline instead of filled
						skipPainting = true;

						CGraphics2D g = getGraphics2();
						CStroke st = g.getStroke();
						g.setStroke(getHairlineStroke());
						double dx = xHero ? boundsHero.getCenterX() : boundsHero.getX();
						double dy = yHero ? boundsHero.getCenterY() : boundsHero.getY();
						double dw = xHero ? boundsHero.getCenterX() : boundsHero.getMaxX();
						double dh = yHero ? boundsHero.getCenterY() : boundsHero.getMaxY();

						g.drawLine(dx, dy, dw, dh);
						g.setStroke(st);
					}
				} else {
					// The stroke control hint is set to 1 for the outline only when it was not
					// already 1 and no XOR bits are set; finally restores it.
					delayTurnOn = (smHint != 1) && !testForXorHero;
				}

				if (!skipPainting) {
					getGraphics2().fill(path);
				}

				if (optimizedFill && color == null) {
					getGraphics2().setStrokeControl(smHint);
				}
			} else
				delayTurnOn = (smHint != 1) && !testForXorHero;
			if (delayTurnOn)
				getGraphics2().setStrokeControl(1);
			try {
				if (color != null) {

					getGraphics2().setColor(color);
					// Symbol marking is on here, so a dashed path stroke keeps its start cap.
					updateStroke(false, true, -1, -1, true);
					getGraphics2().draw(path);
				}
			} finally {
				if (delayTurnOn)
					getGraphics2().setStrokeControl(smHint);
			}
		}

		// unset smooth rendering if set
		if (smoothedHero || optimizedFill) {
			getGraphics2().setAntiAliasing(isSmoothed);
		}

	} //visitPath

	/**
	 * Copies the options an embedded metafile uses into a new PlayOptions with caching off.
	 */
	private PlayOptions createMetaContext() {
		DisplayOptions opt = getRenderContext();

		PlayOptions cx = new PlayOptions();
		cx.setForeground(opt.getForeground());
		cx.setBackground(opt.getBackground());
		cx.setFlipped(opt.isFlipped());
		cx.setImageObserver(opt.getImageObserver());
		cx.setOwner(opt.getOwner());
		cx.setImage(opt.getImage());
		cx.setRenderer(opt.getRenderer());
		cx.setCaching(false);
		cx.setScaled(opt.isScaled());
		cx.setFilled(opt.isFilled());
		return cx;

	}

	/**
	 * Returns the one sub-renderer retargeted to g2 with this renderer's style inputs, a copy of
	 * the pen and the header; its stroke is marked dirty and its colour reset, as clipped when pen
	 * count bits 0x30 are set. Each call reconfigures and returns the same object.
	 */
	public RecordRenderer forGraphics(CGraphics2D g2) {
		if (subRenderer == null) {
			subRenderer = new RecordRenderer(g2, getRenderContext(), getStateStack());
		} else {
			subRenderer.setGraphics(g2);
		}

		if (layoutScratch == null)
			layoutScratch = new LayoutRecord();

		subRenderer.setStyles(fillState, brushState);
		subRenderer.setLineState(lineState);
		subRenderer.setPaintState(paintState);
		subRenderer.markStateDirty(null);
		layoutScratch.copyFrom(pen);
		subRenderer.setLayout(layoutScratch);
		subRenderer.setRecordHeader(patternState);

		boolean clipped = (pen.getCount() & 0x30) != 0;
		subRenderer.resetStyle(true, clipped);
		return subRenderer;

	}

	void setObserverTime(long observerTime) {
		this.observerTime = observerTime;
	}

	long getObserverTime() {
		return observerTime;
	}

	/**
	 * Without forced transparency this always answers true. Otherwise the outline is needed when,
	 * for display, the paint is not solid or its colour value differs from color.getRGB(), the
	 * colour is translucent, the graphics holds a paint, the thickness is disabled or wider than
	 * one, or line styles are active with both style inputs set.
	 */
	boolean isCompositingNeeded(Color color, boolean isDisplay) {
		if (getRenderContext().isTransparencyForced()) {
			FillSetting paint = getPaintState();
			Thickness thickness = getLineState();
			boolean differsFromFill = isDisplay
					&& (paint == null || !paint.hasSolidColor() || paint.getColorSettings().getRgb() != color.getRGB());
			return differsFromFill || color.getAlpha() < 255 || this.graphics.getPaint() != null
					|| (thickness != null && (!thickness.isEnabled() || thickness.getWidth() > 1.0))
					|| (getRenderContext().isLinestyleEnabled() && getFillState() != null && getBrushState() != null);
		}

		return true;
	}

}
