package com.melsanor.util;

/**
 * The markers in front of the path of a client file that is opened as a Mobile Pack or as an
 * archive (see {@link ArchiveUtil}); without them the path names the file to upload.
 */
public class PathPrefixes
{
    public static boolean isPackagePath(String path)
    {
        // The marker matches at the start only, in any case. Null is false.
        return path != null && path.regionMatches(true, 0, ArchiveUtil.MOBILE_PACK_MARKER, 0,
            ArchiveUtil.MOBILE_PACK_MARKER.length());
    }

    public static String stripPackagePrefix(String path)
    {
        // Only the marker is removed; the rest of the path stays as it is.
        return isPackagePath(path) ? path.substring(ArchiveUtil.MOBILE_PACK_MARKER.length()) : path;
    }

    public static boolean isArchivePath(String path)
    {
        return path != null && path.regionMatches(true, 0, ArchiveUtil.ARCHIVE_MARKER, 0,
            ArchiveUtil.ARCHIVE_MARKER.length());
    }

    /**
     * @return the path of the archive file, without the entry parts
     */
    public static String stripArchivePrefix(String path)
    {
        // Unlike stripPackagePrefix, this also drops the entry parts, through
        // ArchiveUtil.getArchiveBaseName.
        return isArchivePath(path) ? ArchiveUtil.getArchiveBaseName(path) : path;
    }
}
