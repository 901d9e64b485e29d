/*
 * Shows the 3D model's entity hierarchy as a one-column table tree placed inside a toolbar, and
 * keeps it in step with the viewer in both directions. When the tree's toolbar becomes visible or
 * the page's file events arrive, refreshTreeForContext calls clearTree and then buildTree, which
 * calls buildNodes recursively; each built node is recorded in entityNodeMap so viewer entities
 * can be mapped back to tree rows. Viewer selection and visibility events update the tree through
 * onModelEvent. Tree selection goes back to the viewer's selector through actionPerformed, with
 * the selectionSyncing flag stopping the echo. When nodes are built on demand, a subtree is
 * replaced by one placeholder node, and TreeNodeData.getValueAt builds the real children the first
 * time the tree asks for the placeholder's value.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.PopupTrigger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Besides the expand/collapse menu, the PopupTrigger methods near the end supply the popup name
 * and the tree as the single popup component.
 */
public class SMActionBaseModelTree extends VueActionMultiMenu implements PopupTrigger {

    // Initial tree expansion level.
    private static final int DEFAULT_EXPAND_LEVEL = 3;

    // Tree popup menu item indices.
    private static final int EXPAND_ALL_INDEX = 0;
    /**
     * Evaluates to 1; both index constants must match the positions in MENU_ACTION_NAMES and
     * ACTION_KEYS, because choiceAction receives the chosen item's index.
     */
    private static final int COLLAPSE_ALL_INDEX = EXPAND_ALL_INDEX + 1;

    // Menu item names.
    private static final String[] MENU_ACTION_NAMES =
        {
            "ExpandAllChildren",
            "CollapseAllChildren"
        };

    // Menu item keys.
    private static final String[] ACTION_KEYS =
        {
            "EXPAND_ALL_CHILDREN",
            "COLLAPSE_ALL_CHILDREN"
        };

    /**
     * Maps a resource load id to an Object[3] of title, icon and tooltip; loadResourceEntry fills
     * it lazily and never removes entries.
     */
    private final HashMap resourceCache = new HashMap();

    protected static final int MODE_ENTITY = 0;
    protected static final int MODE_PMI = 1;

    // Model tree pane component dimension.
    protected static final int ROW_HEIGHT = 30;
    protected static final int COLUMN_WIDTH = 25;
    protected static final int MIN_PANE_WIDTH = 140;
    /**
     * Used both as the preferred width of the tree's only column and as the scroll pane's
     * preferred width and height, giving a 220 x 220 pane.
     */
    protected static final int PANE_SIZE = 220;

    // Tree related variables.
    private CTableTree modelTree = null;
    private CScrollPane modelScrollPane = null;
    /**
     * Hidden root (setRootVisible(false)) whose user object carries a TreeNodeData with no entity;
     * the model's root entity hangs under a child of it.
     */
    private CMutableTreeNode rootNode = null;

    // Ancestor toolbar holding model tree pane.
    private CToolBar contextToolBar = null;

    // Used for listening to ancestor toolbar visibility changes.
    private ComponentAdapter visibilityListener = null;

    // Store 3D viewer index of 3D page associated with last refreshed tree.
    private int currentPage = -1;

    // Initial tree expansion level.
    private int expandTreeLevel = DEFAULT_EXPAND_LEVEL;

    // Don't build node on demand.
    private boolean buildNodeOnDemand = false;

    /**
     * True only while setRowsExpanded repaints after an expand, so that placeholders expanded
     * during that repaint are built with their whole subtree rather than one level.
     */
    private boolean expandingAllChildren = false;

    /**
     * Default selection color captured when the tree is created; applyTreeFrameProperties falls
     * back to it when the frame gives no color.
     */
    private Color selectionBackground = null;

    // Hashtable maps VueEntity -> TreeNodeData.
    private Hashtable entityNodeMap = new Hashtable();

    // Set while the viewer selection is applied to the tree, so that the resulting tree
    // action events are ignored.
    private boolean selectionSyncing = false;

    /**
     * The key and name arrays are passed in the same order as the EXPAND_ALL_INDEX and
     * COLLAPSE_ALL_INDEX constants.
     */
    public SMActionBaseModelTree() {
        super((String) null, null, (String) null, ACTION_KEYS, MENU_ACTION_NAMES);
        setExclusion(false);
        setItemView((byte) 0, 1);
        setModelListener(true);
    }

    @Override
    public void addViewToContext(Object view, String frameTitle) {
        // Only a toolbar receives the tree pane; every other kind of view is handled by the
        // superclass.
        if (view instanceof CToolBar) {
            attachTreeToToolBar((CToolBar) view);
        } else {
            super.addViewToContext(view, frameTitle);
        }
    }

    @Override
    public void removeViewFromContext(Object context) {
        // The pane and tree are torn down only for a toolbar context, but visibilityListener is
        // dropped for any context.
        super.removeViewFromContext(context);
        if (context instanceof CToolBar) {
            CToolBar toolbarContext = (CToolBar) context;
            toolbarContext.getName();
            if (modelScrollPane != null) {
                toolbarContext.remove(modelScrollPane);
                // Null out the pane and its toolbar.
                modelScrollPane = null;
                contextToolBar = null;
            }

            // clearTree runs before modelTree is nulled so that it can still unregister this
            // action from the tree.
            clearTree();
            modelTree = null;
            rootNode = null;
        }
        visibilityListener = null;
    }

    /**
     * Returns true if this view is visible in the current context.
     */
    public boolean isContextVisible() {
        // Gate for onModelEvent and actionPerformed: while the toolbar is hidden, model events are
        // dropped, and the visibility listener refreshes the tree when it is shown again.
        return contextToolBar != null && contextToolBar.isVisible();
    }

