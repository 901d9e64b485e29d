/*
 * Shows a document's bookmarks as a one-column tree in a tabbed tool bar and turns bookmark and
 * hyperlink targets into viewer actions. File events drive the tree: event 6 clears it, and event
 * 18 builds it once from the performer's bookmark array and selects the node for the current page.
 * Selecting a tree row, or a link event from the view, hands a newline-separated key=value target
 * to followTarget. That method pages, pans, zooms, rotates, flips, picks views or cells, or opens
 * another document in a new frame through a queued job. Link navigation records one history entry
 * per target, the back choice returns through that history or closes a child frame, and hovering a
 * link shows a tooltip built from its description or target.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.STooltipManager;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.job.Job;
import com.melsanor.jvue.JVue;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.AboutDialog2;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.MarkupVueFrame;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;
import javax.swing.JTable;

/**
 * Serves both as a multi-menu action offering the back choice and as a view listener; the bookmark
 * tree sits in one scroll pane that is moved between tool bars as views are added and removed.
 */
public class VueActionBookmarks extends VueActionMultiMenu implements VueViewListener
{
    /**
     * Menu and item names passed to the superclass; both arrays hold the same single go-back
     * hyperlink entry.
     */
    private final static String[] hyperlinkMenuNames = { "HYPERLINK_GO_BACK" };

    private final static String[] hyperlinkItemNames = { "HYPERLINK_GO_BACK" };

    /**
     * Label of the only choice; its position has to match backChoiceIndex, which choiceAction and
     * updateBackChoice use to address it.
     */
    private static final String[] backNames = { "Back" };
    private static final int backChoiceIndex = 0;

    /**
     * Longest note subject or note text that linkLabel shows in a tooltip before cutting it and
     * appending "...".
     */
    private static final int maxNoteLength = 50;
    /**
     * Width and height in pixels of the bookmark scroll pane; the tree column is set to 218, just
     * under this width.
     */
    private static final int bookmarksPaneSize = 220;

    /**
     * Part 1 of a resource entry is an icon loaded from the entry's path. getValueAt gives this
     * icon to bookmarks whose state is neither 0 nor 2, and the closed icon below to state 0.
     */
    private final CIcon openedFolderIcon = (CIcon) loadResourceEntry(
            "VIEW_BOOKMARKS_FOLDER_OPENED", 1);

    private final CIcon closedFolderIcon = (CIcon) loadResourceEntry(
            "VIEW_BOOKMARKS_FOLDER_CLOSED", 1);

    /**
     * Tool bar currently holding scrollPane; addViewToContext replaces it and first takes the pane
     * out of the previous one.
     */
    private CToolBar toolBar = null;
    private CScrollPane scrollPane = null;
    private CTableTree tableTree = null;
    /**
     * Hidden root whose bookmark carries the current file name; every bookmark node hangs
     * somewhere below it.
     */
    private CMutableTreeNode rootNode = null;
    /**
     * True once buildTreeNodes has filled the tree for the open file; it stops repeat builds in
     * populateTree and is reset by file event 6.
     */
    private boolean treeBuilt = false;

    /**
     * Raised just before selectCurrentPage changes the selection in code; unrecognizedAction
     * clears it on the next tree action and returns without following a target.
     */
    private boolean suppressSelection = false;

    public VueActionBookmarks()
    {
        // The leading nulls and the name arrays go to the multi-menu superclass, with backNames
        // supplying the single choice.
        super(null, null, null, hyperlinkMenuNames, hyperlinkMenuNames,
                hyperlinkItemNames, backNames);

        setExclusion(false);
        setCheckboxes(false);

        // Receive view events (link clicks and link hovering)
        setViewListener(true);
        setExclusion(false);
    }

    /** {@inheritDoc} */
    public void addViewToContext(Object view, String id)
    {
        // Tool-bar views host the bookmark tree; any other view, such as a menu, goes to the
        // superclass.
        if (view instanceof CToolBar)
        {
            // Tree, root and scroll pane are built only on the first tool bar and reused for every
            // later one.
            if (tableTree == null)
            {
                // Link jobs
                super.addViewToContext(null, null);
                
                // Create root node
                rootNode = GUIFactory.createMutableTreeNode();
                // fileNameOf keeps the text after the last separator, so the hidden root carries
                // only the bare file name.
                String fileName = fileNameOf(getPerformer().getFile());
                rootNode.setUserObject(
                    new BookmarkTreeObject(
                        new PAN_BOOKMARK(
                            -1L, -1, 0,
                            fileName, null)));
                rootNode.setExpanded(true);

                // Create table tree
                tableTree = GUIFactory.createTableTree(rootNode);
                // With the default icons cleared, BookmarkTreeObject.getValueAt supplies every row
                // icon.
                tableTree.setDefaultLeafIcon(null);
                tableTree.setDefaultFolderIcons(null, null);

                // Table tree column name
                String bookmarksPaneName = getBookmarksPaneName();
                // The root stays hidden so top-level bookmarks are the first rows; auto-resize is
                // off so the fixed 218 pixel column width is kept.
                tableTree.setRootVisible(false);
                tableTree.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                tableTree.setColumnTitles(
                    new String[] { bookmarksPaneName });
                tableTree.setPreferredColumnWidth(0, 218);
                // Row actions from the tree come back to this object and are handled in
                // unrecognizedAction.
                tableTree.addActionListener(this);
            
                scrollPane = GUIFactory.createScrollPane(tableTree);
                scrollPane.setPreferredSize(new Dimension(bookmarksPaneSize, bookmarksPaneSize));
                ((Component) scrollPane).setName(bookmarksPaneName);
            }

            // Takes the pane out of the previous tool bar before switching, so it is not left in
            // two containers; any failure while removing is ignored.
            if ( toolBar != null )
            {
                try 
                {
                    if (toolBar != null && toolBar.getComponentCount() > 0 )
                    {
                        toolBar.remove((Component) scrollPane);
                    }
                }
                catch (Exception e) { }
            }
                        
            toolBar = (CToolBar) view;
            // When bookmarks were already built for the open file, the new tool bar gets the tree
            // at once instead of waiting for the next file event. removeViewFromContext clears the
            // nodes without resetting treeBuilt, which is why the child count is checked before
            // rebuilding.
            if ( treeBuilt )
            {
                if ( rootNode.getChildCount() == 0 )
                {
                    buildTreeNodes();
                }
                // Attaches the pane only when the performer reports bookmarks, otherwise removes
                // it.
                attachTree(hasBookmarks());
                repaintTree();
            }
        }
        else
        {
            super.addViewToContext(view, id);
            // Each new non-tool-bar view gets the back choice set to match the frame's history and
            // parent.
            updateBackChoice();
        }
    }

