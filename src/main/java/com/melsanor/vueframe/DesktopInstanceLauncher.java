package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * Works with DesktopInstance and DesktopInstanceImpl to ensure that only a single instance of
 * AutoVueDesktop is launched.
 *
 * A lock file in the user's home directory holds the port number of the RMI registry of the primary
 * instance. A starting instance reads that file and looks up the primary instance through RMI; if it
 * is found, requests are forwarded to it. If no primary instance can be reached, the starting
 * instance becomes the primary instance itself.
 */
class DesktopInstanceLauncher
{

  // instance
  private static DesktopInstanceLauncher instance = null;

  // desktop instance
  private DesktopInstance desktopInstance;

  // already running flag
  private boolean alreadyRunning = false;

  // start new
  private boolean startNew = false;

  // vueframe reference
  private VueFrame frame;

  /**
   * Private constructor
   *
   */
  private DesktopInstanceLauncher(VueFrame vueframe)
  {
    // The frame must be set before becomePrimaryInstance, which hands it to DesktopInstanceImpl.
    frame = vueframe;

    // check if there is a primary instance
    connectToRunningInstance(getInstanceFilePath(), null);

    // if not, become one
    if (desktopInstance == null)
    {
      becomePrimaryInstance();
    }
  }

  /**
   * Tries to connect to a primary AutoVueDesktop instance.
   *
   * @param filePath file with information about primary instance
   * @param fileChannel channel to access the a lock file (if exists) for synchronization
   */
  private void connectToRunningInstance(String filePath, FileChannel fileChannel)
  {
    String info = null;

    // A null path (no home directory or jar entry) skips the file read and the lookup.
    if (filePath != null
        && new File(filePath).exists())
    {
      FileLock fileLock = null;
      FileChannel fch = null;

      try
      {
        File instanceFile = new File(getInstanceFilePath());

        // open the file channel if it's not open
        fch = fileChannel;
        // When the caller passes a channel, it already holds the lock, so a second lock on the
        // same file is not taken here.
        if (fch == null)
        {
          fch = new
              RandomAccessFile(instanceFile, "rw").getChannel();
          // lock the file for exclusive use
          fileLock = fch.lock();
        }

        if (fch != null)
        {
          // allocate a byte buffer for a file content
          ByteBuffer bbuf = ByteBuffer.allocate((int) fch.size());

          // read the content
          if (fch.read(bbuf) > 0)
          {
            info = new String(bbuf.array()).trim();
          }
        }
      } catch (IOException ex)
      {
        Messages.error("Can not read information from the instance file.", ex);
      } finally
      {
        // clean up
        if (fileLock != null)
        {
          try
          {
            fileLock.release();

            // The channel is closed only when this method took the lock itself; a caller's channel
            // is left open.
            if (fch != null)
            {
              fch.close();
            }
          } catch (IOException ex)
          {
            Messages.error(
                "Can not release the file lock or close the access channel.",
                ex);
          }
        }
      }
    }

    // got some information about the instance
    if (info != null)
    {
      int portnumber = -1;
      // get the port number
      try
      {
        // A non-numeric file gives -1, so no lookup is tried and the file is deleted below.
        portnumber = Integer.parseInt(info);
      } catch (NumberFormatException ex)
      {
        Messages.error(
            "Instance file contains wrong information about the port number.",
            ex);
      }

      // try to connect if port number is valid
      if (portnumber != -1)
      {
        // look up the instance in the specified registry
        String serviceUrl =
            "rmi://127.0.0.1:" + portnumber + "/" + "JVueDesktopInstance";

        try
        {
          desktopInstance = (DesktopInstance) Naming.lookup(serviceUrl);
        } catch (Exception ex)
        {
          Messages.error("Can not find the bound desktop instance object.", ex);
        }
      }
    }

    // if there is no remote part, but the lock file exists, delete the file
    // only if this is not called by becomePrimaryInstance() method
    if (desktopInstance == null
        && filePath != null
        && fileChannel == null)
    {
      File instanceFile = new File(filePath);
      if (instanceFile.exists())
      {
        instanceFile.delete();
      }
    }

    // current instance should be another instance
    if (desktopInstance != null)
    {
      alreadyRunning = true;
    }
  }

