/*
 * Logging callbacks with an optional debug level and throwable; SocketRemoteExecutable forwards
 * its log calls to one.
 */
package com.melsanor.servlet;

/** Interface a logger must implement */
public interface VueLogger
{
  public void log(String message);

  public void log(String message, Throwable t);

  public void log(int debugLevel, String message);

  public void log(int debugLevel, String message, Throwable t);

}
