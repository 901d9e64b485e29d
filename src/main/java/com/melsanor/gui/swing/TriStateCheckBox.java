package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class TriStateCheckBox extends JCheckBox implements CTriStateCheckBox
{
    /**
     * 0 unchecked, 1 checked, 2 filled; the base selected flag is true for both 1 and 2.
     */
    private int state;
    private boolean triStateEditMode = false;

    public TriStateCheckBox()
    {
        super();
        setState(0);
        // Only Basic-derived look and feels supply a default icon; otherwise no icon is set here.
        Icon icon = getDefaultIcon2();
        if(icon != null)
            super.setIcon(new TriStateIcon(icon));
    }

    /**
     * setState sets the three-states of this checkbox. The possible states
     * are 0 (unchecked), 1 (checked) and 2 (filled).
     */
    public void setState(int state)
    {
        // Between checked and filled the selection stays true and the model fires nothing, so the
        // change is fired here for the box to be painted anew.
        boolean filledChange = isSelected() && state != 0 && state != this.state;
        this.state = state;
        super.setSelected(this.state != 0);
        if(filledChange)
            fireStateChanged();
    }

    /**
     * getState returns the three-states of this checkbox. The possible states
     * are 0 (unchecked), 1 (checked) and 2 (filled).
     */
    public int getState()
    {
        return state;
    }

    /**
     * setSelected sets the selection status of this checkbox. This is really
     * a convenience function. The equivalent call is
     * <code>setState (b ? 1 : 0);</code>
     */
    public void setSelected(boolean b)
    {
        setState(b ? 1 : 0);
    }

    /**
     * A mouse click toggles the button model directly, so the stored state follows the selection
     * here when the two disagree.
     */
    protected void fireItemStateChanged(ItemEvent event)
    {
        if(isSelected() != (state != 0))
            state = isSelected() ? 1 : 0;
        super.fireItemStateChanged(event);
    }

    public void setTriStateEditMode(boolean enabled)
    {
        triStateEditMode = enabled;
    }

    public boolean isTriStateEditMode()
    {
        return triStateEditMode;
    }

    /**
     * Every icon is wrapped so state 2 can be drawn; null restores the look and feel default.
     */
    public void setIcon(Icon icon)
    {
        if(icon == null)
        {
            icon = getDefaultIcon2();
            if(icon != null)
                icon = new TriStateIcon(icon);
        } else
        if(!(icon instanceof TriStateIcon))
            icon = new TriStateIcon(icon);
        super.setIcon(icon);
    }

    private Icon getDefaultIcon2()
    {
        if(getUI() instanceof BasicRadioButtonUI)
            return ((BasicRadioButtonUI)getUI()).getDefaultIcon();
        else
            return null;
    }
	class TriStateIcon implements Icon
	{

		private Icon baseIcon;

		public TriStateIcon(Icon baseIcon)
		{
			this.baseIcon = baseIcon;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			baseIcon.paintIcon(c, g, x, y);
			// State 2 draws half-transparent light gray over the base icon (alpha 128 of 255).
			if(getState() == 2)
			{
				Color selectColor = Color.lightGray;
				Color fillColor = new Color(selectColor.getRed(), selectColor.getGreen(), selectColor.getBlue(), 128);
				g.setColor(fillColor);
				g.fillRect(x, y, baseIcon.getIconWidth(), baseIcon.getIconHeight());
			}
		}

		public int getIconWidth()
		{
			return baseIcon.getIconWidth();
		}

		public int getIconHeight()
		{
			return baseIcon.getIconHeight();
		}

	}

    public void setBorder( CBorder border ) {
        super.setBorder( (Border)border );
    }


    /**
     * Calls the superclass directly, so this icon is not wrapped and state 2 shows no fill.
     */
    public void setIcon(CIcon icon) {
        if (icon instanceof Icon) {
            super.setIcon((Icon)icon);
        }else{
            super.setIcon(new IconAdapter(icon));
        }
       
    }


    public CIcon getCIcon() {
        Icon ico = super.getIcon();
        if (ico == null) {
            return null;
        }
        if (ico instanceof CIcon) {
            return (CIcon)ico;
        }else{
            return new IconAdapter(ico);
        }
    }
    
    public void setCHorizontalAlignment(int newValue)
    {
        super.setHorizontalAlignment(SwingLabel.convertAlignment(newValue));
    }    
    
    public void setCVerticalAlignment(int newValue)
    {
        super.setVerticalAlignment(SwingLabel.convertAlignment(newValue));
    }
}
