package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One text field of an IntelliStamp: its name, the DMS property it maps to, its current and DMS
 * values, its place and text size as fractions of the stamp, and its permission bits.
 * Multiple values are shown as one string joined with "; ".
 */
public class DMSAttributeSpec implements Serializable
{
	/**
	 * Changing this stops earlier serialized attributes from reading back.
	 */
	static final long serialVersionUID = 1L;

	/** Permission bit: the attribute is not drawn */
	public static final int PERM_HIDDEN = 1;
	/** Permission bit: the value is read from the DMS once, when the stamp is placed */
	public static final int PERM_READ_ONCE = 2;
	/** Permission bit: the value is read from the DMS */
	public static final int PERM_READ = 4;
	/** Permission bit: the user may change the value */
	public static final int PERM_MODIFY = 8;
	/** Permission bit: the value is written back to the DMS */
	public static final int PERM_WRITE = 16;

	/**
	 * Only joining uses the space; parsing splits on ';' alone and trims, so "a;b" and "a; b" read
	 * the same.
	 */
	private static final String VALUE_SEPARATOR = "; ";

	private String name;
	private String dmsName = null;
	private String[] values;
	private String[] dmsValues = null;
	private PAN_CtlPoint location;
	private PAN_CtlPoint textSize = null;
	private int textAlignment = 0;
	private int permissions = 0;
	private boolean multiValue = false;
	private boolean constrained = false;
	private String valueType = null;
	private String defaultValue = null;
	private String dateFormat = null;
	private String[] pickList = null;

	/**
	 * @param name the attribute name
	 * @param values the current values
	 * @param location the top left corner as fractions of the stamp, or null
	 */
	public DMSAttributeSpec(String name, String[] values, PAN_CtlPoint location)
	{
		this.name = name;
		this.values = values;
		// The location is copied, so later changes to the caller's point do not move the
		// attribute.
		setLocation(location);
	}

	/**
	 * Deep copy of another attribute.
	 *
	 * @param other the attribute to copy
	 */
	public DMSAttributeSpec(DMSAttributeSpec other)
	{
		name = other.name;
		dmsName = other.dmsName;
		values = copy(other.values);
		dmsValues = copy(other.dmsValues);
		setLocation(other.location);
		setTextSize(other.textSize);
		textAlignment = other.textAlignment;
		permissions = other.permissions;
		multiValue = other.multiValue;
		constrained = other.constrained;
		valueType = other.valueType;
		defaultValue = other.defaultValue;
		dateFormat = other.dateFormat;
		// Arrays and points are copied; strings are immutable and shared.
		pickList = copy(other.pickList);
	}

	private static String[] copy(String[] array)
	{
		return (array != null) ? array.clone() : null;
	}

	private static PAN_CtlPoint copy(PAN_CtlPoint src, PAN_CtlPoint buffer)
	{
		// A null source gives null and leaves the buffer untouched.
		if (src == null)
			return null;
		if (buffer == null)
			return new PAN_CtlPoint(src);
		// The buffer is filled and returned, so callers can reuse one point instead of allocating.
		buffer.setPoint(src);
		return buffer;
	}

