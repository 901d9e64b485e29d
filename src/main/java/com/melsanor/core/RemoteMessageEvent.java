/*
 * Carries a chat text from a source user ID to a list of target IDs through RemoteEvent; the
 * three-argument constructor passes null for the targets.
 */
package com.melsanor.core;

public class RemoteMessageEvent extends RemoteEvent {

  /**
   * serial version
   */
  static final long serialVersionUID = 7533054510615297619L;
  
  public static final int ONCHATMESSAGE = 101;

  private String m_message;
 
  public RemoteMessageEvent(int event, long source, String message) {
    this(event, source, null, message);
  }
  
  public RemoteMessageEvent(int event, long source, long[] targets, String message) {
    super(event, source, targets);
    m_message = message;
  }

  public String getMessage() {
    return m_message;
  }
  
  @Override
  public String toString() {
    return "RemoteMessageEvent " + getMessage() + " from user ID " + getSourceID();
  }
}
