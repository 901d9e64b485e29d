package com.melsanor.jvueserver;

import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * ServerOutputStream is a remote object that receives bytes from the client for a specified
 * file on the server side.
 */
public class ServerOutputStream implements RemoteObject {
    /**
     * Modes for the incoming bytes; any unknown value is treated as NO_CHANGE by write.
     */
    public static final int NO_CHANGE = 0;
    public static final int ZIP = 1;
    public static final int UNZIP = 2;

    private int mode = NO_CHANGE;
    private File file = null;
    private FileOutputStream fileStream = null;
    private VCETConnection connection = null;
    private SessionID sessionId = null;
    /**
     * -1 means no timestamp was requested; close only applies values of zero or more.
     */
    private long lastModified = -1;
    

    /**
     * Constructor
     * @param fileName path of the file to write
     */
    public ServerOutputStream(String fileName) throws VueRemoteException {
        // Validate path
        if (!FileUtil.isValidFilePath(fileName)) {
            throw new VueRemoteException("Invalid access to file " + fileName);
        }
        
        // Create it and open a fileOutputStream on it
        file = new File(fileName);
        try {
            // Opening the stream here creates or truncates the file at once, before any data
            // arrives.
            fileStream = new FileOutputStream(file);
        }
        catch (Exception e) {
            throw new VueRemoteException("Unable to open file " + fileName, e);
        }
    }
    
    /**
     * Constructor
     * @param fileName path of the file to write
     * @param mode how the incoming data is processed
     */
    public ServerOutputStream(String fileName, int mode) throws VueRemoteException {
        this(fileName);
        // The file is already open by the time the mode is set, so a bad mode cannot stop it being
        // created.
        this.mode = mode; 
    }
    
    /**
     * Once both are set, each block write refreshes the session's access time so a long transfer
     * does not let it expire.
     */
    void synchronizeWith(VCETConnection connection, SessionID sessionId) {
        this.connection = connection;
        this.sessionId = sessionId;
    }
    
    /**
     * Sets the last modified time on the file once it gets closed. It is set AFTER
     * the file is closed in order to prevent a subsequent automatic change, such
     * as the file stream being flushed to the file on close.
     * @param time the time to set the file time to
     */
    public void setLastModified(long time) {
        lastModified = time;
    }

    /**
     * Get the length in bytes of the file.
     * @return file length
     */
    public long length() throws IOException {
        if (file != null) {
            // Reports the size on disk, which can lag behind bytes still buffered in the stream.
            return file.length();
        }
        else {
            return 0;
        }
    }    

    /**
     * Closes the file after flushing all output
     */
    public void close() throws IOException {
        if (fileStream != null) {
            // The timestamp must be applied after closing, because the final flush on close would
            // otherwise overwrite it.
            fileStream.close();
            if (lastModified >= 0) {
                // Set modified time (only when closing, so it doesn't get changed as a
                // result of subsequent output)
                file.setLastModified(lastModified);
            }
        }
    }
    
    /**
     * Flushes all buffered output to the file
     */
    public void flush() throws IOException {
        if (fileStream != null) {
            fileStream.flush();
        }
    }
    
    /**
     * Sends several bytes to this output stream
     * @param b array of bytes to write
     * @param offset start of the array range to write
     * @param len number of bytes to write
     */
    public void write(byte[] b, int offset, int len) throws IOException {
        if (fileStream == null) {
            return; 
        }
        
        switch (mode) {
        // In ZIP mode the bytes are dropped, but the session is still touched below.
        case ZIP:
            // Compression is not handled; the data is not written
            break;
            
        case UNZIP:
            // Handle case where request is to decompress the incoming data
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(b, offset, len);
            GZIPInputStream gzInputStream = null;
            try {
                // Each call is decoded as a complete gzip stream, so a compressed payload split
                // across several writes fails on the later pieces.
                gzInputStream = new GZIPInputStream(byteInputStream);
            }
            catch (IOException e) {
                // Data without a valid gzip header is reported to the caller as an error and the
                // session is not touched.
                throw e;
            }
            // Decompressed output is copied in 10 KB chunks, e.g. 25 KB of output takes three
            // reads of 10, 10 and 5 KB.
            int MAX_LEN = 10 * 1024;
            byte readBuff[] = new byte[MAX_LEN];
            while (true) {
                int byteCount = gzInputStream.read(readBuff, 0, MAX_LEN);
                // A read of 0 also ends the loop, which guards against spinning if the stream
                // returns nothing.
                if (byteCount == -1 || byteCount == 0) {
                    break;
                }
                fileStream.write(readBuff, 0, byteCount);
            }
            break;

        default:
        case NO_CHANGE:
            // Sends the data directly to the file without further processing.
            fileStream.write(b, offset, len);
            break;
        }
        // notify session that bytes are being received in order to give client time to transfer into 
        // the client cache before session times out
        if(connection != null && sessionId != null){
           connection.sessionTouch(sessionId);
        }
    }

    /**
     * Sends a single byte to this output stream
     * @param b the byte to be sent
     */
    public void write(int b) throws IOException {
        // Single-byte writes skip the mode handling and the session touch, so they are always
        // written raw.
        if (fileStream != null) {
            fileStream.write(b);
        }
    }

    /**
     * Sends several bytes to this output stream
     * @param b array of bytes to write
     */
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }
    
    /**
     * Close file if not done already
     */
    protected void finalize() throws Throwable {
        try { 
            // close can run twice, once explicitly and once here; a second close on a
            // FileOutputStream has no effect.
            this.close(); 
        }
        finally { 
            super.finalize(); 
        }
    }
    

}
