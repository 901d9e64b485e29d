// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.authentication;

/**
 * An authorization failure answered with a user name and password prompt; the password is
 * encrypted by Vue with the connector's public key.
 */
public class BasicAuthorizationException extends AuthorizationException {

	private static final long serialVersionUID = 1L;

	private final String m_prompt;

	private final String m_publicKey;

	/**
	 * @param code the error code
	 * @param message the error message
	 * @param prompt the text shown above the prompt
	 * @param publicKey the Base64 public key the password is encrypted with
	 */
	public BasicAuthorizationException(int code, String message, String prompt, String publicKey) {
		super(code, message);
		m_prompt = prompt;
		m_publicKey = publicKey;
	}

	public String getPrompt() {
		return m_prompt;
	}

	public String getPublicKey() {
		return m_publicKey;
	}
}
