package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;

/**
 * Chooses the line style (line type) of markup entities: solid, dash, dot, dash dot,
 * dash dot dot, and the special arc and saw tooth lines.
 */
public class MrkActionModifyLineStyle extends MrkActionModifyChoice {
    /**
     * KEYS and LINE_TYPES are parallel: item i sets line type LINE_TYPES[i]. Line type 5 has no
     * item.
     */
    private static final String[] KEYS = { "LINESTYLE_SOLID", "LINESTYLE_DASH", "LINESTYLE_DOT",
        "LINESTYLE_DASHDOT", "LINESTYLE_DASHDOTDOT", "LINESTYLE_ARC", "LINESTYLE_SAW" };
    /** The line type of each item. */
    private static final int[] LINE_TYPES = { 0, 1, 2, 3, 4, 6, 7 };

    protected String[] getItemKeys() {
        return KEYS;
    }

    protected int indexOf(MarkupEntitySpec spec) {
        // Returns -1 when the entity's line type has no item, such as 5.
        return indexOfType(spec.getLineType());
    }

    private static int indexOfType(int lineType) {
        for (int i = 0; i < LINE_TYPES.length; i++) {
            if (LINE_TYPES[i] == lineType) {
                return i;
            }
        }
        return -1;
    }

    protected void applyItem(int index, MarkupEntitySpec spec) {
        // index must be 0 to 6; there is no range check.
        spec.setLineType(LINE_TYPES[index]);
    }

    /**
     * Shows a line type in the combo boxes.
     */
    public void setLineStyle(int lineType) {
        // A line type without an item passes -1, as indexOf does.
        setSelectedIndex(indexOfType(lineType));
    }

    /**
     * Shows the line type of the selected entity, or of new entities.
     */
    public void updateComboChoice() {
        updateData();
    }

    /**
     * @return the chosen line type, or -1
     */
    public int getSelectedLineStyle() {
        int index = getSelectedIndex();
        // -1 means nothing is chosen; it is never used as an array index.
        return (index >= 0) ? LINE_TYPES[index] : -1;
    }
}
