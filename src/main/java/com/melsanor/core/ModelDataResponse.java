/*
 * Carries the result of model data requests: a count of processed requests, model bytes or a local
 * data file path, and a remote object with its ObjectID, as RemoteObjectContainer requires. Every
 * field starts at zero or null and is filled only through the setters.
 */
package com.melsanor.core;

import java.io.Serializable;

public class ModelDataResponse implements RemoteObjectContainer, Serializable
{
	//
	// serialization version id
	//
	static final long serialVersionUID = 3871430680081988761L;
	
    private byte[] m_data;

    private int m_numProcessedRequests;

    private String m_localDataFile;

    private Object m_remoteObject;
    private ObjectID m_remoteObjectID;

    public ModelDataResponse ()
    {
    	m_numProcessedRequests = 0;
		m_data = null;
		m_localDataFile = null;
		m_remoteObject = null;
		m_remoteObjectID = null;
    }
    public void setNumProcessedRequests (int num)
    {
    	m_numProcessedRequests = num;
    }
    public int getNumProcessedRequests ()
    {
		return (m_numProcessedRequests);
    }
    public void setModelData (byte[] data)
    {
		// Stores the caller's array reference, so later changes to that array show through
		// getModelData.
		m_data = data;
    }
    public byte[] getModelData ()
    {
		return (m_data);
    }
    public String getLocalDataFile ()
    {
		return (m_localDataFile);
    }
    public void setLocalDataFile (String localDataFile)
    {
		m_localDataFile = localDataFile;
    }
	public Object getRemoteObject ()
	{
		return m_remoteObject;
	}
	public void setRemoteObject (Object remoteObject)
	{
		m_remoteObject = remoteObject;
	}
	public ObjectID getRemoteObjectID ()
	{
		return m_remoteObjectID;
	}
	public void setRemoteObjectID (ObjectID remoteObjectID)
	{
		m_remoteObjectID = remoteObjectID;
	}
}
