/*
 * Acts as the 3D page model for streamed data and passes much of its work to its
 * Streaming3DLoader: the bean, the streaming handler, the geometry request queue, and attribute
 * and property requests. When the base class needs more geometry, prepareRequest works out a
 * record range and a priority for the container's GeometryRequest, and requestGeometry queues it.
 * removeGeometry clears group bits and takes a request off the queue once no group is left.
 * destroy detaches the model from the handler and drops the loader; after that the null-checking
 * helpers return null, checkLoaderState throws InterruptedException and no events are fired.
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
import com.melsanor.geom3d.DirectGeometry;
import com.melsanor.geom3d.GeomContainer;
import com.melsanor.geom3d.LevelOfDetail;
import com.melsanor.geom3d.LodContainer;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.common.Abstract3DModel;
import com.melsanor.util.Pausable;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.view.ModelView;
import com.melsanor.view.View3D;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

/**
 * A 3D model whose data is streamed by a Streaming3DLoader.
 */
public class Vue3DModel extends Abstract3DModel implements PageModel {
	/**
	 * MIN_REQUEST_FRACTION sets the smallest request as a share of the target level, so a target
	 * of 1000 gives at least 100 records.
	 */
	private static final double MIN_REQUEST_FRACTION = 0.1;
	private static final double MAX_REQUEST_FRACTION = 0.5;
	private Streaming3DLoader loader = null;
	private com.melsanor.graphics.ViewTransform transform = null;

	public Vue3DModel(Streaming3DLoader loader) {
		this.loader = loader;
	}

	/**
	 * Creates a new model based on the given model.
	 */
	Vue3DModel(Streaming3DLoader loader, Vue3DModel loadedModel) {
		super(loadedModel);
		this.loader = loader;
	}

	final Streaming3DLoader getLoader() {
		return loader;
	}

	/**
	 * Lets long-running work stop: once destroy has cleared the loader this throws
	 * InterruptedException; otherwise the loader checks its own state.
	 */
	final void checkLoaderState() throws InterruptedException {
		Streaming3DLoader l = getLoader();
		if (l != null) {
			l.checkState();
		} else {
			throw new InterruptedException("Vue3DModel destroyed");
		}
	}

	private final VueBean getVueBean() {
		Streaming3DLoader l = getLoader();
		return (l != null) ? l.getVueBean() : null;
	}

	private final StreamingHandler getHandler() {
		Streaming3DLoader l = getLoader();
		return (l != null) ? l.getHandler() : null;
	}

	@Override
	public void destroy() {
		StreamingHandler handler = getHandler();
		
		// The handler is reached through the loader, so it must be detached before the loader is
		// destroyed and cleared below.
		if (handler != null) {
			handler.removeModel(this);
			super.disposeEntities(handler.getEntityMap());
		}

		if (loader != null) {
			loader.destroy();
			loader = null;
		}
	}

	@Override
	protected void fireVueEvent(int vueEventId, int details, Object data) {
		VueBean bean = getVueBean();

		if (bean != null) {
			bean.notifyVueEvent(vueEventId, details, data);
		}
	}

	@Override
	protected void fireModelEvent(int id, Object data,
			Object oldData, boolean success) {
		// Events are dispatched only while a bean is reachable, which ends after destroy.
		if (getVueBean() != null) {
			VueModelEvent e = new VueModelEvent(id, this, data, oldData, true, success);
			getContext().dispatchEvent(e);
		}
	}

	@Override
	public Rectangle getClientRect(Rectangle out) {
		Rectangle r = getVueBean().getClientRect();

		// Width and height are raised to at least 1, so callers never get an empty rectangle.
		if (r != null) {
			r.width = Math.max(r.width, 1);
			r.height = Math.max(r.height, 1);
		}

		return r;
	}

	public void setViewRange(PAN_CtlRange ctlRange) {
	}

	public PAN_CtlRange currentExtents() {
		return getViewExtents(null);
	}

	@Override
	protected final void setViewState(String name, String state) {
		if (getVueBean() != null) {
			getVueBean().setState(name, state);
		}
	}

	@Override
	protected RequestHandlerJob createRequestHandler() {
		StreamingHandler handler = getHandler();
		return (handler != null) ? handler.createRequestHandler(this) : null;
	}

