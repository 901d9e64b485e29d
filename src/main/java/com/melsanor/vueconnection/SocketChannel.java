/*
 * Carries channel requests over one persistent TCP socket. connect opens the socket and wraps its
 * streams in 64 KB buffers, and execute then writes a serialized request array behind a four-byte
 * length and blocks until it reads a length-prefixed reply. The socket and its two streams are
 * shared state, replaced by connect and dropped by close, which finalize also calls. A reply
 * object that is an exception is thrown instead of returned.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

class SocketChannel extends RemoteChannel
{
	private Socket socket = null;
	private OutputStream out = null;
	private InputStream in = null;

	private final static int DEFAULT_PORT = 5099;	// default socket connection port

	
	SocketChannel(JobGroup jobGroup, String serverURL)
			throws VueRemoteException
	{
		connect(serverURL);
        setJobGroup(jobGroup);
	}

	// the host string is "host" or "host:port"; without a port DEFAULT_PORT is used
	@Override
	public synchronized void connect(String serverHost) throws VueRemoteException
	{
		// An empty host string makes nextToken throw NoSuchElementException, and a non-numeric
		// port throws NumberFormatException; both happen before the try, so they are not wrapped
		// in VueRemoteException.
		StringTokenizer st = new StringTokenizer(serverHost, ":");
		String host = st.nextToken();
		int port = DEFAULT_PORT;
		if (st.hasMoreTokens())
			port = Integer.parseInt(st.nextToken());

		try
		{
			this.socket = new Socket(host, port);
			try {
  				// Disabling Nagle's algorithm sends small requests at once instead of delaying
  				// them; if the option cannot be set, the socket still works.
  				this.socket.setTcpNoDelay(true);
  			} catch (SocketException ex) {
  				// no big deal
  			}
			this.out = socket.getOutputStream();
			// execute and readResponse use only these wrapped streams, never the raw socket
			// streams.
			this.out = new ChannelDataOutput( new BufferedOutputStream( this.out, 64 * 1024));
			this.in = socket.getInputStream();
			this.in = new ChannelDataInput( new BufferedInputStream( this.in, 64 * 1024));
		}
		catch (Exception e)
		{
			throw new VueRemoteException("Could not initialize socket on " + host + ":" + port, e);
		}
	}

	@Override
	public synchronized void close() throws VueRemoteException
	{
		// With no open socket this does nothing. After a close, execute hits the null stream and
		// reports it as a wrapped VueRemoteException.
		if (socket != null)
		{
			try {
				socket.close();
			} catch (IOException ex) {
				throw new VueRemoteException("Could not close socket", ex);
			}
			socket = null;
			out = null;
			in = null;
		}
	}

	/**
	 * The loop is needed because one read may return fewer bytes than asked; a -1 before len bytes
	 * arrive throws EOFException with the count so far, for example 60 of 100.
	 */
	public final static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int n = 0;
		while (n < len) {
		    int count = in.read(b, off + n, len - n);
		    if (count < 0)
				throw new EOFException("Expecting to read " + len + " bytes, got " + n + " instead.");
		    n += count;
		}
	}

	@Override
	protected ChannelResponse[] execute( ChannelRequest[] chReq )
			throws VueRemoteException
	{
		Object returnObject = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(chReq);
			oos.flush();

			// The header counts only the serialized bytes, not its own four bytes.
			out.write( Util.bytesFromInt(bos.size()));
			bos.writeTo( out);
			out.flush();

			// The reply is read straight after the flush, so each request is paired with the next
			// reply on the stream.
			returnObject = readResponse("");
		}
		catch (Exception e)
		{
			Messages.debugMsg(10, "Exception in exec", e);
			throw new VueRemoteException( "Exception when trying to execute requests: " + chReq, e);
		}
		if (returnObject instanceof VueRemoteException)
			throw (VueRemoteException)returnObject;
		else if (returnObject instanceof Throwable)
			throw new VueRemoteException("Exception received from server when executing requests: " + chReq, (Exception)returnObject);
		else
			return (ChannelResponse[])returnObject;
	}

	private Object readResponse(String traceInfo)
			throws IOException, ClassNotFoundException
	{
		Object returnObject = null;

		int len = 0;
		// The header is read big-endian: bytes 0x00 0x00 0x01 0x02 give len = 258.
		for (int i = 0; i < 4; i++)
		{
			int j = in.read();
			if (j < 0)
				throw new IOException("EOF found in header");
			len = (len << 8) + j;
		}
		// A length of 0, or a negative one when the first byte is 0x80 or more, reads no body and
		// yields null.
		if (len > 0)
		{
			// The whole body is read before deserializing, so the stream sits at the next header
			// even if deserialization fails.
			byte[] b = new byte[len];
			readFully(in, b, 0, len);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			ChannelRequestInputStream ois;
			final InputStream inputStream = bis;
			b = null;
			{
				InputStream stream = inputStream;
				ois = new ChannelRequestInputStream(stream);
			}
			returnObject = ois.readObject();
			ois.close();
			ois = null;
		}

		return returnObject;
	}

	@Override
	public int getDefaultPort()
	{
		return DEFAULT_PORT;
	}

	@Override
	protected void finalize()
	{
		// Closes the socket when the channel is garbage collected; a close failure is ignored.
		try {close();} catch (VueRemoteException ignore) {}
	}
}
