package com.melsanor.gui.swing;

import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableCellEditor;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.TableSortMouseListener;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TableActionEvent;
import com.melsanor.util.Messages;

import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/** A Swing table implementing CTable. */
public class TableSelectionPanel extends JTable
        implements CTable
{
    private TableCellRenderer objectRenderer;

    /** where to fire action events **/
    private ActionListener actionListener = null;

    /**
     * indicates whether selection events are being enabled.
     */
    private boolean selectionEventsEnabled = true;

    /** renderer for table headers */
    protected TableCellRenderer headerRenderer = null;

    /**
       indicates whether or not this table handles mouse events that cause the
       deselection of an already selected item
    */
    private boolean deselectionEnabled = true;

    /**
       listens for selection events, and fires corresponding CTable
       action events
    */
    private ListSelectionHandler selectionHandler;

    /** indicates whether or not the cell can be edited*/
    private boolean nonEditableCellEnabled = true;

    /** columns that are column drag enabled*/
    private int[] dragEnabledColumns = null;

    /** set to false once we know that drag and drop is not supported*/
    private boolean dragSupported = true;

    /** true if the mouse was pressed over a selected row in a drag enabled column*/
    private boolean dragArmed = false;

    /** true when we are in the middle of a drag*/
    private boolean dragActive = false;

    /** holds the index of the dragged row*/
    private int draggedRow = -1;

    /** holds the index of the drop target*/
    private int droppedRow = -1;

    /** if true, then automatically refresh the headers for
       SwingTriStateCheckBox types. */
    private boolean headerAutoCheck = false;

    /** indices of all SwingTriStateCheckBox columns */
    private int[] triStateColumns = null;

    /**
       the header check boxes of the tri-state columns, in the same
       order as triStateColumns.
    */
    private Vector triStateBoxes = null;

    /** adapter needed for intercepting model events. */
    private TableModelListener triStateModelListener = null;

    /** Sorting mouse listener for headers. */
    private TableSortMouseListener sortMouseListener = null;


    /** create a new default table selection panel. */
    public TableSelectionPanel() {

        //set the renderer for objects
        objectRenderer = new WrappedTableCellRenderer(getDefaultRenderer(Object.class));
        // The wrapped object renderer is stored because installDefaultEditors() reuses it for
        // Boolean cells. It must be created before that call.
        setDefaultRenderer(Object.class, objectRenderer);

        // set the selection handler for the table
        setSelectionModel(new MyListSelectionModel());

        //## hook-up default event handling
        selectionHandler = new ListSelectionHandler(this);
        getSelectionModel().addListSelectionListener(selectionHandler);

        sortMouseListener = new TableSortMouseListener(this);
        addTableHeaderMouseListener(sortMouseListener);

        // special table header renderer
        headerRenderer = new SortIndicatorCellRenderer(
                        sortMouseListener,
                        new TableHeaderRenderer(getTableHeader().getDefaultRenderer()));

        // Column headers without their own renderer get the sort indicator through the header
        // default. Columns given titles through setColumnTitles use headerRenderer instead.
        JTableHeader header = getTableHeader();
        TableCellRenderer defaultRenderer = header.getDefaultRenderer();
        SortIndicatorCellRenderer finalRenderer = new SortIndicatorCellRenderer(sortMouseListener, defaultRenderer);

        header.setDefaultRenderer(finalRenderer);

        // Editors are installed last because they rely on the object renderer set above.
        installDefaultEditors();
    }

    /**
     * Install a default renderer/editor combination for handling
     * boolean objects.
     */
    private void installDefaultEditors() {

        // treat SwingCheckBox and Boolean to be exactly the same:
        SwingCheckBox cb = new SwingCheckBox();
        // use the list selection colors for the editing check box
        cb.setBackground(UIManager.getColor("List.selectionBackground"));
        cb.setForeground(UIManager.getColor("List.selectionForeground"));

        // leave the renderer alone:
        setDefaultRenderer(Boolean.class, objectRenderer);

        // when booleans clicked, display the little checkbox
        setDefaultEditor(Boolean.class, new CheckBoxCellEditor(cb));

        // when SwingCheckBox's clicked, display the little checkbox
        setDefaultEditor(SwingCheckBox.class, new CheckBoxCellEditor(cb));

        // when SwingTriStateCheckBox's clicked, display the little checkbox
        SwingTriStateCheckBox tri = new SwingTriStateCheckBox();
        tri.setBackground(UIManager.getColor("List.selectionBackground"));
        tri.setForeground(UIManager.getColor("List.selectionForeground"));
        setDefaultEditor(SwingTriStateCheckBox.class, new CheckBoxCellEditor(tri));

        // default alignment for Boolean columns
        setAlignment(Boolean.class, 0);
    }

    /**
     * If true, the user can rearrange columns by dragging them with the
     * mouse.
     * @see javax.swing.table.JTableHeader#setReorderingAllowed
     */
    public void setColumnReorderingAllowed(boolean b) {
        getTableHeader().setReorderingAllowed(b);
    }

    /**
     * Adds an Action listener to the table selection panel.
     */
    public void addActionListener(ActionListener a)
    {
        actionListener = AWTEventMulticaster.add(actionListener, a);
        enableEvents(0);
    }

    /**
     * Change the default border for this table selection panel.
     */
    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }

    /**
     * Change the table model for this table.
     */
    public void setModel(CTableModel model) {
        // The model is always wrapped, which is what lets getTableModel() recognise and unwrap it.
        if ( triStateModelListener != null ) {
            getModel().removeTableModelListener(triStateModelListener);
        }
        super.setModel(new TableModelAdapter(model));
        if ( triStateModelListener != null ) {
            getModel().addTableModelListener(triStateModelListener);
        }
        // A new model changes the cell values, so the tri-state headers are recomputed from it.
        if ( headerAutoCheck ) {
            refreshTriStateColumns();
        }
    }

    /**
     * Get the table model.  If the model was not produced by this
     * table, return null.
     */
    public CTableModel getTableModel() {
        // A model set directly through JTable's own setModel is not an adapter, and null is
        // returned for it.
        if (!(this.getModel() instanceof TableModelAdapter) ) {
            return null;
        }
        return ((TableModelAdapter)getModel()).getTableModel();
    }


    /**
     * Set the default cell editor for the given class.
     */
    public void setDefaultEditor(Class requiredClass, CTableCellEditor editor) {
        setDefaultEditor(requiredClass, new CellEditorProxy(editor));
    }

    /**
     * Set the preferred width of a column.
     */
    public void setPreferredColumnWidth(int col, int w) {
        getColumnModel().
                getColumn(col).setPreferredWidth(w);
    }

    /**
     * Get the current pixel width of a column.
     */
    public int getColumnWidth(int col) {
        return getColumnModel().
                getColumn(col).getWidth();
    }

    /**
     * <b>(TABLE)</b> Set the selection mode.
     *
     *@param sm can be any of the following:<br>
     *<ul>
     *<li> 0: single selection</li>
     *<li> 1: single interval selection</li>
     *<li> 2: multiple interval selection</li>
     *</ul>
     * Other values are ignored.
     *@see #getSelectionMode
     */
    public void setSelectionMode(int sm) {
        switch (sm) {
        case 0:
            super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            break;

        case 1:
            super.setSelectionMode(
                    ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            break;

        case 2:
            super.setSelectionMode(
                    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            break;

        default:
            break;
        }
    }

    /**
     * Enable or disable the deselection of a selected row.
     *
     * @see #isDeselectionEnabled
     */
    public void setDeselectionEnabled(boolean deselectionEnabled)
    {
        // Toggling swaps the whole selection model. The handler has to be moved from the old model
        // to the new one, or action events would stop.
        if ( this.deselectionEnabled != deselectionEnabled )
        {
            this.deselectionEnabled = deselectionEnabled;

            //## clean-up old handler
            getSelectionModel().removeListSelectionListener(selectionHandler);

            if ( this.deselectionEnabled )
            {
                // Only MyListSelectionModel implements the clearing behaviour that makes
                // deselection possible; the default model never clears on its own.
                setSelectionModel(new MyListSelectionModel());
            }
            else
            {
                setSelectionModel(createDefaultSelectionModel());
            }

            //## register new handler
            getSelectionModel().addListSelectionListener(selectionHandler);
        }
    }

    /**
     * Select a specific item.
     *
     * @param item selection item
     */
    public void select(int item)
    {
        try
        {
            // Action events are suppressed only during programmatic selection. The finally block
            // restores them even if an index is out of range and the call throws.
            selectionEventsEnabled = false;

            addRowSelectionInterval(item, item);

            scrollRectToVisible(getCellRect(item, 0, true));
        }
        finally
        {
            selectionEventsEnabled = true;
        }
    }

    /**
     * <b>(TABLE)</b> Set an array of rows to be selected.
     *
     * @param selectedItems an array of row numbers to select in the table.
     */
    public void setSelectedRows(int selectedItems[]) {
        // The selection is cleared before suppression starts, so clearing still notifies the
        // action listeners; only the additions that follow are silent.
        clearSelection();
        // A null or empty array just leaves the selection empty.
        if (selectedItems != null && selectedItems.length > 0) {
            try {
                selectionEventsEnabled = false;
                for (int i = 0; i < selectedItems.length; ++i) {
                    addRowSelectionInterval(selectedItems[i], selectedItems[i]);
                }

                // The view scrolls to the first requested row only, not to every selected row.
                scrollRectToVisible(getCellRect(selectedItems[0], 0, true));
            } finally {
                selectionEventsEnabled = true;
            }
        }
    }

    /**
     * <b>(TABLE)</b> Set auto-resize mode.
     *
     *@param autoResizeMode can be any of the following:<br>
     *<ul>
     *<li>0: auto resize off</li>
     *<li>1: auto resize all columns</li>
     *<li>2: auto resize last column</li>
     *</ul>
     *@see #getAutoResizeMode
     */
    public void setAutoResizeMode(int autoResizeMode) {
        // Values other than 0 to 2 leave the current mode unchanged.
        switch (autoResizeMode) {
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
     * Returns the auto-resize mode.
     *
     *@see #setAutoResizeMode
     */
    public int getAutoResizeMode() {
        int globalAutoResizeMode = super.getAutoResizeMode();
        int autoResizeMode;
        switch (globalAutoResizeMode) {
        case JTable.AUTO_RESIZE_OFF:
            autoResizeMode = 0;
            break;
        case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
        case JTable.AUTO_RESIZE_LAST_COLUMN:
            // Both SUBSEQUENT_COLUMNS and LAST_COLUMN map to 2. Setting 2 always stores
            // LAST_COLUMN, so a table in SUBSEQUENT_COLUMNS mode changes mode if its value is read
            // and written back.
            autoResizeMode = 2;
            break;
        case JTable.AUTO_RESIZE_ALL_COLUMNS:
            autoResizeMode = 1;
            break;
        default:
            // Any other JTable mode, such as NEXT_COLUMN, throws here.
            throw new IllegalArgumentException("Unrecognized auto resize mode"
                                               + globalAutoResizeMode);

        }
        return autoResizeMode;
    }


    /**
     *Returns the row index that corresponds to the point given the specified
     *y-coordinates in the source component's coordinate space.
     *
     *@param p The Point to be converted.
     */
    public int getRowIndexAtPosition(Point p) {
        return rowAtPoint(p);
    }

    /**
     *Returns the column index of the table header that corresponds to the
     *point given in the header's coordinate space.
     *
     *@param p The Point to be converted.
     */
    public int getColumnIndexAtPosition(Point p) {
        return getTableHeader().columnAtPoint(p);
    }

    /**
     * Add a mouse listener for the table header.
     */
    public void addTableHeaderMouseListener(MouseListener listener) {
        getTableHeader().addMouseListener(listener);
    }


    /** true if the selection change is still in progress. */
    public void setValueIsAdjusting(boolean isAdjusting)
    {
        getSelectionModel().setValueIsAdjusting(isAdjusting);
    }


    /**
     * Resets the sorting order of the column headers.
     */
    public void resetSortingOrder() {
        if (sortMouseListener != null) {
            sortMouseListener.resetSortingOrder();
        }
    }

    /**
     * Takes care of cleaning up extra resources held by this object.
     */
    public void destroy() {}

    /**
     * <b>(TABLE)</b> Updates the size and layout of the component
     * and repaints the table header.
     */
    public void updateLayout() {
        resizeAndRepaint();
        getTableHeader().repaint();
    }

    /**
     * <b>(TABLE)</b> Return true if this column is sortable according to the model.
     */
    private boolean isColumnSortable(int col) {
        CTableModel model = getTableModel();
        if (model instanceof CSortableTableModel) {
            return ((CSortableTableModel) model).sortable(col);
        }
        else { // isn't sortable
            return false; // disable the sorting arrow
        }
    }


    /**
     * Set the column titles and also add a sort arrow, if any.
     */
    public void setColumnTitles(Object[] titles)
    {
        // The titles array must not be longer than the column model, or getColumn throws.
        for (int i = 0; i < titles.length; ++i) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setHeaderRenderer(headerRenderer);

            Object columnTitle = titles[i];

            // Sortable columns get one extra empty element at the end of their title. For example,
            // "Name" becomes {"Name", ""} and {a, b} becomes {a, b, ""}, which leaves a slot for
            // the sort arrow.
            if (isColumnSortable(i)) {
                Object[] newTitle;
                if (columnTitle instanceof Object[]) {
                    // two or more components in the header.
                    Object[] origTitles = (Object[]) columnTitle;
                    newTitle = new Object[origTitles.length+1];
                    System.arraycopy(origTitles, 0, newTitle, 0, origTitles.length);

                    // empty sort indicator
                    newTitle[origTitles.length] = "";

                    columnTitle = newTitle;
                } else {
                    newTitle = new Object[2];
                    newTitle[0] = columnTitle;

                    // empty sort indicator
                    newTitle[1] = "";
                    columnTitle = newTitle;
                }
            }

            column.setHeaderValue(columnTitle);

        }

        // Tri-state detection runs on the titles as passed in, before sortable columns get the
        // extra element.
        if ( headerAutoCheck ) {
            initTriStateColumns(titles);
        }
    }


    /**
     * Sets the value associated with the column in the header.
     */
    private void setColumnHeader(int column, Object newHeader)
    {
        TableColumn col = getColumnModel().getColumn(column);
        col.setHeaderRenderer(headerRenderer);
        col.setHeaderValue(newHeader);
    }

    /**
     * Set the default alignment (0 left, 1 center, 2 right) for elements of
     * this class.  Changes the renderer and editor alignments.
     */
    public void setAlignment(Class clazz, int alignment)
    {
        TableCellRenderer renderer = getDefaultRenderer(clazz);

        int labelAlign = SwingConstants.LEFT;
        int checkboxAlign = SwingConstants.LEFT;
        int textfieldAlign = SwingConstants.LEFT;

        // Values other than 0 to 2 fall back to left alignment for the renderer and the editor
        // alike.
        switch (alignment) {
        case 0:
            labelAlign = SwingConstants.LEFT;
            checkboxAlign = SwingConstants.LEFT;
            textfieldAlign = SwingConstants.LEFT;
            break;

        case 1:
            labelAlign = SwingConstants.CENTER;
            checkboxAlign = SwingConstants.CENTER;
            textfieldAlign = SwingConstants.CENTER;
            break;

        case 2:
            labelAlign = SwingConstants.RIGHT;
            checkboxAlign = SwingConstants.RIGHT;
            textfieldAlign = SwingConstants.RIGHT;
            break;
        }

        // set renderer alignment
        if (renderer instanceof JLabel) {
            ((JLabel)renderer).setHorizontalAlignment(labelAlign);
        }
        else if (renderer instanceof JCheckBox) {
            ((JCheckBox)renderer).setHorizontalAlignment(checkboxAlign);
        }
        TableCellEditor editor = getDefaultEditor(clazz);

        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor)editor).getComponent();

            // set default editor alignment
            if (editorComponent instanceof JTextField) {
            ((JTextField)editorComponent).setHorizontalAlignment(textfieldAlign);
            }
            else if (editorComponent instanceof JCheckBox) {
            ((JCheckBox)editorComponent).setHorizontalAlignment(checkboxAlign);
            }
        }
    }


    /**
     * Handle mouse events.
     * Tracks whether a drag may start in case of col drag enabled.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        // A press on a selected row in a drag enabled column arms the drag;
        // a release resets the drag state.

        if (super.getDragEnabled()) {

            // super.getDragEnabled() is the global switch. The overridden getDragEnabled() would
            // be false here because nothing is armed before the press is examined.
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // Every press starts disarmed, so a press on an unselected row or another
                    // column never inherits an earlier arming.
                    dragArmed = false;

                    // A press outside any row gives -1, which is never a selected row, so it never
                    // arms.
                    if (isRowSelected(getRowIndexAtPosition(e.getPoint()))) {
                        if (dragEnabledColumns != null) {
                            // The column comes from the header's columnAtPoint with table
                            // coordinates. Both share the same x axis, so the x position picks the
                            // column.
                            int col = getColumnIndexAtPosition(e.getPoint());
                            for (int i = 0; i < dragEnabledColumns.length; i++) {
                                if (dragEnabledColumns[i] == col) {
                                    dragArmed = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    // A release ends both arming and the active drag. resetDragState()
                    // additionally clears the row indices.
                    dragArmed = false;
                    dragActive = false;
                    break;
            }
        }
        // The superclass is called after arming, so Swing's own press handling already sees the
        // updated getDragEnabled() result.
        super.processMouseEvent(e);
    }

    /**
     * Handle mouse motion events.
     * Records the dragged row when a drag starts.
     */
    @Override
	protected void processMouseMotionEvent(MouseEvent evt) {
        // This is the armed check, so draggedRow is recorded only for drags that began on a
        // selected row in a drag enabled column.
        if (getDragEnabled()) {
            switch (evt.getID()) {
            case MouseEvent.MOUSE_DRAGGED:
                // Only the first drag event of a gesture records the start row; later motion
                // leaves draggedRow unchanged.
                if (!dragActive) {
                    dragActive = true;
                    draggedRow = getRowIndexAtPosition(evt.getPoint());
                }
                break;
            }
        }
        super.processMouseMotionEvent(evt);
    }

    /**
     * Turn on/off drag support of this component.
     */
    public void setDragEnabled(boolean b) {
        if (dragSupported) {
            try {
                super.setDragEnabled(b);
            }
            catch (UnsupportedOperationException ex) {
                // After the first failure, later calls skip super.setDragEnabled entirely, so drag
                // stays at its previous setting.
                dragSupported = false; // don't bother with this stuff again
                Messages.debugMsg(50, "Drag and drop not supported!", ex);
            }
        }
    }

    /**
     * Find out if drag support is turned on or off.
     * @return true if drag support is on
    */
    public boolean getDragEnabled() {
        // only when the global drag enabled is true and the drag is armed
        // does it return true
        return dragArmed && super.getDragEnabled();
    }


    public void setDragEnabledColumns(int[] enabledCols) {
        dragEnabledColumns = enabledCols;
    }

    public int[] getDragEnabledColumns() {
        return dragEnabledColumns;
    }

    /**
     * Installs the given CTransferHandler through an adapter.
     */
    public void setTransferHandler(CTransferHandler handler) {
        setTransferHandler(new TransferHandlerAdapter(handler));
    }

    public boolean isNonEditableCellEnabled() {
        return nonEditableCellEnabled;
    }

    public void setNonEditableCellEnabled(boolean b) {
        nonEditableCellEnabled = b;
    }

    /**
     * When <code>autoCheck</code> is true, the table automatically
     * goes through each SwingTriStateCheckBox type in the headers and
     * makes each behave like a button.  Upon every toggle, it
     * propagates the changes through all corresponding cells for
     * that column.
     */
    public void setHeaderAutoCheck(boolean autoCheck) {
        this.headerAutoCheck = autoCheck;
    }

    /**
     * Stops the cell editor for the given cell.
     * @return true if succeeded
     * @see CTableCellEditor#stopCellEditing
     */
    public boolean stopCellEditing(int row, int col) {
        CellEditor editor = getCellEditor(row, col);
        if ( editor != null ) {
            // If no editor is found for the cell, false is returned.
            return editor.stopCellEditing();
        }
        return false;
    }

    /**
       algorithm for initializing the indices of all SwingTriStateCheckBox
       columns; it is run every time the column titles are set.
    */
    private void initTriStateColumns(Object[] columnHeaders) {
        Vector temp = new Vector();
        for (int j=0; j < columnHeaders.length; j++) {
            if ( columnHeaders[j] instanceof SwingTriStateCheckBox ) {
                if ( temp.isEmpty() ) {
                    triStateBoxes = new Vector();
                }
                triStateBoxes.addElement(columnHeaders[j]);
                // The column index is stored boxed, then copied into a plain int array below. The
                // order matches the order of the boxes.
                temp.addElement(new Integer(j));
            }
        }

        // If no title is a tri-state box, triStateColumns is not reset and keeps any earlier
        // value.
        if (temp.size() > 0 ) {
            triStateColumns = new int[temp.size()];
            for (int j=0; j < triStateColumns.length; j++) {
                triStateColumns[j] = ((Integer)temp.elementAt(j)).intValue();
            }
        }

        // add a header listener and a model listener
        if (triStateColumns != null) {
            TableModel mainModel = getModel();
            if ( triStateModelListener == null ) {
                addTableHeaderMouseListener(new HeaderMouseListener());
                // The listener is kept in a field so toggleColumn can detach and reattach this exact
                // instance.
                triStateModelListener = new TriStateModelListener();
                mainModel.addTableModelListener(triStateModelListener);
            }
            refreshTriStateColumns();
        }

    }

    /**
     * goes through each column and watches for a state change and
     * updates the header as necessary.
     */
    private void refreshTriStateColumns() {
        if ( triStateColumns == null ) {
            return;
        }
        boolean modelChanged = false;
        for (int j=0; j < triStateColumns.length; j++) {
            // triStateBoxes is read by the same position as triStateColumns. Both lists must stay
            // aligned entry by entry.
            SwingTriStateCheckBox headerBox = (SwingTriStateCheckBox) triStateBoxes.elementAt(j);
            int newState = computeTriState(triStateColumns[j], headerBox.getState());
            if ( newState != headerBox.getState() ) {
                modelChanged = true;
                // propagate to header now
                headerBox.setState(newState);
                setColumnHeader(triStateColumns[j], headerBox);
            }

            // This sits inside the loop, so once one column changes, the layout is refreshed again
            // for every later column too.
            if ( modelChanged ) {
                // update the header
                updateLayout();
            }
        }
    }

    /**
     * looks up the SwingTriStateCheckBox (a.k.a., in the column header)
     * corresponding to a column; returns null if that column is not
     * SwingTriStateCheckBox-enabled.
     */
    private SwingTriStateCheckBox getTriStateBox(int whichColumn) {
        SwingTriStateCheckBox returnable = null;
        if (triStateColumns != null) {
            for (int i=0; i < triStateColumns.length; i++) {
                if ( triStateColumns[i] == whichColumn ) {
                    returnable = (SwingTriStateCheckBox) triStateBoxes.elementAt(i);
                    break;
                }
            }
        }
        return returnable;
    }

    /**
     * computes the tri state for a SwingTriStateCheckBox driven column.
     * States are 0 (unselected), 1 (selected) and 2 (don't care).
     *
     * State determination is as follows:
     * <code><ul>
     *  <li> if any one of the boolean cells is unchecked, then the
     *  state is 0.
     *  <li> if all tri-state boxes share one state, then that state.
     *  <li> if the tri-state boxes have differing states, then
     *  <code>defaultState</code>.
     *  <li> otherwise 1.
     * </ul></code>
     *
     *@param whichColumn column number of the current table
     *@param defaultState the state that should be returned by default.
     *@return int the tri-checkbox state.
     */
    private int computeTriState(int whichColumn, int defaultState) {
        // get all the values of the column and compute a new state.
        int returnable = 1;
        TableModel m = getModel();
        int numRows = m.getRowCount();
        int numColumns = m.getColumnCount();
        // An empty model yields 1.
        if (numRows > 0 && numColumns > 0) {
            for (int i=0; i < numRows; i++) {
                Object val = m.getValueAt(i, whichColumn);
                // A single unchecked Boolean cell decides the state at once, whatever the other
                // rows hold.
                if (val instanceof Boolean) {
                    Boolean b = (Boolean)val;
                    if ( b != null && !b.booleanValue() ) {
                        // any one unchecked boolean makes the state unselected
                        return 0;
                    }
                    // otherwise, keep examining
                }
                else if ( val instanceof SwingTriStateCheckBox ) {
                    SwingTriStateCheckBox triBox = (SwingTriStateCheckBox) val;
                    // The first tri-state value is taken only from row 0. If row 0 holds something
                    // else, the comparison starts from the initial 1.
                    if ( i == 0 ) {
                        // initialize the state
                        returnable = triBox.getState();
                    }
                    else if ( returnable != triBox.getState() ) {
                        // Mixed tri-state values return the caller's default, which is the
                        // header's current state, so the header keeps its current state.
                        return defaultState;
                    }
                    // otherwise, keep examining
                }
            }
        }
        return returnable;
    }

    /**
       determines whether or not a click point on a JCheckBox is a
       "hit".  @param box where the check box resides.
       @param click point where the suspected click is
       @return TRUE if the click should be considered a hit, false otherwise.
    */
    private boolean isHitOnCheckBox(JCheckBox box, Point click) {
        Rectangle bounds = box.getBounds();
        Dimension boxSize = box.getPreferredSize();

        // Clicked within the checkbox image?
        int diameter = Math.min(boxSize.width, boxSize.height);
        int align = box.getHorizontalAlignment();
        int boxLeft = bounds.x;
        int boxTop = bounds.y;

        // The check image is taken as a square of side min(width, height) of the preferred size.
        // Centered: bounds.x=0, width=100, diameter=20 gives boxLeft=40, so x from 40 to 60 counts
        // as a hit.
        switch( align ) {
        case JCheckBox.CENTER:
            boxLeft += ( bounds.width / 2 ) - ( diameter / 2 );
            break;
        case JCheckBox.RIGHT:
            boxLeft += bounds.width - diameter;
            break;
        case JCheckBox.LEFT:
            break;
        default:
            break;
        }

        // The edges are inclusive, and the square is always measured from the top of the cell.
        return ((click.x >= boxLeft) && (click.x <= boxLeft + diameter) &&
                (click.y >= boxTop) && (click.y <= boxTop + diameter));
    }

    /**
     * Resets the state back to non-drag mode.
     */
    void resetDragState() {

        dragActive = false;
        // -1 means no row for both indices. paint() draws no indicator while droppedRow is -1.
        draggedRow = -1;
        droppedRow = -1;

        repaint();
    }

    public void changeSelection(int row, int column, boolean toggle, boolean extend) {
        // While a row is being dragged, selection requests from the UI only move the drop target.
        // The real selection stays on the dragged rows.
        if (!dragActive) {
            // the usual thing when we're not moving anything
            super.changeSelection(row, column, toggle, extend);
            droppedRow = -1;
        } else {
            // while dragging, the row only marks the drop target
            droppedRow = row;
        }
    }

    public void setRowSelectionInterval(int index0, int index1) {
        if (!dragActive) {
            super.setRowSelectionInterval(index0, index1);
            droppedRow = -1;
        } else {
            // Repainting happens only when the target row changes, so mouse motion inside one row
            // does not repaint the table.
            if (droppedRow != index0) {
                droppedRow = index0;
                repaint();
            }
        }
    }

    public void setColumnSelectionInterval(int index0, int index1) {
        // currently, we are just supporting the dragging of rows
        if (!dragActive) {
            // Column selection is ignored entirely during a drag. Only rows have a drop target.
            super.setColumnSelectionInterval(index0, index1);
            droppedRow = -1;
        }
    }

    public int getDraggedRow() {
        return draggedRow;
    }

    public int getDroppedRow() {
        return droppedRow;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The dashed drop indicator is painted over the finished table, so it stays visible above
        // the cell contents.
        if (droppedRow != -1) {
            drawDropIndicator(g);
        }
    }

    private void drawDropIndicator(Graphics g) {
        int numCols = getColumnCount();
        Rectangle rect = null;
        // The cell rectangles of the drop row are unioned into one rectangle spanning all columns.
        // With no columns, rect stays null and nothing is drawn.
        for (int i = 0; i < numCols; ++i) {
            Rectangle r2;
            if (rect == null) {
                rect = getCellRect(droppedRow, i, true);
            }
            else {
                r2 = getCellRect(droppedRow, i, true);
                rect.add(r2);
            }
        }
        if (rect != null) {
            if (g instanceof Graphics2D) {
                Graphics2D gr2 = (Graphics2D) g;
                Stroke old = gr2.getStroke();
                Stroke dashed = new BasicStroke(
                        1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 5, new float[] {2, 2}, 2);
                gr2.setStroke(dashed);
                // Width and height are shrunk by 2 so the dashed outline stays inside the row
                // bounds instead of being clipped at the right and bottom edges.
                g.drawRect(rect.x, rect.y, rect.width - 2, rect.height - 2);
                // The previous stroke is restored because the same Graphics may be used by later
                // painting.
                gr2.setStroke(old);
            }
            else { // g is not a Graphics2D Object
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
            }
        }
    } // end drawDropIndicator()

    /**
     * Handles a click on a tri-state header check box by advancing its state.
   */
    private class HeaderMouseListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }
            int whichColumn = getColumnIndexAtPosition(e.getPoint());
            SwingTriStateCheckBox myBox = getTriStateBox(whichColumn);
            if (myBox != null && myBox.isEnabled()) {
                // advance state
                toggleColumn(myBox, whichColumn);
            }
        }

        /**
         * Propagates the toggle state of this column to every row of the model.
         * Boolean columns toggle between checked and unchecked; tri-state
         * columns cycle from 0 to 1, from 1 to 2 and from 2 back to 0.
         */
        private void toggleColumn(SwingTriStateCheckBox myBox, int whichColumn) {
            AbstractTableModel mainModel = (AbstractTableModel) getModel();
            int numRows = mainModel.getRowCount();

            // An empty model falls back to Boolean handling, which only flips the header box.
            String classType = (numRows > 0 ?
                                mainModel.getColumnClass(whichColumn).getName() :
                                Boolean.class.getName());

            Object newValue = null;

            // get rid of the potential for infinite recursion.
            mainModel.removeTableModelListener(triStateModelListener);

            // Update every cell
            if (classType.equals(Boolean.class.getName())) {
                // The Boolean header just flips, and every cell in the column receives the same
                // value.
                boolean newBoxState = !myBox.isSelected();
                newValue = ( newBoxState ? Boolean.TRUE : Boolean.FALSE );
                // modify every row in the model for this column.
                for (int j=0; j < numRows; j++) {
                    ((AbstractTableModel) getModel()).setValueAt(newValue, j, whichColumn);
                }
                // The header box is updated only after all rows are written.
                myBox.setSelected(newBoxState);
            }
            else if (classType.equals(SwingTriStateCheckBox.class.getName())) {
                // advance state
                int oldState = myBox.getState();
                int newState = 0;
                // Header clicks always cycle 0, 1, 2, 0. An unknown state becomes 0.
                switch ( oldState ) {
                case 0 :
                    newState = 1;
                    break;
                case 1 :
                    newState = 2;
                    break;
                case 2 :
                    newState = 0;
                    break;
                default :
                    break;
                }
                myBox.setState(newState);
                // Tri-state cells are written as Integer, not as box objects.
                newValue = new Integer(newState);
                // modify every row for this column
                for (int j=0; j < numRows; j++) {
                    mainModel.setValueAt(newValue, j, whichColumn);
                }
            }

            // add listener back
            mainModel.addTableModelListener(triStateModelListener);
            // The header box is set again after the update, so the header shows the new state.
            setColumnHeader(whichColumn, myBox);
            updateLayout();
        }
    }

    /**
     * Recomputes the header state of a tri-state column when the model changes.
     */
    class TriStateModelListener implements TableModelListener {

        public void tableChanged(TableModelEvent e) {
            int whichColumn = e.getColumn();
            SwingTriStateCheckBox triBox = getTriStateBox(whichColumn);
            // Changes to columns that are not tri-state, including whole-table events with column
            // -1, are ignored.
            if ( triBox != null ) {
                int newState = computeTriState(whichColumn, triBox.getState());
                if ( newState != triBox.getState() ) {
                    triBox.setState(newState);
                    setColumnHeader(whichColumn, triBox);
                    updateLayout();
                }
            }
            // else, ignore
        }
    }

    /**
       an internal editor class to handle selection of the check boxes.
    */
    public class CheckBoxCellEditor
            extends AbstractCellEditor
            implements ActionListener, TableCellEditor {

        private SwingTriStateCheckBox triStateBox = null;
        private SwingCheckBox checkBox = null;
        private String editCommand = "edit";

        private Object editorValue = null;

        public CheckBoxCellEditor(SwingCheckBox c) {
            checkBox = c;
            checkBox.setActionCommand(editCommand);
            checkBox.addActionListener(this);
        }

        public CheckBoxCellEditor(SwingTriStateCheckBox c) {
            triStateBox = c;
            triStateBox.setActionCommand(editCommand);
            triStateBox.addActionListener(this);
        }

        public void actionPerformed(ActionEvent evt) {
            if (editCommand.equals(evt.getActionCommand())) {

                if ( triStateBox != null ) {
                    // For the tri-state editor, the edited cell value must be a CTriStateCheckBox,
                    // or this cast throws.
                    CTriStateCheckBox selectedBox = (CTriStateCheckBox) editorValue;
                    int previousState = selectedBox.getState();
                    int newState;
                    // A cell click cycles 0 to 1, then 1 to 2 only in tri-state edit mode; every
                    // other state goes back to 0.
                    if ( previousState == 0 ) {
                        newState = 1;
                    }
                    else if (previousState == 1 &&
                             selectedBox.isTriStateEditMode() ) {
                        newState = 2;
                    }
                    else {
                        newState = 0;
                    }
                    triStateBox.setState(newState);
                }
                else if (editorValue instanceof Boolean) {
                    checkBox.setSelected(!((Boolean)editorValue).booleanValue());
                } else if (editorValue instanceof SwingCheckBox) {
                    SwingCheckBox cb = (SwingCheckBox)editorValue;
                    checkBox.setSelected(!cb.isSelected());
                }
            }
            // Editing stops after every action, so one click is one change; the value is read
            // through getCellEditorValue.
            fireEditingStopped();
        }

        public Object getCellEditorValue() {
            if (triStateBox != null) {
                // The tri-state editor reports an Integer state; the plain editor reports a
                // Boolean.
                return new Integer(triStateBox.getState());
            }
            return Boolean.valueOf(checkBox.isSelected());
        }

        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col) {
            editorValue = value;
            return (triStateBox != null ? (Component) triStateBox : (Component) checkBox);
        }

        /**
         * changes "editable" to a state where the box shows up only
         * when the user clicks on the box that is supposed to be
         * showing it.
         */
        public boolean isCellEditable(EventObject evt) {
            Object src = evt.getSource();
            boolean isCellEditable = false;
            // Only mouse events coming from this table type can start editing; keyboard events
            // never make these cells editable.
            if (src instanceof TableSelectionPanel &&
                    (evt instanceof MouseEvent)) {
                TableSelectionPanel tab = (TableSelectionPanel)src;
                MouseEvent mouseEvt = (MouseEvent)evt;
                Point mouseCoord = mouseEvt.getPoint();
                int row = tab.rowAtPoint(mouseCoord);
                int col = tab.columnAtPoint(mouseCoord);
                Rectangle cellBounds = tab.getCellRect(row, col, false);
                JCheckBox theBox = (triStateBox != null ? (JCheckBox) triStateBox : (JCheckBox) checkBox);
                // The shared editor box is given the clicked cell's bounds first, so the hit test
                // works in table coordinates.
                theBox.setBounds(cellBounds);

                // editing mode enabled *only* for mouse clicks.
                isCellEditable = isHitOnCheckBox(theBox, mouseCoord);
            }
            return isCellEditable;
        }
    }

    /**
     * Forwards finished selection changes as action events to the
     * registered action listeners.
     */
    private class ListSelectionHandler implements ListSelectionListener {

        Object owner = null;

        ListSelectionHandler(Object o) {
            owner = o;
        }

        /** "fire" a CTable selection event */
        public void valueChanged(ListSelectionEvent evt) {
            // Action events are sent only once an adjustment has finished, so a mouse sweep over
            // many rows produces one event at the end.
            if (!evt.getValueIsAdjusting())
            {
                // Row and column are the lead of the current selection; either is -1 when nothing
                // is selected.
                int  row = getSelectedRow();
                int  col = getSelectedColumn();

                TableActionEvent ctae =
                    new TableActionEvent(owner,
                                         ActionEvent.ACTION_PERFORMED, "Click",null,row,col,false);

                // The event object is built even when suppressed, but delivered only while
                // selectionEventsEnabled is true.
                if (selectionEventsEnabled &&
                    actionListener != null)
                {
                    actionListener.actionPerformed(ctae);
                }
            }
        }
    }

    /**
     *Selection model that clears the selection whenever a value change
     *is fired without a changed index range and without adjusting.
     */
    private class MyListSelectionModel extends DefaultListSelectionModel {

        private int lastChangedIndex = -1;

        /** called whenever the selection has changed; clears the
         *selection if no index range was reported since the last call.
         */
        protected void fireValueChanged(boolean isAdjusting)
        {
            // Listeners are notified before the selection may be cleared, so a clear produces its
            // own later notification.
            super.fireValueChanged(isAdjusting);
            // A value change fired without a range and outside an adjustment clears the whole
            // selection. A range fire since the previous call sets lastChangedIndex and prevents
            // the clear. With deselection enabled, this is how an already selected row can end up
            // deselected.
            if ( ! (isAdjusting || (this.lastChangedIndex != -1)))
            {
                clearSelection();
            }

            // The marker is reset after every range-less fire, so each clear decision looks only
            // at range fires since the previous call.
            this.lastChangedIndex = -1;
        }

        /** Remembers the last changed index of the fired range.
         */
        protected void fireValueChanged(int index0, int index1, boolean isAdjusting)
        {
            super.fireValueChanged(index0, index1, isAdjusting);
            // Only the upper end of the range is kept. It serves as a "some range was reported"
            // flag; any value other than -1 counts.
            this.lastChangedIndex = index1;

        }

    }

    class CellEditorProxy
            extends CellEditorBase
            implements TableCellEditor {

        private CTableCellEditor mCTableCellEditorAdaptee;

        public CellEditorProxy(CTableCellEditor ctceAdaptee) {
            mCTableCellEditorAdaptee = ctceAdaptee;
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            // The cast holds because this proxy is installed only on this table, which implements
            // CTable.
            return mCTableCellEditorAdaptee.getTableCellEditorComponent(
                           (CTable)table, value, isSelected, row, column);
        }

        public Object getCellEditorValue() {
            return mCTableCellEditorAdaptee.getCellEditorValue();
        }

        public boolean stopCellEditing() {
            // The stop notification is sent only when the wrapped editor accepts the stop. A
            // rejected stop keeps the editor active.
            if (mCTableCellEditorAdaptee.stopCellEditing(  )) {
                onEditingStopped(  );
                return true;
            }
            return false;
        }
    }
}
