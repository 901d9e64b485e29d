/*
 * Toolbar separator whose thickness is pinned to FIXED_SIZE pixels in both its minimum and maximum
 * size, leaving its length as the superclass reports it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CToolBarSeparator;

import java.awt.Dimension;

import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * Extension of JToolBar.Separator whose max and min thickness is fixed to
 * FIXED_SIZE.
 */
public class FixedToolBarSeparator extends JToolBar.Separator implements CToolBarSeparator{
 
    public static final int FIXED_SIZE = 8;
    
    public Dimension getMaximumSize(){
        Dimension dim = super.getMaximumSize();

        // For a VERTICAL separator the thickness runs along x, so the width is pinned; for a
        // horizontal one, the height.
        if(this.getOrientation() == JSeparator.VERTICAL)
        {
            dim.width = FixedToolBarSeparator.FIXED_SIZE;
        }
        else
        {
            dim.height = FixedToolBarSeparator.FIXED_SIZE;
        }
        return dim;
    }
    
    public Dimension getMinimumSize(){
        Dimension dim = super.getMinimumSize();

        if(this.getOrientation() == JSeparator.VERTICAL)
        {
            dim.width = FixedToolBarSeparator.FIXED_SIZE;
        }
        else
        {
            dim.height = FixedToolBarSeparator.FIXED_SIZE;
        }
        return dim;
    }
}
