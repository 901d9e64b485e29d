/*
 * Offers the fill colors of markup entities as choices: the constructor builds parallel arrays
 * where index 0 is the by-line color and its key, and indexes 1 onward copy the preset colors and
 * name keys in order. getItemKeys, indexOf and applyItem share these indexes, so key i labels
 * colors[i].
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.AutoCadColor;
import com.melsanor.markupbean.MarkupEntitySpec;

import java.awt.Color;

/**
 * Chooses the fill color of markup entities. The first item is "by line" (the line color), the others the preset colors.
 */
public class MrkActionModifyFillColor extends MrkActionModifyChoice {
    private final Color[] colors;
    private final String[] keys;

    public MrkActionModifyFillColor() {
        Color[] preset = MrkActionColors.getColors();
        String[] names = MrkActionColors.getColorNameKeys();
        colors = new Color[preset.length + 1];
        keys = new String[preset.length + 1];
        colors[0] = AutoCadColor.BYLINE;
        keys[0] = "COLOR_BYLINE";
        System.arraycopy(preset, 0, colors, 1, preset.length);
        System.arraycopy(names, 0, keys, 1, names.length);
    }

    protected String[] getItemKeys() {
        return keys;
    }

    protected int indexOf(MarkupEntitySpec spec) {
        Color color = spec.getFillColor();
        // Linear search by equals: a fill color that matches no item, or a null one, gives -1, and
        // the first match wins.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i].equals(color)) {
                return i;
            }
        }
        return -1;
    }

    protected void applyItem(int index, MarkupEntitySpec spec) {
        spec.setFillColor(colors[index]);
    }

    /**
     * @return the chosen color, or null
     */
    public Color getSelectedFillColor() {
        int index = getSelectedIndex();
        return (index >= 0) ? colors[index] : null;
    }
}
