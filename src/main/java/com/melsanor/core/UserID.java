package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies a collaboration user. Two IDs are equal when they hold the same value.
 */
public class UserID implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 4744398170201443340L;

	/**
	 * The user value.
	 */
	private final long m_id;

	/**
	 * Create a new user identifier.
	 *
	 * @param id - long the user value
	 */
	public UserID(long id)
	{
		m_id = id;
	}

	/**
	 * Return the user value.
	 *
	 * @return long - the user value
	 */
	public long getID()
	{
		return m_id;
	}

	public boolean equals(Object o)
	{
		return (o instanceof UserID) && ((UserID) o).m_id == m_id;
	}

	public int hashCode()
	{
		// Folds 64 bits into 32. IDs 0 and 0x100000001 both hash to 0 but are not equal.
		return (int) (m_id ^ (m_id >>> 32));
	}

	public String toString()
	{
		return Long.toString(m_id);
	}
}
