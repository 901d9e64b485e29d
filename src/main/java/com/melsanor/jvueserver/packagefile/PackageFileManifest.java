/*
 * Keeps an in-memory list of package file entries and converts it to and from a sectioned text
 * manifest. A section named by CSI_MANIFEST_SECTION maps each category key to one physical name,
 * or for list categories to a comma-separated list of them. Each physical name then has its own
 * section holding its file name, resolved path, resource type and document identity fields. read
 * loads that text through SectionPropertiesFile and rebuilds FileEntry objects through
 * addFileEntry; write emits the manifest section first and then one section per entry in list
 * order. Entries are matched by type plus file name for replacement and deletion, and by physical
 * name for lookup.
 */
package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

class PackageFileManifest
{
    /**
     * Entry categories stored in FileEntry.type and compared with ==; read and write pair each one
     * with a manifest key. Types 0, 4, 5, 6 and 7 hold a single physical name in the manifest
     * section, while 1, 2, 3 and 8 hold a comma-separated list.
     */
    public static final int    FILE_TYPE_BASEFILE        = 0;
    public static final int    FILE_TYPE_MARKUP          = 1;
    public static final int    FILE_TYPE_RESOURCE        = 2;
    public static final int    FILE_TYPE_RENDITION       = 3;
    public static final int    FILE_TYPE_METAFILE        = 4;
    public static final int    FILE_TYPE_CONFIGFILE      = 5;
    public static final int    FILE_TYPE_MARKUPPOLICY    = 6;
    public static final int    FILE_TYPE_INTELLISTAMPDEF = 7;
    public static final int    FILE_TYPE_INTELLISTAMPIMAGE     = 8;

    /**
     * Last-modified value given to every entry that read creates.
     */
    public static final long   UNDEF_LAST_MODIFIED       = -1;
    
    /**
     * Default resource type of a FileEntry; addFileEntrySection writes ResourceType only when the
     * value differs from this.
     */
    public static final int UNDEF_RES_TYPE = -1;
    /**
     * Section that lists the entries, followed by the keys under it that name the physical entries
     * of each category.
     */
    private static final String CSI_MANIFEST_SECTION = "CSI_MANIFEST";
    private static final String BASE_FILE_KEY        = "BaseFile";
    private static final String MARKUP_FILES_KEY     = "MarkupFiles";
    private static final String RESOURCE_FILES_KEY   = "ResourceFiles";
    private static final String RENDITION_KEY        = "Rendition";
    private static final String METAFILE_KEY         = "Metafile";
	private static final String CONFIG_FILE_KEY      = "ConfigFile";
	public static final String MARKUPPOLICY			 = "MarkupPolicy";
	public static final String INTELLISTAMPDEF		 = "IntelliStampDefinition";
	public static final String INTELLISTAMPIMAGES	 = "IntelliStampImages";
    
    /**
     * Keys inside each entry's own section, which is named by the entry's physical name.
     */
    private static final String FILENAME_KEY         = "Filename";
    private static final String LAST_MODIFIED_KEY    = "LastModified";
    private static final String DMS_INFO_NAME_KEY    = "DMSInfoName";
    private static final String DMS_INDEX_KEY        = "DMSIndex";
    private static final String DMS_INFO_ARG_NUM_KEY = "DMSInfoArgNum";
    /**
     * Argument keys are numbered from 0 with these prefixes, for example DmsInfoArgName_0 and
     * DmsInfoArgValue_0, up to DMSInfoArgNum minus one.
     */
    private static final String DMS_INFO_ARG_NAME_PREFIX  = "DmsInfoArgName_";
    private static final String DMS_INFO_ARG_VALUE_PREFIX = "DmsInfoArgValue_";
    private static final String DMS_INFO_SEED_URL_KEY     = "DMSInfoSeedUrl";
    private static final String ORIGINAL_URL_KEY = "OriginalUrl";
    private static final String DMS_DOC_ID_KEY = "DMSDocID";
    
