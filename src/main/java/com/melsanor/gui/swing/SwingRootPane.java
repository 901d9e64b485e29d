package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.border.Border;

/**
 *  Class to wrap a javax.swing.JRootPane.
 */
public class SwingRootPane extends JRootPane implements CRootPane, KeyListener {

    /**
          * Used to track all open popups in Swing. This is a static(ish) approach that is needed to override
          * Swing's default close popup on focus change behavior. If popup.setVisible(true) changes the current
          * base frame focus then all open popups will be hid.
          */
    static Vector openPopups = new Vector();

    /**
         * Sets the border of the root pane.
         */
    public void setBorder(CBorder b) {
        super.setBorder((Border) b);
    }

    /**
         *  Sets the cMenuBar attribute of the SwingRootPane object
         *
         *@param  mb  The new cMenuBar value
         */
    public void setCMenuBar(CMenuBar mb) {
        super.setJMenuBar((JMenuBar) mb);
    }

    /**
         *  Gets the cMenuBar attribute of the SwingRootPane object
         *
         *@return    The cMenuBar value
         */
    public CMenuBar getCMenuBar() {
        return (CMenuBar) super.getJMenuBar();
    }

    /**
         *  Hides all open popups and deselects their menus.
         */
    public void hideMenus() {
        // Goes from the end backwards and clears the whole list at the end, so every tracked popup
        // is hidden once even if it removes itself from the list along the way.
        for (int i = openPopups.size() - 1; i >= 0; i--) {
            JPopupMenu popup = (JPopupMenu) openPopups.elementAt(i);
            popup.setVisible(false);
            // Deselects the owning menu as well, otherwise a menu bar item would stay highlighted
            // after its popup closes.
            if (popup.getInvoker() instanceof JMenu) {
                ((JMenu) popup.getInvoker()).setSelected(false);
            }
        }
        openPopups.removeAllElements();
    }

    /**
         *  Returns true if an open popup of the given invoker (or any popup if
         *  the invoker is null) is showing.
         *
         *@return    The cPopupShowing value
         */
    public boolean isPopupShowing(Component invoker) {
        for (int i = 0; i < openPopups.size(); i++) {
            JPopupMenu popup = (JPopupMenu) openPopups.elementAt(i);
            // A null invoker matches any popup; only popups that are actually showing on screen
            // count.
            if ((invoker == null || invoker == popup.getInvoker()) && popup.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
         *  Does nothing.
         */
    public void dispose() {
    }
    /**
     * Passes the key event to this root pane.
     */
    public void keyPressed(KeyEvent e) {
    	processKeyEvent(e);
    }
    /**
     * Not implemented.
     */
    public void keyReleased(KeyEvent e) {
    }
    /**
     * Not implemented.
     */
    public void keyTyped(KeyEvent e) {
    }

    public KeyListener getKeyListener() {
    	return this;
    }

    /**
     * This sets the default button for the pane
     *@param  newDefault  The new default button.
     */
 	public void setDefaultButton(CButton newDefault) {
 		// The cast selects the JRootPane overload; without it this call would recurse into itself.
 		this.setDefaultButton((JButton) newDefault);
 	}

 	public void setWindowDecorationStyle(int style) {
 		int  awtStyle = NONE;
 		// Only 0 and 1 are accepted, mapped to NONE and FRAME; any other value throws.
 		switch (style) {
 			case 0: {
 				awtStyle = NONE;
 				break;
 			}
 			case 1: {
 				awtStyle = FRAME;
 				break;
 			}
 			default: {
 				throw new IllegalArgumentException("Invalid decoration style");
 			}
 		}
 		super.setWindowDecorationStyle(awtStyle);
 	}
}
