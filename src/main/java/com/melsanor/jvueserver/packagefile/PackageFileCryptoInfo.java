package com.melsanor.jvueserver.packagefile;

import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.HashSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PackageFileCyptoInfo represents the cyrpto configuration for a JVueServer package file.
 * The <code>PackageFileCyptoInfo</code> is saved and loaded in Base64-encoded string.
 */
public class PackageFileCryptoInfo {

	private int version = 3;
	
	HashSpec hashSpec;
	
	private String encryptionAlgorithm = "AES";

	private int encryptionKeySize = 128;

	
	/**
	 * Constructs a default INFO with the specified crypto version.
	 * 
	 * @param version	The version of package file
	 */
	public PackageFileCryptoInfo(int version) {
		
		this.version = version;
		hashSpec = new HashSpec();

		switch (version) {
		
			case 1:
				hashSpec._algorithm		= "MD5";
				hashSpec._iterations	= 0;
				hashSpec._salt = null;
				encryptionAlgorithm = "RC4";
				encryptionKeySize = 128;	
				break;
	
			case 2:
				hashSpec._algorithm		= "SHA-1";
				hashSpec._iterations	= 0;
				hashSpec._salt = null;	
				encryptionAlgorithm = "DESede";
				encryptionKeySize = 192;
				break;
					
			default:
		}	
	}	
	
	/**
	 * Returns the version of the package file.
	 * 
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Returns the hash algorithm.
	 * 
	 */
	public String getHashAlgorithm() {
		return hashSpec._algorithm;
	}

	/**
	 * Sets hash algorithm.
	 * 
	 * @param hashAlgorithm	The hash algorithm
	 */
	public void setHashAlgorithm(String hashAlgorithm) {
		hashSpec._algorithm = hashAlgorithm;
	}

	/**
	 * Returns hash iterations
	 * 
	 */
	public int getHashIterations() {
		return hashSpec._iterations;
	}

	/**
	 * Sets hash iteration
	 * 
	 * @param hashIterations Hash iteration
	 */
	public void setHashIterations(int hashIterations) {
		hashSpec._iterations = hashIterations;
	}

	/**
	 * Returns the hash salt
	 * 
	 */
	public byte[] getHashSalt() {
		return hashSpec._salt;
	}

	/**
	 * Sets hash salt
	 * 
	 * @param hashSalt The hash salt
	 */
	public void setHashSalt(byte[] hashSalt) {
		this.hashSpec._salt = hashSalt;
	}

	/**
	 * Returns the hash spec
	 * 
	 */
	public HashSpec getHashSpec() {
		return hashSpec;
	}

	/**
	 * Returns encryption algorithm
	 * 
	 */
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	/**
	 * Sets encryption algorithm
	 * 
	 * @param encryptionAlgorithm The encryption algorithm
	 */
	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	/**
	 * Returns the key size of encryption 
	 * 
	 */
	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	/**
	 * Sets the key size of encryption
	 * 
	 * @param keySize The key size of encryption
	 */
	public void setEncryptionKeySize(int keySize) {
		this.encryptionKeySize = keySize;
	}

	/**
	 * Loads crypto info from the specified input stream.
	 * 
	 * @param is	The input stream
	 */
	public void load(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);

		this.version = dis.readInt();
		if (version == 3) {
			hashSpec.load(is);
			encryptionAlgorithm = dis.readUTF();
			encryptionKeySize = dis.readInt();
		} else {
			PackageFileCryptoInfo defaults = new PackageFileCryptoInfo(version);
			hashSpec = defaults.hashSpec;
			encryptionAlgorithm = defaults.encryptionAlgorithm;
			encryptionKeySize = defaults.encryptionKeySize;
		}

	}

	/**
	 * Saves crypto info to a specified output stream.
	 * 
	 * @param os	The output stream
	 */
	public void save(OutputStream os) throws IOException {

		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(version);

		if (version == 3) {
			hashSpec.save(os);
			dos.writeUTF(encryptionAlgorithm);
			dos.writeInt(encryptionKeySize);
		}

	}

	/**
	 * Gets a serialized form of the package crypto info.
	 * 
	 * @return the cipher information string
	 */
	public String serialize() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			save(baos);
			return Base64.encode(baos.toByteArray(), -1);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Deserializes the package crypto info.
	 * 
	 * @param s
	 *            the serialized crypto info string
	 * @throws IOException if the string does not hold a whole crypto info
	 */
	public void deserialize(String s) throws IOException {
		try {
			byte[] bytes = Base64.decode(s);
			load(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new IOException("The crypto info string is malformed", e);
		}
	}

}