    /**
     * Takes the third part of the VIEW_BOOKMARKS entry in the VueFrame resources as the pane and
     * column title; any failure while loading or splitting it falls back to "Bookmarks".
     */
    public final static String getBookmarksPaneName()
    {
        String bookmarksPaneName = null;
        try
        {
            StringBuffer resourceString =
                Resources.loadStringBuffer("VIEW_BOOKMARKS", "VueFrame");
            Resources.nextPart(resourceString);
            Resources.nextPart(resourceString);
            bookmarksPaneName = Resources.nextPart(resourceString);
        }
        catch (Exception e)
        {
            bookmarksPaneName = new String("Bookmarks");
        }
        return bookmarksPaneName;
    }

    /** {@inheritDoc} */
    public void removeViewFromContext(Object view)
    {
        // Menus go to the superclass, a tool bar loses its nodes and the pane, and other view
        // types are ignored. treeBuilt stays true, so the next tool bar rebuilds the nodes in
        // addViewToContext.
        if (view instanceof CMenu)
        {
            super.removeViewFromContext(view);
        }
        else if (view instanceof CToolBar)
        {
            clearTree();
            attachTree(false);
        }
    }

    /** {@inheritDoc} */
    public void setEnabled(boolean enabled)
    {
        // The scroll pane follows the action's enabled state; before the first tool bar it is null
        // and only the superclass state changes.
        super.setEnabled(enabled);
        if (scrollPane != null)
        {
            scrollPane.setEnabled(enabled);
        }
    }

    /**
     * Moves the tree selection to a bookmark whose target names the current page, so the
     * highlighted row follows paging.
     */
    private void selectCurrentPage()
    {
        // Page numbers are compared as text, trimmed and ignoring case, with PAGE values in
        // targets.
        final String pageStr = Integer.toString(getPerformer().getPage());

        int selectedRow = tableTree.getSelectedRow();
        // If the selected row already targets the current page nothing changes, so one of several
        // bookmarks to the same page stays selected instead of jumping to the first.
        if (selectedRow >= 0)
        {
            CMutableTreeNode node = tableTree.getNodeAt(selectedRow);
            if (node != null)
            {
                if (matchesNode(node, "PAGE", pageStr))
                {
                    return;
                }
            }
        }

        // findNode tests children before their parent, so a nested bookmark for the page wins over
        // its ancestor; a chapter with PAGE=3 holding a section with PAGE=3 selects the section.
        CMutableTreeNode node   =
        findNode(rootNode, "PAGE", pageStr);
        if (node != null)
        {
            int rowIndex = tableTree.getRowForNode(node);
            // suppressSelection is raised right before the selection is set in code, so
            // unrecognizedAction skips the following tree action instead of following that
            // bookmark's target.
            if (rowIndex >= 0 && rowIndex != tableTree.getSelectedRow())
            {
                suppressSelection = true;
                tableTree.setSelectedRow(rowIndex);
            }
        }
    }

    /**
     * Searches depth-first: every child subtree is searched, in child order, before the node
     * itself is tested, and the first match found that way is returned, or null when none matches.
     * Example: root, then A with PAGE=2, then B below A with PAGE=2, returns B.
     */
    private CMutableTreeNode findNode( CMutableTreeNode parent, String key, String value  )
    {
        int childCount = parent.getChildCount();
        if (childCount > 0)
        {
            for (int c = 0; c < childCount; c++)
            {
                CMutableTreeNode node = parent.getChildNodeAt(c);
                node = findNode( node, key, value );
                if ( node != null )
                {
                    return node;
                }
            }
        }

        if ( matchesNode( parent, key, value ) )
        {
            return parent;
        }
        return null;
    }

    /**
     * A target is a list of newline-separated key=value lines; the node matches when any line has
     * both the key and the value, each trimmed and compared ignoring case. Lines without '=' are
     * skipped, and a missing bookmark or empty target never matches.
     */
    private boolean matchesNode( CMutableTreeNode node, String key, String value )
    {
        boolean isMatch = false;
        // Every node's user object is a BookmarkTreeObject holding a PAN_BOOKMARK, as set in
        // addViewToContext and buildTreeNodes; any other type would throw a ClassCastException
        // here.
        PAN_BOOKMARK userObject =
            (PAN_BOOKMARK) ((BookmarkTreeObject) node.getUserObject()).getObject();

        if (userObject == null)
        {
            return false;
        }

        String target = userObject.getTarget();
        if (target == null || target.length() == 0)
        {
            return false;
        }

        StringTokenizer tok = new StringTokenizer(target.trim(), "\n");
        while (tok.hasMoreTokens() && isMatch == false)
        {
            String subKey, subValue;
            String token = tok.nextToken();

            // Only the first '=' splits the line, so "PAGE=a=b" has key PAGE and value "a=b".
            int eq = token.indexOf('=');
            if (eq >= 0)
            {
                subKey = token.substring(0, eq);
                subValue = token.substring(eq + 1);
            }
            else
            {
                continue;
            }

            if (subKey != null && subKey.trim().equalsIgnoreCase(key))
            {
                if ( subValue != null && subValue.trim().equalsIgnoreCase( value))
                {
                    isMatch = true;
                }
            }
        }

        return isMatch;
    }


    /** {@inheritDoc} */
    public void unrecognizedAction(ActionEvent e)
    {
        // Tree row actions are the only unrecognized actions handled, and they are ignored while
        // isInClbModeAndViewLocked returns true.
        if (e.getSource() instanceof CTableTree
                && !isInClbModeAndViewLocked())
        {
            // Consumes the flag set by selectCurrentPage, so a selection made in code does not
            // navigate.
            if (suppressSelection){
                suppressSelection = false;
                return;
            }
            
            try
            {
                PAN_BOOKMARK userObject = null;

                int rowSelected = tableTree.getSelectedRow();
                CMutableTreeNode node = null;
                // A negative row means nothing is selected, and the action does nothing.
                if (rowSelected >= 0)
                {
                    node = tableTree.getNodeAt(rowSelected);
                    userObject =
                        (PAN_BOOKMARK) ((BookmarkTreeObject) node.getUserObject()).getObject();
                }

                if (userObject != null)
                {
                    // Expanding or collapsing a folder row is stored as state 1 or 0, which
                    // getValueAt turns into the opened or closed folder icon.
                    if (!node.isLeaf())
                    {
                        userObject.setState(node.isExpanded()
                                ? 1
                                : 0);
                    }

                    // Tree clicks pass false, so they add no history entry, unlike activated links
                    // in onViewEvent. Any exception from followTarget, such as a non-numeric VIEW
                    // value, is caught below and only logged.
                    followTarget(userObject.getTarget(), false);
                }

            }
            catch (Exception ex)
            {
                Messages.debugMsg("Failed to process bookmark target... ", ex);
            }
        }
    }

