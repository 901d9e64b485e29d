package com.melsanor.markupbean;

/**
An interface for serializing and deserializing Java objects.
*/

public interface ObjectCodec
{
	/**
	 * Serializes a Java Object as a byte array.
	 *
	 * @param object the Java Object to serialize.
	 * @return the serialized Object as a byte array.
	 */
	public byte[] serialize(Object object);


	/**
	 * Deserializes a Java Object from a byte array.
	 *
	 * @param bytes the serialized Object.
	 * @return the deserialized Object.
	 */
	public Object deserialize(byte[] bytes);
}
