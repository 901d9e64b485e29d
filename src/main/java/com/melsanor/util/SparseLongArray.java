package com.melsanor.util;

/**
 * A sparse array of int values that are read back as longs.
 * The cells are grouped in blocks which are only allocated when a
 * cell within them is first set; cells that were never set read
 * as EMPTY_VALUE.
 */
public class SparseLongArray
{    
	/**
	 * With the default shift, a block holds 2^6 = 64 cells.
	 */
	private static final int DEFAULT_SHIFT = 6;

    /**
     * Assumed size of the array.
     */
    private int capacity;

    /**
     * The bitShift of index to index the columns with.
     */
    private int shift;


    /**
     * Size of each column.
     */
    private int blockSize;

    private int mask;

    private Block [] blocks;	

    /**
     * The value used for empty cells - MAX_VALUE
     */
	public static final long EMPTY_VALUE = Long.MAX_VALUE;

    /**
     * Creates a new SparseLongArray with the capacity specified.
     */
    public SparseLongArray( int capacity )
    {
        // Blocks are not allocated until the first put.
        this.capacity = capacity;

        this.shift = DEFAULT_SHIFT;
    }

    /**
     * Creates a new SparseLongArray with the capacity specified.
     * @param capacity the capacity (in cells) of the array.
     * @param segmentShift the bit shift for determining the segment size (number of cells per block).
     */
    public SparseLongArray( int capacity, int segmentShift )
    {
        this.capacity = capacity;

        this.shift = segmentShift;
    }
    
    /**
     * Gets a value in the array.
     * @return EMPTY_VALUE for cells that have not been set or are assumed
     *   to have not been set.
     */
    public long get( int index )
    {
    	if( blocks != null )
    	{
	    	// The mask is 0 before the first put; blocks are null then, so this path is not
	    	// reached. An index at or beyond the rounded capacity throws.
	    	int pos = index >> shift;
	
	    	if( blocks[ pos ] != null )
	    	{
	    		return blocks[ pos ].get( index & mask );
	    	}
    	}
        return EMPTY_VALUE;
    }    

    /**
     * Sets value at the position specified.
     */
    public void put( int index, int value )
    {
    	if( blocks == null )
    	{
    		allocate();
    	}

    	int pos = index >> shift;

    	if( blocks[ pos ] == null )
    	{
    		blocks[ pos ] = new Block ( blockSize );
    	}
    	blocks[ pos ].set( index & mask, value );
    }
    
    /**
     * Allocates arrays for the first time based
     * on capacity and column shift size.
     *
     */
    private void allocate()
    {
        // Capacity is rounded up to a power of two: capacity 100 has bit length 7, so with shift 6
        // there are 2 blocks of 64 cells.
        int capacityLength = bitLength( capacity );

        int scale = 0;

        // When capacity fits in one block, the shift is cut to its bit length, giving a single
        // block; capacity 0 gives one block of a single cell.
        if( capacityLength <= shift )
        {
            // desired shift is less than capacity - override desired shift
            shift = capacityLength;
        }
        else
        {
        	scale = capacityLength - shift;
        }
        
        // run through capacity columns at a time
        int _columnsLength = 1 << scale;
        // Capacity becomes the number of blocks, not the number of cells.
        capacity = _columnsLength;
        
        blocks = new Block [ _columnsLength ];        
        
        int bitFactor = 1;
        for( int i = 0; i < shift; ++i )
        {
            bitFactor <<= 1;
        }
        // For shift 6 the mask is 63, which selects the cell within a block.
        mask = bitFactor - 1;

        // note the column values are initialized to null so as the columns are created
        // there is no overhead for regions that are not used.
        this.blockSize = 1 << shift;
    }
    
    /**
	 * Returns the number of bits needed to hold the value, that is the
	 * position of its highest set bit plus one (4 for the binary number 1000),
	 * or 0 for 0.
	 */
    private static int bitLength( int int32_value )
    {
        int abit = 32;
        
        // A negative value already has its top bit set and returns 32.
        for (; abit > 0 && (int32_value & 0x80000000) == 0; int32_value <<= 1) {
            abit--;
        }
        return abit;
    }    

    private static class Block
    {
        private Block( int values )
        {
            this.values = new int [ values ];
            
            // There is one presence bit per cell, rounded up to whole bytes: 64 cells use 8 bytes.
            present = new byte[( values + 7 )>> 3 ];
        }
        
        private int [] values;
                
        // valid if associated bit in occupied array is set.
        private byte [] present;
                
        private long get( int index )
        {
            int bit = 1 << ( index & 7 );
            
            // A cell that was never set returns the empty marker even though its int slot holds 0.
            if(( present[ index >> 3 ] & bit ) != 0 )
            {
                return values[ index ];
            }
            
            return EMPTY_VALUE;
        }
        
        private void set( int index, int value )
        {
            values[ index ] = value;

            int bit = 1 << ( index & 7 );
            
            present[ index >> 3 ] |= bit;
        }
    }
}
