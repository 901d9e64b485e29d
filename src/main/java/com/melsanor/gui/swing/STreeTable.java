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
 * JTable version of the CTableTree interface.
 */
public class STreeTable extends JTable implements CTableTree {
    /** JTree related rendering code. */
    protected TreeTableCellRenderer treeRenderer = null;

    /** ActionListener for implementing clicking and double-clicking. */
    protected ActionListener actionListener = null;

    /** Renderer used for the column headers. */
    protected TableCellRenderer headerRenderer = null;

    /** 
     * Whether selection changes are forwarded to the action listener.
     * Cleared while several rows are selected at once.
     */
    private boolean notifySelection = true;

    /** 
     * Set when the next selection change is to be skipped, after a
     * checkbox in the tree column was toggled.
     */
    private boolean skipNextChange = false;

    /**
     * Whether deselection is allowed.
     */
    private boolean deselectionAllowed = true;

    /** Header listener registered by setColumnTitles, or null. */
    private ColumnMouseListener columnMouseListener = null;

    /**
     * Constructs a STreeTable.
     * 
     * @param root
     *            root node for table
     */
    public STreeTable(CMutableTreeNode root) {
        super();

        // createModel also assigns treeRenderer, so this call must come before any use of
        // treeRenderer below; the default Object renderer it captures is the plain JTable one, not
        // the disabled-row wrapper installed at the end.
        setModel(createModel(root));

        // match the tree's row height to the table's
        this.treeRenderer.setRowHeight(getRowHeight());

        // The tree column reports ColumnTreeModel as its class, so registering the tree renderer
        // and editor under that class routes only that column to the embedded tree.
        this.setDefaultRenderer(ColumnTreeModel.class,
                this.treeRenderer);

        // Wraps the header's current default renderer so every header set through setColumnTitles
        // paints with the header background.
        this.headerRenderer = new HeaderRenderer(
                this.getTableHeader().getDefaultRenderer());

        this.setDefaultEditor(ColumnTreeModel.class,
                new TreeTableCellEditor());

        // set up anything interesting for the table
        setShowGrid(false);
        // With zero spacing the tree rows painted inside cells line up with the table rows; any
        // gap would shift them out of step.
        setIntercellSpacing(new Dimension(0, 0));

        this.treeRenderer.setShowsRootHandles(true);

        /* disable the cells of disabled rows */
        setDefaultRenderer(Object.class, new SDefaultTreeTableCellRenderer(
                getDefaultRenderer(Object.class)));
    }

    /**
     * Set no folders.
     */
    public void setNoFolders() {
        this.treeRenderer.clearIcons();
    }

    /**
     * Allows you to change the default folder icons.
     * 
     * @param open
     *            icon displayed for an open folder
     * @param closed
     *            icon displayed for a closed folder
     */
    public void setDefaultFolderIcons(CIcon open, CIcon closed) {
        this.treeRenderer.setFolderIcons(open, closed);
    }

    /**
     * Allows you to change the default leaf icon.
     * 
     * @param leaf
     *            icon displayed at a leaf node
     */
    public void setDefaultLeafIcon(CIcon leaf) {
        this.treeRenderer.setLeafIcon(leaf);
    }

    /**
     * <code>setSelectionMode</code> implementation.  Maps the CTableTree
     * selection modes onto the JTable selection model; other values are
     * ignored.
     * @param mode 0 (single selection), 1 (single interval selection)
     * or 2 (multiple interval selection)
     */
    public void setSelectionMode(int mode) {
        switch (mode) {
        case 0:
            super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            break;
        case 1:
            super
                    .setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            break;
        case 2:
            super
                    .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            break;
        default:
            break;
        }
    }

    /**
     * Sets the names of the columns in the table.
     * 
     * @param names
     *            column names to set
     */
    public void setColumnTitles(String[] names) {

        // The column names are kept by the table model; update it and
        // hand it back to the JTable.
        TreeTableModel treeTableModel = ( TreeTableModel )getModel();
        // The model owns the column names, so it is updated first and then reinstalled; setModel
        // rebuilds the columns, which must exist before the header values are set below.
        treeTableModel.setColumnNames (names);
        setModel( treeTableModel);
        tableChanged(new TableModelEvent(dataModel,
                TableModelEvent.HEADER_ROW));
        
        // The header listener is registered on the first call only, so one header click
        // notifies the action listener once.
        if (columnMouseListener == null) {
            columnMouseListener = new ColumnMouseListener(this);
            getTableHeader().addMouseListener(columnMouseListener);
        }

        // Column count comes from the model just reset, so names must have no more entries than
        // the model has columns or getColumn throws.
        setColumnTitles(toObjectArray( names));
    }

