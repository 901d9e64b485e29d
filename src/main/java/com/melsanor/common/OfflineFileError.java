package com.melsanor.common;

import java.io.Serializable;

/**
 * A problem with one offline file (Mobile Pack) found while offline files are created, updated or
 * synchronized. Codes: 1 the storage for offline files is not valid, 2 no metafile allowed for the
 * file (the native file is used), 3 creating the pack failed, 4 synchronizing it failed, 5
 * updating it failed.
 */
public class OfflineFileError implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One of the codes 1 to 5 above; the constructor does not check the value.
     */
    private final int errorCode;

    private final String fileName;

    private final String description;

    /**
     * @param description further detail, or null
     */
    public OfflineFileError(int errorCode, String fileName, String description)
    {
        this.errorCode = errorCode;
        this.fileName = fileName;
        this.description = description;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getDescription()
    {
        return description;
    }
}
