/*
 * Supplies a candidate directory path as a string through one method.
 */
package com.melsanor.util;

public interface FallbackDirSource
{

    public abstract String getCandidate();
}
