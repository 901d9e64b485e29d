package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.ecadaction.EcadActionComponents;
import com.melsanor.ecadaction.EcadActionNets;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.smaction.SMActionBaseModelTree;
import com.melsanor.smaction.SMActionViewViews;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Component;
import java.awt.Container;
import java.util.EventObject;

/**
 * Shows or hides the tree toolbars and selects their tabs.
 */
public class VueActionViewTree extends VueActionMultiMenu {

    // A region in the resource file where this class gets it's names.
    private static final String[] tabNames = {"Main", "Markup",
        "ShowAll", "HideAll", "ShowHide", "ShowMain", 
        "MarkupsTab", "BookmarksTab", "ViewsTab", "ModelTab", "NetsTab", "ComponentsTab"};

    // Menu items.
    private static final String[] choiceKeys = {"VIEW_TREE_MAIN", "VIEW_TREE_MARKUP", 
        "VIEW_TREE_SHOW_ALL", "VIEW_TREE_HIDE_ALL", "VIEW_TREE_SHOW_HIDE", "VIEW_TREE_SHOW_MAIN",
        "VIEW_TREE_MARKUPS_TAB", "VIEW_TREE_BOOKMARKS_TAB", "VIEW_TREE_VIEWS_TAB", 
        "VIEW_TREE_MODEL_TAB", "VIEW_TREE_NETS_TAB", "VIEW_TREE_COMPONENTS_TAB"};
    /**
     * Each value indexes choiceKeys, tabNames and treeTabIndices, and the menu children of the
     * context toolbar.
     */
    public static final int mainChoice = 0;
    public static final int markupChoice = 1;
    public static final int showAllChoice = 2;
    public static final int hideAllChoice = 3;
    public static final int showHideChoice = 4;
    public static final int showMainChoice = 5;
    public static final int markupsTabChoice = 6;
    public static final int bookmarksTabChoice = 7;
    public static final int viewsTabChoice = 8;
    public static final int modelTabChoice = 9;
    public static final int netsTabChoice = 10;
    public static final int componentsTabChoice = 11; 
    /**
     * The choice constants are positions in choiceKeys and tabNames, so all three must stay in
     * step; choiceCount sizes treeTabIndices and must equal the array length.
     */
    private static final int choiceCount = 12;    
       
    //*** ECAD stuff ***
    //Contains the menu IDs of the actions that are exclusive.
    private int[] treeChoices = {bookmarksTabChoice, viewsTabChoice, 
        modelTabChoice, netsTabChoice, componentsTabChoice};
    
    //Contains the index of the tabs in the tabbed pane
    private int[] treeTabIndices = new int[choiceCount];
    //*** COMPLETE: ECAD stuff ***
    
    // Profile settings.
    private static final String showTreeOption = "ShowTree";
    private static final String showMarkupTreeOption = "ShowMarkupTree";
    
    // Our view toolbars.
    private CToolBar treeToolBar = null;
    private CToolBar markupToolBar = null;

    //*** ECAD stuff ***
    // The context toolbar that holds the tab buttons.
    private CToolBar contextToolBar = null;
    
    // Keep track of the visibility.
    private boolean treeVisible = false;
    private boolean markupTreeVisible = false;
    
    //Keep track of tab changes
    private TabChangeListener tabChangeListener = new TabChangeListener();
    
    /**
     * Constructor.
     */
    public VueActionViewTree() {
        // choiceKeys and tabNames are passed in the same order, so entry i of each describes
        // choice i.
        super(null, null, null, choiceKeys, tabNames);
        setMarkupListener(true);
        setCollaborationEventListener(true);    
        
        // We have check-boxes.
        setCheckbox(mainChoice, true);
        // Every item with its own on or off state is a checkbox; the show, hide and toggle
        // commands are plain actions.
        setCheckbox(bookmarksTabChoice, true);
        setCheckbox(showMainChoice, true);
        setCheckbox(markupChoice, true);
        setCheckbox(markupsTabChoice, true);
        //*** ECAD stuff ***
        setCheckbox(viewsTabChoice, true);
        setCheckbox(modelTabChoice, true);
        setCheckbox(netsTabChoice, true);
        setCheckbox(componentsTabChoice, true);
        //*** COMPLETE: ECAD stuff ***
        
        // Initially, the tree menu items are disabled.
        setEnabledChoice(mainChoice, false);
        // Nothing can be shown until a document is open and a toolbar is registered; onFileEvent
        // and the markup and collaboration handlers enable these later.
        setEnabledChoice(bookmarksTabChoice, false);
        setEnabledChoice(showMainChoice, false);
        setEnabledChoice(markupChoice, false);
        setEnabledChoice(markupsTabChoice, false);
        //*** ECAD stuff ***
        setEnabledChoice(viewsTabChoice, false);
        setEnabledChoice(modelTabChoice, false);
        setEnabledChoice(netsTabChoice, false);
        setEnabledChoice(componentsTabChoice, false);
        //*** COMPLETE: ECAD stuff ***
        setEnabledChoice(showHideChoice, false);
        setEnabledChoice(showAllChoice, false);
        setEnabledChoice(hideAllChoice, false);
        
        // The tree toolbars should be independent.
        setExclusion(false);
    }
    
