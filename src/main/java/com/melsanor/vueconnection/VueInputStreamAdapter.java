/*
 * Presents a VueInputStream as a java.io.InputStream by forwarding each call. mark and
 * markSupported cannot throw checked exceptions in InputStream, so they swallow
 * VueRemoteException, and markSupported then reports false.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.VueRemoteException;

import java.io.IOException;
import java.io.InputStream;

public class VueInputStreamAdapter extends InputStream
{
	private VueInputStream stream;

	public VueInputStreamAdapter( VueInputStream stream)
	{
		this.stream = stream;
	}

	public int available() throws IOException { return stream.available(); };
	public void close() throws IOException { stream.close(); }
	public void mark( int readLimit) { try { stream.mark( readLimit); } catch (VueRemoteException ignore) {} }
	public void reset() throws IOException { stream.reset(); }
	public boolean markSupported() { try { return stream.markSupported(); } catch (VueRemoteException e) { return false; } }
	public long skip( long n) throws IOException { return stream.skip( n); }
	public int read() throws IOException { return stream.read(); }
	public int read( byte[] b) throws IOException { return read( b, 0, b.length); }
	public int read( byte[] b, int off, int len) throws IOException
	{
		// A null array means end of stream and gives -1; otherwise the returned bytes are copied
		// to off and their count is returned.
		byte[] data = stream.read( len);
		if (data == null)
			return -1;
		System.arraycopy( data, 0, b, off, data.length);
		return data.length;
	}
}
