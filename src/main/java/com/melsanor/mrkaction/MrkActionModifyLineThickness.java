package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;

/**
 * Chooses the line width of markup entities, in absolute units from 1 to 10. With the item
 * view priority set (in a dialog with a width field), a last item lets the user type a width.
 */
public class MrkActionModifyLineThickness extends MrkActionModifyChoice {
    private static final String[] WIDTH_KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
    private static final String CUSTOM_KEY = "LINETHICKNESS_CUSTOM";

    private boolean customItem = false;
    private double customWidth = 1.0;

    /**
     * Adds the item for a typed width; to be called before the action is added to a combo box.
     */
    public void setItemViewPriority() {
        customItem = true;
    }

    protected String[] getItemKeys() {
        if (!customItem) {
            return WIDTH_KEYS;
        }
        // The custom item always comes last, at index WIDTH_KEYS.length (10).
        String[] keys = new String[WIDTH_KEYS.length + 1];
        System.arraycopy(WIDTH_KEYS, 0, keys, 0, WIDTH_KEYS.length);
        keys[WIDTH_KEYS.length] = CUSTOM_KEY;
        return keys;
    }

    protected String getItemText(String key) {
        // The width keys are shown as they are; only the custom key is looked up as a resource.
        return CUSTOM_KEY.equals(key) ? super.getItemText(key) : key;
    }

    protected int indexOf(MarkupEntitySpec spec) {
        double width = spec.getLineWidth();
        // The cast truncates, so a width of 2.5 gives preset 2, fails preset == width and matches
        // no preset item.
        int preset = (int) width;
        // A preset matches only a whole absolute width from 1 to 10; a relative width of 3 does
        // not match the "3" item.
        if (spec.isLineWidthAbsolute() && preset == width && preset >= 1 && preset <= WIDTH_KEYS.length) {
            return preset - 1;
        }
        if (customItem) {
            // The width is kept so that applying the custom item writes this width back.
            customWidth = width;
            return WIDTH_KEYS.length;
        }
        return -1;
    }

    protected void applyItem(int index, MarkupEntitySpec spec) {
        spec.setLineWidth(getWidth(index));
        spec.setLineWidthAbsolute(true);
    }

    private double getWidth(int index) {
        // Index 0 gives 1.0 and index 9 gives 10.0; index 10 gives the typed width.
        return (index < WIDTH_KEYS.length) ? index + 1 : customWidth;
    }

    /**
     * @return true if the item for a typed width is chosen
     */
    public boolean getCustomLineWidth() {
        return customItem && getSelectedIndex() == WIDTH_KEYS.length;
    }

    /**
     * @return the chosen width, or 0 if none is chosen
     */
    public double getSelectedLineWidth() {
        int index = getSelectedIndex();
        return (index >= 0) ? getWidth(index) : 0.0;
    }

    /**
     * Sets the typed width.
     */
    public void setSelectedLineWidth(double width) {
        // Only stores the width; the selection does not change and nothing is applied.
        customWidth = width;
    }
}
