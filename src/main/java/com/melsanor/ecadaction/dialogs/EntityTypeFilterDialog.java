package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewEntityTypeFilter;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Entity Type Filter Dialog.
 */
public class EntityTypeFilterDialog extends VueBasicDialog
{

  //  Private Static Constants

  private final static String attributesKey = "ENTITY_TYPE_ATTRIBUTES";
  private final static String selectionAttributeName = "Selection";
  private final static String visibleAttributeName = "Visible";

  private final static String titleKey = "ECAD_ENTITYTYPEFILTER";

  private final static int visibleColumnWidth = 75;
  private final static int selectionColumnWidth = 75;
  private final static int typeColumnWidth = 170;

  private static final int visibleColumnIndex = 0;
  private static final int selectionColumnIndex = 1;
  private static final int typeColumnIndex = 2;

  //  Private Static Variables

  private final static String[] buttonLabels =
  {
    "OK",
    "APPLY",
    "CLOSE",
  };

  //  Private Variables

  private EcadActionViewEntityTypeFilter typeFilter;
  private CTable table;
  private SelectionModel selectionModel;
  private Object[] columnData;

  /**
   * Constructor.
   * @param owner Parent window for this dialog.
   * @param typeFilter EcadActionViewEntityTypeFilter
   */
  public EntityTypeFilterDialog(Window owner, EcadActionViewEntityTypeFilter typeFilter)
  {
    super(owner, titleKey, null, buttonLabels, false);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    //  Make sure the dialog is non-modal.

    setModal(false);
    this.typeFilter = typeFilter;
  }

  /**
   * Builds the dialog.
   */
  protected void buildDialog()
  {
    super.buildDialog();

    table = GUIFactory.createTable();
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setColumnReorderingAllowed(false);
    table.addTableHeaderMouseListener(new HeaderMouseListener());
    table.addActionListener(this);

    CScrollPane scrollPane = GUIFactory.createScrollPane();
    // Width is the sum of the three preferred column widths plus one pixel each for two borders:
    // 75 + 75 + 170 + 2 = 322.
    scrollPane.setPreferredSize(new Dimension(visibleColumnWidth + selectionColumnWidth + typeColumnWidth + 1 + 1, 150));
    scrollPane.setViewportView((Component) table);
    addToCenter(scrollPane);

    //  Add entity types to the table.

    refreshTable();
  }

  //  Add entity types to the table.

  private void refreshTable()
  {
    //  Get the list of entity types from the type filter.

    String[] types = typeFilter.getEntityTypes();

    //  Get the visible and selection status to apply.

    Object[][] data = new Object[3][];
    // The flag arrays and the type array share row order, so row n of every column refers to
    // types[n].
    data[visibleColumnIndex] = getAttributeFlags(types, visibleColumnIndex);
    data[selectionColumnIndex] = getAttributeFlags(types, selectionColumnIndex);
    data[typeColumnIndex] = types;

    //  The model assumes the order of the columns in this array.

    String[] columnNames =
    {
      "",
      "",
      getResource("ECAD_ENTITYTYPES")
    };

    //  Create the model with all the entity types.

    selectionModel = new SelectionModel(data, columnNames);

    table.setModel(selectionModel);
    table.setAlignment(Boolean.class, SwingConstants.CENTER);

    //  Loop through the columns, check the visible and selection flags.
    //  Assume as true by default.

    Boolean[] visibilityData = (Boolean[])data[visibleColumnIndex];
    Boolean[] selectionData = (Boolean[])data[selectionColumnIndex];

    Boolean visibleValue = Boolean.TRUE;
    Boolean selectButton = Boolean.TRUE;

    //  Test to see if everything is indeed true.

    if (types.length > 0)
    {
      // With no types the header checkboxes stay true, since allSelected over an empty array would
      // also give true.
      if (allSelected(visibilityData) == false) visibleValue = Boolean.FALSE;
      if (allSelected(selectionData) == false) selectButton = Boolean.FALSE;
    }

    // Each flag column title is a pair of header checkbox state and label; the header listener and
    // dialogAction read and write element 0 of these pairs.
    columnData = new Object[] { new Object[] { visibleValue, getResource("ECAD_VISIBILITY") }, new Object[] { selectButton, getResource("ECAD_SELECTION") }, getResource("ECAD_ENTITYTYPES") };
    applyColumnTitles(columnData);
  }

  //  True if "true" is everywhere.

  private boolean allSelected(Boolean[] buttons)
  {
    boolean allButtons = true;

    //  Test to see if everything is indeed true.

    for (int index = 0; ((allButtons == true) && (index < buttons.length)); index++)
    {
      // Unboxing here throws on a null element; getAttributeFlags never leaves one, as it
      // substitutes TRUE.
      allButtons = (allButtons && buttons[index]);
    }

    return allButtons;
  }