	@Override
	protected PAN_LAYER[] getLayersState2() {
		return getVueBean().getLayersState();
	}

	@Override
	protected Map getEntityMap() {
		return getHandler().getEntityMap();
	}

	@Override
	public Profile getProfile2() {
		return getVueBean().getProfile();
	}

	@Override
	protected JobGroup getJobGroup() {
		return getHandler().getJobGroup();
	}

	@Override
	protected void requestGeometry(GeomContainer geom, int numRecords, double priority) {
		GeometryRequest req = prepareRequest(geom, numRecords, priority);

		if (req != null) {
			GeometryRequestQueue q = getLoader().getRequestQueue();

			// The queue is shared with the loader, so additions and removals both lock on it.
			synchronized (q) {
				q.add(req);
			}
		}
	}

	@Override
	protected void removeGeometry(GeomContainer geom, byte groups) {
		GeometryRequest req = getLoader().getRequest(geom);

		if ((req != null) && !req.isDone() && (req.getGroups() != 0)) {
			GeometryRequestQueue q = getLoader().getRequestQueue();

			synchronized (q) {
				// drop the request once no other groups remain
				groups = (byte) (req.getGroups() & ~groups);
				req.setGroups(groups);
				if (groups == 0) {
					q.remove(req);
				}
			}
		}
	}

	private GeometryRequest prepareRequest(GeomContainer geom,
			int numRecords, double priority) {

		GeometryRequest req = getLoader().getRequest(geom);

		// A container with no request, or whose request is done, needs nothing more.
		if ((req == null) || req.isDone()) {
			return null;
		}

		// A request that has been loaded more than once but still reports no records is treated as
		// failed and is not queued again.
		if ((req.getLoadCount() > 1) && (req.getTotalCount() == 0)) {
			Messages.error("Failed to get geometry data!!!" + geom);
			return null;
		}

		// these geometry types are downloaded directly
		boolean downloadDirectly = (geom instanceof DirectGeometry) || (geom instanceof com.melsanor.geom3d.DirectGeometryGroup);

		// Locks the request so its range, mode and priority are set as one step.
		synchronized (req) {
			int minGeomCount = getRenderer().getSettings().getMinGeometryCount();

			int loadedGeometryCount = getGeometryCount(geom);
			int viewReqLevel;

			// On the first load the target is the view's record count, raised to the configured
			// minimum, or a single record for directly downloaded geometry; later loads aim at the
			// container's full level-of-detail count.
			if (req.getLoadCount() == 0) {
				if (downloadDirectly) {
					minGeomCount = 1;
					viewReqLevel = minGeomCount;
				} else {
					viewReqLevel = Math.max(numRecords, minGeomCount);
				}
			} else {
				viewReqLevel = getMaxLevel(geom);
			}
			
			// Stops once the loaded count has reached a non-negative target, so a target of 0
			// never requests anything; a negative target stops as soon as anything is loaded.
			if (((viewReqLevel >= 0) && (loadedGeometryCount >= viewReqLevel)) ||
					((viewReqLevel <= 0) && (loadedGeometryCount > 0))) {
				return null;
			}

			int minCount = minGeomCount;
			int maxCount;
			int minChunkSize = 25;
			int maxRequestSize = getRenderer().getSettings().getMaxRequestSize() * 1000;
			
			if (viewReqLevel >= 0) {
				minChunkSize = Math.max(minChunkSize, (int) (viewReqLevel * 0.01));
				minCount = Math.max(minGeomCount, (int) (viewReqLevel * MIN_REQUEST_FRACTION));
				maxCount = (int) (viewReqLevel * MAX_REQUEST_FRACTION);
				maxCount = Math.min(maxCount, maxRequestSize);
			}

			maxCount = Integer.MAX_VALUE;
			// Example: with a target of 1000, 850 loaded, 900 wanted and a minimum geometry count
			// of 50, the minimum request is 100. The wanted 50 is raised to 100, but that would
			// leave only 50 to load afterwards, below the minimum, so the request grows to the
			// remaining 150 and the range becomes 850 to 1000.
			int desiredCount = numRecords - loadedGeometryCount;
			// In interactive mode, a top-up that is not the full target is skipped when it would
			// add no more than the minimum chunk, which is 25 records or one percent of the target
			// if that is larger.
			if (getRenderer().getSettings().isInteractive() && (numRecords != viewReqLevel) &&
					(loadedGeometryCount > 0)) {
				if (desiredCount <= minChunkSize) {
					// not enough geometry to comply
					return null;
				}
			}

			desiredCount = Math.min(desiredCount, maxCount);
			desiredCount = Math.max(desiredCount, minCount);
			if ((viewReqLevel > 0) && ((viewReqLevel -
					(loadedGeometryCount + desiredCount)) < minCount)) {
				// avoid a subsequent request for just a few points
				desiredCount = viewReqLevel - loadedGeometryCount;
			}

			if (viewReqLevel >= 0) {
				desiredCount = Math.min(desiredCount,
						viewReqLevel - loadedGeometryCount);
			}

			if (downloadDirectly) {
				req.setLoadMode((byte) 8);
			} else {
				req.setLoadMode((byte) 1);
			}

			req.setStartCount(loadedGeometryCount);
			req.setTargetCount(loadedGeometryCount + desiredCount);

			// offset the priority of geometry that has nothing loaded yet
			if ((loadedGeometryCount <= 0) && !downloadDirectly) {
				priority += 1000000;
			}

			req.setPriority(priority);

			return req;
		}
	}