    /**
     * Adds a view to the specified context.
     * 
     * @param component The view component.
     * @param name The view name.
     */
    @Override
    public void addViewToContext(Object component, String name) {
        
        if (component instanceof CToolBar) {
            String toolbarName = ((CToolBar) component).getName();
            
            //If the view is the tree toolbar
            if (toolbarName.equals(getResourceName("IDS_VIEWMODE_TREE"))) {
                // The cast to CTabbedPane below needs the registered tree toolbar to also be a
                // tabbed pane, or a ClassCastException is thrown.
                treeToolBar = (CToolBar) component; 
                //*** ECAD stuff ***
                ((CTabbedPane)treeToolBar).addChangeListener(tabChangeListener);
                // A missing profile entry defaults to true, so a first run shows the tree.
                boolean showSS = getProfile().getBoolean("Options",
                        showTreeOption, true);
                // The main item, its toolbar twin and the bookmarks tab item are kept equal so the
                // menu, the button and the saved option agree.
                setChoice(mainChoice, showSS);
                setChoice(bookmarksTabChoice, showSS);
                setChoice(showMainChoice, showSS);
                //Initializes the tree toolbar
                updateTreeState();
                //*** COMPLETE: ECAD stuff ***
                
                // Restore the markup tree choice.
                boolean showMarkupSS = getProfile().getBoolean("Options",
                        showMarkupTreeOption, true);
                // The markup choice is restored here as well as when the markup toolbar arrives,
                // because either toolbar may be registered first.
                setChoice(markupChoice, showMarkupSS);
                setChoice(markupsTabChoice, showMarkupSS);
                
            }
            else if (toolbarName.equals(getResourceName("IDS_MRKMODE_TREE"))) {
                markupToolBar = (CToolBar) component;
                boolean showMarkupSS = getProfile().getBoolean("Options",
                        showMarkupTreeOption, true);
                setChoice(markupChoice, showMarkupSS);
                setChoice(markupsTabChoice, showMarkupSS);
                updateMarkupTreeState();
            }
            else {
                // Call superclass to handle other toolbars.
                super.addViewToContext(component, name);
                
                //*** ECAD stuff ***
                // Some of the toolbar items (like bookmarks) do not use icons, 
                // but instead use text.  So, style these.
                CAbstractButton[] menuChildren = getMenuChild(component);
                // Each index is both a choice number and a position in the context toolbar
                // children, so the order of choiceKeys must match the toolbar layout.
                styleButton(component, menuChildren, markupsTabChoice);
                styleButton(component, menuChildren, bookmarksTabChoice);
                styleButton(component, menuChildren, viewsTabChoice);
                styleButton(component, menuChildren, modelTabChoice);  
                styleButton(component, menuChildren, netsTabChoice);
                styleButton(component, menuChildren, componentsTabChoice);
                // Any toolbar that is neither tree view is taken as the context toolbar, so the
                // last one registered wins.
                contextToolBar = (CToolBar) component;
                //*** COMPLETE: ECAD stuff ***
            }           
        }       
        else {
            // Call superclass to handle everything that is not a toolbar.
            super.addViewToContext(component, name);
        }
    }
    
