/*
 * Runs a background worker that builds metafiles for documents and folders named in queued
 * requests, and can repeat them daily, weekly or monthly. Callers add, cancel, remove and list
 * requests, and all of these and the worker coordinate through the monitor of the request queue,
 * which the worker waits on and which adding and rescheduling notify. The worker takes the head of
 * the queue once its next run time is due and moves it to the active list. It opens a shared
 * session on demand and builds metafiles through the manager. It closes the session after an
 * error, when the queue is empty, or after five idle minutes.
 */
package com.melsanor.jvueserver.metafile;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.util.JavaVendor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Vector;

public class CacheUtility implements ServerEventListener {

	private static final JVueLogger LOGGER = JVueLogger.getJVueLogger("com.melsanor.jvueserver.streamingfile");
	/**
	 * 300,000 ms. The worker closes its session when the next due request, or the last activity,
	 * is further away than this.
	 */
	private static final int MAX_IDLE_MS = 6 * 50 * 1000; // 5 minutes
	/**
	 * Longest single wait on the queue monitor, so a request not yet due is checked again at least
	 * every three seconds even without a notify.
	 */
	private static final int WAIT_INTERVAL_MS = 3 * 1000; // 3 seconds
	private static final int MINUTE_MS = 60 * 1000; // 1 minute
	private static final int HOUR_MS = 60 * MINUTE_MS; // 1 hour
	private static final int DAY_MS = 24 * HOUR_MS;

	private MetaRequestQueue requestQueue;
	private SessionID session;
	private CacheUtilityManager manager;
	/**
	 * Holds requests taken off the queue to run, plus canceled ones the worker has finished, so
	 * that listing and cancelling still find them. It is used under the queue's monitor.
	 */
	private Vector activeRequests = new Vector();
	private String cacheDir;
	private long nextRunTime = 0;
	private long lastRunTime = 0;

	public CacheUtility(CacheUtilityManager manager) {

		this.manager = manager;
		requestQueue = new MetaRequestQueue();
		session = null;
		// The queue must already exist here because the worker thread starts at once and
		// synchronizes on it.
		startMetafileCreator();

		cacheDir = this.manager.getJVueSettings().getCacheDir();

	}

	public void setNextRunTime(long lTime) {
		nextRunTime = lTime;
	}

	public long getNextRunTime() {
		return nextRunTime;
	}

