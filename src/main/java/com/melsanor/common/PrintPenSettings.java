package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PrintPenSettings class is used as a part of printing functionality. It keeps named pens,
 * the selected pen, the units and an optional array of pen widths, and reads and writes them as
 * profile entries.
 */
public class PrintPenSettings implements Serializable
{
    /**
     * Maps a pen name to its value string; written back as "PEN<n>=name,value" with the name
     * before the first comma.
     */
    private Hashtable pens;
    private String selectedPen = "";
    
    // Keep track of the number of entries removed (INI file lines).  Otherwise, when re-
    // writing the profile file, the removed entry lines will not be overwritten--leaving the
    // original lines in the file.  Thus when the profile file is reloaded, there are extra
    // entries from pens that have been removed.
    private int removedCount = 0;
    
    private int units;
    
    /**
     * These constants are flags associated with the pen configuration
     */
    public static final int UNITS_INCH =   0;
    public static final int UNITS_MM =     1;
    public static final int UNITS_PIXELS = 2;
    /**
     * Either TYPE_PRINT or TYPE_CONVERT; selects the profile section used
     */
    private int type = TYPE_PRINT;
	public static final int TYPE_PRINT = 0;
	public static final int TYPE_CONVERT = 1;
	private double [] pen;
	
	private static final String SECTION_PRINT_PEN_SETTINGS = "PrintPenSettings";
	private static final String SECTION_CONVERT_PEN_SETTINGS = "ConvertPenSettings";
	private static final String ENTRY_PEN_PREFIX = "PEN";
	private static final String ENTRY_SELECTED_PEN = "SelectedPen";
	private static final String ENTRY_UNITS = "Units";
	private static final String PEN_VALUE_SEPARATOR = ",";

/**
 * The Constructor is public and will initialize all the required fields
 */
public PrintPenSettings()
{
	pens = new Hashtable();
	units = UNITS_INCH;
}

/**
 *	Copies the given settings.
 */
public PrintPenSettings(PrintPenSettings settings)
{
	pens = new Hashtable();
	Hashtable hashtable = settings.getPens();
	for (Enumeration en=hashtable.keys(); en.hasMoreElements();)
	{
		Object key = en.nextElement();
		Object value = hashtable.get(key);
		pens.put(key, value);
	}
	//end for loop
	
	double [] widths = settings.getPen();
	
	double[] penArray=null;
	if (widths != null)
	{
		penArray = new double[widths.length];
		System.arraycopy(widths,0,penArray,0,widths.length);
	}
    setPen(penArray);
	setSelectedPen(settings.getSelectedPen());
	// The removed tally is carried over so a copy still blanks the same stale INI lines when
	// written.
	removedCount = settings.removedCount;
	units = settings.getUnits();
	type = settings.getType();
}

/**
 * Replaces any pen already stored under the same name, so duplicates never add an entry.
 */
public void putPen(String penNum, String pen)
{
	pens.put(penNum, pen);
}

// Removing a pen leaves its line in the INI file, so keep a tally of the
// removed pens; getProfile() writes empty entries for them.
public void removePen(String penNum)
{
	// Only counts pens that existed, so removing an unknown or repeated name does not add a blank
	// line on write.
	if (pens.containsKey(penNum))
	{
		pens.remove(penNum);
		removedCount++;
	}
}

public Enumeration getPenNames()
{
	return pens.keys();
}

/**
 * This method will return the value of the pen with the given name
 * @return String
 * @param name String
 */
public String getPenByName(String name)
{
	return (String) pens.get(name);
}

/**
 * This method will return the table of named pens
 * @return Hashtable
 */
private Hashtable getPens()
{
	return pens;
}

/**
 * This method will set the array of pen widths.
 * @param penWidth double[]
 */

public void setPen(double[] penWidth)
{
    pen = penWidth;
}
public void setPen(int number, double widthValue)
{
	// Allocates 256 slots on first use; a number outside 0..255 throws
	// ArrayIndexOutOfBoundsException.
	if( pen == null ){
		pen = new double[256];
	}
	pen[number] = widthValue;
}

public void allocatePens(int size)
{
	// Does nothing when widths already exist, even if the requested size differs.
	if( pen == null ){
		pen = new double[size];
	}
}

/**
 * This method will return the array of pen widths
 * @return double[]
 */
public double[] getPen()
{
	return pen;
}

/**
 * This method will return a String with the name of the selected pen
 * @return String
 */
public String getSelectedPen()
{
	return selectedPen;
}

/**
 * This method will set the pen currently selected
 * @param penNum String
 */
public void setSelectedPen(String penNum)
{
	selectedPen = penNum;
}

/**
 * The values for units are UNITS_INCH, UNITS_MM, and UNITS_PIXELS
 * @return int
 */
public int getUnits()
{
	return units;
}

/**
 * The values for units are UNITS_INCH, UNITS_MM, and UNITS_PIXELS
 * @param newUnits int
 */
public void setUnits(int newUnits)
{
	units = newUnits;
}


/**
 * This method will return either TYPE_PRINT or TYPE_CONVERT, indicating what type of printing object this pen is for
 * @return int
 */
public int getType()
{
	return type;
}

/**
 * This method will store the type of pen.
 * @param newType int
 */
public void setType(int newType)
{
	type = newType;
}


public void setProfile(Profile profile)
{
	int i;
	int idx;
	String key;
	String value;
	
	i=0;
	// The section name depends on type, so setType must be called before reading or writing the
	// profile.
	key = (type==TYPE_PRINT)
	                     ?SECTION_PRINT_PEN_SETTINGS
	                     :SECTION_CONVERT_PEN_SETTINGS;
	// Reads PEN0, PEN1, ... until the first missing or empty entry; a gap stops the scan, so later
	// entries are never read.
	while( true )
	{
		value = profile.getString(key, ENTRY_PEN_PREFIX + i, "");
		if( value==null || value.equals("") )
		{
			break;
		}
		// Splits on the first comma only, so the value part may itself contain commas; an entry
		// with no comma is skipped but still advances the index.
		idx = value.indexOf(PEN_VALUE_SEPARATOR);
		if( idx>=0 )
		{
			String width = value.substring(0,idx);
			String penValueString = value.substring(idx+1);
			pens.put(width, penValueString);
		}
		i++;
	}
	// Keeps the current selection and units as defaults when those entries are absent.
	selectedPen = profile.getString(key, ENTRY_SELECTED_PEN, selectedPen);
	units = profile.getInteger(key, ENTRY_UNITS, units);
}

/**
 * This function will return all the ini entries necessary to store all the pen settings.
 * @return WIN_INIENTRY[]
 */
public WIN_INIENTRY[] getProfile()
{
	WIN_INIENTRY[] ret;
	int idx;
	int i;
	int nrPens;
	String key;
	
	nrPens = pens.size();
	key = (type==TYPE_PRINT)
	                     ?SECTION_PRINT_PEN_SETTINGS
	                     :SECTION_CONVERT_PEN_SETTINGS;
	// Two extra slots hold the selected pen and units, after the pens and the blanked removed
	// lines.
	ret = new WIN_INIENTRY[nrPens+removedCount+2];
	idx = 0;
	// Pens are renumbered from 0 in hash order, so numbers after a write need not match those
	// read.
	for( Enumeration en=pens.keys(); en.hasMoreElements(); idx++ )
	{
		String width = (String)en.nextElement();
		String penValueString = (String)pens.get(width);
		
		ret[idx] = new WIN_INIENTRY( key, ENTRY_PEN_PREFIX + idx, width + PEN_VALUE_SEPARATOR + penValueString);
	}

	// Writes null-valued entries for PEN<nrPens> onward, one per removed pen, to clear lines left
	// by the earlier, longer list.
	for (i = nrPens; i < (nrPens+removedCount); i++)
	{
		ret[i] = new WIN_INIENTRY(key, ENTRY_PEN_PREFIX+i, null);
	}
	
	// With no pens and none removed, i is 0 here, so these land in slots 0 and 1.
	ret[i++] = new WIN_INIENTRY(key, ENTRY_SELECTED_PEN, selectedPen);
	ret[i++] = new WIN_INIENTRY(key, ENTRY_UNITS, Integer.toString(units));
	return ret;
}

} /* ** PrintPenSettings Class ** */
