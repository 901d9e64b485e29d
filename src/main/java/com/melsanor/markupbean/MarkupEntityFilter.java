/*
 * Declares a one-method predicate that accepts or rejects a markup entity.
 */
package com.melsanor.markupbean;

public interface MarkupEntityFilter {

    public boolean accept(MarkupEntity entity);
}
