package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vueframe.VueFrame;

/**
 * SMActionMultiMenuWithCombo class
 * This class represents a VueActionMultiMenu which can have a 
 * combo for selection of options instead of a menu.
 * This behavior is achieved by the setCombo method. By default
 * it will only show up if the associated view is active
 */
public abstract class SMActionMultiMenuWithCombo extends VueActionMultiMenu 
{
	/**
	 * Context identifier the combo uses to decide whether it joins a view.
	 */
	private static final String comboName = "Combo";
	
	private SMActionCombo combo = null;
	private boolean alwaysShowCombo = false;
	
	public SMActionMultiMenuWithCombo(String name, String title, String[] itemsName)
	{
		// just call the full constructor
		this(name, title, itemsName, null);
	}
	
	public SMActionMultiMenuWithCombo(String name, String title, 
									  String[] itemsName, String[] itemsTitle)
	{
		super(name, title, itemsName, itemsTitle);
		// Unlike single-choice menus, exclusion is off by default; subclasses may change this.
		setExclusion(false);
	}
	
	/**
	 * Sets the combo to act in place of this menu
	 * If null, combo will not show up
	 * @param newCombo - SMActionCombo to set
	 */
	protected void setCombo(SMActionCombo newCombo)
	{
		combo = newCombo;
	}
	
	/**
	 * Sets the combo to always show up not depending on view activation
	 * @param newVal - boolean to indicate behavior 
	 */
	protected void setAlwaysShowCombo(boolean newVal)
	{
		alwaysShowCombo = newVal;
	}
	
	/**
	 * Sets the VueFrame to this VueAction and its combo.
	 * @param frame - VueFrame to use
	 */
	public void setFrame(VueFrame frame)
	{
		super.setFrame(frame);
		if (combo != null)
		{
			combo.setFrame(frame);
		}
	}
	
	/**
	 * @see com.melsanor.vueaction.VueActionMultiMenu#addViewToContext
	 */
	public void addViewToContext(Object view, String identifier)
	{
		super.addViewToContext(view, identifier);
		// The combo joins a view only when the identifier allows it or it must always show;
		// removal always passes on to the combo.
		if (combo != null && (shouldAddView(comboName, identifier) || 
			alwaysShowCombo))
		{
			combo.addViewToContext(view, null);
		}
	}
	
	/**
	 * @see com.melsanor.vueaction.VueActionMultiMenu#removeViewFromContext
	 */
	public void removeViewFromContext(Object view)
	{
		super.removeViewFromContext(view);
		
		if (combo != null)
		{
			combo.removeViewFromContext(view);
		}
	}
	
	/**
	 * @see com.melsanor.vueaction.VueActionMultiMenu#setEnabled
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);	
		if (combo != null)
		{
			combo.setEnabled(enabled);
		}
	}
}
