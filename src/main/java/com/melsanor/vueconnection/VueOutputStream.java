package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

/**
 * Client proxy of a stream that writes on the server (a ServerOutputStream). Use
 * {@link VueOutputStreamAdapter} to write it as an OutputStream.
 */
public class VueOutputStream extends RemoteObjectBase
{
    public VueOutputStream(RemoteChannel channel, ObjectID streamId) throws Exception
    {
        super(channel, streamId);
    }

    public void write(int b) throws VueRemoteException
    {
        execute("write", new Object[] { Integer.valueOf(b) });
    }

    public void write(byte[] b) throws VueRemoteException
    {
        execute("write", new Object[] { b });
    }

    /**
     * Sends only the given part of the array.
     */
    public void write(byte[] b, int off, int len) throws VueRemoteException
    {
        // Only len bytes go over the channel: off 2 and len 3 of a 10-byte array sends 3 bytes. A
        // negative len fails here, and an off or len outside the array fails in arraycopy.
        final byte[] part = new byte[len];
        System.arraycopy(b, off, part, 0, len);
        write(part);
    }

    public void flush() throws VueRemoteException
    {
        execute("flush", null);
    }

    /**
     * Closes the stream on the server and drops the server object.
     */
    public void close() throws VueRemoteException
    {
        // If the server close throws, release is skipped.
        execute("close", null);
        release();
    }
}
