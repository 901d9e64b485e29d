/*
 * Shows a table of string values with a tick box per row and returns the ticked values, plus any
 * typed into a new-value field. The constructor merges the fixed choices with the
 * semicolon-separated initial value into items and ticks the values that came from the initial
 * value. buildLayout then attaches the inner MultiValueModel, which reads and writes the dialog's
 * items and selected arrays directly, including when the table reorders them. getSelectedValues
 * reads the same arrays, and the new-value field exists only when multiSelect is false.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JTable;

class MultiValueDialog extends BaseDialog
  implements ActionListener
{
  private CTable table = null;
  private MultiValueModel model = null;
  private CTextField newValueField = null;
  /**
   * items and selected are parallel arrays of equal length; setOrder permutes both together so
   * that each tick stays with its value.
   */
  private String[] items;
  private boolean[] selected;
  private CButton okButton;
  private boolean multiSelect;
  private CButton cancelButton;

  public MultiValueDialog(Frame owner, String title, String[] choices, String initialValue, boolean mSelect)
  {
    super(owner, title);
    this.okButton = GUIFactory.createButton();
    this.cancelButton = GUIFactory.createButton();

    // This must run before buildLayout, because the model takes its row count from items.
    loadSelection(choices, initialValue);
    // Must be assigned before buildLayout, which decides from it whether to build the new-value
    // field.
    this.multiSelect = mSelect;
    setResizable(true);
    setLocationRelativeTo(owner);
    buildLayout();
  }

  /**
   * Only OK sets a positive result; Cancel closes without setting it.
   */
  public void actionPerformed(ActionEvent ev) {
    Object source = ev.getSource();
    if (source == this.okButton) {
      setResult(true);
      close();
    }
    else if (source == this.cancelButton) {
      close();
    }
  }

  /**
   * For example, choices {A, B} with selection "B; C" gives items {A, B, C} and selected {false,
   * true, true}.
   */
  private void loadSelection(String[] choices, String selection) {
    Vector items = new Vector();
    String[] cells = parseList(selection);
    addUnique(choices, cells, items);
    this.items = new String[items.size()];
    items.copyInto(this.items);
    this.selected = new boolean[items.size()];
    // cells is null when the selection is null or holds no tokens, and then nothing is ticked.
    for (int i = 0; (cells != null) && (i < cells.length); i++) {
      int index = items.indexOf(cells[i]);
      if (index >= 0)
        this.selected[index] = true;
    }
  }

  protected void buildLayout()
  {
    this.table = GUIFactory.createTable();
    this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.table.setColumnReorderingAllowed(false);
    this.model = new MultiValueModel();
    this.table.setModel(this.model);
    this.table.setHeaderAutoCheck(true);
    this.table.setColumnTitles(new Object[] { GUIFactory.createTriStateCheckBox(), this.model.columnNames[1] });
    this.table.setPreferredColumnWidth(0, 25);
    this.table.setPreferredColumnWidth(1, 170);
    CScrollPane sp = GUIFactory.createScrollPane();
    sp.setViewportView((Component) this.table);
    CPanel leftPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
    leftPanel.add((Component) sp);
    leftPanel.setPreferredSize(new Dimension(200, 200));
    CPanel middle;
    // Single-select mode puts the new-value field under the table, and this is the only place
    // newValueField is created.
    if (!this.multiSelect) {
      middle = GUIFactory.createPanel(new BorderLayout(5, 5));
      middle.add((Component) leftPanel, "Center");
      middle.add((Component) buildNewValuePanel(), "Last");
    }
    else {
      middle = leftPanel;
    }

    CPanel rightPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
    rightPanel.setBorder(null);
    rightPanel.add((Component) this.okButton);
    rightPanel.add((Component) this.cancelButton);

    this.okButton.addActionListener(this);
    this.cancelButton.addActionListener(this);

    this.okButton.setText(localize("OK"));
    this.cancelButton.setText(localize("CANCEL"));

    CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
    mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    mainPanel.add((Component) middle, "Center");
    mainPanel.add((Component) rightPanel, "After");
    getContentPane().add((Component) mainPanel, "Center");
    pack();
  }

  public boolean isMultiSelect()
  {
    return this.multiSelect;
  }

  /**
   * Returns null when nothing is ticked and nothing is typed. In single-select mode, typed values
   * are added after the ticked ones and duplicates are skipped: ticked {A} and typed "A; D" give
   * {A, D}.
   */
  public String[] getSelectedValues()
  {
    String[] v = null;
    int n = 0;
    for (int i = 0; i < this.selected.length; i++)
      if (this.selected[i]) {
        n++;
      }
    if (n > 0) {
      v = new String[n];
      int index = 0;
      for (int i = 0; i < this.selected.length; i++)
        if (this.selected[i]) {
          v[(index++)] = this.items[i];
        }
    }
    if (!this.multiSelect) {
      String[] addedValues = parseList(this.newValueField.getText());
      if ((addedValues != null) && (addedValues.length > 0)) {
        Vector items = new Vector();
        addUnique(v, addedValues, items);
        v = new String[items.size()];
        items.copyInto(v);
      }
    }
    return v;
  }

  public void setOkEnabled(boolean okEnabled)
  {
    this.okButton.setEnabled(okEnabled);
  }

  private CPanel buildNewValuePanel()
  {
    this.newValueField = GUIFactory.createTextField();
    CPanel p = GUIFactory.createPanel(new BorderLayout(5, 5));
    p.add((Component) GUIFactory.createLabel(localize("NEW_VALUE")), "First");
    p.add((Component) this.newValueField, "Center");
    return p;
  }

  /**
   * Every entry of a is appended as it is, even one repeated within a; an entry of b is appended
   * only if items does not already hold it.
   */
  private void addUnique(String[] a, String[] b, Vector items) {
    int i;
    if (a != null) {
      for (i = 0; i < a.length; i++) {
        items.addElement(a[i]);
      }
    }

    if (b != null)
      for (i = 0; i < b.length; i++)
        if (!items.contains(b[i]))
          items.addElement(b[i]);
  }

  /**
   * Splits on semicolons and trims each piece. StringTokenizer skips empty tokens, so "a;;b" gives
   * {a, b}, while " ; " gives two empty strings. Returns null for null input or input with no
   * tokens.
   */
  private String[] parseList(String list)
  {
    String[] v = null;
    if (list != null) {
      StringTokenizer st = new StringTokenizer(list, ";");
      int n = st.countTokens();
      if (n > 0) {
        v = new String[n];
        for (int i = 0; i < n; i++)
          v[i] = ((String)st.nextElement()).trim();
      }
    }
    return v;
  }

  /**
   * Falls back to the key itself when no localized text exists.
   */
  private String localize(String string) {
    String s = Resources.loadMrkDialogString(string);
    if (s == null)
      s = string;
    return s;
  }

  /**
   * Column 0 holds the editable tick and column 1 the value; only column 1 can be sorted.
   */
  class MultiValueModel implements CSortableTableModel
  {
    private String[] columnNames = { "", MultiValueDialog.this.localize("VALUES") };

    public MultiValueModel()
    {
    }

    public int getColumnCount()
    {
      return this.columnNames.length;
    }

    public int getRowCount()
    {
      return MultiValueDialog.this.items == null ? 0 : MultiValueDialog.this.items.length;
    }

    public Object getValueAt(int row, int col) {
      switch(col)  {
      case 0:
        return MultiValueDialog.this.selected[row] ? Boolean.TRUE : Boolean.FALSE;
      case 1:
        return MultiValueDialog.this.items[row];
      }
      return "";
    }

    public String getColumnName(int column)
    {
      return this.columnNames[column];
    }

    /**
     * The class is taken from row 0, Boolean for the tick column and String for the value column,
     * so this needs at least one item.
     */
    public Class getColumnClass(int columnIndex)
    {
      return getValueAt(0, columnIndex).getClass();
    }

    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }

    public void setValueAt(Object value, int row, int column)
    {
      if (column == 0)
        MultiValueDialog.this.selected[row] = ((Boolean)value).booleanValue();
    }

    public boolean sortable(int columnIndex)
    {
      return columnIndex == 1;
    }

    public Object getComparableValueAt(int row, int column) {
      Object value = getValueAt(row, column);
      if (value == null)
        value = "";
      return value;
    }

    /**
     * Returns true when o1 belongs at or before o2 by string order; a null o1 always sorts first.
     */
    public boolean compare(Object o1, Object o2) {
      if (o1 == null)
        return true;
      if (o2 == null)
        return false;
      return o1.toString().compareTo(o2.toString()) <= 0;
    }

    /**
     * order[i] is the old row placed at row i, so order {2, 0, 1} moves the old last row to the
     * top. New arrays are filled so that reads from the old ones are not disturbed during the
     * loop.
     */
    public void setOrder(int[] order) {
      String[] items = new String[MultiValueDialog.this.items.length];
      boolean[] selected = new boolean[MultiValueDialog.this.selected.length];
      for (int i = 0; i < order.length; i++) {
        items[i] = MultiValueDialog.this.items[order[i]];
        selected[i] = MultiValueDialog.this.selected[order[i]];
      }
      MultiValueDialog.this.items = items;
      MultiValueDialog.this.selected = selected;
    }

    /**
     * The column argument is ignored; every row is ticked or cleared.
     */
    public void setAllChecked(int column, boolean checked) {
      for (int i = 0; i < MultiValueDialog.this.selected.length; i++)
        MultiValueDialog.this.selected[i] = checked;
    }
  }
}
