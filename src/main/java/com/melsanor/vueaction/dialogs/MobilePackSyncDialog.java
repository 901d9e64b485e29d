/*
 * Lets the user tick which markups and which modified properties to send back to the DMS, each
 * list shown in its own checkbox table. buildDialog disables the update button, lays out both
 * tables and queues a job. That job fills the markup table, pairs each modified property with its
 * current DMS value, and enables the button only when there is something to commit; otherwise it
 * warns and closes. getSyncOptions then collects the ticked markups and the ticked properties,
 * rebuilding each property from its name and values alone.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.mrkaction.dialogs.PropertyTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/*
  Lists the markups and the modified properties that can be synchronized
  back to the DMS.
  The dialog closes with a warning when the DMS cannot be queried, or when
  there are neither markups nor properties to commit.
*/

public class MobilePackSyncDialog extends VueBasicDialog {

  /**
   * Preferred size in pixels of each table's scroll pane. The markup panel takes its height from
   * getPreferredHeight instead.
   */
  static final private int    TABLE_WIDTH = 400;
  static final private int    TABLE_HEIGHT = 140;
  /**
   * Width in pixels of column 0, the checkbox column, in both tables.
   */
  static final private int    CHECK_COLUMN_WIDTH = 25;
  static final private String [] BUTTON_LABELS =
  { "UPDATE", "CANCEL", "HELP" };
  static final private String TITLE_KEY = "SYNC_PACKNGO";
  // Constant keys used to locate resources
  static final private String NAME_KEY = "NAME";
  static final private String MODIFIED_VALUE_KEY = "MODIFIED_VALUE";
  static final private String ORIGINAL_VALUE_KEY = "ORIGINAL_VALUE";
  static final private String CURRENT_DMS_VALUE_KEY = "CURRENT_DMS_VALUE";
  static final private String SELECT_PROPERTIES_KEY = "SELECT_PROPERTIES";
  /**
   * Every property row starts ticked.
   */
  static final private boolean INITIAL_CHECKED = true;

  private CTable                    markupTable = null;
  private Property                  markupProperty = null;
  private PropertyTableModel        markupModel = null;
  private CTable                    propertyTable = null;
  private UpdatedPropertyTableModel propertyModel = null;
  /**
   * Cached children of the listing property, loaded once by getAllProperties.
   */
  private Property []               allProperties = null;
  private Property []               selectedProperties = null;

  public MobilePackSyncDialog(Window parent) {
    super(parent, TITLE_KEY, null, BUTTON_LABELS, false);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  } // MobilePackSyncDialog(Window)

  protected void buildDialog() {
    super.buildDialog();           // initialize, buttons ready
    // The update button stays disabled until the init job has filled both tables. It is enabled at
    // the end of doWork.
    getActionButtons() [0].setEnabled(false);
    addPanels();
    addInitJob();
  } // buildDialog()

  private void addInitJob() {
    // Filling the tables needs DMS queries, so it runs as a job in the performer's root job group
    // instead of inside buildDialog.
    getPerformer().getRootJobGroup().add( new Job("Init markup and property table") {
      public void doWork() {
        // The markup table is filled first because it does not depend on any DMS answer.
        populateMarkupTable();

        UpdatedPropertyTableEntry[] entries = buildPropertyEntries ();
        // A null result means the DMS gave no answer and aborts here. An empty array only means
        // there are no property rows.
        if (entries == null) {
          showWarning ("ERROR_CANNOT_SYNCH");
          close ();
          return;
        }
        populatePropertyTable(entries);

        // This check runs only after both models exist. propertyModel is created by
        // populatePropertyTable just above.
        if (markupModel.getRowCount() == 0 && propertyModel.getRowCount() == 0) {
          showWarning ("ERROR_NO_MARKUP_ATTR_TOCOMMIT");
          close ();
          return;
        }
        // Both tables are laid out again once their models and column titles are set.
        markupTable.updateLayout();
        propertyTable.updateLayout();

        getActionButtons() [0].setEnabled(true);

      } // doWork()
    }); // ...add(new Job()
  } // addInitJob()

  protected void addPanels() {
    // The markup table sits at the top of the center panel, and the property table takes the
    // remaining space.
    getCenterPanel().add(createMarkupPanel(), BorderLayout.PAGE_START);
    getCenterPanel().add(createPropertyPanel(), BorderLayout.CENTER);
  } // addPanels()

