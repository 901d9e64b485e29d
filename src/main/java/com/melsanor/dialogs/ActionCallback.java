package com.melsanor.dialogs;

/**
 * Callback interface for executing an action.
 */
public interface ActionCallback
{

  /**
   * Executes the action.
   */
  void execute();
}
