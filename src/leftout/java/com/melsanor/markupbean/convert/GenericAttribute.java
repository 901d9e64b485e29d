package com.melsanor.markupbean.convert;

/**
 * Holds the bytes of a Markup file generic attributes (those that EntityAttributes does not explicitly handle). 
 */
public class GenericAttribute {
	/**
	 * Constructor.
	 * 
	 * @param key
	 *            the key
	 * @param data
	 *            the key data
	 */
	public GenericAttribute(short key, byte[] data){
		this.key = key;
		// The array is kept as given and getData returns that same array, so changes to it show up
		// here.
		this.data = data;
	}

	/**
	 * Gets the generic attribute key.
	 */
	public short getKey(){
		return key;
	}

	/**
	 * Gets the generic attribute data.
	 */
	public byte[] getData(){
		return data;
	}

	private short key = 0;
	private byte[] data = null;
}
