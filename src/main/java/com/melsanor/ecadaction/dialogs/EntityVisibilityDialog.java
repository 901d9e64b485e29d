/*
 * Shows a table of the 2D controller's entity definitions, one row per type, with check cells for
 * visibility and printing. buildDialog first has loadEntityDefinitions fill the shared
 * entityDefinitions vector through an enumerator callback. It then copies each definition's type
 * into a three-cell row and wraps the rows in DialogModel for the table. Closing the window hides
 * the dialog instead of disposing it.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * Entity Visibility Dialog.
 */
public class EntityVisibilityDialog extends VueBasicDialog
{
  //  Private Static Constants

  private final static String titleKey = "ECAD_ENTITY_VISIBILITY";

  //  Private Static Variables

  private final static String[] buttonLabels =
  {
    "ECAD_APPLY",
  };

  //  Private Constants

  private final static int printableColumnWidth = 150;    
  /**
   * Width given to both the type column and the visible column in buildDialog.
   */
  private final static int flagColumnWidth = 50;

  /**
   * Column positions; the row vectors built in buildDialog and the names in
   * DialogModel.columnNames follow this same order.
   */
  private static final int typeColumnIndex = 0;
  private static final int visibleColumnIndex = 1;
  private static final int printableColumnIndex = 2;

  //  Private Variables

  private CTable table;
  private DialogModel tableModel;
  
  /**
   * Filled by loadEntityDefinitions; each call appends, so a second call adds another copy of
   * every definition.
   */
  final Vector entityDefinitions = new Vector();

  /**
   * Constructor.
   * @param owner Parent window for this dialog.
   */
  public EntityVisibilityDialog(Window owner)
  {
    super(owner, titleKey, null, buttonLabels, false);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
  }

  /**
   * Builds the dialog.
   */
  protected void buildDialog()
  {
    super.buildDialog();
    CPanel panel = GUIFactory.createPanel();

    table = GUIFactory.createTable();

    //  Create entity model
    loadEntityDefinitions();
    Vector rows = new Vector();
    for (int i = 0; i < entityDefinitions.size(); i++)
    {
      Vector newRow = new Vector();
      newRow.addElement(((Vue2DEntityDefinition)entityDefinitions.elementAt(i)).getType());
      // New rows start with the visible cell false and the printable cell true.
      newRow.addElement(new Boolean(false));
      newRow.addElement(new Boolean(true));
      rows.addElement(newRow);
    }

    tableModel = new DialogModel(rows);
    table.setModel(tableModel);

    table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    // The type column takes the narrow flag width and the printable column the wider one;
    // AUTO_RESIZE_NEXT_COLUMN makes a drag on one column resize only its right neighbour.
    table.setPreferredColumnWidth(typeColumnIndex, flagColumnWidth);
    table.setPreferredColumnWidth(visibleColumnIndex, flagColumnWidth);
    table.setPreferredColumnWidth(printableColumnIndex, printableColumnWidth);
    
    CScrollPane scrollPane = GUIFactory.createScrollPane(table);

    scrollPane.setPreferredSize(new Dimension(400, 200));
    panel.add((Component)scrollPane);
    
    //  Set the background color of the table's parent (the viewport).
    ((Component)table).getParent().setBackground(Color.white);
    
    addToCenter(panel);
  }
  
  
  public Vector loadEntityDefinitions()
  {
    Vue2DEntityDefinitionEnumerator enumerator = new Vue2DEntityDefinitionEnumerator()
    {
      public int getNumTypes()
      {
        return -1;
      }

      public String getType(int index)
      {
        return null;
      }

      // Called by enumEntityDefinitions once per definition, so definitions are kept in the order
      // the controller reports them.
      public void nextDefinition(Vue2DEntityDefinition definition)
      {
        if (entityDefinitions == null) return;
        entityDefinitions.addElement(definition);
      }
    };

    getPerformer().getController().get2DController().enumEntityDefinitions(enumerator);
    return entityDefinitions;
  }

  /**
   * Responds to button-related events.
   * @param index Identifies the button that was pressed.
   */
  protected void buttonAction(int index)
  {
    //  Test to see which button was pressed.

    switch (index)
    {
      //  Apply button.

      case 0:
      {
        break;
      }

      //  Use default button actions.

      default:
      {
        // Any index other than 0 goes to the base class handling.
        super.buttonAction(index);
      }
    }
  }
  
  private class DialogModel implements CTableModel 
  {
    private Vector rows = new Vector(); 
    
    String columnNames[] = new String[] {Resources.loadDialogString("ECAD_VISIBILITY_ENTITY_TYPE"),
        Resources.loadDialogString("ECAD_VISIBILITY"),
        Resources.loadDialogString("ECAD_PRINTABLE")
        };  
    
    public DialogModel(Vector newRows) 
    {
      super();
      rows = newRows;
    }

    public Object getValueAt(int row, int col) 
    {
      // Each row is a Vector holding the type, the visible flag and the printable flag at indexes
      // 0, 1 and 2.
      return ((Vector)rows.elementAt(row)).elementAt(col);
    }

    public void setValueAt(Object value, int row, int col)
    {
      ((Vector)rows.elementAt(row)).setElementAt(value, col);
    }
    
    public int getColumnCount() 
    {
      return columnNames.length;
    }
    
    public int getRowCount() 
    {
      return rows.size();
    }

    public String getColumnName(int col) 
    {
      return columnNames[col]; 
    }

    public Class getColumnClass(int col) {
      // The class comes from the first row's cell, so the two flag columns report Boolean; with no
      // rows, elementAt(0) throws ArrayIndexOutOfBoundsException.
      return getValueAt(0, col).getClass(); 
    }

    public boolean isCellEditable(int row, int col)
    {
      // Only the two flag columns accept edits; the type column stays read-only.
      if(col != visibleColumnIndex && col != printableColumnIndex) 
        return false;
      else 
        return true;
    }
    
  }
}
