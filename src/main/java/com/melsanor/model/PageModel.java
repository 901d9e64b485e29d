package com.melsanor.model;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageData;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentControl;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The model holding basic data associated with a single DocumentPage.
 */
public class PageModel implements RemoteMethodConstants {
	/**
	 * Cleared by release(), after which every call that reaches remote() or checkPageLoaded()
	 * fails with a NullPointerException.
	 */
	private DocumentPage document = null;
	private PAN_VIEWPORT[] viewports = null;
	/**
	 * Layer-by-layer copy of viewports; getViewports() returns this array, not the live viewports.
	 */
	private PAN_VIEWPORT[] savedViewports = null;
	private PAN_LINK[] links = null;
	private PAN_XREF[] xrefs = null;
	private PAN_BLOCK[] blocks = null;
	private PAN_VIEW[] views = null;
	private PAN_Configuration configuration = null;
	private boolean configLoaded = false;
	private HashMap spreadsheetDimensions = null;
	/** Indicates the value needs to be loaded */
	public static final int UNSET = -100;

	/**
	 * UNSET marks the block index as not yet fetched; getBlock() asks the session only while it
	 * holds this value.
	 */
	private int blockIndex = UNSET;
	private ViewState viewState = null;
	private PAN_VIEW view = null;
	private Vector entities = new Vector();
	private Hashtable imageCache = new Hashtable(4,0.75f);
	
	/**
	 * Creates a new PageModel associated with the provided DocumentPage.
	 * 
	 * @param document the DocumentPage holding this model.
	 */
	PageModel(DocumentPage document) {
		this.document = document;
	}

	/**
	 * Viewports are deep-copied so later layer edits here do not reach the source page; links,
	 * xrefs, blocks and views are shared by reference.
	 */
	private void copyFrom(PageModel copy) {
		viewports = cloneViewports(copy.viewports);
		savedViewports = cloneViewports(copy.savedViewports);
		links = copy.links;
		xrefs = copy.xrefs;
		blocks = copy.blocks;
		views = copy.views;
	}
	
	private PAN_VIEWPORT[] cloneViewports(PAN_VIEWPORT[] copy) {
		if (copy == null) {
			return null;
		}
		PAN_VIEWPORT[] clone = new PAN_VIEWPORT[copy.length];
		for (int i=0; i<clone.length; i++) {
			clone[i] = cloneViewport(copy[i]);
		}
		return clone;
	}

	private PAN_VIEWPORT cloneViewport(PAN_VIEWPORT copy) {
		if (copy == null) {
			return null;
		}
		PAN_LAYER[] layers = copy.getLayers();
		PAN_LAYER[] layersCopy = null;
		if (layers != null) {
			layersCopy = new PAN_LAYER[layers.length];
			for (int i=0; i<layers.length; i++) {
				layersCopy[i] = new PAN_LAYER(layers[i]);
			}
		}
		return new PAN_VIEWPORT(layersCopy);
	}

	public synchronized void enableFileModes(String[] fetch, boolean loadXrefs) throws VueRemoteException {
		Document2 myDocument = document.getDocument();
		if (myDocument.hasSourceDocument()) {
			// Reuse the data of the same page of the source document, loading that page if it is not loaded yet.
			PageModel copy = myDocument.getSourceDocument().loadPage(document.getPageIndex()).getFilters();
			copyFrom(copy);
			return;
		}
		if (fetch == null || fetch.length == 0) {
			return;
		}
		// One extra slot is kept at the end for the fileEnableModes call, so results[i] lines up
		// with fetch[i] for every i below fetch.length.
		int length = fetch.length+1;
		RemoteMethod[] methods = new RemoteMethod[length];
		for (int i=0; i<fetch.length; i++) {
			methods[i] = new RemoteMethod(fetch[i], null);
		}
		Object[] params = new Object[2];
		params[0] = new Integer(16777216);
		params[1] = new Boolean(loadXrefs);
		methods[length-1] = new RemoteMethod("fileEnableModes", params);
		Object[] results = remote().batchExec2(methods);
		// Results are matched to requests by position alone, so a short or long reply cannot be
		// applied safely.
		if (results.length != length) {
			throw new IllegalStateException("Remote methods and return values don't match");
		}
		for (int i=0; i<fetch.length; i++) {
			applyResult(fetch[i], results[i]);
		}
	}
	
