/*
 * Lets the user pick one stamp from a list of names and choose whether it may be resized, with
 * resizing available only for stamps whose entry in the parallel resizeAllowed array is true.
 * buildDialog fills the combo and sets the check box for the first stamp, itemStateChanged keeps
 * the check box in step as the selection moves, and buttonAction records the outcome before
 * closing, which callers then read through getChosenIndex and isResizeEnabled.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class IntelliStampDialog extends VueBasicDialog implements ItemListener
{
	private CComboBox stampCombo = GUIFactory.createComboBox();

	private CCheckBox resizeCheckBox = null;
	
	private String[] stampNames = null;

	/**
	 * Set from the combo by the first button and on each selection event, and set to -1 only by
	 * the second button.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Read by combo index, so it needs at least as many entries as stampNames.
	 */
	private boolean[] resizeAllowed = null;
	
	/**
	 * Check box state to restore when the selection moves from a stamp that forbids resizing back
	 * to one that allows it.
	 */
	private boolean lastResizeState = true;
	
	private static final String[] BUTTON_LABELS = { "OK", "CANCEL" };
	
	public IntelliStampDialog(Window parent, String[] stampNames, boolean[] resAllow)
	{
		super(parent, "INTELLISTAMP", BUTTON_LABELS, null, true);
		this.stampNames = stampNames;
		this.resizeAllowed = resAllow;
		this.setLocationRelativeTo(parent);
	}
	
	@Override
	protected void buildDialog()
	{
		super.buildDialog();
		CPanel tmp = buildBorderedPanel("INTELLISTAMP_CHOOSE_STAMP");
		tmp.add((Component) stampCombo);
		resizeCheckBox = buildCheckBox("INTELLISTAMP_ENABLE_RESIZING");
		CPanel mainPnl = GUIFactory.createPanel(new BorderLayout(10, 10));
		mainPnl.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		mainPnl.add((Component) tmp, BorderLayout.CENTER);
		mainPnl.add((Component) resizeCheckBox, BorderLayout.PAGE_END);
		populateStamps();
		addToCenter(mainPnl);
		resizeCheckBox.setSelected(true);
		// The listener is added before selecting index 0 so it is in place for later user
		// selections.
		stampCombo.addItemListener(this);
		// Selecting the first stamp again fires no item event, so the resizeButton's
		// appearance is set here to reflect whether resizing is enabled for
		// the default stamp
		if (resizeAllowed.length>0) 
		{
			stampCombo.setSelectedIndex(0);
			if (!resizeAllowed[0])
			{
				resizeCheckBox.setEnabled(false);
				resizeCheckBox.setSelected(false);
			}
		}
		pack();
	}
	
	@Override
	public void buttonAction(int which)
	{
		switch (which)
		{
			case 0: selectedIndex = stampCombo.getSelectedIndex();
					break;
			case 1: selectedIndex = -1;
					break;
		}
		close();
	}
	
	public int getChosenIndex()
	{
		return selectedIndex;
	}
	
	public boolean isResizeEnabled()
	{
		// Needs buildDialog to have run, since the check box is created there.
		return resizeCheckBox.isSelected();
	}
	
	private void populateStamps()
	{
		stampCombo.removeAllItems();
		for (int i=0; i<stampNames.length; i++)
			stampCombo.addItem(stampNames[i]);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			selectedIndex = stampCombo.getSelectedIndex();
			boolean canResize = resizeAllowed[selectedIndex];
			// Trace with stamp A allowed and B not: the user unchecks on A, picks B (state false
			// is saved, box disabled and cleared), then picks A again, so the box is enabled and
			// stays unchecked.
			if (canResize && !resizeCheckBox.isEnabled())
				resizeCheckBox.setSelected(lastResizeState);
			if (!canResize && resizeCheckBox.isEnabled())
				lastResizeState = resizeCheckBox.isSelected();
			resizeCheckBox.setEnabled(canResize);
			if (!canResize)
				resizeCheckBox.setSelected(false);
		}
	}
}
