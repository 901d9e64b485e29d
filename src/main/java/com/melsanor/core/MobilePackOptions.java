package com.melsanor.core;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * What goes into a Mobile Pack: the pack file name, the conversion of the document into it,
 * whether the streaming file is included, the resources, the markups and their passwords, the
 * pack password and expiry date, whether the pack is mailed, and the encryption settings (unset
 * values let the server choose). The object to ask about cancelling stays on the client.
 */
public class MobilePackOptions implements Serializable {

	static final long serialVersionUID = 6930124786530317752L;

	private String fileName = null;
	private ConvertOptions convertOptions = null;
	private boolean streamingFileIncluded = false;
	private PAN_RESOURCEINFO[] resources = null;
	private Property[] markups = null;
	/**
	 * Keyed by markup name. A name with no entry has no password.
	 */
	private HashMap markupPasswords = new HashMap();
	private byte[] password = null;
	/**
	 * Kept as milliseconds and turned into a new Date on each read, so a Date passed in or
	 * returned is never shared with this object.
	 */
	private Long expiryTime = null;
	private boolean mailToRequired = false;
	private String encryptionAlgorithm = null;
	private int encryptionKeySize = 0;
	private String hashAlgorithm = null;
	private int hashIterations = -1;
	private byte[] hashSalt = null;
	/**
	 * Transient, so the cancel object is not serialized and is null after deserialization.
	 */
	private transient Cancelable cancelable = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	/** Returns how the document is converted into the pack, or null. */
	public ConvertOptions getConvertOptions() {
		return convertOptions;
	}

	public void setConvertOptions(ConvertOptions options) {
		convertOptions = options;
	}

	public boolean isStreamingFileIncluded() {
		return streamingFileIncluded;
	}

	public void setStreamingFileIncluded(boolean included) {
		streamingFileIncluded = included;
	}

	public PAN_RESOURCEINFO[] getResources() {
		return resources;
	}

	public void setResources(PAN_RESOURCEINFO[] resources) {
		this.resources = resources;
	}

	public Property[] getMarkups() {
		return markups;
	}

	public void setMarkups(Property[] markups) {
		this.markups = markups;
	}

	/** Returns the hashed password of a markup, or null. */
	public byte[] getMarkupPassword(String markupName) {
		// The cast holds because setMarkupPassword is the only way entries get in, and it stores
		// only byte arrays.
		return (byte[]) markupPasswords.get(markupName);
	}

	/** Sets the hashed password of a markup. */
	public void setMarkupPassword(String markupName, byte[] password) {
		// The array is kept, not copied. A null password is stored as an entry, and
		// getMarkupPassword then answers null, just as for a markup without one.
		markupPasswords.put(markupName, password);
	}

	/** Returns the hashed password of the pack, or null. */
	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		// The array is kept, not copied, so changing it afterwards changes the pack password.
		this.password = password;
	}

	/** Returns the date after which the pack cannot be opened, or null. */
	public Date getExpiryDate() {
		return expiryTime == null ? null : new Date(expiryTime.longValue());
	}

	public void setExpiryDate(Date date) {
		// A null date clears the expiry.
		expiryTime = date == null ? null : Long.valueOf(date.getTime());
	}

	public boolean isMailToRequired() {
		return mailToRequired;
	}

	public void setMailToRequired(boolean required) {
		mailToRequired = required;
	}

	/** Returns the encryption algorithm, or null for the default. */
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	/** Returns the encryption key size, or 0 for the default. */
	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	/** Returns the hash algorithm, or null for the default. */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/** Returns the number of hash iterations, or -1 for the default. */
	public int getHashIterations() {
		return hashIterations;
	}

	/** Returns the hash salt, or null for the default. */
	public byte[] getHashSalt() {
		return hashSalt;
	}

	public Cancelable getCancelable() {
		return cancelable;
	}

	public void setCancelable(Cancelable c) {
		cancelable = c;
	}
}
