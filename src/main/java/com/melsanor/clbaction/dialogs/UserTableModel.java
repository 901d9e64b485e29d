package com.melsanor.clbaction.dialogs;

import com.melsanor.core.User;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.util.Resources;

/**
 * Table model showing the users of a collaboration session. Only the
 * name column is sortable.
 *
 */
public class UserTableModel implements CSortableTableModel
{
	/**
	 * Resources
	 */
	private static final String bundleName = "VueDialog";
	private static String nameHeader = null;
	private static String colorHeader = null;
	private static String statusHeader = null;
	private static String loggedOnText = null;
	private static String loggedOffText = null;
	private static String rolesHeader = null;
	private static String observerHeader = null;
	
	/** 
	 * Column definitions. An array of these must be passed in to the
	 * constructor, defining the layout of the table. The array can
	 * be empty.
	 */
	public static final int COL_NAME = 0; 
	public static final int COL_COLOR = 1;
	public static final int COL_STATUS = 2;
	public static final int COL_ROLES = 3;
	public static final int COL_OBSERVER = 4;


	
	/**
	 * The columns currently displayed in this table model.
	 */
	private int[] columnIndexes = {COL_NAME, COL_COLOR, COL_STATUS, COL_ROLES, COL_OBSERVER};

	/**
	 * Array of UserEntry objects displayed by this table model.
	 */
	private UserEntry[] entries = new UserEntry[0];



	
	/**
	 * Constructor defines column layout
	 */
	public UserTableModel(int[] cols)
	{
		loadHeaders();
		// The cols array is kept as given, with no copy. Its values select the switch cases and
		// its order is the order of the displayed columns.
		columnIndexes = cols;
	}
	
	
	
	
	/**
	 * Fill up the table with the passed in users.
	 */
	public void setUsers(User[] users)
	{
		if(users == null) 
		{
			entries = new UserEntry[0];
			return;
		}

		entries = new UserEntry[users.length];		
									
		for (int i = 0; i < users.length; i++) 
		{
			entries[i] = new UserEntry(users[i]);
		}
	}




	/**
	 * Add a new entry to the list of user entries.
	 */
	public void addEntry(UserEntry entry)
	{
		UserEntry[] tempEntries = new UserEntry[entries.length + 1];
		
		System.arraycopy(entries, 0, tempEntries, 0, entries.length);
		tempEntries[entries.length] = entry;
		entries = tempEntries;
	}




	/**
	 * Remove an entry from the list of user entries.
	 */
	public void removeEntry(UserEntry entry)
	{
		if (entries.length <= 0)
		{
			return;
		}
		// Assumes the entry is present exactly once; if it is absent, copying into the smaller
		// array throws ArrayIndexOutOfBoundsException.
		UserEntry[] tempEntries = new UserEntry[entries.length - 1];
		int j = 0;
		for (int i = 0; i < entries.length; i++) 
		{
			if (entries[i] != entry)
			{
				tempEntries[j++] = entries[i];
			}
		}		
		entries = tempEntries;
	}




	/**
	 * Return the array of user entries
	 */
	public UserEntry[] getEntries()
	{
		return entries;
	}




	/**
	 * Return the array of users.
	 */
	public User[] getUsers()
	{
		User[] usersArray = new User[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			usersArray[i] = entries[i].getUser();
		}
		return usersArray;
	}



	
	/** 
	 * Returns the index of the first matching UserEntry whose User matches
	 * the passed value.
	 * @param userToFind User to find.
	 * @return Index, or -1 if not found.
	 */
	public int indexOfUser(User userToFind) 
	{
		for (int i = 0; i < entries.length; i++) 
		{
			// Compares by identity, not equals().
			if (entries[i].getUser() == userToFind)
			{
				return i;
			}
		}
		return -1;
	}



	
	/**
	 * Return the number of displayable  columns.
	 */
	public int getColumnCount()
	{
		return columnIndexes.length;
	}

	
	
	
	/**
	 * Returns the number of rows.
	 * @return Number of rows.
	 */
	public int getRowCount() 
	{
		return entries.length;
	}
	
	
	
	
	
	/**
	 * Get the UserEntry at the given row.
	 */
	public UserEntry getEntry(int row)
	{
		return entries[row];
	}

	





