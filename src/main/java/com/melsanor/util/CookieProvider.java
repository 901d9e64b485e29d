package com.melsanor.util;

import java.io.IOException;

/**
 * A store of the cookies the client forwards to the server, by name.
 */
public interface CookieProvider
{
    /**
     * @return the value of the cookie, or null when there is none
     */
    String getCookie(String name) throws IOException;

    /**
     * @return all cookies as "name=value; name=value"
     */
    String getCookies() throws IOException;

    /**
     * Sets the cookie or replaces the one of the same name.
     */
    void setCookie(String name, String value) throws IOException;
}