	public void updateLayers(PAN_LAYER[] layersState) {
		refreshLayers();
		updateImage(false);
		regenerateImage(false);
	}

	@Override
	public ModelView createView() {
		View3D view = new View3D(this, getVueBean().get3DClientArea());
		boolean useTriStrip = getProfile2().getBoolean("Options", "TriStrip", true);

		// Triangle strips follow the profile's Options/TriStrip setting, which defaults to on, and
		// are turned off if the file hints carry that bit.
		if (useTriStrip) {
			// the file hints can disable triangle strips
			useTriStrip &= (getVueBean().getFileInfo().getHints() &
					0x400000) == 0;
		}

		view.setTriStripsEnabled(useTriStrip);
		return view;
	}

	@Override
	public void handleData(Object data, Pausable options, boolean done) {

		// Distribute data depending on the data type
		if (data instanceof AttributeData) {
			setAttributeData((AttributeData) data);
		} else if ((data instanceof Object[]) &&
				(((Object[]) data).length == 0)) {
			return;
		} else {
			addData(data, done);
		}
	}

	@Override
	protected final void requestProperties(VueEntity[] entities) {
		getLoader().addPropertiesRequest(entities);
	}

	@Override
	protected void updateRequests(ModelDataRequest[] clientRequests,
			Vector logicalRequests) {
		getLoader().updateRequestStates(clientRequests, logicalRequests);
	}

	@Override
	public PageContext getContext() {
		return loader.getContext();
	}

	@Override
	public PageLoader getTarget() {
		return getLoader();
	}

	@Override
	public void reset() {
		resetState();
		getHighlight().clearHighlight();
		getLighting().restoreDefaults();
	}

	@Override
	public void onClose() {
	}

	public com.melsanor.graphics.ViewTransform getTransform() {
		// Built once and cached; its transforms call back into this model, so each call uses the
		// model's current state without the transform being rebuilt.
		if (transform == null) {
			transform = createTransform();
		}

		return transform;
	}

	private com.melsanor.graphics.ViewTransform createTransform() {
		Transform imageToModel = new Transform() {
			@Override
			public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
				return imageToModel(src, dst);
			}
		};

