/*
 * Shows the file-property map of one selected entity as a read-only, two-column, sortable table
 * inside a bordered page panel. getPage must run before any refresh, because refresh adds its
 * panel to the page that getPage creates. update() and type-5 model events call refresh. refresh
 * takes the selector's entities, narrowed by an optional filter, or falls back to the controller's
 * own entity. It then rebuilds the table later on the UI thread. Column widths are static, so a
 * user's resize survives every rebuild and is shared by all instances.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Page that lists the file properties of the selected entity.
 */

public class FilePropertiesPage
{
  private static final int DEFAULT_NAME_COLUMN_WIDTH = 150;
  private static final int DEFAULT_VALUE_COLUMN_WIDTH = 775;
  // Column widths are shared between pages and kept when the table is rebuilt
  private static int nameColumnWidth = DEFAULT_NAME_COLUMN_WIDTH;
  private static int valueColumnWidth = DEFAULT_VALUE_COLUMN_WIDTH;

  private Object[] columnTitles = null;

  private VueBasicDialog dialog;
  private EntityFilter entityFilter = null;
  
  private CPanel page = null;
  private CPanel propertiesPanel = null;
  private CTable propertiesTable = null;
  
  /**
   * Creates the page for the given dialog.
   */
  public FilePropertiesPage(VueBasicDialog dlg)
  {
    dialog = dlg;
    // The titles are resolved once and passed to both the model and the table; getColumnName later
    // casts them to String.
    columnTitles = new Object[]{dialog.getResource("NAME"), dialog.getResource("VALUE")};
  }
  
  /**
   * @return CPanel
   */
  public CPanel getPage()
  {
    // Each call replaces the panel that refresh writes into, so a table shown earlier is not
    // carried over to the new page.
    page = GUIFactory.createPanel(new BorderLayout());
    page.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    return page;
  }
  
  private void refresh()
  {
    // Without a 3D controller there is no selector to read, so the page keeps whatever it already
    // shows.
    if (getVueBean().getController().get3DController() == null)
    {
      return;
    }
    
    VueEntity[] entities = getSelectedEntities();
    // Only the first entity is displayed. If the filter removes everything or the first slot is
    // null, the old table stays.
    if (entities != null && entities.length != 0 && entities[0] != null)
    {
      final VueEntity entity = entities[0];

      GUIFactory.getUtilities().invokeLater(new Runnable()
      {
        public void run()
        {
          VueEntity[] current = new VueEntity[1];
          current[0] = entity;
          if (propertiesPanel != null)
          {
            if (propertiesTable != null)
            {
              // The widths are read from the outgoing table before it is dropped, and
              // createEntityPanel applies them to the new one.
              nameColumnWidth = propertiesTable.getColumnWidth(0);
              valueColumnWidth = propertiesTable.getColumnWidth(1);
            }
            page.remove(propertiesPanel);
          }

          propertiesPanel = createEntityPanel(current[0]);

          page.add(propertiesPanel, BorderLayout.CENTER);
          page.validate();
          page.repaint();
        }
      });
    }
  }

  private VueEntity[] getSelectedEntities()
  {
    VueEntity[] entities = getVueBean().getController().get3DController().getSelector().get();
    // A null selection falls back to the controller's own entity as a one-element array, and the
    // filter is not applied to it.
    if(entities == null)
    {
      entities = new VueEntity[] {getVueBean().getController().get3DController().getVueEntity()};
    }
    else if(entityFilter != null)
    {
      EntityFilter entFilter = entityFilter;
      int numEntities = entities.length;
      Vector v = new Vector(numEntities);
      for(int i = 0; i < numEntities; i++)
      {
        if(entFilter.ok(entities[i]))
        {
          v.addElement(entities[i]);
        }
      }
      // A new array is built only when the filter dropped something. For example, 3 selected
      // entities with 2 passing give a 2-element array; if all pass, the selector's array is
      // returned as is.
      if(v.size() != numEntities)
      {
        entities = new VueEntity[v.size()];
        v.copyInto(entities);
      }
    }
    return entities;
  }

  private VueBean getVueBean()
  {
    return dialog.getFrame().getActiveView().getCurrentBean();
  }

  public void update()
  {
    refresh();
  }
  /**
   * Refreshes the page on model events of type 5.
   * 
   * @param e the VueModelEvent object
   */
  public void onModelEvent(VueModelEvent e)
  {
    switch (e.getType())
    {
      // Execution falls through into an empty default, so only type 5 triggers a refresh.
      case 5:
        refresh();
      default:
    }
  }

  /**
   * @param f EntityFilter
   */
  public void setEntityFilter(EntityFilter f)
  {
    entityFilter = f;
  }

