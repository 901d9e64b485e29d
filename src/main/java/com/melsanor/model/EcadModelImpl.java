/*
 * EcadModelImpl fills in the hooks of AbstractVue2DModel for an ECAD page, reaching the server,
 * page context and CMF engine only through its EcadModel back-reference. isDrcActive, true when
 * the model has a CMF engine, picks the path for most operations: with an engine, extents, acute
 * angles and distances come from the model's engine methods using entity handles and the state
 * from captureState; without one, they are requested from the document control.
 * forceEntityListLoad blocks on the model's shared lock until EcadModel.paint has loaded the
 * requested lists and notified it. getEntitiesOfType walks the engine's handle sequence lazily and
 * yields each matching entity once.
 */
package com.melsanor.model;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.SnapResult;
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
import com.melsanor.io.StorageCache;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.DrcListener;
import com.melsanor.jvue2d.impl.AbstractVue2DModel;
import com.melsanor.jvue2d.impl.EntityImpl;
import com.melsanor.jvue2d.impl.EntityList;
import com.melsanor.util.IntSequence;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/*
 * Entity model implementation that EcadModel delegates to.
 */
class EcadModelImpl extends AbstractVue2DModel {

    /**
     * Back-reference used for every server, context and engine call; set once in the constructor.
     */
    final EcadModel model;
    
    EcadModelImpl (EcadModel model, StorageCache storage)
    {
        super (storage);
        this.model = model;
    }
    
    /**
     * Null or blank types are ignored; otherwise a request for that single type goes to the
     * model's band cache.
     */
    protected void requestEntityListLoad(String entityType)
    {
        if (entityType == null || entityType.trim().length() == 0) {
            return;
        }
        model.getBandCache().requestEntityLists(
            new String[] { entityType }, false
        );
    }
    
    /**
     * The document control's highlight is set only when no CMF engine exists; event 7 is fired in
     * both cases, but it is skipped if setting the highlight throws, since both share one try
     * block.
     */
    protected void showEntities(Vec2DShowEntity[] drcResults) {
    	try {
    		if (!isDrcActive()){
    			model.getContext().getDocument().getDocumentControl().setHighlight(drcResults);
    		}
    		fireEvent(7, model, drcResults);                
    	} catch (Exception e) {
    		Messages.debugMsg("Failed to set highlight", e);
    	}
    }
    
    protected Pan2DHitInfo[] getSnapHits(PAN_Snap data) {
        return model.hitTest(data);
    }
    
    /**
     * A remote failure is logged and returns null rather than an empty array.
     */
    protected DRCViolation[] runDesignRuleCheck(DRCRequest drc, TaskProgressListener env) {
		try {
			return model.getContext().getDocument().getDocumentControl().getDesignRuleViolations(drc, env);
		} catch (VueRemoteException e) {
			Messages.debugMsg("Failed to get design rule violations", e);
			return null;
		}
    }
    
    /**
     * A NullPointerException anywhere along the context-to-broadcaster chain, or inside
     * notifyListeners, is swallowed, so firing an event never throws that exception to callers.
     */
    protected void fireEvent(int id, Object client, Object value) {
        VueModelEvent event = new VueModelEvent(id, model, client, value);
        try {
            model.getContext().getDocument().getVueBean().getVueEventBroadcaster().notifyListeners(event);
        } catch (NullPointerException e) {
            // no broadcaster available; the event is dropped
        }
    }
    
