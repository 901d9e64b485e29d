package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Pausable;
import com.melsanor.view.OverlayRendition;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.io.IOException;

/**
 * A page of a Document2 that tracks its page info, filters, model and view, and drives loading
 * through a pausable loader and an optional queued updater job. Readiness is the initialized flag;
 * waiters in stopLoading are woken by setReady through notifyAll on this object.
 */
public class DocumentPage
{
    private PageModel filters;
    private Document2 document;
    private int pageIndex;
    private PageInfo pageInfo;

    private Layer pageModel = null;
    private OverlayRendition pageView = null;
    private HMatrix transform = null;

    private final Pausable loader;

    private boolean loading;
    private int initState = 0;
    private boolean initialized = false;
    private boolean notifyOnReady = false;
    private volatile boolean pageInfoValid = true;
    private TaskProgressListener progressListener = null;
    private Job updaterJob = null;

    DocumentPage(Document2 inDoc, int pageNum) throws VueRemoteException
    {
        if (inDoc == null)
        {
            throw new IllegalArgumentException("A page requires a document");
        }
        int iTotalPages = inDoc.getPageCount();
        // A negative page count from the document counts as unknown, so only the lower bound is
        // checked then; for example a count of -1 accepts any page number from 1 up.
        if (pageNum < 1 || (iTotalPages >= 0 && pageNum > iTotalPages))
        {
            throw new IllegalArgumentException("Page index out of bounds");
        }
        pageIndex = pageNum;
        document = inDoc;
        // Each page gets its own ExecutionControl around the document's, so interrupting one
        // page's load goes through this page's own control.
        loader = new ExecutionControl(inDoc.getExecutionControl());
        pageInfo = null;
        this.filters = null;
        loading = false;
    }

    com.melsanor.io.StorageCache getIo() 
    {
        return getDocument().getStorageCache();
    }

    public void setTransform(HMatrix newTransform)
    {
        transform = newTransform;
    }

    public HMatrix getTransform() 
    {
        // Callers get a copy, so changing the returned matrix does not change this page's
        // transform.
        if (transform == null) 
        {
            return null;
        }
        return new HMatrix(transform);
    }

    /**
     * Returns the document this page belongs to
     * 
     * @return the document
     */
    public final Document2 getDocument() 
    {
        return document;
    }

    /**
     * Return the page index
     */
    public final int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Return the page information, refreshing the page size first if the
     * model was paused
     */
    public final PageInfo getPageInfo()
    {
        // pauseModel clears pageInfoValid; the first read after that refreshes the page size. The
        // flag is set back first, so a failed refresh is not retried on every call, and the old
        // info is returned.
        if (pageInfo != null && !pageInfoValid)
        {
            try
            {
                pageInfoValid = true;
                updatePageSize();
            }
            catch (VueRemoteException e)
            {
            }
        }
        return pageInfo;
    }

    /**
     * Returns the view of this page
     */
    public final OverlayRendition getPageView()
    {
        return pageView;
    }

    /**
     * Return the Loader for the page
     */
    public final Pausable getLoader()
    {
        return loader;
    }
    
    void cancelLoad() 
    {
        stopLoading(false);
    }
    
    void stopLoading(boolean isWait) 
    {
        synchronized (this) 
        {
            // Waiting only happens when a load is in progress and the caller asked to wait; the
            // loop guards against wakeups that come before setReady.
            if (loading && isWait) 
            {
                try 
                {
                    while (loading && !isReady()) 
                    {
                        wait();
                    }
                }
                catch (InterruptedException e) 
                {
                    Messages.debugMsg("Wait for CMF display data load interrupted", e);
                }
            }
            // The page's loader is interrupted while the lock is still held, so no other thread
            // can start a load before it is interrupted.
            Pausable loader = getLoader();
            if (loader != null) 
            {
                loader.interrupt();
            }
        }
        PageLoader renderer = getRenderer();
        if (renderer instanceof Pausable) 
        {
            ((Pausable)renderer).interrupt();
        }
        // The queued updater job is cancelled only when the page never became ready; once ready,
        // the job is left to finish.
        if (!isReady() && updaterJob != null && !updaterJob.isCompleted() && !updaterJob.isCanceled()) 
        {
            updaterJob.cancel();
        }
    }
    
