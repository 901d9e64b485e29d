package com.melsanor.vuebean;

/**
 * Thrown when a function is not part of the product (for example file compare, overlays or
 * markups for the file type).
 */
public class UnsupportedFeatureException extends RuntimeException
{
    public UnsupportedFeatureException(String message)
    {
        // Unchecked, so callers of a feature need not declare it.
        super(message);
    }
}
