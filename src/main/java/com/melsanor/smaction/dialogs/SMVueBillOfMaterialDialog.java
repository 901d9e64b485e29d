package com.melsanor.smaction.dialogs;

import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue3DController;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class SMVueBillOfMaterialDialog extends VueBasicDialog
{
	private static final int preferredWidth	= 400;
	private static final int countColumnWidth	= 80;
	
    private static final String[] buttonNames =
    {
        "ECAD_EXPORT",
        "ECAD_CLOSE"
    };
    private static final int exportButtonIndex	= 0;
	private static final int closeButtonIndex	= 1;

	/**
	 * Key under which the selected row's part-names string is kept in the dialog state hashtable.
	 */
	private static final Integer selectedEntityKey = new Integer(1000);

	private CTable	bomTable		= null;
	private Vector	rows			= null;
	private BOMTableModel tableModel	= null;
	private boolean	readOnly		= false;
/**
 * Constructor.
 * 
 * @param owner the owner window
 */
public SMVueBillOfMaterialDialog(java.awt.Window owner)
{
	super(owner, "ECAD_BILL_OF_MATERIAL", buttonNames, null, true);
	
	// The base constructor is called with true, but the dialog is then made non-modal so the 3D
	// view stays usable while the BOM is open.
	setModal(false);
	
}
/**
 * Build the dialog.
 */
protected void buildDialog()
{
	super.buildDialog();

    // Set up the entity table
	bomTable = GUIFactory.createTable();
	bomTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	bomTable.setAlignment(Integer.class, 0);
	bomTable.setDeselectionEnabled(false);
	CScrollPane scrollPane = GUIFactory.createScrollPane();
	scrollPane.setViewportView(bomTable);

	scrollPane.setPreferredSize(new Dimension(preferredWidth, 350));
	addToCenter(scrollPane);

	populateTable();

	if (readOnly)
		setDialogEnabled(false);
}
/**
 * Set read only state.
 * @param ro read only state
 */
public void setReadOnly(boolean ro)
{
	this.readOnly = ro;
}
/**
 * Get the state components for the dialog.
 * @return array of components
 */
protected CComponent[] getStateComponents()
{
	CComponent[] components = new CComponent[]
	{
		bomTable, getActionButtons()[exportButtonIndex]
	};
	return components;
}
/**
 * Get the type of dialog.
 * @return the dialog type
 */
protected int getDialogType()
{
    return 2;
}
/**
 * Get the current dialog state
 * @param notificationParam the notification param
 * @return the dialog state
 */
public DialogState getDialogState(int notificationParam)
{
	DialogState state = super.getDialogState(notificationParam);
	// Only notification 0, a selection change, records the selection; it is stored as the joined
	// part-names text of the first selected row.
	if (notificationParam == 0)
	{
		Hashtable table = state.getState();
		int row = bomTable.getSelectedRow();
		if (row >= 0)
		{
			Object partNames = tableModel.getValueAt(row, 1);
			if (partNames != null)
				table.put(selectedEntityKey, partNames);
		}
	}
	return state;
}
/**
 * Set the dialog state.
 * @param state the dialog state
 */
public void setDialogState(DialogState state)
{
	super.setDialogState(state);
	Hashtable table = state.getState();

	if (table == null)
		return;

	// Reset the selection
	bomTable.clearSelection();
	// The row is restored by matching that text, so after a BOM change with different names
	// nothing is reselected, and with duplicate names the first match wins.
	String entityName = (String)table.get(selectedEntityKey);
	if (entityName != null)
	{
		// Look for an entity with the same name
		int rowCount = tableModel.getRowCount();
		int index = -1;
		for (int i=0; i<rowCount; i++)
		{
			if (entityName.equals(tableModel.getValueAt(i, 1)))
			{
				index = i;
				break;
			}
		}

		if (index >= 0)
		  bomTable.select(index);
	}
}
/**
 * Populate the BOM table.
	*/
private void populateTable()
{
	// Each BOM row is one group of entities; column 0 shows the group size and column 1 their
	// names.
	VueEntity[][] bom = get3DController().generateBOM();

	if (bom == null)
		return;

	// Now populate the table
	Vector newRows = new Vector();
	for (int i=0; i<bom.length; i++)
	{
		VueEntity[] values = bom[i];
		Vector row = new Vector();
		for (int j=0; j<values.length; j++)
			row.addElement(values[j]);
		if (row != null)
			newRows.addElement(row);
	}

	// Reset the data for the table model.
	rows = newRows;

	String[] columnNames = getColumnNames();

	tableModel = new BOMTableModel(rows, columnNames);
	bomTable.setModel(tableModel);
	bomTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	bomTable.addActionListener(this);
	// Add a mouse listener to zoom to entities
	bomTable.addMouseListener(new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() == 2)
			// double-click
				zoomToSelectedEntities();
		}
	});

	// set column widths. Count gets fixed smaller value
	// and part names gets remainder.
	bomTable.setPreferredColumnWidth(0, countColumnWidth);
	// The names column gets the rest of the preferred width; the extra 2 pixels allow for the grid
	// lines so no horizontal scrollbar appears.
	bomTable.setPreferredColumnWidth(1, preferredWidth-countColumnWidth-2);

	bomTable.setColumnReorderingAllowed(false);
	bomTable.invalidate();
	bomTable.validate();
	bomTable.repaint();
}
/** 
* Get the selected entities. 
* @return the selected entities.
*/
private Vector getSelectedEntities()
{
  Vector entities = new Vector();
  int[] selRows = bomTable.getSelectedRows();

  for (int i=0; selRows != null && i<selRows.length; i++)
  {
    // Rows can be selected only while a row count from the model is present; indexes outside the
    // current row vector are skipped.
    if (selRows[i] >= 0 && selRows[i] < rows.size())
    {
      Vector rowEntities = (Vector)rows.elementAt(selRows[i]);
      for (int j=0; j<rowEntities.size(); j++)
          entities.addElement(rowEntities.elementAt(j));
    }
  }
  return entities;
}
/**
 * Zoom to the selected entities.
 */
