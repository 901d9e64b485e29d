package com.melsanor.mrkaction.dialogs;

import com.melsanor.markupbean.Markup;

/**
 * The Toggle marker class for a Markup Item.
 */
public class MarkupItem extends NamedToggle {
    /**
     * The Markup stored in this item.
     */
    protected Markup markup = null;
    
    /**
     * Creates a new <code>MarkupItem</code> instance.
     */
    public MarkupItem(Markup markup) {
        super();
        
        this.markup = markup;
        // The markup must not be null; its name becomes the toggle name.
        this.name = markup.getName();
    }
    
    /**
     * Returns the Markup in this Item.
     */
    public Markup getMarkup() {
        return markup;
    }
}
