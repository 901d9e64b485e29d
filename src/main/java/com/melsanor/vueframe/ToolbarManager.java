package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.vueaction.AbstractVueAction;

import java.awt.Component;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages the menu bars, toolbars and status bars that are built from the ui
 * definitions of each tab, and stores their visibility in the profile.
 */
class ToolbarManager {

    /**
     * Number of tabs; every per-tab array is indexed 0..12, matching the cases of getUiTypeName.
     */
    private static final int TAB_COUNT = 13;
    private static final String BARS_SECTION = "Options_Bars";
    private static final String VIEW_TOOLBARS_KEY = "ViewToolbars";
    private static final String VIEW_STATUSBAR_KEY = "ViewStatusbar";
    private static final String COMPARE_TOOLBARS_KEY = "CompareToolbars";
    private static final String COMPARE3D_TOOLBARS_KEY = "Compare3DToolbars";
    private static final String COMPARE_STATUSBAR_KEY = "CompareStatusbar";
    private static final String COMPARE3D_STATUSBAR_KEY = "Compare3DStatusbar";
    private static final String MARKUP_TOOLBARS_KEY = "MarkupToolbars";
    private static final String MARKUP_STATUSBAR_KEY = "MarkupStatusbar";
    private static final String PREVIEW_TOOLBARS_KEY = "PreviewToolbars";
    private static final String PREVIEW_STATUSBAR_KEY = "PreviewStatusbar";
    private static final String SELECTED_TAB_KEY = "SelectedTab";

    private VueFrame frame;
    private final Hashtable actionTable = new Hashtable(11);
    private final Vector actionList = new Vector();
    private String[] uiDefinitions;             // array of strings of ui definitions of all tabs.
    private GuiLayoutBuilder[] toolbarGroups;
    private ToolbarTabListener tabListener;
    private String[] cachedTabNames = null;

    private int activeIndex = -1;               // index of active tab
    private boolean ready = false;
    private String uiName;
    /**
     * Static, so one scheduled idle task is shared by all managers in the process; it is set once
     * and never cleared here.
     */
    private static boolean idleTaskScheduled = false;
    private IdleTask idleTask = null;

    /**
     * Main constructor
     *
     * @param frame parent frame
     */
    public ToolbarManager(VueFrame frame) {
        this.frame = frame;
        toolbarGroups = new GuiLayoutBuilder[TAB_COUNT];

        for (int i = 0; i < toolbarGroups.length; i++) {
            toolbarGroups[i] = null;
        }
        tabListener = new ToolbarTabListener();
    }

    /**
     * Returns the ui definition string that was loaded last.
     */
    public String getUiName() {
        return uiName;
    }

    /**
     * returns profile instance
     *
     * @return profile instance
     */
    private Profile getProfile() {
        return frame.getProfile();
    }

    /**
     * Separate ui definition section from ui definition string.
     *
     * @param uiString String with all ui definitions
     * @param uiType   type of ui
     * @return ui definition for uiType
     */
    private String extractUiSection(String uiString, int uiType) {
        // Section names are compared upper case, so a type token in any case matches.
        String serachBegin = getUiTypeName(uiType);
        boolean active = false;
        boolean finished = false;
        String rv = "";
        // Only lines inside the matching section are kept, and they are joined with "\n" whatever
        // line endings the input used.
        StringTokenizer st = new StringTokenizer(uiString, "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            // look for a BEGIN UI line
            StringTokenizer st2 = new StringTokenizer(line, "\t ");
            String firstToken = null;
            firstToken = (st2.hasMoreTokens()) ? st2.nextToken() : null;
            String secondToken = null;
            secondToken = (st2.hasMoreTokens()) ? st2.nextToken() : null;

            // A section starts with a line whose first two tokens are BEGIN and UI, in any case;
            // the third token names the type.
            if (firstToken != null && firstToken.toUpperCase().trim().equals("BEGIN") && secondToken != null
                    && secondToken.toUpperCase().equals("UI")) {
                String typeToken = null;
                typeToken = (st2.hasMoreTokens()) ? st2.nextToken() : null;
                if (typeToken != null && typeToken.toUpperCase().trim().equals(serachBegin)) {
                    // A second section with the same type ends the search and keeps the first
                    // section only.
                    if (finished) {
                        Messages.msg("more than once ui definition for: " + serachBegin);
                        return rv;
                    }
                    finished = true;
                    active = true;
                    rv = "";
                } else {
                    // Once the wanted section has been read, the next BEGIN UI line of another
                    // type ends it, so text after that line is never appended.
                    if (finished) {
                        return rv;
                    }
                    active = false;
                }
            }
            if (active) {
                rv += line + "\n";
            }
        }
        // Returns "" when no section matches; callers treat blank text as no definition.
        return rv;
    }

