/*
 * Provides a filter menu whose choices open a dialog that decides which markup entities stay
 * visible, by author, entity type, modification date, page and layer, plus a choice that makes
 * everything visible again. The settings live in one static MrkFilterProperties shared by every
 * instance. After the dialog is confirmed they are stored in the frame profile and applied by
 * walking every entity of every layer of every markup with a visitor that handles children before
 * parents. They are then broadcast as a Hashtable inside a markup event. A participant who is not
 * the controller of a collaboration session has the menu disabled and instead rebuilds the
 * properties from a received table with parseFilterProperties, or shows everything when the table
 * is null.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.MrkFilterProperties;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.FilterEntitiesDialog;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Action that filters the visibility of markup entities.
 * In a collaboration session only the controller can change the filter
 * settings; the other participants receive the filter settings and apply them.
 */
public class MrkActionFilter extends MrkActionMultiMenu {

    // Menu's title string key.
    private static final String MENU_TITLE_KEY = "IDS_FILTER_MENU";

    // Filter dialog's title string key.
    private static final String FILTER_TITLE_KEY = "IDS_FILTER";

    // The choices for the menu button.
    private static final String[] CHOICE_KEYS = new String[]{
            "BY_AUTHOR_",
            "BY_ENTITY_TYPE_",
            "BY_LAST_MODIFIED_DATE_",
            "BY_PAGE_",
            "BY_LAYER_",
            "SHOW_ALL"
    };
    /**
     * Both arrays go to the superclass constructor in the same order, and each CHOICE_* constant
     * below equals its item's position, e.g. SHOW_ALL sits at index 5, so reordering one array
     * means renumbering the constants.
     */
    private static final String[] CHOICE_NAMES = new String[]{
            "Author",
            "Entity",
            "ModifiedDate",
            "Page",
            "Layer",
            "ShowAll"
    };

    // The menu choice definitions.
    private static final int CHOICE_AUTHOR = 0;
    private static final int CHOICE_ENTITY = 1;
    private static final int CHOICE_MODIFIED_DATE = 2;
    private static final int CHOICE_PAGE = 3;
    private static final int CHOICE_LAYER = 4;
    private static final int CHOICE_SHOW_ALL = 5;

    // Keys of the labels passed to the filter dialog.
    private static final String[] FILTER_PROPERTY_KEYS = new String[]{"MARKUP_AUTHOR",
            "MARKUP_ENTITY",
            "MARKUP_MODIFICATION_TIME",
            "MARKUP_PAGE",
            "MARKUP_FILTER_LAYER_PAGE"
    };

    // Keys of the filter properties sent to the other participants.
    public static final String KEY_HIDE_AUTHORS = "HIDE_AUTHORS";
    /**
     * The sender and parseFilterProperties share these keys, so the value shape stored under each
     * key by broadcastFilterChange must match the casts made when the table is read back.
     */
    public static final String KEY_HIDE_ENTITIES = "HIDE_ENTITIES";
    public static final String KEY_SHOW_MODIFIED_DATES = "SHOW_MODIFIED_DATES";
    public static final String KEY_SHOW_PAGES = "SHOW_PAGES";
    public static final String KEY_HIDE_LAYERS = "HIDE_LAYERS";

    /**
     * Static, so every instance shares one filter state; it stays null until the first dialog or
     * the reset event creates it, and later dialogs receive the same object.
     */
    private static MrkFilterProperties filterProperties = null;

    // true if filter dialog is already opened.
    private boolean dialogOpen = false;
    // true if there is some entities present that has been hidden.
    private boolean filterActive = false;

    /**
     * Registers for collaboration and markup events and sets up plain, non-exclusive menu items.
     */
    public MrkActionFilter() {
        super(MENU_TITLE_KEY, FILTER_TITLE_KEY, MENU_TITLE_KEY, CHOICE_KEYS, CHOICE_NAMES);
        setCollaborationEventListener(true);
        setCheckboxes(false);
        setExclusion(false);
        setItemView((byte) 1,
                3);
        setMarkupListener(true);
    }

