/*
 * Status bar that lays out CComponent children in a row or a column with BoxLayout and accepts
 * only Swing borders.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/*
  Status bar built on JToolBar, laid out along the tool bar's orientation.
 */
public class StatusBar extends JToolBar implements CStatusBar
{
    public StatusBar()
    {
        super();
        BoxLayout box;
        // The axis follows the orientation at construction, which is horizontal for a new
        // JToolBar, so the children form a row.
        if ( getOrientation()== SwingConstants.HORIZONTAL)
             box = new BoxLayout(this, BoxLayout.LINE_AXIS);
        else
             box = new BoxLayout(this, BoxLayout.PAGE_AXIS);  
        setLayout(box);        
    }

    /*======================================================================*
     | BODY: Methods
     *======================================================================*/

    public void setBorder(CBorder border)
    {
        // A null or non-Swing border fails the instanceof test and is ignored, so this overload
        // cannot clear the border.
        if (border instanceof Border)
            super.setBorder((Border) border);
    }

    
    public Component add(CComponent comp)
    {
        return super.add( (Component)comp );
    }

    
    public void remove(CComponent comp)
    {
        super.remove( (Component)comp );
    }
}