    void resumeLoading() 
    {
        Pausable loader = getLoader();
        if (loader != null) 
        {
            loader.resume();
        }
        PageLoader renderer = getRenderer();
        if (renderer instanceof Pausable) 
        {
            ((Pausable)renderer).resume();
        }
        // Resuming also clears the loading flag so that a later startLoad is not skipped.
        clearLoadingFlag();
    }
    
    /**
     * Throws if loading of this page has been interrupted
     */
    void checkCancelled() throws InterruptedException
    {
        getLoader().checkState();
    }

    /**
     * Sets the progress listener
     */
    public void setProgressListener(TaskProgressListener l)
    {
        progressListener = l;
    }

    /**
     * Initializes page information
     * 
     * @param loadPage
     *            true if the page image is also going to be loaded
     * @param loadImageExtents
     *            true to calculate the image extents
     * @param lInfo
     *            a task progress listener that will receive notification of the
     *            progress while it is being loaded
     */
    private void loadPageInfo(boolean loadPage, boolean loadImageExtents, TaskProgressListener lInfo)
            throws VueRemoteException
    {
        // The flag is set before the remote call; a pause that happens during the request clears
        // it again and forces another refresh.
        pageInfoValid = true;
        
        DocumentInfo dInfo = getDocument().getDocumentInfo();

        PageInfo tPageInfo = getDocument().getDocumentControl().getPageInfo(getPageIndex(), loadPage, loadImageExtents, lInfo);

        // Task results
        Object taskRes = tPageInfo.getUserData();
        // Task results come back attached to the page info. They are passed on only when a
        // listener exists, and then detached so they are not reported again.
        if (taskRes != null && taskRes instanceof TaskResults && lInfo != null)
        {
            lInfo.onResultsUpdate((TaskResults) taskRes);
            tPageInfo.setUserData(null);
        }

        pageInfo = tPageInfo;
        // Custom properties are copied to the document only on a full load with extents for type 5
        // documents.
        if (loadPage && loadImageExtents
                && dInfo.getType() == 5 && tPageInfo.getCustomProperties() != null)
        {
            getDocument().setCustomProperties(tPageInfo.getCustomProperties());
        }
        if (loadPage)
        {
            Messages.debugMsg("Page " + getPageIndex() + " info loaded: " + pageInfo);
        }
        // A cancelled updater job skips the document info refresh that follows.
        if (updaterJob != null && updaterJob.isCanceled())
        {
            return;
        }
        // When the document reports at most one page, the page count may still be unknown, so the
        // document info is fetched again after each page info load.
        if (dInfo.getPagesNumber() <= 1)
        {
            DocumentInfo dInfo2 = getDocument().fetchDocumentInfo();
            getDocument().setDocumentInfo(dInfo2);
        }
    }
    /**
     * Set the page information
     * 
     * @param pageInfo
     */
    void setPageInfo(PageInfo pageInfo)
    {
        pageInfoValid = true;
        this.pageInfo = pageInfo;
        if (getDocument().getDocumentInfo().getType() == 5 &&
            getPageIndex() == 1)
        {
            setIdleState();
        }
    }

    /**
     * Fetches the page information from the server
     * 
     * @throws VueRemoteException
     */
    public void fetchPageInfo() throws VueRemoteException
    {
        // This uses the same rule as loadPageInfo: with at most one known page, the document info
        // is refreshed along with the page info.
        if (getDocument().getDocumentInfo().getPagesNumber() <= 1)
        {
            fetchDocAndPageInfo();
        }
        else
        {
            pageInfo = getDocument().getDocumentControl().getPageInfo(getPageIndex(), null);
        }
    }
    
