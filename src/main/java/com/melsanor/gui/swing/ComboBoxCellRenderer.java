/*
 * Renders combo box list entries by value type. Components are returned as the cell themselves and
 * recoloured for selection, Colors fill the renderer's background, CIcons are wrapped in
 * IconAdapter, and all other values go to DefaultListCellRenderer.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

class ComboBoxCellRenderer extends DefaultListCellRenderer
{
	public ComboBoxCellRenderer()
	{
		super();
	}
	
	public Component getListCellRendererComponent(JList list, Object value, 
												  int index, boolean isSelected, 
												  boolean cellHasFocus)
	{
		if (value instanceof Component)
		{
			Component aComp = (Component)value;
			if (list != null)
			{
				if (isSelected)
				{
					aComp.setBackground(list.getSelectionBackground());
					aComp.setForeground(list.getSelectionForeground());
				}
				else
				{
					aComp.setBackground(list.getBackground());
					aComp.setForeground(list.getForeground());
				}
			}
			else
			{
				// With no list to take colours from, the component's current background is
				// shifted, so each repeated render darkens or brightens it further.
				if (isSelected)
				{
					aComp.setBackground(aComp.getBackground().darker());
				}
				else
				{
					aComp.setBackground(aComp.getBackground().brighter());
				}
			}
			return aComp;
		}
		else if(value instanceof Color){
			setBackground( (Color) value);
			return this;
		}

		// Icon values also go through the superclass call, so the text, colours and border left
		// from the previous cell are reset.
		if(value instanceof Icon){
			super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);	
		}else if(value instanceof CIcon){
			super.getListCellRendererComponent(list,new IconAdapter((CIcon) value),index,isSelected,cellHasFocus);
		}else{
			super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);	
		}
			
		return this;		
	}
}
