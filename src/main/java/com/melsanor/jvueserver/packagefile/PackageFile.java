/*
 * Keeps a package, an OLE compound file read and written through POIFS, in step with a folder of
 * extracted copies of its entries. extract() unpacks the access control entry, checks expiry and
 * any base password, then unpacks the manifest and the other documents into basePath; init()
 * instead loads the access controller, manifest and property file from copies already on disk. The
 * manifest, propertyFile and accessController fields are the shared state, so one of those two
 * calls must come first. Each edit rewrites the extracted files and then calls updatePackageFile,
 * which rebuilds the OLE file from memory and swaps it in through a temporary file.
 */
package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.ResourceFile;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.packagefile.PackageFileManifest.FileEntry;
import com.melsanor.jvueserver.packagefile.PackageFileProperty.PropertyEntry;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.util.Crypto;
import com.melsanor.util.HashSpec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Most public methods dereference manifest, propertyFile or accessController without a null check,
 * so an instance is only usable after init() or extract() has filled them.
 */
class PackageFile {
  /**
   * Each of these names is both an entry name inside the OLE package and the file name of its
   * extracted copy under basePath.
   */
  public static final String PKG_MANIFEST = "CSI_MANIFEST";
  public static final String PKG_PROPERTY = "CSI_PROPERTY";
  public static final String PKG_VERSION = "CSI_VERSION";
  public static final String PKG_PROTECTION_FILE = "CSI_ACCESSCONTROL";
  public static final String GUI_PASSWORDID = "password";

  
  
  /**
   * Results of extract(): only PKG_EXTRACT_SUCCESS means the access checks passed and the
   * documents were unpacked or found on disk.
   */
  public static final int NOT_PKG = 0;
  public static final int PKG_EXPIRED = 1;
  public static final int PKG_ACCESS_DENIED = 2;
  public static final int PKG_EXTRACT_SUCCESS = 3;
  
  private static final JVueLogger logger = 
    JVueLogger.getJVueLogger("com.melsanor.jvueserver.mobilepack");
  /**
   * Folder of the extracted files; names are appended to it by plain concatenation, so it is
   * expected to end with a separator.
   */
  private String basePath = null;
  /**
   * The OLE package file itself; updatePackageFile replaces it on every edit.
   */
  private String filePath = null;
  /**
   * Also the source of the cipher used when entries are written back into the package and when
   * non-protection documents are extracted.
   */
  private Authorization authorization = null;  // optional authorization supplied by the user
  private PackageFileManifest manifest = null;
  private PackageFileProperty propertyFile = null;
  private AccessController accessController = null;
  
  /**
   * Only stores the arguments; no file is opened until extract() or init().
   */
  public PackageFile(String file, String basePath, 
     Authorization authorization) {
    this.basePath = basePath;
    this.filePath = file;
    this.authorization = authorization;
  }

  static JVueLogger getLogger() {
    return logger;
  }
  
  public String getBaseFileName() {
    // Reads the manifest entry of type 0 and fails if the manifest has none.
    FileEntry fileEntry = manifest.getFileEntry(0);
    return fileEntry.getFileName();
  }
  
  public String getBaseFile() {
    FileEntry fileEntry = manifest.getFileEntry(0);
    String baseFileName = basePath + fileEntry.getFileName();
    
    // If no file with the type 0 name exists under basePath, the name of the type 4 entry (the one
    // getMetafileName reads) is returned instead, without a further existence check.
    if (!FileUtil.hasFileLength(baseFileName, -1)) {
      fileEntry = manifest.getFileEntry(4); // try metafile name
      baseFileName = basePath + fileEntry.getFileName();
    }
    return baseFileName;
  }
  
  /**
   * Unlike getBaseFileName, a missing type 4 entry gives null here.
   */
  public String getMetafileName() {
    FileEntry fileEntry = manifest.getFileEntry(4);
    return (fileEntry == null ? null : fileEntry.getFileName());
  }
  
  private Property getVersionProperty() {
    // The version number is turned into text by string concatenation, so version 2 becomes "2".
    return new Property("MobilePack_Version", "" + 
      getAccessController().getVersion());
  }
  
  private Property getCryptoInfoProperty() {
    // Stays null when there is no access controller, crypto info or hash spec, or when
    // serialization fails; the failure is logged, not thrown, so the caller still gets a property,
    // with a null value.
    String hashInfo = null;
    if ((accessController != null) && 
      (accessController.getCryptoInfo() != null) &&
      (accessController.getCryptoInfo().getHashSpec() != null)) {
      try  {
        hashInfo = accessController.getCryptoInfo().getHashSpec().serialize();
      }
      catch (IOException ioe) {
        getLogger().error("Unable to serialize PackageFile hash information", 
          ioe);
      }
    }
    
    return new Property("MobilePack_CryptoInfo", hashInfo);
  }
  
  public Property[] getProperties(Property[] queryArray) {
    // Two shortcut shapes skip the property file: a single query for the version or the crypto
    // info, or exactly the version followed by the crypto info. The pair in the other order, or
    // either name among other queries, falls through to the general lookup below.
    if ((queryArray != null)) {
      if (queryArray.length == 1) {
        if (queryArray[0].getName().equals("MobilePack_Version"))
          return new Property[] { getVersionProperty() };
        
        if (queryArray[0].getName().equals("MobilePack_CryptoInfo"))
          return new Property[] { getCryptoInfoProperty() };
      }
      else if ((queryArray.length == 2) &&
        queryArray[0].getName().equals("MobilePack_Version") &&
        queryArray[1].getName().equals("MobilePack_CryptoInfo")) {
        return new Property[] { getVersionProperty(),
          getCryptoInfoProperty() };
      }
    }
    
    
    // Property 0 of the property file holds the document properties as its children; it may be
    // absent, in which case every result slot stays null.
    Property pack = propertyFile.getProperty(0);
    // The result runs parallel to the query, slot for slot, and unmatched names leave null;
    // queryArray must be non-null here.
    Property[] result = new Property[queryArray.length];
    String name;
    for (int i = 0; i < queryArray.length; ++i) {
      name = queryArray[i].getName();
      // Returns every document property at once under one parent; the slot stays null when
      // property 0 is missing.
      if (name.equals("CSI_ListAllProperties")) {
        if (pack != null) {
          result[i] = new Property("CSI_ListAllProperties", 
            pack.getChildren());
        }
      } 
      else if (name.equals("CSI_IntelliStamp")) {
        // Built from the manifest entry of type 7 rather than from the property file, and may be
        // null.
        result[i] = getIntelliStamp();
        continue;
      } 
      else {
        Property prop = (pack != null) ? pack.getFirstChildWithName(name) : null;
        if (prop != null)
          result[i] = new Property(prop);
      }
    }
    
    return result;
  }

  /**
   * Sets the document properties of the package.
   * 
   * @param pkgProperties the properties to set
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws GeneralSecurityException 
   */
  
