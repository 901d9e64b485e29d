/*
 * Adapts the model to the design rule checker's data source by delegating each query to it.
 * entitiesByType, enumerateEntities, filterEntities and connectedEntities first load any entity
 * list the model reports as not yet loaded, so the checker works on complete lists.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.drc.DrcDataSource;
import com.melsanor.jvue2d.drc.DrcListener;

import java.util.Enumeration;
import java.util.Vector;

public class DrcEntityProvider implements DrcDataSource {

    private AbstractVue2DModel store;

    public DrcEntityProvider(AbstractVue2DModel st) {
        store = st;
    }

    @Override
    public Enumeration entitiesByType(String typeName) {
        if (!store.isEntityListLoaded(typeName))
            store.forceEntityListLoad(new String[] {typeName});
        return store.getEntities(typeName);
    }

    /**
     * Loads the same way as entitiesByType but returns the model's per-type enumeration instead.
     */
    @Override
    public Enumeration enumerateEntities(String typeName) {
        if (!store.isEntityListLoaded(typeName))
            store.forceEntityListLoad(new String[] {typeName});
        return store.getEntitiesOfType(typeName);
    }

    @Override
    public Vector connectedEntities(Vue2DEntity entity) {
        // use the segment type when the model defines it
        String t = "Trace";
        // Only one list, "Trace Segment" or "Trace", is loaded before the model looks up the
        // segments connected to the entity.
        if (getDefinition("Trace Segment") != null)
            t="Trace Segment";
        if (!store.isEntityListLoaded(t))
            store.forceEntityListLoad(new String[] {t});
        return store.getTraceSegments(entity);
    }

    @Override
    public Vue2DEntityDefinition getDefinition(String type) {
        return store.getEntityDefinition(type);
    }

    @Override
    public void resetSelection(String type) {
        store.forceLoadListsWithAttribute(type);
    }

    @Override
    public Vector filterEntities(Vue2DEntity src, Vector types) {
        // Each type missing from the model is loaded in its own call, and only then are entities
        // sharing a value with src collected across all the given types.
        for (int i=0;i<types.size(); i++) {
            Vector toLoad = new Vector();
            String type = (String)types.elementAt(i);
            if (!store.isEntityListLoaded(type))
                toLoad.addElement(type);
            if (toLoad.size() > 0) {
                String[] s = new String[toLoad.size()];
                toLoad.copyInto(s);
                store.forceEntityListLoad(s);
            }
        }
        return store.getEntitiesSharingValue(src,types);
    }

    @Override
    public Vector getNetEntities(Vue2DEntity src) {
        return store.getRelatedEntities(src,true);
    }

    @Override
    public Enumeration getOverlapping(Vue2DEntity src, Object boundsType) {
        return store.enumerateCandidates(src,boundsType);
    }
    
    @Override
    public Vue2DEntity findEntity(String entityType, String id) {
        return store.getEntity(entityType,id);
    }

    @Override
    public Enumeration getEntitiesOnLayer(String layer) {
        // Passes the layer name straight to the model's attribute-based lookup.
        return store.getEntitiesWithAttribute(layer);
    }
    
    @Override
    public Object createState() {
        // The state is opaque here; it is only handed back to the model in computeDistance and
        // getPriority.
        return store.captureState();
    }

    @Override
    public Vec2DMinimumDistance computeDistance(DrcListener l, Object state, Vue2DEntity one, Vue2DEntity two) {
        return store.computeDistance( l, state, one, two );
    }
    
    @Override
    public int getPriority(Vue2DEntity ent, Object state) {
        return store.computeEntityValue( ent, state );
    }

    @Override
    public String nameOf(int which) {
        return store.getTypeName(which);
    }

}
