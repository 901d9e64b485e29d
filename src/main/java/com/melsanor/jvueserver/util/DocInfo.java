package com.melsanor.jvueserver.util;

import com.melsanor.core.DocID;

import java.io.Serializable;

/**
 * Format classes are stored as a flat array of pairs: format class, then privilege.
 */
public class DocInfo implements Serializable
{

    static final long serialVersionUID = 4110579990571101106L;
    
    private static final int[] EMPTY_FORMAT_CLASSES = new int[0];
    
    private final DocID m_docid;
    private int[] m_formatClassesAccessed;
    private String m_docServer;

    /**
     * Creates a new DocInfo object.
     *
     * @param docid document ID
     * @param formatClassesAccessed format classes accessed
     * @param docServer docServer that the docid has been associated to.
     */
    public DocInfo(DocID docid, int[] formatClassesAccessed, String docServer)
    {
        this.m_docid = docid;
        this.m_formatClassesAccessed = formatClassesAccessed;
        this.m_docServer = docServer;
    }

    /**
     * Gets the document ID.
     *
     * @return the document ID
     */
    public final DocID getDocID()
    {
        return m_docid;
    }

    /**
     * Gets the format classes accessed.
     *
     * @return the format classes accessed
     */
    public final int[] getFormatClassesAccessed()
    {
        // A null array is never passed on to callers; the shared empty array is returned instead,
        // so callers must not write to it.
        return (m_formatClassesAccessed == null) ? EMPTY_FORMAT_CLASSES : m_formatClassesAccessed;
    }

    /**
     * Gets the doc server that the doc info has been associated to.
     *
     * @return the docServer
     */
    public final String getDocServer()
    {
        return m_docServer;
    }


    public void setFormatClassesAccessed(int[] formatClassesAccessed)
    {
        m_formatClassesAccessed = formatClassesAccessed;
    }


    public void setDocServer(String docServer)
    {
        m_docServer = docServer;
    }
    
    /**
     * Returns the string representation of the format classes accessed. 
     * @return the string representation of the format classes accessed
     */
    private String getFormatClassesAcessedAsString()
    {
        String toStr = "";
        final int[] fmtCls = getFormatClassesAccessed();
        if (fmtCls == null)
        {
            toStr += "null";
        }
        else
        {
            toStr += "{";
            // Reads two entries per step. An array of odd length would throw
            // ArrayIndexOutOfBoundsException on the last pair.
            for (int i = 0; i < fmtCls.length;)
            {
                toStr += " <" + fmtCls[i++];
                toStr += " : " + fmtCls[i++] + ">";
            }
            toStr += "}";
        }
        return toStr;
    }
    

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        String toStr = "DocID=[" + getDocID() + "]" +
                       " docServer=[" + getDocServer() + "]" +
                       " <format class : privilege> pairs accessed=";
        
        toStr += getFormatClassesAcessedAsString();
        
        return toStr;
    }
    
    public String toString(Tagger tagger)
    {
        StringBuffer buff = new StringBuffer();
        
        tagger.startTag(buff, "document", 3);
        // Throws a NullPointerException if the document ID is null, whereas toString() prints it
        // as "null".
        tagger.addElement(buff, "doc id", getDocID().toString());
        tagger.addElement(buff, "doc server", getDocServer());
        tagger.addElement(buff, "format classes accessed", getFormatClassesAcessedAsString());
        tagger.endTag(buff, "document");
        
        return buff.toString();
    }

}
