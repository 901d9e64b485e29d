package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

/**
 * Disk cache holding Persistable data in one temp file, indexed by object to its file offset, with
 * synchronized access.
 */
public class HashtableCache {
	
	/** Cache index to the data stored in the cache file. */
	protected Hashtable entries = null;
	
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
	public HashtableCache(String directory, String prefix) {
		if ((directory == null) || (prefix == null)) {
			throw new IllegalArgumentException();
		}
		
		this.directory = directory;
		this.prefix = prefix;
		this.nextOffset = 0;
		this.entries = new Hashtable();
		
		// create the cache file.
		createCacheFile();
	}
	
	/** Creates cache file to be used for caching. */
	private void createCacheFile() {
		// The sweep runs before creation, so the new file, whose name has the same prefix, is kept.
		if (directory != null) {
			deleteDirtyFiles();
		}
		
		try {
			int attempts = 5;
			do {
				String tempFileName = directory + prefix +
				Integer.toHexString((new Random()).nextInt());
				tempFile = new File(tempFileName);
			} while(tempFile.exists() && (attempts--) > 0);
			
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
		// Null means never created or already released, which makes repeated calls harmless.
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
	 * Loads the data from the cache into the Persistable if it is applicable.
	 *
	 * @param persistable a <code>Persistable</code> object to be loaded from the cache system into memory.
	 * @exception IOException if accessing the cache data file results in an exception.
	 */
	public synchronized void load(Persistable persistable) throws IOException {
		// Keys are the objects themselves, so equals and hashCode decide hits.
		Long offsetLong = (Long) entries.get(persistable);
		
		if (offsetLong != null) {
			// Saved so store can put the file position back on this entry afterwards.
			currentOffset = offsetLong.longValue();
			cacheFile.seek(currentOffset);
			persistable.readFrom(cacheFile);
		}
	}
	
	/**
	 * Stores the data from the Persistable into the cache if it is applicable. 
	 * If the Persistable object being passed into this method is already 
	 * cached, then a new copy is written at the end of the cache file and its index entry is updated. 
	 * If it has not been cached
	 * yet, then it is inserted at the end of the cache file. 
	 *
	 * @param persistable a <code>Persistable</code> instance to be stored into the cache.
	 * @exception IOException if accessing the cache data file results in an exception.
	 */
	public synchronized void store(Persistable persistable) throws IOException {
		Long offsetLong = (Long) entries.get(persistable);
		CacheFile file = this.cacheFile;
		
		if (offsetLong != null) {
			// The new form may be longer than the old slot, so it is appended and the index moved.
			file.seek(nextOffset);
			persistable.writeTo(file);
			entries.put(persistable, new Long(nextOffset));
			nextOffset = file.position();
		} else {
			file.seek(nextOffset);
			persistable.writeTo(file);
			entries.put(persistable, new Long(nextOffset));
			// New entries are appended; the next one begins where this write ended.
			nextOffset = file.position();
		}
		
		// Set the file back to the current offset.
		if (currentOffset >= 0) {
			// Puts the position back to the last loaded entry, as load left it, once any load has
			// happened.
			file.seek(currentOffset);
		}
	}
	
}
