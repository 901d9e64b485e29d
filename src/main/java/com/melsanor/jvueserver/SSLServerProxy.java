package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ObjectID;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Implementation class used by the server to proxy calls to a remote
 * object using a SSL socket.
 *
 */
public class SSLServerProxy extends ServerProxy implements Runnable
{
  // The local attributes...
  private SSLServerSocket serverSocket;
  private int clientCount = 0;

  /**
   * Each accepted connection gets buffers of this size on both its input and its output.
   */
  private static final int BUFFER_SIZE = 65536;

  /**
   * Constructor that will create a SSL server socket to listen on.
   *
   * @param remoteObject the object to expose on this connection.
   * @param settings     The JVueServer settings used to configure this proxy.
   *
   * @throws IOException If we are unable to create a server socket.
   */
  public SSLServerProxy( final RemoteObject remoteObject,
                         final JVueSettings settings )
      throws IOException
  {
    super(remoteObject);
    int port = settings.getSocketPort();

    // Get a server socket to listen for connections on.
    SSLServerSocketFactory socketFactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
    serverSocket = (SSLServerSocket)socketFactory.createServerSocket( port );

    String [] cipherSuites = null;
    // If this setting is unset, the factory's default suites stay enabled. "*" enables every
    // supported suite. Otherwise the value is split on commas, and each token is used as given, so
    // "A,B" enables A and B.
    String cipherSuitesList = settings.getStringProperty( "jvueserver.ssl.ciphersuites", null );
    // Read the cipher-suites to be enabled on this connection...
    if( cipherSuitesList != null )
    {
      if( cipherSuitesList.trim().equals( "*" ) )
      {
        // Enable all supported cipher-suites...
        cipherSuites = serverSocket.getSupportedCipherSuites();
      }
      else
      {
        // Enable the specified list of cipher-suites...
        StringTokenizer st = new StringTokenizer( cipherSuitesList, ",");
        int count = st.countTokens();
        // A list with no tokens leaves the default suites in place.
        if( count > 0 )
        {
          cipherSuites = new String[ count ];
          for( int i = 0; i < count && st.hasMoreTokens(); )
          {
            cipherSuites[i++] = st.nextToken();
          }
        }
      }
    }

    // Enable the cipher suites on this server...
    if( cipherSuites != null )
    {
      if( getLogger().isInfoEnabled() )
      {
        StringBuffer sb = new StringBuffer();
        sb.append( "List of enabled cipher suites (" + cipherSuites.length + " total):" );

        for( int i = 0; i < cipherSuites.length; i++ )
        {
          // Numbers 1-9 get one extra space, so the names line up with those of two-digit entries,
          // e.g. "   9. " and "  10. ".
          sb.append( ( i+1 < 10 ) ? "\n   " : "\n  ");
          sb.append( (i+1) + ". " + cipherSuites[i] );
        }
        getLogger().info( sb.toString() );
      }

      serverSocket.setEnabledCipherSuites( cipherSuites );
    }

    getLogger().info("Opened SSL socket on port: " + port);
    // Start the thread to listen for clients...
    Thread t = new Thread(this, "SSLServerProxy thread on port " + port);
    t.start();
  }

  /**
   * Thread method that will listen forever for client connections and
   * then process the client requests.
   */
  public void run()
  {
    // Starts one thread per accepted connection. Any Throwable from accept ends the loop, and
    // after that the proxy accepts no more clients.
    try
    {
      while(true)
      {
        SSLSocket socket = (SSLSocket)serverSocket.accept();
        // Only this thread touches clientCount, so the first client gets ID 1.
        ClientWorker client = new ClientWorker(socket, ++clientCount);
        Thread t = new Thread( client );
        t.start();
      }
    }
    catch(Throwable e)
    {
      getLogger().error("Stopped accepting connections on port " + serverSocket.getLocalPort(), e);
    }
  }

  /**
   * This method is used to make sure we clean up the server socket properly.
   */
  protected void finalize()
  {
    try
    {
      serverSocket.close();
    }
    catch(Exception e)    //  Ignore ...
    {
    }
  }

  /**
   * Implementation class used to process a single client connection.
   */
  private class ClientWorker implements Runnable
  {
    private SSLSocket socket;
    private final int clientId;