    private void fetchDocAndPageInfo() throws VueRemoteException
    {
        // Use a single request for the page info and document info
        RemoteMethod[] methods = new RemoteMethod[]
        { new RemoteMethod("pageInfo", new Object[] { new Integer(getPageIndex()) }),
          new RemoteMethod("documentInfo", null) };
        Object[] x = getDocument().getDocumentControl().batchExec2(methods);
        // The batched call must return exactly the page info followed by the document info.
        // Anything else is an error and leaves both values unchanged.
        if (x != null && x.length == 2 && x[0] instanceof PageInfo && x[1] instanceof DocumentInfo)
        {
            pageInfo = (PageInfo) x[0];
            getDocument().setDocumentInfo((DocumentInfo) x[1]);
        }
        else
        {
            throw new VueRemoteException("Wrong result received when loading doc and page info");
        }
    }

    /**
     * Makes sure that the filters are created and, when required, set up from
     * the profile options
     * 
     * @throws VueRemoteException
     */
    private void initFilters() throws VueRemoteException
    {
        if (filters == null)
        {
            filters = new PageModel(this);
        }
        // Filter values are reset and reapplied from the profile only for raster documents, pages
        // with overlays, or transparent documents (hint bit 0x800).
        if (requiresFilters())
        {
            filters.reset();
            // smoothing
            this.applyOption(1, "AntiAlias", 1);
            // black and white inversion
            this.applyOption(2, "Invert", 0);
            // black and white shift
            this.applyOption(0, "Contrast", 0);
        }
    }
    
    /**
     * Checks to see if the document requires the filters
     */
    public boolean requiresFilters()
    {
        DocumentInfo dInfo = getDocument().getDocumentInfo();
        PageInfo pInfo = getPageInfo();
        if (dInfo != null && pInfo != null)
        {
            boolean isRaster = dInfo.getType() == 1;
            boolean hasOverlays = pInfo.getNumOverlays() > 0;
            boolean isTransparent = (dInfo.getHints() & 0x800) != 0;
            return isRaster || hasOverlays || isTransparent;
        }
        return false;
    }

    /**
     * Applies filter option from the profile, storing it back when it differs
     * from the current filter value
     * 
     * @throws VueRemoteException
     */
    private void applyOption(int filterType, String option, int def) throws VueRemoteException
    {
        Profile p = getDocument().getVueBean().getProfile();
        int val = p.getInteger("Options", option, def);
        // The profile is written back only when the filter changed. When the key is missing, this
        // also stores the default, for example AntiAlias=1.
        if (val != filters.getImageValue(filterType))
        {
            filters.setImageValue(filterType, val);
            p.addInteger("Options", option, val);
        }
    }

    /** 
     * Updates the size of the page with values retrieved from the loaded band
     * list view, or else reloads the page information
     * 
     * @exception VueRemoteException thrown if there was a communication problem with the
     * server
     */
    public void updatePageSize() throws VueRemoteException
    {
        Layer pageModel = getPageModel();
        boolean loadPageInfo = true;
        // A loaded band list view already knows its bounds, so those are used instead of asking
        // the server again.
        if (pageModel instanceof BandListView)
        { 
            BandListView view = (BandListView)pageModel;
            if (view.isBandListLoaded())
            {
                PAN_CtlRange prevBounds = view.getMaxExtents();
                if (prevBounds != null)
                {
                    pageInfo.setPageSize(prevBounds);
                    loadPageInfo = false;
                }
            }
        }

        if (loadPageInfo)
        {
            loadPageInfo(true, false, progressListener);
        }
    }

    /**
     * Returns page size in the page info
     */
    public PAN_CtlRange getPageSize()
    {
        PageInfo pInfo = getPageInfo();
        return pInfo == null ? null : pInfo.getPageSize(null);
    }

    /**
     * Fills the extents structure with the default extents for this page.
     * 
     * @param extents
     *            the extents to fill
     * @return the extents
     */
    public PAN_CtlRange getDefaultExtents2(PAN_CtlRange extents)
    {
        // Requires the page info to be set; with null page info this throws a
        // NullPointerException.
        return getPageInfo().getDefaultExtents(extents);
    }

