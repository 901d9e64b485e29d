package com.melsanor.core;

import java.io.Serializable;

/**
 * A request to create (action 0), edit (action 1) or delete (action 3) a markup symbol library:
 * the library name, description, author and keywords, the symbol files it is made of, and for an
 * edit the library being replaced.
 */
public class SymbolLibraryRequest implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -5203468487451882755L;

	private final String m_libraryName;

	private final String m_libraryDescription;

	private final String m_libraryAuthor;

	private final String m_libraryKeywords;

	/**
	 * 0 create, 1 edit, 3 delete, as passed to the constructor; nothing here checks the value.
	 */
	private final int m_action;

	/**
	 * Kept as passed, so later changes to the caller's array show up here. It may be null.
	 */
	private final String[] m_files;

	/**
	 * The library replaced by an edit, or null.
	 */
	private String m_editLibrary = null;

	/**
	 * Create a request. The file array is kept, not copied.
	 *
	 * @param libraryName - String the library name
	 * @param libraryDescription - String the description
	 * @param libraryAuthor - String the author
	 * @param libraryKeywords - String the keywords
	 * @param action - int 0 create, 1 edit, 3 delete
	 * @param files - String[] the symbol files, or null
	 */
	public SymbolLibraryRequest(String libraryName, String libraryDescription, String libraryAuthor,
		String libraryKeywords, int action, String[] files)
	{
		m_libraryName = libraryName;
		m_libraryDescription = libraryDescription;
		m_libraryAuthor = libraryAuthor;
		m_libraryKeywords = libraryKeywords;
		m_action = action;
		m_files = files;
	}

	public String getLibraryName()
	{
		return m_libraryName;
	}

	public String getLibraryDescription()
	{
		return m_libraryDescription;
	}

	public String getLibraryAuthor()
	{
		return m_libraryAuthor;
	}

	public String getLibraryKeywords()
	{
		return m_libraryKeywords;
	}

	public int getAction()
	{
		return m_action;
	}

	/**
	 * Return the number of symbol files.
	 *
	 * @return int - the number of files, 0 when there are none
	 */
	public int getNumFiles()
	{
		// A null array counts as no files, so a loop from 0 to this count needs no null check.
		return (m_files == null) ? 0 : m_files.length;
	}

	public String getFile(int index)
	{
		// With a null array this throws NullPointerException. An index outside 0 to
		// getNumFiles()-1 throws ArrayIndexOutOfBoundsException.
		return m_files[index];
	}

	public String getEditLibrary()
	{
		return m_editLibrary;
	}

	/**
	 * The only field set after construction; the others are final.
	 */
	public void setEditLibrary(String editLibrary)
	{
		m_editLibrary = editLibrary;
	}
}