    private static final String RESOURCE_TYPE_KEY = "ResourceType";
    private static final String RESOLVED_PATH_KEY = "ResolvedPath";
    
    /**
     * Fixed at construction and handed to the PackageFile helpers that create the text reader and
     * writer.
     */
    private int                version;
    /**
     * FileEntry objects in insertion order; a replacement keeps the old entry's position, and
     * write emits sections in this order.
     */
    private ArrayList          entries;

    PackageFileManifest(int version)
    {
        this.version = version;
        entries = new ArrayList();
    }

    /**
     * Replaces the first entry with the same type and file name in place and returns the old one;
     * otherwise it appends and returns null. File names are compared with equals, so the match is
     * case-sensitive, and an entry of another type with the same name is kept alongside.
     */
    FileEntry addFileEntry(FileEntry fileEntry)
    {
        ArrayList entries = getEntries();
        FileEntry entryReplaced = null;
        for (int i = 0; i < entries.size(); i++)
        {
            FileEntry entry = (FileEntry)entries.get(i);
            if (entry.getType() == fileEntry.getType())
            {
                if (entry.getFileName().equals(fileEntry.getFileName()))
                {
                    // Removing and then inserting at i gives the replacement the old entry's place
                    // in write's output order.
                    entries.remove(i);
                    entries.add(i, fileEntry);
                    entryReplaced = entry;
                    break;
                }
            }
        }

        if (entryReplaced == null)
        {
            entries.add(fileEntry);
        }
        return entryReplaced;
    }

    /**
     * Removes only the first entry matching both type and file name and returns it, or returns
     * null when none matches.
     */
    FileEntry deleteFileEntry(int fileType, String fileName)
    {
        ArrayList entries = getEntries();
        FileEntry entryDeleted = null;
        for (int i = 0; i < entries.size(); i++)
        {
            FileEntry entry = (FileEntry)entries.get(i);
            if (entry.getType() == fileType)
            {
                if (entry.getFileName().equals(fileName))
                {
                    entries.remove(i);
                    entryDeleted = entry;
                    break;
                }
            }
        }
        return entryDeleted;
    }
    
    int getVersion()
    {
        return version;
    }

    /**
     * Returns the first entry of the type in list order, or null. Single-file categories are
     * written through this, so if several entries share such a type only the first is named in the
     * manifest section, though write still emits a section for each of them.
     */
    FileEntry getFileEntry(int fileType)
    {
        ArrayList entries = getEntries();
        FileEntry entryFound = null;
        for (int i = 0; i < entries.size(); i++)
        {
            FileEntry entry = (FileEntry)entries.get(i);
            if (entry.getType() == fileType)
            {
                entryFound = entry;
                break;
            }
        }
        return entryFound;
    }

