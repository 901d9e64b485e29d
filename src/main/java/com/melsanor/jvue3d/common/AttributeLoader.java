package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.io.StorageCache;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

/** This class helps to load entity attributes on demand. */

class AttributeLoader{
    private boolean corrupted = false;
    private VueModelBase model;
    private StorageCache stream;
    private IntHashtable loaders;
    private final Object lock = new Object();
    /** 
     * Creates new AttributeLoader together with the loader of the root entity.
     * @param  in the input stream containing attribute data. 
     * @param  model the model that is populated using this.
    */
    public AttributeLoader(StorageCache in, VueModelBase model) {
        // The root entity, id 0, always gets a loader and an immediate load request for index 0.
        loaders = new IntHashtable();
        stream = in;
        this.model = model;
        createLoader(0);
        getLoader(0).setAttrSetId(0);
    }
    /** Sets model */
    public void setModel(VueModelBase model) {
        this.model = model;
    }
    /** Retrieves model */
    public VueModelBase getModel() {
        return model;
    }
    /** Resets root attribute loader */
    public void resetRoot() {
        ConstraintSolver loader = getLoader(0);
        loader.resetFullyLoaded();
    }
    /** 
     * Passes the request for the attributes of the given entities to the model.
     * @param  rid the id of the root entity whose loader holds the attributes.
     * @param  cids the indices of entities.
     */
    public void applyAttributes(int rid, int[] cids) {
        model.setEntityVisibility(rid, cids);
    }

    /** 
     * Creates the attribute loader for the entity with the given id.
     * @param  rid the id of the entity for which the loader is created.
     */
    public void createLoader(int rid) {
        ConstraintSolver loader = null;
        // The loader kind is fixed when created: deferred reading for a section model or a missing
        // model, a full store otherwise.
        if(usesDeferredLoading()) loader = new EntityAttributeReader(stream, rid, this);
        else  loader = new AttributeStore(stream, rid, this);
        loaders.put(rid, loader);
    }
    /** Retrieves lock on which attribute loading is synchronized. */
    private Object getLock() {
        return lock;
    }
    /** Retrieves attribute loader for entity rid. */
    private ConstraintSolver getLoader(int rid) {
        return (ConstraintSolver)loaders.get(rid);
    }

    public void readAttributes(AttributeData data) throws IOException {
        synchronized(getLock()) {
            try {
                ConstraintSolver loader = null;
                int rid = data.getRootID();
                loader = getLoader(rid);
                loader.load(data);
                // Listeners are notified after each successful read; any failure marks the stream
                // corrupted instead of propagating.
                model.notifyListeners(5, model, null); 
            }catch(Exception e) {
                Messages.debugMsg("Error corrupted stream while reading attribute data:\r\n", e);
                corrupted = true;
            } finally  {
                // Waiters are always woken, even after a failure, so they can recheck state.
                getLock().notifyAll();
            }
        }
    }

    public boolean waitForEntities(VueEntity[] entities) {
        synchronized(getLock()) {
            int[] cids = null;
            IntHashtable loaderCids = new IntHashtable();
            // With no entities, every loader is checked: deferred loaders get the ids of all model
            // descendants, others get the single index -1.
            if(entities == null || entities.length <= 0) {//get all loaders.
                IntIterator it = this.loaders.keyIterator();
                ArrayList allcids = new ArrayList();
                allcids.add(-1);
                while(it.hasNext()) {
                    Integer k = it.next();
                    if(this.loaders.get(k.intValue()) instanceof EntityAttributeReader) {
                        ArrayList array = new ArrayList();
                        VueEntity[] children = model.getDescendants(null);
                        for(int i = 0; children != null && i < children.length; i++){
                            VueEntity child = children[i];
                            array.add(Integer.valueOf(child.getID()));
                        }
                        loaderCids.put(k.intValue(), array);
                    }else loaderCids.put(k.intValue(), allcids);
                }
            } else {
                for(int i = 0; i < entities.length; i++) {
                    VueEntityNode entity = (VueEntityNode)entities[i];
                    // Entities are grouped by the nearest ancestor that owns a loader, collecting
                    // their indices per loader.
                    int rid = findLoadedId(entity);
                    ArrayList array = (ArrayList)loaderCids.get(rid);
                    if(array == null) {
                        array = new ArrayList();
                        loaderCids.put(rid, array);
                    }
                    array.add(entity.getIndex());
                }
            }
            boolean loaded = true;
            IntIterator it = loaderCids.keyIterator();
            IntHashtable cidValues = new IntHashtable();
            while(it.hasNext()) {
                int k = it.next();
                ConstraintSolver loader = (ConstraintSolver)this.loaders.get(k);
                ArrayList array = (ArrayList)loaderCids.get(k);
                cids = new int[array.size()];
                for(int j = 0; j < array.size(); j++) {
                    cids[j] = (Integer)array.get(j);
                }
                cidValues.put(k, cids);
                // A loader not ready yet is sent a request, and the call then waits.
                if(loader.hasAttrSet()) { //check to see if all entities are loaded.
                    loaded = loader.ensureLoaded(cids) && loaded;
                } else { //send request
                    applyAttributes(k, cids);
                    loaded = false;
                }
            }
            if(!loaded) { //wait 
                try {
                    do{
                        Object l = getLock();
                        // Waits in 500 ms slices and rechecks, so missed notifications only delay
                        // the loop.
                        l.wait(500);
                        loaded = allLoaded(cidValues);
                    }while(!loaded);
                } catch(InterruptedException e) {
                    Messages.debugMsg("Loading 3D attribute data is interrupted.", e);
                    // On interrupt the current state is returned instead of waiting further.
                    loaded = allLoaded(cidValues);
                }
            }
            return loaded;
        }
    }

    private boolean allLoaded(IntHashtable loaderCids) {
        // Once the stream is corrupted, loading counts as finished so waiters never block forever.
        if(corrupted) return true;
        boolean loaded = true;
        IntIterator it = loaderCids.keyIterator();
        while(it.hasNext()) {
            int k = it.next();
            int[] cids = (int[])loaderCids.get(k);
            ConstraintSolver loader = getLoader(k);
            if(!(loader.hasAttrSet() && loader.isLoaded(cids))) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }
    
    public boolean setAttributeValue(VueEntityNode node, String attrName) {
        synchronized(getLock()) {
            int rid = findLoadedId(node);
            int key = node.getIndex();
            ConstraintSolver loader = getLoader(rid);
            if(loader.hasAttrSet()) return loader.containsAttribute(key, attrName);
            else {
                applyAttributes(rid, new int[]{key});
                return false;
            }
        }
    }

    public Object getAttributeValue(VueEntityNode node, Object attributeName) {
        synchronized(getLock()) {
            int rid = findLoadedId(node);
            int key = node.getIndex();
            // Index -1 has no attributes and returns null without a request.
            if(key == -1) return null;
            ConstraintSolver loader = getLoader(rid);
            if(loader.hasAttrSet()) return loader.getAttributeValue(key, attributeName);
            else {
                // When the loader is not ready, the load is requested and null is returned at
                // once; callers must retry later.
                applyAttributes(rid, new int[]{key});
                return null;
            }
        }
    }
    /** Retrieves id of first ancestor that has an attribute loader. */
    private int findLoadedId(VueEntity entity) {
        VueEntity ancestor = entity;
        while(getLoader(ancestor.getID())==null) ancestor = ancestor.getParent();
        return ancestor.getID();
    }
    /** Returns true if deferred loading is used. */
    private boolean usesDeferredLoading() {
        // Checked while creating the root loader in the constructor, when model is already set.
        return model == null || model.isSectionModel();
    }
}
