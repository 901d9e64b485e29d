package com.melsanor.mrkaction.dialogs;

/**
 * Base class for an item with a name, an enabled flag and a finished flag.
 */
public abstract class NamedToggle
{
	/**
	 * The enabled flag is held as an object so that getEnabled can return it as it is;
	 * setEnabled(Boolean) may leave it null, and isEnabled would then throw.
	 */
	protected Boolean enabled = new Boolean(false);
	protected String name = "";
	protected boolean finished = false;
	
	/** Enabled? **/
	public boolean isEnabled()
	{
		return enabled.booleanValue();
	}
	
	/** Name **/
	public String getName()
	{
		return name;
	}
	
	/** Enabled state as object. **/
	public Boolean getEnabled()
	{
		return enabled;
	}
	
	/** Finished? **/
	public boolean isFinished()
	{
		return finished;
	}

	/** Set enabled. **/
	public void setEnabled(boolean t)
	{
		this.enabled = new Boolean(t);
	}
	
	/** Set enabled. **/
	public void setEnabled(Boolean t)
	{
		this.enabled = t;
	}
	
	/** Set name. **/
	public void setName(String s)
	{
		this.name = s;
	}
	
	/** Mark as finished. **/
	public void markFinished()
	{
		this.finished = true;
	}
	
	/** The name, or an empty string if there is none. **/
	@Override
	public String toString()
	{
		String str = getName();
		// A name set to null is shown as an empty string.
		return (str == null) ? "" : str;
	}
}
