/*
 * Keeps the current set of entity highlights in a table keyed by entity and sends them to the
 * owning model for display. Public add, set, remove, enable and disable calls change that table
 * through createHighlight and removeHighlight. Each of them then calls pushHighlights, which
 * passes the model a freshly built list of every highlight still in the table, or null when the
 * table is empty. The stored mode and colour serve as defaults for the overloads that take no mode
 * or colour. The private helpers remove highlights from the table by ancestry or by net, or gather
 * entities that refer to a given entity through an attribute.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class HighlightImpl implements Vue2DHighlight {
    private AbstractVue2DModel model = null;
    /**
     * Maps each highlighted Vue2DEntity to its Vec2DShowEntity. Because the entity is the key,
     * highlighting the same entity again replaces its earlier highlight.
     */
    private final Hashtable highlights = new Hashtable(23);
    /**
     * Default mode that the one-argument add and set overloads pass to createHighlight.
     */
    private int mode = 2;
    /**
     * Only stored and returned here; no code in this class reads it.
     */
    private double unselectedDimLevel = 0.5;
    private Color color = Color.yellow;

    HighlightImpl(AbstractVue2DModel model) {
        this.model = model;
    }
    
    /**
     * Uses the current defaults, so a change made through setMode or setColor affects later calls
     * but not highlights already stored.
     */
    public void set(Vue2DEntity[] entities) {
        set (entities, getMode(), getColor());
    }   
    
    public void set (Vue2DEntity[] entities, int mode, Color color) {
        // The table is emptied before anything is added, so only the given entities stay
        // highlighted. With a null array the empty state is pushed at once, which lets the model
        // clear its display.
        highlights.clear();
        if (entities != null) {
            add(entities, mode, color);
        } else {
            pushHighlights((Vec2DShowEntity[]) null);
        }
    }

    public void add(Vue2DEntity[] entities) {
        add (entities, getMode(), getColor());
    }   

    public void add(Vue2DEntity[] entities, int mode, Color color) {
        // A null array leaves the table unchanged and pushes nothing.
        if (entities == null) {
            Messages.debugMsg("Unable to add highlight: Invalid entities or invalid options");
            return;
        }

        Vec2DShowEntity[] highlightEntities;
        highlightEntities = new Vec2DShowEntity[entities.length];

        // When the colour is null, -1 is passed on to each highlight instead of a converted RGB
        // value.
        int winColor = -1;
        if (color != null) {
            winColor = Util.jToWinRGB(color);
        }

        for (int i=0; i<entities.length; i++) {
            // doPush is false so the whole batch is pushed once below, rather than once per
            // entity. Null elements give null entries and are skipped with a debug message.
            highlightEntities[i] = createHighlight(entities[i], mode, winColor, false);
        }

        pushHighlights(highlightEntities);
    }
    
    public void add(Vue2DEntity entity) {
        add (entity, getMode(), getColor());
    }   
    
    public void add(Vue2DEntity entity, int mode, Color color) {
        // Unlike the array form, the colour is converted without a null check. The highlight is
        // pushed immediately.
        createHighlight(entity, mode, Util.jToWinRGB(color), true);
    }
    
    /**
     * Create a highlight, pushing it only if doPush is set (not pushing is
     * used for multiple highlights).  Return the highlight.
     */
    public Vec2DShowEntity createHighlight(Vue2DEntity entity, int mode, int rgbColor, boolean doPush) {
        
        if (entity == null) {
            Messages.debugMsg("Unable to add highlight: Invalid entity or invalid options");
            return null;
        }

        Vec2DShowEntity hi = new Vec2DShowEntity(entity.getType(),
                                                 entity.getName(),
                                                 mode,
                                                 rgbColor,
                                                 2);
        // The entity's handle goes with the highlight so the model can find the entity without a
        // name lookup.
        hi.setHandle(entity.getHandle());
        // Stored before any push, so pushHighlights already sees this entry.
        highlights.put(entity, hi);

        if (doPush) {
            pushHighlights(new Vec2DShowEntity[]{hi});
        }
        return hi;
    }

    public void remove(Vue2DEntity [] entities) {
        if (entities == null) {
            Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
            return;
        }

        Vec2DShowEntity[] highlightEntities;
        highlightEntities = new Vec2DShowEntity[entities.length];

        // doPush is false for each entity, so the removals are reported in the single push that
        // follows. Entities that were not highlighted give null entries.
        for (int i = 0; i < entities.length; i++) {
            highlightEntities[i] = removeHighlight(entities[i], false);
        }

        pushHighlights(highlightEntities);
    }

    public void remove(Vue2DEntity entity) {
        removeHighlight(entity, true);
    }

    /**
     * Remove a single highlight.  If doPush is set, the highlights are
     * pushed to update the GUI.
     * @param entity the entity to remove from the highlight list; if null,
     *        nothing is removed and null is returned.
     */
    public Vec2DShowEntity removeHighlight(Vue2DEntity entity, boolean doPush) {
        if (entity == null) {
            Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
            return null;
        }

        // Find the highlight and remove it
        Vec2DShowEntity hi = (Vec2DShowEntity) highlights.remove(entity);
        // Only a highlight that was actually in the table has its action changed and is pushed. An
        // unknown entity returns null.
        if (hi != null) {
            hi.setAction(3);
            if (doPush) {
                pushHighlights(new Vec2DShowEntity[]{hi});
            }
        }
        return hi;
    }

    public void enable(Vue2DEntity entity) {
        if (entity == null) {
            Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
            return;
        }

        // Enabling works only on an entity that is already highlighted. Otherwise nothing changes
        // and nothing is pushed.
        Vec2DShowEntity hi = (Vec2DShowEntity) highlights.get(entity);
        if (hi != null) {
            hi.setEnabled(true);
            pushHighlights(new Vec2DShowEntity[]{hi});
        }
    }

    public void disable(Vue2DEntity entity) {
        if (entity == null) {
            Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
            return;
        }

        // Same lookup as enable. The flag is changed on the stored highlight itself, so later
        // pushes carry it.
        Vec2DShowEntity hi = (Vec2DShowEntity) highlights.get(entity);
        if (hi != null) {
            hi.setEnabled(false);
            pushHighlights(new Vec2DShowEntity[]{hi});
        }
    }

    /**
     * Remove all highlights.  The highlight packet is sent to interested parties.
     */
    public void removeAllHighlight() {
        highlights.clear();
        // Pushing null after the table is cleared tells the model no highlights remain.
        pushHighlights((Vec2DShowEntity[]) null);
    }

    /**
     * Clears the table without pushing, so the model keeps showing the old highlights until the
     * next push.
     */
    void clearHighlights() {
        highlights.clear();
    }

    public Vec2DShowEntity getHighlight(Vue2DEntity entity) {
        return (Vec2DShowEntity) highlights.get(entity);
    }
    

    public Enumeration getHighlightedEntities() {
        // Keys and elements come from the same table, so both enumerations cover the same entries.
        return highlights.keys();
    }

    public Enumeration getHighlights() {
        return highlights.elements();
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public double getUnselectedDimLevel() {
        return unselectedDimLevel;
    }

    public void setUnselectedDimLevel(double unselectedDimLevel) {
        this.unselectedDimLevel = unselectedDimLevel;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }


    /**
     * Remove the highlights of all ancestors of the entity.
     * @param entity the entity whose ancestors are removed
     */
    private void removeAncestorHighlights (Vue2DEntity entity) {
        // Starts at the entity but removes from the first parent upward, so the entity's own
        // highlight is kept. The loop stops when getParent returns null.
        Vue2DEntity parent = entity;
        do {
            parent = parent.getParent();
            if (parent != null) {
                highlights.remove(parent);
            }
        } while (parent != null);
    }
    
    /**
     * Remove the highlights of all nets whose name is the "Net"
     * attribute of the entity.
     * @param netEntity the entity whose net highlights are removed
     */
    private void removeNetHighlights(final Vue2DEntity netEntity) {
        // getNumTypes returns 1 and getType returns "Net", so the model is asked to enumerate only
        // entities of type Net.
        Vue2DEntityEnumerator netEnumerator = new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return 1;
            }
            public String getType(int index) {
                return "Net";
            }
            public int getNumEntities(String type) {
                return -1;
            }
            public String getEntityName(String type, int index) {
                return null;
            }
            public void nextEntity(Vue2DEntity ent) {
                // Calls equals on the argument entity's "Net" attribute value, so that value must
                // be non-null.
                if (netEntity.getAttribute("Net").equals(ent.getName())) {
                    highlights.remove(ent);
                }
            }
        };
        model.enumEntities(netEnumerator);
    }
    
    private void pushHighlights(Vec2DShowEntity[] entities) {
        Vec2DShowEntity [] highlightList;

        // Send a copy of every current highlight, marked as added,
        // to the model
        synchronized (highlights) {
            // Holding the table's monitor blocks concurrent Hashtable puts and removes, so hiCount
            // stays equal to the number of elements enumerated and the array is filled exactly.
            int hiCount = highlights.size();
            if (hiCount > 0) {
                highlightList = new Vec2DShowEntity[hiCount];
                Enumeration iter = highlights.elements();
                for (int index = 0; iter.hasMoreElements(); index++) {
                    Vec2DShowEntity hi =
                            new Vec2DShowEntity((Vec2DShowEntity) iter.nextElement());
                    // Action 2 is set on each copy rather than on the stored highlight, so the
                    // stored entry keeps its own action.
                    hi.setAction(2);
                    highlightList[index] = hi;
                }
            } else {
                highlightList = null;
            }
        }
        // The model receives the table contents at push time, or null when there are none.
        model.showEntities(highlightList);
    }

    private Vector collectRelatedEntities(final Vue2DEntity entity) {
        // Get a list of all entity types that define an attribute named
        // after this entity's type.
        final Vector types = new Vector();
        // First pass: getNumTypes returns -1, so every definition is visited. A type is kept when
        // it defines an attribute named after this entity's type. For example, an entity of type
        // Net keeps Pin if Pin defines a Net attribute.
        Vue2DEntityDefinitionEnumerator defEnumerator =
                new Vue2DEntityDefinitionEnumerator() {
            public int getNumTypes() {
                return -1;
            }
            public String getType(int index) {
                return null;
            }
            public void nextDefinition(Vue2DEntityDefinition def) {
                if (def.isAttributeDefined(entity.getType())) {
                    types.addElement(def.getType());
                }
            }
        };
        model.enumEntityDefinitions(defEnumerator);

        // Enumerate all of the entities with those types and collect
        // those whose attribute holds this entity's name
        final Vector related = new Vector();
        // Second pass: only entities of the types found above are visited. Continuing the example,
        // a Pin whose Net attribute equals the net's name is collected. If no types were found,
        // getNumTypes returns 0.
        Vue2DEntityEnumerator entityEnumerator =
                new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return types.size();
            }

            public String getType(int index) {
                return (String) types.elementAt(index);
            }

            public int getNumEntities(String type) {
                return -1;
            }

            public String getEntityName(String type, int index) {
                return null;
            }

            public void nextEntity(Vue2DEntity otherEntity) {
                if (entity.getName().equals(
                        otherEntity.getAttribute(entity.getType()))) {
                    related.addElement(otherEntity);
                }
            }
        };
        model.enumEntities(entityEnumerator);
        return related;
    }

}
