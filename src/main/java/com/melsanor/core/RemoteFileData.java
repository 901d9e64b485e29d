package com.melsanor.core;

import java.io.Serializable;

public class RemoteFileData implements Serializable{

  /**
   * serial version
   */
  static final long serialVersionUID = 5253405905114545519L;

  private boolean m_rootLoaded        = false;
  private boolean m_loadContents      = true;
  private boolean m_loadIcons         = true;
  private boolean m_loadAttributes    = true;
  
  private String[] m_rootDisplayNames = null;
  /**
   * getFile takes the first element of this array as the root and walks down from it.
   */
  private RemoteFile[] m_files        = null;  //root files
  
  private Object[] m_icons            = null;
  private int m_iconsStartID          = 0;
  
  private String[] m_typeDescriptions = null;
  private int m_typesStartID          = 0;
  
  

  
  public RemoteFileData(){
    //default values filled in
  }
  
  
  /**
   * copy constructor that copies the settings and shares
   * the arrays of the other data
   * @param other
   */
  public RemoteFileData(RemoteFileData other){
    // The arrays are shared, not copied, so changing an element through one object changes it for
    // the other as well.
    copySettings(other);
    m_rootDisplayNames = other.getRootDisplayNames();
    m_files = other.getRemoteFiles();
    m_icons = other.getIcons();
    m_typeDescriptions = other.getTypeDescriptions();
  }
  
  
  public void copySettings(RemoteFileData other){
    m_rootLoaded = other.isRootLoaded();
    m_loadContents = other.isLoadContents();
    m_loadIcons = other.isLoadIcons();
    m_loadAttributes = other.isLoadAttributes();
    m_iconsStartID = other.getIconsStartID();
    m_typesStartID = other.getTypesStartID();
  }
  
  
  //-- getters and setters

  
  public boolean isRootLoaded() {
    return m_rootLoaded;
  }

  public void setRootLoaded(boolean b) {
    m_rootLoaded = b;
  }


  /**
   * @return Returns the loadContents.
   */
  public boolean isLoadContents() {
    return m_loadContents;
  }
  /**
   * @param loadContents The loadContents to set.
   */
  public void setLoadContents(boolean loadContents) {
    this.m_loadContents = loadContents;
  }

  /**
   * @return Returns the loadIcons.
   */
  public boolean isLoadIcons() {
    return m_loadIcons;
  }
  /**
   * @param loadIcons The loadIcons to set.
   */
  public void setLoadIcons(boolean loadIcons) {
    this.m_loadIcons = loadIcons;
  }

  /**
   * @return Returns the loadAttributes.
   */
  public boolean isLoadAttributes() {
    return m_loadAttributes;
  }
  /**
   * @param loadAttributes The loadAttributes to set.
   */
  public void setLoadAttributes(boolean loadAttributes) {
    this.m_loadAttributes = loadAttributes;
  }

  
  /**
   * @return Returns the rootDisplayNames.
   */
  public String[] getRootDisplayNames() {
    return m_rootDisplayNames;
  }
  /**
   * @param rootDisplayNames The rootDisplayNames to set.
   */
  public void setRootDisplayNames(String[] rootDisplayNames) {
    this.m_rootDisplayNames = rootDisplayNames;
  }

  /**
   * @return Returns the files.
   */
  public RemoteFile[] getRemoteFiles() {
    return m_files;
  }
  /**
   * @param array The files to set.
   */
  public void setRemoteFiles(RemoteFile[] array) {
    this.m_files = array;
  }

  

  /**
   * @return Returns the icons.
   */
  public Object[] getIcons() {
    return m_icons;
  }
  /**
   * @param icons The icons to set.
   */
  public void setIcons(Object[] icons) {
    this.m_icons = icons;
    
    //this method fully resets the Icons array
    m_iconsStartID = icons != null? icons.length: 0;
  }

  public int getIconsStartID() {
    return m_iconsStartID;
  }
  
  
  
  /**
   * @return Returns the typeDescriptions.
   */
  public String[] getTypeDescriptions() {
    return m_typeDescriptions;
  }
  /**
   * @param typeDescriptions The typeDescriptions to set.
   */
  public void setTypeDescriptions(String[] typeDescriptions) {
    this.m_typeDescriptions = typeDescriptions;
    
    //this method fully resets the Types array
    m_typesStartID = typeDescriptions != null? typeDescriptions.length: 0;
  }

  public int getTypesStartID() {
    return m_typesStartID;
  }
  /**
   * @param typesStartID the typesStartID to set
   */
  public void setTypesStartID(int typesStartID) {
    this.m_typesStartID = typesStartID;
  }

  
  
  //-- manipulating lists
  
  /**
   * Finds a file by walking the contents of the root file,
   * one path segment at a time.
   * @param fileID
   * @return the file, or null if it is not found
   */
  public RemoteFile getFile(String fileID){
    //root should always be the first one in the array
    RemoteFile[] rFiles = m_files;
    if(rFiles != null && rFiles.length > 0){
      String parentID = "server://";
      RemoteFile currRefFile = rFiles[0];
      int ndx;
      do {
        ndx = fileID.indexOf('/', parentID.length()+1);
        if(ndx >= 0)
          parentID = fileID.substring(0, ndx);
        else
          parentID = fileID;
        // The loop stops at the first segment that is not found, which returns null.
        currRefFile = currRefFile.getChild(parentID);
      } while(ndx >= 0 && currRefFile != null);
      
      return currRefFile;
    }
    
    return null;
  }
  
  
  public Object getIcon(int iconID){
    Object[] icons = getIcons();
    if(icons != null && iconID >= 0 && iconID < icons.length){
      return icons[iconID];
    }
    return null;
  }

  
  
  public String getTypeDescription(int typeID){
    String[] types = getTypeDescriptions();
    if(types != null && typeID >= 0 && typeID < types.length){
      return types[typeID];
    }
    return null;
  }
  
  
  /**
   * appends the typeDescriptions and Icons of the other data
   */
  public void merge(RemoteFileData other){
    //merge typeDescriptions and Icons
    String[] otherTypes = other.getTypeDescriptions();
    if(otherTypes != null && otherTypes.length > 0){
      // The other object's entries are appended after the current ones. With 3 existing types and
      // 2 new ones, the new types take IDs 3 and 4, and the start ID becomes 5.
      String[] newTypes = new String[otherTypes.length + (getTypeDescriptions()!=null?getTypeDescriptions().length:0)];
      int startID = this.getTypeDescriptions()!=null?this.getTypeDescriptions().length:0;
      //copy current values
      if(startID > 0)
        System.arraycopy(this.getTypeDescriptions(), 0, newTypes, 0, startID);
      //copy new values
      System.arraycopy(otherTypes, 0, newTypes, startID, otherTypes.length);
      this.setTypeDescriptions(newTypes);
    }
    
    Object[] otherIcons = other.getIcons();
    if(otherIcons != null && otherIcons.length > 0){      
      // The icons are appended the same way as the type descriptions, so the icon IDs of the other
      // object move up by the current icon count.
      Object[] newIcons = new Object[otherIcons.length + (getIcons()!=null?getIcons().length:0)];
      int startID = this.getIcons()!=null?this.getIcons().length:0;

      //copy current values
      if(startID > 0)
        System.arraycopy(this.getIcons(), 0, newIcons, 0, startID);
      //copy new values
      System.arraycopy(otherIcons, 0, newIcons, startID, otherIcons.length);
      this.setIcons(newIcons);    
    }    
  }
  
 
  
}
