package com.melsanor.core;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * RemoteFiles allow for access to contents of a remote repository to be 
 * seamlessly intermixed with local files. It extends File in order to maintain
 * this compatibilty.<br>
 * RemoteFiles are build from an item in a remote Repository with the 
 * scalar properties common to File objects.
 *
 */
public class RemoteFile extends File {

  /**
   * serial version
   */
  static final long serialVersionUID = -1324105979834381120L;
  
  /**
   * Paths of remote files are always split on this forward slash, whatever the local platform's
   * separator is, so a Windows backslash is never taken as a remote path separator by getParent or
   * getChild.
   */
  public static final char SEPARATOR_CHAR = '/'; // must be forward slash to differentiate from local file system    
  
  /**
   * java.io.File keeps its own path private, so the path is stored again here and getPath returns
   * this copy unchanged, with no normalisation.
   */
  private String m_path; //super File keeps this private
  
  private DocID m_docID;
  
  private int m_flags;
  private long m_lastModified;
  private long m_length;
  private int m_typeID = -1; 
  private int m_iconID = -1;
  
  private RemoteFile[] m_contents;
  /**
   * Transient, so a deserialized RemoteFile has no parent link until setParentFile or setupParents
   * runs again; getParentFile then builds a fresh parent from the path string.
   */
  private transient RemoteFile parent = null;
  private String m_displayName = null;
  
  private Object m_userObject = null;
  
  
  //-- status flags
  
  private static final int FLAG_DIRECTORY = 0x0001;
  private static final int FLAG_FILE      = 0x0002;
  private static final int FLAG_HIDDEN    = 0x0004;
  /**
   * Set by both load methods and by every root factory, but never by the single-path constructor
   * or by getParentFile.
   */
  private static final int FLAG_LOADED    = 0x0008;
  private static final int FLAG_EXISTS    = 0x0010;
  private static final int FLAG_DMS       = 0x0020;
  private static final int FLAG_OFFLINE   = 0x0040;
  private static final int FLAG_WWW       = 0x0080;
  
  
  //-- constructors
  
  /**
   * should always have a path
   */
  public RemoteFile(String path){
    super(path);    
    m_path = path;
  }
  
  public RemoteFile(String path, File file){
    this(path, file, false);
  }
  
  public RemoteFile(String path, File file, boolean wholeEnchilida){
    super(path);
    m_path = path;
    load(file, wholeEnchilida);
  }
  
  public RemoteFile(String path, Property props, DMSInfo dms){
    super(path);
    m_path = path;
    load(props, dms);
  }
  
  
  
  //-- overridden File methods
  
  @Override
  public boolean equals(Object obj) {
    // Equal only when File.equals holds on the path and both docIDs are null, or both remote names
    // are null, or the remote names match ignoring case. Any non-RemoteFile object is never equal.
    boolean equals = false;
   
    //need URL to be equal
    if(super.equals(obj)){
      if(obj instanceof RemoteFile){
        RemoteFile rf = (RemoteFile)obj;
      
        if(m_docID == null && rf.getDocID() == null){
          equals = true;
        }
        else if(m_docID != null && rf.getDocID() != null){
          if(m_docID.getRemoteName() == null && rf.getDocID().getRemoteName() == null){
            equals = true;
          }
          else if(m_docID.getRemoteName() != null && rf.getDocID().getRemoteName() != null){
            if((m_docID.getRemoteName().equalsIgnoreCase(rf.getDocID().getRemoteName()))){
              equals = true;
            }          
          }
        }
      }
    }
    
    return equals;
  }
  
  
  //-- load
  