    /**
     * Returns null for a null or empty array; the Object[] overload then throws on names.length,
     * so an empty title list ends in an exception.
     */
    private Object[] toObjectArray( String[] names) {
        Object[] result = null;
        
        if (( names != null) && (names.length > 0)) {
            result = new Object[names.length];
            
            for (int i = 0; i < names.length; i++) {
                result[i] = names[i];
            }
        }
        
        return( result);
    }
    
    /**
     * Sets the header values of the columns in the table.
     * 
     * @param names
     *            column names to set
     */
    public void setColumnTitles(Object[] names) {

        // Replaces any header renderer already on the column, including icon or sort wrappers
        // added earlier.
        for (int i = 0; i < names.length; i++) {     
        
            TableColumn col = getColumnModel().getColumn( i);
            col.setHeaderRenderer( headerRenderer);
            col.setHeaderValue( names[i]);
        }
    }

    /**
     * Notifies the tree model that the specified node has changed.
     * 
     * @param node
     *            the node that has changed value
     */
    public void nodeChanged(CMutableTreeNode node) {
        TreeModel dmodel = treeRenderer.getModel();

        if (dmodel instanceof DefaultTreeModel) {
            if (node instanceof TreeNode) {
                ((DefaultTreeModel) dmodel).nodeChanged((TreeNode) node);
            }
        }
    }

    /**
     * Does nothing. Rows cannot be removed from the model this way.
     * 
     * @param row
     *            dummy parameter
     */
    public void remove(int[] row) {
    }

    /**
     * Update the table contents.
     */
    public void update() {
        treeRenderer.update();

        this.invalidate();
        this.validate();
    }

    /**
     * painting control.
     * 
     * @param force
     *            a dummy boolean
     */
    public void refresh(boolean force) {
        repaint();
    }

    /**
     * Creates the table model and the tree renderer for the given root.
     * 
     * @param root
     *            root node for a table
     * 
     * @return the table model
     */
    private TableModel createModel(CMutableTreeNode root) {

        DefaultTableTreeModel treeModel = new DefaultTableTreeModel(root);
        treeRenderer = new TreeTableCellRenderer(treeModel);

        return new TreeTableModel(treeModel, treeRenderer);
    }

    /**
     * sets the border of the table.
     * 
     * @param newBorder
     *            the border you want painted
     */
    public void setBorder(CBorder newBorder) {
        setBorder((Border) newBorder);
    }

    /** {@inheritDoc} */
    public int getEditingRow() {
        // While the tree column is being "edited" this reports -1, so callers never see the tree
        // column as an edit in progress.
        return (getColumnClass(editingColumn) == ColumnTreeModel.class) ? -1
                : editingRow;
    }

    /** {@inheritDoc} */
    public void setRootVisible(boolean visible) {
        treeRenderer.setRootVisible(visible);
    }

    /** {@inheritDoc} */
    public boolean isRootVisible() {
        return treeRenderer.isRootVisible();
    }

    /**
     * Listener for column names or row selection.
     * 
     * @param l
     *            listener
     */
    public void addActionListener(ActionListener l) {
        // The selection listener is added only while no action listener is set; removing every
        // listener and adding again installs a second handler, which then fires twice.
        if (actionListener == null) {
            this.getSelectionModel().addListSelectionListener(
                    new ListSelectionHandler(this));
        }

        actionListener = AWTEventMulticaster.add(actionListener, l);

        // Passing 0L enables no event types.
        enableEvents(0L);
    }

