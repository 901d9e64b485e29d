package com.melsanor.core;

import java.io.Serializable;

/**
 * The partial or final results of a lengthy task, with the progress reached (0 to 1). The
 * results array may be of a more specific type, for example PageData[] or PAN_RESOURCEINFO[]
 * when the task asks the client to resolve resources.
 */
public class TaskResults implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 3707909060780768994L;

	/**
	 * The progress reached, from 0 to 1.
	 */
	private double m_progress;

	/**
	 * The results, or null.
	 */
	private Object[] m_results;

	/**
	 * Create empty results with no progress.
	 */
	public TaskResults()
	{
		this(0.0, null);
	}

	/**
	 * Create results. The array is kept, not copied.
	 *
	 * @param progress - double the progress reached, from 0 to 1
	 * @param results - Object[] the results
	 */
	public TaskResults(double progress, Object[] results)
	{
		// The progress is not checked against the 0 to 1 range.
		m_progress = progress;
		m_results = results;
	}

	public double getProgress()
	{
		return m_progress;
	}

	public Object[] getResults()
	{
		return m_results;
	}

	public void setResults(Object[] results)
	{
		m_results = results;
	}

	/**
	 * Return the resources the task asks the client to resolve.
	 *
	 * @return PAN_RESOURCEINFO[] - the results when they are resources, otherwise null
	 */
	public PAN_RESOURCEINFO[] getResourceRequests()
	{
		// The test is on the array's runtime type. An Object[] holding only PAN_RESOURCEINFO
		// elements still gives null, and null results give null too.
		return (m_results instanceof PAN_RESOURCEINFO[]) ? (PAN_RESOURCEINFO[]) m_results : null;
	}
}
