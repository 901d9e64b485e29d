/*
 * Keeps custom entities in a table from type string to a list of entities, with at most one entity
 * per name within a type after addEntity. Adding and removing both fire model event 30, and
 * enumeration walks either the types the listener names or every registered type.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Custom entities registered with the model, kept by type.
 */
public class CustomEntityRegistry implements Vue2DCustomEntities {

    /**
     * Maps each type string to a Vector of EntityImpl in insertion order.
     */
    private final Hashtable entitiesByType = new Hashtable(5);
    private AbstractVue2DModel store = null;

    CustomEntityRegistry(AbstractVue2DModel mdl) {
        store = mdl;
    }
    /**
     * Adds an entity, replacing an existing one of the same type and name.
     */
    @Override
    public void addEntity(String type, String name, Hashtable attributes) {
        // Attributes are held in a hashtable-backed codec, and -1 is passed as the entity's index.
        EntityValueCodec vals = new EntityValueCodec(attributes);
        EntityImpl ent = new EntityImpl(store,type,name,vals,-1);
        Vector typeList = (Vector)entitiesByType.get(type);
        if (typeList == null) {
            typeList = new Vector();
            entitiesByType.put(type,typeList);
        }
        // An entity with the same name is removed before the new one is appended, so a replaced
        // entity moves to the end of its type's list.
        for (int i=0;i<typeList.size(); i++) {
            if (((Vue2DEntity)typeList.elementAt(i)).getName().equals(name)) {
                typeList.removeElementAt(i);
                break;
            }
        }
        typeList.addElement(ent);
        // notify the model that the custom entities changed
        store.fireEvent(30,null,null);
    }

    /**
     * remove an existing entity.
     */
    @Override
    public void removeEntity(String type, String name) {
        // The event is fired even when the type or name is unknown and nothing was removed.
        Vector typeList = (Vector)entitiesByType.get(type);
        if (typeList != null) {
            for (int i=0;i<typeList.size(); i++) {
                if (((Vue2DEntity)typeList.elementAt(i)).getName().equals(name)) {
                    typeList.removeElementAt(i);
                    break;
                }
            }
        }
        // notify the model that the custom entities changed
        store.fireEvent(30,null,null);
    }

    /**
     * enumerate the custom entities
     */
    @Override
    public void enumEntities(Vue2DEntityEnumerator listener) {

        Vector toEnum = getTypesToEnumerate(listener);

        for (int i=0;i<toEnum.size(); i++) {
            String eachType = (String)toEnum.elementAt(i);
            // Null type names and types with no registered entities are skipped.
            if (eachType == null)
                continue;
            Vector entities = (Vector)entitiesByType.get(eachType);
            if (entities == null) {
                continue;
            }
            Enumeration en = entities.elements();
            while (en.hasMoreElements())
                listener.nextEntity((Vue2DEntity)en.nextElement());
        }

    }

    private Vector getTypesToEnumerate(Vue2DEntityEnumerator listener) {

        Vector v = new Vector();

        // A count of -1 means every registered type, in the Hashtable's unspecified key order;
        // otherwise the listener's types are taken by index.
        int n = listener.getNumTypes();
        if (n == -1)
            collectTypes(v);
        else {
            for (int i = 0; i < n; i++)
                v.addElement(listener.getType(i));
        }
        return v;
    }

    private void collectTypes(Vector v) {
        Enumeration en = entitiesByType.keys();
        while (en.hasMoreElements())
            v.addElement(en.nextElement());
    }
    @Override
    public Vue2DEntity getEntity(String type, String name) {
        // Returns null when the type has no list or no entity in it has the name.
        Vue2DEntity ent = null;
        Vector vect = (Vector)entitiesByType.get(type);
        if (vect == null) {
            return ent;
        }
        for (int i=0;i<vect.size(); i++) {
            Vue2DEntity e = (Vue2DEntity)vect.elementAt(i);
            if (e.getName().equals(name)) {
                ent = e;
                break;
            }
        }
        return ent;
    }

    @Override
    public Enumeration getEntities(String entType) {
        // Returns null rather than an empty enumeration when the type is unknown; the enumeration
        // runs over the live list.
        Enumeration vals = null;
        Vector v = (Vector)entitiesByType.get(entType);
        if (v!=null)
            vals = v.elements();
        return vals;
    }
    
}
