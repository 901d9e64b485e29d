package com.melsanor.util;

/**
 * Keeps cookies in memory only, for as long as the application runs.
 */
public class MemoryCookieProvider implements CookieProvider
{
    /**
     * Nothing is stored on disk, so the cookies are gone when the application exits. CookieManager
     * synchronizes each call.
     */
    private final CookieManager cookieManager = new CookieManager();

    public String getCookie(String name)
    {
        return cookieManager.getCookieValue(name);
    }

    public String getCookies()
    {
        return cookieManager.getCookieString();
    }

    public void setCookie(String name, String value)
    {
        cookieManager.setCookie(name, value);
    }
}
