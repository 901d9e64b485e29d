package com.melsanor.util;

/**
 * A common interface for Thread types that may need to suspend and resume their execution.
 */
public interface Pausable {

  /**
   * Suspend the execution of this thread.
   * This requires a matching resume() to be executed by a different control thread!
   */
  public void suspend();

  /**
   * Resume the execution of this thread.
   * This is to always be executed if a previous suspend() has been triggered!
   */
  public void resume();

  /**
   * Interrupt this potentially pending thread, e.g. blocking in a suspend()
   */
  public void interrupt();

  /**
   * Checks with this thread's flag whether the state is suspended or not.
   * Also checks whether the thread's run flag is still turned on
   * 
   * @throws InterruptedException in case the thread is no longer running.
   */
  public void checkState() 
    throws InterruptedException;

}
