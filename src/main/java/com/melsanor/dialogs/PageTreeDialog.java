/*
 * Shows a set of DialogPage objects as a tree on the left of a split pane, with the selected
 * page's component in a titled panel on the right. buildDialog builds the tree first and the page
 * panel second. Both fall back to the first page when no current page was set, so setPages must be
 * given at least one page beforehand. Tree nodes map to pages through nodePages, and a selection
 * change swaps the shown page only after the current page validates. OK validates one page, then
 * has every page in the hierarchy update its properties before the base class handles the button.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTitledPanel;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.tree.CDefaultTreeCellRenderer;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * Specialized <code>VueDBeans</code> dialog that displays a tree navigator
 * and a property page in a split pane.
 */

public class PageTreeDialog extends VueBasicDialog {   
    private String          title;
    private CTree           tree;
    private CMutableTreeNode rootNode;
    private CTitledPanel    pagePanel;
    private DialogPage      currentPage;
    private DialogPage[] 	pages;
    /**
     * Maps each tree node to the page it represents, looked up by node identity; the hidden root
     * has no entry, so it maps to no page.
     */
    private Hashtable 		nodePages = new Hashtable();
    /**
     * True only while tree.update() runs in expandPathTo, so selection events raised by that
     * refresh are ignored by onTreeSelectionChanged.
     */
    private boolean         updatingTree = false;
    
    private CIcon			closedIcon = null;
    private CIcon			openIcon = null;
    private CIcon			leafIcon = null;
    
    /**
     * The title resource is resolved once here and later used as the heading of the tree panel.
     */
    public PageTreeDialog(Window owner, String resource, String titleResource){
        super(owner, resource);
        setResizable(true);
        title = getResource(titleResource);        
    }
    
    public void setPages(DialogPage[] pages){
        this.pages = pages;
    }
    
    public void setCurrentPage(DialogPage page){
        currentPage = page;
    }
    
    public DialogPage getCurrentPage(){
        return currentPage;
    }
    
    public void setIcons(CIcon closed, CIcon open, CIcon leaf){
        closedIcon = closed;
        openIcon = open;
        leafIcon = leaf;
    }
    
    protected void buildDialog(){
        super.buildDialog();

        // Java evaluates the arguments left to right, so the tree and its initial selection are
        // built before buildPagePanel settles currentPage.
        CSplitPane pane = GUIFactory.createSplitPane(0,
                                               buildTreePanel(), 
                                               buildPagePanel());
		pane.setBorder(null);
        addToCenter(pane);
    }
    
    
    private CPanel buildTreePanel(){
        buildTree();
        CScrollPane scroll = GUIFactory.createScrollPane(tree);
		scroll.setBorder(null);
        scroll.setPreferredSize(new Dimension(160, 200));
        
		CTitledPanel panel = GUIFactory.createTitledPanel(title);
        panel.setContent((Component)scroll);
        return panel;  
    }
    
    private void buildTree(){
        // The root holds only the top-level pages and is hidden below, so the visible rows start
        // with the first page.
        rootNode = GUIFactory.createMutableTreeNode("");
        rootNode.setExpanded(true);
        
        for (int i = 0; i < pages.length; i++){
            CMutableTreeNode node = GUIFactory.createMutableTreeNode(pages[i].getName());
            node.setExpanded(true);
            nodePages.put(node, pages[i]);
            rootNode.add(node);
            // addChildNodes adds only the direct children of each top-level page, each as an
            // expanded node with no children of its own.
            addChildNodes(node, pages[i]);
        }
        tree = GUIFactory.createTree(rootNode);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
		
		// set the icons
		CTreeCellRenderer render = tree.getCTreeCellRenderer();
		// Icons are applied only when the tree uses the default renderer, and any icon left null
		// keeps the renderer's own.
		if (render != null && render instanceof CDefaultTreeCellRenderer){
			CDefaultTreeCellRenderer def = (CDefaultTreeCellRenderer)render;
			if (closedIcon != null)
				def.setClosedIcon(closedIcon);
				
			if (openIcon != null)
				def.setOpenIcon(openIcon);
			
			if (leafIcon != null)
				def.setLeafIcon(leafIcon);
		}
        // initially show the current page or the first page
        if (currentPage != null)
            selectPage(currentPage);    
        else
            selectPage(pages[0]);
        
        // The listener is added after the initial selection, so that selection does not reach
        // onTreeSelectionChanged, which would call validateProperties on a currentPage that may
        // still be null.
        tree.addTreeSelectionListener(new CListSelectionListener(){
            public void valueChanged(EventObject ev){
                onTreeSelectionChanged();
            }            
        });
    }
    
