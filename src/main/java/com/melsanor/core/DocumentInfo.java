package com.melsanor.core;

import java.io.Serializable;

/**
 * The file-level half of a PAN_CtlFileInfo: what a document is (name, type, date, size, number
 * of pages, hints), its coordinate system and how it is inserted. PageInfo holds the page-level
 * half.
 */
public class DocumentInfo implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 8659672512579082599L;

	private final String m_fileName;

	private final String m_docName;

	private final String m_description;

	private final int m_type;

	private final long m_date;

	private final int m_fileSize;

	private final int m_pagesNumber;

	private final int m_hints;

	private final PAN_CtlRange m_coordinates;

	private final PAN_CtlDimensions m_dimensions;

	private final DocumentInsertionInfo m_insertion;

	private final boolean m_fromMetafile;

	private final boolean m_hasRendition;

	/**
	 * Create the document information of a file information object. The ranges, dimensions and
	 * insertion are copied.
	 *
	 * @param fileInfo - PAN_CtlFileInfo the file information
	 */
	public DocumentInfo(PAN_CtlFileInfo fileInfo)
	{
		// The scalar values are read once here and kept in final fields, so later changes to
		// fileInfo do not show through them.
		m_fileName = fileInfo.getFileName();
		m_docName = fileInfo.getDocName();
		m_description = fileInfo.getDescription();
		m_type = fileInfo.getType();
		m_date = fileInfo.getDate();
		m_fileSize = fileInfo.getFileSize();
		m_pagesNumber = fileInfo.getPagesNumber();
		m_hints = fileInfo.getHints();
		m_coordinates = fileInfo.getCoordinates(null);
		m_dimensions = fileInfo.getDimensions(null);
		// The insertion gets its own copy, so changing the file information's insertion afterwards
		// does not change this one. A null insertion stays null, and getDefaultPage then answers
		// 1.
		m_insertion = (fileInfo.getInsertion() == null) ? null
			: new DocumentInsertionInfo(fileInfo.getInsertion());
		m_fromMetafile = fileInfo.isFromMetafile();
		m_hasRendition = fileInfo.containsRendition();
	}

	public String getFileName()
	{
		return m_fileName;
	}

	public String getDocName()
	{
		return m_docName;
	}

	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Return the file type: 0 unknown, 1 raster, 2 vector, 3 database, 4 spreadsheet,
	 * 5 document, 6 archive.
	 *
	 * @return int - the type
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * Return the name of the file type.
	 *
	 * @return String - the name, "Unknown" for an unknown type
	 */
	public String getTypeString()
	{
		// Any type outside 1 to 6, including 0 and negative values, gives "Unknown".
		switch (m_type)
		{
		case 1:
			return "Raster";
		case 2:
			return "Vector";
		case 3:
			return "DataBase";
		case 4:
			return "Spreadsheet";
		case 5:
			return "Document";
		case 6:
			return "Archive";
		default:
			return "Unknown";
		}
	}

	public long getDate()
	{
		return m_date;
	}

	public int getFileSize()
	{
		return m_fileSize;
	}

	public int getPagesNumber()
	{
		return m_pagesNumber;
	}

	public int getHints()
	{
		return m_hints;
	}

	public PAN_CtlRange getCoordinates()
	{
		return m_coordinates;
	}

	public PAN_CtlDimensions getDimensions()
	{
		return m_dimensions;
	}

	public DocumentInsertionInfo getInsertion()
	{
		return m_insertion;
	}

	/**
	 * Return the page the document opens on: its insertion page.
	 *
	 * @return int - the default page, 1 when the insertion is not known
	 */
	public int getDefaultPage()
	{
		// 1 is also the page a new DocumentInsertionInfo starts with, so a missing insertion and a
		// default one open on the same page.
		return (m_insertion == null) ? 1 : m_insertion.page;
	}

	public boolean isFromMetafile()
	{
		return m_fromMetafile;
	}

	public boolean containsRendition()
	{
		return m_hasRendition;
	}
}
