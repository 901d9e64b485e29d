package com.melsanor.util;

/**
 * <code>IndexedLongTable</code> stores a set of keys and associated values.
 * This class provides two-dimensional indexing opetimized for placements of
 * items of interest near each other emphasized on the Y axis. Column indexing
 * (the X axis) is performed by continuous sparsely populated arrays with
 * no blank cells instantiated. Row indexing (the Y axis) is performed using
 * <code>IntHashtable</code> to store references of the appropriate column
 * indexer.
 * 
 */
public class IndexedLongTable 
{
	/**
	 * Maps each row to its own sparse array, created the first time that row is read or written.
	 */
	private IntHashtable columns;
	
    private int width;
	private int height;
    
    private SparseLongArray cachedColumn;
    private int cachedKey;
	       
    /** Constructs an empty <code>IndexedLongTable</code> with the specified index's width
    	and height
        @param width
        @param height
    */
    public IndexedLongTable(int width, int height)
    {    	
        this.width = width;
        this.height = height;
                
        columns = new IntHashtable(height);
    }
    
    
    /** Gets the <code>long</code> value stored at the given position
        @param x
        @param y
    */
    public long get(int x, int y)
    {
        // Negative coordinates pass this test and are not rejected here. Out-of-range reads return
        // the same marker as an empty cell.
        if( x < width && y < height )
        {            
            // Reading creates an empty row array, so lookups also grow the table.
            SparseLongArray column = getColumn( y );
            
            return column.get( x );
        }
        else
        {
            return Long.MAX_VALUE;
        }
    }
    
    private SparseLongArray getColumn( int y )
    {
        // Keep the value we've just used to avoid another table lookup.
        if( cachedColumn != null && cachedKey == y )
        {
            return cachedColumn;                
        }
        else
        {
            // look up or add the column array.
        	if (columns.get(y) == null) 
        	{ 
        		columns.put(y, new SparseLongArray( width ));
        		
        	}            

            cachedKey = y;
            cachedColumn = (SparseLongArray) columns.get(y);
        }
        
        return cachedColumn;
    }    
    
    /** Places an association into the table
        @param x
        @param y
        @param value
    */
    public void set(int x, int y, int value)
    {
        // can only store references as large as the boundary area.
        if( x < width && y < height )
        {            
            getColumn( y ).put( x, value );
        }
    }
}
