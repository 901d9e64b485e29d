package com.melsanor.model;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageData;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.StorageCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.impl.EDADesignInfoImpl;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The client model of one document opened on the server for a VueBean. It owns the server handle
 * (a DocumentControl), the pages created so far, the current page, and what the pages of the
 * document share: storage cache, job group, request jobs, overlay layers and metafile cache.
 * <p>
 * A client clone shares the server handle of its source document and reuses the data loaded for
 * the pages of that source; a server clone gets a copy of the document on the server.
 */
public class Document2
{
    private final VueBean vueBean;
    private DocID sourceDocID = null;
    private DocumentControl control;
    private DocumentInfo documentInfo;
    /**
     * Page number (Integer) to its DocumentPage. Creation is guarded by the monitor of this table.
     */
    private final Hashtable pages = new Hashtable();
    /**
     * Page numbers start at 1; 0 means no current page.
     */
    private int currentPage = 0;

    /** Source whose pages a client clone reuses; null for a document opened on its own. */
    private Document2 sourceDocument = null;
    /** False for client clones, which must not close the server document of their source. */
    private boolean ownsControl = true;
    private boolean highResPrint = false;
    private boolean interactiveLoading = false;
    private int documentIndex = 0;
    private final long startTime = System.currentTimeMillis();

    private final ExecutionControl executionControl = new ExecutionControl();
    private StorageCache storageCache = null;
    private JobGroup jobGroup = null;
    private RemoteDocumentCache documentCache = null;
    private EDADesignInfo designInfo = null;
    private Property[] customProperties = null;
    private final Map properties = new HashMap();
    /**
     * Its monitor also guards the lazy creation of storageCache.
     */
    private final Map sharedCache = Collections.synchronizedMap(new HashMap());
    private final Hashtable layers = new Hashtable();
    /**
     * Listener to its request job. Its monitor also guards jobGroup.
     */
    private final Hashtable requestJobs = new Hashtable();

    /**
     * Creates the document on the server and opens it there.
     *
     * @param vueBean the bean that shows the document
     * @param docID the document to open
     * @param auth the authorization for the document, or null
     * @param options open options such as "LoadDefaultPage" and "CompressBands"
     * @param password the password of a protected document, or null
     * @param listener receives the progress of the open
     * @throws VueRemoteException if the server cannot open the document
     */
    public Document2(VueBean vueBean, DocID docID, Authorization auth, Map options, byte[] password,
            TaskProgressListener listener) throws VueRemoteException
    {
        this.vueBean = vueBean;
        this.sourceDocID = docID;
        this.control = new DocumentControl(vueBean.getServerControl(), docID, auth, password, null, options, listener);
        this.documentInfo = fetchDocumentInfo();
    }

    /**
     * Creates a document that is made on the client only, such as a comparison of two documents;
     * it has no server document of its own.
     */
    protected Document2(VueBean vueBean, boolean clientOnly)
    {
        this.vueBean = vueBean;
        // A client-only document has no control, so getDocID returns null and destroy closes
        // nothing.
        this.ownsControl = !clientOnly;
    }

    private Document2(VueBean vueBean, DocumentControl control, DocumentInfo info, boolean ownsControl)
    {
        this.vueBean = vueBean;
        this.control = control;
        this.documentInfo = info;
        this.ownsControl = ownsControl;
    }

    /**
     * Makes a clone for another bean that shares the server document of this one. A model clone
     * reuses the data already loaded for the pages of this document; any other clone renders its
     * pages anew for high resolution printing.
     */
    public Document2 createClientClone(VueBean bean, boolean modelClone)
    {
        // The clone shares the control and the same DocumentInfo object. ownsControl is false so
        // that destroying the clone leaves the source's server document open.
        Document2 clone = new Document2(bean, getDocumentControl(), getDocumentInfo(), false);
        clone.sourceDocID = sourceDocID;
        if (modelClone)
            clone.sourceDocument = this;
        else
            clone.highResPrint = true;
        clone.documentIndex = documentIndex;
        return clone;
    }

