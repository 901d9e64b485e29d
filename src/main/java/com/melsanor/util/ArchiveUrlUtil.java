package com.melsanor.util;

/**
 * Archive entry names as the document management requests need them, see {@link ArchiveUtil}.
 */
public class ArchiveUrlUtil
{
    public static boolean isArchiveUrl(String url)
    {
        return ArchiveUtil.isArchiveUrl(url);
    }

    /**
     * @return the name of the outermost archive, which the document management system knows
     */
    public static String getBaseUrl(String url)
    {
        return ArchiveUtil.getArchiveBaseName(url);
    }
}
