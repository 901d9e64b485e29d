/*
 * Batch variant of ConvertDialog. The input area is a multi-select file list with ADD and REMOVE
 * buttons, and output is treated as a directory. An overwrite checkbox is copied from the shared
 * options on load and written back on save.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.ListSelectionModel;

public class BatchConvertDialog extends ConvertDialog {

	private CList inputList;
	private CCheckBox overwriteCheckBox;

	public BatchConvertDialog(Window parentWindow) {
		super(parentWindow, "BATCH_CONVERT");
	}

	@Override
	protected CPanel buildInputPanel() {
		CPanel buttonPanel;

		CPanel inputPanel = buildBorderedPanel("INPUT_FILE_LIST");
		inputPanel.setLayout(new BorderLayout(10, 10));

		inputList = GUIFactory.createList();
		inputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		inputPanel.add((Component) GUIFactory.createScrollPane(inputList), BorderLayout.CENTER);

		buttonPanel = getSecondaryButtonPanel();
		inputPanel.add((Component) buttonPanel, BorderLayout.AFTER_LINE_ENDS);

		addButton(false, "ADD");
		addButton(false, "REMOVE");

		return inputPanel;
	}

	@Override
	protected CPanel buildRegionPanel() {
		CPanel overwritePanel = buildBorderedPanel("OVERWRITE_EXISTING_FILES");

		overwriteCheckBox = buildCheckBox("OVERWRITE");

		return overwritePanel;
	}

	private void createBaseConstraints() {
	}

	/**
	 * Removes every selected entry from inputList by copying the unselected values into a shorter
	 * array, then reselects near the first removed position. Example: values a,b,c,d with indices
	 * 1 and 2 selected leave a,d.
	 */
	private void createFillConstraints() {
		Object oldValues[];
		Object newValues[];
		int ii;
		int[] selectedIndexes = inputList.getSelectedIndices();

		if (selectedIndexes != null) {
			oldValues = inputList.getValues();

			newValues = new Object[oldValues.length - selectedIndexes.length];

			int sci = 0;
			for (ii = 0; ii < oldValues.length; ii++) {
				// sci counts the selected indices already passed, so ii - sci is the compacted
				// slot. This needs the selected indices in ascending order.
				if (!(sci < selectedIndexes.length && ii == selectedIndexes[sci])) {
					newValues[(ii - sci)] = oldValues[ii];
				} else {
					sci++;
				}
			}

			inputList.setListData(newValues);

			if (newValues.length > 0) {
				// Keeps the selection at the first removed slot, or one before it when that slot
				// is now past the end. Removing index 3 of four items selects index 2.
				if (selectedIndexes[0] < newValues.length) {
					inputList.setSelectedIndex(selectedIndexes[0]);
				} else {
					inputList.setSelectedIndex(selectedIndexes[0] - 1);
				}
			}
		}
	}

	@Override
	protected void updateFileLabels(boolean rebuild) {

	}

	@Override
	protected void loadAreaSelection() {
		overwriteCheckBox.setSelected(getOptions().isOverwrite());
	}

	@Override
	protected void saveAreaSelection() {
		getOptions().setOverwrite(overwriteCheckBox.isSelected());
	}

	@Override
	protected boolean isDirectoryMode() {
		// Output is a directory, in line with the SPECIFY_DIR prompt below.
		return true;
	}

	@Override
	protected String getSpecifyFileMessage() {
		return getResource("SPECIFY_DIR");
	}
}
