package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DModel;

/**
 * An entity of one model, identified by a handle. Parent and children are held as handles and
 * resolved through the model on each call, so a lookup that returns null ends an enumeration
 * early.
 */
public class EntityImpl implements Vue2DEntity {
    // The type and name of entity at the time that this object was created
    private String type;
    private String name;
    private final int handle;

    // -1 if no parent, otherwise the handle of the parent.
    private int parentHandle = -1;

    // null if no children, otherwise array of handles of children
    private int [] childHandles = null;

    // Attribute values of this entity
    private EntityValueCodec attributes;

    // may be null to flag an invalid extent
    private PAN_CtlRange extents;

    private final Vue2DModel model;

    EntityImpl(
            Vue2DModel model,
            String type,
            String name,
            EntityValueCodec attributes,
            int handle) {
        // The attributes are kept as given and read through the entity definition of this type on
        // every getAttribute call.
        this.model = model;
        this.type = type;
        this.name = name;
        this.handle = handle;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getHandle() {
        return handle;
    }

    /**
     * The fallback order is the "Name" attribute, then "RefDes", then the entity name. A null or
     * empty value moves to the next choice. Both attributes are cast to String, so a non-string
     * value throws ClassCastException.
     */
    public String getDisplayName() {
        String output = (String) getAttribute("Name");
        if (output == null || output.equals("")) {
            output = (String) getAttribute("RefDes");
        }
        if (output == null || output.equals("")) {
            output = getName();
        }

        return output;
    }

    /**
     * A null extent means it is stale. The model is asked to refresh this entity, which is
     * expected to call setExtents; if it doesn't, null is still returned.
     */
    public PAN_CtlRange getExtents() {
        if (extents == null) {
            // The cast assumes the model is a AbstractVue2DModel; any other Vue2DModel throws
            // ClassCastException here.
            AbstractVue2DModel internalModel = (AbstractVue2DModel) model;
            String entityType = getType();
            String entityName = getName();
            internalModel.refreshEntity(entityType, entityName);
        }
        
        return extents;
    }
        
    public void setExtents(PAN_CtlRange extents)
    {
        this.extents = extents;
    }

    /**
     * Returns the parent entity.
     * @return the parent entity.
     */
    public Vue2DEntity getParent() {
        // -1 is the no-parent marker set at construction, so a root entity returns null without
        // querying the model.
        if (parentHandle == -1) {
            return null;
        }
        return model.getEntity(parentHandle);
    }

    /**
     * Enumerate all parent entities.  The enumerator might not be able to
     * enumerate by type.  The following example enumerates all ancestor
     * entities regardless of type:
     * <pre>
     *     final 
     *     Vue2DEntity [] selectedEntity = new Vue2DEntity[1];
     *     selectedEntity[0] = model.getEntity("Symbol", "R3");
     *     Vue2DEntityEnumerator enumerator =
     *             new Vue2DEntityEnumerator() {
     *                 public int getNumTypes() {
     *                     return -1;
     *                 }
     *                 public String getType(int index) {
     *                     return null;
     *                 }
     *                 public int getNumEntities(String type) {
     *                     return -1;
     *                 }
     *                 public String getEntityName(String type, int index) {
     *                     return null;
     *                 }
     *                 public void nextEntity(Vue2DEntity ent) {
     *                     boolean match = false;
     *                     for (int i = 0; i < selectedEntity.length; i++) {
     *                         if (selectedEntity[i].equals(ent)) {
     *                             match = true;
     *                             break;
     *                         }
     *                     }
     *                     if (!match) {
     *                         System.out.println("ancestor = " + ent);
     *                     }
     *                 }
     *     };
     *     selectedEntity[0].enumAncestors(enumerator);
     * </pre>
     * @param enumerator an enumerator with which the caller wishes to call nextEntity
     * @return true if enumeration should continue; false if not
     */
    public boolean enumAncestors(Vue2DEntityEnumerator enumerator) {
        // Only the untyped form (getNumTypes() == -1) is handled. It reports the parent first,
        // then recurses, so ancestors arrive nearest first.
        if (enumerator.getNumTypes() == -1) {
            Vue2DEntity parent = getParent();
            if (parent == null) {
                // Reaching the root returns false even though enumeration completed, so callers
                // can't tell a finished walk from a stopped one by this value.
                return false;
            }
            enumerator.nextEntity(parent);
            if (!parent.enumAncestors(enumerator)) {
                return false;
            }
        } else {
            // Any typed enumerator fails here with NullPointerException rather than a dedicated
            // exception type.
            throw new NullPointerException("NOT IMPLEMENTED");
        }
        return true;
    }

    /**
     * Returns the number of children.
     * @return the number of children.
     */
    public int getChildCount() {
        // A null array and an empty array both count as zero children.
        if (childHandles == null) {
            return 0;
        }
        return childHandles.length;
    }


    /**
     * Enumerate all child entities.  The enumerator might not be able to
     * enumerate by type.  The following example enumerates all child
     * entities regardless of type:
     * <pre>
     *     final
     *     Vue2DEntity [] selectedEntity = new Vue2DEntity[1];
     *     selectedEntity[0] = model.getEntity("Symbol", "R3");
     *     Vue2DEntityEnumerator enumerator =
     *             new Vue2DEntityEnumerator() {
     *                 public int getNumTypes() {
     *                     return -1;
     *                 }
     *                 public String getType(int index) {
     *                     return null;
     *                 }
     *                 public int getNumEntities(String type) {
     *                     return -1;
     *                 }
     *                 public String getEntityName(String type, int index) {
     *                     return null;
     *                 }
     *                 public void nextEntity(Vue2DEntity ent) {
     *                     boolean match = false;
     *                     for (int i = 0; i < selectedEntity.length; i++) {
     *                         if (selectedEntity[i].equals(ent)) {
     *                             match = true;
     *                             break;
     *                         }
     *                     }
     *                     if (!match) {
     *                         System.out.println("Child = " + ent);
     *                     }
     *                 }
     *     };
     *     selectedEntity[0].enumChildren(enumerator);
     * </pre>
     * @param enumerator an enumerator with which the caller wishes to call nextEntity
     * @return true if enumeration should continue; false if not
     */
    public boolean enumChildren(Vue2DEntityEnumerator enumerator) {
        int numChildren = getChildCount();

        if (numChildren > 0) {
            // -1 reports every child. A positive count reports just the first. Zero reports
            // nothing but still returns true.
            int numTypes = enumerator.getNumTypes();

            if (numTypes == -1) {
                for (int i = 0; i < numChildren; i++) {
                    Vue2DEntity child = model.getEntity(childHandles[i]);

                    // A handle the model can't resolve stops the walk and returns false; children
                    // after it are not reported.
                    if (child == null) {
                        return false;
                    }
                    enumerator.nextEntity(child);
                }
            }
            else if (numTypes > 0) {
                // Only the first child is reported when enumerating by type
                Vue2DEntity child = model.getEntity(childHandles[0]);

                if (child == null) {
                    return false;
                }

                enumerator.nextEntity(child);
            }
        }
        return true;
    }

    /**
     * Enumerate descendant entities.  The enumerator might not be
     * able to enumerate by type.  The following example enumerates all
     * descendants of this entity regardless of type:
     * <pre>
     *     final Vue2DEntity [] selectedEntity = new Vue2DEntity[1];
     *     selectedEntity[0] = model.getEntity("Symbol", "R3");
     *     Vue2DEntityEnumerator enumerator =
     *             new Vue2DEntityEnumerator() {
     *                 public int getNumTypes() {
     *                     return -1;
     *                 }
     *                 public String getType(int index) {
     *                     return null;
     *                 }
     *                 public int getNumEntities(String type) {
     *                     return -1;
     *                 }
     *                 public String getEntityName(String type, int index) {
     *                     return null;
     *                 }
     *                 public void nextEntity(Vue2DEntity ent) {
     *                     boolean match = false;
     *                     for (int i = 0; i < selectedEntity.length; i++) {
     *                         if (selectedEntity[i].equals(ent)) {
     *                             match = true;
     *                             break;
     *                         }
     *                     }
     *                     if (!match) {
     *                         System.out.println("Child = " + ent);
     *                     }
     *                 }
     *     };
     *     selectedEntity[0].enumDescendants(enumerator);
     * </pre>
     * @param enumerator an enumerator with which the caller wishes to call nextEntity
     * @return true if enumeration should continue; false if not
     */
    public boolean enumDescendants(Vue2DEntityEnumerator enumerator) {
        int numChildren = getChildCount();

        if (numChildren > 0) {
            // The type check only runs when there are children, so a leaf returns true even for a
            // typed enumerator.
            if (enumerator.getNumTypes() != -1) {
                throw new NullPointerException("NOT IMPLEMENTED");
            }

            // Depth-first pre-order: each child is reported before its own descendants. A false
            // from any subtree stops the whole walk.
            for (int i = 0; i < numChildren; i++) {
                Vue2DEntity child = model.getEntity(childHandles[i]);

                if (child == null) {
                    return false;
                }
                enumerator.nextEntity(child);
                if (!child.enumDescendants(enumerator)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Attribute values are interpreted against the definition of this entity's type, looked up
     * again on each call.
     */
    public Object getAttribute(String attributeName) {
        EntityDefinitionImpl entityDef =
                (EntityDefinitionImpl) model.getEntityDefinition(type);

        return attributes.getValue(attributeName, entityDef);
    }

    /**
     * If the attribute's name is also an entity type, its value is treated as the name of an
     * entity of that type, and that entity's display name is returned. Otherwise the raw value is
     * returned unchanged.
     */
    public Object getResolvedAttribute(String attributeName) {
        Object attribute = getAttribute(attributeName);
        if (attribute != null) {
            Vue2DEntityDefinition entityDef =
                model.getEntityDefinition(attributeName);
            if (entityDef != null) {
                Vue2DEntity entity =
                    model.getEntity(attributeName, attribute.toString());
                if (entity != null) {
                    return entity.getDisplayName();
                }
            }
        }
        return attribute;
    }

    /**
     * The other entity must be an EntityImpl, or the cast throws. Each side uses its own type's
     * definition, so entities of different types can be compared.
     */
    public boolean hasSameAttribute(Vue2DEntity otherEntity, String attributeName) {
        EntityDefinitionImpl thisEntityDef =
                (EntityDefinitionImpl) model.getEntityDefinition(getType());
        EntityDefinitionImpl otherEntityDef =
                (EntityDefinitionImpl) model.getEntityDefinition(
                        otherEntity.getType());

        return attributes.attributesEqual(
                ((EntityImpl) otherEntity).attributes,
                thisEntityDef,
                otherEntityDef,
                attributeName);
    }

    /**
     * The array is stored as passed, not copied; later changes made through the caller's reference
     * show up in getChildCount and the enumerations.
     */
    void setChildHandles(int [] childHandles) {
        this.childHandles = childHandles;
    }

    void setParentHandle(int parentHandle) {
        this.parentHandle = parentHandle;
    }
    
    public int getPageNumber()
    {
        return model.getPageNumber();
    }

    /**
     * Uses the type and name fixed at construction, not the display name.
     */
    public String toString() {
        return "Vue2DEntity type=" + getType() + " name=" + getName();
    }


}