    /**
     * Makes a clone for another bean with its own copy of the document on the server. Returns
     * null when the server cannot clone the document.
     */
    public Document2 createServerClone(VueBean bean)
    {
        try {
            // The clone has its own server document and closes it on destroy. It starts with this
            // document's info until updateDocumentInfo is called.
            Document2 clone = new Document2(bean, getDocumentControl().cloneDocument(), getDocumentInfo(), true);
            clone.sourceDocID = sourceDocID;
            clone.documentIndex = documentIndex;
            return clone;
        } catch (VueRemoteException e) {
            Messages.error("Failed to clone document " + getDocID(), e);
            return null;
        }
    }

    public VueBean getVueBean()
    {
        return vueBean;
    }

    /**
     * Returns the server handle of the document.
     */
    public DocumentControl getDocumentControl()
    {
        return control;
    }

    /**
     * Returns the id of the document as opened on the server.
     */
    public DocID getDocID()
    {
        return getDocumentControl() != null ? getDocumentControl().getDocId() : null;
    }

    /**
     * Returns the id the document was asked for, before the server opened it.
     */
    public DocID getSourceDocID()
    {
        return sourceDocID;
    }

    public String getFileName()
    {
        // Tries the file name from the server info first, then the original URL, else null.
        DocumentInfo info = getDocumentInfo();
        if (info != null && info.getFileName() != null)
            return info.getFileName();
        DocID id = getDocID();
        return id != null ? id.getOriginalUrl() : null;
    }

    public int getMultiContentSize()
    {
        DocID id = getDocID();
        return id != null ? id.getMultiContentSize() : 0;
    }