  public void load(File file, boolean wholeEnchilida){
    //use default status
    m_flags = FLAG_LOADED | FLAG_EXISTS; //apparently exists since we got it, and is loaded
    
    // The flags are reset here, not OR-ed in, so any earlier hidden, DMS or offline bit is lost on
    // a reload.
    if(file.isDirectory())
      m_flags |= FLAG_DIRECTORY;
    else            
      m_flags |= FLAG_FILE;
        
    // Without wholeEnchilida the length and date are left as they were, which is 0 on a new
    // object.
    if(wholeEnchilida){
      m_lastModified = file.lastModified();
      m_length = file.length();
    }
  }
  
  
  /**
   * Reads the following simple props from the search results item:
   * <ul>
   *  <li>CSI_ItemType - to distinguish between files and folders</li>
   *  <li>CSI_DocSize - optional</li>
   *  <li>CSI_DocDateLastModified - optional</li>
   *  <li>CSI_DocName - optional display name</li>
   * </ul>
   */
  public void load(Property props, DMSInfo dms) {
      
    //use default status
    m_flags = FLAG_LOADED | FLAG_EXISTS | FLAG_DMS; //apparently exists since we got it, and is loaded
    
    Property currProp;
    //CSI_ItemType
    Object typeStr = props.getSinglePropertyValue("CSI_ItemType");
    // Any item type other than exactly "CSI_Folder", including a missing one, is treated as a
    // file.
    if("CSI_Folder".equals(typeStr))
      m_flags |= FLAG_DIRECTORY;
    else
      m_flags |= FLAG_FILE;
    

    //CSI_DocSize
    currProp = props.getFirstChildWithName("CSI_DocSize");
    if(currProp != null){
      try {
        // A size that is missing leaves the earlier length; one that is present but does not parse
        // becomes 0.
        m_length = Long.parseLong(currProp.getValue());
      } catch (Exception e) {
        m_length = 0;
      }
    }
    
    //CSI_DocDateLastModified
    currProp = props.getFirstChildWithName("CSI_DocDateLastModified");
    if(currProp != null){
      try {        
        // Uses the deprecated Date(String) parser, so the accepted date formats are those of
        // Date.parse. A value that fails to parse gives 0.
        m_lastModified = new Date(currProp.getValue()).getTime();
      } catch (Exception e) {
        m_lastModified = 0;
      }
    }
    // The docID always takes the item's own value, even when none of the optional children are
    // present.
    m_docID = new DocID(null, dms, props.getValue());
    
    //display name
    currProp = props.getFirstChildWithName("CSI_DocName");
    if(currProp != null){
      m_displayName = currProp.getValue();
    }
  }
  
  
  //-- Factories
  
  public static RemoteFile getServerRoot(){
    RemoteFile root = new RemoteFile("server");
    root.m_flags = FLAG_DIRECTORY | FLAG_LOADED | FLAG_EXISTS;
    root.m_displayName = "Server";
    return root;
  }
  
  /**
   * creates the root item of a DMS
   */
  public static RemoteFile getDMSRoot(DMSInfo dmsInfo, String explicitDisplayName){
    // For example, a display name of "A" and the URL "h" give the path "DMS:A//h".
    RemoteFile root = new RemoteFile("DMS:"+explicitDisplayName+"//"+dmsInfo.getUrl());
    root.m_flags = FLAG_DIRECTORY | FLAG_LOADED | FLAG_EXISTS | FLAG_DMS;
    root.m_docID = new DocID(null, dmsInfo, null);
    return root;
  }
  
  
  public static RemoteFile getOfflineRoot(){
    RemoteFile root = new RemoteFile("Offline");
    root.m_flags = FLAG_DIRECTORY | FLAG_LOADED | FLAG_EXISTS | FLAG_OFFLINE;
    return root;
  }

  public static RemoteFile getWWWRoot(){
    RemoteFile root = new RemoteFile("Web URL");
    root.m_flags = FLAG_DIRECTORY | FLAG_LOADED | FLAG_WWW | FLAG_EXISTS;    
    // The WWW root starts with an empty contents array, not null, so list and listFiles return
    // empty arrays for it rather than null.
    root.setContents(new RemoteFile[0]);
    return root;
  }
  
  
  
  
  //-- separator
  //  note: this has no relation to the local file system being Unix or Windows
  
  public static char getSeparatorChar() {
    return SEPARATOR_CHAR;
  }
  
  
  //-- RemoteFile specific Getters and Setters
  
  public void setContents(RemoteFile[] c){
    m_contents = c;
  }
  
  public void setExists(boolean exists) {
    if(exists)
      m_flags |= FLAG_EXISTS;
    else
      m_flags &= ~FLAG_EXISTS;
  }
  
  
  
