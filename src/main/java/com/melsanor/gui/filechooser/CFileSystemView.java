package com.melsanor.gui.filechooser;

import com.melsanor.gui.CTableModel;

import java.io.File;
import java.io.IOException;

/**
 * A file system shown by a {@link com.melsanor.gui.CFileChooser}: local, server or DMS files. The
 * members follow javax.swing.filechooser.FileSystemView; a view may have sub views, for example
 * one per DMS.
 */
public interface CFileSystemView {

    /**
     * The top-level entries of this view, shown as the roots of the chooser's folder list.
     */
    File[] getRoots();

    boolean isRoot(File file);

    File getHomeDirectory();

    File getDefaultDirectory();

    File getParentDirectory(File dir);

    /**
     * Tells whether folder directly contains file in this view.
     */
    boolean isParent(File folder, File file);

    /**
     * When useFileHiding is true, hidden files are left out of the result, as in
     * FileSystemView.getFiles.
     */
    File[] getFiles(File dir, boolean useFileHiding);

    /**
     * Resolves fileName against dir within this view.
     */
    File createFileObject(File dir, String fileName);

    File createFileObject(String path);

    /**
     * Creates a new folder below parent and returns it; failures are reported as IOException.
     */
    File createNewFolder(File parent) throws IOException;

    /**
     * Tells whether the file belongs to a real file system rather than a virtual node of the view.
     */
    boolean isFileSystem(File file);

    /**
     * @param file A file
     * @return Whether the file is a directory, or null to let the file decide
     */
    Boolean isDirectory(File file);

    String getSystemDisplayName(File file);

    String getSystemTypeDescription(File file);

    /**
     * @param file A file
     * @return The icon of the file, or null for the default
     */
    Object getSystemIcon(File file);

    /**
     * @return The number of sub views
     */
    int getNumSubViews();

    /**
     * @return The active sub view
     */
    int getActiveSubView();

    /**
     * Activates a sub view.
     * @param subView The sub view
     */
    void setActiveSubView(int subView);

    /**
     * @param subView A sub view
     * @return The name shown for the sub view
     */
    String getSubViewDisplayName(int subView);

    /**
     * Called when the chooser switches to this view.
     */
    void viewActivated();

    /**
     * @return <code>true</code> if the view shows its files through its own table model
     */
    boolean isCustomRenderer();

    /**
     * @return The table model listing the files, or null for the default list
     */
    CTableModel getTableModel();

    /**
     * @return The icon of the shortcut to this view
     */
    Object getFileChooserShortcutIcon();

    /**
     * Sets the icon of the shortcut to this view.
     * @param icon The icon
     */
    void setFileChooserShortcutIcon(Object icon);
}
