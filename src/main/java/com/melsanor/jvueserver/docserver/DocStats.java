/*
 * Holds one document's identity (DocID, remote host, user, profile file) together with access
 * timestamps, accumulated blocked and processed time, and loading time and memory. Callers set or
 * accumulate each value through its mutator. DocServerStats keys these objects by handle, searches
 * them by remote host and ranks them by the four numeric measures when a document is removed. The
 * copy constructor makes an independent snapshot of the fields, and the two toString forms print
 * them through a Tagger or as indented text.
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.core.DocID;
import com.melsanor.jvueserver.util.DataSizeBuilder;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.TimeBuilder;

import java.io.Serializable;

/**
 * Contains usage statistics for a given document.  This is part of a
 * larger collection of statistics data for the DocServer.  This DocStats
 * class only shows data for a given document, while the DocServerStats
 * class contains data about the entire DocServer.  DocStats class data
 * is accessed via the DocServerStats class.
 **/

public final class DocStats implements Serializable
{
    /**
     * Only the constructors assign the four identity fields; no setters exist for them.
     */
    private DocID m_docID;
    private String m_remoteHost;
    private String m_userName;
    private String m_profileFile;
    /**
     * Both stay zero until updateFirstAccessTime or updateLastAccessTime stamps them with
     * System.currentTimeMillis.
     */
    private long m_firstAccessTime;
    private long m_lastAccessTime;
    /**
     * Running sums in milliseconds, changed only by the inc methods; DocServerStats ranks removed
     * documents by these values.
     */
    private long m_totalBlockedTime;
    private long m_totalProcessedTime;
    /**
     * Both start at -1 until their setters run, so when DocServerStats ranks the doc, an unset
     * value places it after any recorded one.
     */
    private long m_loadingTime;
    private long m_loadingMemory;

    
    public DocStats(DocID docID, String remoteHost, String userName, 
                    String profileFile)
    {
        m_docID = docID;
        m_remoteHost = remoteHost;
        m_userName = userName;
        m_profileFile = profileFile;
        m_firstAccessTime = 0;
        m_lastAccessTime = 0;
        m_totalBlockedTime = 0;
        m_totalProcessedTime = 0;
        m_loadingTime = -1;
        m_loadingMemory = -1;
    }

    /**
     * Copies every field, sharing the DocID reference and the immutable strings, so later changes
     * to the source's counters do not reach the copy.
     */
    public DocStats(DocStats docStats)
    {
        m_docID = docStats.getDocID();
        m_remoteHost = docStats.getRemoteHost();
        m_userName = docStats.getUserName();
        m_profileFile = docStats.getProfileFile();
        m_firstAccessTime = docStats.getFirstAccessTime();
        m_lastAccessTime = docStats.getLastAccessTime();
        m_totalBlockedTime = docStats.getTotalBlockedTime();
        m_totalProcessedTime = docStats.getTotalProcessedTime();
        m_loadingTime = docStats.getLoadingTime();
        m_loadingMemory = docStats.getLoadingMemory();
    }
    
    public DocID getDocID()
    {
        return m_docID;
    }

    public String getRemoteHost()
    {
        return m_remoteHost;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getProfileFile()
    {
        return m_profileFile;
    }

    /**
     * Stamps the current time on each call, replacing any earlier value.
     */
    public void updateFirstAccessTime()
    {
        m_firstAccessTime = System.currentTimeMillis();
    }

    public long getFirstAccessTime()
    {
        return m_firstAccessTime;
    }

    public void updateLastAccessTime()
    {
        m_lastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessTime()
    {
        return m_lastAccessTime;
    }

    /**
     * Adds to the running sum; the amount is in milliseconds, since both toString forms format it
     * as a duration.
     */
    public void incTotalBlockedTime(long nBlockedTime)
    {
        m_totalBlockedTime += nBlockedTime;
    }

    public long getTotalBlockedTime()
    {
        return m_totalBlockedTime;
    }

    public void incTotalProcessedTime(long nProcessedTime)
    {
        m_totalProcessedTime += nProcessedTime;
    }

    public long getTotalProcessedTime()
    {
        return m_totalProcessedTime;
    }

    /**
     * Replaces the -1 initial value; DocServerStats compares this value when ranking a removed
     * document.
     */
    public void setLoadingTime(long nLoadingTime)
    {
        m_loadingTime = nLoadingTime;
    }

    public long getLoadingTime()
    {
        return m_loadingTime;
    }

    public void setLoadingMemory(long nLoadingMemory)
    {
        m_loadingMemory = nLoadingMemory;
    }

    public long getLoadingMemory()
    {
        return m_loadingMemory;
    }

    /**
     * The child count of 10 matches the ten elements added, and the "" + prefixes turn null
     * identity fields into the text "null".
     */
    public String toString(Tagger tagger)
    {
        TimeBuilder time = new TimeBuilder();
        DataSizeBuilder size = new DataSizeBuilder();
        StringBuffer strBuffer = new StringBuffer();

        tagger.startTag(strBuffer, "DocStats", 10);

        tagger.addElement(strBuffer, "doc ID", "" + m_docID);

        tagger.addElement(strBuffer, "Remote host", "" + m_remoteHost);
        tagger.addElement(strBuffer, "user", "" + m_userName);
        tagger.addElement(strBuffer, "profile", "" + m_profileFile);

        tagger.addElement(strBuffer, "First access",
			time.inMillis(m_firstAccessTime).asDate());
        tagger.addElement(strBuffer, "last access",
			time.inMillis(m_lastAccessTime).asDate());
        tagger.addElement(strBuffer, "Total blocked time",
			time.inMillis(m_totalBlockedTime).asDuration());
        tagger.addElement(strBuffer, "total processed time",
			time.inMillis(m_totalProcessedTime).asDuration());
        tagger.addElement(strBuffer, "Loading time",
			time.inMillis(m_loadingTime).asDuration());
        tagger.addElement(strBuffer, "loading memory",
			size.inBytes(m_loadingMemory).toString());

		tagger.endTag(strBuffer, "DocStats");
        return strBuffer.toString();
    }

    /**
     * Plain-text form whose indentation fits the nested list output of DocServerStats.toString.
     */
    @Override
    public String toString()
    {
        TimeBuilder time = new TimeBuilder();
        DataSizeBuilder size = new DataSizeBuilder();

        return "DocStats " +
            "doc ID: " +
            m_docID +
            "\n      Remote host: " +
            m_remoteHost +
            ", user: " +
            m_userName +
            ", profile: " +
            m_profileFile +
            "\n      First access: " +
            time.inMillis(m_firstAccessTime).asDate() +
            ", last access: " +
            time.inMillis(m_lastAccessTime).asDate() +
            "\n      Total blocked time: " +
            time.inMillis(m_totalBlockedTime).asDuration() +
            ", total processed time: " +
            time.inMillis(m_totalProcessedTime).asDuration() +
            "\n      Loading time: " +
            time.inMillis(m_loadingTime).asDuration() +
            ", loading memory: " +
            size.inBytes(m_loadingMemory).toString();
    }
}
