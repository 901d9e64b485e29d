package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.Decrypter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

///////////////////////////////////////////////////////////////////////////////
/**
 * A Downloader downloads files from a repository technology, such as HTTP.
 **/
abstract class Downloader
{
  static final String USER_ID_KEY = "Userid";

  static final String PASSWORD_KEY = "Password";

  static final String TYPE_KEY = "Type";

  static final String AUTH_BASIC = "Basic";

  protected static final String PUBLIC_KEY_NAME = "PK";

  protected static final String DOMAIN_KEY = "Domain";

  protected static final String[] AUTH_SCHEMES = {AUTH_BASIC};

  protected static final String AUTHENTICATE_HEADER = "WWW-Authenticate";

  /**
   * 128 * 1024 gives 131072 bytes per buffer.
   */
  protected static final int BUFFER_SIZE = 128 * 1024;

  private static final JVueLogger LOGGER = JVueLogger
      .getJVueLogger("com.melsanor.jvueserver.connection");

  /**
   * Returns the logger to be used by this class and any subclass.
   * 
   * @return the logger for this class.
   **/
  protected static JVueLogger getLogger()
  {
    return LOGGER;
  }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * Download a remote file, looking it up in a repository.
   * 
   * @param sessionID
   *          application session used to recognize client
   * @param id
   *          ID to uniquely identify the file
   * @param fileName
   *          repository name of remote file
   * @param output
   *          local stream in which the remote file is to be copied
   * @param authorization
   *          parameters containing information required to access repository,
   *          such as userid and password
   * @exception VueRemoteException
   *              if the download is unsuccessful
   **/
  public abstract void fileDownload(final SessionID sessionID, final DocID id,
      final String fileName, final OutputStream output,
      final Authorization authorization) throws VueRemoteException;

  ///////////////////////////////////////////////////////////////////////////
  /**
   * Return information about a remote file, looking it up in a repository.
   * 
   * @param sessionID
   *          application session used to recognize client
   * @param id
   *          ID to uniquely identify the file
   * @param fileName
   *          repository name of remote file
   * @param authorization
   *          parameters containing information required to access repository,
   *          such as userid and password
   * @return information about the remote file
   * @exception VueRemoteException
   *              if the file information is unavailable
   **/
  public abstract RemoteFileInfo getRemoteFileInfo(
      final SessionID sessionID, final DocID id, final String fileName,
      final Authorization authorization) throws VueRemoteException;

  /**
   * Regular expressions matching suspicious file name characters and the HTTP
   * substitute for each.
   **/
  private static final String[][] URL_ESCAPES = {
      {"\\ ", "%20"}, {"\\{", "%7B"}, {"\\}", "%7D"}, {"\\^", "%5E"},
      {"\\[", "%5B"}, {"\\]", "%5D"}};

    ///////////////////////////////////////////////////////////////////////////
    /**
     * Replace illegal file name characters with HTTP substitute conventions.
     * 
     * @param fileName
     *            the final file name, which may contain illegal characters.
     * @return the file name with illegal characters replaced.
     **/
    protected static final String cleanFileNameForHttp(String fileName)
    {
      // A null name is returned as null rather than escaped.
      if (fileName == null)
      {
        return null;
      }
      for (int i = 0; i < URL_ESCAPES.length; i++)
      {
        // Each entry is a regular expression paired with its replacement, applied in table order
        // to the result of the previous one. "%" is not in the table, so an existing escape such
        // as "%20" passes through unchanged, and the output is not escaped twice.
        fileName = fileName.replaceAll(URL_ESCAPES[i][0], URL_ESCAPES[i][1]);
      }
      return fileName;
    }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * Copy data from specified input to output.
   * 
   * @return the number of bytes copied.
   **/
  public static final int copyTo(InputStream source, OutputStream dest)
      throws IOException
  {
    return IOUtil.copyTo(source, dest);
  }

  /////////////////////////////////////////////////////////////////////////////
  /**
   * Get the password from the specified property.
   * 
   * @param passwordProperty
   *          a property of the file download descriptor.
   * @return the decrypted password.
   **/
  static char[] getPassword(final Property passwordProperty) throws Exception
  {
    final String encryptedText = passwordProperty.getValue();
    byte[] bites = null;
    char[] password = null;
    final Property[] kids = passwordProperty.getChildren();
    // The key must be the first child and must be named PK. A key anywhere else, or no children at
    // all, takes the IllegalStateException branch rather than an attempt to decrypt.
    if (kids != null && kids.length >= 1
        && PUBLIC_KEY_NAME.equals(kids[0].getName()))
    {
      final String encryptedKey = kids[0].getValue();
      try
      {
        // The key and the encrypted text are both Base64 text. They must be decoded to raw bytes
        // before they are decrypted.
        final byte[] publicKey = Base64.decode(encryptedKey);
        bites = Decrypter.getDecrypter().decrypt(
            Base64.decode(encryptedText), publicKey);
        password = Crypto.toCharArray(bites);
      }
      catch (final Exception e)
      {
        getLogger().error("getPassword failed to decrypt.", e);
        // The partial password is wiped before the exception is rethrown, so a failed decrypt
        // leaves no plaintext characters behind. The caller then gets the original exception.
        Crypto.obliterate(password);
        throw e;
      }
      finally
      {
        // The decrypted bytes are wiped whether or not decryption succeeds. Only the char[] copy
        // survives, and the caller owns it and should wipe it after use.
        Crypto.obliterate(bites);
      }
    }
    else
    {
      getLogger().error("getPassword found no public key.");
      throw new IllegalStateException("password has no public key");
    }
    return password;
  }
}