	/**
	 * Method names not listed here are ignored, and their results are dropped.
	 */
	private void applyResult(String method, Object result) {
		if ("fileGetViewportsState".equals(method)) {
			mergeViewports((PAN_VIEWPORT[])result);
			rebuildSnapshot();
		}
		else if ("fileGetXRefsState".equals(method)) {
			xrefs = (PAN_XREF[])result;
			if (xrefs == null) {
				xrefs = new PAN_XREF[0];
			}
		}
		else if ("fileGetBlocksNames".equals(method)) {
			blocks = (PAN_BLOCK[])result;
			if (blocks == null) {
				blocks = new PAN_BLOCK[0];
			}
		}
		else if ("fileGetBlock".equals(method)) {
			// A null reply is stored as block 0, as loadPageData() does.
			blockIndex = result == null ? 0 : ((Integer)result).intValue();
		}
		else if ("fileGetViewsNames".equals(method)) {
			views = (PAN_VIEW[])result;
			if (views == null) {
				views = new PAN_VIEW[0];
			}
		}
		else if ("fileGetLinks".equals(method)) {
			links = (PAN_LINK[]) result;
			if (links == null) {
				links = new PAN_LINK[0];
			}
		}
		else if ("fileGetSpreadSheetDimensions".equals(method)) {
			int[][] dims = (int[][]) result;
			if (dims == null) {
				dims = new int[0][0];
			}
			// Replaces any cached entries, keeping only the dimensions for the null PrintInfo key.
			spreadsheetDimensions = new HashMap();
			spreadsheetDimensions.put(new PrintInfoKey(null), dims);
		}
		else if ("fileGet3DConfiguration".equals(method)) {
			configuration = (PAN_Configuration) result;
			configLoaded = true;
		}
	}
	
	/**
	 * With filtered set, stores an empty result for each of the methods, so that their results
	 * are never fetched for this page.
	 */
	void setFiltered(String[] methods, boolean filtered) {
		for (int i = 0; filtered && i < methods.length; i++) {
			applyResult(methods[i], null);
		}
	}