    //*** ECAD stuff ***
    // Adds text to markups, bookmark, views, model tree, netlist tree,
    // and component list buttons.
    private void styleButton(Object context,
            CAbstractButton[] children, int child) {
        // Indices past the end are skipped, so a toolbar with fewer children than choices is left
        // as is.
        if (child < children.length) {
            CAbstractButton button = children[child];
            if (button instanceof CButton) {
                CButton textButton = (CButton) button;
                textButton.setText(getChildResource(contextType(context),
                        child, (byte) 0));
                textButton.setVertical();
            }
        }
    }
    //*** COMPLETE: ECAD stuff ***
    
    /**
     * Removes a view from the specified context.
     * 
     * @param component The view component.
     */
    @Override
    public void removeViewFromContext(Object component) {
        //*** ECAD stuff ***
        //No more grabbing the tab selection
        if(treeToolBar != null) {
            ((CTabbedPane)treeToolBar)
            .removeChangeListener(tabChangeListener);
        }
        //*** COMPLETE: ECAD stuff ***
        super.removeViewFromContext(component);
    }
    
    /**
     * Handles menu choices.
     *
     * @param item The menu item.
     */
    @Override
    public void choiceAction(int item) {
        // Only the default branch uses the per-tree visibility flags; other branches act on the
        // choices directly.
        int index = 0;
        switch (item) {
            // Show or hide all spreadsheets.
            case showAllChoice:
                if (isTreeAvailable()) {
                    setChoice(mainChoice, true);
                    setChoice(bookmarksTabChoice, true);
                    setChoice(showMainChoice, true);
                    saveTreeChoice();
                }
                if (isMarkupTreeAvailable()) {
                    setChoice(markupChoice, true);
                    setChoice(markupsTabChoice, true);
                    saveMarkupTreeChoice();
                }
                updateEnabledStates();
                break;
                
            // Hide / show the spreadsheet.
            case mainChoice:
                // The main item drives its toolbar twin and the bookmarks tab item so all three
                // show the same state.
                setChoice(showMainChoice, getChoice(mainChoice));
                setChoice(bookmarksTabChoice, getChoice(mainChoice));
                saveTreeChoice();
                updateEnabledStates();
                break;
            case showMainChoice:
                // Unlike mainChoice, this does not touch the bookmarks tab or refresh Show All and
                // Hide All.
                setChoice(mainChoice, getChoice(showMainChoice));
                saveTreeChoice();
                break;
                
                // Select tabs
            case bookmarksTabChoice:
            case viewsTabChoice:
            case componentsTabChoice:
            case modelTabChoice:
            case netsTabChoice:
                selectTabChoice(item);
                break;
                
               // Hide / show the markup spreadsheet.
            case markupChoice:
                // The new state of markupChoice is already set by the menu, so here it is only
                // saved and applied.
                saveMarkupTreeChoice();
                updateEnabledStates();
                break;
            case markupsTabChoice:
                setChoice(markupChoice, getChoice(markupsTabChoice));
                saveMarkupTreeChoice();
                updateEnabledStates();
                break;
                
            // Hide all spreadsheets.
            case hideAllChoice:
                if (isTreeAvailable()) {
                    setChoice(mainChoice, false);
                    setChoice(bookmarksTabChoice, false);
                    setChoice(showMainChoice, false);
                    saveTreeChoice();
                }
                if (isMarkupTreeAvailable()) {
                    setChoice(markupChoice, false);
                    setChoice(markupsTabChoice, false);
                    saveMarkupTreeChoice();
                }
                updateEnabledStates();
                break;
                
            // Show or hide the appropriate spreadsheets.
            default:
                // The toggle shows both trees only when neither is visible; if either is visible
                // both are hidden.
                boolean value = (!treeVisible && !markupTreeVisible);
                setChoice(mainChoice, value);
                setChoice(bookmarksTabChoice, value);
                setChoice(showMainChoice, value);
                setChoice(markupChoice, value);
                setChoice(markupsTabChoice, value);
                saveTreeChoice();
                saveMarkupTreeChoice();
                updateEnabledStates();
                break;
        }
    }

