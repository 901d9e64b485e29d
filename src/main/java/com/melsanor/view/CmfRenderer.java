package com.melsanor.view;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.OverlayProvider;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.BandListView;
import com.melsanor.model.Layer;
import com.melsanor.model.OverlayEntry;
import com.melsanor.model.OverlayPage;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Class to draw <code>Layers</code> using the enhanced CMF display list if
 * available.
 */
public class CmfRenderer extends ImageRenderer2 {

	/**
	 * Adds no state of its own; all fallback rendering comes from ImageRenderer2.
	 */
	public CmfRenderer() {
		super();
	}

	/**
	 * This method determines if enhanced CMF renditions are on and dispatches
	 * the rendition accordingly. 
	 * 
	 * @param goraphics 	The graphics context to draw in.
	 * @param options 		The options to use to draw the entity.
	 * @param model			The entity to draw.	 

	 * @return  one of the RESULT_* categories (COMPLETE, PARTIAL, NONE).
	 */
	@Override
	public int renderModel(Graphics goraphics, RenderOptions options,
			Layer model) throws InterruptedException {
		// Stays RESULT_NONE unless the display list is actually played.
		int result = TileRenderer.RESULT_NONE;
		DisplayOptions displayOpts = null;
		DisplayList cmfEngine = null;
		CGraphics2D g2d = Graphics2DFactory.createGraphics2D(goraphics);
		Transform2D cmfTransform = ViewTransform.computeTransform(options);

		// Everything read here is restored in the finally block, so the caller's context is
		// unchanged even when drawing fails.
		Transform2D savedT2D = g2d.getTransform();
		PAN_Shape	savedClip = g2d.getClip();
		boolean 	saveAA = g2d.isAntiAliasing();
		int 		saveImageOption = g2d.getImageColorOption();
		boolean 	saveEnhance = g2d.isEnhanceThinLines();

		// Overlay entries draw through the CMF engine of their inner band list; plain band lists
		// fall back to the superclass when there is no engine or tiled rendering is selected.
		if (model instanceof OverlayEntry) {
			OverlayEntry ove = (OverlayEntry) model;
			cmfEngine = ((BandListView) ove.getInner()).getCmfEngine();
			// Overlays combine the view matrix from the options with the CMF transform, whereas
			// band lists apply the CMF transform alone.
			// A null render context means there is nothing to draw, so the method returns before
			// the try block and no graphics state has been changed.
			displayOpts = ove.render(options);
			if (displayOpts == null)
				return TileRenderer.RESULT_NONE;
			concatTransform(g2d, options, cmfTransform);
			
			// The overlay's share ID serves as the display options timestamp.
			displayOpts.setTimestamp(ove.getOverlay().getShareID());
			
			// The overlay provider uses the context's model, not the entry itself, so nested
			// overlays come from the page that holds this entry.
			renderOverlays(displayOpts, options, (BandListView)ove.getContext().getPageModel());
		} else {
		    BandListView bandlist = (BandListView) model;
		    
			cmfEngine = bandlist.getCmfEngine();
			// With no CMF engine, or with tiled rendering selected, the superclass handles the
			// whole rendition and nothing below runs.
			if (cmfEngine == null || bandlist.isTiledRendering2()) {
				return super.renderModel(goraphics, options, model);
			}
			
			displayOpts = bandlist.getRenderContext(options);
			if (displayOpts == null)
				return TileRenderer.RESULT_NONE;				

			g2d.transform(cmfTransform);
			renderOverlays(displayOpts, options, (BandListView)model);
		}

		try {
			long start = System.currentTimeMillis();

			try {

				// Each feature is enabled only when anti-aliasing is on and the matching support
				// bit is set in the options.
				if (options.isAntiAliasing()) {
					if (computeClipRange(options)) {
						g2d.setAntiAliasing(true);
						g2d.setEnhanceThinLines(options.isEnhanceThinLines());					
					}
					
					if (useImageAntiAliasing(options))
						g2d.setImageAntiAliasing(true);
					
					if (useInterpolation(options))
						g2d.setInterpolation(1);
				}

				// Handle monochrome/reverse-video images.
				if (options.isModeEnabled(8388608)
						&& !options.isModeEnabled(33554432)) {
					// Image color option 1 is set only when the first mode bit is on and the
					// second is off.
					g2d.setImageColorOption(1);
				}

				// A positive return is mapped to RESULT_COMPLETE below; zero or negative values
				// are returned unchanged.
				result = cmfEngine.draw(g2d, displayOpts);

				Messages.debugMsg("Play display list: " + result + ", time: "
						+ (System.currentTimeMillis() - start));
				
				// Any positive result counts as a complete rendition.
				if (result > 0)
					result = TileRenderer.RESULT_COMPLETE;

			} catch (IOException e) {
				// A read failure is reported as RESULT_NONE; the finally block still restores the
				// graphics state.
				Messages.error("Failed to play display list", e);
				return TileRenderer.RESULT_NONE;
			}
		} 
		finally {
			g2d.setTransform(savedT2D);
			g2d.setClip(savedClip);
			g2d.setAntiAliasing(saveAA);
			g2d.setImageColorOption(saveImageOption);
			g2d.setEnhanceThinLines(saveEnhance);
		}

		return result;
	}

