package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.border.CBorder;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A tabbed pane implemented in Swing that uses a CardLayout behind
 * the scenes.
 *
 */
public class CardTabbedPane extends JPanel implements CTabbedPane {
    /**
     * Tabs in insertion order. Each tab is registered with the CardLayout under its position as a
     * string, so names must be rebuilt whenever positions shift.
     */
    private List tabs = new ArrayList();
    /**
     * -1 means no selection. getSelectedIndex lazily turns this into 0 once tabs exist.
     */
    private int selectedTab = -1;
    
    /**
     *  Constructs an empty TabbedPane. 
     */
    public CardTabbedPane() {
        super(new java.awt.CardLayout());
    }

    /**
     * Returns the foreground Color for the component at index.
     * 
     * @param index   the index of the component whose foreground Color is to
     *                be returned
     * @return        the Color representing the foreground for the component
     *                at index.
     */
    public Color getForegroundAt(int index) {
        return (((Component)tabs.get(index)).getForeground());
    }

    /**
     * Returns the background Color for the component at index.
     * 
     * @param index   the index of the component whose background Color is to
     *                be returned
     * @return        the Color representing the background for the component
     *                at index.
     */
    public Color getBackgroundAt(int index) {
        return (((Component)tabs.get(index)).getBackground());
    }

/**
     * Sets the background for the tabbed pane at index to background.
     *
     * @param index index to set background of tabbed pane at
     * @param background new background of tabbed pane
 */
    public void setBackgroundAt(int index, Color background) {
        ((Component)tabs.get(index)).setBackground(background);
    }

/**
     * Sets the foreground for the tabbed pane at index to foreground.
     *
     * @param index index to set foreground of tabbed pane at
     * @param foreground new foreground of tabbed pane
 */
    public void setForegroundAt(int index, Color foreground) {
        ((Component)tabs.get(index)).setForeground(foreground);
    }

/**
     * Adds comp to this tabbed pane, at the next tab rank.  
     * 
     * @param title the title to be displayed on the tab
     * @param icon the icon to be displayed on the tab
     * @param comp the component to add
     * @param tip the tooltip to be displayed for the tab
 */
    public void addTab(String title, CIcon icon, CComponent comp, String tip) {
        // The card name is the tab's position at the time of adding. For example, the third tab
        // added is named "2".
        String name = Integer.toString(tabs.size());
        tabs.add(comp);
        super.add((Component)comp,name);
    }

/**
     * Adds a tabbed pane component at the end of the tabbed pane.
 *
     * @param comp tabbed pane to add
 * @return Component the tabbed pane added
 */
    public Component add(final Component comp) {
        // Title, icon and tip are not used by addTab. The cast throws if the component is not a
        // CComponent.
        addTab(null, null, (CComponent)comp, null);
        return comp;
    }

/**
     * Adds a tabbed pane component at position index.
     *
     * @param comp component to add
 * @param index position in the tabbed pane (zero based)
 * @return Component the tabbed component added
 */
    public Component add(final Component comp, int index) {
        // Index -1 appends. Any other index must refer to an existing tab, so adding at
        // tabs.size() throws instead of appending.
        if (index == -1) {
            add(comp);
        } else if ((index < -1) || (index >= tabs.size())) {
            throw new IndexOutOfBoundsException();
        } else {
            // Card names encode positions, so inserting means clearing everything and re-adding
            // every tab in the new order.
            int oldSelection = getSelectedIndex();
            List oldTabs = new ArrayList(tabs);
            removeAll();
            for (int i = 0; i < index; i++) {
                add((Component)oldTabs.get(i));
            }
            add(comp);
            for (int i = index; i < oldTabs.size(); i++) {
                add((Component)oldTabs.get(i));
            }
            if (oldSelection < 0) {
                oldSelection = 0;
            } else {
                // The selection moves one place right when the insert lands at or before it. For
                // example, selected 2 and insert at 1 gives a new selection of 3.
                if (oldSelection >= index) {
                    oldSelection++;
                }
            }
            setSelectedIndex(oldSelection);
        }
        return comp;
    }

/**
     * Removes a tabbed pane component from the tabbed pane.
 *
     * @param index index of tabbed pane to remove (zero based)
 */
    public void remove(int index) {
        // An index out of range is ignored silently rather than thrown.
        if ((index >= 0) && (index < getTabCount())) {
            int oldSelection = getSelectedIndex();
            boolean removingSelected = (oldSelection == index);
            // The tabs are copied before removeAll clears the list, so the survivors can be
            // re-added under renumbered card names.
            List oldTabs = new ArrayList(tabs);
            removeAll();
            for (int i = 0; i < index; i++) {
                add((Component)oldTabs.get(i));
            }
            for (int i = index + 1; i < oldTabs.size(); i++) {
                add((Component)oldTabs.get(i));
            }
            // Removing the selected tab selects the first remaining tab, or clears the selection
            // when the pane becomes empty.
            if (removingSelected) {
                int newCount = getTabCount();
                if (newCount <= 0) {
                    selectedTab = -1;
                } else {
                    setSelectedIndex(0);
                }
            } else {
                // Tabs after the removed one move left by one. For example, selected 3 and remove
                // 1 gives a new selection of 2.
                if (oldSelection > index) {
                    oldSelection--;
                }
                setSelectedIndex(oldSelection);
            }
        }
    }

/**
     * Removes a tabbed pane component from the tabbed pane.
 *
 * @param comp component to remove
 */
    public void remove(Component comp) {
        for (int i = 0; i < tabs.size(); i++) {
            // Matching is by identity, not equals. Only the first match is removed.
            if ((Component)tabs.get(i) == comp) {
                remove(i);
                break;
            }
        }
    }

/**
     * Removes all the tabbed pane components.  
 */
    public void removeAll() {
        super.removeAll();
        tabs.clear();
        // Resetting the selection matters because add and remove rebuild the pane through this
        // method.
        selectedTab = -1;
    }

