package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the actions that choose one property of the markup entities (color, fill, line style,
 * thickness, arrows) from the items of combo boxes: a tool bar gets a combo box, a menu a sub-menu
 * of the items, and a dialog hands its own combo box. Choosing an item applies it to the selected
 * entities and to new entities, unless immediate apply is off; a dialog then reads the choice and
 * applies it itself.
 */
abstract class MrkActionModifyChoice extends MrkActionAbstractMenu {
    /**
     * Every combo box listened to, including those handed by dialogs.
     */
    private final Vector combos = new Vector();
    /**
     * Maps each tool bar or menu to the combo box or sub-menu made for it.
     */
    private final Hashtable entries = new Hashtable();
    private boolean applyImmediately = true;
    /**
     * Set while items are filled or shown, so the action events fired then apply nothing.
     */
    private boolean updating = false;
    /**
     * -1 while nothing is chosen; kept so combo boxes added later show the choice.
     */
    private int selectedIndex = -1;

    /**
     * @param apply false to only record the choice, for a dialog that applies it on OK
     */
    public void setApplyImmediately(boolean apply) {
        applyImmediately = apply;
    }

    /**
     * @return the resource keys of the items
     */
    protected abstract String[] getItemKeys();

    /**
     * @return the item that shows the property of the spec, or -1
     */
    protected abstract int indexOf(MarkupEntitySpec spec);

    /**
     * Writes the property of an item into the spec.
     */
    protected abstract void applyItem(int index, MarkupEntitySpec spec);

    /**
     * @return the text of an item: the first part of its resource, or the key
     */
    protected String getItemText(String key) {
        StringBuffer sb = loadResourceStringBuffer(key);
        String text = (sb != null) ? Resources.nextPart(sb) : null;
        return (text != null) ? Resources.getText(text) : key;
    }

    /**
     * Makes the entry of a tool bar or menu anew each time the GUI hands it (a mode change empties
     * its bars and menus before it hands them again); fills a combo box with the items and adds it
     * to the combos of this action.
     */
    @Override
    public void addViewToContext(Object context, String cond) {
        if (context instanceof CToolBar || context instanceof CMenu || context instanceof CPopupMenu) {
            // Removes an entry made earlier for this context, so a context handed again gets
            // exactly one entry.
            removeViewFromContext(context);
            registerContext(context);
            Object entry = (context instanceof CToolBar) ? GUIFactory.createComboBox() : createMenu();
            entries.put(context, entry);
            ((Container) context).add((Component) entry);
            if (entry instanceof CComboBox) {
                ((CComboBox) entry).setMaximumSize(new Dimension(110, 20));
                // Sends the new combo box through the branch below, which fills it and listens to
                // it.
                addViewToContext(entry, cond);
            }
        }
        // The contains check keeps a combo box handed twice from getting a second listener.
        if (context instanceof CComboBox && !combos.contains(context)) {
            CComboBox combo = (CComboBox) context;
            registerContext(context);
            updating = true;
            combo.removeAllItems();
            String[] keys = getItemKeys();
            for (int i = 0; i < keys.length; i++) {
                combo.addItem(getItemText(keys[i]));
            }
            if (selectedIndex >= 0 && selectedIndex < keys.length) {
                combo.setSelectedIndex(selectedIndex);
            }
            updating = false;
            // The listener is added only after filling, so filling never applies an item.
            combo.addActionListener(this);
            combos.addElement(combo);
        }
    }

    /**
     * @return a sub-menu of the items, titled as the dialogs name the property of the action: the
     *         dialog key of MrkActionModifyLineColor is LINECOLOR
     */
    private CMenu createMenu() {
        Class action = getClass();
        // Walks up to the direct subclass of this class, so subclasses of an action keep its
        // title.
        while (action.getSuperclass() != MrkActionModifyChoice.class) {
            action = action.getSuperclass();
        }
        CMenu menu = GUIFactory.createMenu();
        // "MrkActionModify" has 15 characters: MrkActionModifyFillType gives the key FILLTYPE.
        menu.setText(Resources.loadDialogString(action.getSimpleName().substring(15).toUpperCase()));
        String[] keys = getItemKeys();
        for (int i = 0; i < keys.length; i++) {
            CMenuItem item = GUIFactory.createMenuItem();
            item.setText(getItemText(keys[i]));
            // The name carries the item index that actionPerformed reads back.
            item.setName(String.valueOf(i));
            item.addActionListener(this);
            menu.add(item);
        }
        return menu;
    }

    @Override
    public void removeViewFromContext(Object context) {
        Object entry = entries.remove(context);
        if (entry != null) {
            ((Container) context).remove((Component) entry);
            // Removes the nested combo box from combos and takes off its listener.
            removeViewFromContext(entry);
        }
        if (combos.removeElement(context)) {
            ((CComboBox) context).removeActionListener(this);
        }
        super.removeViewFromContext(context);
    }

    @Override
    public void viewActivated() {
        setEnabled(true);
    }

    @Override
    protected void setEnabled(boolean enabled) {
        for (int i = 0; i < combos.size(); i++) {
            ((CComboBox) combos.elementAt(i)).setEnabled(enabled);
        }
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            ((Component) e.nextElement()).setEnabled(enabled);
        }
    }

    /**
     * @return the chosen item, or -1
     */
    protected int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Shows an item in every combo box of this action without applying it.
     */
    protected void setSelectedIndex(int index) {
        selectedIndex = index;
        updating = true;
        for (int i = 0; i < combos.size(); i++) {
            CComboBox combo = (CComboBox) combos.elementAt(i);
            // An index out of range, -1 included, changes no combo box, though selectedIndex still
            // takes it.
            if (index >= 0 && index < combo.getItemCount()) {
                combo.setSelectedIndex(index);
            }
        }
        updating = false;
    }

    /**
     * @return the spec the combo boxes show: that of the selected entity, else that of new
     *         entities
     */
    protected MarkupEntitySpec getCurrentSpec() {
        MarkupEntitySpec spec = getSelectedEntitySpec();
        MarkupBean markupBean = getMarkupBean();
        if (spec == null && markupBean != null) {
            spec = markupBean.getMarkupEntitySpec();
        }
        return spec;
    }

    @Override
    public void updateData() {
        MarkupEntitySpec spec = getCurrentSpec();
        if (spec != null) {
            setSelectedIndex(indexOf(spec));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (updating || !(e.getSource() instanceof CComboBox || e.getSource() instanceof CMenuItem)) {
            return;
        }
        // A combo box gives its selected index; a menu item gives the index stored in its name.
        setSelectedIndex((e.getSource() instanceof CComboBox) ? ((CComboBox) e.getSource()).getSelectedIndex()
                : Integer.parseInt(((CMenuItem) e.getSource()).getName()));
        if (applyImmediately && selectedIndex >= 0) {
            MarkupBean markupBean = getMarkupBean();
            // The spec is a copy of the selected entity's spec, so the item must be written into
            // it and applied back.
            MarkupEntitySpec spec = getSelectedEntitySpec();
            if (spec != null) {
                applyItem(selectedIndex, spec);
                applyEntitySpec(spec);
            }
            if (markupBean != null) {
                // Also writes into the spec the bean returns for new entities, even when an entity
                // is selected.
                applyItem(selectedIndex, markupBean.getMarkupEntitySpec());
            }
        }
    }
}
