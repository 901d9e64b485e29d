/*
 * Builds a property page around a table whose Boolean columns get a clickable check box in their
 * header. createTable installs the model, sets up the header entries and registers the page as the
 * table's action listener; buildPanel must come after it because it wraps the stored table in a
 * fixed-height scroll pane. Each header entry is an Object[] shared by reference between the page,
 * the header listener and the table titles, so writing its first element changes the header's
 * check state. Clicking a checkable header sets that whole column, and editing a cell in column 0
 * makes the page recompute its header check.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.PropertyPageBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JTable;

abstract class CheckableTablePage extends PropertyPageBase implements ActionListener
{
	protected static final int ROW_HEIGHT = 25;
	protected static final int VIEWPORT_HEIGHT = 240;
	
	protected String title = null;
	protected MrkFilterProperties filterProperties = null;
	protected CTable table;
	
	/**
	 * One entry per model column: an Object[] holding the check state and the name for Boolean
	 * columns, or just the name for other columns.
	 */
	private Object[] columnValues;
	
	public CheckableTablePage(VueBasicDialog dialog, String title)
	{
		super(dialog);
		
		this.title = title;
	}
	
	protected CTable createTable(CTableModel model)
	{
		CTable tbl = GUIFactory.createTable();
		
		tbl.setModel(model);
		configureHeaderChecks(tbl);
		tbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tbl.setColumnReorderingAllowed(false);
		tbl.setRowSelectionAllowed(false);
		tbl.setShowGrid(false);
		tbl.addActionListener(this);
		// Stored after configureHeaderChecks runs, so that method must work only on its table
		// argument and not on this field.
		this.table = tbl;
		return tbl;
	}
	
	protected void buildPanel(String description, int tableWidth)
	{
		getPanel().setLayout(new StackLayout(1, 5, 10, 10));
		getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		
		CScrollPane scrollPane = GUIFactory.createScrollPane(this.table);
		
		// The scroll pane is two pixels wider than the requested table width and always
		// VIEWPORT_HEIGHT tall, so longer tables scroll.
		scrollPane.setPreferredSize(new Dimension(tableWidth + 2, VIEWPORT_HEIGHT));
		scrollPane.setViewportView((Component) this.table);
		
		getPanel().add((Component) GUIFactory.createLabel(description));
		getPanel().add((Component) scrollPane);
	}

	protected void configureHeaderChecks(CTable table)
	{
		CTableModel model = table.getTableModel();
		// Replaces the header array on every call, so calling it again discards any check state
		// kept so far.
		this.columnValues = new Object[model.getColumnCount()];
		Set booleanColumns = new HashSet();
		
		for (int columnIndex = 0; columnIndex < model.getColumnCount(); ++columnIndex)
		{
			if (model.getColumnClass(columnIndex) == Boolean.class)
			{
				// Boolean columns start with their header checked.
				this.columnValues[columnIndex] = new Object[] { new Boolean(true),
				model.getColumnName(columnIndex) };
				booleanColumns.add(new Integer(columnIndex));
			}
			else
			{
				this.columnValues[columnIndex] = new Object[] { model.getColumnName(columnIndex) };
			}
		}

		// With no Boolean column, neither the header listener nor the column titles are installed.
		if (!booleanColumns.isEmpty())
		{
			table.addTableHeaderMouseListener(new HeaderCheckListener(table, this.columnValues,
				booleanColumns));
			table.setColumnTitles(this.columnValues);
		}
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Only column-0 events from this page's own table count; column 0 is taken to be the check
		// column.
		if ((evt.getSource() == this.table) && (evt instanceof CListActionEvent)
				&& (((CListActionEvent)evt).getColumn() == 0))
		{
			refreshSelectAll();
		}
	}
	
	protected void refreshSelectAll()
	{
		Boolean allSelected = computeAllSelected();
		// Expects columnValues[0] to be a Boolean column entry, whose first element is the header
		// check state.
		if (allSelected != ((Object[])this.columnValues[0])[0])
		{
			((Object[])this.columnValues[0])[0] = allSelected;
			// Titles, layout and repaint are only refreshed when the check state differs from the
			// one already stored.
			this.table.setColumnTitles(this.columnValues);
			this.table.updateLayout();
			this.table.repaint();
		}
	}
	
	private Boolean computeAllSelected()
	{
		CTableModel model = this.table.getTableModel();
		int rowCount = model.getRowCount();
		Boolean allSelected = Boolean.TRUE;
		
		// Returns TRUE for an empty table, and a null or other non-FALSE cell does not count as
		// unchecked; for example, rows TRUE, null, TRUE give TRUE.
		for (int row = 0; row < rowCount; ++row)
		{
			if (Boolean.FALSE.equals(model.getValueAt(row, 0)))
			{
				allSelected = Boolean.FALSE;
				
				break;
			}
		}
		return allSelected;
	}
	
	class HeaderCheckListener extends MouseAdapter
	{
		private CTable table = null;
		private Set checkedColumns = null;
		
		private Object[] columnValues = null;

		public HeaderCheckListener(CTable evtSource, Object[] werteExTab, Set checkedColumns)
		{
			this.table = evtSource;
			this.columnValues = werteExTab;
			this.checkedColumns = checkedColumns;
		}
		
		@Override
		public void mouseClicked(MouseEvent evt)
		{
			try {
				int clickedColumn = this.table.getColumnIndexAtPosition(evt.getPoint());
				// Clicks on columns that were not Boolean when the header was set up are ignored.
				if (this.checkedColumns.contains(new Integer(clickedColumn)))
				{
					Object valueFirstRow = getColumnCells(clickedColumn)[0];
					// The new state is the inverse of the header check, not of any cell: if the
					// header shows checked, every row of that column becomes FALSE.
					setColumnChecked(clickedColumn, !((Boolean)valueFirstRow).booleanValue());
				}
			}
			catch (Exception e)
			{
				Messages.debugMsg("FilterAuthorPage.mouseClicked failed:  " + e);
			}
		}
		
		private void setColumnChecked(int column, boolean doCheck)
		{
			Boolean valueExTab = doCheck ? Boolean.TRUE : Boolean.FALSE;
			
			int rowCount = this.table.getTableModel().getRowCount();
			
			for (int row = 0; row < rowCount; ++row)
			{
				this.table.getTableModel().setValueAt(valueExTab, row, column);
			}
			
			// Writes into the shared header entry, so the page's columnValues sees the same new
			// state.
			getColumnCells(column)[0] = valueExTab;
			this.table.setColumnTitles(this.columnValues);
			
			this.table.updateLayout();
			CheckableTablePage.this.getDialog().repaint();
		}

		private Object[] getColumnCells(int column)
		{
			return (Object[])this.columnValues[column];
		}
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}
	
	@Override
	public boolean validateProperties()
	{
		return true;
	}
	
	@Override
	public void selectNotify()
	{
	}
}
