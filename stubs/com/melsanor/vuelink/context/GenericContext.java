// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.context;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.backend.DMSBackend;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSBackendSession;
import com.melsanor.vuelink.session.DMSSession;

/**
 * What the actions of a plug-in reach the DMS through: the backend the connector registered and
 * the backend session of a Vue session.
 */
public abstract class GenericContext {

	/** The backend the connector registered. */
	protected DMSBackend m_backend;

	/**
	 * Registers the backend of the plug-in.
	 */
	public void setBackend(DMSBackend backend) {
		m_backend = backend;
	}

	public abstract DMSBackend getBackendAPI() throws VuelinkException;

	public abstract DMSBackendSession getBackendSession(DMSSession session, DMSQuery query) throws AuthorizationException;
}
