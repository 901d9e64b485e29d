package com.melsanor.mrkaction;

import java.awt.Color;

/**
 * The color icon of a markup layer, with the name of its color.
 */
public class LayerColorIcon extends ColorIcon {
    private String text = null;

    public LayerColorIcon(Color color, int size) {
        super(color, size);
    }

    /**
     * @return the name of the color, or null if none was set
     */
    public String getText() {
        return text;
    }

    /**
     * @param color the new fill color
     * @param text the name of the color
     */
    public void setColor(Color color, String text) {
        // Sets both together so the name stays matched to the color paintIcon draws.
        this.color = color;
        this.text = text;
    }
}