    private void selectPage(DialogPage page){
        CMutableTreeNode pnode = findNode(rootNode, page);
        if (pnode != null){
            expandPathTo(rootNode, pnode);
            // rowIndexOf counts the hidden root as row 0, so 1 is subtracted to get the visible
            // row. Example: pages A (children A1, A2) and B, all expanded; rowIndexOf gives B 1 +
            // 2 + 1 = 4, and B is selected at row 3, after A, A1 and A2.
            tree.setSelectionRow(rowIndexOf(rootNode, pnode) - 1);
        }
    }
    
    /**
     * Depth-first search that returns the first node mapped to exactly this page object, or null
     * if there is none.
     */
    private CMutableTreeNode findNode(CMutableTreeNode parent, DialogPage page){
        int count = parent.getChildCount();
        CMutableTreeNode value = null;
        
        for (int i = 0; i < count; i++){
            CMutableTreeNode child = parent.getChildNodeAt(i);
            if ((DialogPage)nodePages.get(child) == page){
                value = child;
                break;
            }
            
            if (child.getChildCount() > 0){
                value = findNode(child, page);
                if (value != null)
                    return value;
            }
        } 
        return value;
    }
    
    /**
     * Expands every ancestor between node and parent; node must lie below parent, or the walk
     * passes the root and reaches a null parent.
     */
    private void expandPathTo(CMutableTreeNode parent, CMutableTreeNode node){
        

        CMutableTreeNode pnode = node.getParentNode();
        while (pnode != parent){
            if (!pnode.isExpanded())
                pnode.setExpanded(true);    
            pnode = pnode.getParentNode();
        }
        // The flag is set around the refresh so any selection event it fires is ignored.
        updatingTree = true;
        tree.update();
        updatingTree = false;
    }
    
    /**
     * Counts rows before node among root's children: one for each earlier child, plus, for each
     * expanded child with children, the count this method returns for that child.
     */
    private int rowOffsetWithin(CMutableTreeNode root, CMutableTreeNode node){
        int count = 0;

        int n = root.getChildCount();
        CMutableTreeNode parent = node.getParentNode();
        
        for (int i = 0; i < n; i++){
            CMutableTreeNode child = root.getChildNodeAt(i);
            if (child == node)
                break;
            count++;
            if (child.getChildCount() > 0 && child.isExpanded()){
                int m = rowOffsetWithin(child, node);
                
                count += m;      
            }
        }
        return count;
    }
    
    /**
     * Computes node's row with parent as row 0: the row of node's own parent, plus one per sibling
     * up to and including node, plus the visible descendants of each expanded sibling before it.
     */
    private int rowIndexOf(CMutableTreeNode parent, CMutableTreeNode node){
        int count = 0;
    
        if (node == parent)
            return count;
        
        CMutableTreeNode pnode = node.getParentNode();
        count = rowIndexOf(parent, pnode);
        
        int n = pnode.getChildCount();
        for (int i = 0; i < n; i++){
            count++;
            CMutableTreeNode child = pnode.getChildNodeAt(i);
            
            if (child == node)
                break;
                
            if (child.getChildCount() > 0 && child.isExpanded()){
                int m = countVisibleDescendants(child);                
                count += m;      
            }
        }
        return count;
    }
    
    
    /**
     * Returns how many rows lie under an expanded node, meaning its children plus their own
     * visible descendants; a collapsed node or a leaf gives 0.
     */
    private int countVisibleDescendants(CMutableTreeNode node){
        int count = 0;
        int n = node.getChildCount();
        if (n > 0 && node.isExpanded()){
            count += n;
            for (int i = 0; i < n; i++){
                CMutableTreeNode child = node.getChildNodeAt(i);
                count += countVisibleDescendants(child);
            }
        }
        return count;
    }
    
