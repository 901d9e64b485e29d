package com.melsanor.core;

import java.io.Serializable;

/** This class represents a request that belongs to a channel.  The request is 
 *  composed of a channel ID, a request ID, a synchronous flag, an ObjectID and 
 *  the arguments of the request.
 */
public class ChannelRequest implements Serializable {

  /** Generated serial ID */
  static final long serialVersionUID = 3522859469702679645L;

  /** Current implementation uses channel 0 to connect to VCET */
  public static final int CID_VCET = 0;
  
  /** Current implementation uses channel 1 to query session commands */
  public static final int CID_SESSION = 1;

  /** current implementation uses two channels */
  public static final int NUM_CHANNELS = 2;

  /** Channel this request belongs to */
  private int m_channelID;

  /** ID of this request */
  private long m_requestID;

  /** Identifies the object to make the request to */
  private ObjectID m_objectID;

  /** Hold the name of the method to invoke */
  private String m_method;

  /** Hold all the parameters or null if there is none */
  private Object[] m_parameters;

  /** Indicates whether the method should execute synchronously or not */
  private boolean m_syncronous;


  /** Constructor. */
  public ChannelRequest(int cid, long rid, ObjectID oid, String method, Object[] params, boolean sync) {
    // The parameter array is kept as given, not copied, so later changes by the caller show
    // through getParameters and in the serialized form.
    m_channelID = cid;
    m_requestID = rid;
    m_objectID = oid;
    m_method = method;
    m_parameters = params;
    m_syncronous = sync;
  }

  /** Returns the ID of the channel this request belongs to. */
  public int getChannelID(){ return m_channelID; }

  /** Gets the request ID of this request. */
  public long getRequestID(){ return m_requestID; }
  
  /** Gets the object ID of this request. */
  public ObjectID getObjectID(){ return m_objectID; }

  /** Gets the method of this request. */
  public String getMethod(){ return m_method; }

  /** Gets the parameters of the request. */
  public Object[] getParameters(){ return m_parameters; }

  /** Returns true if this request must be executed synchronously. */
  public boolean isSynchronous(){ return m_syncronous; }

  /** This creates the parameter list representative string. */
  private String getParamString() {
    // Null and empty parameter lists both print as an empty list, so toString shows "[]" for
    // either.
    Object[] params = getParameters();
    if (params == null || params.length == 0)
      return "";

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < params.length; i++) {
      if (i > 0)
        buf.append("; ");
      // Each parameter is printed with its own toString, and a null element prints as "null"; two
      // parameters print as "a; b".
      buf.append(params[i]);
    }
    return buf.toString();
  }

  public String toString() {
    // The result is only a readable summary and is not meant to be parsed back into a request.
    return "ChannelRequest channel: " + m_channelID +
              ", ID: " + m_requestID +
              ", sync: " + m_syncronous +
              ", object ID: " + m_objectID +
              ", method: " + m_method + 
              ", parameters: [" + getParamString() + "]";
  }

}
