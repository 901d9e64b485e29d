// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.defs;

/**
 * A failure the connector answers to Vue as an ERROR with a code and a message.
 */
public class VuelinkException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int m_code;

	public VuelinkException(int code, String message) {
		this(code, message, null);
	}

	public VuelinkException(int code, String message, Exception cause) {
		super(message, cause);
		m_code = code;
	}

	/**
	 * @return the error code sent to Vue
	 */
	public int getCode() {
		return m_code;
	}
}