    public int getMultiContentIndex()
    {
        DocID id = getDocID();
        return id != null ? id.getMultiContentIndex() : 0;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Returns the index under which the bean keeps this document: 0 for its own document, the
     * mockup index for an imported mockup.
     */
    public int getDocumentIndex()
    {
        return documentIndex;
    }

    public void setDocumentIndex(int index)
    {
        documentIndex = index;
    }

    public DocumentInfo getDocumentInfo()
    {
        return documentInfo;
    }

    void setDocumentInfo(DocumentInfo info)
    {
        documentInfo = info;
    }

    DocumentInfo fetchDocumentInfo() throws VueRemoteException
    {
        return getDocumentControl().getDocumentInfo();
    }

    /**
     * Asks the server again for the document information, whose page count may have changed.
     */
    void updateDocumentInfo() throws VueRemoteException
    {
        setDocumentInfo(fetchDocumentInfo());
    }

    /**
     * Tells the bean that the page count of the document changed.
     */
    void onPageCountChanged()
    {
        getVueBean().notifyVueEvent(1, 12, getVueBean().getFileInfo());
    }

    void setCustomProperties(Property[] properties)
    {
        customProperties = properties;
    }

    /**
     * Puts the information of the current page, and the custom properties received with the pages,
     * into the file information.
     */
    public void fillFileInfo(PAN_CtlFileInfo fileInfo)
    {
        fileInfo.setPageInfo(getPageInfo());
        if (customProperties != null)
            fileInfo.setCustomProperties(customProperties);
    }

    /**
     * Returns the number of pages, negative while the server does not know it yet.
     */
    public int getPageCount()
    {
        DocumentInfo info = getDocumentInfo();
        // This is 0 when there is no document info.
        return info != null ? info.getPagesNumber() : 0;
    }

    /**
     * Returns the page to show first.
     */
    public int getDefaultPage()
    {
        DocumentInfo info = getDocumentInfo();
        // A default page of 0 or below means page 1.
        return (info != null && info.getDefaultPage() > 0) ? info.getDefaultPage() : 1;
    }

    /**
     * Returns the page, or null if it was not created yet.
     */
    public DocumentPage getPage(int pageNumber)
    {
        return (DocumentPage) pages.get(new Integer(pageNumber));
    }

    /**
     * Creates and initializes the page unless that was done already.
     *
     * @throws VueRemoteException if the server cannot give the page
     */
    public DocumentPage loadPage(int pageNumber) throws VueRemoteException
    {
        DocumentPage page;
        // The table is locked only to find or add the page. Initialization runs under the page's
        // own monitor, so loading one page does not block others. A second caller for the same
        // page waits and then finds it initialized.
        synchronized (pages) {
            page = getPage(pageNumber);
            if (page == null) {
                page = new DocumentPage(this, pageNumber);
                pages.put(new Integer(pageNumber), page);
            }
        }
        synchronized (page) {
            if (!page.isInitialized()) {
                try {
                    // On failure the page stays in the table, and a later call tries initialize
                    // again if the page still reports it is not initialized.
                    page.initialize();
                } catch (VueRemoteException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other exception is wrapped with the page number so that callers handle a
                    // single exception type.
                    throw new VueRemoteException("Failed to load page " + pageNumber, e);
                }
            }
        }
        return page;
    }

    /**
     * Makes the page current, on the server as well, and pauses the loading of the page left.
     *
     * @throws VueRemoteException if the server cannot set the page
     */
    public void setPage(int pageNumber) throws VueRemoteException
    {
        // Loading first means a failure throws before the server page or the current page changes.
        DocumentPage page = loadPage(pageNumber);
        DocumentPage old = getCurrentPage();
        if (getDocumentControl() != null)
            getDocumentControl().setPage(pageNumber);
        // Reselecting the current page only resumes it.
        if (old != null && old != page)
            old.pauseModel();
        currentPage = pageNumber;
        page.resumeLoading();
    }

    public DocumentPage getCurrentPage()
    {
        return getPage(currentPage);
    }

    public int getCurrentPageNumber()
    {
        return currentPage;
    }

    /**
     * Returns the information of the current page, or null without one.
     */
    public PageInfo getPageInfo()
    {
        DocumentPage page = getCurrentPage();
        return page != null ? page.getPageInfo() : null;
    }

    /**
     * Returns the size of the current page, or null without one.
     */
    public PAN_CtlRange getPageSize()
    {
        DocumentPage page = getCurrentPage();
        return page != null ? page.getPageSize() : null;
    }

    /**
     * Returns the size of the page, or null while the page is not loaded.
     */
    public PAN_CtlRange getPageSize(int pageNumber)
    {
        DocumentPage page = getPage(pageNumber);
        return page != null ? page.getPageSize() : null;
    }

    /**
     * Returns the range the document covers, a copy of the current page size.
     */
    public PAN_CtlRange getUnionRange()
    {
        PAN_CtlRange size = getPageSize();
        return size != null ? new PAN_CtlRange(size) : null;
    }

    /**
     * Returns the page information the source document already has for the page, or null.
     */
    PageInfo getCachedPageInfo(int pageNumber)
    {
        // Only a model clone has a source, and only a ready source page is used.
        DocumentPage page = hasSourceDocument() ? getSourceDocument().getPage(pageNumber) : null;
        return (page != null && page.isReady()) ? page.getPageInfo() : null;
    }

    /**
     * Loads page data received while the current page renders into that page's model.
     */
    void storePageData(PageData[] data)
    {
        DocumentPage page = getCurrentPage();
        // Data that arrives with no current page, or with a page that has no filters, is dropped.
        if (page == null || page.getFilters() == null)
            return;
        for (int i = 0; i < data.length; i++)
            page.getFilters().loadPageData(data[i]);
    }

    /**
     * Chooses the loader for a page from the document type, the page hints and the rendering format
     * of the bean.
     */
    PageLoader createRenderer(DocumentPage page)
    {
        // This needs the document info, so it must not be called on a client-only document. The
        // document type and page hints are checked before the bean's format type and take
        // precedence over it.
        int type = getDocumentInfo().getType();
        int hints = page.getPageInfo() != null ? page.getPageInfo().getHints() : 0;
        if (type == 2 && (hints & 0x400) != 0)
            return new Streaming3DLoader(page);
        if (type == 2 && (hints & 0x180000) != 0)
            return new Vec2DLoader(page, true, true);
        if (type == 1)
            return new RasterPage(page);
        // AUTO, METAFILE and NATIVE use the band lists of the server metafile where the server can
        // make one, a drawing with its 2D model; a metafile format falls back to EMF, the image
        // formats render PNG tiles or a whole page bitmap.
        int formatType = getVueBean().getFormatType();
        if (formatType == 0 || formatType == 1 || formatType == 4) {
            try {
                // A format type of 1 falls back to EMF when the server cannot make a metafile or
                // the query fails. Types 0 and 4 fall through to PNG.
                if (getDocumentControl().canCreateMetafile())
                    return type == 2 ? new Vec2DLoader(page, true, true) : new AsyncLoader(page, true, true);
            } catch (VueRemoteException e) {
                Messages.debugMsg("Failed to query metafile support", e);
            }
            if (formatType == 1)
                return new EmfRenderer(page);
        }
        ImagePageLoader loader = new ImagePageLoader(page, formatType != 3);
        loader.setFormat("PNG");
        return loader;
    }

    /**
     * Returns the render options for the current page of this document.
     */
    public RenderOptions getRenderOptions()
    {
        DocumentPage page = getCurrentPage();
        // Without page information a default RenderOptions is used. Either way it is tied to this
        // document.
        RenderOptions options = (page != null && page.getPageInfo() != null) ? page.createRenderOptions() : new RenderOptions();
        options.setDoc(this);
        return options;
    }

    public boolean isInteractiveLoading()
    {
        return interactiveLoading;
    }

    /**
     * Lets pages show their content while it still loads.
     */
    public void setInteractiveLoading(boolean interactive)
    {
        interactiveLoading = interactive;
    }

    /**
     * True for a clone made to print at high resolution, whose pages render through the native
     * printer support.
     */
    public boolean isHighResPrintEnabled()
    {
        return highResPrint;
    }

    /**
     * Workspace documents show all their pages in one space, so one view state serves all pages.
     */
    public boolean isViewStateGlobal()
    {
        return getDocumentInfo() != null && getDocumentInfo().getType() == 5;
    }

    /**
     * A clone drops the pages it leaves; the pages of a source document may be reused by its
     * clones and are kept.
     */
    public boolean releasesOldPages()
    {
        return hasSourceDocument();
    }

    /**
     * True when the current page is still to be loaded, so the defaults are to be applied once it
     * is ready.
     */
    public boolean needsRefresh()
    {
        DocumentPage page = getCurrentPage();
        return page != null && !page.isReady();
    }

    public boolean hasSourceDocument()
    {
        return sourceDocument != null;
    }

    public Document2 getSourceDocument()
    {
        return sourceDocument;
    }

    Pausable getExecutionControl()
    {
        return executionControl;
    }

    StorageCache getStorageCache()
    {
        // Created on first use.
        synchronized (sharedCache) {
            if (storageCache == null)
                storageCache = new StorageCache("doc");
            return storageCache;
        }
    }

    /**
     * Returns the cache the metafiles of all pages share.
     */
    Map getSharedCache()
    {
        return sharedCache;
    }

    /**
     * Returns the properties the 3D pages of the document share.
     */
    public Map getProperties()
    {
        return properties;
    }

    /**
     * Returns the job group that runs the loading jobs of the pages.
     */
    public JobGroup getJobGroup()
    {
        // This shares a lock with getRequestJob and destroy. A call after destroy makes a new
        // group.
        synchronized (requestJobs) {
            if (jobGroup == null)
                jobGroup = new JobGroup(getVueBean().getRootJobGroup(), "Document " + getFileName(), Thread.NORM_PRIORITY, Integer.MAX_VALUE);
            return jobGroup;
        }
    }

    /**
     * Returns the job that processes the requests of the listener, started on first use.
     */
    RequestHandlerJob getRequestJob(RequestListener listener)
    {
        synchronized (requestJobs) {
            // There is one job per listener, added to the group when it is created.
            RequestHandlerJob job = (RequestHandlerJob) requestJobs.get(listener);
            if (job == null) {
                job = new RequestHandlerJob("Requests of " + getFileName(), listener);
                requestJobs.put(listener, job);
                getJobGroup().add(job);
            }
            return job;
        }
    }

    /**
     * Stops the request job of the listener.
     */
    void release(RequestListener listener)
    {
        // Hashtable.remove is synchronized, so this needs no requestJobs lock.
        RequestHandlerJob job = (RequestHandlerJob) requestJobs.remove(listener);
        if (job != null)
            job.cancel();
    }

    Layer getLayer(long shareID)
    {
        return (Layer) layers.get(new Long(shareID));
    }

    void putLayer(long shareID, Layer layer)
    {
        layers.put(new Long(shareID), layer);
    }

    public RemoteDocumentCache getDocumentCache()
    {
        // The properties monitor guards both documentCache and designInfo.
        synchronized (properties) {
            if (documentCache == null)
                documentCache = new RemoteDocumentCache(this);
            return documentCache;
        }
    }

    /**
     * Loads the design information of an ECAD document on first use, in chunks.
     */
    public EDADesignInfo getEDADesignInfo()
    {
        synchronized (properties) {
            if (designInfo == null) {
                EDADesignInfoImpl info = new EDADesignInfoImpl();
                EntityListData request = new EntityListData("EDADesignInfo", 0);
                try {
                    while (request != null) {
                        // The current page is passed as both bounds of a one-page range. info.load
                        // returns the request for the next chunk, or null when done.
                        EntityListData[] answer = getDocumentControl().getEntityLists(new EntityListData[] { request }, currentPage, currentPage);
                        if (answer == null || answer.length == 0)
                            return null;
                        request = info.load(answer[0]);
                    }
                } catch (VueRemoteException e) {
                    Messages.error("Failed to load EDA design information", e);
                    return null;
                }
                // It is cached only after every chunk is loaded.
                designInfo = info;
            }
            return designInfo;
        }
    }

    /**
     * Opens the document again on the server after the connection was restored.
     */
    public boolean restoreDocument() throws VueRemoteException
    {
        return getDocumentControl().restoreDocument();
    }

    void fireModelEvent(VueModelEvent event)
    {
        VueEventBroadcaster broadcaster = getVueBean().getVueEventBroadcaster();
        if (broadcaster != null)
            broadcaster.notifyListeners(event);
    }

    /**
     * Loads the current page again.
     */
    public void refresh()
    {
        DocumentPage page = getCurrentPage();
        if (page == null)
            return;
        page.dispose(false);
        try {
            // The disposed page is still in the table. loadPage finds it and initializes it again
            // if it reports that it is not initialized.
            loadPage(page.getPageIndex());
        } catch (VueRemoteException e) {
            getVueBean().getController().notifyAndRestoreDoc(e);
        }
    }

    /**
     * Drops all pages and loads the current page from scratch.
     */
    public void regenerate()
    {
        // Saved before the pages are destroyed.
        int pageNumber = currentPage;
        synchronized (pages) {
            for (Iterator it = pages.values().iterator(); it.hasNext();)
                ((DocumentPage) it.next()).destroy();
            pages.clear();
        }
        // The overlay layers shared by pages are dropped along with the pages.
        layers.clear();
        // With no current page, nothing is reloaded.
        if (pageNumber < 1)
            return;
        try {
            setPage(pageNumber);
            // the new page tells when it is loaded, as the page it replaces did
            getCurrentPage().setNotifyOnReady(true);
        } catch (VueRemoteException e) {
            getVueBean().getController().notifyAndRestoreDoc(e);
        }
    }

    /**
     * Stops the loading of all pages.
     */
    public void deactivate()
    {
        synchronized (pages) {
            for (Iterator it = pages.values().iterator(); it.hasNext();)
                ((DocumentPage) it.next()).cancelLoad();
        }
    }

    /**
     * Releases the pages and jobs of the document and closes it on the server unless it belongs
     * to the source of a client clone.
     */
    public void destroy()
    {
        // Loads are cancelled before the pages they fill are destroyed.
        deactivate();
        synchronized (pages) {
            for (Iterator it = pages.values().iterator(); it.hasNext();)
                ((DocumentPage) it.next()).destroy();
            pages.clear();
        }
        synchronized (requestJobs) {
            for (Iterator it = requestJobs.values().iterator(); it.hasNext();)
                ((RequestHandlerJob) it.next()).cancel();
            requestJobs.clear();
            // The jobs are cancelled before their group is killed. Nulling the field lets
            // getJobGroup make a new group.
            if (jobGroup != null)
                jobGroup.kill(false);
            jobGroup = null;
        }
        layers.clear();
        if (storageCache != null)
            storageCache.dispose();
        // Only the owner closes the server document. Client clones and client-only documents skip
        // this.
        if (ownsControl && control != null) {
            try {
                control.closeFile();
            } catch (VueRemoteException e) {
                Messages.debugMsg("Failed to close document " + getDocID(), e);
            }
        }
        // With the pages cleared, getCurrentPage now returns null.
        currentPage = 0;
    }

    /**
     * Describes the document for logs.
     */
    public String describe()
    {
        DocID id = getDocID();
        return "Document " + (id != null ? id.getOriginalUrl() : null);
    }

    @Override
    public String toString()
    {
        return describe();
    }
}
