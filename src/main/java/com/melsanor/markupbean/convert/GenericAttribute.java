/*
 * Pairs an attribute key with its raw payload bytes when readAttributes has no dedicated case for
 * that key.
 */
package com.melsanor.markupbean.convert;

/**
 * This is class for unidentified attributes.
 */
public class GenericAttribute {

  private short key = 0;

  private byte[] data = null;

  public GenericAttribute(short key, byte[] data) {
    super();
    this.key = key;
    this.data = data;
  }

  public short getKey() {
    return key;
  }

  public byte[] getData() {
    return data;
  }

}
