package com.melsanor.markupbean;

/**
 * Converts the user data of one key of a markup between its object form and the bytes stored in
 * the markup file.
 *
 * @see MarkupBean#setUserDataHandler(String, UserDataHandler)
 */
public interface UserDataHandler {

    byte[] serialize(Object obj);

    /**
     * The inverse of serialize for the same key: it gets the bytes that serialize produced.
     */
    Object deserialize(byte[] data);
}
