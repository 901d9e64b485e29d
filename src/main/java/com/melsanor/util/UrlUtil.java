package com.melsanor.util;

/**
 * Kinds of document URLs.
 */
public class UrlUtil
{
    /**
     * @return true for a document that cannot be marked up: the rendition inside a Mobile Pack
     */
    public static boolean isReadOnlyUrl(String url)
    {
        // No other kind of URL is read-only here.
        return ArchiveUtil.isMobilePackUrl(url);
    }
}
