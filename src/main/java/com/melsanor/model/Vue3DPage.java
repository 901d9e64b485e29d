/*
 * Connects the 3D model base class to a Streaming3DLoader, reaching the bean, render state,
 * request queue and page through that loader. flush destroys the loader and clears it: the
 * null-checked accessors then return null, events and state updates are dropped, and
 * loadLayerTable throws InterruptedException. Geometry streaming works in steps.
 * applyGeometryTransform calls prepareGeometry to choose the next level range for an entity's
 * queue item and pushes it onto the loader's request queue, while applyGeometryFlags takes items
 * back off. updateModel frees cache memory when available memory is low, and getGraphicsTransform
 * caches a pair of transforms that convert through the camera.
 */
package com.melsanor.model;

import com.melsanor.core.AttributeData;
import com.melsanor.core.DocID;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Transform;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.graphics.TransformPair;
import com.melsanor.io.GeometryData;
import com.melsanor.io.StorageCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;
import com.melsanor.util.Profile;
import com.melsanor.view.OverlayRendition;
import com.melsanor.view.PrintingPageRenderer;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

public class Vue3DPage extends VueModelBase implements Layer
{
    private static final double SMALL_RATIO = 0.10D;
    private static final double LARGE_RATIO = 0.50D;
    private Streaming3DLoader loader = null;
    /**
     * Built on first use by getGraphicsTransform and reused afterwards.
     */
    private TransformPair graphicsCache = null;

    public Vue3DPage(Streaming3DLoader loader)
    {
        this.loader = loader;
    }

    Vue3DPage(Streaming3DLoader loader, Vue3DPage copy)
    {
        super(copy);
        this.loader = loader;
    }

    /**
     * Returns null after flush; callers that reach the loader through here must check for that.
     */
    final Streaming3DLoader initComponents()
    {
        return this.loader;
    }

    final void loadLayerTable()
        throws InterruptedException
    {
        Streaming3DLoader loader = initComponents();
        // With a live loader, checkState decides whether to go on; once detached,
        // InterruptedException is thrown.
        if (loader != null) loader.checkState();
        else throw new InterruptedException("Vue3DModel destroyed");
    }

    private final VueBean getVueBean()
    {
        Streaming3DLoader loader = initComponents();
        if (loader != null) return loader.getVueBean();
        else return null;
    }

    private final Document2 getRenderState()
    {
        Streaming3DLoader loader = initComponents();
        if (loader != null) return loader.getDocumentContext();
        else return null;
    }

    @Override
    public void flush()
    {
        // The render state is reached through the loader, so it must be read before the loader is
        // destroyed and cleared below.
        Document2 renderState = getRenderState();
        if (renderState != null) renderState.release(this);
        // Disposal uses the render state's properties, so it runs only while a loader is live.
        if (renderState != null) super.dispose(renderState.getProperties());
        // A second flush finds no loader and no render state, so it does nothing.
        if (this.loader != null)
        {
            this.loader.destroy();
            this.loader = null;
        }
    }

    @Override
    protected void postEvent(int type, int target, Object data)
    {
        // Once detached, events are dropped without notice.
        if (getVueBean() != null) getVueBean().notifyVueEvent(type, target, data);
    }

    @Override
    protected void postEventDetail(int type, Object source, Object data, boolean blocking)
    {
        if (getVueBean() != null)
        {
            VueModelEvent event = new VueModelEvent(type, this, source, data, true, blocking);
            getContext().fireModelEvent(event);
        }
    }

    @Override
    public Rectangle getClientRect(Rectangle interpreter)
    {
        // Needs the loader still attached, since getVueBean is dereferenced directly. The returned
        // rectangle is changed in place.
        Rectangle rectangle = getVueBean().getClientRect();
        if (rectangle != null)
        {
            // Example: a 0 × 0 client area is reported as 1 × 1.
            rectangle.width = Math.max(rectangle.width, 1);
            rectangle.height = Math.max(rectangle.height, 1);
        }
        return rectangle;
    }

    public void setViewRange(PAN_CtlRange range)
    {
    }

    public PAN_CtlRange rebuildGeometryIndex()
    {
        return getViewExtents(null);
    }

    @Override
    protected final void putProperty(String path, String property)
    {
        if (getVueBean() != null) getVueBean().setState(path, property);
    }

