package com.melsanor.jvueserver;

import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;
import com.melsanor.io.StreamUtil;
import com.melsanor.io.VueBaOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterInputStream;

/**
 * The class that represents some stream of data on the server that we need
 * to send out to the client.  I usually wrap a FileInputStream.
 */
public class ServerInputStream
        implements RemoteObject
{
    /** the file i represent */
    private final File file;

    /** the stream i have opened or am about to */
    private InputStream rawStream;

    /**
     * This is what is read; it is either rawStream itself or a DeflaterInputStream wrapped
     * around it, and isCompressed tells which.
     */
    private InputStream stream;

    /**
     * the flag which determines if i am permanent (shouldn't be deleted)
     * or not (should be deleted)
     */
    private boolean permanent = false;

    /**
     * For files and byte arrays this is the length of the uncompressed source, not of the
     * compressed bytes that are read.
     */
    private long length;

    private long lastModified;

    /**
     * Constructs the ServerInputStream for the given file path
     *
     * @param s the file path on the server
     * @throws VueRemoteException if the path is invalid or the
     *  file cannot be opened
     */
    public ServerInputStream(String s)
            throws VueRemoteException
    {
        this(s, false);
    }

    /**
     * Constructs the ServerInputStream for the given file path
     *
     * @param s the file path on the server
     * @param deletePolicy whether or not this file should be permanent
     * @throws VueRemoteException if the path is invalid or the
     *  file cannot be opened
     */
    public ServerInputStream(String s, boolean deletePolicy)
            throws VueRemoteException
    {
        this(s, deletePolicy, false);
    }

    /**
     * Constructs the ServerInputStream for the given file path
     *
     * @param s the file path on the server
     * @param deletePolicy whether or not this file should be permanent
     * @param compress whether to wrap the file in a DeflaterInputStream
     * @throws VueRemoteException if the path is invalid or the
     *  file cannot be opened
     */
    public ServerInputStream(String s,
                             boolean deletePolicy,
                             boolean compress)
            throws VueRemoteException
    {
        // A true deletePolicy makes the file permanent, so close() will not delete it.
        setPermanent(deletePolicy);

        // The path is checked before any File is made or opened.
        if (!FileUtil.isValidFilePath(s)) {
            throw new VueRemoteException("Invalid access to file " + s);
        }

        file = new File(s);

        try {
            initStream(compress);
        } catch (IOException ioe) {
            throw new VueRemoteException("Unable to open file " + s, ioe);
        }
    }

    /**
     * Constructs the ServerInputStream for the given data
     *
     * @param bytes the data
     * @param compress whether to wrap the data in a DeflaterInputStream
     * @throws VueRemoteException if the stream cannot be constructed
     */
    public ServerInputStream(byte[] bytes, boolean compress)
            throws VueRemoteException
    {
        setPermanent(false);
        this.file = null;

        try {
            this.rawStream = new ByteArrayInputStream(bytes);
            length = bytes.length;

            if (compress) {
                stream = new DeflaterInputStream(this.rawStream);
            } else {
                stream = this.rawStream;
            }
        } catch (Exception e) {
            // The message holds the array's identity string, not its contents.
            throw new VueRemoteException("Unable to open data " + bytes, e);
        }
    }

    /**
     * Constructs the ServerInputStream for the given cache file stream
     *
     * @param stream the cache file stream
     * @param compress whether to wrap the data in a DeflaterInputStream
     * @throws VueRemoteException if the stream cannot be constructed
     */
    public ServerInputStream(CacheFileInputStream stream,
                             boolean compress)
            throws VueRemoteException
    {
        setPermanent(false);
        this.file = null;
        this.rawStream = stream;

        try {
            length = stream.length();

            if (compress) {
                this.stream = new DeflaterInputStream(this.rawStream);
            } else {
                this.stream = this.rawStream;
            }
        } catch (Exception e) {
            throw new VueRemoteException("Unable to construct stream", e);
        }
    }

    /**
     * Sets whether or not this file should be deleted
     *
     * @param flag true or false
     */
    public void setPermanent(boolean flag) {
        permanent = flag;
    }

    /**
     * Determines whether or not this file should be deleted
     *
     * @return true or false
     */
    public boolean isPermanent() {
        return permanent;
    }

    public boolean isCompressed() {
        // The two differ only when a DeflaterInputStream was wrapped around the raw stream.
        return (rawStream != stream);
    }

    /**
     * Returns the length of the enclosed data
     *
     * @return the length in bytes
     * @throws IOException declared for callers
     */
    public long length()
            throws IOException
    {
        return length;
    }

    /**
     * Returns how may bytes are available
     *
     * @return available
     * @throws IOException
     */
    public int available()
            throws IOException
    {
        return stream.available();
    }

    /**
     * close the stream, and if the file is not permanent, delete it
     *
     * @throws IOException the io exception that may occur
     */
    public synchronized void close()
            throws IOException
    {
        if (stream != null) stream.close();

        if (file != null) {
            // Only file-backed streams can be deleted; byte-array and cache streams are just
            // closed.
            if (!isPermanent())
                file.delete();
        }
    }

    /**
     * Reads all the bytes from the file and then
     * invokes close
     *
     * @return the byte[] read
     * @throws IOException if there is a problem
     */
    public byte[] readAllAndClose()
            throws IOException
    {
        byte[] tmp;

        // Used only as the starting capacity of the buffer; a length above Integer.MAX_VALUE
        // overflows the cast.
        int capacity = (int)this.length();

        tmp = new byte[64 * 1024];

        VueBaOutputStream outStream = new VueBaOutputStream(capacity);

        StreamUtil.copyWithBuffer(stream,
                                  outStream,
                                  tmp);

        // Closing here also deletes a file that is not permanent.
        this.close();

        return outStream.toByteArray();
    }

    /**
     * Reads some  bytes from the file into a VueBaOutputStream
     *
     * @param size how much to read
     * @return the "array" of bytes and count, the count being -1 on EOF
     * @throws IOException if reading fails
     */
    public VueBaOutputStream read(int size)
            throws IOException
    {
        VueBaOutputStream s = new VueBaOutputStream(size);
        int count = stream.read(s.getBuf(),
                                0,
                                size);

        // Any negative count from the stream becomes -1, the end-of-stream marker.
        if (count < 0) {
            count = -1;
        }

        s.setCount(count);
        return s;
    }

    /**
     * Reads some  bytes from the file,
     * convenience method that wraps read(int)
     *
     * @param size how much to read
     * @return the "array" of bytes, or null if nothing was read
     * @throws IOException if reading fails
     */
    public byte[] readBytes(int size)
            throws IOException
    {
        VueBaOutputStream stream = read(size);

        int count = stream.size();

        // Returns null both at end of stream and when no bytes were read.
        if (count <= 0) {
            return null;
        } else {
            byte[] ret = stream.getBuf();

            // The buffer is copied only when the read was short, so a full read returns the buffer
            // itself.
            if (ret.length != count) {
                ret = new byte[count];
                System.arraycopy(stream.getBuf(),
                                 0,
                                 ret,
                                 0,
                                 count);
            }

            return ret;
        }

    }

    /**
     * reads one byte from the file
     *
     * @return the byte
     * @throws IOException if reading fails
     */
    public int read()
            throws IOException
    {
        return stream.read();
    }

    /**
     * opens the file
     */
    private void initStream(boolean compress)
            throws IOException
    {
        rawStream = new FileInputStream(file);
        length = file.length();

        if (compress) {
            stream = new DeflaterInputStream(rawStream);
        } else {
            stream = rawStream;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mark(int limit) {
        if (markSupported()) {
            // File streams ignore mark, since reset reopens the file from its start.
            if (file == null) {
                stream.mark(limit);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean markSupported() {
        if (file != null) {
            return true;
        } else {
            return stream.markSupported();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reset()
            throws IOException
    {
        //a file is reopened from its start;
        //other streams are reset if they support it
        if (file != null) {
            // The compress setting is read before closing so the reopened stream is wrapped the
            // same way.
            boolean compress = isCompressed();
            stream.close();
            initStream(compress);
        } else {
            // A stream without mark support is left where it is, and no exception is thrown.
            if (markSupported()) {
                stream.reset();
            }
        }
    }

    /**
     * skips bytes in the stream
     *
     * @param skipCount how much to skip
     * @return how much was skipped (may not be the full amount)
     * @throws IOException if skipping fails
     */
    public long skip(long skipCount)
            throws IOException
    {
        return stream.skip(skipCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void finalize()
            throws Throwable
    {
        try {
            // close() can run again here after an explicit close; a file that is not permanent is
            // then deleted once more, which does no harm since it is already gone.
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * sets the last modified date
     *
     * @param last the last modified date
     */
    public void setLastModified(long last) {
        lastModified = last;
    }

    public long getLastModified() {
        return lastModified;
    }
}
