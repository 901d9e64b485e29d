/*
 * Defines two RenderingHints keys that accept only Integer values, built with private ids 1000 and
 * 1001 so that the ids differ.
 */
package com.melsanor.util;

import java.awt.RenderingHints;

/**
 * Custom java.awt.RenderingHints keys.
 */
public class RenderKeys {
    
    
    private static final int FIRST_VALUE = 1000;
    private static final int SECOND_VALUE = FIRST_VALUE + 1;
    
    
    /**
     * Special RenderingHints.Key for storing integers
     */
    public static class IntegerKey extends RenderingHints.Key {
        /**
         * RenderingHints.Key refuses a second key of the same subclass with an id already in use
         * and throws, so each id here may be used once.
         */
        protected IntegerKey(int key) {
            super(key);
        }
        
        public boolean isCompatibleValue (Object value) {
            return value instanceof Integer;
        }
    }
    
    public static final IntegerKey INT_KEY_FIRST = new IntegerKey(FIRST_VALUE);
    public static final IntegerKey INT_KEY_SECOND = new IntegerKey(SECOND_VALUE);
}