    @Override
    protected RequestHandlerJob getRequestHandlerJob()
    {
        Document2 renderState = getRenderState();
        if (renderState != null) return renderState.getRequestJob(this);
        else return null;
    }

    @Override
    protected PAN_LAYER[] loadLayers()
    {
        return getVueBean().getLayersState();
    }

    @Override
    protected Map getModelProperties()
    {
        return getRenderState().getProperties();
    }

    @Override
    public Profile getProfile2()
    {
        return getVueBean().getProfile();
    }

    @Override
    protected JobGroup getJobGroup()
    {
        return getRenderState().getJobGroup();
    }

    @Override
    protected void applyGeometryTransform(GeometryEntity geom, int level, double priority)
    {
        // prepareGeometry returns null when nothing more needs loading; only real work reaches the
        // queue, and it is pushed under the queue's lock.
        QueueItem geometryGroup = prepareGeometry(geom, level, priority);
        if (geometryGroup != null)
        {
            ItemQueue requestQueue = initComponents().getRequestQueue();
            synchronized (requestQueue)
            {
                requestQueue.push(geometryGroup);
            }
        }
    }

    @Override
    protected void applyGeometryFlags(GeometryEntity geom, byte flags)
    {
        QueueItem geometryGroup = initComponents().getGeometryGroup(geom);
        // Items that are missing, busy, or carry no flags are left alone.
        if (geometryGroup == null || geometryGroup.isBusy() || geometryGroup.getFlags() == 0) return;
        ItemQueue requestQueue = initComponents().getRequestQueue();
        synchronized (requestQueue)
        {
            // flags ^ 0xFFFFFFFF is the bitwise complement, so the item is removed only when every
            // flag it holds is among the given ones. Example: item flags 0x08 with argument 0x08
            // gives 0 and is removed; item flags 0x09 leaves 0x01 and stays queued.
            if ((byte)(geometryGroup.getFlags() & (flags ^ 0xFFFFFFFF)) == 0) requestQueue.remove(geometryGroup);
        }
    }

    /**
     * Picks the next level range for one entity and stamps it on its queue item, using the range
     * [loaded level, loaded level + step) together with flags and a priority. It returns null when
     * the item is busy, already loaded far enough, or the step is too small to be worth sending.
     */
    private QueueItem prepareGeometry(GeometryEntity geom, int tgtLevel, double priority)
    {
        QueueItem geometryGroup = initComponents().getGeometryGroup(geom);
        if (geometryGroup == null || geometryGroup.isBusy()) return null;
        // A queue item past rank 1 with no offset recorded is logged as a failure and skipped.
        if ((geometryGroup.getRank() > 1) && (geometryGroup.getOffset() == 0.0D))
        {
            Messages.error("Failed to get geometry data!!!" + geom);
            return null;
        }
        boolean is3D = (geom instanceof GeomShape) || (geom instanceof GeomSolid);
        synchronized (geometryGroup)
        {
            int minLevel = getStrategies().getSettings2().getMinPolygonRequest();
            int requested = tgtLevel;
            int loadedLevel = computeLoadedLevel(geom);
            // On the first request (rank 0), shapes and solids aim for level 1 and other geometry
            // for at least the configured minimum. Later requests aim for the full point count, or
            // 0 for selectable entities.
            if (geometryGroup.getRank() == 0)
            {
                if (is3D) tgtLevel = minLevel = 1;
                else tgtLevel = Math.max(tgtLevel, minLevel);
            } else tgtLevel = computeTargetLevel(geom);
            // Example: target 500 with 500 loaded returns null, and so does a target of 0 once
            // anything is loaded.
            if (((tgtLevel >= 0) && (loadedLevel >= tgtLevel)) || ((tgtLevel <= 0) && (loadedLevel > 0))) return null;
            int maxStep = Integer.MAX_VALUE;
            int minStep = 25;
            int maxSize = minLevel;
            int timeLimit = getStrategies().getSettings2().getMaxDownloadTime() * 1000;
            if (tgtLevel >= 0)
            {
                // Example: target 10000 with minimum 200 gives minStep 100 (1%, at least 25) and
                // maxSize 1000 (10%, at least the minimum).
                minStep = Math.max(25, (int)(0.01D * tgtLevel));
                maxSize = Math.max(minLevel, (int)(0.1D * tgtLevel));
                // result unused: the step is not capped by the time limit
                Math.min(timeLimit, (int)(0.5D * tgtLevel));
            }
            int step = requested - loadedLevel;
            // With the 3D policy manager on, a request below the target that would add no more
            // than minStep to existing data is skipped.
            if (getStrategies().getSettings2().get3DPolicyManager() && (requested != tgtLevel) && (loadedLevel > 0) && (step <= minStep)) return null;
            // The step is raised to at least maxSize. Example: requested 3000, loaded 1000,
            // maxSize 1000 keeps a step of 2000.
            step = Math.max(Math.min(step, maxStep), maxSize);
            // If the step would leave less than maxSize of the target, the rest is taken at once.
            // Example: target 10000, loaded 8500, step 1000 leaves 500, so the step becomes 1500.
            if ((tgtLevel > 0) && (tgtLevel - (loadedLevel + step) < maxSize)) step = tgtLevel - loadedLevel;
            // Never steps past the target. In the 3000/1000 example the offset becomes 1000 and
            // the extent 3000.
            if (tgtLevel >= 0) step = Math.min(step, tgtLevel - loadedLevel);
            // These are the flag bits that applyGeometryFlags later tests when deciding whether to
            // remove the item.
            if (is3D) geometryGroup.addFlags((byte)8);
            else geometryGroup.addFlags((byte)1);
            geometryGroup.setOffset(loadedLevel);
            geometryGroup.setExtent(loadedLevel + step);
            // Non-3D geometry with nothing loaded gets 1,000,000 added to its priority, which
            // ranks its first load above later refinements.
            if ((loadedLevel <= 0) && !is3D) priority += 1000000.0D;
            geometryGroup.setPriority(priority);
            return geometryGroup;
        }
    }