    /**
     * Builds the render options for this page.
     */
    RenderOptions createRenderOptions()
    {
        RenderOptions rOptions = new RenderOptions();
        rOptions.setPage(getPageIndex());
        // Set the dimensions
        rOptions.setPageSize(getPageSize());
        // Check if the page is transparent
        rOptions.setTransparent((getPageInfo().getHints() & 0x800) != 0);
        return rOptions;
    }

    /**
     * Informs listeners that an event has happened; this will trigger further
     * processing
     * 
     * @param evt
     *            the event
     */
    void fireModelEvent(VueModelEvent evt)
    {
        if (evt != null && getDocument() != null) 
        {
            getDocument().fireModelEvent(evt);
        }
    }

    /**
     * Informs listeners that an event has happened.
     * 
     * @param type
     *            the event type
     * @param obj
     *            the data if any
     * @see #fireModelEvent(VueModelEvent)
     */
    private void fireEvent(int type, Object obj)
    {
        fireModelEvent(new VueModelEvent(type, this, obj));
    }

    /**
     * Assigns the page information
     * 
     * @param pageInfo
     *            the page information
     */
    private void assignPageInfo(PageInfo pageInfo)
    {
        this.pageInfo = pageInfo;
    }

    /**
     * Initializes the page: gathers the page information, sets up the filters
     * and creates the page model.
     * 
     * @throws IOException
     * @throws VueRemoteException
     * @throws InterruptedException
     */
    void initialize() throws IOException, VueRemoteException, InterruptedException
    {
        // Initialization runs once. initState is 1 while it runs, 2 on success, and back to 0 on
        // failure, so a failed attempt can be retried.
        if (isInitialized()) 
        {
            Messages.debugMsg("Trying to initialize already initialized page");
            return;
        }

        initState = 1;
        boolean ok = false;
        try 
        {
        
            // Get some general information
            assignPageInfo(getDocument().getCachedPageInfo(getPageIndex()));
            
            // It's a workspace document
            boolean isCmfDoc = getDocument().getDocumentInfo().getType() == 5;
            
            // A type 5 document with cached page info reuses the workspace layer and becomes ready
            // at once; loading is set so that startLoad does not schedule another load.
            if (isCmfDoc && pageInfo != null) 
            {
                initFilters();
                pageModel = getDocument().getSourceDocument().getPage(getPageIndex()).getPageModel();
                loading = true;
                setReady(true);
            }
            else 
            {
                loadPageInfo(false, false, progressListener);            
                // Initialize filters
                initFilters();
                loading = false;                
                // Create the page model itself
                PageLoader renderer = getDocument().createRenderer(this);
                // When the size is not left unknown, the full page info is loaded here and the
                // page is marked ready before renderer.init(). Otherwise doLoad2 does both later.
                if (!isSizeUnknown(renderer))
                {
                    loadPageInfo(true, renderer instanceof AsyncLoader, progressListener);
                    setReady(true);
                }
                Layer model = renderer.init();
                if (model == null)
                {
                    throw new IllegalStateException("Unable to create model for page " + getPageIndex());
                }
                pageModel = model;
                // Properties are set up here only when the page was already marked ready above;
                // otherwise doLoad2 calls initProps after its own page info load.
                if (initialized) 
                {
                    renderer.initProps();
                }
                
            }
            ok = true;
        }
        finally 
        {
            initState = ok ? 2 : 0;            
        }
    }

    /**
     * Load the page with the given options
     * 
     * @param options
     *            the rendering options
     * @return true if data was loaded
     * @exception VueRemoteException
     *                thrown if there was a communication problem with the
     *                server
     */
    private boolean loadWithOptions(RenderOptions options) throws IOException, VueRemoteException, InterruptedException
    {
        // Check for cancel before a threaded load
        Boolean threaded = options.isThreaded() ? Boolean.TRUE : Boolean.FALSE;
        // A threaded load checks for cancellation first, so an interrupted page does not start a
        // new background load.
        if (threaded == null || threaded) 
        {
            getLoader().checkState();
        }
        // Load the image
        Object res = getRenderer().load(options, threaded);
        // A null result means nothing was loaded, which ends the load loop in doLoad2.
        if (res != null)
        {
            pageModel.paint(res, getLoader(), threaded);
            
        }
        return res != null;
    }

