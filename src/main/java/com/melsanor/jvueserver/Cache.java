package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;
import com.melsanor.io.VueBaOutputStream;
import com.melsanor.jvueserver.util.Tagger;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Defines the interface to the cache layer. It handles streaming of files
 * from a remote source and initialization of those files to the local file system.
 *
 */
public interface Cache extends Remote {

    /**
     * Lowercased once at class load, so the constant is all lower case; names compared against it
     * should be lowercased too.
     */
    public static final String CSI_METAFILE_CACHE
            = ".CSI_CacheMetafile".toLowerCase();
    
    /**
     * Sets the maximum size of the cache on disk.
     *
     * @param maximumSize The new maximum size of the cache.
     */
    void setMaximumSize(int maximumSize) throws RemoteException;
    
    /**
     * Sets the delete threshold value for the cache.
     *
     * @param threshold The new delete threshold value.
     */
    void setDeleteThreshold(double threshold) throws RemoteException;
    
    /**
     * Clears the cache.
     */
    void clearCache() throws RemoteException;
    
    /**
     * Gets the local file name that mirrors the given remote file.
     *
     * @param remote The remote declaration of the file.
     * @return The local file name.
     */
    String getLocalName(String remote) throws RemoteException;
    
    /**
     * Gets the client specific info to allow for the specified remote file
     * to be streamed to the client.
     *
     * @param remote The remote declaration of the file.
     * @return RemoteFileInfo object containing the info for the specified remote file.
     */
    RemoteFileInfo getRemoteFileInfo(String remote) throws RemoteException;
    
    /**
     * Gets the local file name that mirrors the remote file.
     *
     * @param remote The remote declaration of the file.
     * @param writable Whether the file to be returned needs to be writeable.
     * @return The local file name.
     */
    String getLocalName(String remote, boolean writable) throws RemoteException;
    
    /**
     * Checks whether a specific file exists in the cache.
     *
     * @param remote The remote declaration of the file.
     * @param size The size of the file.
     */
    boolean fileExists(String remote, int size) throws RemoteException;

    /**
     * The length of the file stored at the specified location.
     *
     * @param fileLocation The specified file location.
     * @return The size of the file.
     */
    long getLocalFileLength(String fileLocation) throws RemoteException;

    /**
     * Releases a cache entry.
     *
     * @param localName The name of the cache entry to be released.
     */
    int deleteCacheFile(String localName) throws RemoteException;
    
    /**
     * Gets the directory name in which to store extracted files.<br>
     *
     * @param remote The name of the zip archive.
     * @param returnZipDirName Return the directory which the archive
     *        was extracted to.
     */
    String getExtractionDir(String remote, boolean returnZipDirName)
    throws RemoteException;

    /**
     * Check to see if the size of an incoming file will be too big to be
     * brought locally.
     *
     * @param fileSize The incoming file size.
     *
     */
    boolean isTooBigToBeCached(int fileSize) throws RemoteException;

    /**
     * remoteSize is long here but an int in fileExists and isTooBigToBeCached, and remoteDate is
     * int here but long in createOutputStream, so values must be converted to match each
     * signature.
     */
    boolean isCached(String remote, long remoteSize, int remoteDate)
    throws RemoteException;

    /**
     * jvueFileTime is long but jvueFileSize is int, so sizes above Integer.MAX_VALUE (2147483647
     * bytes) cannot be passed.
     */
    String getFileCacheName(String key,
    String remoteName,
    String workingFile,
    long jvueFileTime, int jvueFileSize) 
    throws RemoteException;

    /**
     * Overload without the remote and working file names; the caller supplies the prefix of the
     * cache name.
     */
    String getFileCacheName(String key, 
            long jvueFileTime, int jvueFileSize, String cacheNamePrefix)
            throws RemoteException;
    
    /**
     * Updates a cache entry.
     *
     * @param key The cache entry key (may not be the file name).
     * @param localName The name of the file that contributed to the
     *        existance of this entry.
     */
    void updateCacheEntry(String key, String localName) throws RemoteException;
    
