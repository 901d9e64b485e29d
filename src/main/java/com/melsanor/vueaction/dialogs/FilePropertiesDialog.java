package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.tree.CMutableTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import javax.swing.JTable;

/** Base class for properties dialogs for both resources and documents
 */
public abstract class FilePropertiesDialog extends VueBasicDialog
{

	/** File info object referred to which the generated dialog has been
	 *  generated
	 */
	protected PAN_CtlFileInfo m_fileInfo = null;

	/** Dms enabled flag. Indicates whether Doc Management is enabled to
	 *  enable desired gui behavior.
	 */
	private boolean m_bDMSEnabled = false;

	/** Property array containing the list of properties returned from the
	 *  doc. management system for a given documents.
	 */
	private Property[] properties = null;

	/** Tabbed pane (child classes add their tabs to it)
	 */
	CTabbedPane tabbedPane;
	CPanel mainPanel;
	CLabel fileNameLabel;
	CTextField docNameField;
	CLabel sizeLabel;
	CLabel dateLabel;
	CLabel typeLabel;
	CLabel sizeValueLabel;
	CLabel dateValueLabel;
	CTextField descriptionField;
	/** Dms properties panel
	 */
	CPanel dmsPanel;
    /** status lock (used to make property updates thread-safe)
     */
    private Object statusLock = new Object ();
    /** Dms status flag set to true when the property list has been displayed
     */
    private boolean m_bDMSLoaded = false;
    

	/** Constructor.  Calls the initComponents method.
	 *
	 * @param p_parent Window that this dialog is used by
	 */
	public FilePropertiesDialog(Window p_parent)
	{
		// The resource key is passed to the base dialog, which is expected to resolve the title
		// from it.
		super(p_parent, "PROPS");
		// Overridden by subclasses, whose own constructors call initComponents again, so the base
		// components are created twice; the second set replaces the first before buildDialog uses
		// them.
		initComponents();
	}

	/** Method for creating the gui objects for this dialog
	 */
	protected void initComponents()
	{
		tabbedPane = GUIFactory.createTabbedPane();
		mainPanel = GUIFactory.createPanel();
		dmsPanel = GUIFactory.createPanel();
        docNameField = GUIFactory.createTextField();
		fileNameLabel = buildLabel("FNAME");
		sizeLabel = buildLabel("SIZE");
		dateLabel = buildLabel("DATE");
		typeLabel = GUIFactory.createLabel();
		sizeValueLabel = GUIFactory.createLabel();
		dateValueLabel = GUIFactory.createLabel();
		descriptionField = GUIFactory.createTextField();
	}

	/** Building method for this dialog
	 */
	@Override
	public void buildDialog()
	{
		// The base dialog is set up first so that dialogFont and addToCenter are ready for the
		// steps below.
		super.buildDialog();

		docNameField.setEditable(false);
        docNameField.setBackground(Color.lightGray);
        docNameField.setColumns(40);
		descriptionField.setEditable(false);
		descriptionField.setBackground(Color.lightGray);
		descriptionField.setColumns(40);

		// The main panel must be the first tab: index 0 is selected and titled right after, and
		// subclasses count later tab indices from it.
		tabbedPane.add((Component) mainPanel);
		tabbedPane.setSelectedIndex(0);
		tabbedPane.setFont(dialogFont);
		tabbedPane.setSelectedComponent((Component) mainPanel);
        tabbedPane.setTitleAt(0, getResource("FPROPS"));
		
		
		// The DMS panel is only configured here; each subclass adds it as a tab and fills it,
		// because the tab index depends on which tabs come before it.
		if(isDmsEnabled())
		{
            dmsPanel.setVisible(true);
            dmsPanel.setLayout (new StackLayout ());
			dmsPanel.setFont(dialogFont);
		}

		this.addToCenter(tabbedPane);
	}

	/** Method for building and adding resource infos to the appropriate scroll
	 *  panes. Default implementation does nothing.
	 *
	 * @param p_resourceInfos List of resource info objects to be added to the
	 *        scroll panes in this file properties dialog.
	 */
	public void setResourceInfos(PAN_RESOURCEINFO[] p_resourceInfos)
	{
	}

	/** Sets the file info shown by this dialog.
	 *
	 * @param p_fileInfo The file info object referred to by this dialog.
	 */
	public abstract void setFileInfo(PAN_CtlFileInfo p_fileInfo);

    /** Creates a tree node wrapping the given object
     */
    private CMutableTreeNode createTreeNode(Object p_object)
    {
        return GUIFactory.createMutableTreeNode(p_object);
    }
    