    private void addChildNodes(CMutableTreeNode pnode, DialogPage ppage){
        DialogPage[] children = ppage.getChildren();
        if (children == null)
            return;
        
        for (int i = 0; i < children.length; i++){
            CMutableTreeNode child = GUIFactory.createMutableTreeNode(children[i].getName());
            child.setExpanded(true);
            nodePages.put(child, children[i]);
            pnode.add(child);
        }
    }
    
    /**
     * Grows dim to the largest preferred width and the largest preferred height among all pages
     * and their descendants, each taken on its own; pages of 300x200 and 250x400 give 300x400.
     */
    private void measurePages(DialogPage[] theseP, Dimension dim){
        if (theseP == null)
            return;
        for (int i = 0; i < theseP.length; i++){
            Component c = theseP[i].getPage();
            Dimension d = c.getPreferredSize();
           
            if (d.height > dim.height)
                dim.height = d.height;
                
            if (d.width > dim.width)
                dim.width = d.width;
            measurePages(theseP[i].getChildren(), dim);
        }            
    }
    
    private CPanel buildPagePanel(){
        // Same fallback as buildTree, so the page shown matches the node selected there.
        currentPage = (currentPage != null) ? currentPage : pages[0];
        pagePanel = GUIFactory.createTitledPanel(currentPage.getTitle());
        
        Dimension pdim = new Dimension(0, 0);
        measurePages(pages, pdim);
        // Sizing the content to the largest page keeps the panel from changing size when another
        // page is swapped in.
        pagePanel.setContentPreferredSize(pdim);    
        
        Component pp = currentPage.getPage();
        pagePanel.setContent(pp);        
        
        return pagePanel;
    }
    
    private DialogPage getSelectedPage(){
        DialogPage page = null;
        // Null when nothing is selected; the hidden root has no page, so it maps to null as well.
        CMutableTreeNode node = (CMutableTreeNode)tree.getLastSelectedNode();
        if (node != null)
            page = (DialogPage)nodePages.get(node);
        return page;
    }
    
    private void onTreeSelectionChanged(){
        if (updatingTree)
            return;
        DialogPage selectPage = getSelectedPage();
        // Reselecting the page already shown does nothing, which also stops the event raised by
        // the reselect below from validating a second time.
        if (selectPage == currentPage)
            return;
        else{
            if (!currentPage.validateProperties()){
                // Moving the selection back keeps the tree in step with the page still shown when
                // the current page rejects its values.
                selectPage(currentPage);
                return;
            }
        }
        // A cleared selection gives null, and the current page then stays shown.
        if (selectPage != null){
            pagePanel.setTitle(selectPage.getTitle());
            pagePanel.setContent(selectPage.getPage());
            currentPage = selectPage;
        }
    }
    
    protected void buttonAction(int buttonIndex){
        switch(buttonIndex){
            case 0:     // OK
                // OK validates only the page selected in the tree and then writes properties for
                // every page in the hierarchy. If nothing is selected, the page shown is validated.
                DialogPage selectPage = getSelectedPage();
                if (selectPage == null)
                    selectPage = currentPage;
                // Returning before super.buttonAction leaves the dialog open so the user can
                // correct the page.
                if (!selectPage.validateProperties())
                    return;
                updateAllProperties(pages);
                break;
            default:            
        }
        super.buttonAction(buttonIndex);
    }
        
    /**
     * Walks depth first, calling updateProperties on each page before its children.
     */
    private void updateAllProperties(DialogPage[] thesePages){
        for (int i = 0; i < thesePages.length; i++){
            thesePages[i].updateProperties();
            DialogPage[] np = thesePages[i].getChildren();
            if (np != null)
                updateAllProperties(np);
        }
    }
}
