package com.melsanor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Util class to filter and collect files found in the file system
 * based on a given pattern.
 * The pattern supports absolute wildcards * and ** and resolves
 * the directory hierarchy while traversing the file system.
 *
 */
public class FileFinder {

  /**
   * The recursive wildcard; collectFiles compares a path against this constant by reference, so
   * the traversal state must hold this very instance.
   */
  private static final String WILDCARD = "**";
  private static final String PATH_SEPARATOR = ""+ File.separatorChar;

  private String pattern = null;
  private String nameFilter = null;
  private String nameRegex = null;
  private String contentPrefix = null;

  private int filesVisited = 0;
  private int dirsVisited = 0;
  private int candidatesChecked = 0;
  private int resultsFound = 0;
  private String lastPath = "";

  private boolean cancelled = false;

  /**
   * Max allowed number of results.
   * Defaults to 1.
   */
  private int maxResults = 1;

  /**
   * Max allowed running time in milliseconds.
   * Defaults to ~25 days.
   *
   */
  private long timeoutMillis = 2147483647L;

  /** Start time of the current search in millis */
  private long startTime = System.currentTimeMillis();
  

  /**
   *
   * @param nameFilter a name filter (simple wildcards only) for the basename to be matched, e.g. top*
   * @param pattern pattern to be matched relative to the user's file system, e.g. myDir/**
   * @param nameRegex regular Java regular expression (JPE) for the basename to be matched
   * @param contentPrefix prefix of the first line of the file to be found, null means no constraint
   * @param foundObjects if non null, this collection is used to store the found elements, otherwise a new collection is allocated
   * @param dirCache cache of directory listings keyed by path
   * @return a collection of found file objects
   */
  public ArrayList findFiles(String nameFilter, String pattern, String nameRegex, String contentPrefix, ArrayList foundObjects, Map dirCache) {

    // without a pattern there is nothing to search
    if ( pattern == null ) {
      return foundObjects;
    }
    // Filters are stored per search on the instance, so one finder must not run two searches at
    // once.
    this.pattern = pattern;
    this.nameFilter = nameFilter;
    if (this.nameFilter != null) {
      // File names are lower-cased before matching, so the filter is lower-cased too; a blank or
      // "*" filter matches everything and is dropped.
      this.nameFilter = this.nameFilter.trim().toLowerCase();
      if (this.nameFilter.equals("") || this.nameFilter.equals("*")) {
        this.nameFilter = null;
      }
    }
    this.nameRegex = nameRegex;
    if (this.nameRegex != null) {
      // Lower-casing also changes character classes and escapes in the expression, e.g. "\D"
      // becomes "\d".
      this.nameRegex = this.nameRegex.toLowerCase();
      if (this.nameRegex.equals("")) {
        this.nameRegex = null;
      }
    }
    this.contentPrefix = contentPrefix;
    if (this.contentPrefix != null && this.contentPrefix.trim().equals("")) {
      this.contentPrefix = null;
    }

    String normalizedPath = normalizePath(this.pattern);
    String searchPath = normalizedPath;

    if (hasWildcard(normalizedPath)) {
      // strip wildcard info, eg. find "mydir" out of "c:/.../mydir/**"
      searchPath = resolveBase(searchPath);
    }
    if (searchPath == null) {
      return foundObjects;
    }
    // "c:" alone names the current directory of drive C, so a separator is appended to reach its
    // root.
    if (searchPath.length() == 2 && (searchPath.indexOf(":" ) == 1)) {
      // add root slash for drive path
      searchPath += File.separatorChar;
    }
    // check for wild card completely contained in the search path base
    String traversalSearchPath = null;
    int recurWild = normalizedPath.indexOf(WILDCARD);
    if ( recurWild != -1) {
      // Keeps the pattern up to and including the first '*' of "**", so any directory matching
      // this prefix switches the traversal to unlimited depth.
      traversalSearchPath = normalizedPath.substring(0, recurWild+1);
    }
    // True when the base directory itself already matches the whole pattern, so its own files are
    // candidates without descending.
    boolean firstDir = WildcardFileFilter.matchesWildcard(
            normalizedPath.toLowerCase(), searchPath.toLowerCase());
    if (foundObjects == null) {
      // if a collection is passed in by the client, use it instead
      foundObjects = new ArrayList(100);
    }
    // With no "**" and a plain file name, a single existence check replaces the directory walk.
    if (firstDir && traversalSearchPath == null && this.nameFilter != null && !hasWildcard(this.nameFilter)) {
      // if no wildcard, then simply check the existency of the root object
      String simpleFilePath = joinPath(searchPath, nameFilter);
      File file = new File(simpleFilePath);
      if (file.isFile() &&
          (this.nameRegex == null || Pattern.matches(this.nameRegex, file.getName().toLowerCase())) &&
          (this.contentPrefix == null || firstLineStartsWith(file, this.contentPrefix))) {
        try {
          foundObjects.add(file.getCanonicalFile());
        } catch (IOException e) {
          Messages.error("Failed to get canonical file!", e);
          foundObjects.add(file);
        }
      }
    }
    else {
      collectFiles(new File(searchPath), normalizedPath, traversalSearchPath, firstDir, foundObjects, dirCache);
    }

    return foundObjects;
  }

