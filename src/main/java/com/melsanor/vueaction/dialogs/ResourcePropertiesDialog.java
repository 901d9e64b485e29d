package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/** Properties dialog listing a document's resources.
 * <P>
 * @see com.melsanor.dialogs.VueBasicDialog
 */
public class ResourcePropertiesDialog extends FilePropertiesDialog
{
	/** Standard size for all scroll panes holding resource lists
	 */
	private final static Dimension previewSize = new Dimension(240, 130);

	/** Flags indicating which tab to select first on the resource dialog
	 */
	private int selectedTab = 0;

	/** Value label for the page count
	 */
	CLabel pageCountValueLabel;

	// top level tab panels
	/** The panel representing the "general" tab of the properties interface
	 */
	CPanel generalPanel;
	/** The panel representing the resource tab
	 */
	CPanel resourcePanel;

	// general tab gui objects
	CLabel pageCountLabel;

	// resource tab gui objects
	CLabel textResolutionLabel;
	CLabel shapeResolutionLabel;
	CLabel lineResolutionLabel;
	CLabel xrefResolutionLabel;

	CLabel foundLabel;
	CLabel missingLabel;
	CLabel substitutedLabel;

	CLabel foundIconLabel;
	CLabel missingIconLabel;
	CLabel substitutedIconLabel;

	CScrollPane textScrollPane;
	CList textList;

	CScrollPane shapeScrollPane;
	CList shapeList;

	CScrollPane lineScrollPane;
	CList lineList;

	CScrollPane xrefScrollPane;
	CList xrefList;

	/** icon which appears next to the missing resources legend
	 */
	   CIcon missingIcon = null;
	/** icon which appears next to the found resources legend
	 */
	CIcon foundIcon = null;
	/** icon which appears next to the substituted resources legend
	 */
	CIcon substitutedIcon = null;
	/** icon which appears next to missing resources in the lists
	 */
	CIcon smallMissingIcon = null;
	/** icon which appears next to found resources in the lists
	 */
	CIcon smallFoundIcon = null;
	/** icon which appears next to substituted resources in the lists
	 */
	CIcon smallSubstitutedIcon = null;
	/** arrow icon appears next to the resource list
	 */
	CIcon arrowIcon = null;

	/** Cached items used to house current resources on the resource lists
	 */
    Vector       textItems = null;

	 Vector       lineItems = null;

	 Vector       shapeItems = null;

	 Vector       xrefItems = null;


	/** Constructor. Calls the intiComponents method.
	 *
	 * @param p_parent Window that this dialog is used by
	 */
	public ResourcePropertiesDialog(Window p_parent)
	{
		super(p_parent);

		initComponents();
		center();
	}

	/** Component initialization. Calls the super class to create objects
	 * needed by multiple file properties windows.
	 */
	@Override
	protected void initComponents()
	{
		super.initComponents();

		resourcePanel = GUIFactory.createPanel();
		textScrollPane = GUIFactory.createScrollPane();
		textList = GUIFactory.createList();
		shapeScrollPane = GUIFactory.createScrollPane();
		shapeList = GUIFactory.createList();
		lineScrollPane = GUIFactory.createScrollPane();
		lineList = GUIFactory.createList();
		xrefScrollPane = GUIFactory.createScrollPane();
		xrefList = GUIFactory.createList();

		pageCountLabel = buildLabel("PGNUM");
		textResolutionLabel = buildLabel("TXTRES");
		shapeResolutionLabel = buildLabel("SHPRES");
		lineResolutionLabel = buildLabel("LINERES");
		xrefResolutionLabel = buildLabel("XREFRES");
		foundLabel = buildLabel("FOUND");
		missingLabel = buildLabel("MISSING");
		substitutedLabel = buildLabel("SUBSTITUTED");

		pageCountValueLabel = GUIFactory.createLabel();
		foundIconLabel = GUIFactory.createLabel();
		missingIconLabel = GUIFactory.createLabel();
		substitutedIconLabel = GUIFactory.createLabel();

	    // If an icon fails to load, the icons after it stay null, and labels and list cells are
	    // then drawn without them.
	    try
		{
     		missingIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/missing.gif");
			missingIconLabel.setIcon(missingIcon);
			foundIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/found.gif");
			foundIconLabel.setIcon(foundIcon);
			substitutedIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/substituted.gif");
			substitutedIconLabel.setIcon(substitutedIcon);

         	smallMissingIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallMissing.gif");
		   	smallFoundIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallFound.gif");
		    smallSubstitutedIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallSubstituted.gif");
			arrowIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/arrow.gif");
	    }
	    catch(Exception e)
	    {
			// Images not found
			Messages.debugMsg("... image icon "
				+ " for file properties not found");
		}
	}