  private String getInstanceFilePath()
  {
    String userDir = System.getProperty("user.home");
    if (userDir == null)
    {
      return null;
    }

    String classpath = System.getProperty("java.class.path");
    String delim = System.getProperty("path.separator");
    String jvue = "jvue.jar";
    String log4j = "log4j-api.jar";

    // The lock file name depends on the install directory, so separate installs get separate
    // primary instances; log4j-api.jar is the fallback when jvue.jar is not on the class path.
    String vueDir = findClasspathEntry(classpath, delim, jvue);
    if (vueDir == null)
    {
      vueDir = findClasspathEntry(classpath, delim, log4j);
    }

    if (vueDir != null)
    {
      File dir = new File(vueDir);
      try
      {
        vueDir = dir.getCanonicalPath();
      } catch (IOException ex)
      {
        Messages.error("Can not get the canonical file path of " + vueDir);
      }

      if (vueDir == null)
      {
        vueDir = "";
      }

      if (JavaVendor.isWindows())
      {
        // Upper-cased on Windows so paths that differ only in case give the same hash and the same
        // lock file.
        vueDir = vueDir.toUpperCase();
      }

      String hashCode = "" + vueDir.hashCode();
      return userDir + File.separator + ".autovuedesktop" + hashCode;
    }

    return null;
  }

  /**
   * Returns a part of the specified classpath, which is considered a classpath entry and which ends
   * with the specified suffix
   *
   * @param classpath the classpath
   * @param delim delimiter between entries in the classpath
   * @param suffix suffix for a classpath entry
   *
   * @return a part of the specified classpath, which is considered a classpath entry and which ends
   * with the specified suffix
   */
  private String findClasspathEntry(
      String classpath,
      String delim,
      String suffix)
  {
    StringTokenizer stk = new StringTokenizer(classpath, delim);
    String entry = null;

    while (stk.hasMoreTokens())
    {
      String tk = stk.nextToken();
      if (tk.endsWith(suffix))
      {
        entry = tk;
        break;
      }
    }

    // cut the found entry
    if (entry != null)
    {
      // Keeps only the directory prefix: "C:\\app\\jvue.jar" becomes "C:\\app\\".
      entry = entry.substring(0, entry.length() - suffix.length());
    }

    return entry;
  }

  /**
   * Returns a singleton instance of the class
   *
   * @return a singleton instance of the class
   */
  public static DesktopInstanceLauncher getInstance(VueFrame vueframe)
  {
    // Not synchronized; the first call fixes the frame used, and later arguments are ignored.
    if (instance == null)
    {
      instance = new DesktopInstanceLauncher(vueframe);
    }

    return instance;
  }

  /**
   * Starts primary instance
   */
  private void becomePrimaryInstance()
  {
    if (desktopInstance == null)
    {

      FileLock fileLock = null;
      FileChannel fileChannel = null;

      try
      {
        File instanceFile = new File(getInstanceFilePath());
        fileChannel = new
            RandomAccessFile(instanceFile, "rw").getChannel();
        // lock the file for exclusive use
        fileLock = fileChannel.lock();

        // check again while holding the lock, another instance may have started meanwhile
        connectToRunningInstance(getInstanceFilePath(), fileChannel);

        // if there is still no instance, create one
        if (desktopInstance == null)
        {
          // delete the file on exit
          instanceFile.deleteOnExit();
          // do create the remote instance
          desktopInstance = new
              DesktopInstanceImpl(this, frame, fileChannel);
        }
      } catch (Exception ex)
      {
        Messages.error("Can not start the desktop instance.", ex);
      } finally
      {
        // clean up
        try
        {
          if (fileLock != null)
          {
            fileLock.release();
          }

          if (fileChannel != null)
          {
            fileChannel.close();
          }
        } catch (IOException ex)
        {
          Messages.error(
              "Can not release the file lock or close the file channel.",
              ex);
        }
      }
    }
  }

  /**
   * Returns true if instance is already running
   *
   * @return true if instance is already running
   */
  public boolean isAlreadyRunning()
  {
    return alreadyRunning;
  }

  /**
   * Requests the instance to restore itself when it is minimized
   */
  public void requestRestore()
  {

    if (desktopInstance != null)
    {
      try
      {
        desktopInstance.restoreInstance();
      } catch (RemoteException ex)
      {
        Messages.error("Can not invoke on the running instance.", ex);
      }
    }
  }

  /**
   * Request to open the specified document in the new window (true) or replacing a current opened
   * document
   *
   *
   * @param docID document ID
   * @param newWindow flag indicating whether to open a document in the new window (<tt>true</tt>)
   * or to replace a current document
   */
  public void requestOpenDocument(DocID docID, boolean newWindow)
  {
    if (desktopInstance != null)
    {
      try
      {
        desktopInstance.openDocument(docID, newWindow);
      } catch (RemoteException ex)
      {
        Messages.error("Can not invoke on the running instance.", ex);
      }
    }
  }

  /**
   * Sets <code>startNew</code> flag to the specified value
   *
   * @param startNew value to be set to <code>startNew</code> flag
   */
  public void setStartNew(boolean startNew)
  {
    this.startNew = startNew;
  }

  /**
   * Returns <code>startNew</code> flag
   *
   * @return <code>startNew</code> flag
   */
  public boolean isStartNew()
  {
    return startNew;
  }

}
