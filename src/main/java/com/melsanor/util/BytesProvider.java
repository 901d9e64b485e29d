/*
 * Defines one method through which callers obtain a byte array.
 */
package com.melsanor.util;

public interface BytesProvider
{
    public byte[] getBytes();
}