    /** {@inheritDoc} */
    public void onViewEvent(VueEvent vueEvent)
    {
        switch (vueEvent.getEvent())
        {
            // link activated
            case 3050:
                try
                {
                    // The parameter is either an array whose element 1 is the link, with element 0
                    // the mouse event as case 3053 reads it, or the link itself; both forms follow
                    // the target with history on.
                    Object parameter = vueEvent.getParameter();
                    if ( parameter instanceof Object[])
                    {
                        Object[] eventAndLink = (Object[]) parameter;
                        parameter = eventAndLink[1];
                        if ( parameter instanceof PAN_LINK )
                        {
                            followTarget(((PAN_LINK) parameter).getTarget(), true);
                        }
                    }
                    else if ( parameter instanceof PAN_LINK )
                    {
                        followTarget(((PAN_LINK) parameter).getTarget(), true);
                    }
                }
                catch (Exception ex)
                {
                    Messages.debugMsg(
                        "Exception while processing link bookmark ... ", ex);
                }
                break;

            // mouse entered a link
            case 3053:
                // The tooltip text comes from linkLabel; when that is null, showTooltip shows
                // nothing.
                if (vueEvent.getParameter() != null)
                {
                    if (vueEvent.getParameter() instanceof Object[])
                    {
                        Object[] eventAndLink = (Object[]) vueEvent.getParameter();
                        MouseEvent event = (MouseEvent) eventAndLink[0];
                        Object link = eventAndLink[1];
                        if (link instanceof PAN_LINK)
                        {
                            showTooltip(
                                event,
                                linkLabel(
                                    (PAN_LINK) link));
                        }
                    }
                }
                break;

            // mouse left a link
            case 3054:
                hideTooltip();
                break;
        }
    }

    /**
     * Event 6 resets the tree, 16 and 19 disable it, and 18 enables it, builds it once and selects
     * the current page; every handled case refreshes the back choice.
     */
    public void onFileEvent(VueEvent vueEvent)
    {
        switch (vueEvent.getEvent())
        {
            case 6:
                clearTree();
                repaintTree();
                // Clearing treeBuilt lets the next event 18 build the tree for the newly opened
                // file.
                treeBuilt = false;
                updateBackChoice();
                break;

            case 16:
            case 19:
                setEnabled(false);
                tableTree.setEnabled(false);
                updateBackChoice();
                break;

            case 18:
                tableTree.setEnabled(true);
                // populateTree runs before selectCurrentPage because the page search walks the
                // nodes it creates.
                populateTree();
                selectCurrentPage();
                updateBackChoice();
                break;
        }
    }

    /**
     * Builds the tree at most once per file. With bookmarks it clears old nodes, rebuilds,
     * attaches and repaints; with none it removes the pane. An exception only logs a debug message
     * and leaves treeBuilt false, so the next event 18 tries again.
     */
    private final void populateTree()
    {
        if ( treeBuilt )
        {
            return;
        }
        
        try
        {
            if ( hasBookmarks() )
            {
                setEnabled(true);
                clearTree();
                buildTreeNodes();
                attachTree(true);
                repaintTree();
                treeBuilt = true;
            }
            else
            {
                attachTree(false);
            }
        }
        catch (Exception e)
        {
            Messages.debugMsg("No bookmarks ... ");
        }
    }

