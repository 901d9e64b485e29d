/*
 * Wraps another list cell renderer and swaps IntelliStampSpec and DMSAttributeSpec values for
 * their names before delegating, so lists of spec objects show names. Any other value is passed
 * through unchanged.
 */
package com.melsanor.designer;

import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampSpec;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class StampRenderer implements ListCellRenderer
{
	ListCellRenderer m_base = null;
	
	/**
	 * The base renderer is called directly on every cell, so it must not be null.
	 */
	StampRenderer(ListCellRenderer base)
	{
		m_base = base;
	}
	
	public Component getListCellRendererComponent(JList list, 
            Object value, int index, boolean isSelected,
            boolean cellHasFocus)
	{
		if (value instanceof IntelliStampSpec)
		{
			IntelliStampSpec stamp = (IntelliStampSpec) value;
			value = stamp.getName();
		}
		if (value instanceof DMSAttributeSpec)
		{
			DMSAttributeSpec spec = (DMSAttributeSpec) value;
			value = spec.getName();
		}
		return m_base.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
