/*
 * Lets the user pick a document to open from an editable name list seeded from the frame's
 * most-recently-used model, or from a version list when setVersions supplies entries, with a check
 * box switching between the two. The constructor fills docIdsByName and recentNames from the MRU
 * model, and buildDialog later copies recentNames into fileNameCombo. addDocID and the
 * universal-chooser browse button feed new documents into the same map and list. getSelectedDocID
 * turns the typed or chosen name back into a DocID through docIdsByName, and creates a fresh DocID
 * for a name not seen before.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.MRUModel;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A dialog for selecting files to open.
 */
public class FileOpenDialog extends DocumentBrowseDialog
{	
	/**
	 * Empty margin of 10 pixels on each side, applied in buildDialog only when the content pane is
	 * a CContainer.
	 */
	private static final Insets CONTENT_INSETS = new Insets(10, 10, 10, 10);
    private static final String MODE_OPEN = "OPEN";

    /**
     * Character limit passed to MRUModel.createShortName when a display name is derived from a
     * URL.
     */
    private static final int MAX_NAME_LENGTH = 60;
    /**
     * Multiplier on the dialog font size for the version combo's preferred width, so a 12-point
     * font gives 360 pixels.
     */
    private static final int VERSION_COLUMN_WIDTH = 30;

	private CComboBox versionCombo;
	private CCheckBox versionsCheckBox;
	private CComboBox fileNameCombo;
    
    /**
     * Maps each display name to its DocID; the keys are the strings shown in fileNameCombo, so the
     * lookup in getSelectedDocID depends on names being unique.
     */
    private Hashtable docIdsByName;
    /**
     * Display names in list order, index 0 first; refreshFileCombo rebuilds fileNameCombo from it.
     */
    private Vector recentNames;
    
    /**
     * When true, buildDialog adds either the browse button or the DMS buttons; getBrowseDMSList
     * clears it.
     */
    private boolean populateOnBuild;

    public FileOpenDialog(Window pFrame)
    {
        this(pFrame, MODE_OPEN);
    }

    public FileOpenDialog(Window pFrame, String pMode)
    {
        super(pFrame, pMode, DEFAULT_BUTTONS, null, true);
		versionCombo = GUIFactory.createComboBox();
		versionsCheckBox = GUIFactory.createCheckBox();
		fileNameCombo = GUIFactory.createComboBox();
        // The map and list must exist before searchDMSDocuments runs below, because it fills both.
        docIdsByName = new Hashtable();
        recentNames = new Vector();
        populateOnBuild = true;

        // The version controls stay hidden until setVersions receives a non-empty array.
        versionCombo.setVisible(false);
        versionsCheckBox.setVisible(false);
        searchDMSDocuments();
    }
    
    /**
     * Prevents this dialog from adding its browse or DMS buttons when
     * it is built.
     */
    public void getBrowseDMSList()
    {
        populateOnBuild = false;
    }
    
    /**
     * Builds the contents of this dialog.
     */
    @Override
    protected void buildDialog()
    {
		super.buildDialog();
		if (populateOnBuild)
		{
			if (isUniversalChooserEnabled())
			{
	            addBrowseButton();
			}
			else
			{
	            buildDMSButtons();
	        }
       	}
		if (getContentPane() instanceof CContainer)
		{
			((CContainer)getContentPane()).setBorder(GUIFactory.createEmptyBorder(CONTENT_INSETS));
		}
		
		// File-name row: label on the leading edge, version check box and combo stacked above, and
		// the editable name combo in the centre.
		CPanel p = GUIFactory.createPanel(new BorderLayout(10, 10));
		p.add((Component) buildLabel("FNAME", ":"), BorderLayout.BEFORE_LINE_BEGINS);
		CPanel p2 = GUIFactory.createPanel(new StackLayout(2, 5, 10, 10));
		p2.setBorder(null);
		p2.add((Component) versionsCheckBox);
		p2.add((Component) versionCombo);
		p.add((Component) p2, BorderLayout.BEFORE_FIRST_LINE);
		p.add((Component) fileNameCombo, BorderLayout.CENTER);
		p.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
		fileNameCombo.setPreferredSize(new Dimension(400, 25));
		fileNameCombo.setMaximumRowCount(3);
		fileNameCombo.setEditable(true);
		addToCenter(p);
		// Runs after the combo exists, so the names gathered in the constructor appear in it.
		refreshFileCombo();
    }
    

