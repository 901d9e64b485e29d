package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;
import com.melsanor.io.VueBaOutputStream;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.Tagger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Maintains a cache of the most recently used files.
 * Oldest files are deleted when the cache size exceeds the threshold.
 */
public class CacheImpl implements Cache {

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.cache");

    static final String extractedDirSuffix = ".extracted";
    private static final String profileFileName = "cache.map";

    /** Every *dumpThreshold* updates: update the profile (cache.map) */
    private static final int dumpThreshold = 20;
    /** Number of cached files to be deleted when reaching maximum number of files */
    private static final int deleteBatchSize = 10;
    // Threshold of the maximum number of cache files
    private static final int minMaxNumFiles = 1000;
    // Threshold of the maximum size of cache ( 1048576 bytes = 1 megabyte)
    private static final int minMaxSizeMb = 50;
    private static final long bytesPerMegabyte = 1024*1024;

    private final boolean forceAscii;

    /**
     * LinkedHashMap<remote, CacheEntry>
     * Got to keep an extra index of the oldest file.
     * Use a LinkedHashMap to provide access by key and keep
     * track of access order.
     */
    private LinkedHashMap entries = new LinkedHashMap();

    private long maxSize = minMaxSizeMb * bytesPerMegabyte;
    private long maxNumFiles;

    /** # of days to keep a file since last access to be in the cache */
    private int entryMaxLifeTime;

    private double deleteThreshold = 0.3; /* 30% */
    private long cacheSize = 0; // bytes
    private int pendingUpdates = 0;
    private String cacheDir;
    private long tempCounter = 0;
    private String hostAddress = null;    // host:port
    private Timer maintenanceTimer;

    /**
     * Table of (Object=remote_client_file_name , FileLock)
     * used synchronize file transfers
     */
    private Hashtable fileLocks = new Hashtable();

    /**
     * The number of millis after which a lock is considered to be stale and
     * can be removed, if its size hasn't changed since its last checkup.
     */
    private static final int fileLockTimeoutMs = 10*60*1000;

    private RemoteObjectList remoteObjects = new RemoteObjectList();

    /**
     * @param settings JVueSettings
     * @throws InstantiationException if failed to initiate the cache
     */
    public CacheImpl(JVueSettings settings) throws InstantiationException, RemoteException {

        cacheDir = settings.getCacheDir();
        if ( !FileUtil.isValidFolderName(cacheDir) ) {
            getLogger().error("Invalid Cache Directory :" + cacheDir);
            throw new RemoteException("Invalid Cache Directory :" + cacheDir);
        } else {
            // Try and create the cache directory if it does not exist
            try {
                File file = new File(cacheDir);
                if ( !file.isDirectory() ) {
                    file.mkdirs();
                }
            } catch( Exception ex ) {
                getLogger().error("Invalid Cache Directory :" + cacheDir);
                throw new RemoteException("Invalid Cache Directory :" + cacheDir, ex);
            }
        }
        forceAscii = settings.getCacheForceAscii() != 0;

        // Settings below the minimums are raised, not rejected: size at least 50 MB, file count at
        // least 1000, lifetime at least 1 day.
        int intSize = settings.getCacheSize();
        if (intSize < minMaxSizeMb) {
            intSize = minMaxSizeMb;
        }
        setMaximumSize(intSize);

        maxNumFiles = settings.getCacheMaxNumFiles();
        if (maxNumFiles < minMaxNumFiles) {
            maxNumFiles = minMaxNumFiles;
        }

        entryMaxLifeTime = settings.getCacheEntryMaxLifeTime();
        if (entryMaxLifeTime < 1) {
            entryMaxLifeTime = 1;
        }

        // Runs before hostAddress and the timer are set.
        initiateCache();

        String hostName = settings.getHostName();
        int rmiPort = settings.getRMIPort();
        hostAddress = hostName + ":" + rmiPort;

        startMaintenanceTaskTimer();
   }

    static JVueLogger getLogger() {
        return logger;
    }

