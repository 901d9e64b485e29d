package com.melsanor.common;

/**
 * What goes into the offline files (Mobile Packs) made for working offline: the base file as the
 * native file (type 0) or as a streaming file (type 1), the markups, and protection by a
 * password.
 */
public class OfflineFileOptions
{
    private int basefileType = 0;

    private boolean includeMarkups = true;

    private boolean includePassword = false;

    private StringBuffer password = null;

    public OfflineFileOptions()
    {
    }

    public OfflineFileOptions(int basefileType, boolean includeMarkups, boolean includePassword)
    {
        // This constructor leaves the password null even when includePassword is true.
        this.basefileType = basefileType;
        this.includeMarkups = includeMarkups;
        this.includePassword = includePassword;
    }

    public int getBasefileType()
    {
        return basefileType;
    }

    public boolean getIncludeMarkups()
    {
        return includeMarkups;
    }

    public boolean getIncludePassword()
    {
        return includePassword;
    }

    /**
     * @return the password protecting the files, or null while none is known
     */
    public StringBuffer getPassword()
    {
        // Returns the live buffer, not a copy.
        return password;
    }

    public void setPassword(StringBuffer password)
    {
        this.password = password;
    }

    /**
     * Takes over all options of another instance.
     */
    public void copy(OfflineFileOptions other)
    {
        basefileType = other.basefileType;
        includeMarkups = other.includeMarkups;
        includePassword = other.includePassword;
        // The password is copied, so later edits to the other buffer do not reach this one.
        password = other.password == null ? null : new StringBuffer(other.password.toString());
    }

    /**
     * @return true when the other options give the same files: base file type, markups and
     *         password protection (not the password itself)
     */
    public boolean equal(OfflineFileOptions other)
    {
        // The password text is not compared, so options that differ only in the password are
        // equal.
        return other != null && basefileType == other.basefileType && includeMarkups == other.includeMarkups
            && includePassword == other.includePassword;
    }
}
