package com.melsanor.util;

/**
 * A String wrapper object which indicates when the value is out of date.
 */
class DirtyString
{
	private String value;
	private boolean dirty;

	/**
	 * A new value is dirty, so the first reader always processes it.
	 */
	DirtyString( String value )
	{
		this.value = value;

		dirty = true;
	}

	void setValue( String value )
	{
		// An equal value leaves the dirty flag alone, so callers see only real changes. Setting
		// null when the current value is not null throws from equals.
		if( this.value == null || !this.value.equals( value ))
		{
			this.value = value;

			dirty = true;
		}
	}

	String getValue()
	{
		return value;
	}

	void setDirty( boolean dirty )
	{
		this.dirty = dirty;
	}

	boolean isDirty()
	{
		return dirty;
	}
}
