/*
 * A Vue2DModel that hands most entity, selection, snap and design-rule calls to a
 * RemoteVue2DModelDelegate, which each constructor creates. applyConfiguration reads the session
 * profile to set highlight mode and color and snap radius and limit, then initializes the
 * delegate. A cached page model, one that has a parent, shares the parent delegate's data and
 * reads the highlight, loaded flags and loaded names from the parent. Entity-list-loaded messages
 * update the delegate under responseLock and wake threads blocked in the delegate's
 * forceEntityListLoad. Extents and minimum acute angles are fetched from the session's server, and
 * a layer table maps layer IDs to physical-layer indexes.
 */
package com.melsanor.model;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.jvue2d.impl.ConcreteVue2DModel;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.view.ModelView;
import com.melsanor.view.Vue2DView;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class RemoteVue2DModel extends AbstractModel implements Vue2DModel {

	/**
	 * Monitor shared with the delegate through getLock: forceEntityListLoad waits on it, and
	 * handleUpdate updates entity lists and calls notifyAll while holding it.
	 */
	private final Object responseLock = new Object();

	private ConcreteVue2DModel delegateModel;

	RemoteVue2DModel(ModelContext ctx, ModelLoader loader, Map entityNames, boolean lazy) {
		super(ctx, loader, entityNames, lazy);
		// delegateModel must be assigned before applyConfiguration runs, because that method calls
		// getHighlight, getSelector and delegateModel.initialize.
		delegateModel = new RemoteVue2DModelDelegate(this, getPageContext().getDataSource());
		applyConfiguration();

	}

	/**
	 * Creates a cached page model linked to the given parent model.
	 * 
	 * @param parent
	 * @param loader
	 */
	RemoteVue2DModel(RemoteVue2DModel parent, ModelLoader loader) {
		// The parent link set up here is what applyConfiguration finds through getParentModel when
		// it shares the parent's delegate data.
		super(parent, loader);
		delegateModel = new RemoteVue2DModelDelegate(this, getPageContext().getDataSource());
		applyConfiguration();

	}

	@Override
	public void applyConfiguration() {
		EcadConfiguration ecadConfiguration = new EcadConfiguration();
		ecadConfiguration.setProfile(getPageContext().getSession().getVueBean().getProfile());

		// When the selection highlight setting is 1, hl_color stays null; otherwise the color is
		// built from the configured selection color value.
		boolean snapLineHighlight = ecadConfiguration
				.getSelectionHighlight() == 1;

		int hl_mode = ecadConfiguration.getHighlightMode();

		// On a cached page getHighlight returns the parent's object, so configuring a child page
		// also configures the highlight that every page shares.
		getHighlight().setMode(hl_mode);

		Color hl_color = snapLineHighlight ? null : new Color(
				ecadConfiguration.getSelectionColor());

		getHighlight().setColor(hl_color);

		getSelector().setSnapRadius(ecadConfiguration.getSnapRadius());

		getSelector().setSnapLimit(ecadConfiguration.getSnapLimit());

		// The delegate is initialized first and is only then linked to the parent delegate's data.
		delegateModel.initialize();

		// If this is a cached model, share the data of the parent model.
		final RemoteVue2DModel parent = (RemoteVue2DModel) getParentModel();
		if (parent != null) {
			delegateModel.shareDataWith(parent.delegateModel);
		}
	}

	/**
	 * The raw bytes are passed unchanged to the delegate, which does the parsing.
	 */
	void loadBytes(byte[] data) {
		delegateModel.load(data);
	}

	@Override
	public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator e) {
		return delegateModel.enumEntityDefinitions(e);
	}

	@Override
	public Enumeration getEntityDefinitions() {
		return delegateModel.getEntityDefinitions();
	}

	@Override
	public Vue2DEntityDefinition getEntityDefinition(String entityCode) {
		return delegateModel.getEntityDefinition(entityCode);
	}

	@Override
	public boolean enumEntities(Vue2DEntityEnumerator e) {
		return delegateModel.enumEntities(e);
	}

	@Override
	public Enumeration getEntities(String entityCode) {
		return delegateModel.getEntities(entityCode);
	}

	@Override
	public Vue2DEntity getEntity(String entityCode, String entityName) {
		return delegateModel.getEntity(entityCode, entityName);
	}

	@Override
	public Vue2DEntity getEntity(int handle) {
		return delegateModel.getEntity(handle);
	}

	@Override
	public Vue2DSelector getSelector() {
		return delegateModel.getSelector();
	}

	@Override
	public Vue2DHighlight getHighlight() {
		// Cached pages use the highlight object of their parent model, so all pages share one instance.
		RemoteVue2DModel parentModel = (RemoteVue2DModel) (getParentModel() != null ? getParentModel() : this);
		return parentModel.delegateModel.getHighlight();
	}

	@Override
	public Vue2DSnap getSnap() {
		return delegateModel.getSnap();
	}

	@Override
	public Vue2DDesignRuleChecker getDesignRuleChecker() {
		return delegateModel.getDesignRuleChecker();
	}

	@Override
	public void releaseCachedData(int handle) {
		delegateModel.releaseCachedData(handle);
	}

	@Override
	public Vue2DCustomEntities getCustomEntities() {
		return delegateModel.getCustomEntities();
	}

	final Vec2DLoader getLoader() {
		return (Vec2DLoader) getModelLoader();
	}

	@Override
	public int getPageNumber() {
		return delegateModel.getPageNumber();
	}

	@Override
	public void handleUpdate(Object data, com.melsanor.util.Observable changed, boolean sender) {

		// Only ModelMessage objects are handled here; every other kind of update goes to the
		// superclass.
		if (data instanceof ModelMessage) {
			ModelMessage msg = (ModelMessage) data;
			if (msg != null) {
				switch (msg.getKind()) {
				case ModelMessage.KIND_UPDATE:
					super.handleUpdate(msg, changed, sender);
					break;

				case ModelMessage.KIND_ENTITY_LIST_LOADED:
					synchronized (getLock()) {
						delegateModel.updateEntityLists(msg.getEntityLists());
						// The notifyAll runs under the same lock that forceEntityListLoad waits on,
						// so a waiting thread rechecks its lists only after they have been updated
						// here.
						getLock().notifyAll();
					}
					// Listeners are notified after the synchronized block, so they do not run
					// while responseLock is held.
					notifyModelChanged();
					break;
				}
			}
		} else {
			super.handleUpdate(data, changed, sender);
		}
	}

	final Object getLock() {
		return responseLock;
	}

	@Override
	public ModelView createView() {
		// When the session uses a server file loader, ServerContext gets the loader for the
		// current server id before the view is built.
		if (getPageContext().getSession().usesServerFileLoader()) {
			String selServerId = com.melsanor.util.ServerContext.getServerId();
			com.melsanor.util.ServerContext.setFileLoader(getPageContext().getSession().getVueBean()
					.getController().getServerFileLoader(selServerId));
		}

		return new Vue2DView();
	}

	@Override
	public double getMinAcuteAngle(String netName) {
		return delegateModel.getMinAcuteAngle(netName);
	}

	@Override
	public void setEntityAttributes(String[] entTypes, Hashtable[] entAttArr) {
		delegateModel.setEntityAttributes(entTypes, entAttArr);
	}

	@Override
	public void forceEntityListLoad(String[] entTypes) {
		delegateModel.forceEntityListLoad(entTypes);
	}

	@Override
	public void resetCaches() {
		super.resetCaches();
		delegateModel.resetCaches();
	}

	@Override
	public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance mdr) {
		return delegateModel.getMinimumDistance(mdr);
	}

	@Override
	public boolean[] getLoadedFlags() {
		// Loaded state is read from the root model, so a cached page reports the same flags and
		// names as its parent.
		RemoteVue2DModel parentModel = (RemoteVue2DModel) (getParentModel() != null ? getParentModel() : this);
		return parentModel.delegateModel.getLoadedFlags();
	}

	@Override
	public String[] getLoadedNames() {
		RemoteVue2DModel parentModel = (RemoteVue2DModel) (getParentModel() != null ? getParentModel() : this);
		return parentModel.delegateModel.getLoadedNames();
	}

	@Override
	protected Pan2DHitInfo[] attachHitDetails(String[] entityNames,
			Pan2DHitInfo[] hits) {
		// Every hit whose handle is an entity handle gets its type name and entity name filled in.
		// A hit that has no point gets one taken from the entity's "Location" attribute, which is
		// scaled and then offset by the file insertion.
		PAN_CtlFileInfo fileInfo = getPageContext().getSession().getVueBean()
				.getFileInfo();
		PAN_CtlPoint offset = fileInfo.getInsertion().offset;
		PAN_CtlPoint scale = fileInfo.getInsertion().scale;

		for (int i = 0; i < hits.length; i++) {
			int handle = hits[i].getHandle();
			if (com.melsanor.util.EntityHandles.isEntityHandle(handle)) {
				int entityIndex = com.melsanor.util.EntityHandles.getTypeIndex(handle);

				// entityNames is indexed by the type index encoded in the handle, so it must cover
				// every type index that can occur in a hit.
				hits[i].setEntityType(entityNames[entityIndex]);

				Vue2DEntity entity = getEntity(handle);
				if (entity != null) {
					hits[i].setEntityName(entity.getName());

					if (hits[i].getHitPoint() == null) {
						Object location = entity.getAttribute("Location");
						if (location != null
								&& location instanceof PAN_CtlPoint) {
							// Scaling and translating act on a new point built from the location,
							// not on the attribute object itself.
							PAN_CtlPoint hitPoint = new PAN_CtlPoint(
									(PAN_CtlPoint) location);

							if (scale != null) {
								hitPoint.scale(scale);
							}
							if (offset != null) {
								hitPoint.translate(offset);
							}

							hits[i].setHitPoint(hitPoint);
							// Snapping type 0 is set only on points derived from the Location
							// attribute.
							hits[i].setSnappingType(0);
						}
					}
				}
			}
		}
		return hits;
	}

	@Override
	protected LongHashtable buildLayerTable() {
		// A table already stored on the delegate is returned as it is. Any table built below is
		// stored only when the layer entities exist.
		LongHashtable retval = delegateModel.getLayerTable();
		if (retval != null)
			return retval;

		Enumeration layers = delegateModel.getEntities("LAYER");
		Enumeration physical_layers = delegateModel
				.getEntities("Physical Layer");
		// There are three cases. If both LAYER and Physical Layer entities exist, each layer maps
		// to the index of the physical layer whose display name matches. If no LAYER entities
		// exist, an empty table is returned and not stored. If only LAYER entities exist, indexes
		// come from the layers' own attributes.
		if ((physical_layers != null) || (layers == null)) {
			retval = new LongHashtable();
			if ((layers != null) && (physical_layers != null)) {
				Vector physical_layer_names = new Vector();
				while (physical_layers.hasMoreElements()) {
					Vue2DEntity enty = (Vue2DEntity) physical_layers
							.nextElement();
					physical_layer_names.addElement(enty.getDisplayName());
				}

				while (layers.hasMoreElements()) {
					Vue2DEntity enty = (Vue2DEntity) layers.nextElement();
					String layer = (String) enty.getAttribute("Physical Layer");
					if (layer != null) {
						// The loop does not stop at a match, so if two physical layers share a
						// display name, the later index wins.
						for (int i = 0; i < physical_layer_names.size(); i++) {
							if (layer.equals(physical_layer_names.elementAt(i))) {
								retval.put(getLayerId(enty.getName()), i);
							}
						}
					}
				}
				delegateModel.setLayerTable(retval);
			}
		} else if (layers != null) {
			retval = buildLayerTableFrom(layers);
			delegateModel.setLayerTable(retval);
		}

		return retval;
	}

	
	/**
	 * Indexes are given in order of first appearance among non-blank "Physical Layer" values. For
	 * example, layers A(P1), B(P2), C(P1) give A to 0, B to 1 and C to 0.
	 */
	private LongHashtable buildLayerTableFrom(Enumeration layers) {
		Vector physicalLayerNames = new Vector();
		LongHashtable table = new LongHashtable();
		while (layers.hasMoreElements()) {
			Vue2DEntity layer = (Vue2DEntity) layers.nextElement();
			String physicalLayer = (String) layer.getAttribute("Physical Layer");
			if (physicalLayer != null && !physicalLayer.trim().equals("")) {
				boolean isFound = false;
				int i = 0;
				for (i = 0; i < physicalLayerNames.size(); i++) {
					if (((String) physicalLayerNames.elementAt(i)).equals(physicalLayer)) {
						isFound = true;
						table.put(getLayerId(layer.getName()), i);
					}
				}
				if (!isFound) {
					physicalLayerNames.addElement(physicalLayer);
					// When no match is found the loop has run to the end, so i equals the list
					// size before the add, which is the new name's index.
					table.put(getLayerId(layer.getName()), i);
				}
			}
		}
		return table;
	}


	/**
	 * Returns -1 when there is no layer list, no name matches, or the lookup throws. All such
	 * layers then share the key -1 in the tables above.
	 */
	private long getLayerId(String eName) {
		try {
			PAN_LAYER[] layerArray = (getPageContext().getLayerManager().getLayers());
			if (layerArray == null)
				return -1;
			for (int i = 0; i < layerArray.length; i++) {
				if (layerArray[i].getName().equals(eName)) {
					return layerArray[i].getID();
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * i_toCount is an exclusive end index, not a count: the result holds i_toCount - i_fromIndex
	 * ranges, each with its Y swapped. Returns null if the server call fails. A failure partway
	 * through the stream returns the array with its remaining slots left null.
	 */
	PAN_CtlRange[] readExtents(String eType, int i_fromIndex,
			int i_toCount) {
		PAN_CtlRange[] extents = null;
		try {
			// 1. Do User Query
			byte[] bytes = getPageContext().getSession().getServer().getEntityExtents(eType,i_fromIndex,
									  i_toCount);
			// 2. Parse User Query
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ConvertedInputStream cis = new ConvertedInputStream(bais, true, true);

			// 3. Create output
			extents = new PAN_CtlRange[i_toCount - i_fromIndex];
			PAN_CtlRange nextRange = null;
			for (int i = 0; i < extents.length; i++) {
				nextRange = cis.readRange();
				nextRange.swapY();
				extents[i] = nextRange;
			}
		} catch (Exception ex) {
			Messages.error("Error getting extents for type=" + eType
					+ " range [" + i_fromIndex + ", " + i_toCount + "]", ex);
		}

		return extents;
	}

	double readMinAcuteAngle(String netCode) {
		// -1 is returned when the server call throws VueRemoteException.
		double min_acute_angle = -1;
		try {
			min_acute_angle = getPageContext().getSession().getServer().getMinAcuteAngle(netCode);
		} catch (VueRemoteException ex) {
			Messages.debugMsg(
					"Failed to get min acute angle of net: " + netCode, ex);
		}
		return min_acute_angle;
	}
};
