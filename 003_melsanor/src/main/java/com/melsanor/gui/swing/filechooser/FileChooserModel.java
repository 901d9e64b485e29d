package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * The file system of a file chooser that browses the local file system and a list of
 * favorite CFileSystemViews. A file belongs to the favorite whose isFileSystem accepts it, and
 * otherwise to the local file system; the chooser's questions about a file are answered by the
 * view it belongs to, the other questions by the view of the current directory.
 */
public class FileChooserModel extends FileSystemView {

    private FileSystemView localView = FileSystemView.getFileSystemView();
    private FileSystemViewAdapter[] favoriteViews;

    /** The view of the current directory. */
    private FileSystemView currentView = localView;

    /**
     * @param dir the directory the chooser starts in; it selects the current view
     * @param favorites the views offered next to the local file system
     */
    public FileChooserModel(File dir, CFileSystemView[] favorites) {
        int count = (favorites != null) ? favorites.length : 0;
        favoriteViews = new FileSystemViewAdapter[count];
        for (int i = 0; i < count; i++) {
            favoriteViews[i] = new FileSystemViewAdapter(favorites[i]);
        }
        setCurrentDirectory(dir);
    }

    /**
     * @return the view of the current directory
     */
    public FileSystemView getFileSystemView() {
        return currentView;
    }

    FileSystemView getLocalView() {
        return localView;
    }

    FileSystemViewAdapter[] getFavoriteViews() {
        return favoriteViews;
    }

    /**
     * Makes the view the directory belongs to the current view.
     */
    public void setCurrentDirectory(File dir) {
        currentView = getView(dir);
    }

    /**
     * Returns the directory as the view it belongs to knows it, so the chooser works with the
     * view's own file object, and makes that view the current one.
     *
     * @param dir a directory, possibly a plain File with the path of a favorite's directory
     * @return the view's file for the directory, or dir itself
     */
    public File resolveDirectory(File dir) {
        setCurrentDirectory(dir);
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
        if (currentView != localView && currentView.isFileSystem(f)) {
            return currentView;
        }
        for (int i = 0; i < favoriteViews.length; i++) {
            if (favoriteViews[i].isFileSystem(f)) {
                return favoriteViews[i];
            }
        }
        return localView;
    }

    public boolean isRoot(File f) {
        return getView(f).isRoot(f);
    }

    public Boolean isTraversable(File f) {
        return getView(f).isTraversable(f);
    }

    public String getSystemDisplayName(File f) {
        return getView(f).getSystemDisplayName(f);
    }

    public String getSystemTypeDescription(File f) {
        return getView(f).getSystemTypeDescription(f);
    }

    public Icon getSystemIcon(File f) {
        return getView(f).getSystemIcon(f);
    }

    public boolean isParent(File folder, File file) {
        return getView(folder).isParent(folder, file);
    }

    public File getChild(File parent, String fileName) {
        return getView(parent).getChild(parent, fileName);
    }

    public boolean isFileSystem(File f) {
        return getView(f).isFileSystem(f);
    }

    public File createNewFolder(File containingDir) throws IOException {
        return getView(containingDir).createNewFolder(containingDir);
    }

    public boolean isHiddenFile(File f) {
        return getView(f).isHiddenFile(f);
    }

    public boolean isFileSystemRoot(File dir) {
        return getView(dir).isFileSystemRoot(dir);
    }

    public boolean isDrive(File dir) {
        return getView(dir).isDrive(dir);
    }

    public boolean isFloppyDrive(File dir) {
        return getView(dir).isFloppyDrive(dir);
    }

    public boolean isComputerNode(File dir) {
        return getView(dir).isComputerNode(dir);
    }

    public File[] getRoots() {
        return currentView.getRoots();
    }

    public File getHomeDirectory() {
        return currentView.getHomeDirectory();
    }

    public File getDefaultDirectory() {
        return currentView.getDefaultDirectory();
    }

    public File createFileObject(File dir, String filename) {
        return getView(dir).createFileObject(dir, filename);
    }

    public File createFileObject(String path) {
        return currentView.createFileObject(path);
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        return getView(dir).getFiles(dir, useFileHiding);
    }

    public File getParentDirectory(File dir) {
        return getView(dir).getParentDirectory(dir);
    }
}
