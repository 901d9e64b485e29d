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

/**
 * Navigation panel listing component instances; selecting rows fills the pin table with their Pin
 * descendants.
 */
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
  
  public static final String getComponentsPaneName()
  {
    return Resources.loadStringBuffer(NAMES[0], "VueFrame").toString();
  }
  
  protected String getPinTitleKey()
  {
    return "ECAD_COMPONENT_PADS";
  }
  
  /**
   * Pins of all selected components are gathered into one list; when any component's descendants
   * are not fully loaded and no pins were found, a loading label is shown instead of the table.
   */
  protected void refreshEntities()
  {
    Vector localVector1 = getDisplayableAttributes("Pin");
    final Vector localVector2 = new Vector();
    int[] arrayOfInt = this.componentTable.getSelectedRows();
    boolean allLoaded = true;
    for (int j = 0; j < arrayOfInt.length; j++)
    {
      Vue2DEntity localVue2DEntity = componentModel.getEntity(arrayOfInt[j]);
      Vue2DEntityEnumerator local1 = new Vue2DEntityEnumerator()
      {
        public int getNumTypes()
        {
          return -1;
        }
        
        public String getType(int paramAnonymousInt)
        {
          return null;
        }
        
        public int getNumEntities(String paramAnonymousString)
        {
          return -1;
        }
        
        public String getEntityName(String paramAnonymousString, int paramAnonymousInt)
        {
          return null;
        }
        
        public void nextEntity(Vue2DEntity paramAnonymousVue2DEntity)
        {
          if ("Pin".equals(paramAnonymousVue2DEntity.getType())) {
            localVector2.addElement(paramAnonymousVue2DEntity);
          }
        }
      };
      boolean bool = localVue2DEntity.enumDescendants(local1);
      if (!bool) {
        allLoaded = bool;
      }
    }
    Vector localVector3 = new Vector();
    for (int k = 0; k < localVector1.size(); k++) {
      localVector3.addElement(((Vue2DEntityDefinitionAttribute)localVector1.elementAt(k)).getName());
    }
    boolean bool = false;
    // Columns are set only the first time; later refreshes just replace the rows.
    if (pinModel.getColumns() != null) {
      pinModel.setEntities(localVector2);
    } else {
      pinModel.initialize(localVector1, localVector2);
      bool = restoreComponentColumn(pinTable, pinModel);
    }
    // When restoring the saved column layout did not happen, widths saved by column name are
    // applied again, 50 for a column not seen before.
    if (!bool)
    {
      final HashMap localHashMap = getSavedColumnWidths(pinTable, pinModel);
      pinTable.setModel(pinModel);
      String[] arrayOfString = pinModel.getNames();
      if (arrayOfString != null) {
        for (int m = 0; m < arrayOfString.length; m++)
        {
          Integer localInteger = (Integer)localHashMap.get(arrayOfString[m]);
          int n = 50;
          if (localInteger != null) {
            n = localInteger.intValue();
          }
          pinTable.setPreferredColumnWidth(m, n);
        }
      }
    }
    if ((allLoaded) || (localVector2.size() > 0))
    {
      pinScrollPane.setViewportView((Component)pinTable);
      pinTable.updateLayout();
    }
    else
    {
      CLabel localCLabel = GUIFactory.createLabel(Resources.loadFrameString("ECAD_LOADING_WAIT"));
      pinScrollPane.setViewportView((Component)localCLabel);
      pinScrollPane.invalidate();
      pinScrollPane.validate();
    }
  }
}
