package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

import java.util.Vector;

//---------------------------------------------------------------------------------------------
/** This class is the default implementation of the interface VueSelector for JVue3D.
 * It provides methods for setting and retrieving selection to VueModelBase, and 
 * adding and removing entities to/from selection. 
 * <P>An entity is not added to the selection if it or one of its ancestors 
 * is already selected. The owner model is notified when the selection changes.</P>
 */

class SelectionManager
implements       VueSelector
{
    private VueModelBase owner    = null;
    private Vector       selected = null;
    ////////////////////////////////////////////////////////////////
    /** Themethod sets the model for which the selection is managed.    
     * @param owner the owner model into which the selection is performed.
     */
    SelectionManager(VueModelBase owner) {
        this.owner                     = owner;
        selected                       = new Vector();
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod retrieves the number of entities currently in selection.
     * @return the number of entities currently in selection.
     */
    @Override
    public int count() {
        return selected.size();
    }
    ////////////////////////////////////////////////////////////////
    /**Thesetselect the given entities as the current selection
     * @param entities the entities to be selected.
     */
    @Override
    public void set(VueEntity []entities) {
        set(entities, null);
    }
    ////////////////////////////////////////////////////////////////
    /**Thesetselect the given entities as the current selection
     * @param entities the entities to be selected.
     * @param source the source of unselect entities
     */
    @Override
    public void set(VueEntity []entities, Object source) {
        // Clearing and re-adding happen under one lock, so no reader sees a half-built selection.
        synchronized(selected) {
            boolean hadSelection = count() > 0;
            selected.removeAllElements();
            // With entities, add sends the single notification if something was added, and an emptied
            // selection is reported; with null, listeners always hear of the now-empty selection.
            if(entities != null) {
                add(entities, source);
                if(hadSelection && count() == 0) 
                    owner.notifyListeners(9, get(), source);
            }
            else 
                owner.notifyListeners(9, get(), source);    
                                                     //notify if unselect entities
        }
    }
    ////////////////////////////////////////////////////////////////
    /**Adds the given entities into the current selection list
     * @param entities the entities to be add into the current selection list.
     */
    @Override
    public void add(VueEntity []entities) {
        add(entities, null);
    }
    ////////////////////////////////////////////////////////////////
    /**Adds the given entities into the current selection list
     * @param entities the entities to be add into the current selection list.
     * @param source the source of unselect entities
     */
    @Override
    public void add(VueEntity []entities, Object source) {
        synchronized(selected) {
            if(entities == null) return;
            boolean bAdded = false;
            for(int i = 0; i < entities.length; i++) {
                if(entities[i] == null) continue;
                // An entity is skipped if it or any ancestor is already selected; selecting a
                // parent after its child keeps both entries.
                if(isSelected(entities[i])) continue;
                selected.addElement(entities[i]);
                bAdded = true;
            }
            // One notification per batch, sent only when at least one entity was actually added.
            if(bAdded) 
                owner.notifyListeners(9, get(), source);
        }
    }
    ////////////////////////////////////////////////////////////////
    /**Adds the given entity into the current selection list
     * @param entity the entity to be add into the current selection list.
     */
    @Override
    public void add(VueEntity entity) {
        add(entity, null);
    }
    ////////////////////////////////////////////////////////////////
    /**Adds the given entity into the current selection list
     * @param entity the entity to be add into the current selection list.
     * @param source the source of unselect entity
     */
    @Override
    public void add(VueEntity entity, Object source) {
        synchronized(selected) {
            if(entity == null) return;
            if(isSelected(entity)) return;
            selected.addElement(entity);
            owner.notifyListeners(9, get(), source);
        }
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod removes the given entities from the current selection list
     * @param entities the entities to be removed from the current selection list.
     */
    @Override
    public void remove(VueEntity []entities) {
        synchronized(selected) {
            if(entities == null) return;
            boolean bRemoved = false;
            for(int i = 0; i < entities.length; i++) {
                // Entities absent from the selection, including nulls, are ignored; notification
                // only follows a real removal.
                boolean b = selected.removeElement(entities[i]);
                bRemoved  = b || bRemoved;
            }
            if(bRemoved) 
                owner.notifyListeners(9, get(), null);
        }
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod removes entity from the current selection list
      * @param entity the entity to be removed from the current selection 
      *               list
      */
    @Override
    public void remove(VueEntity entity) {
        synchronized(selected) {
            if(entity != null) {
                boolean bRemoved  = selected.removeElement(entity);
                if(bRemoved) 
                    owner.notifyListeners(9, get(), null);
            }
        }
    }
    ////////////////////////////////////////////////////////////////
    /**Themethod retrieves the current selected entities
     * @return the current selected entities.
     */
    @Override
    public VueEntity []get() {
        synchronized(selected) {
            VueEntity []es = null;
            // Returns null, not an empty array, when nothing is selected.
            if(count() > 0) {
                es = new VueEntity[count()];
                selected.copyInto(es);
            }
            return es;
        }
    }
    ////////////////////////////////////////////////////////////////
    /**Checks if given entity has been selected in the current selection 
      * list or one of the entity's ancestor has been selected in the 
      * selection list 
      * @param entity the entity to be checked.
      * @return true if the entity is in the current selection list or one 
      *         of its ancestors is in the current selection list, 
      *         false otherwise
      */
    private boolean isSelected(VueEntity entity) {
        // Walks from the entity up through getParent until null, so cost grows with depth.
        while(entity != null) {
            if(selected.contains(entity)) return true;
            entity  = entity.getParent();
        }
        return false;
    }
    ////////////////////////////////////////////////////////////////
    /** Themethod clears the current selection list */
    void clearSelection() {
        synchronized(selected) {
            // Unlike set(null), this sends no notification.
            selected.removeAllElements();
        }
    }
}
