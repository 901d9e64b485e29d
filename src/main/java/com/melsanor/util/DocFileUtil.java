package com.melsanor.util;

/**
 * Kinds of document names, see {@link PathUtil} and {@link ArchiveUtil}.
 */
public class DocFileUtil
{
    /**
     * @return true for a file of the client, which has no versions in a document management
     *         system
     */
    public static boolean isLocalFile(String name)
    {
        return PathUtil.isLocalPath(name);
    }

    /**
     * @return true for the rendition inside a Mobile Pack
     */
    public static boolean isPackageEntry(String url)
    {
        // The same test as PackagePathUtil.isPackageUrl.
        return ArchiveUtil.isMobilePackUrl(url);
    }
}
