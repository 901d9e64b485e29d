package com.melsanor.core;

import java.io.Serializable;

/**
 * The data of a page sent while a document loads: the page image or display list bytes, the
 * band lists, and the states of the viewports and XREFs of the page.
 */
public class PageData implements Serializable {

	static final long serialVersionUID = 4950371962210774163L;

	private byte[] data;
	private BandListData[] bandListData;
	private PAN_VIEWPORT[] viewportsState;
	private PAN_XREF[] xrefsState;

	/**
	 * The getters here return the arrays held, not copies, and nothing in this class sets them.
	 */
	public byte[] getData() {
		return data;
	}

	public BandListData[] getBandListData() {
		return bandListData;
	}

	public PAN_VIEWPORT[] getViewportsState() {
		return viewportsState;
	}

	public PAN_XREF[] getXrefsState() {
		return xrefsState;
	}
}
