package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.MarkupActions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.Vector;

/**
 * Dialog listing the markups of the document, for the user to choose the markups to open. The
 * user may also start a new markup (OK with nothing chosen), delete markups, or import a markup
 * file from the local disk. In a collaboration session one markup is chosen and the user decides
 * whether its layers are merged into the session markup.
 */
public class MarkupSelectionDialog extends VueBasicDialog
{
	/**
	 * The order fixes the button indexes in buildDialog and buttonAction: 0 OK, 1 Cancel, 2 New, 3
	 * Delete, 4 Browse.
	 */
	private static final String[] BUTTON_KEYS = {
		"OK", "CANCEL", "NEW", "DELETE", "BROWSE"
	};
	private static final String[] COLUMN_KEYS = { "MARKUP_NAME" };
	/**
	 * The one column shows the CSI_DocName value of each markup.
	 */
	private static final String[] COLUMN_NAMES = { "CSI_DocName" };

	private final MarkupActions actions;
	private final PropertyTableModel markupModel = new PropertyTableModel();
	private CTable markupTable = null;
	private CCheckBox mergeCheckBox = null;

	private Property markupProperty = null;
	/**
	 * Empty until OK, New or Browse ends the dialog; empty means a new markup.
	 */
	private Property[] selectedMarkups = new Property[0];
	private boolean allowDelete = false;
	private boolean allowEdit = true;
	private boolean allowImport = true;
	private boolean allowBrowse = false;
	private boolean showPreviousVersions = false;
	private boolean multipleSelection = true;
	private boolean collaborationMode = false;
	private boolean readOnlyAllowed = true;

	/**
	 * @param owner the owner window
	 * @param actions the markup operations of the caller
	 */
	public MarkupSelectionDialog(Window owner, MarkupActions actions)
	{
		super(owner, "MARKUP_SELECTION", BUTTON_KEYS, null, true);
		this.actions = actions;
		setResizable(true);
	}

	public void setAllowDelete(boolean allow)
	{
		allowDelete = allow;
	}

	public void setAllowEdit(boolean allow)
	{
		allowEdit = allow;
	}

	public void setAllowImport(boolean allow)
	{
		allowImport = allow;
	}

	public void setAllowBrowse(boolean allow)
	{
		allowBrowse = allow;
	}

	/**
	 * @param show true to list every version of the markups, false for the latest version of each
	 */
	public void setShowPreviousVersions(boolean show)
	{
		showPreviousVersions = show;
	}

	/**
	 * @param multiple true to let the user check several markups
	 */
	public void setMultipleSelection(boolean multiple)
	{
		multipleSelection = multiple;
	}

	/**
	 * Consolidating opens several markups together; without it one markup is chosen.
	 */
	public void setConsolidationEnabled(boolean enabled)
	{
		// Consolidation only switches multiple selection.
		setMultipleSelection(enabled);
	}

	/**
	 * @param clb true in a collaboration session: the user also chooses whether to merge layers
	 */
	public void setCollaborationMode(boolean clb)
	{
		collaborationMode = clb;
	}

	/**
	 * @param allowed false to leave out the read-only markups
	 */
	public void setReadOnlyAllowed(boolean allowed)
	{
		readOnlyAllowed = allowed;
	}

	/**
	 * Lists the markups of a markup property (its "Markup" children).
	 */
	public void setMarkupProperty(Property markupProp)
	{
		markupProperty = markupProp;
		// A null property lists no markups.
		Property[] all = (markupProp != null) ? markupProp.getChildrenWithName("Markup") : null;
		Vector list = new Vector();
		if (all != null)
		{
			for (int i = 0; i < all.length; i++)
			{
				if (isListed(all[i], all, i))
					list.addElement(all[i]);
			}
		}
		Property[] markups = new Property[list.size()];
		list.copyInto(markups);
		markupModel.initialize(getResources(COLUMN_KEYS), COLUMN_NAMES, markups);
		// Check boxes appear only with multiple selection.
		markupModel.setCheckable(multipleSelection);
		// Before buildDialog there is no table; buildDialog sets the model then.
		if (markupTable != null)
		{
			markupTable.setModel(markupModel);
			markupTable.updateLayout();
		}
	}

	/**
	 * A read-only markup is left out unless allowed; an older version of a markup (an earlier
	 * entry of the same name) is left out unless previous versions are shown.
	 */
	private boolean isListed(Property markup, Property[] all, int index)
	{
		// The value is compared ignoring case, so "TRUE" also marks a markup read-only.
		if (!readOnlyAllowed && "true".equalsIgnoreCase(markup.getSinglePropertyValue("CSI_DocReadOnly")))
			return false;
		if (showPreviousVersions)
			return true;
		// The last entry of a name is the latest version: names A, B, A list B and the second A.
		// Markups without a name are always listed.
		String name = markup.getSinglePropertyValue("CSI_DocName");
		for (int j = index + 1; j < all.length; j++)
		{
			if (name != null && name.equals(all[j].getSinglePropertyValue("CSI_DocName")))
				return false;
		}
		return true;
	}