	/**
	 * This method concatenates the view transform with the given CMF custom
	 * transform and applies it to the 2D graphics.
	 * 
	 */
	private void concatTransform(CGraphics2D g, RenderOptions options,
			Transform2D cmfTransform) {
		// The CMF transform is applied on top of the options matrix, and the product is
		// concatenated onto the current graphics transform.
		Transform2D t2d = new Transform2D(options.getTransfrom());
		t2d.applyTransform(cmfTransform);
		g.transform(t2d);
	}

	/**
	 * This method specifies overlays to show in the rendering. 
	 * 
	 */
	private void renderOverlays(DisplayOptions displayOpts, final RenderOptions baseOptions, 
			final BandListView bandListView) {
		
		// The provider is queried while the display list plays, so it reads the band list's
		// overlays at draw time, not when it is installed.
		displayOpts.setOverlayProvider(new OverlayProvider() {
			@Override
			public PAN_Overlay[] getOverlays() {
				return bandListView.getOverlays();
			}

			@Override
			public boolean paintOverlay(PAN_Overlay po, Graphics g)
					throws InterruptedException {
				// An overlay with no entry on the page is reported as not painted.
				OverlayEntry ove = findOverlayView(po, bandListView);
				if (ove == null)
					return false;
				OverlayRendition view = ove.getView();
				// The copy keeps per-overlay changes (page, mode, transform, background) out of
				// the shared base options.
				RenderOptions options = new RenderOptions(baseOptions); // Make a copy												
				// Set the page: one for each view.
				options.setPage(po.getPage());
				options.disableMode(1);
				PAN_CtlRange r = po.getSrcExtents();
				HMatrix translationMatrix = HMatrix.IDENTITY();
				// When flag 8 is set, the file's insertion rotation and flip are baked into
				// translationMatrix, and the source extents are mapped through that same
				// transform.
				if ((po.getFlags() & 8) != 0) {
					PAN_CtlFileInfo info = po.getFileInfo();
					PAN_CtlFileInfo.Ins ins = info.getInsertion();
					if (ins.flip != 0 || ins.rot != 0) {
						Transform2D t2d = ViewTransform.applyRotationFlip(
								new Transform2D(), info.getPageSize(), Util
										.getValidFileRotation(ins.rot),
								ins.flip);
						t2d.getMatrix();

						translationMatrix.setElement(0, 0, t2d.getM11());
						translationMatrix.setElement(0, 1, t2d.getM12());
						translationMatrix.setElement(1, 0, t2d.getM21());
						translationMatrix.setElement(1, 1, t2d.getM22());
						translationMatrix.setElement(0, 3, t2d.getXOffset());
						translationMatrix.setElement(1, 3, t2d.getYOffset());
						r = TransformUtil.transformRangeInto(t2d, r,
								new PAN_CtlRange());
					}
				}
				HMatrix inverseMatrix = HMatrix.IDENTITY();
				// The overlay matrix is built as transform × scale-to-unit × Y-flip × insertion,
				// then pre-multiplied by the base transform when there is one.
				if (po.getTransform() != null) {
					// Flip the Y axis of the overlay page.
					if (po.getFileInfo().getType() != 2) {
						Transform2D t2d = new Transform2D();
						inverseMatrix
								.translate(
										new PAN_CtlPoint(0.0, po.getFileInfo()
												.getPageSize().height()),
										false);
						inverseMatrix.scale(1.0, -1.0, 1.0, false);
						t2d.setTransform(inverseMatrix);
					}
					HMatrix js = HMatrix.IDENTITY();
					// Maps the source extents onto the unit square; for example, an extent of x
					// 100..300 gives scale 1/200 and offset −0.5. A zero width or height makes
					// these factors infinite.
					double scalex = (1.0 / r.width());
					double scaley = (1.0 / r.height());
					js.translate(new PAN_CtlPoint(-(r.getMinX() * scalex),
							-(r.getMinY() * scaley)), true);
					js.scale(scalex, scaley, 1.0, true);
					HMatrix tempMatrix = js.mult(inverseMatrix).mult(
							translationMatrix);
					HMatrix overlayMatrix = po.getTransform().mult(tempMatrix);
					HMatrix baseTotalTransformation = baseOptions
							.getTransfrom();
					if (baseTotalTransformation == null)
						options.setTransform(overlayMatrix);
					else
						options.setTransform(baseTotalTransformation
								.mult(overlayMatrix));
				}
				int result = TileRenderer.RESULT_NONE;
				CGraphics2D goraphics2d = Graphics2DFactory
						.createGraphics2D(g);
				Transform2D t = ViewTransform.computeTransform(baseOptions);
				Transform2D overlayT2d = new Transform2D(options
						.getTransfrom());
				overlayT2d.applyTransform(t);
				PAN_CtlPolygon pcp = new PAN_CtlPolygon();
				// The extents are read again so the clip uses the raw extents, mapped only through
				// the Y flip and not the insertion transform.
				r = po.getSrcExtents();
				if (!inverseMatrix.isIdentity()) {
					Transform2D matrixT2d = new Transform2D();
					matrixT2d.setTransform(inverseMatrix);
					r = TransformUtil.transformRangeInto(matrixT2d, r,
							new PAN_CtlRange());
				}
				PAN_CtlPolygon transformedP = TransformUtil
						.transformRangeToPolygon(overlayT2d, r, pcp);
				PAN_Shape s = transformedP;
				// An axis-aligned result is clipped as a rectangle built from opposite corners 0
				// and 2 instead of as a general polygon.
				if (isRectangular(transformedP)) {
					PAN_Rectangle rect = new PAN_Rectangle();
					rect.setFrameFromDiagonal(transformedP.points[0],
							transformedP.points[2]);
					s = rect;
				}
				PAN_Shape savedClip = goraphics2d.getClip();
				goraphics2d.clip(s);
				// The background is filled in overlay coordinates only when a band-list layer has
				// a background color and flag 4 is clear; with flag 4 set, a render mode is
				// enabled instead.
				if (po.isBgColorUsed() && ((po.getFlags() & 4) == 0)
						&& ove.isBandListLayer()) {
					Transform2D saveT = goraphics2d.getTransform();
					Color saveColor = goraphics2d.getColor();
					goraphics2d.setTransform(overlayT2d);
					goraphics2d.setColor(new Color(Util.winToJRGB(po.getBgColor())));
					PAN_CtlRange extent = po.getSrcExtents();
					goraphics2d.fillRect(extent.getMinX(), extent.getMinY(),
							extent.getWidth(), extent.getHeight());
					goraphics2d.setTransform(saveT);
					goraphics2d.setColor(saveColor);
				}
				if ((po.getFlags() & 4) != 0)
					options.enableMode(1048576);
				if (po.isBgColorUsed())
					options.setBackground(po.getBgColor());
				try {
					result = view.renderModel(goraphics2d.getGraphics(), options, ove);
					if (Messages.isGraphicalDebugEnabled())
						drawOverlayBounds(goraphics2d, po);

				} finally {
					// The clip is restored even if the overlay render throws or is interrupted.
					goraphics2d.setClip(savedClip);
				}

				// Only a complete rendition counts as a painted overlay; a partial one returns
				// false.
				return result == TileRenderer.RESULT_COMPLETE;
			}
		});

	}

