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

/**
 * SortableTable.java<br><br>
 *
 * The SortableTable is a sortable table that forwards selection changes
 * to its action listeners.
 *
 * @see TableActionEvent
 * @see CTable
 */

public class SortableTable
    extends JTable
    implements CTable {

    // The default cell renderer, also used for the Boolean columns.
    private TableCellRenderer defaultRenderer = null;

    // Listeners notified of selection changes
    private ActionListener actionListener = null;

    // The switch control event generating
    private boolean selectionEventsEnabled = true;

    // The sorting header renderer object reference
    protected TableCellRenderer headerRenderer = null;

    // Flags whether a row can be deselected or not
    private boolean deselectionEnabled = true;

    // The selection model
    private SelectionHandler selectionListener = null;

    // Flags whether user can enter non-editable cells or not
    private boolean nonEditableEnabled = true;

    // The columns can be dragged
    private int[] dragEnabledColumns = null;

    // This flag will be set to false if
    // we catch an UnsupportedOperationException.
    private boolean dragSupported = true;

    // Set on mouse press when the press starts a drag in an enabled column.
    private boolean dragArmed = false;

    // Drag state used to draw the drop indicator.
    private boolean dragInProgress = false;
    private int draggedRow = -1;
    private int droppedRow = -1;

    // The flag for registering the header auto-check feature
    private boolean headerAutoCheck = false;

    // Table model check column index
    private int[] checkColumns = null;

    // The header instances
    private Vector checkHeaders = null;

    // Table model event listener
    private TableModelListener modelListener = null;

    // Sorting table header mouse listener
    private TableSortMouseListener sortMouseListener = null;

    /**
     * SortableTable
     *
     * Constructor of the SortableTable.
     */
    public SortableTable() {

      // Create the default table cell renderer - specifying Object class, so
      // that this will be set as the default cell renderer for rendering any
      // kind of contents (Object). See initRenderersAndEditors() for the
      // Boolean type.
      this.defaultRenderer =
        new BaseCellRenderer(this.getDefaultRenderer(Object.class));

      // Registering the wrapper for Object.class makes it the fallback for any column class
      // without its own renderer; Boolean gets the same instance in initRenderersAndEditors().
      this.setDefaultRenderer(Object.class, this.defaultRenderer);

      // Need a deselectable selection model
      this.setSelectionModel(new DeselectableSelectionModel());

      // Create the selection listener.
      this.selectionListener = new SelectionHandler(this);
      // The listener must be re-attached whenever the selection model is replaced, as
      // setDeselectionEnabled() does; otherwise selection events stop reaching the action
      // listeners.
      this.getSelectionModel().addListSelectionListener(selectionListener);

      // Add the sort mouse listener
      this.sortMouseListener = new TableSortMouseListener(this);
      // The sort listener must exist before the header renderers below, because both
      // SortHeaderRenderer instances take it as a constructor argument.
      this.addTableHeaderMouseListener(sortMouseListener);

      // The column header renderer wraps a header cell renderer built on
      // the standard header renderer
      this.headerRenderer = new SortHeaderRenderer(this.sortMouseListener,
        new HeaderCellRenderer(this.getTableHeader().getDefaultRenderer()));

      // Also wrap the default renderer of the JTableHeader.
      JTableHeader header = this.getTableHeader();
      // Wrapping the header's own default renderer covers columns that never get headerRenderer
      // from setColumnTitles(), so they still show sort decoration.
      header.setDefaultRenderer(new SortHeaderRenderer(this.sortMouseListener,
        header.getDefaultRenderer()));

      // Initialize the renderers and editors.
      this.initRenderersAndEditors();

    } // end SortableTable()

    /**
     * initRenderersAndEditors
     *
     * Init the table renderers and editors
     */
    private void initRenderersAndEditors() {

      // For drawing checkboxes in the Boolean column.
      SwingCheckBox checkBox = new SwingCheckBox();
      // The Boolean editor and the SwingCheckBox editor share this one check box, so edits in
      // either column kind change the same component.
      checkBox.setBackground(UIManager.getColor("List.selectionBackground"));
      checkBox.setForeground(UIManager.getColor("List.selectionForeground"));

      // Set the boolean cell renderer
      this.setDefaultRenderer(Boolean.class, this.defaultRenderer);

      // CheckBoxCellEditor is used for editing the Boolean column.
      this.setDefaultEditor(Boolean.class, new CheckBoxCellEditor(checkBox));
      // One editor instance is registered for two column classes; its editing state is therefore
      // shared between them.
      this.setDefaultEditor(SwingCheckBox.class, new CheckBoxCellEditor(checkBox));

      // Set the header auto-check cell editor
      TriStateCheckBox triStateCheckBox = new TriStateCheckBox();
      triStateCheckBox.setBackground(UIManager.getColor("List.selectionBackground"));
      triStateCheckBox.setForeground(UIManager.getColor("List.selectionForeground"));
      // A separate tri-state box backs the TriStateCheckBox editor, so its state does not mix with
      // the two-state box above.
      this.setDefaultEditor(TriStateCheckBox.class, new CheckBoxCellEditor(triStateCheckBox));

      // Set the default alignment for the boolean column
      this.setAlignment(Boolean.class, 0);

    } // end initRenderersAndEditors()

    /**
     * setColumnReorderingAllowed
     *
     * Sets set whether column reordering is allowed.
     */
    public void setColumnReorderingAllowed(boolean allowed) {
      this.getTableHeader().setReorderingAllowed(allowed);
    } // end setColumnReorderingAllowed(boolean)

    /**
     * addActionListener
     *
     * Add an action listener to the table.
     */
    public void addActionListener(ActionListener listener) {
      // AWTEventMulticaster chains listeners; adding the same listener twice makes it fire twice,
      // and a null argument leaves the chain unchanged.
      this.actionListener = AWTEventMulticaster.add(this.actionListener, listener);
      // An event mask of 0 enables no extra AWT event types; listeners are driven by
      // SelectionHandler, not by processEvent.
      this.enableEvents(0);
    } // end addActionListener(ActionListener)

    /**
     * setBorder (overloaded)
     *
     * Sets the border from a CBorder.
     */
    public void setBorder(CBorder border) {
      super.setBorder((Border) border);
    } // end setBorder(CBorder)

    /**
     * setModel (overloaded)
     *
     * Implements CTable.setModel().
     */
    public void setModel(CTableModel dataModel) {

      // Every CTableModel is wrapped, so getModel() returns the wrapper and getTableModel()
      // unwraps it. The check columns' model listener moves to the new model.
      if (this.modelListener != null) {
        this.getModel().removeTableModelListener(this.modelListener);
      }
      super.setModel(new FileSystemTableModel(dataModel));
      if (this.modelListener != null) {
        this.getModel().addTableModelListener(this.modelListener);
      }

      // Check if the header auto-check columns exist
      if (this.headerAutoCheck) {
        // A new model holds new cell values, so the check headers are recomputed against it;
        // checkColumns itself is kept from the last setColumnTitles() call.
        this.syncCheckColumns();
      }

    } // end setModel(CTableModel)

    /**
     * getTableModel (overridden)
     *
     * Implements CTable.getTableModel(); this should return the table model as a
     * CTableModel instead of a generic TableModel.
     */
    public CTableModel getTableModel() {
      // If the model hasn't been initialized yet
      if (!(this.getModel() instanceof FileSystemTableModel)) {
        // Return null
        return null;
      }
      // Return the internal table model
      return ((FileSystemTableModel) this.getModel()).getTableModel();
    } // end getTableModel()

    /**
     * setDefaultEditor (overloaded)
     *
     * Implements CTable.setDefaultEditor().
     */
    public void setDefaultEditor(Class columnClass, CTableCellEditor editor) {
      this.setDefaultEditor(columnClass, new CellEditorAdapter(editor));
    } // end setDefaultEditor(Class, CTableCellEditor)

    /**
     * setPreferredColumnWidth (overridden)
     *
     * Implements CTable.setPreferredColumnWidth()
     */
    public void setPreferredColumnWidth(int columnIndex, int width) {
      TableColumn column = this.getColumnModel().getColumn(columnIndex);
      column.setPreferredWidth(width);
    } // end setPreferredColumnWidth(int, int)

    /**
     * getColumnWidth (overridden)
     *
     * Implements CTable.getColumnWidth().
     */
    public int getColumnWidth(int columnIndex) {
      TableColumn column = getColumnModel().getColumn(columnIndex);
      return column.getWidth();
    } // end getColumnWidth(int)

    /**
     * setSelectionMode (overridden)
     *
     * Implements CTable.setSelectionMode().
     */
    public void setSelectionMode(int selectionMode) {
      // Codes 0, 1 and 2 map to single, single-interval and multiple-interval selection; any other
      // value is ignored and the mode stays unchanged.
      switch (selectionMode) {
        case 0 :
          super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          break;
        case 1 :
          super.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
          break;
        case 2 :
          super.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
          break;
      }
    } // end setSelectionMode(int)

    /**
     * setDeselectionEnabled (overridden)
     *
     * Implements CTable.setDeselectionEnabled().
     */
    public void setDeselectionEnabled(boolean enable) {
      // Check if set the same value
      if (this.deselectionEnabled != enable) {
        // The old model is dropped, not altered, so the current selection is lost whenever this
        // flag really changes.
        this.deselectionEnabled = enable;
        // Re-create the selection model
        this.getSelectionModel().removeListSelectionListener(this.selectionListener);
        // Enabled uses DeselectableSelectionModel, which clears selection on value changes that
        // report no changed rows; disabled uses the plain JTable model.
        if (enable) {
          this.setSelectionModel(new DeselectableSelectionModel());
        }
        else {
          this.setSelectionModel(createDefaultSelectionModel());
        }
        this.getSelectionModel().addListSelectionListener(this.selectionListener);
      }
    } // end setDeselectionEnabled(boolean)

    /**
     * select (overridden)
     *
     * Implements CTable.select().
     */
    public void select(int rowIndex) {
      // The flag is restored in finally so an exception from an out-of-range index cannot leave
      // selection events switched off.
      try {
        // Disable the event generator while selecting
        this.selectionEventsEnabled = false;
        // Change the selection to the value we input
        this.addRowSelectionInterval(rowIndex, rowIndex);
        // Show it in the viewport
        this.scrollRectToVisible(
          this.getCellRect(rowIndex, 0, true));
      }
      // Restore the event generator
      finally {
        this.selectionEventsEnabled = true;
      }
    } // end select(int)

    /**
     * setSelectedRows (overridden)
     *
     * Implements CTable.setSelectedRows().
     */
    public void setSelectedRows(int[] rowIndexes) {
      // Clear the existing selection
      this.clearSelection();
      // Try to re-select the rows if rowIndexes contains valid data
      if (rowIndexes != null && rowIndexes.length > 0) {
        // The selection is cleared before the flag is turned off, so listeners receive the
        // clearing event but none for the rows added here.
        try {
          // Disable the event generator, because we don't need to fire the event
          this.selectionEventsEnabled = false;
          // Set the new selection
          for (int i = 0; i < rowIndexes.length; i++) {
            // Each row is added as its own one-row interval; in a single-selection mode only the
            // last one stays selected.
            addRowSelectionInterval(rowIndexes[i], rowIndexes[i]);
          }
          // Only the first given row is scrolled into view, even if the others lie off screen.
          scrollRectToVisible(
            getCellRect(rowIndexes[0], 0, true));
        }
        // Restore the event generator
        finally {
          this.selectionEventsEnabled = true;
        }
      }
    } // end setSelectedRows(int[])

    /**
     * setAutoResizeMode (overridden)
     *
     * Implements CTable.setAutoResizeMode().
     */
    public void setAutoResizeMode(int mode) {
      // Codes 0, 1 and 2 mean off, all columns and last column; other values are ignored.
      switch (mode) {
        case 0 :
          super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
          break;
        case 1 :
          super.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
          break;
        case 2 :
          super.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
          break;
      }
    } // end setAutoResizeMode(int)

    /**
     * getAutoResizeMode (overridden)
     *
     * Implements CTable.getAutoResizeMode().
     */
    public int getAutoResizeMode() {
      int mode;
      // Subsequent-columns mode, which JTable uses by default, is reported as 2 just like
      // last-column, so a value read here and passed back to setAutoResizeMode() turns it into
      // last-column mode.
      switch (super.getAutoResizeMode()) {
        case JTable.AUTO_RESIZE_OFF :
          mode = 0;
          break;
        case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS :
        case JTable.AUTO_RESIZE_LAST_COLUMN :
          mode = 2;
          break;
        case JTable.AUTO_RESIZE_ALL_COLUMNS :
          mode = 1;
          break;
        default:
          // Only reached if a mode outside the four JTable constants was set.
          throw new IllegalArgumentException("Unrecognized auto resize mode" +
            super.getAutoResizeMode());
      }
      return mode;
    } // end getAutoResizeMode()

    /**
     * getRowIndexAtPosition (overridden)
     *
     * Implements CTable.getRowIndexAtPosition() method.
     */
    public int getRowIndexAtPosition(Point position) {
      return rowAtPoint(position);
    } // end getRowIndexAtPosition(Point)

    /**
     * getColumnIndexAtPosition (overridden)
     *
     * Implements CTable.getColumnIndexAtPosition().
     */
    public int getColumnIndexAtPosition(Point position) {
      // The column is found through the header, which uses the same x layout as the table body;
      // points in body coordinates work because only x matters.
      return getTableHeader().columnAtPoint(position);
    } // end getColumnIndexAtPosition(Point)

    /**
     * addTableHeaderMouseListener (overridden)
     *
     * Implements CTable.addTableHeaderMouseListener().
     */
    public void addTableHeaderMouseListener(MouseListener listener) {
      getTableHeader().addMouseListener(listener);
    } // end addTableHeaderMouseListener(MouseListener)

    /**
     * setValueIsAdjusting
     *
     * Implements CTable.setValueIsAdjusting().
     */
    public void setValueIsAdjusting(boolean isAdjusting) {
      this.getSelectionModel().setValueIsAdjusting(isAdjusting);
    } // end setValueIsAdjusting(boolean)

    /**
     * resetSortingOrder
     *
     * Implements CTable.resetSortingOrder().
     */
    public void resetSortingOrder() {
      // Reset the sort mouse listener
      if (this.sortMouseListener != null) {
        this.sortMouseListener.resetSortingOrder();
      }
    } // end resetSortingOrder()

    /**
     * destroy (overridden)
     *
     * Implements CTable.destroy();
     */
    public void destroy() {
      // Do nothing in this implementation
    } // end destroy()

    /**
     * updateLayout (overridden)
     *
     * Implements CTable.updateLayout().
     */
    public void updateLayout() {
      // Resize and repaint the columns
      this.resizeAndRepaint();
      // Repaint the column headers
      this.getTableHeader().repaint();

    } // end updateLayout()

    /*
     * Private member methods
     */

    /*
     * Check if a table model column is sortable.
     */
    private boolean isColumnSortable(int column) {
      // Returns null until a model is set through setModel(CTableModel), which makes every column
      // non-sortable.
      CTableModel dataModel = getTableModel();

      if (dataModel instanceof CSortableTableModel) {
        CSortableTableModel sortDataModel = (CSortableTableModel) dataModel;
        return sortDataModel.sortable(column);
      }
      else {
        return false;
      }
    } // end isColumnSortable(int)

    /**
     * setColumnTitles (overridden)
     *
     * Implements CTable.setColumnTitles().
     */
    public void setColumnTitles(Object[] columnTitles) {
      // Adjust all the columns in the table to use the header renderer.
      for (int i = 0; i < columnTitles.length; i++) {

        // The loop assumes the column model has at least columnTitles.length columns; a longer
        // title array throws from getColumn().
        TableColumn column = getColumnModel().getColumn(i);
        column.setHeaderRenderer(this.headerRenderer);
        Object columnTitle = columnTitles[i];

        // If the column is sortable, add an empty string entry to the title array.
        if (isColumnSortable(i)) {
          // A sortable title gets an extra empty-string element; for example, "Name" becomes
          // {"Name", ""} and {"A", "B"} becomes {"A", "B", ""}.
          if (columnTitle instanceof Object[]) {
            Object[] oldArrays = (Object[]) columnTitle;
            Object[] newArrays = new Object[oldArrays.length + 1];
            System.arraycopy(oldArrays, 0, newArrays, 0, oldArrays.length);
            newArrays[oldArrays.length] = "";
            columnTitle = newArrays;
          }
          else {
            columnTitle = new Object[] {columnTitle, ""};
          }
        }

        // The column title object value can be set with either String
        // or Object[] type of value
        column.setHeaderValue(columnTitle);
      }

      // Check if the header auto-check columns exist
      if (this.headerAutoCheck) {
        // Find the auto-check columns and create the table model listener
        this.registerCheckColumns(columnTitles);
      }

    } // end setColumnTitles(Object[])

    /*
     * updateColumnHeader
     *
     * Updates the column header of the specific column index.
     */
    private void updateColumnHeader(int columnIndex, Object columnHeader) {
      TableColumn column = getColumnModel().getColumn(columnIndex);
      column.setHeaderRenderer(this.headerRenderer);
      column.setHeaderValue(columnHeader);
    } // end updateColumnHeader(int, Object)

    /**
     * setAlignment (overridden)
     *
     * Implements CTable.setAlignment().
     */
    public void setAlignment(Class columnClass, int alignment) {

      //
      // Update the default cell renderer
      //

      // Get the default cell renderer
      TableCellRenderer renderer = this.getDefaultRenderer(columnClass);

      // Alignment code 0 or any unknown value means left, 1 means center and 2 means right.
      int labelAlign = JLabel.LEFT;
      int checkBoxAlign = JCheckBox.LEFT;
      int fieldAlign = JTextField.LEFT;
      switch (alignment) {
        case 1:
          labelAlign = JLabel.CENTER;
          checkBoxAlign = JCheckBox.CENTER;
          fieldAlign = JTextField.CENTER;
          break;
        case 2:
          labelAlign = JLabel.RIGHT;
          checkBoxAlign = JCheckBox.RIGHT;
          fieldAlign = JTextField.RIGHT;
          break;
      }

      // Check if we got something
      if (renderer instanceof JLabel) {
        // Update it as a label
        ((JLabel) renderer).setHorizontalAlignment(labelAlign);
      }
      else if (renderer instanceof JCheckBox) {
        // Update it as a check box
        ((JCheckBox) renderer).setHorizontalAlignment(checkBoxAlign);
      }

      //
      // Update the default cell editor
      //

      // Get the default cell editor
      TableCellEditor editor = this.getDefaultEditor(columnClass);

      // Check if we got a default editor
      if (editor instanceof DefaultCellEditor) {
        // Only DefaultCellEditor exposes its component, so CheckBoxCellEditor and
        // CellEditorAdapter keep their alignment.
        Component c = ((DefaultCellEditor) editor).getComponent();
        if (c instanceof JTextField) {
          // Update it as a text field
          ((JTextField) c).setHorizontalAlignment(fieldAlign);
        }
        else if (c instanceof JCheckBox) {
          // Update it as a check box
          ((JCheckBox) c).setHorizontalAlignment(checkBoxAlign);
        }
      }

    } // end setAlignment(Class,int)

    /*
     * processMouseEvent (overridden)
     *
     * Arms dragging when a selected row is pressed in a drag-enabled column.
     */
    protected void processMouseEvent(MouseEvent evt) {

      // Check if the drag and drop functionality is enabled
      if (super.getDragEnabled()) {
        switch (evt.getID()) {
          case MouseEvent.MOUSE_PRESSED :
            {
              // The flag is recalculated on every press, so a drag is only armed when the press
              // falls on a selected row inside one of dragEnabledColumns.
              dragArmed = false;
              int rowIndex = getRowIndexAtPosition(evt.getPoint());
              // If dragEnabledColumns is null, no column can arm a drag even though dragging is
              // enabled.
              if (isRowSelected(rowIndex) && this.dragEnabledColumns != null) {
                int colIndex = getColumnIndexAtPosition(evt.getPoint());
                for (int i = 0; i < this.dragEnabledColumns.length; i++) {
                  if (this.dragEnabledColumns[i] == colIndex) {
                    dragArmed = true;
                    break;
                  }
                }
              }
            }
            break;
          case MouseEvent.MOUSE_RELEASED :
            // Release ends the drag state but keeps draggedRow and droppedRow; resetDragState()
            // clears those.
            dragArmed = false;
            dragInProgress = false;
            break;
        }
      }
      // Drag flags are set before JTable handles the event, so its drag gesture code already sees
      // the overridden getDragEnabled().
      super.processMouseEvent(evt);
    } // end processMouseEvent()

    /*
     * processMouseMotionEvent (overridden)
     *
     * Records the dragged row when a drag starts.
     */
    protected void processMouseMotionEvent(MouseEvent evt) {
      // This override of getDragEnabled() is false until a press armed the drag, so motion events
      // outside an armed drag do not start drag tracking.
      if (getDragEnabled()) {
        switch (evt.getID()) {
          case MouseEvent.MOUSE_DRAGGED :
            // Only the first drag event of a gesture records the start row; later motion leaves
            // draggedRow unchanged.
            if (!dragInProgress) {
              dragInProgress = true;
              draggedRow = getRowIndexAtPosition(evt.getPoint());
            }
            break;
        }
      }
      super.processMouseMotionEvent(evt);
    } // end processMouseMotionEvent()

    /*
     * setDragEnabled (overridden)
     *
     * Overridden so that a platform without dnd support only disables it.
     */
    public void setDragEnabled(boolean dndEnabled) {
      // After one UnsupportedOperationException, later calls do nothing, so drag stays at whatever
      // value was in effect.
      if (dragSupported) {
        try {
          super.setDragEnabled(dndEnabled);
        }
        catch(UnsupportedOperationException ex) {
          // Platform doesn't support dnd.
          dragSupported = false;
          Messages.debugMsg(50,
              "Drag and drop not supported!", ex);
        }
      }
    } // end setDragEnabled()

    /*
     * getDragEnabled (overridden)
     *
     * Implement CTable.getDragEnabled().
     *
     * Reminder:  dragArmed, which can only be set in processMouseEvent,
     * will reflect whether drag and drop is enabled.
     */
    public boolean getDragEnabled() {
      // Returns true only while a press in a drag-enabled column is armed, so JTable starts a drag
      // gesture only from there; the plain setting is read through super.getDragEnabled().
      return dragArmed && super.getDragEnabled();
    } // end getDragEnabled()

    /*
     * setDragEnabledColumns (overridden)
     *
     * Implement CTable.setDragEnabledColumns().
     */
    public void setDragEnabledColumns(int[] columns) {
      // The array is stored as given, not copied; later changes to it by the caller affect drag
      // arming.
      dragEnabledColumns = columns;
    } // end setDragEnabledColumns(int[])

    /*
     * getDragEnabledColumns (overridden)
     *
     * Implement CTable.getDragEnabledColumns().
     */
    public int[] getDragEnabledColumns() {
      return dragEnabledColumns;
    } // end getDragEnabledColumns()

    /*
     * setTransferHandler (overloaded)
     *
     * Implement CTable.setTransferHandler().
     */
    public void setTransferHandler(CTransferHandler th) {
      setTransferHandler(new TransferHandlerAdapter(th));
    } // end setTransferHandler(CTransferHandler)

    /*
     * isNonEditableCellEnabled (overridden)
     *
     * Implement CTable.isNonEditableCellEnabled().
     */
    public boolean isNonEditableCellEnabled() {
      return this.nonEditableEnabled;
    } // end isNonEditableCellEnabled()

    /*
     * setNonEditableCellEnabled (overridden)
     *
     * Implements CTable.setNonEditableCellEnabled().
     */
    public void setNonEditableCellEnabled(boolean enabled) {
      this.nonEditableEnabled = enabled;
    } // end setNonEditableCellEnabled(boolean)

    /*
     * setHeaderAutoCheck (overridden)
     *
     * Implements CTable.setHeaderAutoCheck().
     */
    public void setHeaderAutoCheck(boolean headerAutoCheck) {
      this.headerAutoCheck = headerAutoCheck;
    } // end setHeaderAutoCheck(boolean)

    /*
     * stopCellEditing (overridden)
     *
     * Stops the cell editing of the given cell.
     */
    public boolean stopCellEditing(int row, int col) {

      // Get the cell editor
      CellEditor cellEditor = this.getCellEditor(row, col);

      // If we have a cell editor
      if (cellEditor != null) {
        return cellEditor.stopCellEditing();
      }

      // No cell editor to stop
      return false;
    } // end stopCellEditing(int,int)

    /*
     * registerCheckColumns
     *
     * Find the auto-check columns and create the table model listener
     */
    private void registerCheckColumns(Object[] columnTitles) {
      // Create the column indexes
      Vector columns = new Vector();

      // Find the auto-check columns and create the table model listener
      for (int i = 0; i < columnTitles.length; i++) {
        // Only TriStateCheckBox titles become auto-check columns; checkHeaders[i] pairs with
        // checkColumns[i] by position.
        if (columnTitles[i] instanceof TriStateCheckBox) {
          // checkHeaders is started anew on each call, so it pairs with checkColumns.
          if (columns.isEmpty()) {
            this.checkHeaders = new Vector();
          }
          this.checkHeaders.addElement(columnTitles[i]);
          columns.addElement(new Integer(i));
        }
      }

      // If no check titles are found, checkColumns keeps any earlier value instead of being
      // cleared.
      if (columns.size() > 0) {
        this.checkColumns = new int[columns.size()];
        for (int i = 0; i < this.checkColumns.length; i++) {
          this.checkColumns[i] = ((Integer) columns.elementAt(i)).intValue();
        }
      }

      // Add the check header mouse listener and model listeners
      if (this.checkColumns != null) {
        // The mouse and model listeners are added on the first call only; setModel() moves the
        // model listener to a new model.
        if (this.modelListener == null) {
          // Add the mouse listener
          this.addTableHeaderMouseListener(
            new HeaderClickHandler());

          // Get the table model
          TableModel tableModel = this.getModel();

          // Create and add the model listener
          this.modelListener = new ModelChangeListener();
          tableModel.addTableModelListener(this.modelListener);
        }

        // Re-sync the header, check the check status
        this.syncCheckColumns();
      }

    } // end registerCheckColumns(Object[])

    /*
     * syncCheckColumns
     *
     * Make sure the header states match the model. If necessary,
     * modify the header.
     */
    private void syncCheckColumns() {

      if (this.checkColumns == null) {
        return;
      }

      boolean changed = false;
      for (int i = 0; i < this.checkColumns.length; i++) {
        TriStateCheckBox headerRenderer =
            (TriStateCheckBox) this.checkHeaders.elementAt(i);
        int headerState = computeColumnState(this.checkColumns[i], headerRenderer.getState());
        if (headerState != headerRenderer.getState()) {
          changed = true;
          headerRenderer.setState(headerState);
          // Header state changes need the header value set again, so the column shows the updated
          // box.
          this.updateColumnHeader(this.checkColumns[i], headerRenderer);
        }
        // Once one column changed, the layout refresh runs on this and every later pass of the
        // loop.
        if (changed) {
          this.updateLayout();
        }
      }
    } // end syncCheckColumns()

    /*
     * Get the check header by column index.
     */
    private TriStateCheckBox getCheckHeader(int column) {
      TriStateCheckBox headerRenderer = null;

      if (this.checkColumns != null) {
        for (int i = 0; i < this.checkColumns.length; i++) {
          if (this.checkColumns[i] == column) {
            headerRenderer = (TriStateCheckBox) this.checkHeaders.elementAt(i);
            break;
          }
        }
      }

      return headerRenderer;
    } // end getCheckHeader()

    /*
     * Compute the column state: 0 if any Boolean cell is false, the common
     * state of the tri-state cells, or defaultState if they differ.
     */
    private int computeColumnState(int column, int defaultState) {
      TableModel tableModel = this.getModel();

      // With no rows the column reports state 1, which counts as checked.
      int primeState = 1;
      int numRows = tableModel.getRowCount();
      int numColumns = tableModel.getColumnCount();

      if (numRows > 0 && numColumns > 0) {
        for (int i = 0; i < numRows; i++) {
          Object cellValue = tableModel.getValueAt(i, column);
          // A single false Boolean gives state 0 at once; if every Boolean is true the state stays
          // 1.
          if (cellValue instanceof Boolean) {
            Boolean booleanValue = (Boolean) cellValue;
            if (booleanValue != null && booleanValue.booleanValue() == false) {
              primeState = 0;
              break;
            }
          }
          else if (cellValue instanceof TriStateCheckBox) {
            // Tri-state cells take the state of row 0; any later row that differs yields
            // defaultState, so mixed columns keep the header's current state.
            if (i == 0) {
              primeState = ((TriStateCheckBox) cellValue).getState();
            }
            else if (primeState != ((TriStateCheckBox) cellValue).getState()) {
              primeState = defaultState;
              break;
            }
          }
        }
      }

      return primeState;
    } // end computeColumnState(int, int)

    /*
     * Check if a point is within the check box.
     */
    private boolean isPointInCheckBox(JCheckBox checkBox, Point point) {

      // Get the bounds
      Rectangle bounds = checkBox.getBounds();

      // Get the preferred size
      Dimension preferredSize = checkBox.getPreferredSize();

      // Get the default size
      int boxSize = Math.min(preferredSize.width, preferredSize.height);

      // Get the alignment
      int alignment = checkBox.getHorizontalAlignment();

      // Calculate the origin
      int x = bounds.x;
      // The box is assumed to sit at the top of the cell, so the vertical test covers only the
      // first boxSize pixels.
      int y = bounds.y;

      // Align the box
      switch (alignment) {

        case SwingConstants.CENTER:
          // For a 100-pixel cell and a 20-pixel box, CENTER puts the box at x + 40; RIGHT puts it
          // at x + 80.
          x += (bounds.width / 2) - (boxSize / 2);
          break;

        case SwingConstants.RIGHT:
          x += bounds.width - boxSize;
          break;
      }

      // Check if the point is within the bounds
      if (point.x >= x && point.x <= x + boxSize &&
        point.y >= y && point.y <= y + boxSize) {
        return true;
      }

      // The point is not within the checkbox
      return false;
    } // end isPointInCheckBox(JCheckBox, Point)

    /*
     * resetDragState
     *
     * Reset the drag state of the table.
     */
    void resetDragState() {
      // Called from outside this class, since JTable's own release handling does not reset the row
      // indexes.
      this.dragInProgress = false;
      this.draggedRow = -1;
      this.droppedRow = -1;
      repaint();
    } // end resetDragState()

    /*
     * changeSelection (overridden)
     *
     * Overridden so we can leave selection as is, if dragInProgress,
     * and track the droppedRow instead.
     */
    public void changeSelection(int rowIndex, int columnIndex,
      boolean toggle, boolean extend) {
      // During a drag, selection requests only move the drop target, so the rows being dragged
      // stay selected.
      if (!dragInProgress) {
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
        droppedRow = -1;
      }
      else {
        // Unlike setRowSelectionInterval(), this path does not repaint when the drop row moves.
        if (droppedRow != rowIndex) {
          droppedRow = rowIndex;
        }
      }
    } // end changeSelection(int, int, boolean, boolean)

    /*
     * setRowSelectionInterval (overridden)
     *
     * Overridden so we can leave selection as is, if dragInProgress,
     * and track the droppedRow instead.
     */
    public void setRowSelectionInterval(int rowIndex0, int rowIndex1) {
      if (!dragInProgress) {
        super.setRowSelectionInterval(rowIndex0, rowIndex1);
        droppedRow = -1;
      }
      else {
        if (droppedRow != rowIndex0) {
          droppedRow = rowIndex0;
          repaint();
        }
      }
    } // end setRowSelectionInterval(int, int)

    /*
     * setColumnSelectionInterval (overridden)
     *
     * Overridden so we can leave selection as is.
     */
    public void setColumnSelectionInterval(int columnIndex0, int columnIndex1) {
      // During a drag column selection requests are ignored, and droppedRow is left unchanged.
      if (!dragInProgress) {
        super.setColumnSelectionInterval(columnIndex0, columnIndex1);
        droppedRow = -1;
      }
    } // end setColumnSelectionInterval(int, int)

    /*
     * getDraggedRow
     *
     * The row where the current drag started, because selection is not
     * changed on drag.
     */
    public int getDraggedRow() {
      return draggedRow;
    }

    /*
     * getDroppedRow
     *
     * Corollary to getDraggedRow.
     */
    public int getDroppedRow() {
      return droppedRow;
    } // end getDroppedRow()

    /*
     * paint (overridden)
     *
     * Draws the drop indicator over the table while dragging.
     */
    public void paint(Graphics g) {
      super.paint(g);
      // The indicator is painted after the table, so it lies on top of the cells.
      if (droppedRow != -1) {
        drawDropIndicator(g);
      }
    } // end paint(Graphics)

    /*
     * Draw the drop indicator on the table, using
     * droppedRow.
     */
    private void drawDropIndicator(Graphics g) {
      int numCols = getColumnCount();
      Rectangle cellRect = null;
      Rectangle bounds = null;
      // Draw a dotted rectangle around the dropped row
      for (int col = 0, cols = numCols; col < cols; ++col) {
        cellRect = getCellRect(droppedRow, col, true);
        if (bounds == null) {
          bounds = cellRect;
        }
        else {
          bounds.add(cellRect);
        }
      }
      if (bounds != null) {
        if (g instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D) g;
          Stroke oldStroke = g2.getStroke();
          Stroke stroke = new BasicStroke(1,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 5, new float[] {2, 2}, 2);
          g2.setStroke(stroke);
          // Width and height are reduced by 2 so the dashed line stays inside the row bounds.
          g.drawRect(bounds.x, bounds.y, bounds.width - 2, bounds.height - 2);
          g2.setStroke(oldStroke);
        }
        else {
          g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
      }
    } // end drawDropIndicator(Graphics)

    /*
     * Private inner classes
     */

    /**
     * CellEditorAdapter
     *
     * Adapter class for CTableCellEditor.
     */
    class CellEditorAdapter
        extends BaseCellEditor
        implements TableCellEditor {

      private CTableCellEditor delegate = null;

      // Constructor
      public CellEditorAdapter(CTableCellEditor delegate) {
        this.delegate = delegate;
      } // end constructor CellEditorAdapter(CTableCellEditor)

      // Implements TableCellEditor
      // Sets an initial value for the editor.
      public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int rowIndex, int columnIndex) {
        return delegate.getTableCellEditorComponent((CTable) table, value, isSelected,
          rowIndex, columnIndex);
      } // end getTableCellEditorComponent(JTable, Object, boolean, int, int)

      // Implements TableCellEditor
      // Gets the value contained in the editor.
      public Object getCellEditorValue() {
        return delegate.getCellEditorValue();
      } // end getCellEditorValue()

      // Implements CellEditor
      public boolean stopCellEditing() {
        // Editing-stopped events are only sent when the delegate agrees to stop; otherwise editing
        // continues.
        if (delegate.stopCellEditing()) {
          fireEditingStopped();
          return true;
        }
        else {
          return false;
        }
      } // end stopCellEditing()
    }

    /**
     * This is the listener code to enable column auto-checking
     * via the header.
     */
    private class HeaderClickHandler
        extends MouseAdapter {

      /*
       * mouseClicked
       */
      public void mouseClicked(MouseEvent evt) {

        // Check if the event has been consumed
        if (evt.isConsumed()) {
          // Nothing to do here
          return;
        }

        // Get the clicked column
        int column = getColumnIndexAtPosition(evt.getPoint());

        // Get the header check box
        TriStateCheckBox headerRenderer = getCheckHeader(column);

        // If we get a valid header
        if (headerRenderer != null && headerRenderer.isEnabled()) {
          // Check the header
          this.toggleColumn(headerRenderer, column);
        }

      } // end mouseClicked(MouseEvent)

      /*
       * toggleColumn
       *
       * Toggle the state of the table column check box.
       */
      private void toggleColumn(TriStateCheckBox headerRenderer, int column) {

        // Get the table model
        AbstractTableModel tableModel =
          (AbstractTableModel) getModel();

        // Get the number of rows
        int numRows = tableModel.getRowCount();

        // Get the column class
        String columnClass = null;

        // If there are no row, we think this is Boolean
        if (numRows > 0) {
          // The first row decides the column type; an empty model is treated as Boolean so the
          // header still toggles.
          columnClass =
            tableModel.getColumnClass(column).getName();
        }
        else {
          columnClass = Boolean.class.getName();
        }

        // Remove the model listener
        tableModel.removeTableModelListener(modelListener);

        // Set all the value in the selected column
        if (columnClass.equals(Boolean.class.getName())) {
          // Get the Boolean value for the XOR operation
          boolean checkState = !headerRenderer.isSelected();
          // Get the new cell value
          Boolean newValue =
              (checkState ? Boolean.TRUE : Boolean.FALSE);
          for (int i = 0; i < numRows; i++) {
            tableModel.setValueAt(newValue, i, column);
          }
          headerRenderer.setSelected(checkState);
        }
        else if (columnClass.equals(TriStateCheckBox.class.getName())) {
          int state = headerRenderer.getState();
          // Any state outside 0, 1 and 2 becomes 0.
          int newState = 0;
          // Cycle the header state 0 -> 1 -> 2 -> 0
          switch (state) {
            case 0 :
              newState = 1;
              break;
            case 1 :
              newState = 2;
              break;
            case 2 :
              newState = 0;
              break;
          }
          headerRenderer.setState(newState);
          // The cells receive an Integer state, not a TriStateCheckBox object;
          // computeColumnState() only reads TriStateCheckBox cell values.
          Integer newValue = new Integer(newState);
          for (int i = 0; i < numRows; i++) {
            tableModel.setValueAt(newValue, i, column);
          }
        }

        // Restore the model listener
        tableModel.addTableModelListener(modelListener);

        // Update the column
        updateColumnHeader(column, headerRenderer);

        // Update the layout
        updateLayout();

      } // end toggleColumn(TriStateCheckBox, int)
    }

    /*
     * ModelChangeListener
     */
    class ModelChangeListener
        implements TableModelListener {

      /**
       * Events with a column outside the check columns, including whole-row events, leave the
       * header unchanged.
       */
      public void tableChanged(TableModelEvent evt) {
        // Get the column in the event
        int column = evt.getColumn();

        // Get the check box renderer
        TriStateCheckBox headerRenderer = getCheckHeader(column);

        // If there is a header renderer
        if (headerRenderer != null) {
          // Compute the header state for the column
          int headerState = computeColumnState(column, headerRenderer.getState());
          // If the state is different
          if (headerState != headerRenderer.getState()) {
            // Update the header
            headerRenderer.setState(headerState);
            // Update the column header
            updateColumnHeader(column, headerRenderer);
            // Update the layout
            updateLayout();
          }
        }
      }
    }

    /*
     * CheckBoxCellEditor
     */
    public class CheckBoxCellEditor
        extends AbstractCellEditor
        implements ActionListener, TableCellEditor {

      private TriStateCheckBox headerRenderer = null;
      private SwingCheckBox checkBox = null;
      private String editCommand = "edit";
      private Object editValue = null;

      /*
       * Constructor
       */
      public CheckBoxCellEditor(SwingCheckBox checkBox) {
        this.checkBox = checkBox;
        this.checkBox.setActionCommand(this.editCommand);
        this.checkBox.addActionListener(this);
      }

      /*
       * Constructor
       */
      public CheckBoxCellEditor(TriStateCheckBox headerRenderer) {
        this.headerRenderer = headerRenderer;
        this.headerRenderer.setActionCommand(this.editCommand);
        this.headerRenderer.addActionListener(this);
      }

      /*
       * actionPerformed
       */
      public void actionPerformed(ActionEvent evt) {
        // If we have a edit command
        if (this.editCommand.equals(evt.getActionCommand())) {
          // Check if we got a header renderer
          if (this.headerRenderer != null) {
            // Get the tri-state check box
            CTriStateCheckBox checkBox =
              (CTriStateCheckBox) this.editValue;
            // Get the check state
            int state = checkBox.getState();
            // A cell in state 1 goes to 2 only in tri-state edit mode; in every other case,
            // including state 2, it returns to 0.
            int newState = 0;
            if (state == 0) {
              newState = 1;
            }
            else if (state == 1 &&
              checkBox.isTriStateEditMode()) {
              newState = 2;
            }
            // Set the header renderer state
            this.headerRenderer.setState(newState);
          }
          else if (this.editValue instanceof Boolean) {
            // The shared box is set to the opposite of the value being edited, so each click
            // inverts that cell.
            this.checkBox.setSelected(!((Boolean) this.editValue).booleanValue());
          }
          else if (this.editValue instanceof SwingCheckBox) {
            this.checkBox.setSelected(!((SwingCheckBox)this.editValue).isSelected());
          }
        }
        // Complete the editing
        this.fireEditingStopped();
      } // end actionPerformed(ActionEvent)

      /*
       * getCellEditorValue
       *
       * Get the check box state.
       */
      public Object getCellEditorValue() {
        if (this.headerRenderer != null) {
          return new Integer(this.headerRenderer.getState());
        }
        else { // a SwingCheckBox
          // Autoboxing returns a Boolean for the SwingCheckBox case.
          return this.checkBox.isSelected();
        }
      } // end getCellEditorValue()

      /*
       * getTableCellEditorComponent
       *
       * Get the table cell editor.
       */
      public Component getTableCellEditorComponent(JTable table,
        Object value, boolean isSelected, int rowIndex, int columnIndex) {
        this.editValue = value;
        // The value passed in is kept for actionPerformed(), which inverts it when the box is
        // clicked.
        return (this.headerRenderer != null ? this.headerRenderer : this.checkBox);
      } // end getTableCellEditorComponent(JTable, Object, boolean, int, int)

      /*
       * isCellEditable
       */
      public boolean isCellEditable(EventObject evt) {

        // Flag if a point is in the check box
        boolean inRegion = false;

        // Get the event source
        Object eventSource = evt.getSource();

        // If the source is a table and this is a mouse event
        if (eventSource instanceof SortableTable &&
          evt instanceof MouseEvent) {

          // Get the table
          SortableTable table = (SortableTable) eventSource;

          // Get the point for the event
          Point point = ((MouseEvent) evt).getPoint();

          // Get the rectangle
          Rectangle rect =
              table.getCellRect(table.rowAtPoint(point),
              table.columnAtPoint(point),
              false);

          // Get the active check box
          JCheckBox activeBox =
              (this.headerRenderer != null ? this.headerRenderer : this.checkBox);

          // Size the active check box
          activeBox.setBounds(rect);

          // Check if the point is in the active check box
          inRegion = isPointInCheckBox(activeBox, point);
        }

        // Return the check box region
        return inRegion;
      } // end isCellEditable(EventObject)
    } // end CheckBoxCellEditor

    /*
     * SelectionHandler
     */
    private class SelectionHandler
        implements ListSelectionListener {

      // The event source
      Object source = null;

      /*
       * Constructor
       */
      SelectionHandler(Object source) {
        super();
        this.source = source;
      } // end constructor(Object)

      public void valueChanged(ListSelectionEvent evt) {
        // Value of selection changed only if it is not in the process of being changed
        if (!evt.getValueIsAdjusting()) {
          // Get the selected row and column
          int row = getSelectedRow();
          int col = getSelectedColumn();

          // Create the action event
          TableActionEvent tbae = new TableActionEvent(source,
            ActionEvent.ACTION_PERFORMED,
            "Click",
            null,
            row,
            col,
            false);

          // Handle the event
          if (selectionEventsEnabled && actionListener != null) {
            actionListener.actionPerformed(tbae);
          }
        }
      } // end valueChanged(ListSelectionEvent)

    } // end SelectionHandler

    /**
     * DeselectableSelectionModel
     *
     * This class clears the selection when a value change is fired
     * without any changed range of rows.
     */
    private class DeselectableSelectionModel
        extends DefaultListSelectionModel {

      // The flag stores the index of the last changed row
      private int lastChangedRow = -1;

      /*
       * Constructor
       */
      public DeselectableSelectionModel() {
        super();
      }

      /*
       * fireValueChanged() with one boolean argument (overridden)
       *
       * Call the parent class implementation at first, then clear
       * the selection if no row change was recorded.
       */
      protected void fireValueChanged(boolean isAdjusting) {
        super.fireValueChanged(isAdjusting);
        // A final change with no range reported means no row changed, so the whole selection is
        // cleared; a click that leaves the selection as it was therefore deselects.
        if (!isAdjusting && this.lastChangedRow == -1) {
          // Clear all selection in the model
          clearSelection();
        }
        // Resetting after each notification means a range from an earlier event never prevents the
        // next clear.
        this.lastChangedRow = -1;
      } // end fireValueChanged(boolean)

      /*
       * fireValueChanged() with three arguments (overridden)
       *
       * Store the row index to the internal variable.
       */
      protected void fireValueChanged(int firstRow, int lastRow,
        boolean isAdjusting) {
        super.fireValueChanged(firstRow, lastRow, isAdjusting);
        // Every range-bearing notification records its last row, so the next plain notification is
        // not treated as a deselect.
        this.lastChangedRow = lastRow;
      } // end fireValueChanged(int,int,boolean)

    } // end DeselectableSelectionModel

} // end SortableTable
