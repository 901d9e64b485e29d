package com.melsanor.util;

/**
 * Abstract superclass for tasks that might be 
 * executed with privileged access.
 * 
 *
 */
public abstract class Task {
  
  /**
   * Subclasses should implement this method and carry out the required work.
   */
  public abstract Object run();

  /**
   * Simple helper method that runs the implemented task
   * with privileged access granted.
   * 
   * @see PrivilegedUtil#runTask(Task)
   * 
   * @param task - the task to run with privileged access
   * @return - the execution result of the task
   */
  public static final Object execute(Task task) {
    // Same as PrivilegedUtil.runTask; the result is whatever run returns.
    return PrivilegedUtil.runTask(task);
  }

}
