package com.melsanor.core;

import java.io.Serializable;

/**
 * Feedback a progress listener sends back to a running server task: the resources it resolved,
 * and optionally a further method the task should run with its parameters.
 */
public class TaskRequest implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -3610669597133284810L;

	/**
	 * All three fields start null and a listener sets only the ones it needs. A request that
	 * carries just resolved resources names no method.
	 */
	private String m_method = null;

	private Object[] m_parameters = null;

	private PAN_RESOURCEINFO[] m_resolvedResources = null;

	/**
	 * Create an empty request.
	 */
	public TaskRequest()
	{
	}

	public String getMethod()
	{
		return m_method;
	}

	public void setMethod(String method)
	{
		m_method = method;
	}

	public Object[] getParameters()
	{
		return m_parameters;
	}

	public void setParameters(Object[] parameters)
	{
		// The array is kept, not copied.
		m_parameters = parameters;
	}

	public PAN_RESOURCEINFO[] getResolvedResources()
	{
		return m_resolvedResources;
	}

	public void setResolvedResources(PAN_RESOURCEINFO[] resolvedResources)
	{
		m_resolvedResources = resolvedResources;
	}
}
