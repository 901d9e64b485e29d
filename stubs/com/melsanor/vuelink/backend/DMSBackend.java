// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.backend;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.session.DMSBackendSession;

import java.util.Hashtable;

/**
 * The plug-in's access to the DMS.
 */
public interface DMSBackend {

	/**
	 * @param connectInfo what the context gathered from the request to reach the DMS
	 * @return the session with the DMS
	 * @throws AuthorizationException when the DMS refuses the user
	 */
	DMSBackendSession connect(Hashtable<String, Object> connectInfo) throws AuthorizationException;
}