    /**
     * Refreshes extents for the whole block of entities around the named one rather than for it
     * alone. The entity is found by linear name search, and nothing happens if no name matches.
     * Blocks are 10 entities wide for Net and 100 otherwise, aligned to multiples of the width:
     * index 237 in a 250-entry list gives low 200 and high 300, clamped to 250, so 50 extents are
     * fetched.
     */
    protected void refreshEntity(String entityType, String name) {
        EntityList list = getEntityList(entityType);
        int index = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getEntityAt(i).getName().equals(name)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        /* fetch extents for a group of entities at once.
         */
        int step = "Net".equals(entityType) ? 10 : 100;
        int low = (index / step) * step;
        int high = ((index / step) + 1) * step;
        if (high > list.getCount()) {
            high = list.getCount();
        }
        PAN_CtlRange[] extents = null;
        int count = high - low;
        // With a CMF engine, concrete types get extents from the engine by handle and abstract
        // types from the union of their related entities; without one, the server supplies them
        // through loadExtents.
        if (isDrcActive()) {
            if (!super.getEntityDefinition(entityType).isAbstract()) {
                int[] handles = new int[count];
                // The loop body sits in the header: the i++ inside the index walks entities low to
                // high - 1 while filling handles[0] to handles[count - 1].
                for (int i = 0; i < count; handles[i] = list.getEntityAt(low + i++).getHandle());
                try {
                    // Polls every 500 ms until the engine returns extents; an interrupt ends the
                    // wait with extents still null, so this block is left unchanged.
                    while ((extents = model.getEntityExtents(handles)) == null) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    Messages.debugMsg("Entity extents loading interrupted", e);
                }
            } else {
                extents = new PAN_CtlRange[count];
                for (int i = 0; i < count; extents[i] = computeExtents(list.getEntityAt(low + i++)));
            }
        } else {
            extents = model.loadExtents(entityType, low, high);
        }
        // A null array from any path skips the update; otherwise extents[i] is stored on entity
        // low + i.
        for (int i = 0; extents != null && i < count; i++) {
            // EntityList stores EntityImpl objects; the cast gives direct access to set the extents.
            ((EntityImpl)list.getEntityAt(low + i)).setExtents(extents[i]);
        }
    }
    
