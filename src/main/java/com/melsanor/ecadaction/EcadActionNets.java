package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.util.HashMap;
import java.util.Vector;

/**
 * Navigation panel listing nets; selecting rows fills the pin table with the pins connected to
 * them, that is, the pins on the same page whose Net attribute names them.
 */
public class EcadActionNets
  extends EcadActionBasicNavigationPanel
{
  private static final String[] NAMES = { "ECAD_NETS" };

  public EcadActionNets()
  {
    super(NAMES);
  }

  protected String getEntityTypeName()
  {
    return "Net";
  }

  protected String getPanelTitleKey()
  {
    return NAMES[0];
  }

  public static final String getNetsPaneName()
  {
    return Resources.loadStringBuffer(NAMES[0], "VueFrame").toString();
  }

  protected String getPinTitleKey()
  {
    return "ECAD_NET_PINS";
  }

  /**
   * The pins of all selected nets are gathered into one list.
   */
  protected void refreshEntities()
  {
    Vector columns = getDisplayableAttributes("Pin");
    int[] rows = this.componentTable.getSelectedRows();
    HashMap selectedNets = new HashMap();
    for (int j = 0; j < rows.length; j++)
    {
      Vue2DEntity net = componentModel.getEntity(rows[j]);
      // The key is page and name, e.g. net "GND" on page 2 gives "2/GND". Same-named nets on other
      // pages stay apart, and a net selected twice counts once.
      selectedNets.put(net.getPageNumber() + "/" + net.getName(), net);
    }
    Vector pins = new Vector();
    // With no row selected, the pin list stays empty and the pins are not scanned.
    if (!selectedNets.isEmpty())
    {
      Vector allPins = getEntities("Pin");
      for (int i = 0; i < allPins.size(); i++)
      {
        Vue2DEntity pin = (Vue2DEntity) allPins.elementAt(i);
        Object net = pin.getAttribute("Net");
        // Pins without a Net attribute are never listed. A match needs the same page as well as
        // the name.
        if (net != null && selectedNets.containsKey(pin.getPageNumber() + "/" + net))
          pins.addElement(pin);
      }
    }
    boolean restored = false;
    // Columns are set only the first time; later refreshes just replace the rows.
    if (pinModel.getColumns() != null) {
      pinModel.setEntities(pins);
    } else {
      pinModel.initialize(columns, pins);
      restored = restoreComponentColumn(pinTable, pinModel);
    }
    // Without a restored column layout, the widths saved by column name are applied, 50 for a
    // column not seen before.
    if (!restored)
    {
      // Saved widths are looked up by column name, so they survive a change in column order.
      HashMap widths = getSavedColumnWidths(pinTable, pinModel);
      pinTable.setModel(pinModel);
      String[] names = pinModel.getNames();
      // When the model has no names, no width is set.
      for (int m = 0; names != null && m < names.length; m++)
      {
        Integer width = (Integer) widths.get(names[m]);
        pinTable.setPreferredColumnWidth(m, (width != null) ? width.intValue() : 50);
      }
    }
    pinScrollPane.setViewportView((Component) pinTable);
    pinTable.updateLayout();
  }
}
