/*
 * Keeps CacheableObject entries in one scratch file, remembering the byte offset where each object
 * was first written. Construction deletes older files with the same prefix, picks a random file
 * name and opens a CacheFile on it. writeEntry appends unseen objects at nextOffset and rewrites
 * known ones from their stored offset, while readEntry seeks to an object's offset and lets it
 * read itself back. dispose closes and deletes the file.
 */
package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public class MeshCache2 {

	/**
	 * Maps each cached object to its start offset as a Long, so lookups depend on the object's
	 * equals and hashCode.
	 */
	protected Hashtable offsets;
	
	/**
	 * File where cache lives
	 */
	private CacheFile cacheStream;

	/**
	 * Directory where cache file lives
	 */
	private String cacheDirectory;
	
	/**
	 * Prefix for file names
	 */
	private String filePrefix;

	/**
	 * Full path to cache file
	 */
	private File cacheFile;

	/**
	 * Next offset in the file
	 */
	private long nextOffset;
	/**
	 * Offset of the last entry read; it stays -1 until readEntry finds an entry, and writeEntry
	 * seeks back here after each write.
	 */
	private long currentOffset = -1;

	public MeshCache2(String adir, String afilePrefix) {
		if ((adir == null) || (afilePrefix == null)) {
			throw new IllegalArgumentException();
		}
		cacheDirectory = adir;
		filePrefix = afilePrefix;
		nextOffset = 0;
		offsets = new Hashtable();
		createCacheFile();
	}

	private void createCacheFile() {
		if (cacheDirectory != null) {
			// Runs before the new file is created, so only older files with filePrefix are
			// deleted.
			deleteStaleFiles();
		}

		try {
			int attempts = 5;

			// Draws up to six names in total: the counter is checked at 5, 4, 3, 2 and 1, and
			// after that the last name is kept even if that file exists.
			do {
				// Directory and prefix are joined with no separator, so cacheDirectory must end
				// with one; a random int of 255 adds the suffix "ff".
				String str = cacheDirectory + filePrefix + Integer.toHexString(new Random().nextInt());
				cacheFile = new File(str);
			} while (cacheFile.exists() && attempts-- > 0);

			cacheStream = new CacheFile(cacheFile);
			
		} catch (Exception ex) {
			// On failure cacheStream stays null.
			Messages.error("Failed to create mesh cache file.", ex);
		}
	}

	private void deleteStaleFiles() {
		try {
			File file = new File(cacheDirectory);
			String[] cacheFiles = file.list();
			for (int i = 0; (cacheFiles != null) && (i < cacheFiles.length); i++) {
				if (cacheFiles[i].startsWith(filePrefix)) {
					File logFile = new File(file.getAbsolutePath() + File.separator + cacheFiles[i]);
					if (logFile.isFile()) {
						logFile.delete();
					}
				}
			}
		} catch (Exception ex) {
			Messages.msg("Exception while clearing dirty files.", ex);
		}
	}

	public static String getTempDir() {
		String tempDir = null;

		try {
			tempDir = TempFileUtil.getTempDir();

			// An empty result is treated as no directory
			if ((tempDir != null) && (tempDir.equals(""))) {
				tempDir = null;
			}
		} catch (Exception ex) {
			Messages.error("Failed to initialize the mesh cache temp dir.", ex);
		}
		return tempDir;
	}
	
	public void dispose() {
		if (cacheFile != null) {
			try {
				cacheStream.close();
				cacheStream = null;
				// The stream is closed before the file is deleted.
				cacheFile.delete();
				cacheFile = null;	
			} catch (Exception ex) {
				Messages.error("Failed to delete cmf cache files.", ex);
			}	
		}
	}

	public synchronized void readEntry(CacheableObject swp) throws IOException {
		Long offs = (Long) offsets.get(swp);
		if (offs != null) {
			currentOffset = offs.longValue();
			cacheStream.seek(currentOffset);
			swp.readFrom(cacheStream);
		}
	}

	public synchronized void writeEntry(CacheableObject swp) throws IOException {
		Long offs = (Long) offsets.get(swp);
		CacheFile writer = cacheStream;
		if (offs != null) {
			writer.seek(offs.longValue());
			swp.writeTo(writer);
		} else {
			writer.seek(nextOffset);
			swp.writeTo(writer);
			offsets.put(swp, new Long(nextOffset));
			// The pointer after the write becomes the start of the next new entry.
			nextOffset = writer.getFilePointer();
		}
		
		// Restore the position of the last read entry
		if (currentOffset >= 0) {
			writer.seek(currentOffset);
		}
	}

}
