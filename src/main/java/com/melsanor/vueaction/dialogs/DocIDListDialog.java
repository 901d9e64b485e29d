package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.EventObject;

import javax.swing.ListSelectionModel;

/**
 * Dialog to select a list of documents.
 */
public class DocIDListDialog extends DocumentBrowseDialog implements CListSelectionListener
{
	/** Names of action buttons */
	public static final String[] ACTION_BUTTONS = new String[] { "OK", "CANCEL", "REMOVE", "ADD" };

	private DocID[] docIds;
	private String labelKey;
	private CList docList;
	private CScrollPane scrollPane;
	private CLabel label;
	private String approveButtonText = null;

	/**
	 * Constructor.
	 * @param window parent dialog
	 * @param dlgTitle dialog title
	 * @param labelKey resource key for label above list box
	 * @param docIds document list to initialize box with
	 */
	public DocIDListDialog(Window window, String dlgTitle, String labelKey, DocID[] docIds)
	{
		this(window, dlgTitle, labelKey, ACTION_BUTTONS, docIds);
	}

	/**
	 * Constructor.
	 * @param window parent dialog
	 * @param dlgTitle dialog title
	 * @param labelKey resource key for label above list box
	 * @param buttonLabels button labels to use
	 * @param docIds document list to initialize box with
	 */
	public DocIDListDialog(Window window, String dlgTitle, String labelKey, String[] buttonLabels,
		DocID[] docIds)
	{
		// The browse list is built here, before buildDialog runs, so the label and list exist when
		// the layout is assembled.
		super(window, dlgTitle, buttonLabels, null, true);
		setMultiSelectionEnabled(true);
		this.labelKey = labelKey;
		this.docIds = docIds;
		getBrowseDMSList();
	}

	/**
	 * {@inheritDoc}
	 */
	public void addDocID(com.melsanor.core.DocID docID)
	{
		// After every add the list box is rebuilt from selectedDocIDs, so the display stays in
		// step with the selection.
		super.addDocID(docID);
		browseDMSDocuments();
	}

	/**
	 * {@inheritDoc}
	 */
	public void addDocIDs(com.melsanor.core.DocID[] docIDs)
	{
		super.addDocIDs(docIDs);
		browseDMSDocuments();
	}

	private void getBrowseDMSList()
	{
		label = GUIFactory.createLabel(getResource(labelKey));
		docList = GUIFactory.createList();
		docList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		docList.addListSelectionListener(this);
		scrollPane = GUIFactory.createScrollPane(docList);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		scrollPane.setOpaque(true);
	}

	/**
	 * Builds the GUI for the dialog.
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		if (!isUniversalChooserEnabled())
		{
			buildDMSButtons();
		}
		CPanel panel = GUIFactory.createPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		if (label != null)
		{
			c.insets.bottom = 10;
			panel.add((Component) label, c);
			c.insets.bottom = 0;
		}
		c.gridy = 1;
		panel.add((Component) scrollPane, c);
		addToCenter(panel);
		// Sets a name on the accept button. null keeps the current label, else the
		// label is set to the given text
		try
		{
			// The first build records the current button text; when a text was set beforehand, it
			// is applied to button 0 instead.
			if (approveButtonText == null)
			{
				approveButtonText = (getActionButtons()[0]).getText();
			}
			else
			{
				(getActionButtons()[0]).setText(approveButtonText);
			}
		}
		catch (Exception ex)
		{
			Messages.error("Unexpected error while building the dialog.",ex);
		}
		// Initial documents are added only after the layout exists, because adding refreshes
		// docList and the remove button.
		chooseLocalFiles();
	}

	private void chooseLocalFiles()
	{
		if (docIds != null && docIds.length > 0)
		{
			addDocIDs(docIds);
		}
		browseDMSDocuments();
	}

	private void browseDMSDocuments()
	{
		String[] list = new String[selectedDocIDs.size()];
		for (int i = 0; i < selectedDocIDs.size(); i++)
		{
			DocID docID = (DocID) selectedDocIDs.elementAt(i);
			String s = docID.getDocName();
			// Shows the document name if there is one; otherwise the DMS ID for DMS documents, or
			// the original URL.
			list[i] = s != null ? s : (docID.isDMS() ? docID.getDMSDocID() : docID
				.getOriginalUrl());
		}
		docList.setListData(list);
		// A null event simply re-evaluates the remove button after the list changes.
		valueChanged(null);
	}

	/**
	 * Handles button press events.
	 * @param buttonID button ID
	 */
	protected void buttonAction(int buttonID)
	{
		switch (buttonID)
		{
			case 0:
				setResult(true);
				close();
				break;
			case 1:
				close();
				break;
			case 2: // remove button pressed
			{
				int[] indexes = docList.getSelectedIndices();
				if (indexes != null && indexes.length > 0)
				{
					// Removes from the highest index down, so earlier removals do not shift the
					// indices still to be removed.
					for (int i = indexes.length - 1; i >= 0; i--)
					{
						selectedDocIDs.removeElementAt(indexes[i]);
					}
					browseDMSDocuments();
				}
			}
				break;
			case 3: // add button pressed
			{
				UniversalFileDialog dlg = getUniversalFileChooser();
				if (dlg != null)
				{
					DocID[] docIDs = dlg.openDocuments();
					if (docIDs != null && docIDs.length > 0)
					{
						addDocIDs(docIDs);
					}
				}
				else
				{
					// When no universal chooser is available, a single document is picked through
					// FileOpenDialog.
					FileOpenDialog fd = new FileOpenDialog(this);
					fd.getBrowseDMSList();
					fd.show();
					if (fd.getResult())
					{
						DocID docID = fd.getSelectedDocID();
						if (docID != null)
						{
							addDocID(docID);
						}
					}
				}
			}
				break;
			default:
				super.buttonAction(buttonID);
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void valueChanged(EventObject e)
	{
		int index = docList.getSelectedIndex();
		// Remove (button 2) is enabled only while at least one item is selected.
		getActionButtons()[2].setEnabled(index >= 0);
	}

	/**
	 * Sets the text of the accept button. null keeps the current label.
	 * @param approveButtonText may be null.
	 */
	public void setApproveButtonText(String approveButtonText)
	{
		this.approveButtonText = approveButtonText;
	}

	/**
	 * Returns the text of the accept button.
	 * @return label may be null
	 */
	public String getApproveButtonText()
	{
		return this.approveButtonText;
	}
}
