package com.melsanor.jvueserver.util;

/**
 * The class <code>DataSizeBuilder</code> represents an object that helps build
 * a string representation of a data size.
 */
public class DataSizeBuilder
{
    private static final int PAD_WIDTH = 3;
    private long bytes = 0;
    private final StringBuilder builder = new StringBuilder();

    private static final long BINARY_KILO = 1024;
    private static final long DECIMAL_KILO = 1000;
    private static final long  DECIMAL_MEGA = 1000000;
    
    /**
     * create an instance of the object with the size set to 0 bytes.
     */
    public DataSizeBuilder()
    {
    }
    
    public DataSizeBuilder(long bytes)
    {
        this.bytes = bytes;
    }
    
    /**
     * Sets the data size in bytes
     * @param bytes input value for this method
     * @return the DataSizeBuilder reference for this method is the reference of the same
     * DataSizeBuilder object.
     */
    public DataSizeBuilder inBytes(long bytes)
    {
        this.bytes = bytes;
        return this;
    }
    
    
    /**
     * get a string representation of a data size.
     * @return a string representation of a data size.
     */
    public String toString()
    {
        // The builder is reused, so it is reset before each call. For that reason an instance must
        // not be shared between threads.
        builder.setLength(0);
        
        // Splits KiB into groups of three decimal digits, e.g. 1234567890 B gives 1205632 K,
        // formatted as "1,205,632 K (1234567890 B)".
        long totalKbytes = bytes / BINARY_KILO;
        
        long gigaBytes = gigaBytePart(totalKbytes);
     
        long kiloValue = megaBytePart(gigaBytes,totalKbytes);
        
        kiloBytePart(kiloValue,gigaBytes);

        appendSuffix();
        
        return builder.toString();
    }

    private long gigaBytePart(long totalKbytes)
    {
        long giga = totalKbytes / DECIMAL_MEGA;
        long kbytes = totalKbytes - ( giga * DECIMAL_MEGA );
        String append = (giga>0) ? "" + giga + "," : ""; 
        builder.append(append);
        return kbytes;
    }
    
    private void appendSuffix()
    {
        builder.append(" (");
        builder.append(bytes);
        builder.append(" B)");
    }
    
    /**
     * Returns only the leading zeros, not the value itself; callers append the value after them.
     * For 0 it returns "000", so the caller's appended 0 produces "0000".
     */
    private String padWithZereos(long value)
    {
        if(0 == value)
        {
            return "000";
        }
        String digits = String.valueOf(value);
        int op = digits.length();
        int pc = PAD_WIDTH - op;
        String pad = "";

        for(int i=0;i<pc;i++)
        {
            pad = "0" + pad;
        }
        return pad;
    }
    
    private long megaBytePart(long gigaValue, long totalKbytes)
    {
        // Here gigaValue is the remaining KiB below 1,000,000, taken from gigaBytePart, not a
        // count of gigabytes.
        long mega = gigaValue / DECIMAL_KILO;
        long giga = totalKbytes / DECIMAL_MEGA;
        long kbytes = gigaValue - ( mega * DECIMAL_KILO );
        String append = "";
        
        // Once a higher group has been printed, this group is zero-padded to three digits, e.g. 5
        // becomes "005".
        if(0 < giga)
        {
            String pad = padWithZereos(mega);
            append = pad + mega + "," ;
        }
        else if( 0 < mega )
        {
            append = "" + mega + ",";
        }
        builder.append(append);
        return kbytes;
    }

    private void kiloBytePart(long kvalue, long gigaValue)
    {
        long mega = gigaValue / DECIMAL_KILO;
        String digits = String.valueOf(kvalue);
        String pad = "";
        // Pads the last group only when the megabyte group is non-zero. When only the millions
        // group is present, the thousands group is printed unpadded.
        if(0 < mega)
        {
            pad = padWithZereos(kvalue);
        }
        builder.append(pad);
        builder.append(digits).append(" K");
    }
}