		Transform modelToImage = new Transform() {
			@Override
			public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
				return modelToImage(src, dst);
			}
		};

		return new com.melsanor.graphics.ViewTransform(imageToModel, modelToImage) {
			// Each call builds a fresh ViewState3D rather than returning a stored one.
			@Override
			public ViewState getViewState() {
				return createViewState();
			}

			@Override
			public boolean is3D() {
				return true;
			}
		};
	}

	/**
	 * Return a view state for this model.
	 */
	public ViewState createViewState() {
		// Captures the current extents together with the camera's model transform, position,
		// target and up direction.
		ViewState3D state = new ViewState3D(getViewExtents(null));

		state.setModelTransform(getCamera().getModelTransform(null));
		state.setCameraPosition(getCamera().getCameraPosition(null));
		state.setCameraTargetPosition(getCamera().getCameraTargetPosition(null));
		state.setCameraUpDirection(getCamera().getCameraUpDirection(null));

		return state;
	}

	public void writeData(byte[] data, int dataType)
			throws IOException, InterruptedException {
		processData(data, dataType);
	}

	@Override
	public String toString() {
		return "Page " + getPageId();
	}

	@Override
	public int hashCode() {
		return getPageId();
	}

	private int getPageId() {
		// Returns -1 once destroy has cleared the loader, so toString and hashCode change after
		// destroy.
		return (getTarget() != null) && (getContext() != null) ?
				getContext().getPageId() : -1;
	}

	private int getGeometryCount(GeomContainer geom) {
		if (geom == null) {
			return 0;
		} else if (geom instanceof LodContainer) {
			// Level-of-detail containers count only the records present in their geometry database
			// segment; other containers report their own count.
			com.melsanor.geom3d.GeometryDatabase db = getGeometryDatabase();
			com.melsanor.io.DataSegment layers = (db == null) ? null : db.getData(geom, false);
			return ((LodContainer) geom).getLoadedCount(layers);
		} else {
			return geom.getCount();
		}
	}

	private int getMaxLevel(GeomContainer geom) {
		// A null or empty container gives a target of 0, so prepareRequest requests nothing for it
		// on later loads.
		if ((geom == null) || geom.isEmpty()) {
			return 0;
		}

		LevelOfDetail lod = getLevelOfDetail(geom);
		return (lod != null) ? lod.getMaxCount() : geom.getCount();
	}

	private LevelOfDetail getLevelOfDetail(GeomContainer geom) {
		return (geom instanceof LodContainer) ? 
				((LodContainer) geom).getLevelOfDetail() : null;
	}

	@Override
	protected byte[] getAttributes(int[] entityIds)
			throws VueRemoteException {
		return getLoader().get3DEntityAttributes(entityIds);
	}

	@Override
	protected void requestAttributes(int type, int[] entityIds) {
		getLoader().addAttributeRequest(type, entityIds);
	}

	@Override
	protected com.melsanor.io.DataCache getStorage() {
		return getContext().getStorage();
	}

	@Override
	protected byte[] getEntityDefinitions() throws VueRemoteException {
		return getLoader().getEntityDefinitionsData();
	}

	@Override
	public InputStream openResource(String resName) {
		InputStream is = null;
		IOException e = null;
		
		try {
			// A leading $ marks a server file that is fetched through the session and wrapped in
			// memory; any other name is opened by the controller's file loader.
			if (resName.startsWith("$")) {
				resName = resName.substring(1);
				byte[] data = getVueBean().getServerControl().
						sessionDownloadServerFile(resName, null);

				if (data != null) {
					is = new ByteArrayInputStream(data);
				}
			} else {
				is = getVueBean().getController().getFileLoader().openStream(new DocID(resName));
			}
		} catch(VueRemoteException ex) {
			e = ex;
		} catch(IOException ex) {
			e = ex;
		}

		// Download errors are logged and null is returned, which also happens when the server
		// sends no data.
		if (e != null) {
			Messages.error("Failed to download " + resName +
					" resource from server", e);
		}

		return is;
	}

	@Override
	public void reserveMemory() {
		com.melsanor.io.DataCache storage = getStorage();
		// A negative reading counts as zero free memory.
		long free = Math.max(MemoryDisplaySettings.getAvailableMemory(), 0);
		long need = 10 * 1024 * 1024;

		if (free < need) {
			need -= free;
			long granted = 0;
			
			synchronized (storage.getLock()) {
				// The storage is asked for at least 5 MB. For example, with 8 MB free the need is
				// 2 MB but 5 MB is requested, and the trial allocation and warning follow only if
				// less than 2 MB is freed.
				granted = storage.freeMemory(Math.max(need, 5 * 1024 * 1024));
			}

			if (granted < need) {
				try {					
					byte[] buf = new byte[10 * 1024 * 1024];
				} catch (OutOfMemoryError e) {
					warnOutOfMemory();					
				}
			}
		}		
	}
}
