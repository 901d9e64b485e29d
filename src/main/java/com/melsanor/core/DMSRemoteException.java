package com.melsanor.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A failure reported by a document source (a document management system, an FTP or HTTP
 * server, a package file). It may carry the GUI elements of the credentials the source asks for,
 * and the document ID the failure is about.
 */
public class DMSRemoteException extends VueRemoteException
{
	// uid to support class serialization
	static final long serialVersionUID = -1833588521189622535L;

	/**
	 * The credentials asked for, or null.
	 */
	private GUIElement[] m_guiElements = null;

	/**
	 * The document the failure is about, or null.
	 */
	private DocID m_dmsDocID = null;

	/**
	 * Create an exception without message; used when the exception is read from a stream.
	 */
	public DMSRemoteException()
	{
		super();
	}

	public DMSRemoteException(String message)
	{
		super(message);
	}

	public DMSRemoteException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Create an exception that asks for credentials.
	 *
	 * @param message - String the message
	 * @param guiElements - GUIElement[] the credentials to ask the user for
	 */
	public DMSRemoteException(String message, GUIElement[] guiElements)
	{
		super(message);
		// Only this constructor sets the credentials; the others leave them null.
		m_guiElements = guiElements;
	}

	/**
	 * Return the credentials the document source asks for.
	 *
	 * @return GUIElement[] - the elements to ask the user for, or null
	 */
	public GUIElement[] getGuiElements()
	{
		return m_guiElements;
	}

	public DocID getDMSDocID()
	{
		return m_dmsDocID;
	}

	public void setDMSDocID(DocID dmsDocID)
	{
		m_dmsDocID = dmsDocID;
	}

	/**
	 * Find a DMSRemoteException in a throwable or among its causes, following the details of
	 * VueRemoteExceptions and the causes of other throwables.
	 *
	 * @param t - Throwable the throwable
	 * @return DMSRemoteException - the first one found, or null
	 */
	public static DMSRemoteException getInnerDMSRemoteException(Throwable t)
	{
		// The depth limit of 100 ends the search on a cycle of two or more throwables; a longer
		// chain is also cut off there.
		for (int depth = 0; t != null && depth < 100; depth++)
		{
			if (t instanceof DMSRemoteException)
				return (DMSRemoteException) t;
			// A VueRemoteException is followed through its detail, not its cause; any other
			// throwable is followed through its cause.
			Throwable next = (t instanceof VueRemoteException) ? ((VueRemoteException) t).getDetail()
				: t.getCause();
			// A throwable that is its own detail or cause would otherwise be looked at again until
			// the depth limit.
			if (next == t)
				break;
			t = next;
		}
		return null;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The order of writes must match readExternal: superclass state, then credentials, then
		// document ID.
		super.writeExternal(out);
		out.writeObject(m_guiElements);
		out.writeObject(m_dmsDocID);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		m_guiElements = (GUIElement[]) in.readObject();
		m_dmsDocID = (DocID) in.readObject();
	}
}
