package com.melsanor.core;

import java.io.Serializable;

/**
 * One entry of a profile in INI form: a key and its value within a section. Numbers and flags
 * are kept as text, flags as "1" or "0".
 */
public class WIN_INIENTRY implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -2996026421960620552L;

	/**
	 * Section and key never change after construction; only the value can, through setValue.
	 */
	private final String m_section;

	private final String m_key;

	private String m_value;

	/**
	 * Create a profile entry.
	 *
	 * @param section - String the section name
	 * @param key - String the key
	 * @param value - String the value
	 */
	public WIN_INIENTRY(String section, String key, String value)
	{
		m_section = section;
		m_key = key;
		m_value = value;
	}

	/**
	 * Create a profile entry holding an integer.
	 */
	public WIN_INIENTRY(String section, String key, int value)
	{
		this(section, key, Integer.toString(value));
	}

	/**
	 * Create a profile entry holding a number.
	 */
	public WIN_INIENTRY(String section, String key, double value)
	{
		// Double.toString writes 2.5 as "2.5", 3 as "3.0", and values from 1e7 up as "1.0E7".
		this(section, key, Double.toString(value));
	}

	/**
	 * Create a profile entry holding a flag, written as "1" or "0".
	 */
	public WIN_INIENTRY(String section, String key, boolean value)
	{
		this(section, key, value ? "1" : "0");
	}

	public String getSection()
	{
		return m_section;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	/**
	 * For example "[Options] DigitsNumber=6"; a null value prints as "null".
	 */
	public String toString()
	{
		return "[" + m_section + "] " + m_key + "=" + m_value;
	}
}