  //-- Other getters and setters
  
  
  
  @Override
  public String getName() {
    //use explicit representation if available
    if(m_displayName != null && m_displayName.length()>0)
      return m_displayName;
    
    String path = getPath();
    
    // Either slash counts here, unlike getParent, which only splits on the forward slash.
    int index = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
    if(index < 0)
      return path;
    else
      return path.substring(index+1);
  }

  @Override
  public String getParent() {
    String path = getPath();
    // The parent path is the text before the last '/'. For "a/b/c" it is "a/b"; a path with no '/'
    // has no parent.
    int index = path.lastIndexOf(getSeparatorChar());
    if(index < 0)
      return null;
    else
      return path.substring(0, index);        
  }

  @Override
  public File getParentFile() {
    RemoteFile parent = this.parent;
    if (parent == null) {
      String parentPath = this.getParent();
      if (parentPath != null) {
        // The synthesized parent is a new directory object each call, with no EXISTS or LOADED
        // flag, so exists() is false on it.
        parent = new RemoteFile(parentPath);
        parent.m_flags = FLAG_DIRECTORY;
      }
    }
    
    return parent;
  }

  @Override
  public String getPath() {
    return m_path;
    
  }

  public DocID getDocID(){
    return m_docID;
  }
  
  public void setDocID(DocID docID){
    m_docID = docID;
  }
  
  /**
   * Remote paths are never treated as absolute, yet getAbsolutePath and getCanonicalPath return
   * the path as it is, and the file methods return this object.
   */
  @Override
  public boolean isAbsolute() {
    return false;
  }

  @Override
  public String getAbsolutePath() {
    return getPath();  //always return abs path
  }

  @Override
  public File getAbsoluteFile() {
    return this;
  }

  @Override
  public String getCanonicalPath() throws IOException {
    return getPath(); //always return canon path
  }

  @Override
  public File getCanonicalFile() throws IOException {
    return this;
  }
  

  //-- status flag getters

  @Override
  public boolean canRead() {
    return this.exists();
  }

  @Override
  public boolean canWrite() {
    return false;
  }

  @Override
  public boolean exists() {
    return (getFlags() & FLAG_EXISTS) != 0;
  }
  
  private int getFlags() {
    return m_flags;
  }

  @Override
  public boolean isDirectory() {    
    return (getFlags() & FLAG_DIRECTORY) != 0;
  }

  @Override
  public boolean isFile() {    
    return (getFlags() & FLAG_FILE) != 0;
  }

  @Override
  public boolean isHidden() {

    return (getFlags() & FLAG_HIDDEN) != 0;
  }

  @Override
  public long lastModified() {    
    return m_lastModified;
  }

  @Override
  public long length() {    
    return m_length;
  }

  //-- unsupported methods
  
  @Override
  public boolean createNewFile() throws IOException {
    return false; //read-only
  }

  @Override
  public boolean delete() {
    return false; //read-only
  }

  @Override
  public void deleteOnExit() {
    //not supported - read only
    return; 
  }

  @Override
  public String[] list() {
    // Null means the contents were never set, which is kept apart from an empty directory.
    if (m_contents == null)
      return null;
    
    String[] contents = new String[m_contents.length];
    for (int i = 0; i < m_contents.length; i++)
      contents[i] = m_contents[i].getPath();
    
    return contents;
  }

  
  
  @Override
  public File[] listFiles() {
    // Returns the internal array itself, so changes made by the caller show up in this object.
    return m_contents; //could be null
  }

  /**
   * This overload ignores its filter and always returns null.
   */
  @Override
  public File[] listFiles(FilenameFilter filter) {
    //not supported
    return null; 
  }

  @Override
  public File[] listFiles(FileFilter filter) {
    File[] files = listFiles();
    if(files != null){
      ArrayList list = new ArrayList();
      File file;
      for (int i = 0; i < files.length; i++) {
        file = files[i];
        // A null filter accepts every entry. A null contents array gives null, not an empty array.
        if(filter == null || filter.accept(file)){
          list.add(file);
        }
      }
      File[] array = new File[list.size()];
      return (File[])list.toArray(array);
    }    
    
    return null; 
  }

