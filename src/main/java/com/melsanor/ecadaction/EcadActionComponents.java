/*
 * Component Instance navigation panel. When components are selected in the inherited component
 * table, refreshEntities gathers the Pin descendants of all selected components into one list and
 * shows them in the pin table. On the first refresh the pin columns are built from the displayable
 * Pin attributes and a saved layout is restored if possible; later refreshes only swap the rows.
 * While some pins are still loading and none are found yet, a waiting label replaces the table.
 */
package com.melsanor.ecadaction;

import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.util.HashMap;
import java.util.Vector;

public class EcadActionComponents
  extends EcadActionBasicNavigationPanel
{
  private static final String[] NAMES = { "ECAD_COMPONENTS" };
  
  public EcadActionComponents()
  {
    super(NAMES);
  }
  
  protected String getEntityTypeName()
  {
    return "Component Instance";
  }
  
  protected String getPanelTitleKey()
  {
    return NAMES[0];
  }
  
  /**
   * Static lookup of the localized pane title from the VueFrame resources, usable without an
   * instance.
   */
  public static final String getComponentsPaneName()
  {
    return Resources.loadStringBuffer(NAMES[0], "VueFrame").toString();
  }
  
  protected String getPinTitleKey()
  {
    return "ECAD_COMPONENT_PADS";
  }
  
  protected void refreshEntities()
  {
    Vector pinAttributes = getDisplayableAttributes("Pin");
    final Vector pins = new Vector();
    // Pins of every selected row go into one shared list, in selection order.
    int[] selectedRows = this.componentTable.getSelectedRows();
    boolean allLoaded = true;
    for (int j = 0; j < selectedRows.length; j++)
    {
      Vue2DEntity component = componentModel.getEntity(selectedRows[j]);
      Vue2DEntityEnumerator pinCollector = new Vue2DEntityEnumerator()
      {
        public int getNumTypes()
        {
          return -1;
        }
        
        public String getType(int index)
        {
          return null;
        }
        
        public int getNumEntities(String type)
        {
          return -1;
        }
        
        public String getEntityName(String type, int index)
        {
          return null;
        }
        
        public void nextEntity(Vue2DEntity entity)
        {
          if ("Pin".equals(entity.getType())) {
            pins.addElement(entity);
          }
        }
      };
      boolean loaded = component.enumDescendants(pinCollector);
      // One component whose descendants are not fully loaded makes allLoaded false for the whole
      // refresh.
      if (!loaded) {
        allLoaded = loaded;
      }
    }
    Vector attributeNames = new Vector();
    for (int k = 0; k < pinAttributes.size(); k++) {
      attributeNames.addElement(((Vue2DEntityDefinitionAttribute)pinAttributes.elementAt(k)).getName());
    }
    boolean columnsRestored = false;
    // Columns exist after the first refresh, so later calls only replace the rows.
    if (pinModel.getColumns() != null) {
      pinModel.setEntities(pins);
    } else {
      pinModel.initialize(pinAttributes, pins);
      columnsRestored = restoreComponentColumn(pinTable, pinModel);
    }
    if (!columnsRestored)
    {
      // Widths are looked up by column name, with 50 as the default: saved {"Name": 80} with
      // columns ["Name", "Net"] gives widths 80 and 50.
      final HashMap savedWidths = getSavedColumnWidths(pinTable, pinModel);
      pinTable.setModel(pinModel);
      String[] columnNames = pinModel.getNames();
      if (columnNames != null) {
        for (int m = 0; m < columnNames.length; m++)
        {
          Integer savedWidth = (Integer)savedWidths.get(columnNames[m]);
          int width = 50;
          if (savedWidth != null) {
            width = savedWidth.intValue();
          }
          pinTable.setPreferredColumnWidth(m, width);
        }
      }
    }
    // The table is shown when everything has loaded or at least one pin was found; otherwise the
    // loading label stands in until a later refresh.
    if ((allLoaded) || (pins.size() > 0))
    {
      pinScrollPane.setViewportView((Component)pinTable);
      pinTable.updateLayout();
    }
    else
    {
      CLabel loadingLabel = GUIFactory.createLabel(Resources.loadFrameString("ECAD_LOADING_WAIT"));
      pinScrollPane.setViewportView((Component)loadingLabel);
      pinScrollPane.invalidate();
      pinScrollPane.validate();
    }
  }
}
