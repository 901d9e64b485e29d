/*
 * Ties a toolbar combo box to a menu action so that a user's pick reaches `choiceAction` as the
 * selected index, which subclasses override. One fixed-size combo is built the first time the
 * action is added to a toolbar, and that same instance is added to each later toolbar. Most
 * setters do nothing until that combo exists. `setValues` refills the items with `ignoreEvents`
 * raised so the refill does not call `choiceAction`, then widens the combo to fit the longest
 * item. `invoke` parses a string argument, checks it against the item count and calls
 * `choiceAction` directly.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Subclasses supply behaviour by overriding `choiceAction`; `combo` stays null until
 * `addViewToContext` receives a toolbar.
 */
public abstract class VueActionCombo extends VueActionAbstractMenu {
    /**
     * With `comboWidth` this gives 110 by 20 pixels, set as minimum, preferred and maximum size so
     * the toolbar layout cannot stretch or shrink the new combo.
     */
    private static final int comboHeight = 20;
    private static final int comboWidth = 110;

    /**
     * True only while `setValues` rebuilds the items, so the item changes are not handled as user
     * choices.
     */
    private boolean ignoreEvents;
    protected CComboBox combo;
    private String description;
    private String tooltip;

    public VueActionCombo(String key) {
        this(key, (String) null);
    }

    /**
     * `parseResources` runs last, after the fields are cleared, so the tooltip it loads is not
     * overwritten.
     */
    public VueActionCombo(String key, String name) {
        ignoreEvents = false;
        description = name;
        combo = null;
        tooltip = null;
        parseResources(key);
    }

    /**
     * Contexts other than toolbars are ignored; the tooltip read by `parseResources` is applied
     * only when the combo is first created.
     */
    public void addViewToContext(Object context, String flags) {
        if (context instanceof CToolBar) {
            this.registerContext(context);
            if (combo == null) {
                combo = GUIFactory.createComboBox();
                combo.addActionListener(this);
                combo.setToolTipText(tooltip);
                Dimension dSize = new Dimension(comboWidth, comboHeight);
                combo.setMaximumSize(dSize);
                combo.setPreferredSize(dSize);
                combo.setMinimumSize(dSize);
            }
            ((CToolBar) context).add(combo);
        }
    }

    public void removeViewFromContext(Object context) {
        if (context instanceof CToolBar && combo != null) {
            ((CToolBar) context).remove(combo);
        }
    }

    /**
     * Before the combo exists this call is dropped and not remembered for later.
     */
    public void setEnabled(boolean b) {
        if (combo != null) {
            combo.setEnabled(b);
        }
    }

    /**
     * The tooltip is the first part of the resource buffer loaded for `key`; a null or empty key
     * leaves it null.
     */
    protected void parseResources(String key) {
        StringBuffer buffer = null;
        if (key != null && !key.equals("")) {
            buffer = Resources.loadStringBuffer(key);
            tooltip = Resources.nextPart(buffer);
        }
    }

    /**
     * Returns the current selected index; it assumes a combo exists, which holds when called from
     * `actionPerformed` for a combo event.
     */
    private int isButtonTextDisplayed() {
        return combo.getSelectedIndex();
    }

    private void selectChoice(int b) {
        if (combo != null) {
            combo.setSelectedIndex(b);
        }
    }

    protected CComboBox getCombo() {
        return combo;
    }

    /**
     * While `setValues` is refilling, events are dropped; a combo source passes the current
     * selection index to `choiceAction`, and any other source, null included, is logged.
     */
    public void actionPerformed(ActionEvent e) {
        if (ignoreEvents) {
            return;
        }
        Object source = e.getSource();
        if (source != null && source instanceof CComboBox) {
            choiceAction(isButtonTextDisplayed());
        } else {
            Messages.error("Null source received from event " + e);
        }
    }

    final public void setChoice(int b) {
        selectChoice(b);
    }

    final public void resetValues() {
        if (combo != null) {
            combo.removeAllItems();
        }
    }

    final public void setPreferredSize(Dimension size) {
        if (combo != null) {
            combo.setPreferredSize(size);
        }
    }

    /**
     * Copies the Vector into an array; a null or empty Vector becomes a null array, which only
     * clears the combo.
     */
    final public void setValues(Vector values) {
        Object[] choices = null;
        if (values != null && values.size() > 0) {
            choices = new Object[values.size()];
            values.copyInto(choices);
        }
        setValues(choices);
    }

    /**
     * Preferred width becomes the widest item plus the width of "XXXXX", with the item part capped
     * at 200 pixels; e.g. widest 150 and padding 40 give 190, widest 260 gives 200 + 40 = 240, and
     * the height is kept.
     */
    final public void setValues(Object[] choices) {
        if (combo == null) {
            return;
        }

        ignoreEvents = true;
        // remove the existing choices
        resetValues();

        // make sure we're repainted later
        combo.invalidate();

        if (choices != null) {
            int maxWidth = 0;
            int curWidth;

            for (int i = 0; i < choices.length; i++) {
                // Null entries are neither added nor measured; if every entry is null the
                // preferred size stays as it was.
                if (choices[i] != null) {
                    combo.addItem(choices[i]);
                    curWidth = combo.getFontMetrics(combo.getFont()).stringWidth(choices[i].toString());
                    if (maxWidth < curWidth) {
                        maxWidth = curWidth;
                    }
                }
            }

            if (maxWidth > 0) {
                if (maxWidth > 200) {
                    maxWidth = 200;
                }

                Dimension psize = combo.getPreferredSize();
                psize.width = maxWidth + combo.getFontMetrics(combo.getFont()).stringWidth("XXXXX");
                combo.setPreferredSize(psize);
            }
        }
        ignoreEvents = false;
    }

    /**
     * Default does nothing; subclasses override it to act on the chosen index.
     */
    public void choiceAction(int b) {
    }

    /**
     * Drives the same path as a user choice without changing the combo's selection; with 3 items,
     * "2" is accepted while "3", "-1" or "abc" throw IllegalArgumentException.
     */
    public void invoke(String subEventArgument) {
        int choice = -1;
        try {
            choice = Integer.parseInt(subEventArgument);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Invalid string argument:  " + subEventArgument + ".  " +
                    "Must be valid sub-action number for this action.");
        }

        if (choice < 0 || choice >= getCombo().getItemCount()) {
            throw new IllegalArgumentException("Invalid sub-action number " + subEventArgument + " is out of range.  " +
                    "Must be >= 0 and < " + getCombo().getItemCount() + " for this action.");
        }

        choiceAction(choice);
    }
}
