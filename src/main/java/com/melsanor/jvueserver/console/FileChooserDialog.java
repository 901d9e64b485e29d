/*
 * Wraps an embedded JFileChooser with its own Open, Map Folder and Cancel buttons, a URL field and
 * an include-subfolders checkbox. The caller shows the dialog and, once it is hidden, reads
 * getResult, getSelectedFiles, getBaseURL and isRecursive. File-to-URL mappings live in the
 * CacheUtilityFrame. getURL looks a mapping up, for the URL field and for MyFileView's icons and
 * type names, and addURL records a new one. Two static fields carry the last window position and
 * directory from one dialog to the next.
 */
package com.melsanor.jvueserver.console;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileView;

public class FileChooserDialog extends JDialog implements ActionListener,
                                                           PropertyChangeListener {

    /**
     * Static, so they are shared by every instance. close and the title-bar close handler update
     * them.
     */
    private static Point lastLocation = null;
    private static File lastDirectory = null;

    private JFileChooser m_fc;
    private JTextField   m_url;
    private JCheckBox    m_subFoldersCB;
    private JButton      m_openButton;
    private JButton      m_cancelButton;
    private JButton      m_mapButton;

    /**
     * Filled only by close(true). close(false) resets the files and URL to null.
     */
    private File[]         m_selectedFiles = null;
    private String         m_baseURL       = null;
    private boolean        m_result        = false;
    private String[]       m_serverFolders = null;
    private CacheUtilityFrame m_frame;

    public FileChooserDialog(CacheUtilityFrame frame, String title,
                             boolean modal) {
        super(frame, title, modal);

        m_frame = frame;
        m_url = new JTextField("");

        //Create a file chooser
        m_fc = new JFileChooser();
        // The chooser's own buttons are hidden, so selection is confirmed only through this
        // dialog's buttons.
        m_fc.setControlButtonsAreShown(false);
        m_fc.setAcceptAllFileFilterUsed(true);
        m_fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (lastDirectory != null){
            m_fc.setCurrentDirectory(lastDirectory);
        }
        m_fc.setMultiSelectionEnabled(true);

        m_fc.setFileView(new MyFileView());
        // Keeps m_url in step with the chooser's directory and selection, via propertyChange.
        m_fc.addPropertyChangeListener(this);

        JPanel fcPanel = new JPanel(new BorderLayout());

        fcPanel.add(m_fc, BorderLayout.CENTER);

        JPanel inlcudeSubFolders = new JPanel(new BorderLayout());
        inlcudeSubFolders.setBorder(new EmptyBorder(0, 10, 0, 10));
        m_subFoldersCB = new JCheckBox("Inlcude subfolders", true);

        inlcudeSubFolders.add(m_subFoldersCB, BorderLayout.CENTER);

        JPanel contentPanel = new JPanel(new BorderLayout());

        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.add(fcPanel, BorderLayout.CENTER);
        contentPanel.add(inlcudeSubFolders, BorderLayout.PAGE_END);

        JPanel southContentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        //Create the Buttons
        m_openButton = new JButton("Open");
        m_openButton.addActionListener(this);
        m_cancelButton = new JButton("Cancel");
        m_cancelButton.addActionListener(this);
        m_mapButton = new JButton("Map Folder...");
        m_mapButton.addActionListener(this);


        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5) );
        buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        buttonPanel.add(m_openButton);
        buttonPanel.add(m_mapButton);
        buttonPanel.add(m_cancelButton);
        southContentPanel.add(buttonPanel, BorderLayout.LINE_END);

        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
        add(southContentPanel, BorderLayout.PAGE_END);

        if (lastLocation != null){
            setLocation(lastLocation);
        }
        else{
            setLocationRelativeTo(frame);
        }

        // Closing from the title bar only saves the position. It does not call close, so the
        // result fields keep their previous values.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                lastLocation = getLocation();
            }
        });

        pack();

    }

    /**
     * Hides without disposing, so the getters still work after the modal call returns.
     */
    private void close(boolean result){
        m_result = result;
        lastDirectory = m_fc.getCurrentDirectory();

        if (m_result){
                // Takes the whole multi-selection, although Open only checked the single selected
                // file.
                m_selectedFiles = m_fc.getSelectedFiles();
                m_baseURL       = m_url.getText();
        } else{
                m_selectedFiles = null;
                m_baseURL       = null;
        }

        lastLocation = getLocation();

        setVisible(false);
    }

    public void setServerFolders(String[] serverFolders){
        m_serverFolders = serverFolders;
    }


    public void actionPerformed(ActionEvent evt){
        Object source = evt.getSource();

        if (source == m_openButton){
            // With nothing selected, Open behaves like Cancel. If a file has no URL mapping, the
            // user must map it first. Cancelling that prompt leaves the dialog open.
            File file = m_fc.getSelectedFile();
            if (file != null){
                String url = m_frame.getURL(file);
                if (url == null){
                    if (mapSelectedFile()){
                        close(true);
                    }
                } else{
                    close(true);
                }
            } else{
                close(false);
            }
        } else if (source == m_cancelButton){
                close(false);
        } else if (source == m_mapButton){
                mapSelectedFile();
        }
    }


    /**
     * Returns true only when the prompt is confirmed. Since only null is rejected, an empty entry
     * still counts and is stored through addURL. The chooser is then revalidated and repainted so
     * MyFileView shows the new icon and type.
     */
    private boolean mapSelectedFile(){
        File selectedFile = m_fc.getSelectedFile();
        boolean result = false;

        if (selectedFile != null){
            String mappedURL = JOptionPane.showInputDialog(
                "Please enter the URL for : " + selectedFile.getPath());

            if (mappedURL != null){
                m_url.setText(mappedURL);
                m_frame.addURL(mappedURL, selectedFile);
                result = true;
                m_fc.invalidate();
                m_fc.validate();
                m_fc.repaint();
                };
        }
        return result;
    }

    //Handle change events from the fileChooser.
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)
            || JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)){
            File newFile = (File)e.getNewValue();
            String url = m_frame.getURL(newFile);
            if (url != null){
                    m_url.setText(url);
            } else if (m_url.getText().toLowerCase().startsWith("server://")){
                    m_url.setText("");
            }
        }
    }

    public boolean getResult(){
        return m_result;
    }

    public File[] getSelectedFiles(){
        return m_selectedFiles;
    }

    public String getBaseURL(){
        return m_baseURL;
    }


    /** Returns an ImageIcon, or null if the path was invalid. */
    static ImageIcon createImageIcon(String path) {
        // The path begins with "/", so it is resolved from the classpath root rather than from
        // this class's package.
        URL imgURL = FileChooserDialog.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            return null;
        }
    }


    public boolean isRecursive(){
        return m_subFoldersCB.isSelected();
    }

     public class MyFileView extends FileView {
        /**
         * An image that cannot be found yields null. getIcon then returns null, and the look and
         * feel's default icon is used.
         */
        ImageIcon serverFolderIcon =
            createImageIcon("/com/melsanor/jvueserver/console/images/serverfoldericon.gif");
        ImageIcon urlFolderIcon =
            createImageIcon("/com/melsanor/jvueserver/console/images/urlfoldericon.gif");

        public String getName(File f) {
            return null; //let the L&F FileView figure this out
        }

        public String getDescription(File f) {
            return null; //let the L&F FileView figure this out
        }

        /**
         * Lets the L&F FileView decide which files are traversable.
         */
        public Boolean isTraversable(File f) {
            return null; //let the L&F FileView figure this out
        }

        public String getTypeDescription(File f) {
            String type = null;
            String fullPath = m_frame.getURL(f);
            if (fullPath != null){
                if (fullPath.toLowerCase().startsWith("server")){
                    if (f.isDirectory()){
                        type = "Server Folder";
                    } else{
                        type = "Server File";
                    }
                } else{
                    if (f.isDirectory()){
                        type = "Mapped Folder";
                    } else{
                        type = "Mapped File";
                    }
                }
            }
            return type;
        }

        /**
         * Only mapped directories get a custom icon. Mapped files and unmapped entries return
         * null.
         */
        public Icon getIcon(File f) {
            ImageIcon icon = null;
            String fullPath = m_frame.getURL(f);
            if (fullPath != null){
                if (fullPath.toLowerCase().startsWith("server")){
                    if (f.isDirectory()){
                        icon = serverFolderIcon;
                    }
                } else{
                    if (f.isDirectory()){
                        icon = urlFolderIcon;
                    }
                }
            }
            return icon;
        }
    }

}