  public void setProperties(Property[] pkgProperties)
    throws IOException, GeneralSecurityException {
    // Null or empty input changes nothing and does not rebuild the package.
    if (pkgProperties == null || pkgProperties.length <= 0)
      return;

    // Wrapped under the same parent name that property 0 uses, so updateProperty can merge it into
    // that entry.
    Property parent = new Property("CSI_ListAllProperties", pkgProperties);

    PackageFileProperty.PropertyEntry entry = propertyFile
      .getPropertyEntry(0);

    // A non-null result from updateProperty is taken as a change; only then are the extracted
    // property file and the package rewritten.
    if ((propertyFile.updateProperty(entry, parent)) != null) {
      // update the property
      if ((!FileUtil.isExistingDirectory(basePath)) || 
        (!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROPERTY))) {
        throw new IOException("invalid access to package file's properties");
      }
      String propPath = basePath + PackageFile.PKG_PROPERTY;
      FileOutputStream os = new FileOutputStream(propPath);
      propertyFile.write(os);
      os.close();

      // update the package file
      updatePackageFile(null, null);
    }
  }
  
  /**
   * Applies one batch of edits and returns true; failures surface only as exceptions. Each step
   * that changes something rebuilds the whole package file, so a batch with two updated markups
   * and one deletion rewrites it at least three times.
   */
  public boolean update(PackageFileUpdateInfo pkgInfo)
    throws IOException, GeneralSecurityException {
    // delete/update/add markups
    // update/delete/add document properties
    Property[] markups = pkgInfo.getUpdatedMarkups();
    Property[] delMarkups = pkgInfo.getDeletedMarkups();
    
    Property[] updProps = pkgInfo.getUpdatedProps();
    Property[] delProps = pkgInfo.getDeletedProps();
    
    // Deleting the updated properties before setting them makes setProperties act as a replace
    // rather than a merge with stale values.
    deleteProperties(updProps);
    setProperties(updProps);
    deleteProperties(delProps);
    
    // Deletions run before updates, so a markup present in both lists ends up saved with its new
    // data.
    if ((delMarkups != null) && (delMarkups.length != 0)) {
      for (int i=0; i < delMarkups.length; i++) {
        deleteMarkup(delMarkups[i]);
      }
    }
    
    if ((markups != null) && (markups.length != 0)) {
      for (int i=0; i < markups.length; i++) {
        // The data for each markup comes from pkgInfo, keyed by the same Property object.
        updateMarkup(markups[i], pkgInfo.getMarkupData(markups[i]));
      }
    }
    return true;
  }

  /**
   * Deletes document properties of the package.
   * 
   * @param pkgProperties the properties to delete
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws GeneralSecurityException 
   */
  
  public void deleteProperties(Property[] pkgProperties)
    throws IOException, GeneralSecurityException {
    // Null or empty input changes nothing and does not rebuild the package.
    if (pkgProperties == null || pkgProperties.length <= 0)
      return;

    // Wrapped under the parent name of property 0 so deleteProperty can match the children to
    // drop.
    Property propsDropped = new Property(
      "CSI_ListAllProperties", pkgProperties);

    PackageFileProperty.PropertyEntry propsEntry = propertyFile
      .getPropertyEntry(0);

    // A non-null result from deleteProperty marks a change; only then are the extracted file and
    // the package rewritten.
    if ((propertyFile.deleteProperty(propsEntry, propsDropped)) != null) {
      // update the property
      if ((!FileUtil.isExistingDirectory(basePath)) || 
        (!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROPERTY))) {
        throw new IOException("invalid access to package file's properties");
      }
      String propPath = basePath + PackageFile.PKG_PROPERTY;
      FileOutputStream os = new FileOutputStream(propPath);
      propertyFile.write(os);
      os.close();

      // update the package file
      updatePackageFile(null, null);
    }
  }  
  
  
  /**
   * Replaces or adds a markup with new data: the property file, manifest, markup file and, when
   * protected, the access control file are written under basePath, then the package is rebuilt.
   * The markup file is written without encryption because createCipher(null) returns null.
   */
  public boolean updateMarkup(Property pkgMarkup, byte[] data)
    throws IOException, GeneralSecurityException
  {
//  add the file version number
    long docVersionNumber = System.currentTimeMillis() + 1;
    // The new physical name is the current time plus one in hex; if currentTimeMillis returned
    // 255, the name would be "100". Two saves in the same millisecond produce the same name.
    String updVersionID = Long.toHexString(docVersionNumber);

    // add the original indicator
    pkgMarkup = addOriginalMarkup(pkgMarkup);

    // get the markup name
    String markupName = getMarkupName(pkgMarkup);

    // delete the property of the markup if it already exists in the property
    // file
    PropertyEntry[] markupProps = propertyFile.getPropertyEntries(1);

    if (markupProps != null) {
      for (int i = 0; i < markupProps.length; ++i) {
        if (markupName.equals(markupProps[i].getFileName())) {
          // Removing the old entry first means addPropertyEntry below always creates a single
          // fresh entry for this name.
          propertyFile.deletePropertyEntry(1, markupName);
          break;
        }
      }
    }
    
    // add its property to the property file
    propertyFile.addPropertyEntry(1, markupName, pkgMarkup);
    
    // The folder and the property file name must pass the FileUtil checks, or the IOException
    // stops before any file is written.
    if ((!FileUtil.isExistingDirectory(basePath) || 
       !FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROPERTY)))
      throw new IOException("invalid access to package file's properties");

    // save the property file
    String propPath = basePath + PackageFile.PKG_PROPERTY;
    FileOutputStream os = new FileOutputStream(propPath);
    propertyFile.write(os);
    os.close();
    
    // Create the Manifest File entry
    FileEntry markupEntry = new FileEntry(1, updVersionID, markupName, -1);
    // A non-null return is the previous manifest entry for this markup; its physical name is the
    // old markup file under basePath and the old entry inside the package.
    FileEntry existingFileEntry = manifest.addFileEntry(markupEntry);

    if (existingFileEntry != null) {
      // there is already an entry in the manifest. Remove it.
      String oldVersionID = existingFileEntry.getPhysicalName();
      String path = basePath + oldVersionID;
      // Unlike saveMarkup, a name that fails the folder check only logs a warning and the update
      // goes on.
      if (oldVersionID != null && FileUtil.isValidFileInFolder(basePath, oldVersionID)) {
        new File(path).delete();
      } else {
        getLogger().warn( "Unable to delete old markup file:" + path);
      }
    }
    
    // save the manifest file
    if ((!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_MANIFEST))) {
      throw new IOException("invalid access to package file's manifest");
    }
    // The manifest is saved after the new entry was added, so the file on disk already names the
    // markup file written next.
    String manPath = basePath + PackageFile.PKG_MANIFEST;
    FileOutputStream outstream = new FileOutputStream(manPath);
    manifest.write(outstream);
    outstream.close();
    
    // save the markup file
    if ((!FileUtil.isValidFileInFolder(basePath, updVersionID))) {
      throw new IOException("invalid access to package file's markup data");
    }
    
    String markupPath = basePath + updVersionID;
    OutputStream markupOS = new FileOutputStream(markupPath);    
    InputStream markupIS = new ByteArrayInputStream(data);
    // createCipher(null) returns null, and getEncryptStream passes the stream through unchanged,
    // so the bytes are stored as given.
    markupIS = getEncryptStream(createCipher(null), markupIS);
    
    IOUtil.copyTo(markupIS, markupOS, 1024);
    markupIS.close();
    markupOS.close();
    
    // recalculate the base key from the manifest
    if (getAccessController().isBaseFileProtected()) {
      ByteArrayOutputStream baosMan = new ByteArrayOutputStream();
      manifest.write(baosMan);    
      byte[] newBaseKey = Crypto.hash(
       baosMan.toByteArray(),getAccessController().getCryptoInfo().
       getHashSpec());      
      getAccessController().setBaseFilePassword(newBaseKey);
    }

    if (getAccessController().isBaseFileProtected()) {
      if (!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROTECTION_FILE)) {
        throw new IOException("invalid access to package file's access control");
      }
      FileOutputStream fos = new FileOutputStream(basePath +
       PackageFile.PKG_PROTECTION_FILE);
      getAccessController().saveAccessInfo(fos);
      fos.close();
    }
    
    // The new markup file is added to the package under its file name, and the old physical name,
    // if any, is the package entry to remove.
    String docPath = markupPath;
    String deletedPath = null;
    if (existingFileEntry != null) // delete the existing file.
    {
      deletedPath = existingFileEntry.getPhysicalName();
    }
    // update the package file, pass the doc path and the old markup file to delete
    updatePackageFile(docPath, deletedPath);

    return true;
  }

  /**
   * Saves the markup to the package or replaces the existing markup with
   * the same name.
   * 
   * @param pkgMarkup the markup properties
   * @param data the markup data
   * @param newAuth the authorization used to protect the markup, or null
   * @param docAuthor the author of the markup
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws GeneralSecurityException 
   */
  public boolean saveMarkup(Property pkgMarkup, byte[] data
    , Authorization newAuth
    , String docAuthor) 
    throws IOException, GeneralSecurityException
  {
//  add the file version number
    long docVersionNumber = System.currentTimeMillis() + 1;
    String updVersionID = Long.toHexString(docVersionNumber);

    // add user info to the markup
    pkgMarkup = addOfflineUserProperty(pkgMarkup,
      docAuthor);
    
    // record offline modification time ( GMT )
    Date date = new Date(System.currentTimeMillis());
    // The modification time is stored as the GMT text form produced by Date.toGMTString.
    String dateString = date.toGMTString();
    pkgMarkup = addChildProperty(pkgMarkup, "CSI_DocDateLastModified", dateString);
    
    // get the markup name
    String markupName = getMarkupName(pkgMarkup);
    
    // check if the markup already exists
    PropertyEntry[] markupEntries = propertyFile.getPropertyEntries(1);
    PropertyEntry entry = null;
    
    if (markupEntries != null) {
      for (int i = 0; i < markupEntries.length; ++i) {
        // Matching is by markup name only, so saving under a different name creates a new entry
        // and leaves the old one in place.
        if (markupName.equals(markupEntries[i].getFileName())) {
          // Note: This entry is only for updating property.
          // If the user changes to a diff name, this save is
          // creating a new markup entry.
          entry = markupEntries[i];
          break;
        }
      }
    }
    if (entry != null) {
      // An existing entry is updated with the incoming property; no CSI_DocAuthor is added on this
      // path.
      propertyFile.updateProperty(entry, pkgMarkup);
    }
    else {
      pkgMarkup = addDocAuthorProperty(pkgMarkup,
        docAuthor);
      propertyFile.addPropertyEntry(1, markupName, pkgMarkup);
    }
    
    // The property file name must pass the FileUtil check, or the IOException stops before
    // anything is written.
    if ((!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROPERTY))) {
      throw new IOException("invalid access to package file's properties");
    }
    String propPath = basePath + PackageFile.PKG_PROPERTY;
    FileOutputStream os = new FileOutputStream(propPath);
    propertyFile.write(os);
    os.close();
    
    // add the manifest file entry
    FileEntry markupEntry = new FileEntry(1, updVersionID, markupName, -1);
    // A non-null return means a markup with this name was already in the manifest; its old
    // physical file is deleted below.
    FileEntry existingFileEntry = manifest.addFileEntry(markupEntry);

    if (existingFileEntry != null)
    {
      // Update when user saves the same markup name. So delete the existing markup
      // from the file system.
      String fileName = existingFileEntry.getPhysicalName();

      // Here a name that fails the folder check throws instead of being skipped, before the
      // manifest is saved.
      if ((!FileUtil.isValidFileInFolder(basePath, fileName)))
      {
        throw new IOException("invalid access to markup file");
      }
      String markupFile = basePath + fileName;
      File delFile = new File(markupFile);
      delFile.delete();
    }
        
    // save the manifest file
    if ((!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_MANIFEST))) {
      throw new IOException("invalid access to package file's manifest");
    }
    String manifestPath = basePath + PackageFile.PKG_MANIFEST;
    FileOutputStream manifestOS = new FileOutputStream(manifestPath);
    manifest.write(manifestOS);
    manifestOS.close();
        
    if ((!FileUtil.isValidFileInFolder(basePath, updVersionID))) {
      throw new IOException("invalid access to package file's markup");
    }
    
    // save the markup file
    String markupPath = basePath + updVersionID;
    OutputStream markupOS = new FileOutputStream(markupPath);    
    InputStream markupIS = new ByteArrayInputStream(data);
    // Unlike updateMarkup, the data is encrypted with a cipher from newAuth; a null newAuth, or
    // one without password data, gives a null cipher and the bytes are stored as given.
    markupIS = getEncryptStream(createCipher(newAuth), markupIS);
    
    IOUtil.copyTo(markupIS, markupOS, 1024);
    markupIS.close();
    markupOS.close();
    
    // update access control for markup password and base file password as needed
    boolean updateAccessControl = false;
    if (newAuth != null) {
      // The registered markup password is a hash of the plaintext data under the package's hash
      // spec, stored under the markup name.
      byte[] hash = Crypto.hash(data,getAccessController().getCryptoInfo().
             getHashSpec());
      getAccessController().addMarkupPassword(markupName, hash);
      updateAccessControl = true;
    }
    else {
      // Saving without an authorization drops any password the markup had, and the access control
      // file must then be rewritten.
      if (getAccessController().getMarkupPassword(markupName) != null) {
        getAccessController().removeMarkupPassword(markupName);
        updateAccessControl = true;
      }
    }
    
    // The manifest gained a new entry, so the base key derived from its bytes is recomputed.
    if (getAccessController().isBaseFileProtected()) {
      ByteArrayOutputStream baosMan = new ByteArrayOutputStream();
      manifest.write(baosMan);    
      byte[] newBaseKey = Crypto.hash(
       baosMan.toByteArray(),getAccessController().getCryptoInfo().
       getHashSpec());      
      getAccessController().setBaseFilePassword(newBaseKey);
    }

    // The access control file is rewritten when the base file is protected or when a markup
    // password was added or removed.
    if (getAccessController().isBaseFileProtected() || updateAccessControl) {
      if (!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROTECTION_FILE)) {
        throw new IOException("invalid access to package file's access control");
      }
      FileOutputStream fos = new FileOutputStream(basePath + PackageFile.PKG_PROTECTION_FILE);
      getAccessController().saveAccessInfo(fos);
      fos.close();
    }

    
    // update the package file
    String docPath = markupPath;
    String deletedPath = null;
    if (existingFileEntry != null) // delete the existing file.
    {
      deletedPath = existingFileEntry.getPhysicalName();
    }
    // update the package file, pass the doc path and the old markup file to delete
    updatePackageFile(docPath, deletedPath);
    
    return true;
  }
  
  /**
   * Marks the markup with Original set to true, replacing any existing Original child; null passes
   * through unchanged.
   */
  private Property addOriginalMarkup(Property markup) {
    Property parent = markup;
    if (markup != null) {
      parent = addChildProperty( markup, "Original", "true");
    }
    return parent;
  }

  
  private Property addDocAuthorProperty(Property docProperty, String  docAuthor) 
  {
    // add the author to the markup
    return addChildProperty(docProperty, "CSI_DocAuthor", 
      docAuthor);
  }
  
  private Property addOfflineUserProperty(Property docProperty, String  docAuthor) 
  {
    // add the offlineDocAuthor info
    return addChildProperty(docProperty, "CSI_OfflineDocAuthor", 
      docAuthor);
  }
  
  /**
   * Returns a new Property instead of changing the given one. Every child with childName is
   * dropped and one new child is appended at the end: children A, Original, B plus Original=true
   * become A, B, Original=true. pkgProperty must be non-null.
   */
  private Property addChildProperty(Property pkgProperty, String childName, String childValue) 
  {
    // add or replace a child property
    Property[] children = pkgProperty.getChildren();

    ArrayList docChildren = new ArrayList();
    if (children != null)
    {
      for (int i = 0; i < children.length; ++i)
      {
        // drop an existing child with the same name
        if (!(children[i].getName().equals(childName)) )
        {
          docChildren.add(children[i]);
        }
      }
    }

    docChildren.add(
    new Property(childName, childValue));

    Property[] newChildren = (Property[]) docChildren.toArray(
      new Property[docChildren.size()]);

    
    // build a copy of the property with the new children
    Property markup = new Property(pkgProperty.getName(),
      pkgProperty.getValues(), newChildren);
    
    return markup;
  }
  
  public String[] getMarkups() {
    // Returns full paths of the physical markup files, for each manifest entry of type 1; the
    // manifest must return an array, even if empty.
    FileEntry[] files = manifest.getFileEntries(1);
    String[] markups = new String[files.length];
    for (int i = 0; i < files.length; ++i) {
      markups[i] = basePath + files[i].getPhysicalName();   
    }
    return markups;
  }
  
  public Property getMarkupList() {
    // Combines markup properties from property entries of type 1 with the GUI child of property 2.
    PropertyEntry[] markupProps = propertyFile.getPropertyEntries(1);
    Property guiProp = propertyFile.getProperty(2);
    Property[] props = null;

    int markupPropCount = 
      markupProps != null ? markupProps.length : 0;
    // With three markup entries and a property 2, the array holds four items, the GUI one last;
    // without property 2 it holds three.
    int totalCount = markupPropCount 
      + (guiProp != null ? 1 : 0);
    props = new Property[totalCount];
    for (int i = 0; i < markupPropCount; ++i) {
      props[i] = markupProps[i].getProperty();
    }
    if (guiProp != null) // do not add gui if never set.
    {
      // If property 2 has no GUI child, this last slot stays null.
      props[markupPropCount] = guiProp.getFirstChildWithName("GUI");
    }
    return new Property("CSI_Markups", props);
  }
  
  /**
   * Builds a fixed GUI property whose Display child lists seven column names, each with a numeric
   * text value.
   */
  private Property getMarkupGUIPropertyOrig() {
    Property column = new Property("CSI_DocName", "20");
    Property author = new Property("Author", "20");
    Property readOnly = new Property("Read Only", "10");
    Property title = new Property("Title", "20");
    Property date = new Property("Date", "20");
    Property type = new Property("Type", "20");
    Property baseVersion = new Property("Base Version", "20");
    Property[] display = new Property[] {
      column, author, readOnly, title, date, type, baseVersion };
    Property selected = new Property("Display", display);
    return new Property("GUI", new Property[] { selected });
  }
  
  /**
   * Reads the single CSI_DocName value; any exception is logged and null is returned, so callers
   * must be ready for a null name.
   */
  public static String getMarkupName(Property markupProp) {
    String markupName = null;
    try {
      markupName = markupProp.getSinglePropertyValue("CSI_DocName");
    } catch (Exception e) {
      getLogger().error( 
        "Can't get markup name for markup: " + markupProp, e);
    }
    return markupName;
  }
  
  /**
   * Finds the physical file of the type 1 manifest entry whose name matches the markup, reads it,
   * and decrypts it when authz is given. Returns null when there are no entries or no match, and
   * on any exception, which is logged.
   */
  public byte[] getMarkupData(Property markupProp, Authorization authz) {
    byte[] data = null;
    try {
      FileEntry[] files = manifest.getFileEntries(1);  
      if (files == null) return null;
     
      String markupName = getMarkupName(markupProp);
      String physicalName = null;
      
      for (int i = 0; i < files.length; ++i) {
        if (files[i].getFileName().equals(markupName)) {
          physicalName = files[i].getPhysicalName();
          break;
        }
      }
      
      if (physicalName != null) {
        // The physical name must pass the folder check before it is read; a failure is caught
        // below and yields null.
        if (!FileUtil.isValidFileInFolder(basePath, physicalName)) {
          throw new IOException("invalid access to package file's markup");
        }
        data = IOUtil.getFileDataInBytes(basePath + physicalName);
        data = decrypt(data, authz);
      }
    }
    catch (Exception e) {
      getLogger().error("Can not get markup data for markup: " + 
        getMarkupName(markupProp), e);
    }
    
    return data;
  }
  
  /**
   * Removes the markup from the property file and manifest first and returns false if either has
   * no entry for the name; only when both exist is any file touched.
   */
  public boolean deleteMarkup(Property pkgMarkup) throws IOException, GeneralSecurityException {
    String markupName = getMarkupName(pkgMarkup);
    if (!propertyFile.deletePropertyEntry(1, markupName)) 
      return false;
    
    FileEntry entry = 
      manifest.deleteFileEntry(1, markupName);
    if (entry == null) return false;
        
    // remove markup password (if any ) from accessInfo
    byte [] markupPassword = getAccessController().getMarkupPassword(markupName);
    if (markupPassword != null) {
      getAccessController().removeMarkupPassword(markupName);
    }
    
    // The manifest lost an entry, so the base key derived from its bytes is recomputed.
    if (getAccessController().isBaseFileProtected()) {
      ByteArrayOutputStream baosMan = new ByteArrayOutputStream();
      manifest.write(baosMan);    
      byte[] newBaseKey = Crypto.hash(
       baosMan.toByteArray(),getAccessController().getCryptoInfo().
       getHashSpec());      
      getAccessController().setBaseFilePassword(newBaseKey);
    }    
    
    // The package is rebuilt before the extracted files change; the old physical name is the
    // package entry removed, and the access control entry is replaced because a document was
    // removed.
    updatePackageFile(null, entry.getPhysicalName());
    
    if (entry != null) { // delete markup file
      String markupName2 = entry.getPhysicalName();
      if ((!FileUtil.isValidFileInFolder(basePath, markupName2))) {
        throw new IOException("invalid access to package file's markup");
      }
      String markupPath = basePath + markupName2;
      File file = new File(markupPath);
      // A markup file already missing from disk is not an error.
      if (file.exists()) {
        file.delete();
      }
    }
    
    // The property file and manifest on disk are saved after the package rebuild, from the same
    // in-memory state.
    if ((!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROPERTY))) {
      throw new IOException("invalid access to package file's properties");
    }
    String propPath = basePath + PackageFile.PKG_PROPERTY;
    FileOutputStream propOS = new FileOutputStream(propPath);
    propertyFile.write(propOS);
    propOS.close();
    
    if ((!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_MANIFEST))) {
      throw new IOException("invalid access to package file's manifest");
    }
    
    String manifestPath = basePath + PackageFile.PKG_MANIFEST;
    FileOutputStream manOS = new FileOutputStream(manifestPath);
    manifest.write(manOS);
    manOS.close();
    
    // Rewritten when the base file is protected or when the markup had a password that was removed
    // above.
    if (getAccessController().isBaseFileProtected() || markupPassword != null) {
      if (!FileUtil.isValidFileInFolder(basePath, PackageFile.PKG_PROTECTION_FILE)) {
        throw new IOException("invalid access to package file's access control");
      }
      FileOutputStream fos = new FileOutputStream(basePath + PackageFile.PKG_PROTECTION_FILE);
      getAccessController().saveAccessInfo(fos);
      fos.close();
    }
     
    return true;
  }
  
  /**
   * Without authz the bytes are returned as they are; otherwise they are read through a cipher
   * stream from createCipher(authz).
   */
  private byte[] decrypt(byte[] data, Authorization authz) throws IOException, GeneralSecurityException {
    if (authz == null)
    {
      return data;
    }
    
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    
    PackageFileCipher cipher = createCipher(authz);
    
   

    InputStream cis = cipher.getCipherInputStream(Cipher.DECRYPT_MODE,bis);
    
    // Reads the whole decrypted stream into memory.
    byte[] result = IOUtil.getByteData(cis);
    cis.close();
    
    return result;
  }
  
  /**
   * Rebuilds the package from the current in-memory manifest and property file. Entries are
   * encrypted with the cipher from the package authorization; without one they are written as they
   * are. The result goes to filePath plus ".updated" and then replaces the original.
   */
  private void updatePackageFile(String docPath, String deletedFile) 
    throws IOException, GeneralSecurityException {
  
    if ((!FileUtil.isValidFilePath(filePath))) {
      throw new IOException("invalid access to packagefile");
    }
    POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(filePath));

    InputStream is;
    
    PackageFileCipher cipher =  createCipher(authorization);
    if (docPath != null) {
      if (!FileUtil.isValidFilePath(docPath)) {
        throw new IOException("invalid access to package file");
      }
      File docFile = new File(docPath);
      is = getEncryptStream(cipher, new FileInputStream(docFile));
      // The entry is named after the file name alone, so a markup added from basePath plus its hex
      // name is stored under that hex name, the same name later passed as deletedFile.
      fs.createDocument(is, docFile.getName());
      is.close();
    }
    
    DirectoryEntry directory = fs.getRoot();
   
    if (deletedFile != null) {
      // deletedFile must name an existing entry; getEntry fails otherwise and nothing has been
      // written yet.
      Entry entry = directory.getEntry(deletedFile);
      entry.delete();
    }

    // Save the manifest to the package
    Entry entry = directory.getEntry(PackageFile.PKG_MANIFEST);
    entry.delete();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    manifest.write(baos);
    is = getEncryptStream(cipher, new ByteArrayInputStream(baos.toByteArray()));
    fs.createDocument(is, PackageFile.PKG_MANIFEST);
    
    // save the property file to the package
    entry = directory.getEntry(PackageFile.PKG_PROPERTY);
    entry.delete();
    // The buffer is reused, so it has to be cleared before the property file is written into it.
    baos.reset();
    propertyFile.write(baos);
    is = getEncryptStream(cipher, new ByteArrayInputStream(baos.toByteArray()));
    fs.createDocument(is, PackageFile.PKG_PROPERTY);

    // save the access control information 
    if (docPath != null || deletedFile != null) {
      // The access control entry is replaced only when a document was added or removed. It is written without
      // the cipher, because the protection file is read before any key is known.
      entry = directory.getEntry(PackageFile.PKG_PROTECTION_FILE);
      entry.delete();
      baos.reset();
      getAccessController().saveAccessInfo(baos);
      is = new ByteArrayInputStream(baos.toByteArray());
      fs.createDocument(is, PackageFile.PKG_PROTECTION_FILE);
    }
 
    // The new package is written beside the original, for example a.pkg becomes a.pkg.updated, so
    // the original survives if writing fails.
    String tempFilePath = filePath + ".updated"; 
   
    if ((!FileUtil.isValidFilePath(tempFilePath))) {        
      throw new IOException("invalid access to temporary package file");
    }

    // replace
    FileOutputStream os = new FileOutputStream(tempFilePath);
    fs.writeFilesystem(os);
    os.close();
    fs.close();

    if ((!FileUtil.isValidFilePath(filePath))) {   
      throw new IOException("can not delete original packagefile");
    }

    File packFile = new File(filePath);
    // The temporary file is renamed only after the original is deleted; if the delete fails, the
    // original stays and the update remains at the temporary path.
    if (packFile.delete()) {
      new File(tempFilePath).renameTo(packFile);
    }
  }
  
  private InputStream getEncryptStream(PackageFileCipher cipher, InputStream in) 
    throws GeneralSecurityException {  
    // A null cipher means no encryption: the input stream is returned unchanged.
    if (cipher == null) {
      return in;
    }
    
    return cipher.getCipherInputStream(Cipher.ENCRYPT_MODE, in);
  }

  private boolean isExtracted(String path) {
    // True only when both the extracted manifest and the extracted property file exist under the
    // path.
    String fileName = path + PackageFile.PKG_MANIFEST;
  
    File f = new File(fileName);
    if (f.exists() == false) {
      return false;
    }
    
    fileName = path + PackageFile.PKG_PROPERTY;
    f = new File(fileName);
    return (f.exists() != false);
  }
  
  /*
   * variable assignments: accessController, manifest and propertyFile.
   * returns true if all variables are successfully assigned.
   */
  public boolean init() throws IOException  {
    // init() reads only files already extracted to basePath and never opens the package itself.
    String docBasePath = basePath;
    
    /* if accessControl is null, then this is the first time to go through 
     * init(). therefore, its properties should be loaded (including manifest and propertyFile). 
     * if accessControl is not null, this instance's properties have been loaded already .
     */
    if (accessController == null) {
      /* resolve accessControl */
      String accessControlPath;
      // The protection file name must pass the folder check, or init() throws before anything is
      // loaded.
      if ((!FileUtil.isValidFileInFolder(docBasePath, PackageFile.PKG_PROTECTION_FILE))) {
        throw new IOException("Invalid access to protection file during packagefile initialization");
      }
      accessControlPath = docBasePath + PackageFile.PKG_PROTECTION_FILE;
      // Created only when missing, so after extract() the existing controller is kept.
      accessController = new AccessController(accessControlPath);
    }
    /* resolve (implicitly validate) manifest */
    if (manifest == null) manifest = loadManifest(docBasePath);
      
    /* resolve propertyFile */
    if (propertyFile == null) 
      propertyFile = loadProperty(docBasePath + PackageFile.PKG_PROPERTY);
     
    // Load failures of the manifest or property file are logged and show up only as a false
    // result, not as exceptions.
    return ((accessController != null) && (manifest != null) && 
            (propertyFile != null));
  }
  
  /**
   * Reads the extracted manifest in the format of the access controller's version, so
   * accessController must be set first. Any IOException, including a failed path check, is logged
   * and gives null.
   */
  private PackageFileManifest loadManifest(String docBasePath) {
    PackageFileManifest man = null;
    String manifestPath = docBasePath + PackageFile.PKG_MANIFEST;
    try {
      if ((!FileUtil.isExistingDirectory(docBasePath)) || 
        (!FileUtil.isValidFileInFolder(docBasePath, PackageFile.PKG_MANIFEST))) {  
        throw new IOException("invalid access to package file's manifest");
      }
      FileInputStream manifestIS = new FileInputStream(manifestPath);
      man = new PackageFileManifest( accessController.getVersion() );
      man.read(manifestIS);
      manifestIS.close();
    } 
    catch (IOException e) {
      getLogger().error("Can not load " + 
        manifestPath + " as package file's manifest", e);
      man = null;
    }
    
    return man;    
  }
  
  /**
   * Like loadManifest, it needs accessController for the version, and every IOException is logged
   * and turned into null.
   */
  private PackageFileProperty loadProperty(String propertyPath) {
    PackageFileProperty property = null;
    try {
      // The file must exist and the path must pass the FileUtil check before it is opened.
      if ((!FileUtil.hasFileLength(propertyPath, -1)) || 
        (!FileUtil.isValidFilePath(propertyPath))) {
        throw new IOException("invalid access to package file's property");
      }
      FileInputStream propertyIS = new FileInputStream(propertyPath);
      property = new PackageFileProperty( accessController.getVersion() );
      property.read(propertyIS);
      propertyIS.close();
    } catch (IOException e) {
      getLogger().error("Can not load " + 
        propertyPath + " as package file's property", e);
      property = null;
    }
    return property;
  }
  
  /**
   * Opens the file read-only and reports true only when its root holds a document entry named by
   * PKG_MANIFEST. Any failure, including a path that fails the check, gives false.
   */
  public static boolean isPackageFile(String docPath) {
    boolean value = false;
    try {
      POIFSFileSystem fs = null;
      if ((!FileUtil.isValidFilePath(docPath))) {
        throw new IOException("invalid access to package file");
      }

      try {
        fs = new POIFSFileSystem(new File(docPath), true);
      } catch (IOException e) {
        fs = null;
      }

      if (fs != null) {
        value = containsDocument(fs.getRoot(), PackageFile.PKG_MANIFEST);
        fs.close();
      }
    } catch (Exception e) {
      // cannot open document, return false
      getLogger().debug("Can't open " + docPath + " as a package file");
    }
    return value;
  }

  // the file system is closed even if extraction throws
  public int extract() throws IOException, GeneralSecurityException
  {
    // A path that fails the check raises an IOException that the catch below turns into NOT_PKG,
    // the same as a file that is not an OLE file.
    int extractState = NOT_PKG;
    String filePathname = filePath;
    POIFSFileSystem fs = null;

    try
    {
      if ((!FileUtil.isValidFilePath(filePathname)))
      {
        throw new IOException("invalid access to package file");
      }
      fs = new POIFSFileSystem(new File(filePathname), true);
    } catch (IOException e)
    {
      getLogger().debug("Can't open " + filePathname + " as an ole file");
      return NOT_PKG;
    }

    try
    {
      extractState = extract (fs);
    }
    finally
    {
      // Closed here because the helper below only reads from fs and never closes it.
      fs.close();
    }
    return extractState;
  }
  
  /**
   * Runs the unpack steps in order: access control entry, expiry, base password, then the manifest
   * and the remaining documents. Each early return reports why extraction stopped.
   */
  private int extract(POIFSFileSystem fs)
    throws IOException, GeneralSecurityException {
    String filePathname = basePath;
    Authorization authz = authorization;  
    int extractState = NOT_PKG; 
    
    // extract access control file
    String accessControlPath = filePathname + PackageFile.PKG_PROTECTION_FILE;
    if ((!FileUtil.isValidFilePath(accessControlPath))) {
      throw new IOException("invalid access to package file's access control");
    }
    
    // An access control file already extracted to basePath is reused; otherwise the entry is
    // copied out of the package without any cipher.
    if (!(new File(accessControlPath).exists()))
    {
      accessControlPath = extractDocument(fs,  filePathname, PackageFile.PKG_PROTECTION_FILE);
    }
    
    // A package without an access control entry is reported as NOT_PKG.
    if (accessControlPath == null) {
      return extractState;
    }

    // create access control
    accessController = new AccessController(accessControlPath);
    
    if (accessController.isExpired()) {
      return (extractState = PKG_EXPIRED);
    }
    
    // check access
    if (accessController.isBaseFileProtected()) {
      if (authz == null) {
        return (extractState = PKG_ACCESS_DENIED);
      }
      
      // These are the manifest entry's bytes as stored in the package, with no decryption, which
      // checkBaseAuthorization checks against the authorization.
      byte[] manifestData = extractDocumentData(fs, PKG_MANIFEST);
      if (manifestData == null) {
        return extractState;
      }
      
      //verify password if it is protected
      if (!accessController.checkBaseAuthorization(authz, manifestData)) {
        return (extractState = PKG_ACCESS_DENIED);      
      }
    }
    
    String manifestPath = filePathname + PackageFile.PKG_MANIFEST;
    if ((!FileUtil.isValidFilePath(manifestPath))) {
      throw new IOException("invalid access to package file's manifest");
    }
    
    // If an extracted manifest already exists, only the manifest is reloaded; the other documents
    // are not copied out again.
    if (!(new File(manifestPath).exists()))
    {
      // extractNonProtectionDocuments sets manifest.
      extractNonProtectionDocuments(fs, filePathname, authz);
    }
    else
    {
      manifest = loadManifest(filePathname); 
    }

    if (manifestPath == null) {
      return extractState;
    }

    // Reached once the expiry and password checks have passed.
    return PKG_EXTRACT_SUCCESS;
  }

  /**
   * Restores the manifest's recorded modification times on the extracted files of manifest types
   * 0, 4 and 3 and on every entry of type 2.
   */
  private void updateLastModified() {
    // update base, metafile and rendition last modified time
    updateEntryLastModified(manifest.getFileEntry(0));
    updateEntryLastModified(manifest.getFileEntry(4));	
    updateEntryLastModified(manifest.getFileEntry(3));

    // update Xrefs' last modified time
    FileEntry[] xrefs = manifest.getFileEntries(2);
    if (xrefs != null ) {
      for (int i = 0; i < xrefs.length; ++i ) {
        updateEntryLastModified(xrefs[i]);
      }
    }
  }
  
  private void updateEntryLastModified(FileEntry entry) {
    // Entries that are null, that record -1, or whose file is missing under basePath are skipped;
    // the file is found by its manifest file name, not its physical name.
    if (entry != null && entry.getLastModified() != -1) {
      String path = basePath + entry.getFileName();
      File file = new File(path);
      if (file.exists()) {
        file.setLastModified(entry.getLastModified());
      }
    } 
  }
  
  public DocID getBaseFileDocID() {
    // Fails if the manifest has no type 0 entry; the DocID also takes that entry's file name as
    // its document name.
    FileEntry fileEntry = manifest.getFileEntry(0);
    DocID docID = new DocID(fileEntry.getDocID());
    docID.setDocName(fileEntry.getFileName());
    return docID;
  }
  
  /**
   * Looks only at document entries directly under dir, skipping directories, and stops at the
   * first name match.
   */
  private static boolean containsDocument(DirectoryEntry dir, String name) 
  {
    boolean exists = false;
    for (Iterator iter = dir.getEntries(); iter.hasNext(); ) 
    {
      Entry entry = (Entry)iter.next();

      if (entry.isDocumentEntry() == false) continue;

      exists = entry.getName().equals(name);
      if (exists) break;
    }
    return exists;
  }

  /**
   * Works in two passes because extractDocument consults the manifest to choose output names: the
   * manifest is extracted and loaded first, then every other entry except the protection file.
   */
  private void extractNonProtectionDocuments(POIFSFileSystem fs, 
    String path, Authorization authz) 
    throws IOException, GeneralSecurityException {
   ArrayList entryList = new ArrayList();
   getAllDocuments(fs.getRoot(), entryList);

   // first, look for manifest file
   PackageFileCipher cipher = createCipher(authz);
   DocumentEntry entry = null;
  
   for (int i = 0; i < entryList.size(); ++i) {
     entry = (DocumentEntry)entryList.get(i);
     String name = entry.getName();
     if (PackageFile.PKG_MANIFEST.equals(name)) {
       extractDocument(entry, path, cipher);
       // Loaded from the decrypted copy just written under path.
       manifest = loadManifest(path);
       break;
     }
   }

   // If the manifest is missing or fails to load, no other document is extracted.
   if (manifest == null) return; // bad format.

   for (int i = 0; i < entryList.size(); ++i) {
     entry = (DocumentEntry)entryList.get(i);
     String name = entry.getName();
     if (PackageFile.PKG_PROTECTION_FILE.equals(name)) { // already extracted.
       continue;
     }
     if (PackageFile.PKG_MANIFEST.equals(name)) {
       continue;
     }
     extractDocument(entry, path, cipher);
   }
  }

  /**
   * Returns null when authz is null or yields no password data, and callers treat null as no
   * encryption. The cipher also needs the crypto info of accessController, which must be set.
   */
  private PackageFileCipher createCipher(Authorization authz) {
    if (authz == null) return null;
    PackageFileCipher cipher = null;
    byte[] password = AccessController.getPasswordData(authz);
    if (password != null) {
      cipher = new PackageFileCipher(
        password, getAccessController().getCryptoInfo());
    }
    return cipher;
  }
   
  
  /** Extracts an entry from an OLE file given a name and stores it in the path.
  * 
  *  @param fs The OLE file.
  *  
  *  @param path The folder where the extracted OLE entry will be stored.
  * 
  *  @param name The name of the entry to be found.
  * 
  *  @return String The pathname of the extracted document.
  * 
  *  @throws IOException Signals that an I/O exception has occurred.
  * 
  *  @throws GeneralSecurityException 
  */
  
  private String extractDocument(POIFSFileSystem fs, String path,
    String name) throws IOException, GeneralSecurityException {
    // Copies the named root entry out without any cipher; null comes back only when the lookup
    // yields no entry.
    DocumentEntry entry = getDocumentEntry(fs, name);
    String outName = null;
    if (entry != null) {
      outName = extractDocument(entry, path, null);
    }
    return outName;
 }
  
 private DocumentEntry getDocumentEntry(POIFSFileSystem fs, String name) 
   throws FileNotFoundException {
   // Looks only at the root directory, and the result is cast, so the name must refer to a
   // document entry.
   return (DocumentEntry)fs.getRoot().getEntry(name);
 }
 
 /**
  * Returns the entry's bytes exactly as stored, with no decryption.
  */
 private byte[] extractDocumentData(POIFSFileSystem fs, String name) 
   throws IOException {
   DocumentEntry entry = getDocumentEntry(fs, name);
   DocumentInputStream dis;
   dis = new DocumentInputStream(entry);
   byte[] result = IOUtil.getByteData(dis);
   dis.close();
   return result;
 }
  /* collect all entries of the directory */
  
  private void getAllDocuments(DirectoryEntry root, ArrayList entryList) 
    throws IOException {
   
    // Collects only the direct children of root; subdirectories are not descended into.
    for (Iterator iter = root.getEntries(); iter.hasNext(); ) {
      entryList.add((Entry)iter.next());
    }
  } 

  private String extractDocument(DocumentEntry entry, 
    String base, PackageFileCipher cipher) 
    throws IOException, GeneralSecurityException {

    // By default the output file keeps the entry name, so a markup stored under its hex name is
    // extracted under that same hex name.
    String docName = entry.getName();
    String outFileName = docName;
    // When the manifest has an entry for this name of type 0, 2, 3 or 4, the file is written under
    // the manifest's file name instead.
    if (manifest != null) {
      // documents of these types are stored under their original file names
      FileEntry fe = manifest.getFileEntry(docName);
      if (fe != null) {
        int type = fe.getType();
        if (type == 0 ||
            type == 2 ||
            type == 4 ||
            type == 3) {
          outFileName = fe.getFileName();
        }
      }
    } 

    // A null name or a name failing the folder check stops extraction with an IOException before
    // any file is created.
    if (outFileName == null || !FileUtil.isValidFileInFolder(base, outFileName)) {
      throw new IOException("invalid access to package file's document");
    }
    String outName = base + outFileName;

    OutputStream outStream = new FileOutputStream(outName);
    // Decryption is applied on the output side, so the package bytes are read raw and decrypted as
    // they are written to disk.
    if (cipher != null) { // outstream is de-crypted.
      outStream = cipher.getCipherOutputStream(Cipher.DECRYPT_MODE, outStream);
    }
       
    DocumentInputStream dis = new DocumentInputStream(entry);
    IOUtil.copyTo(dis, outStream, 1024);
    dis.close();
    outStream.close();
    return outName;
  }  

  
  /**
   * Maps each type 2 entry's file name to its full path under basePath; returns null, not an empty
   * map, when there are none.
   */
  public Map getXrefs() {
    FileEntry[] entryArray = manifest.getFileEntries(2);
    HashMap xrefsMap = null;
    if (( entryArray != null ) && ( entryArray.length > 0 )) {
      xrefsMap = new HashMap( entryArray.length );
      for (int i = 0; i < entryArray.length; i++ ) {
	xrefsMap.put( entryArray[i].getFileName(), 
	  basePath + entryArray[i].getFileName() );
      }
    }
    return xrefsMap;
  }
  
  public String getXRefFile( String refName ) {
    // A null name gives null; otherwise the first type 2 entry with a matching file name gives its
    // path under basePath.
    if (refName == null ) return null;
    FileEntry[] entryArray = manifest.getFileEntries(2);
    String xrefFile = null;
    if (( entryArray != null ) && ( entryArray.length > 0 )) {
      for (int i = 0; i < entryArray.length; i++ ) {
        if (entryArray[i].getFileName().equals(refName)) {
      	  xrefFile = basePath + entryArray[i].getFileName();
          break;
        }
      }
    }
    
    return xrefFile;    
  }
  
  /**
   * Returns null when there are no type 2 entries, so the base file is not listed either. With two
   * entries the array has three slots: indexes 0 and 1 for the entries and index 2 for the base
   * file.
   */
  public PAN_RESOURCEINFO[] getResourceInfos(  ) {
    FileEntry[] fileEntries = manifest.getFileEntries(2);
    PAN_RESOURCEINFO[] rscInfos = null;
    ResourceFile[] rscFiles;
    if (( fileEntries != null ) && ( fileEntries.length > 0 )) {
      rscInfos = new PAN_RESOURCEINFO[fileEntries.length+1];
      
      int i = 0;
      for (; i < fileEntries.length; ++i)  {
        int type = fileEntries[i].getResourceType();
        // The entry's resource type is used unless it is UNDEF_RES_TYPE, in which case the
        // manifest type of the entry takes its place.
        rscInfos[i] = new PAN_RESOURCEINFO(type != PackageFileManifest.UNDEF_RES_TYPE ? type : fileEntries[i].getType(),
            fileEntries[i].getFileName(), fileEntries[i].getFileName(), 1);
        String refFileName = fileEntries[i].getResolvedPath();
        // The resolved path falls back to the plain file name when the manifest has none.
        if (refFileName == null) { 
          refFileName = fileEntries[i].getFileName();
        }
        String filePath = basePath + fileEntries[i].getFileName();
        ResourceFile rscFile = new ResourceFile(refFileName, 0L, 0L, true, filePath);
        rscFiles = new ResourceFile[1];
        rscFiles[0] = rscFile;
        rscInfos[i].setResolvedFiles( rscFiles );
      }
      
      String baseName = this.getBaseFileName();
      // After the loop, i equals the number of entries, which is the extra last slot kept for the
      // base file.
      rscInfos[i] = new PAN_RESOURCEINFO(3, 
          baseName, baseName, 1);
      rscInfos[i].setResolvedPath(baseName);
      // getBaseFile may fall back to the type 4 name when the base file is missing on disk.
      rscInfos[i].setServerResolvedPath(this.getBaseFile());
    }		
	
    return rscInfos;
  }
  
  AccessController getAccessController() {
    return accessController;
  }
  
  /**
   * Looks up protection by markup name alone; a null name goes straight to the access controller.
   */
  boolean isMarkupProtected(Property  markup) {
    String markupName = getMarkupName(markup);
    return getAccessController().isMarkupProtected( markupName );
  }
  
  boolean checkMarkupAuthorization(Property markup, Authorization authz) 
    throws IOException, GeneralSecurityException 
  {
    String markupName = getMarkupName(markup);
    // The data is read with a null authorization, so these are the stored file bytes with no
    // decryption applied.
    byte[] markupData = getMarkupData(markup, null);
    return getAccessController().checkMarkupAuthorization( markupName, markupData, authz );
  }
  
  boolean isExpired() throws IOException {
    return getAccessController().isExpired();
  }
  
  public MarkupPolicy getMarkupPolicy(HashMap otsServers) 
    throws IOException {
    // The GUI property, when present, comes first, followed by each markup property in property
    // file order.
    ArrayList propertiesList = new ArrayList();
    Property markupGroup = propertyFile.getProperty(2);
    
    if (markupGroup != null) {
      Property guiProperty = markupGroup.getFirstChildWithName("GUI");
      if (guiProperty != null) {
        propertiesList.add(guiProperty);
      }
    }
    PropertyEntry[] markupProps = propertyFile.getPropertyEntries(1);
    
    if (markupProps != null) {
      for (int i = 0; i < markupProps.length; ++i) {
        propertiesList.add(markupProps[i].getProperty());
      }
    }
 
    Property[] properties = (Property[])propertiesList.toArray(new Property[propertiesList.size()]);
    MarkupPolicyGenerator policyGenerator = null;
    MarkupPolicy policy = null;
    
    String policyFile = getMarkupPolicyFile();
    // Without a type 6 manifest entry a default policy is built from the properties; otherwise the
    // policy file under basePath drives the generator.
    if ((policyFile == null) || policyFile.trim().equals("")) {
      policy = MarkupPolicyGenerator.createDefaultPolicy(properties);
    } else {
      policyGenerator = new MarkupPolicyGenerator(policyFile);
      policy = policyGenerator.getMarkupPolicy(otsServers, properties);
    }
    
    return policy;
  }
  
  private String getMarkupPolicyFile() {
    // Returns the physical file of the type 6 manifest entry, or null when there is none.
    FileEntry policyEntry = manifest.getFileEntry(6);
    String policyFilePath = null;
    
    if (policyEntry != null) {
      policyFilePath = basePath + policyEntry.getPhysicalName();
    }
    
    return policyFilePath;
  }
  
  private Property getIntelliStamp() {
    // Reads the physical file of the type 7 entry; null is returned when there is no entry, when
    // the path fails the check, or on any read error.
    FileEntry stampEntry = manifest.getFileEntry(7);
    String stampDefFile = null;
    
    if (stampEntry != null) {
      stampDefFile = basePath + stampEntry.getPhysicalName();
    }
    
    if (stampDefFile == null || !FileUtil.isValidFilePath(stampDefFile))
  	  return null;
      
    BufferedReader reader;
    
    try {
      StringBuffer buffer = new StringBuffer();
	    // The text encoding follows the package version, as in getStreamReaderForTextStream.
	    InputStreamReader isr = getStreamReaderForTextStream(new FileInputStream(
	        stampDefFile), 
	      accessController.getVersion());
      reader = new BufferedReader(isr);
      String aLine;
    
      while ((aLine = reader.readLine()) != null) {
        // Each line gets "\n" appended, so CRLF line ends become LF and the text always ends with
        // a newline.
        buffer.append(aLine + "\n");
      }
      reader.close();
	  isr.close();
      Property stampDef = new Property("CSI_IntelliStamp_Definition", buffer.toString());
      // The definition text is wrapped as the single child of a CSI_IntelliStamp property.
      return new Property("CSI_IntelliStamp", new Property[] { stampDef });
    } catch (IOException ioe) {
      PackageFile.getLogger().error("Error on reading intelli-stamp definition file");
      return null;
    }
  }
  
  public String getRenditionFile() {
    // Builds the path from the file name of the type 3 entry, or null when there is none.
    FileEntry renditionEntry = manifest.getFileEntry(3);
     
    String renditionFile = null;
    
    if (renditionEntry != null)  
      renditionFile = basePath + renditionEntry.getFileName();

      return renditionFile;
  }
  
  public String getRenditionFileName() {
    // Same type 3 entry, but only its file name, without basePath.
    FileEntry renditionEntry = manifest.getFileEntry(3);
     
    String renditionFile = null;
    
    if (renditionEntry != null)  
      renditionFile = renditionEntry.getFileName();
      
    return renditionFile;
  }
  
  public String getIntelliStampImageFile(String guid) {
    // The loop does not stop at a match, so when several type 8 entries share the name, the last
    // one wins.
    String imageFileName = null;
    FileEntry[] imageEntries = manifest.getFileEntries(8);
    
    if (imageEntries != null) {
      for (int i = 0; i < imageEntries.length; ++i) {
        if (imageEntries[i].getFileName().equals(guid)) {
          imageFileName = basePath + imageEntries[i].getPhysicalName();
        }
      }
    }
    
    return imageFileName;
  }
  
  /**
   * Each link of the chain is checked, so this returns null instead of failing before init() or
   * extract().
   */
  public HashSpec getHashInfo() {
    HashSpec hashInfo = null;
    if (getAccessController() != null) {
      if (getAccessController().getCryptoInfo() != null) {
        hashInfo = getAccessController().getCryptoInfo().getHashSpec();
      }
    }
    return hashInfo;
  }
  
  /**
   * Version 2 or higher selects UTF8; version 1 or lower gives an empty string, which means the
   * platform default charset.
   */
  private static String getTextContentEncoding(int version)
  {
	  if (version > 1){
		  return "UTF8";
	  }
	  return "";
  }
  
  /**
   * The empty-encoding case and a rejected encoding, which is logged, both fall back to a writer
   * using the platform default charset.
   */
  public static PrintWriter getPrintWriterForTextContent(OutputStream os, int version)
  {
	  try
	{
		String encoding = getTextContentEncoding(version);
		  if (encoding.length()>0){
			  return new PrintWriter(new OutputStreamWriter(os,encoding));
		  }
	}
	catch (UnsupportedEncodingException e)
	{
		  getLogger().error("Error constructing OutputStreamWriter with UTF8 encoding");
	}
	  return new PrintWriter(new OutputStreamWriter(os));

  }
  
  /**
   * Mirrors getPrintWriterForTextContent: UTF8 for version 2 and up, otherwise the platform
   * default, also after a rejected encoding.
   */
  public static InputStreamReader getStreamReaderForTextStream(InputStream is, int version)
  {
	  
	  try
	{
		String encoding = getTextContentEncoding(version);
		if (encoding.length()>0){
			return new InputStreamReader(is,encoding);
		}
	} catch (UnsupportedEncodingException e)
	{
		  getLogger().error("Error constructing InputStreamReader with UTF8 encoding");
	}
	return new InputStreamReader(is);

  }
  
}
