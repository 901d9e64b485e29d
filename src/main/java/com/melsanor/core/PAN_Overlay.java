package com.melsanor.core;

import java.io.Serializable;

/**
 * A file laid over a page: its IDs, the file and page shown, the extents taken from it, the
 * matrix that places it on the base page, its z order, its flags, its colors, brightness and
 * contrast, and the states of its viewports and XREFs.
 */
public class PAN_Overlay implements Serializable {

	/**
	 * Changing this value makes overlays serialized with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 3036417741529835290L;

	private String overlayID;
	private long shareID;
	private long parentID;
	private int stateID;
	private int page;
	private PAN_CtlFileInfo fileInfo;
	private PAN_CtlRange srcExtents;
	private HMatrix transform;
	private int zOrder;
	private int flags;
	private int bgColor;
	private boolean bgColorUsed;
	private int fgColor;
	private boolean fgColorUsed;
	private int brightness;
	private int contrast;
	private PAN_VIEWPORT[] viewports;
	private PAN_XREF[] xrefsState;

	/** Returns the ID of the overlay on its page. */
	public String getOverlayID() {
		return overlayID;
	}

	/** Returns the ID shared by the overlays that show the same data. */
	public long getShareID() {
		return shareID;
	}

	public long getParentID() {
		return parentID;
	}

	public int getStateID() {
		return stateID;
	}

	public int getPage() {
		return page;
	}

	public PAN_CtlFileInfo getFileInfo() {
		return fileInfo;
	}

	/** Returns the extents taken from the overlay file. */
	public PAN_CtlRange getSrcExtents() {
		return srcExtents;
	}

	/**
	 * The range is stored as given, not copied.
	 */
	public void setSrcExtents(PAN_CtlRange range) {
		srcExtents = range;
	}

	/** Returns the matrix that places the overlay on the base page. */
	public HMatrix getTransform() {
		return transform;
	}

	/** Returns the z order: -1 or 1 above or below the base page. */
	public int getZOrder() {
		return zOrder;
	}

	public int getFlags() {
		return flags;
	}

	/** Returns the background color (Windows RGB). */
	public int getBgColor() {
		// In the Windows RGB layout red is the lowest byte, then green, then blue.
		return bgColor;
	}

	public boolean isBgColorUsed() {
		return bgColorUsed;
	}

	/** Returns the foreground color (Windows RGB). */
	public int getFgColor() {
		return fgColor;
	}

	public boolean isFgColorUsed() {
		return fgColorUsed;
	}

	public int getBrightness() {
		return brightness;
	}

	public int getContrast() {
		return contrast;
	}

	/**
	 * Returns the stored array itself, so changes made to it show in the overlay. The same holds
	 * for getXRefsState.
	 */
	public PAN_VIEWPORT[] getViewports() {
		return viewports;
	}

	public PAN_XREF[] getXRefsState() {
		return xrefsState;
	}
}
