/*
 * Tabbed pane that accepts CComponent tabs, CIcon icons and CChangeListener listeners. Every
 * listener is wrapped in a ChangeListenerAdapter, and any icon that is not a Swing Icon is wrapped
 * in an IconAdapter.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

/**
 * Swing implementation of CTabbedPane.
 *==========================================================================*/

public class TabbedPane extends JTabbedPane implements CTabbedPane
{

  public void setBorder(CBorder border)
  {
    super.setBorder((Border) border);
  }

  public void addChangeListener(CChangeListener l)
  {
    // A new adapter is made on each call and no map is kept, so removal finds the adapter again
    // through its wrapped listener.
    super.addChangeListener(new ChangeListenerAdapter(l));
  }

  public void removeChangeListener(CChangeListener l)
  {
    // find the adapter wrapping the given listener
    ChangeListener listeners[] = getChangeListeners();
    if (listeners == null || listeners.length ==0)
        return;
    int i = 0;
    while (i < listeners.length)
    {
      // Matching is by identity on the wrapped listener, and the break removes only the first
      // match, so a listener added twice needs two removals.
      if ( listeners[i] instanceof ChangeListenerAdapter 
           && ((ChangeListenerAdapter)listeners[i]).getListener()== l)
      {
        super.removeChangeListener(listeners[i]);
        break;
      }
          
      i++;
    }
  }

  public void setTabPlacementTop(boolean isTop)
  {
    // False places the tabs at the bottom; no left or right placement is offered.
    if (isTop)
        super.setTabPlacement(SwingConstants.TOP);
    else
        super.setTabPlacement(SwingConstants.BOTTOM);
  }

  public void addTab(String title, CIcon icon, CComponent component,
      String tip)
  {
    super.addTab(title, 
        icon instanceof Icon ?(Icon)icon : new IconAdapter(icon),
        (Component)component, tip);
  }

}
