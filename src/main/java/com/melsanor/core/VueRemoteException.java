package com.melsanor.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

/** This exception is used by Vue Remote interfaces. */
public class VueRemoteException extends IOException implements Externalizable {

  /** Generate serial ID */
  static final long serialVersionUID = 8985245043182229306L;
  
  /** Exception message */
  private String message = null;
  
  /** Exception detail */
  private Throwable detail = null;
  
  /** Stack trace of detail's exception */
  private String detailStackTrace = null;

  /** Constructor */
  public VueRemoteException() {
    this((String)null);
  }

  /** Constructor */
  public VueRemoteException(String str) {
    this(str, null);
  }

  /** Constructor */
  public VueRemoteException(String s, Throwable cause) {
    this.message = s;
    this.detail = cause;
    // The trace is captured at once as text, so it survives serialization even when the cause
    // class itself is not written.
    if (detail != null)
      detailStackTrace = getDetailStackTrace(detail);
  }
   
  /** Returns the stack trace from the detail exception */
  private String getDetailStackTrace(Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // This prints the detail field, not the argument e; both are the same object only because the
    // constructor passes detail.
    detail.printStackTrace(pw);
    pw.close();
    return sw.toString();
  }

  /** Returns detail's throwable */
  public Throwable getDetail() {
    return detail;
  }

  /** Returns message, including nested exception if present */
  public String getMessage() {
    String msg = message;
    if (detail != null) {
      // With no message, this text is appended to the string "null".
      msg += "\n nested exception is: \n\t";
      if (detailStackTrace == null)
        msg += detail.toString();
      else
        msg += detailStackTrace;
    }
    return msg;
  }
  
  /** Returns the stack trace from detail exception */
  public String getDetailStackTrace(){
    return detailStackTrace;
  }

  /** Return true only if have detail different than null */
  private boolean hasDetail(Throwable t) {
    // Only a VueRemoteException that itself has a detail counts; any other throwable returns
    // false.
    if (t instanceof VueRemoteException)
      return ((VueRemoteException)t).detail != null;
    return false;
  }
  
  /** Override default implementation to handle VueRemoteException details */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(message);
    // A null detail or a nested VueRemoteException with a detail is written as an object; any
    // other cause is written as three strings instead. readExternal tells the two forms apart by
    // whether the first object read is a Throwable.
    if (detail == null || hasDetail(detail))
      out.writeObject(detail);
    else {
        // write the detail as class name, message and stack trace
        out.writeObject(detail.getClass().getName());
        out.writeObject(detail.getMessage());
        out.writeObject(detailStackTrace);
    }
  }
  
  /** Override default implementation to handle VueRemoteException details */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    message = (String) in.readObject();
    Object obj = in.readObject();
    if (obj == null || obj instanceof Throwable)
      detail = (Throwable) obj;
    else {
      String objClass = (String) obj;
      String detMsg = (String) in.readObject();
      detailStackTrace = (String) in.readObject();
      detail = null;
      try {
        // The class is loaded without being initialized, and only a class whose public String
        // constructor exists can be rebuilt.
        Class objClazz = Class.forName(objClass, false, VueRemoteException.class.getClassLoader());
        // only exception types may be instantiated from the stream
        if (Throwable.class.isAssignableFrom(objClazz)) {
          Constructor con = objClazz.getConstructor(String.class);
          detail = (Throwable) con.newInstance(detMsg);
        }
      }     
      catch (Throwable th) { 
        th.printStackTrace();
      }
      // Whatever fails above, detail is never left null in this branch; it falls back to a plain
      // Exception with the same message.
      if (detail == null)
        detail = new Exception(detMsg);
    }
      
  }

}
