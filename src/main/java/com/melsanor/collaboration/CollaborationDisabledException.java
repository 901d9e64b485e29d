package com.melsanor.collaboration;

/**
 * This is thrown when the collaboration is disabled on the server.
 */
public class CollaborationDisabledException extends Exception {

  /**
   * Thrown by the client when the server rejects user registration.
   */
  public CollaborationDisabledException() {
  }

  public CollaborationDisabledException(String message) {
    super(message);
  }
}
