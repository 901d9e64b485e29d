package com.melsanor.gui;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * A file open/save dialog created through {@link GUIFactory#createFileChooser()}.
 */
public interface CFileChooser {

    /**
     * Adds a file filter for an extension.
     * @param extension The file extension without dot
     * @param description The description shown for the filter
     */
    void addExtensionFilter(String extension, String description);

    /**
     * Selects the filter added for an extension.
     * @param extension The file extension
     */
    void setFileFilter(String extension);

    /**
     * @return The description of the selected filter
     */
    String getFilterDescription();

    /**
     * Shows an open dialog.
     * @param parent The parent window
     * @param title The title, or null
     * @return The JFileChooser return option
     */
    int showOpenDialog(Window parent, String title);

    /**
     * Shows a save dialog.
     * @param parent The parent window
     * @param title The title, or null
     * @return The JFileChooser return option
     */
    int showSaveDialog(Window parent, String title);

    /**
     * Shows a dialog with a custom approve button.
     * @param parent The parent window
     * @param title The title, or null
     * @param approveButton The approve button text, or null
     * @param modal <code>true</code> for a modal dialog
     * @return 0 if approved, 1 if cancelled or modeless, -1 on error
     */
    int showCustomDialog(Window parent, String title, String approveButton, boolean modal);

    /**
     * Sets the file name shown in the name field.
     * @param file The file name
     */
    void setFile(String file);

    /**
     * Sets the folder shown.
     * @param folder The folder path
     */
    void setCurrentFolder(String folder);

    /**
     * Sets whether typed file names are completed from the file system.
     * @param enabled <code>true</code> to complete names
     */
    void setAutoCompleteEnabled(boolean enabled);

    /**
     * Sets an extra component shown beside the file list.
     * @param accessory The component
     */
    void setAccessory(CComponent accessory);

    /**
     * @return The view settings of the dialog, to be kept by the caller
     */
    String getDialogSettings();

    /**
     * Restores view settings returned by {@link #getDialogSettings()}.
     * @param settings The settings
     */
    void setDialogSettings(String settings);

    /**
     * Listeners get the approve and cancel actions of the dialog.
     */
    void addActionListener(ActionListener listener);

    /**
     * This getter and setter take a File, while setCurrentFolder takes a path string.
     */
    File getCurrentDirectory();

    void setCurrentDirectory(File dir);

    /**
     * Holds the result of single selection. With multi selection on, read getSelectedFiles
     * instead.
     */
    File getSelectedFile();

    /**
     * Pair this with setMultiSelectionEnabled(true). With one file chosen, getSelectedFile returns
     * it.
     */
    File[] getSelectedFiles();

    /**
     * With false, only the filters from addExtensionFilter are offered.
     */
    void setAcceptAllFileFilterUsed(boolean used);

    /**
     * mode is a JFileChooser constant: files only, directories only, or both.
     */
    void setFileSelectionMode(int mode);

    void setMultiSelectionEnabled(boolean enabled);
}