	/**
	 * This method checks if this polygon is rectangular
	 * 
	 */
	private boolean isRectangular(PAN_CtlPolygon pcp) {
		PAN_CtlPoint points[] = pcp.points;
		if (points != null && pcp.npoints >= 4) {
			// This checks both vertex orders for an axis-aligned quad: a horizontal edge first or
			// a vertical edge first. Only the first four points are compared.
			return ((points[0].x == points[3].x) && (points[1].x == points[2].x) && (points[0].y == points[1].y) && (points[2].y == points[3].y))
					|| ((points[0].y == points[3].y) && (points[1].y == points[2].y)
					&& (points[0].x == points[1].x) && (points[2].x == points[3].x));
		}
		return false;
	}

	/**
	 * This method tries to find the OverlayView for the given model.
	 * 
	 */
	private OverlayEntry findOverlayView(PAN_Overlay po, Layer model) {
		if (po != null) {
			// The model is cast to OverlayPage without a type check.
			return ((OverlayPage) model).getOverlayData(po);
		}

		return null;
	}

	/**
	 * This method plays the display list to highlight the given entities. 
	 * 
	 * @param goraphics 	The graphics context to draw in.
	 * @param options 		The options to use to draw the entity.
	 * @param model			The entity to draw.	 
	 * @param entities  	The tagged entities to highlight.
	 * @param highlight		A flag to indicate how to highlight.
 
	 * @return  one of the RESULT_* categories (COMPLETE, PARTIAL, NONE).
	 * 
	 */
	protected int renderHighlight(Graphics goraphics, RenderOptions options,
			Layer model, Vec2DShowEntity[] entities, int highlight)
			throws InterruptedException {

		int result = highlight;

		// With no entities there is nothing to highlight, so the incoming highlight value is
		// returned unchanged.
		if (entities == null || entities.length == 0) {
			return result;
		}

		BandListView bandlist = (BandListView) model;
		DisplayList cmfEngine = bandlist.getCmfEngine();
		if (cmfEngine == null) {
			// Highlighting requires the CMF engine; unlike renderModel, there is no fallback here.
			throw new IllegalStateException("No enhanced CMF support");
		}

		CGraphics2D g2d = Graphics2DFactory.createGraphics2D(goraphics);		
		DisplayOptions displayOptions = bandlist.getRenderContext(options);
		if (displayOptions == null)
			return TileRenderer.RESULT_NONE;
		displayOptions.setShowEntities(entities);
		
        boolean 	saveAA = g2d.isAntiAliasing();

		try {
			// Dim the background.
			if (options.isModeEnabled(4194304)) {
				dimBackground(g2d, options, options.getDimLevel());
			}
			
			// The display list is played only for RESULT_COMPLETE. For any other value, the
			// background may still be dimmed, and that value is returned.
			if (highlight == TileRenderer.RESULT_COMPLETE) {
				g2d.setTransform(ViewTransform.computeTransform(options));
				long start = System.currentTimeMillis();

				if (options.isAntiAliasing() && computeClipRange(options)) {
					g2d.setAntiAliasing(true);					
				}

				result = cmfEngine.draw(g2d, displayOptions);

				Messages.debugMsg("Play highlight: " + result + ", time: "
					+ (System.currentTimeMillis() - start));
				if (result > 0)
					result = TileRenderer.RESULT_COMPLETE;
			}
		} catch (IOException e) {
			Messages.error("Failed to play display list", e);
			return TileRenderer.RESULT_NONE;

		} finally {
			// Only anti-aliasing is restored here; the transform set above is left on the graphics
			// context.
			g2d.setAntiAliasing(saveAA);
		}

		return result;
	}
	