    /**
     * True only for a non-null, non-empty bookmark array from the performer.
     */
    private final boolean hasBookmarks()
    {
        PAN_BOOKMARK[] bookmarks = getPerformer().getBookmarks();
        if ( bookmarks != null && bookmarks.length > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the performer's bookmark array in order and rebuilds nesting from each bookmark's
     * level, starting each upward walk from the node added last.
     */
    private void buildTreeNodes()
    {
        PAN_BOOKMARK[] bookmarks = getPerformer().getBookmarks();
        CMutableTreeNode parent = rootNode;
        
        // Example with levels 1, 2, 2, 1: the second goes under the first; the third walks past
        // the level-2 node and lands under the first; the fourth walks past both and lands under
        // the root if the root's level is below 1, or under the root through the null fallback if
        // not.
        for (int i = 0; bookmarks != null && i < bookmarks.length; i++)
        {
            CMutableTreeNode treeNode = GUIFactory.createMutableTreeNode();

            // Walk up until a node with a lower level than the bookmark is found
            while (parent != null)
            {
                try
                {
                    PAN_BOOKMARK bookmark = (PAN_BOOKMARK) ((BookmarkTreeObject) parent
                            .getUserObject()).getObject();
                    if (bookmark.getLevel() < bookmarks[i].getLevel())
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    // A node whose user data cannot be read is logged and passed over by moving to
                    // its parent.
                    Messages.debugMsg(10,
                            "Invalid user data in parent recursion", e);
                }
                parent = parent.getParentNode();
            }
            // The walk runs off the top when no ancestor has a lower level, and the root is then
            // used.
            if (parent == null)
            {
                parent = rootNode;
            }

            parent.add(treeNode);
            // State 2 marks a leaf; it becomes 1 as soon as a child is added below it, and
            // getValueAt picks the icon from these states.
            bookmarks[i].setState(2);
            treeNode.setUserObject(new BookmarkTreeObject(bookmarks[i]));
            treeNode.setParentNode(parent);
            ((PAN_BOOKMARK) ((BookmarkTreeObject) parent.getUserObject()).getObject())
                    .setState(1);
            parent.setExpanded(true);

            // The new node becomes the start of the next bookmark's upward walk.
            parent = treeNode;

        }
    }

    /**
     * Clears the selection first so no row refers to a removed node, then removes every top-level
     * node with its subtree, from the last index down so removals don't shift indices still to be
     * visited.
     */
    private void clearTree()
    {
        if (tableTree != null)
        {
            tableTree.clearSelection();
        }

        if (rootNode != null)
        {
            for (int nodeIndex = rootNode.getChildCount() - 1; nodeIndex >= 0; nodeIndex--)
            {
                rootNode.remove(nodeIndex);
            }
        }
    }

    /**
     * The pane is added only when the tool bar is a CTabbedPane and the pane is not already one of
     * its tabs, so repeated attaches add no duplicate tab; other tool bar types never receive it.
     */
    private void attachTree(boolean attach)
    {
        if (toolBar != null && scrollPane != null)
        {
            if (attach)
            {
                if ( toolBar instanceof CTabbedPane )
                {
                    boolean found = false;
                    for (int i = 0; i < ((CTabbedPane) toolBar).getTabCount(); i++)
                    {
                        if (((CTabbedPane) toolBar).getComponentAt(i) == scrollPane )
                        {
                            found = true;
                            break;
                        }
                    }
                    if ( !found )
                    {
                        toolBar.add(scrollPane);
     
                        // Check whether the toolbars are tabbed and if the bookmarks tab was selected
                        String selectedTab = getProfile().getString("Options_Bars", "SelectedTab", ""); //$NON-NLS$
                        if ( selectedTab.trim().equals(scrollPane.getName()))
                        {
                            ((CTabbedPane) toolBar).setSelectedComponent((Component) scrollPane);
                        }
                    }
                }
            }
            else
            {
                try 
                { 
                    // Removal is attempted only on a non-empty tool bar, and any exception is
                    // ignored.
                    if ( toolBar.getComponentCount() > 0 )
                        toolBar.remove( (Component) scrollPane ); 
                }
                catch (Exception e) { }
            }
            // The top-level frame is revalidated after every attach or detach, even when nothing
            // was added.
            getFrame().getTopLevelParentFrame().validate();
        }

    }

    /**
     * tableTree is dereferenced directly, so it must already have been created in
     * addViewToContext.
     */
    private void repaintTree()
    {
        tableTree.update();
        tableTree.repaint();
    }

    /**
     * Splits a resource entry into three parts and returns the one at index part: 0 is the first
     * text, 1 an icon loaded from the second part's path, 2 the third text. All three are read and
     * the icon is loaded even when only one is asked for, and field initializers call this during
     * construction.
     */
    private final Object loadResourceEntry(String strKey, int part)
    {
        Object[] entries = new Object[3];
        StringBuffer resourceString = loadResourceStringBuffer(strKey);
        entries[0] = Resources.nextPart(resourceString);
        String iconPath = Resources.nextPart(resourceString);
        entries[1] = getIconFromPath(iconPath);
        entries[2] = Resources.nextPart(resourceString);
        return entries[part];
    }

    /**
     * Processes the target's newline-separated key=value lines in order, each acting on the
     * performer. setHistory is local: the first key that changes the view records one history
     * entry and clears it, so later keys in the same target add no more.
     */
    private void followTarget(String target, boolean setHistory)
    {
        if (target == null || target.length() == 0)
        {
            return;
        }
        Messages.debugMsg("Bookmarks target :" + target);

        StringTokenizer tok = new StringTokenizer(target.trim(), "\n");
        String docString = null;
        while (tok.hasMoreTokens())
        {
            String key, value;
            String token = tok.nextToken();

            int eq = token.indexOf('=');
            if (eq >= 0)
            {
                key = token.substring(0, eq);
                value = token.substring(eq + 1);
            }
            else
            {
                // A line without '=' has a null value; keys that need a value skip it, while FIT
                // needs none.
                key = token;
                value = null;
            }

            // DOC ends processing: lines before it have already acted on the current document, and
            // everything after it is passed on to follow once the other document is open.
            if (key.equalsIgnoreCase("DOC"))
            {
                if (value == null)
                {
                    continue;
                }

                docString = value;                  // Document name
                String bookmarksPart = null;
                
                // Check whether there is anything past the document token in the target
                int i = target.indexOf("DOC=" + value);    // Document name token
                int docTokenLength = "DOC=".length() + value.length();
                if (i >= 0 && target.length() > i + docTokenLength + 1)
                {
                    bookmarksPart = target.substring(i + docTokenLength + 1);
                }
                               
                // Opening is queued as a job that opens a new frame; a DOC line with nothing after
                // it passes null, so no follow-up link is sent.
                queueHyperlink(docString, true, true, bookmarksPart);           
                break;
            }
            else if (key.equalsIgnoreCase("PAGE") && value != null)
            {
                // A non-numeric page stays -1 and fails the range check; valid pages run from 1 to
                // the page count and must differ from the current page.
                int pageNumber = -1;
                try
                {
                    pageNumber = new Integer(value).intValue();
                }
                catch ( NumberFormatException ne )
                {
                    pageNumber = -1;
                }

                int pages = getPerformer().getFileInfo().getPagesNumber();

                if (pageNumber != getPerformer().getPage()
                        && pageNumber > 0 && pageNumber <= pages)
                {                    
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;
                    }
                    
                    final int finalPage = pageNumber;
                    // The page change runs as a job on the performer's root job group rather than
                    // inside this call.
                    getPerformer().getRootJobGroup().add(new Job("Set Page") {//$NON-NLS-1$ 
                    @Override
                    public void doWork()
                        {
                            VueActionBookmarks.this.getPerformer().setPage(finalPage);
                        }
                    });
                }
            }
            else if (key.equalsIgnoreCase("FIT"))
            {
                if ( setHistory )
                {
                    addHistoryEntry();
                    setHistory = false;                    
                }                
                getPerformer().getController().zoomFit();
            }
            else if (key.equalsIgnoreCase("POS"))
            {
                // Reads up to two comma-separated numbers; missing ones stay 0, so "POS=12.5" pans
                // to (12.5, 0). A parse failure is logged and the pan skipped.
                StringTokenizer coordTokens = new StringTokenizer(value, ",");
                PAN_CtlPoint point = null;
                int count = 0;
                final int totalCount = 2;
                double[] coords = {
                                   0, 0};
                try
                {
                    while (count < totalCount && coordTokens.hasMoreTokens())
                    {
                        coords[count++] = Util.parseDouble(coordTokens.nextToken(),
                                false);
                    }
                    point = new PAN_CtlPoint(coords);
                    getPerformer().panTo(point);
                }
                catch (Exception ex)
                {
                    Messages.debugMsg(20,
                            "Failed to process POS target = " + value, ex);
                }

            }
            else if (key.equalsIgnoreCase("RANGE"))
            {
                StringTokenizer coordTokens = new StringTokenizer(value, ",");
                PAN_CtlRange range;
                int count = 0;
                final int totalCount = 4;
                double[] coords = {
                                   0, 0, 0, 0};
                try
                {
                    while (count < totalCount && coordTokens.hasMoreTokens())
                    {
                        coords[count++] = Double.valueOf(coordTokens.nextToken())
                                .doubleValue();
                    }

                    // Only a full set of four numbers forms a range; fewer are logged and ignored,
                    // and numbers past the fourth are never read.
                    if (count == totalCount)
                    {
                        range = new PAN_CtlRange(coords[0], coords[1],
                                coords[2], coords[3]);

                        // A negative product means the range's y direction is opposite to the
                        // page's, and swapY turns it around. Example: page height 100 and range
                        // height -50 give -5000, so y is swapped.
                        if (getPerformer().getPageSize().height()
                                * range.height() < 0)
                        {
                            range.swapY();
                        }
                        getPerformer().setViewExtents(range);
                    }
                    else
                    {
                        Messages.debugMsg(20, "Invalid range " + value
                                + " aborting processing target");
                    }
                }
                catch (Exception ex)
                {
                    Messages.debugMsg(20,
                            "Failed to process range target = " + value, ex);
                }
            }
            else if (key.equalsIgnoreCase("VIEW") && value != null)
            {
                // The number indexes the getViewNames array; values outside 0 to length-1 are
                // ignored, and a non-numeric value throws out of followTarget to the caller's
                // handler.
                int viewNumber = new Integer(value).intValue();

                PAN_VIEW[] views = getPerformer().getViewNames();
                if (viewNumber >= 0 && viewNumber < views.length)
                {
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setView(views[viewNumber], 0);
                }
            }
            else if (key.equalsIgnoreCase("ROTATE") && value != null)
            {
                try {
                    // A non-integer rotation is dropped before any history entry is recorded.
                    int rotation = new Integer(value).intValue();
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setRotate(rotation);        
                } catch ( NumberFormatException ne ) {
                    // Non-integer rotation
                }
                
            }
            else if (key.equalsIgnoreCase("FLIP") && value != null)
            {
                // X, Y and XY, in any case, map to flip codes 1, 2 and 3 and record history; NONE,
                // matched only in upper case, maps to 0 without history; other values do nothing.
                if (value.equals("NONE"))
                {
                    getPerformer().setFlip(0);
                }
                else if (value.equalsIgnoreCase("X"))
                {
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setFlip(1);
                }
                else if (value.equalsIgnoreCase("Y"))
                {
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setFlip(2);
                }
                else if (value.equalsIgnoreCase("XY"))
                {
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setFlip(3);                    
                }
            }
            else if (key.equalsIgnoreCase("ZOOM") && value != null)
            {
                // Zero, also the result of an unparseable value, means no zoom and no history
                // entry.
                double zoomAmount = 0;
                try
                {
                    zoomAmount = new Double(value);
                }
                catch (NumberFormatException e)
                {
                    zoomAmount = 0;
                }
                if ( zoomAmount != 0 )
                {
                    if ( setHistory )
                    {
                        addHistoryEntry();
                        setHistory = false;                                            
                    }
                    getPerformer().setZoom(zoomAmount);
                }
            }
            else if (key.equalsIgnoreCase("NOTE") && value != null)
            {
                // The note is split into subject, author, modified and notes for the dialog, and
                // the link tooltip is hidden before the dialog is shown.
                AboutDialog2 aboutDialog = new AboutDialog2(getFrame());
                String[] parsedNote = parseNoteFields(value);
                aboutDialog.setAboutInfo(parsedNote[0], parsedNote[1], 
                    parsedNote[2], parsedNote[3]);
                hideTooltip();
                aboutDialog.show();
            }
            else if (key.equalsIgnoreCase("PAGETITLE") && value != null)
            {
                // Follows the target of the first bookmark whose name equals the value, ignoring
                // case, with the current history flag; a history entry recorded inside that call
                // does not clear this call's flag.
                PAN_BOOKMARK[] bookmarks = getPerformer().getBookmarks();
                for (int i = 0; i < bookmarks.length; i++)
                {
                    if (value.equalsIgnoreCase(bookmarks[i].getName()))
                    {
                        followTarget(bookmarks[i].getTarget(), setHistory);
                        break;
                    }
                }
            }
            else if (key.equalsIgnoreCase("VIEWNAME") && value != null)
            {
                // Names are compared case-sensitively, and the matching view is set together with
                // its index.
                PAN_VIEW[] views = getPerformer().getViewNames(); 
                for (int i = 0; i < views.length; i++)
                {
                    if (value.equals(views[i].getName()))
                    {
                        if ( setHistory )
                        {
                            addHistoryEntry();
                            setHistory = false;                                            
                        }                        
                        getPerformer().setView(views[i], i);
                        break;
                    }
                }
            }
            else if (key.equals("SELECT-3D"))
            {
                // The entity id is the text between the value's first character and its first
                // comma, so "(12,x)" selects entity 12; a non-numeric id is logged.
                if (value != null)
                {
                    int commaIndex = value.indexOf(',');
                    String entityStr = value.substring(1, commaIndex);
                    value.substring(commaIndex + 1, value.length() - 1);
                    try
                    {
                        int entityId = new Integer(entityStr).intValue();

                        getPerformer().getController().get3DController()
                                .getSelector()
                                .add(
                                        getPerformer().getController()
                                                .get3DController().getEntity(
                                                        entityId));
                    }
                    catch (NumberFormatException e)
                    {
                        Messages.debugMsg(100, "Failed to parse entity ID.", e);
                    }
                }
            }
            else if ( key.equalsIgnoreCase("CELL") && value != null )
            {
                // Cell addresses act only for file type 4; for other types the line is just
                // logged.
                if (getPerformer().getFileType() == 4)
                {
                    StringTokenizer cellInfoTokens = new StringTokenizer(value,
                            ",");
                    int startPage;
                    try
                    {
                        // Needs at least five integers: start page, then start column, start row,
                        // end column and end row as scrollToCell reads them. Fewer tokens do
                        // nothing, and a non-integer is logged.
                        if (cellInfoTokens.countTokens() >= 5)
                        {
                            startPage = Integer.parseInt(cellInfoTokens.nextToken());
                            int[] startEndCells = { 0, 0, 0, 0 };
                            for (int i = 0; i < startEndCells.length; i++)
                            {
                                startEndCells[i] = Integer.parseInt(cellInfoTokens.nextToken());
                            }
                            scrollToCell(startPage, startEndCells, setHistory);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Messages.debugMsg(100, "Failed to parse cell address.", e);
                    }
                }
                else
                {
                    // Probably non-Spreadsheet document
                    Messages.debugMsg(100, "Spreadsheet hyperlink for no-spreadsheet document");
                }
            }
        } // while (tok.hasMoreTokens())
    }

    /**
     * Scrolls to a spreadsheet cell while maintaining the current zoom factor
     * Spreadsheets can be very wide/long so part of the cell must be visible at a minimum
     * @param startPage start page
     * @param startEndCells array of coordinates
     */
    private void scrollToCell(int startPage, int[] startEndCells, boolean setHistory)
    {
        // The page is changed directly, with a history entry when asked, before the cell sizes are
        // read.
        if (startPage != getPerformer().getPage())
        {
            if ( setHistory )
            {
                addHistoryEntry();
                setHistory = false;
            }
            getPerformer().setPage(startPage);
        }
        // As the loops below use it, element 0 holds sizes by row and element 1 sizes by column.
        int[][] cellDimensions = getPerformer().getSpreadSheetDimensions(null);
        if ( cellDimensions != null )
        {
            PAN_CtlRange viewExtents = getPerformer().getViewExtents();
            PAN_CtlPoint diff = new PAN_CtlPoint();
            
            int cellPos1 = 0;
            int cellPos2 = 0;
            // Indexes are clamped to the number of columns and the end column is inclusive; the
            // first position sums widths before startCol and the second adds widths from startCol
            // through endCol.
            int startCol = Math.min(startEndCells[0], cellDimensions[1].length);
            int endCol = Math.min(startEndCells[2] + 1, cellDimensions[1].length);
            for (int col = 0; col < startCol; col++)
            {
                cellPos1 += cellDimensions[1][col];
            }
            cellPos2 = cellPos1;
            for (int col = startCol; col < endCol; col++)
            {
                cellPos2 += cellDimensions[1][col];
            }
            // Example: widths 10, 20, 30 with start and end column 1 give positions 10 and 30;
            // with a view from 0 to 25 the start is visible and the span fits, but 30 exceeds 25,
            // so diff.x is 25 - 30 = -5. A span wider than the view lines up its start instead.
            if ((cellPos1 < viewExtents.min.x) || ((cellPos2 - cellPos1) > viewExtents.width()))
            {
                // scroll until start of cell is visible
                diff.x = viewExtents.min.x - cellPos1;
            }
            else if (cellPos2 > viewExtents.max.x)
            {
                // scroll until end of cell is visible
                diff.x = viewExtents.max.x - cellPos2;
            }

            cellPos1 = 0;
            cellPos2 = 0;
            // Rows repeat the column logic with row sizes and the view's y range.
            int startRow = Math.min(startEndCells[1], cellDimensions[0].length);
            int endRow = Math.min(startEndCells[3] + 1, cellDimensions[0].length);
            for (int row = 0; row < startRow; row++)
            {
                cellPos1 += cellDimensions[0][row];
            }
            cellPos2 = cellPos1;
            for (int row = startRow; row < endRow; row++)
            {
                cellPos2 += cellDimensions[0][row];
            }
            if ((cellPos1 < viewExtents.min.y) || ((cellPos2 - cellPos1) > viewExtents.height()))
            {
                diff.y = viewExtents.min.y - cellPos1;
            }
            else if (cellPos2 > viewExtents.max.y)
            {
               diff.y = viewExtents.max.y - cellPos2;
            }
            
            // The view moves, and history is recorded, only when an axis needs it; only an offset
            // is applied to the current extents, so their size is unchanged.
            if (diff.x != 0 || diff.y != 0)
            {
                if ( setHistory )
                {
                    addHistoryEntry();
                    setHistory = false;
                }     
                viewExtents.offset(diff);
                getPerformer().setViewExtents(viewExtents);
            }
        }
        else
        {
            Messages.debugMsg(100, "No spreadsheet cell dimensions when activating hyperlink");
        }
    }

    /**
     * True only when a system property holds "true", ignoring case; openHyperlink then adds
     * cross-reference search paths.
     */
    private static boolean isDesktopMode()
    {
        return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
    }

    /**
     * Uses the last backslash, or the last slash when there is none; no separator, or one only at
     * index 0, returns the path unchanged. Example: "dir/a.pdf" gives "a.pdf".
     */
    private String fileNameOf(String path)
    {
        int index = path.lastIndexOf("\\");
        if (index < 0)
        {
            index = path.lastIndexOf("/");
        }
        return (index > 0) ? path.substring(index + 1) : path;
    }
    
    /**
     * Same separator rule, returning the part up to and including the separator, or "" when there
     * is none past index 0; "dir/a.pdf" gives "dir/".
     */
    private String directoryOf(String path)
    {
        int index = path.lastIndexOf("\\");
        if (index < 0)
        {
            index = path.lastIndexOf("/");
        }
        return (index > 0 ) ? path.substring(0, index+1) : "";        
    }

    /**
     * Wraps openHyperlink in a job on the root job group so opening runs there rather than inside
     * the caller's event handling.
     */
    private void queueHyperlink(final String nm, final boolean externalFile, final boolean openNewFrame, final String markup)
    {
        getPerformer().getRootJobGroup().add(new Job("Fire Hyperlink") {
            public void doWork()
            {
                openHyperlink(nm, externalFile, openNewFrame, markup);
            }
        });
    }

    /**
     * Follow the bookmark link.
     * If it is an external document path, open a new frame otherwise,
     * swapping out the view for the hyperlinked content.
     * @param name full path of external document or name of resource
     * @param externalFile true for external document, false to open it as a URL
     * in the browser
     * @param openNewFrame true to open a new frame, false to swap the contents of the existing frame 
     * @param markup remaining target to follow once the document is open
     */
    private void openHyperlink(String name, boolean externalFile, boolean openNewFrame, String markup)
    {
        // Only the last path segment is used by the same-frame and URL branches; the new-frame
        // branch resolves the full name.
        String fileName = fileNameOf(name);
        
        if (true == externalFile)
        {
            if (true == openNewFrame)
            {
                // A null or empty name shows a warning and opens nothing.
                if(null == name || (null != name && true == name.equals("") ))
                {
                    showWarningMessage(
                            loadResourceString("HYPERLINK_NOT_ESTABLISHED"),
                             loadResourceString("JVUE_SHORTNAME"));       
                    return;
                }
                try
                {
                    DocID docID = getPerformer().getDocID();
                    PAN_RESOURCEINFO resource = new PAN_RESOURCEINFO(3, "", name, 0);


                    // Working directory of the parent consisting of BaseFile and the path portion of its full path.
                    String parentPath = null;
                    // The directory part ends at whichever of the last slash or backslash is
                    // later. Example: "dir/sub/x.dwg" gives
                    // "$(Direct);$(BaseFile)dir/sub;$(BaseFile)", and a bare name gives
                    // "$(Direct);;$(BaseFile)".
                    int separatorIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    if (separatorIndex > 0)
                    {
                        parentPath = name.substring(0, separatorIndex);
                    }
                    String searchPaths;
                    if (parentPath != null && parentPath.trim().length() > 0)
                    {
                        searchPaths = "$(BaseFile)" + parentPath;
                    }
                    else
                    {
                        searchPaths = "";
                    }
                    if (isDesktopMode())
                    {
                        resource.setSearchPaths("$(Direct);" + searchPaths +";$(BaseFile);$(PATHS=XREFPATHS)");
                    }
                    else
                    {
                        resource.setSearchPaths("$(Direct);" + searchPaths +";$(BaseFile)");
                    }
                    // Resolution is relative to the current document's original URL, with a fresh
                    // map for this call.
                    PAN_RESOURCEINFO resolvedResource = getPerformer().getController().resolveResource(resource,
                                                      docID.getOriginalUrl(), new HashMap<>());
                    DocID setFileDocID;
                    // An unresolved name that starts like a web, mail, upload or FTP address opens
                    // in a browser instead; any other is opened by its raw name as a
                    // cross-reference child of the current document.
                    if (resolvedResource.isMissing())
                    {
                        if ((isExternalUrl(name)))
                        {
                            openInBrowser(name);
                            return;
                        }
                        else
                        {
                            setFileDocID = new DocID(name);
                            setFileDocID.setXRef(true);
                            setFileDocID.setParent(docID);
                        }
                    }
                    else
                    {
                        setFileDocID = new DocID(resolvedResource.getResolvedPath());
                    }
                    // The opening state is set around creating the frame, and the finally block
                    // reverses the pair whether opening succeeds or throws.
                    getPerformer().setState("STATE_OPENING", "CLIENT_IDLE");
                    final VueFrame newFrame = new VueFrame(getFrame(), (DocID) null);
                    newFrame.getVueController().setFile(setFileDocID, false);

                    
                    // The rest of the target reaches the new frame as a link event with code 3050,
                    // which onViewEvent handles as an activated link and follows with history on.
                    if ( markup != null )
                    {
                        // Add a listener to broadcast the link event after requested document is open.
                        final VueEvent notifyEvent = new VueEvent(2, 3050, this, new PAN_LINK(0, 0, null, markup, null));
                        VueFileListener listener = new VueFileListener()
                        {
                            public void onFileEvent(VueEvent fileEvent)
                            {
                                // Fires on event 18, the code onFileEvent uses to build the tree,
                                // then unregisters itself so later events do not replay the
                                // target.
                                if (fileEvent.getEvent() == 18)
                                {
                                    // NB: newFrame is final.
                                    newFrame.getVueEventBroadcaster().notifyListeners(notifyEvent);
                                    newFrame.getVueEventBroadcaster().removeFileListener(this);
                                }
                            }
                        };
                        newFrame.getVueEventBroadcaster().addFileListener(listener);
                        
                        // The page may already be loaded before the listener was added
                        if (newFrame.getActiveVueBean().isPageLoaded())
                        {
                            newFrame.getVueEventBroadcaster().notifyListeners(notifyEvent);
                            newFrame.getVueEventBroadcaster().removeFileListener(listener);
                        }                        
                    }
                }
                catch (Exception ex)
                {
                    com.melsanor.util.Messages.msg("Firing hyperlink in a new window failed.", ex);
                }
                finally 
                {
                    getPerformer().setState("CLIENT_IDLE", "STATE_OPENING");
                }
            }
            else
            {
                // Same-frame branch: an active markup view is switched to this performer before
                // the file is loaded by its bare name.
                if (getFrame().getActiveView() instanceof MarkupVueFrame)
                {
                    getFrame().getActiveView().setCurrentBean(getPerformer());
                }
                getPerformer().setFile(new DocID(fileName));
            }
        }
        else
        {
            // The last path segment has to form a complete URL; otherwise a message from the
            // MALFORMED_URL entry's first part is shown. Only a JVue application opens it, in a
            // new window or the current one.
            getFrame().getApp().getDocumentBase();
            URL targetUrl = null;
            try
            {
                targetUrl = new URL(fileName);
            }
            catch (MalformedURLException ex)
            {
                GUIFactory.createOptionPane().showMessageDialog(
                        getPerformer(),
                        loadResourceEntry("MALFORMED_URL", 0), //$NON-NLS-1$
                        null, 2);
                return;
            }

            if (openNewFrame)
            {
                if (getFrame().getApp() instanceof JVue)
                {
                    ((JVue) getFrame().getApp()).getAppletContext()
                        .showDocument(targetUrl, "_blank");
                }
            }
            else
            {
                if (getFrame().getApp() instanceof JVue)
                {
                    ((JVue)getFrame().getApp()).getAppletContext()
                    .showDocument(targetUrl);
                }
            }
        }
    }

    /**
     * Case-insensitive prefix test for five schemes; any other name, including a local path, gives
     * false.
     */
    private boolean isExternalUrl(String name)
    {
        return( name.toLowerCase().startsWith("http://") || //$NON-NLS-1$
                name.toLowerCase().startsWith("https://") || //$NON-NLS-1$
                name.toLowerCase().startsWith("mailto:") || //$NON-NLS-1$
                name.toLowerCase().startsWith("upload://") || //$NON-NLS-1$
                name.toLowerCase().startsWith("ftp://")); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public void choiceAction(int index)
    {
        // Back goes through frame history when there is any; with none, a child frame brings its
        // parent's top-level frame forward and has the parent remove it; otherwise nothing
        // happens.
        switch (index)
        {
            case backChoiceIndex:
                if (getFrame().canGoBack())
                {
                    getFrame().goBack();
                    updateBackChoice();
                }
                else
                {
                    if ( hasParentFrame() )
                    {
                        getFrame().getParentFrame().getTopLevelParentFrame().toFront();
                        getFrame().getParentFrame().removeChildFrame( getFrame() );
                    }
                }
                break;
        }
    }
    private boolean hasParentFrame()
    {
        return (getFrame() != null && getFrame().getParentFrame() != null);
    }

    /**
     * Enable the back menu choice when the frame can go back or has a
     * parent frame to return to, otherwise disable it.
     */
    private void updateBackChoice()
    {
        setEnabledChoice(backChoiceIndex, getFrame().canGoBack() || hasParentFrame());
    }

    /**
     * Records the position in the frame's history, then refreshes the back choice so it is
     * enabled.
     */
    public void addHistoryEntry()
    {
        getFrame().addHistoryEntry();
        updateBackChoice();
    }

    /**
     * A non-empty description wins; otherwise the first DOC or NOTE pair in the target gives the
     * label, and null is returned when there is neither.
     */
    private String linkLabel( PAN_LINK link )
    {
        if ( link == null )
        {
            return null;
        }
        
        String label = null;

        // First give priority to the hyperlink description
        label = link.getDescription();
        if ( label != null && label.length() > 0 )
        {
            return label;
        }

        // Get the target and parse the name=value pairs
        String target = link.getTarget();
        // Splitting on '=' and '&' reads the target as alternating names and values, so
        // "DOC=a.pdf" gives DOC then "a.pdf"; a name at the end without a value is skipped.
        StringTokenizer st = new StringTokenizer(target, "=&");
        while ( st.hasMoreTokens() )
        {
            String name = st.nextToken();
            String value = null;
            if ( st.hasMoreTokens() )
            {
                value = st.nextToken();
            }

            // Get the label depending on the hyperlink target type
            // DOC = label is the actual document name
            if ( name.equalsIgnoreCase("DOC") && value != null )
            {
                label = value;
                return label;
            }

            // NOTE = label is the subject, or the notes if there is no subject
            else if ( name.equalsIgnoreCase("NOTE") && value != null )
            {
                // The subject is preferred, falling back to the notes text when it is empty.
                // Longer labels keep 50 characters plus "...", so a 60-character subject shows 53;
                // two empty fields return "".
                String[] parsedInfo = parseNoteFields(value);
                label = parsedInfo[0];
                if (label == null || label.length() == 0)
                {
                    label = parsedInfo[3];
                }
                
                if ( label != null )
                {
                    if ( label.length() > maxNoteLength )
                    {
                        label = label.substring(0, maxNoteLength) + "...";
                    }
                    return label;
                }
            }            
        }

        return null;
    }

     /**
      * Strips one quote from each end, splits fields on the control character \001 and each
      * field's name from its value on \002. Returns subject, author, modified and notes in that
      * order, each "" when absent; names are matched ignoring case and a name with no value is
      * skipped.
      */
     private String[] parseNoteFields(String summary)
    {
        if (summary.startsWith("\""))
        {
            summary = summary.substring(1);
        }

        if (summary.endsWith("\""))
        {
            summary = summary.substring(0, summary.length() - 1);
        }

        String description = "";
        String author = "";
        String modified = "";
        String notes = "";

        StringTokenizer mainTok = new StringTokenizer(summary, "\001");
        while (mainTok.hasMoreTokens())
        {
            String kv = mainTok.nextToken();

            StringTokenizer subTok = new StringTokenizer(kv, "\002");
            while (subTok.hasMoreTokens())
            {
                String strId = subTok.nextToken();
                if (strId.equalsIgnoreCase("Subject") && subTok.hasMoreTokens())
                {
                    description = subTok.nextToken();
                }
                else if (strId.equalsIgnoreCase("Author")
                        && subTok.hasMoreTokens())
                {
                    author = subTok.nextToken();
                }
                else if (strId.equalsIgnoreCase("Modified")
                        && subTok.hasMoreTokens())
                {
                    modified = subTok.nextToken();
                }
                else if (strId.equalsIgnoreCase("Notes")
                        && subTok.hasMoreTokens())
                {
                    notes = subTok.nextToken();

                    // add a new line after each \r if it is missing
                    if (notes != null && notes.length() > 0)
                    {
                        int start = 0;
                        int index = notes.indexOf('\r', start);
                        // Inserts "\n" after any "\r" that lacks one and steps over existing
                        // "\r\n" pairs; "a\rb" becomes "a\r\nb".
                        while (index > 0)
                        {
                            // missing the \n
                            if (index + 1 >= notes.length() || notes.charAt(index + 1) != '\n')
                            {
                                notes = notes.substring(0, index + 1) + '\n'
                                        + notes.substring(index + 1, notes
                                                .length());
                                start = index + 1;
                                index = notes.indexOf('\r', index + 1);
                            }
                            else
                            {
                                start = index + 2;
                                index = notes.indexOf('\r', start);
                            }
                        }
                    }
                }
            }
        }

        String[] parsedSummary = new String[]{
            description, author, modified, notes};
        return parsedSummary;
    }
    
     /**
      * Open a hyperlink in the default web browser. This is a proxy for the AppletContext.ShowDocument 
      * method.
      * @param url target of the hyperlink
      */
     private void openInBrowser(String url)
     {
        // Uses the applet context when the application is a JVue; otherwise, on Windows only,
        // hands the URL to rundll32's URL handler, and elsewhere nothing opens. Errors are logged.
        Messages.debugMsg("Open link in browser " + url);
        AppletContext browser = null;

        try
        {
            try
            {
                if (getFrame().getApp() instanceof JVue)
                {
                    browser = ((JVue) getFrame().getApp()).getAppletContext();
                }                
            }
            catch (Exception e) {
            }
               
            if (browser != null)
            {
                browser.showDocument(new URL(url), "__blank"); //$NON-NLS-1$
            }
            else
            {
                if (JavaVendor.isWindows())
                {
                    Runtime.getRuntime().exec(new String[] {
                            "rundll32", "url.dll,FileProtocolHandler", url });
                }                
            } 
        }
        catch (Exception ex)
        {
            Messages.error("Error opening link in browser", //$NON-NLS-1$
                    ex);
        }
     }
    
    /**
     * @return the tooltip manager or null, if it could not be found.
     */
    private STooltipManager getTooltipManager()
    {
        // Looked up as a frame property and cast, so that property has to hold an STooltipManager
        // or null.
        return (STooltipManager) getFrame().getFrameProperty(
            "TOOLTIP_MANAGER");
    }
    /**
     * Hide the tooltip window
     */
    private void hideTooltip()
    {
        // hide tooltip immediately
        STooltipManager tooltipManager = getTooltipManager();
        if (tooltipManager != null)
        {
            tooltipManager.hideTipWindow();
        }
    }
    /** Show the tooltip for the specified mouse coordinates */
    private void showTooltip(MouseEvent e, String text)
    {
        // Places the tip 10 pixels right of and below the pointer in screen coordinates; source at
        // (100, 200) with pointer (5, 7) gives (115, 217).
        STooltipManager tooltipManager = getTooltipManager();
        if (tooltipManager != null && e != null && text != null)
        {
            Point p = e.getPoint();
            Point screenLocation = ((Component) e.getSource()).getLocationOnScreen();
            screenLocation.x = screenLocation.x + p.x + 10;
            screenLocation.y = screenLocation.y + p.y + 10;
            tooltipManager.showTipWindow((Component) e.getSource(), text,
                    screenLocation, -1);
        }
    }

    /**
     * Adapts a bookmark to a one-column, read-only table tree row; as an inner class it reads the
     * outer icons and loadResourceEntry.
     */
    private class BookmarkTreeObject implements CTableTreeObject
    {
        private Object object = null;

        public BookmarkTreeObject(Object value)
        {
            setObject(value);
        }

        public void setObject(Object value)
        {
            object = value;
        }

        public Object getObject()
        {
            return object;
        }

        /**
         * The index is ignored: every call returns icon and object. PAGE targets whose number does
         * not start with '0' and DOC targets get fixed icons, so "PAGE=3" gets the bookmark icon
         * while "PAGE=0" falls back to the state.
         */
        public Object getValueAt(int index)
        {
            Object[] val = new Object[2];
            val[0] = null;

            if (object instanceof PAN_BOOKMARK)
            {
                PAN_BOOKMARK userData = (PAN_BOOKMARK) object;
                String target = userData.getTarget();
                if (target != null)
                {
                    if (target.toUpperCase().startsWith("PAGE="))
                    {
                        String page = target.substring("PAGE=".length());
                        if (page != null && page.charAt(0) != '0')
                            val[0] = (CIcon) loadResourceEntry("VIEW_BOOKMARKS", 1);
                    }
                    else if (target.toUpperCase().startsWith("DOC="))
                    {
                        val[0] = (CIcon) loadResourceEntry("VIEW_BOOKMARKS_LINK", 1);
                    }
                }

                if ( val[0] == null )
                {
                    // State 2, set on each new node, gets the bookmark icon, state 0 the closed
                    // folder and any other state the opened folder; a non-bookmark object gets no
                    // icon.
                    if (userData.getState() == 2)
                    {
                        val[0] = (CIcon) loadResourceEntry("VIEW_BOOKMARKS", 1);
                    }
                    else
                    {
                        val[0] = (userData.getState() == 0) ? closedFolderIcon
                                : openedFolderIcon;
                    }
                }
            }
            val[1] = object;
            return val;
        }

        /**
         * Rows are read-only: edits are dropped here and isCellEditable returns false.
         */
        public void setValueAt(Object value, int index)
        {
        }

        public boolean isCellEditable(int index)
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

        public boolean isRowHighlighted()
        {
            return false;
        }
    }
}
