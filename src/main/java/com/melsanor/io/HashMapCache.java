package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;
import com.melsanor.util.Task;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class HashMapCache {
	
	/** Cache index to the data stored in the cache file. */
	protected HashMap entries = null;
	
	/** The cache file where the data is actually stored. */
	private CacheFile cacheFile = null;
	
	private String directory = null;
	
	private String prefix;
	
	/** The File object to the cache file. */
	private File tempFile = null;
	
	/** The offset for the next data instance. */
	private long nextOffset;
	
	/** The offset of data currently loaded in cache. */
	private long currentOffset = -1;
	
	/**
	 * Constructs a disk based cache object. 
	 * 
	 * @param directory a <code>String</code> path where intermediate files
	 * may be temporarily stored. Parent directory existence is not validated.
	 * @param prefix a <code>String</code> name prefix for all temporary and cache
	 * files.
	 */
	public HashMapCache(String directory, String prefix) {
		if ((directory == null) || (prefix == null)) {
			throw new IllegalArgumentException();
		}
		
		this.directory = directory;
		this.prefix = prefix;
		this.nextOffset = 0;
		this.entries = new HashMap();
		
		// Task.execute may run the body on another thread, so this must not be assumed to have
		// created the file when the constructor returns.
		final HashMapCache instance = this;
		
		// create the cache file.
		Task.execute(new Task() {
			@Override
			public Object run() {
				instance.createCacheFile();
				return null;
			}});
	}
	
	/** Creates cache file to be used for caching. */
	private void createCacheFile() {
		// Runs before the new file is created, whose name also starts with prefix, so only older
		// files are deleted.
		if (directory != null) {
			deleteDirtyFiles();
		}
		
		try {
			int attempts = 5;
			do {
				// Random suffix in hex; after five taken names the last candidate is used even if
				// it exists.
				String tempFileName = directory + prefix +
				Integer.toHexString((new Random()).nextInt());
				tempFile = new File(tempFileName);
			} while(tempFile.exists() && (attempts--) > 0);
			
			tempFile.deleteOnExit();
			this.cacheFile = new CacheFile(tempFile);
		}
		catch (Exception e) {
			Messages.error("Failed to create mesh cache file.", e);
		}
	}
	
	/**
	 * Deletes files in this directory whose names start with the prefix.
	 */
	private void deleteDirtyFiles() {
		try {
			File dir = new File(directory);
			
			String[] list = dir.list();
			for(int i=0; list != null && i<list.length; i++) {
				if( list[i].startsWith( prefix ) ) {
					File tempFile = new File(dir.getAbsolutePath() + File.separator + list[i]);
					if(tempFile.isFile()) tempFile.delete();
				}
			}
		}
		catch(Exception e) {
			Messages.msg("Exception while clearing dirty files.", e);
		}
	}
	
	/**
	 * Returns platform-specific location in which to write temporary
	 * files.
	 *
	 * @return <code>String</code> location in the local file system, or
	 *   null if one isn't found.
	 */
	public static String getTempDir() {
		String directory = null;
		
		try {
			directory = TempFileUtil.getTempDir();
			// An empty path is reported as null so callers see one "not found" value.
			if( (directory != null) && (directory.equals("") ) ) {
				directory = null;
			}
		}
		catch( Exception e ) {
			Messages.error( "Failed to initialize the mesh cache temp dir.", e );
		}
		
		return directory;
	}
	
	/**
	 * Disposes internal files and memory.  Other methods of this class require
	 * to be re-initialized.
	 */
	public void release() {
		// Deletion is handed to Task, so the file may still exist right after this returns.
		Task.execute(new Task() {
			@Override
			public Object run() {
				deleteCacheFile();
				return null;
			}});
	}
	
	/** Deletes useless cache file. */
	private void deleteCacheFile() {
		// A null tempFile means the file was never created or is already deleted, so nothing is
		// closed twice.
		if (tempFile == null) {
			return;
		}
		
		try {
			cacheFile.close();
			cacheFile = null;
			tempFile.delete();
			tempFile = null;
		}
		catch (Exception e) {
			Messages.error("Failed to delete cmf cache files.", e);
		}
	}
	
	/**
	 * Loads the data from the cache into the CacheEntry if it is applicable.
	 *
	 * @param entry a <code>CacheEntry</code> object to be loaded from the cache system into memory.
	 * @exception IOException if accessing the cache data file results in an exception.
	 */
	public void load(final CacheEntry entry) throws IOException {
		Task.execute(new Task() {
			@Override
			public Object run() {
				try {
					loadEntry(entry);
				} catch (Exception e) {
					Messages.error("Failed to load storage.", e);
				}
				return null;
			}});
	}
	
	/** Loads the given persistable object from the cache file.
	 * @param persistable the object to populate with data read from the file.
	 * @throws IOException on I/O error accessing the cache index or the file.
	 */
	private void loadEntry(CacheEntry persistable) throws IOException {
		// Entries are looked up by the entry object itself, so lookups follow its equals and
		// hashCode.
		Long offsetLong = (Long) entries.get(persistable);
		
		if (offsetLong != null) {
			// Recorded, but nothing here seeks back to it afterwards.
			currentOffset = offsetLong.longValue();
			cacheFile.seek(currentOffset);
			persistable.readFrom(cacheFile);
		}
	}
	
	/**
	 * Stores the data from the CacheEntry into the cache if it is applicable. 
	 * If the object being passed into this method is already 
	 * cached, then the current instance is overwritten. 
	 * If it has not been cached
	 * yet, then it is inserted at the end of the cache file. 
	 *
	 * @param entry a <code>CacheEntry</code> instance to be stored into the cache.
	 * @exception IOException if accessing the cache data file results in an exception.
	 */
	public void store(final CacheEntry entry) throws IOException {
		Task.execute(new Task() {
			@Override
			public Object run() {
				try {
					storeEntry(entry);
				} catch (Exception e) {
					Messages.error("Failed to save storage.", e);
				}
				
				// The result is only known inside the Task; exceptions are logged and never reach
				// the caller, despite the throws clause.
				return Boolean.TRUE;
			}});
	}
	
	/** Stores the given persistable object into the cache file.
	 * @param persistable the object whose data should be written
	 * to the file.
	 * @throws IOException on I/O error accessing the cache index or the file.
	 */
	private void storeEntry(CacheEntry persistable) throws IOException {
		Long offsetLong = (Long) entries.get(persistable);
		CacheFile file = this.cacheFile;
		
		if (offsetLong != null) {
			// An overwrite reuses the first offset, so a larger object here would spill into the
			// following entry.
			file.seek(offsetLong.longValue());
			persistable.writeTo(file);
		} else {
			file.seek(nextOffset);
			persistable.writeTo(file);
			entries.put(persistable, new Long(nextOffset));
			// The next new entry starts after this one's last written byte.
			nextOffset = file.position();
		}
	}
	
}