    /**
     * Collects all entries of the type in list order and returns an empty array, not null, when
     * none match.
     */
    FileEntry[] getFileEntries(int fileType)
    {
        ArrayList entries = getEntries();
        ArrayList arrayEntries = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            FileEntry entry = (FileEntry)entries.get(i);
            if (entry.getType() == fileType)
            {
                arrayEntries.add(entry);
            }
        }
        return (FileEntry[])arrayEntries.toArray(new FileEntry[arrayEntries.size()]);
    }

    /**
     * Looks up by physical name, the section name in the manifest text. equals is called on the
     * argument, so a null argument throws NullPointerException, while entries whose physical name
     * is null just do not match.
     */
    FileEntry getFileEntry(String physicalName)
    {
        ArrayList entries = getEntries();
        FileEntry entryFound = null;
        for (int i = 0; i < entries.size(); i++)
        {
            FileEntry entry = (FileEntry)entries.get(i);
            if (physicalName.equals(entry.getPhysicalName()))
            {
                entryFound = entry;
                break;
            }
        }
        return entryFound;
    }

    /**
     * Parses the whole stream before building any entry, then reads the categories in the same
     * order that write uses. Each found entry goes through addFileEntry, so one whose type and
     * file name repeat an earlier entry replaces it. Entries held before the call stay unless they
     * are replaced.
     */
    void read(InputStream in) throws IOException
    {
        SectionPropertiesFile spFile = new SectionPropertiesFile(true);
        InputStreamReader streamReader = PackageFile.getStreamReaderForTextStream(in, version);
        spFile.load(streamReader);

        readFileEntry(spFile,  FILE_TYPE_BASEFILE,  BASE_FILE_KEY);
        readFileEntries(spFile,  FILE_TYPE_MARKUP,       MARKUP_FILES_KEY);
        readFileEntries(spFile,  FILE_TYPE_RESOURCE,     RESOURCE_FILES_KEY);
        readFileEntries(spFile,  FILE_TYPE_RENDITION,    RENDITION_KEY);
        readFileEntry(spFile, FILE_TYPE_METAFILE,  METAFILE_KEY);
        readFileEntry(spFile, FILE_TYPE_CONFIGFILE,  CONFIG_FILE_KEY);
        readFileEntry(spFile, FILE_TYPE_MARKUPPOLICY,  MARKUPPOLICY);
        readFileEntry(spFile, FILE_TYPE_INTELLISTAMPDEF,  INTELLISTAMPDEF);
        readFileEntries(spFile, FILE_TYPE_INTELLISTAMPIMAGE, INTELLISTAMPIMAGES);
        // Closing the InputStreamReader also closes the stream passed in.
        streamReader.close();
    }

    /**
     * Flushes but does not close the writer, so the caller keeps ownership of out.
     */
    void write(OutputStream out) throws IOException
    {
        PrintWriter pwt = PackageFile.getPrintWriterForTextContent(out, version);
        pwt.println("[" + CSI_MANIFEST_SECTION + "]");
        addManifestFileEntry(FILE_TYPE_BASEFILE,    BASE_FILE_KEY, pwt);
        addManifestFilesEntry(FILE_TYPE_MARKUP,       MARKUP_FILES_KEY, pwt);
        addManifestFilesEntry(FILE_TYPE_RESOURCE,     RESOURCE_FILES_KEY, pwt);
        addManifestFilesEntry(FILE_TYPE_RENDITION,    RENDITION_KEY, pwt);
        addManifestFileEntry(FILE_TYPE_METAFILE,      METAFILE_KEY, pwt);
        addManifestFileEntry(FILE_TYPE_CONFIGFILE, CONFIG_FILE_KEY, pwt);
        addManifestFileEntry(FILE_TYPE_MARKUPPOLICY, MARKUPPOLICY, pwt);
        addManifestFileEntry(FILE_TYPE_INTELLISTAMPDEF, INTELLISTAMPDEF, pwt);
        addManifestFilesEntry(FILE_TYPE_INTELLISTAMPIMAGE, INTELLISTAMPIMAGES, pwt);

        // A section is written for every entry, including extra entries of a single-file type that
        // the manifest section does not name.
        ArrayList entries = this.getEntries();
        for (int i = 0; i < entries.size(); i++)
        {
            addFileEntrySection((FileEntry)entries.get(i), pwt);
        }
        pwt.flush();
    }


    //****************************************************************
    // Private methods
    //****************************************************************
    private void readFileEntry(SectionPropertiesFile spFile, int fileType, String manifestKey)
    {
        // Reads a single-file category, where a missing or blank manifest value means the category
        // is absent. The Filename value goes through replaceSpecialChars, and a DocID is always
        // attached, built from OriginalUrl, DMSDocID and, only when DMSIndex is present, a
        // DMSInfo.
        String physicalName = spFile.getValue(CSI_MANIFEST_SECTION, manifestKey);
        if (physicalName != null && !physicalName.trim().equals(""))
        {
            String fileName  = replaceSpecialChars(
            		spFile.getValue(physicalName, FILENAME_KEY));
            FileEntry fileEntry = new FileEntry(fileType, physicalName, fileName, UNDEF_LAST_MODIFIED);
            // The entry is added before its DocID exists; setDocID below updates the same object
            // that is already in the list.
            this.addFileEntry(fileEntry);

            String originalURL = getValue(spFile, physicalName, ORIGINAL_URL_KEY);
            String docID = getValue(spFile, physicalName, DMS_DOC_ID_KEY);
          
            String dmsIndex = getValue(spFile, physicalName, DMS_INDEX_KEY);
            DMSInfo dmsInfo = null;
            
            // DMSIndex decides whether a DMSInfo is built at all; the name, seed URL and arguments
            // are read only in that case, and getValue has already turned blank values into null.
            if (dmsIndex != null)
            {
                String dmsInfoName = getValue(spFile, physicalName, DMS_INFO_NAME_KEY);
                String seedUrl = getValue(spFile, physicalName,DMS_INFO_SEED_URL_KEY);
                String numArgsStr = getValue(spFile, physicalName,DMS_INFO_ARG_NUM_KEY);
                int numArgs = 0;
                Property[] dmsArguments = null;
                if (numArgsStr != null)
                {
                    try
                    {
                        // An unparsable count is ignored and leaves numArgs at 0, so dmsArguments
                        // stays null; for example DMSInfoArgNum=abc gives a DMSInfo with no
                        // arguments rather than an error.
                        numArgs = Integer.parseInt(numArgsStr);
                    }
                    catch (NumberFormatException ex)
                    {}

                    if (numArgs > 0)
                    {
                        dmsArguments = new Property[numArgs];
                        
                        // With DMSInfoArgNum=2 the keys read are DmsInfoArgName_0,
                        // DmsInfoArgValue_0, DmsInfoArgName_1 and DmsInfoArgValue_1. A missing
                        // name stays null, while a missing value becomes an empty string.
                        for (int i = 0; i < numArgs; i++)
                        {
                            String argName = getValue(spFile, physicalName, DMS_INFO_ARG_NAME_PREFIX + i);
                            String argValue = getValue(spFile, physicalName, DMS_INFO_ARG_VALUE_PREFIX + i);
                            if (argValue == null)
                            {
                                argValue = "";  //empty string is default value
                            }
                            dmsArguments[i] = new Property(argName, argValue);
                        }                        
                    }
                }
                // addFileEntrySection writes this value under DMSIndex from getUrl, and here it
                // comes back as the first DMSInfo constructor argument.
                dmsInfo = new DMSInfo(dmsIndex, dmsInfoName, dmsArguments, seedUrl);
            }    
            DocID docIDObj = new DocID(originalURL, dmsInfo, docID);
            fileEntry.setDocID(docIDObj);
        }
    }
    
    /**
     * Returns null for both a missing and a whitespace-only value, so callers only test for null;
     * a non-blank value is returned untrimmed.
     */
    private String getValue(SectionPropertiesFile sFile, String sectionName, String keyValue)
    {
        String value = sFile.getValue(sectionName, keyValue);
        if (value != null && value.trim().equals(""))
        {
            value = null;
        }
        return value;
    }
    
    /**
     * For example, report/v1:final.pdf becomes report_v1_final.pdf. Only single-file categories
     * pass through this; file names in list categories are kept as read.
     */
    private String replaceSpecialChars(String name)
    {
    	//replace /:*?"|\ with underscore
    	return name.replaceAll("[/:*?\"|]", "_").replace('\\', '_');
    }

    /**
     * Reads a list category by splitting the manifest value on commas. StringTokenizer drops empty
     * pieces but does not trim, so MarkupFiles=m1,,m2 yields sections m1 and m2, while a space
     * after a comma becomes part of the next section name. An empty value yields no entries.
     */
    private void readFileEntries(SectionPropertiesFile spFile, int fileType, String manifestKey)
    {
           String physicalNames = spFile.getValue(CSI_MANIFEST_SECTION, manifestKey);
           if (physicalNames != null)
           {
               StringTokenizer tok = new StringTokenizer(physicalNames, ",");
               while (tok.hasMoreTokens())
               {
                   String physicalName = tok.nextToken();
                   String fileName  = spFile.getValue(physicalName, FILENAME_KEY);
                   spFile.getValue(physicalName, LAST_MODIFIED_KEY);
                   long longLastModified = UNDEF_LAST_MODIFIED;
                   
                   String resourceTypeStr = spFile.getValue(physicalName, RESOURCE_TYPE_KEY);
                   
                   FileEntry fileEntry = new FileEntry(fileType, physicalName, fileName, longLastModified);
                   // Unlike DMSInfoArgNum, a non-numeric ResourceType is not caught, so the
                   // NumberFormatException from Integer.parseInt leaves read. A missing or blank
                   // value keeps UNDEF_RES_TYPE.
                   if (resourceTypeStr != null && !resourceTypeStr.trim().equals(""))
                   {
                       int resourceType = Integer.parseInt(resourceTypeStr);
                       fileEntry.setResourceType(resourceType);
                       
                   }
                   
                   // A blank resolved path is left null, matching write, which emits ResolvedPath
                   // only when it is non-null.
                   String resolvedPath = spFile.getValue(physicalName, RESOLVED_PATH_KEY);
                   if (resolvedPath != null && !resolvedPath.trim().equals(""))
                   {                     
                       fileEntry.setResolvedPath(resolvedPath);
                   }
                   // No DocID is set for list entries, so write emits only the file name, resolved
                   // path and resource type for them unless a caller sets one later.
                   this.addFileEntry(fileEntry);
               }
           }
       }

    /**
     * Writes the per-entry section. When there is no DocID only the file name, resolved path and
     * resource type are written, so reading yields a DocID with all-null parts for single-file types.
     */
    private void addFileEntrySection(FileEntry fileEntry, PrintWriter pw)
    {
        pw.println("["       + fileEntry.getPhysicalName() + "]");
        pw.println(FILENAME_KEY + "="    + fileEntry.getFileName());
        if (fileEntry.getResolvedPath() != null)
        {
            //resolved path
            pw.println(RESOLVED_PATH_KEY + "=" + fileEntry.getResolvedPath());
        }
        if (fileEntry.getResourceType() != PackageFileManifest.UNDEF_RES_TYPE)
        {
            pw.println(RESOURCE_TYPE_KEY + "=" + fileEntry.getResourceType());
        }
      
        DocID docID = fileEntry.getDocID();
        if (docID == null)
        {
            return;
        }
    
        DMSInfo dmsInfo = docID.getDMSInfo();
        if (dmsInfo != null)
        {
            if (dmsInfo.getName() != null)
            {
                pw.println(DMS_INFO_NAME_KEY + "=" + dmsInfo.getName());
            }
            if (dmsInfo.getUrl() != null)
            {
                pw.println(DMS_INDEX_KEY + "=" + dmsInfo.getUrl());
            }
           
            Property[] dmsArguments = dmsInfo.getDMSArguments();
            // The count is written only for a non-empty array, so a DMSInfo with zero arguments
            // reads back with null arguments.
            if (dmsArguments != null && dmsArguments.length > 0)
            {
                pw.println(DMS_INFO_ARG_NUM_KEY + "=" + dmsArguments.length);
                for (int i = 0; i < dmsArguments.length; i++)
                {
                    pw.println(DMS_INFO_ARG_NAME_PREFIX + i + "=" + dmsArguments[i].getName());                    
                    pw.println(DMS_INFO_ARG_VALUE_PREFIX + i + "=" + dmsArguments[i].getValue());  
                }
            }
            if (dmsInfo.getSeedUrl() != null)
            {
                pw.println(DMS_INFO_SEED_URL_KEY + "=" + dmsInfo.getSeedUrl());
            }
        }
        // OriginalUrl and DMSDocID are written whether or not a DMSInfo exists, and readFileEntry
        // reads them back in either case.
        if (docID.getOriginalUrl() != null)
        {
            pw.println(ORIGINAL_URL_KEY + "="    + docID.getOriginalUrl());
        }
        if (docID.getDMSDocID() != null)
        {
            pw.println(DMS_DOC_ID_KEY + "="    + docID.getDMSDocID());
        }
    }

    /**
     * Names only the first entry of the type, as found by getFileEntry. When there is none nothing
     * is written, and readFileEntry later treats the category as absent.
     */
    private void addManifestFileEntry(int fileType, String manifestKey, PrintWriter pw)
    {
        FileEntry fileEntry = getFileEntry(fileType);
        if (fileEntry != null)
        {
           pw.println(createLine(manifestKey, fileEntry.getPhysicalName()));
        }
    }

    /**
     * getPhysicalNames does not return null, so this line is always written; with no entries it
     * reads, for example, MarkupFiles= with an empty value, and that reads back as no entries.
     */
    private void addManifestFilesEntry(int fileType, String manifestKey, PrintWriter pw)
    {
        FileEntry[] fileEntries = getFileEntries(fileType);
        String physicalNames = getPhysicalNames(fileEntries);
        if (physicalNames != null)
        {
           pw.println(createLine(manifestKey, physicalNames));
        }

    }

    private String createLine(String key, String value)
    {
       return key + "=" + value;
    }

    /**
     * Joins the physical names with commas in array order, so m1 and m2 give m1,m2, one entry
     * gives just its name and an empty array gives an empty string.
     */
    private String getPhysicalNames(FileEntry[] fileEntries)
    {
        String physicalNames = "";
        for (int i = 0; i < fileEntries.length; i++)
        {
            if (i != 0)
            {
               physicalNames += ",";
            }
            physicalNames += fileEntries[i].getPhysicalName();
         }
         return physicalNames;
     }

     /**
      * Returns the live list, not a copy, so the loops above change the manifest's own entries.
      */
     private ArrayList getEntries()
     {
        return entries;
     }
     
     //static member class
     static class FileEntry 
     {
         /**
          * Category taken from FILE_TYPE_*; together with fileName it identifies the entry for
          * replacement and deletion.
          */
         private int          type;
         /**
          * Names the entry's own section in the manifest text and is the key that
          * getFileEntry(String) matches.
          */
         private String       physicalName;
         private String       fileName;
         private long         lastModified;
         /**
          * Null until set: readFileEntry always sets one, and readFileEntries never does.
          */
         private DocID        docID = null;
         /**
          * Stays UNDEF_RES_TYPE unless a ResourceType value is read or set, in which case write
          * emits it.
          */
         private int          resourceType = PackageFileManifest.UNDEF_RES_TYPE;    //resource type
         private String       resolvedPath = null;  //resolved path
         
         FileEntry(int type, String physicalName, String fileName, long lastModified)
         {
            this.type         = type;
            this.physicalName = physicalName;
            this.fileName     = fileName;
            this.lastModified = lastModified;
         }

         int getType()
         {
            return type;
         }

         String getPhysicalName()
         {
            return physicalName;
         }
         
         String getFileName()
         {
            return fileName;
         }
         
         long getLastModified()
         {
            return lastModified;
         }
         
         void setDocID(DocID docID)
         {
             this.docID = docID;
         }
         
         DocID  getDocID()
         {
             return docID;
         }
         
         void setResourceType (int type)
         {
             this.resourceType = type;
         }
         
         int getResourceType()
         {
             return this.resourceType;
         }
         
         void setResolvedPath (String path)
         {
             this.resolvedPath = path;
         }
         
         String getResolvedPath()
         {
             return this.resolvedPath;
         }
         
      }
}
