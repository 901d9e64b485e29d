package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.util.Resources;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Base of the actions that choose one property of the markup entities (color, fill, line style,
 * thickness, arrows) from the items of combo boxes. Choosing an item applies it to the selected
 * entities and to new entities, unless immediate apply is off; a dialog then reads the choice and
 * applies it itself.
 */
abstract class MrkActionModifyChoice extends MrkActionAbstractMenu {
    private final Vector combos = new Vector();
    private boolean applyImmediately = true;
    private boolean updating = false;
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
     * Fills a combo box with the items and adds it to the combos of this action.
     */
    @Override
    public void addViewToContext(Object context, String cond) {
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
            combo.addActionListener(this);
            combos.addElement(combo);
        }
    }

    @Override
    public void removeViewFromContext(Object context) {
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
        if (updating || !(e.getSource() instanceof CComboBox)) {
            return;
        }
        setSelectedIndex(((CComboBox) e.getSource()).getSelectedIndex());
        if (applyImmediately && selectedIndex >= 0) {
            MarkupBean markupBean = getMarkupBean();
            MarkupEntitySpec spec = getSelectedEntitySpec();
            if (spec != null) {
                applyItem(selectedIndex, spec);
                applyEntitySpec(spec);
            }
            if (markupBean != null) {
                applyItem(selectedIndex, markupBean.getMarkupEntitySpec());
            }
        }
    }
}
