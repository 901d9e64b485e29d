package com.melsanor.smaction.mouseTools;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Event;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Implements the mouse tool responsible for handling the selection of vue entities
 */
public final class MouseToolSelect extends MouseToolBase {

    /**
     * caps the initial capacity of the deselect list
     */
    private static final int batchLimit = 10;

    /**
     * the raytrace tolerance
     */
    private static final int tolerance = 2;

    /**
     * the cached ray trace options
     */
    private RayTraceOptionsImpl rayTraceOptions = null;

    /**
     * the last viewer mode
     */
    private int lastViewerMode = -1;

    /**
     * The popup menu that allows picking of parents
     */
    private CPopupMenu popupMenu;

    /**
     * Creates the select tool
     * 
     * @param frame the frame to pass to base constructor
     */
    public MouseToolSelect(final VueFrame frame) {
        super(frame);
    }

    /**
     * Does the selection of 3d entitites
     * 
     * @param event the mouse event that triggered the method
     */
    @Override
    public void mouseClicked(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (isViewLockedByOther()) {
            return;
        }

        if (!Util.isLeftButtonPressed(event)) {
            return;
        }

        final PAN_CtlPoint snapPt = new PAN_CtlPoint(event.getPoint());

        // cache the raytrace options, we just need to set the pt and clearHits
        if (rayTraceOptions == null) {
            // The options object is built once and reused on every click, so the filter and
            // tolerance are fixed at first use; only the center and hits change per click.
            final int[] filter = new int[] {4, 5, 6};

            rayTraceOptions = new RayTraceOptionsImpl(snapPt, tolerance, filter);
        }
        rayTraceOptions.setCenter(snapPt);
        rayTraceOptions.clearHits();

        final int viewerMode = getView().getViewer().getCompareMode();

        // in viewer mode no entities are given to the raytracer
        if (viewerMode == 0) {
            // Mode 0 clears the entity list on each click, so returning to a nonzero mode must
            // rebuild the filter; storing lastViewerMode as 0 makes the next nonzero mode differ
            // and trigger that.
            rayTraceOptions.setEntities((VueEntity[]) null);
        } else if (viewerMode != lastViewerMode) {
            setPickFilter(rayTraceOptions, viewerMode);
        }
        lastViewerMode = viewerMode;

        // Perform the ray trace.
        get3DController().getRayTrace().rayTrace(rayTraceOptions);

        final boolean addSelect = (event.getModifiers() & Event.SHIFT_MASK) != 0;
        final boolean toggleSelectIfExists = (event.getModifiers() & Event.CTRL_MASK) != 0;

        // Each entry of this array was hit by the ray trace set up above. Only index 0 is used for
        // the parent-pick menu, and the whole array goes to applySelection.
        final VueEntity workEntities[] = rayTraceOptions.getHitEntities();

        // If a selected entity is an ancestor of the hit entity, offer a menu
        // to pick an entity from the hierarchy between them.
        if (!toggleSelectIfExists && addSelect && workEntities != null && workEntities.length > 0) {
            final VueEntity workEntity = workEntities[0];
            final VueEntity[] selectedEntites = get3DController().getSelector().get();
            for (int selectedLoop = 0; selectedEntites != null && selectedLoop < selectedEntites.length; selectedLoop++) {
                final VueEntity selectedEntity = selectedEntites[selectedLoop];
                for (VueEntity hitEntityIterator = workEntity; hitEntityIterator != null; hitEntityIterator = hitEntityIterator
                        .getParent()) {
                    if (hitEntityIterator == selectedEntity) {
                        // matches, lets see if we can show a context menu
                        popupMenu = createEntityMenu(workEntity, selectedEntity,
                                new EntityMenuListener(workEntity, selectedEntity, addSelect,
                                        toggleSelectIfExists));
                        // A null menu means the chain held one entry (the hit entity is itself the
                        // root's direct child), so selection falls through to the normal path.
                        if (popupMenu != null) {
                            // show the context menu
                            popupMenu.show(getView().getClientArea(), (int) snapPt.x - 5,
                                    (int) snapPt.y - 5);
                            // Returning here skips both applySelection and the double-click
                            // notification; the menu listener applies the selection later.
                            return;
                        }
                    }
                }
            }
        }

        applySelection(workEntities, addSelect, toggleSelectIfExists);

        // notify listeners on double-click
        if (getFrame() != null && event.getClickCount() == 2) {
            final VueModelEvent vueModelEvent = new VueModelEvent(
                                   32, this, null, null);
            getView().getVueEventBroadcaster().notifyListeners(vueModelEvent);
        }
    }

