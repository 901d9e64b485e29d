package com.melsanor.vueaction;

/**
 * each attempt at collaboration can provide its own unique conflict resolution
 * method
 */
public interface ConflictResolver
{
  /**
   * Returns whether the conflict was resolved.
   */
  public boolean resolveConflict(ConflictInfo conflict);

  public void showMessage(String message);

}