	/** Component building method for adding the panes to the tabbed pane
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();

		mainPanel.setLayout(new StackLayout(1, 16, 20, 20));
		mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

		generalPanel = GUIFactory.createPanel(
			new StackLayout(2, 16, 20, 20));

		generalPanel.setBorder(null);

		generalPanel.add((Component) fileNameLabel);
		generalPanel.add((Component) docNameField);

		generalPanel.add((Component) sizeLabel);
		generalPanel.add((Component) sizeValueLabel);

		generalPanel.add((Component) dateLabel);
		generalPanel.add((Component) dateValueLabel);

		typeLabel.setText(getResource("FTYPE"));
		generalPanel.add((Component) typeLabel);

		generalPanel.add((Component) descriptionField);

		// m_fileInfo is dereferenced without a check, so setFileInfo must be called with a
		// non-null value before buildDialog.
		if(m_fileInfo.getType() == 4)
		{
			CLabel numColRowLabel = buildLabel("DIMS");
			generalPanel.add((Component) numColRowLabel);
			CLabel numColRowValueLabel = GUIFactory.createLabel();
			generalPanel.add((Component) numColRowValueLabel);
			numColRowValueLabel.setText(Long.toString(Math.round(m_fileInfo.getDimensions().getHeight()))
				+ " " + getResource("ROWS") + " x "
				+ Long.toString(Math.round(m_fileInfo.getDimensions().getWidth()))
				+ " " + getResource("COLUMNS"));
		}

		generalPanel.add((Component) pageCountLabel);
		generalPanel.add((Component) pageCountValueLabel);
        // Builds the same note as DocumentPropertiesDialog, but here it is shown only when the
        // overridable isMetafileNoteShown allows it.
        if(isMetafileNoteShown() && m_fileInfo.isFromMetafile())
        {
                CLabel cLabel = GUIFactory.createLabel(getResource("LOADED_FROM_METAFILE"));
                this.generalPanel.add((Component) cLabel);
        }
		mainPanel.add((Component) generalPanel);

		// Two columns: each pair of labels heads the two scroll panes added right after it, so the
		// order of adding decides the grid.
		resourcePanel.setLayout(new StackLayout(2, 5, 10, 5));
		resourcePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		tabbedPane.add((Component) resourcePanel);

		resourcePanel.add((Component) textResolutionLabel);
		resourcePanel.add((Component) shapeResolutionLabel);

		resourcePanel.add((Component) textScrollPane);
		textScrollPane.setViewportView((Component) textList);
		textScrollPane.setPreferredSize(previewSize);

		textList.setEnabled(false);

		resourcePanel.add((Component) shapeScrollPane);
		shapeScrollPane.setViewportView((Component) shapeList);
		shapeScrollPane.setPreferredSize(previewSize);
		shapeList.setEnabled(false);

		resourcePanel.add((Component) lineResolutionLabel);
		resourcePanel.add((Component) xrefResolutionLabel);

		resourcePanel.add((Component) lineScrollPane);
		lineScrollPane.setViewportView((Component) lineList);
		lineScrollPane.setPreferredSize(previewSize);
		lineList.setEnabled(false);

		resourcePanel.add((Component) xrefScrollPane);
		xrefScrollPane.setViewportView((Component) xrefList);
		xrefScrollPane.setPreferredSize(previewSize);
		xrefList.setEnabled(false);

		CPanel foundPanel =
			GUIFactory.createPanel(
				new StackLayout(3, 16, 10, 10));
		foundPanel.setBorder(null);
		foundPanel.add((Component) foundIconLabel);
		foundPanel.add((Component) foundLabel);
		resourcePanel.add((Component) foundPanel);

		CPanel missingPanel =
			GUIFactory.createPanel(
				new StackLayout(3, 16, 10, 10));
		missingPanel.setBorder(null);
		missingPanel.add((Component) missingIconLabel);
		missingPanel.add((Component) missingLabel);
		resourcePanel.add((Component) missingPanel);

		CPanel substitutedPanel =
			GUIFactory.createPanel(
				new StackLayout(3, 16, 10, 10));
		substitutedPanel.setBorder(null);
		substitutedPanel.add((Component) substitutedIconLabel);
		substitutedPanel.add((Component) substitutedLabel);
		resourcePanel.add((Component) substitutedPanel);

		// Titles are set after the resource tab is added; index 1 must exist before it can be
		// titled.
		tabbedPane.setTitleAt(0, getResource("FPROPS"));
		tabbedPane.setTitleAt(1, getResource("INFO"));

		textResolutionLabel.setForeground(Color.black);
		shapeResolutionLabel.setForeground(Color.black);
		lineResolutionLabel.setForeground(Color.black);
		xrefResolutionLabel.setForeground(Color.black);
		foundLabel.setForeground(Color.black);
		missingLabel.setForeground(Color.black);
		substitutedLabel.setForeground(Color.black);

		if(isDmsEnabled())
		{
			tabbedPane.add((Component) dmsPanel);
			// With DMS on, the DMS tab is index 2 and the native-properties tab moves to 3.
			this.tabbedPane.setTitleAt(2, getResource("DMS"));
			populateProperties();
		}

        // adds custom properties panel
        if(m_fileInfo != null && m_fileInfo.getCustomProperties() != null)
        {
            CPanel panel = createCustomPropertiesPanel(m_fileInfo);
            tabbedPane.add((Component) panel);
            tabbedPane.setTitleAt(isDmsEnabled()?3:2, getResource("NATIVE_PROPERTIES"));
        }

		// Index 1 is used only after selectInfoTab has been called; otherwise the general tab is
		// selected.
		tabbedPane.setSelectedIndex(selectedTab);
	}

	/** Whether the note about a metafile origin is shown on the general tab
	 */
	protected boolean isMetafileNoteShown()
	{
		return true;
	}


