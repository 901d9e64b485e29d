package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * java.io.DataInput over a byte buffer, with point reading methods added.
 */

public interface BufferDataInput extends DataInput
{

    /**
     * Seek to the given absolute byte offset.
     */
    
    void seek(int pos);

    /**
     * Read a point into the given point.
     */
    
    PAN_CtlPoint readPoint(PAN_CtlPoint returnPoint)
        throws IOException;

    /**
     * Read a point into a new point.
     */
        
    PAN_CtlPoint readPoint()
        throws IOException;

    /**
     * Returns the bytes from the current position to the end.
     */
    byte[] getRemainingBytes();

    /** @return true if there is data left to read */
    public boolean hasRemaining();

}
