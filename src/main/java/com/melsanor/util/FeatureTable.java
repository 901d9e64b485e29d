/*
 * Holds two byte rows, marks and flags, that load copies in from a two-row array, and answers
 * boolean queries about them through the one shared instance from getInstance. Each isOptionN call
 * tests whether the mark byte at index N equals the underscore character, and each isFlagN call
 * tests whether the flag byte at index N is non-zero. Until load has copied a row, every query on
 * that row returns false, so load must run before the answers mean anything.
 */
package com.melsanor.util;

public final class FeatureTable
{
    // constants for individual options
    private static final int OPTION_0 = 0;
    private static final int OPTION_1 = 1;
    private static final int OPTION_2 = 2;
    private static final int OPTION_3 = 3;
    private static final int OPTION_4 = 4;
    private static final int OPTION_5 = 5;
    private static final int OPTION_6 = 6;
    private static final int OPTION_7 = 7;
    private static final int OPTION_8 = 8;
    private static final int OPTION_9 = 9;
    private static final int OPTION_10 = 10;
    private static final int OPTION_11 = 11;
    private static final int OPTION_12 = 12;
    private static final int OPTION_13 = 13;
    
    // constants for individual flags
    private static final int SLOT_NONE = -1;
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int SLOT_7 = 7;

    // the value used to mark features options
    private static final byte MARK_CHAR = '_';
    private static final byte MARK_BYTE_2 = -88;
    
    // index constants into the byte arrays contained within the features table array
    private static final int ORDER_0 = 0;
    private static final int ORDER_1 = 1;
    private static final int ORDER_2 = 2;
    private static final int ORDER_3 = 3;
    private static final int ORDER_4 = 4;
    private static final int ORDER_5 = 5;
    
    private static final byte FLAG_VALUE_0 = 0;
    private static final byte FLAG_VALUE_1 = 1;
    private static final byte FLAG_VALUE_2 = 2;
    private static final byte FLAG_VALUE_4 = 4;
    
    // shared instance
    private static final FeatureTable INSTANCE = new FeatureTable();
    
    // fields
    
    private byte[] marks = null;
    /**
     * Both rows stay null until load copies them, and the readers treat null as every entry being
     * false.
     */
    private byte[] flags = null;
    
    /**
     * Loads the values of the features table from the given arrays.
     * The current values are left unchanged if the given array has
     * fewer than 2 entries.
     */
    public void load(byte[][] data)
    {    
        // Only rows 0 and 1 are read; any rows after index 1 are ignored.
        if( data.length >= 2 )
        {
            // An exception here is logged through Messages.debugMsg and not rethrown. If copying
            // the flags fails after the marks were copied, the new marks stay paired with the
            // earlier flags.
            try
            {
                // the index '0' byte array contains the marks
                marks = new byte[data[0].length];
                
                // The rows are copied, so later writes to the caller's arrays do not change the
                // table.
                System.arraycopy( data[ 0 ], 0, marks, 0, marks.length );
                    
                // the index '1' byte array contains the flags
                flags = new byte[data[1].length];
                
                System.arraycopy( data[ 1 ], 0, flags, 0, flags.length );
            }
            catch (Exception e)
            {
                Messages.debugMsg("Failed to initialize feature table", e);
            } 
        }
    }
    
    /**
     * Every caller gets the same instance, so one load changes the answers for all later queries.
     */
    public static final FeatureTable getInstance()
    {
        return INSTANCE;
    }
    
    private byte[] getMarks()
    {
        return this.marks;
    }
    
    /**
     * Returns true if the mark at the given index equals MARK_CHAR.
     */
    private boolean isMarked( int index )
    {
        byte[] theMarks = getMarks();
        
        // A null row or an index outside it gives false rather than an exception; with a 5-byte
        // marks row, isOption13 is false whatever the bytes hold.
        if( theMarks != null && index >= 0 && index < theMarks.length )
        {
            return theMarks[ index ] == MARK_CHAR;
        }
        
        return false;
    }
    
    private byte[] getFlags()
    {
        return this.flags;
    }
    
    /**
     * Returns true if the flag at the given index is non-zero.
     */
    private boolean isFlagSet(int index)
    {
        byte[] theFlags = getFlags();
        
        if( theFlags != null && index >= 0 && index < theFlags.length )
        {
            // Any non-zero byte counts as set, so 1, 2, 4 and negative bytes all give true.
            return theFlags[index] != 0;
        }
        
        return false;
    }
    
    public boolean isOption0()
    {
        return this.isMarked( OPTION_0 );
    }
    
    public boolean isOption1()
    {
        return this.isMarked( OPTION_1 );
    }
    
    public boolean isOption2()
    {
        return this.isMarked( OPTION_2 );
    }
    
    public boolean isOption3()
    {
        return this.isMarked( OPTION_3 );
    }
    
    public boolean isOption4()
    {
        return this.isMarked( OPTION_4 );
    }
    
    public boolean isOption5()
    {
        return this.isMarked( OPTION_5 );
    }
    
    public boolean isOption6()
    {
        return this.isMarked( OPTION_6 );
    }
    
    public boolean isOption7()
    {
        return this.isMarked( OPTION_7 );
    }
    
    public boolean isOption8()
    {
        return this.isMarked( OPTION_8 );
    }
    
    public boolean isOption9()
    {
        return this.isMarked( OPTION_9 );
    }
    
    public boolean isOption10()
    {
        return this.isMarked( OPTION_10 );
    }
    
    public boolean isOption11()
    {
        return this.isMarked( OPTION_11 );
    }
    
    public boolean isOption12()
    {
        return this.isMarked( OPTION_12 );
    }
    
    public boolean isOption13()
    {
        return this.isMarked( OPTION_13 );
    }
    
    public boolean isFlag0()
    {
        return this.isFlagSet(SLOT_0);
    }
    
    public boolean isFlag1()
    {
        return this.isFlagSet(SLOT_1);
    }
    
    public boolean isFlag2()
    {
        return this.isFlagSet(SLOT_2);
    }
    
    /**
     * With flags {0,0,0,0,0,2}, slot 3 is 0 but slot 5 is 2, so the result is true; a row shorter
     * than 6 bytes can only match on slot 3.
     */
    public boolean isFlag3OrFive()
    {
        return this.isFlagSet(SLOT_3) || this.isFlagSet(SLOT_5);
    }
    
    public boolean isFlag4()
    {
        return this.isFlagSet(SLOT_4);
    }
}
