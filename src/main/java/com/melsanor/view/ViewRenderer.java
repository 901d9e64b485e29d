package com.melsanor.view;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Document2;
import com.melsanor.model.Layer;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.StringTokenizer;

/**
 * View renderer for the application. This class renders the images on screen.
 * Model events are queued on a RequestHandlerJob and lead to scheduled repaints.
 * <p>
 * This class also renders overlays and paints an optional decorator on top of the view.
 * </p>
 */

public class ViewRenderer implements RequestListener, TilePainter, VueModelListener {


	/**
	 * This implementation defines maximum delay in ms.
	 */
	protected static final long MAX_REPAINT_DELAY = 250;
	/**
	 * Repaint overhead: amount of delay before rendering the repaint request.
	 */
	protected static final long REPAINT_OVERHEAD = 20;

	/**
	 * Vue bean for which this is used.
	 */
	private VueBean vueBean = null;
	/**
	 * Surface component to render on.
	 */
	private Component component = null;

	/**
	 * Notifier object for watching repaint request from the model.
	 */
	private RequestHandlerJob notifierJob = null;

	/**
	 * Lock guarding the notifier job.
	 */
	private final Object jobLock = new Object();

	/**
	 * Delay information.
	 */
	protected volatile long repaintDelay = MAX_REPAINT_DELAY;

	/**
	 * Repainting information.
	 */
	protected volatile long renderStartTime = 0;
	protected volatile boolean repaintPending = false;

	/**
	 * Message to be displayed e.g. "File not found".
	 */
	private String message = null;
	/**
	 * Decorator painted on top of the view.
	 */
	private ViewDecorator decorator = null;

	/**
	 * Which side of a comparison is shown: 0 no comparison, 1 the base document only, 2 the
	 * compared document only, 3 both.
	 */
	private int viewState = 0;

	/**
	 * activeView indicates if the view should be displayed active or inactive.
	 */
	private boolean activeView = true;

	/** @return the compare mode (0 none, 1 base only, 2 compared only, 3 both) */
	public int getCompareMode() {
		return viewState;
	}

	/**
	 * ViewRenderer constructor.
	 *
	 * @param vueBean             Current vue bean.
	 * @param component           Surface on which the document will render.
	 */
	public ViewRenderer(VueBean vueBean, Component component) {
		this.vueBean = vueBean;
		this.component = component;
	}

	/**
	 * Creates a renderer that paints on the client area of the vue bean.
	 *
	 * @param vueBean
	 *            Vue Bean
	 */
	ViewRenderer(VueBean vueBean) {
		this(vueBean, vueBean.getClientArea());
	}

	/**
	 * Sets the component on which rendering is done.
	 *
	 * @param component Render component
	 */
	public void setComponent(Component component) {
		this.component = component;
	}

	/**
	 * Sets the text message for the viewer.
	 *
	 * @param msg Message to paint e.g. "Demo Version"
	 */
	public void setMessage(String msg) {
		message = msg;
	}

	/**
	 * Set view decorator to paint content around the view boundary.
	 *
	 * @param decor Decorator for decorate non-paged pane.
	 */
	public void setDecorator(ViewDecorator decor) {
		decorator = decor;
	}

	/**
	 * Gets this object's vue bean.
	 *
	 * @return vueBean Vue bean for which this is used
	 */
	public final VueBean getVueBean() {
		return vueBean;
	}

	/**
	 * Gets painting component.
	 *
	 * @return component Get the surface on which to render
	 */
	protected final Component getComponent() {
		return component;
	}

	// ==========================================================================
	// PUBLIC METHODS
	// ==========================================================================

	/**
	 * Suspends rendering most notably processing look ahead queue.
	 *
	 * @param bSuspend true=suspended, false=active
	 */
	public void setSuspended(boolean bSuspend) {
	}

	/**
	 * Requests repainting of the results as a result of a change in view transform.
	 */
	public void requestRepaint() {
		onRefresh();
		getComponent().repaint(10);
	}

	// ==========================================================================
	// PROTECTED METHODS
	// ==========================================================================

	/**
	 * Schedule a repaint request for later when we stop getting them.
	 */
	protected void scheduleRepaint() {
		// Coalesces bursts of model events into one repaint. The flag stays set until
		// onRenderStart or OffscreenViewRenderer.paint clears it, so further events only mark the
		// view dirty.
		if (!repaintPending) {
			repaintPending = true;

			// The remaining delay is the last measured render time plus overhead, minus time
			// already spent since the last render started. E.g. repaintDelay 120 and 50 ms elapsed
			// gives 70; 200 ms elapsed gives -80, raised to the 10 ms floor.
			long delay = repaintDelay - (System.currentTimeMillis() - renderStartTime);
			if (delay < 10)
				delay = 10;
			onRefresh();
			getComponent().repaint(delay);
		}
	}

