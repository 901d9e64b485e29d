/*
 * Opens sockets as TLS connections from the JVM's default SSLSocketFactory, and inherits the
 * framing and exec logic from SocketRemoteExecutable. A comma-separated cipher suite string given
 * at construction controls which suites each new socket enables.
 */
package com.melsanor.servlet;

import com.melsanor.core.VueRemoteException;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** SSL flavor of the SocketRemoteExecutable */
class SSLRemoteExecutable extends SocketRemoteExecutable {
  
  /**
   * Null when no cipher string was given or it held no tokens; the factory's default suites then
   * stay in effect.
   */
  private String[] m_enabledCipherSuites;
  
  /** Constructor */
  public SSLRemoteExecutable(VueLogger logger, String cipherSuites) throws VueRemoteException {
    super(logger);
    m_enabledCipherSuites = parseCipherSuites(cipherSuites);
  }
  
  /** Set up socket instance */
  protected Socket createSocket(String host, int port) throws UnknownHostException, IOException {
    SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    SSLSocket sslSocket = (SSLSocket)socketFactory.createSocket(host, port);
    if (m_enabledCipherSuites != null) {
      // A "*" anywhere in the list overrides the other entries and enables every suite the socket
      // supports.
      if (isEnableAll()) {
        sslSocket.setEnabledCipherSuites(sslSocket.getSupportedCipherSuites());
      }
      else {
        // Entries are passed as parsed, without trimming, so "A, B" yields "A" and " B".
        sslSocket.setEnabledCipherSuites(m_enabledCipherSuites);
      }
    }
    return sslSocket;
  }
  
  /** Parse comma delimited list of cipher suites into an array */
  private String[] parseCipherSuites(String cipherSuites) {
    String[] result = null;
    if (cipherSuites != null) {
      // StringTokenizer skips empty tokens, so ",," gives zero tokens and the method returns null.
      StringTokenizer tokenizer = new StringTokenizer(cipherSuites, ",");
      int size = tokenizer.countTokens();
      if (size > 0) {
        result = new String[size];
        int i = 0;
        while (i < size && tokenizer.hasMoreTokens()) {
          result[i++] = tokenizer.nextToken();
        }
      }
    }
    return result;
  }
  
   /** Return true if one of the configured cipher suites is "*" */
  private boolean isEnableAll() {
    
    boolean temp = false;
    
    for ( int i=0; m_enabledCipherSuites!= null && i < m_enabledCipherSuites.length;i++){
       String token = m_enabledCipherSuites[i];  
       // Trimmed here, so " *" also counts as the enable-all marker.
       if ( token != null && token.trim().equals("*"))
       {
           temp = true;
           break;
       }
    }
    
    return temp;
    
  }
}
