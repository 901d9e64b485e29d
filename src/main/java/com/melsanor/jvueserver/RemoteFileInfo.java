package com.melsanor.jvueserver;

import java.io.Serializable;

/**
 * Size and last modification date of a remote file.
 */
public class RemoteFileInfo implements Serializable
{
    /**
     * The only constructor always overwrites these defaults. The size is held as an int.
     */
    private int m_size = -1;
    private long m_date = 0L;

    public RemoteFileInfo( final int size, final long date )
    {
        m_size = size;
        m_date = date;
    }
    /**
     * This method return the size of the file.
     *
     * @return the size.
     **/
    public int getSize()
    {
        return m_size;
    }

    /**
     * This method returns the date the file was last modified.
     *
     * @return the date.
     **/
    public long getDate()
    {
        return m_date;
    }
}