	/**
	 * Return the object at the given row
	 */
	public Object getValueAt(int row, int col) 
	{
		switch (columnIndexes[col])
		{
			case COL_NAME:
				return entries[row].getUser().getDisplayName();
			case COL_COLOR:
				return entries[row].getLabel();
			case COL_STATUS:
				if (entries[row].getUser().isLoggedOn())
					return loggedOnText;
				else
					return loggedOffText;
			case COL_ROLES:
				String roles = "";
				// Each role is followed by a space except the last, so a host-only user's roles
				// end with a trailing space.
				if (entries[row].getUser().isHost()) roles += localize("CLB_HOST") + " ";
				if (entries[row].getUser().isController()) roles += localize("CLB_CONTROLLER") + " ";
				if (entries[row].getUser().isObserver()) roles += localize("CLB_OBSERVER");
				return roles;
			case COL_OBSERVER:
				return entries[row].isObserver();
			default:
				return null;
		}
	}
	



	/**
	 * For use on comparison in sorting objects.
	 * @return Object to use for Comparable implementation.
	 */
	public Object getComparableValueAt(int row, int col)
	{
		return getValueAt(row,col);
	}


	
	
	/**
	 * Return the data type of a column.
	 * @param colIndex Index of the column
	 */
	public Class getColumnClass(int colIndex) 
	{
		// An empty table has no row 0 to inspect, so String is used.
		if (entries.length == 0)
		{
			return String.class;
		}
		Object value = getValueAt(0, colIndex);
		return (value != null ? value.getClass() : String.class);
	}

	
	
	
	/**
	 * Return the column name.
	 * @param colIndex Index of the column
	 */
	public String getColumnName(int colIndex) 
	{
		switch (columnIndexes[colIndex])
		{
			case COL_NAME:
				return nameHeader;
			case COL_COLOR:
				return colorHeader;
			case COL_STATUS:
				return statusHeader;
			case COL_ROLES:
				return rolesHeader;
			case COL_OBSERVER:
				return observerHeader;
			default:
				return "";

		}				
	}




	/**
	 * Can the contents of the cell be edited?
	 */
	public boolean isCellEditable(int row, int column)
	{
		if ((column >= 0 && column < columnIndexes.length) && 
		    (columnIndexes[column] == COL_OBSERVER) &&
			!(entries[row].getUser().isHost()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	
	
	/**
	 * Process changes in the cell's contents.
	 */
	public void setValueAt(Object aValue, int row, int column)
	{
		if (columnIndexes[column] == COL_OBSERVER && 
		    aValue instanceof Boolean) 
		{
			entries[row].setObserver((Boolean)aValue);
        }
	 }






	/**
	 * Load a resource string, supporting the null as a valid input.
	 */
	private static String localize(String bundleString) 
	{
		String s = "";

		// Null or blank keys give ""; a key that does not load is shown as the key itself.
		if (bundleString == null || bundleString.trim().length() == 0) 
		{
			return s;
		}
		s = Resources.loadString(bundleString, bundleName);		
		if (s == null)
		{
			s = bundleString;
		}
		return s;
	}





	/**
	 * Load the column headers and the logged on / logged off texts.
	 */
	private static void loadHeaders() 
	{
        // Headers are static and loaded once; nameHeader being non-null marks them as done.
        if (nameHeader != null) 
		{
			return;
		}
		nameHeader = localize("USER_NAME");
		colorHeader = localize("LAYER_COLOR");

        // The first three parts of the CLB_INSESSION resource are, in order, the status header,
        // the logged-on text and the logged-off text.
        StringBuffer sb = Resources.loadStringBuffer("CLB_INSESSION", "VueDialog");
        statusHeader = Resources.nextPart(sb);
        loggedOnText = Resources.nextPart(sb);
		loggedOffText = Resources.nextPart(sb);
		rolesHeader = localize("CLB_USERSTATUS");
		observerHeader = localize("CLB_OBSERVER");
	}
	





	/**
	 * Only the name is sortable 
	 */
	public boolean sortable(int colNum) 
	{
		// colNum is compared with COL_NAME directly, not through columnIndexes, so this holds only
		// while the name is displayed column 0.
		return colNum == COL_NAME;
	}
	
	




	/**
	 * Return true if Obj1 is <= Obj2. Only names are used for
	 * comparison.
	 * @param Obj1 First object to compare
	 * @param Obj2 Second object to compare
	 * @return true if Obj1 <= Obj2, else false
	 */
	public boolean compare(Object Obj1, Object Obj2) 
	{
		return (((String)Obj1).compareTo((String)Obj2) <= 0);
	}
	




	/**
	 * Permanently reset the basic order.
	 */
	public void setOrder(int[] newOrder)
	{
		UserEntry[] teEntries = this.getEntries();
		UserEntry[] tmpEntries = new UserEntry[teEntries.length];
		// newOrder must be a permutation of the row indexes; a shorter array leaves null entries
		// at the end of the table.
		for (int i = 0; i < newOrder.length; i++) 
		{
			tmpEntries[i] = teEntries[newOrder[i]];
		}
		entries = tmpEntries;
	}


	
}