  private void collectFiles(File searchPath, String pattern,
                            String recursiveSearchPath,
                            boolean addFiles, ArrayList foundObjects, Map dirCache) {

    // Listings are shared through dirCache keyed by path, so a later search sees the directory
    // contents as they were when first listed.
    DirectoryListing listing = getCachedListing(dirCache, searchPath);
    Iterator dirs = listing.directoryIterator();
    // find and traverse the subdirectories of the startPath
    while ( shouldContinue(foundObjects.size()) && dirs.hasNext() ) {
      File dir = (File) dirs.next();
      dirsVisited ++;
      String dirPath = dir.getPath().toLowerCase();
      StringTokenizer patternSegs = new StringTokenizer(pattern, PATH_SEPARATOR);
      StringTokenizer objSegs = new StringTokenizer(dirPath, PATH_SEPARATOR);
      // Reference comparison: only the WILDCARD instance assigned below counts, not an equal
      // string from elsewhere.
      boolean canRecur = recursiveSearchPath == WILDCARD;
      if (!canRecur) {
        if (recursiveSearchPath != null && WildcardFileFilter.matchesWildcard(recursiveSearchPath, dirPath)) {
          canRecur = true;
          // Once a directory matches the prefix before "**", every subdirectory below it may be
          // traversed.
          recursiveSearchPath = WILDCARD;
        }
        if (!canRecur) {
          // otherwise for generic searches, may only recur down until or too deep as the path-pattern
          canRecur = objSegs.countTokens() <= patternSegs.countTokens();
        }
      }
      boolean reqFit = false;
      // A directory fits when it matches the pattern and either the pattern has "**" or both have
      // the same segment count; only then are its files collected.
      if ( (WildcardFileFilter.matchesWildcard(pattern.toLowerCase(), dirPath)) &&
          (pattern.indexOf(WILDCARD) != -1 || (patternSegs.countTokens() == objSegs.countTokens()) ) ) {
        if (!canRecur) {
          // A fitting directory that may not recurse ends "**" traversal for its subtree.
          recursiveSearchPath = null;
        }
        reqFit = true;
      }
      if ( canRecur || reqFit ) {
        collectFiles(dir, pattern, recursiveSearchPath, reqFit, foundObjects, dirCache);
      }
    }
    if (addFiles) {
      Iterator direc = listing.fileIterator();
      // The limit is checked before each file, so the result count never exceeds maxResults taken
      // at entry.
      while ( shouldContinue(foundObjects.size()) && direc.hasNext() ) {
        File file = (File) direc.next();
        filesVisited ++;
        String fileName = file.getName().toLowerCase();
        if ((nameFilter == null) || WildcardFileFilter.matchesWildcard(nameFilter, fileName)) {
          candidatesChecked ++ ;
          // The regex is applied to the lower-cased basename and must match it fully; the
          // first-line test runs last because it opens the file.
          if ( (nameRegex == null || Pattern.matches(nameRegex, fileName)) &&
               (contentPrefix == null || firstLineStartsWith(file, contentPrefix)) )
          {
              resultsFound++;
              lastPath = file.getPath();
              try {
                // Canonical form resolves "." and ".." and links; if that fails the raw file is
                // kept so the match is not lost.
                foundObjects.add(file.getCanonicalFile());
              } catch (IOException e) {
                Messages.error("Failed to get canonical file!", e);
                foundObjects.add(file);
              }
          }
        }
      }
    }
  }

  public void cancel() {
    cancelled = true;
  }

  public void setMaxResults (int maxResults) {
    this.maxResults = maxResults;
  }

  public void setTimeout (long timeout) {
    // The argument is in seconds, e.g. 30 gives 30000 ms.
    this.timeoutMillis = timeout * 1000L;
  }

  public String getLastPath () {
    return lastPath;
  }

  public int getFilesVisited() {
    return filesVisited;
  }

  public int getDirsVisited() {
    return dirsVisited;
  }

  public int getCandidatesChecked() {
    return candidatesChecked;
  }

  public int getResultsFound() {
    return resultsFound;
  }

  public void reset () {
    cancelled = false;
    // The timeout is measured from construction or from the last reset, not from the start of
    // findFiles.
    startTime = System.currentTimeMillis();
  }

