package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.PopupTrigger;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.markup.ViewStateTable;
import com.melsanor.vueframe.markup.userview.UserViewRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public final class SMActionViewViews
    extends VueActionMultiMenu
    implements MarkupEventListener, PopupTrigger
{
    /**
     * The unused constants are kept alongside the used ones.
     */
    private static final int MENU_ROW_HEIGHT = 30;
    private static final int FIRST_INDEX = 1;
    private static final int VIEWS_PANE_SIZE = 221;
    /**
     * For example, the third unnamed exploded view gets the name "EXP0003".
     */
    private static final String EXPLODED_NAME_FORMAT = "EXP%04d";

    /* Shared by all frames, keyed by the frame's hash code. */
    private static final Hashtable frameStates = new Hashtable();

    private CTableTree viewTable = null;
    private CScrollPane viewScrollPane = null;
    private CMutableTreeNode rootNode = null;
    private CMutableTreeNode openNode = null;
    private CMutableTreeNode nativeNode = null;
    private CMutableTreeNode explodedNode = null;
    private CMutableTreeNode userNode = null;
    private CMutableTreeNode defaultNode = null;
    private CToolBar viewsToolBar = null;
    private Vector userMenus = new Vector(3, 3);
    private Vector nativeMenus = new Vector(3, 3);
    private Vector explodedMenus = new Vector(3, 3);
    /**
     * Keys are standard view resource keys, native or exploded view names, or user view names.
     * Since all of these share one table, a user view named like a native view would collide with
     * it.
     */
    private Hashtable viewsByName = new Hashtable(); // viewData by name
    private MenuItemListener menuItemListener = new MenuItemListener();
    private UserViewListener userViewListener = new UserViewListener();

    /* User views created on each page, kept by page number so that they
     * can be restored when returning to that page.  Distinct from
     * viewsByName. */
    private IntHashtable pageViews = new IntHashtable();
    
    private ViewState3D defaultViewState = new ViewState3D(null);

    /**
     * -1 never matches a real page, so the first 3D page event always rebuilds.
     */
    private int lastPage = -1;
    private boolean conflictOpActive = false;

    // standard view constants
    private static final String[] standardViewNames =
    {
        "Isometric",
        "Top",
        "Bottom",
        "Front",
        "Back",
        "Left",
        "Right",
        "DefaultView"
    };
    private static final String[] standardViewKeys =
    {
        "SMVIEW_VIEWS_ISOMETRIC",
        "SMVIEW_VIEWS_TOP",
        "SMVIEW_VIEWS_BOTTOM",
        "SMVIEW_VIEWS_FRONT",
        "SMVIEW_VIEWS_BACK",
        "SMVIEW_VIEWS_LEFT",
        "SMVIEW_VIEWS_RIGHT",
        "SMVIEW_VIEWS_DEFAULT"
    };
    private static final String[] menuItemNames =
    {
        "Add",
        "Delete"
    };
    private static final String[] menuItemKeys =
    {
        "SMVIEW_VIEWS_ADD",
        "SMVIEW_VIEWS_DELETE"
    };
    // right-click menu items are stored here
    private CMenuItem[] menuItems = null; 

    public static final int TYPE_STANDARD  = 0;
    public static final int TYPE_NATIVE = 1;
    public static final int TYPE_USER      = 2;
    public static final int TYPE_DEFAULT      = 3;
    public static final int TYPE_EXPLODED   = 4;

    public static final int VIEW_ISOMETRIC = 0;
    public static final int VIEW_TOP       = 1;
    public static final int VIEW_BOTTOM    = 2;
    public static final int VIEW_FRONT     = 3;
    public static final int VIEW_BACK      = 4;
    public static final int VIEW_LEFT      = 5;
    public static final int VIEW_RIGHT     = 6;
    public static final int VIEW_DEFAULT   = 7;
    public static final int NO_VIEW        = -1;
    
    /**
     * Seven covers VIEW_ISOMETRIC through VIEW_RIGHT. VIEW_DEFAULT (7) is excluded because it
     * resets the view instead of building a camera.
     */
    private static final int STANDARD_VIEW_COUNT = 7;

    /*************************************************************************
     *
     * CONSTRUCTOR
     *
     *************************************************************************/
    /**************************************************************************
     * Public constructor call for this SmartMarkup Action Menu.
     **************************************************************************/
    public SMActionViewViews()
    {
        super(null, standardViewKeys, standardViewNames);

        // Events
        setCollaborationEventListener(true);
        setMarkupListener(true);
        setViewListener(true);
    }

    public void register()
    {
        super.register();

        getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
    }

    public void unregister()
    {
        super.unregister();

        getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
    }

    /***************************************************************************
     * Called when the view name is added to the context so that the 
     * UI updater can add the UI to the context.
     *
     * @param  context        Vue context to change
     * @param  viewName       String which identifies the UI addition
     **************************************************************************/
    public void addViewToContext(Object context, String viewName)
    {
        // The frame's listener is recorded again on every context addition, so addUserDefinedView
        // keeps working after an earlier unregister.
        registerFrameState(getFrame(), userViewListener);

        if (context instanceof CMenu)
        {
            // add menu items to the CMenu
            addViewsToMenu((CMenu)context, viewName);
        }
        else if (context instanceof CPopupMenu)
        {
            // add menu items to the CPopupMenu
            addMenuItemsToPopup((CPopupMenu)context, viewName);
        }
        else if (context instanceof CToolBar)
        {
            setupViewsPane((CToolBar)context, viewName);
        }
        else
        {
            super.addViewToContext(context, viewName);
        }
    }
    
    public static void addUserDefinedView(VueFrame frame)
    {
        if (frame != null)
        {
            UserViewListener viewListener = 
                (UserViewListener)frameStates.get(
                    new Integer(frame.hashCode()));
            if (viewListener != null)
            {
                viewListener.promptForViewName();
            }
        }
    }

    private static void registerFrameState(
        VueFrame frame, UserViewListener userViewListener)
    {
        if (frame != null && userViewListener != null)
        {
            frameStates.put(
                new Integer(frame.hashCode()), userViewListener);
        }
    }

    private static void unregisterFrameState(
        VueFrame frame, UserViewListener userViewListener)
    {
        if (frame != null && userViewListener != null)
        {
            frameStates.remove(new Integer(frame.hashCode()));
        }
    }

    private void addViewsToMenu(CMenu menu, String viewName)
    {
        if (menu.getText().equals(
            Resources.getText(getResourceText("IDS_SMVIEW_NATIVE_VIEWS"))))
        {
            if(!nativeMenus.contains(menu)) 
            {
                nativeMenus.addElement(menu);
            }
            
            // With no native views yet, the menu shows a disabled wait placeholder. rebuildViews
            // re-enables the menu when views arrive.
            if (addMenuItemsOfType(menu, TYPE_NATIVE, menuItemListener) < 1)
            {
                String waiting = getResourceText("STATE_WAIT");
                addMenuItem(menu, waiting, waiting, null);
                menu.setEnabled(false);
            }
        }
        else if (menu.getText().equals(
            Resources.getText(getResourceText("IDS_SMVIEW_EXPLODED_VIEWS"))))
        {
            if(!explodedMenus.contains(menu)) 
            {
                explodedMenus.addElement(menu);
            }
            
            if (addMenuItemsOfType(menu, TYPE_EXPLODED, menuItemListener) < 1)
            {
                String waiting = getResourceText("STATE_WAIT");
                addMenuItem(menu, waiting, waiting, null);
                menu.setEnabled(false);
            }
        }
        else if (menu.getText().equals(
            Resources.getText(getResourceText("IDS_SMVIEW_USER_VIEWS"))))
        {
            if(!userMenus.contains(menu)) 
            {
                userMenus.addElement(menu);
            }
            String add = Resources.getText(getResourceText("SMVIEW_VIEWS_ADD"));
            // Add and the separator take child slots 0 and 1, and removeMenuItems depends on that
            // by skipping the first two components of user menus.
            addMenuItem(menu, menuItemNames[0], add, userViewListener);
            menu.add((Component)GUIFactory.createPopupMenuSeparator());
            addMenuItemsOfType(menu, TYPE_USER, menuItemListener);
        }
        else
        {
            super.addViewToContext(menu, viewName);
        }
    }

    // Adds the Add/Delete user view items to the views popup menu
    private void addMenuItemsToPopup(CPopupMenu popup, String viewName)
    {
        if (viewName.equalsIgnoreCase(standardViewNames[VIEW_DEFAULT]))
        {
            super.addViewToContext(popup, viewName);
        }
        else
        {
            // The array is replaced on every popup build, so the listener compares against the
            // items from the latest popup only.
            menuItems = new CMenuItem[menuItemKeys.length];
            
            // add delete/add menu items
            for (int i = 0; i < menuItemKeys.length; i++)
            {
                CMenuItem item = GUIFactory.createMenuItem();
                item.setName(menuItemNames[i]);
                item.setText(Resources.getText(getResourceText(menuItemKeys[i])));
                item.addActionListener(userViewListener);

                menuItems[i] = popup.add(item);
            }
        }
    }

    // Takes the view pane and CToolBar and prepares it to be viewed
    // Called from addViewToContext
    private void setupViewsPane(CToolBar viewToolbar, String viewName)
    {
        // The table and scroll pane are built only once. Later calls only move the existing scroll
        // pane to the new toolbar.
        if (viewTable == null)
        {
            registerContext(viewToolbar);

            rootNode = GUIFactory.createMutableTreeNode();
            rootNode.setUserObject(new ViewTreeObject(rootNode, ""));
            rootNode.setExpanded(true);

            viewTable = GUIFactory.createTableTree(rootNode);
            viewTable.setNoFolders(); 
            viewTable.setAutoResizeMode(2);
            viewTable.setColumnTitles(getColumnTitles());
            viewTable.setPreferredColumnWidth(0, 216);
            viewTable.setRootVisible(false);
            viewScrollPane = GUIFactory.createScrollPane(viewTable);
            Dimension PreferredSize = 
                new Dimension(VIEWS_PANE_SIZE, VIEWS_PANE_SIZE);
            viewScrollPane.setPreferredSize(PreferredSize);

            viewTable.addActionListener(this);

            // The 3D mode's tool bars come once OpenGL is up, often after the page's file events
            // (4/14/18): a page loaded before gets its views now.
            if (getPerformer() != null && getPerformer().isPageLoaded())
            {
                refreshViews();
            }
        }
        
        if (viewScrollPane != null)
        {
            // The pane is removed from the old toolbar before being added to the new one. Any
            // failure here is ignored so that the re-parenting still goes ahead.
            try
            {
                if (viewsToolBar != null && viewsToolBar.getToolbarComponentCount() > 0)
                {
                    viewsToolBar.remove((Component)viewScrollPane);
                }
            }
            catch (Exception e)
            {
            }
            
            viewsToolBar = viewToolbar;
            ((Component)viewScrollPane).setName(getViewsPaneName());
            viewsToolBar.add((Component)viewScrollPane);

            Component toolbarComponent = (Component)viewsToolBar;
            if (toolbarComponent.getParent() != null)
            {
                toolbarComponent.setBackground(toolbarComponent.getParent().getBackground());
            }

            viewTable.setBackground(Color.white);
            ((Component)viewTable).getParent().setBackground(Color.white);
        }
    } // end setupViewsPane()

    public static final String getViewsPaneName()
    {
        // The pane name is the first part of the title resource
        return Resources.nextPart(Resources.loadFrameStringBuffer("SMVIEW_VIEWS_TITLE"));
    } // end getViewsPaneName()
    
    public void removeViewFromContext(Object viewContainer)
    {
        super.removeViewFromContext(viewContainer);
        userMenus.removeElement(viewContainer);
        if (viewContainer instanceof CToolBar && viewTable != null )
        {
            viewTable.removeActionListener(this);
            ((CToolBar)viewContainer).remove(viewScrollPane);
            viewTable = null;
            viewScrollPane = null;
            // Clearing the nodes lets the next setupViewsPane and rebuildViews build a fresh tree.
            rootNode = nativeNode = explodedNode = userNode = openNode = defaultNode = null;
            viewsToolBar = null;
        }
        unregisterFrameState(getFrame(), userViewListener);
    }

    public void choiceAction(int postChoice)
    {
        if (postChoice == VIEW_DEFAULT)
        {
            resetView();
        }
        else
        {
            // Standard views are found by their resource key, which matches how rebuildViews
            // stores them in viewsByName.
            applyView(
                (ViewEntry)viewsByName.get(standardViewKeys[postChoice]));
        }
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // While the view is locked in collaboration, local view changes are ignored.
        if (isInClbModeAndViewLocked())
        {
            return;
        }

        if (!(e.getSource() instanceof CTableTree))
        {
            super.actionPerformed(e);
        }
        else
        {
            // actions on the view pane viewTable CToolBar get handled here
            if (viewsToolBar.isVisible() && e instanceof CListActionEvent )
            {
                int row = viewTable.getSelectedRow();
                boolean enableAdd = false;
                boolean enableDelete = false;

                if (row != -1)
                {
                    CMutableTreeNode node = viewTable.getNodeAt(row);
                    if (node != null)
                    {
                        // Add is allowed only when the user-views folder itself is selected.
                        // Delete is allowed only when a child of that folder is selected.
                        enableAdd = (node == userNode);
                        enableDelete = (node.getParentNode() == userNode);

                        // this object is a ViewEntry()
                        Object nodeObject = ((ViewTreeObject)node.getUserObject()).getUserObject();

                        if (nodeObject != null && nodeObject instanceof ViewEntry)
                        {
                            int type = ((ViewEntry)nodeObject).getType();
                            
                            if (type == TYPE_DEFAULT)
                            {
                                // reset to default view state
                                resetView();
                            }
                            else
                            {
                                //select view
                                applyView((ViewEntry)nodeObject);
                            }
                        }
                    }
                }

                // tell extension which menu items to enable/disable
                if (menuItems != null && menuItems.length >= 2)
                {
                    menuItems[0].setEnabled(enableAdd);
                    menuItems[1].setEnabled(enableDelete);
                }
            }
        }
    }

    private void resetView()
    {
        getViewController().setDefaultView();
        getViewController().resetAllEntities();
        // A null layers state resets layer visibility along with the camera and entities.
        getPerformer().setLayersState(null);  // reset layers visibility
    } // end resetView()

    public void onFileEvent(VueEvent e)
    {
        if (getPerformer() == null)
            return;

        switch (e.getEvent())
        {
            case 1:
                {
                    // Load compare
                    VueFrame frame = getFrame();

                    if (frame != null)
                    {
                        if (frame.getActiveView() != null && 
                            frame.getActiveView() instanceof CompareFrame &&
                            viewsByName.isEmpty())
                        {
                            CompareFrame compFrame = 
                                (CompareFrame)frame.getActiveView();
    
                            // If we already have both documents defined
                            // Then go ahead and refresh the views
                            if (compFrame.getFirstBean() != null &&
                                compFrame.getSecondBean() != null &&
                                compFrame.getFirstBean().is3dPage() && 
                                compFrame.getSecondBean().is3dPage())
                            {
                                refreshViews();
                            }               
                        }
                    }
                }
                break;

            // Event 4 drops the saved page-to-view associations, then falls through to rebuild for
            // the current page.
            case 4:
                {
                    // Remove old associations between views & pages.
                    pageViews.clear();
                    lastPage = -1;

                    // fall thru
                }
            case 14:
                // fall thru

            case 18:
                {
                    int currPage = getPerformer().getPage();

                    if (getPerformer().is3dPage())
                    {
                        // The rebuild happens only on a page change, so repeated events on the
                        // same page keep the user's edits in the tree.
                        if (currPage != lastPage)
                        {
                            // The page changed: rebuild the views for it.
                            refreshViews(); // clear & add default, nativ, & exploded

                            MarkupBean markupBean = getMarkupBean();
                            if (markupBean != null)
                            {
                                // Re-add loaded user views.
                                Markup markup = markupBean.getActiveMarkup();
                                if (markup != null)
                                {
                                    loadViewsFromMarkup(markup);
                                }
                            }
                        }
                    }

                    // lastPage is updated even on 2D pages, so returning to an earlier 3D page
                    // still counts as a change.
                    lastPage = getPerformer().getPage();

                    setEnabledByCurrentState();
                }
                break;

            case 5:
            {
            	// A TRUE parameter skips the wipe below. Any other value falls through and clears
            	// the tree.
            	if (Boolean.TRUE.equals(e.getParameter()))
            	{
            		break;
            	}
                // fall thru
            }           
            case 6:
                // fall thru

            case 19:
                {
                    clearViewTree(); // Wipe Default, Standard, Native, etc.
                    // viewTable is null before setupViewsPane and after removal.
                    if (viewTable != null)
                        viewTable.update();
                    setChoice(0, false);
                    
                    setEnabled(false);
                }
                break;
        }
    }

    protected int getFeature()
    {
        return 16;
    }

    /////////// BEGIN CONFLICT RESOLUTION SECTION ////////////////////////////
    
    protected void onConflictOpPerforming(int id)
    {
        // Keep Add enabled but disable the existing user views while
        // reviewing conflicts.
        if (id == 3)
        {
            conflictOpActive = true;
            setMenuItemsEnabled(false);
        }
        else
        {
            super.onConflictOpPerforming(id);
        }
    }
    
    // Re-enable menu items.
    protected void onConflictOpPerformed(int id)
    {
        if (id == 3)
        {
            conflictOpActive = false;
            setMenuItemsEnabled(true);
        }
        else
        {
            super.onConflictOpPerformed(id);
        }
    }
    
    private void setMenuItemsEnabled(boolean b)
    {
        for (int i = 0; i < userMenus.size(); i++)
        {
            Component[] items = 
                ((CMenu)userMenus.elementAt(i)).getMenuComponents();
            if (items == null || items.length == 0)
            {
                continue;
            }
            
            for (int j = 0; j < items.length; j++)
            {
                if (items[j] instanceof CMenuItem)
                {
                    // Items are matched by their internal name "Add", not by their localized text.
                    if (!((CMenuItem)items[j]).getName().equals("Add"))
                    {
                        items[j].setEnabled(b);
                    }
                }
            }
        }
    } // end setMenuItemsEnabled(boolean)

    /////////// END CONFLICT RESOLUTION SECTION ///////////////////////////////

    public void onMarkupEvent(VueEvent e)
    {
        if (e.getEvent() == 12001)
        {
            refreshViews();
        }
    }

    /************************************************************************
     * Called when a markup event occurs.  Keeps the user views in step
     *   with the inserted or changed markup.
     *
     * @param  e              markup event to process
     ************************************************************************/
    public void onMarkupEvent(MarkupEvent e)
    {
        if (!getPerformer().is3dPage())
        {
            // can only track views on 3D pages
            return;
        }

        Object param = null;
        switch (e.getEvent())
        {
            // Markup inserted
            case 8:

                param = (Markup)e.getParameter();

                // With more than one markup, rebuild without user views;
                // otherwise save the user views into the markup.
                if (getMarkupBean().getMarkups().length > 1)
                {
                    rebuildViews(false);
                }
                else
                {
                    Enumeration names = viewsByName.keys();
                    while (names.hasMoreElements())
                    {
                        String name = (String)names.nextElement();
                        ViewEntry entry = (ViewEntry)viewsByName.get(name);

                        if (entry.getType() == TYPE_USER)
                        {
                            saveViewToMarkup(entry);
                        }
                    }
                }                
                break;

            // Markup changed
            case 10:

                // Fall thru...
            case 23:

                param = (Markup)e.getParameter();

                // The tree is rebuilt without the pageViews entries, so the changed markup alone
                // supplies the user views.
                rebuildViews(false);
                loadViewsFromMarkup((Markup)param);
                break;

            default:
                break;
        }
    }

    private void loadViewsFromMarkup(Markup markup)
    {
        // Do we have user views to load on this markup?
        Hashtable markupUserViews =
            (Hashtable)markup.getUserData("UserView");
        ViewStateTable markupViewStates =
            (ViewStateTable)markup.getUserData("ViewState");
        // Both the name map and the state table are needed. With either one missing, nothing is
        // loaded.
        if (markupUserViews == null || markupViewStates == null)
        {
            return;
        }

        Enumeration views = markupUserViews.elements();
        while (views.hasMoreElements())
        {
            UserViewRecord uv = (UserViewRecord)views.nextElement();
            ViewState3D viewState =
                (ViewState3D)markupViewStates.getState(uv.getStateId());

            ViewEntry entry = ViewEntry.createUserEntry(
                uv.getName(), viewState);
            addViewEntry(entry);
        }

        // Broadcast the updated view list.
        if (markupUserViews.size() > 0)
            broadcastViewList();
    } // end loadViewsFromMarkup()

    private void addViewEntry(ViewEntry entry)
    {
        String viewName = entry.getName();

        // Be sure to ignore views not relevant to current page.
        ViewState viewState = (ViewState)entry.getValue();
        // Entries from other pages are dropped. This is what keeps the tree to the current page
        // when a markup holds views for many pages.
        if (viewState.getPage() != getPerformer().getPage())
        {
            return;
        }

        // Put the entry in the table; stop if the name was already there.
        if (viewsByName.put(viewName, entry) != null)
        {
            return;
        }

        // Add a menu item
        for (int i = 0; i < userMenus.size(); i++)
        {
            CMenuItem item = addMenuItem((CMenu)userMenus.elementAt(i), 
                viewName, viewName, menuItemListener);
            item.setEnabled(!conflictOpActive);
        }

        // userNode exists only once rebuildViews has created it for the views pane.
        if (userNode != null)
        {
            addTreeNode(userNode, entry);
            userNode.setExpanded(true);

            viewTable.update();
        }
    } // end addViewEntry()

    /************************************************************************
     * Called when an collaboration event occurs.  If this action is
     *   interested in collaboration events, they should be processed
     *   in this method.
     *
     * @param  e              collaboration event to process
     ************************************************************************/
    public void onCollaborationEvent(CollaborationEvent e)
    {
        switch (e.getEvent())
        {
            // remote event
            case 9:

                /////////// BEGIN VIEW TREE SYNCHRONIZATION SECTION ///////
                if (isInClbModeAndViewLocked())
                {
                    RemoteModelEvent re = (RemoteModelEvent)e.getParameter();

                    switch (re.getEvent())
                    {
                        case 63:
                            {
                                Hashtable viewList =
                                    (Hashtable)re.getParameter();
                                syncWithRemoteViews(viewList);
                            }
                            break;
                    }
                }
                //////////// END VIEW TREE SYNCHRONIZATION SECTION ////////
                break;
        }

        super.onCollaborationEvent(e);
    } // end onCollaborationEvent()

    /************************************************************************
     * Brings the user views in line with the remote session's list: adds
     *   the views that only exist remotely and removes those no longer
     *   listed, saving the changes to the active markup.  If anything
     *   changed, the markup is marked modified and the view list is
     *   broadcast.
     *
     * @param  viewList       A Hashtable of report views, keyed by view
     *                        name, and containing ViewState3D objects.
     ************************************************************************/
    private void syncWithRemoteViews(Hashtable viewList)
    {
        boolean viewsChanged = false;
        Enumeration remoteViewNames = viewList.keys();

        // For any views in the report not in our local view tree,
        // then build and add view entries to the table.
        while (remoteViewNames.hasMoreElements())
        {
            Object viewName = remoteViewNames.nextElement();
            if (viewsByName.containsKey(viewName))
            {
                // Exists in local map
                continue;
            }

            // Create and add an entry based on the remote view state.
            ViewEntry entry =
                ViewEntry.createUserEntry(
                    (String)viewName, (ViewState3D)viewList.get(viewName));
            addViewEntry(entry);

            // Save the view to the active markup.
            saveViewToMarkup(entry);
            viewsChanged = true;
        }

        // For any views in our table no longer in the report, then
        // remove the views.
        for (int i = (userNode == null ? 0 : userNode.getChildCount()) - 1; i >= 0; i--)
        {
            CMutableTreeNode node = userNode.getChildNodeAt(i);

            // this object is a ViewEntry()
            ViewTreeObject treeObject =
                (ViewTreeObject)node.getUserObject();
            ViewEntry userViewEntry = (ViewEntry)treeObject.getUserObject();
            String viewName = userViewEntry.getName();

            if (!viewList.containsKey(viewName))
            {
                removeMenuItems(userMenus, viewName);
                userNode.remove(node);
                // The parent link is cleared by hand, as addTreeNode sets it by hand.
                node.setParentNode(null);
                viewTable.update();
                viewsByName.remove(viewName);

                // Delete the view from the active markup.
                removeViewFromMarkup(viewName);
                viewsChanged = true;
            }
        }

        // If something changed, then we need to notify the world...
        if (viewsChanged)
        {
            markMarkupModified();

            broadcastViewList();
        }
    } // end syncWithRemoteViews()

    // Broadcast the active markup's user views for the current page.
    private void broadcastViewList()
    {
        // 1 - Build a hashtable of the markup's views.
        Hashtable viewList = null;
        // Without a markup bean a null list is broadcast, so listeners still receive an event. The
        // active markup is assumed to exist whenever a bean does.
        MarkupBean markupBean = getPerformer().getMarkupBean();
        if (markupBean != null)
        {
            viewList = new Hashtable();

            Markup markup = markupBean.getActiveMarkup();

            Hashtable userViews =
                (Hashtable)markup.getUserData("UserView");
            ViewStateTable activeViewStates =
                (ViewStateTable)markup.getUserData("ViewState");

            int currPage = getPerformer().getPage();

            // Step through the hash's entries.
            if (userViews != null && activeViewStates != null)
            {
                Enumeration viewNames = userViews.keys();
                while (viewNames.hasMoreElements())
                {
                    // Get user view entry.
                    Object key = viewNames.nextElement();
                    UserViewRecord userView =
                        (UserViewRecord)userViews.get(key);

                    // Only views of the current page are broadcast, and each is keyed by its view
                    // name.
                    if (userView != null && userView.getPage() == currPage)
                    {
                        // Get the view state.
                        ViewState viewState =
                            activeViewStates.getState(userView.getStateId());
                        if (viewState != null)
                        {
                            viewList.put(key, viewState);
                        }
                    }
                }
            }
        }

        // 2 - Broadcast to the world!
        VueModelEvent vme =
            new VueModelEvent(
                29, null, null, viewList);
        getPerformer().getVueEventBroadcaster().notifyListeners(vme);
    } // end broadcastViewList()

    /******************************************************************************
      Determines which menus items are enabled and disabled in the View action.
      @param enabled  boolean indicating that we should enable (true) or disable (false)
                   the view menu
    ******************************************************************************/
    protected void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        for (int i = 0; i < userMenus.size(); i++)
        {
            Object item = userMenus.elementAt(i);
            if (item instanceof CMenu)
            {
                ((CMenu)item).setEnabled(enabled);
            }
            else if (item instanceof CMenuItem)
            {
                ((CMenuItem)item).setEnabled(enabled);
            }
        }

        if(viewTable != null)
        {
            viewTable.setEnabled(enabled);
        }
    } // end setEnabled()

    /*****************************************************************************
      Get the name of the views popup.

      @param e           mouse event passed in
      @return            "VIEWS", or null while the view is locked in collaboration
     ****************************************************************************/
    public String getPopupName(MouseEvent e)
    {
        if (isInClbModeAndViewLocked())
        {
            return null;
        }

        return "VIEWS";
    } // end getPopupName()

    /*****************************************************************************
      Returns the Component at the specified index.
      @param componentIndex       int - Index of Popup Menu Component to return
      @return                     Component that adds functionality to the popup menu
     ****************************************************************************/
    public Component getPopupComponent(int componentIndex)
    {
        // The views popup is the view table itself, which is why the count below is one.
        return (Component)viewTable;
    }

    /*****************************************************************************
      Called prior to instantiating the CPopupMenu wrapper, to get num comps.
      @return                     # components in VIEWS popup menu
     ****************************************************************************/
    public int getNumPopupComponents()
    {
        return 1;
    }
    
    private void removeMenuItems(Vector menuGroup, String name)
    {
        for(int i = 0; i < menuGroup.size(); i++)
        {
            CMenu menu = (CMenu)menuGroup.elementAt(i);
            Component[] components = menu.getMenuComponents();

            // If this is for the user views group, then don't remove
            // the Add item or trailing separator.
            for (int j = menuGroup == userMenus ? 2 : 0;
                 components != null && j < components.length; j++)
            {
                // Only remove the item if the name is a match.
                // If the name is null then this is the blowout call.
                if (name == null || name.equals(((CMenuItem)components[j]).getName()))
                {
                    menu.remove(components[j]);
                }
            }
        }
    } // end removeMenuItems()

    /******************************************************************************
      Clear the view table and remove all view nodes, and remove views of all
      types from their associated menus.
     *****************************************************************************/    
    private void clearViewTree()
    {
        // viewsByName is cleared first so that nothing stale remains. pageViews is left alone, so
        // user views can be restored later.
        viewsByName.clear();

        removeMenuItems(userMenus, null);
        removeMenuItems(nativeMenus, null);
        removeMenuItems(explodedMenus, null);

        if(userNode != null)
        {
            // Children are removed in reverse order so the index stays valid as the child count
            // shrinks.
            for(int i = userNode.getChildCount() - 1; i >= 0; i--)
            {
                userNode.remove(i);
            }
            
            rootNode.remove(userNode);
            userNode = null;
        }

        if(nativeNode != null)
        {
            for(int i = nativeNode.getChildCount() - 1; i >= 0; i--)
            {
                nativeNode.remove(i);
            }
            
            rootNode.remove(nativeNode);
            nativeNode = null;
        }

        if(explodedNode != null)
        {
            for(int i = explodedNode.getChildCount() - 1; i >= 0; i--)
            {
                explodedNode.remove(i);
            }
            
            rootNode.remove(explodedNode);
            explodedNode = null;
        }

        if(openNode != null)
        {
            for(int i = openNode.getChildCount() - 1; i >= 0; i--)
            {
                openNode.remove(i);
            }

            rootNode.remove(openNode);
            openNode = null;
        }

        if(defaultNode != null)
        {
            rootNode.remove(defaultNode);
            defaultNode = null;
        }
    } // end clearViewTree()

    /******************************************************************************
      Rebuild the views tree, restoring the user views saved for this page.
     *****************************************************************************/    
    private void refreshViews()
    {
        rebuildViews(true);
    } // end refreshViews()

    /*****************************************************************************
      Clear the views tree and repopulate it with the default, standard, native
      and exploded views.  Then, if requested, add back this page's user views.
     ****************************************************************************/    
    private void rebuildViews(boolean addUserViews)
    {
        // On a 2D page nothing is cleared, so the existing tree stays until a 3D rebuild.
        if (!getPerformer().is3dPage())
        {
            // can only track views on 3D pages
            return;
        }

        clearViewTree();

        PAN_VIEW[] viewNames = null;
        String groupLabel = null;

        // clearViewTree has just set defaultNode to null, so this always runs. The fixed order is
        // default, then standard, native, exploded and user.
        if (defaultNode == null)
        {
            // Add the default view to the tree
            ViewEntry entry = ViewEntry.createDefaultEntry(
                Resources.getText(getResourceText("IDS_SMVIEW_DEFAULT_VIEW")),
                defaultViewState);

            // Create the default view node
            if (rootNode != null)
            {
                defaultNode = addTreeNode(rootNode, entry);
            }
        }
        
        if (openNode == null && rootNode != null)
        {
            groupLabel = Resources.getText(getResourceText("SMVIEW_STANDARD_VIEWS"));

            // Create the standard view node
            openNode = addTreeNode(rootNode, groupLabel);
            openNode.setExpanded(true);
        }

        for (int i = 0; i < STANDARD_VIEW_COUNT; i++)
        {
            ViewEntry entry = createStandardView(i);
            viewsByName.put(standardViewKeys[i], entry);
            
            if (openNode != null)
            {
                addTreeNode(openNode, entry);
            }
        }

        // add updated native & exploded views
        viewNames = getPerformer().getController().getViewNames();
        if (viewNames != null && viewNames.length > 0)
        {
            int nativeViewCount = 0;

            for (int i = 0; i < viewNames.length; i++)
            {
                PAN_VIEW view = viewNames[i];
                // type 2 is an exploded view
                if (view.getType() != 2)
                {
                    if (nativeNode == null && rootNode != null)
                    {
                        groupLabel = Resources.getText(
                            getResourceText("IDS_SMVIEW_NATIVE_VIEWS"));
                        nativeNode = addTreeNode(rootNode, groupLabel);
                    }

                    ++nativeViewCount;
    
                    // Use the view's name as its key (menu item name), unless
                    // that's invalid.  Then revert to its number.
                    String viewName = view.getName();
                    if (viewName == null || viewName.trim().isEmpty())
                    {
                        // Unnamed native views take their 1-based position among native views, so
                        // the second one becomes "2". A real view named "2" would overwrite it in
                        // viewsByName.
                        viewName = Integer.toString(nativeViewCount);
                    }
    
                    // We have a valid set of views to show...
                    ViewEntry entry =
                        ViewEntry.createNativeEntry(viewName, view);
                    viewsByName.put(viewName, entry);
    
                    // Create a menu item for each instance of the native View menus
                    for (int j = 0; j < nativeMenus.size(); j++)
                    {
                        CMenu menu = (CMenu)nativeMenus.elementAt(j);
                        menu.setEnabled(true);
                        addMenuItem(menu, viewName, viewName, menuItemListener);
                    }
    
                    if (nativeNode != null)
                    {
                        addTreeNode(nativeNode, entry);
                        nativeNode.setExpanded(true);
                    }                    
                }
            }
        }
        else
        {
            // Disable old native views lists
            for (int i = 0; i < nativeMenus.size(); i++)
            {
                CMenu menu = (CMenu)nativeMenus.elementAt(i);
                menu.setEnabled(false);
            }
        }
        
        if (viewNames != null && viewNames.length > 0)
        {
            int explodedViewCount = 0;

            for (int i = 0; i < viewNames.length; i++)
            {
                PAN_VIEW view = viewNames[i];
                
                if (view.getType() == 2)
                {
                    ++explodedViewCount;
                    if (explodedNode == null && rootNode != null)
                    {
                        groupLabel = Resources.getText(
                            getResourceText("IDS_SMVIEW_EXPLODED_VIEWS"));
                        explodedNode = addTreeNode(rootNode, groupLabel);
                    }
                    // Use the view's name as its key (menu item name), unless
                    // that's invalid.  Then revert to "EXPxxxx".
                    String viewName = view.getName();
                    if (viewName == null || viewName.trim().isEmpty())
                    {
                        viewName = String.format(EXPLODED_NAME_FORMAT, explodedViewCount);
                    }
    
                    // We have a valid set of views to show...
                    ViewEntry entry =
                        new ViewEntry(viewName, view, TYPE_EXPLODED, -1);
                    viewsByName.put(viewName, entry);
    
                    // Create a menu item for each instance of the Exploded View menus
                    for (int j = 0; j < explodedMenus.size(); j++)
                    {
                        CMenu menu = (CMenu)explodedMenus.elementAt(j);
                        menu.setEnabled(true);
                        addMenuItem(menu, viewName, viewName, menuItemListener);
                    }
    
                    if (explodedNode != null)
                    {
                        addTreeNode(explodedNode, entry);
                        explodedNode.setExpanded(true);
                    }
                }
            }
        }
        else
        {
            // Disable old exploded views lists
            for (int i = 0; i < explodedMenus.size(); i++)
            {
                CMenu menu = (CMenu)explodedMenus.elementAt(i);
                menu.setEnabled(false);
            }
        }        

        if (userNode == null && rootNode != null)
        {
            groupLabel = Resources.getText(getResourceText("IDS_SMVIEW_USER_VIEWS"));
            userNode = addTreeNode(rootNode, groupLabel);
        }

        // Views restored from pageViews go through addViewEntry, so their page is checked again.
        if (addUserViews)
        {
            // restore saved user views of this page
            Vector userViews = 
                (Vector)pageViews.get(getPerformer().getPage());
            if (userViews != null)
            {
                for (int i = 0; i < userViews.size(); i++)
                {
                    ViewEntry entry = (ViewEntry)userViews.elementAt(i);
                    addViewEntry(entry);
                }
            }
        }

        // Update the view pane
        if (viewTable != null)
            viewTable.update();

        // The list is broadcast even when addUserViews is false, and the markup contents decide
        // what is sent.
        broadcastViewList();
    } // end rebuildViews()

    /*****************************************************************************
     Create a standard view for a given type.
     A standard view is one of iso/top/bottom/front/back/left/right.
     ****************************************************************************/
    private ViewEntry createStandardView(int type)
    {
        PAN_CtlPoint target = new PAN_CtlPoint();

        PAN_CtlPoint cameraPosition = new PAN_CtlPoint();
        PAN_CtlPoint upDirection    = new PAN_CtlPoint();

        // Six model radii places the camera well outside the model's bounding sphere for every
        // standard view. The target stays at the origin.
        double distance = 
            6.0 * getViewController().getModelExtents().getRadius();
        
        switch (type)
        {
            case VIEW_TOP:
                // For top and bottom views the camera looks along z, so "up" is taken along x. Top
                // uses -x and bottom uses +x, so the image is flipped between them.
                upDirection.x = -1.0;
                cameraPosition.z = distance;
                break;

            case VIEW_BOTTOM:
                upDirection.x = 1.0;
                cameraPosition.z = -distance;
                break;

            case VIEW_RIGHT:
                upDirection.z = 1.0;
                cameraPosition.y = distance;
                break;

            case VIEW_LEFT:
                upDirection.z = 1.0;
                cameraPosition.y = -distance;
                break;

            case VIEW_BACK:
                upDirection.z = 1.0;
                cameraPosition.x = -distance;
                break;

            case VIEW_FRONT:
                upDirection.z = 1.0;
                cameraPosition.x = distance;
                break;
    
            case VIEW_ISOMETRIC:
            default:
                // Only out-of-range types reach this check; isometric itself falls through
                // silently. An out-of-range type still gets the isometric camera but fails later
                // when it indexes standardViewKeys.
                if (type < 0 || type >= STANDARD_VIEW_COUNT )
                {
                    // Not within the standard view range
                    Messages.debugMsg(
                        "SMActionViewViews.createStandardView:  type " +
                        type + " is NOT a standard view.");
                }
                upDirection.z = 1.0;
                cameraPosition.setPoint(distance, distance, distance);
                // Scaling by sqrt(1/3) keeps the isometric camera at the same distance as the axis
                // views. For example, with a radius of 1, distance is 6, each coordinate becomes
                // about 3.46, and the length is 6.
                cameraPosition.scale(
                    Math.sqrt(1.0 / 3.0));
                break;
        }

        ViewState3D viewState = new ViewState3D(null);
        viewState.setCameraPosition(cameraPosition);
        viewState.setCameraTargetPosition(target);
        viewState.setCameraUpDirection(upDirection);

        ViewEntry entry = ViewEntry.createStandardEntry(
            Resources.getText(getResourceText(standardViewKeys[type])),
            viewState, type);

        return entry;
    } // end createStandardView()

    /*****************************************************************************
      Creates a view based on the currently displayed view state.
      @param viewName             string name for the new view
      @return created view
     ****************************************************************************/
    private ViewEntry createCurrentView(String viewName)
    {
        // Create the view state
        ViewState3D viewState = new ViewState3D(null);
        captureCameraState(viewState);

        // Create a tree entry from the state
        ViewEntry entry = ViewEntry.createUserEntry(viewName, viewState);

        return entry;
    } // end createCurrentView()

    private void captureCameraState(ViewState3D viewState)
    {
        // Use the live camera in this function!
        VueCamera camera = getViewController().getCamera();

        viewState.setWalkthrough(camera.isWalkthrough());
        viewState.setViewExtents(
            getViewController().getViewExtents(null));
        viewState.setModelTransform(camera.getModelTransform(null));
        viewState.setCameraPosition(camera.getCameraPosition(null));
        viewState.setCameraTargetPosition(
            camera.getCameraTargetPosition(null));
        viewState.setCameraUpDirection(camera.getCameraUpDirection(null));
        viewState.setModifiers(getViewController().getModifiers());
        // The page is recorded so that addViewEntry and broadcastViewList can limit the view to
        // this page.
        viewState.setPage(getPerformer().getPage());
    } // end captureCameraState()

    /*****************************************************************************
      Apply a view to the document, changing the views of all entities.
      @param entry                view entry to apply
     ****************************************************************************/
    private void applyView(ViewEntry entry)
    {
        if (entry == null || entry.getValue() == null)
        {
            return;
        }

        if (entry.getType() == TYPE_NATIVE || entry.getType() == TYPE_EXPLODED)
        {
            getViewController().setView((PAN_VIEW)entry.getValue());
        }
        else if (entry.getType() == TYPE_USER)
        {
            // While a conflict review is active, user views are never applied. Native and standard
            // views still are.
            if (conflictOpActive)
            {
                // User views are not applied while reviewing conflicts.
                return;
            }

            // Apply a user view (gradual change from current to new)
            ViewState3D state = (ViewState3D)entry.getValue();

            // The 0xff mask applies every modifier feature stored in the user view before the
            // camera starts to animate.
            getViewController().setModifiers(
                state.getModifiers(), 0xff); // all features
            animateToView(state);
        }
        else 
        {
            ViewState3D state = (ViewState3D)entry.getValue();

            if (entry.getType() == TYPE_DEFAULT)
            {
                getViewController().setModifiers(
                    state.getModifiers(), 0xff); // all features
                getPerformer().setLayersState(null);
            }

            VueCamera camera = getViewController().getCamera();

            // Bring the camera closer when walking
            if (camera.isWalkthrough())
            {
                PAN_CtlPoint position =
                    new PAN_CtlPoint(state.getCameraPosition());
                // In walkthrough the camera is pulled to 30% of the stored distance. For example,
                // a standard view at 6 radii becomes 1.8 radii. A copy is scaled so that the
                // entry's own state is not changed.
                position.scale(0.3);
                camera.setCameraPosition(position, false);
            }
            else
            {
                camera.setCameraPosition(state.getCameraPosition(), false);
            }

            camera.setCameraTargetPosition(
                state.getCameraTargetPosition(), false);
            camera.setCameraUpDirection(
                state.getCameraUpDirection(), false);

            // force the camera to use
            // absolute direction variables
            camera.setModelTransform(null, false);

            getViewController().recenter(true);
            getViewController().zoomFit();
        }
    } // end applyView()

    /*****************************************************************************
      Interpolate between the current camera state and the target state.
      @param viewState            target state to move to
     ****************************************************************************/
    private void animateToView(final ViewState3D viewState)
    {
        final VueCamera camera = getViewController().getCamera();

        // If the walkthrough mode differs, then set it and bail!
        if (viewState.isWalkthrough() != camera.isWalkthrough())
        {
            // Walkthrough is set on the camera before the view state is applied, so that the state
            // is applied in the new mode.
            camera.setWalkthrough(viewState.isWalkthrough());
            getViewController().setViewState(viewState);
            return;
        }

        // Everything captured here is final because the anonymous Job reads it later on its own
        // run. The "before" state must be captured before the job starts moving the camera.
        final HMatrix transformBefore = camera.getModelTransform(null);
        final HMatrix inverseBefore =   new HMatrix(transformBefore);
        inverseBefore.invert();
        final HMatrix transformDelta =
            viewState.getModelTransform().mult(inverseBefore);
        
        final PAN_CtlRange boxBefore     = getViewController().getViewExtents(null);
        final PAN_CtlRange boxAfter      = viewState.getViewExtents();

        final PAN_CtlPoint positionBefore    = camera.getCameraPosition(null);
        final PAN_CtlPoint targetBefore      = camera.getCameraTargetPosition(null);
        final PAN_CtlPoint upDirectionBefore = camera.getCameraUpDirection(null);

        final PAN_CtlPoint positionAfter    = viewState.getCameraPosition();
        final PAN_CtlPoint targetAfter      = viewState.getCameraTargetPosition();
        final PAN_CtlPoint upDirectionAfter = viewState.getCameraUpDirection();

        // Create and initiate the animation job.
        long startTime = System.currentTimeMillis();

        // The animation runs as a job in the performer's root group rather than blocking the
        // caller.
        getPerformer().getRootJobGroup().add(
            new Job("View State Animation")
            {
                public void doWork()
                {
                    double fraction;
                    // Each pass sets every interpolated value for one frame, and the loop always
                    // ends once fraction reaches 1.0, so the last frame lands exactly on the
                    // target state.
                    do
                    {
                        // Fraction of the way from the old state to the new
                        // state; the animation lasts 600 ms.
                        fraction = 0.0016666666666666668 *
                            (System.currentTimeMillis() - startTime);
    
                        // Make sure the first frame already moves.
                        if (fraction == 0)
                        {
                            // A job that starts in the same millisecond would otherwise draw an
                            // unchanged first frame. Setting 0.04 moves it 4% of the way, the same
                            // as about 24 ms of elapsed time.
                            fraction = 0.04;
                        }
                        else if (fraction > 1.0)
                        {
                            // Clamping keeps the last frame from overshooting the target when the
                            // sleep or the work runs late. It also guarantees the loop ends on
                            // this pass.
                            fraction = 1.0;
                        }
    
                        PAN_CtlPoint position, target, upDirection;
    
                        position =
                            interpolatePoint(positionBefore, positionAfter, fraction);
                        target = 
                            interpolatePoint(targetBefore, targetAfter, fraction);
                        upDirection =
                            interpolatePoint(upDirectionBefore, upDirectionAfter, fraction);
    
                        camera.setCameraPosition(position, false);
                        camera.setCameraTargetPosition(target, false);
                        camera.setCameraUpDirection(upDirection, false);

                        PAN_CtlPoint min =
                            interpolatePoint(boxBefore.min, boxAfter.min, fraction);
                        PAN_CtlPoint max =
                            interpolatePoint(boxBefore.max, boxAfter.max, fraction);

                        PAN_CtlRange viewBox = 
                            new PAN_CtlRange(min, max);
                        getViewController().setViewExtents(viewBox);

                        // Compute the model transform.
                        HMatrix stepTransform;
                        stepTransform = new HMatrix();
                        // The slerp blends the rotation from identity toward transformDelta.
                        // Multiplying by transformBefore then gives a transform that starts at the
                        // current one (fraction 0) and ends at the target (fraction 1), since
                        // transformDelta is target times the inverse of before.
                        transformDelta.slerp(fraction, stepTransform);
                        HMatrix nextTransform = stepTransform.mult(transformBefore);

                        // Put it back in the camera
                        camera.setModelTransform(nextTransform, true);
    
                        try
                        {
                            // About 20 ms per frame gives roughly 30 frames over the 600 ms
                            // animation.
                            Thread.sleep(20);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    } 
                    while (fraction < 1.0);
                } // end doWork()
            } );
    } // end animateToView()

    /*****************************************************************************
      Get a point on the line between the starting and ending point.
      @param point1     point P1
      @param point2     point P2
      @param amount     pct from P1 (0.0) to P2 (1.0)
      @return           point on line between the two specified points
     ****************************************************************************/
    private PAN_CtlPoint interpolatePoint(PAN_CtlPoint point1, PAN_CtlPoint point2,
        double amount)
    {
        PAN_CtlPoint interpolatedPoint = new PAN_CtlPoint();

        // amount 0 gives point1 and amount 1 gives point2. For example, x1=0, x2=10 and amount
        // 0.25 give x=2.5.
        interpolatedPoint.x = point1.x + ((point2.x - point1.x) * amount);
        interpolatedPoint.y = point1.y + ((point2.y - point1.y) * amount);
        interpolatedPoint.z = point1.z + ((point2.z - point1.z) * amount);

        return interpolatedPoint;
    } // end interpolatePoint()

    /*****************************************************************************
      Adds menu items to the specified (Native or User defined) menu, using
      information from the view tree.
      @param  menu                the CMenu whose items are to be added
      @param  menuType            determines which type of menu items are to be added
      @return count of added menu items.
     ****************************************************************************/
    private int addMenuItemsOfType(CMenu menu, int menuType, ActionListener listener)
    {
        int count = 0;

        // Set (default) menu to enabled and add each
        // view name from our list
        menu.setEnabled(true);
        Enumeration viewList = viewsByName.elements();
        while (viewList.hasMoreElements())
        {
            // Get the ViewEntry
            ViewEntry entry = (ViewEntry)viewList.nextElement();

            if (entry.getType() == menuType)
            {
                addMenuItem(menu, entry.getName(),
                    entry.getName(), listener);
                count++;
            }
        }

        return count;
    } // end addMenuItemsOfType()

    /*****************************************************************************
      Adds menu items to the specified (Native or User defined) menu DIRECTLY.
      @param  menu                the CMenu whose items are to be added
      @param  name                text and name the item should have
     ****************************************************************************/
    private CMenuItem addMenuItem(CMenu menu, String name, String title, 
        ActionListener al)
    {
        CMenuItem menuItem = GUIFactory.createMenuItem();
        menuItem.setEnabled(true);
        menuItem.setName(name);
        menuItem.setText(title);
        if (al != null)
        {
            menuItem.addActionListener(al);
        }
        menu.add(menuItem);

        return menuItem;
    } // end addMenuItem()

    /*****************************************************************************
      Creates a tree node holding the given object and adds it to the parent.
      @param  parentNode          the node to add to, may be null
      @param  userObject                 object the new node should hold
      @return the new node
     ****************************************************************************/
    private CMutableTreeNode addTreeNode(CMutableTreeNode parentNode, Object userObject)
    {
        CMutableTreeNode newNode = GUIFactory.createMutableTreeNode();
        newNode.setUserObject(new ViewTreeObject(newNode, userObject));

        if (parentNode != null)
        {
            parentNode.add(newNode);
            newNode.setParentNode(parentNode);
        }

        return newNode;
    } // end addTreeNode()

    /*****************************************************************************
      Returns the Vue 3D controller.
      @return c3DController
     ****************************************************************************/
    private Vue3DController getViewController()
    {
        return getPerformer().getController().get3DController();
    } // end getViewController()

    /*****************************************************************************
     Class that manages the nodes of the view table tree.
     ****************************************************************************/
    private class ViewTreeObject implements CTableTreeObject
    {
        private CMutableTreeNode node = null;
        private Object userObject = null;

        public ViewTreeObject(CMutableTreeNode node, Object object)
        {
            this.node = node;
            setUserObject(object);
        }

        public void setUserObject(Object object)
        {
            userObject = object;
        }

        public Object getUserObject()
        {
            return userObject;
        }

        public Object getValueAt(int column)
        {
            Object itemName[] = new Object[2];
            Object icon = null;

            if (node != null)
            {
                String resourceName = "SMVIEW_TREE_COMPONENT";

                if (node == userNode)
                    resourceName = "SMVIEW_TREE_USER_DEFINED_VIEWS";
                else if (node == openNode)
                    resourceName = "SMVIEW_TREE_OPEN";
                else if (node == nativeNode)
                    resourceName = "SMVIEW_TREE_NATIVE_VIEWS";
                else if (node == explodedNode)
                    resourceName = "SMVIEW_TREE_EXPLODED_VIEWS";
                else if (node == defaultNode)
                    resourceName = "SMVIEW_TREE_DEFAULT_VIEW";
                else if (node.getChildCount() < 1 &&
                    userObject.getClass().getName().endsWith("ViewStateWrapper"))
                {
                    ViewEntry vs = (ViewEntry)userObject;
                    if (vs.getType() == TYPE_STANDARD)
                    {
                        // Change icon only for standard views
                        switch (vs.getIndex())
                        {
                            case VIEW_ISOMETRIC:
                                resourceName = "SMVIEW_TREE_STANDARD_ISOMETRIC";
                                break;
                            case VIEW_TOP:
                                resourceName = "SMVIEW_TREE_STANDARD_TOP";
                                break;
                            case VIEW_BOTTOM:
                                resourceName = "SMVIEW_TREE_STANDARD_BOTTOM";
                                break;
                            case VIEW_FRONT:
                                resourceName = "SMVIEW_TREE_STANDARD_FRONT";
                                break;
                            case VIEW_BACK:
                                resourceName = "SMVIEW_TREE_STANDARD_BACK";
                                break;
                            case VIEW_LEFT:
                                resourceName = "SMVIEW_TREE_STANDARD_LEFT";
                                break;
                            case VIEW_RIGHT:
                                resourceName = "SMVIEW_TREE_STANDARD_RIGHT";
                                break;
                        }
                    }
                }
                icon = getResourceIcon(resourceName);
            }
            else
            {
                icon = getResourceIcon("SMVIEW_TREE_OPEN");
            }

            itemName[0] = icon;
            itemName[1] = userObject;

            return itemName;
        }

        public void setValueAt(Object aValue, int column)
        {
            // Not used
        }

        public boolean isCellEditable(int column)
        {
            return false;
        }

        public int getColumnCount()
        {
            return 1;
        }

        public boolean isRowEnabled()
        {
            return true;
        }
        
        // Determines if row is highlighted.
        public boolean isRowHighlighted()
        {
            return false;
        }
    } // end ViewTreeObject()

    // Returns the text, icon and third part of the specified resource
    private final Object[] loadResourceTriple(String resourceName)
    {
        StringBuffer combinedStr =
            Resources.loadFrameStringBuffer(resourceName);
        Object triple[] = new Object[3];

        triple[0] = Resources.nextPart(combinedStr);         // icon text
        triple[1] = getIconFromPath(Resources.nextPart(combinedStr)); // icon
        triple[2] = Resources.nextPart(combinedStr);

        return triple;
    } // end  loadResourceTriple()

    private final String getResourceText(String resourceName)
    {
        return (String)loadResourceTriple(resourceName)[0];
    }

    private final CIcon getResourceIcon(String resourceName)
    {
        return (CIcon)loadResourceTriple(resourceName)[1];
    }

    private final Object[] getColumnTitles()
    {
        Object[] columnTitles = new Object[1];
        columnTitles[0] = Resources.getText(getResourceText("IDS_SMVIEW_VIEWS"));
        return columnTitles;
    } // end getColumnTitles()

    private class MenuItemListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() instanceof CMenuItem)
            {
                // A pulldown menu item has been selected: apply the view
                // with the item's name.
                applyView((ViewEntry)viewsByName.get(
                    ((CMenuItem)e.getSource()).getName()));
            }
        }
    }

    private class UserViewListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // These comparisons are skipped until menuItems is built. They match only the popup's
            // own Add and Delete items.
            if (menuItems != null && e.getSource() == menuItems[0])
            {
                // Add User Defined View
                promptForViewName();
            }
            else if (menuItems != null && e.getSource() == menuItems[1])
            {
                // Delete User Defined View.  If no view is selected,
                // then this call will do nothing.
                deleteViewAt(viewTable.getSelectedRow(), true);
            }
            else if (e.getSource() instanceof CMenuItem)
            {
                CMenuItem menuItem = (CMenuItem)e.getSource();
                if(menuItem.getName().equals(menuItemNames[0]))
                {
                    // Add menu item.
                    promptForViewName();
                }
                else if(menuItem.getName().equals(standardViewNames[VIEW_DEFAULT]))
                {
                    // "Default" view was selected
                    choiceAction(VIEW_DEFAULT);
                }
            }
        } // end actionPerformed

        private void promptForViewName()
        {
            String msg = getResourceText("ENTER_VIEW_NAME_MESSAGE");
            String title = getResourceText("ENTER_VIEW_NAME_TITLE");
            COptionPane pane = GUIFactory.createOptionPane();

            String viewName = null;
            // The prompt repeats on an empty name or a refused replacement, and stops on cancel or
            // an accepted name.
            while(viewName == null)
            {
                viewName = pane.showInputDialog(
                    getPerformersGraphicSource(), msg, title, JOptionPane.INFORMATION_MESSAGE);
                if (viewName == null)
                {
                    // Cancel.
                    break;
                }
                else if (viewName.equals(""))
                {
                    // Empty name.
                    viewName = null;
                }
                else
                {
                    // Check to see if we already have the view name
                    Enumeration viewList = viewsByName.keys();
                    while (viewList.hasMoreElements())
                    {
                        String compareName = (String)viewList.nextElement();
                        
                        if (viewName.equals(compareName))
                        {
                            // Once replacement is confirmed, the old view is deleted without a
                            // second prompt and the new one is then created under the same name.
                            if (!confirmReplaceView())
                            {
                                viewName = null;
                            }
                            else
                            {
                                int row = findViewRow(viewName);
                                if (row >= 0)
                                {
                                    deleteViewAt(row, false); // preconfirmed
                                }
                                else
                                {
                                    Messages.error(
                                        "SMActionViewViews.addNewUserView:  " +
                                        "existing viewName not found.  Should " + 
                                        "not happen.");
                                }
                            }
                            break;
                        }
                    }                    
                }
            }
            // If view name != null, then we have one not in our list,
            // or else the user confirmed its replacement
            if (viewName != null)
            {
                // create the view and add it to the user entries

                ViewEntry entry = createCurrentView(viewName);
                addViewEntry(entry);

                // This is a user view
                int currPage = getPerformer().getPage();

                // remember the view for this page
                Vector userViews = 
                    (Vector)pageViews.get(currPage);
                // A page's Vector is created when its first user view is saved. This is what
                // refreshViews later restores.
                if (userViews == null)
                {
                    // Create a user views vector
                    userViews = new Vector();

                    // add entry to specified page's hashtable
                    pageViews.put(currPage, userViews);
                }
                userViews.addElement(entry);

                // Save the view to the active markup.
                saveViewToMarkup(entry);

                markMarkupModified();

                // Broadcast the updated view list.
                broadcastViewList();
            }
        } // end promptForViewName()

        private boolean confirmReplaceView()
        {
            String msg = getResourceText("CONFIRM_VIEW_REPLACEMENT");
            String title = getResourceText("AV_LONGNAME");
            COptionPane pane = GUIFactory.createOptionPane();

            return (pane.showConfirmDialog(getPerformersGraphicSource(), 
                msg, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
        } // end confirmReplaceView()

        /**
         * Rows are scanned from 0 until getNodeAt returns null. -1 means no ViewEntry with that
         * name is shown.
         */
        private int findViewRow(String name)
        {
            int row = 0;

            // First, locate the view row having the input name.
            CMutableTreeNode node = viewTable.getNodeAt(row);
            while(node != null)
            {
                Object nodeObject = ((ViewTreeObject)node.getUserObject()).getUserObject();
                if(nodeObject != null && nodeObject instanceof ViewEntry &&
                    ((ViewEntry)nodeObject).getName().equals(name))
                {
                    break;
                }

                row++;
                node = viewTable.getNodeAt(row);
            }

            if(node == null)
            {
                row = -1;
            }

            return row;
        } // end findViewRow()

        private void deleteViewAt(int row, boolean prompt)
        {
            CMutableTreeNode node = viewTable.getNodeAt(row);
            // Only children of the user-views folder can be deleted. A row of -1 or a row of any
            // other kind returns without doing anything.
            if (node == null || node.getParentNode() != userNode)
            {
                return;
            }

            if (prompt)
            {
                // Confirm that we really want to do this...
                String msg = getResourceText("CONFIRM_DELETE");
                String title = getResourceText("AV_LONGNAME");
                COptionPane pane = GUIFactory.createOptionPane();
                if (pane.showConfirmDialog(getPerformersGraphicSource(), 
                    msg, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                {
                    // The user cancelled the delete.  So do nothing.
                    return;
                }
            }

            // this object is a ViewEntry()
            Object view = ((ViewTreeObject)node.getUserObject()).getUserObject();
            String viewName = ((ViewEntry)view).getName();

            removeMenuItems(userMenus, viewName);
            userNode.remove(node);
            node.setParentNode(null);
            viewTable.update();
            // The entry is dropped from pageViews too, so a later rebuild does not bring it back.
            viewsByName.remove(viewName);
            Vector userViews = (Vector)pageViews.get(getPerformer().getPage());
            if (userViews != null)
            {
                userViews.removeElement(view);
            }

            // Delete the view from the active markup.
            removeViewFromMarkup(viewName);

            markMarkupModified();

            // Broadcast the updated view list.
            broadcastViewList();
        }
    } // end UserViewListener()

    private static class ViewEntry
    {
        private String name;
        private int type;
        private int index = -1;
        private Object value;

        public static ViewEntry createStandardEntry(
            String viewName, Object value, int index)
        {
            return new ViewEntry(viewName, value, TYPE_STANDARD, index);
        }
        
        public static ViewEntry createNativeEntry(
            String viewName, Object value)
        {
            return new ViewEntry(viewName, value, TYPE_NATIVE, -1);
        }

        public static ViewEntry createViewEntry(
            String viewName, Object value)
        {
            return new ViewEntry(viewName, value, TYPE_NATIVE, -1);
        }
        
        public static ViewEntry createUserEntry(String viewName, Object value)
        {
            return new ViewEntry(viewName, value, TYPE_USER, -1);
        }

        public static ViewEntry createDefaultEntry(
            String viewName, Object value)
        {
            return new ViewEntry(viewName, value, TYPE_DEFAULT, -1);
        }

        private ViewEntry(String viewName, Object value, int type, 
            int index)
        {
            this.name = viewName;
            this.value = value;
            this.type = type;
            this.index = index;
        }

        public String getName()
        {
            return name;
        }

        public Object getValue()
        {
            return value;
        }

        public int getType()
        {
            return type;
        }

        public int getIndex()
        {
            return index;
        }

        public String toString()
        {
            return name;
        }
    } // end class ViewEntry()

    /*****************************************************************************
     Stores a user view in the active markup.
     ****************************************************************************/
    private void saveViewToMarkup(ViewEntry entry)
    {
        // Outside markup mode, views stay in the tree but are not saved. The active markup is
        // assumed non-null.
        if (!getPerformer().isMarkupModeEnabled())
        {
            return;
        }
        Markup markup = getMarkupBean().getActiveMarkup();

        // Add view to view state table:
        ViewStateTable markupViewState =
            (ViewStateTable)markup.getUserData("ViewState");
        if (markupViewState == null)
        {
            markupViewState = new ViewStateTable();
            markup.setUserData("ViewState", markupViewState);
        }
        // The state id links the UserViewRecord to its stored state. Saving again under an
        // existing name replaces the record, but the old state is not released here.
        int viewId = markupViewState.addState((ViewState)entry.getValue());

        // Now save the view-to-state mapping:
        Hashtable userViews =
            (Hashtable)markup.getUserData("UserView");
        if (userViews == null)
        {
            userViews = new Hashtable();
            markup.setUserData("UserView", userViews);
        }
        UserViewRecord uv =
            new UserViewRecord(
                entry.getName(), getPerformer().getPage(), viewId);
        userViews.put(entry.getName(), uv);
    } // end saveViewToMarkup()

    /*****************************************************************************
      Removes the mapping and state value of the view with the given
      entryName from the active markup.
     ****************************************************************************/
    private void removeViewFromMarkup(String entryName)
    {
        if (!getPerformer().isMarkupModeEnabled())
        {
            return;
        }
        Markup markup = getMarkupBean().getActiveMarkup();

        // Get user view:
        Hashtable userViews =
            (Hashtable)markup.getUserData("UserView");
        if (userViews == null)
        {
            return;
        }
        UserViewRecord uv =
            (UserViewRecord)
            userViews.get(entryName);
        if (uv == null)
        {
            return;
        }

        int viewId = uv.getStateId();
        userViews.remove(entryName);

        ViewStateTable markupViewState =
            (ViewStateTable)markup.getUserData("ViewState");
        if (markupViewState != null)
        {
            // The state is released by its id after the record is gone, so no record points to a
            // freed state.
            markupViewState.release(viewId);
        }
    } // end removeViewFromMarkup()

    /*****************************************************************************
      Marks the active markup as modified, meaning that the view tree has
      changed.
     ****************************************************************************/
    private void markMarkupModified()
    {
        // Only the active markup is marked, and only in markup mode with a bean present.
        if (getPerformer().isMarkupModeEnabled() &&
            getPerformer().getMarkupBean() != null)
        {
            getPerformer().getMarkupBean().getActiveMarkup().setModified(true);
        }
    } // end markMarkupModified()
}
