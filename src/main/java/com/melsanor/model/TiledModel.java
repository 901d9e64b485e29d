package com.melsanor.model;

import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_OverlayData;
import com.melsanor.core.PageData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.TaskProgressAcceptableListener;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Pausable;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class that represents tiled (paginated) model.
 *
 */
public class TiledModel extends DocumentView
    implements Pausable {
    protected static final int MAX_BUFFER_SIZE = 256000;

    /**
     * The collecting loops test the count before adding, so one batch can hold MAX_BANDS + 1
     * requests, for example 129.
     */
    private static final int MAX_BANDS = 128;

    private boolean enabled;
    private boolean tiled = false;

    private Vector bandLists = new Vector();
    private com.melsanor.util.IntHashtable bandListsByIndex =
        new com.melsanor.util.IntHashtable();

    private ArrayList fontMetricRequests = new ArrayList();

    private boolean interrupted = false;
    private Object lock = new Object();
    // has the first image (full size) been loaded
    private boolean displayDataLoaded;

    /**
     * Constructor
     */
    public TiledModel(DocumentContext context, boolean enabled,
                      boolean tiled) {
        super(context, true);
        this.enabled = enabled;
        this.tiled = tiled;
        // A disabled model has no display data to fetch, so it counts as loaded from the start.
        // isReadyToRender then depends only on queued font metric requests.
        displayDataLoaded = !enabled;
    }

    /**
     * This method is called to create a loader to load
     * data for TiledModel.
     */
    public synchronized LoadTask init()
        throws com.melsanor.core.VueRemoteException,
        java.lang.InterruptedException {
        // A shared document reuses the loader already registered for this context id. Its band
        // list containers are taken by reference, so both models see the same band list state.
        if (getDocument().isShared()) { // shared documents (don't create new loader)
            int id = getDocumentContext().getId();
            DocumentContext ctx = getDocument().getContextRegistry().getContext(id);
            if (ctx != null) {
                LoadTask _t = ctx.getLoader();
                // This cast requires the registered loader's model to be a TiledModel.
                TiledModel otm = (TiledModel) _t.getModel();
                this.bandLists = otm.bandLists;
                this.bandListsByIndex = otm.bandListsByIndex;
                this.lock = otm.lock;
                return wrapLoader(_t);
            }
        }
        return createLoader();
    }

    public void initProps()
        throws com.melsanor.core.VueRemoteException,
            java.lang.InterruptedException {
        Messages.debugMsg(50, "init(" + getDocumentContext().getId() + ")");

        // The interruption check runs both before and after the property load, so an interruption
        // during the load is reported before init continues.
        checkState();
        String[] methods = {"fileGetViewportsState",
            "fileGetXRefsState",
            "fileGetBlocksNames",
            "fileGetBlock",
            "fileGetViewsNames",
            "fileGetLinks"};
        getDocumentContext().getPropertyLoader().loadProperties(methods, isTiledRendering());
        checkState();
    }

    /**
     * Create loader
     *
     * @return LoadTask loader
     */
    private LoadTask createLoader() {
        return wrapLoader((LoadTask) null);
    }

    /**
     * Wrap new or existing loder
     *
     * @return LoadTask
     */
    protected LoadTask wrapLoader(LoadTask ld) {
        // An existing ImageView is wrapped around this model. Anything else, including null, gets
        // a fresh ImageView on the document's job queue.
        if (ld != null && (ld instanceof ImageView)) {
            return new ImageView((ImageView) ld, this);
        } else {
            return new ImageView(getDocumentContext(), this,
                                 getDocumentContext().getDocument().getJobQueue(), isEnabled());
        }
    }

    /**
     * This is a main load() method.
     *
     * @param ropts RenderOptions
     * @param param Object
     * @return Object
     * @throws VueRemoteException raised by server
     * @throws InterruptedException raised on interruption
     */
    public synchronized Object load(RenderOptions ropts,
                                    Object param)
        throws com.melsanor.core.VueRemoteException,
            java.lang.InterruptedException  {
        setLoadState("CLIENT_IDLE",
                     "STATE_LOADING");
        // A null or non-Boolean param means a synchronous load.
        boolean sync = param instanceof Boolean ?
            ((Boolean) param).booleanValue() : true;
        synchronized (getLock()) {
            if (interrupted) {
                throw new InterruptedException("EMF loading interrupted");
            }
            // request 1st bandlist if nothing returned so far from server
            if (bandLists.isEmpty() && (sync || !isTiledRendering())) {
                int[] first_bndlst = new int[] {0};
                addBandListRequests(first_bndlst);
            }

            // isReadyToRender is true while something is left to load. With nothing to load, an
            // asynchronous call returns without a server request.
            if (!isReadyToRender()) {
                if (!sync) {
                    return null; // do nothing, don't request
                }
                // Only one wait is made. Any notify from interrupt, resume or a new request lets
                // the load go on, and the check below decides whether it aborts.
                getLock().wait();
            }

            if (interrupted) {
                throw new InterruptedException("EMF loading interrupted");
            }
        }

        // The remote call runs outside the lock, so interrupt and the add*Requests methods can run
        // while it blocks.
        setLoadState("STATE_LOADING", null);
        Object obj = null; //default value, if load throws an exception
        try {
            // actually perform blocking call
            obj = loadDataSafely();
        } finally {
            // The idle state is restored even when loading throws.
            setLoadState("CLIENT_IDLE",
                         "STATE_LOADING");
        }
        return obj;
    }

    /**
     * Fetches band list data for the pending requests from the server.
     * @throws VueRemoteException
     * @throws InterruptedException
     * @return BandListData[]
     */
    private BandListData[] fetchBandListData()
        throws com.melsanor.core.VueRemoteException,
        java.lang.InterruptedException {
        BandListData[] datas = null;
        Vector v_dat = new Vector(MAX_BANDS); //bnd list requests
        int vue_id = getDocumentContext().getId();

        synchronized (getLock()) {
            Vector v_tofinishNotRequested = new Vector();  // not requested
            // bandList
            Enumeration enum1 = bandLists.elements();
            // Band lists with a negative next request index go first. The rest only fill the room
            // that is left.
            while (enum1.hasMoreElements() && v_dat.size() <= MAX_BANDS) {
                BandListState bst = (BandListState) enum1.nextElement();
                if (bst.isFullyLoaded()) {
                    continue;    // nothing more to fetch for this blst
                }
                int idx = bst.getIndex();
                int startBandIdx = bst.getStartBandIndex();
                int bStart = bst.getNextRequestBandIndex();      // next start bnd idx
                // The range ends just before the next request index. For example, start 5 and next
                // 9 ask for bands 5 to 8.
                BandListData bdata = new BandListData(idx, startBandIdx,
                    bStart - 1);
                // add to requests
                if (bStart < 0) {
                    v_dat.addElement(bdata);
                } else {
                    v_tofinishNotRequested.addElement(bdata);
                }
            }

            // and if some room left - add finished ones
            Enumeration enum2 = v_tofinishNotRequested.elements();
            while (v_dat.size() <= MAX_BANDS && enum2.hasMoreElements()) {
                v_dat.addElement(enum2.nextElement());
            }

            //make sure at least one request is added
            if (v_dat.size() == 0) {
                // When every band list is fully loaded, band list 0 is asked for again. bandLists
                // must not be empty here.
                BandListState bs = (BandListState) bandLists.get(0);
                BandListData bdata = new BandListData(bs.getIndex(),
                    bs.getStartBandIndex(),
                    bs.getNextRequestBandIndex() - 1);
                v_dat.add(bdata);
            }

            // The first request carries the render options and is recorded in the cache as the
            // current request for this view id.
            BandListData tmpData = (BandListData) v_dat.get(0);
            tmpData.setRenderOptions(getDocumentContext().getDocument().getRenderOptions());
            getDataCache().setCurrentRequest(vue_id, tmpData);
        } // sync
        int count = v_dat.size();
        if (count > 0) {
            ((BandListData) v_dat.get(0)).
                setRenderOptions(getDocumentContext().getDocument().getRenderOptions());
            datas = new BandListData[count];
            v_dat.copyInto(datas);

            // fill up the blst with data
            datas = getFileService().getBandListData(datas,
                getDocumentContext().getId(),
                getDocument().getSessionId());

            synchronized (getLock()) {
                for (int k = 0; datas != null && k < datas.length; k++) {
                    BandListData data = datas[ k];
                    // set the start offset for the next request
                    BandListState bst =  (BandListState) bandListsByIndex.get(data.getBandListIndex());
                    // The next start is one past the last band received. A negative next request
                    // index from the server falls back to that same value.
                    bst.setStartBandIndex(data.getEndBandIndex() + 1);

                    int bNextStart = data.getNextRequestBandIndex();
                    if (bNextStart < 0) {
                        bNextStart = data.getEndBandIndex() + 1;
                    }
                    bst.setNextRequestBandIndex(bNextStart);
                } // for

                // set overlay data
                if (datas != null && datas.length > 0) {
                    // Overlay data is read only from the first response entry.
                    PAN_OverlayData[] ovr = datas[0].getOverlays();
                    getDataCache().setNumOverlays(vue_id, datas[0].getNumOverlays());
                    if (ovr != null) {
                        getDataCache().setOverlays(vue_id, ovr);
                    }
                }

            } // sync
        }
        return datas;
    }

    /*
     * Synchronous fetch of bandlist data
     */
    private BandListData[] fetchBandListDataSync()
        throws com.melsanor.core.VueRemoteException,
        java.lang.InterruptedException {
        BandListData[] datas = null;
        // make one call with null paramater
        datas = getFileService().getBandListData((BandListData[]) null,
                                             getDocumentContext().getId(),
                                             getDocument().getSessionId());
        updateDisplayLoaded(datas);
        if (datas == null) {
            datas = new BandListData[0];
        }
        return datas;
    }

    /*
     * Collect bandlist requests
     */
    private BandListData[] collectBandRequests() {
        // This builds the same batch as fetchBandListData without calling the server. Because at
        // least one request is always added, the result is never null.
        BandListData[] datas = null;
        Vector v_dat = new Vector(MAX_BANDS); //bnd list requests
        int vue_id = getDocumentContext().getId();

        synchronized (getLock()) {
            Vector v_tofinishNotRequested = new Vector();  // not requested
            // bandList
            Enumeration enum1 = bandLists.elements();
            while (enum1.hasMoreElements() && v_dat.size() <= MAX_BANDS)
                {
                BandListState bst = (BandListState) enum1.nextElement();
                if (bst.isFullyLoaded()) {
                    continue;    // nothing more to fetch for this blst
                }
                int idx = bst.getIndex();
                int startBandIdx = bst.getStartBandIndex();
                int bStart = bst.getNextRequestBandIndex();      // next start bnd idx
                BandListData bdata = new BandListData(idx, startBandIdx,
                    bStart - 1);
                // add to requests
                if (bStart < 0) {
                    v_dat.addElement(bdata);
                } else {
                    v_tofinishNotRequested.addElement(bdata);
                }
            }

            // and if some room left - add finished ones
            Enumeration enum2 = v_tofinishNotRequested.elements();
            while (v_dat.size() <= MAX_BANDS && enum2.hasMoreElements()) {
                v_dat.addElement(enum2.nextElement());
            }

            //make sure at least one request is added
            if (v_dat.size() == 0) {
                BandListState bs = (BandListState) bandLists.get(0);
                BandListData bdata = new BandListData(bs.getIndex(),
                    bs.getStartBandIndex(),
                    bs.getNextRequestBandIndex() - 1);
                v_dat.add(bdata);
            }

            BandListData tmpData = (BandListData) v_dat.get(0);
            tmpData.setRenderOptions(getDocumentContext().getDocument().getRenderOptions());
            getDataCache().setCurrentRequest(vue_id, tmpData);
        } // sync

        int count = v_dat.size();
        if (count > 0) {
            ((BandListData) v_dat.get(0)).
                setRenderOptions(getDocumentContext().getDocument().getRenderOptions());
            datas = new BandListData[count];
            v_dat.copyInto(datas);
        }
        return datas;
    }

    /**
     * @param datas BandListData[] loaded bandlist
     */
    private void updateDisplayLoaded(BandListData[] datas) {
        synchronized (getLock()) {
            if (datas != null && datas.length > 0) {
                // Only the last entry counts. The first page is loaded once that entry is band
                // list 0 and is fully loaded, and nothing here resets the flag.
                BandListData tmp  = datas[datas.length - 1];
                if ((tmp.getBandListIndex() == 0)
                    && datas[datas.length - 1].isFullyLoaded()) {
                    displayDataLoaded = true;
                }
            }
        }
    }

    /**
     * @param datas BandListData[] loaded bandlist
     */
    private void updateBandLists(BandListData[] datas) {
        synchronized (getLock()) {

            for (int k = 0; datas != null && k < datas.length; k++)
                {
                BandListData data = datas[ k];
                // set the start offset for the next request
                BandListState bst =  (BandListState) bandListsByIndex.
                    get(data.getBandListIndex());
                // A band list index first seen in a response is registered here so later requests
                // can follow it.
                if (bst == null) {     // just in case
                    bst = new BandListState(data.getBandListIndex());
                    bandListsByIndex.put(data.getBandListIndex(), bst);
                    bandLists.add(bst);
                }

                // An end index of -1 means no bands came back. The next request index then moves
                // one past the start, for example from 3 to 4.
                if (data.getEndBandIndex() != -1) {
                    bst.setStartBandIndex(data.getEndBandIndex() + 1);

                    int bNextStart = data.getNextRequestBandIndex();
                    if (bNextStart < 0) {
                        bNextStart = data.getEndBandIndex() + 1;
                    }
                    bst.setNextRequestBandIndex(bNextStart);
                } else {     // -1
                    bst.setNextRequestBandIndex(data.getStartBandIndex() + 1);
                }
            } // for

            int cmd_id = getDocumentContext().getId();
            // set overlay data
            if (datas != null && datas.length > 0) {
                PAN_OverlayData[] ovr = datas[0].getOverlays();
                getDataCache().setNumOverlays(cmd_id, datas[0].getNumOverlays());
                if (ovr != null) {
                    getDataCache().setOverlays(cmd_id, ovr);
                }
            }
        } // sync
    }

    /**
     * Indicates if status check is required - band lists to render
     *
     * @return boolean
     */
    protected boolean hasPendingWork() {
        // A disabled model never reports pending work.
        if (this.isEnabled()) {
            // any band list that is not fully loaded
            Enumeration enum1 = bandLists.elements();
            while (enum1.hasMoreElements()) {
                BandListState bst = (BandListState) enum1.nextElement();
                if (!bst.isFullyLoaded()) {
                    return true;
                }
            }
            // pending overlay data
            int vue_id = getDocumentContext().getId();
            if (getDataCache().hasPendingOverlays(vue_id)) {
                return true;
            }
        }
        return false; //nothing left
    }

    /**
     * Checks if there is data to load (first page not loaded yet or
     * pending font metrics requests)
     *
     * @return boolean
     */
    protected boolean isReadyToRender() {
        // This is true while loadData still has work: the first page is not loaded yet, or font
        // metric requests are queued.
        return !displayDataLoaded || fontMetricRequests.size() > 0;
    }

    /**
     * @return Indicates if first page is loaded
     */
    public boolean isDisplayDataLoaded() {
        return displayDataLoaded;
    }

    /**
     * Actual loading method
     *
     * @return Object
     * @throws VueRemoteException server error encountered
     * @throws InterruptedException on interruption
     */
    protected Object loadData()
        throws com.melsanor.core.VueRemoteException,
        java.lang.InterruptedException  {
        if (isEnabled()) {
            // The first page is fetched before any font metrics are served.
            if (!isDisplayDataLoaded()) {
                return fetchBandListDataSync();
            } else {
                return loadFontMetrics();
            }
        }
        return null;
    }

    /**
     * Load font metrics
     *
     * @return ServerFontMetrics[] metric
     */
    private ServerFontMetrics[] loadFontMetrics() {
        ServerFontMetrics[] fms = null;
        try {
            int[] vManifestArray;
            // The queued indices are copied and cleared under the lock. Requests added during the
            // remote call stay for the next round, and these indices are not re-queued if the
            // fetch fails.
            synchronized (getLock()) {
                    vManifestArray =
                        new int[ this.fontMetricRequests.size()];
                    for (int i = 0; i < vManifestArray.length; i++) {
                        vManifestArray[i] =  (Integer) this.
                            fontMetricRequests.get(i);
                    }
                    fontMetricRequests.clear();
            }   // of synchronized

            fms = getDocument().getFontService().getFontMetrics(vManifestArray);
        } catch (Throwable e) {
            Messages.error("Failed to load font metrics", e);
        }
        // avoid NullPointerException
        if (fms == null) {
            fms = new ServerFontMetrics[0];
        }
        return fms;
    }

    /**
     * @return Indicates if model is enabled i.e. viewaable
     */
    protected final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return Indicates if current rendering is tiled
     */
    public final boolean isTiledRendering() {
        return tiled;
    }

    /**
     * Get lock object
     *
     * @return Object
     */
    protected final Object getLock() {
        return lock;
    }

    //Pausable methods

    /**
     * Optional suspendion -- NA
     */
    public void suspend() { };

    /**
     * Resume processing -- interrupted = false
     */
    public void resume() {
        synchronized (getLock()) {
            interrupted = false;
            // A single waiting load is woken so it can go on.
            getLock().notify();
        }
    };

    /**
     * Interrupt processing -- interrupted = true
     */
    public void interrupt() {
        synchronized (getLock()) {
            interrupted = true;
            // The woken load sees the flag and throws InterruptedException.
            getLock().notify();
        }
    };

    /**
     * Checks for interruptions. This method is called to check thread
     * state. It is expected to throw InterruptedException if run method is
     * discontinued for some reason.
     *
     * @throws InterruptedException
     */
    public void checkState() throws InterruptedException {
        getDocumentContext().checkInterrupted();
    }

    /**
     * Set state through load task
     *
     * @param st1 String
     * @param st2 String
     */
    protected final void setLoadState(String st1, String st2) {
            getLoadTask().setState(st1, st2);
        }

    /**
     * Add bandlist requests
     *
     * @param oidList int[] -- oid list
     */
    public void addBandListRequests(int[] oidList) {
        boolean modelWasUpdated = false;
        synchronized (getLock()) {
                // A null list adds nothing. An index that is already known is skipped, so repeated
                // requests do not reset its progress.
                for (int k = 0; oidList != null && k < oidList.length; k++) {
                    int bndListIdx = oidList[ k];
                    if (!bandListsByIndex.containsKey(bndListIdx)) {
                        // send request
                        BandListState bst = new BandListState(bndListIdx);
                        bandLists.addElement(bst);
                        bandListsByIndex.put(bndListIdx, bst);
                        modelWasUpdated = true;
                    }
                }
            }
        // A waiting load is notified only when a new band list was added.
        if (modelWasUpdated) {    // only if model was updated
            synchronized (getLock()) {
                getLock().notify();  // non-blocking
            }
        }
    }

    private boolean isScrollable() {
        PAN_CtlFileInfo fileInfo = getDocument().getClient().getFileInfo();
        return fileInfo != null && fileInfo.isScrollableVector();
    }

    /**
     * Add font metrics requests for the given manifest indices
     *
     * @param mIndexArray int[]
     */
    public void addFontMetricsRequests(int[] mIndexArray) {

        // only scrollable vector files request font metrics
        if (!isScrollable()) {
            // Requests for files that are not scrollable vector files are dropped without notice.
            return;
        }
        boolean modelWasUpdated = false;
        synchronized (getLock()) {
                for (int mIndex: mIndexArray) {
                        if (
                            !this.fontMetricRequests.contains(mIndex)) {
                            this.fontMetricRequests.add(mIndex);
                            modelWasUpdated = true;
                        }
                }
            }
        if (modelWasUpdated) {    // only if model was updated
            synchronized (getLock()) {
                getLock().notify();  // non-blocking
            }
        }
    }

    /**
     * Add new requests list
     *
     * @param requestId String
     * @param requests int[]
     */
    public void addBandListRequests(String requestId,
                                    int[] requests) {
        boolean modelWasUpdated = false;
        synchronized (getLock()) {
            // add all indices to the list
            int cmd_id = getDocumentContext().getId();
            // Every call wakes a waiting load, even when requests is empty.
            getDataCache().addRequests(cmd_id, requestId, requests);
            modelWasUpdated = true;
        } // sync
        if (modelWasUpdated) {    // only if model was updated
            synchronized (getLock()) {
                getLock().notify();  // non-blocking
            }
        }
    }

    /**
     * Get cache data
     *
     * @return BandDataCache
     */
    private BandDataCache getDataCache() {
        return getDocumentContext().getDocument().getDataCache();
    }

    /**
     * Runs loadData as an uninterrupted task when called on a safely
     * stoppable thread
     *
     * @return Object
     * @throws VueRemoteException
     * @throws InterruptedException
     */
    private Object loadDataSafely()
        throws com.melsanor.core.VueRemoteException,
        java.lang.InterruptedException {
        Thread current = Thread.currentThread();
        // On a SafelyStopableThread, loadData runs as an uninterrupted task. A VueRemoteException
        // is passed out through the holder and rethrown here. Any other exception,
        // InterruptedException included, is logged and becomes a RuntimeException.
        if (current instanceof SafelyStopableThread) {
            final ResultHolder holder = new ResultHolder();
            ((SafelyStopableThread) current).doUninterruptedTask(new Runnable() {
                public void run() {
                    try {
                        holder.result = loadData();
                    } catch (VueRemoteException vre) {
                        holder.result = vre;
                    }
                    catch (Exception e) {
                        Messages.debugMsg(
                            "Exception while loading CMF data", e);
                        throw new RuntimeException(
                            "Error loading CMF data");
                    }
                };
            }
            );
            if (holder.result instanceof VueRemoteException) {
                throw (VueRemoteException) holder.result;
            } else {
                return holder.result;
            }
        } else {
            return loadData();
        }
    }

    /**
     * @param _delegate TaskProgressListener
     * @return TaskProgressListener
     */
    public TaskProgressListener
        getPageProgressListener(TaskProgressListener _delegate) {
        return new TaskProgressAcceptableListener() {
            // The first non-empty page data batch goes to the document with true, and every later
            // batch with false.
            private boolean sent = false;

            /**
             * @return boolean
             */
            public boolean acceptProgressData() {
                LoadTask ld = getDocumentContext().getLoader();
                // This requires the context's loader to be an ImageView.
                return ((ImageView)ld).acceptsProgressData();
            }

            /**
             * Here we also set overlay data.
             *
             * @param res TaskResults
             * @return Object
             */
            public Object onResultsUpdate(
                TaskResults res) {

                if (res == null) {
                    return null;
                }
                TaskRequest req = null;

                // For page results, each page's band lists update the first-page flag and go to
                // the loader. A follow-up fileGetMetafileBandListData request with no band list
                // entries is then built.
                if (res.getResults() instanceof PageData[]) {
                    PageData[] data = (PageData[]) res.getResults();
                    if (data != null && data.length > 0) {
                        getDocumentContext().getDocument().setPageData(data, !sent);
                        sent = true;
                    }

                    for (int i = 0; data != null && i < data.length; i++)
                        {
                        // set the page data
                        getDocumentContext().getPropertyLoader().setPageData(data[i]);

                        // and bandlist
                        BandListData[] bl = data[i].getBandListData();
                        if (bl != null) {
                            //and check if bandlist is loaded
                            updateDisplayLoaded(bl);
                            getDocumentContext().getLoader().addBandListData(bl,
                                getDocumentContext().getImageSettings(),
                                true);
                        }
                    }

                    BandListData[] requests = new BandListData[0];
                    Object[] params = new Object[] {requests};
                    req = new TaskRequest();
                    req.setMethod("fileGetMetafileBandListData");
                    req.setParameters(params);
                }

                TaskRequest other = (TaskRequest)
                    _delegate.onResultsUpdate(res);
                if (null != other) {
                    // When a follow-up request already exists, only the delegate's resolved
                    // resources are kept. Otherwise the delegate's request is returned as it is.
                    if (req != null) { //copy resolved resources
                        req.setResolvedResources(
                            other.getResolvedResources());
                    } else {
                        req = other;
                    }
                }
                return req;
            }
        };
    }

    /**
     * This carries the result out of the anonymous Runnable, which cannot assign to a local
     * variable of the enclosing method.
     */
    private static class ResultHolder {
        private Object result = null;
    }
}