	@Override
	protected void buildDialog()
	{
		super.buildDialog();

		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10, true));
		markupTable = GUIFactory.createTable();
		// The selection mode follows multipleSelection as it is when the dialog is built; set it
		// before building.
		markupTable.setSelectionMode(multipleSelection ? 2 : 0);
		markupTable.setModel(markupModel);
		CPanel tablePanel = buildBorderedScrollable(markupTable, "MARKUPS");
		tablePanel.setPreferredSize(new Dimension(400, 200));
		panel.add((Component) tablePanel);

		if (collaborationMode)
		{
			mergeCheckBox = buildCheckBox("CLB_MERGELAYERS");
			// Checked by default; isCreateNew reports its state.
			mergeCheckBox.setSelected(true);
			panel.add((Component) mergeCheckBox);
		}
		addToCenter(panel, BorderLayout.CENTER);

		// Button indexes as in BUTTON_KEYS.
		getActionButtons()[2].setVisible(allowEdit);
		getActionButtons()[3].setVisible(allowDelete);
		// Delete is shown when allowed, but enabled only when editing is allowed.
		getActionButtons()[3].setEnabled(allowEdit);
		// One button serves both import and browse.
		getActionButtons()[4].setVisible(allowImport || allowBrowse);
	}

	@Override
	protected void buttonAction(int which)
	{
		switch (which)
		{
		case 0:
			selectedMarkups = getChosenMarkups();
			// OK with nothing chosen does nothing and leaves the dialog open.
			if (selectedMarkups.length == 0)
				return;
			setResult(true);
			close();
			break;
		case 1:
			setResult(false);
			close();
			break;
		case 2:
			// no markup chosen: the caller creates a new markup
			selectedMarkups = new Property[0];
			setResult(true);
			close();
			break;
		case 3:
			deleteChosenMarkups();
			break;
		case 4:
			// browse is public and may run while the dialog is hidden; only a visible dialog is
			// closed.
			if (browse() && isVisible())
				close();
			break;
		default:
			break;
		}
	}

	private Property[] getChosenMarkups()
	{
		if (multipleSelection)
		{
			Property[] checked = markupModel.getCheckedProperties();
			// Checked markups come first; with none checked, the selected rows are used.
			if (checked != null && checked.length > 0)
				return checked;
		}
		Property[] all = markupModel.getProperties();
		int[] rows = (markupTable != null) ? markupTable.getSelectedRows() : null;
		// Before buildDialog there is no table, so nothing is chosen.
		if (rows == null || all == null)
			return new Property[0];
		Property[] chosen = new Property[rows.length];
		for (int i = 0; i < rows.length; i++)
			chosen[i] = all[rows[i]];
		return chosen;
	}

	private void deleteChosenMarkups()
	{
		Property[] chosen = getChosenMarkups();
		if (chosen.length == 0)
			return;
		Property updated = actions.deleteMarkups((Component) this, chosen, true);
		// When deleteMarkups returns null, the markup list is fetched again, so the table always
		// shows the list after deletion.
		setMarkupProperty((updated != null) ? updated : actions.getMarkupProperty(true));
	}

	/**
	 * Lets the user choose a markup file on the local disk; it becomes the chosen markup, as an
	 * "IMPORT" property holding its path.
	 *
	 * @return true if a file was chosen
	 */
	public boolean browse()
	{
		FileDialog fd = buildFileDialog("BROWSE", FileDialog.LOAD);
		fd.setVisible(true);
		// A cancelled file dialog leaves the choice and the result unchanged.
		if (fd.getFile() == null)
			return false;
		// The directory and the file name are joined into one path.
		String path = new File(fd.getDirectory(), fd.getFile()).getPath();
		selectedMarkups = new Property[] { new Property("IMPORT", path) };
		setResult(true);
		return true;
	}

	/**
	 * @return the chosen markups; empty for a new markup
	 */
	public Property[] getSelectedMarkups()
	{
		return selectedMarkups;
	}

	/**
	 * @return the markup property of the document the markups were chosen from
	 */
	public Property getSelectedDocument()
	{
		return markupProperty;
	}

	/**
	 * @return true if the layers of the chosen markup are merged into the session markup
	 */
	public boolean isCreateNew()
	{
		// Always false outside collaboration mode, where there is no check box.
		return mergeCheckBox != null && mergeCheckBox.isSelected();
	}
}
