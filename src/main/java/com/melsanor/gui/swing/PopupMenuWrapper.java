package com.melsanor.gui.swing;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.border.CBorder;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * This class acts as a wrapper/mediator to swing components.
 */
public class PopupMenuWrapper extends JPopupMenu implements CPopupMenu {
    /**
     * When non-null, every overridden call below is forwarded to this popup instead of the
     * inherited JPopupMenu state, so this object acts only as a front for it.
     */
    private JPopupMenu delegate=null;

    /**
     * Default constructor.
     *
     */
    public PopupMenuWrapper(){
        super();
        addPadding ();
    }

    /**
     * Padding is not added here, so the delegate keeps its own border as it is.
     */
    PopupMenuWrapper(JPopupMenu delegate){
        super();
        this.delegate=delegate;
    }
    /**
     *  Sets the border of the PopupMenu.
     */
    public void setBorder(CBorder b){
        if (delegate!=null){
            delegate.setBorder((Border)b);
        } else {
            super.setBorder((Border)b);
        }
    }

    /**
     * Appends the specified menu item to the end of the this popup menu.
     */
    public CMenuItem add(CMenuItem mi){
        if (delegate!=null){
            return (CMenuItem) delegate.add((JMenuItem)mi);
        }
        return (CMenuItem)super.add((JMenuItem)mi);
    }

    /**
     * Inserts the specified menu item at the specified position in this popup menu.
     */
    public CMenuItem insert(CMenuItem mi, int position){
        if (delegate!=null){
            delegate.insert((Component)mi,position);
        } else {
            super.insert((Component)mi,position);
        }
        return mi;
    }

    /**
     * Inserts the specified separator at the specified position.
     */
    public void insert(CPopupMenuSeparator r, int position){
        if (delegate!=null){
            delegate.insert((Component)r, position);
        } else {
            super.insert((Component)r, position);
        }
    }

    /**
     * Sets the invoker of this popup menu--the component in whose space the popup menu is to appear.
     */
    public void setInvoker(Component c){
        if (delegate!=null){
            delegate.setInvoker(c);
        } else {
            super.setInvoker(c);
        }

    }

    /**
     * Returns the component which is the invoker of this popup menu.
     */
    public Component getInvoker(){
        if (delegate!=null){
            return delegate.getInvoker();
        }
        return super.getInvoker();
    }

    /**
     * Displays the popup menu at the position x,y in the coordinate space of the component invoker.
     */
    public void show(Component c, int x, int y){
        if (delegate!=null){
            delegate.show(c,x,y);
        } else {
            super.show(c,x,y);
        }
    }

    /**
     * Sets the selected component of the popup menu.
     */
    public void setSelected(Component sel){
        if (delegate!=null){
            delegate.setSelected(sel);
        } else {
            super.setSelected(sel);
        }

    }

    /**
     * Returns true if the popup menu is visible (currently being displayed).
     */
    public boolean isVisible(){
        if (delegate!=null){
            return delegate.isVisible();
        }
        return super.isVisible();
    }

    /**
     * Sets the visibility of the popup menu.
     */
    public void setVisible(boolean b){
        // Returning early keeps openPopups free of duplicate entries and avoids removing an entry
        // that was never added.
        if(b==isVisible()){return;}
        if (delegate!=null){
            if (b){
                // The delegate, not this wrapper, is what gets tracked, so SwingRootPane.hideMenus
                // later hides the popup that is actually on screen.
                SwingRootPane.openPopups.addElement(delegate);
            } else {
                SwingRootPane.openPopups.removeElement(delegate);
            }
            delegate.setVisible(b);
        } else {
            if (b){
                // Registration happens before the popup is shown, so hideMenus can reach it even
                // if showing it changes focus.
                SwingRootPane.openPopups.addElement(this);
            } else {
                SwingRootPane.openPopups.removeElement(this);
            }
            super.setVisible(b);
        }
    }

    /**
     * Hides the popup menu by calling setVisible(false).
     */
    public synchronized void hide(){
        setVisible(false);
    }

    /**
     * Called only from the public constructor, where delegate is still null, so in practice the
     * padding goes on this popup.
     */
    private void addPadding(){
        if (SwingObjectCreator.usesWindowsCustomUI()){
            JPopupMenu tmp = this;
            if(delegate!=null){
                tmp = delegate;
            }
            Border b = tmp.getBorder();
            // Add empty space either side to actually "separate" the space
            Border insets = BorderFactory.createEmptyBorder(1,0,1,0);
            if (b != null) {
                tmp.setBorder(BorderFactory.createCompoundBorder(b, insets));
            } else {
                tmp.setBorder(insets);
            }
        }
    }

