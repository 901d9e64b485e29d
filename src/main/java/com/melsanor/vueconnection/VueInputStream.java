package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

/**
 * Client proxy of a stream that lives on the server (a ServerInputStream). Every call goes to the
 * server object named by the ObjectID. Use {@link VueInputStreamAdapter} to read it as an
 * InputStream.
 */
public class VueInputStream extends RemoteObjectBase
{
    /**
     * Throws Exception because the superclass constructor does; the stream stays bound to the
     * server object named by streamId until close or readAllAndClose.
     */
    public VueInputStream(RemoteChannel channel, ObjectID streamId) throws Exception
    {
        super(channel, streamId);
    }

    /**
     * Reads one byte.
     *
     * @return the byte, or -1 at the end of the stream
     */
    public int read() throws VueRemoteException
    {
        // The reply is cast to Integer, so a reply of another type fails with ClassCastException
        // and a null reply with NullPointerException.
        return ((Integer) execute("read", null)).intValue();
    }

    /**
     * Reads up to size bytes.
     *
     * @return the bytes read, or null at the end of the stream
     */
    public byte[] read(int size) throws VueRemoteException
    {
        // Callers must check for null before using the array; an empty array is not the end
        // signal.
        return (byte[]) execute("readBytes", new Object[] { Integer.valueOf(size) });
    }

    /**
     * Reads the rest of the stream and closes it on the server.
     */
    public byte[] readAllAndClose() throws VueRemoteException
    {
        // The data is fetched before release; if execute throws, release is not reached and the
        // proxy stays bound.
        final byte[] data = (byte[]) execute("readAllAndClose", null);
        release();
        return data;
    }

    public int available() throws VueRemoteException
    {
        return ((Integer) execute("available", null)).intValue();
    }

    public long skip(long n) throws VueRemoteException
    {
        return ((Long) execute("skip", new Object[] { Long.valueOf(n) })).longValue();
    }

    public void mark(int readLimit) throws VueRemoteException
    {
        execute("mark", new Object[] { Integer.valueOf(readLimit) });
    }

    public boolean markSupported() throws VueRemoteException
    {
        return ((Boolean) execute("markSupported", null)).booleanValue();
    }

    public void reset() throws VueRemoteException
    {
        execute("reset", null);
    }

    /**
     * @return the length of the data the stream delivers
     */
    public long length() throws VueRemoteException
    {
        return ((Long) execute("length", null)).longValue();
    }

    /**
     * @return the modification time of the data, as set on the server
     */
    public long getLastModified() throws VueRemoteException
    {
        return ((Long) execute("getLastModified", null)).longValue();
    }

    /**
     * Closes the stream on the server and drops the server object.
     */
    public void close() throws VueRemoteException
    {
        // Close runs on the server first; if it throws, release is skipped.
        execute("close", null);
        release();
    }
}
