package com.melsanor.util;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of cookies by name, in the order they were first set, read from and written as a cookie
 * string "name=value; name=value". It passes the cookies to a URL connection as the "Cookie"
 * request header and takes back the "Set-Cookie" headers of the response. A cookie filter limits
 * the cookies sent to the names it lists.
 */
public class CookieManager
{
    /**
     * A LinkedHashMap keeps the order in which names were first set; setting a name again replaces
     * the value but leaves it where it was.
     */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    /**
     * Null sends every cookie to a connection; an empty array sends none.
     */
    private String[] filter = null;

    public CookieManager()
    {
    }

    /**
     * @param cookieString cookies as "name=value; name=value", or null
     */
    public CookieManager(String cookieString)
    {
        merge(cookieString);
    }

    /**
     * Sets the cookies of a cookie string, replacing those of the same name. Parts without a
     * name are skipped.
     */
    public synchronized void merge(String cookieString)
    {
        if (cookieString == null)
            return;
        // Values cannot hold a ';', since every ';' ends a part.
        String[] parts = cookieString.split(";");
        for (int i = 0; i < parts.length; i++)
            mergePart(parts[i]);
    }

    private void mergePart(String part)
    {
        int eq = part.indexOf('=');
        // A part without '=' becomes a cookie with an empty value. Name and value are trimmed, so
        // " a = b " gives name "a" and value "b".
        String name = (eq < 0 ? part : part.substring(0, eq)).trim();
        if (name.length() > 0)
            cookies.put(name, eq < 0 ? "" : part.substring(eq + 1).trim());
    }

    public synchronized void setCookie(String name, String value)
    {
        cookies.put(name, value);
    }

    public synchronized void removeCookie(String name)
    {
        cookies.remove(name);
    }

    public synchronized void clear()
    {
        cookies.clear();
    }

    /**
     * @return the value of the cookie, or null when there is none
     */
    public synchronized String getCookieValue(String name)
    {
        return cookies.get(name);
    }

    /**
     * @return the names of the cookies
     */
    public synchronized Enumeration getCookies()
    {
        // The names are copied, so later changes to the cookies do not affect the enumeration.
        return Collections.enumeration(new ArrayList<String>(cookies.keySet()));
    }

    /**
     * @return all cookies as "name=value; name=value"
     */
    public synchronized String getCookieString()
    {
        return toString(false, false);
    }

    /**
     * @return the cookie string with every value replaced by asterisks, for logging
     */
    public synchronized String getObscuredCookieString()
    {
        return toString(false, true);
    }

    private String toString(boolean filtered, boolean obscured)
    {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet())
        {
            // Only connections get filtered cookies; getCookieString and getObscuredCookieString
            // always list all of them.
            if (filtered && !passes(cookie.getKey()))
                continue;
            if (result.length() > 0)
                result.append("; ");
            result.append(cookie.getKey()).append('=');
            result.append(obscured ? "****" : cookie.getValue());
        }
        return result.toString();
    }

    /**
     * Limits the cookies sent to a connection to the given names; null sends all.
     */
    public synchronized void setCookieFilter(String[] names)
    {
        filter = names;
    }

    private boolean passes(String name)
    {
        if (filter == null)
            return true;
        for (int i = 0; i < filter.length; i++)
        {
            // Filter names match case-insensitively, although cookie names themselves are
            // case-sensitive in the map.
            if (name.equalsIgnoreCase(filter[i]))
                return true;
        }
        return false;
    }

    /**
     * Sends the cookies that pass the filter with the connection's request.
     */
    public synchronized void setConnectionCookies(URLConnection connection)
    {
        String cookieString = toString(true, false);
        // With no cookie passing the filter, no empty "Cookie" header is sent.
        if (cookieString.length() > 0)
            connection.setRequestProperty("Cookie", cookieString);
    }

    /**
     * Takes the cookies the connection's response sets; attributes such as path or expiry are
     * dropped.
     */
    public synchronized void mergeConnectionCookies(URLConnection connection)
    {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
        {
            // HttpURLConnection reports its status line under a null key, so that key is skipped.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
                continue;
            for (String value : header.getValue())
            {
                // Only the leading "name=value" is kept; "a=b; Path=/" merges just a=b.
                int semicolon = value.indexOf(';');
                mergePart(semicolon < 0 ? value : value.substring(0, semicolon));
            }
        }
    }
}