    @Override
    public DocID getSelectedDocID()
    {
        // Null here means no name is entered or the version check box is selected, and in both
        // cases no DocID is returned.
        String name = chooseLocalFiles();
        if (name != null)
        {
        	Authorization auth = null;
        	// For a remote URL, credentials embedded in the name are parsed and stripped so that
        	// the map lookup uses the bare URL.
        	if (UniversalFileDialog.isRemoteUrl(name))
        	{
        		auth = UniversalFileDialog.parseAuthorization(name);
        		if (auth != null)
        		{
        			name = UniversalFileDialog.stripAuthorization(name);
        		}
        	}
        	
            DocID docID = (DocID)docIdsByName.get(name);
            // A name missing from the map is taken as a new path or URL and given the performer's
            // DMS info.
            if (docID == null) { docID = new DocID(name); docID.setDMSInfo(getPerformer().getDMSInfo()); }
            
            if (auth != null)
            {
                // If storing the credentials fails, the error is reported and the DocID is still
                // returned.
                try
                {
            		getFrame().getServerControl().setAuthorization(docID, auth);
            	}
            	catch (Exception ex)
            	{
                	Messages.error("Unable to set Authorization for ftp URL.", ex);
                }
            }
            return docID;
        }
        return null;
    }

    /**
     * Returns the file-name combo's current item, or null whenever the version check box is
     * selected.
     */
    public String chooseLocalFiles()
    {
        String fileName = null;
		if (!versionsCheckBox.isSelected()) 
		{
        	fileName = (String)fileNameCombo.getCSelectedItem();
        }
        return fileName;
    }
    
    /**
     * Counterpart of chooseLocalFiles: returns the version combo's item only while the check box
     * is selected, otherwise null.
     */
    public String browseDMSDocuments()
    {
    	if (versionsCheckBox.isSelected()) 
		{
        	return (String)versionCombo.getCSelectedItem();
        }
        return null;
    }
    
	public void setVersions(String[] versions)
	{
        // A null or empty array hides both version controls and detaches this dialog as the check
        // box's listener.
        if (versions == null || versions.length < 1)
        {
        	versionCombo.removeAllItems();
			versionCombo.setVisible(false);
			versionsCheckBox.removeActionListener(this);
			versionsCheckBox.setVisible(false);
			return;
        }
		
		// New versions are appended after whatever items the combo already holds.
		for (int i = 0; i < versions.length; i++)
		{
			versionCombo.addItem(versions[i]);
		}
		versionCombo.setMaximumRowCount(3);
		// Width and height scale with the dialog font: a 10-point font gives 300 by 20 pixels.
		versionCombo.setPreferredSize(new Dimension(dialogFont.getSize() * VERSION_COLUMN_WIDTH, dialogFont.getSize() * 2));
		versionCombo.setToolTipText((String)versionCombo.getCSelectedItem());
		versionCombo.setVisible(true);
		versionCombo.addActionListener(this);
		versionsCheckBox.setText(getResource("VERSIONS"));
		versionsCheckBox.addActionListener(this);
		versionsCheckBox.setVisible(true);
		
		// Starts in version mode, which disables fileNameCombo, so getSelectedDocID returns null
		// until the user clears the check box.
		setVersionsSelected(true);
		
		// Resizes the dialog to fit the version row that has just become visible.
		pack();
    }
    
    private void searchDMSDocuments()
    {
        // Walks the frame's MRU entries in order; each non-null DocID is registered under its
        // unique display name and appended to recentNames.
        MRUModel mru = Util.getMRUModel(getFrame());
        Enumeration e = mru.elements();
        DocID docId;
        String key;
        while (e.hasMoreElements())
        {
            if ((docId = (DocID)e.nextElement()) != null)
            {
                key = isDuplicateDocID(docId);
                docIdsByName.put(key, docId);
                recentNames.addElement(key);
            }
        }
    }
    
