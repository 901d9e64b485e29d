/*
 * Loads symbol libraries from the .smb files in one directory and returns their contents on
 * request. Each file is opened as an OLE compound stream and its version property is checked. A
 * SymbolLibraryDesc read from the file is then stored with it in a LibraryEntry under the
 * library's name. Three tables are kept in step: library name to entry, file name to library name,
 * and file name to size and date. The first getLibraries call builds them; later calls rescan the
 * directory, reload only new or changed files and drop files that are gone.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.ole.OleInputStream;
import com.melsanor.jvueserver.ole.OleProperty;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.meta.dib.DibFileHeader;
import com.melsanor.meta.wmf.WmfPlaceableHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as its own filename filter, so every directory scan sees only .smb files.
 */
class SymbolManager implements FilenameFilter {
    public static final String CSILIbInfo = "CSILibInfo";
    public static final String LibraryName = "LibraryName";
    public static final String LibVersion = "CSI Symbol Library, Version 1.0"; 

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.symbols");

    
    static JVueLogger getLogger() {
		return logger;
	}

    static final int maxPath = 260;
    static final int bufferSize = 1024;
    static final int maxLength = Math.max(maxPath, bufferSize);

    private File symbolDir = null;
  
    /**
     * Null until the first getLibraries call, which is how that call knows to load rather than
     * refresh.
     */
    private Hashtable libraries = null;
    /**
     * Holds the library name actually registered for each file, including any added suffix, so the
     * right library can be dropped when its file changes or vanishes.
     */
    private Hashtable libraryNamesByFile = null;
    /**
     * Holds the size and modification time seen at load; a refresh compares these to decide
     * whether to reload a file.
     */
    private Hashtable fileInfos = null;

    private static final boolean debug = false;
    
    /**
     * Throws IllegalArgumentException when the path is missing, is not a directory or is
     * unreadable; no library is read until getLibraries is called.
     */
    SymbolManager(String symbolDir) {
        this.symbolDir = new File(symbolDir);
        if  (
            !this.symbolDir.exists() ||
            !this.symbolDir.isDirectory() ||
            !this.symbolDir.canRead()) 
            throw new IllegalArgumentException(
                "Unable to access Symbol dir " + symbolDir);
    }

