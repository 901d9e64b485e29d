package com.melsanor.util;

/**
 * Where the mail program is found when it is not configured: the user is asked through the
 * fallback source (see {@link MailSender}).
 */
public class MetaText
{
    private static FallbackDirSource fallbackSource = null;

    public static void setFallbackSource(FallbackDirSource source)
    {
        fallbackSource = source;
    }

    /**
     * @return the path of the mail program the fallback source gives, or null
     */
    static String getMailProgram()
    {
        // The field is read once, so a concurrent setFallbackSource cannot change it between the
        // null test and the call.
        FallbackDirSource source = fallbackSource;
        String path = source == null ? null : source.getCandidate();
        // A blank answer counts as none; any other answer is trimmed.
        return path == null || path.trim().length() == 0 ? null : path.trim();
    }
}