private void zoomToSelectedEntities()
{
	// get all the selected entities
	Vector entities = getSelectedEntities();

	// set the selected entities
	setSelectedEntities(entities);
	VueEntity[] sel = get3DController().getSelector().get();
	if (sel == null)
	  return;

	PAN_CtlRange sceneRange = Vue3DUtil.getBoundingBox(sel);
	//Translate the camera so that their centers coincide 
	//assuming their sizes are the same  

	HMatrix camRotMatrix = get3DController().getCamera().getModelTransform(null);
	PAN_CtlPoint sceneCenter = sceneRange.center();
	PAN_CtlPoint ctrInCamPos = camRotMatrix.transform(sceneCenter, null);
	// The selection centre is moved to the camera origin before the extents are set, so the view
	// is framed around the selection instead of the old centre.
	get3DController().getCamera().translate(ctrInCamPos.scale(-1.0), false);

	PAN_CtlPoint sceneCenterVP = get3DController().getCamera().getModelViewTransform(camRotMatrix).transform(sceneCenter, ctrInCamPos);

	PAN_CtlRange preciseVol = (sceneRange.getMaxExtents(sceneRange)).moveTo(sceneCenterVP);

	// Walkthrough cameras look at the volume; other cameras fit the view extents to it.
	if (get3DController().getCamera().isWalkthrough())
		get3DController().getCamera().lookAt(preciseVol);
	else
	  get3DController().setViewExtents(preciseVol);

}
/**
 * Get the column names for the table.
 * @return the column names
 */
private String[] getColumnNames()
{
	return new String[] { getResource("COUNT"), getResource("PART_NAMES") }; // Count Part Names
}
/**
 * Get the names of the entities
 */
private String getEntityNames(Vector ents)
{
	String names = "";
	for (int i=0; i<ents.size(); i++)
	{
		VueEntity ent = (VueEntity)ents.elementAt(i);
		String name = getEntityName(ent);
		if (name != null)
		{
			// The separator is left out only when the last entity is named; if it has no name the
			// text ends with ", ".
			if (i == ents.size()-1)
				names += name;
			else
				names += name+", ";
		}
	}
	return names;
}
/**
 * Get the entity name
 */
private String getEntityName(VueEntity ent)
{
	VueEntityAttributes attrs = ent.getEntityAttributes();
	String name  = null;
	if (attrs != null)
	{
		Object nameAttribute = attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
		if (nameAttribute != null)
			name = nameAttribute.toString();
	}
	return name;
}
/**
 * Export the BOM.
 */
