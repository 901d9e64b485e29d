/*
 * Parses a line-based GUI definition text and builds the frame's menu bar, quick bar, ribbon tabs,
 * popup menus, tool bars and status bars from it. One tokenizer of lines is shared: load
 * dispatches on each block's keyword, and the build helpers consume that block's lines through its
 * END, recursing for nested menus and panels. Actions named in the text are created by reflection,
 * cached in the tool bar manager's action map and bound to the container that lists them. Every
 * container is recorded with the ordered list of its bindings and child components, so clearAll
 * can empty everything and reattachActions can rebuild it later. Tool bar and panel visibility
 * follows frame states through change listeners.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.CToolBarSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.AbstractVueAction;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <code>GuiLayoutBuilder</code> builds all GUI components from definition file
 *
 */
class GuiLayoutBuilder {
    /**
     * Set to null by dispose; every later call that reaches the frame depends on it being
     * non-null.
     */
    private VueFrame frame;
    /**
     * Shared with the rest of the frame; supplies the action map keyed by action name, the list of
     * registered actions and the tab names used for string lookup.
     */
    private ToolbarManager actionContext = null;
    /**
     * Every container created during load, in creation order; clearAll empties them and
     * reattachActions refills them in this same order.
     */
    private final ArrayList containers = new ArrayList();
    /**
     * Actions bound by this builder, each held once because of the indexOf checks before adding;
     * clearAll unregisters and clears them.
     */
    private final ArrayList registeredActions = new ArrayList();
    /**
     * Popup menus keyed by the name given after RMB; a nameless RMB block is stored under the
     * empty string.
     */
    private final HashMap popupMenus = new HashMap(11);
    /**
     * Maps each container to the ordered list of what was put into it: ActionBinding records for
     * actions plus separators, springs, struts, panels and sub-menus; reattachActions replays
     * these lists.
     */
    private final HashMap componentActions = new HashMap(11);
    /**
     * Holds only the top-level TOOLBAR, TABBEDPANETOOLBAR and CARDPANETOOLBAR blocks; tool bars
     * nested inside other blocks are not listed.
     */
    private List toolBars;
    private CMenuBar menuBar;
    private CToolBar quickBar;
    private CTabbedPane ribbonPane;
    private CStatusBar statusBar;
    private CStatusBar clbStatusBar;
    /**
     * Only stored and returned here; nothing in this builder reads it.
     */
    private boolean ribbonCompact;
    /**
     * Applied to both status bars when load creates them, so it must be set before load to take
     * effect.
     */
    private boolean statusBarVisible;
    /**
     * Key of the ribbon tab last reported to the frame; null until the first tab change.
     */
    private String currentTabKey = null;
    /**
     * Maps a ribbon tab's display text to the upper-cased text id it was declared with; the ribbon
     * change listener looks it up by the selected tool bar's name, which is set to that same text.
     */
    private final HashMap tabKeys = new HashMap(11);
    /**
     * Copied into each action as it is bound, so actions bound while the ribbon is built show
     * button text and all others do not.
     */
    private boolean buttonTextDisplayed = false;
    
    /**
     * Creates a builder for the given frame.
     *
     * @param frame VueFrame
     * @param toolbarManager ToolbarManager
     */
    public GuiLayoutBuilder(VueFrame frame, ToolbarManager toolbarManager) {
        this.frame = frame;
        this.actionContext = toolbarManager;
    }
    
