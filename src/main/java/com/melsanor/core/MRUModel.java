package com.melsanor.core;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Vector;

/**
 * The list of the most recently used documents, newest first. Adding a document moves it to the
 * front, replacing an earlier entry for the same document, and notifies the observers with the
 * added DocID.
 */
public class MRUModel extends Observable
{
	/**
	 * The documents, newest first.
	 */
	private final Vector m_docIDs = new Vector();

	/**
	 * Add a document at the front of the list. An entry with the same string form (see
	 * DocID.toDocIDString) is removed first.
	 *
	 * @param docID - DocID the document
	 */
	public void addDocID(DocID docID)
	{
		// A null document is ignored, and the observers are not notified.
		if (docID == null)
			return;
		// Entries are compared by their string form, so two DocID objects with equal string forms
		// count as one entry.
		String key = DocID.toDocIDString(docID);
		synchronized (m_docIDs)
		{
			// Walking backwards keeps the indexes still to be checked valid after a removal.
			for (int i = m_docIDs.size() - 1; i >= 0; i--)
			{
				if (key.equals(DocID.toDocIDString((DocID) m_docIDs.elementAt(i))))
					m_docIDs.removeElementAt(i);
			}
			m_docIDs.insertElementAt(docID, 0);
		}
		// Observers are notified after the lock is released, so they are not called while m_docIDs
		// is held.
		setChanged();
		notifyObservers(docID);
	}

	/**
	 * Return the documents, newest first.
	 *
	 * @return Enumeration - a snapshot of the DocIDs
	 */
	public Enumeration elements()
	{
		synchronized (m_docIDs)
		{
			// Cloning under the lock gives the caller a snapshot that later additions cannot
			// change during enumeration.
			return ((Vector) m_docIDs.clone()).elements();
		}
	}

	/**
	 * Shorten a path or URL to at most the given length, keeping its start and its file name,
	 * with "..." in between. For "http://host/projects/site/floor1.dwg" and 25 this gives
	 * "http://host.../floor1.dwg". A file name longer than the limit keeps its end.
	 *
	 * @param name - String the path or URL
	 * @param maxLength - int the maximum length
	 * @return String - the short name, "" for a null name
	 */
	public static String createShortName(String name, int maxLength)
	{
		if (name == null)
			return "";
		if (name.length() <= maxLength)
			return name;
		final String dots = "...";
		// There is no room for the dots, so only the last maxLength characters are kept; a
		// negative length gives "".
		if (maxLength <= dots.length())
			return name.substring(name.length() - Math.max(maxLength, 0));
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// The file name keeps its leading separator, as in "/floor1.dwg".
		String fileName = (sep >= 0) ? name.substring(sep) : name;
		int head = maxLength - dots.length() - fileName.length();
		if (head <= 0)
			return dots + name.substring(name.length() - (maxLength - dots.length()));
		return name.substring(0, head) + dots + fileName;
	}
}
