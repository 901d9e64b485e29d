package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.CTableModel;
import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Lets a JFileChooser browse a CFileSystemView: every file system question of the chooser is
 * answered by the CFileSystemView.
 */
public class FileSystemViewAdapter extends FileSystemView {

    private CFileSystemView view;

    public FileSystemViewAdapter(CFileSystemView view) {
        // Every method forwards to this view without checks, so a null view fails on the first
        // question.
        this.view = view;
    }

    /**
     * @return the CFileSystemView this adapter answers for
     */
    CFileSystemView getView() {
        return view;
    }

    /**
     * @return the table model that lists the current directory in the details view, or null
     *         if the chooser's own list is to be used
     */
    public CTableModel getFileTableSource() {
        return view.getTableModel();
    }

    /**
     * @return true if the cells of the file table are {icon, text} pairs
     */
    public boolean usesIconTextRenderers() {
        return view.isCustomRenderer();
    }

    public boolean isRoot(File f) {
        return view.isRoot(f);
    }

    public Boolean isTraversable(File f) {
        // Swing asks isTraversable where CFileSystemView asks isDirectory.
        return view.isDirectory(f);
    }

    public String getSystemDisplayName(File f) {
        return view.getSystemDisplayName(f);
    }

    public String getSystemTypeDescription(File f) {
        return view.getSystemTypeDescription(f);
    }

    /**
     * @return the view's icon for the file, or null if the view has none that Swing can paint
     */
    public Icon getSystemIcon(File f) {
        Object icon = view.getSystemIcon(f);
        // Icons of other toolkits are dropped, and the chooser shows no icon for such a file.
        return (icon instanceof Icon) ? (Icon) icon : null;
    }

    public boolean isParent(File folder, File file) {
        return view.isParent(folder, file);
    }

    public boolean isFileSystem(File f) {
        // The model uses this answer to decide which view a file belongs to.
        return view.isFileSystem(f);
    }

    public File createNewFolder(File containingDir) throws IOException {
        return view.createNewFolder(containingDir);
    }

    public File[] getRoots() {
        return view.getRoots();
    }

    public File getHomeDirectory() {
        return view.getHomeDirectory();
    }

    public File getDefaultDirectory() {
        return view.getDefaultDirectory();
    }

    public File createFileObject(File dir, String filename) {
        return view.createFileObject(dir, filename);
    }

    public File createFileObject(String path) {
        // The model calls this to turn a path into the view's own file object.
        return view.createFileObject(path);
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        return view.getFiles(dir, useFileHiding);
    }

    public File getParentDirectory(File dir) {
        return view.getParentDirectory(dir);
    }
}
