package com.melsanor.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Simple static wrappers for invoking methods that do require privileged
 * access to be granted, e.g. via a signed applet.
 * 
 * The methods are run through <code>java.security.AccessController</code>
 * wrapped in a <code>java.security.PrivilegedAction</code>.
 * 
 *
 */
public class PrivilegedUtil {
   
  /**
   * Simple wrapper for the static <code>System.getProperty(key)</code> 
   * method with privileges on. 
   * 
   * @param key - the property to retrieve (e.g. "os.name" or "user.name").
   * @return the value of the system property
   */
  public static final String getSystemProperty(final String key) {
    // Runs with this class's own permissions, so a caller with fewer permissions can still read
    // the property.
    return (String) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return System.getProperty(key);
      }
    });
  }

  /**
   * Run an action with privileged access granted.
   * 
   * @see java.security.AccessController#doPrivileged(java.security.PrivilegedAction)
   * 
   * @param action - the action to run with privileged access
   * @return - the execution result of the action
   */
  public static final Object runPrivileged(PrivilegedAction action) {
    return AccessController.doPrivileged(action);
  }
  
  /**
   * Run a task with privileged access granted.
   * <br>
   * @see #runPrivileged(PrivilegedAction)
   * 
   * @param task - the task to run with privileged access
   * @return - the execution result of the task
   */
  public static final Object runTask(final Task task) {
    return PrivilegedUtil.runPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        // Task.run needs no PrivilegedAction implementation of its own.
        return task.run();
      }
    });
  }

}
