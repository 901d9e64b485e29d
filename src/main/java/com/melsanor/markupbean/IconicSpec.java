package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a markup shown as an icon at one point
 */
public class IconicSpec extends InsertionPointSpec {
    private final String iconName;

    public IconicSpec(MarkupBean con, PAN_CtlPoint p, String icon) {
        super(con, p);
        iconName = icon;
    }

    public IconicSpec(MarkupEntitySpec la, PAN_CtlPoint p, String icon) {
        super(la, p);
        iconName = icon;
    }

    /**
     * Shares a's insertion point and icon name; the name is final, so a spec never changes its
     * icon.
     */
    public IconicSpec(IconicSpec a) {
        super(a);
        iconName = a.getIconName();
    }

    public String getIconName() {
        return iconName;
    }
}
