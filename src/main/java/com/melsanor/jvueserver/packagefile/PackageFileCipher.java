package com.melsanor.jvueserver.packagefile;

import com.melsanor.util.Crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps streams in a symmetric cipher keyed from a password, using the algorithm, key size and
 * hash algorithm in the package crypto info.
 */
public class PackageFileCipher {

	static final String RC4_ALGORITHM = "RC4";
	static final String DESEDE_ALGORITHM = "DESede";

	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final int DESEDE_KEY_SIZE = 192;

	private static final int RC4_KEY_SIZE = 128;

	private byte[] keyBytes = null;

	private String algorithm;

	private int keySize = -1;

	public PackageFileCipher(byte[] password, PackageFileCryptoInfo pfcInfo) {
		algorithm = pfcInfo.getEncryptionAlgorithm();
		// DESede and RC4 use fixed key sizes
		if ( algorithm != null ) {
			if (DESEDE_ALGORITHM.equalsIgnoreCase(algorithm)) {
				keySize = DESEDE_KEY_SIZE;
			} else if (RC4_ALGORITHM.equalsIgnoreCase(algorithm)) {
				keySize = RC4_KEY_SIZE;
			} else {
				// Any other algorithm, such as the default AES, takes the size stored in the
				// crypto info (128 unless changed).
				keySize = pfcInfo.getEncryptionKeySize();
			}
		}
			
		try {
			// If key derivation throws, keyBytes stays null; the error only appears later, when
			// getCipher builds a SecretKeySpec, which rejects a null key.
			keyBytes = Crypto.generateSecretKey(password, keySize, algorithm,
					pfcInfo.getHashAlgorithm());
		} catch (Exception e) {
			keyBytes = null;
		}
	}

	/**
	 * Returns a <code>Cipher</code> object that implements the specified
	 * transformation.
	 * 
	 * @param opmode
	 *            The cipher mode (i.e., Cipher.ENCRYPT_MODE or
	 *            Cipher.DECRYPT_MODE)
	 */
	private Cipher getCipher(int opmode) throws GeneralSecurityException {
		Cipher cipher = null;
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
		// Reading a package back must use the same mode, padding and IV, so changing any of them
		// makes existing DESede packages unreadable.
		if (DESEDE_ALGORITHM.equalsIgnoreCase(algorithm)) {
			cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
			cipher.init(opmode, keySpec, new IvParameterSpec(ZERO_IV));
		} else {
			// The bare algorithm name leaves mode and padding to the provider's defaults for that
			// algorithm.
			cipher = Cipher.getInstance(algorithm);
			cipher.init(opmode, keySpec);
		}
		return cipher;
	}

	/**
	 * Gets a cipher input stream.
	 * 
	 * @param opmode
	 *            The cipher mode (i.e., Cipher.ENCRYPT_MODE or
	 *            Cipher.DECRYPT_MODE)
	 * @param is
	 *            The input stream backing the cipher stream
	 * @return a cipher input stream
	 */
	public CipherInputStream getCipherInputStream(int opmode, InputStream is)
			throws GeneralSecurityException {
		Cipher cipher = getCipher(opmode);
		if (cipher == null) {
			return null;
		}
		return new CipherInputStream(is, cipher);
	}

	/**
	 * Gets a cipher output stream.
	 * 
	 * @param opmode
	 *            The cipher mode (i.e., Cipher.ENCRYPT_MODE or
	 *            Cipher.DECRYPT_MODE)
	 * @param os
	 *            The output stream backing the cipher stream
	 * @return a cipher output stream.
	 */
	public CipherOutputStream getCipherOutputStream(int opmode, OutputStream os)
			throws GeneralSecurityException {
		Cipher cipher = getCipher(opmode);
		return new CipherOutputStream(os, cipher);
	}
}
