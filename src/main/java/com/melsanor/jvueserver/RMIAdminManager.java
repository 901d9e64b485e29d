/*
 * Exposes server administration over RMI. It registers itself in the RMI registry under the
 * configured host and RMI port, then forwards each remote call to the ServerAdministrator it was
 * built with, or to that administrator's session, license, cache and connection managers. Most
 * calls first pass checkAuthorization. That check only accepts callers whose resolved addresses
 * belong to one of this machine's network interfaces. VueRemoteException and other failures from
 * the delegates are rethrown as RemoteException, keeping the original as the cause.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.metafile.MetaRequest;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.SessionInfo;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;

/**
 * Administration manager exposed over RMI.
 */
class RMIAdminManager extends UnicastRemoteObject implements AdminManager
{
  /**
   * Appended to "//host:port" to form the registry name that start binds.
   */
  static final String serviceName = "/JVueServerAdmin";
  private ServerAdministrator m_administrator;
  private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");

  /**
   * After this check m_administrator is non-null for the object's lifetime, and every delegating
   * method relies on that.
   */
  RMIAdminManager(final ServerAdministrator administrator) throws RemoteException
  {
    if(administrator == null)
    {
      throw new IllegalArgumentException("Null administrator");
    }
    m_administrator = administrator;
  }

  /**
   * Must be called after construction before any remote client can look this object up. For host
   * "srv" and port 1099 it binds "//srv:1099/JVueServerAdmin".
   */
  void start() throws VueRemoteException
  {
    JVueSettings settings = m_administrator.getSettings();
    String hostName = settings.getHostName();
    int rmiPort = settings.getRMIPort();

    String host = hostName + ":" + rmiPort;
    //
    //  Export the server.
    //
    getLogger().debug("Trying to bind to //" + host + serviceName);
    try
    {
      // rebind replaces any object already bound under the same name instead of failing.
      Naming.rebind("//" + host + serviceName, this);
    }
    catch(Exception e)
    {
      final String message = "Unable to bind the administration manager. Aborting.";
      getLogger().fatal(message, e);
      // Any binding failure, including an unreachable registry, is logged as fatal and surfaces to
      // the caller as VueRemoteException.
      throw new VueRemoteException(message, e);
    }
    getLogger().debug("Administration manager bound in registry.");

  }

  static JVueLogger getLogger()
  {
    return logger;
  }

  private final boolean isValidHost()
  {
    boolean result = false;
    try
    {
      // getClientHost throws ServerNotActiveException when not inside a remote call. That case and
      // any lookup failure end in the catch block, so the result stays false.
      InetAddress clientAddress = InetAddress.getByName(getClientHost());
      InetAddress[] masterClientAddress = InetAddress.getAllByName(clientAddress.getHostName());
      for(int clientAddressNum = 0; masterClientAddress != null && clientAddressNum < masterClientAddress.length; clientAddressNum++)
      {
        InetAddress clientInetAddress = masterClientAddress[clientAddressNum];
        Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while(networkInterfaces.hasMoreElements())
        {
          NetworkInterface networkInterface = (NetworkInterface)networkInterfaces.nextElement();
          Enumeration inetAddresses = networkInterface.getInetAddresses();
          while(inetAddresses.hasMoreElements())
          {
            InetAddress hostInetAddress = (InetAddress)inetAddresses.nextElement();
            if(clientInetAddress.equals(hostInetAddress))
            {
              return true;
            }
          }
        }
      }
      getLogger().debug("Console connection from an invalid address " + clientAddress);
    }
    catch(Exception e)
    {
      getLogger().error("Inactive service called admin", e);
    }
    return result;
  }

  /**
   * Turns a failed host check into a RemoteException, so a guarded method runs none of its
   * delegate work for such callers.
   */
  private final void checkAuthorization() throws RemoteException
  {
    if(!isValidHost())
    {
      throw new RemoteException("Method not allowed");
    }
  }

  public String getBuildInfo() throws RemoteException
  {
    checkAuthorization();
    return m_administrator.getSettings().getBuildInfo();
  }

  public final int[] getProcessState() throws RemoteException
  {
    checkAuthorization();
    if(m_administrator != null)
    {
      return m_administrator.getProcessState();
    }
    return null;
  }

  public String[] getDocServerProcessIDs() throws RemoteException
  {
    return m_administrator.getDocServerProcessIDs();
  }

  public String getLoadInfo() throws RemoteException
  {
    checkAuthorization();
    try
    {
      // The load text comes from the license manager; its checked exception is wrapped so clients
      // only see RemoteException.
      return (m_administrator.getLicenseManager()).displayServerLoad();
    }
    catch(VueRemoteException e)
    {
      throw new RemoteException("Exception querying load", e);
    }
  }

  public SessionInfo[] getSessionInfo() throws RemoteException
  {
    checkAuthorization();
    return m_administrator.getAllSessionState();
  }

  public SessionID openSession(final String sessionName) throws RemoteException
  {
    checkAuthorization();
    try
    {
      // The session name is passed in two argument positions, and "localhost" is passed as the
      // host.
      return m_administrator.getSessionManager().openSession(null, sessionName, sessionName, "localhost", null);
    }
    catch(VueRemoteException e)
    {
      throw new RemoteException("Failed to open session.", e);
    }
  }

