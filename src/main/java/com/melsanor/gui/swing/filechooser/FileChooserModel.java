package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.CTableModel;
import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * The file system of a file chooser that browses the local file system and a list of
 * favorite CFileSystemViews. A file belongs to the favorite whose isFileSystem accepts it, and
 * otherwise to the local file system; questions about a file are answered by the view it
 * belongs to, the other questions by the view of the current directory.
 */
public class FileChooserModel implements CFileSystemView {

    /**
     * This is Swing's view of the local file system. Every file that no favorite accepts belongs
     * to it.
     */
    private FileSystemView localView = FileSystemView.getFileSystemView();
    private FileSystemViewAdapter[] favoriteViews;

    /** The view of the current directory. */
    private FileSystemView currentView = localView;

    /**
     * @param dir the directory the chooser starts in; it selects the current view
     * @param favorites the views offered next to the local file system
     */
    public FileChooserModel(File dir, CFileSystemView[] favorites) {
        // A null favorites array counts as none, which leaves only the local view.
        int count = (favorites != null) ? favorites.length : 0;
        favoriteViews = new FileSystemViewAdapter[count];
        // Each favorite is wrapped once. That lets the toolbar compare the adapters with the
        // current view by identity.
        for (int i = 0; i < count; i++) {
            favoriteViews[i] = new FileSystemViewAdapter(favorites[i]);
        }
        // This must run after favoriteViews is filled, because picking a view asks the favorites.
        // A null dir keeps the local view that the field initializer set.
        setCurrentDirectory(dir);
    }

    /**
     * @return the view of the current directory: the local file system view or the adapter
     *         of a favorite
     */
    public FileSystemView getFileSystemView() {
        return currentView;
    }

    FileSystemView getLocalView() {
        return localView;
    }

    FileSystemViewAdapter[] getFavoriteViews() {
        // Returns the array itself, which the toolbar indexes in parallel with its buttons.
        return favoriteViews;
    }

    /**
     * Makes the view the directory belongs to the current view.
     */
    public void setCurrentDirectory(File dir) {
        // A null directory keeps the current view.
        currentView = getView(dir);
    }

    /**
     * Returns the directory as the view it belongs to knows it, so the chooser works with the
     * view's own file object, and makes that view the current one.
     *
     * @param dir a directory
     * @return the view's file for the directory, or dir itself
     */
    public File resolveDirectory(File dir) {
        setCurrentDirectory(dir);
        // Null and local directories come back unchanged. For a favorite, the view's own file
        // object replaces dir only when that view accepts it.
        if (dir != null && currentView != localView) {
            File resolved = currentView.createFileObject(dir.getPath());
            if (currentView.isFileSystem(resolved)) {
                return resolved;
            }
        }
        return dir;
    }

    /**
     * @return the view the file belongs to; the current view is asked first
     */
    private FileSystemView getView(File f) {
        if (f == null) {
            return currentView;
        }
        // The favorite being browsed is asked first, so a file that several favorites accept stays
        // where the chooser is.
        if (currentView != localView && currentView.isFileSystem(f)) {
            return currentView;
        }
        // Otherwise the first favorite in array order that accepts the file wins.
        for (int i = 0; i < favoriteViews.length; i++) {
            if (favoriteViews[i].isFileSystem(f)) {
                return favoriteViews[i];
            }
        }
        return localView;
    }

    /**
     * @return the favorite of the current directory, or null for the local file system
     */
    private CFileSystemView getCurrentFavorite() {
        return (currentView instanceof FileSystemViewAdapter)
                ? ((FileSystemViewAdapter) currentView).getView() : null;
    }

    public File[] getRoots() {
        // Roots, home and default directory take no file, so they come from the current view and
        // change as the chooser moves between views.
        return currentView.getRoots();
    }

    public boolean isRoot(File file) {
        return getView(file).isRoot(file);
    }

    public File getHomeDirectory() {
        return currentView.getHomeDirectory();
    }

    public File getDefaultDirectory() {
        return currentView.getDefaultDirectory();
    }

    public File getParentDirectory(File dir) {
        return getView(dir).getParentDirectory(dir);
    }

    public boolean isParent(File folder, File file) {
        return getView(folder).isParent(folder, file);
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        return getView(dir).getFiles(dir, useFileHiding);
    }

    public File createFileObject(File dir, String fileName) {
        return getView(dir).createFileObject(dir, fileName);
    }

    public File createFileObject(String path) {
        // A bare path names no view, so the current view interprets it.
        return currentView.createFileObject(path);
    }

    public File createNewFolder(File parent) throws IOException {
        return getView(parent).createNewFolder(parent);
    }

    public boolean isFileSystem(File file) {
        return getView(file).isFileSystem(file);
    }

    public Boolean isDirectory(File file) {
        // Swing calls this isTraversable. The Boolean is passed on as it comes, null included.
        return getView(file).isTraversable(file);
    }

    public String getSystemDisplayName(File file) {
        return getView(file).getSystemDisplayName(file);
    }

    public String getSystemTypeDescription(File file) {
        return getView(file).getSystemTypeDescription(file);
    }

    public Object getSystemIcon(File file) {
        return getView(file).getSystemIcon(file);
    }

    /*
     * The remaining questions concern the favorite of the current directory; the local file
     * system has no sub-views, table model or shortcut icon.
     */

    public int getNumSubViews() {
        CFileSystemView favorite = getCurrentFavorite();
        // The local file system reports no sub-views and -1 as the active one.
        return (favorite != null) ? favorite.getNumSubViews() : 0;
    }

    public int getActiveSubView() {
        CFileSystemView favorite = getCurrentFavorite();
        return (favorite != null) ? favorite.getActiveSubView() : -1;
    }

    public void setActiveSubView(int subView) {
        CFileSystemView favorite = getCurrentFavorite();
        // Calls are dropped while the local file system is current.
        if (favorite != null) {
            favorite.setActiveSubView(subView);
        }
    }

    public String getSubViewDisplayName(int subView) {
        CFileSystemView favorite = getCurrentFavorite();
        return (favorite != null) ? favorite.getSubViewDisplayName(subView) : null;
    }

    public void viewActivated() {
        CFileSystemView favorite = getCurrentFavorite();
        if (favorite != null) {
            favorite.viewActivated();
        }
    }

    public boolean isCustomRenderer() {
        CFileSystemView favorite = getCurrentFavorite();
        // False unless a favorite is current and uses its own renderer.
        return (favorite != null) && favorite.isCustomRenderer();
    }

    public CTableModel getTableModel() {
        CFileSystemView favorite = getCurrentFavorite();
        return (favorite != null) ? favorite.getTableModel() : null;
    }

    public Object getFileChooserShortcutIcon() {
        CFileSystemView favorite = getCurrentFavorite();
        return (favorite != null) ? favorite.getFileChooserShortcutIcon() : null;
    }

    public void setFileChooserShortcutIcon(Object icon) {
        CFileSystemView favorite = getCurrentFavorite();
        if (favorite != null) {
            favorite.setFileChooserShortcutIcon(icon);
        }
    }
}
