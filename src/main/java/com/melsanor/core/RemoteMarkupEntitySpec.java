/*
 * Carries one markup entity's data in serializable form: an entity ID, an opaque spec object, a
 * parent ID and child specs fixed by the constructors, plus font, position, session info, author,
 * date and a pointer flag set afterwards through setters. Every constructor funnels into the
 * four-argument one, so a missing parent becomes NOPARENT and missing children become null.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 *  This class is merely a wrapper to serialize layer entity data, it should
 * only be used to encode the Entity data to be used by the dispatch methods, 
 * all of its MembFcts are open to public access.
 */
public class RemoteMarkupEntitySpec implements Serializable {

  /**
   * serial version
   */
	static final long serialVersionUID = -490622984835519799L;
  
  /**
   * Default parent ID for the constructors that take no parentID, meaning the entity has no
   * parent.
   */
  public static final long NOPARENT = -1L;
  
  /**
   * Typed as Object, so writing this object out with Java serialization succeeds only if the value
   * held here is itself serializable; the same holds for the font spec and child spec fields.
   */
  private Object m_ObjMrkupEntitySpec = null;
  private long m_lEntityID;
  private long m_lParentID = NOPARENT;
  private Object[] m_childrenSpec = null;
  
  // Mbfcts that are not passed to the constructor
  private Object m_fontSpec = null;
  /**
   * Stays -1 until setPosition is called.
   */
  private int m_position = -1;
  private String m_sessionInfo = null;
  private String m_author = null;
  /**
   * Stamped when the object is built, so getModificationDate returns the construction time until
   * setModificationDate replaces it.
   */
  private long m_creationDate = System.currentTimeMillis();
  private boolean m_isClbPointer = false;
 
  public RemoteMarkupEntitySpec(long entityID) {
    this(entityID, null);
  }
  
  public RemoteMarkupEntitySpec(long entityID, Object entitySpec) {
    this(entityID, entitySpec, NOPARENT, null);
  }

  public RemoteMarkupEntitySpec(long entityID, Object entitySpec, long parentID) {
    this(entityID, entitySpec, parentID, null);
  }
  
  public RemoteMarkupEntitySpec(long entityID, Object entitySpec, Object[] childrenSpec) {
    this(entityID, entitySpec, NOPARENT, childrenSpec);
  }
  
  /**
   * Stores the arguments as given without copying, so changes the caller makes later to
   * childrenSpec show through getChildSpec.
   */
  public RemoteMarkupEntitySpec(long entityID, Object entitySpec, long parentID, Object[] childrenSpec) {
    m_lEntityID = entityID;
    m_ObjMrkupEntitySpec = entitySpec;
    m_lParentID = parentID;
    m_childrenSpec = childrenSpec;
  }
  
  
  public long getEntityID() {
    return m_lEntityID;
  }
  
  public Object getMarkupEntitySpec() {
    return m_ObjMrkupEntitySpec;
  }
  
  public long getParentID() {
    return m_lParentID;
  }
  
  public void setParentID(long parentID) {
    m_lParentID = parentID;
  }
  
  public Object[] getChildSpec() {
    return m_childrenSpec;
  }
  
  public void setChildSpec(Object[] childrenSpec) {
    m_childrenSpec = childrenSpec;
  }
  
  public void setFontSpec(Object fontSpec) {
    m_fontSpec = fontSpec;
  }
  
  public Object getFontSpec() {
    return m_fontSpec;
  }
  
  public void setPosition(int position) {
    m_position = position;
  }
  
  public int getPosition() {
    return m_position;
  }

  public void setSessionInfo(String sessionInfo) {
    m_sessionInfo = sessionInfo;
  }
  
  public String getSessionInfo() {
    return m_sessionInfo;
  }
  
  public void setAuthorName(String author) {
    m_author = author;
  }
  
  public String getAuthorName() {
    return m_author;
  }
  
  public void setModificationDate(long date) {
    m_creationDate = date;
  }
  
  public long getModificationDate() {
    return m_creationDate;
  }
  
  public void setClbPointer(boolean isClbPointer) {
    m_isClbPointer = isClbPointer;
  }
    
  public boolean isClbPointer() {
    return m_isClbPointer;
  }
  
  
}
