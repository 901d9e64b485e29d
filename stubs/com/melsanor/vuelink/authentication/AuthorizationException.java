// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.authentication;

import com.melsanor.vuelink.defs.VuelinkException;

/**
 * The DMS refused the user; the connector asks Vue for credentials.
 */
public class AuthorizationException extends VuelinkException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(int code, String message) {
		super(code, message);
	}
}