    /**
     * Preallocates all GUI components that are set through Vue GUI file
     */
    public synchronized void load(String uiData) {
        // Only the tool bar list is replaced on each call; containers, popupMenus and
        // componentActions keep entries from earlier loads.
        toolBars = new ArrayList();
        CToolBar toolBar = null;
        CPopupMenu popupMenu = null;
        List componentList = null;
        // Blank lines disappear because StringTokenizer skips runs of delimiters; this tokenizer
        // is handed to the build helpers, which read up to their block's END, so the loop resumes
        // on the line after each block.
        StringTokenizer strTokString = new StringTokenizer(uiData, "\r\n");
        String strToken = null;
        
        while (strTokString.hasMoreTokens()) {
            String tokenData = strTokString.nextToken();
            
            // Splits a header line such as "TOOLBAR = WEST, IDS_EDIT, EDITING" into TOOLBAR, WEST,
            // IDS_EDIT and EDITING; only the first four words are read and tabs are not delimiters
            // here.
            StringTokenizer strTokSpace = new StringTokenizer(tokenData, "= ,");
            String firstItem = null;
            String secondItem = null;
            String thirdItem = null;
            String fourthItem = null;
            if (strTokSpace.hasMoreTokens()) {
                firstItem = strTokSpace.nextToken();
            }
            if (strTokSpace.hasMoreTokens()) {
                secondItem = strTokSpace.nextToken();
            }
            if (strTokSpace.hasMoreTokens()) {
                thirdItem = strTokSpace.nextToken();
            }
            if (strTokSpace.hasMoreTokens()) {
                fourthItem = strTokSpace.nextToken();
            }
            if (firstItem != null) {
                // Upper-casing makes the block keywords case-insensitive; trim removes tabs, which
                // this tokenizer does not split on.
                strToken = firstItem.toUpperCase().trim(); //BEGIN UI
                
                if (strToken.equals("BEGIN")) {
                    // A BEGIN line with a word other than UI is only reported; parsing goes on
                    // with the next line.
                    if (!secondItem.equals("UI")) {
                        Messages.error("ui defenition error");
                    }
                    continue;
                } else if (strToken.equals("MENUBAR")) {
                    menuBar = GUIFactory.createMenuBar();
                    // The list passed here is discarded and the menu bar is not registered, so
                    // clearAll and reattachActions never touch the bar itself, only the menus
                    // inside it.
                    buildMenuContents(strTokString, menuBar, new ArrayList());
                    continue;
                } else if (strToken.equals("QUICKBAR")) {
                    quickBar = GUIFactory.createToolBar(frame);
                    quickBar.setFloatable(false);
                    // Registered before its contents are built, so it precedes its nested
                    // containers in the refill order.
                    registerContainer(quickBar);
                    // Orientation 0 is horizontal, as the PANEL handling below shows by mapping
                    // VERTICAL to 1.
                    quickBar.setPermanentOrientation(0);
                    quickBar.setAlignmentX(0.0F);
                    quickBar.setPreferredLocation('n');
                    quickBar.setBackground(new Color(0xC8DCFF));
                    componentList = new ArrayList();
                    buildToolBarContents(strTokString, quickBar,
                            componentList);
                    componentActions.put(quickBar, componentList);
                    
                } else if (strToken.equals("RIBBONPANE")) {
                    ribbonPane = GUIFactory.createTabbedPane();
                    // The listener is attached before any tab exists; it relies on tabKeys, which
                    // buildRibbonTabs fills.
                    addRibbonChangeListener();
                    // Actions bound inside the ribbon show their button text; the finally block
                    // turns this off again even if tab building throws.
                    buttonTextDisplayed = true;
                    try {
                        buildRibbonTabs(strTokString, ribbonPane);
                    } finally {
                        buttonTextDisplayed = false;
                    }
                    // Runs after every tab has been added, so each tab, whatever its position,
                    // gets the same foreground colour.
                    Color tabForeground = new Color(0x234A82);
                    int tabCount = ribbonPane.getTabCount();
                    for (int i = 0; i < tabCount; i++) {
                        ribbonPane.setForegroundAt(i, tabForeground);
                    }
                    
                } else if (strToken.equals("RMB")) {
                    popupMenu = GUIFactory.createPopupMenu();
                    registerContainer(popupMenu);
                    // Makes a nameless popup retrievable with getPopupMenu("").
                    if (secondItem == null) {
                        secondItem = "";
                    }
                    // A second RMB block with the same name replaces the earlier entry in the map,
                    // although both menus stay registered.
                    popupMenus.put(secondItem, popupMenu);
                    componentList = new ArrayList();
                    buildMenuContents(strTokString, popupMenu, componentList);
                    componentActions.put(popupMenu, componentList);
                } else if ((strToken.equals("TOOLBAR") || strToken.equals("TABBEDPANETOOLBAR") || strToken.equals("CARDPANETOOLBAR")) && secondItem != null) {
                    // Top-level tool bars may float and keep their border; only nested tool bars
                    // pass false.
                    toolBar = createToolBar(strToken, secondItem, thirdItem, fourthItem, strTokString, true);
                    toolBars.add(toolBar);
                    
                } else if (strToken.equals("STATUSBAR")) {
                    statusBar = GUIFactory.createStatusBar();
                    registerContainer(statusBar);
                    componentList = new ArrayList();
                    statusBar.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray,
                            Color.gray));
                    statusBar.setFloatable(false);
                    buildToolBarContents(strTokString, statusBar, componentList);
                    // Uses the flag as it stood before load; changing statusBarVisible afterwards
                    // does not alter this bar.
                    statusBar.setVisible(statusBarVisible);
                    componentActions.put(statusBar, componentList);
                    
                } else if (strToken.equals("CLBSTATUSBAR")) {
                    clbStatusBar = GUIFactory.createStatusBar();
                    registerContainer(clbStatusBar);
                    componentList = new ArrayList();
                    clbStatusBar.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray,
                            Color.gray));
                    clbStatusBar.setFloatable(false);
                    buildToolBarContents(strTokString, clbStatusBar, componentList);
                    clbStatusBar.setVisible(statusBarVisible);
                    componentActions.put(clbStatusBar, componentList);
                }
            }
        }
    }
    
    /**
     * @param elemVal String
     * @param firstMember String
     * @param secondMember String
     * @param thirdMember String
     * @param strTokString StringTokenizer
     * @param allowDocking boolean
     */
    private CToolBar createToolBar(String elemVal, String firstMember,
            String secondMember,
            String thirdMember,
            StringTokenizer strTokString,
            boolean allowDocking) { // (ToolBar, location, name, visibility)
        // Parameters are the block keyword, then location, name text id and visibility state as
        // read from the header line.
        CToolBar toolBar = null;
        List componentList = null;
        // The special tabbed or card pane tool bar is created only for those two keywords at WEST,
        // EAST or SOUTH; at any other location they get a plain tool bar.
        if (((elemVal.equals("TABBEDPANETOOLBAR")
                || elemVal.equals("CARDPANETOOLBAR"))
                && (firstMember.equals("WEST")
                || firstMember.equals("EAST")
                || firstMember.equals("SOUTH")))) {
            
            // Tells the factory which of the two pane variants to make: true for
            // TABBEDPANETOOLBAR, false for CARDPANETOOLBAR.
            boolean isTabbedPaneToolBar = elemVal.equals("TABBEDPANETOOLBAR");
            toolBar = GUIFactory.createTabbedPaneToolBar(frame,
                    isTabbedPaneToolBar);
        } else {
            toolBar = GUIFactory.createToolBar(frame);
        }
        // Tinted only when a RIBBONPANE block was parsed earlier in the text, since the pane is
        // null until then.
        if (getRibbonPane() != null) {
            toolBar.setBackground(new Color(0xC8DCFF));
        }
        if (secondMember != null) {
            // The name goes through resolveText, so a text id becomes its localized string and any
            // other word is used as written.
            toolBar.setName(resolveText(secondMember));
        }
        registerContainer(toolBar);
        componentList = new ArrayList();
        // Orientation 1 is vertical, used for WEST and EAST; any location other than WEST, EAST or
        // SOUTH, including NORTH, falls through to the horizontal north layout.
        if (firstMember.equals("WEST")) {
            toolBar.setPermanentOrientation(1);
            toolBar.setAlignmentY(0.0F);
            toolBar.setPreferredLocation('w');
        } else if (firstMember.equals("EAST")) {
            toolBar.setPermanentOrientation(1);
            toolBar.setAlignmentY(0.0F);
            toolBar.setPreferredLocation('e');
        } else if (firstMember.equals("SOUTH")) {
            toolBar.setPermanentOrientation(0);
            toolBar.setAlignmentX(0.0F);
            toolBar.setPreferredLocation('s');
        } else {
            toolBar.setPermanentOrientation(0);
            toolBar.setAlignmentX(0.0F);
            toolBar.setPreferredLocation('n');
        }
        // Nested tool bars are fixed in place and drawn without a border so they blend into their
        // parent.
        if (!allowDocking) {
            toolBar.setFloatable(false);
            toolBar.setBorder(null);
        }
        // Reads the block's lines through its END from the shared tokenizer before the tool bar is
        // returned.
        buildToolBarContents(strTokString, toolBar, componentList);
        componentActions.put(toolBar, componentList);
        // The initial visibility is set once here and then kept up to date by a listener on the
        // frame's state changes.
        if (thirdMember != null) {
            toolBar.setVisible(evaluateVisibility(thirdMember));
            bindVisibility(toolBar, thirdMember);
        }
        return toolBar;
    }
    
    /**
     * @param container CContainer
     */
    private void registerContainer(CContainer container) {
        // Registration order is the order clearAll empties and reattachActions refills containers.
        containers.add(container);
    }
    
    /**
     * Creates actions that are declared in GUI file.<br>
     * Each action is included in Vue action collection.<br>
     * Also maps its collection to concrete objects (menu,button, etc) of GUI.
     * Thereby inoking new action invokes all its associated menus, buttons,
     * etc.
     * @param action String
     */
    private AbstractVueAction createAction(String action) {
        // Returns null when the class cannot be loaded or instantiated, and callers skip binding
        // in that case.
        AbstractVueAction vueAction = null;
        try {
            Class cls = resolveActionClass(action);
            // Class.newInstance needs an accessible no-argument constructor.
            vueAction = (AbstractVueAction) cls.newInstance();
            // Caching by name means every later reference to the same action name reuses this
            // instance.
            actionContext.getActions().put(action, vueAction);
        } catch (Throwable t) {
            // Any Throwable is reported rather than thrown, so one bad action name does not stop
            // the rest of the GUI from loading.
            Messages.error("Action class: " + action + " couldn't be loaded.", t);
            // For a failed static initializer the underlying cause is reported separately, as it
            // carries the useful detail.
            if (t instanceof ExceptionInInitializerError) {
                Messages.error("reason: ", ((ExceptionInInitializerError) t).getCause());
            }
        }
        return vueAction;
    }
    
    /**
     * @param action String
     * @return Class
     * @throws ClassNotFoundException
     */
    public static Class resolveActionClass(String action)
            throws ClassNotFoundException {
        Class cls = null;
        // Name prefixes choose the package: "VueZoom" loads com.melsanor.vueaction.VueZoom. Prefix
        // checks are case-sensitive and go in this order; any other name must be fully qualified.
        if (action.startsWith("Vue")) {
            cls = Class.forName("com.melsanor.vueaction." + action);
        } else if (action.startsWith("Mrk")) {
            cls = Class.forName("com.melsanor.mrkaction." + action);
        } else if (action.startsWith("SM")) {
            cls = Class.forName("com.melsanor.smaction." + action);
        } else if (action.startsWith("Clb")) {
            cls = Class.forName("com.melsanor.clbaction." + action);
        } else if (action.startsWith("Ecad")) {
            cls = Class.forName("com.melsanor.ecadaction." + action);
        } else {
            cls = Class.forName(action);
        }
        return cls;
    }
    
    /**
     * @param action String
     * @param elemValue String
     * @param component CComponent
     * @param componentList List
     */
    private void addActionToComponent(String action,
            String elemValue,
            CComponent component,
            List componentList){
        // Everything after the first comma holds the sub-action and permissions: for "BUTTON
        // VueZoom, IN, PERM_READ" this yields firstAction "IN" and permissions "PERM_READ"; any
        // further comma pieces are ignored.
        int lastComma = elemValue.indexOf(",");
        String restStringActions = elemValue.substring(lastComma + 1,
                elemValue.length());
        StringTokenizer strTokActions = new StringTokenizer(restStringActions,
                ",");
        String firstAction = "";
        if (strTokActions.hasMoreTokens()) {
            firstAction = strTokActions.nextToken().trim();
        }
        // Several permissions are joined with "|" inside this one piece, as containsToken splits
        // on that character.
        String permissions = "";
        if (strTokActions.hasMoreTokens()) {
            permissions = strTokActions.nextToken().trim();
        }
        
        // The action map is shared through the tool bar manager, so an action named in several
        // places is one instance bound to several components.
        AbstractVueAction vueAct = (AbstractVueAction) actionContext.getActions().get(action);
        if (vueAct == null) {
            vueAct = createAction(action);
        }
        if (vueAct != null) {
            try {
                vueAct.setFrame(frame);
                vueAct.setupPath(action);
                vueAct.setButtonTextDisplayed(buttonTextDisplayed);
                // An action bound to several components is recorded once, so clearAll unregisters
                // it once.
                if (registeredActions.indexOf(vueAct) == -1) {
                    registeredActions.add(vueAct);
                }
                // register runs only the first time the action enters the shared action list, even
                // if other builders bound it earlier.
                if (actionContext.getActionList().indexOf(vueAct) == -1) {
                    vueAct.register();
                    actionContext.getActionList().add(vueAct);
                }
                
                // Only add the action to the common action context if it should
                // be visible.
                if (!isPermHidden(permissions)) {
                    vueAct.addViewToContext(component, firstAction);
                }
                // Permissions are added even when PERM_HIDE keeps the action out of the view
                // context.
                vueAct.addPermissions(permissions);
                // The binding is what reattachActions replays to bind this action to the container
                // again.
                componentList.add(new ActionBinding(vueAct, firstAction,
                        permissions));
            } catch (Throwable t) {
                // Errors from the action's own setup are only reported, so the remaining entries
                // are still built.
                Messages.msg("Error while adding object to context", t);
            }
        }
        // Runs for every binding of a popup trigger, registering each of its popup components with
        // the frame; a null action fails the instanceof test.
        if (vueAct instanceof PopupTrigger) {
            PopupTrigger pt = (PopupTrigger) vueAct;
            for (int i = 0; i < pt.getNumPopupComponents(); i++) {
                frame.addPopup(pt, pt.getPopupComponent(i));
            }
        }
    }
    
    /**
     * Package-private invocation of an action by name.
     *
     * @param command The name of the action.
     * @param param An optional parameter (or "sub-command") to pass to the action.
     */
    void invokeAction(String command, String param) {
        // Look up the action
        AbstractVueAction action =
                (AbstractVueAction) actionContext.getActions().get(command);
        // Actions are looked up only in the shared map; nothing is loaded on demand here.
        if (action == null) {
            // The error message names the sub-action when one was given, otherwise just the
            // action.
            if (param == null) {
                throw new IllegalArgumentException("Action " + command +
                        " could not be invoked because it is not currently loaded.");
            } else {
                throw new IllegalArgumentException("Sub-action " + param +
                        " could not be invoked because action " + command +
                        " is not currently loaded.");
            }
        }
        // Invoke the parameter variant of the command.
        action.invoke(param);
    }
    
    /**
     * @param permissions String
     * @return boolean
     */
    private boolean isPermHidden(String permissions) {
        // Hidden actions still receive their permissions but are never added to the view context.
        return containsToken(permissions, "PERM_HIDE");
    }
    
    /**
     * @param tokenList String
     * @param intendedToken String
     * @return boolean
     */
    private boolean containsToken(String tokenList, String intendedToken) {
        // Matching is exact and case-sensitive on each "|" piece without trimming:
        // "PERM_READ|PERM_HIDE" matches PERM_HIDE, "PERM_READ| PERM_HIDE" does not, and an empty
        // list never matches.
        StringTokenizer strTokPerms = new StringTokenizer(tokenList, "|");
        boolean result = false;
        while (strTokPerms.hasMoreTokens()) {
            String perm = strTokPerms.nextToken();
            if (perm.equals(intendedToken)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * @param strTokString StringTokenizer
     * @param elem CContainer
     * @param componentList List
     */
    private void buildMenuContents(StringTokenizer strTokString,
            CContainer elem,
            List componentList) {
        // Lines holding only spaces or tabs survive the line split, so these loops skip them; a
        // block without END empties the tokenizer and nextToken throws NoSuchElementException.
        String strToken = strTokString.nextToken();
        StringTokenizer strTokSpace = new StringTokenizer(strToken, " \t");
        String nextToken = null;
        while (!strTokSpace.hasMoreTokens()) {
            strToken = strTokString.nextToken();
            strTokSpace = new StringTokenizer(strToken, " \t");
        }
        nextToken = strTokSpace.nextToken();
        String strVal = nextToken.toUpperCase().trim();
        // Each pass handles one line; a nested POPUP consumes its own lines through its own END,
        // so the END seen here always closes this level.
        while (!strVal.equals("END")) {
            // A BEGIN line only opens the block; the keyword to act on is taken from the next
            // non-blank line.
            if (strVal.equals("BEGIN")) {
                strToken = strTokString.nextToken();
                strTokSpace = new StringTokenizer(strToken, ", \t");
                while (!strTokSpace.hasMoreTokens()) {
                    strToken = strTokString.nextToken();
                    strTokSpace = new StringTokenizer(strToken, ", \t");
                }
                nextToken = strTokSpace.nextToken();
                strVal = nextToken.toUpperCase().trim();
            }
            if (strVal.equals("POPUP")) {
                CMenu menu = GUIFactory.createMenu();
                registerContainer(menu);
                ArrayList childComponentList = new ArrayList();
                // Menus inside the menu bar are not recorded because the bar is never refilled;
                // menus inside popups or other menus are recorded so reattachActions puts them
                // back at the same position.
                if (!(elem instanceof CMenuBar)) {
                    componentList.add(menu);
                }
                // The text id is upper-cased before lookup, so keys in the string resources must
                // be upper case.
                String textId = strTokSpace.nextToken().toUpperCase().trim();
                textId = resolveText(textId);
                // The resource text holds parts that nextPart returns in turn: first the label,
                // then an optional icon name.
                StringBuffer rawText = new StringBuffer(Resources.getText(textId));
                String text = Resources.nextPart(rawText);
                menu.setText(text);
                String iconName = Resources.nextPart(rawText);
                if (iconName != null) {
                    CIcon icon = IconCache.loadIcon(iconName);
                    if (icon != null) {
                        menu.setIcon(icon);
                    } else {
                        Messages.msg("Unable to locate icon: \"" + iconName + "\"");
                    }
                }
                menu.setMnemonic(Resources.getMnemonic(textId));
                // Fills the new menu from the following lines through its matching END before it
                // is attached to the parent.
                buildMenuContents(strTokString, menu, childComponentList);
                // A menu whose block produced no items is not attached here; it still gets its own
                // entry in componentActions.
                if (menu.getMenuComponentCount() > 0) {
                    if (elem instanceof CMenuBar) {
                        ((CMenuBar) elem).add(menu);
                    } else if (elem instanceof CMenu) {
                        ((CMenu) elem).add(menu);
                    } else {
                        elem.add((Component)menu);
                    }
                }
                componentActions.put(menu, childComponentList);
            }
            if (strVal.equals("MENUITEM")) {
                // The action name is the second word; the whole line goes along so
                // addActionToComponent can read the sub-action and permissions after the comma.
                nextToken = strTokSpace.nextToken();
                String action = nextToken.trim();
                addActionToComponent(action, strToken, elem, componentList);
            }
            if (strVal.equals("SEPARATOR")) {
                //Before adding a separator to a menu, check to make sure the
                //last component in the menu is not already a separator
                CPopupMenuSeparator separator = null;
                int componentCount = 0;
                Component[] components = null;
                // For SEPARATOR, SEPARATOR after an item only one separator is added, and none is
                // added at the top of an empty menu, because the last component present is checked
                // first.
                if (elem instanceof CMenu) {
                    componentCount = ((CMenu)elem).getMenuComponentCount();
                    components = ((CMenu)elem).getMenuComponents();
                    if (componentCount > 0 &&
                            !(components[componentCount - 1]
                            instanceof CPopupMenuSeparator)) {
                        separator = GUIFactory.createPopupMenuSeparator();
                        // Button menus take their separator through their own add method rather
                        // than the generic Component add.
                        if ((elem instanceof CButtonMenu)) {
                            ((CButtonMenu) elem).add(separator);
                        } else {
                            elem.add((Component)separator);
                        }
                        componentList.add(separator);
                    }
                }
                else {
                    componentCount = elem.getComponentCount();
                    components = elem.getComponents();
                    if (componentCount > 0 &&
                        !(components[componentCount - 1]
                        instanceof CPopupMenuSeparator)) {
                        separator = GUIFactory.createPopupMenuSeparator();
                        elem.add((Component)separator);
                        componentList.add(separator);
                    }
                }
            }
            // Advances to the next non-blank line and reads its keyword; the comma delimiter lets
            // "MENUITEM, VueZoom" and "MENUITEM VueZoom" read alike.
            strToken = strTokString.nextToken();
            strTokSpace = new StringTokenizer(strToken, ", \t");
            while (!strTokSpace.hasMoreTokens()) {
                strToken = strTokString.nextToken();
                strTokSpace = new StringTokenizer(strToken, ", \t");
            }
            nextToken = strTokSpace.nextToken();
            strVal = nextToken.toUpperCase().trim();
        }
    }
    
    /**
     * @param strTokString StringTokenizer
     * @param elem CContainer
     * @param componentList List
     */
    private void buildToolBarContents(StringTokenizer strTokString,
            CContainer elem,
            List componentList) {
        String strToken = strTokString.nextToken();
        StringTokenizer strTokSpace =
                new StringTokenizer(strToken, " \t");
        String nextToken = null;
        while (!strTokSpace.hasMoreTokens()) {
            strToken = strTokString.nextToken();
            strTokSpace =
                    new StringTokenizer(strToken, " \t");
        }
        nextToken = strTokSpace.nextToken();
        String strVal = nextToken.toUpperCase().trim();
        // Same line-reading scheme as buildMenuContents, with the extra tool bar keywords; an
        // unknown keyword is skipped without a message.
        while (!strVal.equals("END")) {
            if (strVal.equals("BEGIN")) {
                strToken = strTokString.nextToken();
                strTokSpace = new StringTokenizer(strToken, ", \t");
                while (!strTokSpace.hasMoreTokens()) {
                    strToken = strTokString.nextToken();
                    strTokSpace = new StringTokenizer(strToken, ", \t");
                }
                nextToken = strTokSpace.nextToken();
                strVal = nextToken.toUpperCase().trim();
            }
            if (strVal.equals("BUTTONPOPUP")) {
                // The name is upper-cased, so "zoom" and "ZOOM" share the profile key
                // BUTTONPOPUP_ZOOM.
                String buttonName = strTokSpace.nextToken().toUpperCase().trim();
                // The container must be a CToolBar here, since its orientation is passed to the
                // new button menu.
                CButtonMenu menu = GUIFactory.createButtonMenu(
                        ((CToolBar)elem).getPermanentOrientation());
                menu.setName(buttonName);
                registerContainer(menu);
                ArrayList childComponentList = new ArrayList();
                componentList.add(menu);
                buildMenuContents(strTokString, menu, childComponentList);
                if (menu.getMenuComponentCount() > 0) {
                    if (elem instanceof CToolBar) {
                        ((CToolBar) elem).add(menu);
                    } else {
                        elem.add((Component)menu);
                    }
                    // Restores the last selection from the "Options" profile section, falling back
                    // to the menu's current index when no value was stored.
                    menu.setSelectedIndex(frame.getProfile().getInteger(
                                                  "Options",
                                                  "BUTTONPOPUP_" + buttonName,
                                                  menu.getSelectedIndex()));
                    // Each selection change is written back under the same key, so the choice
                    // survives the next load.
                    menu.addListSelectionListener(
                            new CListSelectionListener(){
                        public void valueChanged(EventObject e) {
                            CButtonMenu sourceMenu = (CButtonMenu) e.getSource();
                            frame.getProfile().addInteger(
                                    "Options",
                                    "BUTTONPOPUP_" + buttonName,
                                    sourceMenu.getSelectedIndex());
                        }
                    });
                }
                componentActions.put(menu, childComponentList);
            }
            if (strVal.equals("BUTTONMENU")) {
                String buttonName = strTokSpace.nextToken().toUpperCase().trim();
                // Unlike BUTTONPOPUP, no selection is restored from or saved to the profile.
                CButtonMenu menu = GUIFactory.createButtonMenu(true,
                        ((CToolBar) elem).getPermanentOrientation());
                menu.setName(buttonName);
                registerContainer(menu);
                ArrayList childComponentList = new ArrayList();
                componentList.add(menu);
                buildMenuContents(strTokString, menu, childComponentList);
                if (menu.getMenuComponentCount() > 0) {
                    if (elem instanceof CToolBar) {
                        ((CToolBar) elem).add(menu);
                    } else {
                        elem.add((Component)menu);
                    }
                }
                componentActions.put(menu, childComponentList);
            }
            // BUTTON works in any tool bar container; PANE is accepted only inside status bars.
            if ((strVal.equals("BUTTON")) ||
                    (strVal.equals("PANE") && (elem instanceof CStatusBar))) {
                nextToken = strTokSpace.nextToken();
                String action = nextToken.trim();
                addActionToComponent(action, strToken, elem, componentList);
            }
            if (strVal.equals("SEPARATOR")) {
                int componentCount = elem.getComponentCount();
                Component[] components = elem.getComponents();
                CToolBarSeparator ts = null;
                // Tool bar separators are always added, unlike menu separators, which skip
                // duplicates and empty containers.
                ts = GUIFactory.createToolBarSeparator();
                elem.add((Component)ts);
                componentList.add(ts);
            }
            if (strVal.equals("SPRING")) {
                // The spring follows the parent tool bar's orientation, so the container must be a
                // CToolBar.
                Component spring = GUIFactory.createToolBarSpring(
                        ((CToolBar)elem).getPermanentOrientation());
                elem.add(spring);
                componentList.add(spring);
            }
            if (strVal.equals("VERTICALSTRUT")) {
                nextToken = strTokSpace.nextToken().trim();
                int height = 0;
                try {
                    // A missing or non-numeric height is logged as a debug message and the strut
                    // is built with height 0.
                    height = Integer.parseInt(nextToken);
                }
                catch (NumberFormatException e) {
                    Messages.debugMsg("Invalid vertical strut height of " +
                            nextToken + " specified in " + ".gui file", e);
                }
                Component strut = GUIFactory.createToolBarStrut(
                        1, height);
                elem.add(strut);
                componentList.add(strut);
            }
            if (strVal.equals("PANEL")) {
                CToolBar panel = GUIFactory.createToolBar(frame);
                // Defaults to horizontal; only VERTICAL, in any case, gives 1, and a missing or
                // unknown word is logged and treated as horizontal.
                int orientation = 0;
                String orientationStr = null;
                if (strTokSpace.hasMoreTokens()) {
                    orientationStr = strTokSpace.nextToken();
                }
                if (orientationStr != null) {
                    if (orientationStr.equalsIgnoreCase("VERTICAL")) {
                        orientation = 1;
                    } else if (!orientationStr.equalsIgnoreCase("HORIZONTAL")) {
                        Messages.debugMsg("GUI file PANEL statement has " +
                                "unrecognized VERTICAL/HORIZONTAL attribute: '" +
                                orientationStr + "'.  (Defaulting to HORIZONTAL.)");
                    }
                } else {
                    Messages.debugMsg("GUI file PANEL statement is missing " +
                            "VERTICAL/HORIZONTAL attribute.  (Defaulting to HORIZONTAL.)");
                }
                panel.setPermanentOrientation(orientation);
                if (orientation == 0) {
                    panel.setAlignmentX(0.0F);
                    panel.setPreferredLocation('n');
                } else {
                    panel.setAlignmentY(0.0F);
                    panel.setPreferredLocation('w');
                }
                panel.setFloatable(false);
                panel.setBorder(null);
                // Tinted only when a ribbon pane already exists, matching createToolBar.
                if (getRibbonPane() != null) {
                    panel.setBackground(new Color(0xC8DCFF));
                }
                registerContainer(panel);
                ArrayList childComponentList = new ArrayList();
                String visibility = null;
                // The visibility state is the word after the orientation, so it can only be given
                // when an orientation is given too.
                if (strTokSpace.hasMoreTokens()) {
                    visibility = strTokSpace.nextToken();
                }
                buildToolBarContents(strTokString, panel, childComponentList);
                // Only a panel placed directly in a tabbed pane is named, from the pane's name
                // plus its current tab count: a pane named "Ribbon" with 2 tabs gives "Ribbon2".
                if (panel.getName() == null
                        && elem instanceof CTabbedPane) {
                    CTabbedPane pane = (CTabbedPane)elem;
                    panel.setName(pane.getName() + pane.getTabCount() + "");
                }
                // Attached even when its block was empty.
                elem.add((Component)panel);
                componentActions.put(panel, childComponentList);
                componentList.add(panel);
                // Visibility is applied after the panel's contents exist, then tracked by a frame
                // listener.
                if (visibility != null) {
                    panel.setVisible(evaluateVisibility(visibility));
                    bindVisibility(panel, visibility);
                }
            }
            if (strVal.equals("TOOLBAR")) {
                // The next up to three words are location, name and visibility; any that are
                // missing are passed as null.
                CToolBar panel = createToolBar(strVal,
                        strTokSpace.hasMoreTokens() ? strTokSpace.nextToken() : null,
                        strTokSpace.hasMoreTokens() ? strTokSpace.nextToken() : null,
                        strTokSpace.hasMoreTokens() ? strTokSpace.nextToken() : null,
                        strTokString, false);
                // Nested tool bars go into this container only, not into the toolBars list.
                elem.add((Component)panel);
                componentList.add(panel);
            }
            strToken = strTokString.nextToken();
            strTokSpace =
                    new StringTokenizer(strToken, ", \t");
            while (!strTokSpace.hasMoreTokens()) {
                strToken = strTokString.nextToken();
                strTokSpace =
                        new StringTokenizer(strToken, ", \t");
            }
            nextToken = strTokSpace.nextToken();
            strVal = nextToken.toUpperCase().trim();
        }
    }
    
    /**
     * @param strTokString StringTokenizer
     * @param elem CTabbedPane
     */
    private void buildRibbonTabs(StringTokenizer strTokString, CTabbedPane elem) {
        String strToken = strTokString.nextToken();
        StringTokenizer strTokSpace = new StringTokenizer(strToken, " \t");
        String nextToken = null;
        while (!strTokSpace.hasMoreTokens()) {
            strToken = strTokString.nextToken();
            strTokSpace =
                    new StringTokenizer(strToken, " \t");
        }
        nextToken = strTokSpace.nextToken();
        String strVal = nextToken.toUpperCase().trim();
        while (!strVal.equals("END")) {
            if (strVal.equals("BEGIN")) {
                strToken = strTokString.nextToken();
                strTokSpace = new StringTokenizer(strToken, ", \t");
                while (!strTokSpace.hasMoreTokens()) {
                    strToken = strTokString.nextToken();
                    strTokSpace = new StringTokenizer(strToken, ", \t");
                }
                nextToken = strTokSpace.nextToken();
                strVal = nextToken.toUpperCase().trim();
            }
            // Each RIBBONBAR becomes a horizontal, non-floating tool bar shown as one tab of the
            // pane.
            if (strVal.equals("RIBBONBAR")) {
                CToolBar toolBar = GUIFactory.createToolBar(frame);
                toolBar.setPermanentOrientation(0);
                toolBar.setAlignmentX(0.0F);
                toolBar.setPreferredLocation('n');
                toolBar.setFloatable(false);
                toolBar.setBackground(new Color(0xC8DCFF));
                registerContainer(toolBar);
                ArrayList componentList = new ArrayList();
                String textId = strTokSpace.nextToken().toUpperCase().trim();
                // The IDS_REVIEW tab's actions are bound without button text; the finally block
                // turns it back on for the tabs that follow.
                if (textId.equals("IDS_REVIEW")) {
                    buttonTextDisplayed = false;
                }
                // Keeps the id as written, before resolveText replaces textId with the localized
                // string.
                final String tabKey = textId;
                try {
                    textId = resolveText(textId);
                    StringBuffer rawText = 
                        new StringBuffer(Resources.getText(textId));
                    String text = Resources.nextPart(rawText);
                    String iconName = null;
                    CIcon icon = null;
                    // When the icon cannot be loaded the tab is still added, with a null icon.
                    iconName = Resources.nextPart(rawText);
                    if (iconName != null) {
                        icon = IconCache.loadIcon(iconName);
                        if (icon == null) {
                            Messages.msg("Unable to locate icon: \"" + iconName + "\"");
                        }
                    }
                    // An optional third part of the resource text becomes the tab's tool tip.
                    String toolTip = Resources.nextPart(rawText);
                    // The tool bar's name must equal the tab text, because the ribbon change
                    // listener finds the tab key through getName.
                    toolBar.setName(text);
                    buildToolBarContents(strTokString, toolBar, componentList);
                    elem.addTab(text, icon, toolBar, toolTip);
                    componentActions.put(toolBar, componentList);
                    // Two tabs with the same text share one entry, and the later tab's key wins.
                    tabKeys.put(text, tabKey);
                } finally {
                    buttonTextDisplayed = true;
                }
            }
            strToken = strTokString.nextToken();
            strTokSpace = new StringTokenizer(strToken, ", \t");
            while (!strTokSpace.hasMoreTokens()) {
                strToken = strTokString.nextToken();
                strTokSpace = new StringTokenizer(strToken, ", \t");
            }
            nextToken = strTokSpace.nextToken();
            strVal = nextToken.toUpperCase().trim();
        }
    } 
    
    /**
     * Getters
     */
    public List getToolBars() { return this.toolBars; }
    public CMenuBar getMenuBar() { return this.menuBar; }
    public CToolBar getQuickBar() { return this.quickBar; }
    public CTabbedPane getRibbonPane() { return this.ribbonPane; }
    /**
     * Returns null for a name that no RMB block declared.
     */
    public CPopupMenu getPopupMenu(String type) {
        CPopupMenu menu = null;
        menu = (CPopupMenu) popupMenus.get(type);
        
        return menu;
    }
    
    /**
     * Returns the live map, so changes made by a caller affect later lookups here.
     */
    public Map getPopupMenus() { return popupMenus; }
    public CStatusBar getStatusBar() { return this.statusBar; }
    public CStatusBar getClbStatusBar() { return this.clbStatusBar; }
    
    /**
     * Unregisters all loaded actions and empties the registered containers.
     */
    void clearAll() {
        // Each action is removed from its popups, views and registration on its own; a failure is
        // reported and the loop moves on to the next action.
        Iterator iterator = registeredActions.iterator();
        while (iterator.hasNext()) {
            AbstractVueAction action = null;
            try {
                action = (AbstractVueAction) iterator.next();
                if (action instanceof PopupTrigger) {
                    PopupTrigger pt = (PopupTrigger) action;
                    for (int i = 0; i < pt.getNumPopupComponents(); i++) {
                        frame.removePopup(pt.getPopupComponent(i));
                    }
                }
                action.removeViewFromAllContexts();
                action.unregister();
                // Leaves the action in the shared action map and in componentActions, which
                // reattachActions needs to bind the same instance again.
                actionContext.getActionList().removeElement(action);
            }
            catch (Exception e) {
                Messages.error("Exception while removing action: " + action, e);
            }
        }
        registeredActions.clear();
        // Only empties the containers; the recorded component lists are kept for reattachActions.
        Iterator iterContainers = containers.iterator();
        while (iterContainers.hasNext()) {
            CContainer cont = (CContainer) iterContainers.next();
            cont.removeAll();
        }
    }
    
    /**
     * Releases the frame and empties the tool bars, menu bar and status bars.
     */
    public void dispose() {
        // After this, calls that reach the frame, such as reattachActions, cannot be used.
        frame = null;
        if (toolBars != null) {
            for (Iterator i = toolBars.iterator(); i.hasNext();) {
                ((CToolBar)i.next()).removeAll();
            }
            toolBars.clear();
            // getToolBars returns null afterwards; the quick bar, ribbon pane and popup menus are
            // not emptied here.
            toolBars = null;
        }
        if (menuBar != null) {
            menuBar.removeAll();
        }
        menuBar = null;
        if (statusBar != null) {
            statusBar.removeAll();
        }
        statusBar = null;
        if (clbStatusBar != null) {
            clbStatusBar.removeAll();
        }
        clbStatusBar = null;
    }
    
    public void setRibbonCompact(boolean ribbonCompact) {
        this.ribbonCompact = ribbonCompact;
    }
    public boolean isRibbonCompact() {
        return this.ribbonCompact;
    }
    public void setStatusBarVisible(boolean statusBarVisible) {
        this.statusBarVisible = statusBarVisible;
    }
    public boolean isStatusBarVisible() {
        return this.statusBarVisible;
    }
    
    /**
     * Refills the registered containers from their recorded contents and
     * registers their actions again.
     */
    public void reattachActions() {
        // Intended to run after clearAll: every container registered during load is refilled from
        // its componentActions list in registration order.
        Iterator iterContainers = containers.iterator();
        while (iterContainers.hasNext()) {
            CContainer cont = (CContainer) iterContainers.next();
            // Button menus are not emptied before their recorded items are replayed.
            if( !(cont instanceof CButtonMenu) ){
                cont.removeAll();
            }
            List componentList = (List) componentActions.get(cont);
            AbstractVueAction action = null;
            String subAction = null;
            String permissions = null;
            
            Iterator compIt = componentList.iterator();
            while (compIt.hasNext()) {
                Object item = compIt.next();
                if (item instanceof ActionBinding) {
                    ActionBinding bind = (ActionBinding) item;
                    try {
                        action = bind.getAction();
                        action.setFrame(frame);
                        // Same once-only registration as addActionToComponent, so repeated cycles
                        // keep a single entry per action.
                        if (registeredActions.indexOf(action) == -1) {
                            registeredActions.add(action);
                        }
                        if (actionContext.getActionList().indexOf(action) == -1) {
                            action.register();
                            actionContext.getActionList().add(action);
                        }
                        subAction = bind.getSubAction();
                        permissions = bind.getPermissions();
                        // Only add the action to the common action context if it should
                        // be visible.
                        if (!isPermHidden(permissions)) {
                            action.addViewToContext(cont, subAction);
                        }
                        action.addPermissions(permissions);
                    }
                    catch (Throwable t) {
                        // One failing binding is reported and the remaining items are still
                        // restored.
                        Messages.msg("Error while adding view to context: " +
                                action.getClass().getName(), t);
                    }
                } else if (item instanceof CPopupMenuSeparator) {
                    // Separators are re-added through the same add methods used when they were
                    // first built.
                    if((cont instanceof CButtonMenu)){
                        ((CButtonMenu) cont).add((CPopupMenuSeparator) item);
                    } else {
                        cont.add((Component) item);
                    }
                } else if (item instanceof CToolBarSeparator) {
                    cont.add((Component) item);
                } else if ( (item instanceof CButtonMenu) &&
                        (cont instanceof CToolBar) ){
                    ((CToolBar)cont).add((CButtonMenu) item);
                } else {
                    // Panels, springs, struts, nested tool bars and sub-menus are put back at
                    // their recorded position.
                    cont.add( (Component)item);
                }
            }
        }
    }
    
    /**
     * @param item String
     * @return String
     */
    private String loadBundleString(String item) {
        String text = null;
        // Each tab name of the tool bar manager is tried in order and the first non-null string
        // wins; the result is null when none has the key.
        String[] tabNames = actionContext.getTabNames();
        for (int i = 0; i < tabNames.length; i++) {
            text = Resources.loadString(item, tabNames[i]);
            if (text != null) {
                break;
            }
        }
        return text;
    }
    
    /**
     * Given a string in the GUI string format, returns the localized value
     * of the string.
     *
     * @param item The value to localize.
     * @return The localized text.
     */
    private String resolveText(String item) {
        // First, call Resources.loadFrameString().  If the item is not a valid
        // key, it will return 'null'.
        String resolvedText = Resources.loadFrameString(item);
        if (resolvedText == null) {
            // Bundle lookup by tab name is tried only when the frame's own strings have no entry.
            resolvedText = loadBundleString(item);
        }
        // If the resolved text is still 'null', we probably just have a
        // hard-coded string in the .gui file.  In this case, pass on the
        // item since we'll display that.
        if (resolvedText == null) {
            resolvedText = item;
        }
        return resolvedText;
    }
    
    /**
     * Tells the frame which ribbon tab key replaces the previous one
     * whenever the selected ribbon tab changes.
     */
    private void addRibbonChangeListener() {
        if (ribbonPane != null) {
            ribbonPane.addChangeListener(
                    new CChangeListener() {
                public void stateChanged(EventObject e) {
                    // Maps the selected tab's tool bar name, its display text, back to the
                    // declared text id; a name with no entry gives null.
                    String[] frameTabKey = {
                        (String)tabKeys.get(
                        ribbonPane.getSelectedComponent().getName())
                    };
                    // The frame receives the previous key and the new one; on the first change the
                    // previous key is null.
                    frame.replaceState(currentTabKey, frameTabKey[0]);
                    currentTabKey = frameTabKey[0];
                }
            });
        }
    }
    
    /**
     * @param comp CComponent
     * @param stateName String
     */
    private void bindVisibility(final CComponent comp, final String stateName) {
        // The listener stays for the life of the frame and re-evaluates the state on every change
        // event.
        frame.addChangeListener(new CChangeListener() {
            @Override
            public void stateChanged(EventObject e) {
                boolean visible = evaluateVisibility(stateName);
                // setVisible runs only when the value differs, so an unchanged state triggers no
                // relayout.
                if (visible != comp.isVisible()) {
                    comp.setVisible(visible);
                }
            }
        });
    }
    
    /**
     * @param stateName String
     * @return boolean
     */
    private boolean evaluateVisibility(String stateName) {
        boolean result = false;
        // "INACTIVE:EDIT" means visible while EDIT is not active; any other prefix, such as
        // "ACTIVE:EDIT", just follows EDIT.
        int colon = stateName.indexOf(":");
        if (colon >= 0) {
            // The prefix test ignores case, while the state name after the colon is passed to the
            // frame as written.
            boolean inactive = stateName.substring(0, colon).equalsIgnoreCase("INACTIVE");
            boolean active = frame.isStateActive(stateName.substring(colon + 1));
            result = inactive ? !active : active;
        } else {
            // Without a colon the whole word is the state name.
            result = frame.isStateActive(stateName);
        }
        return result;
    }
    
    /**
     * An action together with the sub-action and permissions it was added with.
     */
    private static class ActionBinding {
        
        private AbstractVueAction action;
        /**
         * Empty when the definition line had no sub-action after its comma.
         */
        private String subAction;
        /**
         * Empty when no permissions were given; otherwise a "|"-joined list checked with
         * containsToken.
         */
        private String permissions;
        
        ActionBinding(AbstractVueAction action, String subAction,
                String permissions) {
            this.action = action;
            this.subAction = subAction;
            this.permissions = permissions;
        }
        
        AbstractVueAction getAction() { return action; }
        String getSubAction() { return subAction; }
        String getPermissions() { return permissions; }
    }
}
