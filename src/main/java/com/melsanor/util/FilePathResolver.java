package com.melsanor.util;

import com.melsanor.core.PAN_RESOURCEINFO;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Methods to resolve file paths of resources from their search paths.
 */
public class FilePathResolver
{
    private static final String SEPARATOR        = ";";
    private static final File[] EMPTY_FILES      = new File[ 0 ];
    
    private static final String DIRECT_KEYWORD   = "Direct";    
    private static final String BASE_FILE_KEYWORD = "BaseFile";
    private static final String MODULE_KEYWORD    = "Module";
    private static final String SUBSTITUTE_KEYWORD = "Substitute";

    /**
     * 
     * @param resourceinfo
     *                the resourceInfo for the requested file
     * @param baseFile
     *                the path of the base file (used for substitutions)
     * @param p
     *                the Profile from which service resource paths are read
     */
    public static File[] resolveFiles(PAN_RESOURCEINFO resourceinfo, String baseFile,
		    Profile p, Map fileCache, FileFinder finder) 
    {
    	if( resourceinfo == null )
    	{
    		return null;
    	}
    	String searchPaths = resourceinfo.getSearchPaths();
    	String name = resourceinfo.getName();
    	if( searchPaths == null || name == null )
    	{
    		return null;
    	}
        
        if (PathUtil.isUrl(name)) 
        {
            name = PathUtil.toLocalPath(name);
        }
        
        int prefix = "file://".length();
        if (name.length() >= prefix && name.substring(0, prefix).equalsIgnoreCase("file://"))
        {
            name = name.substring(prefix);
        }
    	    	
    	String fileName = Util.getFileName(name);
        // A name with no usable file part yields null, the same as a missing input.
        if( fileName == null || fileName.trim().length() == 0 )
        {
            return null;
        }
        
        String regEx = resourceinfo.getRegExPattern();
        String magicString = resourceinfo.getMagicString();
        
        ArrayList foundFiles = new ArrayList();
        StringTokenizer st = 
    		new StringTokenizer(searchPaths, SEPARATOR);
        String searchPath = null;
        // The search stops at the first entry that finds anything, so entry order is priority
        // order. The finder can also stop it early.
        while( st.hasMoreTokens() && finder.shouldContinue(foundFiles.size()) && foundFiles.size() <= 0)
        {
        	searchPath = st.nextToken().trim(); 
        	if( searchPath.length() == 0 )
        	{
        		continue;
        	}
        	// the first character will be the key indicating how we should
        	// search for the file.
        	char key = searchPath.charAt( 0 );
        	// if it equals one of our magic keys then we perform some of our 
        	// special optimized searches for the file.
        	if( key == '$' )
            {
            	// find the tag between the parentheses
            	int starti = searchPath.indexOf( '(' );
            	int endi = searchPath.indexOf( ')' );
            	// A "$" entry without a well-formed "(...)" pair is skipped silently.
            	if (starti != -1 && endi != -1 && starti <= endi)
            	{
	                String tag = 
	                	searchPath.substring( starti +1, endi ).trim();
	                String postID = 
	                	searchPath.substring( endi +1 ).trim(); 
	                if (postID.length() > 0 )
		            {
		                char c = postID.charAt(0);
		                // Only one leading slash or backslash is dropped, so the suffix is joined
		                // relative to the base.
		                if (c == '\\' || c == '/')
		                    postID = postID.substring(1).trim();
		            }                
	                // If the tag is "BaseFile" then we want to find the file in 
	                // the same directory as the base file (the one that is 
	                // currently being viewed)
		            if( tag.equalsIgnoreCase( BASE_FILE_KEYWORD ))
	                {
					    String appendedBaseFile = FileFinder.normalizePath(postID);	                
						String optBase = (appendedBaseFile != null) ? 
								FileFinder.joinPath( baseFile, appendedBaseFile) : baseFile;	                
		            	finder.findFiles(
		            			fileName, optBase
		            			, regEx, magicString, foundFiles, fileCache);
	                }
	                // the "Module" tag is skipped here
	                else if( tag.equalsIgnoreCase( MODULE_KEYWORD ))
	                {
	                }
	                // or if the tag is "Direct" then we only want to look at
	                // one possible file, the one that is specified here.
	                // We do no conversion, just straight one-to-one matching.
	                else if( tag.equalsIgnoreCase( DIRECT_KEYWORD ))
	                {
		            	// Direct uses the full name, not just the file name, and the suffix as the
		            	// search location.
		            	finder.findFiles( 
		            			name, postID, regEx, 
								magicString, foundFiles, fileCache );
	                }
	                else if( tag.equalsIgnoreCase( SUBSTITUTE_KEYWORD ))
	                {
		            	// Substitute searches for the suffix itself in the suffix location, and
		            	// passes no pattern.
		            	finder.findFiles(
		            			postID, postID, null,  
								magicString,  foundFiles, fileCache );
	                }                
	                // if we haven't tried to find the file by this tag then 
	                // we see if it is actually a profile-style requests.  
	                // If so we try to resolve files in that profile type 
	                // (either XREF or XFONT).
	                else if( p != null && tag != null ) 
	                {	                    
		                addProfilePaths( fileName, p, 
								tag, postID, regEx, magicString, finder,
								foundFiles, fileCache);
		            }
            	}
            }
            else
            {
            	// if none of the flags match then the token is just
            	// a path in which to look for the file
            	
            	if( PathUtil.isUrl(searchPath) )
            	{
            		searchPath = PathUtil.toLocalPath(searchPath);
            	}
                
                searchPath = FileFinder.normalizePath(searchPath);
                
                // Only the root's existence is checked, so the full path may still be missing and
                // is left to the finder.
                if (existsCached(searchPath, fileCache))
                {
	                finder.findFiles(
		            		fileName, searchPath, regEx, 
							magicString,  foundFiles, fileCache );
                }
            }
    	}
    	
    	// An empty result gives null, not an empty array.
    	File[] fi = null;
    	if( foundFiles.size() > 0 )
    	{
    		fi = new File[foundFiles.size()];
    		foundFiles.toArray(fi);
    	}
    	
    	return fi;
    }
    