    /**
     * returns name of the definition in ui script file.
     *
     * @param type of group.
     * @return name of the definition in ui script file.
     */
    String getUiTypeName(int type) {
        // Any type outside 0..12 gives "", which never equals an upper-cased type token, so no
        // section is extracted for it.
        String rv = "";
        switch (type) {
            case 0:
                rv = "VIEW";
                break;
            case 1:
                rv = "COMPARE";
                break;
            case 2:
                rv = "MARKUP";
                break;
            case 3:
                rv = "SMVIEW";
                break;
            case 4:
                rv = "MARKUP3D";
                break;
            case 5:
                rv = "COLLABORATION";
                break;
            case 6:
                rv = "COLLABORATION3D";
                break;
            case 7:
                rv = "ECADVIEW";
                break;
            case 8:
                rv = "ECADMARKUP";
                break;
            case 9:
                rv = "ECADCOLLABORATION";
                break;
            case 10:
                rv = "PRINTPREVIEW";
                break;
            case 11:
                rv = "COMPARE3D";
                break;
            case 12:
                rv = "TRAY";
                break;
            default:
                // empty string
                break;
        }
        return rv;
    }

    /**
     * Load all toolbar definitions
     *
     * @param uiScript - definitions string
     */
    synchronized void load(String uiScript) {
        // Clears ready so the next activate discards the builders built from the previous script.
        uiName = uiScript;
        ready = false;
        if (uiDefinitions == null) {
            uiDefinitions = new String[TAB_COUNT];
        }
        uiDefinitions[0] = extractUiSection(uiScript, 0);
        uiDefinitions[1] = extractUiSection(uiScript, 1);
        uiDefinitions[11] = extractUiSection(uiScript, 11);
        uiDefinitions[2] = extractUiSection(uiScript, 2);
        uiDefinitions[3] = extractUiSection(uiScript, 3);
        uiDefinitions[4] = extractUiSection(uiScript, 4);
        uiDefinitions[5] = extractUiSection(uiScript, 5);
        uiDefinitions[6] = extractUiSection(uiScript, 6);
        uiDefinitions[7] = extractUiSection(uiScript, 7);
        uiDefinitions[8] = extractUiSection(uiScript, 8);
        uiDefinitions[9] = extractUiSection(uiScript, 9);
        uiDefinitions[10] = extractUiSection(uiScript, 10);
        uiDefinitions[12] = extractUiSection(uiScript, 12);
    }

