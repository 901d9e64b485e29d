/*
 * Declares a provider that reports an int index.
 */
package com.melsanor.markupbean;

public interface MarkupModeProvider {

    public int getIndex();
}
