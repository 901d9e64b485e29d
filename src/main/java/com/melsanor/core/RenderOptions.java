package com.melsanor.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.Serializable;

/**
 * What to render and how: the page, the source extents (world coordinates), the destination
 * (device coordinates), the page size, the rotation and flip, the colors (Windows RGB values,
 * 0x00BBGGRR), the pens, the mode flags and the printing and threading settings. The image, the
 * component to notify and the lock stay on the side that made the options; they do not travel
 * with them.
 */
public class RenderOptions implements Serializable {

	static final long serialVersionUID = 5926081313675022490L;

	private int page = 0;
	private PAN_CtlRange source = null;
	private PAN_CtlRange destination = null;
	private PAN_CtlRange pageSize = null;
	private HMatrix transform = null;
	private int modes = 0;
	private int flip = 0;
	private int rotate = 0;
	/**
	 * 0xFFFFFF is white and 0 is black in either byte order, so the default colors need no swap.
	 */
	private int background = 0xFFFFFF;
	private int foreground = 0;
	private boolean fillBackground = true;
	private String format = null;
	private int displayListIndex = 0;
	private int overlayIndex = -1;
	private PrintInfo printInfo = null;
	private boolean antiAliasing = false;
	private int antiAliasingSupport = 0;
	private boolean textAntiAliasing = false;
	private boolean printing = false;
	private boolean threaded = false;
	private boolean transparent = false;
	private double[] pen = null;
	private double[] dgnPens = null;
	private int contrast = 0;
	private int brightness = 0;
	private double dimLevel = 0.0;
	private int fraction = 0;
	private int viewState = 0;
	private boolean activeView = false;
	private boolean enhanceThinLines = false;
	private boolean noPageBorder = false;
	private boolean invert = false;
	private boolean forceToBlack = false;
	private int imageRenderingQuality = 0;
	private boolean printPreview = false;
	private boolean imageCaching = false;
	private boolean emfClientPrinting = false;
	/**
	 * Highlights are drawn unless turned off.
	 */
	private boolean showHighlights = true;
	private long overlayShareID = 0L;

	/**
	 * The transient fields are null after deserialization; getImageLock makes a new lock when
	 * needed.
	 */
	private transient Image image = null;
	private transient ImageObserver component = null;
	private transient Object imageLock = new Object();
	private transient Cancelable cancelable = null;
	private transient Object doc = null;

	/** Creates options with default values. */
	public RenderOptions() {
	}

