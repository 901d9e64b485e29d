/*
 * Shows a tree whose clicks become action events and whose expansion state is mirrored onto
 * CMutableTreeNode flags. Expansion listener callbacks write each expand or collapse into the
 * node. Installing a model walks from the root and expands every node whose flag chain is set, and
 * update reinstalls the current model to re-run that walk. Registered ActionListeners share one
 * multicaster chain and receive "Click" or "DoubleClick" commands.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTree;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.swing.tree.CTreeCellRendererAdapter;
import com.melsanor.gui.swing.tree.DefaultTreeCellRendererAdapter;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ActionTree extends JTree implements CTree, MouseListener, TreeExpansionListener
{
    /**
     * Multicaster chain of registered listeners; null when none, and then clicks send nothing.
     */
    protected ActionListener actionListener;

    /**
     * This constructor registers the mouse listener and the expansion listener, so node
     * expanded flags are updated when the user expands or collapses nodes.
     */
    public ActionTree(CMutableTreeNode root)
    {
        // JTree's constructor installs the model through setModel, so the override below expands
        // flagged nodes before these listeners are added.
        super((MutableTreeNode)root);
        addMouseListener(this);
        addTreeExpansionListener(this);
    }

    /**
     * This constructor registers the expansion listener and the mouse listener, so click
     * actions are fired for trees built this way.
     */
    protected ActionTree(TreeModel newModel)
    {
        super(newModel);
        addMouseListener(this);
        addTreeExpansionListener(this);
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border) border);
    }

    public void addTreeSelectionListener(final CListSelectionListener listener)
    {
        addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                listener.valueChanged(e);
            }
        });
    }

    public void update()
    {
        TreeModel model = this.getModel();
        // Setting the same model twice fires no model change; passing through null makes both
        // changes real, dropping cached layout and expansion before the override re-expands from
        // the flags.
        this.setModel(null);
        this.setModel(model);
        revalidate();
        repaint();
    }

    public void setModel(TreeModel newModel)
    {
        super.setModel(newModel);

        // A null model, as set midway through update, skips the walk.
        if (newModel != null)
        {
            Object node = newModel.getRoot();
            if (node instanceof CMutableTreeNode)
            {
                expandNode((CMutableTreeNode) node);
            }
        }
    }

    /**
     * Descends only while a node has children and its flag is true, so flagged nodes below a
     * collapsed one are not expanded.
     */
    private void expandNode(CMutableTreeNode node)
    {
        Vector pathToRoot = new Vector();

        // Expand node's path then its kids.
        if (node.getChildCount() > 0 && node.isExpanded())
        {
            pathToRoot.removeAllElements();
            pathToRoot.addElement(node);

            // Gathers node then each ancestor: C under B under root A gives [C, B, A].
            for (CMutableTreeNode curNode = node.getParentNode(); curNode != null; curNode = curNode.getParentNode())
            {
                pathToRoot.addElement(curNode);
            }
            Object[] array = new Object[pathToRoot.size()];
            int count = pathToRoot.size();
            // Reversed into the root-first order TreePath needs: [A, B, C].
            for (int i = 0; i < count; i++)
            {
                array[i] = pathToRoot.elementAt(count - i - 1);
            }
            expandPath(new TreePath(array));

            for (int i = 0; i < node.getChildCount(); i++)
            {
                expandNode(node.getChildNodeAt(i));
            }
        }
    }

    public void addActionListener(ActionListener l)
    {
        // AWTEventMulticaster.add chains l onto existing listeners, returning the other argument
        // when one is null.
        actionListener = AWTEventMulticaster.add(actionListener, l);
        enableEvents(0);
    }

    public void removeActionListener(ActionListener l)
    {
        // Once the last listener is removed the chain is null again.
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    public void setCellRenderer(CTreeCellRenderer renderer)
    {
        super.setCellRenderer(new CTreeCellRendererAdapter(renderer));
    }

    public CTreeCellRenderer getCTreeCellRenderer()
    {
        // A DefaultTreeCellRenderer is wrapped in a new adapter on each call; a renderer
        // implementing CTreeCellRenderer is returned as is; any other gives null.
        TreeCellRenderer renderer = super.getCellRenderer();
        if (renderer instanceof DefaultTreeCellRenderer)
        {
            return new DefaultTreeCellRendererAdapter((DefaultTreeCellRenderer)renderer);
        }
        else if (renderer instanceof CTreeCellRenderer)
        {
            return (CTreeCellRenderer)renderer;
        }
        return null;
    }

    public Object getLastSelectedNode()
    {
        // Null when nothing is selected.
        return getLastSelectedPathComponent();
    }
    
	/**
	 * MouseListener mouseClicked method
	 * 
	 * @param event the MouseEvent
	 */
	public void mouseClicked(MouseEvent event)
	{
		if (actionListener != null)
		{
			// A double click arrives as a count-1 event then a count-2 event, so listeners get
			// "Click" then "DoubleClick"; counts above two fire nothing.
			if (event.getClickCount() == 1)
			{
				ActionEvent evt = new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED, "Click");
				actionListener.actionPerformed(evt);
			}
			if (event.getClickCount() == 2)
			{
				ActionEvent evt = new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED, "DoubleClick");
				actionListener.actionPerformed(evt);
			}
		}
	}
    /**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent event)
	{
	// not implemented
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent event)
	{
	// not implemented
	}

	/**
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent event)
	{
	// not implemented
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent event)
	{
	// not implemented
	}
    /* (non-Javadoc)
     * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
     */
    public void treeCollapsed(TreeExpansionEvent event)
    {
        // The last path element is the collapsed node; clearing its flag keeps a later setModel or
        // update from reopening it. Other node types are ignored.
        TreePath path = event.getPath();
        Object[] pathArray = path.getPath();
        Object lastPathComponent = pathArray[pathArray.length-1];
        if(lastPathComponent instanceof CMutableTreeNode)
        {
            ((CMutableTreeNode)lastPathComponent).setExpanded(false);
        }
    }
    /* (non-Javadoc)
     * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
     */
    public void treeExpanded(TreeExpansionEvent event)
    {
        // Setting the flag lets setModel and update expand this node again.
        TreePath path = event.getPath();
        Object[] pathArray = path.getPath();
        Object lastPathComponent = pathArray[pathArray.length-1];
        if(lastPathComponent instanceof CMutableTreeNode)
        {
            ((CMutableTreeNode)lastPathComponent).setExpanded(true);
        }
    }

}