    /**
     * Perform the specified command.
     *
     * @param choice The choice id for the command.
     */
    @Override
    public void choiceAction(int choice) {
        // The five filter choices share one dialog and differ only in the tab opened, because the
        // choice id is passed directly to showTab.
        switch (choice) {
            case CHOICE_AUTHOR:
            case CHOICE_ENTITY:
            case CHOICE_MODIFIED_DATE:
            case CHOICE_PAGE:
            case CHOICE_LAYER:
                // The flag blocks a second dialog while one is open; the finally block clears it
                // even when construct or showTab throws, so the menu cannot stay locked.
                if (!dialogOpen) {
                    try {
                        final TreeSet authors = new TreeSet();
                        final TreeSet types = new TreeSet();
                        // Authors and filter types are gathered fresh from the current markups
                        // each time, so the dialog lists only values that are present; the
                        // TreeSets keep them in natural order.
                        gatherEntityInfo(getMarkupBean(), authors, types);

                        if (filterProperties == null) {
                            filterProperties = new MrkFilterProperties();
                        }
                        // The properties get the frame's current profile before the dialog is
                        // built, and their profile entries are added back to the frame after a
                        // confirmed dialog.
                        filterProperties.setProfile(getFrame().getProfile());
                        final FilterEntitiesDialog dialog = new FilterEntitiesDialog(getFrame(),
                                localizeKeys(FILTER_PROPERTY_KEYS),
                                authors,
                                types,
                                getPerformer().getPagesNumber(),
                                getPerformer().getPage(),
                                getMarkupBean().getMarkups(),
                                filterProperties);
                        dialogOpen = true;
                        dialog.construct();
                        dialog.showTab(choice);
                        // Only a confirmed dialog stores, applies and broadcasts the settings, and
                        // it applies them locally before sending them; otherwise visibility is
                        // left unchanged.
                        if (dialog.getResult()) {
                            // store the changed filter properties in the frame profile.
                            final WIN_INIENTRY[] profile = filterProperties.getProfile();
                            getFrame().getProfile().add(profile);
                            filterEntityVisibility(filterProperties);
                            broadcastFilterChange();
                        }
                    } finally {
                        dialogOpen = false;
                    }
                }
                break;

            // Clears the local filter, then broadcasts an event with a null parameter;
            // parseFilterProperties turns a null table into null, and onCollaborationEvent answers
            // that by showing all entities.
            case CHOICE_SHOW_ALL:
                showAllEntities();
                broadcastShowAll();
                break;

        }
    }

    // For read only user this menu will never be active.
    @Override
    protected void setEnabled(boolean val) {
        // In a read-only session the menu is forced off whatever val says; otherwise enabling it
        // also refreshes the show-all item.
        if (isReadOnlySession()) {
            super.setEnabled(false);
        } else {
            super.setEnabled(val);
            if (val) {
                updateChoiceEnablement();
            }
        }
    }

    /**
     * Returns true if we are in a collaboration session and the user is a
     * a participant rather than controller.
     */
    private boolean isReadOnlySession() {
        // False outside a session, so a user working alone is never treated as read-only.
        return isInClbSession() && (!getPerformer().getCollaborationBean().isController());
    }

    private void updateChoiceEnablement() {
        if (!getPerformer().isMarkupVisible()) {
            setEnabledChoice(CHOICE_SHOW_ALL, false);
        }
        // This branch decides the final state: show-all is off in a read-only session and
        // otherwise follows filterActive, whatever the markup-visibility check above set.
        if (this.isReadOnlySession()) {
            setEnabledChoice(CHOICE_SHOW_ALL, false);
        } else {
            setEnabledChoice(CHOICE_SHOW_ALL, filterActive);
        }
    }

