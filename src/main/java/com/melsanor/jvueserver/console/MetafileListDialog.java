package com.melsanor.jvueserver.console;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.jvueserver.metafile.MetaResult;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Dialog listing meta-file results in a table.
 */
public class MetafileListDialog extends JDialog implements ActionListener
{
	/**
	 * Static, so every dialog of this class shares it; the next dialog opens where the last one
	 * was closed, and the first falls back to centring on the owner.
	 */
	private static Point savedLocation = null;

	private JTable m_table;
	private JButton m_closeButton;

	/**
	 * Create a new dialog instance to display the given meta-file results.
	 */
	public MetafileListDialog (Frame owner, String title, boolean modal,
		MetaResult[] results)
	{
		super (owner, title, modal);

		// Model...
		TableModel model = new MetaModel (results);

		// Table...
		m_table = new JTable (model);
		// Auto-resize is off so the widths set below stay as given; the scroll pane then scrolls
		// horizontally when the columns exceed the view.
		m_table.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
		// A value of -1 (any value of zero or less) leaves that limit at the column's default;
		// here only the preferred width of 300 is set.
		setColumnWidth (m_table, 0, -1, 300, -1);
		setColumnWidth (m_table, 1, 50, 75, -1);
		setColumnWidth (m_table, 2, 50, 75, -1);
		JScrollPane sp = new JScrollPane (m_table);

		JPanel center = new JPanel (new BorderLayout ());
		center.setBorder (new CustomTitledBorder ("Metafiles"));
		center.add (sp, BorderLayout.CENTER);

		// SouthBox...
		JPanel buttons = new JPanel (new FlowLayout ());
		m_closeButton = new JButton ("Close");
		m_closeButton.addActionListener (this);
		buttons.add (m_closeButton);

		JPanel southBox = new JPanel (new BorderLayout ());
		southBox.add (buttons, BorderLayout.LINE_END);

		// Final setup...
		setLayout (new BorderLayout ());
		add (center, BorderLayout.CENTER);
		add (southBox, BorderLayout.PAGE_END);
		
		// Size...
		setSize (500, 300);
		
		// Position...
		if (savedLocation != null)
		{
			setLocation (savedLocation);
		}
		else
		{
			setLocationRelativeTo (owner);
		}
	}

	/**
	 * Set the width of the indicated table's column.
	 */
	private void setColumnWidth (JTable table, int columnIndex, int minWidth,
		int prefWidth, int maxWidth)
	{
		// Get the indicated column...
		TableColumn col = table.getColumnModel ().getColumn (columnIndex);
		
		// And its width...
		if (minWidth > 0)
		{
			col.setMinWidth (minWidth);
		}
		if (prefWidth > 0)
		{
			col.setPreferredWidth (prefWidth);
		}
		if (maxWidth > 0)
		{
			col.setMaxWidth (maxWidth);
		}
	}

	// Button events...
	public void actionPerformed (ActionEvent e)
	{
		if (e.getSource () == m_closeButton)
		{
			// The location is stored before hiding so the next dialog can reopen at this spot; the
			// dialog is hidden, not disposed.
			savedLocation = getLocation ();
			setVisible (false);
		}
	}

	/**
	 * Table model for displaying meta file list.
	 */
	private class MetaModel extends AbstractTableModel
	{
		private String[] m_columnNames = new String []
		{
			"File",
			"Size",
			"Status"
		};
		private MetaResult[] m_results;

		/**
		 * Create a new meta file model.
		 */
		public MetaModel (MetaResult[] results)
		{
			// Set instance variables...
			m_results = results;
		}

		/**
		 * Return the number of columns.
		 */
		public int getColumnCount ()
		{
			return m_columnNames.length;
		}

		/**
		 * Return a columns name.
		 */
		public String getColumnName (int columnIndex)
		{
			return m_columnNames[columnIndex].toString ();
		}

		/**
		 * Return the number of rows.
		 */
		public int getRowCount ()
		{
			// A null results array gives an empty table, so getValueAt is never called for it.
			return (m_results != null) ? m_results.length : 0;
		}

		/**
		 * Return the value of the indicated cell.
		 */
		public Object getValueAt (int rowIndex, int columnIndex)
		{
			MetaResult result = m_results[rowIndex];

			switch (columnIndex)
			{
				case 0:
				{
					return result.getLocalFile ();
				}
				case 1:
				{
					PAN_CtlFileInfo info = result.getFileInfo ();
					if (info != null)
					{
						// Sizes of zero or less show an empty cell, just like a missing file info.
						int size = info.getFileSize ();
						if (size > 0)
						{
							return "" + size;
						}
					}
					return "";
				}
				case 2:
				{
					// States 0, 1, 3 and 4 have labels; any other state, state 2 included, is
					// shown as still in progress.
					switch (result.getState ())
					{
						case 0:
						{
							return "Failed";
						}
						case 1:
						{
							return "OK";
						}
						case 4:
						{
							return "Canceled";
						}
						case 3:
						{
							return "Up to date";
						}
						default:
						{
							return "In progress...";
						}
					}
				}
				default:
				{
					return "";
				}
			}
		}

		/**
		 * Empty implementation of method from parent.
		 */
		public void setValueAt (Object value, int rowIndex, int columnIndex)
		{
		}

		/**
		 * Read only.
		 */
		public boolean isCellEditable (int rowIndex, int columnIndex)
		{
			return false;
		}

	}
}
