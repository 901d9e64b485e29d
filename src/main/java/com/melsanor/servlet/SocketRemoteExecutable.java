/*
 * Talks to a remote server over one socket, using frames that start with a 4-byte big-endian
 * length. connect opens the socket and the buffered streams that the other calls use, so it must
 * come first; disconnect clears them. exec(method, params, oid) serializes a single ChannelRequest
 * and decodes the reply through ChannelRequestInputStream. exec(stream, length, result) instead
 * forwards raw request bytes and copies the raw reply to the caller's stream. The connection
 * methods and both exec methods are synchronized, so one exchange at a time uses the socket and
 * the transfer buffer.
 */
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

/** Executes remote requests over a socket connection */
class SocketRemoteExecutable implements VueLogger 
{

    /**
     * Port used when the connect address has no ":port" part.
     */
    private static final int defaultPort=5099;

    //use one buffer to move bytes between the caller's streams and the server
      private static final int BUFFER_SIZE = 64*1024;
      /**
       * Reused by every raw exec; because that exec is synchronized, calls cannot use the buffer
       * at the same time.
       */
      private final byte[] array = new byte[BUFFER_SIZE];

	/**
	 * Set by connect and cleared by disconnect; null means no connection is open.
	 */
	private Socket socket=null;
	private OutputStream out=null;
	private InputStream in=null;
	private VueLogger m_logger = null;
    /**
     * True only while the raw exec is transferring bytes; its finally block resets it.
     */
    private boolean m_isExec = false;

	/** Constructor */
	SocketRemoteExecutable(VueLogger logger) throws VueRemoteException 
	{
	  m_logger = logger;
    }

	/** Connect */
	public synchronized void connect(String socketAddress) throws VueRemoteException 
	{
      // "srv:6000" gives host srv and port 6000, while "srv" falls back to port 5099.
      StringTokenizer st = new StringTokenizer(socketAddress, ":");
      String host = st.nextToken();
      int port=defaultPort;
      if (st.hasMoreTokens())
        port = Integer.parseInt(st.nextToken());
	  try 
	  {
	    socket = createSocket(host, port);
	    try {
	      // If disabling Nagle's algorithm fails, the error is ignored and connect continues.
	      socket.setTcpNoDelay(true); // this may not always work
	    }  catch (SocketException e ) {}
	    OutputStream oStream=socket.getOutputStream();
            out=new BufferedOutputStream(oStream,BUFFER_SIZE);

	    InputStream iStream=socket.getInputStream();
            in=new BufferedInputStream(iStream,BUFFER_SIZE);
	  } 
	  catch(Exception e) 
	  {
		// Any failure, including an unknown host, is wrapped with the host and port.
		throw new VueRemoteException("Could not initialize socket on " + host + ":" + port, e);
	  }
	}

	/** Returns an instance of the connecting socket, this methods can be overwritten. */
	protected Socket createSocket(String host, int port) throws UnknownHostException, IOException {
	  return new Socket(host, port);
	}
	  
	/** Disconnect */
	public synchronized void disconnect() throws VueRemoteException 
	{
	  if (socket != null) 
	  {
        
            try {
                socket.close();
            } catch (IOException ioe) {
	        // When close fails, the exception propagates and the fields keep their values.
	        throw new VueRemoteException("Could not close socket", ioe);
            }
            
            // Clearing the fields makes getHostName return null and lets connect open a new
            // socket.
            socket = null;
            out = null;
            in = null;
	  }
	}

	public synchronized String getHostName()
	{
	  if (socket == null) return null;
	  return socket.getInetAddress().getHostAddress()+":"+socket.getPort();
	}