    public void resetLayers(PAN_LAYER[] layerTable)
    {
        // Only the base class's own layer reset is used; the table passed in is not read.
        resetLayers();
        invalidateBounds(false);
        refreshHighlights(false);
    }

    @Override
    public OverlayRendition getView()
    {
        PrintingPageRenderer renderer = new PrintingPageRenderer(this, getVueBean().get3DClientArea());

        boolean withTriStrips = getProfile2().getBoolean("Options", "TriStrip", true);
        // Culling stays on only when the TriStrip profile option (default true) is set and the
        // file hints do not have bit 0x400000 set.
        if (withTriStrips) withTriStrips = (getVueBean().getFileInfo().getHints() & 0x400000) == 0;
        renderer.setCullingEnabled(withTriStrips);
        return renderer;
    }

    @Override
    public void paint(Object data, Pausable interruptable, boolean interrupt)
    {
        // Attribute data is applied at once, an empty Object[] is ignored, and anything else is
        // queued with the interrupt flag.
        if ((data instanceof AttributeData))
        {
            processAttributeData((AttributeData)data);
            return;
        }
        if (((data instanceof Object[])) && (((Object[])data).length == 0)) return;
        addRequest(data, interrupt);
    }

    @Override
    protected final void prepareEntities(VueEntity[] entityList)
    {
        initComponents().addPropertiesRequest(entityList);
    }

    @Override
    protected void finishRequests(ModelDataRequest[] data, Vector errorList)
    {
        initComponents().updateRequestStates(data, errorList);
    }

    @Override
    public DocumentPage getContext()
    {
        return this.loader.getPage();
    }

    @Override
    public PageLoader getDocument()
    {
        return initComponents();
    }

    @Override
    public void start()
    {
        clearSectionCache();
        getHighlight().clearHighlight();
        getLighting().restoreDefaults();
    }

    @Override
    public void stop()
    {
    }

    public TransformPair getGraphicsTransform()
    {
        if (this.graphicsCache == null) this.graphicsCache = createTransformPair();
        return this.graphicsCache;
    }