    /**
     * Handles selecting / deselecting tabs.
     *
     * @param item The tab selected.
     */
    private void selectTabChoice(int item) {

        // getChoice already holds the state after the click, so true means the user turned this
        // tab on.
        boolean toggle = getChoice(item);
        
        if(toggle){
            // The tabbed pane is taken as the first child of the tree toolbar; with no children
            // nothing is selected, but the exclusive choice is still set.
            if((treeToolBar!= null) && (treeToolBar.getComponentCount() > 0)) {
                Component cmp = treeToolBar.getComponents()[0];
                if(cmp instanceof CTabbedPane) {
                    ((CTabbedPane)cmp).setSelectedIndex(getTabIndex(item));
                    setChoice(mainChoice, true);
                    setChoice(showMainChoice,true);
                    // Selecting a tab also shows the tree, so picking a tab from a hidden tree
                    // opens it.
                    treeVisible = applyToolBarVisibility(mainChoice, true, treeToolBar);
                }
            }
            //Sets exclusive choice
            setExclusiveTreeChoice(item);
        }
        else{
            //Hides the tree
            setChoice(mainChoice, false);
            // Turning off the current tab hides the whole tree, not just the tab.
            setChoice(showMainChoice,false);
            treeVisible = applyToolBarVisibility(mainChoice, false, treeToolBar);
        }
    }
    
    //*** ECAD stuff ***
    private void setExclusiveTreeChoice(int exclusiveChoice){
        // Only the tab choices listed in treeChoices take part; the markups tab is handled by the
        // markup tree.
        for(int i = 0; i < treeChoices.length; i++){
            int choice = treeChoices[i];
            if(choice != exclusiveChoice) {
                setChoice(choice, false);
            }
            else {
                setChoice(choice, true);
            }
        }
    }
    
    //*** COMPLETE: ECAD stuff ***
    
    /**
     * Saves the state of the tree option.
     */
    private void saveTreeChoice() {
        // The option is saved before the state is reapplied, so the profile always matches the
        // shown choice.
        getProfile().addBoolean("Options", showTreeOption,
                getChoice(mainChoice));
        updateTreeState();
    }

    /**
     * Saves the state of the markup tree option.
     */
    private void saveMarkupTreeChoice() {
        getProfile().addBoolean("Options", showMarkupTreeOption,
                getChoice(markupChoice));
        updateMarkupTreeState();
    }
    
    /**
     * Updates the tree menu items and toolbar items.
     */
    private void updateTreeState() {
        //*** ECAD stuff ***
        boolean available = isTreeAvailable();
        setEnabledChoice(mainChoice, available);
        setEnabledChoice(bookmarksTabChoice, available);
        setEnabledChoice(showMainChoice, available);
        //*** COMPLETE: ECAD stuff ***
        treeVisible = applyToolBarVisibility(mainChoice, available, treeToolBar);
    }
    
    /**
     * Is the tree available?
     * 
     * @return True if it is, false otherwise. 
     */
    private boolean isTreeAvailable() {
        
        //*** ECAD stuff ***
        return (getPerformer().getDocID() != null) 
            && (treeToolBar != null) && (treeToolBar.getToolbarComponentCount() > 0);
        //*** COMPLETE: ECAD stuff ***
    }

    /**
     * Updates the markup tree menu items and toolbar items.
     */
    private void updateMarkupTreeState() {
        // Both markup items follow availability, so they grey out when no markup bean or markup
        // toolbar is present.
        boolean available = isMarkupTreeAvailable();
        setEnabledChoice(markupChoice, available);
        setEnabledChoice(markupsTabChoice, available);
        markupTreeVisible = applyToolBarVisibility(markupChoice, available, markupToolBar);
    }
    
    /**
     * Is the markup tree available?
     * 
     * @return True if it is, false otherwise. 
     */
    private boolean isMarkupTreeAvailable() {
        // A toolbar with no items counts as unavailable, so an empty markup tree is never shown.
        return (getMarkupBean() != null) && (markupToolBar != null) 
                        && (markupToolBar.getToolbarComponentCount() > 0);
    }
    