    /**
     * Schedules load with specific options
     */
    private void scheduleLoad(RenderOptions options)
    {
        // A threaded load is queued as a job that loads with the document's current options when
        // it runs; the options passed in here are not used.
        if (options.isThreaded()) {
            Document2 doc = getDocument();
            if (doc != null) {
                // Schedule document page update
                updaterJob = new Job("Page "+ getPageIndex() +" Updater") {
                    // Do the work
                    @Override
                    public void doWork() {
                        doLoad2(null, true);
                    }
                };
                doc.getJobGroup().add(updaterJob);
            }
        }
        else { // Load at once
            doLoad2(options, false);
        }
    }
    
    /**
     * Returns true if loading the page information and marking the page ready
     * is left to the page load instead of the initialization.
     * 
     * @param renderer renderer to be used to load the document page
     */
    private boolean isSizeUnknown(PageLoader renderer)
    {
        boolean res = false;
        // Only incremental loading can leave the size unknown: for the type 5 root page before it
        // is ready, or for a progressive async renderer whose stored size has a non-zero width and
        // height (above 1e-6) and a valid range.
        if (getDocument().isInteractiveLoading()) {
        		// Check the type of the loaded document
        		if (getDocument().getDocumentInfo().getType() == 5 && !initialized && getPageIndex()==1) 
        		{
        			res = true;
        		}
        		// Asynchronously loaded page that already has a valid page size
        		else if (renderer instanceof AsyncLoader && ((AsyncLoader)renderer).isProgressive()) 
        		{
                PAN_CtlRange r = pageInfo.getPageSize(null);
                res = r != null && Math.abs(r.getWidth()) > 0.000001 && Math.abs(r.getHeight()) > 0.000001 &&
                	r.isValidRange(); 
        		}
        }
        return res;
    }

    /**
     * Fully loads the page, fetches page data if necessary.
     * 
     * @param options
     *            the rendering options to use or null for defaults
     * @param isThreaded
     *            true to load asynchronously when default options are used
     */
    private final void doLoad2(RenderOptions options, boolean isThreaded)
    {
        Messages.debugMsg("doLoad(" + options + ")");
        Document2 doc = getDocument();
        if (doc == null) 
        {
            return;
        }
        PageLoader loader = getRenderer(); 
        // A page that is not yet ready first loads its full info and extents, then sets up
        // renderer properties and becomes ready.
        if (!initialized) 
        {
            try 
            {
                // Update page data
                loadPageInfo(true, true, loader.getPageProgressListener(progressListener));
                // If the updater job was cancelled during the info request, the bean goes back to
                // idle and nothing more loads.
                if (updaterJob != null && updaterJob.isCanceled()) 
                {
                    setIdleState();
                    return;
                }
                getRenderer().initProps();
                setReady(true);
                loader.onPageLoaded();
            }
            catch (VueRemoteException e) 
            {
                Messages.error("The page " + getPageIndex() + " can not be loaded.", e);
                // A negative page count means it was not known; the document info is requested
                // again so the count can be corrected after a failure.
                if (getDocument().getPageCount() < 0) 
                {
                    Messages.debugMsg(10,  "Re requesting document info to update page count");
                    try 
                    {
                        doc.updateDocumentInfo();
                    }
                    catch (VueRemoteException e1) 
                    {
                        Messages.error("Failed to update document info: ", e1);
                    }
                }
                this.cancelLoad();
                clearLoadingFlag();
                VueEvent callbackEvent = new VueEvent(4, 9002, doc.getVueBean(), "PAGE_NOTLOADED");
                doc.getVueBean().getVueEventBroadcaster().notifyListeners(callbackEvent);
                // A page number beyond the corrected count tells the document that its page count
                // changed.
                if (pageIndex > getDocument().getPageCount()) 
                {
                    doc.onPageCountChanged();
                }
                return;
            }
            catch (InterruptedException e1) 
            {
                Messages.debugMsg("The page loading is interrupted: ", e1);
            }
        }

        VueBean bean = doc.getVueBean();
        boolean done = false;

        try 
        {
            if (options == null) 
            {
                options = doc.getRenderOptions();
                options.setThreaded(isThreaded);
            }

            // Loads repeat until loadWithOptions returns false (no data). A remote error is
            // reported and ends the loop; a cancellation found by checkCancelled goes to the
            // interrupt handler below.
            do 
            {
                if (options == null) 
                {
                    break;
                }
                // Load page - at this point the page size could be set
                try 
                {
                    done = !loadWithOptions(options);
                }
                catch (VueRemoteException vre) 
                {
                    Messages.msg("Exception while loading page", vre);
                    Messages.debugMsg(10, "VueRemoteException while loading page " + getPageIndex(), vre);
                    checkCancelled();

                    bean.getController().notifyAndRestoreDoc(vre);
                    
                    // Exit the loading loop
                    break;
                }
                
                Thread.yield();
            } 
            while (!done);
            
            setIdleState();
                
        }
        catch (InterruptedException ex) 
        { // Task canceled
            Messages.debugMsg(10, "Page load interrupted " + getPageIndex(), ex);
            setIdleState();

            // Notify about ready state
            fireModelEvent(new VueModelEvent(3, this,
                    pageModel, null, false, true));
        } 
        catch (Exception ex) { // Unexpected error
            Messages.debugMsg(10, "Unexpected exception while loading page " + getPageIndex(), ex);
            setIdleState();
        } 
        finally {
            // The loading flag stays set only after a threaded load that ended normally; in every
            // other case it is cleared so that the page can load again.
            if (!done || !options.isThreaded()) 
            {
                clearLoadingFlag();
            }
        }
    }

