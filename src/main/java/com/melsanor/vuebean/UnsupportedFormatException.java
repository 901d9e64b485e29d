package com.melsanor.vuebean;

/**
 * Thrown when a document's format cannot be shown in the requested way, for example as an
 * overlay.
 */
public class UnsupportedFormatException extends Exception
{
    public UnsupportedFormatException(String message)
    {
        // Checked, so callers must handle or declare an unshowable format.
        super(message);
    }
}
