package com.melsanor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Helper functions to open the platform dependend browser, either using the
 * given file or a URL.
 *
 */
public class BrowserLauncher {

  /**
   * Convenience method to open a file with the platform's default handler.
   * @param file
   * @throws IOException
   */
  public static void openFile(File file) throws IOException {
    if (JavaVendor.isWindows()) {
      // "cmd /c" with the path opens the file with its associated program.
      String cmd[] = {"cmd.exe", "/c", file.getPath()};
      Runtime.getRuntime().exec(cmd);
    }
    else {
      openUrl(file.getAbsoluteFile().toURI().toString());
    }
  }

  /**
   * Convenience method to open a URL in the default order of browser.
   *
   * @param url
   */
  public static void openUrl(String url) {
    try {
      if (JavaVendor.isWindows()) {
        // The URL is joined into a single command string, so it is split at spaces when executed.
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
      }
      else if (JavaVendor.isMac()) {
        Class fileMgr = Class.forName("com.apple.eio.FileManager");
        Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
        openURL.invoke(null, new Object[] {url});
      }
      else /* assume Unix or Linux */
      {
        String[] browsers = {
            "firefox", "mozilla", "mozilla-firefox", "netscape",  "opera", "epiphany", "konqueror" };

        for (int count = 0; count < browsers.length; count++) {
          Process proc = Runtime.getRuntime().exec(new String[] {"which", browsers[count]});
          // "which" exits with 0 and prints an absolute path when the browser is installed; the
          // first found is started.
          if (proc.waitFor() == 0) {

            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String str = in.readLine();
            in.close();
            if (str != null && str.startsWith("/")) {
              Runtime.getRuntime().exec(new String[] {browsers[count], url});
              break;
            }
          }
        }

      }
    }
    catch (Exception ex) {
      Messages.error("Failed to open url!", ex);
    }
  }

}
