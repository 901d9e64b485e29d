/*
 * A JTable whose cells in the tree column are drawn by a JTree, with both driven by one
 * TreeNodeTableModel. createModel builds the tree and wraps both in a JTreeTableModel. The
 * constructor then registers the tree as renderer for the ColumnTreeModel class and a
 * CheckBoxCellEditor as its editor; that editor forwards clicks to the tree and toggles Boolean
 * node values. Selection changes, header clicks and double clicks become ActionEvents on one
 * multicast listener. The editor and changeSelection share the ignoreSelectionChange flag so that
 * the click which toggles a checkbox does not also move the selection.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CColumnSortController;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TableActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.gui.tree.CTreeCellRenderer;
import com.melsanor.util.Messages;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The Swing implementation of a table tree
 */
public class TreeTable extends JTable implements CTableTree {
    /**
     * Assigned inside createModel during construction; it also serves as the renderer for every
     * cell of the tree column.
     */
    protected TreeTableTree tree=null;
    /**
     * Chain built by AWTEventMulticaster; null until the first addActionListener.
     */
    protected ActionListener actionListener=null;
    /**
     * Applied to columns by setColumnTitles and replaced by setColumnSortController.
     */
    protected TableCellRenderer headerRenderer = null;
    /**
     * Cleared while setSelectedRows runs so programmatic selection sends no Click events.
     */
    private boolean selectionEventsEnabled = true;
    /**
     * Set by the checkbox editor after a toggle and consumed by the next changeSelection, which is
     * then skipped.
     */
    private boolean ignoreSelectionChange=false; 
    /**
     * When false, changeSelection passes the toggle flag as true on every call.
     */
    private boolean deselectionEnabled=true;
    /** Header listener added by setColumnTitles, or null. */
    private HeaderClickListener headerClickListener=null;

    /**
     * Added to the selection model by addActionListener and reports each settled selection as a
     * Click TableActionEvent whose source is the table.
     */
    private class SelectionListener implements ListSelectionListener {
        Object owner=null;
        SelectionListener(Object owner) {
            this.owner=owner;
        }
        
        public void valueChanged(ListSelectionEvent arg0) {
            // Events sent while the selection is still adjusting, as during a drag, are skipped so
            // only the final selection is reported; row and column are -1 when nothing is
            // selected.
            if (!arg0.getValueIsAdjusting()) {
                int rowIndex = TreeTable.this.getSelectedRow();
                
                int columnIndex = TreeTable.this.getSelectedColumn();
                
                TableActionEvent e = new TableActionEvent(owner, ActionEvent.ACTION_PERFORMED,
                                                          "Click",null,rowIndex,columnIndex,false);
                // The event is built every time but delivered only when selection events are
                // enabled and a listener exists.
                if (selectionEventsEnabled && actionListener != null) {
                    actionListener.actionPerformed(e);
                }
            }
        }
    }

    /**
     * Reports header clicks as Column n, using the model index. After columns are reordered so
     * model column 2 is shown first, a click on the first header sends Column 2.
     */
    private class HeaderClickListener extends MouseAdapter {
        private JTable table;

        HeaderClickListener(JTable table) {
            this.table = table;
        }

