package com.melsanor.gui.swing;

import com.melsanor.gui.CPanel;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Panel that also serves as a CPanel; it records border-layout placement on ToolBarTabbedPanel
 * children.
 */
class SwingPanel extends JPanel implements CPanel
{
	// ///////////////////////////////////////////////////////////////
	// SwingPanel Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Default Constructor
	 */
	SwingPanel()
	{
		super();
	}

	/**
	 * Constructor for swing layout manager
	 * 
	 * @param layout The panel layout
	 */
	SwingPanel(LayoutManager layout)
	{
		super(layout);
	}

	// ///////////////////////////////////////////////////////////////
	// SwingPanel Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public void setBorder(CBorder border)
	{
		super.setBorder((Border) border);
	}

	@Override
	public void repaint()
	{
		// Routes the no-argument repaint through the size check below.
		repaint(0L);
	}

	@Override
	public void repaint(long tm)
	{
		Dimension size = this.getSize();
		// A panel with zero width or height requests no repaint at all.
		if ((size.width > 0) && (size.height > 0))
		{
			this.repaint(tm, 0, 0, size.width, size.height);
		}
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		// The child is added first so the preferred location is recorded on a panel that already
		// belongs to this one.
		super.addImpl(comp, constraints, index);
		if (comp instanceof ToolBarTabbedPanel && (constraints != null))
		{
			applyLayoutConstraint((ToolBarTabbedPanel) comp, constraints);
		}
	}

	/**
	 * Helper method to apply a border layout constraint to a ToolBarTabbedPanel. The constraint is a border layout
	 * position name: "North", "South", "West", "East", or "First", "Last", "Before", "After".
	 * 
	 * @param toolBarTabbedPanel The tabbed panel we're going to set a preferred location for.
	 * @param constraints A constant defining a desired preferred location.
	 */
	private void applyLayoutConstraint(ToolBarTabbedPanel toolBarTabbedPanel, Object constraints)
	{
		// Only the listed names match. Other strings, such as "Center", and non-String constraints
		// leave the location unchanged.
		if ("North".equals(constraints) || "First".equals(constraints))
		{
			toolBarTabbedPanel.setPreferredLocation('n');
		}
		else if ("South".equals(constraints) || "Last".equals(constraints))
		{
			toolBarTabbedPanel.setPreferredLocation('s');
		}
		else if ("West".equals(constraints) || "Before".equals(constraints))
		{
			toolBarTabbedPanel.setPreferredLocation('w');
		}
		else if ("East".equals(constraints) || "After".equals(constraints))
		{
			toolBarTabbedPanel.setPreferredLocation('e');
		}
	}
}
