package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

/**
 *  Swing implementation of a scroll pane.
 */
public class SwingScrollPane extends JScrollPane implements CScrollPane {
    /**
     *  Constructor for the SwingScrollPane object
     */
    public SwingScrollPane() {
        super();
    }

    /**
     *  Constructor for the SwingScrollPane object
     *
     *@param  c  The component shown in the viewport
     */
    public SwingScrollPane(CComponent c) {
        super((Component) c);
        // Gives the viewport the view's background so empty space around a smaller view matches
        // it. A null component fails here.
        updateViewportBackground((Component) c);
    }

    /**
     *  Sets the border attribute of the SwingScrollPane object
     *
     *@param  b  The new border value
     */
    public void setBorder(CBorder b) {
        super.setBorder((Border) b);
    }

    /**
     *  Sets the vieport view attribute of the SwingScrollPane object
     *
     *@param  c  The new vieport view value
     */
    public void setViewportView(Component c) {
        super.setViewportView(c);
        updateViewportBackground(c);
    }

    /**
     *  Updates the View Port Background of the SwingScrollPane object
     *  to the background of the viewed component.
     *
     *@param  c  The new viewport view value
     */
    private void updateViewportBackground(Component c) {
        JViewport viewport = getViewport();
        Color background = c.getBackground();
        // A null background leaves the viewport's current color unchanged.
        if(viewport != null && background != null) {
            getViewport().setBackground(background);
        }
    }
}
