package com.melsanor.util;

/**
 * <p> The IntPacking class provides tools for packing and unpacking integers
 * with the idea that the left-most byte holds the tag and the remaining three bytes
 * are the value payload.
 * </p>
 */
public class IntPacking
{
    public static final int MAX_SIZE = Integer.MAX_VALUE;
    
    public static final int MAX_ID = Integer.MAX_VALUE;
    
    /**
     * Gets the tag packed in an integer
     * @param packed  the packed integer
     * @return  the tag
     */
    public static int getTag(int packed)
    {
        // Masking with 0x7F drops the top bit, so tags run from 0 to 127.
        return (packed >> 24) & 0x0000007F;
    }
    
    /**
     * Gets the value packed in an integer
     * @param packed  the packed integer
     * @return  the value
     */
    public static int getValue(int packed)
    {
        return (packed & 0x00FFFFFF);
    }
    
    public static int pack(int tag, int value)
    {
        // Values are cut to 24 bits: pack(3, 0x1000001) keeps value 1 with tag 3.
        return ((tag & 0x0000007F) << 24) | (value & 0x00FFFFFF);
    }
    
   /**
    * Determines if a packed integer is non-negative and not Integer.MAX_VALUE.
    * @param packed packed integer to be tested
    * @return true if the sign bit is clear and the value is not Integer.MAX_VALUE
    */
    public static boolean isSentinel(int packed)
    {
        // (packed | MAX_SIZE) == MAX_SIZE holds only when the sign bit is clear.
        return (packed < MAX_SIZE) && ((packed | MAX_SIZE) == MAX_SIZE);
    }
}