    /**
     * Send the filter settings to the other participants.
     */
    private void broadcastFilterChange() {

        // Capacity 5 with load factor 1 fits the five keys without rehashing; Hashtable rejects
        // null values, so each getter below must return a non-null value.
        final Hashtable hiddenProp = new Hashtable(5, 1);

        hiddenProp.put(KEY_HIDE_AUTHORS, filterProperties.getAuthorsToHide());
        hiddenProp.put(KEY_HIDE_ENTITIES, filterProperties.getTypesToHide());
        // Sent as {range type, first date, second date}; the receiver unboxes element 0 and casts
        // elements 1 and 2 to String.
        hiddenProp.put(KEY_SHOW_MODIFIED_DATES, new Object[]{
                new Integer(filterProperties.getModifiedRangeTypeToShow()),
                filterProperties.getModifiedDate1ToShow(),
                filterProperties.getModifiedDate2ToShow()
        });

        // Sent as {range type, first page, last page}; the receiver pairs these with its own
        // current page, not the sender's.
        hiddenProp.put(KEY_SHOW_PAGES, new Object[]{
                new Integer(filterProperties.getPageRangeTypeToShow()),
                new Integer(filterProperties.getFirstPageToShow()),
                new Integer(filterProperties.getLastPageToShow())});
        // Layers travel by name, not as MarkupLayer objects, because the receiver resolves the
        // names against its own markups with findLayersByName.
        hiddenProp.put(KEY_HIDE_LAYERS, getLayerNamesToHide());

        final MarkupBroadcaster broadcaster = getMarkupBean().getMarkupBroadcaster();
        if (broadcaster != null) {
            // Without a broadcaster the filter stays local and no other participant is told.
            broadcaster.notifyListeners(new MarkupEvent(this, 25,
                    hiddenProp));
        }
    }

    /**
     * Builds a HashSet of names, so two hidden layers with the same name send one entry.
     */
    private Set getLayerNamesToHide() {
        final Set hiddenLayerNames = new HashSet();
        final Set hiddenLayers = filterProperties.getLayersToHide();
        for (Iterator it = hiddenLayers.iterator(); it.hasNext();) {
            final MarkupLayer layer = (MarkupLayer) it.next();
            hiddenLayerNames.add(layer.getName());
        }

        return hiddenLayerNames;
    }

    /**
     * Send request to show all elements to the other participants.
     */
    private void broadcastShowAll() {
        final MarkupBroadcaster broadcaster = getMarkupBean().getMarkupBroadcaster();
        if (broadcaster != null) {
            broadcaster.notifyListeners(new MarkupEvent(this, 25,
                    null));
        }
    }

