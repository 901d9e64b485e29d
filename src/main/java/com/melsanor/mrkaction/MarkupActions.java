package com.melsanor.mrkaction;

import com.melsanor.core.Property;

import java.awt.Component;

/**
 * The markup operations a markup selection dialog calls back: reading the markup property of the
 * document, looking up properties and deleting markups.
 */
public interface MarkupActions {

    /**
     * @param reinit true to read the property again from the server
     * @return the markup property of the document (its markups as children)
     */
    Property getMarkupProperty(boolean reinit);

    /**
     * Deletes markups after asking the user.
     *
     * @param parent the component the confirmation is shown over
     * @param markupProps the markups to delete
     * @param reinit true to read the markup property again afterwards
     * @return the markup property after the deletion
     */
    Property deleteMarkups(Component parent, Property[] markupProps, boolean reinit);

    /**
     * Looks up a property by a key string.
     */
    Property getProperty(String key);

    /**
     * Looks up a property by another property used as the key.
     */
    Property getProperty(Property key);
}