	/**
	 * Hook called to start rendering.
	 */
	public void start() {
	}

	/**
	 * Hook called when rendering is stopped.
	 */
	public void onStop() {
	}

	/**
	 * Hook called when rendering is paused.
	 */
	public void onPause() {
	}

	/**
	 * Hook called before a repaint is requested.
	 */
	public void onRefresh() {
	}

	/**
	 * Hook receiving the time of the latest data change.
	 * 
	 * @param value long
	 */
	void setDelay(long value) {
	}

	/**
	 * Stops rendering and releases the notifier job.
	 */
	public void dispose() {
		onStop();

		// vueBean is cleared before the lock is taken, so a concurrent getNotifierJob cannot
		// create a new job after the old one is cancelled.
		vueBean = null;
		synchronized (jobLock) {
			if (notifierJob != null) {
				notifierJob.clearQueue();
				notifierJob.cancel();
				notifierJob = null;
			}
		}
	}

	// ==========================================================================
	// PROTECTED METHODS
	// ==========================================================================
	/**
	 * Return the notifier job, creating a new one if there is none or the previous one has completed.
	 *
	 * @return RequestHandlerJob the notifier job
	 */
	private final RequestHandlerJob getNotifierJob() {
		synchronized (jobLock) {
			// A new job is created only while the renderer is not disposed. After dispose this
			// returns null, and onModelEvent then drops the event.
			if (vueBean != null && (notifierJob == null || notifierJob.isCompleted())) {
				notifierJob = new RequestHandlerJob("Viewer Notifier", this);
				getVueBean().getRootJobGroup().add(notifierJob);
			}
			return notifierJob;
		}
	}

	/**
	 * Process model event.
	 */
	@Override
	public void onModelEvent(VueModelEvent event) {
		RequestHandlerJob notifierJob = getNotifierJob();
		if (notifierJob != null)
			notifierJob.addRequest(event);
	}

	/**
	 * Process model event queued by the model listeners. This calls the
	 * {@link #onRefresh()} to do any refresh preparatory step before repaint.
	 */
	@Override
	public void processRequest(Object object) {
		try {
			VueModelEvent event = (VueModelEvent) object;
			Object source = event.getSource();

			DocumentPage page = null;

			if (source instanceof DocumentPage) {
				page = (DocumentPage) source;
			} else if (source instanceof Layer) {
				page = ((Layer) source).getContext();
			}

			if (page != null) {
				Document2 doc = page.getDocument();

				// Events from another vue bean's document, or from a page that is not current, are
				// dropped without scheduling a repaint.
				if (doc == null || doc.getVueBean() != getVueBean() || page != doc.getCurrentPage())
					return;

				OverlayRendition renderer = page.getPageView();
				// see if this event concerns us...
				if (renderer != null && renderer.acceptsEvent(event) == false)
					return;
			}

			// update the time stamp for this event type
			if (event.getType() == 3) {
				setDelay(System.currentTimeMillis());
			}
		} catch (Exception e) {
			Messages.debugMsg("Unexpected exception when processing VueModelEvent", e);
		}

		// Reached both after normal processing and after an exception, so a malformed event still
		// schedules a repaint. The early returns above are the only paths that skip it.
		scheduleRepaint();
	}

	/**
	 * Render the display lists for the current document.
	 *
	 * @param g       The graphics to render on.
	 * @param options Additional settings, such as view transform.
	 * @return plStatus Draw status; negative values are returned as 1.
	 */
	@Override
	public int paint(Graphics g, RenderOptions options) throws InterruptedException {
		int plStatus = renderFrame(g, options);
		// Negative draw statuses are reported to callers as 1; zero and positive values pass
		// through unchanged.
		if (plStatus < 0)
			plStatus = 1;
		return plStatus;
	}

	/**
	 * Render the surface. This can be overridden to do any custom painting.
	 *
	 * @param g       The graphics to render on.
	 * @param options Additional settings, such as view transform.
	 * @return plStatus Draw status returned by postRender.
	 */
	public int renderFrame(Graphics g, RenderOptions options) throws InterruptedException {
		// record time so that we can adjust for how long repainting takes
		renderStartTime = System.currentTimeMillis();

		onRenderStart(g);
		int plStatus = playDisplayLists(g, options);

		plStatus = postRender(g, options, plStatus);

		// record when we finished and adjust repaint delay
		long elapsedTime = System.currentTimeMillis() - renderStartTime;
		// The next repaint waits about as long as the last render took, plus REPAINT_OVERHEAD,
		// capped at MAX_REPAINT_DELAY. E.g. 60 ms elapsed gives 80; 400 ms elapsed gives 250.
		repaintDelay = Math.min(elapsedTime + REPAINT_OVERHEAD, MAX_REPAINT_DELAY);

		return plStatus;
	}

