/*
 * Exposes a character array along with a separately reported length.
 */
package com.melsanor.cmf.records;

public interface CharSource {
	public char[] getChars();

	public int getLength();
}
