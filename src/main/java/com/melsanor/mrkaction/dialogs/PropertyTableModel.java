package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CSortableTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Table Model class used for Property table.
 *
 */
public class PropertyTableModel implements CSortableTableModel {
  protected String[] columnTitles = new String[0];
  /**
   * Starts out sharing the empty titles array, so both are empty until configure replaces them.
   */
  protected String[] propertyNames = columnTitles;
  protected PropertyItem[] rows = new PropertyItem[0];
  private boolean checkable = false;
  private ActionListener changeListener = null;


// ==============================================================================================
// PropertyTableModel @ Section
// ==============================================================================================

  /**
   * Create a table model with no columns or rows.
   */
  public PropertyTableModel() {
  }

  /**
   * Create a table model with same titles as property names.
   * @param titles column titles
   */
  public PropertyTableModel(String[] titles, Property[] properties) {
    this(titles, titles, properties);
  }

  /**
   * Create a table model.
   * @param titles column titles
   * @param names property names
   * @param properties properties shown as rows
   */
  public PropertyTableModel(String[] titles, String[] names, Property[] properties) {
    this(titles, names, properties, false);
  }

  /**
   * Create a table model.
   * @param titles column titles
   * @param names property names
   * @param properties properties shown as rows
   * @param checkable whether checkboxes are used
   */
  public PropertyTableModel(String[] titles, String[] names, Property[] properties, boolean checkable) {
    configure(titles, names, properties, checkable);
  }

  /**
   * Re-initialize the table model.
   * @param titles column titles
   * @param names property names
   * @param properties properties shown as rows
   */
  public void initialize(String[] titles, String[] names, Property[] properties) {
    configure(titles, names, properties, false);
  }

  private void configure(String[] titles, String[] names, Property[] properties, boolean checkable) {
    this.columnTitles = titles;
    this.propertyNames = names;
    setCheckable(checkable);
    setProperties(properties);
  }

  public void setCheckable(boolean cbl) {
    checkable = cbl;
  }

  /**
   * A null array gives an empty model. Null entries inside the array are wrapped like any other
   * property.
   */
  protected void setProperties(Property[] props) {
    if (props == null) {
      rows = new PropertyItem[0];
      return;
    }
    rows = new PropertyItem[props.length];
    for (int i = 0; i < props.length; i++) {
      rows[i] = new PropertyItem(props[i]);
    }
  }

  /**
   * The result runs in the same order as the rows, so it also follows any sort applied through
   * setOrder.
   */
  public boolean[] getCheckedStates() {
    boolean[] states = new boolean[rows.length];
    for (int i = 0; i < rows.length; i++) {
      states[i] = rows[i].isEnabled();
    }
    return states;
  }

  public void setAllChecked(boolean value) {
    for (int i = 0; i < rows.length; i++) {
      rows[i].setEnabled(value);
    }
  }

  /**
   * Returns the live array, not a copy, so writes by callers change the model directly.
   */
  public PropertyItem[] getRows() {
    return rows;
  }

  public Property[] getProperties() {
    Property[] props = new Property[rows.length];
    for (int i = 0; i < rows.length; i++) {
      props[i] = rows[i].getProperty();
    }
    return props;
  }

  /**
   * Matches by reference, not equals(), so an equal but separate Property is not found.
   */
  public int indexOfProperty(Property prop) {
    for (int i = 0; i < rows.length; i++) {
      if (rows[i].getProperty() == prop) {
        return i;
      }
    }
    return -1;
  }

