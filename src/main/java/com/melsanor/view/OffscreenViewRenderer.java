package com.melsanor.view;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * The OffscreenViewRenderer is a Viewer that supports double buffering. It renders into an offscreen image which is then drawn onto
 * the target graphics.
 */
public class OffscreenViewRenderer extends ViewRenderer implements TileRenderer {
	/**
	 * Object that manages the image tiles off and on screen.
	 */
	private TileRenderer2 renderer = null;
	private Image offscreenImage = null;
	/**
	 * Indicates that rendering is in progress. This field may not be reset if rendering does not complete because of, say, exception.
	 */
	private boolean rendering = false;
	private final Object stateLock = new Object();

	/**
	 * Constructor for OffscreenViewRenderer
	 * 
	 * @param vueBean
	 *            Vue bean
	 */
	public OffscreenViewRenderer(VueBean vueBean) {
		this(vueBean, vueBean.getClientArea());
	}

	/**
	 * OffscreenViewRenderer constructor.
	 * 
	 * @param vueBean
	 *            Vue Bean
	 * @param component
	 *            Surface component
	 */
	public OffscreenViewRenderer(VueBean vueBean, Component component) {
		super(vueBean, component);
		renderer = new TileRenderer2(this);
	}

	/**
	 * Returns the tile renderer used by this renderer.
	 * 
	 * @return Tile renderer.
	 */
	protected final TileRenderer2 getTileRenderer() {
		return renderer;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.melsanor.view.ViewRenderer#setSuspended(boolean)
	 */
	@Override
	public void setSuspended(boolean suspended) {
		// The suspended flag is passed through unchanged as the look-ahead enable flag.
		getTileRenderer().setLookAheadEnabled(suspended);
	}

	/**
	 * Reset all jobs.
	 */
	@Override
	public void start() {
		getTileRenderer().clear();
	}

	/**
	 * Clears the jobs and resets the rendering flag.
	 */
	@Override
	public void onStop() {
		getTileRenderer().clear();
		setRendering(false);
	}

	/**
	 * Shuts down the tile renderer and releases the offscreen image.
	 * 
	 * @see com.melsanor.view.ViewRenderer#dispose()
	 */
	@Override
	public void dispose() {
		// The tile renderer is shut down before the base dispose, which stops the renderer and
		// cancels the notifier job.
		getTileRenderer().shutdown();

		super.dispose();
		if (offscreenImage != null) {
			offscreenImage.flush();
			offscreenImage = null;
		}
	}

	/**
	 * Suspends the tile renderer and resets the rendering flag.
	 */
	@Override
	public void onPause() {
		getTileRenderer().suspend();
		setRendering(false);
	}

	/**
	 * Resets the rendering flag.
	 */
	@Override
	public void onRefresh() {
		setRendering(false);
	}

	/**
	 * Sets the delay to the last tile use time.
	 * 
	 * @param value
	 *            Last used time
	 */
	@Override
	void setDelay(long value) {
		getTileRenderer().setLastAccess(value);
	}

	/**
	 * Gets the state lock object.
	 * 
	 * @return Lock object of the internal state.
	 */
	private final Object getStateLock() {
		return stateLock;
	}

	/**
	 * Indicates that rendering is in progress.
	 * 
	 * @return true if rendering is in progress.
	 */
	private boolean isRendering() {
		synchronized (getStateLock()) {
			return rendering;
		}
	}

	/**
	 * Sets the rendering flag.
	 * 
	 * @param rendering
	 *            Rendering flag.
	 */
	private void setRendering(boolean rendering) {
		synchronized (getStateLock()) {
			this.rendering = rendering;
		}
	}

	/**
	 * Called to acknowledge the end of the current rendering operation.
	 * 
	 * @param success
	 *            Rendering operation succeeded
	 */
	private void finishRendering(boolean success) {
		synchronized (getStateLock()) {
			if (rendering) {
				rendering = success;
			}
		}
	}

	/**
	 * Gets the graphics of the offscreen image, recreating the image when the destination size has changed.
	 * 
	 * @param options
	 *            Render options
	 * @return Graphics for offscreen rendering, or null if no image is available.
	 */
	private Graphics getOffscreenGraphics(RenderOptions options) {
		Rectangle destination = options.getDestination().toRectangle();
		// A size change discards the old buffer so the image always matches the destination
		// exactly.
		if (offscreenImage != null && (offscreenImage.getWidth(null) != destination.width || offscreenImage.getHeight(null) != destination.height)) {
			offscreenImage.flush();
			offscreenImage = null;
		}

		if (offscreenImage == null) {
			try {
				getTileRenderer().addBlankImage(destination.width, destination.height);
				offscreenImage = getTileRenderer().obtainImage(destination.width, destination.height);
			} catch (OutOfMemoryError error) {
				// without an offscreen image, rendering goes to the target graphics
			}
		}
		return (offscreenImage == null) ? null : offscreenImage.getGraphics();
	}

	/**
	 * Render the surface.
	 *
	 * @param g       Graphics device to paint on.
	 * @param options Painting options and rendering speed.
	 * @return plStatus status of the paint operation.
	 */
	@Override
	public int paint(Graphics g, RenderOptions options) throws InterruptedException {
		RenderOptions renderOptions = new RenderOptions(options);
		repaintPending = false;
		renderStartTime = System.currentTimeMillis();

		int plStatus = 3;

		// While a previous offscreen render is marked in progress, nothing is redrawn; the last
		// offscreen image is copied again and status 3 is returned.
		if (!isRendering()) {
			plStatus = 0;
			// Paint in offscreen the current tiles wrapped onto an image.
			Graphics offscreen = getOffscreenGraphics(renderOptions);
			if (offscreen == null) {
				offscreen = g;
			}
			// A fresh offscreen Graphics has no clip. It gets the full destination area and, if
			// requested, the background fill. Target graphics that already have a clip keep them.
			if (offscreen.getClip() == null) {
				Rectangle destination = options.getDestination().toRectangle();
				offscreen.setClip(0, 0, destination.width, destination.height);
				if (options.fillBackground()) {
					offscreen.setColor(options.getBackgroundColor());
					offscreen.fillRect(0, 0, destination.width, destination.height);
				}
			}
			setRendering(true);
			try {
				// Show background at view level before you start rendering the
				// overlay in the enable overlay details mode.
				if (options.fillBackground() && options.getDisplayListIndex() == 0) {
					if (options.isTransparent()) {
						fillBackground(offscreen, options);
					}
				}
				plStatus = getTileRenderer().paintStack(offscreen, renderOptions, this);

				plStatus = postRender(offscreen, renderOptions, plStatus);
			} finally {
				// When drawing directly to g, the rendering flag stays set until onRefresh, onStop
				// or onPause clears it. g is also not disposed, because it belongs to the caller.
				if (offscreen != g) {
					// The flag is kept only when status 3 was reached. This blocks re-rendering
					// until the next refresh; any other status allows a retry on the next paint.
					finishRendering(plStatus == 3);
					offscreen.dispose();
				}
			}
		}

		if (offscreenImage != null)
			g.drawImage(offscreenImage, 0, 0, null);

		// record when we finished and adjust repaint delay
		long elapsedTime = System.currentTimeMillis() - renderStartTime;
		repaintDelay = Math.min(elapsedTime + REPAINT_OVERHEAD, MAX_REPAINT_DELAY);
		return plStatus;
	}

	/**
	 * Draws the display lists when the request is made by the tile renderer.
	 * 
	 * @param offscreen
	 *            Off screen image.
	 * @param options
	 *            Options of the renderer.
	 * @return plStatus Drawing completion status.
	 */
	@Override
	public int draw(Graphics offscreen, RenderOptions options) throws InterruptedException {
		int ret = playDisplayLists(offscreen, options);
		return ret;
	}

	/**
	 * Sets a background for the transparent areas in the image.
	 * 
	 * @param g
	 *            Graphics.
	 * @param options
	 *            painting options.
	 */
	protected void fillBackground(Graphics g, RenderOptions options) {
		CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
		// The page extent is mapped into device space through the view transform, so only the page
		// area is painted white, not the whole view.
		Transform2D transform = ViewTransform.computeTransform(options);

		PAN_CtlRange range = options.getPageSize();
		PAN_CtlPoint p1 = new PAN_CtlPoint();
		PAN_CtlPoint p2 = new PAN_CtlPoint();
		transform.transform(range.min, p1);
		transform.transform(range.max, p2);

		Color origColor = g2d.getColor();
		g2d.setColor(Color.white);
		// Paint white background.
		g2d.fillRect(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
		g2d.setColor(origColor);
	}
}
