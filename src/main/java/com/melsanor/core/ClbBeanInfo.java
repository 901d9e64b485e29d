package com.melsanor.core;

import java.io.Serializable;

/**
 * Announces that a child collaboration bean was added to (command 1) or removed from
 * (command 2) its parent bean, with the document the child shows.
 */
public class ClbBeanInfo implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -9162022941638856010L;

	private final DocID m_docID;

	private final ClbBeanID m_clbBeanID;

	private final ClbBeanID m_parentID;

	/**
	 * Only 1 and 2 have a stated meaning; the value is not checked. Equality is not overridden;
	 * CheckPoint compares announcements by child ID.
	 */
	private final int m_command;

	/**
	 * Create a bean announcement.
	 *
	 * @param docID - DocID the document of the child bean, or null
	 * @param clbBeanID - ClbBeanID the child bean
	 * @param parentID - ClbBeanID the parent bean
	 * @param command - int 1 when the child was added, 2 when it was removed
	 */
	public ClbBeanInfo(DocID docID, ClbBeanID clbBeanID, ClbBeanID parentID, int command)
	{
		m_docID = docID;
		m_clbBeanID = clbBeanID;
		m_parentID = parentID;
		m_command = command;
	}

	public DocID getDocID()
	{
		return m_docID;
	}

	public ClbBeanID getClbBeanID()
	{
		return m_clbBeanID;
	}

	public int getCommand()
	{
		return m_command;
	}

	public String toString()
	{
		return "ClbBeanInfo " + m_clbBeanID + " parent=" + m_parentID + " command=" + m_command
			+ " doc=" + m_docID;
	}
}
