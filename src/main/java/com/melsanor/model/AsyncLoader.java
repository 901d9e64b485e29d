package com.melsanor.model;

import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.Job;
import com.melsanor.util.Pausable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the display lists of a page from the server metafile in band lists. The first band list
 * holds the display data of the page; further band lists and font metrics are fetched when the
 * renderer meets them (see {@link #addBandListRequests(int[])}). Each call of {@link #load} fetches
 * one batch. Once nothing is left, the page's loader thread waits on {@link #getLock()}, which
 * guards the pending work, for the requests that come later (entity lists, band lists, fonts).
 */
class AsyncLoader extends ImagePageLoader implements Pausable {
    /**
     * Both are fixed at construction and never change afterwards.
     */
    private final boolean loadViews;
    private final boolean progressive;
    private final Object lock = new Object();
    /** Band list index (Integer) to the band the next request starts at (Integer). */
    private final Map pendingBandLists = new HashMap();
    /** Band list indexes asked for once, so that a band list is not fetched twice. */
    private final HashSet requestedBandLists = new HashSet();
    /**
     * Font IDs (Integer) waiting for the next batch. A font enters only the first time it is asked
     * for, because it must first be added to requestedFonts.
     */
    private final HashSet pendingFonts = new HashSet();
    private final HashSet requestedFonts = new HashSet();
    /** Overlay ID to the band list indexes still to fetch for that overlay. */
    private final Map pendingOverlays = new HashMap();
    /**
     * Written by init and applyResult under the lock, possibly from other threads, so it is read
     * under the lock too.
     */
    private boolean displayDataLoaded = false;
    /**
     * Options of the latest load call. loadNext falls back to the document's render options while
     * this is null.
     */
    private RenderOptions loadOptions = null;
    /** True while a job waits for requests that come after a load on the caller's thread. */
    private boolean serving = false;

    /**
     * @param page the page to load
     * @param loadViews true to fetch the viewports, xrefs, views and links of the page as well
     * @param progressive true to show the page while its band lists still arrive
     */
    AsyncLoader(DocumentPage page, boolean loadViews, boolean progressive) {
        super(page, false);
        this.loadViews = loadViews;
        this.progressive = progressive;
        setFormat("CMF");
        // Band list 0, from band 0, is queued from the start so the first load fetches the display
        // data. Marking it requested keeps a later addBandListRequests naming 0 from queueing it
        // again.
        pendingBandLists.put(new Integer(0), new Integer(0));
        requestedBandLists.add(new Integer(0));
    }

    protected final Object getLock() {
        return lock;
    }

    /**
     * True: the pages of this loader draw from the metafile engine.
     */
    protected boolean getModelOptions() {
        return true;
    }

    boolean isProgressive() {
        return progressive;
    }

    /**
     * True once the first band list, with the display data of the page, is loaded.
     */
    boolean isDisplayDataLoaded() {
        synchronized (getLock()) {
            return displayDataLoaded;
        }
    }

    /**
     * A clone of a document builds its view on the view of the same page of its source.
     */
    @Override
    public synchronized Layer init() throws VueRemoteException, InterruptedException {
        checkState();
        Layer source = null;
        Document2 doc = getPage().getDocument();
        if (doc.hasSourceDocument()) {
            DocumentPage sourcePage = doc.getSourceDocument().getPage(getPage().getPageIndex());
            if (sourcePage != null)
                source = sourcePage.getPageModel();
        }
        // A clone reuses the loaded band list of its source. Clearing the queue drops band list 0.
        // Because requestedBandLists still holds 0, band list 0 is never queued again.
        if (source instanceof BandListView && ((BandListView) source).isBandListLoaded()) {
            synchronized (getLock()) {
                displayDataLoaded = true;
                pendingBandLists.clear();
            }
        }
        // When there is no source view this gets null and builds a new view.
        return wrapPage(source);
    }

    /**
     * Makes the view of the page, on the given view of the same page when there is one.
     */
    protected Layer wrapPage(Layer updated) {
        if (updated instanceof BandListView)
            return new BandListView((BandListView) updated, this);
        return new BandListView(getPage(), this, getPage().getDocument().getSharedCache(), getModelOptions());
    }

    @Override
    public void initProps() throws VueRemoteException, InterruptedException {
        if (loadViews)
            super.initProps();
    }

    /**
     * Asks for the band lists of the page, unless they were asked for already.
     */
    void addBandListRequests(int[] handles) {
        synchronized (getLock()) {
            for (int i = 0; i < handles.length; i++) {
                Integer index = new Integer(handles[i]);
                // HashSet.add is false for an index seen before, even one already fully loaded, so
                // each band list is queued at most once. New entries start at band 0.
                if (requestedBandLists.add(index))
                    pendingBandLists.put(index, new Integer(0));
            }
            // Wakes both awaitWork and the job of serveLaterRequests.
            getLock().notifyAll();
        }
    }

    /**
     * Asks for band lists of an overlay of the page.
     */
    void addBandListRequests(String overlayId, int[] handles) {
        synchronized (getLock()) {
            // Overlay handles are not deduplicated. Example: pending {1, 2} plus {2, 3} gives {1,
            // 2, 2, 3}. With nothing pending, the caller's array itself is stored, so the caller
            // must not change it afterwards.
            int[] old = (int[]) pendingOverlays.get(overlayId);
            int[] all = handles;
            if (old != null) {
                all = new int[old.length + handles.length];
                System.arraycopy(old, 0, all, 0, old.length);
                System.arraycopy(handles, 0, all, old.length, handles.length);
            }
            pendingOverlays.put(overlayId, all);
            getLock().notifyAll();
        }
    }

    /**
     * Asks for the metrics of the fonts, unless they were asked for already.
     */
    void addFontMetricsRequests(int[] fontIds) {
        synchronized (getLock()) {
            for (int i = 0; i < fontIds.length; i++) {
                Integer id = new Integer(fontIds[i]);
                if (requestedFonts.add(id))
                    pendingFonts.add(id);
            }
            getLock().notifyAll();
        }
    }

    protected boolean hasPendingWork() {
        synchronized (getLock()) {
            return !pendingBandLists.isEmpty() || !pendingFonts.isEmpty() || !pendingOverlays.isEmpty();
        }
    }

    /**
     * Fetches the next batch: font metrics first, then band lists. Returns null when nothing is
     * left to load.
     */
    @Override
    public Object load(RenderOptions options, Object callbackData)
            throws VueRemoteException, InterruptedException {
        if (options.isThreaded())
            checkState();
        // On the caller's thread an empty queue returns null at once and leaves the waiting to a
        // job. A threaded load blocks here until work arrives.
        if (!hasPendingWork()) {
            if (!options.isThreaded()) {
                serveLaterRequests();
                return null;
            }
            awaitWork();
        }
        synchronized (getLock()) {
            // Kept so that loadNext builds its requests with the options of this call.
            loadOptions = options;
        }
        Object next = loadNext();
        if (options.isThreaded())
            checkState();
        return next;
    }

    /**
     * A load on the caller's thread ends here: a job of the document waits for the requests that
     * come later and hands them to a load of the page on its loader thread.
     */
    private void serveLaterRequests() {
        synchronized (getLock()) {
            // Only one waiting job per loader at a time.
            if (serving)
                return;
            serving = true;
        }
        getPage().getDocument().getJobGroup().add(new Job("Page " + getPage().getPageIndex() + " Requests") {
            @Override
            public void doWork() {
                try {
                    synchronized (getLock()) {
                        // The loop rechecks after each wake, since interrupt() notifies without
                        // adding work.
                        while (!hasPendingWork())
                            getLock().wait();
                        // Cleared under the lock before the reload, so a later load on the
                        // caller's thread can start a new job.
                        serving = false;
                    }
                    getPage().reload(true);
                } catch (InterruptedException e) {
                    // the document is closed
                }
            }
        });
    }

    /**
     * The page is loaded: its view goes idle, and the loader thread waits until a request comes
     * or the load of the page is stopped.
     */
    private void awaitWork() throws InterruptedException {
        getVueBean().setState("CLIENT_IDLE", "STATE_LOADING");
        getVueBean().notifyVueEvent(1, 9, new Integer(100));
        synchronized (getLock()) {
            while (!hasPendingWork()) {
                getLock().wait();
                // Checked after every wake so that a stopped load is noticed even when no work
                // came.
                checkState();
            }
        }
    }

    public void suspend() {
    }

    /** Wakes the waiting loader thread, which then sees whether the page load was stopped. */
    public void interrupt() {
        synchronized (getLock()) {
            getLock().notifyAll();
        }
    }

    public void resume() {
    }

    protected Object loadNext() throws VueRemoteException, InterruptedException {
        int[] fonts = null;
        BandListData[] requests = null;
        synchronized (getLock()) {
            RenderOptions options = (loadOptions != null) ? loadOptions : getPage().getDocument().getRenderOptions();
            // A batch is either all pending fonts or band lists, never both, and fonts always go
            // first. The set is emptied under the lock so that fonts asked for during the fetch
            // make a new batch.
            if (!pendingFonts.isEmpty()) {
                fonts = new int[pendingFonts.size()];
                int i = 0;
                for (Iterator it = pendingFonts.iterator(); it.hasNext();)
                    fonts[i++] = ((Integer) it.next()).intValue();
                pendingFonts.clear();
            } else {
                requests = createBandListRequests(options);
            }
        }
        if (fonts != null)
            return getViewContext().getFontMetrics(fonts);
        // Nothing to fetch, for example when init cleared the band lists after load checked for
        // work.
        if (requests == null)
            return null;
        int page = getPage().getPageIndex();
        // The server call runs outside the lock so that requests can still be added while it
        // waits. The page is passed as both bounds of a one-page range.
        BandListData[] results = getViewContext().getMetafileBandListData(requests, page, page);
        synchronized (getLock()) {
            for (int i = 0; results != null && i < results.length; i++)
                applyResult(results[i]);
        }
        return results;
    }

    /**
     * Builds one request for each pending band list; the pending overlay band lists go with the
     * request of the first one.
     */
    private BandListData[] createBandListRequests(RenderOptions options) {
        // Called under the lock by loadNext.
        if (pendingBandLists.isEmpty() && pendingOverlays.isEmpty())
            return null;
        ArrayList requests = new ArrayList();
        for (Iterator it = pendingBandLists.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            BandListData request = new BandListData(((Integer) entry.getKey()).intValue(), ((Integer) entry.getValue()).intValue(), -1);
            request.setRenderOptions(options);
            requests.add(request);
        }
        if (!pendingOverlays.isEmpty()) {
            // With no band list pending, a request for band list 0 at band -1 is made only to
            // carry the overlays. Its answer is ignored by applyResult unless band list 0 is
            // pending.
            if (requests.isEmpty()) {
                BandListData request = new BandListData(0, -1, -1);
                request.setRenderOptions(options);
                requests.add(request);
            }
            BandListData carrier = (BandListData) requests.get(0);
            for (Iterator it = pendingOverlays.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Long shareID = findShareID((String) entry.getKey());
                // An overlay the page model does not list is skipped, and it is still dropped by
                // the clear below.
                if (shareID == null)
                    continue;
                int[] handles = (int[]) entry.getValue();
                BandListData[] overlayRequests = new BandListData[handles.length];
                for (int i = 0; i < handles.length; i++)
                    overlayRequests[i] = new BandListData(handles[i], 0, -1);
                carrier.addOverlayBandListReq(shareID, overlayRequests);
            }
            pendingOverlays.clear();
        }
        return (BandListData[]) requests.toArray(new BandListData[requests.size()]);
    }

    /**
     * A fully loaded band list is done; otherwise the next request continues where the answer
     * stopped. An answer that names no next band ends the band list as well.
     */
    private void applyResult(BandListData result) {
        Integer index = new Integer(result.getBandListIndex());
        // Answers for band lists no longer queued, such as the overlay carrier or lists cleared by
        // init, change nothing.
        if (!pendingBandLists.containsKey(index))
            return;
        if (result.isFullyLoaded() || result.getNextRequestBandIndex() < 0) {
            pendingBandLists.remove(index);
            if (result.getBandListIndex() == 0)
                displayDataLoaded = true;
        } else {
            // Example: band list 3 answers with next band 5, not fully loaded, so the next request
            // for 3 starts at band 5.
            pendingBandLists.put(index, new Integer(result.getNextRequestBandIndex()));
        }
    }

    private Long findShareID(String overlayId) {
        Layer model = getPage().getPageModel();
        // Only an OverlayPage model has overlays; otherwise the result is null.
        PAN_Overlay[] overlays = (model instanceof OverlayPage) ? ((OverlayPage) model).getOverlays() : null;
        for (int i = 0; overlays != null && i < overlays.length; i++)
            if (overlayId.equals(overlays[i].getOverlayID()))
                return new Long(overlays[i].getShareID());
        return null;
    }
}