	public void selectInfoTab()
	{
		selectedTab = 1;
	}

	/** Setter method for the file info object of this dialog
	 */
	@Override
	public void setFileInfo(PAN_CtlFileInfo p_fileInfo)
	{
		m_fileInfo = p_fileInfo;

		// A null file info or a null document name makes a call throw NullPointerException; it is
		// caught below, and any fields not yet set keep their old text.
		try
		{
            String docName = m_fileInfo.getDocName();

			//See if we need to substitute for language
     		Font font = docNameField.getFont();
	        // canDisplayUpTo returns -1 when every character can be drawn; otherwise a substitute
	        // font is looked up for the name.
	        if (font.canDisplayUpTo(docName) < 0)
    	     {
    	     	// the current font can display the whole name
    	     }
        	else
        	{
        		CFont correctFont = Graphics2DFactory.createFont(font);
        		correctFont = correctFont.getSubstituteFontForText(docName, getPerformer().getProfile());
         		if (correctFont != null)
        		{
        			docNameField.setFont((Font)correctFont);
        		}
        	}

     		docNameField.setText(docName);

        	sizeValueLabel.setText(
        		new Integer(m_fileInfo.getFileSize()).toString() + " "
        		+ getResource("BYTES"));

        	// getDate is in seconds; multiplying by 1000L turns it into milliseconds without int
        	// overflow.
        	Date fileDate = new Date(m_fileInfo.getDate() * 1000L);

        	// Unlike DocumentPropertiesDialog, the date is formatted with the application locale
        	// from Resources.
        	dateValueLabel.setText(
        		DateFormat.getDateInstance(DateFormat.FULL, Resources.getLocale()).format(fileDate));

        	descriptionField.setText(m_fileInfo.getDescription());

        	int pgNum = m_fileInfo.getPagesNumber();

        	if(pgNum > 0)
        	{
        		pageCountValueLabel.setText("" + Math.max(1, pgNum));
        	}
        	else
        	{
            	pageCountValueLabel.setText(getResource("MULTIPAGE"));
        	}
		}
		catch(NullPointerException e)
		{
        	Messages.debugMsg("null file info recieved in resource file properties dialog.");
		}
	}

