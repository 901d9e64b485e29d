package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.OverlayInfo;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** The OverlayDialog class is the dialog that allows the user a single place to set multiple
 * layers of overlays in a given draw document. The dialog uses a browse interface to allow
 * the user to select from the local file system or the DMS. 
 * 
 */
public class OverlayDialog extends DocumentBrowseDialog
{
	
	/** Names of buttons used in OverlayDialog. */
	private static final String[] buttonNames = new String[] 
		{ "OK", "CANCEL", "REMOVE", "ADD_FILE" };
	
	private CTable table = GUIFactory.createTable(); 
	private OverlayTableModel model = null;
	private OverlayInfo[] overlays = null;
	
	/** Creates a modal instance of OverlayDialog that gets its parent from the
	 * parent window parameter. 
	 *
	 * @param parentWindow The <code>Window</code> parent of the dialog.
	 * @param docOverlays The <code>OverlayInfo</code> array of overlays describing the
	 * current overlays in the draw document.
	 */
	public OverlayDialog(Window parentWindow, OverlayInfo[] docOverlays)
	{
		// Modal dialog; the null argument and the button order here fix the indexes used in
		// buttonAction: 0 OK, 1 CANCEL, 2 REMOVE, 3 ADD_FILE.
		super(parentWindow, "OVERLAYS", buttonNames, null, true);
		
		setMultiSelectionEnabled(true);
		// The array is only held here; the table model is built from it later in buildDialog, so
		// changes made before then still show.
		overlays = docOverlays;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void buildDialog()
	{
		super.buildDialog();

		//If we aren't in universal chooser mode
		//create the DMS interface buttons.
		if (!isUniversalChooserEnabled()) 
		{
			buildDMSButtons();
		} // end if
		

		//Initialze and setup the table.
		initTable(overlays);
		table.addActionListener(this);
		
		//Make a scrolpane for the table.
		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setPreferredSize(new Dimension(470, 200));
		scrollPane.setViewportView((Component) table);
		addToCenter(scrollPane);
		
		//Sync the file buttons
		chooseLocalFiles();
		
	} // end buildDialog()
	
	/** Returns the overlays currently listed in the table. */
	public OverlayInfo[] getBrowseDMSList()
	{
		return model.getOverlays();
	} // end getBrowseDMSList()
	
	/** Sets up the OverlayTableModel and all the table models operating parameters.
	 *
	 * @param overlays The initial collection of overlays to display.
	 */
	private void initTable(OverlayInfo[] overlays)
	{
		//Create the model and attach it to the table.
		model = new OverlayTableModel(overlays);
		table.setModel(model);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnReorderingAllowed(false);
		
		//Enable the table header to automatically toggle the checkboxes in the table.
		table.setHeaderAutoCheck(true);
		table.setPreferredColumnWidth(0, 65);
		table.setPreferredColumnWidth(1, 400);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		//Enable the table header to automatically toggle the checkboxes in the table.
		table.setHeaderAutoCheck(true);
		CTriStateCheckBox header = GUIFactory.createTriStateCheckBox();
		header.setText(getResource("ECAD_VISIBILITY"));
		table.setColumnTitles( new Object[] { header, getResource("NAME") } );
	}

	/**  ChooseLocalFiles() is a dialog method that is called to manage the file
	 *  selection buttons that are only enabled when 1 or more files are selected
	 *  in the file list. 
	 */
	private void chooseLocalFiles()
	{
		//Check to see if files are selected in the model.
		int[] selectedRows = table.getSelectedRows();
		//Set the buttons on if we have selected some.
		boolean filesSelected = (selectedRows.length > 0);
	    // Index 2 is REMOVE in buttonNames, so this lines up with that array's order; reordering
	    // the names would enable the wrong button.
	    getActionButtons()[2].setEnabled(filesSelected);
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void dialogAction(ActionEvent actionEvent)
	{
		if (actionEvent.getSource() == table)
		{
			chooseLocalFiles();
		} // end if
		
		//Clear the selected docs list first
		selectedDocIDs.clear();
		// selectedDocIDs is cleared before the superclass handles the event, so only documents
		// picked by this event are added below and none are added twice.
		super.dialogAction(actionEvent);
		
		//Look at the selected IDs and add them if we chose some
		if (selectedDocIDs.size() > 0)
		{
			DocID[] docIDs = new DocID[selectedDocIDs.size()];
			// copyInto needs the target array to be at least as large as the list, which the size
			// taken just above ensures.
			selectedDocIDs.copyInto(docIDs);
		
			//Add their overlays to this list
			addDocuments(docIDs);
			//Clear the doc list
			selectedDocIDs.clear();
		}
	} // end dialogAction(ActionEvent)
	
	/** {@inheritDoc} */
	@Override
	protected void buttonAction(int buttonIndex)
	{
		switch (buttonIndex)
		{
			case 0:
				setResult(true);
				close();
				break;
			case 1:
				close();
				break;
			case 2:
				// Rows are removed from the highest index down; removing low indexes first would
				// shift later rows, so for rows 2 and 5, removing 2 first would make row 5 become
				// 4 and the wrong overlay would go.
				int[] selectedRows = table.getSelectedRows();
				//Sort the list in ascending order.
				Arrays.sort(selectedRows);
				//Remove the overlays in descending order so as to maintain integrity of selected indexes
				for (int cnt = selectedRows.length - 1; cnt >= 0; cnt--)
				{
					model.removeOverlay(selectedRows[cnt]);
				}
				
				//Clear and update the table.
				table.clearSelection();
				// The table is told to refresh after the model changes, since the model itself
				// fires no change events.
				table.updateLayout();
				
				//Update file actions to match whatever is selected (none, most likely)
				chooseLocalFiles();
				break;
			case 3:
				//We are in universal mode.
				DocID[] docIDs = null;
				// When a universal chooser is present it is used; otherwise the local single-file
				// dialog gives at most one DocID, and only when it reports a positive result.
				UniversalFileDialog dlg = getUniversalFileChooser();
				if (dlg != null)
				{
					//Select one or more local file(s)
					docIDs = dlg.openDocuments();
				} // end if
				else // show the local file dialog
				{
					FileOpenDialog fileDlg = new FileOpenDialog(this);
					fileDlg.getBrowseDMSList();
					fileDlg.show();
					if (fileDlg.getResult())
					{
						docIDs = new DocID[] {fileDlg.getSelectedDocID()};
					} // end if
				} // end else
					
				// Attempt to add the docs.  The list can be null 
				addDocuments(docIDs);

				// If the user cancels either chooser, docIDs stays null and addDocuments does
				// nothing.
				break;
			default:
				break;
		} // end switch
	} // end buttonAction() 
	
	/** Adds a list of DocIDs to the current list of DocIDs to display in the table.
	 * 
	 * @param docIDs A list of 0 to several DocIDs, or null.
	 */
	private void addDocuments(DocID[] docIDs)
	{	
		//Add each one in the array to the model
		for (int cnt = 0; (docIDs != null) && (cnt < docIDs.length); cnt++)
		{
			// New entries start visible and carry -1L as their OverlayInfo argument; only the
			// docID and visible fields are set here.
			OverlayInfo info = new OverlayInfo(-1L);
			info.docID = docIDs[cnt];
			info.visible = true;
			model.addOverlay(info);
		} // end for
		
		//Update the table 
		if (docIDs != null)
		{
			// The layout is refreshed only when an array was given, but an empty array still
			// causes one refresh.
			table.updateLayout();
		} // end if
	} // end addDocuments() 
	
	/**
	 * OverlayTableModel implements CTableModel and handles all the requirements of that 
	 * model as well as all manipulation of data represented in the table model.
	 */
	private class OverlayTableModel implements CTableModel
	{
		private static final int COLUMN_VISIBLE = 0;
		private static final int COLUMN_NAME = 1;
		
	    /** Array of column names to be used in the table display. */
	    private String[] columnNames = new String[] {Resources.loadDialogString("ECAD_VISIBILITY"), Resources.loadDialogString("NAME") };
	    /**
	     * Rows map one to one, in order, onto list entries, so a row index is also a list index.
	     */
	    private ArrayList overlayList = new ArrayList();
		
	    /**
	     * Creates a table model with one entry for for each overlay in list.
	     * 
	     * @param overlayList The list of overlayInfo objects that correspond t the current
	     * overlays in the current document.
	     */
	    public OverlayTableModel(OverlayInfo[] overlayList)
	    {
	    	//Convert each entry to a collection.
	    	for (int cnt = 0; (overlayList != null) && (cnt < overlayList.length); cnt++)
		    {
	    		// A null array gives an empty table rather than an error.
	    		this.overlayList.add(overlayList[cnt]);
		    }
	    }
	    
		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public int getRowCount()
		{
			return overlayList.size();
		} // end getRowCount()

		@Override
		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			//Check to see which column is being requested.
			OverlayInfo overlayInfo = (OverlayInfo) overlayList.get(row);
			
			if (column == COLUMN_VISIBLE)
			{
				// The checkbox column shows the visible flag directly; edits in setValueAt change
				// the same OverlayInfo object that getOverlays returns.
				return (overlayInfo.visible ? Boolean.TRUE : Boolean.FALSE);
			} // end if
			
			if (column == COLUMN_NAME)
			{
				DocID docID = overlayInfo.docID;
				String docName = docID.getDocName();
				//Without a document name, fall back to the DMS document ID
				//or the original URL.
				if (docName == null)
				{
			        // Name fallback order: document name, then the DMS document ID for DMS
			        // documents, otherwise the original URL; a null docID here would throw.
			        docName = docID.isDMS() ? docID.getDMSDocID() : docID.getOriginalUrl();
				}  // end if
				return docName;
			} // end if
			return null;
		} // end getValueAt()

		@Override
		public Class getColumnClass(int column)
		{
			if (column == COLUMN_VISIBLE)
			{
				return Boolean.class;
			} // end if
			
			return String.class;
		} // end getColumnClass()

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return (column == COLUMN_VISIBLE);
		} // end isCellEditable()

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			//Check to see which column is being requested.
			if (column == COLUMN_VISIBLE && value instanceof Boolean)
			{
				OverlayInfo overlayInfo = (OverlayInfo) overlayList.get(row);
				// Values that are not Boolean are ignored, and only the visibility column is ever
				// written.
				overlayInfo.visible = ((Boolean) value).booleanValue();
			} // end if
		} // end setValueAt()
		
		/**
		 * Adds an overlay to the end of the table.
		 * 
		 * @param newInfo The new OverlayInformation to be added.
		 */
		public void addOverlay(OverlayInfo newInfo)
		{
			this.overlayList.add(newInfo);
		} // end addOveray()
		
		/**
		 * Removes a row from the table model at the given position. Internal data structures
		 * adjust accordingly.
		 * 
		 * @param index The row to remove.
		 */
		public void removeOverlay(int index)
		{
			// The index must be a current row; an index out of range throws from ArrayList.remove.
			this.overlayList.remove(index);
		} // end removeOverlay
		
		/**
		 * Returns the current collection of overlays described by the table model.
		 * 
		 * @return The current collection of overlays.
		 */
		public OverlayInfo[] getOverlays()
		{
			OverlayInfo[] ret = new OverlayInfo[overlayList.size()]; 
			return (OverlayInfo[]) this.overlayList.toArray(ret);
		} // end getOverlays() 
	} // end private class OverlayTableModel()

} // end class OverlayDialog()
