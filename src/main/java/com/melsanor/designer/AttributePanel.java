/*
 * Keeps an editable list of attribute specs, showing their names in a one-column table and the
 * selected spec in an AttributeInfoPanel. A selection change first commits pending edits, then
 * loads the newly selected spec into the info panel. The add and remove buttons change the shared
 * vector, refresh the table from it and report the change through the UpdateNotifier. The
 * m_updateAllowed flag stops updated() from notifying while the list is being cleared.
 */
package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.DMSAttributeSpec;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
* Panel used to edit list of attributes.
*/
public class AttributePanel extends JPanel
{
	/** The current set of attributes */
	private final Vector< DMSAttributeSpec > m_attribs = 
		new Vector< DMSAttributeSpec >();
	/** The table that contains the attribute names */
	private final JTable m_attrNames = new JTable();
	/** The listener that is notified of updates */
	private final UpdateNotifier m_updater;
	/** The boolean to allow updates to the panel to fire updated events */
	private boolean m_updateAllowed = true;
	
	
	/**
	 * Main constructor
	 * @param updater The updater to send update events to
	 */
	public AttributePanel( IntellistampDesignerView updater )
	{
		super();
		m_updater = updater;
		// initComponents must run before setEnabled, because the overridden setEnabled uses the
		// buttons and info panel that it creates.
		initComponents( updater );
		this.setEnabled( false );
	}
	
	
	/**
	 * Empty the attribute list
	 */
	public void clear()
	{
		// The flag is reset in finally, so an exception during clearing cannot leave notifications
		// switched off for good.
		m_updateAllowed = false;
		try
		{
			clearInternal();
		}
		finally
		{
			m_updateAllowed = true;
		}
	}

	
	/**
	 * Notify the listener that the formatter has been updated
	 */
	public void updated()
	{
		// Skipped while clear() is running, so emptying the list is not reported to the listener
		// as a user edit.
		if( m_updateAllowed && m_updater != null )
		{
			m_updater.updated();
		}
	}

	
	private void clearInternal()
	{
		m_attribs.clear();
		updateAttribList( -1 );
		if( m_attribInfoPanel != null )
		{
			m_attribInfoPanel.clear();
			m_attribInfoPanel.setEnabled( false );
		}
	}
	
	
	/**
	 * Update and the attributes list and then update the attribute panel
	 * based on the item that is currently selected.
	 * @param select The selected index
	 */
	public void updateAttribList( int select )
	{
		( ( AbstractTableModel )m_attrNames.getModel() ).fireTableDataChanged();
		// The remove button is enabled only when there is something to remove.
		m_attrSubBtn.setEnabled( m_attribs.size() > 0 );
		
		// Clamps an out-of-range selection to the last row: with 3 attributes, 5 becomes 2; with
		// none, 0 becomes -1, which clears the selection.
		if( select >= m_attribs.size() )
		{
			select = m_attribs.size() - 1;
		}
		updateSelection( select );
	}
	
	
	/**
	 * Select the row at the specified index.
	 * @param select The row to select
	 */
	public void updateSelection( int select )
	{
		if( select >= 0 )
		{
			m_attrNames.setRowSelectionInterval( select, select );
		}
		else
		{
			m_attrNames.clearSelection();
		}
		// Called directly as well, so the info panel is refreshed even when the selection itself
		// did not change.
		attributeUpdated();
	}
	
	
	/**
	 * Stop all edits on any element of the attribute panel.
	 */
	public void commit()
	{
		int index = getSelectedIndex();
		if( index >= 0 )
		{
			// Ends any in-progress edit of the selected name cell so the typed text reaches the
			// model; failures while stopping are ignored.
			CellEditor edit = m_attrNames.getCellEditor( index, 0 );
			if( edit != null )
			{
				try
				{
					edit.stopCellEditing();
				}
				catch( Exception ex )
				{
					// Ignore the exception
				}
			}
		}
		m_attribInfoPanel.commit();
	}
	
	
	/**
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		m_attrNames.setEnabled( enabled );
		m_attrSubBtn.setEnabled( enabled );
		m_attrAddBtn.setEnabled( enabled );
		m_attribInfoPanel.setEnabled( enabled );
	}
	
	
	private static String getCurrentTime( String dateFormat )
	{
		DateFormat format;
		// A null or blank pattern falls back to the default pattern.
		if( dateFormat == null || dateFormat.trim().length() == 0 )
		{
			dateFormat = "yyyy/MM/dd, hh:mm:ss a z";
		}
		try
		{
			format = new SimpleDateFormat( dateFormat );
		}
		catch( Exception ex )
		{
			// SimpleDateFormat rejects an invalid pattern with an exception, so a bad pattern also
			// falls back to the default.
			format = new SimpleDateFormat( "yyyy/MM/dd, hh:mm:ss a z" );
		}
		return format.format( new Date() );
	}
	
	/**
	 * Update an attributed default value to a real value.
	 * @param attrib The attribute to check
	 */
	public static void updateAttribute( DMSAttributeSpec attrib )
	{
		String value = attrib.getValue();
		// Only attributes with no value are filled in; an existing value is left untouched.
		if( value == null || value.length() == 0 )
		{
			String defaultValue = attrib.getDefaultValue();
			// The default keywords are matched without regard to case, so "$USER" also works.
			if( "$user".equalsIgnoreCase( defaultValue ) )
			{
				// Starts from the literal default so that, if reading the system property throws,
				// the value becomes the keyword text.
				String userName = defaultValue;
				try
				{
					userName = System.getProperty( "user.name" );
				}
				catch( Exception ex )
				{
					// Ignore the exception
				}
				attrib.setValue( userName );
			}
			else if( "$date".equalsIgnoreCase( defaultValue ) )
			{
				attrib.setValue( getCurrentTime( attrib.getDateFormat() ) );
			}
			// Runs for every attribute that had an empty value, whichever default it had.
			attrib.setDmsValue( attrib.getName() );
		}
	}
	
	
	/**
	 * Replace the current set of attributes with the given list.
	 * @param attribs The attributes to be edited
	 */
	public void setAttributes( DMSAttributeSpec attribs[] )
	{
		// A null array empties the list and disables the whole panel.
		if( attribs == null )
		{
			clear();
			this.setEnabled( false );
			return;
		}
		
		this.setEnabled( true );

		clear();
		for( int i = 0; i < attribs.length; ++i )
		{
			DMSAttributeSpec spec = attribs[ i ];
			updateAttribute( spec );
			// The caller's spec objects are stored as they are, so later edits in this panel
			// change those same objects.
			m_attribs.add( spec );
		}
		// Starts with no row selected.
		updateAttribList( -1 );
	}
	
	
	/**
	 * @return All the attribute stored within this panel
	 */
	public DMSAttributeSpec[] getAttributes()
	{
		// Returns a new array in list order; the specs inside it are the stored objects.
		DMSAttributeSpec specs[] = new DMSAttributeSpec[ m_attribs.size() ];
		return m_attribs.toArray( specs );
	}
	
	
	/**
	 * Create the model to use for the attribute field table.
	 * @return The table model for only the attribute names
	 */
	private final AbstractTableModel createTableModel()
	{
		return new AbstractTableModel()
		{
			// The model reads the panel's vector directly, so it needs fireTableDataChanged after
			// each change to the vector.
			final Vector< DMSAttributeSpec > attribs = m_attribs;
			
			@Override
			public int getColumnCount()
			{
				return 1;
			}

			@Override
			public int getRowCount()
			{
				return attribs.size();
			}

			@Override
			public Object getValueAt( int rowIndex, int columnIndex )
			{
				// Returns an empty string for a row past the end of the list.
				if( columnIndex == 0 && rowIndex < attribs.size() )
				{
					return attribs.get( rowIndex ).getName();
				}
				return "";
			}

			@Override
			public boolean isCellEditable( int rowIndex, int columnIndex )
			{
				return true;
			}

			@Override
			public void setValueAt( Object aValue, int rowIndex, int columnIndex )
			{
				if( columnIndex == 0 )
				{
					int size = attribs.size();
					// Writes to rows outside the list are ignored; a null value sets a null name.
					if( rowIndex >= 0 && rowIndex < size )
					{
						String value = null;
						if( aValue != null )
						{
							value = aValue.toString();
						}
						
						attribs.get(  rowIndex ).setName( value );
					}
				}
			}
		};
	}
	
	
	private void initComponents( UpdateNotifier source )
	{
        jScrollPane1 = new javax.swing.JScrollPane();
        m_attrSubBtn = new javax.swing.JButton();
        m_attrAddBtn = new javax.swing.JButton();
        m_attribInfoPanel = new AttributeInfoPanel( source );

        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        m_attrNames.setModel( createTableModel() );
        m_attrNames.setTableHeader(null);
        m_attrNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        ResourceMap resource = IntellistampDesigner.getResourceMap();
        m_attrNames.setToolTipText(resource.getString("INTELLISTAMP_ATTR_NAMES")); // NOI18N
        
        m_attrNames.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        m_attrNames.setName("m_attrNames"); // NOI18N
        // Makes a name edit finish when the table loses focus instead of staying open.
        m_attrNames.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );
        m_attrNames.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
			@Override
			public void valueChanged( ListSelectionEvent e )
			{
				// Fires on every selection change, including those made in code by
				// updateSelection.
				attributeUpdated();
			}
        } );
        jScrollPane1.setViewportView(m_attrNames);

        m_attrSubBtn.setIcon( resource.getIcon("REMOVE_ICON")); // NOI18N
        m_attrSubBtn.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        m_attrSubBtn.setMaximumSize(new java.awt.Dimension(20, 20));
        m_attrSubBtn.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrSubBtn.setName("m_attrSubBtn"); // NOI18N
        m_attrSubBtn.setPreferredSize(new java.awt.Dimension(20, 20));
        m_attrSubBtn.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                attribRemove();
            }
        });

        m_attrAddBtn.setIcon(resource.getIcon("ADD_ICON")); // NOI18N
        m_attrAddBtn.setMaximumSize(new java.awt.Dimension(20, 20));
        m_attrAddBtn.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrAddBtn.setName("m_attrAddBtn"); // NOI18N
        m_attrAddBtn.setPreferredSize(new java.awt.Dimension(20, 20));
        m_attrAddBtn.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                attribAdd();
            }
        });

        m_attribInfoPanel.setName("m_attribInfoPanel"); // NOI18N

        GroupLayout layout = new GroupLayout( this );
        this.setLayout( layout );
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(m_attrAddBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(m_attrSubBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(m_attribInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(m_attrAddBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 86, Short.MAX_VALUE)
                    .addComponent(m_attrSubBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                .addComponent(m_attribInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)))
        );
	}
	
	
	public int getSelectedIndex()
	{
		// getSelectedRow gives -1 when nothing is selected; with no row sorter the conversion
		// passes that through unchanged.
		return m_attrNames.convertRowIndexToModel( m_attrNames.getSelectedRow() );
	}
	
	
	public DMSAttributeSpec getSelectedAttribute()
	{
		int index = getSelectedIndex();
		// Bounds-checked because the table selection can point past the end of the list after it
		// shrinks.
		if( index >= 0 && index < m_attribs.size() )
		{
			return m_attribs.get( index );
		}
		return null;
	}
	
	
	private void attributeUpdated()
	{
		// Pending edits are committed before the pane shows the newly selected spec, so they are
		// stored for the spec being edited.
		commit();
		updateAttributePane();
	}
	
	/**
	 * Update the attribute information panel based on the currently selected
	 * attribute.
	 */
	public void updateAttributePane()
	{
		DMSAttributeSpec spec = getSelectedAttribute();
		if( spec == null )
		{
			// With no selection the info panel is emptied and disabled.
			m_attribInfoPanel.clear();
			m_attribInfoPanel.setEnabled( false );
		}
		else
		{
			m_attribInfoPanel.setAttrib( spec );
		}
	}
	
	
	private void attribAdd()
	{
		String name = JOptionPane.showInputDialog( this, "Enter an attribute name" );
		// A cancelled dialog returns null and adds nothing; an empty name is accepted.
		if( name == null )
		{
			return;
		}
		
		int index = getSelectedIndex();
		DMSAttributeSpec toAdd = 
			new DMSAttributeSpec( name, new String[ 0 ], new PAN_CtlPoint() );
		// With no selection the new spec is appended and selected. Otherwise it is inserted after
		// the selected row, and the old index stays selected: with row 1 of 3 selected, the new
		// spec goes to row 2 and row 1 remains selected.
		if( index < 0 )
		{
			m_attribs.add( toAdd );
			index = m_attribs.size() - 1;
		}
		else
		{
			// Insert the new attribute after the one that is currently selected
			m_attribs.add( index + 1, toAdd );
		}
		updateAttribList( index );
		
		updated();
	}
	
	
	/**
	 * Remove the currently selected attribute from the known list of
	 * attributes.
	 */
	private void attribRemove()
	{
		int selected = getSelectedIndex();
		// An invalid selection removes nothing, yet the list is still refreshed and the listener
		// is still notified.
		if( selected >= 0 && selected < m_attribs.size() )
		{
			m_attribs.remove( selected );
		}
		// After a removal no row is selected.
		updateAttribList( -1 );
		updated();
	}

	
	//Variables declaration
    private javax.swing.JButton m_attrAddBtn;
    /**
     * The layout components are created in initComponents and are null until it runs.
     */
    private javax.swing.JButton m_attrSubBtn;
    private AttributeInfoPanel m_attribInfoPanel;
    private javax.swing.JScrollPane jScrollPane1;
}