    /**
     * Puts the bean back into the idle state
     */
    private void setIdleState() 
    {
        // Change bean state
        getDocument().getVueBean().setState("CLIENT_IDLE", "STATE_LOADING");
        // Fire idle event
        getDocument().getVueBean().notifyVueEvent(1, 9, new Integer(100));
    }
    
    /**
     * Clears the loading flag
     */
    final void clearLoadingFlag() 
    {
        synchronized (this) 
        {
            loading = false;
            notifyAll();
        }
    }
    
    /**
     * Reloads the page with the document's render options
     */
    public void reload(boolean asyncUpdate) 
    {
        RenderOptions options = getDocument().getRenderOptions();
        options.setThreaded(asyncUpdate);
        startLoad(options);
    }
    
    /**
     * Starts the load for the page
     * 
     * @param options
     *            the rendering options
     */
    public void startLoad(RenderOptions options) 
    {
        // This first check avoids the lock; it is repeated inside the lock because another thread
        // may start a load in between.
        if (loading) 
        {
            return;
        }
        // A synchronous load resumes a loader that may have been interrupted, since checkState
        // below would otherwise abort it.
        if (!options.isThreaded()) {
            resumeLoading();
        }
        synchronized(this) 
        {
            // Check for cancel
            try 
            {
                getLoader().checkState();
            }
            catch (InterruptedException e) 
            {
                return;
            }
            // Check again inside the synchronized block
            if (loading) 
            {
                return;
            }
            loading = true;
            // Create the view container
            if (pageView == null) 
            {
                pageView = pageModel.getView();
                Document2 doc = getDocument();
                if (doc != null) 
                {
                    doc.getVueBean().setupClientArea();
                }
            }
        }
        Messages.debugMsg(10, "Triggering load for page " + getPageIndex() + " thread=" + options.isThreaded());
        scheduleLoad(options);
    }
    
    /**
     * Returns true if this is a tiled image
     * 
     * @return true if this is a tiled image
     */
    public boolean isTiled() 
    {
        PageLoader renderer = getRenderer();
        return renderer != null && renderer.isTiled();
    }

    /**
     * Releases any loader resources used
     * 
     */
    public void releaseResources()
    {
        getFilters().reset();
    }
    
