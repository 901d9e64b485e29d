package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A request for, and the answer with, the bands of a band list (display list detail level) of a
 * page. The request names the band list and the range of bands wanted (an end of -1 means up to
 * the last band), the render options and what is known of the overlays; the answer holds the
 * bands of the range, whether the band list is complete, where the next request should start
 * (-1 when everything up to the end was sent), and the overlays of the page.
 */
public class BandListData implements Serializable {

	static final long serialVersionUID = -4473298766103562712L;

	private int bandListIndex;
	private int startBandIndex;
	private int endBandIndex;
	/**
	 * Stays -1 until the answer sets another start; -1 means everything up to the end was sent.
	 */
	private int nextRequestBandIndex = -1;
	private boolean fullyLoaded = false;
	private BandData[] bands = null;
	private PAN_OverlayData[] overlays = null;
	private int numOverlays = 0;
	private RenderOptions renderOptions = null;
	/**
	 * The two lists hold overlay IDs (String) and share IDs (Long), each at most once.
	 */
	private ArrayList overlayInfoLoaded = new ArrayList();
	private ArrayList overlayDataLoaded = new ArrayList();
	private HashMap overlayBandListReqs = new HashMap();

	/**
	 * Creates a request.
	 * @param bandListIndex index of the band list
	 * @param startBandIndex first band wanted
	 * @param endBandIndex last band wanted, or -1 for up to the last band
	 */
	public BandListData(int bandListIndex, int startBandIndex, int endBandIndex) {
		this.bandListIndex = bandListIndex;
		this.startBandIndex = startBandIndex;
		this.endBandIndex = endBandIndex;
	}

	public int getBandListIndex() {
		return bandListIndex;
	}

	public int getStartBandIndex() {
		return startBandIndex;
	}

	/** Returns the last band of the range, or -1 for up to the last band. */
	public int getEndBandIndex() {
		return endBandIndex;
	}

	/** Returns the band the next request should start at, or -1. */
	public int getNextRequestBandIndex() {
		return nextRequestBandIndex;
	}

	/** Tells whether the whole band list has been sent. */
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	/**
	 * Returns a band of the answer.
	 * @param index index of the band in the band list
	 * @return the band, or null if the answer does not hold it
	 */
	public BandData getBandData(int index) {
		// Bands are stored from startBandIndex, so with start 10 band 12 is element 2; an index
		// before the start or past the held bands gives null.
		int i = index - startBandIndex;
		if (bands == null || i < 0 || i >= bands.length)
			return null;
		return bands[i];
	}

	/** Returns the data of the overlays sent with the answer, or null. */
	public PAN_OverlayData[] getOverlays() {
		return overlays;
	}

	/** Returns the number of overlays of the page. */
	public int getNumOverlays() {
		return numOverlays;
	}

	/** Sets the render options the bands are wanted for. */
	public void setRenderOptions(RenderOptions options) {
		renderOptions = options;
	}

	/** Notes that the information of the overlay is already known. */
	public void setOverlayInfoLoaded(String overlayID) {
		// The contains test keeps each ID once, so noting the same overlay twice changes nothing.
		if (!overlayInfoLoaded.contains(overlayID))
			overlayInfoLoaded.add(overlayID);
	}

	/** Notes that all the data of the overlays of this share ID is already known. */
	public void setOverlayDataLoaded(Long shareID) {
		if (!overlayDataLoaded.contains(shareID))
			overlayDataLoaded.add(shareID);
	}

	/** Asks for the bands still missing of the overlays of this share ID. */
	public void addOverlayBandListReq(Long shareID, BandListData[] requests) {
		// A later call with the same share ID replaces the earlier requests.
		overlayBandListReqs.put(shareID, requests);
	}
}