  /**
   * @param entity VueEntity
   * @return CPanel
   */
  private CPanel createEntityPanel(VueEntity entity)
  {
    CPanel entityPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
    entityPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    Property[] properties = getEntityProperties(entity);
    FilePropertiesModel tableModel;
    CLabel label;
    // With no file properties, no table or scroll pane is built, and the label alone reports this
    // using the ENTITY_HAS_NO_FILE_PROP resource.
    if (properties.length != 0)
    {
      tableModel = new FilePropertiesModel(columnTitles, properties);

      propertiesTable = GUIFactory.createTable();
      propertiesTable.setModel(tableModel);
      // Set column sizes
      propertiesTable.setPreferredColumnWidth(0, nameColumnWidth);
      propertiesTable.setPreferredColumnWidth(1, valueColumnWidth);
      // Auto-resize is off, so the stored widths hold instead of being stretched to the viewport,
      // and the scroll pane scrolls wide values horizontally.
      propertiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      propertiesTable.setColumnReorderingAllowed(true);
      propertiesTable.setRowSelectionAllowed(true);
      propertiesTable.setColumnTitles(columnTitles);

      CScrollPane scrollPane = GUIFactory.createScrollPane();
      scrollPane.setOpaque(true);
      scrollPane.setViewportView(propertiesTable);
      entityPanel.add(scrollPane, BorderLayout.CENTER);
      label = GUIFactory.createLabel(entity.toString() + ":");
    }
    else
    {
      label = GUIFactory.createLabel(entity.toString() + " " + dialog.getResource("ENTITY_HAS_NO_FILE_PROP"));
    }

    entityPanel.add(label, BorderLayout.PAGE_START);

    return entityPanel;
  }

  /**
   * @param entity VueEntity
   * @return Property[]
   */
  private Property[] getEntityProperties(VueEntity entity)
  {
    Property[] properties = new Property[0];
    VueEntityAttributes entAtt = entity.getEntityAttributes();
    if (entAtt != null)
    {
      // The attribute is treated as a Map. Each entry becomes a trimmed key/value string pair, in
      // the map's iteration order. A missing attribute set or value yields an empty array.
      Object obj = entAtt.getEffectiveAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES);

      if (obj != null)
      {
        Map map = (Map)obj;
        properties = new Property[map.size()];
        int i = 0;
        Set entries = map.entrySet();
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
          Map.Entry thisEntry = (Map.Entry) it.next();
          properties[i++] = new Property(thisEntry.getKey().toString().trim(), thisEntry.getValue().toString().trim());
        }
      }
    }
    return properties;
  }

  private class FilePropertiesModel implements CSortableTableModel
  {
    private Object[] columnNames = null;

    private Property[] properties = null;

    /**
     * Maps each displayed row to its index in properties. It stays null when there are no
     * properties, which is harmless because getRowCount is then 0.
     */
    private int[] rowOrder = null;

      /**
       * @param names Object[]
       * @param props Property[]
       */
    FilePropertiesModel(Object[] names, Property[] props)
    {
      columnNames = names;
      properties = props;

      if (properties.length > 0)
      {
        rowOrder = new int[properties.length];
        for (int i = 0; i < rowOrder.length; i++)
        {
          rowOrder[i] = i;
        }
      }
    }

    public int getColumnCount()
    {
      return columnNames.length;
    }

    public int getRowCount()
    {
      return properties.length;
    }

    /**
     * @param row int
     * @param col int
     * @return Object
     */
    public Object getValueAt(int row, int col)
    {
      // Each in-range row is looked up through rowOrder, so sorting never reorders the properties
      // array itself.
      if ((properties == null) || (row < 0) || (row >= getRowCount()))
      {
        return null;
      }

      switch (col)
      {
      case 0:
        return properties[rowOrder[row]].getName();
      case 1:
        return properties[rowOrder[row]].getValue();
      }

      return null;
    }

    public String getColumnName(int col)
    {
      if (col < 0 || col >= columnNames.length)
      {
        return null;
      }

      return (String)columnNames[col];
    }

    public Class getColumnClass(int col)
    {
      return String.class;
    }

    public boolean isCellEditable(int row, int col)
    {
      return false;
    }

    public void setValueAt(Object value, int row, int col)
    {
    }

    public Object getComparableValueAt(int row, int col)
    {
      return getValueAt(row, col);
    }

    public boolean sortable(int col)
    {
      return true;
    }

    /**
     * Returns true when a should come first or tie. Nulls sort first, strings compare lexically,
     * true comes before false, and any other pair counts as already in order.
     */
    public boolean compare(Object a, Object b)
    {
      if (a == null)
      {
        return true;
      }
      if (b == null)
      {
        return false;
      }

      if (a instanceof String && b instanceof String)
      {
        return ((String)a).compareTo((String)b) <= 0;
      }
      if (a instanceof Boolean && b instanceof Boolean)
      {
        Boolean aa = (Boolean)a;
        Boolean bb = (Boolean)b;
        if (aa.booleanValue() == bb.booleanValue())
        {
          return true;
        }
        else
        {
          return aa.booleanValue();
        }
      }
      return true;
    }

    /**
     * The given order indexes the currently displayed rows, so it is combined with the existing
     * permutation. For example, with rowOrder {2,0,1} and order {1,2,0}, temp is {0,1,2}.
     */
    public void setOrder(int[] order)
    {
      int[] temp = new int[order.length];
      for (int i = 0; i < temp.length; i++)
      {
        temp[i] = rowOrder[order[i]];
      }

      rowOrder = temp;
    }
  }
}
