package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CBevelBorder;

import java.awt.Color;

import javax.swing.border.BevelBorder;

/**
 * Swing version of CBevelBorder. The bevel type is BevelBorder.RAISED (0) or
 * BevelBorder.LOWERED (1); colors that are not given come from the component.
 */
public class BevelBorderAdapter extends BevelBorder implements CBevelBorder {

    public BevelBorderAdapter(int bevelType) {
        // The highlight and shadow colors are derived from the component's background when
        // painted.
        super(bevelType);
    }

    public BevelBorderAdapter(int bevelType, Color highlight, Color shadow) {
        // The outer highlight and the inner shadow are brighter versions of the given colors.
        super(bevelType, highlight, shadow);
    }

    public BevelBorderAdapter(int bevelType, Color highlightOuter, Color highlightInner,
            Color shadowOuter, Color shadowInner) {
        super(bevelType, highlightOuter, highlightInner, shadowOuter, shadowInner);
    }
}