  private CPanel createPropertyPanel() {
    propertyTable = GUIFactory.createTable();
    // Unlike the markup panel, this panel's height is fixed at TABLE_HEIGHT and is not taken from
    // getPreferredHeight.
    return createTablePanel(propertyTable, SELECT_PROPERTIES_KEY, new Dimension (TABLE_WIDTH, TABLE_HEIGHT));
  } // createPropertyPanel()

    private void populatePropertyTable(UpdatedPropertyTableEntry[] entries) {
    propertyModel = new UpdatedPropertyTableModel(entries);
    propertyTable.setModel(propertyModel);
    propertyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    propertyTable.setHeaderAutoCheck(true);
    propertyTable.setColumnTitles(getPropertyColumnTitles());
    // The widths follow the model's column order: checkbox 25, name 83, modified 93, original 93
    // and current DMS value 103 pixels.
    propertyTable.setPreferredColumnWidth(0, CHECK_COLUMN_WIDTH);
    final int DEF_COL_WIDTH = 93;
    propertyTable.setPreferredColumnWidth(1, DEF_COL_WIDTH - 10);
    propertyTable.setPreferredColumnWidth(2, DEF_COL_WIDTH);
    propertyTable.setPreferredColumnWidth(3, DEF_COL_WIDTH);
    propertyTable.setPreferredColumnWidth(4, DEF_COL_WIDTH + 10);

  } // populatePropertyTable(UpdatedPropertyTableEntry[])

  /**
   * Column 0's title is a tri-state checkbox component rather than text. The other four are
   * localized resource strings in the model's column order.
   */
  private Object [] getPropertyColumnTitles() {
    CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
    box.setState(1);
    return new Object [] {
      box,
      getResource(NAME_KEY),
      getResource(MODIFIED_VALUE_KEY),
      getResource(ORIGINAL_VALUE_KEY),
      getResource(CURRENT_DMS_VALUE_KEY)
    };
  } // getPropertyColumnTitles()

  // Returns an entry for each modified property that has a matching DMS property,
  // an empty array when there is nothing to show, or null when the DMS gives no answer
  private UpdatedPropertyTableEntry [] buildPropertyEntries() {
    Property [] props = getAllProperties();
    // With no listing property there is nothing to compare, so an empty array is returned without
    // asking the DMS.
    if (props == null) {
      return new UpdatedPropertyTableEntry [0];
    } // if
    props = filterModifiedProperties (props);
    // With nothing modified, one listing request still goes to the DMS. This way an unreachable
    // DMS is reported as null instead of being treated as nothing to commit.
    if (props == null || props.length == 0) {  // No modified properties
      // The purpose of this is to check that a response is received from the DMS.
      Property tmpProp = new Property ("CSI_ListAllProperties");
      Property [] resp = fetchPropertiesFromDms(new Property [] {tmpProp});
      if (resp == null) {
        return null;
      } // if
      return new UpdatedPropertyTableEntry [0];
    } // if
    // The result is parallel to props: slot i holds the DMS counterpart of props[i], or null if
    // there is none.
    Property [] realMatchingProps = matchDmsProperties(props);
    if (realMatchingProps == null) {
      return null;
    } // if
    // Only properties with a DMS counterpart become rows. For example, modified A, B and C where
    // the DMS knows only A and C give two entries, A and C, in that order.
    ArrayList result = new ArrayList(props.length);
    for (int i = 0; i < props.length; i++) {
      if (props[i] != null && realMatchingProps[i] != null) {
        result.add(new UpdatedPropertyTableEntry (true, props[i], realMatchingProps[i]));
      } // if
    } // for
    return (UpdatedPropertyTableEntry []) result.toArray(new UpdatedPropertyTableEntry[result.size()]);
  } // buildPropertyEntries()

  // Get all properties that were modified, i.e. that have original values.
  private Property [] filterModifiedProperties(Property [] props) {

    ArrayList result = new ArrayList ();
    for (int i = 0; i < props.length; i++) {
      // A property counts as modified when it has original values. One whose original values are
      // null is dropped.
      if (props[i].getOriginalValues() != null) {
        result.add(props[i]);
      } // if
    } // for
    return (Property []) result.toArray (new Property [result.size()]);
  } // filterModifiedProperties(Property [])