	/** Method for building and adding resource infos to the appropriate scroll
	 * panes.
	 *
	 * @param p_resourceInfos List of resource info objects to be added to the scroll
	 * panes in this file properties dialog.
	 */
	@Override
	public void setResourceInfos(PAN_RESOURCEINFO[] p_resourceInfos)
	{
		// New vectors are made on each call, so previous resources never build up across calls.
		textItems = new Vector();
		lineItems = new Vector();
		shapeItems = new Vector();
		xrefItems = new Vector();

		if(p_resourceInfos != null)
        {
			for (int i = 0; i < p_resourceInfos.length; ++i)
    	    {
				Object nextItem = null;
				String state = null;
				int aState = p_resourceInfos[i].getState();
				switch(aState)
				{
					// State 1 is found and 2 is substituted; any other value, including unknown
					// ones, shows as missing.
					case 1:
					{
						state = "FOUND";
						break;
					}
					case 2:
					{
						state = "SUBSTITUTED";
						break;
					}
					default:
					{
						state = "MISSING";
						break;
					}
				}
				// Each resource takes two list rows: a state row with its ID, then an "ARROW" row
				// with its path. The renderer depends on this pairing.
				String[] stateInfo = new String[2];
				stateInfo[0] = state;		//Missing, Found or Substituted
				stateInfo[1] = p_resourceInfos[i].getStringID();	//Resource id

 				//Set along with arrow for processing by renderer
				String path = displayPath(p_resourceInfos[i].getResolvedPath());
				// If the resolved path is empty or null, the resource name is shown instead.
				if (path == null  ||  path.equals(""))
				{
					path = p_resourceInfos[i].getName();
				}
				String[] filename = new String[2];
				filename[0] = "ARROW";
				filename[1] = path;
                switch(p_resourceInfos[i].getType())
                {
                    case 0:
                    {
                        this.textItems.addElement(stateInfo);
                        this.textItems.addElement(filename);
                        break;
                    }
                    case 1:
                    {
                        this.lineItems.addElement(stateInfo);
                        this.lineItems.addElement(filename);
                        break;
                    }
                    case 2:
                    {
                        this.shapeItems.addElement(stateInfo);
                        this.shapeItems.addElement(filename);
                        break;
                    }
                    // Types 3 and 4 both go to the xref list; other types are dropped.
                    case 3:
                    case 4:
                    {
                        this.xrefItems.addElement(stateInfo);
                        this.xrefItems.addElement(filename);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
			}
		}
		textList.setListData(textItems);
		lineList.setListData(lineItems);
		shapeList.setListData(shapeItems);
		xrefList.setListData(xrefItems);

 		textList.setCellRenderer(new ResourceCellRenderer());
 		lineList.setCellRenderer(new ResourceCellRenderer());
 		shapeList.setCellRenderer(new ResourceCellRenderer());
 		xrefList.setCellRenderer(new ResourceCellRenderer());

	}
	/** Converts a resource path for display; during a collaboration session
	 *  only the file name is shown.
	 */
	private String displayPath(String p_fileName)
	{
		// In a collaboration session only the bare file name is shown; otherwise the path is
		// converted for local display.
		if(PathUtil.needsConversion(p_fileName))
		{
			CollaborationBean collabBean = getPerformer().getCollaborationBean();
			if(collabBean != null && collabBean.isInSession())
			{
				p_fileName = Util.getFileName(p_fileName);
			}
			else
			{
				p_fileName = PathUtil.convertPath(p_fileName);
			}
		}

		return p_fileName;
	}
	class ResourceCellRenderer implements CListCellRenderer
	{
	    /**
	     * One label is reused for every cell, so each call must reset both the icon and the text.
	     */
	    private CLabel myLabel = GUIFactory.createLabel();

   		@Override
   		public CComponent getListCellRendererComponent(
        	CList list,
            Object value,
			int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
			
			// Every list item must be a two-element String array built by setResourceInfos, or
			// this cast fails.
			String stateString = ((String[])value)[0];
			String filename = ((String[])value)[1];

			if (stateString.equals("MISSING"))
			{
				myLabel.setIcon(smallMissingIcon);
			}
			else if (stateString.equals("FOUND"))
	     	{
				 myLabel.setIcon(smallFoundIcon);
			}
			else if (stateString.equals("SUBSTITUTED"))
	     	{
				 myLabel.setIcon(smallSubstitutedIcon);
			}
			else							//It must be an arrow
			{
				myLabel.setIcon(arrowIcon);
			}

	    	myLabel.setText(filename);
	    	myLabel.setFont(dialogFont);
	    	return myLabel;
		}
	}

}