  public int getCheckedCount() {
    int count = 0;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null && rows[i].isEnabled()) {
        count++;
      }
    }
    return count;
  }

  public PropertyItem[] getCheckedRows() {
    Vector vec = new Vector();
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null && rows[i].isEnabled()) {
        vec.addElement(rows[i]);
      }
    }
    PropertyItem[] arr = new PropertyItem[vec.size()];
    vec.copyInto(arr);
    return arr;
  }

  /**
   * Rows that are checked but hold no property are skipped, so the result can be shorter than
   * getCheckedCount().
   */
  public Property[] getCheckedProperties() {
    Vector vec = new Vector();
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null && rows[i].isEnabled()) {
        if (rows[i].getProperty() != null) {
          vec.addElement(rows[i].getProperty());
        }
      }
    }
    Property[] arr = new Property[vec.size()];
    vec.copyInto(arr);
    return arr;
  }

  /**
   * Return number of columns.
   */
  public int getColumnCount() {
    // With checkboxes on, column 0 is the checkbox and the property columns move one place right.
    int count = propertyNames.length;
    if (checkable) {
      count++;
    }
    return count;
  }

  /**
   * Return number of rows.
   */
  public int getRowCount() {
    return rows.length;
  }

  /**
   * Get named property item for row.
   */
  public PropertyItem getRow(int row) {
    return rows[row];
  }

  /**
   * Return value of cell.
   */
  public Object getValueAt(int row, int col) {
    // An empty model returns null here, which makes getColumnClass return null and sortable return
    // false.
    if (rows.length == 0) {
      return null;
    }
    // Shifts the index so -1 is the checkbox column and 0 onward index propertyNames.
    if (checkable) {
      col--;
    }

    switch (col) {
    case -1:
      return rows[row].getEnabled();

    default:
      {
        String value = null;
        // Any failure while reading a value shows as an empty cell rather than stopping the table
        // from painting.
        try {
          value = (rows[row].getPropertyValue(propertyNames[col]));
        }
        catch (Throwable t) {
        }
        return value != null ? value : "";
      }
    }
  }


// ==============================================================================================
// CSortableTableModel @ Section
// ==============================================================================================

  /**
   * This typically returns the same as getValueAt except for columns that have
   * both value and label (number vs string).
   */
  public Object getComparableValueAt(int row, int col) {
    return getValueAt(row, col);
  }

  /**
   * Return class of column.
   * This determines the renderer/editor used by the table.
   */
  public Class getColumnClass(int col) {
    // The column type is taken from row 0 alone, so every row is assumed to hold the same type.
    Object firstValue = getValueAt(0, col);
    if (firstValue != null) {
      return firstValue.getClass();
    }
    return null;
  }

  /**
   * Return name of column.
   */
  public String getColumnName(int col) {
    if (checkable) {
      col--;
    }
    // The checkbox column has no title, so a single space stands in for it.
    if (col < 0) {
      return " ";
    }
    return columnTitles[col];
  }

  /**
   * Return whether cell is editable or not.
   */
  public boolean isCellEditable(int row, int col) {
    return checkable && col == 0;
  }

  /**
   * Set the value of a cell.
   */
  public void setValueAt(Object value, int row, int col) {
    // Only Boolean edits to the checkbox column are accepted. Other edits are dropped with no
    // notice.
    if (checkable && col == 0 && value instanceof Boolean) {
      Boolean enabled = (Boolean) value;
      rows[row].setEnabled(enabled);
      fireChanged();
    }
  }

  /**
   * Holds one listener only, so a new one replaces the old.
   */
  public void setChangeListener(ActionListener listener) {
    changeListener = listener;
  }

  public ActionListener getChangeListener() {
    return changeListener;
  }

  public void removeChangeListener(ActionListener listener) {
    if (changeListener == listener) {
      changeListener = null;
    }
  }

  private void fireChanged() {
    if (changeListener != null) {
      changeListener.actionPerformed(new ActionEvent(this, 0, "Table changed"));
    }
  }

  /**
   * Return whether column is sortable.
   * We determine the type of object in the column (resolve by looking at cell at row zero).
   * If string type, allow sorting; else don't allow.
   * @param col column index
   */
  public boolean sortable(int col) {
    Class cls = getColumnClass(col);
    if (cls == null) {
      return false;
    }
    return (cls.getName().equals("java.lang.String"));
  }

  /**
   * Sorting method.
   */
  public boolean compare(Object value1, Object value2) {
    // Counts equal strings as in order, so it returns true for equal values as well as ascending
    // ones.
    return (((String) value1).compareTo((String) value2) <= 0);
  }

  /**
   * Called when sort is finished with new order.
   */
  public void setOrder(int[] order) {
    PropertyItem[] oldOrder = getRows();
    PropertyItem[] newOrder = new PropertyItem[oldOrder.length];
    for (int i = 0; i < order.length; i++) {
      newOrder[i] = oldOrder[order[i]];
    }
    rows = newOrder;
  }
}