    ClientWorker( final SSLSocket socket, final int clientId )
    {
      this.socket = socket;
      this.clientId = clientId;
    }

    /**
     * This method will loop processing command requests until the socket is closed.
     */
    public void run()
    {
      // Some temporary variables used to read requests from the client
      OutputStream os = null;
      InputStream bis = null;
      ChannelRequestInputStream objIn = null;
      ByteArrayOutputStream baos = null;
      // Channel threads are created before the try block, and the finally block destroys them on
      // every exit path.
      createChannelThreads(clientId);
      try
      {
        // Get a handle to the socket streams.
        OutputStream mos = socket.getOutputStream();
        os = new BufferedOutputStream(mos, BUFFER_SIZE);
        os.flush();
        InputStream mis = socket.getInputStream();
        bis = new BufferedInputStream(mis, BUFFER_SIZE);

        baos = new ByteArrayOutputStream();

        while( true )
        {
          // Read the length bytes and skip them.
          bis.skip(4);
          // Create an ObjectInputStream out of the request...
          objIn = new ChannelRequestInputStream(bis);

          Object o = objIn.readObject();
          Object obj = null;
          if ( o instanceof ChannelRequest[] )
          {
            try
            {
              ChannelRequest[] requests = (ChannelRequest [])o;
              // A failure is sent back to the client as the result, and the connection stays open.
              obj = exec( requests );
            }
            catch( Throwable e )
            {
              obj = e;
            }
          }
          else
          {
            ObjectID objectID = (ObjectID)o;
            String method = (String) objIn.readObject();
            Object[] params = (Object[])objIn.readObject();

            // Invoke the request.
            obj = safeInvokeMethod(method, params, objectID);
          }

          // Serialize the result of the request...
          try
          {
            // First clear the reusable byte array output stream
            baos.reset();
            // The buffer is reset and a new stream is used for each reply, so every reply carries
            // its own stream header and none of the previous reply's bytes.
            ObjectOutputStream byteOut = new ObjectOutputStream(baos);
            byteOut.writeObject(obj);
            byteOut.flush();
            byteOut.close();
          }
          catch(IOException e)
          {
            // If serialization fails, the reply goes out with length 0 and no body.
            baos.reset();
            ServerProxy.getLogger().error("Failed to get bytes from object", e);
          }

          // Write the length of the object at the front
          os.write(bytesFromInt(baos.size()));
          baos.writeTo(os);
          os.flush();
        }
      }
      catch(ClassNotFoundException e)
      {
        ServerProxy.getLogger().error("Could not find class while reading from socket", e);
      }
      catch(IOException e)
      {
        ServerProxy.getLogger().error("IOException while listening on socket", e);
      }
      finally
      {
        // Clean up the channel threads for this connection.
        destroyChannelThreads();
        if(socket != null)
        {
          try
          {
            socket.close();
          }
          catch(IOException e1)
          {
            ServerProxy.getLogger().error("IOException while closing  socket", e1);
          }
        }
        socket = null;
      }
    }

    /**
     * This method safely invokes a call on the remote object and returns
     * either the return value or an exception.  Any server side exceptions
     * or errors are returned...
     *
     * @param methodName The name of the method to be invoked on the target object.
     * @param params     The method parameters.
     * @param objectID   The ID of the remote object on which we are supposed to invoke this method.
     *
     * @return The result of the method call or an exception or error.
     */
    private Object safeInvokeMethod( final String methodName, final Object[] params,
                                     final ObjectID objectID )
    {
      Object result;
      try
      {
        result = exec( methodName, params, objectID );
      }
      catch(Throwable e)
      {
        result = e;
      }
      return result;
    }

    /**
     * Encodes big-endian, with the high byte first: 258 gives {0, 0, 1, 2}.
     */
    private byte []  bytesFromInt( int nValue )
    {
      byte []  nRet = new byte[4];
      long lMask = 0xFF;
      for ( int nI =0;nI < 4;nI++ )
      {
        nRet[3-nI] = (byte)(nValue & lMask);
        nValue >>= 8;
      }
      return nRet;
    }

  }
}
