/*
 * Keeps a tool bar combo box in step with the open markups of the markup bean and makes the chosen
 * one active. The markups array holds the bean's markups in the combo's item order, so a chosen
 * index maps back to a markup. updateMarkups refills both on markup events 8, 10, 11 and 12 and on
 * updateData, while the updating flag keeps actionPerformed from acting on the refill.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/**
 * Tool bar combo box of the open markups; choosing a markup makes it the active markup.
 */
public class MrkActionMarkupsCombo extends MrkActionAbstractMenu {
    private CComboBox combo = null;
    /**
     * Parallel to the combo items, so item i names markups[i]; never null, and empty when there is
     * no bean or it has no markups.
     */
    private Markup[] markups = new Markup[0];
    /**
     * True while items are refilled in code, so the action events that removeAllItems, addItem and
     * setSelectedIndex may fire are ignored.
     */
    private boolean updating = false;
    /**
     * Kept apart from the combo so that a state set before the combo exists is applied once it is
     * made.
     */
    private boolean enabled = true;

    @Override
    public void addViewToContext(Object context, String cond) {
        if (context instanceof CToolBar) {
            // Only one combo is made; each later tool bar gets the same component added.
            if (combo == null) {
                registerContext(context);
                combo = GUIFactory.createComboBox();
                Dimension size = new Dimension(150, 20);
                combo.setMaximumSize(size);
                combo.setPreferredSize(size);
                combo.addActionListener(this);
                updateMarkups();
                setEnabled(enabled);
            }
            ((CToolBar) context).add(combo);
        }
    }

    @Override
    public void removeViewFromContext(Object context) {
        if (context instanceof CToolBar && combo != null) {
            ((CToolBar) context).remove(combo);
            combo.removeActionListener(this);
            combo = null;
        }
        super.removeViewFromContext(context);
    }

    @Override
    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (combo != null) {
            // With no open markups the combo stays disabled even when the action is enabled.
            combo.setEnabled(enabled && markups.length > 0);
        }
    }

    /**
     * Lists the open markups and shows the active one.
     */
    public void updateMarkups() {
        if (combo == null) {
            return;
        }
        MarkupBean markupBean = getMarkupBean();
        markups = (markupBean != null) ? markupBean.getMarkups() : null;
        if (markups == null) {
            markups = new Markup[0];
        }
        Markup active = (markupBean != null) ? markupBean.getActiveMarkup() : null;
        updating = true;
        combo.removeAllItems();
        for (int i = 0; i < markups.length; i++) {
            String name = markups[i].getName();
            // A null name still adds an item, which keeps the items parallel to markups.
            combo.addItem((name != null) ? name : "");
            if (markups[i] == active) {
                combo.setSelectedIndex(i);
            }
        }
        updating = false;
        // The markup count may have changed, so the enabled state is worked out again.
        setEnabled(enabled);
    }

    @Override
    public void updateData() {
        updateMarkups();
    }

    /**
     * Lists the markups again when markups are opened, closed or made active, as the file markup
     * action does for its own combo box.
     */
    @Override
    public void onMarkupEvent(MarkupEvent e) {
        switch (e.getEvent()) {
            case 8:
            case 10:
            case 11:
            case 12:
                updateMarkups();
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (updating || combo == null) {
            return;
        }
        int index = combo.getSelectedIndex();
        MarkupBean markupBean = getMarkupBean();
        // The index is -1 when nothing is selected; nothing is done when the chosen markup is
        // already active.
        if (markupBean != null && index >= 0 && index < markups.length
                && markupBean.getActiveMarkup() != markups[index]) {
            markupBean.setActiveMarkup(markups[index]);
        }
    }
}
