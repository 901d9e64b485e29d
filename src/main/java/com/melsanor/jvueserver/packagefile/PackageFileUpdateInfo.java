package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable carrier of a package file update: the package and base file DocIDs, updated and
 * deleted markups and properties, and per-markup byte content.
 */
public class PackageFileUpdateInfo implements Serializable
{
	private DocID 		m_docidPackFile 		= null;    // the package file docid
    private DocID 		m_docidBaseFile 		= null;    // the package file base file docid
    private Property[]	m_markupsUpdated 		= null;    // updated markup info -- name/value of each updated markup
    private Property[]	m_markupsDeleted 		= null;    // deleted markup info -- name/value of each deleted markup
    private Property[]	m_propsUpdated			= null;    // updated property info -- name/value of each updated property
    private Property[]	m_propsDeleted 			= null;    // deleted property info -- name/value of each deleted property
    /**
     * Created lazily on the first setMarkupData call; stays null until then.
     */
    private HashMap		m_mapMarkupData 		= null;    // contains a map of markupName -> markup data byte[]
    

    /**
     * sets the base file docid
     * @param docid base file docid
     */
    public void setBaseFileDocID(DocID docid)
    {
        m_docidBaseFile = docid;
    }

    /**
     * Gets the base file docid
     * @return base file docid
     */
    public DocID getBaseFileDocID()
    {
        return m_docidBaseFile;
    }
    
    
    /**
     * sets the package file docid
     * @param docid package file docid
     */
    public void setPackFileDocID(DocID docid)
    {
        m_docidPackFile = docid;
    }

    /**
     * Gets the package file docid
     * @return package file docid
     */
    public DocID getPackFileDocID()
    {
        return m_docidPackFile;
    }
    
	/**
	 *  Sets the updated markup info (markup properties.)
	 *  Note that the markup data (if available) can be set by the call setMarkupData. 
	 *  @param markupProps ... the markup property array that contains name/value props that were updated.
	 */
	public void setUpdatedMarkups(Property[] markupProps)
	{
		m_markupsUpdated = markupProps;
	}
	
	/**
	 * Returns the updated markup info.  Each entry in the array represents the properties of a single markup.
	 * @return ... the updated markup info property array.
	 */
	public Property[] getUpdatedMarkups()
	{
		return m_markupsUpdated;
	}
	
	/**
	 *  Sets the deleted markup info 
	 *  @param markupProps ... the markup property array that contains name/value props that were deleted.
	 */
	public void setDeletedMarkups(Property[] markupProps)
	{
		m_markupsDeleted = markupProps;
	}
	
	/**
	 * Gets the deleted markup info 
	 * @return ... the deleted markup info property array.
	 */
	public Property[] getDeletedMarkups()
	{
		return m_markupsDeleted;
	}

	/**
	 *  Sets the deleted property info 
	 *  @param props ... the prop array that contains name/value props that were deleted.
	 */
	public void setDeletedProps(Property[] props)
	{
		m_propsDeleted = props;
	}
	
	/**
	 * Gets the deleted property info 
	 * @return ... the deleted property info property array.
	 */
	public Property[] getDeletedProps()
	{
		return m_propsDeleted;
	}

	/**
	 *  Sets the updated property info (package file properties.)
	 *  @param props ... the property array that contains name/value props that were updated.
	 */
	public void setUpdatedProps(Property[] props)
	{
		m_propsUpdated = props;
	}
	
	/**
	 * Returns the updated property info.
	 * @return ... the updated property info property array.
	 */
	public Property[] getUpdatedProps()
	{
		return m_propsUpdated;
	}
	
	/**
	 * Sets the markup data byte content. 
	 * @param markupName ... the name of the markup (must be specified as CSI_DocName in the Property)
	 * @param markup ... the byte content to associate with this markup name. 
	 */
	public void setMarkupData(Property markupName, byte[] markup)
	{
		// Markups without a readable CSI_DocName value are silently dropped; a later put with the
		// same name replaces the earlier data.
		String markName = getMarkupName(markupName);
		if (markName != null) {
			if (m_mapMarkupData == null) {
				m_mapMarkupData = new HashMap();
			}
			m_mapMarkupData.put(markName, markup);
		}
	}
	
	/**
	 * Gets the byte content for the markup name. 
	 * @param markupName ... the name of the markup (must be specified as CSI_DocName in the Property)
	 * @return ... the byte content of the markup.
	 */
	public byte[] getMarkupData(Property markupName)
	{
		String markName = getMarkupName(markupName);
		if (markName != null)
		{
			return getMarkupData(markName);
		}
		return null;
	}
	
	/**
	 * Gets the byte content for the markup name. 
	 * @param markupName ... the name of the markup
	 * @return ... the byte content of the markup.
	 */
	public byte[] getMarkupData(String markupName)
	{
		if (m_mapMarkupData != null) {
			return (byte[]) m_mapMarkupData.get(markupName);
		}
		return null;
	}
	
	/**
	 * Any failure, including a null property, yields null so callers just skip the markup.
	 */
	private String getMarkupName(Property markupName) {
		try {
			return markupName.getSinglePropertyValue("CSI_DocName");
		} catch (Exception ignore) {
			return null;
		}
	}
}