  private Property [] getAllProperties() {
    // The children are cached only once the listing property is found. A missing property returns
    // null and is looked up again on the next call.
    if (allProperties == null) {
      Property tmpProp = getPerformer().getProperty("CSI_ListAllProperties");
      if(tmpProp == null) {
        return null;
      } // if
      allProperties = tmpProp.getChildren();
    } // if
    return allProperties;
  } // getAllProperties()

 /*
    Pairs each property with the DMS property of the same name.
    A property without a match in the DMS leaves a null entry.
  */
  private Property [] matchDmsProperties(Property [] props) {
    // The DMS answer may come back in any order or be shorter, so it is matched back to props by
    // name below.
    Property [] realMatchingProps = fetchPropertiesFromDms(props);
    if (realMatchingProps == null) {
      return null;
    } // if
    Property [] result = new Property[props.length];
    for (int i = 0; i < props.length; i++) {
      String name = props[i].getName();
      // Each property scans the whole answer and takes the first entry with the same name. So n
      // properties and m answers cost up to n times m comparisons.
      for (int j = 0; j < realMatchingProps.length; j++) {
        if (name.equals( realMatchingProps[j].getName())) {
          result[i] = realMatchingProps[j];
          break;
        } // if
      } // for
    } // for
    return result;
  } // matchDmsProperties(Property [])

  private Property [] fetchPropertiesFromDms (Property [] props) {
    // Ask the DMS by name only, without local values or children.
    Property [] namesOnly = new Property [props.length];
    for (int i = 0; i < namesOnly.length; i++) {
      namesOnly[i] = new Property (props[i].getName());
    } // for
    // Callers treat a null result here as no answer from the DMS.
    return getPerformer().getController().getPropertiesFromDMS(namesOnly);
  } // fetchPropertiesFromDms(Property [])

  private Property [] excludeOriginalProperties (Property [] props) {
    if (props == null || props.length == 0) {
      return new Property [0];
    } // if
    ArrayList result = new ArrayList (props.length);
    for (int i = 0; i < props.length; i++) {
      // Markups whose Original child has the value "true" are dropped. Markups without that child,
      // or with any other value, are kept.
      Property oChild = props[i].getFirstChildWithName("Original");
      if (oChild == null || (! oChild.getValue().equals("true"))) {
        result.add(props[i]);
      } // if
    } // for
    return (Property []) result.toArray(new Property [result.size ()]);
  } // excludeOriginalProperties(Property [])

  private void populateMarkupTable() {
    Property           listProp = getMarkupProperty();
    // Column widths, keys and localized names all come from the markup listing property through
    // MobilePackDialog's static helpers, so they stay in the same order.
    int []             widths = MobilePackDialog.getDisplayWidths(listProp);
    String []          keys = MobilePackDialog.getDisplayKeys(listProp);
    String []          columns = MobilePackDialog.getLocalizedDisplayNames(listProp);
    Property []        markupProps = listProp.getChildrenWithName("Markup");
    markupProps = excludeOriginalProperties (markupProps);

    // Every markup row starts ticked, matching the property rows.
    markupModel = new PropertyTableModel (columns, keys, markupProps, true);
    markupModel.setAllChecked(true);

    markupTable.setModel(markupModel);
    markupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // The titles array is one longer than the column names. Index 0 gets the checkbox header and
    // the names shift right by one; for example, three columns give four titles.
    Object [] titles = new Object [columns.length+1];
    CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
    box.setState(1);
    titles[0] = box;
    System.arraycopy (columns, 0, titles, 1, columns.length);

    markupTable.setHeaderAutoCheck(true);
    markupTable.setColumnTitles(titles);
    // The listed widths apply from column 1 onward, because column 0 is the checkbox column.
    setColumnWidths (markupTable, widths);
  } // populateMarkupTable()

  private Property getMarkupProperty() {
    if (markupProperty == null) {
      markupProperty = getPerformer().getMarkupProperty(true);
    } // if
    return markupProperty;
  } // getMarkupProperty()

  /**
   * This sets the markup panel's height and can be overridden. The property panel ignores it.
   */
  protected int getPreferredHeight() {
    return TABLE_HEIGHT;
  } // getPreferredHeight()

