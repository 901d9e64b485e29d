package com.melsanor.util;

import java.io.File;
import java.net.URI;

/**
 * Names of documents on the client side. A file of the client's own file system travels to the
 * server as a "local URL", <code>upload://</code> followed by its path, and is uploaded when it is
 * opened, unless the server runs in this process (direct mode) and reads the file itself. Any
 * other name with a scheme ("server://", "http://", "file:/" ...) is a URL the server resolves.
 */
public class PathUtil
{
    private static final String UPLOAD_PREFIX = "upload://";

    private static final String FILE_SCHEME = "file:";

    private static boolean packageMode = false;

    /**
     * @return true for a name that starts with a scheme of two letters or more and ":/"
     */
    public static boolean isUrl(String name)
    {
        // The scheme needs two characters or more, so a drive path like "C:/dir" is not a URL but
        // "ftp:/x" is. (?s) lets names with line breaks match too.
        return name != null && name.matches("(?s)[A-Za-z][A-Za-z0-9+.-]+:/.*");
    }

    /**
     * @return true for a local URL, a file of the client
     */
    public static boolean isLocalPath(String name)
    {
        return name != null && name.regionMatches(true, 0, UPLOAD_PREFIX, 0, UPLOAD_PREFIX.length());
    }

    /**
     * @return the path of a local URL; any other name as it is
     */
    public static String toLocalPath(String name)
    {
        return isLocalPath(name) ? name.substring(UPLOAD_PREFIX.length()) : name;
    }

    /**
     * @return the local URL of a client file; a local URL as it is
     */
    public static String toLocalUrl(String path)
    {
        // A name that already carries the prefix gets no second one.
        if (path == null || isLocalPath(path))
            return path;
        return UPLOAD_PREFIX + path;
    }

    /**
     * The same as {@link #toLocalUrl(String)}.
     */
    public static String toUrl(String path)
    {
        return toLocalUrl(path);
    }

    /**
     * @return the name under which the server knows a client file: its local URL
     */
    public static String toRemoteName(String path)
    {
        return toLocalUrl(path);
    }

    /**
     * @return the local URL of a client file given by its path
     */
    public static String normalizePath(String path)
    {
        return toLocalUrl(path);
    }

    /**
     * @return true for a local URL, which {@link #normalize(String)} brings to one spelling
     */
    public static boolean needsNormalizing(String name)
    {
        return isLocalPath(name);
    }

    /**
     * @return the local URL with the file's absolute path, without "." and ".." parts, so two
     *         spellings of one file give the same name
     */
    public static String normalize(String name)
    {
        // A relative path is resolved against this JVM's working directory.
        File file = new File(toLocalPath(name)).getAbsoluteFile();
        return toLocalUrl(file.toPath().normalize().toString());
    }

    /**
     * @return true for a local URL, which is shown as a plain path
     */
    public static boolean needsConversion(String name)
    {
        return isLocalPath(name);
    }

    /**
     * @return the path to show for a local URL
     */
    public static String convertPath(String name)
    {
        return toLocalPath(name);
    }

    /**
     * @return true for a name with a '/' or '\' in it
     */
    public static boolean isPath(String name)
    {
        return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0);
    }

    /**
     * @return the part of a path or URL after its last '/' or '\'
     */
    public static String getFileName(String name)
    {
        if (name == null)
            return null;
        // With neither separator, last is -1 and the whole name is returned.
        int last = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(last + 1);
    }

    public static boolean isFileUrl(String name)
    {
        return name != null && name.regionMatches(true, 0, FILE_SCHEME, 0, FILE_SCHEME.length());
    }

    /**
     * @return the path a "file:" URL names
     */
    public static String toFilePath(String url)
    {
        try
        {
            return new File(new URI(url)).getPath();
        }
        catch (Exception e)
        {
            // not a well-formed URI, e.g. "file://C:\dir": drop the scheme and the slashes
            String path = url.substring(FILE_SCHEME.length());
            // Cuts the leading slashes down to one: "//C:\dir" becomes "/C:\dir".
            while (path.startsWith("//"))
                path = path.substring(1);
            // Drops the slash before a drive letter: "/C:\dir" becomes "C:\dir". Other paths keep
            // their single slash.
            return path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':' ? path.substring(1) : path;
        }
    }

    /**
     * @return true when a client file must be uploaded before the server can open it, that is
     *         for a local URL unless the server runs in this process
     */
    public static boolean needsUpload(String name)
    {
        return isLocalPath(name) && !isLocalServer();
    }

    /**
     * @return true when the server runs in this process (direct mode) and so shares the
     *         client's files
     */
    public static boolean isLocalServer()
    {
        // True only when the system property equals "true", in any case. It is read on every call,
        // so setting it later takes effect.
        return Boolean.getBoolean("jvueserver.direct.enable");
    }

    /**
     * Switches to package mode, in which documents are opened from local Mobile Packs (work
     * offline).
     */
    public static void setPackageMode(boolean mode)
    {
        // A static switch for the whole JVM.
        packageMode = mode;
    }

    /**
     * @return true in package mode
     */
    public static boolean isLocalMode()
    {
        return packageMode;
    }

    /**
     * @return true for the name of a document inside a Mobile Pack
     */
    public static boolean isPackagePath(String name)
    {
        return ArchiveUtil.isMobilePackUrl(name);
    }

    /**
     * @return the name of the Mobile Pack a document lies in; any other name as it is
     */
    public static String getPackagePath(String name)
    {
        // Without the Mobile Pack marker the name is returned unchanged.
        int marker = ArchiveUtil.markerIndex(name, ArchiveUtil.MOBILE_PACK_MARKER);
        if (marker < 0)
            return name;
        return ArchiveUtil.removeMarker(name, marker, ArchiveUtil.MOBILE_PACK_MARKER.length());
    }
}