  private void applyColumnTitles(Object[] columnData)
  {
    table.setColumnTitles(columnData);
    table.setPreferredColumnWidth(visibleColumnIndex, visibleColumnWidth);
    table.setPreferredColumnWidth(selectionColumnIndex, selectionColumnWidth);
    table.setPreferredColumnWidth(typeColumnIndex, typeColumnWidth);
  }

  /**
   * Responds to dialog-related events.
   * @param evt Action Event.
   */
  protected void dialogAction(ActionEvent evt)
  {
    //  Did we click on a table cell?

    if ((evt.getSource() == table) && evt instanceof CListActionEvent)
    {
      int col = ((CListActionEvent)evt).getColumn();

      //  Did we click the column 0 or column 1 checkboxes?

      if ((col == EntityTypeFilterDialog.visibleColumnIndex) || (col == selectionColumnIndex))
      {
        //  Every row in the data should correspond to a defined entity type.

        boolean onAll = true;
        int rows = selectionModel.getRowCount();

        for (int index = 0; index < rows; index++)
        {
          // A single false cell is enough to clear the header checkbox for that column, so the
          // scan stops there.
          if (Boolean.FALSE.equals(selectionModel.getValueAt(index, col)))
          {
            onAll = false;
            break;
          }
        }

        //  Compare the new "checked column" flag.  If not the same as the current
        //  check-column flag, toggle the current flag value to match the new one.

        Boolean newState = onAll ? Boolean.TRUE : Boolean.FALSE;

        // Reference comparison works because both sides only ever hold the Boolean.TRUE or
        // Boolean.FALSE constants.
        if (newState != ((Object[])columnData[col])[0])
        {
          ((Object[])columnData[col])[0] = newState;

          //  Update the appearance, first the table header and then redraw.

          applyColumnTitles(columnData);
          table.updateLayout();
          repaint();
        }
        // Clicks on editable checkbox cells stop here and never reach the base dialog handler.
        return;
      }
    }
    else
    {
      super.dialogAction(evt);
    }
  }

  /**
   * Returns the attribute flags for control initialization.
   * @param types Entity types to look up.
   * @param index Column index selecting the visible or the selection attribute.
   * @return One flag per type, true where no attribute is set.
   */
  private Boolean[] getAttributeFlags(String[] types, int index)
  {
    // Without custom entities every type falls back to true for both flags.
    Vue2DCustomEntities entities = getPerformer().getController().get2DController().getCustomEntities();

    Boolean[] data = new Boolean[types.length];

    //  Loop through the column, using the current entity attributes.

    for (int idx = 0; idx < data.length; idx++)
    {
      Vue2DEntity entity = null;

      if (entities != null)
      {
        entity = entities.getEntity(attributesKey, types[idx]);
      }

      String name = index == visibleColumnIndex ? visibleAttributeName : selectionAttributeName;

      if (entity != null)
      {
        // The cast throws if the stored attribute is not a Boolean.
        data[idx] = (Boolean)entity.getAttribute(name);
      }

      if (data[idx] == null)
      {
        data[idx] = Boolean.TRUE;
      }
    }

    return data;
  }

  /**
   * Responds to button-related events.
   * @param index Identifies the button that was pressed.
   */
  protected void buttonAction(int index)
  {
    //  OK button will perform an apply, and a close.

    switch (index)
    {
      // OK deliberately falls through into the cancel case, so it applies and then closes.
      case JOptionPane.OK_OPTION:
      {
        applyFilters();
      }
      case JOptionPane.CANCEL_OPTION: close(); break;
      // Index 1 is the APPLY button, which applies without closing.
      case 1: applyFilters(); break;
    }
  }