    /**
     * Locks are keyed by local cache file name, the same name given to createOutputStream and
     * createInputStream.
     */
    Object getFileLock(String localName) throws RemoteException;

    /**
     * A lock created here is dropped only through removeFileLock; none of the stream or delete
     * methods take a lock argument.
     */
    Object createFileLock(String localName) throws RemoteException;

    /**
     * Takes only the local name, so the lock is found by name, not by the object that
     * createFileLock returned.
     */
    void removeFileLock(String localName) throws RemoteException;

    /**
     * Returns only once the named file is no longer in use, so it can hold the calling thread for
     * as long as the file stays in use.
     */
    void waitForFileInUse(String localName) throws RemoteException;

    /**
     * Creates a cache file output stream.
     *
     * @param localName The name of the local file.
     * @param remoteDate The timestamp of the remote file.
     * @return The ID of the output stream.
     */
    ObjectID createOutputStream(String localName, long remoteDate) throws IOException;

    /**
     * Writes to the cache file.
     *
     * @param streamID The ID of the output stream to write to.
     * @param b The integer indicating the byte to be written.
     */
    void write(ObjectID streamID, int b) throws IOException;

    /**
     * Writes to the cache file.
     *
     * @param streamID The ID of the output stream to write to.
     * @param data The data being written.
     * @param off The offset.
     * @param len The length.
     */
    void write(ObjectID streamID, byte data[], int off, int len) throws IOException;

    /**
     * Flushes a cache file.
     *
     * @param streamID The ID of the output stream to flush.
     */
    void flush(ObjectID streamID) throws IOException;

    /**
     * Closes a cache file.
     *
     * @param streamID The ID of the output stream to close.
     */
    void close(ObjectID streamID) throws IOException;

    /**
     * Creates a cache file input stream.
     *
     * @param localName The name of the local file.
     * @param open Open flag.
     * @param waitTillWritten True if a blocking read.
     * @return The ID of the input stream.
     */
    ObjectID createInputStream( String localName, boolean open,
            boolean waitTillWritten) throws IOException;

    /**
     * Reads from a cache input stream.
     *
     * @param streamID The ID of the input stream to read from.
     * @param length The number of bytes to read.
     */
    VueBaOutputStream read(ObjectID streamID, int length) throws IOException;

    /**
     * Closes a cache input stream.
     *
     * @param streamID The ID of the input stream to close.
     */
    void closeInputStream(ObjectID streamID) throws IOException;

    /**
     * Searches a directory to find a file.
     *
     * @param directoryName The name of the directory to search.
     * @param fileName The name of the file to search for.
     * @return The path of the file.
     */
    String directoryFileSearch(String directoryName, String fileName)
    throws RemoteException;
    
    /**
     * Searches for XRefs referenced from this directory and returns the name of
     * the file if found.
     *
     * @param directoryName The name of the directory to search.
     * @param fileName The name of the file to search for.
     * @return The path of the file.
     */
    String searchXRefDirectories( String directoryName, String fileName )
    throws RemoteException;
    
    /** Marks the current point in the stream.
     * @param streamID The ID of the input stream to read from.
     * @param readlimit The max number of bytes to read between mark and reset.
     */
    void mark(ObjectID streamID, int readlimit) throws RemoteException;
    
    /** Resets the stream to the point it was marked .
     * @param streamID The ID of the input stream to read from.
     */
    void reset(ObjectID streamID) throws IOException;
    
    /** Returns the length of the stream.
     * @param streamID The ID of the input stream to read from.
     */
    long length(ObjectID streamID) throws IOException;

    /**
     * Returns true if the stream supports mark/reset 
     * @param streamID The ID of the input stream to read from.
     */
    boolean markSupported(ObjectID streamID) throws RemoteException;

    /**
     * The cache is remote, so this host may differ from the caller's.
     */
    String getHost() throws RemoteException;

    /**
     * Returns a StringBuffer rather than a String; the Tagger comes from the caller.
     */
    public StringBuffer getDiagnosticsReport(Tagger tagger) throws RemoteException;

}
