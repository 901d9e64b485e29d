package com.melsanor.core;

import java.io.Serializable;

/**
 * A method call to run on a remote object as part of a batch: the method name and its
 * arguments.
 */
public class RemoteMethod implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 6723500122481604992L;

	private final String m_name;

	private final Object[] m_arguments;

	/**
	 * Create a method call. The argument array is kept, not copied.
	 *
	 * @param name - String the method name
	 * @param arguments - Object[] the arguments, or null for none
	 */
	public RemoteMethod(String name, Object[] arguments)
	{
		m_name = name;
		// The array is shared, so the caller's later changes to it show up in the call.
		m_arguments = arguments;
	}

	public String getName()
	{
		return m_name;
	}

	public Object[] getArguments()
	{
		return m_arguments;
	}

	public String toString()
	{
		// The arguments are left out of the text.
		return "RemoteMethod " + m_name;
	}
}
