package com.melsanor.util;

/**
 * Names of documents inside Mobile Packs ("package URLs") and inside archives ("member URLs"),
 * see {@link ArchiveUtil}.
 */
public class PackagePathUtil
{
    public static boolean isPackageUrl(String url)
    {
        return ArchiveUtil.isMobilePackUrl(url);
    }

    /**
     * @return the URL of the Mobile Pack
     */
    public static String getPackageUrl(String url)
    {
        // A URL without the Mobile Pack marker comes back unchanged.
        return PathUtil.getPackagePath(url);
    }

    public static boolean isMemberUrl(String url)
    {
        // The same test as ArchiveUtil.isArchiveUrl.
        return ArchiveUtil.isArchiveUrl(url);
    }

    /**
     * @return the URL of the archive file the member lies in
     */
    public static String getMemberUrl(String url)
    {
        return ArchiveUtil.getArchiveBaseName(url);
    }
}