  @Override
  public boolean mkdir() {
    return false;
  }

  @Override
  public boolean mkdirs() {
    return false;
  }

  @Override
  public boolean renameTo(File arg0) {
    return false;
  }

  @Override
  public boolean setLastModified(long arg0) {
    return false;
  }

  @Override
  public boolean setReadOnly() {
    // Always reports success, since nothing here can be written anyway.
    return true;
  }
  
  
  //-- serializing
  
  private void writeObject(ObjectOutputStream out) throws IOException{
    out.defaultWriteObject();
  }
  
 
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
    in.defaultReadObject();
  }
  
  
  //-- misc methods
  
  @Override
  public String toString(){
    return "RemoteFile: "+this.getPath()+", dir: "+this.isDirectory()+", modif: "+new Date(this.lastModified())+", size: "+this.length()+", contents: "+ (m_contents != null? m_contents.length: 0);
  }
  
  public String dumpContents(){
    StringBuffer str = new StringBuffer();
    if(m_contents != null){
      RemoteFile rfTemp;
      for (int i = 0; i < m_contents.length; i++) {
        rfTemp = m_contents[i];
        str.append("["+i+"]="+rfTemp+"\n");        
      }
    }
    
    return str.toString();
  }

  public void setParentFile(RemoteFile newParent) {
    parent = newParent;
  }

  
  /**
   * explicit representation
   */
  public void setDisplayName(String name){
    m_displayName = name;
  }
  
  public String getDisplayName(){
    if(m_displayName != null && m_displayName.length()>0)
      return m_displayName;
    
    return getName();    
  }
  
  public int getTypeID() {    
    return m_typeID;
  }

  public void setTypeID(int typeID){
    m_typeID = typeID;
  }

  public int getIconID() {    
    return m_iconID;
  }
  
  public void setIconID(int iconID){
    m_iconID = iconID;
  }
  
  public Object getUserObject() {    
    return m_userObject;
  }

  public void setUserObject(Object arg) {
    m_userObject = arg;
  }
  

  public boolean isLoaded() {    
    return (getFlags() & FLAG_LOADED) != 0;
  }
  
  public boolean isDMS(){
    return (getFlags() & FLAG_DMS) != 0;
  }
  
  public boolean isOffline(){
    return (getFlags() & FLAG_OFFLINE) != 0;
  }
  
  public boolean isWWW(){
    return (getFlags() & FLAG_WWW) != 0;
  }
  
  
  /**
   * look in the contents of this directory for the RemoteFile 
   * with the given name
   */
  public RemoteFile getChild(String name) {
    RemoteFile[] contents = m_contents;
    // The first pass compares against each child's full path. The second pass compares only the
    // part after the last '/' with each child's getName, which may be the child's display name.
    for(int i = 0; contents != null && i < contents.length; i++){
      if(name.equals(contents[i].getPath())){
        return contents[i];
      }
    }
    //try again after stripping the parent
    int index = name.lastIndexOf(getSeparatorChar());
    if(index >= 0){
      String shortName = name.substring(index + 1);
      
      for(int i = 0; contents != null && i < contents.length; i++){
        if(shortName.equals(contents[i].getName())){
          return contents[i];
        }
      }
      
    }
    return null;
  }

  /**
   * This will recursively link all RemoteFiles to their parent File.
   * This method will only work if this File has its contents set.
   */
  public void setupParents() {
    // Recursion depth follows the depth of the tree; a cycle in the contents would never end.
    RemoteFile[] myContents = this.m_contents;
    if(myContents != null){
      for(int i = 0; i < myContents.length; i++){
        myContents[i].setParentFile(this);
        myContents[i].setupParents();
      }
    }
  }
  
  /**
   * Copies the last modified date, length and type ID from another RemoteFile
   */
  public void copyAttributes(RemoteFile rf){
    // Flags, docID and display name are left unchanged.
    m_lastModified = rf.lastModified();
    m_length = rf.length();
    m_typeID = rf.getTypeID();
      
  }
  
  
  
  
} //end class RemoteFile
