package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;

/** A task that is run when the application has been idle. */
public interface IdleTask {

  /**
   * Called to let the task do its work while the user application is idle. User activity results
   * in the given token being canceled, and the task should then end in a timely manner.
   */
  void execute(Cancelable cancel);
}