    private void refreshFileCombo()
    {
        fileNameCombo.removeAllItems();
        for (int i = 0; i < recentNames.size(); i++)
        {
            fileNameCombo.addItem(recentNames.elementAt(i));
        }
        // With more than one name, the first entry is selected explicitly.
        if (recentNames.size() > 1)
        {
            fileNameCombo.setSelectedIndex(0);
        }
    }
    
    /**
     * Returns the display name for the given document, with a "~n" suffix
     * when the name is already taken by another document.
     */
    private String isDuplicateDocID(DocID aDocID)
    {
    	// Uses the document name; when it is missing or the original URL is a URL, a shortened
    	// form of the URL is used instead.
    	String name = aDocID.getDocName();
    	String url = aDocID.getOriginalUrl();
    	if (name == null || PathUtil.isUrl(url))
    	{
    		name = MRUModel.createShortName(aDocID.getOriginalUrl(), MAX_NAME_LENGTH);
    	}
        DocID docId2 = (DocID)docIdsByName.get(name);
        if (docId2 != null)
        {
            // A suffix is added only when the name belongs to a different document, or to a null
            // DocID whose original URL differs.
            if ((aDocID.isNullDocID() && !aDocID.getOriginalUrl().equals(docId2.getOriginalUrl())) ||
                !aDocID.equals(docId2))
            {
            	String newSuf = "";
            	int i = 0;
            	boolean found = true;
            	// Tries ~1, ~2 and so on, stopping at the first suffix that no existing key ends
            	// with, checked across all names; if "plan.dwg" and "plan.dwg~1" exist, a new
            	// clash on "plan.dwg" gives "plan.dwg~2".
            	while (found)
            	{
                	i++;
                	newSuf = "~" + i;
                	Enumeration names = docIdsByName.keys();
                	found = false;
                	while (names.hasMoreElements())
                	{
                		String aName = (String)names.nextElement();
                		if (aName.endsWith(newSuf)) { found = true; break; }
                	}
                }
            	name += newSuf;
            }
        }
        return name;
    }
    
    @Override
    public void addDocID(DocID pDocID)
    {
        String name = pDocID.getDocName();
        name = pDocID.getOriginalUrl();
        // The unique name is computed before insertion, so adding an equal document again reuses
        // its existing key rather than a suffixed copy.
        name = isDuplicateDocID(pDocID);

        docIdsByName.put(name, pDocID);
        // Removing and then inserting at index 0 moves an existing name to the top instead of
        // listing it twice.
        recentNames.removeElement(name);
        recentNames.insertElementAt(name, 0);
        refreshFileCombo();
    }
    
	/**
	 * The two modes exclude each other: exactly one of the two combos is enabled.
	 */
	private void setVersionsSelected(boolean pSelected)
	{
		versionsCheckBox.setSelected(pSelected);
		versionCombo.setEnabled(pSelected);
		fileNameCombo.setEnabled(!pSelected);
	}


	@Override
	public void dialogAction(ActionEvent pEvent)
	{
		Object source = pEvent.getSource();
		if (source == versionsCheckBox)
		{
			setVersionsSelected(versionsCheckBox.isSelected());
		}
		else if (source == versionCombo)
		{
			// Keeps the tooltip showing the full selected version, which may be wider than the
			// combo.
			versionCombo.setToolTipText((String)versionCombo.getCSelectedItem());
		}
		else if (source == browseButton && isUniversalChooserEnabled())
		{
			// One UniversalFileDialog is cached per frame under this property and reused on later
			// browses.
			UniversalFileDialog ch = (UniversalFileDialog)getFrame().getFrameProperty("UniversalFileChooser");
			if (ch == null)
			{
				ch = new UniversalFileDialog(this);
				getFrame().setFrameProperty("UniversalFileChooser", ch);
			}
			
			// A chosen document goes through addDocID, so it becomes the top entry of
			// fileNameCombo.
			DocID docId = ch.openDocument();
			if (docId != null)
			{
				addDocID(docId);	
			}
		}
		else
		{
            // Events from any other control go to the base dialog.
            super.dialogAction(pEvent);
        }
	}
}
