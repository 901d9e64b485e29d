package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Read-only table of entities, with one column per attribute id and display names and unit
 * suffixes held in parallel arrays indexed by column.
 */
public class EntityTableModel implements CSortableTableModel
{
	protected Vector    entities    = null;
	private String[]    names       = null;
	private String[]    columns     = null;	
	private String[]    suffixes    = null;
	private boolean     booleanAsText = true;
	private String      pageNumberColumn = null;
	
	/**
	 * Creates a new entity table model.
	 */
	public EntityTableModel()
	{
	}

	/**
	 * Creates a new entity table model.
	 * @param attribs the attributes for entities in the table.
	 * @param entities the entities for this table model.
	 */
	public EntityTableModel(Vector attribs, Vector entities)
	{
		initialize(attribs, entities);
	}

	/**
	 * Sets the name, column and suffix arrays for the table.
	 * @param names the names array.
	 * @param columns the columns array.
	 * @param suffixes the suffixes array.
	 */
	public void setNamesColumnsSuffixes(String names[], String columns[], String suffixes[])
	{
		this.names = names;
		this.columns = columns;
		this.suffixes = suffixes;
	}

	/**
	 * Set whether boolean values should be returned as true/false strings.
	 * @param mode TRUE if boolean values should be displayed as True/False text.
	 */
	public void setBooleanAsText(boolean mode)
	{
		booleanAsText = mode;
	}

	/**
	 * Initializes the table model with a list of entities.
	 * @param attribs the attributes for entities in the table.
	 * @param entities the entities for this table model.
	 */
	public void initialize(Vector attribs, Vector entities)
	{
		int numberOfAttributes = attribs.size();
		names = new String[numberOfAttributes];
		columns = new String[numberOfAttributes];
		suffixes = new String[numberOfAttributes];

		for (int i = 0; i < numberOfAttributes; i++)
		{
			// Unused local.
			String clash = null;
			Vue2DEntityDefinitionAttribute attrib = (Vue2DEntityDefinitionAttribute)attribs.elementAt(i);
			String name = attrib.getName();
			names[i] = name;
			columns[i] = name;
			// Columns without a suffix keep a null entry, which getValueAt reads as no suffix.
			if (attrib.hasSuffix()) suffixes[i] = attrib.getSuffix();
		}
		this.entities = entities;
	}

	/**
	 * Toggles whether or not to describe a column in the table as page number.
	 * @param column the columnID to check/uncheck with this option or null to turn off this option.
	 */
	public void setPageNumberColumn(String column)
	{
		pageNumberColumn = column;
	}

	/**
	 * Accesses the column names to be displayed on the table.
	 * @param names the column names to be displayed.
	 */
	public void setNames(String[] names)
	{
		this.names = names;
	}
	
	/**
	 * Accesses the column IDs to get the attribute values from the table.
	 * @param columns the column IDs to get the attribute values from.
	 */
	public void setColumns(String[] columns)
	{
		this.columns = columns;
	}
	
	/**
	 * Accesses the suffixes to appended to the end of numeric column values.
	 * @param suffixes the suffixes to appended to the end of numeric column values.
	 */
	public void setSuffixes(String[] suffixes)
	{
		this.suffixes = suffixes;
	}
	
	/**
	 * Gets the suffixes to appended to the end of numeric column values.
	 * @return the suffixes to appended to the end of numeric column values.
	 */
	public String[] getSuffixes()
	{
		return suffixes;
	}

	/**
	 * Accesses the list of entities to be displayed on the table.
	 * @param ents a vector of entity objects to display.
	 */
	public void setEntities(Vector ents)
	{
		entities = ents;
	}
	
	/**
	 * Gets the list of entities displayed on the table.
	 * @return vector of entity objects to display.
	 */
	public Vector getEntities()
	{
		return entities;
	}
	
