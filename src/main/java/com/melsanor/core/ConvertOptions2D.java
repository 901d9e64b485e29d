package com.melsanor.core;

/**
 * Options of a conversion to a 2D format: the pages, the area converted (0 extents, 1 display,
 * 2 area given by the input range, 3 selection), the output size and units (0 pixels, 1 inches,
 * 2 millimetres), the scaling, the color depth, the foreground, the pens, the overlays, the
 * markups and the rotation of the base file. Subclasses define the pens.
 */
public abstract class ConvertOptions2D extends ConvertOptions {

	static final long serialVersionUID = 3788170394165207214L;

	/** Profile names of the units 0 to 2. */
	private static final String[] UNIT_NAMES = {"PIXELS", "INCHES", "MILLIMETERS"};

	/** Profile names of the areas 0 to 3. */
	private static final String[] AREA_NAMES = {"EXTENTS", "DISPLAY", "AREA", "SELECTION"};

	private int pages = 0;
	/**
	 * With no pages set, the range defaults to page 1 only.
	 */
	private int fromPage = 1;
	private int toPage = 1;
	private int area = 0;
	private PAN_CtlRange inputRange = null;
	private double width = 0.0;
	private double height = 0.0;
	private int units = 0;
	private double stepsPerInch = 0.0;
	private int scaleType = 0;
	/**
	 * 100 percent means the output is not scaled by default.
	 */
	private int scaleFactor = 100;
	private int pageSize = 0;
	private int colorDepth = 0;
	private int foreground = 0;
	private int baseFileRotation = 0;
	private int baseFileFlip = 0;
	private double mrkRotation = 0.0;
	private int mrkFlip = 0;
	private int modes = 0;
	private Property[] properties = null;
	private String[] markups = null;
	private OverlayInfo[] overlays = null;
	private TreeModifier treeModifier = null;

	/** Returns the pens of the conversion. */
	public abstract Object getPens();

	/** Sets the pens of the conversion; values of another type than the subclass uses are ignored. */
	public abstract void setPens(Object pens);

	/** Returns which pages are converted. */
	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getFromPage() {
		return fromPage;
	}

	public void setFromPage(int page) {
		fromPage = page;
	}

	public int getToPage() {
		return toPage;
	}

	public void setToPage(int page) {
		toPage = page;
	}

	/** Returns the area converted: 0 extents, 1 display, 2 input range, 3 selection. */
	public int getArea() {
		return area;
	}

	public void setArea(int area) {
		this.area = area;
	}

	/** Returns the area converted in world coordinates, or null. */
	public PAN_CtlRange getInputRange() {
		return inputRange;
	}

	public void setInputRange(PAN_CtlRange range) {
		inputRange = range;
	}

	/** Returns the output width in output units. */
	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	/** Returns the output height in output units. */
	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	/** Returns the output units: 0 pixels, 1 inches, 2 millimetres. */
	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	/** Returns the resolution of the output (dots or steps per inch). */
	public double getStepsPerInch() {
		return stepsPerInch;
	}

	public void setStepsPerInch(double steps) {
		stepsPerInch = steps;
	}

	public int getScaleType() {
		return scaleType;
	}

	public void setScaleType(int type) {
		scaleType = type;
	}

	/** Returns the scale in percent. */
	public int getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(int percent) {
		scaleFactor = percent;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int size) {
		pageSize = size;
	}

	public int getColorDepth() {
		return colorDepth;
	}

	/** Sets the color depth; -1 lets the converter choose. */
	public void setColorDepth(int depth) {
		colorDepth = depth;
	}

	/** Sets the color depth to one of the depths a format supports, or -1 if the index is out of range. */
	public void setColorDepth(int[] depths, int index) {
		// With depths {1, 8, 24}, index 2 gives 24. Index 3, a negative index or a null array
		// gives -1, which lets the converter choose.
		colorDepth = depths != null && index >= 0 && index < depths.length ? depths[index] : -1;
	}

	public void setForeground(int color) {
		foreground = color;
	}

	/** Sets the rotation of the base file in degrees. */
	public void setBaseFileRotation(int degrees) {
		baseFileRotation = degrees;
	}

	public void setBaseFileFlip(int flip) {
		baseFileFlip = flip;
	}

	/** Sets the rotation of the markups in degrees. */
	public void setMrkRotation(double degrees) {
		mrkRotation = degrees;
	}

	public void setMrkFlip(int flip) {
		mrkFlip = flip;
	}

	/** Sets the bits of a render mode (as in RenderOptions). */
	public void enableMode(int mode) {
		// Modes are bit masks and several may be set at once.
		modes |= mode;
	}

	/** Clears the bits of a render mode. */
	public void disableMode(int mode) {
		// All bits of the mask are cleared, even those another enableMode call set.
		modes &= ~mode;
	}

	/** Returns the markups to include, or null. */
	public Property[] getProperties() {
		return properties;
	}

	public void setProperties(Property[] markups) {
		properties = markups;
	}

	/** Sets the local names of the markups to include. */
	public void setMarkups(String[] names) {
		markups = names;
	}

	/** Returns the overlays to include, or null. */
	public OverlayInfo[] getOverlays() {
		return overlays;
	}

	public void setOverlays(OverlayInfo[] overlays) {
		this.overlays = overlays;
	}

	public void setTreeModifier(TreeModifier modifier) {
		treeModifier = modifier;
	}

	/** Returns the unit for its profile name (case ignored), or 0. */
	public static int getUnitInt(String name) {
		// An unknown or null name also gives 0, so it cannot be told apart from "PIXELS". The name
		// is trimmed, so " inches " gives 1.
		return indexOf(UNIT_NAMES, name);
	}

	/** Returns the profile name of a unit. */
	public static String getUnitString(int units) {
		// An out-of-range code gives "PIXELS" instead of throwing.
		return UNIT_NAMES[units >= 0 && units < UNIT_NAMES.length ? units : 0];
	}

	/** Returns the area for its profile name (case ignored), or 0. */
	public static int getAreaInt(String name) {
		return indexOf(AREA_NAMES, name);
	}

	/** Returns the profile name of an area. */
	public static String getAreaString(int area) {
		// An out-of-range code gives "EXTENTS" instead of throwing.
		return AREA_NAMES[area >= 0 && area < AREA_NAMES.length ? area : 0];
	}

	private static int indexOf(String[] names, String name) {
		// A null name skips the loop and gives 0.
		for (int i = 0; name != null && i < names.length; i++)
			if (names[i].equalsIgnoreCase(name.trim()))
				return i;
		return 0;
	}
}
