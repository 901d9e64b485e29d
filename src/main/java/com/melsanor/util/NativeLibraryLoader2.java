package com.melsanor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Helper class to extract packaged native library resources into the
 * temporary directory and load them.
 * 
 */
public class NativeLibraryLoader2 {

  /**
   * Extract the given native library from the internal resources and write
   * it to the temporary directory if it does not already exist there.
   * 
   * @param dir - the library base name without architecture suffix or build
   * @param name - the file extension appended to the library file name
   * @param compressed - whether the resource bytes are gzip compressed
   * @param provider - supplies the raw content bytes of the resource
   * @return the full path to the extracted library, if it was written
   *         succesfully or already existed, null on errors
   */
  public static String extractResource(final String dir, final String name, final boolean compressed,
      final BytesProvider provider) {
    String libPath = getLibraryPath(dir, name);
    File libFile = new File(libPath);
    // An existing file is reused as is; the name carries the architecture and build, so a new
    // build writes a new file.
    if (libFile.exists()) {
      return libPath;
    } else {
      // if the file was not found, extract it now!
      return (String) Task.execute(new Task() {
        @Override
        public Object run() {
          return writeResourceFile(dir, name, compressed, provider);
        }
      });
    }
  }

  /**
   * Extract the given native library file from the internal resources.
   * 
   * @param dir - the library base name, e.g. "<i>abc</i>" would result in a file
   *          called "<i>abc_32</i>" followed by build and extension
   * @param name - the file extension appended to the library file name
   * @param compressed - whether the resource bytes are gzip compressed
   * @param bytesProvider - supplies the raw bytes of the library
   * @return full path to extracted library file
   */
  private static String writeResourceFile(String dir, String name, boolean compressed, BytesProvider bytesProvider) {
    String tmp = getLibraryPath(dir, name);
    // Data goes into a ".tmp" file first and is renamed once complete, so a partial write never
    // appears under the final name.
    String tmpName = tmp + ".tmp";

    // check existence regardless of caller check
    File tmpFile = new File(tmp);
    // Another caller may have created the file since the first check.
    if (tmpFile.exists()) {
      return tmp;
    }

    InputStream is;
    try {
      is = new ByteArrayInputStream(bytesProvider.getBytes());
      if (compressed) {
        is = new GZIPInputStream(is);
      }
    } catch (Exception ioe) {
      Messages.error("Unable to load " + dir + ".dll from resources.", ioe);
      return null;
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(tmpName);
    } catch (IOException e) {
      Messages.error("Unable to open file " + tmpName + " for writing");
      return null;
    }
    try {
      byte[] buffer = new byte[100000];
      int len = is.read(buffer, 0, buffer.length);
      // The first chunk is written before its length is checked; an empty resource gives -1 here
      // and write fails with an exception, handled below as a write error.
      do {
        fos.write(buffer, 0, len);
        len = is.read(buffer, 0, buffer.length);
      } while (len != -1 && len != 0);

      is.close();
      fos.flush();
      fos.close();

      File tmpF = new File(tmpName);
      // The result of the rename is not checked; the final path is returned either way.
      tmpF.renameTo(tmpFile);
    } catch (IOException e) {
      Messages.error("Unable to write into file " + tmpName);
      return null;
    }

    if (JavaVendor.isUnix() && !makeExecutable(tmp)) {
      Messages.error("Cannot set executable attribute on " + tmp);
    }
    return tmp;
  }

  private static boolean makeExecutable(String tmp) {
    // executable bit is only necessary on Unix/Linux
    if (JavaVendor.isUnix()) {
      try {
        Messages.debugMsg("Setting executable attribute on " + tmp);
        String cmd = "chmod +x " + tmp;
        Runtime.getRuntime().exec(cmd);
      } catch (IOException ioe) {
        Messages.error("Cannot set executable attribute on " + tmp);
        return true;
      }
    }
    return true;
  }

  /**
   * Load the native library file from the given path with privileged access.
   * 
   * @param path - the full path to the local library file
   * @return <code>true</code> if the library was loaded successfully
   */
  public static boolean loadLibrary(final String path) {
    return ((Boolean) Task.execute(new Task() {
      @Override
      public Object run() {
        // Boxed because Task.run returns an Object.
        return new Boolean(NativeLibraryLoader2.loadLibraryFile(path));
      }
    })).booleanValue();
  }

  /**
   * Load the native library file from the given path.
   * 
   * @param libPath - the full path to the library file to be loaded
   * @return <code>true</code> if the library can be loaded successfully and
   *         <code>false</code> otherwise
   */
  private static boolean loadLibraryFile(String libPath) {
    if (libPath == null || libPath.trim().equals("")) {
      return false;
    }
    boolean success = false;
    try {
      System.load(libPath);
      success = true;
    } catch (UnsatisfiedLinkError ule) {
      Messages.error("Could not find library= " + libPath, ule);
    } catch (SecurityException se) {
      Messages.error("Access to " + libPath + " denied", se);
    }
    return success;
  }

  // Simple Helper Functions

  /**
   * Derive the OS dependent library path from the given name by appending the
   * architecture suffix and the build version.
   * 
   * @param dir - the pure library base name w/o build or file extension
   * @param fileExt - the file extension for the native platform
   * @return the library path extended by the build version
   */
  public static String getLibraryPath(String dir, String fileExt) {
      String tempDirPath = TempFileUtil.getTempDir();
      String build = Resources.loadFrameString("_BUILD");
      build = (build == null ? "" : build.trim());
  
      // check for 32/64 Bit os to distinguish 32/64 bit library variants
      String os_arch = JavaVendor.getOSArch();
      // Any architecture name containing "64" selects the 64-bit variant, e.g. "amd64" gives
      // "_64".
      if (os_arch != null && os_arch.indexOf("64") >= 0) {
          dir += "_64";
      } else {
          dir += "_32";
      }
  
      return buildPath(tempDirPath, dir, build, fileExt);
  }

  /**
   * Concatenate the given path elements into the resulting pathname.
   * The build is skipped if it is null or an empty string.
   * @return path to file.
   */
  private static String buildPath(String tempDirPath, String dirName, String build, String fileExt) {
    String sep = System.getProperty("file.separator");
    if (tempDirPath.endsWith(sep)) {
      sep = "";
    }
    if (build != null && !build.equals("")) {
      // E.g. tmp dir "/tmp", name "abc_64", build "12", ext ".so" gives "/tmp/abc_64_12.so".
      dirName = dirName + "_" + build;
    }
    String pathToFile = tempDirPath + sep + dirName + fileExt;
    return pathToFile;
  }


}