    private static boolean isDesktop() {
	    String aStr = System.getProperty("autovue.desktop");
	    return "true".equalsIgnoreCase(aStr);
	}
	
    private static String getRootPath(String path) {
        int rootIdxStart = 0;
        
        // A UNC path starts after its two leading backslashes, so the host is kept inside the
        // root.
        if (path.startsWith("\\\\")) { //UNC Path (i.e. \\host\myShare\myFile.ext)
            rootIdxStart = 2;
        }
        
        int rootIdx = path.indexOf(File.separatorChar, rootIdxStart); //C: or \\host
        if (rootIdx >= 0) {
            rootIdx = path.indexOf(File.separatorChar, rootIdx + 1); //\ or \\host\myShare 
        }
        
        if (rootIdx < 0) {
            rootIdx = path.length();
        }
                    
        // The result keeps two components: "C:\dir\f" gives "C:\dir" and "\\host\share\f" gives
        // "\\host\share".
        return path.substring(0, rootIdx);
    }
    
    /**
     * Check if the (root) path exists.
     * As an optimization, path existence is cached (also for File.separator, \ or \\host\myShare).
     * This means that a full path might not exist while its root's existence is cached.
     */
    private static boolean existsCached(String path, Map fileCache) {        
        String rootPath = getRootPath(path); //C: or \\host
        
        Object existsCached = fileCache.get(rootPath);
        // A cached entry that is not a Boolean is recomputed and overwritten.
        if (existsCached == null || 
                !(existsCached instanceof Boolean)) { 
            File f = new File(rootPath);
            existsCached = f.exists() ? Boolean.TRUE : Boolean.FALSE;
            
            fileCache.put(rootPath, existsCached);
        }        
        
        return ((Boolean)existsCached).booleanValue(); //non null
    }

    /** Parses the tag to see if it is a profile-style request for paths.
     *  If it is we add the XREF or XFONT files to the list.
     */
    private static void addProfilePaths(String fileName, Profile p, String tag, String postID, 
                        String regEx, String magicString, FileFinder finder,
                        ArrayList foundFiles, Map fileCache)
    {
        int count = 1;
        String sectionName = null;
        String profileKey = null;

        int equalIndex = tag.indexOf('=');
        // Tags without "=", or starting with "=", have no section and add nothing.
        if (equalIndex > 0) {
            sectionName = tag.substring(0, equalIndex);
            if (sectionName != null) {
                sectionName = sectionName.trim();
            }

            profileKey = tag.substring(equalIndex+1, tag.length());
            if (profileKey != null) {
                profileKey = profileKey.trim();
            }
        }

        if( sectionName != null && profileKey != null ) 
        {
            if( sectionName.equalsIgnoreCase( "Files" ))
            { 
                // This count is not read after it is set.
                count = 0;
            }
            else if( !sectionName.equalsIgnoreCase( "Paths" ))
            {
                return;   // if it is neither, return
            }
            int initialCount = foundFiles.size();
            // The second half of the test is always true at this point, so XREF paths are tried
            // only when the desktop property is "true".
            if( isDesktop() && initialCount == foundFiles.size() ) {
                // now check for XREF specific paths
                String xrefPaths = p.getString("Options", "XREFPATHS", "");
                if( xrefPaths != null && !xrefPaths.trim().equals("")) {
                    addPathList(fileName, xrefPaths, postID, regEx, magicString, 
                            finder, foundFiles, fileCache);
                }
            }
            // Font paths are tried only when the XREF paths found nothing.
            if( initialCount == foundFiles.size() ) {
                // now check for XFONT specific paths
                String xrefPaths = p.getString("Options", "XFONTPATHS", "");
                if( xrefPaths != null && !xrefPaths.trim().equals("")) {
                    addPathList(fileName, xrefPaths, postID, regEx, magicString, 
                            finder, foundFiles, fileCache);
                }
            }
        }
    }
    /** Adds all the specific paths in a list of paths.
     *  Loops through each path and tries to find the file
     *  using the given finder.
     */
    private static void addPathList(String fileName, String pathList, String postID, String regEx,
                            String magicString, FileFinder finder, 
                            ArrayList foundFiles, Map fileCache)
    {
        StringTokenizer st = new StringTokenizer(pathList, ";");
        String searchPath = null;
        // Unlike the outer loop, every path in the list is tried until the finder says to stop, so
        // several matches can be gathered.
        while( st.hasMoreTokens() && finder.shouldContinue(foundFiles.size()) )
        {
            searchPath = st.nextToken();
            String normalizedSearchPath = FileFinder.normalizePath(searchPath);
            String filePath = normalizedSearchPath;
            
            if (postID != null) {
                filePath = FileFinder.joinPath(normalizedSearchPath, postID);                
            }
            
            finder.findFiles(
			            			fileName, filePath, regEx, 
									magicString,  foundFiles, fileCache);
        }
	}	
}
