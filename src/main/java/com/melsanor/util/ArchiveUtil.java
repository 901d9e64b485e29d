package com.melsanor.util;

/**
 * Names of documents that lie inside other files. A marker follows the scheme of the containing
 * file's URL ("upload://", "server://" ...), or starts the name when it has no scheme:
 * <ul>
 * <li>an entry of an archive: <code>archive:</code><i>index</i><code>:</code> before the rest
 * of the archive's URL, the index counting the entries from 1; index 0 names the entry by its
 * path, put after the archive's URL behind <code>!/</code>. For example entry 3 of
 * "upload://C:/a.zip" is "upload://archive:3:C:/a.zip", and "dir/b.dwg" in it is
 * "upload://archive:0:C:/a.zip!/dir/b.dwg". Archives inside archives nest the marker.</li>
 * <li>the rendition inside a Mobile Pack: <code>mobilepack:</code> before the rest of the pack's
 * URL, e.g. "upload://mobilepack:C:/a.avmp".</li>
 * </ul>
 * The client takes the local file to upload from such a name by removing the marker (see
 * {@link PathPrefixes}); the server opens the entry from its container.
 */
public class ArchiveUtil
{
    static final String ARCHIVE_MARKER = "archive:";

    static final String MOBILE_PACK_MARKER = "mobilepack:";

    private static final String ENTRY_PATH_SEPARATOR = "!/";

    /**
     * @return the position of the marker in the name, or -1 when the name has no such marker
     */
    static int markerIndex(String name, String marker)
    {
        if (name == null)
            return -1;
        int scheme = name.indexOf("://");
        // a scheme is a word of letters before "://"
        int start = scheme > 0 && name.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*") ? scheme + 3 : 0;
        // The marker is matched without regard to case.
        return name.regionMatches(true, start, marker, 0, marker.length()) ? start : -1;
    }

    static String removeMarker(String name, int index, int length)
    {
        return name.substring(0, index) + name.substring(index + length);
    }

    public static boolean isArchiveUrl(String url)
    {
        return markerIndex(url, ARCHIVE_MARKER) >= 0;
    }

    /**
     * @return the name of entry <code>index</code> (from 1) of the archive
     */
    public static String archiveEntryName(String archiveUrl, int index)
    {
        // after the scheme, so a marker already there (an archive in an archive) nests
        int start = markerIndex(archiveUrl, "");
        return archiveUrl.substring(0, start) + ARCHIVE_MARKER + index + ":" + archiveUrl.substring(start);
    }

    /**
     * The same as {@link #archiveEntryName(String, int)}.
     */
    public static String archiveEntryUrl(String archiveUrl, int index)
    {
        return archiveEntryName(archiveUrl, index);
    }

    /**
     * @return the entry index (from 1) an archive entry name gives, 0 when the entry is named by
     *         its path or the name is no archive entry
     */
    public static int archiveEntryIndex(String url)
    {
        int start = markerIndex(url, ARCHIVE_MARKER);
        if (start < 0)
            return 0;
        int from = start + ARCHIVE_MARKER.length();
        // Without a closing colon, substring throws. That case, like a non-numeric index, gives 0.
        int colon = url.indexOf(':', from);
        try
        {
            return Integer.parseInt(url.substring(from, colon));
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * @return the path of the entry in the archive ('/' separated), or "" when the entry is
     *         named by its index
     */
    public static String archiveEntryPath(String url)
    {
        int separator = url.lastIndexOf(ENTRY_PATH_SEPARATOR);
        if (!isArchiveUrl(url) || archiveEntryIndex(url) > 0 || separator < 0)
            return "";
        return url.substring(separator + ENTRY_PATH_SEPARATOR.length());
    }

    /**
     * @return the URL of the archive an entry lies in, or the name itself when it is no entry
     */
    public static String getArchiveParentUrl(String url)
    {
        int start = markerIndex(url, ARCHIVE_MARKER);
        if (start < 0)
            return url;
        int colon = url.indexOf(':', start + ARCHIVE_MARKER.length());
        // The outermost level's marker is the first one, so removing it with its index and colon
        // leaves the container.
        String parent = url.substring(0, start) + url.substring(colon + 1);
        if (archiveEntryIndex(url) <= 0)
        {
            int separator = parent.lastIndexOf(ENTRY_PATH_SEPARATOR);
            if (separator >= 0)
                parent = parent.substring(0, separator);
        }
        return parent;
    }

    /**
     * @return the outermost file a name lies in: the name without any archive entry parts
     */
    public static String getArchiveBaseName(String url)
    {
        String base = url;
        // Each pass removes one marker, so the loop ends.
        while (isArchiveUrl(base))
            base = getArchiveParentUrl(base);
        return base;
    }

    /**
     * @return true for the name of a ZIP file
     */
    public static boolean isZipArchive(String name)
    {
        return name != null && name.toLowerCase().endsWith(".zip");
    }

    /**
     * @return the name for messages: for an archive entry its index or path and the archive
     */
    public static String describe(String url)
    {
        if (!isArchiveUrl(url))
            return url;
        int index = archiveEntryIndex(url);
        String entry = index > 0 ? "entry " + index : archiveEntryPath(url);
        return entry + " of " + getArchiveParentUrl(url);
    }

    /**
     * @return true for the name of the rendition inside a Mobile Pack
     */
    public static boolean isMobilePackUrl(String url)
    {
        return markerIndex(url, MOBILE_PACK_MARKER) >= 0;
    }

    /**
     * The same as {@link #isMobilePackUrl(String)}: the rendition is read from its parent pack.
     */
    public static boolean isRenditionUrl(String url)
    {
        return isMobilePackUrl(url);
    }

    /**
     * Called when an archive is left for one of its entries. The client keeps nothing of an
     * archive: the server extracts the entries and the archive document is closed with its
     * view, so there is nothing to release here.
     */
    public static void removeArchive(String url)
    {
    }
}