    public CMutableTreeNode getRoot() {
        return rootNode;
    }

    public CTableTree getModelTree() {
        return modelTree;
    }

    @Override
    public void choiceAction(int modeStatus) {
        // modeStatus is the menu item index; both items act on the tree's currently selected rows,
        // and any other index is ignored.
        switch (modeStatus) {
            case EXPAND_ALL_INDEX:
                setRowsExpanded(getSelectedRows(), true);
                break;
            case COLLAPSE_ALL_INDEX:
                setRowsExpanded(getSelectedRows(), false);
                break;
        }
    }

    /**
     * Expands or collapses the given rows and all their descendants.
     *
     * @param rows tree rows
     * @param isExpanded true to expand, false to collapse
     * @return true if any node changed its expansion state
     */
    private boolean setRowsExpanded(final int[] rows, final boolean isExpanded) {
        // Null or empty rows return false without touching the tree. A selected node is only ever
        // opened here, never closed, while its descendants are set to either state. For example,
        // collapse-all on an expanded node leaves that node open and closes all its descendants.
        if (rows != null && rows.length != 0) {
            boolean expandingCompleted = false;
            // Store existing 3D selections to re-select after expand/collapse.
            VueEntity[] entities = getVue3DController().getSelector().get();
            for (int row = 0; row < rows.length; row++) {
                // Expand node
                CMutableTreeNode node = getNodeAtRow(rows[row]);
                if (isExpanded && !node.isExpanded()) {
                    node.setExpanded(isExpanded);
                    expandingCompleted = true;
                }
                // The recursive call is written first so the `||` never skips it once an earlier
                // change has been found.
                expandingCompleted = setSubtreeExpanded(node, isExpanded) || expandingCompleted;
            }
            // Repaint tree.
            if (expandingCompleted) {
                // The flag is reset in finally, so it holds only for code that runs synchronously
                // inside repaintTree, even if the repaint throws.
                expandingAllChildren = isExpanded;
                try {
                    repaintTree();
                } finally {
                    expandingAllChildren = false;
                }
                // Set 3D selections.
                getVue3DController().getSelector().set(entities);
            }
            return expandingCompleted;
        }
        return false;
    }