	/**
	 * Splits a value shown as one string into its values: the parts between ';', trimmed, empty
	 * parts dropped. For example "a; b;" gives {"a","b"}.
	 *
	 * @param value the joined value
	 * @return the values, or null for null
	 */
	public static String[] parseMultiValue(String value)
	{
		if (value == null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(value, ";");
		while (st.hasMoreTokens())
		{
			String part = st.nextToken().trim();
			if (part.length() > 0)
				list.add(part);
		}
		// An empty array, not null, when there are no non-empty parts: "" or ";;" gives {}.
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Joins values with "; ", the inverse of parseMultiValue.
	 *
	 * @param values the values
	 * @return the joined value, "" for no values, or null for null
	 */
	public static String getFlatValue(String[] values)
	{
		if (values == null)
			return null;
		// Joining and splitting round-trip only when no value is empty, has edge spaces or
		// contains ';'. For example, {"a", "", "b"} gives "a; ; b", which parses to {"a", "b"}.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				buf.append(VALUE_SEPARATOR);
			// A null element is appended as the text "null".
			buf.append(values[i]);
		}
		return buf.toString();
	}

	// A single-valued attribute keeps a value containing ';' whole.
	private String[] toValues(String value)
	{
		if (isMultiValue())
			return parseMultiValue(value);
		return (value != null) ? new String[] { value } : null;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the name of the DMS property this attribute maps to, or null for its own name
	 */
	public String getDmsName()
	{
		return dmsName;
	}

	public void setDmsName(String dmsName)
	{
		this.dmsName = dmsName;
	}

	/**
	 * @return the current values joined with "; "
	 */
	public String getValue()
	{
		return getFlatValue(values);
	}

	public void setValue(String value)
	{
		// Splitting follows isMultiValue at the time of this call.
		values = toValues(value);
	}

	public void setValues(String[] values)
	{
		// The array is copied, so the caller may reuse its own array.
		this.values = copy(values);
	}

	/**
	 * @return the values last read from the DMS joined with "; "
	 */
	public String getDmsValue()
	{
		return getFlatValue(dmsValues);
	}

	public void setDmsValue(String value)
	{
		dmsValues = toValues(value);
	}

	public String[] getDmsValues()
	{
		// A copy, so callers cannot change the stored DMS values.
		return copy(dmsValues);
	}

	/**
	 * Takes the DMS values from a property read from the DMS.
	 *
	 * @param property the DMS property of this attribute
	 */
	public void restore(Property property)
	{
		// Null DMS values on the property give null here.
		dmsValues = copy(property.getValues());
	}

	/**
	 * @param buffer a point to fill, or null to allocate one
	 * @return a copy of the location, or null if there is none
	 */
	public PAN_CtlPoint getLocation(PAN_CtlPoint buffer)
	{
		return copy(location, buffer);
	}

	public void setLocation(PAN_CtlPoint location)
	{
		this.location = copy(location, null);
	}

	/**
	 * @param buffer a point to fill, or null to allocate one
	 * @return a copy of the text box size as fractions of the stamp, or null if the text is not
	 *         fitted into a box
	 */
	public PAN_CtlPoint getTextSize(PAN_CtlPoint buffer)
	{
		return copy(textSize, buffer);
	}

	public void setTextSize(PAN_CtlPoint textSize)
	{
		this.textSize = copy(textSize, null);
	}

	/**
	 * @return the place of the text in its box: 0 to 8, row by row from the top left
	 */
	public int getTextAlignment()
	{
		return textAlignment;
	}

	public void setTextAlignment(int textAlignment)
	{
		this.textAlignment = textAlignment;
	}

	public int getPermissions()
	{
		return permissions;
	}

	public void setPermissions(int permissions)
	{
		this.permissions = permissions;
	}

	public boolean hasPermission(int flag)
	{
		// True when any bit of the flag is set, if the flag combines several bits.
		return (permissions & flag) != 0;
	}

	public void removePermission(int flag)
	{
		// Only the bits in the flag are cleared; the others are kept.
		permissions &= ~flag;
	}

	public boolean isHidden()
	{
		return hasPermission(PERM_HIDDEN);
	}

	public void setHidden(boolean hidden)
	{
		if (hidden)
			permissions |= PERM_HIDDEN;
		else
			removePermission(PERM_HIDDEN);
	}

	public boolean canRead()
	{
		// Checks PERM_READ only; PERM_READ_ONCE alone does not count.
		return hasPermission(PERM_READ);
	}

	public boolean canModify()
	{
		return hasPermission(PERM_MODIFY);
	}

	public boolean canWrite()
	{
		return hasPermission(PERM_WRITE);
	}

	public boolean isMultiValue()
	{
		return multiValue;
	}

	public void setMultiValue(boolean multiValue)
	{
		// Only later calls to setValue and setDmsValue are affected; stored values are not split
		// again.
		this.multiValue = multiValue;
	}

	/**
	 * @return true if the value is limited to the pick list and the text to its box
	 */
	public boolean isConstrained()
	{
		return constrained;
	}

	public void setConstrained(boolean constrained)
	{
		this.constrained = constrained;
	}

	/**
	 * @return the value type, for example "date", or null
	 */
	public String getValueType()
	{
		return valueType;
	}

	public void setValueType(String valueType)
	{
		this.valueType = valueType;
	}

	/**
	 * @return the default value: "$user", "$date", "&lt;not defined&gt;" or another text
	 */
	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the SimpleDateFormat pattern for a "$date" default, or null
	 */
	public String getDateFormat()
	{
		return dateFormat;
	}

	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	public String[] getPickList()
	{
		// Returned and stored as is, without a copy, unlike the values; only the copy constructor
		// copies it.
		return pickList;
	}

	public void setPickList(String[] pickList)
	{
		this.pickList = pickList;
	}
}
