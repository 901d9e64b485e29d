package com.melsanor.mrkaction;

/**
 * Supplies the kind of markup entity a dialog creates.
 */
public interface MarkupEntityProvider {

    /**
     * @return the class name of the markup entity to create
     */
    String getEntityClassName();
}
