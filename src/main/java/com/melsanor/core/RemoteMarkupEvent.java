/*
 * Describes a markup change as an event code and a source ID, both handed to RemoteEvent, together
 * with the affected entity's ID and a parameter of any type. The three-argument constructor fills
 * the ID with ROOTID, and toString turns the code back into its constant name for logging.
 */
package com.melsanor.core;

public class RemoteMarkupEvent extends RemoteEvent {

  /**
   * serial version
   */
	static final long serialVersionUID = -7238245596330954574L;
  
  /**
   * The codes are not contiguous, and toString maps them back through its switch, so a code added
   * here needs a case there to print by name.
   */
  public static final int ONFIRED = 2;
  
  public static final int ONENTITYADDED = 3;
  
  public static final int ONSELECTIONCHANGED = 4;
  
  public static final int ONENTITYREMOVED = 5;
  
  public static final int ONMARKUPCHANGED = 12;
  
  public static final int ONMARKUPOPENED = 17;
  
  public static final int ONLAYERADDED = 18;

  public static final int ONMARKUPDELETEALL = 19;
  
  public static final int ONMARKUPUNDO = 20;
  
  public static final int ONMARKUPREDO = 21;
  
  public static final int ONENTITYCHANGED = 22;

  public static final int ONMARKUPINFO = 23;

  public static final int ONENTITIESFILTERED = 24;
  
  /**
   * Entity ID filled in by the constructor that is given no id.
   */
  public static final long ROOTID = -100L;

  private long m_id;
  private Object m_param;

  public RemoteMarkupEvent(int event, long source, Object param) {
    this(event, source, ROOTID, param);
  }
  
  /**
   * Only the event code and source go to RemoteEvent; the entity ID and parameter are kept in this
   * class.
   */
  public RemoteMarkupEvent(int event, long source, long id, Object param) {
    super(event, source);
    m_id = id;
    m_param = param;
  }

  public Object getParameter() {
    return m_param;
  }
  
  public long getID() {
    return m_id;
  }

  @Override
  public String toString() {
    StringBuffer value = new StringBuffer("RemoteMarkupEvent source=" + getSourceID() + " event=");

    switch (getEvent()) {
      case ONFIRED: value.append("ONFIRED");
        break;

      case ONENTITYADDED: value.append("ONENTITYADDED");
        break;

      case ONSELECTIONCHANGED: value.append("ONSELECTIONCHANGED");
        break;

      case ONENTITYREMOVED: value.append("ONENTITYREMOVED");
        break;
    
      case ONMARKUPCHANGED: value.append("ONMARKUPCHANGED");
        break;
      case ONLAYERADDED: value.append("ONLAYERADDED");
        break;

      case ONMARKUPDELETEALL: value.append("ONMARKUPDELETEALL");
        break;

      case ONMARKUPUNDO: value.append("ONMARKUPUNDO");
        break;

      case ONMARKUPREDO: value.append("ONMARKUPREDO");
        break;

      case ONENTITYCHANGED: value.append("ONENTITYCHANGED");
        break;

      case ONMARKUPINFO: value.append("ONMARKUPINFO");
        break;
      // A code with no case above, for example ONMARKUPOPENED, prints by number, as "Unknown Event
      // (17)".
      default: value.append("Unknown Event (" + getEvent() + ")");
        break;
    }
    // Appended after every branch, so an event built without an id shows "Entity ID = -100".
    value.append(" - Entity ID = " + getID());
    return value.toString();
  }

}