  // stops on cancel, when the result limit is reached or when the timeout has passed
  boolean shouldContinue (int foundObjSize) {
    // maxResults is compared with the whole collection size, including entries the caller passed
    // in.
    long runningTime = System.currentTimeMillis() - startTime;
    return !cancelled &&
           (maxResults > foundObjSize) &&
           (timeoutMillis > runningTime);
  }

  /**
   * Returns the deepest existing directory in front of any wildcard,
   * or null if there is none.
   */
  private String resolveBase(String pathPattern) {
    if (pathPattern.length() == 0) return "";

    // A pattern that is itself an existing directory is its own base; otherwise the parent is
    // tried, walking up past wildcard segments.
    int lastSep = Math.max(pathPattern.lastIndexOf('/'), pathPattern.lastIndexOf('\\'));
    File filetest = new File(pathPattern);
    if (filetest.isDirectory()) {
      lastSep = pathPattern.length();
    }
    else if (lastSep > 0) {
      String parent = pathPattern.substring(0, lastSep);
      if (hasWildcard(parent)) {
        return resolveBase(parent);
      }
      else {
        filetest = new File(parent);
        if (filetest.isDirectory()) {
          return parent;
        }
        else {
          // A parent without wildcards that does not exist means nothing can match.
          return null;
        }
      }
    }
    lastSep = (lastSep == -1) ? pathPattern.length() : lastSep;
    return pathPattern.substring(0, lastSep);
  }

  /**
   * Normalize path separators, ie. '\' and '/' both become the platform file separator,
   * and remove leading and trailing whitespace as well as all trailing separators.
   *
   * @param path a possibly dirty pathname
   * @return the cleaned path
   */
  static String normalizePath(String path) {
    //
    // Normalize slashes to file slash
    //
    path = path.trim();
    // Both slash kinds are accepted so patterns written for either platform work.
    if (File.separatorChar == '/') {
      path = path.replace('\\', File.separatorChar);
    } else {
      path = path.replace('/', File.separatorChar);
    }

    //
    // First, find first char which is not space or tab
    //
    int start = 0;
    for ( ; start<path.length(); start++) {
      char ch = path.charAt(start);
      if (ch != ' ' && ch != '\t') break;
    }
    path = path.substring(start);

    //
    // Next, trim extra space or tabs from the end of the path
    //
    int end;
    for (end = path.length()-1; end >= 0; end--) {
      char ch = path.charAt(end);
      if (ch != ' ' && ch != '\t') break;
    }
    path = path.substring(0, end+1);

    //
    // Trim extra trailing slashes off the end of the path
    //
    while (path.endsWith(PATH_SEPARATOR)) {
      // Removing trailing separators makes "dir/" and "dir" count the same number of segments.
      path = path.substring(0, path.length() - 1);
    }
    return path.trim();
  }

  static String joinPath(String folder, String file) {
    if (folder == null) folder = "";
    // A separator is added only if the folder does not already end in '/' or '\'; an empty folder
    // yields a leading separator.
    if (folder.lastIndexOf('/') != folder.length() - 1 &&
        folder.lastIndexOf('\\') != folder.length() - 1 ) {
      folder += File.separator;
    }
    if (file == null) file = "";
    return folder + file;
  }

  private boolean hasWildcard(String path) {
    return path != null && (path.indexOf('*') != -1 || path.indexOf('?') != -1);
  }

  private boolean firstLineStartsWith(File file, String prefix) {
    BufferedReader reader = null;
    String line = null;
    try {
      // Reads with the platform default encoding; an unreadable file counts as no match.
      reader = new BufferedReader(new FileReader(file));
      line = reader.readLine();
      reader.close();
      return line != null && line.startsWith(prefix);
    }
    catch (IOException e) {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException e1) {
          // Not much to do here if this fails
        }
      }
      return false;
    }
  }

  private static DirectoryListing getCachedListing(Map cache, File dir) {
    Object value = cache.get(dir.getPath());
    // Entries of other types under the same key are replaced.
    if (value == null || !(value instanceof DirectoryListing)) {
      value = new DirectoryListing(dir);
      cache.put(dir.getPath(), value);
    }
    return (DirectoryListing) value;
  }

  private static class DirectoryListing {

    private ArrayList dirs = new ArrayList();
    private ArrayList files = new ArrayList();

    DirectoryListing(File dir) {
      populate(dir);
    }

    private void populate(File dir) {
      File[] fileArray = dir.listFiles();
      // listFiles returns null for a non-directory or on I/O error; that leaves an empty listing.
      if ( (fileArray == null) || (fileArray.length == 0) ) return;
      File file = null;
      for (int i = 0; i < fileArray.length; i++) {
        file = fileArray[i];
        if (file.isDirectory()) {
          dirs.add(file);
        } else {
          files.add(file);
        }
      }
    }

    Iterator directoryIterator() {
      return dirs.iterator();
    }

    Iterator fileIterator() {
      return files.iterator();
    }
  }

}
