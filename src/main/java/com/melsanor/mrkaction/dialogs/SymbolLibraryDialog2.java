/*
 * Collects the files, name, description, author and keywords for a symbol library and turns them
 * into a SymbolLibraryRequest. The caller can seed it with addFiles and setExistingNames before
 * the dialog is built, because createControls and createDetailsPanel read those fields while
 * building. The Add and Remove buttons edit the selectedFiles vector and refresh the list from it.
 * OK validates the entries before closing, and buildRequest then reads the fields. In mode 1 the
 * list and Add button are disabled, the text fields start with the original values, and the
 * request names originalName as the library being edited.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.PathUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public class SymbolLibraryDialog2 extends VueBasicDialog implements CListSelectionListener
{
    /**
     * The labels are in index order, matching the numbers buttonAction handles: 0 for OK, 1 for
     * Cancel and 2 for Help.
     */
    private static final String[] SYMBOL_BUTTONS = new String[]
    { 
        "OK", "CANCEL", "HELP"
    };

    private CList       symbolList; //list of symbol files

    private CButton     addButton; //button used to add a symbol
 
    private CButton     removeButton; //button used to remove a symbol

    private CTextField  nameField; //text field to contain library name

    private CTextField  descriptionField; //text field to contain library description

    private CTextField  authorField; //text field to contain library author

    private CTextField  keywordsField; //text field to contain library keywords

    /**
     * This is the backing data for symbolList. It is created lazily by addFiles or browseFiles, so
     * it is null until one of them runs.
     */
    private Vector      selectedFiles            = null; //a list of symbols to be added, placed within symbolList

    /**
     * These hold the values given to addFiles. They prefill the text fields in mode 1;
     * originalName also exempts an unchanged name from the duplicate check and names the edited
     * library in the request.
     */
    private String      originalName             = null;

    private String      originalDescription      = null;

    private String      originalAuthor           = null;

    private String      originalKeywords         = null;

    /**
     * Chosen by the caller: mode 0 requires at least one file on OK, and mode 1 disables the file
     * list and Add button and prefills the details.
     */
    private int         mode;

    /**
     * Holds names already taken, looked up by key; when it is null the duplicate check is skipped.
     */
    private Hashtable   existingNames            = null;

    public SymbolLibraryDialog2( Window owner, int mode )
    {
        super( owner, "SYMBOL_LIBRARY", SYMBOL_BUTTONS, null, true );
        this.mode = mode;
    }

    void setExistingNames( Hashtable existingNames )
    {
        this.existingNames = existingNames;
    }

    /**
     * Appends rather than replaces, so repeated calls add up. A null array adds nothing but still
     * creates the vector and overwrites the four original values.
     */
    public void addFiles( String[] files, String name, String description, String author, String keywords )
    {
        if ( selectedFiles == null )
        {
            selectedFiles = new Vector();
        }

        for ( int i = 0; files != null && i < files.length; i++ )
        {
            selectedFiles.addElement( files[i] );
        }

        this.originalName = name;
        this.originalDescription = description;
        this.originalAuthor = author;
        this.originalKeywords = keywords;
    }

    /**
     * Creates the file list, the add/remove buttons and the text fields.
     */
    private void createControls()
    {
        symbolList = GUIFactory.createList();
        symbolList.addListSelectionListener( this );
        // Files cannot be added or picked from the list in mode 1.
        symbolList.setEnabled( mode != 1 );

        if ( selectedFiles != null )
        {
            symbolList.setListData( selectedFiles );
        }

        addButton = buildButton( "ADD" );
        addButton.setEnabled( mode != 1 );
        addButton.addActionListener( this );

        removeButton = buildButton( "REMOVE" );
        // Remove starts disabled, and valueChanged switches it on once a list entry is selected.
        removeButton.setEnabled( false );
        removeButton.addActionListener( this );

        nameField = GUIFactory.createTextField();
        descriptionField = GUIFactory.createTextField();
        authorField = GUIFactory.createTextField();
        keywordsField = GUIFactory.createTextField();
    }

    /**
     * Builds the components of the Dialog.
     */
    protected void buildDialog()
    {
        super.buildDialog();

        createControls();

        // The file panel and the details panel sit in rows 0 and 1, both stretched horizontally
        // with a 5-pixel margin on each side.
        CPanel dialogPanel = GUIFactory.createPanel( new GridBagLayout() );

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        constraints.insets.right = 5;

        dialogPanel.add( (Component) createFileListPanel(), constraints );

        constraints.gridy = 1;
        dialogPanel.add( (Component) createDetailsPanel(), constraints );

        addToCenter( dialogPanel );
    }

    /**
     * List window field listing files to add to the symbol library, and add/remove buttons
     */
    private CPanel createFileListPanel()
    {
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setViewportView( (Component) symbolList );

        CPanel topPanel = buildBorderedPanel( "SELECTED_FILES" );
        topPanel.setLayout( new GridBagLayout() );

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.insets.bottom = 2;
        constraints.insets.right = 2;

        topPanel.add( (Component) scrollPane, constraints );

        CPanel buttonPanel = GUIFactory.createPanel( new StackLayout( 2, 5, 5, 5, true ) );
        buttonPanel.add( (Component) addButton );
        buttonPanel.add( (Component) removeButton );

        constraints.gridy = 1;
        topPanel.add( (Component) buttonPanel, constraints );

        return topPanel;
    }

    /**
     * Name, description, etc information of the library to be made
     */
    private CPanel createDetailsPanel()
    {
        CPanel detailsPanel = GUIFactory.createPanel( new GridBagLayout() );
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.insets.bottom = 2;
        constraints.insets.right = 2;

        constraints.anchor = GridBagConstraints.WEST;

        constraints.gridx = 0;
        constraints.gridy = 0;
        detailsPanel.add( (Component) buildLabel( "SYMBOL_LIB_NAME" ), constraints );

        constraints.gridy = 1;
        detailsPanel.add( (Component) buildLabel( "SYMBOL_LIB_DESCRIPTION" ), constraints );

        constraints.gridy = 2;
        detailsPanel.add( (Component) buildLabel( "SYMBOL_LIB_AUTHOR" ), constraints );

        constraints.gridy = 3;
        detailsPanel.add( (Component) buildLabel( "SYMBOL_LIB_KEYWORDS" ), constraints );

        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 0;
        detailsPanel.add( (Component) nameField, constraints );

        constraints.gridy = 1;
        detailsPanel.add( (Component) descriptionField, constraints );

        constraints.gridy = 2;
        detailsPanel.add( (Component) authorField, constraints );

        constraints.gridy = 3;
        detailsPanel.add( (Component) keywordsField, constraints );

        // Prefill happens only in mode 1, and a null original gives an empty field.
        if ( mode == 1 )
        {
            nameField.setText( originalName != null ? originalName : "" );
            descriptionField.setText( originalDescription != null ? originalDescription : "" );
            authorField.setText( originalAuthor != null ? originalAuthor : "" );
            keywordsField.setText( originalKeywords != null ? originalKeywords : "" );
        }

        return detailsPanel;
    }

    public void valueChanged( EventObject event )
    {
        // A negative index, meaning no selection, disables Remove.
        int index = symbolList.getSelectedIndex();
        removeButton.setEnabled( index >= 0 );
    }

    /**
     * OK/Cancel button was pressed.
     * @param buttonNumber OK = 0; CANCEL = 1; HELP = 2;
     */
    protected void buttonAction( int buttonNumber )
    {
        switch ( buttonNumber )
        {
            case 0:
                // Only mode 0 insists on files; any other mode may proceed with an empty list.
                if ( mode == 0 && ( selectedFiles == null || selectedFiles.size() == 0 ) )
                {
                    showWarning( "ASKFILEFORLIBRARY" );
                    return;
                }

                String name = nameField.getText();

                // The name is not trimmed, so a name made only of spaces passes this check.
                if ( name == null || name.equals( "" ) )
                {
                    showWarning( "ASKSYMBOLLIBRARYNAME" );
                    return;
                }

                // Example: in mode 1 editing "Arrows", keeping "Arrows" skips the lookup, while
                // renaming to a key already in existingNames shows the error. When addFiles
                // supplied no name, originalName is null, so any taken name is rejected.
                if ( !name.equals( originalName ) && existingNames != null && existingNames.get( name ) != null )
                {
                    showWarning( "ERROR_SYMBOL_EXIST" );
                    return;
                }

                // Reached only after every check has passed; each failure above returns with the
                // dialog still open and no result set.
                setResult( true );
                close();
                break;
            case 1:
                setResult( false );
                close();
                break;
            case 2:
                // Help leaves the dialog open.
                getFrame().help();
                break;
        }
    }

    /**
     * Handles only the Add and Remove buttons registered in createControls; other sources are
     * ignored here.
     */
    protected void dialogAction( ActionEvent e )
    {
        Object source = e.getSource();
        if ( source == addButton )
        {
            browseFiles();
        }
        else if ( source == removeButton )
        {
            removeSelectedFiles();
        }
    }

    private void browseFiles()
    {
        String title = getResource( "OPEN" );

        //Browse from the last open path
        CFileChooser chooser = GUIFactory.createFileChooser();
        String key = "LASTOPENPATH";
        // The chooser starts in the folder last stored under Options/LASTOPENPATH.
        chooser.setCurrentFolder( getFrame().getProfile().getString( "Options", key, "" ) );
        chooser.setMultiSelectionEnabled( true );

        //If no file was selected, return without changing anything
        if ( 0 != chooser.showOpenDialog( this, title ) )
        {
            return;
        }

        // The folder is saved back only after a confirmed selection, so the next browse starts
        // there.
        getFrame().getProfile().addString( "Options", key, chooser.getCurrentDirectory().getPath() );

        File[] files = chooser.getSelectedFiles();

        for ( int i = 0; i < files.length; i++ )
        {
            // Each path is made absolute and normalized through PathUtil before it is appended.
            // The list is redrawn once, after the loop.
            String file = files[i].getAbsolutePath();
            file = PathUtil.normalizePath( file );

            if ( selectedFiles == null )
            {
                selectedFiles = new Vector();
            }

            selectedFiles.addElement( file );
        }

        refreshFileList();
    }

    private void refreshFileList()
    {
        // Passes the whole vector to the list again so the list shows its current contents.
        symbolList.setListData( selectedFiles );
    }

    private void removeSelectedFiles()
    {
        // Indices are removed one at a time, so each later index is shifted down by the number
        // already removed. For an ascending selection {1, 3} on five files, element 1 is removed,
        // then index 3 - 1 = 2, which is the file originally at 3.
        int[] indices = symbolList.getSelectedIndices();

        if ( indices != null )
        {
            int removed = 0;
            for ( int i = 0; i < indices.length; i++ )
            {
                if ( indices[i] >= 0 )
                {
                    selectedFiles.removeElementAt( indices[i] - removed );
                    removed++;
                }
            }

            refreshFileList();
        }
    }

    /**
     * Copies the vector into an array, leaving files null when none were ever added, and reads the
     * four text fields as they stand.
     */
    public SymbolLibraryRequest buildRequest()
    {
        String[] files = null;
        if ( selectedFiles != null )
        {
            files = new String[selectedFiles.size()];
            selectedFiles.copyInto( files );
        }

        SymbolLibraryRequest request = new SymbolLibraryRequest( nameField.getText(), descriptionField.getText(), authorField.getText(),
                keywordsField.getText(), mode, files );

        if ( mode == 1 )
        {
            // Mode 1 marks the request as an edit of the library named originalName, even if the
            // name field was changed.
            request.setEditLibrary( originalName );
        }

        return request;
    }
}
