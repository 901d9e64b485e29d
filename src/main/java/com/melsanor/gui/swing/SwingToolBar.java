package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.JavaVendor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * An adapter for a JToolBar.
 */
class SwingToolBar
		extends JToolBar
		implements CToolBar
{

	/**
	 * Starts vertical; setPermanentOrientation also applies the orientation to the bar.
	 */
	private int permanentOrientation = JToolBar.VERTICAL;
	private char preferredLocation;

	/**
	 * Constructs an instance of the SwingToolBar class.
	 *
	 * @param frame the frame under which this toolbar resides
	 */
	SwingToolBar(Frame frame)
	{
	}

	public void setBorder( CBorder border)
	{
		super.setBorder( (Border) border);
	}

	public Component add( CComponent comp)
	{
		// The cast means comp must also be an AWT Component, otherwise ClassCastException.
		return super.add( (Component) comp);
	}

	public void remove(CComponent comp)
	{
		super.remove( (Component) comp);
	}

	/**
	 * Returns the permanent orientation of the JToolBar when it is attached
	 * to the application window and will be HORIZONTAL or VERTICAL.
	 * @return	int which is permanent orientation
	 */
	public int getPermanentOrientation()
	{
		return permanentOrientation;
	}

	/**
	 * Sets the permanent orientation of the JToolBar when it is attached
	 * to the application window.
	 * @param permOrient the permanent orientation
	 */
	public void setPermanentOrientation(int permOrient)
	{
		permanentOrientation = permOrient;
		this.setOrientation(permanentOrientation);
	}

	public void setPreferredLocation(char preferredLocation)
	{
		this.preferredLocation = preferredLocation;
	}

	public char getPreferredLocation()
	{
		return this.preferredLocation;
	}

	/**
	* {@inheritDoc}
	* @see com.melsanor.gui.CToolBar#getToolbarComponentCount()
	*/
	public int getToolbarComponentCount()
	{
		// Counts every child, including separators.
		return this.getComponentCount();
	}

	public void setFrame(Frame frame){
	}

	/**
	 * Gets the UI class ID of the custom Windows tool bar UI.
	 * @return A string used to identify the UI
	 */
	static String getWindowsUiClassId() {
		return "SWindowsToolBarUI";
	}
	
	public String getUIClassID() {
		String ui = null;
		// Use the custom Windows UI before Java 9 when it is enabled.
		if (JavaVendor.getMajorVersion() < 9 &&
			SwingObjectCreator.usesWindowsCustomUI()) {
			ui = getWindowsUiClassId();
		} else {
			ui = super.getUIClassID();
		}

		return ui;
	}

}
