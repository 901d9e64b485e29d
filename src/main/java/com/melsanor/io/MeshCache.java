package com.melsanor.io;

import com.melsanor.util.Java2SecAction;
import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * A temporary cache file with automatic path generation and clean-up, in
 * which storable objects are saved and reloaded at recorded offsets.
 */
public class MeshCache {

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Member Functions
	//
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new cache whose temporary file is located in the given
	 * directory, with a filename built from the given prefix and a random
	 * suffix.
	 * 
	 * @param tmpdir
	 *            directory in which to create the temporary file
	 * @param filePrefix
	 *            prefix of filename of the temporary file to create.
	 */
	public MeshCache(String tmpdir, String filePrefix) {
		// Both values are concatenated directly into the file path, so tmpdir must already end
		// with a separator.
		if (tmpdir == null || filePrefix == null)
			throw new IllegalArgumentException();

		cacheDir = tmpdir;
		this.filePrefix = filePrefix;

		nextOffset = 0;
		offsets = new HashMap();

		// setup temporary files
		Java2SecAction.doPrivileged(new Java2SecAction() {
			public Object perform() {
				createCacheFile();
				return null;
			}
		});
	}

	private void createCacheFile() {
		// clear existing temp files
		if (cacheDir != null)
			clearDirtyFiles();

		try {
			// Generate a unique filename and create a file handle.
			String tmpFile;
			// With the post-decrement, at most six names are tried; if all exist, the last one
			// generated is used.
			int count = 5;
			do {
				tmpFile = cacheDir + filePrefix
						+ Integer.toHexString(new Random().nextInt());
				cacheFile = new File(tmpFile);
			} while (cacheFile.exists() && count-- > 0);

			// Ensures the file is removed at JVM exit even if release is never called.
			cacheFile.deleteOnExit();

			// create temporary file
			cacheStream = new CacheFile(cacheFile);
		} catch (Exception e) {
			// On failure, the error is only logged and cacheStream stays null, so later load and
			// save calls fail inside their own handlers.
			Messages.error("Failed to create mesh cache file.", e);
		}
	}

	private void clearDirtyFiles() {
		try {
			File tmpDir = new File(cacheDir);

			String[] tmpFiles = tmpDir.list();
			// list() returns null when the path is not a readable directory, which ends the loop
			// without deleting anything.
			for (int i = 0; tmpFiles != null && i < tmpFiles.length; i++) {
				if (tmpFiles[i].startsWith(filePrefix)) {
					File tmpFile = new File(tmpDir.getAbsolutePath()
							+ File.separator + tmpFiles[i]);
					if (tmpFile.isFile())
						tmpFile.delete();
				}
			}
		} catch (Exception e) {
			Messages.msg("Exception while clearing dirty files.", e);
		}
	}

	public static String getTempDir() {
		String tmpdir = null;
		try {
			tmpdir = TempFileUtil.getTempDir();
			// An empty directory string is treated the same as having no temp directory.
			if (tmpdir != null && tmpdir.equals(""))
				tmpdir = null;
		} catch (Exception e) {
			Messages.error(
					"Failed to initialize the mesh cache temp dir.", e);
		}

		return tmpdir;
	}

	/**
	 * Releases the cache file.
	 */
	public void release() {
		Java2SecAction.doPrivileged(new Java2SecAction() {
			public Object perform() {
				deleteCacheFile();
				return null;
			}
		});
	}

	private void deleteCacheFile() {
		// If there is no temporary file, return.
		if (cacheFile == null)
			return;

		try {
			// cacheFile is cleared only after a successful close, so a failed close leaves it set
			// and a later release tries again.
			cacheStream.close();
			cacheStream = null;
			cacheFile.delete();
			cacheFile = null;
		} catch (Exception e) {
			Messages.error("Failed to delete cmf cache files.",
					e);
		}
	}

	/**
	 * Errors are logged and rethrown as an IOException, so a caller can tell a failed load from a
	 * storable that was never saved.
	 */
	public void load(final Storable storable) throws IOException {
		final Exception[] failure = new Exception[1];
		Java2SecAction.doPrivileged(new Java2SecAction() {
			public Object perform() {
				try {
					loadStorage(storable);
				} catch (Exception e) {
					Messages.error("Failed to load storage.", e);
					failure[0] = e;
				}
				return null;
			}
		});
		if (failure[0] instanceof IOException)
			throw (IOException) failure[0];
		if (failure[0] != null)
			throw (IOException) new IOException(failure[0].toString()).initCause(failure[0]);
		return;
	}

	private void loadStorage(Storable storable) throws IOException {
		// A storable that was never saved has no offset, and nothing is read into it.
		Long offset = (Long) offsets.get(storable);
		if (offset != null) {
			currentOffset = offset.longValue();
			cacheStream.seek(currentOffset);
			storable.load((DataInput) cacheStream);
		}
	}

	public void save(final Storable storable) throws IOException {
		final Exception[] failure = new Exception[1];
		Java2SecAction.doPrivileged(new Java2SecAction() {
			public Object perform() {
				try {
					saveStorage(storable);
				} catch (Exception e) {
					Messages.error("Failed to save storage.", e);
					failure[0] = e;
				}
				return Boolean.TRUE;
			}
		});
		if (failure[0] instanceof IOException)
			throw (IOException) failure[0];
		if (failure[0] != null)
			throw (IOException) new IOException(failure[0].toString()).initCause(failure[0]);
		return;
	}

	/**
	 * The first save appends at the end of the written data; later saves overwrite in place at the
	 * recorded offset, so a storable's serialized size must never grow or it overwrites the next
	 * entry.
	 */
	private void saveStorage(Storable storable) throws IOException {
		Long offset = (Long) offsets.get(storable);

		CacheFile cacheStream = this.cacheStream;

		if (offset != null) {
			cacheStream.seek(offset.longValue());
			storable.save((DataOutput) cacheStream);
		} else {
			cacheStream.seek(nextOffset);
			storable.save((DataOutput) cacheStream);

			offsets.put(storable, new Long(nextOffset));
			// The next append starts where this write ended, e.g. a first 120-byte entry at offset
			// 0 puts the next at 120.
			nextOffset = cacheStream.getFilePointer();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Member Variables
	//
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Directory in which to locate the temporary file.
	 */
	private String cacheDir;

	/**
	 * Prefix of filename of the temporary file to create.
	 */
	private String filePrefix;

	/**
	 * Temporary file handle.
	 */
	private java.io.File cacheFile;

	/**
	 * Stream to the temporary file.
	 */
	private CacheFile cacheStream;

	/**
	 * Maps each saved storable to its Long start offset, looked up through the storable's equals
	 * and hashCode.
	 */
	protected HashMap offsets;

	private long nextOffset;

	private long currentOffset = -1;

}