	/**
	 * Loads the received page data into this model
	 * 
	 * @param data The PageData to load.
	 */
	public synchronized void loadPageData(PageData data) {
		// Merge first and snapshot second, so the saved copy includes the newly merged layers.
		mergeViewports(data.getViewportsState());
		rebuildSnapshot();

		PAN_XREF[] xLinks = data.getXrefsState();
		if (xLinks != null) {
			xrefs = xLinks;
		}
		else {
			xrefs = new PAN_XREF[0];
		}

		// Unlike the lazy getters, this sets the block to 0 directly instead of leaving it UNSET
		// to be fetched.
		blockIndex = 0;
	}

	
	/**
	 * Loads the received PAN_VIEWPORT[] array into this model.  Any layers in the
	 * current viewport array that are not in the incoming array will remain in the 
	 * current viewport instances.
	 * 
	 * @param incoming The new viewports to merge into the current ones.
	 */
	private void mergeViewports(PAN_VIEWPORT[] incoming) {
		// After this, a null incoming array still leaves viewports non-null and empty, so
		// fetchViewports() will not refetch.
		if (viewports == null) {
			viewports = new PAN_VIEWPORT[0];
		}
		if (incoming == null) {
			return;
		}
		// With nothing cached, the incoming array is adopted as is, with no copy made.
		if (viewports == null || viewports.length == 0) {
			viewports = incoming;
			return;
		}
		// Pairs viewports by index; incoming must be no longer than viewports or the indexing
		// throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<incoming.length; i++) {
			if (incoming[i] == null) {
				continue;
			}
			if (viewports[i] == null || viewports[i].getLayers() == null) {
				viewports[i] = incoming[i];
				continue;
			}
			PAN_LAYER[] toLayers = incoming[i].getLayers();
			if (toLayers != null && toLayers.length > 0) {
				PAN_LAYER[] fromLayers = viewports[i].getLayers();
				// Layers are appended, not matched by name: 3 current plus 2 incoming gives 5
				// layers, and a layer in both appears twice.
				PAN_LAYER[] allLayers = new PAN_LAYER[fromLayers.length+toLayers.length];
				System.arraycopy(fromLayers, 0, allLayers, 0, fromLayers.length);
				System.arraycopy(toLayers, 0, allLayers, fromLayers.length, toLayers.length);
				viewports[i] = new PAN_VIEWPORT(allLayers);
			}
		}
	}
	
	/**
	 * Retrieves the various image cache values for the page.
	 */
	public void fetchImages() throws VueRemoteException {
		RemoteMethod[] methods = {
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(1)}),
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(2)}),
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(0)})
		};
		Object[] values = remote().batchExec2(methods);
		if (values.length != methods.length) {
			throw new IllegalStateException("Remote methods and return values don't match");
		}
		// Results are stored in request order: values[0] for property 1, values[1] for 2,
		// values[2] for 0.
		imageCache.put(new Integer(1), values[0]);
		imageCache.put(new Integer(2), values[1]);
		imageCache.put(new Integer(0), values[2]);
	}
	
	/**
	 * Gets the DocumentControl of the remote Vue session currently 
	 * associated with this model.
	 * 
	 * @return the DocumentControl of the associated Vue session.
	 */
	private final DocumentControl remote() {
		return document.getDocument().getDocumentControl();
	}

	/**
	 * Resets all information being stored for this page.  Basically clears
	 * out the cache.
	 */
	void reset() {
		// Sets each cache to null so the next getter fetches it again; entities, the image cache,
		// the configuration and the spreadsheet dimensions are kept.
		savedViewports = null;
		viewports = null;
		xrefs = null;
		blocks = null;
		views = null;
		blockIndex = UNSET;
		view = null;
	}

	/**
	 * Releases all of the stored data associated with this model.
	 */
	void release() {
		reset();
		document = null;
	}
	
	/**
	 * Gets the block names attached to this page.
	 * 
	 * @return the array of already loaded block names.
	 */
	public PAN_BLOCK[] getBlocks() throws VueRemoteException {
		// A null cache means not loaded; a null reply is stored as an empty array so it is not
		// fetched again.
		if (blocks == null) {
			try {
				blocks = remote().getBlockNames();
				if (blocks == null) {
					blocks = new PAN_BLOCK[0];
				}
			}
			catch (VueRemoteException e) {
				// Resetting to null on failure lets the next call retry the fetch.
				blocks = null;
				throw e;
			}
		}
		return blocks;
	}
	
	/**
	 * Gets the view names attached to this page.
	 * 
	 * @return the array of already loaded view names.
	 */
	public PAN_VIEW[] getViews() throws VueRemoteException {
		if (views == null) {
			try {
				views = remote().getViewNames();
				if (views == null) {
					views = new PAN_VIEW[0];
				}
			}
			catch (VueRemoteException e) {
				views = null;
				throw e;
			}
		}
		return views;
	}

	/**
	 * Gets the cached copy of the viewports of this DocumentPage.
	 * 
	 * @return the cached copy of the viewports.
	 */
	public PAN_VIEWPORT[] getViewports() throws VueRemoteException {
		// Returns the snapshot, which is rebuilt whenever the live array is first fetched.
		if (viewports == null) {
			fetchViewports();
		}
		synchronized (this) {
			return savedViewports;
		}
	}
	
	/**
	 * Fetches the latest version of the viewports attached to the DocumentPage.
	 */
	public PAN_VIEWPORT[] fetchViewports() throws VueRemoteException {
		// Throws IllegalStateException before any remote call while the page is not ready. The page
		// is asked before this model's lock is taken: a page being loaded holds its own lock while
		// it fills this model (enableFileModes).
		if (viewports == null) {
			checkPageLoaded();
		}
		return fetchLoadedViewports();
	}

	private synchronized PAN_VIEWPORT[] fetchLoadedViewports() throws VueRemoteException {
		if (viewports != null) {
			return viewports;
		}
		try {
			viewports = remote().getViewports();
			if (viewports == null) {
				viewports = new PAN_VIEWPORT[0];
			}
			rebuildSnapshot();
		}
		catch (VueRemoteException e) {
			// Cleared so a failed fetch is retried next time, not cached as empty.
			viewports = null;
			throw e;
		}
		return viewports;
	}
	
	/**
	 * Checks the state of the DocumentPage to make sure that the Model can be used.
	 * If the page state is not appropriate then this method throws an exception.
	 */
	private void checkPageLoaded() {
		if (!document.isReady()) {
			throw new IllegalStateException("Page is not loaded yet.");	
		}
	}

	/**
	 * Synchronizes the two layer arrays on the passed 
	 * viewports.
	 * 
	 * @param viewports The viewports the arrays are attached too.
	 */
	private void syncPrintable(PAN_VIEWPORT[] viewports) {
		// Makes each layer's printable flag follow its state: a nonzero state means printable.
		if (viewports == null || viewports.length == 0) {
			return;
		}
		for (int i=0; i<viewports.length; i++) {
			PAN_LAYER[] layers = viewports[i].getLayers();
			if (layers == null) {
				continue;
			}
			for (int j=0; j<layers.length; j++) {
				boolean state = layers[j].getState() != 0;
				// NOTE: Here they could be out of synch.
				if (state != layers[j].isPrintable()) {
					layers[j].setPrintable(state);
				}
			}
		}
	}
	
	/**
	 * Reads from the snapshot, so the layers it returns are copies.
	 */
	public PAN_LAYER[] getLayers3() throws VueRemoteException {
		PAN_VIEWPORT[] viewports = getViewports();
		if (viewports == null || viewports.length == 0 || viewports[0] == null) {
			return null;
		}
		return viewports[0].getLayers();
	}
	
	/**
	 * Gets the layers of the first viewport as currently loaded from the session.
	 */
	public PAN_LAYER[] getCurrentLayers() throws VueRemoteException {
		// Reads the live viewports, so the layers it returns are the cached instances themselves.
		PAN_VIEWPORT[] viewports = fetchViewports();
	
		if (viewports == null || viewports.length == 0 || viewports[0] == null) {
			return null;
		}
	
		return viewports[0].getLayers();
	}

	/**
	 * Gets the cached copy of the xrefs of this DocumentPage.
	 * 
	 * @return the cached copy of the xrefs.
	 */
	public PAN_XREF[] getXrefs() throws VueRemoteException {
		if (xrefs == null) {
			checkPageLoaded();
			try {
				xrefs = remote().getXRefs();
				if (xrefs == null) {
					xrefs = new PAN_XREF[0];
				}
			}
			catch (VueRemoteException e) {
				xrefs = null;
				throw e;
			}
		}
		return xrefs;
	}
	
	/**
	 * Gets the cached copy of the view of this DocumentPage.
	 * 
	 * @return the cached copy of the view.
	 */
	public PAN_VIEW getView() throws VueRemoteException {
		// A null reply is not replaced with a default, so each call retries until the session
		// returns a view.
		if (view == null) {
			try {
				view = remote().getView();
			}
			catch (VueRemoteException e) {
				view = null;
				throw e;
			}
		}
		return view;
	}

	/**
	 * Gets the cached copy of the block of this DocumentPage.
	 * 
	 * @return the cached copy of the block index.
	 */
	public int getBlock() throws VueRemoteException {
		if (blockIndex == UNSET) {
			try {
				blockIndex = remote().getBlock();
			}
			catch (VueRemoteException e) {
				blockIndex = UNSET;
				throw e;
			}
		}
		return blockIndex;
	}
	
	/**
	 * Gets the vector of entities being highlighted.
	 * 
	 * @return a vector of already highlighted entities.
	 */
	public Vector getEntities() {
		return this.entities;
	}

	/**
	 * Gets the requested image value.  It first looks in the local cache
	 * for the requested value, if this value is not stored in the cache
	 * it retrieves the value from Vue and stores the result.
	 */
	public long getImageValue(int property) throws VueRemoteException {
		// Throws ClassCastException if the cache holds a non-Long value, for example whatever
		// fetchImages() stored.
		Long result = (Long) imageCache.get(new Integer(property));
		if (result != null) {
			return result.longValue();
		}
		long value = remote().getImageEx(property);
		imageCache.put(new Integer(property), new Long(value));
		return value;
	}
	
	/**
	 * Replaces the cached viewports and refreshes the saved copies.
	 */
	public void setViewports(PAN_VIEWPORT[] layers) throws VueRemoteException {
		// Stores the caller's array without copying it.
		viewports = layers;
		syncLayersToCopies();
	}

	/**
	 * Sets the layers of this DocumentPage.
	 * 
	 * @param layers The layers to set.
	 */
	public void setLayers2(PAN_LAYER[] layers) throws VueRemoteException {
		// The session is updated first; if it throws, the local cache stays as it was.
		remote().setLayers(layers);
		if (viewports != null) {
			for (int i=0; i<viewports.length; i++) {
				if (viewports[i] == null) continue;
				// Every viewport receives the same layers array instance.
				viewports[i].setLayers(layers);
			}
		}
		syncLayersToCopies();
	}

	/**
	 * Sets the xrefs of this DocumentPage.
	 * 
	 * @param xRefs The xrefs to set.
	 */
	public void setXrefs(PAN_XREF[] xRefs) throws VueRemoteException {
		remote().setXRefs(xRefs);
		xrefs = xRefs;
	}

	/**
	 * Sets the block of this DocumentPage.
	 * 
	 * @param block The block to set.
	 */
	public void setBlock(int block) throws VueRemoteException {
		remote().setBlock(block);
		// Set this after the set, because if an exception is thrown, this is not set.
		blockIndex = block;
	}
	
	/**
	 * Adds the entities passed to this model to the Vue session.
	 * 
	 * @param entitys The entities to be highlighted.
	 */
	public void addEntities(PAN_CtlShowEntity[] entitys) throws VueRemoteException {
		try {
			remote().addEntityHighlight(entitys);
			for (int i=0; i<entitys.length; i++) {
				PAN_CtlShowEntity entity = entitys[i];
				// Removing before adding prevents duplicates and moves an already highlighted
				// entity to the end.
				entities.removeElement(entity);
				entities.addElement(entity);
			}
		}
		catch (VueRemoteException e) {
			throw e;
		}
	}
	
	/**
	 * Removes the specified entities from the set of highlighted entities for
	 * this page.
	 * 
	 * @param entitys The entities to remove from the set of entities.
	 */
	public void removeEntities(PAN_CtlShowEntity[] entitys) throws VueRemoteException {
		try {
			remote().removeEntityHighlight(entitys);
			for (int i=0; i<entitys.length; i++) {
				entities.removeElement(entitys[i]);
			}
		}
		catch (VueRemoteException e) {
			throw e;
		}
	}
	
	/**
	 * Removes all of the highlighted entities from the viewing plane.
	 */
	public void clearEntities() throws VueRemoteException {
		remote().clearEntityHighlight();
		entities.removeAllElements();
	}

	/**
	 * Sets the view of this DocumentPage.
	 * 
	 * @param view The view to set.
	 */
	public void setView(PAN_VIEW view, int mask) throws VueRemoteException {
		remote().setView(view, mask);
		this.view = view;
	}

	/**
	 * Sets the image value for a given property id to the new value.
	 * 
	 * @param property The property to set the value of.
	 * @param value The new value of the property.
	 */
	public void setImageValue(int property, long value) throws VueRemoteException {
		remote().setImageEx(property, value);
		imageCache.put(new Integer(property), new Long(value));
	}
	
	public PAN_LINK[] getLinks() throws VueRemoteException {
		if (links == null) {
			try {
				links = remote().getLinks();
				if (links == null) {
					links = new PAN_LINK[0];
				}
			}
			catch (VueRemoteException e) {
				links = null;
				throw e;
			}
		}
		return links;
	}
	
	public int[][] getPrintDimensions(PrintInfo info) throws VueRemoteException {
		int[][] dims = null;
		if (spreadsheetDimensions == null) {
			spreadsheetDimensions = new HashMap();
		}
		dims = (int[][]) spreadsheetDimensions.get(new PrintInfoKey(info));
		if (dims == null) {
			try {
				dims = remote().getSpreadSheetDimensions(info);
				if (dims == null) {
					dims = new int[0][0];
				}
		
				// The key stores a copy so that later changes to the caller's PrintInfo cannot
				// alter the key's hash or equality while it sits in the map.
				PrintInfo safe = null;
				if (info != null) {
					safe = new PrintInfo(info);
				}
				spreadsheetDimensions.put(new PrintInfoKey(safe), dims);
			}
			catch (VueRemoteException e) {
				dims = null;
				throw e;
			}
		}
		return dims;
	}
	
	/**
	 * Map key that compares only printerResX, printerResY and printerPaperSize; a null PrintInfo
	 * is its own key.
	 */
	private class PrintInfoKey {
		private PrintInfo info = null;
		
		public PrintInfoKey(PrintInfo info) {
			this.info = info;
		}
		
		public PrintInfo getInfo() {
			return this.info;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if (o instanceof PrintInfoKey) {
				PrintInfo a = ((PrintInfoKey) o).getInfo();
				PrintInfo b = this.info;
				ret = sameInfo(a, b);
			}
			return ret;
		}
		
		@Override
		public int hashCode() {
			if (this.info == null) {
				return 0;
			}
			// Consistent with sameInfo: equal keys have equal sums, e.g. 300+300+9 = 609.
			return this.info.printerResX+this.info.printerResY+this.info.printerPaperSize;
		}

		private boolean sameInfo(PrintInfo a, PrintInfo b) {
			if (a == null && b == null) {
				return true;
			}
			if (a == null || b == null) {
				return false;
			}
			return a.printerResX == b.printerResX 
				&& a.printerResY == b.printerResY
				&& a.printerPaperSize == b.printerPaperSize;
		}
	}

	private void rebuildSnapshot() {
		savedViewports = null;
		if (viewports != null) {
			savedViewports = new PAN_VIEWPORT[viewports.length];
			for (int i=0; i<viewports.length; i++) {
				// Assumes no viewport entry is null, since getLayers() is called on each without a
				// check.
				PAN_LAYER[] layers = viewports[i].getLayers();
				PAN_LAYER[] copy = null;
				if (layers != null) {
					copy = new PAN_LAYER[layers.length];
					for (int j=0; j<layers.length; j++) {
						copy[j] = layers[j]==null? null : new PAN_LAYER(layers[j]);
					}
				}
				savedViewports[i] = new PAN_VIEWPORT();
				savedViewports[i].setLayers(copy);
			}
		}
	}

	private void syncLayersToCopies() {
		PAN_VIEWPORT[] to = savedViewports;
		PAN_VIEWPORT[] from = viewports;
		if (from == null) {
			return;
		}
		if (to == null || to.length != from.length) {
			rebuildSnapshot();
			return;
		}
		// Viewports whose layer counts differ are skipped and keep their old snapshot.
		for (int i=0; i<to.length; i++) {
			PAN_LAYER[] toLayers = to[i].getLayers();
			PAN_LAYER[] fromLayers = from[i].getLayers();
			if (toLayers == null || fromLayers == null || toLayers.length != fromLayers.length) {
				continue;
			}

			PAN_LAYER[] copy = new PAN_LAYER[toLayers.length];
			// Search by name from j onward first, then wrap to earlier layers, so layers in
			// matching order are found at once; a name with no match leaves null in copy.
			for (int j=0; j<toLayers.length; j++) {
				for (int k=j; k<fromLayers.length; k++) {
					if (toLayers[j].getName().equals(fromLayers[k].getName())) {
						copy[j] = new PAN_LAYER(fromLayers[k]);
						break;
					}
				}
				for (int k=0; k<j; k++) {
					if (toLayers[j].getName().equals(fromLayers[k].getName())) {
						copy[j] = new PAN_LAYER(fromLayers[k]);
						break;
					}
				}
			}
			savedViewports[i] = new PAN_VIEWPORT();
			savedViewports[i].setLayers(copy);
		}
	}
	
	public ViewState getViewState() {
    return viewState;
  }

	public void setViewState(ViewState viewState) {
    this.viewState = viewState;
  }

	public void setConfiguration(PAN_Configuration configuration) {
		this.configuration = configuration;
	}
	
	public PAN_Configuration getConfiguration() throws VueRemoteException {
		// A null configuration still counts as loaded, so it is fetched only once;
		// setConfiguration() does not set the flag.
		if (configLoaded == false) {
			try {
				configuration = remote().get3DConfiguration();
				configLoaded = true;
			}
			catch (VueRemoteException e) {
				throw e;
			}
		}
		return configuration;
	}

}
