package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies a collaboration bean, that is one synchronized view within a collaboration session.
 * The ID combines the ID of the user who created the bean with a counter of that user's beans.
 * Two IDs are equal when both parts are equal.
 */
public class ClbBeanID implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -5479206705563644972L;

	/**
	 * The ID of the top level bean, which every session has.
	 */
	public static final ClbBeanID TOP_LEVEL_ID = new ClbBeanID(0L, 0L);

	/**
	 * ID of the user who created the bean.
	 */
	private final long m_userID;

	/**
	 * Number of the bean among the beans of that user.
	 */
	private final long m_counter;

	/**
	 * Create a new bean identifier.
	 *
	 * @param userID - long the ID of the creating user
	 * @param counter - long the number of the bean
	 */
	public ClbBeanID(long userID, long counter)
	{
		m_userID = userID;
		m_counter = counter;
	}

	/**
	 * Create a copy of a bean identifier.
	 *
	 * @param id - ClbBeanID the identifier to copy
	 */
	public ClbBeanID(ClbBeanID id)
	{
		// A null ID throws NullPointerException here.
		this(id.m_userID, id.m_counter);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ClbBeanID))
			return false;
		ClbBeanID id = (ClbBeanID) o;
		return id.m_userID == m_userID && id.m_counter == m_counter;
	}

	public int hashCode()
	{
		// Consistent with equals. For (1, 2), h is 33; the high 32 bits are folded into the low
		// ones, so large user IDs still spread.
		long h = m_userID * 31 + m_counter;
		return (int) (h ^ (h >>> 32));
	}

	public String toString()
	{
		return "ClbBeanID(" + m_userID + "," + m_counter + ")";
	}
}
