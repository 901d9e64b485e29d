package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.util.Messages;
import com.melsanor.util.CtlPointArray;

import java.util.Vector;

//---------------------------------------------------------------------------------------------
/** 
 * This class is the default implementation of the interface VueSectioning for JVue3D.
 * It manages sections, i.e. maintaining the sectioning information as the attributes 
 * of the entities, providing methods to retrieving the list of the current sectioned entities 
 * and the applied sectioning definitions, clearing the sectioned entities, as well as 
 * generating separate cut edges or cut surfaces for the given entities.
 * @see VueEntityAttributes
 */

class SectioningManager
implements       VueSectioning
{
    private SectioningOptionsImpl sectioning = null;
    private VueModelBase model        = null;
    private CtlPointArray        cache    = new CtlPointArray(13);
    ////////////////////////////////////////////////////////////////
    /** Themethod set the model for which the manager is created.     
     * @param model the model for which the manager is created.
     */
    SectioningManager(VueModel model) {
        // A model that is not a VueModelBase leaves this.model null, so later notification and
        // whole-model defaults depend on a VueModelBase being passed.
        if(model instanceof VueModelBase) this.model = (VueModelBase)model;
        VueEntity []entities = new VueEntity[1];
        entities[0]          = model;
        // The constructor seeds the current options from the model itself; when nothing is
        // sectioned yet this yields a plane through the model's bounding-box centre with normal
        // (1,0,0).
        sectioning           = (SectioningOptionsImpl)getSectioning(entities);
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod sets the sectioning for entities based on the info provided 
      * in this class.
      * @param sectioning the sectioning to be applied
      */
    @Override
    public void setSectioning(SectioningOptions sectioning) {
        applySectioning(sectioning, true);
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod sets the sectioning for entities based on the info provided 
      * in this class.
      * <P>The model listeners are notified about the sectioned entities 
      *   if the flag is on.
      * </P>
      * @param sectioning section to be set to the entity.
      * @param notify flag to perform notification after sectioning.
      */
    void applySectioning(SectioningOptions sectioning, boolean notify) {
        if(sectioning == null) return;
        // The stored options are a copy, so later changes to the caller's object do not alter what
        // collectSections attaches to entities.
        this.sectioning                              = new SectioningOptionsImpl(sectioning);
        VueEntity entities[]                         = sectioning.getEntities();
        // A null entity list still replaces the stored options but touches no entity and sends no
        // notification.
        if(entities == null) return;
        Vector     collected                         = new Vector();
        for(int i = 0; i < entities.length; i++) {
            // Non-null entries must be VueEntityNode, otherwise the cast throws; a null entry or a
            // failed collect is logged and the loop continues with the rest.
            if(entities[i] == null || 
               !((VueEntityNode)entities[i]).collectSections(this.sectioning, 
                                                             collected))
            Messages.error("Failed to set section to entity: "+
                            (entities[i] == null ? null : ((VueEntityNode)entities[i]).getID()));
        }
        int size                                     = collected.size();
        // Listeners are told only about entities that collectSections reported, and not at all
        // when none were collected.
        if(size > 0) {
            entities                                 =new VueEntity[size];
            collected.copyInto(entities);
            if(notify)
                model.notifyListeners(5, 
                                      entities, VueEntityAttributes.ATTRIB_SECTION);
        }
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod retrieves the sectioning information for specified entities.
      * @param entities the entities for which the sectioning is retrieved.
      * @return the sectioning information for specified entities.
      */
    @Override
    public SectioningOptions getSectioning(VueEntity[] entities) {
        boolean        found      = false;
        SectioningOptionsImpl sectioning = new SectioningOptionsImpl();
        // Null means the whole model, treated as a one-element array holding the model.
        if(entities == null) {  //all the entities in the model
            entities           = new VueEntity[1];
            entities[0]        = model;
        }
        sectioning.setEntities(entities);
        VueEntityAttributes attributes;
        for(int i = 0; i < entities.length; i++) {
            attributes           = entities[i].getEntityAttributes();
            // An entity without attributes ends the search at once and returns default options
            // that are not stored as current, unlike every other path.
            if(attributes == null) {
                return sectioning;
            }
            Object  attribute    = attributes.getUserAttribute(
                                           VueEntityAttributes.ATTRIB_SECTION);

            if(attribute == null) continue;
            // When several entities carry a section, the last one in array order wins; each hit is
            // copied so callers cannot edit the stored attribute.
            if(attribute instanceof SectioningOptionsImpl) {
                found            = true;
                sectioning       = (SectioningOptionsImpl)attribute;
                sectioning       = new SectioningOptionsImpl(sectioning);
                sectioning.setEntities(entities);
            }
        }
        if(!found) {
            boolean foundDescendant = false;
            for(int i = 0; i < entities.length; i++) {
                // Once a sectioned descendant is found, remaining entities are skipped; within one
                // entity's descendants the last sectioned one wins.
                if(foundDescendant) continue;
                final int type = entities[i].getType();
                // Descendants are filtered to types numerically greater than the entity's own
                // type.
                EntityFilter filter = new EntityFilter() {
                    @Override
                    public boolean ok(VueEntity entity) {
                        return entity.getType() > type;
                    }
                };
                VueEntity[] descendants = entities[i].getDescendants(filter);
                int count = descendants == null ? 0 : descendants.length;
                for(int k = 0; k < count; k++) {
                    Object attribute = descendants[k].getEntityAttributes().
                                              getUserAttribute(
                                                VueEntityAttributes.ATTRIB_SECTION);
                    if(attribute == null) continue;
                    if(attribute instanceof SectioningOptionsImpl) {
                        sectioning  = new SectioningOptionsImpl((SectioningOptionsImpl)attribute);
                        sectioning.setEntities(entities);
                        foundDescendant = true;
                    } 
                }
            }
            // With no section anywhere, the default plane passes through the centre of the
            // combined bounding box; the normal (1,0,0) is applied only if none is set.
            if(!foundDescendant) {
                PAN_CtlRange range        = Vue3DUtil.getBoundingBox(entities);
                if(range != null) sectioning.setPlaneOrigin(range.center());
                if(sectioning.getPlaneNormal(null) == null)
                      sectioning.setPlaneNormal(new PAN_CtlPoint(1.0, 0.0, 0.0));
            }
        }
        // Every call except the early attribute-null return overwrites the current options,
        // including calls from retrieveSectioning.
        this.sectioning     = sectioning;
        return sectioning;
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod retrieve the "current" list of sectionings applied in the 
      *model or the given entities.
      * @param entities the entities from which the sectionings are retrieved.
      * @return the "current" list of sectionings applied in the 
      *         model or the given entities.
      */
    @Override
    public SectioningOptions[] retrieveSectioning(VueEntity[] entities) {
        if(entities == null) {  //all the entities in the model
            entities = new VueEntity[1];
            entities[0]   = model;
        }
        // Nested entities are reduced to their outermost ancestors so a parent and its child are
        // not reported twice.
        entities  = topLevelEntities(entities);
        // Returns null rather than an empty array when no entity carries a section.
        if(entities ==null) return null;
        Vector     sectioned          = new Vector();
        for(int i = 0; i < entities.length; i++) {
            VueEntityAttributes attributes  = entities[i].getEntityAttributes();
            if(attributes.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION) != null)
                sectioned.addElement(entities[i]);
        }
        VueEntity []es               = null;
        if(sectioned.size() > 0) {
            es                          = new VueEntity[sectioned.size()];
            for(int i = 0; i < sectioned.size(); i++)
                es[i]                   = (VueEntity)sectioned.elementAt(i);
        }
        if(es == null) return null;
        SectioningOptions []sectionings = new SectioningOptions[es.length];
        for(int i = 0; i < es.length; i++) {
            // Each sectioned entity is queried alone, so each result lists only that entity.
            sectionings[i]              = getSectioning(new VueEntity[]{es[i]});
        }
        return sectionings;
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod clears section for given entities.  In 3D, each entity 
      *can only have one sectioning plane. This method will assume that
      *there is only one sectioning plane on an entity or on its child 
      *entities and this plane will be deleted.
      * @param entities the entities for which the existing sections are cleared.
      */
    @Override
    public void clearSectioning(VueEntity []entities) {
        clearEntities(entities, true);
    }
    ////////////////////////////////////////////////////////////////
    /**Clears the sectioning on the given entities.
      * @param entities the entities whose sectioning is cleared.
      * @param notify flag to perform notification after clearing.
      */
    void clearEntities(VueEntity[] entities, boolean notify) {
        // Null clears the whole model; passing null options to collectSections removes sections
        // and gathers affected entities.
        if(entities == null) entities = new VueEntity[]{model};
        Vector cleared = new Vector();
        for(int i = 0; i < entities.length; i++) {
            VueEntityNode node  = (VueEntityNode)entities[i];
            node.collectSections(null, cleared);  //clear the sections and put the related entities in cleared
        }
        int size = cleared.size();
        if(size > 0) {
            VueEntity []es      = new VueEntity[size];
            cleared.copyInto(es);
            if(notify)
                model.notifyListeners(5, es, 
                                      VueEntityAttributes.ATTRIB_SECTION);
        }
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod checks to see if the inputed entity, or one of 
      * its child entities has a sectioning plane.
      * @param entity the entity to be checked.
      * @param firstTime whether the entity itself is skipped.
      * @return whether the given entity or any of its child entities has a sectioning plane. 
      */
    private boolean hasSectionedEntity(VueEntity entity, boolean firstTime) {
        // firstTime skips the entity itself so only its descendants are examined.
        if(!firstTime) {
            VueEntityAttributes attributes = entity.getEntityAttributes();
            if(attributes.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION) != null)
                return true;
        }
        VueEntity []children = entity.getChildren();
        for(int i = 0; children != null && i < children.length; i++) {
            if(hasSectionedEntity(children[i], false)) return true;
        }
        return false;
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod extracts those top level entities from a give set of entities.
     * Basically, if one entity includes another entity  in the given entities, then 
     * only the parent entity will be extracted.
     * @param entities the entities from which the top level entities are extracted.
     * @return the top level entities from a given set of entities.
     */
    private VueEntity[] topLevelEntities(VueEntity []entities) {
        Vector     v = new Vector();
        VueEntity vii, vji;
        for(int i = 0; i < entities.length; i++) {
            VueEntity vi = entities[i];
            boolean bFound = false;
            for(int j = 0; j < entities.length; j++) {
                if(i == j) continue;
                VueEntity vj       = entities[j];
                // Only a pair where vj has a strictly lower type than vi is tested, so an entity
                // is considered for containment only by one of lower type.
                if(vi.getType() <= vj.getType()) continue;
                vji           = vi;
                vii           = vj;
                int type      = vji.getType();
                // Descendants of vj are limited to vi's type, then searched by identity for vi.
                EntityTypeFilter    filter  = new EntityTypeFilter(type);
                VueEntity []descendants     = vii.getDescendants(filter);
                int count = descendants == null? 0: descendants.length;
                for(int k = 0; k < count; k++)
                    if(descendants[k] == vji) {
                        bFound = true;
                    }
            }
            if(bFound) continue;
            v.addElement(vi);
        }
        VueEntity []es = null;
        if(v.size() > 0) {
            es = new VueEntity[v.size()];
            for(int i = 0; i < v.size(); i++)
                es[i] = (VueEntity)v.elementAt(i);
        }
        // Returns null when the input is empty.
        return es;
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod retrieves the section(cut) edges for a given entity.
      * @param entity the entity for which the cut edges is retrieved.
      * @param options the information about the sectioning.
      * @param closed whether the section need to be closed if the original 
      *               entity is not closed.
      * @return the section(cut) edges for a given entity.
      * @see SectioningOptions
      */
    @Override
    public VueEntity getSectionEdges(VueEntity entity, SectioningOptions options,
                                     boolean closed) {
        // The shared cache is reused by every call, so concurrent calls on one manager share that
        // buffer.
        return ((VueEntityNode)entity).wireSection(options, closed, cache);
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod retrieves the shaded section(cut) edges for a given entity.
      * @param entity the entity for which the cut edges is retrieved.
      * @param options the information about the sectioning.
      * @param closed whether the section need to be closed if the original 
      *               entity is not closed.
      * @return the shaded section(cut) edges for a given entity.
      * @see SectioningOptions
      */
    @Override
    public VueEntity getShadedSection(VueEntity entity, SectioningOptions options,
                                      boolean closed, Tesselator tesselator) {
        return ((VueEntityNode)entity).shadedSection(options, closed, tesselator);
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod retrieves the area of a face.
      * @param entity the face whose area is required
      * @return the area of a face.
      */
    @Override
    public double getShadedFaceArea(VueEntity entity) {
        return ((VueEntityNode)entity).getArea();
    }
}