    /**
     * common method to apply the effects of a selection
     * 
     * @param workEntities the entities that need to be selected
     * @param addSelect true if adding to current selection
     * @param toggleSelectIfExists true if we should toggle selection
     */
    private void applySelection(final VueEntity[] workEntities, final boolean addSelect,
                                final boolean toggleSelectIfExists) {
        final VueEntity[] entities;
        // Outside mode 0 each entity is paired with its compare counterpart, so both sides of a
        // comparison are selected, added or toggled together.
        if (getView().getViewer().getCompareMode() != 0) {
            entities = addCompareEntities(workEntities);
        } else {
            entities = workEntities;
        }

        final VueSelector selector = get3DController().getSelector();
        if (!addSelect && !toggleSelectIfExists) {
            // simple, just select group
            selector.set(entities);
        } else {
            // add/toggle the group to the current selection

            final int workEntitiesCount = entities == null ? 0 : entities.length;

            final VueEntity[] selectedEntities = selector.get();

            for (int i = 0; i < workEntitiesCount; i++) {

                final VueEntity sObj = entities[i];

                // Search for the selected entity in the selected set.
                int j = selectedEntities == null ? 0 : selectedEntities.length;
                // Scans backwards; j ends at -1 when sObj is absent, otherwise at its index. The
                // selection is read once before the loop, so entities added in this loop are not
                // seen by later iterations.
                while (j-- > 0 && selectedEntities[j] != sObj) {
                }

                // With Shift an already-selected entity stays selected; only Ctrl without Shift
                // toggles it off.
                if (j < 0) {
                    // Not found, add it to the selection set.
                    selector.add(sObj);

                } else if (!addSelect) {
                    // Already in the selected set and not adding to the
                    // selection, therefore toggle it off.
                    selector.remove(sObj);
                }
            }

        }
    }

    /**
     * returns false.
     * 
     * @return false
     */
    public boolean isMouseActionActivatedTrigger() {
        return false;
    }

    /**
     * Created the entity menu
     * @param workEntity the entity to start from
     * @param selectedEntity the selected entity
     * @param listener the listener
     * @return the menu
     */
    private CPopupMenu createEntityMenu(final VueEntity workEntity, final VueEntity selectedEntity,
                                        final EntityMenuListener listener) {
        VueEntity entity = workEntity;

        // we need to build the menu from the bottom up

        final Vector menuEntities = new Vector();

        int selectedEntityIndex = 0;

        // Entities are collected from the hit entity upward, so index 0 is the hit entity and
        // higher indices are ancestors. The controller's root entity is never added.
        while (entity != null) {

            menuEntities.addElement(entity);

            if (entity == selectedEntity) {
                // This stores the position plus one, not the index. For a selected entity at index
                // 2 it is 3, so the window below is centered one slot above it.
                selectedEntityIndex = menuEntities.size();
            }

            entity = entity.getParent();

            // stop at the controller's root entity

            if (entity == get3DController().getVueEntity()) {
                break;
            }

        }

        CPopupMenu retVal = null;
        // A single entry would offer nothing to choose, so null is returned and the caller selects
        // normally.
        if (menuEntities.size() > 1) {

            retVal = GUIFactory.createPopupMenu();

            // bound the number of entries to pick
            final int maxAdjacent = 5;

            // With maxAdjacent 5 the window spans at most 11 entries. For selectedEntityIndex 3
            // and 20 entries it covers indices 0 to 8; the clamps keep it inside the list.
            final int pickIndexStart =
                    Math.max(0, selectedEntityIndex - maxAdjacent);

            final int pickIndexEnd =
                    Math.min((selectedEntityIndex + maxAdjacent) + 1, menuEntities.size());

            for (int i = pickIndexStart; i < pickIndexEnd; i++) {
                final VueEntity menuEntity = (VueEntity) menuEntities.elementAt(i);

                final CMenuItem item = GUIFactory.createMenuItem();

                // The prefix marks the item as an entity pick. The listener parses the whole name
                // as an integer, so the leading zeros do not change the ID.
                item.setName("000".concat(Integer.toString(menuEntity.getID())));

                item.setText(menuEntity.toString());

                item.addActionListener(listener);

                // show the selected entity in bold

                if (menuEntity == selectedEntity) {

                    final Font originalFont = item.getFont();

                    final Font boldFont;

                    if (originalFont == null) {

                        // When the item has no font, a fixed bold font is used instead of deriving
                        // one from the original size plus 2.
                        boldFont = new Font("Dialog", Font.BOLD, 14);

                    } else {

                        boldFont =
                                new Font(originalFont.getName(), Font.BOLD,
                                        originalFont.getSize() + 2);
                    }

                    item.setFont(boldFont);

                }

                retVal.add(item);

            }

        }

        return retVal;

    }

    /**
     * inner class listener
     * 
     * 
     */
    private class EntityMenuListener implements ActionListener {

        /**
         * see ctor
         */
        private VueEntity clickedEntity;

        /**
         * see ctor
         */
        private VueEntity selectedEntity;

        /**
         * see ctor
         */
        private boolean addSelect;

        /**
         * see ctor
         */
        private boolean toggleSelectIfExists;