    private TransformPair createTransformPair()
    {
        Transform modelToDevice = new Transform()
        {
            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint store)
            {
                return Vue3DPage.this.worldToClientPoint(src, store);
            }
        };
        Transform deviceToModel = new Transform()
        {
            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint store)
            {
                return Vue3DPage.this.clientToWorldPoint(src, store);
            }
        };
        // getViewState is delegated, so each call reflects the current camera rather than a
        // snapshot taken when the pair was built.
        return new TransformPair(modelToDevice, deviceToModel)
        {
            @Override
            public ViewState getViewState()
            {
                return Vue3DPage.this.getViewState();
            }

            @Override
            public boolean isIdentity()
            {
                return true;
            }
        };
    }

    public ViewState getViewState()
    {
        // Builds a new snapshot on every call from the current extents and the camera's model
        // transform, position, target and up direction.
        ViewState3D state = new ViewState3D(getViewExtents(null));
        state.setModelTransform(getCamera().getModelTransform(null));
        state.setCameraPosition(getCamera().getCameraPosition(null));
        state.setCameraTargetPosition(getCamera().getCameraTargetPosition(null));
        state.setCameraUpDirection(getCamera().getCameraUpDirection(null));
        return state;
    }

    public void loadFromBytes(byte[] b, int instanceId)
        throws IOException, InterruptedException
    {
        loadModel(b, instanceId);
    }

    @Override
    public String toString()
    {
        return "Page " + getPageNumber();
    }

    @Override
    public int hashCode()
    {
        return getPageNumber();
    }

    private int getPageNumber()
    {
        // -1 once the loader is gone; since hashCode uses this value, an instance's hash changes
        // after flush.
        return (getDocument() != null) && (getContext() != null) ? getContext().getPageIndex() : -1;
    }

    private int computeLoadedLevel(GeometryEntity geom)
    {
        // Surfaces read their loaded level from geometry stored in the bounding volume; with no
        // volume, readFrom receives null.
        if (geom == null) return 0;
        if ((geom instanceof GeomSurface))
        {
            ElementStore bv = getBoundingVolume();
            GeometryData g = bv == null ? null : bv.loadGeometry(geom, false);
            return ((GeomSurface)geom).readFrom(g);
        }
        return geom.getLevel();
    }

    private int computeTargetLevel(GeometryEntity geom)
    {
        // 0 for null or selectable entities, which makes prepareGeometry stop as soon as anything
        // is loaded.
        if ((geom == null) || (geom.isSelectable())) return 0;
        GeomCounts g = getGeomCounts(geom);
        return g != null ? g.getPointCount() : geom.getLevel();
    }

    private GeomCounts getGeomCounts(GeometryEntity geom)
    {
        if ((geom instanceof GeomSurface)) return ((GeomSurface)geom).getCounts();
        return null;
    }

    @Override
    protected byte[] getEntityAttributeBytes(int[] entityInstanceIds)
        throws VueRemoteException
    {
        return initComponents().get3DEntityAttributes(entityInstanceIds);
    }

    @Override
    protected void setEntityVisibility(int visibility, int[] entityInstanceIds)
    {
        initComponents().addAttributeRequest(visibility, entityInstanceIds);
    }

    @Override
    protected StorageCache createReader()
    {
        return getContext().getIo();
    }

    @Override
    protected byte[] getModelBytes()
        throws VueRemoteException
    {
        return initComponents().getEntityDefinitionsData();
    }

    @Override
    public InputStream openStream(String source)
    {
        InputStream stream = null;
        IOException error = null;
        try
        {
            // A leading "$" marks a server file fetched through the session download; any other
            // name is opened through the controller's file loader.
            if (source.startsWith("$"))
            {
                source = source.substring(1);
                byte[] bytes = getVueBean().getServerControl().sessionDownloadServerFile(source, null);
                if (bytes != null) stream = new ByteArrayInputStream(bytes);
            } else
            {
                stream = getVueBean().getController().getFileLoader().openStream(new DocID(source));
            }
        }
        catch (VueRemoteException ex)
        {
            error = ex;
        }
        catch (IOException ex)
        {
            error = ex;
        }
        // Failures are logged and null is returned; null also comes back when the download yields
        // no bytes.
        if (error != null) Messages.error("Failed to download " + source + " resource from server", error);
        return stream;
    }

    @Override
    public void updateModel()
    {
        StorageCache reader = createReader();

        long min = 10485760L;
        long minGrowth = 5242880L;
        // A negative reading counts as 0.
        long minFree = Math.max(MemoryDisplaySettings.getAvailableMemory(), 0L);
        if (minFree < min)
        {
            // Example: with 7 MiB available, 3 MiB is needed, but at least 5 MiB is evicted under
            // the reader's lock.
            long need = min - minFree;
            long obtained = 0L;
            synchronized (reader.getLock())
            {
                obtained += reader.evict(Math.max(need, minGrowth));
            }
            // probe whether 10 MB can still be allocated
            if (obtained < need) try
            {
                byte[] tmp = new byte[10485760];
            } catch (OutOfMemoryError e)
            {
                handleOutOfMemoryWarning();
            }
        }
    }
}