    @Override
    public void onCollaborationEvent(CollaborationEvent e) {
        // Events 6, 11 and 12 re-evaluate enablement from controller status; event 7 re-enables
        // the menu only once the user is no longer in a session.
        switch (e.getEvent()) {
            case 6:
            case 11:
            case 12:
                setEnabled(isInClbModeAndController());
                break;

            case 7:
                if (!isInClbSession()) {
                    setEnabled(true);
                }
                break;

            case 16:
                // Only read-only participants apply remote filter settings, so the controller does
                // not re-apply a filter it sent itself.
                if (isReadOnlySession()) {
                    final RemoteMarkupEvent remoteEvent = (RemoteMarkupEvent) e.getParameter();

                    if (remoteEvent.getEvent() == 24) {
                        // A null table yields null properties, which means show everything;
                        // anything else is applied as a new filter without touching the static
                        // filterProperties.
                        final MrkFilterProperties prop = parseFilterProperties((Hashtable) remoteEvent.getParameter(), getPerformer(), getMarkupBean());
                        if (prop == null) {
                            showAllEntities();
                        } else {
                            filterEntityVisibility(prop);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Takes the received filter properties and parses them back into a MrkFilterProperties.
     */
    static MrkFilterProperties parseFilterProperties(Hashtable filterProp, VueBean vuebean, MarkupBean markupBean) {
        // Expects a table holding all five keys with the shapes written by broadcastFilterChange;
        // the vuebean supplies the receiver's current page and markupBean resolves layer names
        // into local layers.
        MrkFilterProperties pFilterProperties = null;
        if (filterProp == null) {
            // show all option.
        } else {
            pFilterProperties = new MrkFilterProperties();
            pFilterProperties.setAuthorsToHide((Set) filterProp.get(KEY_HIDE_AUTHORS));
            pFilterProperties.setTypesVisibility((Set) filterProp.get(KEY_HIDE_ENTITIES));
            final Object[] dates = (Object[]) filterProp.get(KEY_SHOW_MODIFIED_DATES);
            pFilterProperties.setModifiedDatesToShow(((Integer) dates[0]).intValue(), (String) dates[1], (String) dates[2]);
            final Object[] pages = (Object[]) filterProp.get(KEY_SHOW_PAGES);
            final int currentPage = vuebean.getPage();
            // Example: received {range type, 2, 5} on a receiver viewing page 3 becomes
            // setPagesToShow(range type, 3, 2, 5).
            pFilterProperties.setPagesToShow(((Integer) pages[0]).intValue(), currentPage, ((Integer) pages[1]).intValue(), ((Integer) pages[2]).intValue());
            final Set layerNames = (Set) filterProp.get(KEY_HIDE_LAYERS);
            final Set hiddenLayers = findLayersByName(layerNames, markupBean);
            pFilterProperties.setLayersToHide(hiddenLayers);
        }
        return pFilterProperties;
    }

    /**
     * Finds the layers having the specified names and returns them in a set.
     *
     * @param names      set of strings which are names of layers.
     * @param markupBean the markup Bean.
     * @return set of layers that match the specified names in the set.
     */
    private static Set findLayersByName(Set names, MarkupBean markupBean) {

        // Scans every layer of every markup, skipping null markups and null layer arrays; layers
        // sharing a name in different markups all match, and names with no local layer are
        // dropped.
        Set result = new HashSet();
        final Markup[] markups = markupBean.getMarkups();
        for (int m = 0; markups != null && m < markups.length; m++) {
            final MarkupLayer[] allLayers = markups[m] == null ? null : markups[m].getLayers();
            for (int i = 0; allLayers != null && i < allLayers.length; i++) {
                if (names.contains(allLayers[i].getName())) {
                    result.add(allLayers[i]);
                }
            }
        }
        return result;
    }

    /**
     * Disables the menu for participants that are not the controller.
     */
    @Override
    public void onMarkupEvent(MarkupEvent e) {
        // After the inherited handling, event 6 disables the menu again for a read-only
        // participant, so the menu stays off for that user.
        super.onMarkupEvent(e);
        if (e.getEvent() == 6 && isReadOnlySession()) {
            setEnabled(false);
        }
    }

    @Override
    public void onMarkupEvent(VueEvent e) {
        // Event 12000 writes a default profile into the frame and resets the shared page settings,
        // but it does not re-apply visibility, so entities already hidden stay hidden until the
        // next filter or show-all.
        super.onMarkupEvent(e);
        // Reset the stored filter profile and show all pages.
        if (e.getEvent() == 12000) {
            final WIN_INIENTRY[] profile = (new MrkFilterProperties()).getProfile();
            getFrame().getProfile().add(profile);
            if (filterProperties == null) {
                filterProperties = new MrkFilterProperties();
            }
            filterProperties.setPagesToShow(0, 1, 1, 1);
        }
    }

    /**
     * Keeps input order, so dialog label i is the localized text of key i.
     */
    private static String[] localizeKeys(String[] keys) {
        final String[] result = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = localize(keys[i]);
        }
        return result;
    }

    // this method is used by the FilterVisibility class.
    private boolean isFilterTypeHidden(MrkFilterProperties prop, int entitytype, String udeName, String className, boolean isEmbededObj, boolean isFilledShape) {
        // Maps the entity through toFilterType and asks the properties; an unmapped entity arrives
        // there as -1.
        int markupFilterType = toFilterType(entitytype, udeName, className, isEmbededObj, isFilledShape);
        return prop.isHiddenFilterType(markupFilterType);
    }

    // This method does the conversion of MarkupEntity type to markup filter type; -1 if the type is not mapped.
    private static int toFilterType(int entitytype, String udeName, String className, boolean isEmbededObj,
                                    boolean isFilledShape) {
        // Most entity types map to one fixed filter type. Type 7 splits on fill (12 if filled,
        // else 4), type 10 splits on embedding (22 if embedded, else 0), and type 25 depends on
        // the UDE name. Different inputs can share a result: entity type 13 and the distance UDEs
        // all give 17. Anything else returns -1.
        int markupFilterType = -1;
        switch (entitytype) {
            case 2:
                markupFilterType = 1;
                break;

            case 3:
                markupFilterType = 10;
                break;

            case 4:
                markupFilterType = 3;
                break;

            case 5:
                markupFilterType = 6;
                break;

            case 6:
                markupFilterType = 7;
                break;

            case 7:
                if (isFilledShape) {
                    markupFilterType = 12;
                } else {
                    markupFilterType = 4;
                }
                break;

            case 8:
                markupFilterType = 8;
                break;

            case 9:
                markupFilterType = 13;
                break;

            case 10:
                if (isEmbededObj) {
                    markupFilterType = 22;
                } else {
                    markupFilterType = 0;
                }
                break;

            case 11:
                markupFilterType = 2;
                break;

            case 12:
                markupFilterType = 21;
                break;

            case 13:
                markupFilterType = 17;
                break;

            case 14:
                markupFilterType = 20;
                break;

            case 15:
                markupFilterType = 19;
                break;

            case 25:
                // deal with all UDE types
                markupFilterType = udeNameToFilterType(udeName, className);
                break;

            default:
                //ignore them
                break;
        }

        return markupFilterType;
    }

    // convert the UDE name to markup filter type.
    private static int udeNameToFilterType(String udeName, String className) {
        // Names are compared case-insensitively, e.g. "UDE_SYM.DLL" gives 14. The group UDE and
        // unknown names stay -1 and so reach the debug message below.
        int markupFilterType = -1;
        if (udeName.equalsIgnoreCase("ude_clud.dll")) {
            markupFilterType = 9;
        } else if (udeName.equalsIgnoreCase("ude_lder.dll")) {
            markupFilterType = 11;
        } else if (udeName.equalsIgnoreCase("ude_dist.dll")
                || udeName.equalsIgnoreCase("ude_cdis.dll")) {
            markupFilterType = 17;
        } else if (udeName.equalsIgnoreCase("ude_area.dll")) {
            markupFilterType = 18;
        } else if (udeName.equalsIgnoreCase("ude_grop.dll")) {
            // group entities get no filter type
        } else if (udeName.equalsIgnoreCase("ude_dm.dll")) {
            markupFilterType = 16;
        } else if (udeName.equalsIgnoreCase("ude_signoff.dll")) {
            markupFilterType = 15;
        } else if (udeName.equalsIgnoreCase("ude_sym.dll")) {
            markupFilterType = 14;
        } else if (udeName.equalsIgnoreCase("ude_angd.dll")) {
            markupFilterType = 19;
        } else if (udeName.equalsIgnoreCase("ude_arcd.dll")) {
            markupFilterType = 20;
        } else if (udeName.equalsIgnoreCase("ude_ldim.dll")) {
            markupFilterType = 17;
        }

        // ude_3dlder.dll is the collection of 3D entities. Filter them further
        else if (udeName.equalsIgnoreCase("ude_3dlder.dll")) {
            // className comes from getClass().getName(), so the suffix check matches whatever the
            // package is; any other class from this UDE falls back to 11.
            if (className.endsWith("Markup3DText")) {
                markupFilterType = 10;
            } else if (className.endsWith("Markup3DNote")) {
                markupFilterType = 13;
            } else if (className.endsWith("Markup3DVertex")) {
                markupFilterType = 21;
            } else {
                markupFilterType = 11;
            }
        }

        // Uses the same 0..22 bound that EntityInfoCollector uses, so a value outside it never
        // appears in the dialog's type list.
        if (markupFilterType < 0 || markupFilterType >= 23) {
            Messages.debugMsg("translateUDENameToFilterType: unrecognized UDE name.");
        }
        return markupFilterType;
    }

    /**
     * Remove all filtering for all the entity types.
     */
    public void showAllEntities() {
        // The selection is cleared before every entity is made visible; then filterActive is
        // reset, so show-all turns off, and the bean is notified and repainted.
        final ShowAllVisibility visibility = new ShowAllVisibility();
        getMarkupBean().selectionClear();
        forEachEntity(getMarkupBean(), visibility);
        filterActive = false;
        updateChoiceEnablement();
        getMarkupBean().notifyMarkupChanged();
        getMarkupBean().repaint();
    }

    /**
     * Apply the filter specified in the properties.
     */
    public void filterEntityVisibility(MrkFilterProperties prop) {
        // A new visitor per call starts with hiddenFound false, so filterActive reflects only this
        // pass; clearing the selection first avoids leaving hidden entities selected.
        final FilterVisibility visibility = new FilterVisibility(prop);
        getMarkupBean().selectionClear();
        forEachEntity(getMarkupBean(), visibility);

        filterActive = visibility.hasHiddenEntities();
        updateChoiceEnablement();
        getMarkupBean().notifyMarkupChanged();
        getMarkupBean().repaint();
    }

    /**
     * Fill the author and entity type set with information about the
     * authors and entity types of the markup in markupBean.
     */
    public static void gatherEntityInfo(MarkupBean markupBean, Set authorSet, Set typeSet) {
        // Adds to the caller's sets without clearing them, and child entities are included because
        // forEachEntity recurses.
        final EntityInfoCollector collector = new EntityInfoCollector(authorSet, typeSet);
        forEachEntity(markupBean, collector);
    }

    /**
     * Call visitor.visit on each of the entities in the markup.
     */
    private static void forEachEntity(MarkupBean markupBean, EntityVisitor visitor) {
        // Null markup arrays, markups, layer arrays, entity arrays and entries are all skipped.
        // Entities are fetched per layer from the bean.
        final Markup[] markups = markupBean.getMarkups();
        if (markups == null) {
            return;
        }

        for (int i = 0; i < markups.length; i++) {
            final Markup markup = markups[i];
            if (markup == null) {
                continue;
            }

            final MarkupLayer[] layers = markup.getLayers();
            if (layers == null) {
                continue;
            }

            for (int j = 0; j < layers.length; j++) {
                final MarkupEntity[] entities = markupBean.getMarkupEntities(layers[j]);
                if (entities == null) {
                    continue;
                }

                for (int k = 0; k < entities.length; k++) {
                    final MarkupEntity entity = entities[k];
                    if (entity != null) {
                        visitEntity(entity, visitor);
                    }
                }
            }
        }
    }

    /**
     * Visit the entity and all of its children.  Children are visited
     * before the parent.
     */
    private static void visitEntity(MarkupEntity entity, EntityVisitor visitor) {
        // Post-order recursion: FilterVisibility depends on each child already having its new
        // visibility when its parent is visited.
        final int numChildren = entity.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            visitEntity(entity.getChild(i), visitor);
        }

        visitor.visit(entity);
    }

    /**
     * Interface for processors of the markup entities.
     */
    private interface EntityVisitor {
        void visit(MarkupEntity entity);
    }

    /**
     * Check to see if the MarkupEntity is a filled shape.
     */
    private static boolean isFilledEntity(MarkupEntity entity) {
        // True only for a MarkupEntityImpl of entity type 7 whose spec has fill type 2; null,
        // other classes and other types give false.
        boolean isFilledEntity = false;

        if (entity != null
                && entity instanceof MarkupEntityImpl
                && ((MarkupEntityImpl) entity).getEntityType() == 7) {
            final MarkupEntitySpec spec = ((MarkupEntityImpl) entity).getEntitySpec();
            final int fillType = spec.getFillType();
            if (fillType == 2) {
                isFilledEntity = true;
            }
        }
        return isFilledEntity;
    }

    /**
     * Collect the information about a particular entity.
     */
    private static class EntityInfoCollector implements EntityVisitor {
        private Set authorNames = null;
        private Set filterTypes = null;

        public EntityInfoCollector(Set authors, Set types) {
            this.authorNames = authors;
            this.filterTypes = types;
        }

        @Override
        public void visit(MarkupEntity entity) {
            // Every visited entity contributes its author, but only MarkupEntityImpl entities
            // contribute a filter type.
            authorNames.add(entity.getAuthorName());
            // translate the entity type to markup filter type
            if (entity instanceof MarkupEntityImpl) {
                final int entitytype = ((MarkupEntityImpl) entity).getEntityType();
                final String udeName = ((MarkupEntityImpl) entity).getUDEName();
                final String className = entity.getClass().getName();
                boolean isEmbededObj = false;
                if (entitytype == 10) {
                    // A MarkupEntityImpl of type 10 is cast to Hyperlink to read its embedded
                    // flag.
                    isEmbededObj = ((Hyperlink) entity).isEmbeded();
                }
                final int markupFilterType = toFilterType(entitytype, udeName, className, isEmbededObj, isFilledEntity(entity));
                // Unmapped types (-1), which include the group UDE, are left out, so the dialog
                // never offers them.
                if (markupFilterType >= 0 && markupFilterType < 23) {
                    filterTypes.add(new Integer(markupFilterType));
                }
            }
        }
    }

    /**
     * Visitor which filters entities based on the filter properties.
     */
    private class FilterVisibility implements EntityVisitor {
        private MrkFilterProperties filterProperties = null;
        private boolean hiddenFound = false;

        public FilterVisibility(MrkFilterProperties properties) {
            filterProperties = properties;
        }

        @Override
        public void visit(MarkupEntity entity) {
            // Children were already visited, so one visible child makes the parent visible at
            // once, skipping its own author, date, page, layer and type checks and leaving
            // hiddenFound untouched. An entity with children is assumed to be a MarkupEntityImpl.
            final int numChildren = entity.getChildCount();
            if (numChildren > 0) {
                final MarkupEntityImpl mEntityImpl = (MarkupEntityImpl) entity;
                for (int i = 0; i < numChildren; i++) {
                    if (mEntityImpl.getChild(i).isVisible()) {
                        entity.setVisible(true);
                        return;
                    }
                }
            }

            boolean visible = true;

            // An entity that reaches this point is hidden if any of the author, date, page or
            // layer tests hides it. Otherwise, a MarkupEntityImpl still faces the type test, while
            // other classes stay visible.
            if (filterProperties.isHiddenAuthor(entity.getAuthorName())
                    || filterProperties.isHiddenDate(entity.getModificationDate())
                    || filterProperties.isHiddenPage(entity.getPage())
                    || filterProperties.isHiddenLayer(entity.getMarkupLayer())) {
                visible = false;
            } else if (entity instanceof MarkupEntityImpl) {
                final int entitytype = ((MarkupEntityImpl) entity).getEntityType();
                final String udeName = ((MarkupEntityImpl) entity).getUDEName();
                // A group only gets here when none of its children is visible, or when it has no
                // children.
                if (isGroupUde(entitytype, udeName)) {
                    // a group without visible children is hidden.
                    visible = false;
                } else {
                    final String className = entity.getClass().getName();
                    boolean isEmbededObj = false;
                    if (entitytype == 10) {
                        isEmbededObj = ((Hyperlink) entity).isEmbeded();
                    }
                    if (isFilterTypeHidden(filterProperties, entitytype, udeName, className, isEmbededObj, isFilledEntity(entity))) {
                        visible = false;
                    }
                }
            }
            entity.setVisible(visible);

            // Sticky: one hidden entity anywhere marks the whole pass as filtered.
            if (!visible) {
                hiddenFound = true;
            }
        }

        public boolean hasHiddenEntities() {
            return hiddenFound;
        }

        /**
         * Returns true if the entity is a group UDE entity.
         */
        private boolean isGroupUde(int entityType, String udeName) {
            // Compared case-sensitively here, while udeNameToFilterType ignores case.
            return entityType == 25
                    && "ude_grop.dll".equals(udeName);
        }
    }

    /**
     * Visitor for resetting the visibility of all of the entities.
     */
    private class ShowAllVisibility implements EntityVisitor {
        @Override
        public void visit(MarkupEntity entity) {
            // Every entity, child or parent, is made visible with no filter checks.
            entity.setVisible(true);
        }
    }
}