	public synchronized Object exec(String method, Object[] params, ObjectID oid) throws VueRemoteException 
	{
          Object result =null;

          log(10, ">> Exec(" + method + ")");
          try {
            ChannelRequest request = new ChannelRequest(0, 0,  // use default CID/RID
                                                        oid, method, params, true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The request is serialized into memory first because the frame needs its byte count
            // before the payload.
            ObjectOutputStream os = new ObjectOutputStream(bs);
            os.writeObject(new ChannelRequest[] {request});
            // For example, a 300-byte request is preceded by the bytes 00 00 01 2C.
            out.write(bytesFromInt(bs.size()));
            log(10, "request size = " + bs.size());
            bs.writeTo(out);
            out.flush();

            log(10, "Waiting for response...");
            result = readObject();
            // A one-element ChannelResponse array is unwrapped to its result; any other reply is
            // returned as decoded.
            if (result instanceof ChannelResponse[]) {
              ChannelResponse[] rs = (ChannelResponse[])result;
              if (rs.length == 1)
                result = rs[0].getResult();
            }
          } catch (Exception e) {
            // This covers write failures, reply classes rejected by ChannelRequestInputStream, and
            // calls made before connect, where out is still null.
            throw new VueRemoteException("Exception when trying to execute remote method: " + method, e);
          }
	      
          // A server-side exception arrives as the result and is thrown here instead of being
          // returned.
          if (result instanceof VueRemoteException) {
            throw (VueRemoteException)result;
          }
          else if (result instanceof Throwable) {
            throw new VueRemoteException("Exception received from server when executing remote method: " + method, 
                                        (Exception)result);
          }

	  return result;
	}

    /**
     * Copies one byte at a time until end of stream and returns the count; it does not flush sink.
     */
    static final int copyTo(InputStream in, OutputStream sink) throws IOException {
      int total=0;
      int b=0;

      do {
	b=in.read();
	if (b<0) break;
	sink.write(b);
	total++;
      } while (b>=0);

      return total;
    }

    static final int copyTo(InputStream in, OutputStream sink, int length, byte[] b) throws IOException {
      int total=0;
      int n=-1;

      do {
	int remains=length-total;
	// Each read asks for at most one buffer's worth. With length 100000 and a 65536-byte buffer,
	// the reads ask for 65536 and then up to 34464.
	int ma=(remains>b.length)?b.length:remains;
	n=in.read(b,0,ma);
	if (n>0) {
	  sink.write(b,0,n);
	  total+=n;
	}
      } while ((total<length) && (n>=0));
      // The loop stops early at end of stream, so callers compare the returned total with length.
      sink.flush();

      return total;
    }

    public final boolean isExec() { return m_isExec; }
    
	synchronized void exec(InputStream exec,int length,OutputStream result) throws VueRemoteException 
	{
            m_isExec = true;
            try{

                log(10, ">> Exec("+length+")");

                int total;
                total=0;
            
                // A positive length copies exactly that many request bytes; zero or a negative
                // length copies until the caller's stream ends.
                if (length>0) {
                    total=copyTo(exec,out,length,array);
                }
                else {
                    total=copyTo(exec,out);
                    // An empty request is rejected instead of being forwarded.
                    if (total==0)
                        throw new VueRemoteException("Invalid request length : "+length+" and bytes read = "+total);
                    length=total;
                    log(10,">> Exec stream size = "+length);
                }
        
                if (total!=length) {
                    String m=">> Failed to copy exec stream.  Read "+total+" of "+length+" bytes";
                    log(10,m);
                    throw new VueRemoteException(m);
                }

                out.flush();

                // The reply starts with a 4-byte big-endian size, and exactly that many result
                // bytes are copied to the caller.
                length=readResultSize();
                log(10,">> result size is "+length);
                total=copyTo(in,result,length,array);
                if (total!=length) {
                    String m=">> Failed to copy result stream.  Wrote "+total+" of "+length+" bytes.";
                    log(10,m);
                    throw new VueRemoteException(m);
                }
            }
            catch(IOException e){log(">> IOException during tranfers", e);
            // VueRemoteException extends IOException, so the errors thrown above land here and
            // pass through unwrapped.
            if(e instanceof VueRemoteException) throw (VueRemoteException)e;
            throw new VueRemoteException("Error in exec", e);
            }
            finally{m_isExec = false;}
	}

    public static final void readFully(InputStream in,byte[] b,int offset,int length) throws IOException {
        int total=0;
        while (total<length) {
            // read may return fewer bytes than asked, so the loop continues until length bytes
            // arrive or the stream ends.
            int a=in.read(b, offset+total,length-total);
            if (a<0)
                throw new EOFException("Expecting to read "+length+" bytes, got "+total+" instead.");
            total+=a;
        }
    }
    
    public static final void readFully(InputStream in,byte[] b) throws IOException {
        readFully(in,b,0,b.length);
    }
    
    private int readResultSize() throws IOException {
        byte[] sizeBuffer = new byte[4];
        readFully(in,sizeBuffer);
        int size=0;
        for (int i=0; i<4; i++) {
            // The size is read big-endian: bytes 00 00 01 2C give (1<<8)+44 = 300.
            size=(size<<8) + (sizeBuffer[i]&0xff);
        }
        return size;
    }
    
    public static byte[] bytesFromInt(int i) {
	byte[] ret = new byte[4];
	// Masking into a long treats the int as unsigned, so shifting brings in zeros; ret[3] gets the
	// lowest byte.
	long l=i&0xffffffffL;
	long mask = 0x000000ff;
	for (int k=0; k<4; k++) {
	    ret[3-k] =(byte) (l&mask);
	    l>>=8;
	}
	return ret;
    }

	private Object readObject() throws IOException, ClassNotFoundException
	{
      Object result = null;
      int length = readResultSize();
      // A zero size, or a negative one from a set top bit, reads no payload and returns null.
      if ( length > 0) {
        byte[] b=new byte[length];
        readFully(in,b,0,length);
        ByteArrayInputStream is = new ByteArrayInputStream(b);
        // Only classes allowed by ChannelRequestInputStream can be decoded from the reply.
        ChannelRequestInputStream ois = new ChannelRequestInputStream(is);
        result = ois.readObject();
        ois.close();
      }
	  return result;
	}

    public int getDefaultPort() {
        return defaultPort;
    }

    protected void finalize() {
        // disconnect from socket
        try {
            // Closes any socket still open when the object is collected; failures are ignored.
            disconnect();
        }
        catch (VueRemoteException e) { }
    }

	public void log(String msg) {
	  // With a null logger, every log call is silently dropped.
	  if (m_logger != null) m_logger.log(msg);
	}

	public void log(String msg, Throwable th) {
	  if (m_logger != null) m_logger.log(msg, th);
	}

	public void log(int level, String msg) {
	  if (m_logger != null) m_logger.log(level, msg);
	}

	public void log(int level, String msg, Throwable th) {
	  if (m_logger != null) m_logger.log(level, msg, th);
	}


}