  public DocID createMetafileDocument(final SessionID sessionID, final DocID docID) throws RemoteException
  {
    checkAuthorization();
    try
    {
      return m_administrator.getJVueServer().getVCETConnection().fileCreateMetafileDocument(sessionID, docID, null);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to create metafile document.", e);
    }
  }

  public void createMetafile(final SessionID sessionID, final DocID docID) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getJVueServer().getVCETConnection().fileCreateMetafile(sessionID, docID, null);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to create metafile!!!", e);
    }
  }

  public void closeDocument(final SessionID sessionID, final DocID docID) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getJVueServer().getVCETConnection().fileClose(sessionID, docID);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to create metafile .", e);
    }
  }

  public void addMetaRequests(MetaRequest[] requests) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getJVueServer().getCacheUtilityManager().addMetaRequests(requests);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to add MetaRquest objects", e);
    }
  }

  public void cancelMetaRequests(MetaRequest[] requests) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getJVueServer().getCacheUtilityManager().cancelMetaRequests(requests);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to cancel MetaRquest objects", e);
    }
  }

  public void removeMetaRequests(MetaRequest[] requests) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getJVueServer().getCacheUtilityManager().removeMetaRequests(requests);
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to remove MetaRquest objects", e);
    }
  }

  public MetaRequest[] getMetaRequests() throws RemoteException
  {
    checkAuthorization();
    try
    {
      return m_administrator.getJVueServer().getCacheUtilityManager().getMetaRequests();
    }
    catch(Exception e)
    {
      throw new RemoteException("Failed to get MetaRquest objects", e);
    }
  }

  public void closeSession(final SessionID sessionID) throws RemoteException
  {
    checkAuthorization();
    try
    {
      m_administrator.getSessionManager().closeSession(sessionID);
    }
    catch(VueRemoteException e)
    {
      throw new RemoteException("Failed to close session.", e);
    }
  }

  /**
   * processID selects the target: -1 ends this whole JVM, 0 shuts down the servlet process, and
   * any other value is handed to the session manager as a process ID.
   */
  public void shutDownServer(final int processID) throws RemoteException
  {
    checkAuthorization();
    getLogger().info("Calling shutdown(" + processID + ")");

    if(processID == -1)
    {
      // The shutting-down flag is set before exit is triggered, so other code checking it sees the
      // shutdown already in progress.
      JVueServer.setShuttingDown(true);
      //
      //  Shutdown the server
      //
      new Thread()
      {
        public void run()
        {
          // Runs on a new thread, so shutDownServer returns without waiting for the exit to
          // happen.
          System.exit(0);
        }
      }.start();
    }
    else
    {
      if(processID == 0)
      {
        //
        //  Shutdown a servlet process.
        //
        m_administrator.shutdownServletProcess();
      }
      else
      {
        m_administrator.getSessionManager().shutdownProcess(processID);
      }
    }
  }

  /**
   * Returns {user, company, serial number} from the "Registration" section, with "" for any
   * missing key. When the file cannot be read, all three are "".
   */
  public String[] getCustomerInformation() throws RemoteException
  {
    SectionPropertiesFile csiReg = loadRegIni();
    if(csiReg == null)
    {
      return null;
    }

    String user = csiReg.getValue("Registration", "User", "");
    String company = csiReg.getValue("Registration", "Company", "");
    String serialNumber = csiReg.getValue("Registration", "Serial Number", "");

    return new String[]{user, company, serialNumber};
  }

  private SectionPropertiesFile loadRegIni()
  {
    JVueSettings settings = m_administrator.getSettings();
    SectionPropertiesFile csiReg = new SectionPropertiesFile();
    try
    {
      File binDir = new File(settings.getBinDir());
      File regFile = new File(binDir, "csireg.ini");
      // The registration file is csireg.ini inside the configured bin directory.
      InputStream regIn = new BufferedInputStream(new FileInputStream(regFile));
      csiReg.load(regIn);
      regIn.close();
    }
    catch(IOException e)
    {
      // On a read failure the still-empty properties object is returned rather than null.
      getLogger().error("Failed to load customer information", e);
    }
    return csiReg;
  }

  public JVueSettings getSettings() throws RemoteException
  {
    checkAuthorization();
    return m_administrator.getSettings();
  }

  public long[] getCacheInfo() throws RemoteException
  {
    // Assumes the local cache is a CacheImpl; the result is {current size, maximum size}.
    CacheImpl cache = (CacheImpl)m_administrator.getJVueServer().getVCETConnection().getLocalCache();
    return new long[]{cache.getCacheSize(), cache.getCacheMaxSize()};
  }

  public String generateDiagnosticsReport() throws RemoteException
  {
    checkAuthorization();
    String fileName = m_administrator.generateDiagnosticsReport();
    // A null file name from the administrator means generation failed, and is reported to the
    // client as an exception.
    if(fileName == null)
    {
      throw new RemoteException("Failed to generate diagnostics report");
    }

    return fileName;
  }
}
