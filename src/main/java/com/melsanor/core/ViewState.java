package com.melsanor.core;

import java.io.Serializable;

/**
 * The view of a page: the page number and the extents shown. <code>ViewState2D</code> and
 * <code>ViewState3D</code> add what a 2D or 3D view needs.
 */
public abstract class ViewState implements Serializable {

	static final long serialVersionUID = -6153938046802915330L;

	/**
	 * 0 by default; the constructor sets only the extents.
	 */
	private int page = 0;
	private PAN_CtlRange viewExtents;

	/**
	 * Creates a view state.
	 * @param extents the extents shown (kept, not copied); may be null
	 */
	protected ViewState(PAN_CtlRange extents) {
		viewExtents = extents;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/** Returns the extents shown (the range held by the state). */
	public PAN_CtlRange getViewExtents() {
		// The held range itself, so changing it changes this state.
		return viewExtents;
	}

	public void setViewExtents(PAN_CtlRange extents) {
		viewExtents = extents;
	}
}
