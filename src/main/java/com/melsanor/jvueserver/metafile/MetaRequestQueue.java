/*
 * Keeps pending requests in a vector ordered by start time, earliest first. Some methods
 * synchronize on the queue object itself. CacheUtility holds that same monitor around each call it
 * makes, which also covers the methods that are not synchronized.
 */
package com.melsanor.jvueserver.metafile;

import java.util.Vector;

public class MetaRequestQueue {

	private final Vector pendingRequests;

	public MetaRequestQueue() {
		pendingRequests = new Vector();
	}

	public synchronized MetaRequest peek() {
		MetaRequest req = null;

		if (!pendingRequests.isEmpty()) {
			req = (MetaRequest) pendingRequests.elementAt(0);
		}

		return req;

	}

	public synchronized MetaRequest get() {
		MetaRequest req = null;

		if (!pendingRequests.isEmpty()) {
			req = (MetaRequest) pendingRequests.remove(0);
		}

		return req;

	}

	public synchronized MetaRequest[] getRequests() {
		if (!pendingRequests.isEmpty()) {
			MetaRequest[] reqs = new MetaRequest[pendingRequests.size()];
			pendingRequests.copyInto(reqs);
			return reqs;
		}

		// Empty gives null, not an empty array, and callers check for that.
		return null;
	}

	/**
	 * Inserts before the first entry with a strictly later start time, so equal times keep their
	 * order of arrival: [10, 20, 30] plus 20 gives [10, 20, 20, 30].
	 */
	public synchronized void addRequest(MetaRequest req) {

		int nMarker = -1;

		for (int i = 0; i < pendingRequests.size(); i++) {

			MetaRequest anotherReq = (MetaRequest) pendingRequests.elementAt(i);

			if (nMarker < 0 && req.getStartTime() < anotherReq.getStartTime()) {
				nMarker = i;
			}

		}

		if (nMarker < 0) {
			pendingRequests.addElement(req);
		} else {

			pendingRequests.insertElementAt(req, nMarker);
		}

	}

	public boolean contains(MetaRequest req) {
		return pendingRequests.contains(req);
	}

	public void cancel(MetaRequest req) {

		int idx = pendingRequests.indexOf(req);
		if (idx < 0) {
			return;
		}

		//
		// Mark the existing request at this location as canceled and with the
		// earliest start time
		//
		MetaRequest oldReq = (MetaRequest) pendingRequests.elementAt(idx);
		// The entry keeps its position in the vector; the zero start time only affects where later
		// inserts go.
		oldReq.setCanceled(true);
		oldReq.setStartTime(0);

	}

	public boolean removeRequest(MetaRequest req) {
		return pendingRequests.removeElement(req);
	}

	public boolean isEmpty() {
		return pendingRequests.isEmpty();
	}

	public int size() {
		return pendingRequests.size();
	}

	public void clear() {
		pendingRequests.removeAllElements();
	}

}