	/**
	 * Returns the item for a table cell.
	 * @param row Row where the item is located.
	 * @param col Column where the item is located.
	 * @return Tables cell object.
	 */
	public Object getValueAt(int row, int col)
	{
		// Vector of columns are not ready yet, don't bother returning anything.
		if (columns == null || entities == null || entities.size() == 0) return ""; 
		
		// Exceptions while resolving an attribute are logged and shown as an empty string.
		try
		{
			Object value = null;
			// The page number column is not a real attribute, so its value comes from the entity's
			// page number instead.
			if (pageNumberColumn != null && columns[col].equals(pageNumberColumn))
				value = new Integer(((Vue2DEntity)entities.elementAt(row)).getPageNumber());
			else
				value = ((Vue2DEntity)entities.elementAt(row)).getResolvedAttribute(columns[col]);
			if (value == null) return ""; //$NON-NLS-1$
			if (value instanceof Boolean && booleanAsText) return value.toString();
			if (value instanceof PAN_CtlPoint)
			{
				PAN_CtlPoint pt = (PAN_CtlPoint)value;
				// Points are shown as "(x)(y)", followed by the column suffix when there is one.
				return suffixes[col] == null ? "(" + pt.x + ")(" + pt.y + ")" : "(" + pt.x + ")(" + pt.y + ") " + suffixes[col]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
				if (value instanceof Number)
			{
				String text = ((Number)value).toString();
				// Suffixes apply only to numbers and points; booleans and other values are
				// returned as they are.
				return suffixes[col] == null ? text : text + ' ' + suffixes[col];
			}
			return value;
		}
		catch (Throwable ex)
		{
			Messages.debugMsg("Exception while getting entity attribute.", ex); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Gives a comparable version of the item for sort methods.
	 * @param row Row where the item is located.
	 * @param col Column where the item is located.
	 * @return Tables cell object item as a comparable object (or null).
	 */
	public Object getComparableValueAt(int row, int col)
	{
		// Vector of columns are not ready yet, don't bother returning anything.
		if (columns == null || entities == null) return ""; //$NON-NLS-1$

		// Exceptions while resolving an attribute are logged and shown as an empty string.
		try
		{
			Object value = null;
			if (pageNumberColumn != null && columns[col].equals(pageNumberColumn))
				value = new Integer(((Vue2DEntity)entities.elementAt(row)).getPageNumber());
			else
				value = ((Vue2DEntity)entities.elementAt(row)).getResolvedAttribute(columns[col]);
			// A null is returned here rather than "" so that compare sorts missing values first.
			if (value == null) return null;
			if (value instanceof Boolean && booleanAsText) return value.toString();
			if (value instanceof PAN_CtlPoint)
			{
				PAN_CtlPoint pt = (PAN_CtlPoint)value;
				return "(" + pt.x + ")(" + pt.y + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$			
			}
			return value;
		}
		catch (Throwable ex)
		{
			Messages.debugMsg("Exception while getting entity attribute.", ex); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Sets the item for a table cell.
	 * @param value Value of the item.
	 * @param row Row where the item is located.
	 * @param col Column where the item is located.
	 */
	public void setValueAt(Object value, int row, int col)
	{
	}

	/**
	 * Returns the number of columns in the table.
	 * @return Number of columns in the table.
	 */
	public int getColumnCount()
	{
		if (columns == null) return 0;
		return columns.length;
	}

	/**
	 * Returns the number of rows in the table.
	 * @return Number of rows in the table.
	 */
	public int getRowCount()
	{
		if (entities == null) return 0;
		return entities.size();
	}
	
	/**
	 * Gets a copy of the names of the columns to display, if there are any.
	 * @return the names of the columns (or null if there are none).
	 */
	public String[] getNames()
	{
		if (names != null && names.length > 0)
		{
			String[] copy = new String[names.length];
			for (int i = 0; i < names.length; i++)
				copy[i] = names[i];
			return copy;
		}
		return null;
	}
	
	/**
	 * Gets a copy of the column IDs for the column attributes, if there are any.
	 * @return the column IDs (or null if there are none).
	 */
	public String[] getColumns()
	{
		if (columns != null && columns.length > 0)
		{
			String[] copy = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				copy[i] = columns[i];
			return copy;
		}
		return null;
	}

	/**
	 * Gets the names that are not among the displayed column IDs, if there are any.
	 * @return the names of the hidden columns (array length may be zero), or null if names or columns are missing.
	 */
	public String[] getHiddenNames()
	{
		String[] names = getNames();
		String[] columns = getColumns();
		if (names != null && columns != null)
		{
			ArrayList hidden = new ArrayList();
			for (int i = 0; i < names.length; i++)
			{
				boolean visible = false;
				for (int j = 0; j < columns.length; j++)
				{
					if (names[i].equals(columns[j]))
					{
						visible = true;
						break;
					}
				}
				if (!visible) hidden.add(names[i]);
			}
			String[] results = new String[hidden.size()];
			return (String[])hidden.toArray(results);
		}
		return null;
	}
	
	/**
	 * Returns the name of a column, based on zero index.
	 * @param column Column number, based on zero.
	 * @return Name of a column within the table.
	 */
	public String getColumnName(int column)
	{
		if (names == null) return ""; //$NON-NLS-1$
		// Returns the column id, not the display name, even though the check is on names.
		return columns[column];
	}
	
	/**
	 * Returns the class of a column, based on zero index.
	 * @param column Column number, based on zero.
	 * @return Class of a column within the table.
	 */
	public Class getColumnClass(int column)
	{
		// Samples row 0, so it needs at least one entity and a non-null value; "" from an empty
		// model gives String.
		return getValueAt(0, column).getClass();
	}
	
	/**
	 * Returns true if a cell is editable.
	 * @param row Row number of the cell being tested, based on zero.
	 * @param column Column number of the cell being tested, based on zero.
	 * @return True if a cell is editable, false if not.
	 */
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	
	/**
	 * Gets the entity shown on a given table row.
	 * @param row the row number for the entity.
	 * @return the entity object or null.
	 */
	public Vue2DEntity getEntity(int row)
	{
		if (entities == null || row < 0) return null;
		return (Vue2DEntity)entities.elementAt(row);
	}
	
	/**
	 * Gets the index of an entity in this table.
	 * @param entity the given entity.
	 * @return the index or -1.
	 */
	public int indexOf(Vue2DEntity entity)
	{
		return entities.indexOf(entity);
	}

	/** Clears the contents of this model, entities and attribute columns are removed. */
	public void clear()
	{
		entities = null;
		names = null;
		columns = null;
		suffixes = null;
	}
	
	/**
	 * Compares two values in a table to see whether v1 should be sorted
	 * before (or at the same position) as v2. For a table sorted in ascending
	 * order, this should return true if v1 <= v2.
	 * @param v1 First value to compare.
	 * @param v2 Second value to compare.
	 * @return True if smaller (or equal) to the second value, otherwise false.
	 */
	public boolean compare(Object v1, Object v2)
	{
		// A null counts as smallest, and two nulls compare as true.
		if (v1 == null) return true;
		if (v2 == null) return false;
		
		if (v1 instanceof String && v2 instanceof String)
		{
			try
			{
				// Digit runs are compared by value, so "a10" sorts after "a5".
				return compareNatural((String)v1, (String)v2);
			}
			catch (Exception ex)
			{
				Messages.debugMsg("Exception using the special string-number comparison, using the string comparison.");
				return ((String)v1).compareTo((String)v2) <= 0;
			}
		}
		if (v1 instanceof Number && v2 instanceof Number)
		{
			return ((Number)v1).doubleValue() <= ((Number)v2).doubleValue();
		}
		// Values of mixed or other types count as in order, which leaves their positions
		// unchanged.
		return true;
	}
	
	/**
	 * Tests whether a specific column in this table is sortable.
	 * @param column The column to test.
	 * @return True if the column is sortable.
	 */
	public boolean sortable(int column)
	{
		return true;
	}

	/**
	 * Function to give the new order of the elements in the table.
	 * @param order Array with the old indices of the new order (e.g. {1, 0} means that the rows 0 and 1 should be swapped).
	 */
	public void setOrder(int[] order)
	{
		// Builds a new vector from the old row indices, so order must hold valid rows; a negative
		// index adds a null entity.
		Vector newEntities = new Vector(order.length);
		for (int i = 0; i < order.length; i++)
		{
			// getEntity reads the current vector, which is only replaced after the loop.
			newEntities.addElement(getEntity(order[i]));
		}
		setEntities(newEntities);
	}
	
	/**
	 * Returns true if the first character sequence is <= to the second one 
	 * but having different rules for numbers (e.g. the number 10 is
	 * bigger than the number 5, although if using a pure alphabetical
	 * sort, it would be the other way round).
	 * @param s1 the first character sequence.
	 * @param s2 the second character sequence.
	 * @return true if s1 is smaller or equal to s2.
	 */
	public static boolean compareNatural(String s1, String s2) 
	{
		// An empty or null string sorts first; if both are empty the result is true.
		if (s1 == null || s1.length() == 0) return true;
		if (s2 == null || s2.length() == 0) return false;
		
		// Loop through the characters of each string till a non matching character is found.
		int s1pos = 0, s2pos = 0;
		int len1 = s1.length(), len2 = s2.length();
		boolean result = true;
		boolean fullstop = false;
		while (s1pos < len1 && s2pos < len2)
		{
			char c1 = s1.charAt(s1pos);
			char c2 = s2.charAt(s2pos);

			// If both characters are digits, we are in a number, so we extract and compare them.
			if ( Character.isDigit(c1) && Character.isDigit(c2) )
			{
				// Extract numbers keeping the positions of searches.
				int number1start = s1pos;
				s1pos = skipDigits(s1, s1pos + 1);
				int number2start = s2pos;
				s2pos = skipDigits(s2, s2pos + 1);
				
				// Compare the numbers.
				int number1 = parseNumber(s1, number1start, s1pos);
				int number2 = parseNumber(s2, number2start, s2pos);
				// Equal numbers keep scanning after the digit runs, so "a01b" and "a1c" are
				// decided by b against c.
				if (number1 == number2)
					continue;
				
				// Return the comparison of the numbers.
				fullstop = true;
				result = number1 < number2;
				break;
			}
			
			// Compare the characters.
			else
			{
				if (c1 == c2)
				{
					s1pos++;
					s2pos++;
					continue;
				}
				fullstop = true;
				result = c1 < c2;
				break;
			}
		}	

		// TRUE if all corresponding characters are the same, the shorter string is smaller.
		if (!fullstop)
			result = len1 <= len2;
		return result;
	}

	/**
	 * Skips the digits within a string starting from a given position.
	 * Non digits are not skipped.
	 * @param s the string to skip digits within.
	 * @param start the start position within the string.
	 * @return the first position at or after start that is not a digit (or the string end).
	 */
	private static int skipDigits(String s, int start)
	{
		int len = s.length();
		int i = start;
		while (i < len && Character.isDigit(s.charAt(i)))
		{
			i++;
		}
		return i;
	}
	
	/**
	 * Returns the number from the string represented from the start position to the end position.
	 * @param s the string to extract the number from.
	 * @param start start position of the number within the string.
	 * @param end end position of the number within the string.
	 * @return the number the string section represents.
	 */
	private static int parseNumber(String s, int start, int end)
	{
		// A digit run longer than int range throws NumberFormatException, which compare catches,
		// falling back to plain string order.
		return Integer.parseInt(s.substring(start, end));
	}
}
