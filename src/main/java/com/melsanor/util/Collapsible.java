package com.melsanor.util;

/**
 * Interface to query whether a component can collapse itself.
 */

public interface Collapsible
{
    /**
     * If this component can collapse itself, return true.
     *
     * @return true if this component can collapse itself, false otherwise
     */
    public boolean canCollapse();
}
