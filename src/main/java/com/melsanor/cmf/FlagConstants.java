/*
 * Declares integer bit-flag constants, each a single-bit mask that can be tested or combined with
 * bitwise operators.
 */
package com.melsanor.cmf;

/**
 * Static flag constants.
 *
 */
public interface FlagConstants
{
	public static final int FLAG_FIRST = 0x00000001;
	
	public static final int FLAG_SECOND = 0x00000002;
	
	public static final int FLAG_THIRD = 0x00000002;
	
	public static final int FLAG_FOURTH = 0x00000004;
	
	public static final int FLAG_LIMIT = 0x00000100;
}
