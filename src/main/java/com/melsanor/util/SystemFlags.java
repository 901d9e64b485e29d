package com.melsanor.util;

/**
 * Switches of the server that depend on its running in the client's process (direct mode,
 * "jvueserver.direct.enable"): it then shares the client's files, writes results straight into
 * files the client names and reads uploaded ("upload://") files where they lie.
 */
public class SystemFlags
{
    private static final String UPLOAD_PREFIX = "upload://";

    /**
     * @return true in direct mode
     */
    public static boolean isEnabled()
    {
        // True only when the system property is "true", in any case; unset or any other text is
        // false. It is read on every call, so changes take effect at once.
        return Boolean.getBoolean("jvueserver.direct.enable");
    }

    /**
     * @return true when client files are read in place, without an upload
     */
    public static boolean isLocalFileMode()
    {
        return isEnabled();
    }

    /**
     * @return true when uploaded files can be found on this machine
     */
    public static boolean isUploadEnabled()
    {
        return isEnabled();
    }

    /**
     * @return the path of the client file an "upload://" URL names
     */
    public static String getLocalFilePath(String url)
    {
        return toFileName(url);
    }

    /**
     * The same as {@link #getLocalFilePath(String)}.
     */
    public static String getUploadLocalName(String url)
    {
        return toFileName(url);
    }

    /**
     * @return the local path of a document: the path of an "upload://" URL (in direct mode), of a
     *         "file:" URL, or a name without a scheme; else null
     */
    public static String toFileName(String url)
    {
        if (url == null)
            return null;
        // The prefix is matched in any case. Outside direct mode an upload URL is not a local
        // path, so it gives null.
        if (url.regionMatches(true, 0, UPLOAD_PREFIX, 0, UPLOAD_PREFIX.length()))
            return isEnabled() ? url.substring(UPLOAD_PREFIX.length()) : null;
        if (PathUtil.isFileUrl(url))
            return PathUtil.toFilePath(url);
        // Any other scheme gives null; a plain name or path comes back unchanged.
        return PathUtil.isUrl(url) ? null : url;
    }
}