    /**
     * Depth-first walk over every descendant. It returns true if any node below node changed
     * state, and false for a null node or a leaf.
     */
    private boolean setSubtreeExpanded(CMutableTreeNode node, boolean setExpanded) {
        if (node == null) {
            return false;
        }
        boolean expandingCompleted = false;
        int numChild = node.getChildCount();
        for (int index = 0; index < numChild; index++) {
            CMutableTreeNode childNode = node.getChildNodeAt(index);
            if (childNode.isExpanded() != setExpanded) {
                childNode.setExpanded(setExpanded);
                expandingCompleted = true;
            }
            // The recursion is placed before the `||`, so the whole subtree is visited even after
            // a change is found.
            expandingCompleted = setSubtreeExpanded(childNode, setExpanded) || expandingCompleted;
        }
        return expandingCompleted;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            applyTreeFrameProperties();
            Object obj = event.getSource();
            if (!(obj instanceof CTableTree)) {
                // For popup menu
                super.actionPerformed(event);
                return;
            }
            // If view not visible then ignore.
            if (contextToolBar != null && contextToolBar.isVisible() && event instanceof CListActionEvent) {
                if (isInClbModeAndViewLocked()) {
                    return; // do not handle selection event
                }
                // While handleSelectionEvent is writing viewer selection into the tree, the
                // resulting events are not sent back to the selector, which would otherwise loop.
                if (!selectionSyncing) {
                    CListActionEvent listEvent = (CListActionEvent) event;
                    int editColumn = listEvent.getColumn();
                    // A click in any column after the first does not change the viewer selection;
                    // the tree selection is reset to match the viewer instead.
                    if (editColumn > 0) {
                        restoreSelection();
                        return;
                    }

                    setSelectedEntities(getSelectedEntities());
                }
            }
        } catch (Exception e) {
            Messages.debugMsg(100, "Exception while processing action event.", e);
        }
    }

    @Override
    public void onFileEvent(VueEvent vueEvent) {
        // Events from other threads are posted again to the event dispatch thread with the same
        // event, so the switch below always runs there.
        if (!GUIFactory.getUtilities().isEventDispatchThread()) { // the loading jobs tell their pages
            GUIFactory.getUtilities().invokeLater(() -> onFileEvent(vueEvent));
            return;
        }
        // Code 5 with a TRUE parameter is ignored, and otherwise it falls through to the refresh
        // shared with 1 and 18. Codes 6 and 19 empty the tree and disable the action, and all
        // other codes are ignored.
        switch (vueEvent.getEvent()) {
            case 5:
                if (Boolean.TRUE.equals(vueEvent.getParameter())) {
                    break;
                }
                // fall through to refresh the tree
            case 1:
            case 18:
                refreshTreeForContext();
                viewActivated();
                setEnabledByCurrentState();
                break;
            case 6:
            case 19:
                clearTree();
                repaintTree();
                setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setEnabledByCurrentState() {
        // The tree is disabled exactly while isInClbModeAndViewLocked holds and enabled otherwise;
        // nothing happens before the tree exists.
        if (isInClbModeAndViewLocked()) {
            if (modelTree != null) {
                modelTree.setEnabled(false);
            }
        } else {
            if (modelTree != null) {
                modelTree.setEnabled(true);
            }
        }
    }

    @Override
    public void onModelEvent(VueModelEvent modelEvent) {
        // Events are ignored unless the performer is on a 3D page and the tree's toolbar is
        // visible; this also ensures modelTree exists for the handlers below.
        if (!getPerformer().is3dPage() || !isContextVisible()) {
            return;
        }

        // Type 5 carries attribute changes, 9 selection changes and 28 row refreshes; other types
        // are ignored.
        switch (modelEvent.getType()) {
            case 5:
                handleAttributeChange(modelEvent);
                break;
            case 9:
                handleSelectionEvent(modelEvent);
                break;
            case 28:
                refreshTreeRows(modelEvent);
                break;
        }
    }

    /**
     * Handles entity attribute changes.
     *
     * @param modelEvent event
     */
    protected void handleAttributeChange(VueModelEvent modelEvent) {
        // The event argument is the changed attribute key. Only the three visibility keys matter,
        // and the target may be a single entity or an array of them.
        Object attribute = modelEvent.getArgument();
        if (!isVisibilityAttribute(attribute)) {
            return;
        }
        Object target = modelEvent.getTarget();
        if (target instanceof VueEntity) {
            VueEntity entity = (VueEntity) target;
            updateEntityVisibility(modelEvent, entity, attribute);
        } else if (target instanceof VueEntity[]) {
            VueEntity[] entities = (VueEntity[]) target;
            for (int index = 0; index < entities.length; index++) {
                updateEntityVisibility(modelEvent, entities[index], attribute);
            }
        }
    }

    /**
     * Keys are compared by identity, so only the exact constant objects match.
     */
    private final boolean isVisibilityAttribute(Object attribute) {
        return attribute == VueEntityAttributes.ATTRIB_VISIBILITY
            || attribute == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY
            || attribute == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY;
    }

    private final void updateEntityVisibility(VueModelEvent modelEvent, VueEntity entity, Object attribute) {
        // PMI tree visibility decides which nodes buildNodes creates, so the tree is rebuilt.
        // clearTree resets currentPage to -1 to force the rebuild, and for an array target the
        // rebuild repeats once per entity.
        if (attribute == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY) {
            // Need to rebuild the entire tree.
            clearTree();
            refreshTreeForContext();
        } else if (attribute == VueEntityAttributes.ATTRIB_VISIBILITY) {
            // Entities without a tree node, such as filtered ones or ones not yet built on demand,
            // are skipped.
            TreeNodeData nodeData = getNodeData(entity);
            if (nodeData == null) {
                return;
            }
            Boolean visible = (Boolean) entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
            // setUserAttribute is false so the viewer's own change is mirrored without being
            // written back; applyValue also pushes the value down to the node's children.
            nodeData.applyValue(visible, 0, false);
        }
    }

    /**
     * The target is cast to an entity array; null is tolerated by the loop guard. The selected
     * rows are saved first because the table refresh would otherwise lose them, and they are
     * restored only when some node's visibility actually changed.
     */
    protected void refreshTreeRows(VueModelEvent modelEvent) {
        //save the selected index
        int[] selectIndex = modelTree.getSelectedRows();
        VueEntity[] checkables = (VueEntity[]) modelEvent.getTarget();
        boolean needRefreshTable = false;
        for (int index = 0; checkables != null && index < checkables.length; index++) {
            TreeNodeData nodeData = getNodeData(checkables[index]);
            if (nodeData != null) {
                if (nodeData.updateVisibilityState()) {
                    needRefreshTable = true;
                }
            }
        }
        if (needRefreshTable) {
            modelTree.refresh(true);
            // Restore selections
            modelTree.setSelectedRows(selectIndex);
        }
    }

    /**
     * Expands the ancestors of each selected entity first so their rows exist, repaints once if
     * anything opened, then maps each entity to its row. Setting rows happens under
     * selectionSyncing so the resulting tree events are not applied to the viewer again. An empty
     * viewer selection simply clears the tree selection.
     */
    protected void handleSelectionEvent(VueModelEvent modelEvent) {
        applyTreeFrameProperties();
        VueEntity[] entities = getVue3DController().getSelector().get();
        if (entities == null || entities.length == 0) {
            modelTree.clearSelection();
            return;
        } else {
            selectionSyncing = true;
            try {
                boolean needRepaint = false;
                for (int index = 0; index < entities.length; index++) {
                    boolean expandedNeeded = expandAncestors(getNodeForEntity(entities[index]));
                    needRepaint = expandedNeeded || needRepaint;
                }
                if (needRepaint) {
                    repaintTree();
                }
                int[] rows = new int[entities.length];
                for (int index = 0; index < entities.length; index++) {
                    CMutableTreeNode node = getNodeForEntity(entities[index]);
                    rows[index] = getNodeRow(node);
                }
                modelTree.setSelectedRows(rows);
            } finally {
                selectionSyncing = false;
            }
        }
    }

    // Convenience method.
    protected Vue3DController getVue3DController() {
        return getPerformer().getController().get3DController();
    }

    /**
     * Null nodes are ignored; otherwise the tree is told this node's value changed and is
     * repainted.
     */
    protected void refreshNode(final CMutableTreeNode node) {
        if (node != null) {
            modelTree.nodeChanged(node);
            modelTree.repaint();
        }
    }

    /**
     * On the first request, three consecutive parts are read from the frame resource for loadId.
     * The order of the nextPart calls matters because each call consumes one part: title, icon
     * path, then tooltip. Later calls return the cached array.
     */
    protected final Object[] loadResourceEntry(String loadId) {
        Object[] result = (Object[]) resourceCache.get(loadId);
        if (result == null) {
            result = new Object[3];
            StringBuffer resources = Resources.loadFrameStringBuffer(loadId);
            result[0] = Resources.nextPart(resources); // Title
            result[1] = getIconFromPath(Resources.nextPart(resources)); //Icon path
            result[2] = Resources.nextPart(resources); // Tooltip
            // Cache result
            resourceCache.put(loadId, result);
        }
        return result;
    }

    protected final String getResourceString(String loadId) {
        return (String) loadResourceEntry(loadId)[0];
    }

    protected final CIcon getResourceIcon(String loadId) {
        return (CIcon) loadResourceEntry(loadId)[1];
    }

    /**
     * One title, matching the single column that TreeNodeData reports.
     */
    protected Object[] getColumnTitles() {
        return new Object[]
        {
            getResourceString("SMVIEW_MODEL_TREE_TITLE")
        };
    }

    /**
     * Creates the model tree node for the specified VueEntity. Override it to show properties different from the visibility.
     *
     * @param node entity node
     * @param entity entity
     * @return tree node
     */
    protected TreeNodeData createNodeData(CMutableTreeNode node, VueEntity entity) {
        // entity is null for the hidden root and for placeholders; getEntityIcon then falls back
        // to the component icon.
        return new TreeNodeData(node, entity, getEntityIcon(entity));
    }

    /**
     * Create model tree pane (if needed) and add it as tab to given ancestor.
     *
     * @param ancestor toolbar ancestor holding tree
     */
    protected void attachTreeToToolBar(CToolBar ancestor) {
        // The tree, root and scroll pane are created once and reused. Later calls only move the
        // pane and the visibility listener from the previous toolbar to the new one.
        if (modelTree == null || modelScrollPane == null) {
            registerContext(ancestor);
            rootNode = GUIFactory.createMutableTreeNode();
            rootNode.setUserObject(createNodeData(rootNode, null));
            rootNode.setExpanded(true);
            modelTree = GUIFactory.createTableTree(rootNode);
            modelTree.setNoFolders();
            modelTree.setRootVisible(false);
            modelTree.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            modelTree.setColumnTitles(getColumnTitles());
            modelTree.setPreferredColumnWidth(0, PANE_SIZE);
            //Mark the default background color and update tree
            selectionBackground = modelTree.getSelectionBackground();
            modelScrollPane = GUIFactory.createScrollPane(modelTree);
            modelScrollPane.setPreferredSize(new Dimension(PANE_SIZE, PANE_SIZE));
            modelScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
            modelTree.addMouseListener(new TreeRightClickListener());
        }
        try {
            if (contextToolBar != null) {
                // Removal from the previous toolbar is attempted only when it holds components,
                // and any failure there is logged so attaching can still go on.
                if (contextToolBar.getToolbarComponentCount() > 0) {
                    contextToolBar.remove((Component) modelScrollPane);
                }
                if (visibilityListener != null) {
                    ((Component) contextToolBar).removeComponentListener(visibilityListener);
                }
            }
        } catch (Exception e) {
            Messages.debugMsg(100, "Exception while removing tree from old context!", e);
        }

        // Both hide and show call refreshTreeForContext: when hidden it finds the toolbar
        // invisible and clears the tree, and when shown it rebuilds.
        visibilityListener = new ComponentAdapter() {

            @Override
            public void componentHidden(ComponentEvent visiblityEvent) {
                // If tree hidden in ancestor then clear tree to save CPU.
                refreshTreeForContext();
            }

            @Override
            public void componentShown(ComponentEvent visiblityEvent) {
                refreshTreeForContext();
            }
        };
        // contextToolBar must be set before any refresh, because refreshTreeForContext and
        // isContextVisible test its visibility.
        contextToolBar = ancestor;
        ((Component) contextToolBar).addComponentListener(visibilityListener);
        ((Component) modelScrollPane).setName(getModelPaneName());
        contextToolBar.add(modelScrollPane);
        if (contextToolBar instanceof CTabbedPane) {
            ((CTabbedPane) contextToolBar).setSelectedComponent((Component) modelScrollPane);
        }
        // The 3D mode's tool bars come once OpenGL is up, often after the page's file events
        // (1/18): a page loaded before is shown in the tree now.
        if (getPerformer() != null && getPerformer().isPageLoaded()) {
            refreshTreeForContext();
        }
    }

    /**
     * The pane name is the first part of the same resource used for the column title, read again
     * on each call rather than from the cache.
     */
    public static final String getModelPaneName() {
        return Resources.nextPart(Resources.loadFrameStringBuffer("SMVIEW_MODEL_TREE_TITLE"));
    }

    /**
     * Does nothing without a performer. On a visible 3D page the tree is rebuilt only when the
     * page number differs from currentPage or the model's root entity has no node; every other
     * case clears it.
     */
    protected void refreshTreeForContext() {
        if (getPerformer() == null) {
            return;
        }
        if (getPerformer().is3dPage() && contextToolBar != null && contextToolBar.isVisible()) {
            //Check if the tree need to refresh.
            int performerPage = getPerformer().getPage();
            // The tree is rebuilt when the page or its model changes (a regenerated page has a new
            // model); clearTree resets currentPage to -1 so the next visible refresh always rebuilds.
            if (currentPage != performerPage || getNodeData(getVue3DController().getVueEntity()) == null) {
                // Rebuild the tree for the new page.
                clearTree();
                // The root was made invisible at creation, so fromAll is false and the model's
                // root entity goes under a new child of the hidden root.
                buildTree(modelTree.isRootVisible());
                currentPage = performerPage;
                repaintTree();
                // Selection is restored before the tree's action listener is added back, so
                // restoring it does not echo into actionPerformed. clearTree removed the listener,
                // so it is never registered twice.
                restoreSelection();
                modelTree.addActionListener(this);
            }
        } else {
            clearTree();
        }
    }

    protected void clearTree() {
        // Resetting to -1 makes the next visible refresh rebuild regardless of page.
        currentPage = -1;
        // Remove entries.
        getEntityNodeMap().clear();
        // Removes all children.
        if (rootNode != null) {
            // Children are removed from the last index down so the remaining indices stay valid
            // while removing.
            for (int index = rootNode.getChildCount() - 1; index >= 0; index--) {
                rootNode.remove(index);
            }
        }
        if (modelTree != null) {
            modelTree.removeActionListener(this);
        }
    }

    /**
     * Builds the tree from the model's root entity, directly under the tree root or under a new child of it.
     */
    protected void buildTree(boolean fromAll) {
        // Check config and control for constructing the model tree on demand.
        expandTreeLevel = getProfile().getInteger("Options", "ExpandTreeLevel", DEFAULT_EXPAND_LEVEL);
        buildNodeOnDemand = getProfile().getBoolean("Options", "ConstructTreeOnDemand", false);
        VueEntity rootEntity = getVue3DController().getVueEntity();
        if (fromAll) {
            // The last argument is true when building the full tree, so with on-demand building
            // the root entity's node starts with only a placeholder child.
            buildNodes(rootNode, rootEntity, 0, !isBuildNodeOnDemand());
        } else {
            CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
            rootNode.add(childNode);
            childNode.setParentNode(rootNode);
            buildNodes(childNode, rootEntity, 0, !isBuildNodeOnDemand());
        }
    }

    /**
     * Build the node and all its children if exist.
     *
     * @param fromAll false to add only a placeholder child when building on demand
     */
    protected void buildNodes(CMutableTreeNode node, VueEntity rootEntity, int level, boolean fromAll) {
        // The node's data is registered in entityNodeMap before its children are built; null node
        // or entity returns at once. Worked example with the default level 3: nodes at levels 0, 1
        // and 2 are expanded and level 3 nodes collapsed. Because level is incremented once before
        // the loop, all children of a level-2 node receive level 3.
        if (node == null || rootEntity == null) {
            return;
        }
        // set the user object to the node
        TreeNodeData nodeData = createNodeData(node, rootEntity);
        node.setUserObject(nodeData);
        entityNodeMap.put(rootEntity, nodeData);
        // construct the child nodes
        VueEntity[] children = rootEntity.getChildren();
        if (children != null) {
            // When building on demand, nodes stay collapsed except during an expand-all repaint.
            if (isBuildNodeOnDemand()) {
                //If need expanding all children, expand them.
                if (isExpandingAllChildren()) {
                    node.setExpanded(true);
                } else {
                    node.setExpanded(false);
                }
            } else {
                // Part nodes are not expanded by level.
                if (rootEntity.getType() != 3) {
                    node.setExpanded(level < expandTreeLevel);
                }
            }
            // Since we are constructing a child for this node, then increase depth by one.
            level++;
            for (int i = 0; i < children.length; i++) {
                VueEntity entity = children[i];
                // Skip PMI entities hidden in the tree.
                if (entity.getType() == 5) {
                    int profileType = entity.getSubType();
                    if (profileType == 6 && !hasVisibleChildren(children[i])) {
                        // Skip if there are no visible children otherwise add a node.
                        continue;
                    } else if (profileType != 6 && !isPmiTreeVisible(profileType)) {
                        // Skip if entity is not visible in tree.
                        continue;
                    }
                }
                if (children[i].getType() != 6 || isPmiTreeVisible(16)) {
                    // Append the sub-tree of the entity.
                    // When building on demand, append a temporary child instead.
                    if (isBuildNodeOnDemand() && !fromAll) {
                        addPlaceholderNode(node);
                        return;
                    } else {
                        CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
                        node.add(childNode);
                        childNode.setParentNode(node);
                        // Children get a full build when on-demand building is off or an
                        // expand-all is running; otherwise each child builds itself and stops at a
                        // placeholder.
                        buildNodes(childNode, children[i], level, !isBuildNodeOnDemand() || isExpandingAllChildren());
                    }
                }
            }
        }
    }

    /**
     * Construct and append a temporary child for the specified parent node. It might need to be replaced later.
     *
     * @param node the node to add temporary child node
     */
    protected void addPlaceholderNode(CMutableTreeNode node) {
        // A null node is ignored. The placeholder's data has a null entity, which is how
        // TreeNodeData.getValueAt recognizes it.
        if (node == null) {
            return;
        }
        CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
        node.add(childNode);
        childNode.setParentNode(node);
        childNode.setUserObject(createNodeData(childNode, null)); // Placeholder data without an entity
    }

    /**
     * Checks whether any descendant of the specified entity is visible in the model tree.
     *
     * @param entity entity to check
     * @return true if should be shown
     */
    private boolean hasVisibleChildren(VueEntity entity) {
        // Recursive and short-circuits on the first visible descendant. A type 6 child is tested
        // as subtype 16, matching the check in buildNodes. A child with subtype 6 is not tested
        // itself; only its own descendants decide.
        VueEntity[] children = entity.getChildren();
        if (children == null || children.length == 0) {
            return false;
        }
        boolean result = false;
        for (int index = 0; !result && index < children.length; index++) {
            VueEntity child = children[index];
            int profileType = (child.getType() == 6) ? 16 : child.getSubType();
            if (profileType != 6) {
                result = isPmiTreeVisible(profileType);
            }
            if (!result) {
                // Check the children of the child.
                result = hasVisibleChildren(child);
            }
        }
        return result;
    }

    /**
     * Returns whether the specified entity type should be visible in the model tree.
     *
     * @param subType entity type
     * @return true to show PMI type in model tree, otherwise false
     */
    protected boolean isPmiTreeVisible(int subType) {
        // The root entity's effective attribute is a boolean array indexed by profile type. A
        // missing array or a profile type outside its range counts as visible.
        boolean[] visibility = (boolean[]) getVue3DController().getVueEntity().getEntityAttributes().getEffectiveAttribute(
            VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
        int profileType = Vue3DUtil.entSubTypeToProfileType(subType);
        if (visibility != null && profileType >= 0 && profileType < visibility.length) {
            return visibility[profileType];
        }
        return true;
    }

    /**
     * Returns whether the specified entity type should be visible in the current view.
     *
     * @param subType entity type
     * @return true to show PMI sub-type in current view, otherwise false
     */
    protected boolean isPmiViewVisible(int subType) {
        // Same lookup as isPmiTreeVisible, but over an int array where any nonzero entry means
        // visible; a missing array or out-of-range index counts as visible.
        int[] visibility = (int[]) getVue3DController().getVueEntity().getEntityAttributes().getEffectiveAttribute(
            VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);
        int profileType = Vue3DUtil.entSubTypeToProfileType(subType);
        if (visibility != null && profileType >= 0 && profileType < visibility.length) {
            return visibility[profileType] != 0;
        }
        return true;
    }

    /**
     * Redraw the tree after expanding/collapsing a node.
     */
    protected void repaintTree() {
        // Calls from other threads are posted again to the event dispatch thread; the tree
        // structure is updated before the repaint.
        if (!GUIFactory.getUtilities().isEventDispatchThread()) { // the loading jobs add and remove parts
            GUIFactory.getUtilities().invokeLater(this::repaintTree);
            return;
        }
        modelTree.update();
        modelTree.repaint();
    }

    /**
     * Walks every ancestor up to the hidden root, opening any that is closed, and returns true if
     * at least one changed; a null node returns false.
     */
    protected boolean expandAncestors(CMutableTreeNode node) {
        if (node == null) {
            return false;
        }
        CMutableTreeNode parent = node.getParentNode();
        boolean result = false;
        while (parent != null) {
            if (!parent.isExpanded()) {
                // Need to expand node.
                parent.setExpanded(true);
                result = true;
            }
            parent = parent.getParentNode();
        }
        return result;
    }

    protected int getNodeRow(CMutableTreeNode node) {
        return modelTree.getRowForNode(node);
    }

    /**
     * Returns null for entities that have no node, for example ones filtered out or not yet built
     * on demand.
     */
    protected CMutableTreeNode getNodeForEntity(VueEntity entity) {
        TreeNodeData tnd = getNodeData(entity);
        return tnd != null ? tnd.getNode() : null;
    }

    /**
     * Same expand-then-select sequence as handleSelectionEvent, but without setting
     * selectionSyncing; an empty or null viewer selection clears the tree selection.
     */
    protected void restoreSelection() {
        VueEntity[] entities = getVue3DController().getSelector().get();
        if (entities != null && entities.length > 0) {
            boolean needRepaint = false;
            for (int index = 0; index < entities.length; index++) {
                boolean expandedNeeded = expandAncestors(getNodeForEntity(entities[index]));
                needRepaint = expandedNeeded || needRepaint;
            }
            if (needRepaint) {
                repaintTree();
            }
            int[] rows = new int[entities.length];
            for (int index = 0; index < entities.length; index++) {
                rows[index] = getNodeRow(getNodeForEntity(entities[index]));
            }
            modelTree.setSelectedRows(rows);
        } else {
            modelTree.clearSelection();
        }
    }

    protected VueEntity[] getSelectedEntities() {
        return getEntitiesForRows(modelTree.getSelectedRows());
    }

    /**
     * Negative rows are skipped. Null or empty input returns null, not an empty array. Each
     * remaining row contributes its node's entity in row order.
     */
    protected VueEntity[] getEntitiesForRows(int[] rows) {
        VueEntity[] selections = null;
        if (rows != null && rows.length > 0) {
            Vector entities = new Vector();
            CMutableTreeNode node = null;
            for (int index = 0; index < rows.length; index++) {
                if (rows[index] < 0) {
                    continue; // Skip invalid rows.
                }
                node = modelTree.getNodeAt(rows[index]);
                if (node != null) {
                    entities.addElement(((TreeNodeData) node.getUserObject()).getEntity());
                }
            }
            selections = new VueEntity[entities.size()];
            entities.copyInto(selections);
        }
        return selections;
    }

    protected void selectEntitiesForRows(int[] rows) {
        setSelectedEntities(getEntitiesForRows(rows));
    }

    /**
     * The selector is set only when the selection differs. Membership is compared by identity and
     * order is ignored, so {B, A} against the current {A, B} leaves the selector untouched. Null
     * against a non-null array, or arrays of different lengths, always count as a change.
     */
    protected void setSelectedEntities(VueEntity[] selections) {
        boolean changed = false;
        VueEntity[] currentSelections = getVue3DController().getSelector().get();
        if (selections == null && currentSelections == null) {
            changed = false;
        } else if (selections == null || currentSelections == null) {
            changed = true;
        } else if (selections.length != currentSelections.length) {
            changed = true;
        } else {
            // Check whether each entity is currently selected.
            for (int i = 0; i < selections.length; i++) {
                boolean found = false;
                for (int c = 0; c < currentSelections.length; c++) {
                    if (selections[i] == currentSelections[c]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            getVue3DController().getSelector().set(selections);
        }
    }

    public int getExpandLevel() {
        return expandTreeLevel;
    }

    public boolean isBuildNodeOnDemand() {
        return buildNodeOnDemand;
    }

    public boolean isExpandingAllChildren() {
        return expandingAllChildren;
    }

    @Override
    public String getPopupName(MouseEvent event) {
        // Returns no popup name while the view is locked; otherwise the PMI menu is chosen only
        // when the viewer selection is non-empty and every entity is of type 5.
        if (isInClbModeAndViewLocked()) {
            return null;
        }
        if (isAllPmiSelected()) {
            return "PMIMODELTREE";
        } else {
            return "MODELTREE";
        }
    }

    protected boolean isAllPmiSelected() {
        boolean result = false;
        VueEntity[] selections = getVue3DController().getSelector().get();
        if (selections != null && selections.length > 0) {
            result = true;
            for (int index = 0; index < selections.length; index++) {
                if (selections[index].getType() != 5) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public Component getPopupComponent(int i) {
        // The tree is the only popup component, whatever index is asked for.
        return (Component) modelTree;
    }

    @Override
    public int getNumPopupComponents() {
        return 1;
    }

    /**
     * Applies the frame's model tree deselection and selection color properties to the tree.
     */
    private void applyTreeFrameProperties() {
        // Deselection defaults to enabled when the frame property is absent; a missing selection
        // color restores the color captured at tree creation.
        Boolean deSelect = (Boolean) getFrame().getFrameProperty("MODEL_TREE_DESLECTION");
        modelTree.setDeselectionEnabled(deSelect != null ? deSelect.booleanValue() : true);
        Color selectColor = (Color) getFrame().getFrameProperty("MODEL_TREE_SLECTION_COLOR");
        if (selectColor == null) {
            modelTree.setSelectionBackground(selectionBackground);
        } else {
            modelTree.setSelectionBackground(selectColor);
        }
    }

    /**
     * On a right press, clicking an already selected row keeps the whole selection so the popup
     * acts on all of it. Clicking any other row replaces the viewer selection with that row's
     * entity. Clicking outside any row (-1) changes nothing. Locked views ignore the press.
     */
    private class TreeRightClickListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent mouseEvent) {
            // Selection should not change in CLB mode while view is locked.
            if (isInClbModeAndViewLocked()) {
                return;
            }
            if (Util.isRightButtonPressed(mouseEvent)) {
                Point point = mouseEvent.getPoint();
                int rowClicked = modelTree.getRowIndexAtPosition(point);
                boolean rightClick = false;
                int[] selectedIndices = modelTree.getSelectedRows();
                if (selectedIndices != null && selectedIndices.length > 0) {
                    for (int i = 0; i < selectedIndices.length; i++) {
                        if (rowClicked == selectedIndices[i]) {
                            rightClick = true;
                            break;
                        }
                    }
                }
                if (rightClick) {
                    // keep the previous selections, for multiple selection
                    return;
                } else if (rowClicked != -1) {
                    CMutableTreeNode node = modelTree.getNodeAt(rowClicked);
                    if (node != null) {
                        TreeNodeData data = (TreeNodeData) node.getUserObject();
                        VueEntity entity = data.getEntity();
                        getVue3DController().getSelector().set(new VueEntity[] { entity });
                    }
                }
            }
        }
    }

    private int[] getSelectedRows() {
        return modelTree.getSelectedRows();
    }

    /**
     * Negative rows give null instead of being passed to the tree.
     */
    private CMutableTreeNode getNodeAtRow(int row) {
        return row < 0 ? null : modelTree.getNodeAt(row);
    }

    protected Hashtable getEntityNodeMap() {
        return entityNodeMap;
    }

    protected TreeNodeData getNodeData(VueEntity entity) {
        return (TreeNodeData) entityNodeMap.get(entity);
    }

    /**
     * Returns the CIcon representative to the given vue entity by checking its type and subtype.
     *
     * @param entity vue entity
     * @return CIcon of the given entity
     */
    protected CIcon getEntityIcon(VueEntity entity) {
        // A part with the missing cross-reference attribute gets the missing-part icon whatever
        // its type. A null entity is treated as type -1 and gets the component icon.
        if (entity != null && entity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_MISSING_XREF) != null) {
            return getResourceIcon("SMVIEW_TREE_PART_MISSING");
        }
        switch (entity != null ? entity.getType() : -1) {
            case 1: return getResourceIcon("SMVIEW_TREE_PAGE");
            case 2: return getResourceIcon("SMVIEW_TREE_ASSEMBLY");
            case 3: return getResourceIcon("SMVIEW_TREE_PART");
            case 5: return getPmiIcon(entity.getSubType());
            default: return getResourceIcon("SMVIEW_TREE_COMPONENT");
        }
    }

    /**
     * Returns the CIcon representative to the given vue PMI sub type.
     *
     * @param subType sub type of Vue PMI entity
     * @return CIcon of the given PMI sub type
     */
    protected CIcon getPmiIcon(int subType) {
        // Each PMI subtype has its own resource key; subtypes outside 1 to 16 get the unknown
        // icon.
        switch (subType) {
            case 1:
                return getResourceIcon("PMI_COORDINATE_SYSTEM");
            case 2:
                return getResourceIcon("PMI_DATUM_FEATURE_SYMBOL");
            case 3:
                return getResourceIcon("PMI_DATUM_TARGET");
            case 4:
                return getResourceIcon("PMI_DIMENSION");
            case 5:
                return getResourceIcon("PMI_FEATURE_CONTROL_FRAME");
            case 6:
                return getResourceIcon("PMI_GROUP");
            case 7:
                return getResourceIcon("PMI_LINE_WELD");
            case 8:
                return getResourceIcon("PMI_LOCATOR");
            case 9:
                return getResourceIcon("PMI_NOTE");
            case 10:
                return getResourceIcon("PMI_REFERENCE_GEOMETRY");
            case 11:
                return getResourceIcon("PMI_SPOT_WELD");
            case 12:
                return getResourceIcon("PMI_SURFACE_FINISH");
            case 13:
                return getResourceIcon("PMI_CAPTURE");
            case 14:
                return getResourceIcon("PMI_VIEW");
            case 15:
                return getResourceIcon("PMI_REFERENCE");
            case 16:
                return getResourceIcon("PMI_WIRE");
            default:
                return getResourceIcon("PMI_UNKNOWN");
        }
    }

    /**
     * values holds the icon, the current visibility as a Boolean, and the entity, in that order.
     * The tree asks for them through getValueAt and changes visibility through setValueAt.
     */
    class TreeNodeData implements CTableTreeObject {

        private CMutableTreeNode node;
        private VueEntity entity;
        private Object[] values = null;

        /**
         * Visibility starts as TRUE and is then replaced by the entity's effective visibility;
         * nodes without an entity keep TRUE.
         */
        public TreeNodeData(CMutableTreeNode parentNode, final VueEntity newEntity, CIcon icon) {
            node = parentNode;
            entity = newEntity;
            values = new Object[] { icon, Boolean.TRUE, entity };
            updateVisibilityState();
        }

        public VueEntity getEntity() {
            return entity;
        }

        public CMutableTreeNode getNode() {
            return node;
        }

        /**
         * A missing effective visibility is stored as TRUE. Returns true when the stored value
         * changes, for example from TRUE to FALSE, and always false for nodes without an entity.
         */
        public boolean updateVisibilityState() {
            VueEntity currentEntity = getEntity();
            if (currentEntity == null) {
                return false;
            }
            Boolean visible = (Boolean) currentEntity.getEntityAttributes().getEffectiveAttribute(
                VueEntityAttributes.ATTRIB_VISIBILITY);
            Boolean existingVisible = (Boolean) values[1];
            values[1] = visible != null ? visible : Boolean.TRUE;
            return (existingVisible != null && !existingVisible.equals(values[1])) || existingVisible != values[1];
        }

        /**
         * For a real node, the whole values array is returned for any column. A placeholder
         * instead triggers on-demand building. It removes itself (index 0, the parent's only
         * child) and rebuilds the parent fully at the parent's tree level, which also replaces the
         * parent's data in entityNodeMap. It then restores the parent's previous expansion, since
         * buildNodes may change it, and returns null.
         */
        @Override
        public Object getValueAt(int columnIndex) {
            // Retrieve value of actual entity.
            if (getEntity() != null) {
                return values;
            }
            // Placeholder node: build the real children of its parent.
            CMutableTreeNode parent = getNode();
            if (parent != null) {
                parent = parent.getParentNode();
                if (parent != null) {
                    parent.remove(0);
                    TreeNodeData nodeData = (TreeNodeData) parent.getUserObject();
                    boolean wasExpanded = parent.isExpanded();
                    buildNodes(parent, nodeData.getEntity(), parent.getLevel(), true);
                    parent.setExpanded(wasExpanded);
                    // The structural update is deferred to a later event because this code runs
                    // while the tree is reading cell values.
                    GUIFactory.getUtilities().invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                getModelTree().update();
                                getModelTree().refresh(true);
                            } catch (Exception e) {
                                Messages.debugMsg(100, "Exception while refreshing model tree.");
                            }
                        }
                    });
                }
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            // Edits made in the tree write the visibility to the entity's user attribute and apply
            // to the whole subtree.
            applyValue(value, columnIndex, true);
        }

        public void applyValue(Object value, int columnIndex, boolean setUserAttribute) {
            applyValueToTree(value, columnIndex, setUserAttribute, true);
        }

        /**
         * Only column 0 is handled. The stored value and the entity attribute change only for a
         * Boolean that differs from the stored one. The subtree is still visited when this node is
         * unchanged, so children that differ are brought into line.
         */
        public void applyValueToTree(Object value, int columnIndex, boolean setUserAttribute, boolean recursive) {
            if (columnIndex != 0) {
                return;
            }
            if (!((Boolean) values[1]).equals(value) && value instanceof Boolean) {
                Boolean visiblie = (Boolean) value;
                values[1] = visiblie;
                if (setUserAttribute) {
                    setEntityUserAttribute(entity, VueEntityAttributes.ATTRIB_VISIBILITY, visiblie);
                }
                refreshNode(getNode());
            }
            if (recursive) {
                propagateValue(getNode(), value, columnIndex, setUserAttribute);
            }
        }

        protected TreeNodeData getNodeData(CMutableTreeNode treeNode) {
            return (TreeNodeData) treeNode.getUserObject();
        }

        /**
         * The value is compared null-safely with the current user attribute and written only when
         * it differs; a null entity, as on placeholders, is skipped.
         */
        protected void setEntityUserAttribute(VueEntity entityItem, Object key, Object value) {
            if (entityItem != null) {
                VueEntityAttributes attributes = entityItem.getEntityAttributes();
                Object currentVal = attributes.getUserAttribute(key);
                if ((value == null && currentVal != null) || (value != null && !value.equals(currentVal))) {
                    attributes.setUserAttribute(key, value);
                }
            }
        }

        /**
         * Each child's applyValue recurses again, so the value reaches every node in the subtree,
         * depth-first.
         */
        public void propagateValue(CMutableTreeNode treeNode, Object value, int columnIndex, boolean setUserAttribute) {
            for (int index = 0; index < treeNode.getChildCount(); index++) {
                getNodeData(treeNode.getChildNodeAt(index)).applyValue(value, columnIndex, setUserAttribute);
            }
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            // Every cell reports itself editable; setValueAt then ignores every column except 0.
            return true;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public boolean isRowEnabled() {
            return true;
        }

        @Override
        public boolean isRowHighlighted() {
            return false;
        }

        public boolean getVisibility() {
            return ((Boolean) values[1]).booleanValue();
        }
    }
}