    /**
     * Returns the filters used to render the document page
     * 
     * @return the page filters
     */
    public final PageModel getFilters()
    {
        return filters;
    }

    /**
     * Returns true once the initialization of this page has started.
     */
    public boolean isInitialized()
    {
        // This is true while initialization is running as well as after it succeeds.
        return initState != 0; 
    }

    /**
     * Forwards to the current page model
     */
    public void refreshModel()
    {
        getPageModel().start();
    }

    /**
     * Releases the view associated with this page.
     */
    public void releaseView()
    {
        if (pageView != null)
        {
            OverlayRendition view = pageView;
            pageView = null;
            // Without a view nothing is loading, so a later startLoad can create a new view and
            // load again.
            loading = false;
            view.dispose();
        }
    }
    
    /**
     * Disposes of this page
     */
    public void dispose(boolean remove)
    {
        // Loading is cancelled before anything is disposed, so running loads do not paint into
        // released objects.
        cancelLoad();
        if (pageView != null) 
        {
            pageView.dispose();
        }
        if (remove && filters != null)
        {
            filters.release();
        }
        if (pageModel != null) 
        {
        		pageModel.flush();
        }
        // Without remove, the filters and document are kept so the page can be initialized again;
        // initState returns to 0 to allow that.
        if (remove) 
        {
	        	filters = null;
	        	document = null;
        }
        pageInfo = null;
        pageModel = null;
        pageView = null;
        initState = 0;
    }

    /**
     * Destroys this page
     */
    public void destroy()
    {
        dispose(true);
    }
    
    /**
     * Pauses page loading
     */
	public void pauseModel() 
	{
		Layer pageModel = getPageModel();
		if (pageModel != null)
		{
			pageModel.stop();
		}
		// The next getPageInfo call refreshes the page size.
		pageInfoValid = false;
	}

	/**
	 * Returns the page model
	 */
	public Layer getPageModel() 
	{
		return pageModel;
	}

    /**
     * Return the renderer used to generate this page. Not available until the page has been initialized.
     * 
     * @return the renderer
     */
    public PageLoader getRenderer() 
    {
    	if (pageModel != null) 
    	{
    		return pageModel.getDocument();
    	}
        return null;
    }
    
    /**
     * Returns true if this page is ready; for workspace documents the root
     * sheet must be ready as well.
     */
    public boolean isReady()
    {
        synchronized (this) 
        {
            // In type 5 documents, a page other than the root is ready only when page 1 is ready
            // as well.
            if (getDocument().getDocumentInfo().getType() != 5) 
            {
                return initialized;
            }
            // See if we are root sheet
            if (pageIndex == 1) 
            {
                return initialized;
            }
            // Get the root
            int rootIndex = 1;
            DocumentPage root = getDocument().getPage(rootIndex);
            return root != null ? initialized && root.isReady() : initialized;
        }
    }

    /**
     * Marks this page as ready or not ready
     * 
     * @param ready new state
     */
    private void setReady(boolean ready) 
    {
        boolean notify;
        synchronized (this) 
        {
            initialized = ready;
            // Readiness is announced when requested, and always for the root page of a type 5
            // document.
            notify = isReady() && (notifyOnReady || (getDocument().getDocumentInfo().getType() == 5 && pageIndex == 1));
            // Wakes threads waiting in stopLoading, even when the page became not ready.
            notifyAll();
        }
        notifyIfReady(notify);
    }

    /**
     * Sets notification about readiness when it occurs or if the page is ready
     */
    public void setNotifyOnReady(boolean flag) 
    {
        boolean notify;
        synchronized (this) 
        {
            notifyOnReady = flag;
            notify = notifyOnReady && isReady();
        }
        notifyIfReady(notify);
    }
    
    /**
     * Notifies that the page is ready when so decided under the lock. It is called after the lock
     * is left, as listeners may wait for the event thread, which takes this lock.
     */
    private void notifyIfReady(boolean notify) 
    {
        if (notify) 
        {
            getDocument().getVueBean().notifyVueEvent(1, 18);
        }
    }
}
