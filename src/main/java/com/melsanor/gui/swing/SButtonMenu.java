package com.melsanor.gui.swing;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListSelectionListener;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Swing version of CButtonMenu: a button with an arrow that drops down a menu of choices.
 * <p>
 * As a button popup, the button shows the icon of the selected choice and is pressed and
 * released like a tool bar toggle; picking a choice in the menu selects it. As a plain button
 * menu, the button shows the first choice and only opens the menu. Menu items and popup
 * separators added to this container go into the menu; the action events of the choices and
 * of the button (with this as source) go to the action listeners.
 */
class SButtonMenu extends JToolBar implements CButtonMenu {

    /** UI class ID of the look that paints nothing around the button and the arrow. */
    private static final String emptyToolBarUiClassId = "SEmptyToolBarUI";

    /** true: the button opens the menu; false: the button acts for the selected choice. */
    private boolean menuOnly;
    private AbstractButton button;
    private JButton arrowButton;
    private JPopupMenu menu = new JPopupMenu();
    private int selectedIndex = -1;
    private ActionListener actionListener = null;
    private List selectionListeners = new ArrayList();

    /** Selects a picked choice and passes its action event on. */
    private ActionListener choiceListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (!menuOnly) {
                setSelectedIndex(getItemIndex(e.getSource()));
            }
            fireActionPerformed(e);
        }
    };

    /**
     * @param menuOnly true for a button that only opens the menu, false for a button popup
     * @param orientation JToolBar.HORIZONTAL or VERTICAL, the orientation of the bar it is in
     * @param textButton true if the button shows text (set with setText) and acts like a plain
     *        push button; false for a tool bar toggle button showing the choice's icon
     */
    SButtonMenu(boolean menuOnly, int orientation, boolean textButton) {
        this(menuOnly, orientation, textButton,
                (menuOnly || textButton) ? (AbstractButton) new JButton() : new JToggleButton());
    }

    /**
     * @param button the button to show in front of the arrow
     */
    SButtonMenu(boolean menuOnly, int orientation, boolean textButton, AbstractButton button) {
        super(orientation);
        this.menuOnly = menuOnly;
        this.button = button;
        setFloatable(false);
        arrowButton = new BasicArrowButton(orientation == JToolBar.VERTICAL
                ? SwingConstants.EAST : SwingConstants.SOUTH);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (SButtonMenu.this.menuOnly) {
                    showMenu();
                } else {
                    fireActionPerformed(new ActionEvent(SButtonMenu.this, e.getID(),
                            e.getActionCommand(), e.getWhen(), e.getModifiers()));
                }
            }
        });
        arrowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showMenu();
            }
        });
        super.addImpl(button, null, -1);
        super.addImpl(arrowButton, null, -1);
    }

    /**
     * @return the UI class ID under which the empty tool bar look is registered
     */
    static String getEmptyToolBarUiClassId() {
        return emptyToolBarUiClassId;
    }

    /**
     * @return the UI class ID of an ordinary tool bar
     */
    protected String getMenuUIClassID() {
        return super.getUIClassID();
    }

    public String getUIClassID() {
        return super.getUIClassID();
    }

    /**
     * Menu items and popup separators go into the menu; other components into the bar.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (comp instanceof JMenuItem) {
            menu.add(comp);
            ((JMenuItem) comp).addActionListener(choiceListener);
            if (!menuOnly && selectedIndex < 0) {
                setSelectedIndex(0);
            } else if (menuOnly && getItemIndex(comp) == 0) {
                showChoice((JMenuItem) comp);
            }
        } else if (comp instanceof JPopupMenu.Separator) {
            menu.add(comp);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    public void add(CMenuItem item) {
        add((Component) item);
    }

    public void add(CPopupMenuSeparator separator) {
        add((Component) separator);
    }

    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }

    /**
     * Enables or disables the button and the arrow too.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        arrowButton.setEnabled(enabled);
    }

    public void addActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void addListSelectionListener(CListSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * @return the index of the item among the choices (the menu items), or -1
     */
    public int getItemIndex(Object item) {
        int index = 0;
        Component[] entries = menu.getComponents();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof JMenuItem) {
                if (entries[i] == item) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    private JMenuItem getChoice(int choice) {
        Component[] entries = menu.getComponents();
        int index = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof JMenuItem) {
                if (index == choice) {
                    return (JMenuItem) entries[i];
                }
                index++;
            }
        }
        return null;
    }

    /**
     * @return the number of menu entries, separators included
     */
    public int getMenuComponentCount() {
        return menu.getComponentCount();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the choice, shows it on the button and, if the selection changed, tells the list
     * selection listeners.
     */
    public void setSelectedIndex(int index) {
        boolean changed = (index != selectedIndex);
        selectedIndex = index;
        JMenuItem choice = getChoice(index);
        if (choice != null) {
            showChoice(choice);
        }
        if (changed) {
            EventObject event = new EventObject(this);
            for (int i = 0; i < selectionListeners.size(); i++) {
                ((CListSelectionListener) selectionListeners.get(i)).valueChanged(event);
            }
        }
    }

    private void showChoice(JMenuItem choice) {
        button.setIcon(choice.getIcon());
        button.setToolTipText(choice.getToolTipText());
    }

    /**
     * @return true if the button is pressed
     */
    public boolean isSelected() {
        return button.isSelected();
    }

    public void setText(String text) {
        button.setText(text);
    }

    private void showMenu() {
        if (getOrientation() == JToolBar.VERTICAL) {
            menu.show(this, getWidth(), 0);
        } else {
            menu.show(this, 0, getHeight());
        }
    }

    private void fireActionPerformed(ActionEvent e) {
        if (actionListener != null) {
            actionListener.actionPerformed(e);
        }
    }

    /**
     * The look of a button menu: it paints no tool bar background, border or grip, so only
     * the button and the arrow show.
     */
    public static class SEmptyToolBarUI extends ToolBarUI {

        private static final SEmptyToolBarUI sharedInstance = new SEmptyToolBarUI();

        /**
         * Called by the UI manager to get the look of a component.
         */
        public static ComponentUI createUI(JComponent component) {
            return sharedInstance;
        }
    }
}