    /**
     * Check whether all required components for the cache are in place,
     * if not, initiate the cache.
     * @throws InstantiationException if failed to initiate the cache.
     */
    private void validateCacheProfile() throws InstantiationException {
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
            // With no map on disk, initiateCache resets entries, size and tempCounter to empty and
            // writes a fresh map. Each call also adds one more shutdown hook.
            initiateCache();
        } else { // check for the existence of the cache database.
            File map = new File(getProfileName());
            if (!map.exists()) {
                initiateCache();
            }
        }
    }

    /**
     * Validate the cache files on the disk to ensure all existing files
     * on the disk will have a coresponding database entry (in memory), otherwise
     * might not be deleted even when running out of cache capacity. If it is
     * not registered with the server, it shouldnt occupy space on the server.
     * If it is registered, then it must exist on the disk.
     */
    private void validateCacheFilesOnDisk() {
        // validate cached files which don't have a entry in memory and delete it
        final HashSet localFiles = new HashSet();
        Iterator iter = entries.values().iterator();
        while (iter != null && iter.hasNext()) {
            Object cacheEntry = iter.next();
            if (cacheEntry != null) {
                localFiles.add(((CacheEntry)cacheEntry).getLocal());
            }
        }
        // The set of local paths is built on the calling thread. The walk runs on its own thread
        // without the cache monitor.
        new Thread("Deleting files not belong to Server cache") {
            public void run() {
                validateCacheFilesOnDisk(new File(cacheDir), localFiles);
            }
        }.start();
    }

    private void validateCacheFilesOnDisk(File dir, HashSet localFiles) {
        if (dir != null && dir.exists()) {
            File[] subFiles = dir.listFiles();
            for (int i=0; i < subFiles.length; ++i) {
                if (subFiles[i].isDirectory()) {
                    validateCacheFilesOnDisk(subFiles[i], localFiles);
                } else if (!subFiles[i].getAbsolutePath().equals(getProfileName())) {
                    // Matching is by exact path string, so an entry's local path must equal
                    // File.getAbsolutePath() of the disk file, or the file is deleted.
                    if (!localFiles.contains(subFiles[i].getAbsolutePath())) {
                        // this file does not belong to the cache
                        getLogger().debug("Deleting " + subFiles[i].getAbsolutePath() + " because it does not belong to any cache entry.");
                        subFiles[i].delete();
                    }
                }
            }
            // remove the directory if it is now empty
            File[] remainingFiles = dir.listFiles();
            // Folders emptied by the sweep are removed too. A null listing counts as empty.
            if (remainingFiles == null || remainingFiles.length==0) {
                dir.delete();
            }
        }
    }


    /**
     * Called by the constructor to initiate the cache
     * @throws InstantiationException if failed to initiate the cache
     */
    private void initiateCache() throws InstantiationException {
        try {
            readProfile();
            validateCacheFilesOnDisk();
        } catch (Exception ex) {
            initialValues();
            try {
                dumpProfile();
            } catch (Exception e) {
                throw new InstantiationException("Unable to write new cache database");
            }
        }
        addShutdownHook();
    }

    /**
     * Add Shutdown hook which will be executed when JVM exits gracefully
     * Cache will be dumped and cleanup timer stopped.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("Cache Profile Dumper Shutdown Hook") {
            public void run() {
                // Writes the map regardless of the pending count.
                dumpProfile();
                stopCleanupTimer();
            }
        });
    }

    /**
     * initial the values
     */
    private void initialValues() {
        tempCounter = 0;
        cacheSize = 0;
        entries = new LinkedHashMap();
    }

    /** set the maximum size of the cache, in MB. Will be converted to bytes */
    public synchronized void setMaximumSize(int megabytes) throws RemoteException {
        // int times the long constant is computed in long, so there is no int overflow: 50 gives
        // 52428800 bytes.
        maxSize = megabytes*bytesPerMegabyte;
    }

    /** set the percentage of cache that will be deleted when cache is full */
    public synchronized void setDeleteThreshold(double threshold) throws RemoteException {
        // Values outside the open range 0 to 1 are ignored without error, and the current
        // threshold stays.
        if ( (threshold <= 0) || (threshold >= 1) ) {
            return;
        }
        this.deleteThreshold = threshold;
    }

    /** clear the cache */
    public synchronized void clearCache() throws RemoteException {
        File profileFile = new File(getProfileName());
        profileFile.delete();
        // Evicts from the oldest end until at least maxSize bytes are counted or the map is empty.
        // The map file is deleted first; validateCacheProfile later recreates it through
        // initiateCache.
        delete(maxSize);
        tempCounter = 0;
    }

    /**
     * get name of a cached file in the disk. Will return null if not found.
     * Equivalent to calling getLocalName(remote, false)
     *
     * @param remote unique identifier for the cached file.
     * @return absolute path to the file in the cache
     */
    public synchronized String getLocalName(String remote) throws RemoteException {
        return getLocalName(remote, false);
    }

    /**
     * get name of a cached file in the disk. Will return null if not found
     *
     * @param remote unique identifier for the cached file.
     * @param ignoreSize if true, return file regardless of what its size is
     * @return absolute path to the file in the cache
     */
    public synchronized String getLocalName(String remote, boolean ignoreSize) throws RemoteException {
        if ( remote != null ) {
            CacheEntry entry = getEntry(remote);
            if (entry != null) {
                String local = entry.getLocal();
                // -1 asks fileExists to ignore the length. Otherwise the disk file must have the
                // recorded size.
                int reqSize = ignoreSize ? -1 : entry.getSize();
                if (local != null && fileExists(local, reqSize) ) {
                    return local;
                }
            }
        }
        return null;
    }

    public RemoteFileInfo getRemoteFileInfo(String remote) throws RemoteException {
        if (remote != null) {
            CacheEntry entry = getEntry(remote);
            if (entry != null) {
                return new RemoteFileInfo(entry.getSize(), entry.getDate());
            }
        }
        return null;
    }
    /**
     * @return extraction directory, always ending with File.separator
     */
    public String getExtractionDir(String remote, boolean returnAbsolute) throws RemoteException {
        // getLocalName checks the size, so a file whose length differs from its entry ends in the
        // exception below.
        String localName = getLocalName(remote);
        if (localName != null) {
            File f = new File(localName).getParentFile();
            if (f != null && f.canWrite()) {
                // "/c/5/temp5/a.dwg" gives "/c/5/temp5/a.dwg.extracted/" when absolute, or
                // "a.dwg.extracted/" otherwise.
                String dir = localName + extractedDirSuffix;
                if (FileUtil.isValidFolderName(dir)) {
                    File extractDir = new File(dir);
                    if (!extractDir.exists()) {
                        getLogger().debug("Extraction directory " + dir + " doesn't exist, creating.");
                        extractDir.mkdir();
                    }
                    // return either the full path or the directory name only
                    if (returnAbsolute) {
                        return extractDir.getAbsolutePath() + File.separator;
                    } else {
                        return extractDir.getName() + File.separator;
                    }

                }
            }
        }
        // Reached when the file is not cached, its folder is not writable or the name is invalid.
        throw new RemoteException("Can't create extraction directory within parent directory of " +
                localName);
    }

    /**
     * This is used to bypass the caching mechanism and should only be used if file does not need
     * to be transferred over the network.
     */
    public synchronized boolean isTooBigToBeCached(int size) throws RemoteException {
        // Only a size strictly above maxSize counts. The int is compared as a long.
        if (maxSize < size) {
            return true;
        }
        return false;
    }


    /**
     * check if a file is already in the cache
     * @param remote path (excluding host:port) of file such as proj1/seq1.dwg
     * @param expectedDate compare with date of file in cache. If alleged to be
     * newer than cached file, will assume it is not in the cache.
     */
    public synchronized boolean isCached(String remote, long expectedDate, int expectedSize)
            throws RemoteException {
        CacheEntry entry = getEntry(remote);
        if (entry == null) {
            return false;
        }
        // make sure local file exists on disk
        if (fileExists(entry.getLocal(), entry.getSize()) &&
                (expectedDate <=entry.getDate() && expectedSize == entry.getSize())) {
            return true;
        }
        return false;
    }

    /** Gets absolute file name in the cache that corresponds to the local file name.
     * If local file name doesn't exists in the cache, the method only returns search result after 
     * the directory has been searched
     * @param robustKey key of file to lookup, used to keep track of file date and size
     * @param localFileName Name of local file that will be substituted. must be relative path ex. lib/ceas.eng, not ceas.eng as some xrefs dont go to root
     * @param containerFileName used to scan for other xrefs. (*.dwg *.dgn)
     * @return absolute cache file name
     */
    public synchronized String getFileCacheName(String robustKey, String localFileName, String containerFileName,
            long expectedDate, int expectedSize) throws RemoteException {

        try {
            validateCacheProfile();
        } catch (InstantiationException ie) {
             getLogger().error("Error while validating cache profile", ie);
             return null;
        }

        String cachedFileName =null;

        CacheEntry entry = getEntry(robustKey);
        // if local file exists in cache then
        if (entry == null) { // make sure calling getFileCacheName() first will add a record and a file to the cache
            // A missing container entry is created first, with date 0 and size -1, so that a
            // cached file, and with it a folder, exists to hold the reference.
            getFileCacheName(robustKey, 0, -1, null);
            entry = getEntry(robustKey);
        }
        if (entry == null) {  // although it should not happen...
            return null;
        }

        // get the cache directory info from the file in cache containing
        // the references

        if (localFileName == null) {
            localFileName = FileUtil.sanitizeFileName(getShortName(containerFileName));
        }

        String containerInCache = entry.getLocal(); // getdir
        // This local cacheDir shadows the field of the same name. It is the folder of the
        // container's cached file, with its trailing separator: "/c/5/temp5/a.dwg" gives
        // "/c/5/temp5/", so "lib/x.dwg" is cached as "/c/5/temp5/lib/x.dwg".
        String cacheDir = containerInCache.substring(0,containerInCache.lastIndexOf(File.separator)+1);

        // set for return at end of method
        cachedFileName = cacheDir+localFileName;  // full path to cache entry
        if (!FileUtil.isExistingDirectory(cacheDir)  ||
            !FileUtil.isValidFileInFolder(cacheDir, localFileName) ) {
            getLogger().error("Error while creating cachefile name" + cachedFileName);
            return null;
        }

        // The reference entry is keyed by containerFileName, not by robustKey; robustKey only
        // locates the folder. An existing entry is pointed at the new name instead of being added
        // again.
        CacheEntry existingRefEntry = getEntry(containerFileName);
        if (existingRefEntry == null) {
            update(containerFileName, cachedFileName, expectedDate, expectedSize);
        } else {
            existingRefEntry.setLocal(cachedFileName);
            existingRefEntry.setDate(expectedDate);
            setEntrySize(existingRefEntry, expectedSize);
            updateCacheDatabase();
        }

        return cachedFileName;
    }

    // For special handling case of when current converted file does not have def file.
    // Go to directory of that file to search for files: a convenience for the converter.
    public String directoryFileSearch(String containerFileName, String requestedFileName)
            throws RemoteException {

        if (containerFileName == null || containerFileName.trim().length() == 0 ||
            requestedFileName == null || requestedFileName.trim().length() == 0) {
            return null;
        }

        int lastPos = -1;
        String containerLocalName = getLocalName(containerFileName);
        if (containerLocalName == null) {
            return null;
        }

        lastPos = containerLocalName.lastIndexOf(File.separator);
        // No separator, or only a leading one, leaves no folder to search.
        if (lastPos <= 0) {
            return null;
        }

        String pathName = containerLocalName.substring(0,lastPos+1);
        String fullRequestedFileNameFromDir = pathName+requestedFileName;

        if (fileExists(fullRequestedFileNameFromDir, -1)) {
            return fullRequestedFileNameFromDir;
        }
        // check the folder for the other models
        File rootFolder = new File(pathName);

        if (!rootFolder.exists() || !rootFolder.isDirectory()) {
            return null;
        }
        // Falls back to a search through all subfolders of the container's cache folder.
        return findFileInDirectory(rootFolder, requestedFileName, true);
    }

    // multiple paths separated by semicolon. When appending '*' at the end of the path,
    // that path will only be searched in the top-level folder, '**' will allow searching through
    // all sub-folders.
    public String searchXRefDirectories(String requestedFileName, String xrefPaths) {
        if (requestedFileName == null || requestedFileName.trim().length() == 0
                || xrefPaths == null || xrefPaths.trim().length() == 0) {
            return null;
        }

        StringTokenizer tokens = new StringTokenizer(xrefPaths, ";");
        while (tokens.hasMoreElements()) {
            String path = (String) tokens.nextElement();
            boolean recursive = false;
            if (path.endsWith("**")) {
                recursive = true;
                path = path.substring(0, path.length() - 2);
            } else if (path.endsWith("*")) {
                path = path.substring(0, path.length() - 1);
            }
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                getLogger().debug("Searching for " + requestedFileName + " in " + dir);
                String foundPath = findFileInDirectory(dir, requestedFileName, recursive);
                if (foundPath != null) {
                    return foundPath;
                }
            }
        }

        return null;
    }

    /**
     * The direct child is checked first. Deeper levels are visited only when recursive, in the
     * order File.listFiles returns, which is unspecified.
     */
    private static String findFileInDirectory(File dir, String fileName, boolean recursive) {
        // look for the file we want to translate first, for performance reasons
        File translateFile = new File(dir, fileName);
        if (translateFile.exists() && FileUtil.isValidFileInFolder(dir.getPath(), fileName)) {
            return translateFile.getAbsolutePath();
        }

        // then look through all subfolders of the dir/model
        String foundPath;
        File[] files = dir.listFiles();
        for (int i=0; i < files.length; ++i) {
            if (files[i].isDirectory() && recursive) {
                if ((foundPath = findFileInDirectory(files[i], fileName, true)) != null) {
                    return foundPath;
                }
            }
        }

        return null;
    }

    /**
     * Sizes of 0 or below are left out of cacheSize. The new size is cast to int, so lengths above
     * Integer.MAX_VALUE wrap.
     */
    private void setEntrySize(CacheEntry entry, long newFileSize) {
        // update cache size
        if (entry.getSize() > 0) {
            cacheSize -= entry.getSize();
        }
        entry.setSize((int)newFileSize);
        if (newFileSize > 0) {
            cacheSize += newFileSize;
        }

        // try to free up space in the cache
        checkForDelete(0);
    }

    /**
     * gets the cached filename (in the default client cache) corresponding 
     * to remote file path and name
     * 
     * @param remote remote path (excluding host:port) of file such as proj1/seq1.dwg
     * @param expectedDate date of the remote file
     * @param expectedSize expected size of the file, in bytes
     * @param localName preferred name for the cached file (useful for cadviewer, which uses
     *                  the preferred name to look for xrefs). if null, it will be created
     *                  using the name pointed to in the remote path
     * @return absolute path of file or null if not found
     */
    public synchronized String getFileCacheName(String remote, long expectedDate,
            int expectedSize, String localName)
            throws RemoteException {
        if (remote == null) {
            return null;
        }
        CacheEntry entry = getEntry(remote);
        if (entry == null) {
            return createCacheEntry(remote, expectedDate, expectedSize, localName);
        }

        // double check to ensure local file has not been deleted
        if (!(new File(entry.getLocal()).exists())) {
            // A vanished local file drops the entry, and a new one is made in a fresh temp folder.
            removeCacheEntry(entry); // dont store useless info in db
            return createCacheEntry(remote, expectedDate, expectedSize, localName);
        } else { // cache file is available
            // On each hit, items extracted from the earlier copy are cleared.
            cleanExtractionDir(entry.getLocal());
        }
        // The entry is moved to the newest end before setEntrySize, because setEntrySize may evict
        // from the oldest end and this entry must be the last candidate.
        putEntryOnTop(entry);
        entry.setDate(expectedDate);
        setEntrySize(entry, expectedSize); // has just been accessed
        return entry.getLocal();
    }

    /** removes any thumbnails, images or xref files extracted from the source container */
    private void cleanExtractionDir(String containerName) {
        if (new File(containerName).getParentFile() != null) {
            String dir = containerName + extractedDirSuffix;
            // plow through extracted files
            clearDir(new File(dir));
        }
    }

    /** recursively delete directory contents. */
    private static boolean clearDir(File dir) {
        // The given folder itself is kept. Files go only if isValidFileInFolder accepts their
        // name; subfolders are cleared, then deleted.
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        boolean retval = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i=0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    retval = clearDir(files[i]) && retval;
                    files[i].delete();
                } else {
                    if (FileUtil.isValidFileInFolder(dir.getPath(), files[i].getName())) {
                        files[i].delete();
                    }
                }
            }
        }
        return retval;
    }

    /**
     * get size of cache map on the disk.
     * @return size of cache map, in bytes
     */
    private long getMapFileSize() {
        // File.length gives 0 when the map is missing.
        File mapFile = new File(getProfileName());
        return mapFile.length();
    }

    /** get name (full path) of the cache map on the disk */
    private String getProfileName() {
        return FileUtil.joinPath(cacheDir, profileFileName);
    }

    synchronized long getCacheSize() {
        return cacheSize;
    }

    synchronized long getCacheMaxSize() {
        return maxSize;
    }
    synchronized long getCacheNumFiles() {
        return entries.size();
    }
    synchronized long getCacheMaxNumFiles() {
        return maxNumFiles;
    }
    synchronized int getCacheMaxEntryLifeTime() {
        return entryMaxLifeTime;
    }

    /**
     * The counter picks the subfolder and the name, then advances: 130 gives "2", a separator,
     * then "temp130". tempCounter is saved in the map, so names keep increasing across restarts;
     * clearCache resets it to 0.
     */
    private synchronized String getNextTempName() {
        // spread temp files over 64 subfolders
        return (tempCounter % 64) + File.separator+"temp" + (tempCounter++);
    }

    private String getNextTempNamePath() {
        String tempName = getNextTempName();
        String path = FileUtil.joinPath(cacheDir, tempName);
        new File(path).mkdirs();
        return path;
    }


    private synchronized CacheEntry getEntry(String remote) {
        return (CacheEntry)entries.get(remote);
    }

    private synchronized void addEntry(CacheEntry entry) {
        entries.put(entry.getRemote(), entry);
    }

    private synchronized void removeEntry(CacheEntry entry) {
        entries.remove(entry.getRemote());
    }

    // get the oldesst (first one)
    private synchronized CacheEntry getFirstEntry() {
        Iterator iter = entries.values().iterator();
        if (iter != null && iter.hasNext()) {
            return (CacheEntry)iter.next();
        } else {
            return null;
        }
    }

    // Puts the entry at the end of the list / top of cache
    private synchronized void putEntryOnTop(CacheEntry entry) {
        // entries keeps insertion order, not access order, so removing and re-adding is what moves
        // an entry to the newest end. Eviction always starts from the first, oldest entry.
        removeEntry(entry);
        addEntry(entry);
    }

    private synchronized String createCacheEntry(String remote, long expectedDate,
            int expectedSize, String localName) {

        try {
            validateCacheProfile();
        } catch (InstantiationException ie) {
            getLogger().error("Error while validating cache profile", ie);
            return null;
        }

        String orgRemote = remote;
        // The query part after the last "?" is cut only for naming. The full orgRemote stays the
        // key.
        int countEndApp = remote.lastIndexOf("?");
        if (countEndApp > 0) {
            remote = remote.substring(0,countEndApp);
        }

        // take the extension from the remote name, the preferred name may have another one
        String ext="";
        int countPointEnd = remote.lastIndexOf(".");
        if (countPointEnd > 0) {
            // An extension is kept only when the text from the last dot is under 8 characters:
            // "seq1.dwg" gives ".dwg", "notes.version1" gives none.
            if (remote.length() - countPointEnd  < 8) {  // ensure not a filename with
                ext = remote.substring(countPointEnd);   // lots of dots
            }
        }

        // Each new entry gets a fresh folder, so the preferred short name can clash only with
        // files already there.
        File dirTemp = new File(getNextTempNamePath());
        // Fallback name "temp0" plus extension. The retry loop produces only temp1 upward.
        String fileTemp = "temp" + 0 + ext;    // if things go wrong -> use tempNo one

        String shortName;
        if (localName == null) {
            shortName = getShortName(remote); // we dont know what it is
        } else {
            shortName = getShortName(localName);
        }
        shortName = FileUtil.sanitizeFileName(shortName);

        // if this is true, only valid ascii chars are allowed in file names
        if (forceAscii) {
            // A name the ASCII encoder rejects is replaced by the fallback. An encoder failure
            // counts as rejection.
            boolean acceptedByASCIICharset = false;
            try {
                CharsetEncoder  encoder = Charset.forName("ASCII").newEncoder();
                acceptedByASCIICharset = encoder.canEncode(shortName);
            } catch ( Exception e) {}
            if (!acceptedByASCIICharset) {
                shortName =  fileTemp;
            }
        }

        if (shortName.trim().equals("")) {
            shortName = fileTemp;
        }

        // pass to validate if file is really valid
        if (!FileUtil.isValidFileInFolder(dirTemp.getPath(), shortName)) {
            getLogger().error("Error while validating local file, generating new file name ...");
            shortName = fileTemp;
        }

        File fileLocal = new File(dirTemp,shortName);
        boolean created = false;
        int i = 0;
        // Up to 100 attempts: the chosen name, then temp1 to temp99 with the same extension.
        // Success needs createNewFile to make a new, empty file.
        while (!created && i++ < 100) {
            if (!fileLocal.exists()) {
                try {
                    if (fileLocal.createNewFile()) {
                        created = true;
                        if (expectedDate >= 0 && !fileLocal.setLastModified(expectedDate)) {
                            // failure to set the date is ignored
                        }
                    }
                } catch (Exception e) {
                    getLogger().error("Error while creating local file :"+fileLocal, e);
                }
            }
            if (!created) {
                getLogger().warn("Failed to use file "+ fileLocal +", generating new file name ...");
                fileLocal = new File(dirTemp, "temp" + i + ext);
            }
        }
        if (created && FileUtil.isValidFile(fileLocal)) {
            // Recorded under the original remote, query part included.
            update(orgRemote,  fileLocal.getPath(), expectedDate, expectedSize);
            return fileLocal.getPath();
        } else {
            return null;
        }
    }

    String getShortName(String s) {
        return FileUtil.getFileName(s);
    }

    private synchronized void removeCacheEntry(CacheEntry entry) {
        removeEntry(entry);
        if (entry.getSize() > 0) {
            cacheSize -= entry.getSize();
        }
        // Clamped so cacheSize never goes below 0.
        if (cacheSize < 0) {
            cacheSize = 0;
        }
    }
    private synchronized void addCacheEntry(CacheEntry entry) {
        String remote = entry.getRemote();
        // put on an existing key replaces the value but keeps the key's old position in iteration
        // order, so a duplicate does not become the newest entry.
        if (getEntry(remote) != null) {
            getLogger().warn("Cache entry with key " + remote + " already exists.");
        }
        addEntry(entry);
        if (entry.getSize() > 0) {
            cacheSize += entry.getSize();
        }
        updateCacheDatabase();
    }

    /**
     * will go through steps of trying to make space in the cache
     * @param nextFileSize estimated size of the next file that we will add
     * to the cache.
     */
    private void checkForDelete(int nextFileSize) {
        // Not synchronized itself; every caller shown runs inside a synchronized method of this
        // object.
        if (nextFileSize < 0) {
            nextFileSize = 0;
        }
        if (getCacheSize() + nextFileSize > getCacheMaxSize()) {
            // With the default threshold and a 50 MB maximum, this frees at least 15728640 bytes,
            // taken from the oldest end, or empties the map first.
            delete((long)(deleteThreshold * (double)maxSize));
        }

        // if the number of files exceeds the limit, should starting deleting files
        if (getCacheNumFiles() > getCacheMaxNumFiles()) {
            // At most 10 of the oldest entries go per call, so a count far above the limit shrinks
            // over several calls.
            deleteByCount(deleteBatchSize);
        }

    }

    private void deleteByCount(int maxNumDeletes) {
        Iterator iterEntry = entries.entrySet().iterator();

        int count = maxNumDeletes;
        while (count > 0 && iterEntry.hasNext()) {
            count--;
            CacheEntry entry = (CacheEntry)((Map.Entry)iterEntry.next()).getValue();
            boolean deleted = deleteFile(entry.getLocal());
            iterEntry.remove(); // removed even if not deleted

            updateCacheDatabase();
            if (entry.getSize() > 0) {
                cacheSize -= entry.getSize();
            }
            if (deleted) {
                getLogger().debug("Delete the cached remote file: " + entry.getRemote() +
                        ", the cached local file: " + entry.getLocal() +
                        ", free up " + entry.getSize() + " bytes");
            } else {
                getLogger().error("Can not delete the cached remote file: " + entry.getRemote() +
                        ", the cached local file: " + entry.getLocal());
            }
        }
        if (cacheSize < 0) {
            cacheSize = 0;
        }
    }

    /**
     * deletes all obsolete records from the cache map
     */
    private synchronized void deleteByDate(int maxAge) {
        long today = Calendar.getInstance().getTime().getTime();
        // 86400000 ms per day. With maxAge 1, entries whose getEntryDate() is more than 24 hours
        // old are removed. Entries whose files cannot be deleted stay.
        long maxPersistDate = today - (86400000L * maxAge);  // no of millis in a day
        Vector oldRecords = new  Vector();
        Iterator i = entries.values().iterator();
        while (i != null && i.hasNext()) {
            CacheEntry e = (CacheEntry)i.next();
            if (e != null && e.getEntryDate() < maxPersistDate) {
                oldRecords.add(e);
            }
        }
        // Deleted after the scan because deleteCacheFile removes from entries, and removing during
        // iteration over values would throw ConcurrentModificationException.
        for (int k=0; k < oldRecords.size(); k++) {
            CacheEntry ent = (CacheEntry)oldRecords.get(k);
            deleteCacheFile(ent);
        }
    }

    /**
     * tries to free as many cached files as necessary,
     * to reach the size amount of space freed up, in bytes
     *
     * @return actual size of cache freed up, in bytes
     */
    private long delete(long size) {
        // Stops as soon as the freed total reaches size. Entries of size 0 or below are removed
        // but add nothing to the total.
        long retval = 0;

        Iterator iterEntry = entries.entrySet().iterator();
        while (retval < size && iterEntry.hasNext()) {
            CacheEntry entry = (CacheEntry)((Map.Entry)iterEntry.next()).getValue();
            boolean deleted = deleteFile(entry.getLocal());
            // The entry leaves the map and its size is subtracted even when its file could not be
            // deleted.
            iterEntry.remove(); // removed even if not deleted

            // Each removal counts as one update, so freeing 20 or more entries in one pass also
            // rewrites the map.
            updateCacheDatabase();
            if (entry.getSize() > 0) {
                cacheSize -= entry.getSize();
                retval += entry.getSize();
            }

            if (deleted) {
                getLogger().debug("Delete the cached remote file: " + entry.getRemote() +
                        ", the cached local file: " + entry.getLocal() +
                        ", free up " + entry.getSize() + " bytes");
            } else {
                getLogger().error("Can not delete the cached remote file: " + entry.getRemote() +
                        ", the cached local file: " + entry.getLocal());
            }
        }
        if (cacheSize < 0) {
            cacheSize = 0;
        }
        return retval;
    }

    /**
     * 0 when the key is unknown.
     */
    public synchronized int deleteCacheFile(String remoteFileName) throws RemoteException {
        CacheEntry entry = getEntry(remoteFileName);
        if (entry != null) {
            return deleteCacheFile(entry);
        } else {
            return 0;
        }
    }

    /**
     * Returns the bytes freed, 0 when the recorded size is negative, and -1 when the file could
     * not be deleted. Unlike delete(), the entry is kept in that case.
     */
    private synchronized int deleteCacheFile(CacheEntry entry) {
        int retval = 0;
        if (deleteFile(entry.getLocal())) {
            removeCacheEntry(entry);
            updateCacheDatabase();

            retval = entry.getSize() >= 0 ? entry.getSize() : 0;
            getLogger().debug("Scheduled " + entry.getLocal() + " to be deleted to free up " + retval + " bytes");
        } else {
            // file is in use
            retval = -1;
        }
        return retval;
    }

    /**
     * Will delete the file in the associated cache directory. If the directory
     * is empty afterwards, that directory will be deleted as well
     * @param local file to delete. should have full path to file.
     */
    private boolean deleteFile(String local) {
        // A missing file counts as deleted. After a deletion, its folder is removed only if it is
        // now empty, so a folder still holding an ".extracted" subfolder stays.
        if (local == null) {
            return false;
        }
        File file = new File(local);
        if (!file.exists()) {
            return true; // nothing to do - best case
        }
        if (file.delete()) {
            String cacheFileDir = file.getParent();
            if (cacheFileDir != null) {
                // try to delete the directory it lives in as well
                File dirNode = new File(cacheFileDir);
                String[] files = null;
                if ((files = dirNode.list()) != null && files.length == 0) {
                    dirNode.delete();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private synchronized void dumpProfile() {
        try {
            String profilePath = getProfileName();
            if (!FileUtil.hasExistingParentDirectory(profilePath) || !FileUtil.isValidFilePath(profilePath)) {
                throw new IOException("Invalid profileName: " + profilePath);
            }
            FileOutputStream fout = new FileOutputStream(profilePath);
            ObjectOutputStream out = new ObjectOutputStream(fout);
            writeObject(out);
            fout.close();
        } catch (IOException e) {
            getLogger().error("IOException while trying to dump profile", e);
        }
        // Reset even when writing failed, so the next attempt waits for another 20 updates.
        pendingUpdates = 0;
    }
    /**
     * Field order must match readObject: tempCounter, cacheSize, then the entries map.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(tempCounter);
        out.writeLong(cacheSize);
        out.writeObject(entries);
        out.flush();
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        tempCounter = in.readLong();
        cacheSize = in.readLong();
        Object storedEntries = in.readObject();
        if (storedEntries != null && storedEntries instanceof LinkedHashMap) {
            entries = (LinkedHashMap)storedEntries;
        } else {
            throw new IOException("Expecting a vector and got " + storedEntries);
        }
    }

    private void readProfile() throws FileNotFoundException {
        String profilePath = getProfileName();
        if (!FileUtil.hasFileLength(profilePath, -1) || !FileUtil.isValidFilePath(profilePath)) {
            getLogger().warn("Profile : "+profilePath+" does not exists");
            throw new FileNotFoundException();
        }

        FileInputStream fis = new FileInputStream(profilePath);
        try {
            ObjectInputStream in = new ObjectInputStream(fis);
            readObject(in);
            fis.close();
        } catch(Exception ex) {
            // A map that fails to deserialize leaves the cache empty but returns normally.
            // initiateCache then runs validateCacheFilesOnDisk with no entries, so every file
            // except the map is removed from disk. A missing map throws instead, and that disk
            // sweep is skipped.
            initialValues();
            return;
        }
        // reset if the entries are not cache entries
        if (entries.size() > 0 && !(getFirstEntry() instanceof CacheEntry)) {
            initialValues();
        }
    }

    private synchronized void updateCacheDatabase() {
        pendingUpdates += 1;
        // The map is written every 20 updates. Up to 19 changes live only in memory until the next
        // dump or the shutdown hook.
        if (pendingUpdates >= dumpThreshold) {
            dumpProfile();
        }
    }

    /**
     * creates a new timer to remove obsolete records in the cache map.
     * obsolete records are those not been accessed in the last maxAge amount
     * of days
     */
    private void startMaintenanceTaskTimer() {
        ActionListener cleanupTask = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deleteByDate(getCacheMaxEntryLifeTime());
            }
        };
        // removes old records every 24 hours
        maintenanceTimer = new Timer(86400000, cleanupTask);
        maintenanceTimer.start();
    }

    private void stopCleanupTimer() {
        maintenanceTimer.stop();
        maintenanceTimer = null;
    }

    /**
     * update size and date of a cache entry from its local file
     */
    public synchronized void updateCacheEntry(String remote, String localName)
            throws RemoteException {
        CacheEntry entry = getEntry(remote);
        if (entry != null) {
            File theFile = new File(localName);
            long newsize = theFile.length(); // (2Gb limit here)
            long newdate = theFile.lastModified();
            // Moved to the newest end before setEntrySize so the eviction it may trigger takes
            // older entries first.
            putEntryOnTop(entry);
            setEntrySize(entry, newsize);
            entry.setDate(newdate);

            // report it as updated
            updateCacheDatabase();
        }
    }


    /**
     * Updates a cache entry with a new remote/local file pair
     * @param remote
     * @param local // abs cache file name
     */
    private void update(String remote, String local, long expectedDate, int expectedSize) {
        // Room is made for the incoming size before the entry is added, so the new entry cannot be
        // evicted by its own arrival. A negative expected size counts as 0.
        checkForDelete(expectedSize);
        addCacheEntry(new CacheEntry(Calendar.getInstance().getTime().getTime(),
                remote, local, expectedDate, expectedSize ));
    }

    public boolean fileExists(String local, int expectedSize) throws RemoteException {
        return FileUtil.hasFileLength(local, expectedSize);
    }

    public long getLocalFileLength(String local) throws RemoteException {
        return FileUtil.getFileLength(local);
    }

    /**
     * @param remote remote file name (unique cross machine ID)
     * @return <code>FileLock</code> object for the requested file
     */
    public final Object getFileLock(String remote) {
        if (remote == null) {
            return null;
        }
        long time = System.currentTimeMillis();
        // With no cache entry or no file on disk, the length is taken as 0.
        long currentSize = 0;
        // The length is read under the cache monitor, which is released before fileLocks is taken.
        synchronized (this) {
            CacheEntry entry = getEntry(remote);
            if (entry != null) {
                File localFile = new File(entry.getLocal());
                if (localFile.exists()) {
                    currentSize = localFile.length();
                }
            }
        }
        synchronized (fileLocks) {
            DownloadLock lock = (DownloadLock)fileLocks.get(remote);
            if (lock != null) {
                // A lock counts as stalled when the file length is unchanged since the last check
                // and more than 600000 ms (10 minutes) have passed since it last changed. Any
                // change in length restarts that clock.
                if (lock.lastSize == currentSize &&
                    time - lock.lastTime > fileLockTimeoutMs) {
                    // this transfer is stalled
                    removeFileLock(remote);
                    lock = null; // obviously not in use anymore
                } else if (lock.lastSize != currentSize) {
                    lock.lastTime = time;
                    lock.lastSize = currentSize;
                }
            }
            return lock;
        }
    }

    public final Object createFileLock(String remote) {
        getLogger().debug("createFileLock(" + remote + ")");
        DownloadLock lock = null;
        synchronized (fileLocks) {
            // getFileLock takes the cache monitor while fileLocks is held here, so code holding
            // the cache monitor must not wait on fileLocks. A live lock is returned as is; a
            // stalled one is dropped and replaced.
            lock = (DownloadLock)getFileLock(remote);
            if ( lock == null ) {
                lock = new DownloadLock();
                lock.lastTime = System.currentTimeMillis();
                // NOTE: "adding" does not override existing entries
                if (fileLocks.put(remote, lock) != null) {
                    getLogger().error("File " + remote + " is already locked");
                    lock = null;
                }
            }
        }
        return lock;
    }

    /**
     * Removes lock on the file specified (by localName)
     * @param remote name of the file to unlock.
     */
    public final void removeFileLock(String remote) {
        getLogger().debug("removeFileLock(" + remote + ")");
        synchronized(fileLocks) {
            final Object lock = fileLocks.remove(remote);
            if (lock != null) {
                // notifyAll needs the lock's monitor. Threads in waitForFileInUse wake and look
                // the lock up again.
                synchronized(lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    public final void waitForFileInUse(String localFilename) throws RemoteException {
        getLogger().debug("waitForFileInUse(" + localFilename + ")");
        Object lock = null;
        // Each pass calls getFileLock, which also drops a stalled lock. The wait ends once the
        // lock is removed or goes stale, and the 500 ms timeout bounds the delay from a missed
        // notify.
        while ((lock = getFileLock(localFilename)) != null) {
            synchronized(lock) {
                try {
                    // 500ms should be quick enough; we won't miss the
                    // notifyAll()
                    lock.wait(500);
                } catch(InterruptedException e) {
                    throw new RemoteException("Interrupted while waiting lock on " + localFilename, e);
                }
            }
        }
        getLogger().debug("waitForFileInUse(" + localFilename + ") DONE.");
    }

    private RemoteObjectList getRemoteObjectList() {
        return remoteObjects;
    }


    /**
     * Returns the unique stream identifier
     * of an OutputStream for the specified path
     * @param path The file to write to
     * @param lastModified Date of this file on the client machine, in millis.
     * @return The unique stream identifier (now transient)
     */
    public ObjectID createOutputStream(String path, long lastModified)
            throws IOException {

        // Writes are accepted only for paths that FileUtil.isValidFolderChildPath places inside
        // cacheDir.
        if(!FileUtil.isValidFolderChildPath(cacheDir, path)) {
            throw new IOException("*** Security Warning: The client is attempting to access a location outside the cache: " + path);
        }

        final ServerOutputStream os = new ServerOutputStream(path);
        os.setLastModified(lastModified);
        return getRemoteObjectList().putRemoteObject(os);
    }


    /**
     * Writes a byte to the stream associated with the unique stream identifier.
     * @param id The unique stream identifier
     * @param b The byte to write
     */
    public void write(ObjectID id, int b) throws IOException {
        final ServerOutputStream os = (ServerOutputStream)getRemoteObjectList().getRemoteObject(id);

        if (os == null) {
            throw new IOException("Unknown stream ID: " + id);
        } else {
            os.write(b);
        }
    }


    /**
     * Writes bytes to the stream associated with the unique stream ID.
     * @param id The unique stream ID
     * @param b Array of bytes to write
     * @param offset Start index of the array fragment to write from
     * @param length The number of bytes to write
     */
    public void write(ObjectID id, byte[] b, int offset, int length) throws IOException {
        final ServerOutputStream os = (ServerOutputStream)getRemoteObjectList().getRemoteObject(id);

        if (os == null) {
            throw new IOException("Unknown stream ID: " + id);
        } else {
            os.write(b, offset, length);
        }
    }


    /**
     * Flush an OutputStream associated to the unique stream ID.
     * @param id The unique stream ID
     */
    public void flush(ObjectID id) throws IOException {
        final ServerOutputStream os = (ServerOutputStream)getRemoteObjectList().getRemoteObject(id);

        if (os == null) {
            throw new IOException("Unknown stream ID: " + id);
        } else {
            os.flush();
        }
    }

    /**
     * Closes an OutputStream associated with the given unique stream ID.
     * @param id The unique stream ID
     */
    public void close(ObjectID id) throws IOException {
        final ServerOutputStream os = (ServerOutputStream)getRemoteObjectList().getRemoteObject(id);

        if (os == null) {
            throw new IOException("Unknown stream ID: " + id);
        } else {
            // The ID is dropped from the list before closing, so it is unusable even if close
            // throws.
            getRemoteObjectList().destroyRemoteObject(id);
            os.close();
        }
    }


    /** Returns the unique stream identifier of an InputStream
     *  associated with the specified path
     *  @param path path of the file to read from
     *  @param reading if the file for reading purposes (allows files that do 
     *  not or cannot exist)
     *  @param raw don't attempt to replace acad 'reserved' characters with 
     *  their hex counterparts and try to look for file based on this. 
     *  necessary for creating messages in eventlogs or those saved in local
     *  cache
     *  @return The unique stream identifier.
     */
    public ObjectID createInputStream(String path, boolean reading, boolean raw) throws IOException {
        final ServerInputStream is = new ServerInputStream(path, reading, raw);
        return getRemoteObjectList().putRemoteObject(is);
    }


    /** Reads bytes from an InputStream associated with the given stream ID.
     *  @param streamId the stream ID
     *  @param bytesToRead length of the dynamic buffer
     *  @return A stream holding the read bytes.
     */
    public VueBaOutputStream read(ObjectID streamId, int bytesToRead) throws IOException {
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(streamId);

        if (is == null) {
            throw new IOException("Unknown stream ID: " + streamId);
        } else {
            return is.read(bytesToRead);
        }
    }

    /** Closes an InputStream.
     *  @param id A server file i/o stream ID.
     */
    public void closeInputStream(ObjectID id) throws IOException {
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(id);

        if (is == null) {
            throw new IOException("Unknown stream ID: " + id);
        } else {
            // The ID is dropped before closing, so it is unusable even if close throws.
            getRemoteObjectList().destroyRemoteObject(id);
            is.close();
        }
    }

    /** Marks an InputStream.
     *  @param streamId A server file i/o stream ID.
     *  @param readLimit the maximum limit of bytes that can be read before the
     *         mark position becomes invalid
     */
    public void mark(ObjectID streamId, int readLimit) throws RemoteException {
        // Unknown IDs are ignored by mark and reset; length returns 0 and markSupported false for
        // them. read and write throw instead.
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(streamId);
        if (is != null) {
            is.mark(readLimit);
        }
    }

    /** Resets an InputStream.
     *  @param streamId A server file i/o stream ID.
     */
    public void reset(ObjectID streamId) throws IOException {
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(streamId);
        if (is != null) {
            is.reset();
        }
    }

    /**
     * gets the length of the file with the specified id in the cache
     * @param streamId the file id of the file to get the length of in the cache
     */
    public long length(ObjectID streamId) throws IOException {
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(streamId);
        if (is != null) {
            return is.length();
        }
        return 0;
    }

    /** Tests support for mark, reset and length operations.
     *  @param streamId the stream id of the ServerInputStream to query whether it supports
     *   mark(), reset(), and length() operations
     */
    public boolean markSupported(ObjectID streamId) throws RemoteException {
        final ServerInputStream is = (ServerInputStream)getRemoteObjectList().getRemoteObject(streamId);
        if (is != null) {
            return is.markSupported();
        }
        return false;
    }

    /** Get the address of this cache host
     *  @return the host address
     */
    public String getHost() throws RemoteException {
        return hostAddress;
    }

    synchronized int getSize(String remote) throws RemoteException {
        if ( remote != null ) {
            CacheEntry entry = getEntry(remote);
            if (entry != null) {
                return entry.getSize();
            }
        }
        // -1 when the remote is null or not cached.
        return -1;
    }

    synchronized long getDate(String remote) throws RemoteException {
        if ( remote != null ) {
            CacheEntry entry = getEntry(remote);
            if (entry != null) {
                return entry.getDate();
            }
        }
        // 0 when the remote is null or not cached.
        return 0;
    }

    public StringBuffer getDiagnosticsReport(Tagger tagger) throws RemoteException {
        StringBuffer retval = new StringBuffer();
        tagger.startTag(retval, "Cache", 7);
        tagger.addElement(retval, "map file name", getProfileName());
        tagger.addElement(retval, "map file size", ""+ getMapFileSize());
        tagger.addElement(retval, "size", "" + getCacheSize());
        tagger.addElement(retval, "max size", "" + getCacheMaxSize());
        tagger.addElement(retval, "file count", "" + getCacheNumFiles());
        tagger.addElement(retval, "max count", "" + getCacheMaxNumFiles());
        tagger.addElement(retval, "max life time", "" + getCacheMaxEntryLifeTime());
        tagger.endTag(retval, "Cache");
        return retval;
    }
}
