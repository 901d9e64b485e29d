package com.melsanor.core;

import java.io.Serializable;

/**
 * A file found for a resource a document needs (an xref, a font, an image): its path as the
 * client resolved it, its path on the server, its date and size, whether the user selected it
 * and whether it is left out of a Mobile Pack.
 */
public class ResourceFile implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -6436415795395135015L;

	/**
	 * The path as the client resolved it. The one-argument constructor sets only this field, so
	 * date and size stay 0 and the file starts unselected with no server path.
	 */
	private String m_resolvedPath;

	/**
	 * Null until the server has resolved the path; toString then prints "server=null".
	 */
	private String m_serverResolvedPath = null;

	/**
	 * 0 when the date is not known, as left by the one-argument constructor.
	 */
	private long m_lastModified = 0;

	private long m_size = 0;

	private boolean m_selected = false;

	/**
	 * No constructor takes this flag, so every new file starts included and only
	 * setResourceExcluded changes it.
	 */
	private boolean m_resourceExcluded = false;

	/**
	 * Create a resource file whose date and size are not known.
	 *
	 * @param resolvedPath - String the resolved path
	 */
	public ResourceFile(String resolvedPath)
	{
		m_resolvedPath = resolvedPath;
	}

	/**
	 * Create a resource file, not selected.
	 *
	 * @param resolvedPath - String the resolved path
	 * @param lastModified - long the date of the file
	 * @param size - long the size of the file
	 */
	public ResourceFile(String resolvedPath, long lastModified, long size)
	{
		// Delegates with selected false and no server path.
		this(resolvedPath, lastModified, size, false, null);
	}

	/**
	 * Create a resource file.
	 *
	 * @param resolvedPath - String the resolved path
	 * @param lastModified - long the date of the file
	 * @param size - long the size of the file
	 * @param selected - boolean whether the file is selected
	 * @param serverResolvedPath - String the path on the server
	 */
	public ResourceFile(String resolvedPath, long lastModified, long size, boolean selected,
		String serverResolvedPath)
	{
		m_resolvedPath = resolvedPath;
		m_lastModified = lastModified;
		m_size = size;
		m_selected = selected;
		m_serverResolvedPath = serverResolvedPath;
	}

	public String getResolvedPath()
	{
		return m_resolvedPath;
	}

	public void setResolvedPath(String resolvedPath)
	{
		m_resolvedPath = resolvedPath;
	}

	public String getServerResolvedPath()
	{
		return m_serverResolvedPath;
	}

	public void setServerResolvedPath(String serverResolvedPath)
	{
		m_serverResolvedPath = serverResolvedPath;
	}

	public void setLastModified(long lastModified)
	{
		m_lastModified = lastModified;
	}

	public long getSize()
	{
		return m_size;
	}

	public void setSize(long size)
	{
		m_size = size;
	}

	public boolean isSelected()
	{
		return m_selected;
	}

	public void setSelected(boolean selected)
	{
		m_selected = selected;
	}

	public boolean isResourceExcluded()
	{
		return m_resourceExcluded;
	}

	public void setResourceExcluded(boolean resourceExcluded)
	{
		m_resourceExcluded = resourceExcluded;
	}

	public String toString()
	{
		return "ResourceFile " + m_resolvedPath + " server=" + m_serverResolvedPath;
	}
}