    /**
     * Remove an action listener.
     * 
     * @param l
     *            the action listener to remove
     */
    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    /**
     * Adds an icon to the column header of the given column index. The old
     * header is stored so that it can be individually removed later.
     * 
     * @param index
     *            index of column to receive icon
     * @param icon
     *            icon to add
     */
    public void addColumnHeaderIcon(int index, CIcon icon) {
        // An index outside 0..columnCount-1 only logs an error; nothing is changed.
        if ((index >= 0) && (index < getColumnCount())) {
            TableColumn col = getColumnModel().getColumn(index);

            TableCellRenderer currentHeaderRenderer = col.getHeaderRenderer();

            // The previous renderer is kept inside the wrapper, so icons stack and
            // removeColumnHeaderIcon peels off one layer at a time.
            col.setHeaderRenderer(new IconCellRenderer((Icon) icon,
                    currentHeaderRenderer));

            // force the header to call paint method
            getTableHeader().repaint();
        } else {
            // debug code
            Messages.error("STreeTable.addColumnHeaderIcon:  bad column number="
                            + index);
        }
    }

    /**
     * Removes an icon from the column header of the given index. It is assumed
     * that the original header has been saved and will be used to replace the
     * cell renderer. In case there is a problem (null), no icon is removed.
     * 
     * @param index
     *            index of column to removed icon
     */
    public void removeColumnHeaderIcon(int index) {
        if ((index >= 0) && (index < getColumnCount())) {
            TableColumn col = getColumnModel().getColumn(index);

            // there should always be a header renderer
            TableCellRenderer currentHeaderRenderer = col.getHeaderRenderer();

            // there should always be an underlying renderer
            if ((currentHeaderRenderer != null)
                    && currentHeaderRenderer instanceof IconCellRenderer) {
                // assign the underlying renderer
                col.setHeaderRenderer(((IconCellRenderer) currentHeaderRenderer)
                        .getRenderer());

                // force the header to redraw
                getTableHeader().repaint();
            }
        } else {
            // debug code
            Messages.error("STreeTable.removeColumnHeaderIcon:  bad column number="
                            + index);
        }
    }

    /**
     * Sets the transferHandler which will handle the copying, dragging and
     * dropping of stuff to and from the trees.
     * 
     * @param x
     *            The transferHandler
     */
    public void setTransferHandler(CTransferHandler x) {
        setTransferHandler(new TransferHandlerAdapter(x));
    }

    /**
     * <code>public boolean editCellAt(int, int, EventObject)</code>
     * implementation.  Edits the cell at the specified row and column if
     * they are inside the table.  On a double click the action listener,
     * if any, is notified.
     * 
     * @param row int
     * @param column int
     * @param context EventObject
     * @return whether the event was viable 
     * @see javax.swing.event.CellEditorListener
     */
    public boolean editCellAt(int row, int column, EventObject context) {
        boolean viable;

        // Out-of-range cells return false without notifying listeners, so a double click outside
        // the table fires nothing.
        if ((row >= 0) && (row < this.getRowCount()) && (column >= 0)
                && (column < this.getColumnCount())) {
            viable = super.editCellAt(row, column, context);

            /** see if the listener should be notified */
            if ((context != null) && (context instanceof MouseEvent)) {
                // The double-click action fires whether or not the edit started; the tree column's
                // editor always declines editing.
                if (((MouseEvent) context).getClickCount() == 2) {
                    /**
                     * Notify the registered action listener.  The source of
                     * the action is the source of the event passed in as
                     * context.
                     */
                    ActionEvent ae = new ActionEvent(context.getSource(),
                            ActionEvent.ACTION_FIRST, "DoubleClick");
                    if (actionListener != null) {
                        actionListener.actionPerformed(ae);
                    }
                }
            }
            return (viable);
        }
        return (false); /** nothing edited since the cell is outside the table */
    }

    /**
     * gets the node at specified row.
     * 
     * @param row
     *            the row you wnt node for
     * 
     * @return gets the node at this row
     */
    public CMutableTreeNode getNodeAt(int row) {
        // getPathForRow returns null for a row outside the visible tree rows, including negative
        // ones.
        if (treeRenderer.getPathForRow(row) == null) {
            return null;
        } else {
            Object comp = treeRenderer.getPathForRow(row)
                    .getLastPathComponent();

            if (comp instanceof CMutableTreeNode) {
                return ((CMutableTreeNode) comp);
            } else {
                return null;
            }
        }
    }

