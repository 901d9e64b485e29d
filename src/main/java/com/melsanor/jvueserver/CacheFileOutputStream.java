package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines an interface for initializing the contents of a cache file.
 */
class CacheFileOutputStream extends OutputStream {

    /** Local instance of the Cache. */
    private Cache cache = null;

    /** The ID of the output stream to write to. */
    private ObjectID streamID = null;

    /**
     * Class constructor.
     *
     * @param cache Instance of the Cache.
     * @param localName The name of the local file.
     * @param remoteDate Date of the remote file.
     */
    CacheFileOutputStream(Cache cache, String localName, long remoteDate)
    throws IOException {
        this.cache = cache;
        // The remote stream is opened here; a failure throws from the constructor and no object is
        // made.
        this.streamID = cache.createOutputStream( localName, remoteDate);
    } /* CacheFileOutputStream(cache, localName, remoteDate) */

    /**
     * Writes a byte to the cache file.
     *
     * @param b The byte being written to the cache file.
     */
    public synchronized void write(int b) throws IOException {
        // streamID is null only after close(), so writes after close fail with IOException.
        if( this.streamID != null) {
            this.cache.write( streamID, b);
        } else {
            throw new IOException( "Write attempt after stream close");
        }
    }

    /**
     * Writes bytes to the cache file.
     *
     * @param buffer The bytes being written to the cache file.
     * @param offset The offset.
     * @param len Length of byte content.
     */
    public synchronized void write( byte[] buffer, int offset, int len) throws IOException {
        if( this.streamID != null) {
            this.cache.write( this.streamID, buffer, offset, len);
        } else {
            throw new IOException( "Write attempt after stream close");
        }
    } /* write( buffer, offset, len) */

    /**
     * Flushes the writing of bytes to the cache file.
     */
    public synchronized void flush() throws IOException {
        // Flushing after close does nothing instead of throwing.
        if( this.streamID != null) {
            this.cache.flush( this.streamID);
        }
    } /* flush() */

    /**
     * Closes the cache file.
     */
    public synchronized void close() throws IOException {
        // Repeated calls do nothing after the first; clearing the ID makes later writes throw.
        if( this.streamID != null) {
            this.cache.close( this.streamID);
            this.streamID = null;
        }
    } /* close() */
} /* class CacheFileOutputStream */
