/*
 * Provides a page view that renders from band list data through a CMF display list, and falls back
 * to superclass image painting and document-control hit testing when no engine was enabled.
 * Responses arrive in paint: font metrics go to the band cache, and band list data is either
 * loaded at once (non-blocking) or queued to a request job with at most three in flight, then
 * loaded in processRequest. Loading feeds bands to the metafile, builds or reuses overlay layers
 * by share ID, and wakes awaitBandList once band list 0 is complete. A derived view shares its
 * base view's band cache and engine and forwards overlays to it. Query methods pass the engine a
 * DisplayOptions built by buildRenderContext, unless the caller supplies one.
 */
package com.melsanor.model;

import com.melsanor.core.BandData;
import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_OverlayData;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Path;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.IOException;

public class BandListView extends OverlayPage
        implements com.melsanor.job.RequestListener
{
    /**
     * Null for a view built from a DocumentPage, and set only by the copy constructor. Its value
     * decides whether overlays are forwarded and whether stop, flush and dispose treat the engine
     * and cache as owned.
     */
    private BandListView baseView = null;
    /**
     * Null when CMF was disabled; hasCmfEngine tests this field to route every query to either the
     * engine or the non-CMF fallbacks.
     */
    private com.melsanor.cmf.DisplayList cmfEngine;
    /**
     * Receives decoded bands, detail indices and font metrics; a derived view holds the same
     * instance as its base view.
     */
    private com.melsanor.cmf.Metafile2 bandCache;
    /**
     * Count of blocking responses handed to the request job and not yet finished by
     * processRequest. It is guarded by pendingLock, kept between 0 and 3 by the throttle in paint,
     * and decremented in processRequest.
     */
    private int pendingRequests = 0;
    private final Object pendingLock = new Object();
    /**
     * Becomes true only when band list index 0 is reported fully loaded, and it is not reset
     * afterwards.
     */
    private boolean bandListLoaded = false;
    /**
     * A value of -1 means no update event has fired yet, so the first load always fires one.
     */
    private long lastUpdateTime = -1;

    BandListView(DocumentPage page, ImagePageLoader loader, java.util.Map overlays, boolean enableCmf)
    {
        super(page,loader);
        // The metafile and the display list are created together from the same IO, so either both
        // exist or both are null.
        if(enableCmf)
        {
            bandCache = com.melsanor.cmf.MetafileFactory.createMetafile(getContext().getIo(), overlays);
            cmfEngine = com.melsanor.cmf.MetafileFactory.createDisplayList(bandCache);
        }
        else
        {
            bandCache = null;
            cmfEngine = null;
        }

    }

    BandListView(BandListView page, ImagePageLoader loader)
    {
        // This constructor builds a view on the same page context as the given view, but with its
        // own loader.
        super(page.getContext(),loader);
        //band cache is shared with the base view
        bandCache = page.bandCache;
        //CMF engine is shared, too
        cmfEngine = page.cmfEngine;
        //copy/add overlays
        PAN_Overlay[] overlays = page.getOverlays();
        if(overlays != null)
        {
            for (int i = 0; i < overlays.length; i++)
            {
                // Each copied entry keeps the base entry's inner layer but is rebound to this
                // view's loader and page, so the layer data is shared and not rebuilt.
                OverlayEntry entry = page.getOverlayData(overlays[i]);
                OverlayEntry newEntry = new OverlayEntry(loader.getPage(), loader, overlays[i], entry.getInner());
                // super.addOverlay is called directly, and baseView is still null at this point,
                // so the copies are not forwarded back to the base view that already holds them.
                super.addOverlay(overlays[i], newEntry);
            }
        }
        //record base view
        baseView = page;
    }

    private com.melsanor.cmf.Metafile2 getBandCache()
    {
        return bandCache;
    }

    public final com.melsanor.cmf.DisplayList getCmfEngine()
    {
        return cmfEngine;
    }

    public final boolean hasCmfEngine()
    {
        return getCmfEngine() != null;
    }

    public final boolean isTiledRendering2()
    {
        // The document is cast to AsyncLoader, so this throws ClassCastException if the document
        // is another loader type.
        return ((AsyncLoader)getDocument()).isTiled();
    }

    public final boolean isBandListLoaded()
    {
        return bandListLoaded;
    }

    /**
     * Blocks the caller until loadBandListData sees band list 0 fully loaded. The check and the
     * wait share this object's monitor, which loadBandListData also takes for notifyAll.
     */
    public void awaitBandList()
            throws InterruptedException
    {
        //if we have the band list, return
        synchronized(this)
        {
            if(isBandListLoaded())
            {
                return;
            }
            //otherwise, wait for the metafile state to change from unloaded to loaded
            wait();
        }
    }

    @Override
    public void paint(Object response, Pausable pausable, boolean blocking)
    {
        //read font metrics
        if(response instanceof com.melsanor.core.ServerFontMetrics[])
        {
            com.melsanor.core.ServerFontMetrics[] metrics = (com.melsanor.core.ServerFontMetrics[])response;
            // Font metrics are stored and not rendered, so no update event fires for this
            // response.
            getBandCache().setFontMetrics(metrics);
            return;
        }
        //read band list data
        else if(hasCmfEngine())
        {
            //process band list data directly
            if(!blocking)
            {
                BandListData[] band = (BandListData[])response;
                try
                {
                    loadBandListData(band);
                }
                catch(Throwable t)
                {
                    Messages.error("Failed to process band list data", t);
                }
            }
            else
            {
                //get request handler job
                RequestHandlerJob rh = createRequestJob();
                //throttle pending requests
                synchronized(pendingLock)
                {
                    // Counts this request after the wait, so a fourth blocking caller waits here
                    // until processRequest drops the count below 3; an interrupt is ignored and
                    // the loop polls again every 100 ms.
                    while(pendingRequests >= 3)
                    {
                        try
                        {
                            pendingLock.wait(100);
                        }
                        catch(InterruptedException e)
                        {
                        }
                    }
                    pendingRequests++;
                }
                //add request to job
                rh.addRequest(response);
            }
        }
        else
        {
            //read image data
            super.paint(response, pausable, blocking);
        }
    }

    /**
     * This uses the same threshold of 3 as the throttle in paint. A caller that checks this first
     * can avoid blocking there, but another thread may take the slot between the check and the
     * call.
     */
    public boolean isAcceptingRequests()
    {
        synchronized(pendingLock)
        {
            return pendingRequests < 3;
        }
    }

    private void loadBandListData(BandListData[] band)
    {
        // Top-level band lists use the plain callback; overlay band lists go through the
        // two-argument form with an overlay-tagged callback.
        loadBandListData(band, createBandListCallback());
    }

    /**
     * Handles each entry in the array: a fully loaded entry only sets the metafile's detail index,
     * while any other entry streams its bands into the metafile and then loads its overlays. A
     * null array skips straight to the update-event check.
     */
    private void loadBandListData(BandListData[] band, com.melsanor.cmf.ArrayCallback callback)
    {
        com.melsanor.cmf.Metafile2 cmf = getBandCache();
        for(int i=0; band != null && i < band.length; i++)
        {
            BandListData data = band[i];
            //if band list data is fully loaded, set detail index
            if(data.isFullyLoaded())
            {
                //set detail index
                cmf.setDetail(data.getBandListIndex());
                //first band list is fully loaded
                if(data.getBandListIndex() == 0)
                {
                    //record that we have the band list
                    bandListLoaded = true;
                    //wake threads waiting for the band list
                    synchronized(this)
                    {
                        // notifyAll is called under this object's monitor so that threads parked
                        // in awaitBandList are woken.
                        notifyAll();
                    }
                }
            }
            //otherwise, read band data
            else
            {
                //read all band data in band list data at once
                for(int j=data.getStartBandIndex(); j <= data.getEndBandIndex() || data.getEndBandIndex() == -1; j++)
                {
                    //get next band data
                    BandData b = data.getBandData(j);
                    if(b == null)
                        break;
                    //set band data
                    try
                    {
                        // The third argument is the band count when the end is known: end 4 passes
                        // 5. An end of -1 or 0 passes -1, because only positive ends count. A band
                        // that fails with IOException is logged and the loop moves to the next
                        // index.
                        cmf.renderBand(data.getBandListIndex(), j, data.getEndBandIndex() > 0 ? data.getEndBandIndex() + 1 : -1, b, callback);
                    }
                    catch(IOException e)
                    {  Messages.error("Failed to read band data", e);  }
                }
                //load overlays
                loadOverlayData(data.getOverlays());
            }
        }
        //fire update event
        long curTime = System.currentTimeMillis();
        // Update events are rate-limited to one per 250 ms, except the first one and any call
        // after the band list is loaded. For example, with the last event at 1000 ms, a call at
        // 1200 ms fires nothing unless band list 0 has loaded, and a call at 1300 ms fires.
        if(lastUpdateTime < 0 || isBandListLoaded() || (curTime - lastUpdateTime) > 250)
        {
            //record update time
            lastUpdateTime = curTime;
            //fire update event
            fireUpdateEvent();
        }
    }

    /**
     * Resolves each overlay to a document-wide layer keyed by share ID, fills it with the data
     * carried in this response, and registers an overlay entry on this view the first time the
     * overlay is seen.
     */
    private void loadOverlayData(PAN_OverlayData[] overlays)
    {
        if(overlays != null)
        {
            for(int i=0; i < overlays.length; i++)
            {
                //look up layer by share ID
                long shareID = overlays[i].getOverlay().getShareID();
                // Layers live in the document, not the view, so overlays with the same share ID in
                // later responses or other views reuse one layer.
                Layer layer = getContext().getDocument().getLayer(shareID);
                if(layer == null)
                {
                    //create layer from overlay data
                    layer = OverlayFactory.createLayer(overlays[i], baseView != null ? baseView : this);
                    //register layer under its share ID
                    getContext().getDocument().putLayer(shareID, layer);
                }
                //populate data layer
                if(layer instanceof RasterImageCache)
                {
                    // A raster layer is painted non-blocking with a null pausable.
                    layer.paint(overlays[i].getRasterData(), null, false);
                }
                else if(layer instanceof BandListView)
                {
                    BandListView layerView = (BandListView)layer;
                    BandListData[] bandLayerData = overlays[i].getBandListData();
                    try
                    {
                        final String overlayId = overlays[i].getOverlay().getOverlayID();
                        // This callback differs from createBandListCallback only by tagging band
                        // list requests with the overlay ID, so follow-up data can be routed back
                        // to this overlay's layer.
                        com.melsanor.cmf.ArrayCallback callback = new com.melsanor.cmf.ArrayCallback()
                        {
                            @Override
                            public void onBegin(int[] handles)
                            {
                                ((AsyncLoader)getDocument()).addBandListRequests(overlayId, handles);
                            }

                            @Override
                            public void onEnd(int[] handles)
                            {
                                ((AsyncLoader)getDocument()).addFontMetricsRequests(handles);
                            }
                        };
                        // The layer's own view loads its bands into its own metafile. Failures are
                        // logged so that one bad overlay does not stop the remaining overlays.
                        layerView.loadBandListData(bandLayerData, callback);
                    }
                    catch(Throwable t)
                    {
                        Messages.error("Failed to process band list data", t);
                    }
                }
                else if(layer instanceof OverlayPage)
                {
                }
                //register overlay entry if not already present
                if(getOverlayData(overlays[i].getOverlay()) == null)
                {
                    //create overlay entry
                    BandListView parent = getBaseView();
                    // The entry binds to the base view's loader when there is one, matching the
                    // entries that addOverlay forwards to the base view.
                    ImagePageLoader loader = (ImagePageLoader)(parent != null ? parent.getDocument() : getDocument());
                    OverlayEntry entry = new OverlayEntry(loader.getPage(), loader, overlays[i].getOverlay(), layer);
                    // This calls the overridden addOverlay, so on a derived view the entry is also
                    // forwarded to the base view.
                    addOverlay(overlays[i].getOverlay(), entry);
                }
            }
        }
    }

    /**
     * On a derived view, the base view stores the given entry, while this view stores a new entry
     * bound to its own loader with the same inner layer. Base and derived views therefore share
     * layer data but keep separate page bindings.
     */
    @Override
    public void addOverlay(PAN_Overlay overlay, OverlayEntry entry)
    {
        if(baseView != null)
        {
            //pass overlay on to base view
            baseView.addOverlay(overlay, entry);
            //then pass on a new entry, which points to base entry as inner
            ImagePageLoader loader = (ImagePageLoader)getDocument();
            entry = new OverlayEntry(loader.getPage(), loader, overlay, entry.getInner());
        }
        super.addOverlay(overlay, entry);
    }

    /**
     * Returns the engine's hits for the snap, or null when the engine finds none or throws.
     * Without an engine, it delegates to hitTestWithoutCmf.
     */
    protected Pan2DHitInfo[] hitTest(PAN_Snap p)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
        {
            return hitTestWithoutCmf(p);
        }
        Pan2DHitInfo[] results = null;
        try
        {
            //get entity type names
            String[] entities = getEntityTypeNames();
            //apply entity filters to snap filter
            boolean[] includes = findEntityTypeMask(entities, p.getEntityTypeFilters());
            //get document context
            com.melsanor.cmf.DisplayOptions ctx = createCmfContext();
            //set entity filters on snap filter
            ctx.setBlankFlags(includes);
            //run hit-test on enhanced CMF
            results = cmf.hitTest(p, ctx);
            // Filtering runs only on a non-empty result, so a null or empty array is returned
            // unchanged.
            if(results != null && results.length > 0)
            {
                results = filterHits(p, entities, results);
            }
        }
        catch(IOException e)
        {
            Messages.error("Failed hit test", e);
        }
        catch(InterruptedException e)
        {
            // An interruption is logged at debug level only, and the method returns null.
            Messages.debugMsg("Hit test interrupted", e);
        }
        return results;
    }

    /**
     * Builds a mask indexed like filters, which marks each entry that appears in original. For
     * example, filters {"LINE","ARC","TEXT"} and original {"TEXT","LINE"} give {true,false,true}.
     * Names in original with no match are ignored, duplicates mark the same slot, and the result
     * is null if either array is null.
     */
    private boolean[] findEntityTypeMask(String[] filters, String[] original)
    {
        boolean[] includeFilters = null;
        //if we have entity type filters and some were selected, set them as include filters
        if(filters != null && original != null)
        {
            //create include filter array
            includeFilters = new boolean[filters.length];
            //check each selected type
            for(int i=0; i < original.length; i++)
            {
                //loop over entity types
                for(int j=0; j < filters.length; j++)
                {
                    //if this entity type is selected for hit-test, include it
                    if(original[i].equals(filters[j]))
                    {
                        includeFilters[j] = true;
                        break;
                    }
                }
            }
        }
        return includeFilters;
    }

    private Pan2DHitInfo[] filterHits(PAN_Snap p, String[] filters, Pan2DHitInfo[] hits)
    {
        return filterHitsByType(filters, hits);
    }

    protected Pan2DHitInfo[] filterHitsByType(String[] filters, Pan2DHitInfo[] hits)
    {
        return null;
    }

    /**
     * Asks the engine for the bounds of hyperlink handle h, with the page filters as owner. It
     * returns null without an engine or on any exception.
     */
    public PAN_Rectangle getHyperlinkBounds(int h, PAN_Rectangle b)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
        {
            return null;
        }
        com.melsanor.cmf.DisplayOptions ctx = createCmfContext();
        try
        {
            //set filter
            ctx.setOwner(getContext().getFilters());
            //return bounds
            return cmf.computeBounds(ctx, h, b);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get hyperlink bounds", e);
            return null;
        }
    }

    /**
     * Normalises b in place and hit-tests a snap centred on it against the links l. It returns the
     * hit handles, or null for no hits, an error, or a fallback path that returns null.
     */
    public int[] getHyperlinkHits(PAN_LINK[] l, PAN_Rectangle b, boolean isFirstHitOnly)
        {
            com.melsanor.cmf.DisplayList cmf = getCmfEngine();
            if(cmf == null)
            {
                // Without an engine, the rectangle goes to the document control unchanged.
                return getLinkHits(b);
            }
            //compute anchor point coordinates
            com.melsanor.core.PAN_CtlPoint p1 = new com.melsanor.core.PAN_CtlPoint(b.getLocation());
            com.melsanor.core.PAN_CtlPoint p2 = new com.melsanor.core.PAN_CtlPoint(p1.x + b.getWidth(), p1.y + b.getHeight());
            //normalize rectangle to anchor points
            b.setRectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
            PAN_Snap snap = new PAN_Snap(new com.melsanor.core.PAN_CtlPoint(b.getCenterX(), b.getCenterY()), b.getWidth(), 0.0, 0, 0, 0xff, null, false);
            com.melsanor.cmf.DisplayOptions ctx = createCmfContext();
            try
            {
                //set hyperlink array
                ctx.setLinks(l);
                //get hyperlink hits
                com.melsanor.core.Pan2DHitInfo hits[] = cmf.hitTestFiltered(snap, ctx, isFirstHitOnly);
                //get hyperlink indices
                if(hits != null && hits.length > 0)
                {
                    int[] indices = new int[hits.length];
                    for(int i=0; i < hits.length; i++)
                    {
                        // The hit handles are returned as they come from the engine, in the
                        // engine's order.
                        indices[i] = hits[i].getHandle();
                    }
                    return indices;
                }
            }
            catch(Exception e)
            {
                Messages.debugMsg("Failed to get hyperlink hits", e);
            }
            return null;
        }

    protected final BandListView getBaseView()
    {
        return baseView;
    }

    /**
     * A derived view that still shares its base view's engine gets a private display list over the
     * same band cache, so later option changes do not affect the base view. Any other engine has
     * its default options reapplied. Only a view without an engine calls super.stop.
     */
    @Override
    public void stop()
    {
        if(baseView != null && hasCmfEngine())
        {
            //if we are sharing cmf engine with parent
            if(cmfEngine == baseView.cmfEngine)
            {
                //create new engine
                cmfEngine = com.melsanor.cmf.MetafileFactory.createDisplayList(bandCache);
            }
            else
            {
                //otherwise, reapply default options
                cmfEngine.applyOptions(createCmfContext());
            }
        }
        else
        {
            com.melsanor.cmf.DisplayList cmf = getCmfEngine();
            //if we have an engine, reapply default options
            if(cmf != null)
            {
                cmf.applyOptions(createCmfContext());
            }
            else
            {
                //otherwise, fall back to superclass
                super.stop();
            }
        }
    }


    private Image recolorImage(Image image, final int c1, final int c2, final int c3, final int c4)
    {
        RGBImageFilter filter =
            new RGBImageFilter()
            {
               @Override
               public final int filterRGB(int x, int y, int rgb)
               {
                    int a = rgb & 0xff000000;
                    rgb = rgb & 0xffffff;
                    if(rgb == c1)
                        return c2 | a;
                    if(rgb == c3)
                        return c4 | a;
                    return rgb | a;
               }
            };

        FilteredImageSource ip = new FilteredImageSource(image.getSource(), filter);
        Image newImage = Toolkit.getDefaultToolkit().createImage(ip);
        MediaTracker mediaTracker = new MediaTracker(new Component()
                {
                });
        mediaTracker.addImage(newImage, 0);
        try
        {
            mediaTracker.waitForID(0);
            if(mediaTracker.isErrorAny())
            {
                Messages.msg("Error regenerating image");
            }
        }
        catch(Exception e)
        {
            Messages.debugMsg("Error in tracker", e);
        }
        return newImage;
    }

    private boolean isSimilarColor(int color1, int color2)
    {
        int range = 65;
        Color c1 = new Color(color1);
        Color c2 = new Color(color2);
        if(c1.getRed()-c2.getRed() < range && c1.getGreen()-c2.getGreen() < range && c1.getBlue()-c2.getBlue() < range)
            return true;
        return false;
    }

    private int toContrastColor(int color1)
    {
        Color c1 = new Color(color1);
        if(c1.getRed() < 128 && c1.getGreen() < 128 && c1.getBlue() < 128)
            return 0xffffff;
        return 0;
    }


    /**
     * Every view is released from the document. Only a base view then acts further: it drops its
     * band cache reference, or flushes through the superclass if it has none. A derived view
     * leaves the shared cache alone.
     */
    @Override
    public void flush()
    {
        Document2 loadContext = getContext().getDocument();
        if(loadContext != null)
        {
            loadContext.release(this);
        }
        if(baseView == null)
        {
            //if we are a bandCache owner, release it
            if(getBandCache() != null)
            {
                bandCache = null;
            }
            else
            {
                //otherwise, flush inherited handles
                super.flush();
            }
        }
    }

    /**
     * onBegin queues band list requests for the given handles, and onEnd queues font metrics
     * requests, both on the AsyncLoader document.
     */
    public com.melsanor.cmf.ArrayCallback createBandListCallback()
    {
        return new com.melsanor.cmf.ArrayCallback()
        {
            @Override
            public void onBegin(int[] handles)
            {
                ((AsyncLoader)getDocument()).addBandListRequests(handles);
            }

            @Override
            public void onEnd(int[] handles)
            {
                ((AsyncLoader)getDocument()).addFontMetricsRequests(handles);
            }
        };
    }

    public com.melsanor.cmf.ScaleListener createProgressListener()
    {
        return new com.melsanor.cmf.ScaleListener()
        {
            // A scale of exactly 1.0 switches the state pair one way, and any other value switches
            // it the other way. The value is reported as a percentage truncated to an int, so
            // 0.425 reports 42.
            @Override
            public void onScale(double scale)
            {
                //set generating state
                if(scale == 1.0)
                {
                    getContext().getDocument().getVueBean().setState("CLIENT_IDLE", "STATE_GENERATING");
                }
                else
                {
                    getContext().getDocument().getVueBean().setState("STATE_GENERATING", "CLIENT_IDLE");
                }
                //notify listeners of progress event
                getContext().getDocument().getVueBean().notifyVueEvent(1,
                                                                                            9,
                                                                                            new Integer((int)(100.0 * scale)));
            }
        };
    }

    public String[] getEntityTypeNames()
    {
        //return null to disable type filtering
        return null;
    }

    public boolean[] getEntityFilters()
    {
        //return null to disable type filtering
        return null;
    }

    /**
     * Builds a context with no render options. It can return null when the page is not ready, as
     * handled in getRenderContext.
     */
    public final com.melsanor.cmf.DisplayOptions createCmfContext()
    {
        return getRenderContext((com.melsanor.core.RenderOptions)null);
    }

    /**
     * Returning null leaves the engine without an id map; subclasses can supply handles through
     * getMinDistance and getPhysicalLayerId.
     */
    protected LongHashtable getCachedHandles()
    {
        return null;
    }

    private PageInfo getPageInfo()
    {
        return getContext().getPageInfo();
    }

    private PAN_VIEWPORT[] getViewports()
        throws VueRemoteException
    {
        return getContext().getFilters().getViewports();
    }

    private PAN_VIEWPORT[] getLayoutViewports()
        throws VueRemoteException
    {
        return getContext().getFilters().fetchViewports();
    }

    private PAN_XREF[] getXRefs()
        throws VueRemoteException
    {
        return getContext().getFilters().getXrefs();
    }

    public final com.melsanor.cmf.DisplayOptions getRenderContext(com.melsanor.core.RenderOptions options)
    {
            try
            {
                return buildRenderContext(options);
            }
            catch(IllegalStateException se)
            {
                //return null if page is not ready
                if(!getContext().isReady())
                {
                    return null;
                }
                //otherwise, re-throw exception
                throw se;
            }
    }

    /**
     * pass in the render options so we know what type of context we are referring
     * to
     */
    private final com.melsanor.cmf.DisplayOptions buildRenderContext(com.melsanor.core.RenderOptions options)
    {
        //create new context
        com.melsanor.cmf.DisplayOptions ctx = new com.melsanor.cmf.DisplayOptions();
        //get references/cast
        DocumentPage page = getContext();
        PageInfo info = getPageInfo();
        com.melsanor.vuebean.VueBean vue = page.getDocument().getVueBean();
        com.melsanor.common.Configuration config = new com.melsanor.common.Configuration();
        config.setProfile(vue.getProfile());
        //set defaults
        ctx.setLayerLimit(page.getPageIndex());
        ctx.setConfiguration(config);
        //pass owner
        ctx.setOwner(page.getFilters());
        try
        {
            if(config.isXRefsEnabled())
            {
                ctx.setXrefs(getXRefs());
            }
            ctx.setViewports(getViewports());
            ctx.setSourceViewports(getLayoutViewports());
            // If any bit of this mask is set in the page hints, transparency and line caps are
            // both enabled and the block-loading check below is skipped.
            boolean exactFlags = (info.getHints() & 0x1180000) != 0;
            ctx.setTransparencyEnabled(exactFlags);
            ctx.setLineCapsEnabled(exactFlags);
            // The layer count from the filters is set unless the page is block-loading and no mask
            // bit is set.
            boolean isFiltered = !exactFlags && info.isBlockLoading();
            if(!isFiltered)
            {
                ctx.setLayerCount(page.getFilters().getBlock());
            }
        }
        catch(VueRemoteException ve)
        {
            throw new IllegalStateException("Invalid page state");
        }
        ctx.setLocked((info.getHints() & 0x200) != 0);
        ctx.setLoaded((info.getHints() & 0x100000) != 0);
        ctx.setMirrored((info.getHints() & 0x80) != 0);
        ctx.setColorMatching((info.getHints() & 0x100) != 0);
        ctx.setPalette(info.getPalette());
        ctx.setLayerVisible(getEntityFilters());
        ctx.setRenderer(page.getLoader());
        ctx.setCallback(createBandListCallback());
        ctx.setListener(createProgressListener());
        ctx.setDirty(getContext().getDocument().isHighResPrintEnabled());
        ctx.setSmoothed(info.getFileOptions().isAutoCadColorSwapping());
        ctx.setPlatedHoleDefault(info.getFileOptions().getPlatedHoleVisibility());
        ctx.setNonPlatedHoleDefault(info.getFileOptions().getNonPlatedHoleVisibility());
        ctx.setPadFilledDefault(info.getFileOptions().getPadFilling());
        ctx.setLineCapsJoinsDefault(info.getFileOptions().getLineCapsJoins());
        ctx.setPath(info.getFileOptions().getPolarityRegion());
        PAN_CtlRange pageRange = info.getPageSize(null);
        // The page size becomes the context bounds; the same range is compared with the source
        // view below.
        ctx.setBounds(new PAN_Rectangle(pageRange));
        //flag for printing
        if(options != null)
        {
            ctx.setTransparencyForced(options.isPrinting());
        }
        //enable or disable layer visibility
        if(options != null)
        {
            PAN_CtlRange view = options.getSource();
            ctx.setVisible(view.contains(pageRange.min) && view.contains(pageRange.max));
            ctx.setForeground(options.getBackgroundColor());
            if(options.isModeEnabled(256))
            {
                ctx.setBackground(new java.awt.Color(com.melsanor.util.Util.winToJRGB(options.getForeground())));
            }
            ctx.setFlipped(options.isModeEnabled(8388608));
            ctx.setScaleTable(options.getPen());
            //pass DGN penset to CMF engine
            ctx.setWeightTable(options.getDGNPens());
            ctx.setDepth(options.getDisplayListIndex());
            ctx.setImageObserver(options.getComponent());
            // When options are given, the image lock replaces the filters owner set above, so the
            // owner depends on whether options is null.
            ctx.setOwner(options.getImageLock());
            ctx.setImage(options.getImage());
            ctx.setScaled(options.isAntiAliasing());
            ctx.setFilled(options.isTextAntiAliasing());
            ctx.setXrefsVisible(options.isTransparent());
            ctx.setPrintMode(options.isPrintPreview());
        }
        return ctx;
    }

    /*
     * @return null if range not computed
     */
    protected PAN_CtlRange[] getEntityExtents(int[] handles)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        PAN_CtlRange[] ranges = null;
        try
        {
            //compute entity ranges on enhanced CMF
            ranges = cmf.getRanges(handles, createCmfContext());
        }
        catch(Exception e)
        {
            Messages.error("failed to compute entity extents", e);            
        }
        return ranges;
    }

    /*
     * @return -1 if angle not computed
     */
    protected double getMinAcuteAngle2(int[] handles)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        double angle = -1;
        try
        {
            //run analysis on enhanced CMF
            angle = cmf.measure(handles, createCmfContext());
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get min acute angle of net", e);
        }
        return angle;
    }

    /*
     * @return null if text not retrieved
     */
    public String[] getAllText()
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        String[] range = null;
        try
        {
            //run analysis on enhanced CMF
            range = cmf.describe(createCmfContext());
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get all text from current page of base file.", e);
        }
        return range;
    }

    /**
     * The engine updates info in place, and the same object is returned on success. Null is
     * returned on any exception.
     */
    public PAN_CtlSearchInfo findNextText(final PAN_CtlSearchInfo info)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        try
        {
            cmf.search(createCmfContext(), info);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to find next text string in base file.", e);
            return null;
        }
        return info;
    }
    
    /**
     * Matches are appended to the caller's list by the engine. On failure, the list keeps whatever
     * was added before the exception.
     */
    public void findAllText(final PAN_CtlSearchInfo info, final java.util.List list)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        try
        {
            cmf.collectMatches(createCmfContext(), info, list);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to find next text string in base file.", e);
        }
    }
    
    /*
     * @return null if range not computed
     */
    protected PAN_CtlRange getMaxExtents()
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        PAN_CtlRange range = null;
        try
        {
            com.melsanor.cmf.DisplayOptions context = createCmfContext();
            range = cmf.getRange(context);
            //get overlay range
            PAN_CtlRange overlayRange = getOverlayExtents();
            if(overlayRange != null)
            {
                // When the engine reports no range, the overlay extents alone become the result.
                if(range == null)
                    range = overlayRange;
                else
                    range = range.union(overlayRange);
            }
            //include path bounds if a layer with negative polarity is active
            Path path = context.getPath();
            if(path != null)
            {
                PAN_LAYER[] layerList = context.getLayers2(0);
                boolean isVoid = false;
                for(int i=0; i < layerList.length && !isVoid; i++)
                {
                    if(layerList[i].getState() != 0 && !layerList[i].getPolarity())
                    {
                        range = range.union(path.getBounds(null));
                        isVoid = true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Messages.error("Failed to compute max extents", e);
        }
        return range;
    }

    /**
     * Maps the unit square through each overlay's transform and unions the results for overlays
     * with z-order -1 or 1 only. It returns null if no overlay qualifies or there are none.
     */
    private PAN_CtlRange getOverlayExtents()
    {
        //add extents of decals
        PAN_Overlay[] overlays = getOverlays();
        PAN_CtlRange range = null;
        //loop through overlays
        for(int i=0; overlays != null && i < overlays.length; i++)
        {
            //only overlays with z order -1 or 1
            if(overlays[i].getZOrder() == -1 ||
               overlays[i].getZOrder() == 1)
            {
                //transform range
                PAN_CtlRange tmp = com.melsanor.graphics.TransformUtil.transformRangeInto(new com.melsanor.graphics2d.Transform2D(overlays[i].getTransform()), new PAN_CtlRange(0.0, 0.0, 1.0, 1.0), new PAN_CtlRange());
                //accumulate range
                if(range == null)
                    range = tmp;
                else
                    range = range.union(tmp);
            }
        }
        return range;
    }

    /**
     * Uses the caller's context when one is given, so caller-set options are kept. Otherwise it
     * builds a default context, and null is returned if the engine throws.
     */
    protected java.util.Enumeration getNetEnumeration(int nVertex, com.melsanor.cmf.DisplayOptions context)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        java.util.Enumeration enumeration = null;
        try
        {
            if(context == null)
            {
                context = createCmfContext();
            }
            enumeration = cmf.enumerate(context, nVertex);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get min acute angle of net", e);
        }
        return enumeration;
    }

    /**
     * The cached-handle id map is attached only when the snap result is a hit, and this changes
     * the caller's context when one was passed in.
     */
    protected com.melsanor.core.Vec2DMinimumDistance getMinDistance(com.melsanor.cmf.SnapResult hit, com.melsanor.cmf.DisplayOptions context, int iLayer, int iIndex)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        com.melsanor.core.Vec2DMinimumDistance dist = null;
        try
        {
            if(context == null)
            {
                context = createCmfContext();
            }
            if(hit.isHit())
            {
                context.setIdMap(getCachedHandles());
            }
            dist = cmf.minimumDistance(context, hit, iLayer, iIndex);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get min distance", e);
        }
        return dist;
    }

    /**
     * The default -4 is returned if the engine throws. Unlike getMinDistance, the id map is always
     * attached here.
     */
    protected int getPhysicalLayerId(int iEntity, com.melsanor.cmf.DisplayOptions context)
    {
        com.melsanor.cmf.DisplayList cmf = getCmfEngine();
        if(cmf == null)
            throw new IllegalStateException("No enhanced CMF support");
        int id = -4;
        try
        {
            if(context == null)
            {
                context = createCmfContext();
            }
            context.setIdMap(getCachedHandles());
            id = cmf.indexAt(iEntity, context);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get physical layer id", e);
        }
        return id;
    }

    @Override
    public com.melsanor.view.OverlayRendition getView()
    {
        // A new renderer is created on every call, not cached.
        return new com.melsanor.view.CmfRenderer();
    }

    /**
     * Returns null when the page has no document, and paint then has no job to queue to.
     */
    protected com.melsanor.job.RequestHandlerJob createRequestJob()
    {
        Document2 loadContext = getContext().getDocument();
        //if we have load context, return its request job for this listener
        if(loadContext != null)
        {
            return loadContext.getRequestJob(this);
        }
        return null;
    }

    @Override
    public void processRequest(Object response)
    {
        try
        {
            // A cast failure or a load failure still reaches the finally block, so a bad response
            // cannot permanently hold a throttle slot.
            loadBandListData((BandListData[])response);
        }
        finally
        {
            // Decrements only after loading the band data has finished or failed, so the throttle
            // in paint limits requests still in progress, not just those queued; notify wakes one
            // throttled caller.
            synchronized(pendingLock)
            {
                pendingRequests--;
                pendingLock.notify();
            }
        }
    }

    /**
     * Sets the current view scale on the snap and wraps the document control's single result in a
     * one-element array. Any exception gives null.
     */
    protected Pan2DHitInfo[] hitTestWithoutCmf(PAN_Snap p)
    {
        try
        {
            p.setViewScaleFactor(getViewScale());
            return new Pan2DHitInfo[]{getContext().getDocument().getDocumentControl().getHits(p)};
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get hits", e);
            return null;
        }
    }

    protected int[] getLinkHits(PAN_Rectangle b)
    {
        try
        {
            // The rectangle is converted to a range for the document control, and a failure gives
            // null.
            PAN_CtlRange r = new PAN_CtlRange(b);
            return getContext().getDocument().getDocumentControl().getLinkHits(r);
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to get link hits", e);
            return null;
        }
    }

    /**
     * Returns the length of the first column of a transform that fits the page into the client
     * rectangle; for example, m11 3 and m12 4 give 5. It returns 0 when there is no client
     * rectangle.
     */
    private double getViewScale()
    {
        //return polygon coordinate scale
        com.melsanor.vuebean.VueBean vue = getContext().getDocument().getVueBean();
        java.awt.Rectangle viewRect = vue.getClientRect();
        if(viewRect != null)
        {
            com.melsanor.graphics2d.Transform2D page = com.melsanor.graphics.ViewTransform.scaleToRange(new com.melsanor.graphics2d.Transform2D(), new PAN_CtlRange(viewRect), vue.getFileInfo().getPageSize());
            //return scale factor
            double m1 = page.getM11();
            double m2 = page.getM12();
            return Math.sqrt(m1 * m1 + m2 * m2);
        }
        return 0;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The engine is reset after superclass disposal, unless it is shared with a base view.
        com.melsanor.cmf.DisplayList cmf = cmfEngine;
        // The engine is reset only when this view owns it, either as a base view or after stop
        // gave a derived view its own engine. A shared engine stays usable by the base view.
        if(cmf != null && (baseView == null || cmf != baseView.cmfEngine))
        {
            cmf.reset();
        }
    }
}
