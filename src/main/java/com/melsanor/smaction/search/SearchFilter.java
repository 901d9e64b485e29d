/*
 * Marker type for the entity filters that CompoundFilter accepts; it adds no methods.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.EntityFilter;

public abstract interface SearchFilter
    extends EntityFilter
{
}
