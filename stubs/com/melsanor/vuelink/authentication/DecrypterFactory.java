// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.authentication;

import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Decrypter;

/**
 * Hands out the key pair that decrypts the authorization blocks Vue sends; it is the server's
 * {@link Decrypter}.
 */
public class DecrypterFactory {

	/**
	 * @return the decrypter of this JVM
	 * @throws IllegalStateException when no key pair can be made
	 */
	public static Decrypter getDecrypter() {
		try {
			return Decrypter.getDecrypter();
		} catch (VueRemoteException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