private void exportBom()
{
	// Get a export file name
	CFileChooser fc = GUIFactory.createFileChooser();
	fc.setFile("export.csv");
	int result = fc.showSaveDialog(this, Resources.loadDialogString("ECAD_SAVE_AS")); // Save As
	// A result of 0 means the user confirmed the save; the export writes to the chosen path.
	if (result == JFileChooser.APPROVE_OPTION)
	{
		File f = fc.getSelectedFile();
		if (f != null)
		{
			String fileName = f.getPath();
			getPerformer().getController().get3DController().exportBOM(fileName);
		}
	}
}
/**
 * Handle action events
 * @param e the action event
 */
protected void dialogAction(ActionEvent e)
{
	// Table
	if (e.getSource() == bomTable)
	{
		// When the collaboration view is locked, selecting a row leaves the 3D selection and
		// listeners unchanged.
		if (!isClbViewLocked())
		{
			// set the selected entities
			Vector entities = getSelectedEntities();
			setSelectedEntities(entities);
			// notify listener
			notifyDialogState(0);
		}
	}
}
/** 
 * Set the selected entities
 * @param entities the entities to select
 */
private void setSelectedEntities(Vector entities)
{
	VueSelector selector = get3DController().getSelector();
	VueEntity[] ents = null;
	// An empty list clears the selection by passing null.
	if (entities != null && entities.size() > 0)
	{
		ents = new VueEntity[entities.size()];
		entities.copyInto(ents);
	}
	selector.set(ents);
}
/**
 * Handle button press actions
 * @param id button id
 */
protected void buttonAction(int id)
{
	switch(id)
	{
	case closeButtonIndex:
		{
			notifyDialogState(1);
			close();
			break;
		}
	case exportButtonIndex:
		{
			exportBom();
			break;
		}
	}
}
/**
 * Get the ref to the vue 3D controller.
 * @return Vue3DController the 3D controller.
 */
private Vue3DController get3DController()
{
	return getPerformer().getController().get3DController();
}

	class BOMTableModel implements CSortableTableModel
	{
		private String[] columnNames = null;
		private Vector rows			= null;

		public BOMTableModel(Vector rows, String[] columnNames)
		{
			this.rows			= rows;
			this.columnNames	= columnNames;
		}
		public Object getValueAt(int row, int column)
		{
			if (rows == null)
				return "";

			Vector entities = (Vector)rows.elementAt(row);
			switch (column)
			{
			case 0:
			{
				return new Integer(entities.size());
			}
			case 1:
				return getEntityNames(entities);
			}
			return "";
		}
		public Object getComparableValueAt(int row, int column)
		{
			return getValueAt(row, column);
		}
		public void setValueAt(Object o, int row, int column)
		{
		}
		public int getColumnCount()
		{
			return columnNames.length;
		}
		public int getRowCount()
		{
			return rows.size();
		}
		public String getColumnName(int column)
		{
			return columnNames[column];
		}
		public Class getColumnClass(int column)
		{
			// Uses row 0 to find the type, so it needs at least one row to exist.
			return getValueAt(0, column).getClass();
		}
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
		public boolean sortable(int column)
		{
			return true;
		}
		public boolean compare(Object first, Object second)
		{
			// Returns true when first sorts at or before second; nulls sort first, and strings are
			// compared ignoring case.
			if (first == null) return true;
			if (second == null) return false;
			if (first instanceof String && second instanceof String)
			{
				String firstText=((String) first).toUpperCase();
				String secondText=((String) second).toUpperCase();
				return (firstText.compareTo(secondText) <=0);
			}
			else if (first instanceof Number && second instanceof Number)
			{
				double firstValue = ((Number) first).doubleValue();
				double secondValue = ((Number) second).doubleValue();
				return (firstValue <= secondValue);
			}
			return true;
		}
		public void setOrder(int[] newOrder)
		{
			Vector newRows = new Vector(newOrder.length);
			for (int i = 0; i < newOrder.length; i++)
				newRows.addElement(rows.elementAt(newOrder[i]));
			rows = newRows;
			// Sorting reorders the dialog's own row vector as well, so selected row indexes keep
			// mapping to the right entities.
			SMVueBillOfMaterialDialog.this.rows = newRows;
		}
	}
}
