package com.melsanor.core;

import java.io.Serializable;

/**
 * The response to a ChannelRequest: the channel and request it answers and, once the request
 * has run, its result (or the VueRemoteException it failed with). For a request run
 * asynchronously the result is first the server request ID, with <code>isResultSet</code>
 * false, until the final result is set. Setting a result wakes the threads waiting on the
 * response.
 */
public class ChannelResponse implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 1739443552384596695L;

	/**
	 * The channel of the request.
	 */
	private final int m_channelID;

	/**
	 * The ID of the request.
	 */
	private final long m_requestID;

	/**
	 * The result, the exception, or the server request ID while pending.
	 */
	private Object m_result = null;

	/**
	 * Whether the final result is set.
	 */
	private boolean m_resultSet = false;

	/**
	 * Create a response with no result yet.
	 *
	 * @param channelID - int the channel of the request
	 * @param requestID - long the ID of the request
	 */
	public ChannelResponse(int channelID, long requestID)
	{
		m_channelID = channelID;
		m_requestID = requestID;
	}

	/**
	 * Create the response of a failed request; the exception is its final result.
	 *
	 * @param channelID - int the channel of the request
	 * @param requestID - long the ID of the request
	 * @param exception - VueRemoteException the failure
	 */
	public ChannelResponse(int channelID, long requestID, VueRemoteException exception)
	{
		this(channelID, requestID);
		// The flag true makes the exception final, so a waiter stops waiting on the first wake-up.
		setResult(exception, true);
	}

	public int getChannelID()
	{
		return m_channelID;
	}

	public long getRequestID()
	{
		return m_requestID;
	}

	/**
	 * Synchronized so a reader sees the result and the flag as one setResult call left them.
	 */
	public synchronized Object getResult()
	{
		return m_result;
	}

	/**
	 * Test whether the final result is set.
	 *
	 * @return boolean - true once the request has completed
	 */
	public synchronized boolean isResultSet()
	{
		return m_resultSet;
	}

	/**
	 * Set the result and wake the threads waiting on this response.
	 *
	 * @param result - Object the result
	 * @param resultSet - boolean true if this is the final result
	 */
	public synchronized void setResult(Object result, boolean resultSet)
	{
		m_result = result;
		m_resultSet = resultSet;
		// All waiters are woken, not one, because several threads may wait on one response. A
		// pending server request ID also wakes them, so each must test isResultSet again.
		notifyAll();
	}

	public String toString()
	{
		return "ChannelResponse channel: " + m_channelID + ", ID: " + m_requestID
			+ ", set: " + m_resultSet + ", result: " + m_result;
	}
}
