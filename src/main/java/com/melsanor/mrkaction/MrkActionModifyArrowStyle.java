package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;

/**
 * Chooses the arrow heads of markup lines: none, at the start, at the end, or at both ends.
 */
public class MrkActionModifyArrowStyle extends MrkActionModifyChoice {
    private static final String[] KEYS = { "ARROW_NONE", "ARROW_START", "ARROW_END", "ARROW_BOTH" };

    protected String[] getItemKeys() {
        return KEYS;
    }

    protected int indexOf(MarkupEntitySpec spec) {
        // Bit 1 is the start arrow, bit 2 the end arrow: arrows at both ends give 1 | 2 = 3,
        // ARROW_BOTH, so KEYS must follow this bit order.
        return (spec.getArrowStart() == 1 ? 1 : 0) | (spec.getArrowEnd() == 1 ? 2 : 0);
    }

    protected void applyItem(int index, MarkupEntitySpec spec) {
        setArrowStyleChoice(index, spec);
    }

    /**
     * Writes an arrow style into a spec.
     *
     * @param style 0 none, 1 start, 2 end, 3 both
     * @param spec the spec to change
     */
    public void setArrowStyleChoice(int style, MarkupEntitySpec spec) {
        // Decodes the same bits indexOf builds.
        spec.setArrowStart(((style & 1) != 0) ? 1 : 0);
        spec.setArrowEnd(((style & 2) != 0) ? 1 : 0);
    }

    /**
     * @return the chosen arrow style, or -1
     */
    public int getSelectedArrowStyle() {
        return getSelectedIndex();
    }
}
