package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;

/**
 * Prompts user to select a block to make active to edit.
 *
 */
public class BlockSelectDialog extends VueBasicDialog
{
	private CComboBox blockCombo;

	/**
	 * Creates the instance of the block selection dialog.
	 * Creates the combo box.
	 *
	 * @param parent the parent of the dialog, may be a dialog
	 *               or a frame.
	 */
	public BlockSelectDialog(Window parent)
	{
		super(parent, "SELBLOCK", false);

		createBlockCombo();
	}

	/**
	 * Creates the combo
	 */
	protected void createBlockCombo()
	{
		blockCombo = GUIFactory.createComboBox();
		// At most three blocks are shown at once before the combo scrolls.
		blockCombo.setMaximumRowCount(3);
	}

	/**
	 * Build the Block selection dialog.
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();

		CPanel panel = GUIFactory.createPanel(new BorderLayout());
		panel.setBorder(
			GUIFactory.createEmptyBorder(new Insets(0, 0, 50, 0)));
		panel.add((Component) blockCombo);
		addToCenter(panel);
	}

	/**
	 * Adds the drawing entry and the block names
	 * to the combo items.
	 *
	 * @param blocks the block list of the current
	 * 	file.
	 */
	public void populateBlocks(PAN_BLOCK[] blocks)
	{
		// Blocks after the last named one are dropped, but blank names before it are kept. This
		// keeps each combo index equal to the block index plus one.
		int nb = countNamedBlocks(blocks);

		// Index 0 is always the drawing entry, so block i sits at combo index i + 1.
		blockCombo.addItem(this.getResource("DRAWING"));
		for (int i = 0; i < nb; i++)
		{
			blockCombo.addItem(blocks[i].getName());
		}
	}

	/**
	 * Goes through the specified block list
	 * and finds the last block whose name is
	 * neither null nor blank.
	 *
	 * @param blockList the block list to
	 * 	seek.
	 * @return the index of that block plus one,
	 * 	or 0 if there is none.
	 */
	private int countNamedBlocks(PAN_BLOCK[] blockList)
	{
		int ret = 0;
		if (blockList != null)
		{
			for (int i = blockList.length - 1; i >= 0; i--)
			{
				String s = blockList[i].getName();
				if (s != null && s.trim().length() > 0)
				{
					ret = i + 1;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Set the selected block.
	 *
	 * @param i the combo index of the block, or -1 for the first entry.
	 */
	public void setSelectedBlock(int i)
	{
		if (i == -1)
		{
			// -1 selects the drawing entry at index 0.
			blockCombo.setSelectedIndex(0);
		}
		else
		{
			blockCombo.setSelectedIndex(i);
		}
	}

	/**
	 * Gets the selected block.
	 *
	 * @return the combo index of the selected block.
	 */
	public int getSelectedBlock()
	{
		return blockCombo.getSelectedIndex();
	}
}
