/*
 * Shows the stamps held by the frame as a one-column editable table of names, with add and remove
 * buttons beside it and a StampInfoPanel for the selected stamp. The table model reads the frame's
 * stamp vector on every call, so changes to that vector appear once fireTableDataChanged runs.
 * Selection changes go through stampChanged to the info panel and then to the frame's updated().
 * That last step happens only while m_updateAllowed is true, which is after the first
 * updateStampList call and outside any later one.
 */
package com.melsanor.designer;

import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.markupbean.MarkupBean;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class StampPanel extends JPanel
{
	/**
	 * Action commands (and component names) given to the add and remove buttons, which send them
	 * to the listener passed to the constructor.
	 */
	public final static String ACTION_STAMP_ADD = "stamp-add";
	public final static String ACTION_STAMP_REMOVE = "stamp-remove";

	/**
	 * Slots in m_actions used to reach the add and remove buttons after construction.
	 */
	private final static int ACTION_STAMP_INDEX_ADD = 0;
	private final static int ACTION_STAMP_INDEX_REMOVE = 1;
	
	/**
	 * The frame where the stamps are edited
	 */
	private final IntellistampDesignerView m_frame;
	private final ActionListener m_listener;
	
	/**
	 * The table listing the stamp names
	 */
	private final JTable m_stampNames = new JTable();
	
	/**
	 * The add and remove action buttons  
	 */
	private final JButton m_actions[] = new JButton[2];
	
	/**
	 * The individual stamp panel 
	 */
	private StampInfoPanel m_stampInfoPanel;
	private JButton m_stampAddBtn;
	private JButton m_stampSubBtn;	
	/**
	 * Gate for updated(): false until updateStampList first completes and false again while it
	 * runs, so selection events raised by its own reselection do not reach the frame.
	 */
	private boolean m_updateAllowed = false;
	
	protected ResourceMap getResourceMap()
	{
		return IntellistampDesigner.getResourceMap();
	}
	
	/**
	 * The frame is also handed to initComponents as the UpdateNotifier, which passes it on to the
	 * StampInfoPanel.
	 */
	public StampPanel(IntellistampDesignerView frame, AttributePanel attributePanel, 
			           ActionListener listener)
	{
		this.m_frame = frame;
		this.m_listener = listener;
		initComponents(frame, attributePanel, listener);
		
		// This is the override below, which needs m_actions and m_stampInfoPanel filled by
		// initComponents, so it must come after that call; the panel starts fully disabled.
		setEnabled(false);
	}
	
	protected IntellistampDesignerView getFrame()
	{
		return m_frame;
	}
	
	protected Vector<IntelliStampSpec> getStamps()
	{
		return getFrame().getStamps();
	}
	
	private void setTitleFile(String title)
	{
		getFrame().setTitleFile(title);
	}
	
	/**
	 * Builds a fixed 20x20 button whose name doubles as its action command; a null icon key leaves
	 * a text-only button, and the icon key is looked up in the designer's resource map.
	 */
	public static JButton createButton(String label, String icon, String name, ActionListener listener)
	{
		ResourceMap resources = IntellistampDesigner.getResourceMap();
		JButton button = new JButton();
		button.setText(label);
		if (icon != null)
			button.setIcon(resources.getIcon(icon));
		
		button.setMaximumSize(new Dimension(20, 20));
		button.setMinimumSize(new Dimension(20, 20));
		button.setPreferredSize(new Dimension(20, 20));
		button.setName(name);
		button.setActionCommand(name);
		button.addActionListener(listener);
		return button;
	}
	
	/**
	 * Every call reads the live stamp vector, so row count and names track it directly. getValueAt
	 * returns "" for a row past the end, which can be asked for between a vector change and the
	 * next fireTableDataChanged. setValueAt renames the stamp in place, storing a null name for a
	 * null value and ignoring rows out of range.
	 */
	private final AbstractTableModel createTableModel()
	{
		return new AbstractTableModel()
		{

			public int getColumnCount() {
				return 1;
			}

			public int getRowCount() {
				return getStamps().size();
			}

			public Object getValueAt(int row, int col) {
				if (col == 0 && row < getStamps().size())
				{
					return getStamps().get(row).getName();
				}
				return "";
			}

			public boolean isCellEditable(int row, int col) {				
				return true;
			}

			public void setValueAt(Object value, int row, int col) {
				if (col == 0)
				{
					int size = getStamps().size();
					if ((row >= 0) && (row < size))
					{
						String name = null;
						if (value != null)
							name = value.toString();
						getStamps().get(row).setName(name);				
					}
				}
			}
		};
	}
	
	private void initComponents(UpdateNotifier notifier, AttributePanel attributePanel, ActionListener listener) 
	{
		getResourceMap();
	
		JPanel actionPanel = new JPanel();
		
		// Create action buttons
		JButton actionButtons[] = { 
			createButton(null, "ADD_ICON", ACTION_STAMP_ADD, listener),
			createButton(null, "REMOVE_ICON", ACTION_STAMP_REMOVE, listener)
		};
		//Format the add and subtract button position		
		JButton stampAddBtn = actionButtons[0];
		JButton stampSubBtn = actionButtons[1];
		m_actions[ACTION_STAMP_INDEX_ADD] = actionButtons[0];
		m_actions[ACTION_STAMP_INDEX_REMOVE] = actionButtons[1];
		GroupLayout stampBtnPanelLayout = new GroupLayout(actionPanel);
		actionPanel.setLayout(stampBtnPanelLayout);
		stampBtnPanelLayout.setHorizontalGroup(
				stampBtnPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				                  .addComponent(stampAddBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				                  .addComponent(stampSubBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				  );
		// Places add at the top and remove at the bottom, with a gap that prefers 46 pixels and
		// can stretch to fill the height.
		stampBtnPanelLayout.setVerticalGroup(
				stampBtnPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				                   .addGroup(stampBtnPanelLayout.createSequentialGroup()
         		                		    .addComponent(stampAddBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
         		                		   .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,  46, Short.MAX_VALUE)
         		                		   .addComponent(stampSubBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                           )
				  );

		JScrollPane stampScrollPane = new JScrollPane();
		m_stampNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_stampNames.setModel(createTableModel());
		m_stampNames.setTableHeader(null);
		m_stampNames.setName("m_stampNames");
		
		// Makes the table end an in-progress name edit when it loses focus, so typed text goes
		// through setValueAt instead of being left in the editor.
		m_stampNames.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		m_stampNames.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{

		    public void valueChanged(ListSelectionEvent e){
		            stampChanged();
		    }

		});
		
		stampScrollPane.setPreferredSize(new Dimension(120, 60));
		stampScrollPane.setMinimumSize(new Dimension(80, 20));
		stampScrollPane.setMaximumSize(new Dimension(200, 100));		
		
		stampScrollPane.setViewportView(m_stampNames);
		

		JPanel stampTopPanel = new JPanel();
		stampTopPanel.setLayout(new BorderLayout(5, 10));		
		stampTopPanel.add(stampScrollPane, BorderLayout.CENTER);		
		stampTopPanel.add(actionPanel, BorderLayout.LINE_END);		
		// The info panel gets the frame as its notifier, so edits made there report to the frame
		// without passing through m_updateAllowed.
		m_stampInfoPanel = new StampInfoPanel(attributePanel, notifier);

		this.setBorder(new EmptyBorder(10, 10, 5, 10) );
		setLayout(new BorderLayout(10, 5));
		add(stampTopPanel, BorderLayout.LINE_START);
		add(m_stampInfoPanel, BorderLayout.CENTER);
	}
	
	public void updateStampList(int selectedIndex)
	{
		m_updateAllowed = false;
		try
		{
			updateStampListInner(selectedIndex);
		}
		finally
		{
			// Restored in finally so an exception during the refresh cannot leave change reporting
			// switched off.
			m_updateAllowed = true;
		}
	}
			
	private final void updateDataModel()
	{
		((AbstractTableModel) m_stampNames.getModel()).fireTableDataChanged();
	}
	
	/**
	 * Fires the data change first so the table's row count matches the vector before
	 * setRowSelectionInterval. Remove is enabled only when a stamp exists. An out-of-range index
	 * clears the selection and the info panel; for example, after removing index 2 of three stamps
	 * only two remain, so index 2 clears.
	 */
	private void updateStampListInner(int selectedIndex) 
	{
		Vector<IntelliStampSpec> stamps = getStamps();

		updateDataModel();
		
		m_stampNames.setEnabled(true);
		m_actions[ACTION_STAMP_INDEX_ADD].setEnabled(true);
		m_actions[ACTION_STAMP_INDEX_REMOVE].setEnabled(stamps.size() > 0);
	
		if ((selectedIndex < 0) || (selectedIndex >= stamps.size()))
		{
			m_stampNames.clearSelection();
			m_stampInfoPanel.setStamp(null);
		} else {
			m_stampNames.setRowSelectionInterval(selectedIndex, selectedIndex);
			m_stampInfoPanel.setStamp(getStamps().get(selectedIndex));
		}
	}
	
	/**
	 * getSelectedRow gives -1 with no selection; with no row sorter installed the value passes
	 * through unchanged, so -1 means nothing is selected.
	 */
	private final int getSelectedIndex()
	{
		return m_stampNames.convertRowIndexToModel(m_stampNames.getSelectedRow());
	}
	
	/**
	 * Both branches disable and clear the info panel first, so a stale stamp is never shown; the
	 * selected branch then loads the new stamp.
	 */
	private void stampChanged() 
	{
		int index = getSelectedIndex();
		
		if (index == -1) {
			m_stampInfoPanel.setEnabled(false);
			m_stampInfoPanel.clear();
		} else {
			m_stampInfoPanel.setEnabled(false);
			m_stampInfoPanel.clear();

			IntelliStampSpec stamp = getStamps().get(index);
			m_stampInfoPanel.setStamp(stamp);
		}		
		updated();
	}	
	
	/**
	 * A cancelled dialog returns null and adds nothing, but an empty name still creates a stamp.
	 * The new stamp has no markup bean, an empty attribute array and the default font. With row 1
	 * of three selected it is inserted at 2 and row 1 stays selected; with nothing selected it is
	 * appended and the new last row is selected.
	 */
	public void stampAdd(ActionEvent e)
	{
		String name = JOptionPane.showInputDialog(this, "Enter a stamp name");
		if (name == null)
			return;
		
		IntelliStampSpec stamp = new IntelliStampSpec((MarkupBean) null, null, name);
		stamp.setAttributes(new DMSAttributeSpec[0]);
		stamp.setFont(Graphics2DFactory.getDefaultFont());
		
		// if a stamp is selected, add the new stamp after it, otherwise at the end
		int index = getSelectedIndex();
		Vector<IntelliStampSpec> stamps = getStamps();
		if (index < 0)
		{
			stamps.add(stamp);
			index = stamps.size() - 1;
		} else {
			stamps.add(index + 1, stamp);
		}
		updateStampList(index);
		// Runs after updateStampList has set m_updateAllowed back to true, so the addition reaches
		// the frame.
		updated();		
	}
	
	/**
	 * Reselecting the same index selects the stamp that moved up into it. With three stamps,
	 * removing index 1 selects the former index 2; removing index 2 leaves no selection. With
	 * nothing selected, the list is only refreshed.
	 */
	public void stampRemove(ActionEvent e)
	{
		int index = getSelectedIndex();
		Vector<IntelliStampSpec> stamps = getStamps();
		
		if ( index >= 0)
			stamps.remove(index);
		updateStampList(index);
		updated();
	}
	
	/**
	 * Does not call the superclass; it toggles the table, both buttons and the info panel, and
	 * updateStampList later re-enables the table and buttons on its own.
	 */
	public void setEnabled(boolean enabled)
	{
		m_stampNames.setEnabled(enabled);
		m_actions[ACTION_STAMP_INDEX_ADD].setEnabled(enabled);
		m_actions[ACTION_STAMP_INDEX_REMOVE].setEnabled(enabled);
		m_stampInfoPanel.setEnabled(enabled);
	}
	
	/**
	 * Refreshes the table from the frame's vector, empties the info panel and leaves no row
	 * selected.
	 */
	public void clear()
	{
		updateDataModel();
		m_stampInfoPanel.clear();
		updateStampList(-1);
	}
	
	/**
	 * Ends any name edit in progress so it is written to the stamp before the info panel commits;
	 * exceptions from stopCellEditing are swallowed so the info panel commit still runs.
	 */
	public void commit()
	{
		/*Stop the edit of the current cell*/
		int index = getSelectedIndex();
		if (index >= 0)
		{
			CellEditor cellEditor = m_stampNames.getCellEditor(index, 0);
			if (cellEditor != null)
			{
				try {
					cellEditor.stopCellEditing();
				}
				catch(Exception e) {
				}
			}	
		}
		m_stampInfoPanel.commit();
	}
	
	private void updated()
	{
		if (m_updateAllowed)
			m_frame.updated();
	}

	/**
	 * Returns the stamp at the selected row, or null when nothing is selected.
	 */
	public IntelliStampSpec getStamp() 
	{
		int index = getSelectedIndex();
		
		if (index >= 0) {			
			return getStamps().get(index);
		}
		return null;
	}	
}
