/*
 * A ConcreteVue2DModel subclass that fills in data-access hooks for its owning RemoteVue2DModel.
 * Most hooks branch on isRemote(). In remote mode they work from entity handles through model
 * methods (extents, acute angles, connections, distances, violation counts); otherwise several
 * call the session's server directly. Entity lists load one type at a time through the model's
 * loader, or in forceEntityListLoad by sending a request and blocking on the model's lock until
 * handleUpdate reports the lists. Model events go out through the VueBean's event broadcaster.
 */
package com.melsanor.model;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.impl.ConcreteVue2DModel;
import com.melsanor.jvue2d.impl.EntityImpl;
import com.melsanor.jvue2d.impl.EntityList;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

class RemoteVue2DModelDelegate extends ConcreteVue2DModel
{
	/**
	 * Back reference used for the page context, the loader, the shared lock and the remote
	 * computations.
	 */
	final RemoteVue2DModel model;

	RemoteVue2DModelDelegate(RemoteVue2DModel model,
			com.melsanor.io.DataSource loader) {
		super(loader);
		this.model = model;
	}

	@Override
	protected void loadEntityType(String entityCode) {
		// Null or blank codes are ignored; anything else is loaded as a one-element list of type
		// names.
		if (entityCode == null || entityCode.trim().length() == 0) {
			return;
		}
		String[] names = new String[1];
		names[0] = entityCode;

		model.getLoader().loadEntityLists(names, false);
	}

	@Override
	protected void setHighlightEntities(Vec2DShowEntity[] entity_details) {
		try {
			// The server is told about the highlight only when not remote, but the event is
			// broadcast in both cases.
			if (!isRemote())
				model.getPageContext().getSession().getServer()
						.setHighlightEntities(entity_details);
			broadcastEvent(7, model,
					entity_details);
		} catch (Exception ex) {
			Messages.debugMsg("Failed to set highlight", ex);
		}

	}

	@Override
	protected Pan2DHitInfo[] findSnapHits(PAN_Snap selinfo) {
		return model.getHitInfo(selinfo);
	}

	@Override
	protected DRCViolation[] runDesignRuleCheck(DRCRequest request,
			TaskProgressListener progressListener) {
		try {
			return model.getPageContext().getSession()
					.getServer().getDesignRuleViolations(request, progressListener);
		} catch (VueRemoteException ex) {
			Messages.debugMsg("Failed to get design rule violations", ex);
		}
		// Returns null when the server call fails.
		return null;
	}

	@Override
	protected void broadcastEvent(int i_evt, Object i_arg1, Object i_arg2) {
		VueModelEvent mdl_evt = new VueModelEvent(i_evt, model, i_arg1, i_arg2);
		try {
			model.getPageContext().getSession().getVueBean()
					.getVueEventBroadcaster().notifyListeners(mdl_evt);
		} catch (NullPointerException ex) {
			return;
		}
	}