        public void mouseClicked(MouseEvent e) {
            if (actionListener != null) {
                table.getTableHeader();
                int viewColumn = table.columnAtPoint(e.getPoint());
                int modelColumn = table.convertColumnIndexToModel(viewColumn);
                getSelectedRow();
                getSelectedColumn();
                ActionEvent action = new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "Column " + modelColumn);
                actionListener.actionPerformed(action);
            }
        }
    }
    
    /**
     * Never starts a real edit, because isCellEditable always returns false. It forwards events to
     * the tree so handles and row clicks work there, and it toggles a Boolean value when the
     * checkbox area is hit.
     */
    public class CheckBoxCellEditor extends BaseCellEditor implements TableCellEditor {
        public boolean isCellEditable(EventObject arg0) {
            if (arg0 instanceof MouseEvent) {
                MouseEvent me = (MouseEvent)arg0;
                // The event is rebuilt with the tree as source and the table's coordinates kept.
                // This relies on the tree using the table's row height, which the constructor
                // sets.
                MouseEvent ourEvent = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(), me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
                tree.processEvent(ourEvent);
                
            }
            else if (arg0 instanceof AWTEvent) {
                // Any other AWT event reaches the tree unchanged.
                tree.processEvent((AWTEvent)arg0);
            }
            
            if (arg0 != null && arg0 instanceof MouseEvent) {
                MouseEvent me = ((MouseEvent)arg0);
                // Gives -1 when no tree row lies at the click point.
                int rowForLocation = tree.getRowForLocation(me.getX(), me.getY());
                if (me.getClickCount() == 2) {
                    //on a double click, we should let it through as edit
                    //has happened
                }
                else if (me.getClickCount() == 1 && rowForLocation >= 0) {
                    // The checkbox zone is x strictly between bounds.x+13 and bounds.x+38, moved
                    // right by 17 when custom icons are set. For a node at x=20 that is 33..58
                    // without icons and 50..75 with them.
                    Rectangle nodeBounds = tree.getRowBounds(rowForLocation);
                    int offset = 0;
                    if (tree.hasCustomIcons()) {
                        offset = 17;
                    }
                    if (nodeBounds.x+13+offset < me.getX() && me.getX() < nodeBounds.x+38 + offset) {
                        //a click on the checkbox area toggles the node's Boolean value
                        CMutableTreeNode node = getNodeAt(rowForLocation);
                        if (node != null) {
                            if (node.getUserObject() instanceof CTableTreeObject) {
                                CTableTreeObject treeObject = (CTableTreeObject)node.getUserObject();
                                // Column 0 may hold a Boolean directly or an Object[] whose first
                                // Boolean is used, e.g. {icon, TRUE, "name"} yields TRUE.
                                Object value = treeObject.getValueAt(0);
                                if (value instanceof Object[]) {
                                    Object[] valuearray = (Object[])value;
                                    for (int i=0;i < valuearray.length;i++) {
                                        if (valuearray[i] instanceof Boolean) {
                                            value = valuearray[i];
                                            break;
                                        }
                                    }
                                }
                                
                                if (value instanceof Boolean) {
                                    // Set before the table's following changeSelection call so
                                    // that call leaves the selection as it is.
                                    ignoreSelectionChange = true;
                                    Boolean toggled = (Boolean)value;
                                    if (Boolean.TRUE.equals(toggled)) {
                                        toggled = Boolean.FALSE;
                                    }
                                    else {
                                        toggled = Boolean.TRUE;
                                    }
                                    // A single Boolean is written to column 0, whether the value
                                    // was read alone or out of the array.
                                    treeObject.setValueAt(toggled, 0);
                                }
                            }
                        }
                    }
                }
            }
            // Returning false keeps the table out of edit mode for the tree column.
            return false;                
        }

        public boolean shouldSelectCell(EventObject arg0) {
            return true;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The editor shows the tree's own renderer component, so the cell looks the same while
            // being edited.
            return tree.getTableCellRendererComponent(table, value, isSelected, true, row, column);
        }
    }
    
    /**
     * setModel(createModel(root)) must come first because createModel assigns the tree field used
     * below. Matching the tree's row height to the table keeps each tree row aligned with its
     * table row.
     */
    public TreeTable(CMutableTreeNode root) {
        this.setModel(createModel(root));
        tree.setRowHeight(getRowHeight());
        
        // Cells whose column class is ColumnTreeModel, meaning the tree column, are painted by the
        // tree.
        this.setDefaultRenderer(ColumnTreeModel.class,tree);
        // Wraps the header's default renderer as it is at construction time.
        headerRenderer = new HeaderCellRenderer(this.getTableHeader().getDefaultRenderer());

        this.setDefaultEditor(ColumnTreeModel.class,new CheckBoxCellEditor());
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0,0));
        tree.setShowsRootHandles(true);
        
        //wrap the default renderer so that disabled rows are rendered disabled
        this.setDefaultRenderer(Object.class, new DelegatingCellRenderer(this.getDefaultRenderer(Object.class)));
    }

    /**
     * Clearing all three icons makes hasCustomIcons false, which moves the checkbox hit zone back
     * left by 17.
     */
    public void setNoFolders() {
	tree.resetIcons();
    }
    
    public void setDefaultFolderIcons(CIcon openIcon, CIcon closedIcon){
        tree.setFolderIcons(openIcon,closedIcon);
    }

    public void setDefaultLeafIcon(CIcon leafIcon){
        tree.setLeafIcon(leafIcon);
    }

    /**
     * Codes 0, 1 and 2 map to single, single-interval and multiple-interval selection; any other
     * value leaves the mode unchanged.
     */
    public void setSelectionMode(int mode) {
        switch(mode) {
         case 0:
             super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
             break;
         case 1:
             super.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
             break;
         case 2:
             super.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
    }

    /**
     * Header click listening is added on the first call only, so each header click fires once.
     */
    public void setColumnTitles(String titles[])   {        
        // The cast requires the model to still be the JTreeTableModel set by the constructor.
        JTreeTableModel tblmodel = (JTreeTableModel)getModel();
        tblmodel.setColumnNames( titles );
        setModel( tblmodel );
        // The header-row event rebuilds the columns from the model when the table creates its
        // columns automatically, picking up the new names.
        tableChanged( new TableModelEvent( dataModel, TableModelEvent.HEADER_ROW ) );
        
        // Only the first call adds the listener, so later calls add no duplicates.
        if (headerClickListener == null) {
            headerClickListener = new HeaderClickListener( this );
            JTableHeader header =  this.getTableHeader();
            header.addMouseListener( headerClickListener );
        }

        // Runs after the rebuild so the renderer and titles go onto the current columns.
        setColumnTitles(toObjectArray(titles));
    }
    
    /**
     * Returns null for a null or empty array, otherwise a same-length copy.
     */
    private Object[] toObjectArray(String[] strings) {
        Object[] objects=null;
        if (strings!=null && strings.length > 0) {
            objects=new Object[strings.length];
            for (int i=0;i < strings.length;i++) {
                objects[i]=strings[i];
            }
        }
        return objects;
    }
     
    /**
     * Titles must not outnumber the columns, since getColumn throws past the last index.
     */
    public void setColumnTitles(Object[] titles) {
        for (int i=0;i < titles.length;i++) {
            TableColumn column=getColumnModel().getColumn(i);
            column.setHeaderRenderer(headerRenderer);
            column.setHeaderValue(titles[i]);
        }
    }

    /**
     * Only a DefaultTreeModel is notified, and only for a TreeNode; otherwise nothing happens.
     */
    public void nodeChanged(CMutableTreeNode node) {
        TreeModel model = tree.getModel();
        if (model instanceof DefaultTreeModel) {
            if (node instanceof TreeNode) {
                ((DefaultTreeModel)model).nodeChanged((TreeNode) node);
            }
        }
    }

    public void remove(int flat_indices[]) {
        // not implemented
    }

    /**
     * The tree is updated before the table revalidates its layout.
     */
    public void update() {
	tree.update();
        revalidate();
    }

    public void refresh(boolean recursive) {
         repaint();
     }
 

    /**
     * One TreeNodeTableModel backs both the tree and the table wrapper, and the tree field is
     * assigned here as a side effect.
     */
    private TableModel createModel(CMutableTreeNode root) {
        TreeNodeTableModel model = 
            new TreeNodeTableModel(root);
        tree = new TreeTableTree(model);
        return new JTreeTableModel( model, tree );
    }

    /**
     * The cast requires the border to also be a Swing Border.
     */
    public void setBorder( CBorder border ) {
        setBorder( (Border)border );
    }
    
    // the tree column never reports an editing row, so the table does not
    // treat the tree as being edited
    public int getEditingRow() {
        if (getColumnClass(editingColumn) == ColumnTreeModel.class) {
            return -1;
        }
        return editingRow;
    }


    public void setRootVisible(boolean b) {
        tree.setRootVisible(b);
    }


    public boolean isRootVisible() {
        return tree.isRootVisible();
    }


     /**
      * The selection listener is added only while the chain is empty, and each listener then gets
      * every event.
      */
     public void addActionListener(ActionListener l) {
         if (actionListener == null) {
             getSelectionModel().addListSelectionListener(new SelectionListener(this));
         }
         actionListener = AWTEventMulticaster.add(actionListener,l);
         enableEvents(0);
     }

     public void removeActionListener(ActionListener l) {
         actionListener = AWTEventMulticaster.remove(actionListener,l);
     }
    
     /**
      * Wraps whatever renderer the column has, so repeated calls nest wrappers. An out-of-range
      * column logs an error and changes nothing.
      */
     public void addColumnHeaderIcon(int columnNumber, CIcon icon) {
         if (columnNumber < 0 || columnNumber >= getColumnCount())
         {
             Messages.error("STreeTable.addColumnHeaderIcon:  bad column number="+columnNumber);
             return;
         }
         TableColumn col = getColumnModel().getColumn(columnNumber);
         TableCellRenderer renderer = col.getHeaderRenderer();
         col.setHeaderRenderer(new HeaderIconRenderer((Icon)icon,renderer));
         getTableHeader().repaint();
     }

     public void removeColumnHeaderIcon(int columnNumber)
     {
         if (columnNumber < 0 || columnNumber >= getColumnCount())
         {
             Messages.error("STreeTable.removeColumnHeaderIcon:  bad column number="+columnNumber);
             return;
         }
         TableColumn col = getColumnModel().getColumn(columnNumber);
         TableCellRenderer renderer = col.getHeaderRenderer();
         // Removes only the outermost icon wrapper, one per call.
         if (renderer != null && renderer instanceof HeaderIconRenderer) {
             col.setHeaderRenderer(((HeaderIconRenderer)renderer).getInnerRenderer());
             getTableHeader().repaint();
         }
     }
    public void setTransferHandler(CTransferHandler handler) {
        setTransferHandler(new TransferHandlerAdapter(handler));
    }
    /**
     * Out-of-range cells give false without a super call. A double click sends DoubleClick after
     * the super call, whether or not editing started, with the event's own source.
     */
    public boolean editCellAt(int row, int column, EventObject e)
    {
        if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount())
            return false;
        
        boolean retVal = super.editCellAt(row,column,e);
        if (e != null && e instanceof MouseEvent && ((MouseEvent)e).getClickCount() == 2 && actionListener != null) {
                ActionEvent action = new ActionEvent(e.getSource(),ActionEvent.ACTION_PERFORMED,"DoubleClick");
                actionListener.actionPerformed(action);
        }
        return retVal;
    }

    /**
     * @see com.melsanor.gui.CTableTree#getNodeAt(int)
     */
    public CMutableTreeNode getNodeAt(int rowIndex) {
        // Null for a row outside the visible tree rows or a last path element that is not a
        // CMutableTreeNode.
        if (tree.getPathForRow(rowIndex)==null) {
            return null;
        }
        Object component=tree.getPathForRow(rowIndex).getLastPathComponent();
        if (component instanceof CMutableTreeNode) {
            return (CMutableTreeNode)component;
        }
        return null;
    }

    /**
     * @see com.melsanor.gui.CTableTree#getRowForNode(com.melsanor.gui.tree.CMutableTreeNode)
     */
    public int getRowForNode(CMutableTreeNode treenode) {
        // Builds the path root first by walking parents: node C under B under root A gives [A, B,
        // C]. The tree gives -1 when the path is not shown, such as under a collapsed ancestor.
        if (treenode==null) {
            return -1;
        }
        Vector nodes=new Vector();
        nodes.addElement(treenode);
        CMutableTreeNode parent=treenode.getParentNode();
        while (parent!=null) {
            nodes.insertElementAt(parent,0);
            parent=parent.getParentNode();
        }
        CMutableTreeNode[] path=new CMutableTreeNode[nodes.size()];
        nodes.copyInto(path);
        TreePath swingpath=new TreePath(path);
        return tree.getRowForPath(swingpath);
    }

    /**
     * Disables the whole row when its node's CTableTreeObject says the row is disabled. Every
     * row's node must be a CMutableTreeNode with a CTableTreeObject user object, or the casts
     * throw.
     */
    private class DelegatingCellRenderer extends DefaultTableCellRenderer
    {
        private TableCellRenderer delegate;
        
        public DelegatingCellRenderer(TableCellRenderer cellRenderer) {
            this.delegate = cellRenderer;
        }
        
        public Component getTableCellRendererComponent(javax.swing.JTable arg0, Object arg1, boolean arg2, boolean arg3, int arg4, int arg5) {
            Component retVal = delegate.getTableCellRendererComponent(arg0,arg1,arg2,arg3,arg4,arg5);
            //special case here:  disable this component if necessary
            boolean enabled = true;
            JTreeTableModel model = (JTreeTableModel)arg0.getModel(); 
            CMutableTreeNode leaf = (CMutableTreeNode)model.getNodeForRow(arg4);
            if (!((CTableTreeObject)leaf.getUserObject()).isRowEnabled()) {
                enabled = false;
            }
            // Set on every call, because the delegate's component is reused across cells and must
            // be re-enabled for enabled rows.
            retVal.setEnabled(enabled);
            return retVal;
        }
        
    }
    /**
     * @see com.melsanor.gui.CTableTree#setCellRenderer(com.melsanor.gui.tree.CTreeCellRenderer)
     */
    public void setCellRenderer(CTreeCellRenderer renderer) {
        tree.setCellRenderer(renderer);
    }

    /**
     * Sends selection events as usual and scrolls the row into view.
     */
    public void setSelectedRow(int row) {
        this.setRowSelectionInterval(row,row);
        scrollRectToVisible(getCellRect(row,0,true));
    }

    /**
     * The first row replaces the selection and the rest add to it; [3, 7] selects rows 3 and 7 and
     * scrolls to 3. Any exception, such as from an empty array or a bad row, is swallowed, and
     * finally always re-enables selection events.
     */
    public void setSelectedRows(int[] row) {
        try {
            selectionEventsEnabled = false;
            int count = row.length;
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    setRowSelectionInterval(row[i],row[i]);
                }
                else {
                    addRowSelectionInterval(row[i],row[i]);
                }
            }
            scrollRectToVisible(getCellRect(row[0],0,true));
        }
        catch (Exception ex) {
        } finally {
            selectionEventsEnabled = true;
        }
    }

    /**
     * The flag is consumed by exactly one call, which is skipped.
     */
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        if (ignoreSelectionChange) {
            ignoreSelectionChange=false;
        }
        else {
            super.changeSelection(rowIndex, columnIndex, toggle  || !isDeselectionEnabled(), extend);
        }
    }

    /**
     * Codes 0, 1 and 2 map to off, all columns and last column; other values leave the mode
     * unchanged.
     */
    public void setAutoResizeMode(int mode) {

        switch (mode) {
            case 0:
                super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                break;
            case 1:
                super.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                break;
            case 2:
                super.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
                break;
        }    
    }

    /**
     * Subsequent-columns, JTable's own default, is reported as 2 like last-column, so that value
     * does not round-trip with setAutoResizeMode.
     */
    public int getAutoResizeMode() {
        int mode=super.getAutoResizeMode();
        
        switch (mode) {
            case JTable.AUTO_RESIZE_OFF:
                return 0;
            case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
            case JTable.AUTO_RESIZE_LAST_COLUMN:
                return 2;
            case JTable.AUTO_RESIZE_ALL_COLUMNS:
                return 1;
            default:
                throw new IllegalArgumentException("Unrecognized auto resize mode"+mode);
        }
    }

    /**
     * An invalid column index throws from getColumn.
     */
    public void setPreferredColumnWidth(int column, int width)
    {
        getColumnModel().getColumn(column).setPreferredWidth(width);
    }

    public void collapseRow(int row) {
        tree.collapseRow(row);
    }
    
    public void expandRow(int row) {
        tree.expandRow(row);
    }
    public int getRowIndexAtPosition(Point point) {
        return rowAtPoint(point);
    }
    
    public boolean isDeselectionEnabled() {
        return deselectionEnabled;
    }
    
    public void setDeselectionEnabled(boolean deselectionEnabled) {
        this.deselectionEnabled = deselectionEnabled;
    }
    /**
     * Paints the inner header renderer's output with the header's background colour.
     */
    private class HeaderCellRenderer extends BaseCellRenderer
    {
        HeaderCellRenderer(TableCellRenderer inner)
        {
            super(inner);
        }
        public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
        {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            comp.setBackground(table.getTableHeader().getBackground());

            return comp;
        }
        public TableCellRenderer getInnerRenderer()
        {
            return null;
        }        
    }
    /**
     * A single JTree component drawn once per tree-column cell and shifted so that the cell's row
     * shows.
     */
    public class TreeTableTree extends ActionTree
     implements TableCellRenderer
    {
        /**
         * Last row handed to getTableCellRendererComponent and read by paint.
         */
        private int row=0;
        public TreeTableTree(TreeModel model)
        {
            super(model);
            // Wraps the tree's default renderer and the table's Object renderer in an
            // IconTreeCellRenderer, which the icon setters below require.
            setCellRenderer(new IconTreeCellRenderer(getCellRenderer(),getDefaultRenderer(Object.class)));
        }
    
        public void resetIcons() {
	    setFolderIcons(null,null);
            setLeafIcon(null);
    	}
        
        public void setFolderIcons(CIcon openIcon, CIcon closedIcon){
    	   TreeCellRenderer renderer = getCellRenderer();
           if (renderer != null && renderer instanceof IconTreeCellRenderer) {
               IconTreeCellRenderer rndr = (IconTreeCellRenderer)renderer;
               rndr.setOpenIcon((Icon)openIcon);
               rndr.setClosedIcon((Icon)closedIcon);    
           }
    	}
    
        public void setLeafIcon(CIcon leafIcon){
    	   TreeCellRenderer renderer = getCellRenderer();
           if (renderer != null && renderer instanceof IconTreeCellRenderer) {
               IconTreeCellRenderer rndr = (IconTreeCellRenderer)renderer;
               rndr.setLeafIcon((Icon)leafIcon);
           }
    	}

       // public so that the cell editor can forward events to the tree
       public void processEvent(AWTEvent e) {
            super.processEvent(e);
        }   
      /**
       * Shifts the tree up by row times the row height; for row 3 at height 16 it moves -48, so
       * tree row 3 lands on the cell's top edge.
       */
      public void paint(Graphics g)
      {
        g.translate(0,-row*this.getRowHeight());
        super.paint(g);
      }
    
      /**
       * Stores the row for paint and colours the tree from the table's selection or normal
       * colours.
       */
      public  Component getTableCellRendererComponent(JTable table,
       Object obj, boolean isSelected, boolean isEnabled,
       int row, int column)
      {
          this.row = row;
          Component theComponent = this;
          if(theComponent!=null)
          {
              if(isSelected)
              {
                  theComponent.setBackground( table.getSelectionBackground() );
                  theComponent.setForeground( table.getSelectionForeground() );
              }
              else
              {
                  theComponent.setBackground( table.getBackground() );
                  theComponent.setForeground( table.getForeground() );
                  
              }
          }
          return theComponent;
      }
      /**
       * True when any icon is set, and also whenever the renderer is not an IconTreeCellRenderer,
       * for instance after setCellRenderer; either case moves the checkbox zone by 17.
       */
      public boolean hasCustomIcons() {

          TreeCellRenderer renderer = getCellRenderer();
          if (renderer != null && renderer instanceof IconTreeCellRenderer) {
              IconTreeCellRenderer iconRenderer = (IconTreeCellRenderer)renderer;
              return iconRenderer.getLeafIcon() != null || iconRenderer.getOpenIcon() != null || iconRenderer.getClosedIcon() != null;
          }
          return true;
     }
       
        
    }
 
    /**
     * Columns that already have a header renderer, such as those set by setColumnTitles, get the
     * sorting renderer. The header's default renderer is also wrapped so other columns sort too.
     * The local headerRenderer declared below shadows the field, so the field keeps the renderer
     * built on the first line.
     */
    public void setColumnSortController(final CColumnSortController sortController ) {
        headerRenderer = new SortHeaderRenderer(sortController,new HeaderCellRenderer(this.getTableHeader().getDefaultRenderer()));
        int count = getColumnCount();
        for (int i=0;i < count;i++) {
            TableColumn col = getColumnModel().getColumn(i);
            if (col.getHeaderRenderer() != null) {
                col.setHeaderRenderer(headerRenderer);
            }
        }
        JTableHeader h = getTableHeader();
        TableCellRenderer headerRenderer = new SortHeaderRenderer(sortController,h.getDefaultRenderer());
        h.setDefaultRenderer(headerRenderer);
    }


}