  private CPanel createMarkupPanel() {
    markupTable = GUIFactory.createTable();
    return createTablePanel (markupTable, "SELECT_MARKUP",
                             new Dimension (TABLE_WIDTH, getPreferredHeight()));
  } // createMarkupPanel()

  private CPanel createTablePanel(CTable table, String title, Dimension size) {
    CScrollPane scroller = GUIFactory.createScrollPane();
    scroller.setViewportView(table);
    scroller.setPreferredSize(size);
    CPanel panel = buildBorderedPanel(title);
    panel.setLayout(new BorderLayout());
    panel.add(scroller, BorderLayout.CENTER);
    return panel;
  } // createTablePanel(CTable, String, Dimension)

  public MobilePackSyncOptions getSyncOptions() {
    MobilePackSyncOptions opts = new MobilePackSyncOptions ();

    // Both models exist only once the init job has filled the tables, so this relies on that job
    // having run.
    opts.setUpdatedMarkups (getUpdatedMarkups());
    opts.setUpdatedProperties (getUpdatedProperties());

    return opts;
  } // getSyncOptions()

  private Property [] getUpdatedMarkups () {
    return markupModel.getCheckedProperties();
  } // getUpdatedMarkups()

  private Property [] getUpdatedProperties () {
    // getSelectedEntries follows the table's current sort order, so the properties come back in
    // displayed order.
    UpdatedPropertyTableEntry [] entries = propertyModel.getSelectedEntries ();
    Property [] props = new Property [entries.length];
    for (int i = 0; i < entries.length; i++) {
      // Only the name and values are kept, so no children of the local property are sent.
      props[i] = entries[i].getProperty ();
      // Remove all children!
      props[i] = new Property (props[i].getName (), props[i].getValues());
    } // for
    return props;
  } // getUpdatedProperties()


  private void setColumnWidths(CTable table, int [] widths) {
    // 8 pixels per letter is the fallback when the font metrics cannot be read. Any Throwable from
    // that lookup is swallowed.
    int letterWidth = 8;
    try {
      letterWidth = getFontMetrics(table.getFont()).charWidth('a');
    } catch (Throwable e) {
    } // try/catch

    table.setPreferredColumnWidth(0, CHECK_COLUMN_WIDTH);

    for (int i=0; i<widths.length; i++) {
      // Widths are counted in letters. For example, 10 letters at 7 pixels each give 10 * 7 + 10 =
      // 80 pixels, set on column i+1 because column 0 holds the checkbox.
      table.setPreferredColumnWidth(i+1, widths[i] * letterWidth + 10);
    } // for
  } // setColumnWidths(CTable, int[])

    // Each object will represent a property, its original,
    // modified and current values
    private class UpdatedPropertyTableEntry {
      /**
       * Starts from INITIAL_CHECKED, and afterwards only setValueAt on column 0 changes it.
       */
      private boolean     selected = INITIAL_CHECKED;
      private Property    property;
      private Property    dmsProperty;

      public UpdatedPropertyTableEntry (boolean selected, Property property, Property dmsProperty) {
        this.property = property;
        this.dmsProperty = dmsProperty;
      } // UpdatedPropertyTableEntry(boolean, Property, Property)

      public Property getProperty () {
        return property;
      } // getProperty()

      /**
       * Returned boxed, so getValueAt gives a Boolean for column 0 and getColumnClass reports
       * Boolean for it.
       */
      public Boolean isSelected() {
        return selected ? Boolean.TRUE : Boolean.FALSE;
      } // isSelected()
      public void setSelected(Boolean b) {
        selected = b.booleanValue();
      } // setSelected(Boolean)
      public String getName() {
        return this.property.getName();
      } // getName()
      public String getValueText() {   // modified value
        return joinValues(property.getValues());
      } // getValueText()
      public String getOriginalValueText() {
        return joinValues(property.getOriginalValues());
      } // getOriginalValueText()

      public String getDmsValueText() {
        return joinValues(dmsProperty.getValues());
      } // getDmsValueText()

      /**
       * Joins the values with a comma and a space, for example {"a", "b"} gives "a, b". A null or
       * empty array gives "".
       */
      private String joinValues (String [] values) {
        String result = "";
        if (values != null && values.length > 0) {
          for (int i = 0; i < values.length; i++) {
            result += values[i] + (i == values.length-1 ? "" : ", ");
          } // for
        } // if
        return result;
      } // joinValues(String [])
    } // class UpdatedPropertyTableEntry