	/**
	 * This method dims the background by painting the background color over
	 * it with the given alpha.
	 * 
	 */	
	protected final void dimBackground(CGraphics2D g2d, RenderOptions options,
			double dimLevel) {
		// Return if composition is not supported.
		if (!Graphics2DFactory.isCompositeSupported())
			return;
			
		// This holds the options' image lock so the dimming fill does not interleave with other
		// writers to the same image.
		synchronized (options.getImageLock()) {
			g2d.setComposite(Graphics2DFactory.createAlphaComposite(
					3, (float) dimLevel));
			
			Rectangle r = options.getDestination().toRectangle();
			g2d.setColor(options.getBackgroundColor());
			// The fill covers the full destination size starting at the origin, blended at
			// dimLevel alpha; afterwards the composite is reset to opaque.
			g2d.fillRect(0.0, 0.0, r.width, r.height);
			g2d.setComposite(Graphics2DFactory.createAlphaComposite(
					3, 1f));
		}
	}
	
	/**
	 * This method determines whether vector anti-aliasing is supported.
	 * 
	 */
	private boolean computeClipRange(RenderOptions options) {
		return (options.getAntiAliasingSupport() & 4) == 4;
	}
	
	/**
	 * This method determines whether we suppport image anti-aliasing.
	 * 
	 */
	private boolean useImageAntiAliasing(RenderOptions options) {
		return (options.getAntiAliasingSupport() & 1) == 1;
	}

	/**
	 * This method determines whether we suppport interpolation.
	 *
	 */
	private boolean useInterpolation(RenderOptions options) {		
		// Both bits, 1 and 8, must be set, so interpolation also implies that image anti-aliasing
		// is supported.
		return (options.getAntiAliasingSupport() & 9) == 
				9;
	}

	/**
	 * This method outlines the overlay clip for graphical debugging.
	 * 
	 */
	private void drawOverlayBounds(CGraphics2D goraphics2d, PAN_Overlay po) {
		PAN_Shape r = goraphics2d.getClip();
		if (r != null) {
			PAN_CtlFileInfo info = po.getFileInfo();
			Color color = Color.yellow;
			if ((info.getHints() & 2) != 0) {
				color = Color.red;
			} else if (info.getType() == 1) {
				color = Color.green;
			}
			try {
				// The clip is cleared so the outline of the old clip is not itself clipped, and
				// restored in the finally block.
				goraphics2d.setClip(null);
				goraphics2d.setColor(color);
				goraphics2d.draw(r);
			}
			finally {
				goraphics2d.setClip(r);
			}
		}
	}

}