	/**
	 * Creates a copy of other options. The ranges, matrix and pens are copied; the image, the
	 * component, the lock and the print info are shared.
	 */
	public RenderOptions(RenderOptions o) {
		page = o.page;
		// The ranges and matrix are copied, so changing the copy's extents leaves the original
		// alone.
		source = o.source == null ? null : new PAN_CtlRange(o.source);
		destination = o.destination == null ? null : new PAN_CtlRange(o.destination);
		pageSize = o.pageSize == null ? null : new PAN_CtlRange(o.pageSize);
		transform = o.transform == null ? null : new HMatrix(o.transform);
		modes = o.modes;
		flip = o.flip;
		rotate = o.rotate;
		background = o.background;
		foreground = o.foreground;
		fillBackground = o.fillBackground;
		format = o.format;
		displayListIndex = o.displayListIndex;
		overlayIndex = o.overlayIndex;
		// The print info is shared, not copied.
		printInfo = o.printInfo;
		antiAliasing = o.antiAliasing;
		antiAliasingSupport = o.antiAliasingSupport;
		textAntiAliasing = o.textAntiAliasing;
		printing = o.printing;
		threaded = o.threaded;
		transparent = o.transparent;
		// The pen arrays are cloned, unlike setPen, which keeps the caller's array.
		pen = o.pen == null ? null : o.pen.clone();
		dgnPens = o.dgnPens == null ? null : o.dgnPens.clone();
		contrast = o.contrast;
		brightness = o.brightness;
		dimLevel = o.dimLevel;
		fraction = o.fraction;
		viewState = o.viewState;
		activeView = o.activeView;
		enhanceThinLines = o.enhanceThinLines;
		noPageBorder = o.noPageBorder;
		invert = o.invert;
		forceToBlack = o.forceToBlack;
		imageRenderingQuality = o.imageRenderingQuality;
		printPreview = o.printPreview;
		imageCaching = o.imageCaching;
		emfClientPrinting = o.emfClientPrinting;
		showHighlights = o.showHighlights;
		overlayShareID = o.overlayShareID;
		doc = o.doc;
		image = o.image;
		component = o.component;
		// Going through getImageLock makes a lock on the original if it had none, so both options
		// share one lock.
		imageLock = o.getImageLock();
		cancelable = o.cancelable;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/** Returns the extents to render, in world coordinates (the range held by the options). */
	public PAN_CtlRange getSource() {
		return source;
	}

	public void setSource(PAN_CtlRange range) {
		source = range;
	}

	/** Returns the area to render into, in device coordinates (the range held by the options). */
	public PAN_CtlRange getDestination() {
		return destination;
	}

	public void setDestination(PAN_CtlRange range) {
		destination = range;
	}

	/** Sets the destination to the device rectangle. */
	public void setDestination(Rectangle r) {
		// A new range is built from the rectangle; later changes to the rectangle do not affect
		// it.
		destination = new PAN_CtlRange(r);
	}

	/** Sets the destination to the device area from (0, 0) to (width, height). */
	public void setDestination(Dimension d) {
		destination = new PAN_CtlRange(d);
	}

	public PAN_CtlRange getPageSize() {
		return pageSize;
	}

	public void setPageSize(PAN_CtlRange range) {
		pageSize = range;
	}

	/** Returns the matrix applied to the page, or null. */
	public HMatrix getTransfrom() {
		return transform;
	}

	public void setTransform(HMatrix matrix) {
		transform = matrix;
	}

	/** Tests if all bits of the mode are set. */
	public boolean isModeEnabled(int mode) {
		// Every bit of the mask must be set; a mask of 0 always tests true.
		return (modes & mode) == mode;
	}

	/** Sets the bits of the mode. */
	public void enableMode(int mode) {
		modes |= mode;
	}

	/** Clears the bits of the mode. */
	public void disableMode(int mode) {
		// Only the given bits are cleared; other modes stay as they are.
		modes &= ~mode;
	}

	public int getModes() {
		return modes;
	}

	public void setModes(int modes) {
		this.modes = modes;
	}

	public int getFlip() {
		return flip;
	}

	public void setFlip(int flip) {
		this.flip = flip;
	}

	/** Returns the rotation in degrees. */
	public int getRotate() {
		return rotate;
	}

	public void setRotate(int degrees) {
		rotate = degrees;
	}

	/** Sets the rotation, rounded to whole degrees. */
	public void setRotate(double degrees) {
		// Math.round rounds halves up: 44.5 gives 45, and -44.5 gives -44.
		rotate = (int) Math.round(degrees);
	}

	/** Returns the rotation in degrees. */
	public double getRotationAngle() {
		// The rotation is stored as an int, so a fraction passed to setRotate(double) is already
		// lost.
		return rotate;
	}

	/** Returns the background color as a Windows RGB value. */
	public int getBackground() {
		return background;
	}

	public void setBackground(int color) {
		background = color;
	}

	/** Returns the background color. */
	public Color getBackgroundColor() {
		int c = background;
		// This swaps the red and blue bytes of 0x00BBGGRR into Color's 0xRRGGBB: Windows red
		// 0x0000FF becomes 0xFF0000. The top byte is dropped.
		return new Color((c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF));
	}

	/** Returns the foreground color as a Windows RGB value. */
	public int getForeground() {
		return foreground;
	}

	public void setForeground(int color) {
		foreground = color;
	}

	/** Tells whether the background is painted before rendering. */
	public boolean fillBackground() {
		return fillBackground;
	}

	public void setFillBackground(boolean fill) {
		fillBackground = fill;
	}

	/** Returns the output format name, or null. */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getDisplayListIndex() {
		return displayListIndex;
	}

	public void setDisplayListIndex(int index) {
		displayListIndex = index;
	}

	public int getOverlayIndex() {
		return overlayIndex;
	}

	public void setOverlayIndex(int index) {
		overlayIndex = index;
	}

	public PrintInfo getPrintInfo() {
		return printInfo;
	}

	public void setPrintInfo(PrintInfo info) {
		printInfo = info;
	}

	public boolean isAntiAliasing() {
		return antiAliasing;
	}

	public void setAntiAliasing(boolean on) {
		antiAliasing = on;
	}

	public int getAntiAliasingSupport() {
		return antiAliasingSupport;
	}

	public void setAntiAliasingSupport(int support) {
		antiAliasingSupport = support;
	}

	public boolean isTextAntiAliasing() {
		return textAntiAliasing;
	}

	public boolean isPrinting() {
		return printing;
	}

	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/** Returns the pen widths, or null. */
	public double[] getPen() {
		return pen;
	}

	public void setPen(double[] pen) {
		// The array is kept, not copied.
		this.pen = pen;
	}

	/** Returns the pen widths of DGN files, or null. */
	public double[] getDGNPens() {
		return dgnPens;
	}

	public void setDGNPens(double[] pens) {
		dgnPens = pens;
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	/** Tells whether the colors of the image are inverted. */
	public boolean isInvert() {
		return invert;
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	public double getDimLevel() {
		return dimLevel;
	}

	public void setDimLevel(double level) {
		dimLevel = level;
	}

	public int getImageRenderingQuality() {
		return imageRenderingQuality;
	}

	public void setImageRenderingQuality(int quality) {
		imageRenderingQuality = quality;
	}

	/** Makes everything that is not the background black. */
	public void setForceToBlack(boolean on) {
		forceToBlack = on;
	}

	/**
	 * Returns how the destination is cut into tiles: above 1 the tile size is the destination
	 * size divided by it, below 0 multiplied by its magnitude.
	 */
	public int getFraction() {
		return fraction;
	}

	public void setFraction(int fraction) {
		this.fraction = fraction;
	}

	public int getViewState() {
		return viewState;
	}

	public void setViewState(int state) {
		viewState = state;
	}

	public boolean isActiveView() {
		return activeView;
	}

	public void setActiveView(boolean active) {
		activeView = active;
	}

	public boolean isEnhanceThinLines() {
		return enhanceThinLines;
	}

	public void setEnhanceThinLines(boolean on) {
		enhanceThinLines = on;
	}

	public boolean isPrintPreview() {
		return printPreview;
	}

	public void setPrintPreview(boolean preview) {
		printPreview = preview;
	}

	public boolean isImageCaching() {
		return imageCaching;
	}

	public void setImageCaching(boolean caching) {
		imageCaching = caching;
	}

	/** Tells whether EMF pages are printed on the client. */
	public boolean isEmfClientPrinting() {
		return emfClientPrinting;
	}

	public void setEMFClientPrinting(boolean on) {
		emfClientPrinting = on;
	}

	/** Tells whether entity highlights are drawn (they are unless turned off). */
	public boolean isShowHighlights() {
		return showHighlights;
	}

	/** Returns the share ID of the overlay rendered, or 0 for the base page. */
	public long getOverlayShareID() {
		return overlayShareID;
	}

	public void setOverlayShareID(long id) {
		overlayShareID = id;
	}

	/** Returns the document that renders the page, or null for the document of the bean. */
	public Object getDoc() {
		return doc;
	}

	public void setDoc(Object doc) {
		this.doc = doc;
	}

	public void setNoPageBorder(boolean on) {
		noPageBorder = on;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/** Returns the component notified as the image is drawn, or null. */
	public ImageObserver getComponent() {
		return component;
	}

	public void setComponent(ImageObserver c) {
		component = c;
	}

	/** Returns the lock held while the image is drawn. */
	public Object getImageLock() {
		// Deserialized options have a null lock, so one is made on first use.
		if (imageLock == null)
			imageLock = new Object();
		return imageLock;
	}

	public void setImageLock(Object lock) {
		// Setting null makes the next getImageLock create a new lock.
		imageLock = lock;
	}

	public Cancelable getCancelable() {
		return cancelable;
	}

	public void setCancelable(Cancelable c) {
		cancelable = c;
	}
}