    /**
     * gets the row for specified node.
     * 
     * @param node
     *            the rode you want a row index for
     * 
     * @return the index for the row 
     */
    public int getRowForNode(CMutableTreeNode node) {

        if ((node) == null) {
            return (-1);
        } else {
            // Builds the path root-first by walking parents; the result is -1 if any ancestor is
            // collapsed or the node is not in the tree.
            Vector p = new Vector();
            p.addElement(node);

            CMutableTreeNode c = node.getParentNode();

            while (c != null) {
                p.insertElementAt(c, 0);
                c = c.getParentNode();
            }

            CMutableTreeNode[] pathNodes = new CMutableTreeNode[p.size()];
            p.copyInto(pathNodes);

            TreePath path = new TreePath(pathNodes);

            return treeRenderer.getRowForPath(path);
        }
    }

    /**
     * sets a cell renderer.
     * 
     * @param r
     *            the renderer we are implementing
     */
    public void setCellRenderer(CTreeCellRenderer r) {
        treeRenderer.setCellRenderer(r);
    }

    /**
     * sets the selected row.
     * 
     * @param index
     *            the row to select
     */
    public void setSelectedRow(int index) {
        // Throws IllegalArgumentException for an index outside the row range.
        this.setRowSelectionInterval(index, index);

        Rectangle cellRect = this.getCellRect(index, 0, true);
        scrollRectToVisible(cellRect);
    }

    /**
     * sets the selected rows.
     * 
     * @param index
     *            the list of indices to select
     */
    public void setSelectedRows(int[] index) {
        try {
            // Suppresses the per-change action events while the rows are added one by one; the
            // finally block restores notification even if an index is bad.
            notifySelection = false;

            int indexLength = index.length;

            for (int i = 0; i < indexLength; ++i) {
                if (i == 0) {
                    this.setRowSelectionInterval(index[i], index[i]);
                } else {
                    this.addRowSelectionInterval(index[i], index[i]);
                }
            }

            // An empty array throws here and is swallowed; rows selected before a bad index stay
            // selected.
            Rectangle cellRect = this.getCellRect(index[0], 0, true);
            scrollRectToVisible(cellRect);
        } catch (Exception e) {
        } finally {
            notifySelection = true;
        }

    }

    /**
     * Override super() to change how the JTable does row/column/cell
     * selection changes.  Needed to override JTable to allow the
     * deselectionAllowed member field to function as desired.
     * 
     * @param rowIndex int
     * @param columnIndex int
     * @param deselect boolean
     * @param expand boolean
     */
    public void changeSelection(int rowIndex, int columnIndex,
            boolean deselect, boolean expand) {
        // A checkbox toggle in the tree editor sets this flag so the click that caused it does not
        // also move the selection; only one call is skipped.
        if (skipNextChange) {
            skipNextChange = false;
        } else {
            // When deselection is disabled, deselect is forced to true, so JTable toggles the
            // clicked row's selection instead of replacing it.
            super
                    .changeSelection(rowIndex, columnIndex, deselect
                            || !isDeselectionEnabled(), expand);
        }
    }

    /**
     * implementation similar to <code>setAutoResizeMode</code> in CTreeTable.
     * 
     * @param mode
     *            the mode of resize: 0 (off), 1 (all columns) or
     *            2 (last column)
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
        default:
            break;
        }
    }

    /**
     * implementation similar to <code>getAutoResizeMode</code> in CTreeTable
     * 
     * @return the mode of resize: 0 (off), 1 (all columns) or
     *         2 (last column)
     */
    public int getAutoResizeMode() {
        int mode = super.getAutoResizeMode();
        int ret;
        switch (mode) {
        case JTable.AUTO_RESIZE_ALL_COLUMNS:
            ret = 1;
            break;
        // Subsequent-columns mode has no own code and is reported as 2, so reading and writing it
        // back changes it to last-column mode.
        case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
        case JTable.AUTO_RESIZE_LAST_COLUMN:
            ret = 2;
            break;
        case JTable.AUTO_RESIZE_OFF:
            ret = 0;
            break;
        default:
            throw new IllegalArgumentException("Unrecognized auto resize mode"
                    + mode);
        }
        return ret;
    }

    /**
     * implementation similar to <code>setPreferredColumnWidth</code> in
     * CTreeTable.
     * 
     * @param column
     *            the column you are setting width
     * @param width
     *            the size of the width
     */
    public void setPreferredColumnWidth(int column, int width) {
        getColumnModel().getColumn(column).setPreferredWidth(width);
    }

    /**
     * implementation similar to <code>collapseRow</code> in CTreeTable.
     * 
     * @param row
     *            the row to collapse
     */
    public void collapseRow(int row) {
        treeRenderer.collapseRow(row);
    }

