package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;
import com.melsanor.io.VueBaOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines an interface for reading the contents of a cache file
 * through the Cache.
 */
class CacheFileInputStream extends InputStream {
    
    /** Instance of the Cache. */
    private Cache cache = null;
    
    /** The ID of the input stream to read from. */
    private ObjectID streamID = null;
    
    /**
     * Constructor.
     *
     * @param cache Instance of the Cache.
     * @param key The name of the local file.
     * @param blockingRead First flag passed to Cache.createInputStream.
     * @param deleteOnClose Second flag passed to Cache.createInputStream.
     */
    CacheFileInputStream( Cache cache, String key, boolean blockingRead, boolean deleteOnClose)
    throws IOException {
        this.cache = cache;
        // The two flags are passed straight through to Cache.createInputStream in the order given.
        this.streamID = cache.createInputStream( key, blockingRead, deleteOnClose);
    } /* CacheFileInputStream( cache, key, blockingRead, deleteOnClose ) */
    
    /**
     * Reads length number of bytes from the stream.
     *
     * @param length The number of bytes to be read in from the cache stream.
     * @return The bytes read in from the stream.
     */
    public synchronized VueBaOutputStream read(int length) throws IOException {
        // streamID is null only after close(), so reads after close fail with IOException.
        if( streamID != null) {
            return cache.read( streamID, length);
        } else {
            throw new IOException( "Read attempt after stream close");
        }
    } /* read( length ) */
    
    /**
     * Overrides the read( ) method in InputStream.
     *
     * @return The byte read from the cache file, -1 if nothing was read in.
     */
    public int read() throws IOException {
        int returnValue = -1;
        VueBaOutputStream bytes = read( 1);
        // A result of any size other than 1 is reported as -1, end of stream.
        if( bytes.size() == 1) {
            // Masking keeps byte values 128 to 255 positive, e.g. byte 0xFF gives 255, so -1 stays
            // reserved for end of stream.
            returnValue = bytes.getBuf()[0] & 0xFF;
        }
        return( returnValue);
    } /* read() */

    /**
     * Reads bytes into the whole buffer.
     *
     * @param buffer The buffer to fill.
     * @return The number of bytes read.
     * @exception IOException
     */
    public int read(byte buffer[]) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads up to len bytes into the buffer at the given offset.
     *
     * @param b The buffer to fill.
     * @param off The offset in the buffer.
     * @param len The maximum number of bytes to read.
     * @return The number of bytes read.
     * @exception IOException
     */
    public int read(byte b[], int off, int len) throws IOException {
        // Asks the cache for len bytes; count may be less than len.
        VueBaOutputStream bytes = read(len);
        int count = bytes.size();
        if (count > 0) {
            // Only the bytes returned are copied; b beyond off + count is left untouched.
            System.arraycopy(bytes.getBuf(), 0, b, off, count);
        }
        return count;
    }

    /**
     * Always returns 0.
     *
     * @return 0
     * @exception IOException
     */
    public int available() throws IOException {
        // Always 0, so callers cannot use it to size reads.
        return 0;
    }

    /**
     * Returns the length of the stream.
     */
    public long length() throws IOException {
        return( cache.length( streamID));
    } /* length() */

    /**
     * Closes the stream.
     *
     * @exception IOException
     */
    public synchronized void close() throws IOException {
        // Repeated calls do nothing after the first, since streamID is cleared.
        if( this.streamID != null) {
            this.cache.closeInputStream( this.streamID);
            this.streamID = null;
        }
    } /* close( ) */

    /** Marks the current point in the stream.
     * @param readlimit The max number of bytes to read between mark and reset.
     */
    public void mark(int readlimit) {
        if( this.streamID != null) {
            try {
                // InputStream.mark cannot throw, so remote failures are swallowed here.
                this.cache.mark( this.streamID, readlimit);
            } catch( Exception ex) {
            }
        }
    } /* mark( readlimit) */

    /** Resets the stream to the point it was marked .
     */
    public void reset() throws IOException {
        if( this.streamID != null) {
            try {
                // Failures are printed, not rethrown, so the stream keeps its current position.
                this.cache.reset( this.streamID);
            } catch( Exception ex) {
                ex.printStackTrace();
            }
        }
    } /* reset */

    /**
     * Returns <b>true</b> if the stream supports mark/reset, otherwise
     * <b>false</b>
     */
    public boolean markSupported() {
         // False after close or when the remote call fails.
         if( streamID != null) {
            try {
                return cache.markSupported( streamID);
            } catch( Exception ex) {
                return false;
            }
        }
        return false;
    } /* markSupported */
    
} /* class CacheFileInputStream */