    /**
     * An abstract entity's extents are the union of its related entities' extents. If any related
     * entity has null extents, null is returned; empty ranges are skipped, and an empty running
     * result is replaced by the next range. With no related entities, an empty range is returned
     * only when allListsLoaded is true, otherwise null.
     */
    private PAN_CtlRange computeExtents(Vue2DEntity e) {
        Vector groups = getRelatedEntities(e);
        int count = groups.size();
        PAN_CtlRange result = null;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                PAN_CtlRange extents = ((Vue2DEntity)groups.elementAt(i)).getExtents();
                if (extents == null) {
                    return null;
                }
                if (result == null || isEmptyRange(result)) {
                    result = new PAN_CtlRange(extents);
                } else if (!isEmptyRange(extents)) {
                    result.union(extents, result);
                }
            }
        } else {
            if (allListsLoaded(e)) {
                result = PAN_CtlRange.createEmptyRange();
            }
        }
        return result;
    }
    
    /**
     * Detects the empty-range pattern by exact equality: both min coordinates Double.MAX_VALUE and
     * both max coordinates Double.MIN_VALUE; any other range, including a single point, is not
     * empty.
     */
    private boolean isEmptyRange(PAN_CtlRange range) {
        if (range.min.x == Double.MAX_VALUE && range.min.y == Double.MAX_VALUE &&
            range.max.x == Double.MIN_VALUE && range.max.y == Double.MIN_VALUE) {
            return true;
        } else {
            return false;
        }
    }
    
    /*
     * Gets the minimum acute angle of the traces of the given net.
     * @param netName  name of the net.
     * @return  minimum acute angle of the traces of the net, -1 for unsuccessful computation.
     */
    public double getMinAcuteAngle(String netName)
    {
        double angle = -1;
        
        // With a CMF engine the angle comes from the handles of the net's traces and stays -1 when
        // getTracesOfNet returns null or an empty vector; without one it is fetched from the
        // server, which also yields -1 on failure.
        if (isDrcActive()) {
            Vector traces = getTracesOfNet(netName);
            if (traces != null && traces.size() > 0) {
				int[] handles = new int[traces.size()];
                for (int i = 0; i < handles.length; i++) {
                    handles[i] = ((Vue2DEntity)traces.elementAt(i)).getHandle();
				}
				
				angle = model.getMinAcuteAngle2(handles);
            }
        } else {
            angle = model.fetchMinAcuteAngle(netName);
        }
        return angle;
    }
    
    
    /*
     * Sets the attributes of entities.
     * @param handles  handles of entities.
     * @param attributes  a table of changing attributes.
     */
    public void setEntityAttributes(String[] handles, Hashtable[] attributes)
    {
		// Attribute changes go only to the document control; a remote failure is logged without
		// the exception and is not reported to the caller.
		try {
			model.getContext().getDocument().getDocumentControl().setEntityAttributes(handles, attributes);
		} catch (VueRemoteException e) {
			Messages.debugMsg("Failed to set entity attributes.");
		}
    }
    
    /*
     * Forces loading of the entity lists of the given types.
     * @param entityTypes  entity types.
     */
    public void forceEntityListLoad(String[] entityTypes)
    {
        if (entityTypes == null || entityTypes.length == 0) {
            return;
        }

        // Types without an entity definition are dropped, so the wait below covers only types this
        // model knows.
        Vector toBeLoaded = new Vector();            
        for (int i = 0; i < entityTypes.length; i++) {
            if (getEntityDefinition(entityTypes[i]) != null) {
                toBeLoaded.addElement(entityTypes[i]);
            }
        }
        String[] types = new String[toBeLoaded.size()];
        toBeLoaded.copyInto(types);
        
        try {
            // After requestAndWait, the thread waits on the shared lock until every requested list
            // is loaded, because EcadModel.paint installs lists under that lock and notifies it;
            // the loop rechecks after each wake-up. If every type was dropped, areListsLoaded is
            // true for the empty array and no wait happens.
            model.getBandCache().requestAndWait(types);
            synchronized (model.getPageInfo()) {
                while (!areListsLoaded(types)) {
                    model.getPageInfo().wait();
                }
            }
        } catch (VueRemoteException e) {
            Messages.debugMsg("Failed to load entity lists from server", e);
            // A remote failure becomes an IllegalStateException; an interrupt is logged, the
            // interrupt flag is set again, and the method returns without the lists.
            throw new IllegalStateException("Failed to load entity lists from server");
        } catch (InterruptedException e) {
            Messages.debugMsg("Entity list loading has been interrupted", e);    
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Null or empty input counts as loaded; otherwise every type must report isEntityListLoaded.
     */
    private boolean areListsLoaded(String[] entityTypes) {
        if (entityTypes == null || entityTypes.length == 0) {
            return true;
        }
        boolean loaded = true;
        for (int i = 0; i < entityTypes.length; i++) {
            if (!isEntityListLoaded(entityTypes[i])) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }
    
    /**
     * True only when every element reports isFullyLoaded; an empty array counts as fully loaded.
     */
    private boolean allFullyLoaded(EntityListData[] loadedArray) {
        boolean loaded = true;
        for (int i = 0; i < loadedArray.length; i++) {
            if (!loadedArray[i].isFullyLoaded()) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }
    
    /**
     * Any exception, not only remote ones, is logged and turns into null.
     */
    public Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance data) {
		try {
			return model.getContext().getDocument().getDocumentControl().getMinimumDistance(data);
		} catch (Exception e) {
			Messages.debugMsg("Failed to get minimum distance", e);
			return null;
		}
    }

    /**
     * The state is the model's CMF context when an engine exists and null otherwise;
     * enumerateCandidates, computeDistance and computeEntityValue cast it to DisplayOptions, only
     * on their engine branches.
     */
    protected Object captureState() {
    	if (isDrcActive()) {
    		return model.createCmfContext();
    	} else {
    		return null;
    	}
    }
    
    protected Enumeration enumerateCandidates(Vue2DEntity entity, Object state) {
		if (isDrcActive()) {
        	return model.getNetEnumeration(entity.getHandle(), (DisplayOptions)state);
		} else {
			return null;
		}
	}

    /**
     * Copies the DRC listener's settings into a SnapResult field by field, threshold to distance,
     * limit to threshold, isFiltered to hit, isEnabled to snapped and isCheckingAll to exact, then
     * asks the model for the distance between the two handles; null without an engine.
     */
    protected Vec2DMinimumDistance computeDistance(DrcListener candidateCriteria, 
                                          Object state,
                                          Vue2DEntity candidateEntity,
                                          Vue2DEntity targetEntity)
    {
			if (isDrcActive()) {
                SnapResult snapCriteria = new SnapResult();
                snapCriteria.setDistance(candidateCriteria .getThreshold());
                snapCriteria.setThreshold (candidateCriteria.getLimit ());
                snapCriteria.setHit(candidateCriteria.isFiltered ());
                snapCriteria.setSnapped(candidateCriteria.isEnabled ());
                snapCriteria.setExact(candidateCriteria.isCheckingAll ());
                return model.getMinDistance(snapCriteria, (DisplayOptions)state, candidateEntity.getHandle(), targetEntity.getHandle());
			} else {
				return null;
			}
        }

	/**
	 * Returns the candidate's physical layer ID from the engine, or -4 when no engine exists.
	 */
	protected int computeEntityValue(Vue2DEntity candidateEntity, Object state)
    {
			if (isDrcActive()) {
	            return model.getPhysicalLayerId(candidateEntity.getHandle(), (DisplayOptions)state);
			} else {
				return -4;
			}
        }

    /**
     * Reverse of EcadModel.getLayerId: finds the filter layer whose ID equals value and returns
     * its name, or an empty string when the layers are null, no ID matches, or the lookup throws.
     */
    protected String getTypeName(int value)
    {
        try {
            PAN_LAYER[] layers = model.getContext().getFilters().getLayers3();
            if (layers == null) {
                return "";
            }
            String name = "";
            for (int i = 0; i < layers.length; i++) {
                if (layers[i].getID() == value) {
                    name = layers[i].getName();
                    return name;
                }
            }
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    protected boolean isDrcActive()
    {
        return model.hasCmfEngine();
    }

    /* (non-Javadoc)
     * @see com.melsanor.jvue2d.Vue2DModel#getPageNumber()
     */
    public int getPageNumber() {
        return model.getContext().getPageIndex();
    }

    /* (non-Javadoc)
     * @see com.melsanor.jvue2d.Vue2DModel#releaseCachedData(int)
     */
    public void releaseCachedData(int pageNumber)
    {
        // Server-side cached data is released only without a CMF engine; with one, the call does
        // nothing.
        if (!isDrcActive()){
        	try {
				model.getContext().getDocument().getDocumentControl().releaseCachedData(pageNumber);
			} catch (VueRemoteException e) {
				Messages.error("Exception while delete design error respository.", e);
			}
        }
    }

    /**
     * Returns null when there is no CMF engine. The enumeration is lazy: hasMoreElements advances
     * through the engine's statistics handles until it finds an unseen match and parks it in next,
     * and nextEntity hands that entity over and clears next.
     */
    public Enumeration getEntitiesOfType(final String entityType) 
    {
        final DisplayList engine = model.getCmfEngine();
        if (engine == null) {
            return null;
        }
        final boolean abstractType = getEntityDefinition(entityType).isAbstract();
        return new Enumeration() {
            IntSequence handles = engine.getStatistics();
            Set seen = new HashSet();
            Vue2DEntity next = null;
            
            public boolean hasMoreElements() {
                while (next == null && handles.hasMore()) {
                    int handle = handles.nextInt();
                    Vue2DEntity testEntity = getEntity(handle);
                    if (testEntity == null) {
                        continue;
                    }
                    // For an abstract type, the handle's entity carries the physical entity's name
                    // in an attribute named after the type; that entity is looked up and yielded
                    // once, so two handles both naming U1 produce U1 a single time.
                    if (abstractType) {
                        // Check type of this sub-entity of the underlying physical entity
                        String entityName = (String)testEntity.getAttribute(entityType);
                        if (entityName != null) {
                            // Grab that underlying physical entity and add it once only to the set of items
                            Vue2DEntity physicalEntity = getEntity(entityType, entityName);
                            if (physicalEntity != null && seen.add(physicalEntity)) {
                                next = physicalEntity;
                            }
                        }
                    } else if (entityType.equals(testEntity.getType()) && seen.add(testEntity)) {
                        next = testEntity;
                    }
                }
                return next != null;
            }
            
            public Vue2DEntity nextEntity() {
                // nextEntity works without a prior hasMoreElements call, and throws
                // NoSuchElementException once the handles are exhausted.
                if (next == null && !hasMoreElements()) {
                    throw new NoSuchElementException();
                }
                Vue2DEntity result = next;
                next = null;
                return result;
            }

            public Object nextElement() 
            {
                return nextEntity();
            }
        };
    }
}
