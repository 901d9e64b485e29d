package com.melsanor.mrkaction.dialogs;

import com.melsanor.markupbean.Hyperlink;

/**
 * Layer item for the layer that holds a hyperlink; it always starts disabled.
 */
public class HyperlinkItem extends MarkupLayerItem {
    private Hyperlink hyperlink = null;
    
    /**
    * Creates a new <code>HyperlinkItem</code> instance.
    */
    public HyperlinkItem(Hyperlink link) {
        // The link must not be null; its layer sets the markup, name and color.
        super(link.getMarkupLayer(), false);

        this.hyperlink = link;
    }

    /**
     * Returns the hyperlink.
     */
    public Hyperlink getHyperlink() {
        return hyperlink;
    }

    /**
     * Returns the hyperlink's name.
     */
    public String getLinkName() {
        return hyperlink.getLinkName();
    }

    /**
     * Returns the hyperlink's name.
     */
    public String toString() {
        return getLinkName();
    }

}