    /**
     * Sets the selected tab to be the tab containing component.
     *
     * @param comp   the component whose tab should become the currently
     *               selected tab
     */
    public void setSelectedComponent(Component comp) {
        // Matching is by identity. If the component is not a tab, nothing changes.
        for (int i = 0; i < tabs.size(); i++) {
            if ((Component)tabs.get(i) == comp) {
                setSelectedIndex( i);
                break;
            }
        }
    }

/**
     * Returns the tabbed pane which is currently visible (selected).
 *
 * @return int the tabbed pane which is visible (zero based)
     */
    public int getSelectedIndex() {
        // This getter can change state: with tabs present and no selection, it commits to tab 0.
        if ((selectedTab < 0) && (tabs.size() > 0)) {
            selectedTab = 0;
        }
        return selectedTab;
    }

/**
     * Sets the tabbed pane which is currently visible (selected).
 *
     * @param idx index of tabbed pane to make visible (zero based)
 */
    public void setSelectedIndex(int idx) {
        // -1 is accepted as a no-op and does not clear the selection. The later idx < -1 check can
        // therefore only catch values below -1.
        if (idx == -1) {
            return;
        }
        if ((idx < -1) || (idx >= tabs.size())) {
            throw new IndexOutOfBoundsException();
        } 
        selectedTab = idx;
        // This must match the name given in addTab, which is why every reordering rebuilds all the
        // cards.
        String name = Integer.toString(selectedTab);
        ((CardLayout)getLayout()).show(this,name);
    }

/**
     * Returns the number of tabs in the TabbedPane.
 * @return int the number of tabs in the TabbedPane
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Returns the component at index.
     *
     * @param index   the index of the component to return
     * @return        the component at index
     */
    public Component getComponentAt(int index) {
        return ((Component)tabs.get(index));
    }

/**
     * Returns the component for the tab which is currently visible (selected).
 *
 * @return Component tabbed pane component which is visible
 */
    public Component getSelectedComponent() {
        Component thePane;
        int idx;
        thePane = null;
        idx = getSelectedIndex();
        // Returns null only when the pane has no tabs.
        if (idx >= 0) {
            thePane = getComponentAt(idx);
        }
        return thePane;
    }

/**
     * Adds a change listener to be notified when the tabbed pane selection has changed.
 *
     * @param listener change listener to add
 */
    public void addChangeListener(final CChangeListener listener) {
        // no implementation yet.
    }

/**
     * Removes a change listener.
 *
     * @param listener change listener to remove
 */
    public void removeChangeListener(final CChangeListener listener) {
        // no implementation yet.
    }

/**
     * Sets the border for the control.
 *
     * @param border border to install
 */
    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }

    /**
     * Makes the tabs uniformly appear on the top or bottom of the tabbed pane
     * @param top  true for tabs to appear on top, and false for tabs to appear 
     *             on the bottom
     */
    public void setTabPlacementTop(boolean top) {
        // Leaving as a no-op:
        // Can't be done implemented as the Swing version would require a completely different
        // panel which does not use a card layout.
    }

    /**
     * Sets the title at index to title.
     * Replaces the tab title present at index with title.
     *
     * @param index index to set the title at
     * @param title title to be displayed in tab
     */
    public void setTitleAt(int index, String title) {
        // Leaving as a no-op:
        // Can't be done implemented as the Swing version would require a completely different
        // panel which does not use a card layout.
    }

}
