package com.melsanor.core;

import java.io.Serializable;

/**
 * PAN_CtlImportFile contains the information related to an imported file.
 */
public class PAN_CtlImportFile implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 5679224863912073148L;
	
    /**
     * New import files start on this page.
     */
    public static final int DEFAULT_PAGE = 0;
	
	/**
	 * @uml.property name="m_docID"
	 */
	private DocID m_docID;
	
	/**
	 * @uml.property name="m_page"
	 */
	private int m_page;

	/**
	 * @uml.property name="m_ID"
	 */
	private int m_ID;

	/**
	 * @uml.property name="m_parentID"
	 */
	private int m_parentID;

	/**
	 * @uml.property name="m_fileInfo"
	 */
	private PAN_CtlFileInfo m_fileInfo;

	/**
	 * Create a new import file object.
	 */
	public PAN_CtlImportFile() 
	{
		this((DocID)null);
	}
	
	/**
	 * Create a new import file object with a specific docID.
	 */
	public PAN_CtlImportFile(DocID docID) 
	{
		m_docID = docID;
		m_page = DEFAULT_PAGE;
		// -1 is the ID until setID is called; the parent ID starts at 0.
		m_ID = -1;
		m_parentID = 0;
		m_fileInfo = null;
	}

	/**
	 * Create a new import file object.
	 * 
	 * @param importFile - PAN_CtlImportFile the import file to copy values to the new object
	 */
	public PAN_CtlImportFile(PAN_CtlImportFile importFile) 
	{
		m_docID = importFile.getDocID();
		m_page = importFile.getPage();
		m_ID = importFile.getID();
		m_parentID = importFile.getParentID();
		// The file info is shared with the source object, not copied.
		m_fileInfo = importFile.getFileInfo();
	}

	/**
	 * Set the value of the docID object.
	 *
	 * @param docID - DocID the docID to set
	 * @uml.property name="m_docID"
	 */
	public void setDocID(DocID docID) 
	{
		m_docID = docID;
	}

	/**
	 * Return the value of the docID object.
	 *
	 * @return DocID - the docID
	 * @uml.property name="m_docID"
	 */
	public DocID getDocID() 
	{
		return m_docID;
	}
	
	/**
	 * Set the page of this object.  
	 * 
	 * @param page - int the page number to set
	 * @uml.property name="m_page"
	 */
	public void setPage(int page)
	{
		m_page = page;
	}	
	
	/**
	 * Return the page of this object.  
	 * 
	 * @return int - the page number
	 * @uml.property name="m_page"
	 */
	public int getPage()
	{
		return m_page;
	}

	/** 
	 * Set the unique id of this import file object.
	 * 
	 * @param ID - int the id to set
	 * @uml.property name="m_ID"
	 */
	public void setID(int ID)
	{
		m_ID = ID;
	}	
	
	/**
	 * Return the unique id of this import file object. 
	 * 
	 * @return int - the id
	 * @uml.property name="m_ID"
	 */
	public int getID()
	{
		return m_ID;
	}

	/**
	 * Set the parent id of this import file object.
	 * 
	 * @param parentID - int the parentID to set
	 * @uml.property name="m_parentID"
	 */
	public void setParentID(int parentID)
	{
		m_parentID = parentID;
	}	
	
	/**
	 * Return the parent id of this import file object.
	 * 
	 * @return int - the parentID
	 * @uml.property name="m_parentID"
	 */
	public int getParentID()
	{
		return m_parentID;
	}

	/**
	 * Set the fileInfo associated with this import file object.
	 * 
	 * @param fileInfo - PAN_CtlFileInfo the fileInfo to set
	 * @uml.property name="m_fileInfo"
	 */
	public void setFileInfo(PAN_CtlFileInfo fileInfo)
	{
		m_fileInfo = fileInfo;
	}	
	
	/**
	 * Return the fileInfo associated with this import file object.
	 * 
	 * @return PAN_CtlFileInfo - the fileInfo
	 * @uml.property name="m_fileInfo"
	 */
	public PAN_CtlFileInfo getFileInfo()
	{
		return m_fileInfo;
	}

	/**
	 * Entries with the same parent compare by ID; with different parents they compare by the
	 * remote name of their DocID, which must then be non-null on both sides.
	 */
	public boolean equals(PAN_CtlImportFile importFile) 
	{	
	  boolean result;
	  if (m_parentID == importFile.m_parentID)
		  result = (m_ID == importFile.m_ID);
	  else
		  result =(m_docID.getRemoteName()).equals(importFile.m_docID.getRemoteName());
	  return result;
	}			

	/**
	 * Any object that is not a PAN_CtlImportFile, null included, is unequal.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof PAN_CtlImportFile)
			return equals((PAN_CtlImportFile)obj);
		
		return false;
	}
}
