package com.melsanor.core;

/**
 * Something a request to a document management system (DMS) can be made about: a document
 * (DocID), a DMS (DMSInfo) or a collaboration session (CollaborationSessionID).
 */
public interface DMSContext
{
	/**
	 * Test whether this context belongs to a document management system.
	 *
	 * @return boolean - true if requests about this context go to a DMS
	 */
	boolean isDMS();
}
