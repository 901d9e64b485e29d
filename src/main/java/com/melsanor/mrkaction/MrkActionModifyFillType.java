package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;

/**
 * Chooses the fill type of markup entities: 0 not filled, 1 filled, 2 filled in XOR mode.
 */
public class MrkActionModifyFillType extends MrkActionModifyChoice {
    private static final String[] KEYS = { "FILLTYPE_NONE", "FILLTYPE_SOLID", "FILLTYPE_XOR" };

    protected String[] getItemKeys() {
        return KEYS;
    }

    protected int indexOf(MarkupEntitySpec spec) {
        int type = spec.getFillType();
        // The fill type is the item index itself; a type out of range gives -1.
        return (type >= 0 && type < KEYS.length) ? type : -1;
    }

    protected void applyItem(int index, MarkupEntitySpec spec) {
        // Writes the index as the type, so KEYS must stay in the order 0, 1, 2 of the fill types.
        spec.setFillType(index);
    }

    /**
     * Shows a fill type in the combo boxes.
     */
    public void setFillType(int fillType) {
        // An unknown type leaves the choice at -1.
        setSelectedIndex((fillType >= 0 && fillType < KEYS.length) ? fillType : -1);
    }

    /**
     * Shows the fill type of the selected entity, or of new entities.
     */
    public void updateComboChoice() {
        updateData();
    }

    /**
     * @return the chosen fill type, or -1
     */
    public int getSelectedFillType() {
        return getSelectedIndex();
    }
}
