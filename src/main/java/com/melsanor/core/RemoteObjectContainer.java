package com.melsanor.core;

/**
 * A call result that carries a server object. Before the result is sent, the server registers
 * the object, removes it from the container and puts the object's ID in its place, so the client
 * can address the object.
 */
public interface RemoteObjectContainer
{
	/**
	 * Return the carried server object.
	 *
	 * @return Object - the object, or null
	 */
	Object getRemoteObject();

	/**
	 * Set the carried server object.
	 *
	 * @param remoteObject - Object the object, or null
	 */
	void setRemoteObject(Object remoteObject);

	/**
	 * Set the ID under which the server registered the object.
	 *
	 * @param remoteObjectID - ObjectID the ID
	 */
	void setRemoteObjectID(ObjectID remoteObjectID);
}
