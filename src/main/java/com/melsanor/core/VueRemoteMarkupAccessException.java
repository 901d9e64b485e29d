package com.melsanor.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Reports that a protected markup cannot be opened without its password. It carries the
 * document ID of the markup and the property describing how the password is hashed.
 */
public class VueRemoteMarkupAccessException extends VueRemoteException
{
	// uid to support class serialization
	static final long serialVersionUID = 5870512690082457796L;

	/**
	 * The markup document.
	 */
	private DocID m_markupDocID = null;

	/**
	 * The password hash description, or null.
	 */
	private Property m_child = null;

	/**
	 * Create an exception without message; used when the exception is read from a stream.
	 */
	public VueRemoteMarkupAccessException()
	{
		// Needed for reading from a stream. The fields stay null until readExternal fills them.
		super();
	}

	/**
	 * Create an exception.
	 *
	 * @param markupDocID - DocID the markup document
	 * @param message - String the message
	 * @param child - Property the password hash description
	 */
	public VueRemoteMarkupAccessException(DocID markupDocID, String message, Property child)
	{
		super(message);
		m_markupDocID = markupDocID;
		m_child = child;
	}

	public DocID getMarkupDocID()
	{
		return m_markupDocID;
	}

	/**
	 * Return the property describing how the password is hashed.
	 *
	 * @return Property - the hash description, or null
	 */
	public Property getChild()
	{
		return m_child;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The superclass data comes first, then the two fields. readExternal reads them in exactly
		// this order, so both methods must change together.
		super.writeExternal(out);
		out.writeObject(m_markupDocID);
		out.writeObject(m_child);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// Either field may read back as null, since null fields are written as they are.
		m_markupDocID = (DocID) in.readObject();
		m_child = (Property) in.readObject();
	}
}
