package com.melsanor.servlet;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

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
import java.net.UnknownHostException;
import java.util.StringTokenizer;

class SocketRemoteExecutable implements VueLogger {

	private final static int defaultPort       = 5099;
	private final static int BUFFER_SIZE       = 64 * 1024;
	private final byte buffer[] = new byte[BUFFER_SIZE];

	private Socket       socket = null;
	private OutputStream out    = null;
	private InputStream  in     = null;

	private VueLogger m_logger = null;
	private boolean m_isExec = false;

	SocketRemoteExecutable(VueLogger logger) throws VueRemoteException {
		m_logger = logger;
	}
  
	public synchronized void connect(String name) throws VueRemoteException {
		StringTokenizer t           = new StringTokenizer( name, ":");
		String          host        = t.nextToken();
		int             port        = defaultPort;
		if( t.hasMoreTokens()) {
			port = Integer.parseInt( t.nextToken());
		}
      
		try {
			socket = createSocket(host, port);
			try {
				socket.setTcpNoDelay(true);
			} catch (SocketException se) {
				//just continue and hope for the best
			}
			out = new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE);
			in = new BufferedInputStream( socket.getInputStream(), BUFFER_SIZE);
		} catch(Exception e) {
			throw new VueRemoteException("Could not initialize socket on " + 
							 host + ":" + port, e);
		}
	}
  
  /**
   * Creates a new socket for the given hostname and port.
   * 
   * @param host - the hostname
   * @param port - the port number
   * @return Socket
   * @throws UnknownHostException
   * @throws IOException if the socket cannot be created
   */
  protected Socket createSocket(String host, int port) throws UnknownHostException, IOException {
	return new Socket(host, port);
  }
  
	public synchronized void disconnect() throws VueRemoteException {
		if( socket != null) {
			try {
				socket.close();
			} catch ( IOException e) {
				throw new VueRemoteException(
					"Could not close socket", e);
			}
			socket = null;
			out    = null;
			in     = null;
		}
	}
	
	public synchronized String getHostName() {
		if( socket == null) {
			return(null);
		} else {
			return( socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
		}
	}
	
	public synchronized Object exec(String action, Object[] parms, ObjectID objID) throws VueRemoteException {
		Object result = null;
		
		log(10, ">> Exec(" + action + ")" );
		try {

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream requestOut = new ObjectOutputStream( bout);
			ChannelRequest request =
				new ChannelRequest( 0, 0L, objID, action, parms, true);

			ChannelRequest[] requests = { request };
			requestOut.writeObject( requests);

			out.write(bytesFromInt(bout.size()));
			log(10, "request size = " + bout.size());
			bout.writeTo(out);
			out.flush();
			
			log(10, "Waiting for response...");
			result = readObject();
			if ( result instanceof ChannelResponse[]) {
				
				ChannelResponse [] responses = (ChannelResponse[]) result;
				if ( responses.length == 1 ) {
					result = responses[0].getResult();
				}
			}

		} catch ( Exception e) {
	  	
			throw new VueRemoteException("Exception when trying to execute remote method: " + action, e);
		}
	  	
		if ( result instanceof VueRemoteException ) {
	  	
			throw (VueRemoteException)result;
	  
	  	
		} else if ( result instanceof Throwable) { 
	  
			throw new VueRemoteException("Exception received from server when executing remote method: " + action, (Exception)result);
		
		} else {

			return result;
		}
	}



	/**
	 * Copies one stream to the other.
	 * @param in The input stream to read from.
	 * @param out The outputstream to write to.
	 * @returns The number of bytes transferred.
	 */
	static final int copyTo( InputStream in, OutputStream out) throws IOException {
		int total = 0;
		int i     = 0;
		for(;;) {
			i = in.read();
			if (i < 0) {
				break;
			}
			out.write(i);
			total++;
		}
		return(total);
	}

	/**
	 * Copies one stream to the other.
	 * @param in The input stream to read from.
	 * @param out The outputstream to write to.
	 * @param count The number of bytes to copy.
	 * @param buf The buffer to use.
	 * @returns The number of bytes transferred.
	 */
	static final int copyTo( InputStream in, OutputStream out, int count, byte[] buf) throws IOException {
		int total = 0;
		int read  = -1;
		for(;;) {
			int l = count - total;
			if (l > buf.length) {
				l = buf.length;
			}
			read = in.read(buf, 0, l);
			if ( read > 0 ) {
				out.write(buf, 0, read);
				total += read;
			}
        	// Note read < 0 means no bytes were read
			if (total >= count || read < 0 ) {
				break;
			}
		}
		out.flush();
		return(total);
	}

	public final boolean isExec() {
		return m_isExec;
	}

	/**
	 * Execute an arbitrary request.
	 * It is assumed that the request and result streams are in the form required
	 * by the Exec command and used by the gateway.
	 * @param req The source stream of the request.
	 * @param reqSize The size of the request. If request size is 0 then read length from stream
	 * @param result The destination for the result.
	 */
	synchronized void exec(
		InputStream req, int reqSize, OutputStream result) throws VueRemoteException {

		m_isExec = true;
		try {
			int writenReq = 0;
			int readResult = 0;
			log(10, ">> Exec(" + reqSize + ")");
			if ( reqSize > 0) {
				writenReq = copyTo(req, out, reqSize, buffer);
			} else {
				//read length from stream
				writenReq = copyTo(req, out);
				if ( writenReq == 0 ) {
					throw new VueRemoteException("Invalid request length : " + reqSize +
							" and bytes read = " +  writenReq);
				} else {
					//reset reqSize
					reqSize = writenReq;
					log(10, ">> Exec stream size = " + reqSize);
				}
			}

			if (writenReq != reqSize) {
				String msg = ">> Failed to copy exec stream.  Read " + writenReq + " of " + reqSize + " bytes";
				log(10, msg);
				throw new VueRemoteException(msg);
			}
		
			out.flush();
			readResult = readResultSize();
			log(10, ">> result size is " + readResult);
		
			int readResultSize = copyTo(in, result, readResult, buffer);
			if (readResultSize != readResult) {
				String msg = ">> Failed to copy result stream.  Wrote " + readResultSize + " of " + readResult + " bytes.";
				log(10, msg);
				throw new VueRemoteException(msg);
			}
		}
		catch (IOException e) {
			log(">> IOException during tranfers", e);
			if ( e instanceof VueRemoteException) {
				throw (VueRemoteException)e;
			} else {
				throw new VueRemoteException("Error in exec", e);
			}
		} finally {
			m_isExec = false;
		}
	}

	/**
	 * Read a block of data from an InputStream completely.
	 * Throws an EOFException if EOF is reached but not all data has been read.
	 * If len parameter is zero return immediately.
	 * @param in The InputStream to read from
	 * @param buf The destination buffer.
	 * @param off The offset in the destination buffer.
	 * @param len The number of bytes to read.
	 */
	public final static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int got = 0;
		while ( got < len ) {
        	int readCount = in.read( buf, off + got, len - got);
        	if ( readCount < 0 ) {
            	throw new EOFException( "Expecting to read " + len + " bytes, got " + got + " instead.");
        	}
        	got += readCount;
		}
	}

	/**
	 * Read a block of data from an InputStream completely, filling the whole buffer.
	 * Throws an EOFException if EOF is reached but not all data has been read.
	 * @param in The InputStream to read from
	 * @param buf The destination buffer.
	 */
	public final static void readFully(InputStream in, byte[] buf) throws IOException {
		readFully(in, buf, 0, buf.length);
	}
	
	private int readResultSize() throws IOException
	{
		// This code is simple minded, it isn't designed for performance
		byte[] buffer = new byte[4];
		readFully(in, buffer);
		
		int resultSize = 0;
		for ( int i = 0; i < 4; i++ ) {
			
			resultSize = (resultSize << 8) + ( buffer[i] & 0xFF );
		}
		return resultSize;
	}
	
	public static byte[] bytesFromInt(int i)
	{
		// This code is simple minded, it isn't designed for performance
		byte[] b = new byte[4];
		long mask = 255;
		for (int x = 0; x < 4; x++) {
			
			b[3-x] = (byte) (i & mask);
			i = i >> 8;
		}
		return b;
	}  


	private Object readObject() throws IOException, ClassNotFoundException {

	   // read in the size of the returned results, allocate byte array to read in
	   // result set and convert byte array to InputStream for readObject ( )
		Object result = null;
		int bufferSize = readResultSize();
		
		if ( bufferSize > 0 ) {
			
			byte[] buffer = new byte[bufferSize];
			readFully(in, buffer, 0, bufferSize);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			ChannelRequestInputStream ris = new ChannelRequestInputStream(bais);
			result = ris.readObject();
			ris.close();
		}

		return result;
	}

	
  public int getDefaultPort() {
    return defaultPort;
  }
  
  protected void finalize() {
    try {
        disconnect();
    } catch(VueRemoteException e) {
      //do nothing
    }
  }

	public void log(String s) {

		if ( m_logger != null ) {
			m_logger.log(s);
		}
	}


	public void log(String s, Throwable e) {

		if ( m_logger != null ) {
			m_logger.log(s,e);
		}
	}

	public void log(int i, String s) {

		if ( m_logger != null ) {
			m_logger.log(i, s);
		}
	}

	public void log(int i, String s, Throwable e) {

		if ( m_logger != null ) {
			m_logger.log(i, s, e);
		}
	}

}
