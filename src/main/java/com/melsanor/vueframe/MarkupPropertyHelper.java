package com.melsanor.vueframe;

import com.melsanor.core.Property;

/**
 * Reads the identity of a saved markup from its property.
 */
public final class MarkupPropertyHelper
{
    private MarkupPropertyHelper()
    {
    }

    /**
     * Returns the ID of the markup, its name (see {@link AttributeSet2#getMarkupName(Property)}).
     */
    public static String getMarkupId(Property markupProperty)
    {
        // The ID is the markup name, so two markups with the same name get the same ID.
        return AttributeSet2.getMarkupName(markupProperty);
    }
}