  /**
   * Replaces the table contents from per-type attribute tables; types and data must be the same
   * length, and a null table or missing key means true.
   */
  public void loadFilterState(String[] types, Hashtable[] data)
  {
    Boolean[] visibleData = new Boolean[types.length];
    Boolean[] selectionData = new Boolean[types.length];

    //  Loop through the column, using the "data" hashtables.

    for (int idx = 0; idx < visibleData.length; idx++)
    {
      if (data[idx] != null)
      {
        visibleData[idx] = (Boolean)data[idx].get(visibleAttributeName);
        selectionData[idx] = (Boolean)data[idx].get(selectionAttributeName);
      }

      if (visibleData[idx] == null)
      {
        visibleData[idx] = Boolean.TRUE;
      }

      if (selectionData[idx] == null)
      {
        selectionData[idx] = Boolean.TRUE;
      }
    }

    String[] columnNames =
    {
      "",
      "",
      getResource("ECAD_ENTITYTYPES")
    };

    Object[][] values = new Object[3][];
    values[visibleColumnIndex] = visibleData;
    values[selectionColumnIndex] = selectionData;
    values[typeColumnIndex] = types;

    selectionModel = new SelectionModel(values, columnNames);

    table.setModel(selectionModel);
    table.setAlignment(Boolean.class, SwingConstants.CENTER);
    table.updateLayout();

    //  With no rows, the header flags default to true.

    Object visibleLabel = types.length > 0 ? values[visibleColumnIndex][0] : Boolean.TRUE;
    Object selectLabel = types.length > 0 ? values[selectionColumnIndex][0] : Boolean.TRUE;

    columnData = new Object[] { new Object[] { visibleLabel, getResource("ECAD_VISIBILITY") }, new Object[] { selectLabel, getResource("ECAD_SELECTION") }, getResource("ECAD_ENTITYTYPES") };
    applyColumnTitles(columnData);
  }

  public void setControlsEnabled(boolean enabled)
  {
    // Passing true enables the table and every action button; passing false disables them.
    table.setEnabled(enabled);
    CButton[] buttons = getActionButtons();

    for (int i = 0; i < buttons.length; i++)
    {
      buttons[i].setEnabled(enabled);
    }
  }

  /**
   * Mouse listener for header.
   */
  private class HeaderMouseListener extends MouseAdapter
  {
    //  Mouse click event handler.

    public void mouseClicked(MouseEvent evt)
    {
      // The catch below swallows any failure, such as a click outside a column or before
      // columnData exists.
      if (evt.isConsumed()) return;

      try
      {
        int column = table.getColumnIndexAtPosition(evt.getPoint());

        switch (column)
        {
          case visibleColumnIndex:
          case selectionColumnIndex:
          {
            Boolean flag = (Boolean)((Object[])columnData[column])[0];
            // Toggles from the header's current state, so a mixed column becomes all selected or
            // all cleared as a whole.
            setColumnSelected(column, !flag.booleanValue());
            break;
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  //  Sets a column's values to state specified, then refreshes the display.

  private void setColumnSelected(int col, boolean state)
  {
    Boolean status = state ? Boolean.TRUE : Boolean.FALSE;

    int rows = selectionModel.getRowCount();

    for (int row =0; row < rows; row++)
    {
      selectionModel.setValueAt(status, row, col);
    }

    ((Object[])columnData[col])[0] = status;

    applyColumnTitles(columnData);
    table.updateLayout();
    repaint();
  }

  private void applyFilters()
  {
    int rows = selectionModel.getRowCount();

    String[] entityTypes = new String[rows];
    Hashtable[] states = new Hashtable[rows];

    for (int row =0; row < rows; row++)
    {
      entityTypes[row] = (String)selectionModel.getValueAt(row, typeColumnIndex);
      states[row] = new Hashtable();

      // The cell values are stored as they are, so each Hashtable holds the Booleans shown in the
      // table.
      states[row].put(visibleAttributeName, selectionModel.getValueAt(row, visibleColumnIndex));
      states[row].put(selectionAttributeName, selectionModel.getValueAt(row, selectionColumnIndex));
    }

    // With no type filter, applying collects the states but sends them nowhere.
    if (typeFilter != null)
    {
      typeFilter.applyTypeFilters(entityTypes, states);
    }
  }

  /**
   * Column-major table model: columns[col][row], with all columns assumed to have the same length
   * as the visible column.
   */
  private class SelectionModel implements CTableModel
  {
    private Object[][] columns;
    private String[] columnNames;

    public SelectionModel(Object[][] columnValues, String[] names)
    {
      columns = columnValues;
      columnNames = names;
    }

    public Object getValueAt(int row, int col)
    {
      return columns[col][row];
    }

    public void setValueAt(Object value, int row, int col)
    {
      columns[col][row] = value;
    }

    public int getColumnCount()
    {
      return columnNames.length;
    }

    public int getRowCount()
    {
      return columns[visibleColumnIndex].length;
    }

    public String getColumnName(int index)
    {
      return columnNames[index];
    }

    public Class getColumnClass(int index)
    {
      // Column class comes from row 0, so this throws when the table has no rows.
      return getValueAt(0, index).getClass();
    }

    public boolean isCellEditable(int row, int col)
    {
      if ((col == visibleColumnIndex) || (col == selectionColumnIndex))
      {
        return true;
      }

      return false;
    }
  }
}
