package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * This dialog shows the file versions read from the
 * RUNTIME/DLLFILEVERSIONINFO profile entry. The entry is
 * expected to hold newline separated lines, three per file,
 * in this order: file name, version, build date.
 */
public class FileVersionsDialog extends VueBasicDialog
{
	/**
	 * Dialog listing file versions, with export to a text file and a close button.
	 */
	private CTable table = null;
	private Vector entries = null;

	private static final String[] buttonKeys =
		{ "ECAD_EXPORT", "ECAD_CLOSE" };

	private boolean readOnly = false;

	/**
	 * Creates a <code>FileVersionsDialog</code>.
	 */
	public FileVersionsDialog(Window parent)
	{
		super(parent, "FILE_VERSIONS", buttonKeys, null, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Create the table, load the data, and add
	 * it to the dialog center.
	 * 
	 * @see #loadVersions
	 */
	@Override
	protected void buildDialog()
	{
		super.buildDialog();
		table = GUIFactory.createTable();
		// readOnly has effect only if setReadOnly is called before the dialog is built, because it
		// is read only here.
		table.setEnabled(!readOnly);

		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setViewportView((Component) table);
		Dimension d = new Dimension(400, 350);
		scrollPane.setPreferredSize(d);

		addToCenter(scrollPane);
		// Button 0 is the export button.
		getActionButtons()[0].setEnabled(!readOnly);

		loadVersions();
	}

	/**
	 * Set whether the dialog is readonly or not.
	 * If it is readonly the table is disabled,
	 * and the export button is disabled.
	 *  
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	/**
	 * Parse the entries and update the table data.
	 * 
	 * @see #parseEntries
	 * @see #getColumnNames
	 */
	private void loadVersions()
	{
		entries = parseEntries();
		String[] columnNames = getColumnNames();
		VersionTableModel model = new VersionTableModel(entries, columnNames);
		table.setModel(model);

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setPreferredColumnWidth(0, 220);
		table.setPreferredColumnWidth(1, 80);
		table.setPreferredColumnWidth(2, 80);
		table.invalidate();
		table.validate();
		table.repaint();
	}

	/**
	 * Loads the names for the columns.
	 *
	 * @return the array of column names.
	 */
	private String[] getColumnNames()
	{
		String[] ret = { getResource("FNAME"), getResource("VERSION"), getResource("BUILD_DATE")};
		return ret; 
	}

	/**
	 * Traverses the version string and tokenizes the elements
	 * separated by newlines. Makes an <code>Entry</code> object
	 * for each group of three elements.
	 *
	 * @return the vector of entries.
	 * @see #Entry
	 */
	private Vector parseEntries()
	{
		Vector ret = new Vector();
		String versions = readVersionInfo();

		StringTokenizer tokens = new StringTokenizer(versions, "\n");
		Vector elements = new Vector();
		while (tokens.hasMoreTokens())
		{
			elements.addElement(tokens.nextToken());
		}
		// Get all the tokens and put them into the entries
		for (int i = 0; i + 2 < elements.size(); i += 3)
		{
			ret.addElement(
				new Entry(
					(String) elements.elementAt(i),
					(String) elements.elementAt(i + 1),
					(String) elements.elementAt(i + 2)));
		}

		return ret;
	}

	/**
	 * Gets the version string from the profile.
	 * 
	 * @return the version string, or empty if not found.
	 */
	private String readVersionInfo()
	{
		return getFrame().getProfile().getString(
			"RUNTIME",
			"DLLFILEVERSIONINFO",
			"");
	}

	/**
	 * Exports the current data into a textual file.
	 * If an error occurs, it is reported with the exception.
	 * 
	 * @see #writeEntries
	 */
	private void exportEntries()
	{
		FileDialog fDialog =
			buildFileDialog("ECAD_SAVE_AS", FileDialog.SAVE);

		fDialog.setFile("fverinfo.txt");
		// The file dialog is modal, and getFile returns null when the user cancels.
		fDialog.show();

		if (fDialog.getFile() == null)
			return;

		// getDirectory already ends with a separator, so the two parts are concatenated directly.
		String fileName = fDialog.getDirectory() + fDialog.getFile();

		try
		{
			writeEntries(fileName);
		}
		catch (IOException e)
		{
			Messages.error("Error while export data to file", e);
		}
	}

	/**
	 * Exports the entries vector, to which is set
	 * into the table, to the text file specified
	 * in the argument.
	 * 
	 * @param file the full path of the file to export to.
	 * 
	 * @see #exportEntries
	 */
	private void writeEntries(String file) throws IOException
	{
		table.getTableModel();

		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		BufferedWriter buffer = new BufferedWriter(writer);
		PrintWriter printer = new PrintWriter(buffer);
		// This writes the entries vector in its parsed order, not the table's sorted order,
		// because setOrder reorders only the model's own copy.
		for (int i = 0; i < entries.size(); i++)
		{
			printer.println(((Entry) entries.elementAt(i)).toString());
		}
		// The writer is closed only on success. If println throws, the stream is left open.
		printer.close();
	}

	/**
	 * Handle actions on the buttons. For the export button calls
	 * <code>exportEntries</code>, for the close button closes the
	 * dialog.
	 *
	 * @param button the button index.
	 * @see #exportEntries
	 */
	@Override
	protected void buttonAction(int button)
	{
		switch (button)
		{
			case 0 :
				exportEntries();
				break;
			case 1 :
				close();
		}
	}

	/**
	 * This class represents an entry of the data table.
	 *
	 */
	class Entry
	{
		private String name, version, buildDate;

		/**
		 * Creates an entry with the specified fields.
		 *
		 * @param name the dll name.
		 * @param version the version string.
		 * @param buildDate the build date of the dll.
		 */
		public Entry(String name, String version, String buildDate)
		{
			this.name = name;
			this.version = version;
			this.buildDate = buildDate;
		}

		/**
		 * @return the dll name.
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * @return the version string.
		 */
		public String getVersion()
		{
			return version;
		}

		/**
		 * @return the build date.
		 */
		public String getBuildDate()
		{
			return buildDate;
		}

		/**
		 * Overrides <code>toString</code> to return
		 * the entry data to export.
		 *
		 * @return the string to export.
		 */
		@Override
		public String toString()
		{
			// Fields are separated by six spaces in the exported file.
			return name + "      " + version + "      " + buildDate;
		}
	}

	/**
	 * This class is the model of the table, to be used
	 * as <code>CTableModel</code>.
	 *
	 */
	class VersionTableModel implements CSortableTableModel
	{
		private String[] columnNames = null;
		private Vector rows = null;

		/**
		 * Creates the model from the vector holding
		 * the datas (all of <code>Entry</code> instances)
		 * and the strings used for the column titles.
		 *
		 * @param rows the vector of entries.
		 * @param columnNames the string for the columns.
		 */
		public VersionTableModel(Vector rows, String[] columnNames)
		{
			// The model starts with the same vector as the dialog. setOrder later replaces it with
			// a new vector, and the dialog's copy is left unchanged.
			this.rows = rows;
			this.columnNames = columnNames;
		}

		/**
		 * Returns the value at the given column and row.
		 *
		 * @param row the row index.
		 * @param column the column index.
		 * @return the content of the specified cell.
		 */
		@Override
		public Object getValueAt(int row, int column)
		{
			if (rows == null)
			{
				return "";
			}
			Entry entry = (Entry) rows.elementAt(row);
			String text = "";
			if (entry != null)
			{
				switch (column)
				{
					case 0 :
						text = entry.getName();
						break;
					case 1 :
						text = entry.getVersion();
						break;
					case 2 :
						text = entry.getBuildDate();
						break;
				}
			}
			return text != null ? text : "";
		}

		/**
		 * Returns the value at the given column and row,
		 * for comparison purposes.
		 *
		 * @param row the row index.
		 * @param column the column index.
		 * @return the content of the specified cell.
		 */
		@Override
		public Object getComparableValueAt(int row, int column)
		{
			return getValueAt(row, column);
		}

		/**
		 * Should set the value at the specified row and column.
		 * Not used since this table is not editable.
		 *
		 * @param value the value.
		 * @param row the row index.
		 * @param column the column index.
		 */
		@Override
		public void setValueAt(Object value, int row, int column)
		{
		}

		/**
		 * Returns the number of columns of this table.
		 *
		 * @return the number of columns (3).
		 */
		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		/**
		 * Returns the number of rows of this table.
		 *
		 * @return the number of entries.
		 */
		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		/**
		 * Returns the column name of the specified column.
		 *
		 * @param column the column index.
		 * @return the name of the column.
		 */
		@Override
		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		/**
		 * Returns the class used to represent the data
		 * in the given column.
		 *
		 * @param column the column index.
		 * @return the class of the cells in this column.
		 */
		@Override
		public Class getColumnClass(int column)
		{
			// This reads row 0, so with no rows elementAt throws here.
			return getValueAt(0, column).getClass();
		}

		/**
		 * Specifies whether the given cell is editable or not.
		 * The answer is always <code>false</code> as no cell
		 * of this table is editable.
		 *
		 * @param row the row index.
		 * @param column the column index.
		 * @return always <code>false</code>.
		 */
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		/**
		 * Tells if the column is sortable or not. Every column
		 * is sortable.
		 *
		 * @param col the column index.
		 * @return always <code>true</code>.
		 */
		@Override
		public boolean sortable(int col)
		{
			return true;
		}

		/**
		 * Compares two object.
		 *
		 * @param ob1 the first object.
		 * @param ob2 the second object.
		 * @return true if ob1 comes before ob2.
		 */
		@Override
		public boolean compare(Object ob1, Object ob2)
		{
			// A null value sorts first. Non-string pairs are always treated as already in order.
			if (ob1 == null)
			{
				return true;
			}
			else if (ob2 == null)
			{
				return false;
			}
			else if ((ob1 instanceof String)
				&& (ob2 instanceof String))
			{
				// Equal strings count as ordered, so true means ob1 comes at or before ob2.
				return ((String) ob1).compareTo((String) ob2) <= 0;
			}
			return true;
		}

		/**
		 * Orders the table after a sort request.
		 *
		 * @param order the new order of entries.
		 */
		@Override
		public void setOrder(int[] order)
		{
			// order[i] is the old row index that should appear at new position i.
			Vector reordered = new Vector(order.length);
			for (int i = 0; i < order.length; i++)
			{
				reordered.addElement(rows.elementAt(order[i]));
			}
			rows = reordered;
		}
	}
}
