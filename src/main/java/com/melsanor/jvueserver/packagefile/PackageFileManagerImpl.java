package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.jvueserver.Cache;
import com.melsanor.jvueserver.CacheUtil;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.HashSpec;
import com.melsanor.util.SystemFlags;
import com.melsanor.util.ArchiveUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PackageFileManagerImpl extends UnicastRemoteObject implements PackageFileManager
{
  private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.mobilepack");

  /**
   * Registers this object in the RMI registry on the cache host as "PackageFileManager", unless
   * settings ask for a direct connection. A binding failure is only logged, so the object is still
   * built but cannot be reached through the registry.
   */
  public PackageFileManagerImpl(Cache cache, JVueSettings jvuesettings)
    throws InstantiationException, java.rmi.RemoteException
  {
    m_cache = cache;
    m_jvuesettings = jvuesettings;
    if (!m_jvuesettings.isDirectConnection())
    {
      // bind package file manager to rmi
      try
      {
        getLogger().debug("Trying to bind to //" + m_cache.getHost() + "/PackageFileManager");
        // rebind replaces any object already bound under the same name instead of failing.
        Naming.rebind("rmi://" + m_cache.getHost() + "/PackageFileManager", this);
      }
      catch (java.lang.Exception e)
      {
        getLogger().error("Unable to bind the package file manager.", e);
      }
    }  
    
  }

  static JVueLogger getLogger() 
  {
    return logger;
  }

  /*
   * Return object of the package file information.
   */
  private PackageFile getPackageFile(String remoteKey, Authorization authorization)
  {
    PackageFile packageFile = null;
    try
    {
      String localName = getLocalFile(remoteKey);
      String expansionDir = m_cache.getExtractionDir(remoteKey, true);
      packageFile = new PackageFile(localName, expansionDir, authorization);
      if (!packageFile.init())
      {
        packageFile = null;
      }
    }
    catch (Exception e)
    {
      packageFile = null;
      getLogger().debug("Unable to locate the package file: " + remoteKey);
    }
    return packageFile;
  }


  private String getLocalFile(String remoteKey)
    throws VueRemoteException, RemoteException
  {
    String localFile = m_cache.getLocalName(remoteKey);
    int schemeEnd = remoteKey.indexOf("://");
    if (schemeEnd >= 0 && !ArchiveUtil.isArchiveUrl(remoteKey))
    {
      String type = remoteKey.substring(0, schemeEnd);
      if (type != null && type.equalsIgnoreCase("server"))
      {
        localFile = getServerLocalName(remoteKey, type);
      }
      else if (type != null && type.equalsIgnoreCase("upload"))
      {
        if (SystemFlags.isUploadEnabled()) localFile = SystemFlags.getUploadLocalName(remoteKey);
      }
    }

    return localFile;
  }

  /**
   *  Get the local file name from the server directory and the remaining part of the url.
   * @param remoteKey - url of the file;
   * @param type - type of the url, server is supposed in this method;
   */
  public String getServerLocalName(String remoteKey, String type)
    throws RemoteException
  {
    String server = type + "://";
    String subUrl = remoteKey.substring(server.length());

    int serverDirIndex = 1;
    String curRemoteKey = subUrl;
    // An "@n" prefix selects server directory n. Tracing "@2/docs/a.pdf": slash is 2, indexText is
    // "2", the index becomes 2 and the relative path is "docs/a.pdf". For "@3" with no slash, the
    // path is empty and the directory itself is the target. Without "@", directory 1 is used and
    // the whole subUrl is the relative path.
    if (subUrl.startsWith("@"))
    {
      int slash = subUrl.indexOf("/");
      String indexText = null;
      if (slash < 0)
      {
        indexText = subUrl.substring(1);
      }
      else
      {
        indexText = subUrl.substring(1, slash);
      }
      try
      {
        // A non-numeric index such as "@x" raises a RemoteException that wraps a
        // FileNotFoundException, like the other lookup failures here.
        serverDirIndex = Integer.parseInt(indexText);
      }
      catch (NumberFormatException e)
      {
        throw new RemoteException("Wrong server directory index format: " + indexText,
          new FileNotFoundException("Wrong server directory index format: " + indexText));
      }
      if (slash < 0)
      {
        curRemoteKey = "";
      }
      else
      {
        curRemoteKey = subUrl.substring(slash + 1);
      }
    }

    // Index 0 maps to an empty directory, so the relative path is used as given. Other indexes
    // come from the settings and may be null.
    String serverDir = getServerDir(serverDirIndex);

    // fall back to the default server directory when index 1 is not configured
    if (serverDir == null && serverDirIndex == 1)
    {
      // Only an unset directory 1 falls back to index -1. A missing directory 2 or higher goes on
      // to the "not configured" error below.
      serverDir = getServerDir(-1);
    }

    getLogger().debug("Server Directory for index " + serverDirIndex + ": " + serverDir);
    String localName = null;
    if (serverDir == null)
    {
      throw new RemoteException("Server directory not configured", new FileNotFoundException("Server directory not configured"));
    }
    else
    {
      // The concatenation adds no separator. The configured directory must end with one: "/srv/"
      // plus "docs/a.pdf" gives "/srv/docs/a.pdf".
      localName = serverDir + curRemoteKey;
      localName = localName.replace('/', File.separatorChar);
      getLogger().debug("Local file name: " + localName);
      // The containment check is skipped only for the empty directory of index 0. Every configured
      // directory must contain the resolved path.
      if (serverDir.length() > 0)
      {
        boolean inside = false;
        try
        {
          inside = isInsideDir(serverDir.replace('/', File.separatorChar), localName);
        }
        catch (IOException e)
        {
          inside = false;
        }
        if (!inside)
        {
          throw new RemoteException("File with name: " + curRemoteKey + " is not located in the server directory",
            new FileNotFoundException("File with name: " + curRemoteKey + " is not located in the server directory"));
        }
      }
      // check if file exist
      if (!new File(localName).exists())
      {
        throw new RemoteException("File with name: " + localName + " does not exist on the server",
          new FileNotFoundException("File with name: " + localName + " does not exist on the server"));
      }
    }
    return localName;
  }

  /**
   * Compares canonical forms. A path equal to the directory counts as inside. The appended
   * separator keeps base "/srv/data" from matching "/srv/data2/x", because "/srv/data2/x" does not
   * start with "/srv/data/".
   */
  private static boolean isInsideDir(String dir, String path)
    throws IOException
  {
    String base = new File(dir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (target.equals(base)) return true;
    if (!base.endsWith(File.separator)) base = base + File.separator;
    return target.startsWith(base);
  }

  /**
   * Returns "" for index 0 and otherwise whatever the settings hold, which may be null for an
   * unconfigured index.
   */
  private String getServerDir(int index)
  {
    if (index == 0) return "";
    return m_jvuesettings.getServerDir(index);
  }


  /**
   * Remove the user information about the package file. 
   */
  @Override
  public void removeAuthorization(SessionID sessionID)
    throws java.rmi.RemoteException
  {
    // Drops every stored base-file and markup authorization for the session across all packages.
    m_authList.remove(sessionID);
  }

  /**
   *   Set the authorizaion of the base file or makeup file.
   */
  @Override
  public void setAuthorization(SessionID sessionID, DocID docID, Authorization authorization)
    throws RemoteException
  {
    // A markup's credentials are stored under its parent package's original URL, both by markup
    // name and as the "last" markup authorization. getMarkupData and deletePropertyObject rely on
    // that last value. A base file's credentials are stored under its own original URL.
    if (docID.isMarkupFile())
    {
      // set the authorization for markup file
      Authorizations authorizations = getAuthorizations(sessionID, docID.getParent().getOriginalUrl());
      authorizations.addMarkupAuthorization(docID.getDocName(), authorization);
      authorizations.setLastMarkupAuthorization(authorization);
    }
    else
    {
      // set the authorization for base file
      Authorizations authorizations = getAuthorizations(sessionID, docID.getOriginalUrl());
      authorizations.setBaseFileAuthorization(authorization);
    }
  }

  /**
   * Holds the credentials of one session for one package: the base file, markups by name, and the
   * most recent markup authorization offered by the client.
   */
  private class Authorizations
  {
    private Authorization baseFileAuthorization = null;
    private Hashtable markupAuthorizations = null;
    private Authorization lastMarkupAuthorization = null;

    public void setBaseFileAuthorization(Authorization target)
    {
      baseFileAuthorization = target;
    }

    public Authorization getBaseFileAuthorization()
    {
      return baseFileAuthorization;
    }

    public void addMarkupAuthorization(String name, Authorization authorization)
    {
      // The markup table is created lazily. Lookups and removals below treat a missing table as
      // empty.
      if (markupAuthorizations == null)
      {
        markupAuthorizations = new Hashtable();
      }
      markupAuthorizations.put(name, authorization);
    }

    public void removeMarkupAuthorization(String name)
    {
      if (markupAuthorizations != null)
      {
        markupAuthorizations.remove(name);
      }
    }

    public Authorization getMarkupAuthorization(String name)
    {
      if (markupAuthorizations == null)
      {
        return null;
      }
      else
      {
        return (Authorization) markupAuthorizations.get(name);
      }
    }

    public void setLastMarkupAuthorization(Authorization authorization)
    {
      lastMarkupAuthorization = authorization;
    }

    public Authorization getLastMarkupAuthorization()
    {
      return lastMarkupAuthorization;
    }
  }

  /**
   * Maps SessionID to a Hashtable of remote key to Authorizations. Entries are added on demand and
   * removed only per session through removeAuthorization.
   */
  private final Hashtable m_authList = new Hashtable();

  /**
   * Never returns null. Missing session or key entries are created and stored, so even read-only
   * lookups through getAuthorization leave an empty entry behind.
   */
  private Authorizations getAuthorizations(SessionID sessionID, String remoteKey)
  {
    Hashtable userList = (Hashtable) m_authList.get(sessionID);
    if (userList == null)
    {
      userList = new Hashtable();
      m_authList.put(sessionID, userList);
    }
    Authorizations authorizations = (Authorizations) userList.get(remoteKey);
    if (authorizations == null)
    {
      authorizations = new Authorizations();
      userList.put(remoteKey, authorizations);
    }
    return authorizations;
  }

  /**
   *   Get the authorization of the base file.
   */
  private Authorization getAuthorization(SessionID sessionID, String remoteKey)
  {
    Authorizations authorizations = getAuthorizations(sessionID, remoteKey);
    return authorizations.getBaseFileAuthorization();
  }

  /*
   * Check whether the file is a package file or not.
   */
  @Override
  public boolean isPackageFile(String remoteKey)
    throws VueRemoteException, java.rmi.RemoteException
  {
    String localName = getLocalFile(remoteKey);
    if (localName != null)
    {
      return PackageFile.isPackageFile(localName);
    }
    else
    {
      return false;
    }
  }

  /*
   * Get the base file name in the package file.
   * Prompt user for authentication if the file is protected.
   * Throws VueRemoteException if failed to open the file.
   */
  @Override
  public String getBaseFile(SessionID sessionID, String remoteKey)
    throws java.rmi.RemoteException, VueRemoteException
  {
    // Maps the result code of extract() to the client's response. 0 means failure, 1 means the
    // pack is expired, and 2 means a password is needed. Any other value returns the base file
    // name. An exception from extract leaves the result at 0, so it is reported as "Can not open".
    String localName = getLocalFile(remoteKey);
    String expansionDir = m_cache.getExtractionDir(remoteKey, true);
    Authorization authorization = getAuthorization(sessionID, remoteKey);
    PackageFile packageFile = new PackageFile(localName, expansionDir, authorization);
    int result = 0;
    try
    {
      result = packageFile.extract();
    }
    catch (Exception ignore)
    {
      String msg = "Can not open the package file";
      getLogger().error(msg);
    }
    switch (result)
    {
      case 0:
      {
        throw new VueRemoteException("Can not open the package file");
      }
      case 1:
      {
        throw new com.melsanor.core.VueRemoteException("PACKAGEFILE_IS_EXPIRED");
      }
      case 2:
      {
        // The password prompt carries the hash-type property when one can be found, so the client
        // can prepare the password to match. Without it, the field has no properties.
        Property prop = getPasswordHashType(packageFile);
        Property[] props = (prop == null) ? null : new Property[]{prop};
        GUIElementEdit element = new GUIElementEdit("password", "PASSWORD", null, true, props);
        GUIElement[] elements = new GUIElement[]{
          element
        };
        // The element is already in the array, and marking it encrypted here still applies to the
        // same object sent in the exception.
        element.setEncrypted(true);
        throw new DMSRemoteException("Package File authentication required", elements);
      }
      default:
      {
        return packageFile.getBaseFile();
      }
    }
  }

  /**
   * Check the encrpytion version of the package file, get the hash type.
   * If failed then return null.
   */
  private Property getPasswordHashType(PackageFile packageFile)
  {
    Property[] versionProps = packageFile.getProperties(new Property[]{
      new Property("MobilePack_Version")});
    Property prop = null;
    if (versionProps != null && versionProps.length == 1)
    {
      String version = versionProps[0].getValue();
      if (version.equals("1"))
      {
        prop = new Property("HashType", "0");
      }
      else if (version.equals("2"))
      {
        prop = new Property("HashType", "1");
      }
      else
      {
        HashSpec hashInfo = packageFile.getHashInfo();
        if (hashInfo != null)
        {
          try
          {
            String hashInfoString = hashInfo.serialize();
            prop = new Property("HashType", hashInfoString);
          }
          catch (Exception ignore)
          {
            prop = null;
          }
        }
      }
    }

    return prop;
  }

  /**
   * Get the file name of Meta File in the Package file.
   */
  @Override
  public String getMetaFileName(SessionID sessionID, String remoteKey)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null) return packageFile.getMetafileName();
    return null;
  }

  /*
   *   Get the value of properties in the property array.
   */
  @Override
  public Property[] getProperties(SessionID sessionID, Property[] properties, String remoteKey)
    throws RemoteException, VueRemoteException
  {
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    Property[] result = null;
    // Null both when the pack cannot be opened and when PackageFile returns null.
    if (packageFile != null) result = packageFile.getProperties(properties);
    return result;
  }


  @Override
  public void setProperties(SessionID sessionID, Property[] properties, String remoteKey)
    throws RemoteException
  {
    // Does nothing when the pack cannot be opened. Otherwise it writes the properties, then
    // refreshes the cache entry under the local name read before the write. Security and I/O
    // failures are wrapped in RemoteException.
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      try
      {
        String localName = m_cache.getLocalName(remoteKey);
        packageFile.setProperties(properties);
        m_cache.updateCacheEntry(remoteKey, localName);
      }
      catch (GeneralSecurityException ignore)
      {
        throw new RemoteException("Can not update property: ", ignore);
      }
      catch (IOException ignore)
      {
        throw new RemoteException("Can not update property: ", ignore);
      }
    }
  }

  /*
   * Save or create a marup, no matter whether the markup exist or not.
   */
  @Override
  public boolean saveMarkup(SessionID sessionID, String baseFile, String cacheName, Property markupProperty, byte[] markupData)
    throws java.rmi.RemoteException
  {
    // Markup bytes arrive gzip-compressed and are unpacked first. Input that is not gzip fails as
    // an IOException and is rethrown as "Can not save markup". Returns false without saving when
    // the pack cannot be opened, and refreshes the cache only when PackageFile reports success.
    String localName = m_cache.getLocalName(cacheName);
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      boolean result = false;
      try
      {
        // decompress the makup data
        ByteArrayInputStream bis = new ByteArrayInputStream(markupData);
        GZIPInputStream gzipIn = new GZIPInputStream(bis);
        markupData = IOUtil.getByteData(gzipIn);
        gzipIn.close();

        // The name is read from the property before the password child is removed, so the name
        // lookup sees the property as the client sent it.
        String markupName = PackageFile.getMarkupName(markupProperty);

        // Take the new markup password, if any, out of the markup property.
        Property newPassword = markupProperty.getFirstChildWithName("MarkupPassword");

        // The MarkupPassword child is removed before saving, so it is not written as part of the
        // markup's properties.
        if (newPassword != null) markupProperty = filterOutChildProperty(markupProperty, newPassword);

        Authorization newAuthorization = null;
        if (newPassword != null)
        {
          String password = newPassword.getValue();
          // A blank or whitespace-only password clears the session's credentials for this markup,
          // and the markup is saved with a null authorization. A non-blank one becomes the new
          // stored credential.
          if (password == null || password.trim().equals(""))
          {
            newAuthorization = null;
          }
          else
          {
            newAuthorization = new Authorization(new Property[]{newPassword});
          }
          setMarkupAuthorization(sessionID, cacheName, markupName, newAuthorization);

        }
        else
        {
          // With no new password, the credential stored earlier for this markup name is reused. It
          // is null if none was stored.
          newAuthorization = getMarkupAuthorization(sessionID, cacheName, markupName);
        }
        // save the markup file
        result = packageFile.saveMarkup(markupProperty, markupData, newAuthorization, baseFile);
      }
      catch (GeneralSecurityException ignore)
      {
        throw new RemoteException("Can not save markup", ignore);
      }
      catch (IOException ignore)
      {
        throw new RemoteException("Can not save markup", ignore);
      }
      if (result)
      {
        m_cache.updateCacheEntry(cacheName, localName);
      }
      return result;
    }
    else
    {
      return false;
    }
  }


  /**
   * filter out the child property with th given name.
   */
  private Property filterOutChildProperty(Property source, Property target)
  {
    // Removes every child whose name equals the target's name, whatever its value. Callers only
    // pass a target known to be present, so children has at least one entry and the initial
    // capacity of length minus one is never negative. Name and values of the source carry over
    // into the returned property.
    Property[] children = source.getChildren();
    ArrayList newChildren = new ArrayList(children.length - 1);
    for (int i = 0; i < children.length; i++)
    {
      if (!children[i].getName().equals(target.getName()))
      {
        newChildren.add(children[i]);
      }
    }
    Property[] allChildren = (Property[]) newChildren.toArray(new Property[newChildren.size()]);
    return new Property(source.getName(), source.getValues(), allChildren);
  }

  /**
   * get the authorizaion of the markup - -used internal for triming the authorization.
   */
  private Authorization getMarkupAuthorization(SessionID sessionID, String remoteKey, String name)
  {
    Authorizations authorizations = getAuthorizations(sessionID, remoteKey);
    return authorizations.getMarkupAuthorization(name);
  }

  /**
   * set the authorization for the markup, if null then remove the markup authorization
   */
  private void setMarkupAuthorization(SessionID sessionID, String remoteKey, String name, Authorization authorization)
  {
    Authorizations authorizations = getAuthorizations(sessionID, remoteKey);
    if (authorization != null)
    {
      authorizations.addMarkupAuthorization(name, authorization);
    }
    else
    {
      authorizations.removeMarkupAuthorization(name);
    }
  }

  /**
   * Get the markup list in the package file.
   *
   * @param sessionID session ID of the user
   * @param remoteKey cache name of the package file
   */
  @Override
  public Property getMarkupList(SessionID sessionID, String remoteKey)
    throws RemoteException
  {
    Property markupList = null;
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      markupList = packageFile.getMarkupList();
    }
    return markupList;
  }

  /**
   * Get the markup name in the list
   *
   * @param sessionID session ID of the user
   * @param remoteKey cache name of the package file
   * @param markupInfo markup name entry
   */
  @Override
  public String getMarkupName(SessionID sessionID, String remoteKey, Property markupInfo)
    throws RemoteException
  {
    // The pack is opened only to confirm this session can reach it. The name itself comes from
    // markupInfo alone.
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      return PackageFile.getMarkupName(markupInfo);
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the markup data, Compress the data first.
   *
   * @param sessionID session ID of the user
   * @param pfDocID  document ID of the package file;
   * @param remoteKey cache name of the package file
   * @param markupInfo markup name entry
   * @return Compressed markup data with Guzip.
   */
  @Override
  public byte[] getMarkupData(SessionID sessionID, DocID pfDocID, String remoteKey, Property markupInfo)
    throws RemoteException, VueRemoteException
  {
    // Checks access with the session's last markup authorization and throws if it is denied. It
    // stores or clears the per-name credential based on the check's result, then reads the markup
    // and gzips it. Returns null when the pack cannot be opened or the markup has no data.
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile == null)
    {
      return null;
    }
    Authorizations authorizations = getAuthorizations(sessionID, remoteKey);
    Authorization authorization = checkMarkupAccess(packageFile, authorizations.getLastMarkupAuthorization(), pfDocID, markupInfo);
    String markupName = PackageFile.getMarkupName(markupInfo);
    if (authorization != null)
    {
      authorizations.addMarkupAuthorization(markupName, authorization);
    }
    else
    {
      authorizations.removeMarkupAuthorization(markupName);
    }
    // A "last open" entry has its flag child stripped before the read, and the last markup
    // authorization is cleared, so later markups do not reuse it.
    if (isLastOpenMarkup(markupInfo))
    {
      markupInfo = removeLastOpenProperty(markupInfo);
      authorizations.setLastMarkupAuthorization(null);
    }
    if (packageFile != null)
    {
      byte[] markupData = packageFile.getMarkupData(markupInfo, authorization);

      if (markupData != null)
      {
        try
        {
          // compress the markup data;
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
          gzipOut.write(markupData);
          // close() writes the gzip trailer. Reading the buffer before closing would give a
          // truncated stream.
          gzipOut.close();
          markupData = bos.toByteArray();
        }
        catch (IOException ignore)
        {
          throw new VueRemoteException("Can not gzip the markup data");
        }
      }
      return markupData;
    }
    else
    {
      return null;
    }
  }


  /**
   * check if the property is a last opened markup info
   */
  private boolean isLastOpenMarkup(Property markupInfo)
  {
    // True only when the child exists and its value is exactly "_TRUE_". Any other value, or no
    // child, counts as not last-open.
    Property targetProperty = markupInfo.getFirstChildWithName("$_LAST_OPEN_MARKUP_");
    if (targetProperty != null &&
      "_TRUE_".equals(targetProperty.getValue()))
    {
      return true;
    }
    return false;
  }

  private Property removeLastOpenProperty(Property markupInfo)
  {
    // Filtering matches by name only, so the value given to this Property has no effect on what is
    // removed.
    return filterOutChildProperty(markupInfo, new Property("$_LAST_OPEN_MARKUP_", "_TRUE_"));
  }

  /**
   * Returns the credential to keep for the markup. For an unprotected markup it returns null,
   * which leads callers to drop any stored credential. For a protected one it returns the given
   * authorization if the check passes. On denial it throws a markup-access exception with a DocID
   * that marks the markup as a package and markup file under pfDocID, plus the hash type, so the
   * client can ask for a password.
   */
  private Authorization checkMarkupAccess(PackageFile packageFile, Authorization authorization, DocID pfDocID, Property markupInfo)
    throws VueRemoteException
  {
    boolean auth = false;
    // check the access to the markup
    try
    {
      if (packageFile.isMarkupProtected(markupInfo))
      {
        auth = packageFile.checkMarkupAuthorization(markupInfo, authorization);
      }
      else
      {
        auth = true;
        authorization = null;
      }
    }
    catch (GeneralSecurityException ignore)
    {
      throw new VueRemoteException("Can not open the markup file");
    }
    catch (IOException ignore)
    {
      throw new VueRemoteException("Can not open the markup file");
    }
    if (!auth)
    {
      String markupName = PackageFile.getMarkupName(markupInfo);
      DocID markupDocID = new DocID(markupName);
      markupDocID.setPackageFile(true);
      markupDocID.setMarkupFile(true);
      markupDocID.setParent(pfDocID);

      Property prop = getPasswordHashType(packageFile);
      throw new VueRemoteMarkupAccessException(markupDocID, "Can not access the markup: " + markupName, prop);
    }
    return authorization;
  }

  /**
   * Delete the markup info from the package file or Meta package
   *
   * @param pfDocID  document ID of the package file;
   * @param markupInfo markup name entry.
   * @return true if markup info is delted from the package file, else false;
   */
  @Override
  public boolean deletePropertyObject(SessionID sessionID, DocID pfDocID, String remoteKey, Property markupInfo)
    throws RemoteException, VueRemoteException
  {
    // Only properties named "Markup" can be deleted. Anything else returns false before the pack
    // is opened.
    if (!"Markup".equals(markupInfo.getName()))
    {
      return false;
    }
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile == null)
    {
      return false;
    }

    // Run only for its exception on denied access. The returned credential is ignored, unlike in
    // getMarkupData.
    checkMarkupAccess(packageFile, getAuthorizations(sessionID, remoteKey).getLastMarkupAuthorization(), pfDocID, markupInfo);
    String localName = m_cache.getLocalName(remoteKey);
    boolean result = false;
    try
    {
      result = packageFile.deleteMarkup(markupInfo);
    }
    catch (GeneralSecurityException ignore)
    {
      throw new VueRemoteException("Can not delete the markup file.");
    }
    catch (IOException ignore)
    {
      throw new VueRemoteException("Can not delete the markup.");
    }
    if (result)
    {
      m_cache.updateCacheEntry(remoteKey, localName);
    }
    return result;
  }

  /**
   * Get the base file doc ID. null will be returned if base file can not be open.
   */
  @Override
  public DocID getBaseFileDocID(SessionID sessionID, String remoteKey)
    throws RemoteException
  {
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      return packageFile.getBaseFileDocID();
    }
    else
    {
      return null;
    }
  }

  /**
   * Check whether the Meta file is incuded in the package file
   *
   * @param sessionID session ID of the user
   * @param remoteKey cache name of the package file
   */
  @Override
  public boolean isMetafileIncluded(SessionID sessionID, String remoteKey)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      return packageFile.getMetafileName() != null;
    }
    else
    {
      return false;
    }
  }

  /**
   * Create the package file from the file information, xrefs are supposed converted already.
   *
   * @param pfInfo    Package file information;
   */
  @Override
  public String createPackageFile(PackageFileInfo pfInfo, String cacheName)
    throws RemoteException
  {
    // Builds a new pack around a base file that must already be in the server cache. The output
    // goes into the directory of the cached base file, and the creator's resulting file name is
    // returned.
    getLogger().debug("Generating package file data...");

    boolean indexedFile = false;
    DocID baseFileDocID = pfInfo.getBaseFileDocID();
    // Multi-content index 1 is looked up as a plain file. Index 2 or above uses the indexed cache
    // lookup.
    if (baseFileDocID.isMultiContent() && baseFileDocID.getMultiContentIndex() > 1)
    {
      indexedFile = true;
    }

    String baseFileCacheName = m_cache.getLocalName(CacheUtil.getRemoteKey(baseFileDocID), indexedFile);
    if (baseFileCacheName == null)
    {
      throw new RemoteException("Unable to create a package file\n   Reason: base file is not on server cache");
    }

    File baseFile = new java.io.File(baseFileCacheName);
    String expansionDir = baseFile.getParentFile().getAbsolutePath();
    PackageFileCreator pfCreator = new PackageFileCreator(pfInfo, expansionDir);
    String baseFileName = pfInfo.getBaseFile();
    String baseServer = pfInfo.getBaseFileDocID().getOriginalUrl();
    if (baseServer.toLowerCase().startsWith("server://"))
    {
      baseFileName = baseFileCacheName;
    }
    String fileName = pfCreator.getPackageFile(cacheName, baseFileName);
    getLogger().debug("The generated package file is: " + fileName);
    return fileName;

  }

  /**
   * Update the package file.
   * <p>
   * Add or delete the files in the file list. If the file name is duplicated, the new one will replace the old one.
   * If the base file is protected, then need the correct authorization.
   *
   * @param sessionID  session ID for the user.
   * @param pkgInfo    Package file update information
   * @return true if the package file is updated successfully
   */

  @Override
  public boolean updatePackageFile(SessionID sessionID, PackageFileUpdateInfo pkgInfo)
    throws java.rmi.RemoteException, VueRemoteException
  {
    // The pack's key is its original URL. If PackageFile reports the update as done, the cache
    // entry is refreshed using the two-argument local-name lookup with true. If the pack cannot be
    // opened, the method logs and returns false.
    String remoteKey = pkgInfo.getPackFileDocID().getOriginalUrl();
    PackageFile packageFile = getPackageFile(remoteKey, getAuthorization(sessionID, remoteKey));
    if (packageFile != null)
    {
      try
      {
        boolean result = packageFile.update(pkgInfo);
        if (result)
        {
          boolean bIndexedFiles = true;
          String localName = m_cache.getLocalName(pkgInfo.getPackFileDocID().getOriginalUrl(), bIndexedFiles);
          m_cache.updateCacheEntry(pkgInfo.getPackFileDocID().getOriginalUrl(), localName);
        }
        return result;
      }
      catch (IOException ignore)
      {
        throw new VueRemoteException("IOException when updating the Mobile Pack.");
      }
      catch (GeneralSecurityException ignore)
      {
        throw new VueRemoteException("GeneralSecurityException when updating the Mobile Pack.");
      }
    }
    else
    {
      getLogger().debug("Unable to get the object of package file: " + remoteKey);
      return false;
    }
  }

  /**
   * Null when the pack cannot be opened for this session.
   */
  @Override
  public Map getXrefs(com.melsanor.core.SessionID sessionID, String cacheName)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getXrefs();
    }
    else
    {
      return null;
    }
  }

  @Override
  public String getXRefFile(com.melsanor.core.SessionID sessionID, String cacheName, String xrefFileName)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getXRefFile(xrefFileName);
    }
    else
    {
      return null;
    }
  }

  @Override
  public PAN_RESOURCEINFO[] getResourceInfos(SessionID sessionID, String cacheName)
    throws RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getResourceInfos();
    }
    else
    {
      return null;
    }
  }

  /**
   * Null when the pack cannot be opened. An I/O failure while building the policy becomes a
   * VueRemoteException.
   */
  @Override
  public MarkupPolicy getMarkupPolicy(SessionID sessionID, String cacheName, HashMap maps)
    throws java.rmi.RemoteException, VueRemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    MarkupPolicy policy = null;
    if (packageFile != null)
    {
      try
      {
        policy = packageFile.getMarkupPolicy(maps);
      }
      catch (IOException ignore)
      {
        throw new VueRemoteException("Can not create markup policy");
      }
    }
    return policy;
  }

  /**
   * Null when the pack cannot be opened, otherwise the rendition file reported by PackageFile.
   */
  @Override
  public String getRenditionFile(SessionID sessionID, String cacheName)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getRenditionFile();
    }
    else
    {
      return null;
    }
  }

  @Override
  public String getRenditionFileName(SessionID sessionID, String cacheName)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getRenditionFileName();
    }
    else
    {
      return null;
    }
  }


  /**
   * Null when the pack cannot be opened. Otherwise the lookup by name is passed on to PackageFile.
   */
  @Override
  public String getIntelliStampImageFile(SessionID sessionID, String cacheName, String name)
    throws java.rmi.RemoteException
  {
    PackageFile packageFile = getPackageFile(cacheName, getAuthorization(sessionID, cacheName));
    if (packageFile != null)
    {
      return packageFile.getIntelliStampImageFile(name);
    }
    else
    {
      return null;
    }

  }

  /**
   * Set once in the constructor. It supplies local names, extraction directories and cache
   * refreshes for every operation.
   */
  private Cache m_cache;
  private JVueSettings m_jvuesettings;

}