    /**
     * Creates an AWT PopupMenu based on the passed JPopup
     * @return Equivalent AWT PopupMenu object
     */
    public PopupMenu toAWTPopupMenu()
    {
        final PopupMenu popup = new PopupMenu();
        // Only JMenu, JMenuItem and WindowsPopupMenuSeparator children are copied; any other
        // component is silently dropped.
        copyItemsTo(popup, this);
        return popup;
    }

    /**
     * Copy contents of passed JPopup to target AWT Menu
     * @param tgtMenu AWT menu receiving the items
     * @param src Swing popup menu whose items are copied
     */
    private static void copyItemsTo(final  Menu tgtMenu, final  JPopupMenu src)
    {
        Component[] menuComponents = src.getComponents();
        for(int i=0; i<menuComponents.length; i++)
        {
            // JMenu is tested first because it is itself a JMenuItem and would otherwise be copied
            // as a plain item.
            if(menuComponents[i] instanceof JMenu)
            {
                final JMenu curMenu = (JMenu)menuComponents[i];
                final Menu newSubMenu = new Menu(curMenu.getText());
                // Recurses into the submenu's own popup, so nested menus are copied to any depth.
                copyItemsTo(newSubMenu, curMenu.getPopupMenu());
                // handle fonts
                final Font srcFont = curMenu.getFont();
                if (srcFont!=null)
                {
                    newSubMenu.setFont(srcFont);
                }
                tgtMenu.add(newSubMenu);
            }
            else if (menuComponents[i] instanceof JMenuItem)
            {
                final JMenuItem curItem = (JMenuItem)menuComponents[i];
                final ActionListener[] listeners = curItem.getActionListeners();
                final MenuItem newMenuItem;
                // Checkbox items get a bridge that keeps the checked state in sync in both
                // directions.
                if(curItem instanceof SwingCheckBoxMenuItem)
                {
                    newMenuItem=new CheckBoxMenuItemBridge((SwingCheckBoxMenuItem)curItem);
                }
                else
                {
                    newMenuItem=new MenuItem(curItem.getText());
                }

                // Register the first Action listener on the JMenuItem as the Action listener on the AWTMenuItem
                // Convert the ActionEvent's source to the delegate JMenuItem
                if (listeners.length > 0)
                newMenuItem.addActionListener(new ActionListener()
                {
                    // Only the first action listener is forwarded. If the Swing item has no
                    // listeners, no action listener is added to the AWT item.
                    private ActionListener listener = listeners[0];
                    private Object source=curItem;

                    public void actionPerformed(ActionEvent e)
                    {
                        // The source is switched to the Swing item, so the forwarded listener sees
                        // the same source it would get from the Swing menu.
                        e.setSource(source);
                        listener.actionPerformed(e);
                    }
                });
                // handle enable property
                newMenuItem.setEnabled(curItem.isEnabled());
                // Listens for later enable changes, so the AWT item keeps following the Swing item
                // after the copy is made.
                curItem.addPropertyChangeListener("enabled", new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        boolean enabled = curItem.isEnabled();
                        if (enabled != newMenuItem.isEnabled())
                            newMenuItem.setEnabled(enabled);
                    }
                });
                // handle accelerators
                KeyStroke accel = curItem.getAccelerator();
                if (accel!=null)
                {
                    // Only the key code is carried over; the accelerator's modifiers are not
                    // mapped onto the MenuShortcut.
                    MenuShortcut shortcut = new MenuShortcut(accel.getKeyCode());
                    newMenuItem.setShortcut(shortcut);
                }
                // handle fonts
                final Font srcFont = curItem.getFont();
                if (srcFont!=null)
                {
                    newMenuItem.setFont(srcFont);
                }
                tgtMenu.add(newMenuItem);
            }
            else if(menuComponents[i] instanceof WindowsPopupMenuSeparator)
            {
                tgtMenu.addSeparator();
            }

        }

    }

    /*
     * AWT Menu Item for a  CheckboxMenuItem
     */
    private static class CheckBoxMenuItemBridge extends CheckboxMenuItem
    {
        /**
         * Keeps the AWT checkbox and the Swing item in step. Each listener changes the other side
         * only when the states differ, so an update does not bounce back and forth without end.
         */
        CheckBoxMenuItemBridge(final SwingCheckBoxMenuItem source)
        {
            super(source.getText());
            setState(source.getState());
            // Listen for change from delegate and update local state accordingly
            this.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean updatedState = getState();
                    boolean sourceState = source.getState();
                    if(updatedState!=sourceState)
                    {
                        // The Swing item's listeners are told through an action event, as if the
                        // Swing item itself had been clicked.
                        source.setState(updatedState);
                        // Fire change event on delegate
                        source.fireActionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, source.getActionCommand(), EventQueue.getMostRecentEventTime(), 0));
                    }
                }
            });
            // Listen for change on the delegate and update local state accordingly
            source.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean updatedState = source.getState();
                    boolean localState = getState();
                    if(updatedState!=localState)
                    {
                        setState(updatedState);
                    }
                }
            });
        }
    }

}
