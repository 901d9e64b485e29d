package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSContext;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.UserProfile;
import com.melsanor.util.ArchiveUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Base for document sources. Subclasses must supply session authorization, remote file info, file
 * download, local file paths and markup save. Every other operation has a default that returns
 * null, does nothing or throws VueRemoteException.
 */
abstract class DataSource {
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
    private JVueSettings settings;
    private MarkupManager markupManager;
    
    public DataSource(JVueSettings settings, MarkupManager markupManager) {
	this.settings = settings;
	this.markupManager = markupManager;
    }
    
    protected static JVueLogger getLogger() {
	return logger;
    }

    protected JVueSettings getSettings() {
	return settings;
    }
    
    protected MarkupManager getMarkupManager() {
	return markupManager;
    }
    
    /**
     * Connect a ComfortView user session id to a DMS doc id
     * 
     * @param sessionID the session associated with the request to query the docid for
     * @param docid the docid to convert to a dms docid
     * @param auth optional ComfortView authorization
     * @return null if none
     * @throw DMSRemoteException if any dms information could not be retrieved due to an error on the dms
     */
    public DocID queryDMSDocID(SessionID sessionID, DocID docid, Authorization auth) throws DMSRemoteException {
        // The default maps nothing, so callers get null unless a subclass supplies a mapping.
        return null;
    }
   
    /**
     * Remove the ComfortView authorization associated with the given session id
     * 
     * @param sessionID the ComfortView session
     */
    public abstract void removeAuthorization(SessionID sessionID);
    
    /**
     * Associate a ComfortView authorization with the given session id
     * 
     * @param sessionID the session id
     * @param docid the ComfortView doc id containing who to associate with
     * @param auth the ComfortView authorization
     */
    public abstract void setAuthorization(SessionID sessionID, DMSContext docid, Authorization auth);

    /**
     * Update the associations for an old to a new sessionid for the associated context and authorizations
     * 
     * @param oldSessionID the old session id
     * @param newSessionID the new session id
     * @param context the context to associate the session with
     */
    public void updateSessionID(SessionID oldSessionID, SessionID newSessionID, DMSContext context) {
	//Do nothing
    }
    
    /**
     * Get DMS associated values for the DMSObject and the given properties. For example for a docid DMS will
     * return the datamodel properties for the document. For a folder DMS will return the properties of the
     * folder and potentially its API.
     * 
     * @param sessionID the session associated with the request
     * @param dmsContext the context to retrieve values for
     * @param toGet the properties to retrieve
     * @return the requested properties with updated values
     * @throws VueRemoteException if an error occurs while trying to get the properties 
     */
    public Property[] fileGetProperties(SessionID sessionID, DMSContext dmsContext, Property[] toGet) throws VueRemoteException {
	// A null request yields null rather than an empty array, and callers have to handle both.
	if (toGet == null) {
	    return null;
	}
	// The result keeps the order and length of the request. Each slot holds whatever
	// fileGetProperty returns, which can be null for an unsupported name.
	Property[] returnProperties = new Property[toGet.length];
	for (int i = 0; i < returnProperties.length; i++) {
		returnProperties[i] = fileGetProperty(sessionID, dmsContext, toGet[i]);
	}
	return returnProperties;
    }
    public Property[] fileGetProperties(SessionID sessionID, DMSContext dmsContext, String[] toGet) throws VueRemoteException {
        if (toGet == null) {
            return null;
        }
        Property[] returnProperties = new Property[toGet.length];
        for (int i = 0; i < returnProperties.length; i++) {
        	// Names are wrapped as bare properties so that both overloads go through the same
        	// per-property lookup.
        	returnProperties[i] = new Property(toGet[i]);
        }
        return fileGetProperties(sessionID, dmsContext, returnProperties);
    }
    
    public Property fileGetProperty(SessionID sessionID, DMSContext dmsContext, String toGet) throws VueRemoteException {
        return fileGetProperty(sessionID, dmsContext, new Property(toGet));
    }
	
    public Property fileGetProperty(SessionID sessionID, DMSContext dmsContext, Property toGet, UserProfile userProfile) throws VueRemoteException {
    	// The profile is dropped here. Subclasses that need it must override this overload.
    	return fileGetProperty(sessionID, dmsContext, toGet);
    }
  
