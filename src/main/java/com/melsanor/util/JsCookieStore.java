/*
 * Reads and writes browser cookies through the JsBridge. getCookies goes from the window to its
 * document and then to the cookie member. getCookie parses that string with CookieManager.
 * setCookie builds a cookie assignment, runs it through eval in the window, and reads the key back
 * to confirm the browser kept it. Failures reach the caller as IOException after a log message.
 */
package com.melsanor.util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Simple Cookie repository access as used in applet context,
 * going through the browser's JavaScript document object.
 *
 */
public class JsCookieStore
  implements CookieProvider {

  private final JsBridge wrapper;

  /**
   * Constructor
   */
  public JsCookieStore(JsBridge jsWrapper) {
    super();
    // Rejecting null here lets every later method call getWrapper() without a null check.
    if (jsWrapper == null) {
      throw new IllegalArgumentException("JSWrapper must be non NULL!!");
    }
    this.wrapper = jsWrapper;
  }

  private final JsBridge getWrapper() {
    return this.wrapper;
  }

  /**
   * Replaces each backslash, quote, angle bracket, control character, DEL and the two Unicode line
   * and paragraph separators with a backslash-u escape of four hex digits, so a double quote
   * becomes code 0022. This keeps the text inside one double-quoted script string literal; all
   * other characters are copied unchanged.
   */
  private static String jsEscape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == 0x7f
          || c == '\u2028' || c == '\u2029') {
        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * @see com.melsanor.util.CookieProvider#getCookies()
   */
  @Override
  public String getCookies() 
    throws IOException {
  
    Object window = null;
    try {
      window = getWrapper().getWindow();
      Object document = getWrapper().invokeMethod("getMember", window, "document");
      String cookies = (String) getWrapper().invokeMethod("getMember", document, "cookie");
      // A null cookie member becomes an empty string, so CookieManager always receives a string.
      return cookies == null ? "" : cookies;
    } 
    catch (Exception e) {
      Messages.msg("Read access to cookies failed.");
      Messages.debugMsg("Cookie Exception: ", e);
      // Any bridge failure, including a missing JSObject class, is reported as this IOException.
      throw new IOException("Cookies access disallowed");
    }
  }

  /*
   * (non-Javadoc)
   * @see com.melsanor.util.CookieProvider#getCookie(java.lang.String)
   */
  @Override
  public String getCookie(String key) 
    throws IOException {
      
    // The full cookie string is fetched again on each call, so the value reflects what the browser
    // holds now.
    String cookies = getCookies();
    CookieManager cookieManager = new CookieManager(cookies);
    return cookieManager.getCookieValue(key);
  }
  
  /*
   *  (non-Javadoc)
   * @see com.melsanor.util.CookieProvider#setCookie(java.lang.String, java.lang.String)
   */
  @Override
  public void setCookie(String key, String value) 
    throws IOException {
  
    // A null or empty key is skipped with a debug message rather than raising an error.
    if (key == null || key.length() < 1) {
      Messages.debugMsg("Trying to set an empty cookie");
      return;
    }
    if (value == null) {
      value = "";
    }
    String extra = "";
    Calendar cal = Calendar.getInstance();
    if (cal == null || cal.getTime() == null) {
      Messages.debugMsg(10, "Unable to get expiration date for cookies");
    } 
    else {
      // Expiry is one year from now, formatted in GMT; keys starting with "user.dms_" get no
      // expires attribute and so become session cookies.
      cal.add(Calendar.YEAR, 1);
      try {
        DateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm:ss yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (!key.startsWith("user.dms_")) {
          extra = "; expires=" + sdf.format(cal.getTime());
        }
      } 
      catch (Throwable t) {
        Messages.error("TimeZone error = " + t);
      }
    }
  
    // A semicolon would split the cookie into attributes, so such keys or values are refused
    // before anything is written.
    if (key.indexOf(';') >= 0 || value.indexOf(';') >= 0) {
      Messages.error("Cookie " + key + " contains a character not allowed in cookies");
      throw new IOException("Cookies access disallowed");
    }
    Object window = null;
    try {
      window = getWrapper().getWindow();
      // Key and value are placed inside a quoted script string, so they are escaped as script
      // string characters first.
      getWrapper().invokeMethod("eval", window, "document.cookie=\"" + jsEscape(key + "=" + value + extra) + "\";");
    } 
    catch (Exception e) {
      // A failed eval is only logged; the read-back below decides whether to throw.
      Messages.msg("Write access to cookies failed.");
      Messages.debugMsg("Cookie Exception: ", e);
    }
  
    // If the browser blocked the write, the read-back value is null or differs from value, and
    // IOException is thrown.
    String test = getCookie(key);
    if (test == null || !test.equals(value)) {
      Messages.error("Cookie " + key + " has not been allowed. check = " + test + ", value = " + value);
      throw new IOException("Cookies access disallowed");
    }
  }

}