	/** Updates document properties from doc. management system
	 *
	 *  @param p_properties The list of document properties
	 */
	public void setProperties(Property[] p_properties)
	{
        // Shares statusLock with populateProperties, so properties and m_bDMSLoaded change
        // together and a late call cannot show a stale list.
        synchronized(statusLock)
        {
            // Null becomes an empty array, so once a value has been set the panel shows "no
            // properties"; the loading label appears only while properties was never set.
            if(p_properties == null)
            {
                p_properties = new Property[0];
            }

            this.properties = p_properties;
                
            // Before the panel is populated, the array is only stored; populateProperties shows it
            // later.
            if (m_bDMSLoaded )
            {
                refreshPropertyTree(p_properties);
            }
        }
	}

	/** Retrieves currently set document properties
	 *  @return the list of document properties
	 */
	private Property[] getProperties()
	{
		return this.properties;
	}

	/** Populates the properties panel and marks the properties as loaded
	 */
	protected void populateProperties()
	{
        synchronized(statusLock)
        {
			// If setProperties has not run yet, getProperties returns null and the loading label
			// is shown until setProperties replaces it.
			refreshPropertyTree(getProperties());
            // Set after the first refresh, so that refresh skips validate and later setProperties
            // calls redraw the panel at once.
            m_bDMSLoaded = true;
        }
	}

	/** Refreshes the property tree panel using the listed array of properties
	 */
	private void refreshPropertyTree(Property[] p_properties)
	{
		Component comp = null;
		// Null means still loading, an empty array means nothing was returned, and anything else
		// builds a tree under a root node.
		if(p_properties == null)
		{
			// display load screen
			comp = (Component) GUIFactory.createLabel(getResource("DMS_LOADINGPROPERTIES"), 0);
		}
		else if(p_properties.length == 0)
		{
			comp = (Component) GUIFactory.createLabel(getResource("DMS_NOPROPERTIES"), 0);
		}
		else
		{
			CMutableTreeNode rootNode = createTreeNode(getResource("DMS_PROPERTIES"));
			addPropertyNodes(p_properties, rootNode);
			comp = (Component) GUIFactory.createScrollPane(GUIFactory.createTree(rootNode));
            ((CScrollPane)comp).setPreferredSize(new Dimension(500,300));
		}

		// The panel always holds exactly one child, so the old view is removed before the new one
		// is added.
		this.dmsPanel.removeAll();
		this.dmsPanel.add(comp);
        // Validate is needed only once the panel is on screen; the first fill happens while the
        // dialog is still being built.
        if(m_bDMSLoaded)
        {
            this.dmsPanel.validate();            
        }
	}

	/** Sets the dms enabled flag.
	 */
	public void setDmsEnabled(boolean p_bDmsEnabled)
	{
		this.m_bDMSEnabled = p_bDmsEnabled;
	}

	/** Returns the dms enabled flag
	 */
	protected boolean isDmsEnabled()
	{
		return this.m_bDMSEnabled;
	}

	/** Creates nodes out of a set of selected properties.
	 */
	private void addPropertyNodes(Property[] p_properties, CMutableTreeNode p_node)
	{
		// return if no properties to explore
		if(p_properties == null)
		{
			return;
		}

		// Every property gets a node and its children are added below it recursively; a null child
		// array ends that branch.
		for(int i = 0; i < p_properties.length; i++)
		{
			// retrieve the current property
			Property cProperty = p_properties[i];
			String[] propValues = cProperty.getValues();

			// if property holds multiple values, creates a new node for the
			// property and nodes for each value
			CMutableTreeNode propNode = null;

			// A property with two or more values gets one child node per value; a property with
			// zero or one value is shown on one line as "name = value".
			if(propValues != null && propValues.length > 1)
			{
				// structure: <key> --> valA; valB; valC to n...
				propNode = createTreeNode(cProperty.getName());

				for(int v = 0; v < propValues.length; v++)
				{
					propNode.add(createTreeNode(propValues[v]));
				}
			}
			else
			{
				// structure: <key> = <value>
				propNode = createTreeNode(cProperty.getName() + " = " + cProperty.getValue());
			}

			// add the node to the parent node
			p_node.add(propNode);
			// recursively process child properties
			addPropertyNodes(p_properties[i].getChildren(), propNode);
		}

	}
    