    /**
     * Applies the visibility of the "tool bar".
     * 
     * @param index The choice index.
     * @param ableFlag The enabled flag.
     * @param toolbar The toolbar object.
     * @return The boolean visibility flag.
     */
    private boolean applyToolBarVisibility(int index, boolean ableFlag, CToolBar toolbar) {
        // Without a toolbar nothing changes and the tree is reported hidden.
        boolean visibleFlag = false;
        
        if (toolbar != null) {
            
            // Without contexts, only the enabled flag counts.
            if (getContexts().hasMoreElements()) {
                boolean choiceFlag = getChoice(index);
                visibleFlag = ableFlag && choiceFlag;
            }
            else {
                visibleFlag = ableFlag; 
            }
            
            // Completely hide / show the tool bar.
            toolbar.setVisible(visibleFlag);
            
            // Re-validate our parent.
            getFrame().validate();
            // Both the frame and its top level parent are revalidated so the layout reflows around
            // the shown or hidden toolbar.
            getFrame().getTopLevelParentFrame().validate();
        }

        // Return the visibility.
        return visibleFlag;
    }
    
    // The name and icon for a menu item are found in this resource.
    private final Object[] loadResourceParts(String key) {

        // Return these.
        Object[] parts = new Object[3];
        
        // Fetch the string buffer.
        StringBuffer buffer = loadResourceStringBuffer(key);

        // Pull out the first token - the name.
        parts[0] = Resources.nextPart(buffer);

        // Pull out the second token - the icon.
        parts[1] = getIconFromPath(Resources.nextPart(buffer));

        // Pull out the third token.
        parts[2] = Resources.nextPart(buffer);
        // Each resource holds three parts in order: name, icon path, and a third token not used in
        // this class.
        return parts;
    }   
    
    // The name is a part of our resource string.
    private final String getResourceName(String key) {
        return (String)loadResourceParts(key)[0];
    }

    // The icon is a part of our resource string.
    private final CIcon getResourceIcon(String key) {
        return (CIcon)loadResourceParts(key)[1];
    }

    /**
     * Handles view events.
     * 
     * @param event A view event.
     */
    @Override
    public void onFileEvent(VueEvent event) {
        // The superclass handles the event first, so its own state is current before the trees are
        // rebuilt.
        super.onFileEvent(event);
        
        // Return if not set.
        if (getPerformer() == null) {
            return;
        }
        
        // Only these event codes change which trees exist; all others leave the state as it is.
        switch (event.getEvent()) {
            case 1:
            case 4:
            case 16:
            case 18:
                updateTreeState();
                updateMarkupTreeState();
                updateEnabledStates();
                setEnabledChoice(showHideChoice, isTreeAvailable() || isMarkupTreeAvailable());
                //Refresh the tab indices of the tree pane
                if(event.getEvent() == 18) {
                    // Tab positions are rebuilt only on event 18; other file events keep the
                    // earlier indices.
                    updateTabIndices();
                }
                break;
        }
        
    }

    /**
     * Handles markup events.
     * 
     * @param event A view event.
     */
    @Override
    public void onMarkupEvent(VueEvent event) {

        // Only these two markup event codes refresh the markup tree; the main tree is not touched.
        switch (event.getEvent()) {
            case 12000:
            case 12001:
                updateMarkupTreeState();
                updateEnabledStates();
                setEnabledChoice(showHideChoice, isTreeAvailable() || isMarkupTreeAvailable());
                break;
        }
        
    }