	/**
	 * Play the display lists for the current page. Render all the overlays after that if there are any.
	 *
	 * @param g       The graphics to render on.
	 * @param options Additional settings, such as view transform.
	 * @return plStatus playPage return status, or the status of the first overlay that did not complete.
	 */
	protected int playDisplayLists(Graphics g, RenderOptions options) throws InterruptedException {
		// work from a copy for the page and overlay settings
		RenderOptions pageOptions = new RenderOptions(options);

		Document2 doc = getDocument2(options);
		if (doc == null) {
			Messages.debugMsg("playDisplayListsInternal: Document is null");
			return 0;
		}

		pageOptions.setViewState(getViewState());
		pageOptions.setActiveView(isActiveView());

		// by default, return value is 3
		int ret = 3;

		Shape restoreShape = g.getClip();

		int index = options.getOverlayIndex();

		// a negative overlay index means the base page is played first
		if (index < 0) {
			ret = playPage(g, pageOptions, doc);
		}

		// Overlays are played only when the base page finished with status 3, or was skipped
		// because the index is not negative. They are never played on 3D pages.
		if (ret == 3 && !getVueBean().is3dPage()) {

			Overlay[] theOverlays = getVueBean().getOverlays();
			pageOptions.disableMode(1);

			pageOptions.enableMode(1048576);
			// we do not want the white to be put in the overlay...
			pageOptions.setFillBackground(false);
			pageOptions.setPage(1);

			boolean bOverlayAlphaApplied = false;

			for (int ix = 0; theOverlays != null && ix < theOverlays.length; ++ix) {
				// only do work for visible overlays...
				if (!theOverlays[ix].isVisible())
					continue;
				Document2 theDoc = theOverlays[ix].getDocument();
				// Overlays before the saved overlay index are skipped. For a negative index, all
				// visible overlays are played after the base page. A resumed render starts at the
				// overlay that did not complete.
				if (ix >= index) {
					int displayListIndex = options.getDisplayListIndex();
					// Only the overlay being resumed continues from the saved display-list
					// position; later overlays start from 0.
					pageOptions.setDisplayListIndex(ix == index ? displayListIndex : 0);

					PAN_CtlRange range = options.getSource();
					// options.getSource() is converted in place to overlay coordinates. This
					// relies on getSource returning a fresh range each iteration; if it does not,
					// the conversions accumulate.
					theOverlays[ix].baseToOverlay(range);
					pageOptions.setSource(range);
					pageOptions.setPageSize(theDoc.getPageSize());

					// The alpha is applied at most once per frame, at the first overlay that
					// qualifies or when composites are unsupported.
					if (!bOverlayAlphaApplied)
						bOverlayAlphaApplied = applyOverlayAlpha(g, theOverlays[ix]);

					// Each overlay starts from the clip the caller passed in, so clip changes made
					// by an earlier playPage do not leak into it.
					g.setClip(restoreShape);
					// Play the overlay display list
					int status = playPage(g, pageOptions, theOverlays[ix].getDocument());
					// A non-positive status stops the loop and records this overlay index in the
					// caller's options, so the next pass resumes here.
					if (status <= 0) {
						options.setOverlayIndex(ix);
						return status;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Plays a page by getting the entity and playing the display lists associated with that entity from the given doc.
	 *
	 * @param g       Graphics engine.
	 * @param options View options.
	 * @param doc     The document to use.
	 * @return Draw status of the page entity; 0 when the document, page or entity is missing.
	 */
	private int playPage(Graphics g, RenderOptions options, Document2 doc) throws InterruptedException {
		if (doc == null) {
			Messages.debugMsg("playDisplayLists : Document is null");
			return 0;
		}

		// Page 0 is treated as page 1. The options object is changed in place, so the caller sees
		// page 1 afterwards.
		if (options.getPage() == 0) {
			options.setPage(1);
		}
		DocumentPage page = doc.getPage(options.getPage());
		if (page == null) {
			Messages.debugMsg("playDisplayLists : Page " + options.getPage() + " is null");
			return 0;
		}

		page.startLoad(options);
		OverlayRendition renderer = page.getPageView();
		if (renderer == null) {
			Messages.debugMsg("playDisplayLists : Entity in page " + options.getPage() + " is null");
			return 0;
		}

		return renderer.renderModel(g, options, page.getPageModel());
	}

	/**
	 * Called when rendering starts; clears the pending repaint flag.
	 *
	 * @param g The graphics to render on.
	 */
	public void onRenderStart(Graphics g) {
		repaintPending = false;
	}

	/**
	 * Do any customized painting after the main rendering is complete.
	 *
	 * @param g         The graphics to render on.
	 * @param options   Additional settings, such as view transform.
	 * @param plStatus  Draw status is returned directly by playDisplayLists.
	 *
	 * @return plStatus Draw status
	 */
	public int postRender(Graphics g, RenderOptions options, int plStatus) throws InterruptedException {
		OverlayRendition renderer;

		Document2 doc = getDocument2(options);
		if (doc == null) {
			Messages.debugMsg("postRender: Document is null");
			return 0;
		}

		if (options.getPage() == 0) {
			options.setPage(1);
		}
		DocumentPage page = doc.getPage(options.getPage());
		if (page == null) {
			Messages.debugMsg("postRender: Page " + options.getPage() + " is null");
			return 0;
		}

		// first load any data that is needed per the render options
		if (doc.getDocumentInfo().getType() == 5 && plStatus == 3)
			page.startLoad(options);

		renderer = page.getPageView();
		if (renderer == null) {
			Messages.debugMsg("postRender: Entity in page " + options.getPage() + " is null");
			return 0;
		}

		// render the main entity for the document
		plStatus = renderer.passThrough(g, options, page.getPageModel(), plStatus);

		drawMessage(g);

		// paint the decorator on top of view
		paintDecorator(g);
		return plStatus;
	}

	/**
	 * Convenience method to get the document from a RenderOptions object.
	 * <p>
	 * If the document is not available in the options object then this will use the base document from the vue bean.
	 * </p>
	 */
	private Document2 getDocument2(RenderOptions options) {
		Object object = options.getDoc();
		// The document in the options takes precedence; the vue bean's default render options are
		// the fallback. Anything that is not a Document2 counts as missing.
		if (object != null && object instanceof Document2)
			return (Document2) object;

		RenderOptions defaultOptions = getVueBean().getRenderOptions();
		if (defaultOptions != null) {
			object = defaultOptions.getDoc();
			if (object != null && object instanceof Document2)
				return (Document2) object;
		}

		return null;
	}

	/**
	 * Paint additional messages.
	 *
	 * @param g Graphics device.
	 */
	private void drawMessage(Graphics g) {
		if (message != null) {
			Font font = new Font("SansSerif", Font.PLAIN, 20);
			g.setFont(font);
			g.setColor(Color.red);
			FontMetrics metrics = g.getFontMetrics(font);

			Rectangle clientRect = vueBean.getClientRect();
			int x = clientRect.x + (clientRect.width / 2);
			int y = clientRect.y + (clientRect.height / 2);

			// Each newline-separated line is centred horizontally on the client rectangle. The
			// first baseline sits at the vertical centre, and each following line is one font
			// height lower.
			StringTokenizer tokenizer = new StringTokenizer(message, "\n");
			while (tokenizer.hasMoreTokens()) {
				String symbol = tokenizer.nextToken();
				g.drawString(symbol, x - metrics.stringWidth(symbol) / 2, y);

				y += metrics.getHeight();
			}
		}
	}

	/**
	 * Paint the view decorators.
	 *
	 * @param g Graphics device.
	 */
	private void paintDecorator(Graphics g) {
		if (decorator != null)
			decorator.paint(g);
	}

	/**
	 * Applies the profile's overlay alpha to the graphics for overlay documents of type 1 that are not monochrome.
	 *
	 * @return true if no further attempt to apply the alpha is needed.
	 */
	private boolean applyOverlayAlpha(Graphics g, Overlay overlay) {
		// Returning true when composites are unsupported stops playDisplayLists from retrying for
		// the remaining overlays.
		if (!Graphics2DFactory.isCompositeSupported())
			return true;

		DocumentInfo docInfo = overlay.getDocument().getDocumentInfo();
		PageInfo pageInfo = overlay.getDocument().getPageInfo();
		if (docInfo != null && docInfo.getType() == 1 && pageInfo != null
				&& pageInfo.getColorDepth() != 1) {
			// A missing profile entry falls back to 0.5 alpha. The composite is set on a wrapper
			// created around g, so whether it reaches g depends on Graphics2DFactory.
			float alphaValue = (float) vueBean.getProfile().getDouble("Options", "OverlayAlphaValue", 0.5);
			CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
			g2d.setComposite(
					Graphics2DFactory.createAlphaComposite(3, alphaValue));

			return true;
		}
		return false;
	}

	public void setViewState(int value) {
		viewState = value;
	}

	public int getViewState() {
		return viewState;
	}
	
	/**
	 * Set or reset the display in an "active" state.
	 *
	 * @param activeState true or false.
	 */
	public void setActiveView(boolean activeState) {
		this.activeView = activeState;
	}
	
	public boolean isActiveView() {
		return this.activeView;
	}
}