	public void setLastRunTime(long lTime) {
		lastRunTime = lTime;
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	private static JVueLogger getLogger() {
		return LOGGER;
	}

	/**
	 * A request equal to one already held (same trimmed input) first removes the old one from both
	 * the queue and the active list, so the new one replaces it. Each request gets a fresh result,
	 * which starts INPROGRESS with progress 0. The array must not be null.
	 */
	public void addMetaRequests(MetaRequest[] reqs) {

		synchronized (requestQueue) {

			//
			// Ensure that any duplicate input documents are removed
			//
			removeMetaRequests(reqs);

			for (int i = 0; i < reqs.length; i++) {

				MetaRequest req = reqs[i];
				req.setResult(new MetaResult(new DocID(req.getInput()), req.getLocalFile()));
				requestQueue.addRequest(req);

			}

			// Wakes the worker if it is waiting on an empty queue or between polls.
			requestQueue.notify();

		}

	}

	/**
	 * Null cancels everything that getMetaRequests returns. Matching uses equals, so a new request
	 * object with the same input cancels the stored one.
	 */
	public void cancelMetaRequests(MetaRequest[] reqs) {

		synchronized (requestQueue) {

			//
			// If no requests are given, cancel all queued and active requests
			//
			if (reqs == null) {
				reqs = getMetaRequests();
			}

			for (int i = 0; reqs != null && i < reqs.length; i++) {

				MetaRequest req = reqs[i];

				//
				// Mark the pending request as canceled
				//
				requestQueue.cancel(req);

				//
				// Find active request and update running state
				//
				int idx = activeRequests.indexOf(req);

				if (idx >= 0) {
					// The flags are set on the stored instance, which the worker reads, not on the
					// caller's argument.
					req = (MetaRequest) activeRequests.elementAt(idx);
					req.setNextRunTime(0);
					req.setCanceled(true);
				}

			}

		}

	}

	/**
	 * Matching is by equals, so any request with the same trimmed input is dropped from both the
	 * queue and the active list. The array must not be null.
	 */
	public void removeMetaRequests(MetaRequest[] reqs) {

		synchronized (requestQueue) {

			for (int i = 0; i < reqs.length; i++) {
				MetaRequest req = reqs[i];
				requestQueue.removeRequest(req);
				activeRequests.removeElement(req);
			}

		}

	}

	/**
	 * Returns active requests first, then queued ones in queue order. When both are empty the
	 * result is null, because the queue reports empty as null.
	 */
	public MetaRequest[] getMetaRequests() {

		synchronized (requestQueue) {

			MetaRequest[] queuedRequests = requestQueue.getRequests();

			//
			// If we have no active requests then simply return queued requests
			//
			if (activeRequests.size() == 0) {
				return queuedRequests;
			}

			//
			// Retrieve active requests into array
			//
			MetaRequest[] runningRequests = new MetaRequest[activeRequests.size()];
			activeRequests.copyInto(runningRequests);

			//
			// If we have no queued requests then simply return running requests
			//
			if (queuedRequests == null || queuedRequests.length == 0) {
				return runningRequests;
			}

			//
			// Allocate array to hold retrieved requests
			//
			MetaRequest[] requests = new MetaRequest[runningRequests.length + queuedRequests.length];

			System.arraycopy(runningRequests, 0, requests, 0, runningRequests.length);
			System.arraycopy(queuedRequests, 0, requests, runningRequests.length, queuedRequests.length);

			return requests;

		}

	}

	private void startMetafileCreator() {

		new Thread() {

			@Override
			public void run() {
				metaCreator();
			}

		}.start();

	}

	/**
	 * Never returns, and every Throwable is caught so that a failure does not end the thread.
	 * Example: a request whose next run time is 0 is due on the first pass. For one due in ten
	 * minutes the worker closes the session and waits three seconds at a time until it is due.
	 */
	private void metaCreator() {

		MetaResult result = null;
		long lastActivityTime = System.currentTimeMillis();
		Throwable lastError = null;

		while (true) {

			MetaRequest req = null;

			try {

				//
				// Clear the last error and close the session
				//
				if (lastError != null) {
					// After a failed pass the session is closed here, outside the lock, and the
					// next request opens a new one.
					lastError = null;
					closeSession();
				}

				synchronized (requestQueue) {

					//
					// Close session and forever wait if we have no job
					//
					if (requestQueue.isEmpty()) {
						closeSession();
						// Closing before the wait means no session is held while idle. Adding and
						// rescheduling notify this monitor.
						requestQueue.wait();
					}

					//
					// Pick up first request with earliest start time
					//
					req = requestQueue.peek();

					//
					// If request canceled, then remove request from queue
					//
					if (req.isCanceled()) {
						// A canceled request finishes without being processed. It moves to the
						// active list so that listing still reports its CANCELED result.
						req.getResult().setState(MetaResult.CANCELED);
						requestQueue.removeRequest(req);
						activeRequests.addElement(req);
						req = null;
					} else {
						//
						// If request time come, move the request to running
						// queue; otherwise yield CPU
						//
						long nowTime = System.currentTimeMillis();
						// The queue is ordered by start time, but readiness is judged by next run
						// time. That time is 0 for a request that has never run, so such a request
						// is due at once.
						long nextTime = req.getNextRunTime();

						if (nextTime <= nowTime) {

							requestQueue.removeRequest(req);
							activeRequests.addElement(req);

						} else {

							req = null;

							//
							// If the next run is further away than
							// MAX_IDLE_MS, then close session
							//
							if (nextTime - nowTime > MAX_IDLE_MS) {

								//
								// Close session per our maximum idle time
								//
								closeSession();

							}

							//
							// Sleep till the next poll
							//
							requestQueue.wait(WAIT_INTERVAL_MS);

						}

					} // if(req.isCanceled())

				} // requestQueue

				// Work runs outside the lock, so callers can add, cancel and list requests while a
				// metafile is being built.
				if (req != null) {

					openSession();

					processMetaRequest(req);

					// Only repeating requests are rescheduled. A ONCE request stays in the active
					// list after it finishes.
					if (req.getSchedule() != MetaRequest.ONCE) {
						prepareNextRequest(req);
					}

					lastActivityTime = System.currentTimeMillis();

				}

				//
				// Close session per our maximum idle time
				if (session != null && System.currentTimeMillis() - lastActivityTime > MAX_IDLE_MS) {
					closeSession();
				}

			}

			catch (Throwable t) {

				getLogger().error("Error while processing meta request", t);

				//
				// Record the error; the session is closed on the next pass
				//
				if (req != null) {
					// The result is created only if it is missing, so the exception lands on the
					// result callers read through the request.
					result = req.getResult();
					if (result == null) {
						result = new MetaResult(new DocID(req.getInput()), req.getLocalFile());
					}
					result.setException(t);
					// Only errors tied to a picked request set lastError. A failure before a
					// request was picked does not force the session closed.
					lastError = t;
				}

			}

		} // while(true)

	}

	private boolean isWindows() {

		return JavaVendor.isWindows();
	}

	/**
	 * An input containing "://" with the scheme server or http may name a folder. For server the
	 * manager maps the URL to a local path; for http the request's local file is used. Any other
	 * input, or one that resolves to a plain file, gets a single metafile for the input DocID.
	 */
	private void processMetaRequest(MetaRequest request) throws VueRemoteException {

		//
		// Record last run time of the request
		//
		request.setLastRunTime(System.currentTimeMillis());

		MetaResult result = request.getResult();
		DocID input = result.getDocID();
		result.setStartTime(System.currentTimeMillis());
		result.setDirectory(false);
		setProgress(result, 0.01);

		String path = request.getInput();
		String filePath;
		String protocol;

		int idx = path.indexOf("://");

		if (idx >= 0) {
			protocol = path.substring(0, idx);
			if ("server".equalsIgnoreCase(protocol)) {
				filePath = manager.getServerLocalName(path, "server");
				File root = new File(filePath);
				if (root.isDirectory()) {
					result.setDirectory(true);
					//
					// Prepare list of files
					// Recurse into subfolders if the request is set for it
					//
					prepareServerFolder(request, root, path, result);
					//
					// Create metafiles for each file
					//
					processServerFolder(request, result);
				}
			} else if ("http".equalsIgnoreCase(protocol)) {
				File root = new File(request.getLocalFile());
				if (root.isDirectory()) {
					result.setDirectory(true);
					prepareServerFolder(request, root, path, result);
					processServerFolder(request, result);
				}
			}
		}

		if (!result.isDirectory()) { // process a file
			createMetafile(request, input, result);
		} else {
			// A folder counts as SUCCEEDED here even when child results failed or were canceled.
			// The outcome of each file is kept on its child result.
			result.setState(MetaResult.SUCCEEDED);
		}

		//
		// Record job end time
		//
		result.setEndTime(System.currentTimeMillis());

	}

	/**
	 * Builds a tree of child results under result without creating anything. Files are always
	 * listed. Subfolders are listed and filled only when the request is recursive, and are
	 * otherwise skipped. A folder that is empty or cannot be listed leaves result unchanged.
	 */
	private void prepareServerFolder(MetaRequest request, File root, String fsPath, MetaResult result)
			throws VueRemoteException {

		File[] files = root.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		Vector v = new Vector(files.length);

		for (int i = 0; i < files.length; i++) {

			if (!fsPath.endsWith("/")) {
				fsPath += "/";
			}

			String path = fsPath + files[i].getName();
			String localFile = root.getPath() + File.separator + files[i].getName();
			MetaResult res = new MetaResult(new DocID(path), localFile);

			if (files[i].isDirectory()) {
				res.setDirectory(true);
				if (request.isRecursive()) {
					v.addElement(res);
					prepareServerFolder(request, files[i], path, res); // recursion
				}
			} else
				v.addElement(res);
		}

		// Set result list in the MetaResult
		MetaResult[] resList = null;
		if (v.size() > 0) {
			resList = new MetaResult[v.size()];
			v.copyInto(resList);
		}
		// Null when nothing was collected, for example a non-recursive scan of a folder that holds
		// only subfolders.
		result.setResult(resList);

	}

	/**
	 * Walks the tree from prepareServerFolder depth first. A result holding a MetaResult[] is a
	 * folder. Any other result, including a folder whose list is null, goes to createMetafile.
	 * Cancellation is checked for each child, so a cancel in the middle of a folder marks the
	 * remaining entries CANCELED.
	 */
	private void processServerFolder(MetaRequest request, MetaResult result) throws VueRemoteException {

		result.setStartTime(System.currentTimeMillis());

		if (request.isCanceled()) {
			result.setState(MetaResult.CANCELED);
		}

		if (result.getResult() instanceof MetaResult[]) {

			MetaResult[] resList = (MetaResult[]) result.getResult();

			for (int i = 0; resList != null && i < resList.length; i++) {
				if (request.isCanceled()) {
					resList[i].setState(MetaResult.CANCELED);
				}
				processServerFolder(request, resList[i]);
				// Uses the index before the child is counted, so four children report 0.01, 0.25,
				// 0.5 and 0.75, followed by 1.0.
				setProgress(result, Math.max(0.01, ((double) i) / resList.length));
			}

			setProgress(result, 1.0);

		} else {

			DocID input = result.getDocID();
			createMetafile(request, input, result);

		}

		result.setEndTime(System.currentTimeMillis());

	}

	/**
	 * A canceled request returns before the try, so no document is opened or closed. The state
	 * moves to INPROGRESS and ends as UPTODATE when the file info says it came from a metafile,
	 * otherwise as SUCCEEDED. Any exception gives FAILED with the exception recorded.
	 */
	private void createMetafile(MetaRequest request, DocID input, MetaResult result) throws VueRemoteException {

		// Set default state to a file
		result.setDirectory(false);

		if (request.isCanceled()) {
			result.setState(MetaResult.CANCELED);
			return;
		}

		try {

			//
			// Recreate metafile
			//
			result.setState(MetaResult.INPROGRESS);
			// The returned DocID replaces input, so the later calls and the close in finally use
			// the document the manager created.
			input = manager.createMetafileDocument(session, input);
			result.setProgress(0.39);

			manager.createMetafile(session, input);

			PAN_CtlFileInfo info = manager.getFileInfo(session, input);
			result.setFileInfo(info);
			result.setProgress(1.0);

			if (info != null && info.isFromMetafile()) {
				result.setState(MetaResult.UPTODATE);
			} else {
				result.setState(MetaResult.SUCCEEDED);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			result.setProgress(0.01);
			result.setState(MetaResult.FAILED);
			result.setException(e);
		}

		finally {

			// Runs on both success and failure. An exception from closing escapes to the worker
			// loop, which records it on the request's result.
			manager.closeDocument(session, input);

		}

	}

	/**
	 * Bases the next time on the previous next run time, else on the start time, else on now.
	 * DAILY adds opts[0] days (default 1). WEEKLY adds opts[0] weeks and then sets the Calendar
	 * day of week to opts[1]. MONTHLY adds one month and then sets week of month opts[0] and day
	 * of week opts[1]. Example: DAILY with {2} and next run T gives T plus two days.
	 */
	private void prepareNextRequest(MetaRequest req) {

		Calendar cal = Calendar.getInstance();
		long nextRunTime = req.getNextRunTime();

		if (nextRunTime == 0) {

			nextRunTime = req.getStartTime();

			if (nextRunTime == 0) {
				nextRunTime = System.currentTimeMillis();
			}

		}

		cal.setTimeInMillis(nextRunTime);
		int schedule = req.getSchedule(); // daily|weekly|monthly
		int[] opts = req.getOptions(); // interval or week of month, day of week

		switch (schedule) {

		case MetaRequest.DAILY:
			int days = 1;

			if (opts != null && opts.length > 0) {
				days = opts[0];
			}

			for (int i = 0; i < days; i++) {
				cal.add(Calendar.DATE, 1);
			}

			break;

		case MetaRequest.WEEKLY:
			int weeks = opts[0];
			for (int i = 0; i < weeks; i++) {
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
			cal.set(Calendar.DAY_OF_WEEK, opts[1]);
			break;

		case MetaRequest.MONTHLY:
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.WEEK_OF_MONTH, opts[0]);
			cal.set(Calendar.DAY_OF_WEEK, opts[1]);
			break;

		}

		// Only reschedule if the next run is at least one day ahead
		Calendar minNext = Calendar.getInstance();
		minNext.setTimeInMillis(req.getNextRunTime());
		minNext.add(Calendar.DATE, 1);
		// The floor is one day after the stored next run time. If the computed time is earlier,
		// the request stays in the active list and is not queued again. On a first run the stored
		// time is 0, so the floor is one day past the epoch and any computed time passes.
		if (minNext.getTimeInMillis() > cal.getTimeInMillis()) {
			return; // Do nothing
		}

		req.setNextRunTime(cal.getTimeInMillis());

		//
		// Remove from running and queue
		//
		synchronized (requestQueue) {

			// Moves the request back to the queue, and the result carries the new time so callers
			// can see it. Insertion is by start time, and the notify makes the worker check again.
			activeRequests.remove(req);
			req.getResult().setNextRunTime(req.getNextRunTime());
			requestQueue.removeRequest(req);
			requestQueue.addRequest(req);
			requestQueue.notify();

		}

	}

	@Override
	public void onServerEvent(ServerEvent ev) {
	}

	/**
	 * Opens at most one session, which every request reuses until closeSession clears it.
	 */
	private void openSession() throws VueRemoteException {

		if (session == null) {
			session = manager.openSession("CacheUtility");
		}

	}

	private void closeSession() throws VueRemoteException {

		if (session != null) {
			manager.closeSession(session);
			session = null;
		}

	}

	private void setProgress(MetaResult result, double progress) {

		// Progress stops changing once a result is FAILED or CANCELED, so later steps cannot
		// overwrite it.
		if (result.getState() != MetaResult.FAILED && result.getState() != MetaResult.CANCELED) {
			result.setProgress(progress);
		}

	}

	private String getRequestsFileName() {

		return FileUtil.joinPath(cacheDir, "cache.req");

	}

	/**
	 * Writes the queue and then the active vector, and readRequests must read them back in that
	 * order.
	 */
	private synchronized void writeRequests() {

		try {

			FileOutputStream ostream = new FileOutputStream(getRequestsFileName());
			ObjectOutputStream p = new ObjectOutputStream(ostream);

			synchronized (requestQueue) {
				requestQueue.getRequests();
				p.writeObject(requestQueue);
				p.writeObject(activeRequests);
			}

			p.flush();
			ostream.close();

		}

		catch (IOException ex) {
			getLogger().error("IOException while trying to dump requests", ex);
		}

	}

	/**
	 * Replaces the fields with the stored objects in write order. Any exception, including a
	 * missing file, is only logged.
	 */
	private void readRequests() {

		try {
			FileInputStream istream = new FileInputStream(getRequestsFileName());
			ObjectInputStream p = new ObjectInputStream(istream);

			requestQueue = (MetaRequestQueue) p.readObject();
			activeRequests = (Vector) p.readObject();
			istream.close();

		}

		catch (Exception ex) {
			getLogger().error("IOException while trying to restore requests", ex);
		}

	}

}