    /**
     * Handles collaboration events.
     * 
     * @param event A collaboration event. 
     */
    @Override
    public void onCollaborationEvent(CollaborationEvent event) {

        // These collaboration event codes change markup availability only.
        switch (event.getEvent()) {
            case 5:
            case 6:
            case 7:
                updateMarkupTreeState();
                updateEnabledStates();
                setEnabledChoice(showHideChoice, isTreeAvailable() || isMarkupTreeAvailable());
                break;
        }
        
    }
    
    
    //*** ECAD stuff ***
    /**
     * Refreshes the tab indices of the tree pane.
     *
     */
    private void updateTabIndices() {
        // Indices are rebuilt from the tabs actually present, so a tab that is missing keeps -1.
        if(treeToolBar != null && treeToolBar.getComponentCount() > 0) {
            boolean toolbarVisible = treeToolBar.isVisible();
            Component cmp = treeToolBar.getComponents()[0];
            if(cmp instanceof CTabbedPane) {
                // All entries are set to -1 first so tabs from an earlier document do not survive.
                resetTabIndices();
                CTabbedPane pane = (CTabbedPane)cmp;
                for(int i = 0; i < pane.getTabCount(); i++) {
                    Component tabCmp = pane.getComponentAt(i);
                    // A tab matches if it or any child has the pane name, so a wrapped pane still
                    // counts.
                    if(containsNamedPane(tabCmp, VueActionBookmarks.getBookmarksPaneName())) {
                        treeTabIndices[bookmarksTabChoice] = i;
                    }
                    else if(containsNamedPane(tabCmp, SMActionViewViews.getViewsPaneName())) {
                        treeTabIndices[viewsTabChoice] = i;
                    }
                    else if(containsNamedPane(tabCmp, SMActionBaseModelTree.getModelPaneName())) {
                        treeTabIndices[modelTabChoice] = i;
                    }
                    else if(containsNamedPane(tabCmp,EcadActionNets.getNetsPaneName())) {
                        treeTabIndices[netsTabChoice] = i;
                    }
                    else if(containsNamedPane(tabCmp,EcadActionComponents.getComponentsPaneName())) {
                        treeTabIndices[componentsTabChoice] = i;
                    }
                    else{
                        Messages.debugMsg("Unidentified tree named " + tabCmp.getName() + " encountered!");
                    }
                }
                if(toolbarVisible) {
                    // If the selected tab matches no known pane, findChoiceForTab gives -1, which
                    // equals no entry in treeChoices, so every tab choice is turned off.
                    setExclusiveTreeChoice(findChoiceForTab(pane.getSelectedIndex()));
                }
                
                if(contextToolBar != null) {
                    CAbstractButton[] menuChildren = getMenuChild(contextToolBar);
                    // Buttons for tabs not in the pane are hidden; these indices assume the
                    // context toolbar has at least choiceCount children.
                    menuChildren[bookmarksTabChoice].setVisible(hasTabIndex(bookmarksTabChoice));
                    menuChildren[viewsTabChoice].setVisible(hasTabIndex(viewsTabChoice));
                    menuChildren[modelTabChoice].setVisible(hasTabIndex(modelTabChoice));
                    menuChildren[netsTabChoice].setVisible(hasTabIndex(netsTabChoice));
                    menuChildren[componentsTabChoice].setVisible(hasTabIndex(componentsTabChoice));
                }
            }
        }
    }
    
    private boolean containsNamedPane(Component cmp, String name) {
        boolean result = false;
        // A match on the component itself ends the search before its children are walked.
        if(cmp != null && cmp.getName() != null
                && cmp.getName().equals(name)) {
            result = true;
        }
        else if(cmp instanceof Container) {
            Component[] cmps = ((Container)cmp).getComponents();
            for(int i = 0; i < cmps.length; i++) {
                if(containsNamedPane(cmps[i], name)) {
                    return true;
                }
            }
        }
        return result;
    }
    
    private boolean hasTabIndex(int choice) {
        return getTabIndex(choice) != -1;
    }
    
    private void resetTabIndices() {
        for(int i = 0; i < treeTabIndices.length; i++) {
            treeTabIndices[i] = -1;
        }
    }
    
    private int getTabIndex(int choice) {
        return treeTabIndices[choice];
    }
    
    private int findChoiceForTab(int tabIndex) {
        for(int i = 0; i < treeTabIndices.length; i++) {
            // Several unfilled entries hold -1, so a lookup of -1 returns the first such index.
            if(treeTabIndices[i] == tabIndex) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Updates the "Show All" and "Hide All" menu item.
     */
    private void updateEnabledStates() {
        // Show All is enabled if any available tree is hidden, Hide All if any available tree is
        // shown; both can be enabled at once.
        boolean showAll = (isTreeAvailable() && !getChoice(mainChoice))
                            || (isMarkupTreeAvailable() && !getChoice(markupChoice));
        
        boolean hideAll = (isTreeAvailable() && getChoice(mainChoice))
                            || (isMarkupTreeAvailable() && getChoice(markupChoice));
        
        setEnabledChoice(showAllChoice, showAll);
        setEnabledChoice(hideAllChoice, hideAll);
        }

    //*** ECAD stuff ***
    // This listens to changes in the tree tab pane and
    // updates the tree state.
    private class TabChangeListener implements CChangeListener {
        @Override
        public void stateChanged(EventObject event) {
            // Tab changes before a bean is set are ignored, since isTreeAvailable needs the
            // performer.
            if(getPerformer() != null) {
                //Adjust which tabs enabled
                updateTreeState();
            }
        }
    }
    //*** COMPLETE: ECAD stuff ***
}