    // Model for table which has entries that contain
    // properties with their associated 'changes'.
    private class UpdatedPropertyTableModel implements CSortableTableModel {
      private static final int COLUMN_SELECTED = 0;
      private static final int COLUMN_NAME = 1;
      private static final int COLUMN_MODIFIED = 2;
      private static final int COLUMN_ORIGINAL = 3;
      private static final int COLUMN_CURRENT = 4;
      private static final int COLUMN_LIMIT = 5;
    private UpdatedPropertyTableEntry[] entries = null;

    public UpdatedPropertyTableModel(UpdatedPropertyTableEntry[] entries) {
      if(entries != null) {
        this.entries = entries;
      } // if
    } // UpdatedPropertyTableModel(UpdatedPropertyTableEntry [])

    /**
     * Entries are collected in their current order, which setOrder changes when the table is
     * sorted.
     */
    public UpdatedPropertyTableEntry [] getSelectedEntries() {
      ArrayList result = new ArrayList ();
      for (int i = 0; i < entries.length; i++) {
        if (entries[i].isSelected()) {
          result.add(entries[i]);
        } // if
      } // for
      return (UpdatedPropertyTableEntry []) result.toArray(new UpdatedPropertyTableEntry [result.size()]);
    } // getSelectedEntries()

    // Sortable interface
    public boolean sortable(int col) {
      // The checkbox column is the only one that cannot be sorted.
      return col != COLUMN_SELECTED;
    } // sortable(int)
    public Object getComparableValueAt(int row, int col) {
      return getValueAt(row, col);
    } // getComparableValueAt(int, int)
    /**
     * Returns true when first belongs at or before second. A null first goes before anything, a
     * null second goes after, strings compare lexicographically ("Area" before "Box"), and any
     * other pair counts as already in order.
     */
    public boolean compare(Object first, Object second) {
        if (first == null) {
          return true;
        } // if
        if (second == null) {
          return false;
        } // if
        if (first instanceof String && second instanceof String) {
          return ((String) first).compareTo((String) second) <= 0;
        } // if
        return true;
    } // compare(Object, Object)
    /**
     * order[i] is the old row index that moves to row i. For example, {2, 0, 1} puts old row 2
     * first and old row 0 second.
     */
    public void setOrder(int[] order) {
      UpdatedPropertyTableEntry[] resorted = new UpdatedPropertyTableEntry[entries.length];
      for (int i=0; i<resorted.length; i++) {
        resorted[i] = entries[order[i]];
      } // for
      entries = resorted;
    } // setOrder(int[])

    // TableModel interface
    public int getRowCount() {
      return entries.length;
    } // getRowCount()
    public int getColumnCount() {
      // Selected, name, value, original, dms value
      return COLUMN_LIMIT;
    } // getColumnCount()
    public String getColumnName(int index) {
      // The header text comes from setColumnTitles, so the model gives no names of its own.
      return "";
    } // getColumnName(int)
    public Class getColumnClass(int index) {
      // The class is read from the value in row 0. For column 0 that is Boolean.
      return getValueAt(0, index).getClass();
    } // getColumnClass(int)
    public boolean isCellEditable(int row, int col) {
      // Only the checkbox column is editable. The value columns are display-only.
      return col == 0;
    } // isCellEditable(int, int)
    public Object getValueAt(int row, int col) {
      switch (col) {
        default:                 { return null; }
        case COLUMN_SELECTED:    { return entries[row].isSelected();            }
        case COLUMN_NAME:        { return entries[row].getName();               }
        case COLUMN_MODIFIED:    { return entries[row].getValueText();    }
        case COLUMN_ORIGINAL:    { return entries[row].getOriginalValueText();  }
        case COLUMN_CURRENT:     { return entries[row].getDmsValueText();         }
      } // switch
    } // getValueAt(int, int)
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            // The checkbox editor hands back a Boolean, which is unboxed into the entry's selected
            // flag.
            entries[row].setSelected((Boolean)value);
        } // if
    } // setValueAt(Object, int, int)
  } // class UpdatedPropertyTableModel

} // MobilePackSyncDialog

// end of file