    /**
     * Works in two passes. The first drops the entries of each known file that is no longer
     * listed, matching names without regard to case. The second reloads each listed file that is
     * new or whose time or length changed. It removes the file's old entries first, so the
     * reloaded library can take its old name without a suffix.
     */
    void updateLibraries() {
        String[] names = symbolDir.list(this);
        for(Enumeration e = libraryNamesByFile.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            boolean found = false;
            for(int i=0; i<names.length; i++) {
                if (name.equalsIgnoreCase(names[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                fileInfos.remove(name);
                String libName = (String)libraryNamesByFile.remove(name);
                if (libName != null)
                    libraries.remove(libName);
            }
        }
        for(int i=0; i<names.length; i++) {
            RemoteFileInfo info =
                (RemoteFileInfo)fileInfos.get(names[i]);
            File f = new File(symbolDir, names[i]);
            boolean qualifies = false;
            if (info != null) {
                qualifies = (f.lastModified() != info.getDate() ||
                             f.length() != info.getSize());
            } else {
                qualifies = true;
            }
            if (qualifies) {
                fileInfos.remove(names[i]);
                String libName =
                    (String)libraryNamesByFile.remove(names[i]);
                if (libName != null) {
                    libraries.remove(libName);
                }
                createLibrary(names[i]);
            }
        }
    }

    /**
     * Removes the library and the first file mapped to it, and can also delete that file. Returns
     * true only if the library was known, a file mapping was found, and either no deletion was
     * asked for or File.delete succeeded. If the delete fails, the tables are already cleared, so
     * the next refresh loads the file again.
     */
    boolean deleteLibrary(String libName, boolean deleteFile) {
        boolean ok = false;
        if (libraries.remove(libName) != null) {
            for(Enumeration e = libraryNamesByFile.keys();
                e.hasMoreElements();) {
                String fileName = (String)e.nextElement();
                if (((String)libraryNamesByFile.get(fileName)).
                    equals(libName)) {
                    libraryNamesByFile.remove(fileName);
                    fileInfos.remove(fileName);
                    if (deleteFile) {
                        File file = new File(symbolDir, fileName);
                        if (file.delete())
                            ok = true;
                    } else {
                        ok = true;
                    }
                    break;
                }
            }
        }
        return ok;
    }

    /**
     * Returns the bare file name without its directory, or null for an unknown library.
     */
    String getFileName(String libName) {
        LibraryEntry le = (LibraryEntry)libraries.get(libName);
        return (le != null) ? le.file.getName() : null;
    }
    
    /**
     * Resets the three tables to empty and loads every .smb file in the directory.
     */
    private void createLibraries() {
        libraries = new Hashtable();
        fileInfos = new Hashtable();
        libraryNamesByFile = new Hashtable();
        String[] names = symbolDir.list(this);
        for(int i=0; i<names.length; i++) {
            createLibrary(names[i]);
        }
    }

    /**
     * Any failure, including a wrong version string, is caught and logged through the
     * MarkupManager logger, so one bad file never stops the others from loading. A description
     * without a name is logged and kept out of all three tables.
     */
    private void createLibrary(String fileName) {
        try {
            File f = new File(symbolDir, fileName);
            OleInputStream in = getLibStream(f);
            SymbolLibraryDesc desc = null;
            try {
                desc = getLibraryDesc(in);
            } finally {
                in.close();
            }
            String libName = desc.getLibName();
            if (libName != null) {
                // Makes the name unique with a counter. Example: with "Pipes" and "Pipes (2)"
                // loaded, nameCount is 2. "Pipes" is taken, so the name becomes "Pipes (2)" with i
                // 2; that is taken too, so it becomes "Pipes (3)" with i 3, which is free. Only
                // nameCount names can be taken, so the nameCount + 1 candidates always include a
                // free one.
                int nameCount = libraries.size();
                int i = 1;
                while(true) {
                    if (libraries.get(libName) == null) {
                        break;
                    } else if (i > nameCount) {
                        break;
                    } else {
                        libName = desc.getLibName() + " (" + (++i) + ")";
                    }
                }
                // Renames the description only when a suffix was added, so the description and its
                // table key agree.
                if (i != 1) {
                    desc.setLibName(libName);
                }
                libraryNamesByFile.put(fileName, libName);
                fileInfos.put(fileName,
                              new RemoteFileInfo(
                                  (int)f.length(),
                                  f.lastModified()));
                libraries.put(libName, new LibraryEntry(desc, f));
                SymbolManager.getLogger().info(
                         "SymbolManager: Load library[" + libName + ", " + fileName + "]");
            } else {
                MarkupManager.getLogger().error(
                    "SymbolManager: Library " + fileName + 
                    "contains invalid data, skipping it.");
            }
        } catch (Throwable error) {
            MarkupManager.getLogger().error(
                        "SymbolManager: Exception while getting library data for(" +
                        fileName + ")", error);
        }
    }
           
    private OleInputStream getLibStream(File file) throws IOException {
        return new OleInputStream(new FileInputStream(file));
    }
    
    /**
     * The CSILibInfo property must hold exactly the text of LibVersion, decoded with the platform
     * default charset. Any other value raises IOException, which createLibrary logs.
     */
    private SymbolLibraryDesc getLibraryDesc(OleInputStream in)
        throws IOException {
        if (in == null) {
            return null;
        } else {
            String libVersion = new String(getSymbolPropertyData(in, CSILIbInfo));
            if (!LibVersion.equals(libVersion))  {
                throw new IOException("Inavalid library version :" + libVersion);
            }
            InputStream stream =
                getSymbolPropertyStream(in, LibraryName);
            SymbolLibraryDesc desc = new SymbolLibraryDesc();
            desc.read(stream);
            return desc;
        }
    }    
            

    private byte[] getSymbolPropertyData(OleInputStream stream, String name)
        throws IOException {
        return getSymbolPropertyData(stream, stream.getRootProperty(), name);
    }
        
    private byte[] getSymbolPropertyData(
        OleInputStream stream,
        OleProperty parent, String name)
        throws IOException {
        return getSymbolPropertyData(
            stream,
            stream.getProperty(parent, name));
    }
        


    /**
     * Reads exactly p.getSize() bytes, looping because one read may return fewer. Example: a
     * 5000-byte property delivered as 4096 and then 904 bytes takes two passes. End of stream
     * before the last byte throws IOException.
     */
    private byte[] getSymbolPropertyData(
        OleInputStream stream,
        OleProperty p)
        throws IOException {
        InputStream in = stream.getPropertyInputStream(p);
        int length2Read = p.getSize();
        byte[] retVal = new byte[length2Read];
        int length2Read2 = 0;
        int bytesRead = 0;
        while (length2Read2 < length2Read) {
            bytesRead = in.read(retVal, length2Read2, length2Read - length2Read2);
            if (bytesRead < 0) {
                throw new IOException(
                    "Invalid stream, read " +
                    length2Read2 +
                    " bytes, while asking " +
                    length2Read);
            }
            length2Read2 += bytesRead;
        }
        return retVal;
    }

    /**
     * Returns the property's stream unread; the caller must read it while the OleInputStream is
     * still open.
     */
    private final InputStream getSymbolPropertyStream(
        OleInputStream stream,
        String path)
        throws IOException {
        return getSymbolPropertyStream(stream, stream.getRootProperty(), path);
    }

    private final InputStream getSymbolPropertyStream(
        OleInputStream stream,
        OleProperty parent,
        String name)
        throws IOException {
        return stream.getPropertyInputStream(
            stream.getProperty(parent, name));
    }

    public boolean accept(File dir, String name) {
        return name.endsWith(".smb");
    }

    /**
     * Opens each library again to list its symbols. Returns one SymbolLibrary property per
     * library, with the description strings and the symbols as children. The first library whose
     * symbols cannot be read aborts the whole call with a VueRemoteException.
     */
    Property[] getLibraries() throws VueRemoteException {
        if (libraries == null) {
            createLibraries();
        } else {
            updateLibraries();
        }
        Property[] list = new Property[libraries.size()];
        Enumeration e = libraries.elements();
        for(int i = 0; i<list.length; i++) {
            LibraryEntry le = (LibraryEntry)e.nextElement();
            Property[] symbols = null;
            try {
                OleInputStream in = le.getInputStream();
                try {
                    symbols = le.getDescription().getSymbols(in);
                } finally {
                    in.close();
                }
            } catch (IOException error) {
                throw new VueRemoteException(
                    "Exception while processing symbols in library " +
                    le.getDescription().getLibName(), error);
            }
            list[i] = new Property(
                "SymbolLibrary",
                le.getDescription().getStrings(),
                symbols);
        }
        return list;
    }

    /**
     * Reads, for each property in ps, its child with the given name into its own array, keeping
     * the order of ps; a null ps gives null.
     */
    private byte[][] getPropertyObjects(
        OleInputStream  in,
        OleProperty[] ps,
        String name) 
        throws IOException {
        if (ps == null) {
            return null;
        }
        byte[][] objects = new byte[ps.length][];
        for(int i=0; i<objects.length; i++) {
            objects[i] = getSymbolPropertyData(in, ps[i], name);
        }
        return objects;        
        
    }
    
	/**
	 * Collects that child's bytes from every property the description lists, using one stream
	 * opened and closed here.
	 */
	public Object getPropertyObjects(
        LibraryEntry le, String name)
        throws VueRemoteException {
        try {
            OleInputStream ole = le.getInputStream();
            try {
                return
                    getPropertyObjects(ole,
                                       le.getDescription().getProperties(ole), name);
            } finally {
                ole.close();
            }
        } catch (IOException error) {
            throw new VueRemoteException("Error in getPropertyObjects()", error);
        }
    }
    
    private byte[] convertBitmapToMetafile(byte[] data) throws IOException {
        DibFileHeader dibHead = new DibFileHeader();
        dibHead.readFrom(new ConvertedInputStream(new ByteArrayInputStream(data)));
        throw new IOException("Bitmap to metafile conversion not supported yet");
    }

    /**
     * If the data parses as a placeable metafile header, the header is dropped by shifting the
     * remaining bytes to the front of the same array. Otherwise the whole array goes to the
     * document's native conversion.
     */
    private byte[] convertDataToMetafile(
        Document markup,
        byte[] data) throws VueRemoteException {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        ConvertedInputStream in = new ConvertedInputStream(bin);
        boolean converted = false;
        try {
            WmfPlaceableHeader ph = new WmfPlaceableHeader();
            ph.readFrom(in);
            int len = in.available();
            // Start is the header length. Example: with 100 bytes of data and 78 left after the
            // header, bytes 22 to 99 move to positions 0 to 77.
            int start = data.length - len;
            System.arraycopy(data, start, data, 0, len);
            
            converted = true;

        } catch (IOException  err) {
            // not a placeable metafile, converted natively below
        }
        if (converted) {
            return data;
        } else {
            // Holds the shared JNI lock, so only one thread at a time enters native conversion.
            synchronized(JVueSettings.getJNILock()) {
               data = markup.fileConvertToWMF(data);
               return data;
            }
        }
    }

    /**
     * Closes the stream before returning, so a caller that reads the property's data must reopen
     * the library.
     */
    public OleProperty getProperty(
        LibraryEntry le, String name, String path)
        throws IOException {
        OleInputStream in = le.getInputStream();
        try {
            return in.getProperty(
                le.getDescription().getProperty(in, name),
                path);
        } finally {
            in.close();
        }
    }
    
    /**
     * Returns null when the reference is null or the symbol has neither MetafileBits nor FileCopy.
     * MetafileBits is returned as stored; only FileCopy data goes through convertDataToMetafile.
     */
    private byte[] getSymbolLibrarySymbolMetafile(
        Document markup,
        LibraryEntry le,
        String symbolReference)
        throws IOException {
        if (symbolReference != null) {
            boolean possibleConvert = false;
            OleProperty p = getProperty(
                le, symbolReference, "MetafileBits");
            if (p==null) {
                p = getProperty(le, symbolReference, "FileCopy");
                possibleConvert = true;
            }
            if (p != null) {
                OleInputStream in = le.getInputStream();
                byte[] data = null;
                try {
                    data = getSymbolPropertyData(
                        in, p);
                } finally {
                    in.close();
                }
                if (possibleConvert) {
                    data = convertDataToMetafile(markup, data);
                }
                return data;
            } 
                
        }
        return null;
    }
    
    /**
     * The request names the library in its value and must have exactly one child. SymbolIcons
     * returns the BitmapBits of every listed property, and SymbolMetafile returns the metafile of
     * the symbol named in the child's value. Any other shape, an unknown library or another child
     * name gives null. Only the loaded table is consulted, so getLibraries must have run first.
     */
    public Object getSymbolLibraryObject(
        Document markup,
        Property ref)
        throws VueRemoteException {
        String libName = ref.getValue();
        Property[] list = ref.getChildren();
        if(libName == null  || list==null || list.length != 1) return null;
        LibraryEntry le = (LibraryEntry)libraries.get(libName);
        if (le ==null) {
            return null;
        } else {
            if ("SymbolIcons".equals(list[0].getName()) ) {
                return getPropertyObjects(le, "BitmapBits");
            } else if ("SymbolMetafile".equals(list[0].getName())) {
                try {
                    return getSymbolLibrarySymbolMetafile(markup, le, list[0].getValue());
                } catch (IOException err) {
                    throw new VueRemoteException("Exception thrown while getting metafile", err);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Holds no open stream; each getInputStream call opens a new one, which the caller must close.
     */
    private class LibraryEntry {
        private SymbolLibraryDesc description;
        private File file;


        LibraryEntry(SymbolLibraryDesc description, File file) {
            if (description == null || file == null) {
                throw new IllegalArgumentException(
                    "Description and stream MUST be not null");
            }
            this.description = description;
            this.file = file;
        }

        SymbolLibraryDesc getDescription() { return description; }

        OleInputStream getInputStream() throws IOException {
            return getLibStream(file);
        }

        
    }
    
}
