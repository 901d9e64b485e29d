/*
 * Presents a VueOutputStream as a java.io.OutputStream, passing each write, flush and close
 * straight through, so the remote stream can be used wherever a standard OutputStream is expected.
 */
package com.melsanor.vueconnection;

import java.io.IOException;
import java.io.OutputStream;

public class VueOutputStreamAdapter extends OutputStream
{
	private VueOutputStream stream;

	public VueOutputStreamAdapter( VueOutputStream stream)
	{
		this.stream = stream;
	}

	public void close() throws IOException { stream.close(); }
	public void flush() throws IOException { stream.flush(); }
	public void write( byte[] b, int off, int len) throws IOException { stream.write( b, off, len); }
	public void write( int b) throws IOException { stream.write( b); }
	public void write( byte[] b) throws IOException { stream.write( b); }
}
