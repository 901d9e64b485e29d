package com.melsanor.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** a filter stream whose close() only flushes: the underlying stream is left open. */

public class FlushOnCloseOutputStream extends FilterOutputStream
{
    public FlushOnCloseOutputStream(OutputStream out) {
        super(out);
    }
    
    public void close() throws IOException {
        // Only flushes. The super.close() that would close out is never called.
        flush();
    }

}