    /**
     * implementation similar to <code>expandRow</code> in CTreeTable.
     * 
     * @param row
     *            the row to expand
     */
    public void expandRow(int row) {
        treeRenderer.expandRow(row);
    }

    /**
     * implementation similar to <code>getRowIndexAtPosition</code> in
     * CTreeTable.
     * 
     * @param point
     *            the JTable's point you want the row index for
     * 
     * @return the row this point resides in
     */
    public int getRowIndexAtPosition(Point point) {
        return rowAtPoint(point);
    }

    /**
     * Implementation similar to <code>isDeselectEnabled()</code> in
     * CTreeTable.
     * 
     * @return whether de-selection is allowed 
     */
    public boolean isDeselectionEnabled() {
        return (deselectionAllowed);
    }

    /**
     * Implementation similar to <code>setDeselectEnabled(boolean)</code> in
     * CTableTree.  The variable, deselectionAllowed, is used in overriding
     * changeSelection.
     *
     * @param deselectable whether de-selection is allowed
     * @see STreeTable#changeSelection(int, int, boolean, boolean)
     */
    public void setDeselectionEnabled(boolean deselectable) {
        deselectionAllowed = deselectable;
    }

    /**
     * Installs a column sort controller on the header renderers.
     * 
     * @param ctrl
     *            the sort controller
     */
    public void setColumnSortController(CColumnSortController ctrl) {
        this.headerRenderer = new SortIndicatorCellRenderer(ctrl,
                new HeaderRenderer(getTableHeader().getDefaultRenderer()));

        int columnCount = getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            TableColumn col = getColumnModel().getColumn(i);
            // Only columns that already have their own header renderer get the sort wrapper; the
            // rest use the header default set below.
            if (col.getHeaderRenderer() != null) {
                col.setHeaderRenderer(headerRenderer);
            }
        }
        JTableHeader header = getTableHeader();
        header.setDefaultRenderer(new SortIndicatorCellRenderer(ctrl, header
                .getDefaultRenderer()));
    }

    /**
     * Processes mouse events from JTable, keyboard events and mouse events from
     * JTree.
     */
    public class TreeTableCellEditor extends CellEditorBase implements
            TableCellEditor {

        /**
         * java's overloaded function to indicate if the cell can be edited.
         * Events are passed on to the tree; a single click on the checkbox
         * area of a row toggles its Boolean value.
         *
         * @param anEvent EventObject
         * @return boolean always false, nothing is editable
         * @see JTable#editCellAt(int rowIndex, int vColIndex)
         */
        public boolean isCellEditable(EventObject anEvent) {
            AWTEvent translateEvent = null;

            if (anEvent instanceof MouseEvent) {
                MouseEvent e = (MouseEvent) anEvent;
                // The event is reissued with the tree as source at the same coordinates, which
                // assumes the tree column starts at x 0.
                translateEvent = new MouseEvent(treeRenderer, e.getID(), e
                        .getWhen(), e.getModifiers(), e.getX(), e.getY(), e
                        .getClickCount(), e.isPopupTrigger());
                treeRenderer.processEvent(translateEvent);
            } else if (anEvent instanceof AWTEvent) {
                treeRenderer.processEvent((AWTEvent) anEvent);
            }

            if ((anEvent != null) && (anEvent instanceof MouseEvent)) {
                MouseEvent mEvent = ((MouseEvent) anEvent);
                int row = treeRenderer.getRowForLocation(mEvent.getX(),
                        mEvent.getY());
                if (mEvent.getClickCount() == 1 && row >= 0) {
                    Rectangle bounds = treeRenderer.getRowBounds(row);
                    // The checkbox is taken to start 13 pixels after the row bounds and end at 38,
                    // moved right by 17 when node icons are shown; for a row at x 20 with icons,
                    // clicks with x from 51 to 74 toggle.
                    int floatIndent = treeRenderer.hasIcons() ? 17 : 0;
                    if (bounds.x + 13 + floatIndent < mEvent.getX()
                            && mEvent.getX() < bounds.x + 38 + floatIndent) {
                        /**
                         * the cursor is in the part of the row where the
                         * checkbox is displayed so toggle it (just ignore
                         * if not checkbox).
                         */
                        CMutableTreeNode nd = getNodeAt(row);
                        if (nd != null) {
                            if (nd.getUserObject() instanceof CTableTreeObject) {
                                CTableTreeObject tableObj = (CTableTreeObject) nd
                                        .getUserObject();
                                // Only value index 0 is toggled; a multi-value cell uses its first
                                // Boolean element.
                                Object value = tableObj.getValueAt(0);
                                // use the first Boolean of a multi-value cell
                                if (value instanceof Object[]) {
                                    Object[] values = (Object[]) value;
                                    for (int i = 0; i < values.length; i++) {
                                        if (values[i] instanceof Boolean) {
                                            value = values[i];
                                            break;
                                        }
                                    }
                                }
                                if (value instanceof Boolean) {
                                    // Set before the value changes so the selection change from
                                    // the same click is skipped.
                                    skipNextChange = true;
                                    Boolean newValue = Boolean.TRUE
                                            .equals(value) ? Boolean.FALSE
                                            : Boolean.TRUE;
                                    tableObj.setValueAt(newValue, 0);
                                }
                            }
                        }
                    }
                }
            }
            // Editing never starts; the click was only forwarded to the tree.
            return false;
        }

        /**
         * java's overloaded function to see if tehse cells can be selected.
         *
         * @param anEvent EventObject
         * @return boolean - always true so all cells can be selected
         * @see JTable#editCellAt(int rowIndex, int vColIndex)
         */
        public boolean shouldSelectCell(EventObject anEvent) {

            return true;
        }

        /**
         * J Overloaded component to get the component you want this to render.
         * 
         * @param table
         *            the table we belong to
         * @param value
         *            the value contained in the table at [, ]
         * @param isSelected
         *            whether the cell is selected
         * @param row
         *            the row of this cell
         * @param column
         *            the column of this cell
         * 
         * @return the component you want to do the rendering
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // The editor returns the same tree used for rendering, so the tree column looks
            // identical while "edited".
            return STreeTable.this.treeRenderer.getTableCellRendererComponent(
                    table, value, isSelected, true, // cell has focus
                    row, column);
        }
    }

    /**
     * The tree that renders the tree column of the table.
     */
    public class TreeTableCellRenderer extends ClickableTree implements
            TableCellRenderer {

        private int renderRow = 0;

        /**
         * Constructs a TreeTableCellRenderer.
         * 
         * @param model
         *            the treemodel we are implementing
         */
        public TreeTableCellRenderer(TreeModel model) {
            super(model);
            TreeCellRenderer cr = getCellRenderer();
            setCellRenderer(new STableTreeCellRenderer(cr,
                    STreeTable.this.getDefaultRenderer(Object.class)));
        }

        /**
         * Clear the currently specified icons.
         */
        public void clearIcons() {
            setFolderIcons(null, null);
            setLeafIcon(null);
        }

        /**
         * Allows you to change the default folder icons.
         * 
         * @param open
         *            icon displayed for an open folder
         * @param closed
         *            icon displayed for a closed folder
         */
        public void setFolderIcons(CIcon open, CIcon closed) {
            TreeCellRenderer crdr = getCellRenderer();
            if (crdr instanceof STableTreeCellRenderer) {
                STableTreeCellRenderer icdr = (STableTreeCellRenderer) crdr;
                icdr.setOpenIcon2((Icon) open);
                icdr.setClosedIcon2((Icon) closed);
            }
        }

        /**
         * Allows you to change the default leaf icon.
         * 
         * @param leaf
         *            icon displayed at a leaf node
         */
        public void setLeafIcon(CIcon leaf) {
            TreeCellRenderer cdr = getCellRenderer();
            if (cdr instanceof STableTreeCellRenderer) {
                STableTreeCellRenderer ccdr = (STableTreeCellRenderer) cdr;
                ccdr.setLeafIcon2((Icon) leaf);
            }
        }

        public void processEvent(AWTEvent e) {
            super.processEvent(e);
        }

        public void paint(Graphics g) {
            // One tree is painted in every cell; shifting up by the row times row height shows
            // only row renderRow in the cell, so all rows must share the tree's row height.
            g.translate(0, -renderRow * getRowHeight());
            super.paint(g);
        }

        /**
         * overloaded TableCellRenderer get method, from JTable to render
         * contents.
         * 
         * @param table
         *            the table component that contains us
         * @param value
         *            the value that we will render
         * @param isSelected
         *            whether the cell is selected or not
         * @param hasFocus
         *            whether the cell has focus
         * @param row
         *            the row position of this cell
         * @param column
         *            the column position of this cell
         * 
         * @return this tree, colored for the selection state
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // Records which row the next paint call shows; valid only because each cell is painted
            // right after this call.
            renderRow = row;

            Component c = this;

            if (c != null) {
                if (isSelected) {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                } else {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                }
            }
            return c;
        }

        public boolean hasIcons() {
            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof STableTreeCellRenderer) {
                STableTreeCellRenderer icdr = (STableTreeCellRenderer) tcr;
                return icdr.getLeafIcon2() != null
                        || icdr.getOpenIcon2() != null
                        || icdr.getClosedIcon2() != null;
            }
            // With a foreign cell renderer icons are assumed present, so the checkbox area keeps
            // the 17 pixel offset.
            return true;
        }
    }

    /**
     * wraps a renderer and paints it with the table header's background.
     */
    private class HeaderRenderer extends WrappedTableCellRenderer {
        HeaderRenderer(TableCellRenderer renderer) {
            super(renderer);
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component ret = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            ret.setBackground(table.getTableHeader().getBackground());
            return ret;
        }

        public TableCellRenderer getOriginalRenderer() {
            // Always null, so the unwrapped renderer cannot be recovered through this call.
            return null;
        }
    }

    private class SDefaultTreeTableCellRenderer extends
            DefaultTableCellRenderer {
        private TableCellRenderer delegate;
        
        public SDefaultTreeTableCellRenderer( TableCellRenderer delegate) {
            this.delegate = delegate;
        }
        
        public Component getTableCellRendererComponent( JTable table, 
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {

            /* get default rendering from delegate */
            Component comp = delegate.getTableCellRendererComponent( table, 
                                                                    value, 
                                                                    isSelected,
                                                                    hasFocus,
                                                                    row,
                                                                    column);

            // If the current row is disabled, ensure the cell is disabled
            // too.
            boolean enabled = true;
            // Assumes every row value is a CMutableTreeNode holding a CTableTreeObject; other user
            // objects throw a ClassCastException while painting.
            TreeTableModel model = (TreeTableModel) table.getModel();
            CMutableTreeNode node = (CMutableTreeNode) model.getRowValue( row);
            CTableTreeObject obj = (CTableTreeObject) node.getUserObject();
            if( ! obj.isRowEnabled() ) {
                enabled = false;
            }
            
            comp.setEnabled( enabled);

            return comp;
        }        
    }

    /**
     * Notifies the action listener, if set, of clicks on a column header.
     */
    private class ColumnMouseListener extends MouseAdapter {

        private JTable table;

        ColumnMouseListener(JTable t) {
            table = t;
        }

        public void mouseClicked(MouseEvent e) {
            if (actionListener != null) {
                JTableHeader th = table.getTableHeader();

                // Converted to model order so the event names the same column after the user
                // reorders columns.
                int columnIndex = table.columnAtPoint(e.getPoint());
                int columnIndexModel = 
                    table.convertColumnIndexToModel(columnIndex);

                int row = STreeTable.this.getSelectedRow();
                int col = STreeTable.this.getSelectedColumn();

                ActionEvent actionEvent = new ActionEvent(table,
                        ActionEvent.ACTION_FIRST, "Column "
                                + columnIndexModel);

                actionListener.actionPerformed(actionEvent);
            }
        }
    }

    /**
     * Notifies the action listener of a finished row/cell selection change.
     */
    private class ListSelectionHandler implements ListSelectionListener {
        Object table = null;

        ListSelectionHandler(Object t) {
            table = t;
        }

        public void valueChanged(ListSelectionEvent e) {
            // Fires once per finished change, not during drags; the event is built even when it is
            // not sent.
            if (!e.getValueIsAdjusting()) {
                int row = STreeTable.this.getSelectedRow();
                int col = STreeTable.this.getSelectedColumn();
               
                TableActionEvent actionEvent = new TableActionEvent(table,
                        ActionEvent.ACTION_FIRST, "Click", null,
                        row, col, false);         
                if( (notifySelection) && (actionListener != null) ) {
                    actionListener.actionPerformed(actionEvent);
                }
            }
        }
    }
}
