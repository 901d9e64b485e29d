package com.melsanor.io;

import com.melsanor.util.Messages;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class FileUtil
{
	/**
	 * Matches the characters Windows forbids in names plus the control range 0x00-0x1f; both
	 * slashes are included, so a whole path never passes as a single name.
	 */
	private static final Pattern invalidFileNameChars = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1f]");
	/**
	 * Used only by sanitizeFileName, which additionally replaces '&' with '_'.
	 */
	private static final Pattern ampersandOrColonPattern = Pattern.compile("[&:]");
	private static final FileNameValidator fileNameValidator = new DefaultFileNameValidator();
	private static final FolderNameValidator folderNameValidator = new DefaultFolderNameValidator();
	private static final PathValidator pathValidator = new DefaultPathValidator();
	
    /**
     * Concatenates two subpaths into a single value
     * using file separator.
     * @param dir the parent directory path
     * @param name the file to join
     * @return full system dependent path
     */
    public static String joinPath(String dir, String name) {
    	// Relative results of joinPath are resolved against the process working directory by
    	// getAbsolutePath, not against dir.
    	File dirFile = new File(dir);
    	return new File(dirFile, name).getAbsolutePath();
    }

    /**
     * Check if the file name is valid on the current file system.
     * It generally rejects some system dependant characters and reserved names.
     * @param name the name to check
     * @return true if name conforms to system path conventions and naming circumstances
     */
    public static boolean isValidFileName(String name) {
    	// The validators are static final and always assigned, so the fallback "return true"
    	// branches are never taken.
    	if(fileNameValidator != null) {
    		return fileNameValidator.isValidFileName(name);
    	}
    	return true;
    }

    /**
     * Check if the folder name is valid. It approximates {@link #isValidFileName(String)}.
     * 
     * @param name the name to check
     * @return true if name conforms to system path conventions and naming circumstances
     */
    public static boolean isValidFolderName(String name) {
    	if(folderNameValidator != null) {
    		return folderNameValidator.isValidFolderName(name);
    	}
    	return true;
    }
    
    /**
     * Check if both folderName and childPath are valid file names on this system,
     * and it join the two parts is a valid location. Note that childPath may be
     * an absolute path which is within the folder.
     * In case of obviously invalid paths, it does not hit the file system at all.
     * 
     * @param folderName the folder in which the child path is expected to be located.
     * @param childPath the path to check.
     * @return true if folderName and childPath are considered to be valid file paths under the current system.
     */
    public static boolean isValidFolderChildPath(String folderName, String childPath) {
    	if(!isValidFolderName(folderName)) {
    		return false;
    	}
    	// childPath is checked with the folder rules, so separators and drive colons are allowed
    	// and an absolute child path can pass.
    	if(!isValidFolderName(childPath)) {
    		return false;
    	}
    	if(pathValidator != null) {
    		return pathValidator.isWithinFolder(folderName, childPath);
    	}
    	return true;
    }

    /**
     * Validates the file if its in a file system and is path under the parent.
     * It does not check for its existence or if its a file or directory.
     * In case of obviously invalid paths, it does not hit the file system at all.
     * @param file
     * @return true if it conforms to the folder and file naming for the file system.
     */
    public static boolean isValidFile(File file) {
    	 if (file == null) {
    		 Messages.debugMsg("FileUtil.isFileValid: Null or empty filename:" + file);
    		 return false;    			
    	 }
    	 // getParent is null for a bare name such as "a.txt", and the folder check then rejects
    	 // it, so only paths with a parent directory can be valid.
    	 String parentFolder = file.getParent();
    	 String fileName = file.getName();
    	 return isValidFileInFolder(parentFolder, fileName);
    }

    /**
     * Validates the call if its in a file system and is a valid file name.
     * It does not check for its existence or if its a file or directory.
     * In case of obviously invalid paths, it does not hit the file system at all.
     * @param filePath the path to a regular file.
     * @return true if it conforms to the folder and file naming for the file system.
     */
    public static boolean isValidFilePath(String filePath) {
    	 if (filePath == null) {
    		 Messages.debugMsg("FileUtil.isFileValid: Null or empty filename:" + filePath);
    		 return false;    			
    	 }
    	 return isValidFile(new File(filePath));
    }
    
    /**
     * Check if both folderName and childPath are valid file names on this system,
     * and it join the two parts is a valid location.
     * In case of obviously invalid paths, it does not hit the file system at all.
     * @param folderName the folder in which the child path is expected to be located.
     * @param fileName the path to check.
     * @return true if folderName and fileName are considered to be valid file paths under the current system.
     */
    public static boolean isValidFileInFolder(String folderName, String fileName) {
    	// Each check canonicalizes its input, and a relative name is canonicalized against the
    	// working directory rather than folderName.
    	if(!isValidFolderName(folderName)) {
    		return false;
    	}
    	if(!isValidFileName(fileName)) {
    		return false;
    	}
    	if(pathValidator != null) {
    		return pathValidator.isWithinFolderJoined(folderName, fileName);
    	}
    	return true;
    }
    
    /**
     * Checks if the file associated with the file name is
     * exists and length.
     * Wildcard (-1) matches any length
     * @param fileName file name
     * @param length expected length of a file
     * @return true if file with the same length.
     */
    public static boolean hasFileLength(String fileName, int length) {
    	if(fileName == null) return false;
	    File tempFile = new File(fileName);
		// A directory also "exists"; its length is system dependent, so a wildcard call answers
		// true for directories as well.
		if(tempFile.exists()) {
			if(length == -1) return true;
			// The int length is widened to long, so files larger than Integer.MAX_VALUE can never
			// match an explicit length.
			return tempFile.length() == length;
		}
		return false;
    }

    /**
     * Checks if the directory associated with the file name exists
     * @param dirName file (directory) name
     * @return true if file (directory) exists and is directory, false otherwise
     */
    public static boolean isExistingDirectory(String dirName) {
    	if(dirName == null) return false;
	    File tempFile = new File(dirName);
	    return tempFile.isDirectory() && tempFile.exists();
    }
    
    /**
     * Checks if parentDir of the directory/file associated with the argument name exists
     * @param dirName file (directory) name
     * @return true if parentDir of the directory/file exists and is directory, false otherwise
     */
    public static boolean hasExistingParentDirectory(String dirName) {
    	if(dirName == null) return false;
	    File parentDir = new File(dirName).getParentFile();
	    return (parentDir != null && parentDir.isDirectory() && parentDir.exists());
    }

    /**
     * Returns the file's length (if it exists)
     * @param fileName
     * @return file length or -1 if file does not exist
     */
    public static long getFileLength(String fileName) {
    	if (fileName != null) {
    		File tempFile = new File(fileName);
    		if(tempFile.exists())
    			return tempFile.length();
    	}
		return -1;
    }
    
    /**
     * <p>Returns the file name part (not the full path)</p>
     * 
     * @param path
     * @return
     */
    public static String getFileName(String path) {
    	String name = path;
    	// Both separator styles are checked whatever the platform, so "a\\b" on Unix gives "b".
    	int ind = path.lastIndexOf("/");
    	int ind2 = path.lastIndexOf("\\");
    	// An index of 0 is ignored, so "/file" returns "/file" unchanged and only separators after
    	// the first character cut the name; a null path throws NullPointerException.
    	if(ind > 0 || ind2 > 0) {
    		// Cuts after the later separator, e.g. "c:/x\\y.txt" gives ind 4 and ind2 6, so the
    		// result is "y.txt".
    		name = path.substring(Math.max(ind, ind2) + 1);
    	}
    	return name;
    }

    /**
     * Returns a filename which is guaranteed not to contain invalid
     * characters, trying for readability.
     * @param filename the file name to be converted to a valid file name.
     */
	public static String sanitizeFileName(String filename)
	{
		// Runs before the '&' and ':' pass; both passes use '_' so the length of the name is kept.
		String safeFilename = invalidFileNameChars.matcher(filename).replaceAll("_");
		safeFilename = ampersandOrColonPattern.matcher(safeFilename).replaceAll("_");
		return safeFilename;
	}
	
	/*
	 * Providers for file name semantics.
	 */
	
	/**
	 * Resolves if a path is acceptable against the system interpretation of real files.
	 */
	private interface PathValidator {

	    /**
	     * Checks if the path is located in the folder, whether or not files,
	     * folders or symbolic links exist in the file system.
	     * @param folderName the folder to test in.
	     * @param path the path argument.
	     * @return true, if path is a ccnonical subset of folderName.
	     */
	    boolean isWithinFolder(String folderName, String path);
	    
	    /**
	     * First constructs the path by joining folderName with path and check if the result is in the folder,
	     * whether or not files,
	     * folders or symbolic links exist in the file system.
	     * @param folderName the folder to test in.
	     * @param fileName the path argument.
	     * @return true, if path is a valid ccnonical subset of folderName.
	     */
	    boolean isWithinFolderJoined(String folderName, String fileName);
	}
	
	/**
	 * Default implementation of PathValidator.
	 */
	private static class DefaultPathValidator implements PathValidator {
	    /**
	     * A relative path is resolved inside the folder, while an absolute path is compared as
	     * given.
	     */
	    public boolean isWithinFolder(String folderName, String path) {
	    	File folder = new File(folderName);
	    	File fullPath = new File(path);
	    	if(!fullPath.isAbsolute()) {
	    		fullPath = new File(folder, path);
	    	}
	    	String canonicalFolderName = null;
	    	try {
	    		canonicalFolderName = folder.getCanonicalPath();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + folderName, ex);
	    		return false;
	    	}
	    	String canonicalFullPath;
	    	try {
	    		canonicalFullPath = fullPath.getCanonicalPath();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + path, ex);
	    		return false;
	    	}
	    	// Canonical forms resolve ".." and symbolic links, so "sub/../../x" is rejected even
	    	// though it starts inside the folder.
	    	if(!isUnder(canonicalFullPath, canonicalFolderName)) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: " + path + " is not located under " + folderName);
	    		return false;
	    	}
	    	return true;
	    }
	    
	    public boolean isWithinFolderJoined(String folderName, String fileName) {
	    	File folder = new File(folderName);
	    	String canonicalFolderName = null;
	    	try {
	    		canonicalFolderName = folder.getCanonicalPath();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + folderName, ex);
	    		return false;
	    	}
	    	File fullPath = new File(fileName);
	    	if(!fullPath.isAbsolute()) {
	    		// Joining with string concatenation rather than new File(folder, name) keeps a
	    		// leading separator in fileName from discarding the folder part.
	    		fullPath = new File(folderName + File.separator + fileName);
	    	}
	    	String canonicalFullPath;
	    	try {
	    		canonicalFullPath = fullPath.getCanonicalPath();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + fileName, ex);
	    		return false;
	    	}
	    	if(!isUnder(canonicalFullPath, canonicalFolderName)) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: " + fileName + " is not located under " + folderName);
	    		return false;
	    	}
	    	return true;
	    }

	    /**
	     * Checks the canonical path against the canonical folder on whole path elements,
	     * so that a sibling sharing the folder's name as a prefix does not count.
	     */
	    private static boolean isUnder(String canonicalPath, String canonicalFolderName) {
	    	// The folder itself counts as being under itself.
	    	if(canonicalPath.equals(canonicalFolderName)) {
	    		return true;
	    	}
	    	// Appending the separator stops "/data2/x" from matching "/data", which a plain
	    	// startsWith would allow.
	    	String prefix = canonicalFolderName.endsWith(File.separator) ? canonicalFolderName : canonicalFolderName + File.separator;
	    	return canonicalPath.startsWith(prefix);
	    }
	}
	
	/**
	 * Resolves if a file name is acceptable against the system interpretation.
	 */
	private interface FileNameValidator {
		boolean isValidFileName(String fileName);
	}

	/**
	 * Resolves if a folder name is acceptable against the system interpretation.
	 */
	private interface FolderNameValidator {
		boolean isValidFolderName(String folderName);
	}
	
	/**
	 * Resolves if a file name is acceptable against the system interpretation.
	 */
	private static class DefaultFileNameValidator implements FileNameValidator {
		/**
		 * Reserved device names.
		 */
		private static final Pattern reservedNamePattern = Pattern.compile("(PRN|AUX|CLOCK\\$|NUL|CON|COM\\d|LPT\\d)");

	    /**
	     * Check if the file name is valid on the file system.
	     * It generally rejects some system dependant characters and reserved names.
	     * @param name the name to check
	     * @return true if name conforms to system path conventions and naming circumstances
	     */
	    public boolean isValidFileName(String name) {
	    	if(name == null || name.length() == 0) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Null or empty filename:" + name);
	    		return false;    			
	    	}
	    	File file = new File(name);
	    	String canonicalName = null;
	    	try {
	    		// Only the last element of the canonical form is tested, so ".." or a name
	    		// containing separators is judged by what it resolves to.
	    		canonicalName = file.getCanonicalFile().getName();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + name, ex);
	    		return false;
	    	}
	    	if(canonicalName.startsWith(" ") || canonicalName.endsWith(" ")) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Invalid filename, begins or ends with ' ':" + name);
	    		return false;    			
	    	}
	    	if(FileUtil.invalidFileNameChars.matcher(canonicalName).find()) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Invalid character found in:" + name);
	    		return false;    			
	    	}
			if (reservedNamePattern.matcher(canonicalName).matches()) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Reserved filename for" + name);
				return false;
			}
	    	return true;
	    }
	}
	
	/**
	 * Resolves if a folder name is acceptable against the system interpretation.
	 */
	private static class DefaultFolderNameValidator implements FolderNameValidator {
		/**
		 * Unlike the file name pattern, ':', '/' and '\\' are allowed here so a full path can pass
		 * as a folder name.
		 */
		private static final Pattern invalidChars = Pattern.compile("[<>\"|?*\\x00-\\x1f]");

	    /*
	     * Check if the folder name is valid on the file system. It normally only checks for
	     * errors in the names, it may not demand the folder to be declared or exist in the system.
	     * (non-Javadoc)
	     * @see com.melsanor.io.FileUtil.FolderNameValidator#isValidFolderName(java.lang.String)
	     */
	    public boolean isValidFolderName(String name) {
	    	if(name == null || name.length() == 0) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Null or empty foldername:" + name);
	    		return false;    			
	    	}
	    	File folder = new File(name);
	    	String canonicalName = null;
	    	try {
	    		// Reserved device names are not checked for folders.
	    		canonicalName = folder.getCanonicalFile().getName();
	    	} catch (IOException ex) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: cannot get canonical form for:" + name, ex);
	    		return false;
	    	}
	    	if(canonicalName.startsWith(" ") || canonicalName.endsWith(" ")) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Invalid folderName, begins or ends with ' ':" + name);
	    		return false;    			
	    	}
	    	if(invalidChars.matcher(canonicalName).find()) {
	    		Messages.debugMsg("DefaultWindowsFileValidator: Invalid character found in:" + name);
	    		return false;    			
	    	}
	    	return true;
	    }
	}
}
