package com.melsanor.io;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Checks of output file names given by the user. No name (null) passes both checks, as there is
 * then no file to write.
 */
public class FileTypes {

	/**
	 * @return true for a name that forms a file path of this system
	 */
	public static boolean isValidPath(String name) {
		if (name == null)
			return true;
		// A blank or whitespace-only name is refused, even where Paths.get would accept it.
		if (name.trim().length() == 0)
			return false;
		try {
			// This checks only the syntax of the path; the file need not exist.
			Paths.get(name);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * @return true when the file can be written: an existing writable file, or a new file in an
	 *         existing writable folder
	 */
	public static boolean isWritablePath(String name) {
		if (name == null)
			return true;
		// Making the path absolute gives a bare name such as "out.txt" a parent folder: the
		// current directory.
		File file = new File(name).getAbsoluteFile();
		if (file.exists())
			return file.isFile() && file.canWrite();
		File folder = file.getParentFile();
		return folder != null && folder.isDirectory() && folder.canWrite();
	}
}
