package com.melsanor.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;

import java.io.File;

/**
 * View of URL entries already present in RemoteFileData. Nothing is ever fetched for them.
 */
public class URLFileSystemView extends RemoteFileSystemView {

    /**
     * Constructs a <code>URLFileSystemView</code>.
     *
     * @param data Data source for files displayed by this view.
     */
    public URLFileSystemView(RemoteFileData data) {
        super(data);
    }

    /**
     * Return the name of the icon to associate with this file system.
     *
     * @return name of the icon.
     */
    @Override
    protected String getIconName() {
        return "/com/melsanor/vueframe/images/N89_open_URL_16x16.png";
    }

    /**
     * Children are not loaded for URLs.
     *
     * @param parent Parent file.
     * @return Always null.
     */
    @Override
    protected RemoteFile[] listChildren(RemoteFile parent) {
        return null;
    }

    @Override
    public File createFileObject(File dir, String filename) {
        if (dir != null) {
            // find the file in the list of children
            File[] kids = dir.listFiles();
            // A name that matches an existing child, ignoring case, returns that child, so its
            // cached attributes are kept.
            for (int i = 0; kids != null && i < kids.length; i++) {
                if (filename.equalsIgnoreCase(kids[i].getName())) {
                    return kids[i];
                }
            }
            // Otherwise the name is resolved as a full path, which may create a new uncached
            // RemoteFile.
            return createFileObject(dir.getPath() + RemoteFile.getSeparatorChar() + filename);
        }
        return null;
    }

    @Override
    public File createFileObject(String absolutePath) {
        // get standarized file name
        String fileName = absolutePath.replace('\\', '/');

        // get the file
        RemoteFile file = getFileData().getFile(fileName);
        if (file == null) {
            file = new RemoteFile(fileName);
        }
        return file;
    }

    @Override
    public boolean isFileSystem(File f) {
        return (f instanceof RemoteFile) && ((RemoteFile) f).isWWW();
    }

}