	/**
	 * Loads extents for the whole block that contains the named entity, not just that entity. For
	 * example, idx 237 with a block size of 100 on a list of 250 gives firstLoadIdx 200,
	 * lastLoadIdx 300, count 250 and relloc_count 50. An unknown name loads nothing.
	 */
	@Override
	protected void loadEntityRange(String entityCode, String entityName) {
		EntityList list = getEntityList(entityCode);
		int idx = -1;
		/* Find the index of the named entity */
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getName().equals(entityName)) {
				idx = i;
				break;
			}
		}
		if (idx < 0)
			return;

		// Blocks hold 10 entities for "Net" and 100 for every other type.
		int loadCount = "Net".equals(entityCode) ? 10 : 100;
		int firstLoadIdx = (idx / loadCount) * loadCount;
		int lastLoadIdx = firstLoadIdx + loadCount;

		int count = lastLoadIdx > list.size() ? list.size()
				: lastLoadIdx;

		PAN_CtlRange[] result = null;
		int relloc_count = count - firstLoadIdx;
		if (isRemote()) {
			if (super.getEntityDefinition(entityCode).isAbstract()) {
				PAN_CtlRange[] abstract_ranges = new PAN_CtlRange[relloc_count];

				for (int i = 0; i < abstract_ranges.length; i++) {
					abstract_ranges[i] = computeExtents(list
							.get(firstLoadIdx + i));
				}
				result = abstract_ranges;
			} else {
				int[] handleArr = new int[relloc_count];
				for (int i = 0; i < handleArr.length; i++) {
					handleArr[i] = list.get(firstLoadIdx + i).getHandle();
				}
				try {
					// Polls every 500 ms until the model returns extents. If interrupted, result
					// stays null, so no extents are set.
					while ((result = model.getExtents(handleArr)) == null)
						Thread.sleep(500);
				} catch (InterruptedException ex) {
					Messages.debugMsg("Entity extents loading interrupted", ex);
				}
			}
		} else {
			// count is passed as the exclusive end index that readExtents expects.
			result = model.readExtents(entityCode, firstLoadIdx, count);
		}

		// A null result sets nothing. Null slots from a partial readExtents result are stored as
		// null extents.
		for (int i = 0; result != null && i < relloc_count; i++) {
			((EntityImpl) list.get(firstLoadIdx + i)).setExtents(result[i]);
		}
	}

	/**
	 * Combines the members' extents into one range, skipping empty ones. Returns null if any
	 * member has no extents yet, or if there are no members and membership is not known. Returns
	 * an empty range when membership is known to be empty.
	 */
	private PAN_CtlRange computeExtents(Vue2DEntity abstract_enty) {

		Vector members = getMembers(abstract_enty);
		int memberCount = members.size();
		PAN_CtlRange extent = null;
		if (memberCount > 0) {
			for (int i = 0; i < memberCount; i++) {
				PAN_CtlRange next = ((Vue2DEntity) members.elementAt(i))
						.getExtents();
				if (next == null) {
					return null;
				}
				if (extent == null || isEmptyRange(extent)) {
					extent = new PAN_CtlRange(next);
				} else {
					if (!isEmptyRange(next))
						extent.union(next, extent);
				}
			}
		} else {
			if (isMembershipKnown(abstract_enty)) {
				extent = PAN_CtlRange.createEmptyRange();
			}
		}
		return extent;
	}

	/**
	 * Matches only a range with min at Double.MAX_VALUE and max at Double.MIN_VALUE;
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one.
	 */
	private boolean isEmptyRange(PAN_CtlRange range) {
		return range.min.x == Double.MAX_VALUE
				&& range.min.y == Double.MAX_VALUE
				&& range.max.x == Double.MIN_VALUE
				&& range.max.y == Double.MIN_VALUE;
	}

	@Override
	public double getMinAcuteAngle(String netCode) {
		double min_acute_angle = -1;
		// In remote mode the result comes from the net's member handles, and stays -1 if the net
		// has no members. Otherwise the server is asked.
		if (isRemote()) {
			Vector vNet = getNetMembers(netCode);
			if (vNet != null && vNet.size() > 0) {
				int handleArr[] = new int[vNet.size()];

				for (int i = 0; i < handleArr.length; i++) {
					handleArr[i] = ((Vue2DEntity) (vNet.elementAt(i)))
							.getHandle();
				}
				min_acute_angle = model.computeMinAcuteAngle(handleArr);
			}
		} else {
			min_acute_angle = model.readMinAcuteAngle(netCode);
		}
		return min_acute_angle;
	}

	@Override
	public void setEntityAttributes(String[] entTypes, Hashtable[] entAttArr) {
		try {
			model.getPageContext().getSession().getServer()
					.setEntityAttributes(entTypes, entAttArr);
		} catch (VueRemoteException ex) {
			// Failures are only logged and the exception is not passed on.
			Messages.debugMsg("Failed to set entity attributes.");

		}
	}

	@Override
	public void forceEntityListLoad(final String[] entTypes) {
		// Types without a definition are dropped, so only known types are requested and waited
		// for. If none are left, the wait loop exits at once.
		if (entTypes == null || entTypes.length == 0)
			return;
		// We check if each entity type is valid
		Vector v = new Vector();
		for (int i = 0; i < entTypes.length; i++) {
			if (getEntityDefinition(entTypes[i]) != null)
				v.addElement(entTypes[i]);
		}
		String[] validTypes = new String[v.size()];
		v.copyInto(validTypes);
		try {
			// We send a request to load entity lists for each entity type
			model.getLoader().requestEntityLists(validTypes);
			// Wait until all entity lists have been loaded
			synchronized (model.getLock()) {
				// The check runs under the same lock that handleUpdate holds while updating lists,
				// so a reply that arrives before wait() is seen by this check. Rechecking after
				// every wakeup also covers updates for unrelated types.
				while (!allEntityListsLoaded(validTypes)) {
					model.getLock().wait();
				}
			}
		} catch (VueRemoteException ex) {
			Messages.debugMsg("Failed to load entity lists from server", ex);
			// A server failure becomes an unchecked exception. An interrupt instead restores the
			// flag and returns, possibly before the lists are loaded.
			throw new IllegalStateException(
					"Failed to load entity lists from server");
		} catch (InterruptedException ex) {
			Messages.debugMsg("Entity list loading has been interrupted", ex);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Checks if all of the given entity lists are loaded in the model.
	 * 
	 * @param entTypes
	 *            the names of the entity lists to check
	 * @return true if all entity lists are marked loaded, false otherwise
	 */
	private boolean allEntityListsLoaded(String[] entTypes) {
		// A null or empty array counts as all loaded.
		if (entTypes == null || entTypes.length == 0)
			return true;
		boolean allLoaded = true;
		for (int i = 0; i < entTypes.length; i++) {
			if (!isEntityListLoaded(entTypes[i])) {
				allLoaded = false;
				break;
			}
		}
		return allLoaded;
	}

	/**
	 * Checks if the given entity list descriptions indicate that all entity lists have been fully loaded.
	 * 
	 * @param arr
	 *            the entity list descriptions to check
	 * @return true if all of the entity lists are fully loaded, false otherwise
	 */
	private boolean allFullyLoaded(EntityListData[] arr) {
		boolean isAllLoaded = true;
		for (int i = 0; i < arr.length; i++) {
			if (!arr[i].isFullyLoaded()) {
				isAllLoaded = false;
				break;
			}
		}
		return isAllLoaded;
	}

	@Override
	public Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance mdr) {
		try {
			return model.getPageContext().getSession().getServer()
					.getMinimumDistance(mdr);
		} catch (Exception ex) {
			Messages.debugMsg("Failed to get minimum distance", ex);
		}
		// Returns null when the server call fails.
		return null;
	}

	@Override
	protected Object getRemoteContext() {
		// The hooks from here to countViolations work only in remote mode and otherwise return
		// null, or -4 for countViolations.
		if (isRemote())
			return model.getRuleContext();

		return null;
	}

	@Override
	protected Enumeration enumerateConnections(Vue2DEntity ent, Object context) {
		if (isRemote())
			return model.getConnections(ent.getHandle(),
					(com.melsanor.cmf.RuleContext) context);

		return null;
	}

	@Override
	protected Vec2DMinimumDistance computeDistanceBetween(com.melsanor.jvue2d.drc.DistanceRule rule,
			Object ruleContext, Vue2DEntity ent1, Vue2DEntity ent2) {
		if (isRemote()) {
			com.melsanor.cmf.DistanceRequest drcs = new com.melsanor.cmf.DistanceRequest();

			drcs.setSourceType(rule.getSourceType());
			drcs.setTargetType(rule.getTargetType());
			drcs.setSourceFilter(rule.getSourceFilter());
			drcs.setTargetFilter(rule.getTargetFilter());
			drcs.setClearance(rule.getClearance());

			return model.computeMinimumDistance(drcs,
					(com.melsanor.cmf.RuleContext) ruleContext, ent1.getHandle(),
					ent2.getHandle());
		}
		return null;
	}

	@Override
	protected int countViolations(Vue2DEntity ent, Object context) {
		if (isRemote())
			return model.countViolations(ent.getHandle(),
					(com.melsanor.cmf.RuleContext) context);

		return -4;
	}

	@Override
	protected String getLayerName(int id) {
		// Returns "" when there is no layer list, no layer ID matches, or the lookup throws.
		try {
			PAN_LAYER[] layerArray = (model.getPageContext().getLayerManager().getLayers());

			if (layerArray == null)
				return "";

			for (int i = 0; i < layerArray.length; i++) {
				if (layerArray[i].getID() == id) {
					return layerArray[i].getName();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	@Override
	protected boolean isRemote() {
		return model.isRemote();
	}

	@Override
	public int getPageNumber() {
		return model.getPageContext().getPageNumber();
	}

	@Override
	public void releaseCachedData(int view_id) {
		// Cached data is released on the server only when not remote; failures are logged and not
		// thrown.
		if (!isRemote()) {
			try {
				model.getPageContext().getSession().getServer()
						.releaseCachedData(view_id);
			} catch (VueRemoteException ex) {
				Messages.error("Exception while delete design error respository.", ex);
			}
		}
	}

	@Override
	public Enumeration enumerateEntitiesOfType(String code) {
		// Returns null when the model has no handle set. Otherwise the enumeration walks the
		// handles lazily, only as elements are asked for.
		final com.melsanor.cmf.HandleSet handles = model.getHandles();
		if (handles == null)
			return null;

		// For an abstract type, each entity's attribute named by code holds the name of a related
		// entity of that type, which is looked up with getEntity(code, value). For other types,
		// entities are filtered by type.
		final boolean abstractEnums = getEntityDefinition(code).isAbstract();

		return new Enumeration() {

			private com.melsanor.util.IntIterator iterator = handles.handleIterator();

			// The set keeps each entity from being returned more than once, even when many handles
			// resolve to the same entity.
			private Set visitedEntities = new HashSet();

			private Vue2DEntity next = null;

			@Override
			public boolean hasMoreElements() {
				// next holds one entity of lookahead, so calling hasMoreElements repeatedly does
				// not skip elements.
				while (next == null && iterator.hasNext()) {
					int handle = iterator.next();
					Vue2DEntity entity = getEntity(handle);
					if (entity != null) {
						if (abstractEnums)
						{
							String value = (String) entity.getAttribute(code);
							if (value != null) {
								entity = getEntity(code, value);
								if (entity != null
										&& visitedEntities.add(entity)) {
									next = entity;
								}
							}
						} else {
							if (code.equals(entity.getType())
									&& visitedEntities.add(entity)) {
								next = entity;
							}
						}
					}
				}
				return next != null;
			}

			public Vue2DEntity nextEntity() {
				// Throws NoSuchElementException once the handles are used up. Clearing next makes
				// the following call advance.
				if (next == null && !hasMoreElements())
					throw new NoSuchElementException();

				Vue2DEntity saved = next;
				next = null;
				return saved;
			}

			@Override
			public Object nextElement() {
				return nextEntity();
			}
		};
	}
}