    /** Creates a panel which displays the native properties of the current
     * file
     */
    protected CPanel createCustomPropertiesPanel(PAN_CtlFileInfo p_fileInfo)
    {
        // Returns null when there is nothing to show; callers check getCustomProperties first, so
        // they never add a null tab.
        if(p_fileInfo == null || p_fileInfo.getCustomProperties() == null)
        {
            return null;
        }
        
        CustomPropertiesModel cPropertiesModel = new CustomPropertiesModel(
        	p_fileInfo.getCustomProperties());
        CTable propertyTable = GUIFactory.createTable();
        propertyTable.setModel(cPropertiesModel);
        propertyTable.setPreferredColumnWidth(0, 100);
		propertyTable.setPreferredColumnWidth(1, 400);
        // Auto-resize is off (0), so the 100 and 400 pixel widths stay and the table scrolls
        // sideways instead of squeezing columns.
        propertyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        propertyTable.setColumnReorderingAllowed(false);        
                        
        // embed the table in a scroll pane
        CScrollPane tableScrollPane = GUIFactory.createScrollPane();
        tableScrollPane.setOpaque(true);
        tableScrollPane.setViewportView((Component) propertyTable);
        tableScrollPane.setPreferredSize(new Dimension(500, 300));
        
        // creates a panel containing a label and the table
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 16, 20, 20));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        CLabel cLabel = GUIFactory.createLabel(getResource("NATIVE_PROPERTIES_"));
        CPanel comp = GUIFactory.createPanel(new BorderLayout(10, 10));
        comp.setBorder(null);
        comp.add((Component) cLabel, BorderLayout.PAGE_START);
        comp.add((Component) tableScrollPane, BorderLayout.CENTER);
        panel.add((Component) comp);
        return panel;        
    }
    
    /** Model for (key, value) table
     */
    private class CustomPropertiesModel implements CSortableTableModel
    {
        private int[] rowOrder = null;
        private Property[] properties = null;
        
        CustomPropertiesModel(Property[] p_props)
        {
            properties = p_props;
            
            // With an empty array, rowOrder stays null; this is only harmless because getRowCount
            // is then 0.
            if(properties.length > 0)
            {
                rowOrder = new int[properties.length];
                for(int i = 0; i < rowOrder.length; i++)
                {
                    rowOrder[i] = i;
                }
            }
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public int getRowCount()
        {
            return properties.length;
        }

        @Override
        public Object getValueAt(int p_nIndex, int p_nColumnIndex)
        {
            // Every cell reads as null until the outer dialog has a file info.
            if(m_fileInfo != null)
            {
                if(p_nIndex >=0 && p_nIndex <= getRowCount())
                {
                    switch(p_nColumnIndex)
                    {
                        case 0:
                        {
                            // Rows are read through rowOrder, so a view row maps to its place in
                            // the sorted order, not to the original array index.
                            return properties[rowOrder[p_nIndex]].getName();
                        }
                        case 1:
                        {
                            return properties[rowOrder[p_nIndex]].getValue();
                        }                            
                    }
                }
            }
            return null;
        }

		@Override
		public String getColumnName(int index)
		{
			switch(index)
			{
				case 0:
					return getResource("NAME");
				case 1:
					return getResource("VALUE");
				default:
					return null;
			}
		}
        
		@Override
		public Class getColumnClass(int columnIndex)
		{
			return String.class;
		}

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
        
        @Override
        public void setValueAt(Object value, int row, int column)
        {
        	// do nothing since this model is not editable
        }
        
        @Override
        public Object getComparableValueAt(int rowIndex, int columnIndex)
        {
            return getValueAt(rowIndex,columnIndex);
        }

        @Override
        public boolean sortable(int column)
        {
            return true;
        }
        
        /**
         * Returns true when value1 sorts before or equal to value2. Nulls sort first, and mixed
         * non-String values count as already in order.
         */
        @Override
        public boolean compare(Object value1, Object value2)
        {
            if(value1==null)
            {
                return true;
            }
            if(value2==null)               
            {
                return false;
            }
            
            if((value1 instanceof String) && (value2 instanceof String))
            {
                return ((String)value1).compareTo((String)value2) <= 0;
            }

			return true;
        }

        @Override
        public void setOrder(int[] order)
        {
            // order holds positions in the current view. Composing it with rowOrder keeps every
            // mapping back to the original array; for example, rowOrder {2,0,1} with order {1,2,0}
            // gives {0,1,2}.
            int[] newOrder = new int[order.length];
            for(int i = 0; i < newOrder.length; i++)
            {
                newOrder[i] = rowOrder[order[i]];
            }
            rowOrder = newOrder;
        }
    }    
}