    public Property fileGetProperty(SessionID sessionID, DMSContext dmsContext, Property toGet) throws VueRemoteException {
	// Only the symbol library property on a DocID is answered by default. Anything else, or a null
	// request, gives null.
	if (toGet != null &&  "CSI_SymbolLibraries".equals(toGet.getName()) && dmsContext instanceof DocID) {
	    return getSymbolLibraries(sessionID, (DocID)dmsContext);
	}
	return null;
    }
    
    public void fileSetProperties(SessionID sessionID, DMSContext dmsContext, Property[] toSet) throws VueRemoteException {
    }
    
    public void fileSetProperty(SessionID sessionID, DMSContext dmsContext, Property toSet) throws VueRemoteException {
        
    }
    
    /**
     * Multi-content documents need a separate cache key per content index, for example "k" at
     * index 2 becomes "k_MC_2". A null or single-content docid leaves the key unchanged.
     */
    public static final String getRemoteKey(String key, DocID docid) {
       if (docid != null && docid.isMultiContent()) {
           return key += "_MC_" + docid.getMultiContentIndex();
       }
       return key;
    }
        
    /**
     * @param sessionID the session associated with the request
     * @param docid the document to open
     * @param key the cache file name to look for or create
     * @param group an optional cache group
     * @param existingFileName an optional existing file name to use
     * @param cache the cache to use
     * @returns a existing or downloaded local file, null if the cache could not be accessed
     */
    protected String getDownloadedFile(SessionID sessionID, DocID docid, String key, String group, String existingFileName, Cache cache) throws VueRemoteException {
        String localFile = null;
        try {
            CacheFileOutputStream outputStream = null;
            // The key is made content-specific before any cache lookup, so that parts of one
            // multi-content document never share a cache entry.
            key = getRemoteKey(key, docid);
            RemoteFileInfo remoteFileInfo  = queryRemoteFileInfo(sessionID, docid);
            long date = remoteFileInfo.getDate();
            int size = remoteFileInfo.getSize();
            // A negative size means the remote size is unknown, so the cache can't validate
            // freshness and the file is always fetched again.
            if (size < 0 || !cache.isCached(key, date, size)) {
                if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Downloading " + ArchiveUtil.describe(key));
                    }
                if (group == null) {
                    localFile = cache.getFileCacheName(key, date, size, existingFileName);
                } else {
                    localFile = cache.getFileCacheName(group, existingFileName, key, date, size);
                }
                // A null name means the cache could not allocate a file. This is reported as an
                // error, not as the null return kept for RemoteException.
                if (localFile == null) {
                    throw new VueRemoteException("Unable to create cache file");
                }
                // Zero-length documents skip the lock and download and only create an empty cache
                // file stamped with the remote date.
                if (size == 0) {
                    // if size is 0 then just make sure the file exists
                    try {
                        new CacheFileOutputStream(cache, localFile, date).close();
                    } catch (Throwable t) {
                        throw new VueRemoteException("Unable to create empty file " + ArchiveUtil.describe(key), t);
                    }
                } else {
                    // queue the download so only one file transfer per Comfortview file item is going on at a time.
                    Object holder = null;
                    try {
                        holder = cache.getFileLock(key);
                    } catch (RemoteException e){
                        throw new VueRemoteException(e.getMessage());
                    }
                    // The first caller to find no lock creates it and downloads. Later callers go
                    // to the wait branch and then return the same local name once the download
                    // ends.
                    if (holder == null) {
                        try {
                            holder = cache.createFileLock(key);
                        } catch (RemoteException e2) {
                            throw new VueRemoteException(e2.getMessage());
                        }
                        getLogger().debug("locking download with " + holder + " downloading to " + localFile);
                        try {
                            outputStream = new CacheFileOutputStream(cache, localFile, date);
                            fileDownload(sessionID, docid, key, outputStream);
                        } catch (Throwable t) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e1) {
                                    getLogger().debug("Failed to close output stream for: " + localFile);
                                }
                            }
                            cache.deleteCacheFile(key);
                            if (t instanceof VueRemoteException) {
                                throw (VueRemoteException)t;
                            } else {
                                throw new VueRemoteException("Unable to download file " + ArchiveUtil.describe(key),  t);
                            }
                        } finally {
                            if (getLogger().isDebugEnabled()) {
                                getLogger().debug("  Notifying end of download " + ArchiveUtil.describe(key));
                            }
                            try {
                                cache.removeFileLock(key);
                            } catch (RemoteException e4) {
                                throw new VueRemoteException(e4.getMessage());
                            }
                        }
                    } else {
                        // Another thread holds the download lock for this key, so this one waits
                        // for it to finish instead of transferring the file again.
                        try {
                            cache.waitForFileInUse(key);
                        } catch (RemoteException e5) {
                            throw new VueRemoteException(e5.getMessage());
                        }
                    }
                }
            } else {
                localFile = cache.getLocalName(key);
                getLogger().debug("Using cache file " + localFile);
            }
        } catch (RemoteException e) {
            getLogger().error("Failed to download file: " + docid, e);
            return null;
        }
        return localFile;
    }
    
    /**
     * Query remote file info to make sure a fresh copy is downloaded if neccessary
     * 
     * @param sessionID the ComfortView session
     * @param docid the ComfortView doc id
     * @return the remote file info (date, size)
     * @throws VueRemoteException if any errors occur
     */
    protected abstract RemoteFileInfo queryRemoteFileInfo(SessionID sessionID, DocID docid) throws VueRemoteException;
    
    /**
     * Downloads file to the output stream.  This method is called while the cache file lock for the key is held.
     * 
     * @param clientSessionID the ComfortViw session 
     * @param docid the ComfortView doc id to download
     * @param key the associated cache key
     * @param downloadedFile the output stream to downalod to
     */
    protected abstract void fileDownload(SessionID clientSessionID, DocID docid, String key, OutputStream downloadedFile) throws VueRemoteException;
    
    /**
     * Return a local path to a file
     *
     * @param sessionID the session associated with the request
     * @param docid the document to open
     * @param cache the cache to use
     * @returns a local path to a downloaded or existing file
     */
    public abstract String getLocalFile(SessionID sessionID, DocID docid, Cache cache) throws VueRemoteException;
    
    /**
     * Downloads an IntelliStamp image and returns the local path
     * 
     * @param clientSessionID ComfortView session
     * @param docid document to get intellistamp image for
     * @param stampName
     * @param imageName
     * @param cache 
     * @return the local image path
     * @throws VueRemoteException if any errors occur
     */
    public String getIntelliStampImageFile(SessionID clientSessionID, DocID docid, String stampName, String imageName, Cache cache) throws VueRemoteException {
        return null;
    }

    public PAN_RESOURCEINFO[] downloadXrefs(SessionID sessionID, DocID docid, Cache cache) throws VueRemoteException {
	    // by default no x-references are downloaded
	    return null;
    }

    /**
     @return a local path to a downloaded or existing x-reference file
     */
    public abstract String getLocalXRefFile(SessionID sessionID, DocID docid, Cache cache) throws VueRemoteException;

    protected String createAttributeName(String docName, String suffix, String propName) {
        // Produces names of the form base&suffix:prop, for example "42&Markup:a_b".
        return docName + "&" + suffix + ":" + propName;
    }
    
    protected String getPropDocName(Property property) {
        //basic implementations tries to use the docname property, obviously the much simpler case is to just
        // use the property name but then we wouldn't support multi-level properties as well
        return property.getSinglePropertyValue("CSI_DocName");
    }

    /**
     * Get the base part of the cache file name that is common with the session.  This should
     * be overridden for two units that have separate sessions to point the cache files to the
     * same place.
     * 
     * @param sessionID
     * @param docid
     * @return
     */
    protected String getPropDocBaseName(SessionID sessionID, DocID docid) {
      //first unique part of the file name,  the session id
        return "" + sessionID.getSessionID();
    }
    
    protected String createPropDocFileName(SessionID sessionID, DocID docid, Property property, String suffix) throws VueRemoteException {
        return createPropDocFileName(sessionID, docid, property, suffix, false, true);
    }
    
    protected String createPropDocFileName(SessionID sessionID, DocID docid, Property property, String suffix, boolean replaceDot, boolean replaceSession) throws VueRemoteException {
        String part1 = "";
        try {
            String docName = getPropDocName(property);
            if (replaceDot) {
                // A null doc name throws here and falls into the hashCode branch below.
                part1 = docName.replace('.', '_');
            } else {
                part1 = docName;
            }
        } catch (Exception e) {
            //no doc name available
            getLogger().warn("Property has no name, using hashcode", e);
           part1 = "" + property.hashCode();
        }
       // With replaceSession set, subclasses can point the cache files of separate sessions to the
       // same place through getPropDocBaseName. Otherwise the raw session id keeps the names per
       // session.
       return createAttributeName(replaceSession ? getPropDocBaseName(sessionID, docid) : ("" + sessionID.getSessionID()), suffix, part1);  //try to make unique file name
    }
    
    protected String getCacheFilePath(SessionID sessionID, DocID docid, Property property, String suffix, Cache cache) throws RemoteException, VueRemoteException {
        // Property cache files use date 0 and size -1, meaning no remote version to check against.
        return cache.getFileCacheName(createPropDocFileName(sessionID, docid, property, suffix, true, false), 0, -1, null);
    }
    
    protected String createMarkupFileName(SessionID sessionID, DocID docid, Property markupItem) throws VueRemoteException {
        return createPropDocFileName(sessionID, docid, markupItem, "Markup", true, false);
    }
    
    /**
     * Make sure the markup item has a local cache file assigned that exists
     */
    public String getMarkupCacheFile(SessionID sessionID, DocID docid, Property markupItem, Cache cache) throws VueRemoteException {
        String itemCacheName = null;
        try {
            // A null return from this method means the cache lookup failed. The failure is logged,
            // not thrown.
            itemCacheName = cache.getFileCacheName(createMarkupFileName(sessionID, docid, markupItem), 0, -1, null);
        } catch (RemoteException e) {
            getLogger().error("Failed to get markup cache file: " + markupItem, e);
        }
        return itemCacheName;
    }
    
    /**
     * Write the gzipped input data to the output file,  defaults to saving to the file system.  Assumes
     * data is smaller than 2GB
     * 
     * @param gzippedData GZipped data to unzip
     * @param fileName the file name to save to, full path
     * @param cache to save markup files to
     * @throws IOException
     */
    public void saveMarkupDataToFile(byte[] gzippedData, String fileName, Cache cache) throws IOException {
        // The path is checked before any stream is opened, so a rejected name never creates or
        // truncates a file.
        if (!FileUtil.isValidFilePath(fileName)) {
            throw new IOException("Invalid access to markupdata file");
        }
        OutputStream os = null;
        if (cache != null) {
            // When a cache is given, the write goes through it with date -1. Otherwise the file is
            // written directly to the file system.
            os = new CacheFileOutputStream(cache, fileName, -1);
        } else {
            os = new FileOutputStream(fileName);
        }
        InputStream is = new ByteArrayInputStream(gzippedData);
        // The stream is closed only when the copy succeeds. If the gunzip or the copy throws, it
        // is left open.
        Downloader.copyTo(new GZIPInputStream(is), os);
        os.close();
    }
    
    public Property fileMarkupGetList(SessionID sessionID, DocID docid, boolean headersOnly) throws VueRemoteException {
	return fileMarkupGetList(sessionID, docid);
    }
    
    public Property fileMarkupGetList(SessionID sessionID, DocID docid) throws VueRemoteException {
        return null;
    }
    
    public boolean fileMarkupExists(SessionID sessionID, DocID docid, Property markupItem, Cache cache) throws VueRemoteException {
        String rawMarkupItem = fileMarkupOpen(sessionID, docid, markupItem, cache);
        // An item counts as present only if its opened content is non-blank. The default
        // fileMarkupOpen throws, so a subclass must override it.
        if (rawMarkupItem == null || rawMarkupItem.trim().equals("")) {
            return false;
        }
        return true;
    }
    
    public String fileMarkupOpen(SessionID sessionID, DocID docid, Property markupItem,  Cache cache) throws VueRemoteException {
        throw new VueRemoteException("Not Implemented");
    }
    
    /**
     * Caller is responsible for gunzipping data
     * 
     * @param sessionID
     * @param docid
     * @param markupItem
     * @param cache
     * @return
     * @throws VueRemoteException
     */
    public byte[] fileMarkupData(SessionID sessionID, DocID docid, Property markupItem,  Cache cache) throws VueRemoteException {
        throw new VueRemoteException("Not Implemented");
    }

    public abstract Property fileMarkupSave(SessionID sessionID, String realId, DocID docid, Property markupItem, byte[] zippedMarkupData) throws VueRemoteException; 
        
    protected SymbolManager getSymbolManager() {
        return getMarkupManager().getSymbolManager();
    }
    
    public Property getSymbolLibraries(SessionID sessionID, DocID docid) throws VueRemoteException {
        Property[] libraries;
        try {
        	libraries = getSymbolManager().getLibraries();
        } catch (Throwable t) {
            throw new VueRemoteException("Exception caught in getSymbolLibraries()", t);
	}
        return new Property("CSI_SymbolLibraries", libraries);
    }
    
    public MarkupPolicy getMarkupPolicy(SessionID sessionID, DocID docid, HashMap request) throws VueRemoteException {
	return null;
    }
    
    /**
     * Get a property object associated with a document property
     * 
     * @param sessionID the session
     * @param context the context
     * @param doc the document
     * @param property the property to retrieve the object for
     * @return the object, otherwise null
     * @throws VueRemoteException if any error occurs
     */
    public Object fileGetPropertyObject(SessionID sessionID, DMSContext context, Document doc, Property property) throws VueRemoteException {
	if (property == null) {
	    return null;
	}
	// Only SymbolLibrary properties resolve to an object by default.
	if ("SymbolLibrary".equals(property.getName())) {
	    return getSymbolManager().getSymbolLibraryObject(doc, property);
	}
	return null;
    }
    
    public void fileDeletePropertyObject(SessionID sessionID, DocID docid, Property property) throws VueRemoteException {
        throw new VueRemoteException("Not supported yet");
    }
    
    public Property fileSave(SessionID sessionID, DMSContext context, InputStream fileInput, Property[] toSave ) throws VueRemoteException {
        throw new VueRemoteException("Not supported");
    }

    /**
     * Get the passed in authorization, if necessary
     * @param clientSessionID comfortview session
     * @param docid the remote dmsid
     * @return string representing the authentication information, null otherwise
     * @throws UnsupportedEncodingException  if any errors occur
     */
    public String getAuthorization(SessionID clientSessionID, DocID docid) throws UnsupportedEncodingException {
        getLogger().debug("getAuthorization in DataSource method called. Check why DMSDataSource.getAuthorization did not get called");
	    return null;
    }
    
    public void createMetafile(Document document, Session session, DocID docid, boolean uploadMetafile, Cache cache) {
        // If a metafile for this document was created locally,
        // it may be uploaded to the remote server
    	
    	// We synchronize on the metafile path to avoid
		// creating multiple versions of the same file
    	String metafileLocalPath = "";
        try{ 
	        metafileLocalPath = document.getMetafileName();
	        // Loops until this thread either takes the metafile lock or has waited out another
	        // thread's lock. This keeps concurrent creation of the same metafile apart.
	        while ( true ) { 
	        	if (cache.getFileLock(metafileLocalPath) == null) {
	        		//If its the first to lock it locks it
	        		if (cache.createFileLock(metafileLocalPath) == null) {
	        			cache.waitForFileInUse(metafileLocalPath);
	        		}
	        		break;
	        	} 
	        	//wait for the file to finish being locked
        		getLogger().debug("Waiting for lock on Metafile ");
        		cache.waitForFileInUse(metafileLocalPath);
        		getLogger().debug("Waiting for lock on Metafile DONE ");
	        }
	        try{
	            // Upload and cache registration happen only if the document actually produced a
	            // new metafile.
	            boolean createdMetafile = document.createMetafile();
	            getLogger().debug("Metafile creation finished: creation = " + createdMetafile);
	            if (createdMetafile) {
	                RemoteFileInfo updatedMetafileInfo = null;
	                if (uploadMetafile) {
	                	CacheFileInputStream cfis = new CacheFileInputStream(cache, metafileLocalPath, true, false);
	                	try{
	                		updatedMetafileInfo = saveMetafile(session.getSessionID(), docid, cfis);
	                	} finally{
	                		// The input stream is closed even when the upload throws.
	                		cfis.close();
	                	}
	                }
	                updateMetafile(session.getSessionID(), docid, metafileLocalPath, updatedMetafileInfo, cache);
	            }
	        } catch (VueRemoteException vre) {
	            getLogger().error("Error creating + uploading Metafile: ", vre);
	        } finally{
	        	try{
	        		cache.removeFileLock(metafileLocalPath);
	        		getLogger().debug("Removed Lock on Metafile");
	        	} catch( RemoteException e ) {
	        		getLogger().error("Failed to remove lock on Metafile: " + metafileLocalPath, e);
	        	}
	        }
        } catch (IOException ioe) {
            getLogger().error("Failed to get, create or wait for lock on Metafile: " + metafileLocalPath, ioe);
        	try{
        		cache.removeFileLock(metafileLocalPath);
        	} catch( RemoteException e ) {
        		getLogger().error("Failed to remove lock on Metafile: " + metafileLocalPath, e);
        	}
        }
    }

    
    /**
     * Upload this metafile as a remote resource for the document.
     * @param sessionID session info
     * @param docid document being updated
     * @param stream the openend stream for reading the metafile
     * @return information about the newly uploaded metafile, null if none
     */
    protected RemoteFileInfo saveMetafile(SessionID sessionID, DocID docid, InputStream stream) throws VueRemoteException {
        return null; //do nothing by default
    }

    private void updateMetafile(SessionID sessionID, DocID docid, String localMetafileName, RemoteFileInfo metafileUpload, Cache cache) throws VueRemoteException {
        //register the local metafile as the cached copy of the document's metafile
        try {
            String oriKey;
            // DMS documents are keyed by DMS id and others by original URL, with the metafile
            // suffix added.
            if (docid.isDMS()) {
                oriKey = docid.getDMSDocID() + Cache.CSI_METAFILE_CACHE;
            } else {
                oriKey = docid.getOriginalUrl() + Cache.CSI_METAFILE_CACHE;
            }
            String realKey = getRemoteKey(oriKey, docid);
            
            String currentMetafile = cache.getLocalName(realKey);
            // The file is registered only if it is still the cache's current entry for this key
            // and exists on disk. A metafile replaced in the meantime is ignored.
            if (currentMetafile != null && currentMetafile.equals(localMetafileName) && cache.fileExists(localMetafileName, -1)){
                //make sure the file exists before we make it real
                long date;
                int size;
                if (metafileUpload != null) {
                    date = metafileUpload.getDate();
                    size = metafileUpload.getSize();
                } else {
                    // With no upload, date 0 and the local file length are used. The long is cast
                    // to int, so files of 2GB or more would overflow.
                    date = 0;
                    size = (int)cache.getLocalFileLength(localMetafileName);
                }
                // Empty or overflowed sizes are never registered as a cached metafile.
                if (size > 0) {
                    cache.getFileCacheName(realKey, Cache.CSI_METAFILE_CACHE, realKey, date, size);
                }
            }
        } catch (RemoteException re) {
            getLogger().error("Failed to update metafile for document: " + docid, re);
        }
    }
    
    /**
     * Download the metafile of a document
     * @param sessionID session information
     * @param docid the document to download
     * @param metafileName the metafile name
     * @param cache the cache to use
     * @throws com.melsanor.core.VueRemoteException if any errors occur
     */
    protected void downloadMetafile(SessionID sessionID, DocID docid, String metafileName, Cache cache) throws VueRemoteException {
        //default do nothing
    }

    protected String getLastPath(String path) {
        //Handles unix and dos
        return path.substring(0, Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) + 1);
    }

    protected String getFileName(String path) {
        int index = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) + 1;
        // With no separator the index is 0 and the whole path is returned, so "x.txt" stays
        // "x.txt".
        if (index > 0) {
        	return path.substring(index);
        } else {
        	return path;
        }
    }

    protected PAN_RESOURCEINFO resolveResource(SessionID id, DocID docId, PAN_RESOURCEINFO resInfo, UserProfile profile, Cache cache) {
	return null;
    }
}