        /**
         * creates the AL
         * 
         * @param clickedEntity a clicked entity
         * @param selectedEntity a selected entity
         * @param addSelect true if in add mode
         * @param toggleSelectIfExists true if in toggle mode
         */
        public EntityMenuListener(final VueEntity clickedEntity, final VueEntity selectedEntity,
                                  final boolean addSelect, final boolean toggleSelectIfExists) {
            super();
            this.clickedEntity = clickedEntity;
            this.selectedEntity = selectedEntity;
            this.addSelect = addSelect;
            this.toggleSelectIfExists = toggleSelectIfExists;
        }

        /**
         * handles a pick from the entity menu
         */
        @Override
        public void actionPerformed(final ActionEvent e) {

            if (e.getSource() instanceof CMenuItem) {

                // an entity was picked from the context menu

                final CMenuItem source = (CMenuItem) e.getSource();

                if (source.getName().startsWith("000")) {

                    // The name is always "000" plus a non-negative ID, which parses to that ID.
                    final int parentID = ((new Integer(source.getName())).intValue());

                    // try to find the selected entity

                    VueEntity selectedEntityToApply = this.clickedEntity;

                    // Only the clicked entity and its ancestors can be applied; an ID outside that
                    // chain is ignored.
                    while (selectedEntityToApply != null
                            && selectedEntityToApply.getID() != parentID) {
                        selectedEntityToApply = selectedEntityToApply.getParent();
                    }

                    // not found, do nothing
                    if (selectedEntityToApply == null) {
                        return;
                    }

                    // de-select the current selection

                    // holds the selected entites

                    VueEntity[] selectedEntities = get3DController().getSelector().get();

                    if (selectedEntities != null) {

                        // With a single selected entity, only the entity the menu was built for is
                        // removed.
                        if (selectedEntities.length == 1) {

                            get3DController().getSelector().remove(selectedEntity);

                        } else {

                            // holds the entites that need to be deselected
                            final Vector toDeselect =
                                    new Vector(Math.min((selectedEntities.length / 2),
                                            batchLimit));

                            // collect all selected entities
                            for (final VueEntity selectedEntitie : selectedEntities) {

                                final VueEntity selectedEntity = selectedEntitie;

                                if (selectedEntity != null) {

                                    if (selectedEntity.getParent() != selectedEntityToApply) {
                                        selectedEntity.getParent();
                                    }
                                    // Every non-null selected entity is collected regardless of
                                    // the parent test above, so the whole current selection is
                                    // cleared before applying.
                                    toDeselect.addElement(selectedEntitie);

                                }

                            }

                            // remove the unwanted selected items

                            selectedEntities = new VueEntity[toDeselect.size()];

                            toDeselect.copyInto(selectedEntities);

                            // deselect

                            get3DController().getSelector().remove(selectedEntities);

                        }

                    }

                    // finally select the entity
                    applySelection(new VueEntity[] {selectedEntityToApply}, this.addSelect,
                            this.toggleSelectIfExists);

                }

            }

        }

    }

    /**
     * adds the compared counterpart of each entity
     * 
     * @param workEntities the entities
     * @return the same entities and their compared counterparts
     */
    private VueEntity[] addCompareEntities(final VueEntity[] workEntities) {
        VueEntity[] retVal = workEntities;
        if (workEntities != null && workEntities.length > 0) {
            // Capacity is twice the input because each entity can contribute at most one
            // counterpart.
            final Vector full = new Vector(workEntities.length * 2);
            for (int i = 0; i < workEntities.length; i++) {
                final VueEntity curEntity = workEntities[i];
                full.addElement(curEntity);
                final VueEntity curCompare = findCompareEntity(curEntity);
                if (curCompare != null) {
                    full.addElement(curCompare);
                }
            }
            retVal = new VueEntity[full.size()];
            full.copyInto(retVal);
        }
        return retVal;
    }

    /**
     * finds the compared counterpart of the entity
     * 
     * @param ent the entitiy
     * @return the compared counterpart or null
     */
    private VueEntity findCompareEntity(final VueEntity ent) {
        VueEntity retVal = null;
        if (ent != null) {
            final CompareState state =
                    (CompareState) ent.getEntityAttributes().getUserAttribute(
                            VueEntityAttributes.ATTRIB_COMPARE_STATE);
            if (state != null) {
                final int secondID = state.getSecondEntityID();
                // The second ID is tried first. The first ID is used only when the second is
                // absent (0 or less) or is this entity's own ID, so the result is always some
                // other entity or null.
                if (secondID > 0 && secondID != ent.getID()) {
                    retVal = get3DController().findEntity(secondID);
                } else {
                    final int firstID = state.getFirstEntityID();
                    if (firstID > 0 && firstID != ent.getID()) {
                        retVal = get3DController().findEntity(firstID);
                    }

                }
            }
        }
        return retVal;
    }

}