    /**
     * @return true if a non-blank ui definition exists for the given tab
     */
    boolean hasUiDefinition(int toolbarType) {
        // An index out of range, or load not yet called (uiDefinitions null), reports false
        // instead of throwing.
        try {
            String normalToolbar = uiDefinitions[toolbarType];
            if (normalToolbar == null || normalToolbar.trim().equals("")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * factory method that creates an idle task.
     *
     * @return an idle task
     */
    private IdleTask createIdleTask() {
        IdleTask rv = new IdleTask() {
            @Override
            public void execute(Cancelable c) {
                // The task removes itself from the scheduler first, so it runs at most once.
                cancelIdleTask();
                if (uiDefinitions == null) {
                    return;
                }
                int len = uiDefinitions.length;
                for (int i = 0; i < len; i++) {
                    // Only tabs that have no builder yet are pre-resolved; a built tab has already
                    // resolved its actions.
                    if (toolbarGroups[i] == null && uiDefinitions[i] != null) {
                        registerMenuItems(uiDefinitions[i]);
                    }
                }
            }
        };
        return rv;
    }

    /**
     * Resolves the action classes named by the menu items of a ui definition.
     *
     * @param uiScript - ui definition string.
     */
    private void registerMenuItems(String uiScript) {
        StringTokenizer tokenizer = new StringTokenizer(uiScript, "\r\n");
        Object session = null;
        Object helper = null;
        String keyword = "MENUITEM";
        int len = keyword.length();
        while (tokenizer.hasMoreElements()) {
            String entry = tokenizer.nextToken();
            if (entry == null) {
                continue;
            }
            try {
                // Extracts the text between MENUITEM and the next comma. For example, "MENUITEM
                // Foo, ..." resolves "Foo".
                int start = entry.indexOf(keyword);
                if (start < 0) {
                    continue;
                }
                int stop = entry.indexOf(",", start + len);
                if (stop < 0) {
                    continue;
                }
                String hash = entry.substring(start + len, stop).trim();
                // The result is ignored; resolving only warms up the class lookup. A failure on
                // one line is swallowed so the other lines still run.
                GuiLayoutBuilder.resolveActionClass(hash);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * @return active tab number.
     **/
    int getActiveIndex() {
        return activeIndex;
    }

    /**
     * @return action table
     */
    Hashtable getActions() {
        return actionTable;
    }

    /**
     * @return Action list
     */
    Vector getActionList() {
        return actionList;
    }

    /**
     * Activate the specified tab and, if destroy is true, destroy the
     * builder of the previously active tab.
     **/
    synchronized void activate(int index, boolean destroy) {
        // if not ready, discard all builders
        if (!isReady()) {
            // Builders built before the last load come from stale definitions, so all of them are
            // dropped before the new tab is built.
            for (int i = 0; i < toolbarGroups.length; ++i) {
                if (toolbarGroups[i] != null) {
                    toolbarGroups[i].clearAll();
                    toolbarGroups[i].dispose();
                    toolbarGroups[i] = null;
                }
            }
        }
        // Destroy and unload the active GuiLayoutBuilder
        if (activeIndex != -1 && toolbarGroups[activeIndex] != null) {
            CTabbedPane tabPane = getActiveTabbedPane();
            if (tabPane != null) {
                tabPane.removeChangeListener(tabListener);
                if (!getProfile().entryExists(BARS_SECTION, SELECTED_TAB_KEY)) {
                    this.saveSelectedTab(tabPane);
                }
            }
            if (destroy) {
                toolbarGroups[activeIndex].clearAll();
                toolbarGroups[activeIndex].dispose();
                toolbarGroups[activeIndex] = null;
            }
        }
        // make this tab active
        activeIndex = index;

        // if we do not have a gui layout builder for the active index, create it
        // otherwise, just update it
        if (toolbarGroups[index] == null) {
            toolbarGroups[index] = new GuiLayoutBuilder(frame, this);
            // Visibility is applied before load, on the new builder; index must be in 0..12.
            applyBarVisibility(index);

            // load the definitions
            toolbarGroups[index].load(uiDefinitions[index]);
        } else {
            toolbarGroups[index].reattachActions();
        }
        // Set only after the builder exists, so getActiveTabbedPane can safely dereference the
        // active builder.
        ready = true;
        // set up the tabbed pane part of the tab
        CTabbedPane tabPane = getActiveTabbedPane();
        if (tabPane != null) {
            this.restoreSelectedTab(tabPane);
            tabPane.addChangeListener(tabListener);
        }

        // markup and collaboration tabs cancel a pending idle task
        if (index == 2 ||
                index == 4 ||
                index == 5 ||
                index == 6 ||
                index == 8 ||
                index == 9
                ) {
            if (idleTaskScheduled) {
                cancelIdleTask();
            } else {
                idleTaskScheduled = true;
            }
        }

        // The preload task is scheduled only once for the whole process.
        if (!idleTaskScheduled) {
            // schedule an idle task that registers all the menu item actions
            idleTaskScheduled = true;
            Messages.debugMsg("Add UI loading idle task");
            if (frame != null) {
                IdleTaskScheduler h = frame.getIdleTaskHandler();
                if (h != null) {
                    idleTask = createIdleTask();
                    h.addIdleTask(idleTask);
                }
            }
        }
    }

    /**
     * cancel and remove the task.
     */
    private void cancelIdleTask() {
        if (idleTask != null && frame != null) {
            IdleTaskScheduler h = frame.getIdleTaskHandler();
            if (h != null) {
                h.removeIdleTask(idleTask);
            }
        }
        idleTask = null;
    }

    /**
     * restore the selected tab of the tab pane from the profile.
     **/
    private void restoreSelectedTab(CTabbedPane tabPane) {
        final String noTab = "";
        // A missing or blank entry leaves the pane's current selection as it is.
        String key = getProfile().getString(BARS_SECTION, SELECTED_TAB_KEY, noTab).trim();
        if (key.equals(noTab) || tabPane == null) {
            return;
        }

        int index = 0;
        int tc = tabPane.getTabCount();
        while (index < tc) {
            Component c = tabPane.getComponentAt(index);
            String name = c.getName();
            if (name != null && name.equals(key)) {
                tabPane.setSelectedIndex(index);
                return;
            }
            ++index;
        }
    }

    /**
     * @return the Tabbed Pane of the active GUI.
     **/
    private CTabbedPane getActiveTabbedPane() {
        // Until a tab has been activated activeIndex may be -1, so this returns null rather than
        // indexing.
        if (!isReady()) {
            return null;
        }

        CTabbedPane rv = null;
        List v = getActiveToolbars();
        if (v != null) {
            Iterator i = v.iterator();
            while (i.hasNext()) {
                CToolBar tb = (CToolBar) i.next();
                if (tb instanceof CTabbedPane) {
                    rv = (CTabbedPane) tb;
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * @return true once a tab has been activated
     */
    synchronized boolean isReady() {
        return ready;
    }

    /**
     * returns list of active toolbars.
     */
    List getActiveToolbars() {
        // The active-tab getters that follow need a prior activate; with activeIndex -1 or a
        // disposed builder they throw.
        return toolbarGroups[activeIndex].getToolBars();
    }

    /**
     * returns active menu bar.
     */
    CMenuBar getActiveMenuBar() {
        return toolbarGroups[activeIndex].getMenuBar();
    }

    /**
     * toolbar of tab with number = activeindex.
     *
     * @return toolbar.
     */
    CToolBar getActiveToolBar() {
        return toolbarGroups[activeIndex].getQuickBar();
    }

    /**
     * tabbedpane of tab with number = activeindex.
     *
     * @return tabbed pane.
     */
    CTabbedPane getActiveTabbedPaneView() {
        return toolbarGroups[activeIndex].getRibbonPane();
    }

    /**
     * popup menu.
     */
    CPopupMenu getPopupMenu(String key) {
        return toolbarGroups[activeIndex].getPopupMenu(key);
    }

    CStatusBar getStatusBar() {
        return toolbarGroups[activeIndex].getStatusBar();
    }

    CStatusBar getCompareStatusBar() {
        return toolbarGroups[activeIndex].getClbStatusBar();
    }

    /**
     * Returns the popup menus of the tray definition, loading it on first use.
     */
    Map getTrayMap() {
        // The tray builder is created lazily, outside activate, and is not touched by switching
        // tabs.
        if (toolbarGroups[12] == null) {
            toolbarGroups[12] = new GuiLayoutBuilder(frame, this);
            toolbarGroups[12].load(uiDefinitions[12]);
        }
        // return the tray menu...
        return toolbarGroups[12].getPopupMenus();
    }

    /**
     * removes Actions.
     */
    private void removeActions() {
        if (actionTable == null) {
            return;
        }

        Enumeration ourActions = actionTable.elements();
        while (ourActions.hasMoreElements()) {
            AbstractVueAction whatToRemove = null;
            try {
                whatToRemove = (AbstractVueAction) ourActions.nextElement();
                if (whatToRemove instanceof PopupTrigger) {
                    // remove the popup components
                    PopupTrigger trigger = (PopupTrigger) whatToRemove;
                    // Popup components are removed from the frame before the action is
                    // unregistered.
                    for (int i = 0; i < trigger.getNumPopupComponents(); ++i) {
                        Component popup = trigger.getPopupComponent(i);
                        frame.removePopup(popup);
                    }
                }
                whatToRemove.removeViewFromAllContexts();
                whatToRemove.unregister();
            } catch (Exception e) {
                // One failing action is logged and the loop goes on, so the table is still
                // cleared.
                Messages.error("Exception while removing action: " + whatToRemove, e);
            }
        }
        actionTable.clear();
        actionList.removeAllElements();
    }

    /**
     * Releases the actions, listeners and builders.
     */
    void dispose() {
        cancelIdleTask();

        removeActions();

        // Runs while the builders still exist, because getActiveTabbedPane reads the active
        // builder.
        CTabbedPane tabPane = getActiveTabbedPane();
        if (tabPane != null) {
            tabPane.removeChangeListener(tabListener);
        }
        for (int i = 0; i < toolbarGroups.length; ++i) {
            if (toolbarGroups[i] != null) {
                toolbarGroups[i].dispose();
            }
            toolbarGroups[i] = null;
        }

        // After dispose the manager cannot be used again; getProfile and activate would fail on
        // the null frame and definitions.
        frame = null;
        uiDefinitions = null;
        uiName = null;
    }

    /**
     * @return toolbar visibility of the active tab.
     */
    boolean isToolbarVisible() {
        // Toolbar visibility is stored as the builder's ribbon-compact state.
        return toolbarGroups[activeIndex].isRibbonCompact();
    }

    /**
     * Sets toolbar visibility of the active tab.
     */
    void setToolbarVisible(boolean newState) {
        toolbarGroups[activeIndex].setRibbonCompact(newState);
    }

    /**
     * Sets status bar visibility of the active tab.
     */
    void setStatusbarVisible(boolean newState) {
        toolbarGroups[activeIndex].setStatusBarVisible(newState);
    }

    /**
     * @return status bar visibility of the active tab.
     */
    boolean isStatusbarVisible() {
        return toolbarGroups[activeIndex].isStatusBarVisible();
    }

    /**
     * Returns the tab names, cached after the first call.
     */
    String[] getTabNames() {
        if (cachedTabNames == null) {
            cachedTabNames = frame.getExtraBundles();
        }
        return cachedTabNames;
    }

    /**
     * Passes an action string and value to the builder of the active tab.
     */
    void addMenuValue(String actionString, String menuValue) {
        toolbarGroups[activeIndex].invokeAction(actionString, menuValue);
    }


    /**
     * Applies the stored toolbar and status bar visibility to a tab.
     *
     * @param currentTab - number of current tab.
     */
    private void applyBarVisibility(int currentTab) {
        String toolbarKey = VIEW_TOOLBARS_KEY;
        String statusKey = VIEW_STATUSBAR_KEY;
        boolean visible = true;
        // Only compare, markup, preview and 3D compare have their own keys; every other tab shares
        // the View keys.
        switch (currentTab) {
            case 1:
                toolbarKey = COMPARE_TOOLBARS_KEY;
                statusKey = COMPARE_STATUSBAR_KEY;
                break;
            case 2:
                toolbarKey = MARKUP_TOOLBARS_KEY;
                statusKey = MARKUP_STATUSBAR_KEY;
                break;
            case 10:
                toolbarKey = PREVIEW_TOOLBARS_KEY;
                statusKey = PREVIEW_STATUSBAR_KEY;
                break;
            case 11:
                toolbarKey = COMPARE3D_TOOLBARS_KEY;
                statusKey = COMPARE3D_STATUSBAR_KEY;
                break;
        }

        // set visibility
        visible = getProfile().getBoolean(BARS_SECTION, toolbarKey, true);
        toolbarGroups[currentTab].setRibbonCompact(visible);
        // statusbar visibility
        visible = getProfile().getBoolean(BARS_SECTION, statusKey, true);
        toolbarGroups[currentTab].setStatusBarVisible(visible);
    }

    /**
     * Stores the toolbar and status bar visibility of the loaded tabs in the profile.
     */
    void saveBarSettings() {
        Vector v = new Vector();
        // Save toolbar visibility settings
        if (toolbarGroups[0] != null) {
            v = appendBarEntries(0, v);
        }
        if (toolbarGroups[1] != null) {
            v = appendBarEntries(1, v);
        }
        if (toolbarGroups[11] != null) {
            v = appendBarEntries(11, v);
        }

        if (toolbarGroups[2] != null) {
            v = appendBarEntries(2, v);
        }
        if (toolbarGroups[3] != null) {
            v = appendBarEntries(3, v);
        }
        if (toolbarGroups[4] != null) {
            v = appendBarEntries(4, v);
        }
        if (toolbarGroups[10] != null) {
            v = appendBarEntries(10, v);
        }

        int len = v.size();
        if (len > 0) {
            // Everything is written in one profile call, and nothing is written when no tab is
            // loaded.
            WIN_INIENTRY[] data = new WIN_INIENTRY[len];
            for (int i = 0; i < len; i++) {
                data[i] = (WIN_INIENTRY) v.elementAt(i);
            }
            getProfile().add(data);
        }
    }

    /**
     * Appends the profile entries for the bar visibility of a tab.
     */
    private Vector appendBarEntries(int currentTab, Vector v) {
        if (toolbarGroups[currentTab] == null) {
            return v;
        }
        String toolbarKey = VIEW_TOOLBARS_KEY;
        String statusKey = VIEW_STATUSBAR_KEY;
        switch (currentTab) {
            case 1:
                toolbarKey = COMPARE_TOOLBARS_KEY;
                statusKey = COMPARE_STATUSBAR_KEY;
                break;
            case 11:
                toolbarKey = COMPARE3D_TOOLBARS_KEY;
                statusKey = COMPARE3D_STATUSBAR_KEY;
                break;
            case 2:
                toolbarKey = MARKUP_TOOLBARS_KEY;
                statusKey = MARKUP_STATUSBAR_KEY;
                break;
            case 10:
                toolbarKey = PREVIEW_TOOLBARS_KEY;
                statusKey = PREVIEW_STATUSBAR_KEY;
                break;

        }

        // Stored as "1" or "0", which the getBoolean calls in applyBarVisibility read back.
        String intValue = "1";
        // toolbar
        if (!toolbarGroups[currentTab].isRibbonCompact()) {
            intValue = "0";
        }
        v.addElement(new WIN_INIENTRY(BARS_SECTION, toolbarKey, intValue));
        // status bar
        if (toolbarGroups[currentTab].getStatusBar() == null) {
            return v;
        }
        intValue = "1";
        if (!toolbarGroups[currentTab].getStatusBar().isVisible()) {
            intValue = "0";
        }
        v.addElement(new WIN_INIENTRY(BARS_SECTION, statusKey, intValue));
        return v;
    }

    /**
     * stores gui tab selection.
     */
    private void saveSelectedTab(CTabbedPane tabPane) {
        if (tabPane == null) {
            return;
        }

        Component selectedTab = tabPane.getSelectedComponent();
        if (selectedTab != null) {
            String name = selectedTab.getName();
            // Stores the component name; restoreSelectedTab matches it against getName of the
            // pages.
            getProfile().addString(BARS_SECTION, SELECTED_TAB_KEY, name);
        }
    }

    /**
     * Stores the selected tab in the profile when it changes.
     */
    private class ToolbarTabListener implements CChangeListener {

        @Override
        public void stateChanged(EventObject e) {
            CTabbedPane tabPane = getActiveTabbedPane();
            saveSelectedTab(tabPane);
        }
    }

}
