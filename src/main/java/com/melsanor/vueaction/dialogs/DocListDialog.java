/*
 * Shows a fixed set of document IDs as names in a single-selection list and reports one chosen
 * document. The constructor stores the IDs and builds the list. buildDialog adds either a
 * universal-chooser browse button or the DMS buttons, then fills the list. Selecting a row enables
 * the first action button. A document picked by browsing, or added through the inherited actions,
 * confirms the dialog and closes it at once.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CList;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.ListSelectionModel;

public class DocListDialog extends DocumentBrowseDialog implements CListSelectionListener {

	public static final String[] buttonLabels = { "OK", "CANCEL" };

	private DocID[] docIds = null;
	private CList list = null;
	private CScrollPane scrollPane = null;
	private DocID selectedDocID = null;
	private DocID chosenDocID = null;

	public DocListDialog(Window parent, String title, DocID[] docIDs) {
		this(parent, title, buttonLabels, docIDs);
	}

	public DocListDialog(Window parent, String title, String[] buttonLabels, DocID[] docIDs) {
		super(parent, title, buttonLabels, null, true);

		// A null or empty array leaves docIds null, so no list entries are created.
		if (docIDs != null && docIDs.length > 0) {
			this.docIds = docIDs;
		}

		setMultiSelectionEnabled(true);

		getBrowseDMSList();
	}

	private void getBrowseDMSList() {
		list = GUIFactory.createList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		scrollPane = GUIFactory.createScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		scrollPane.setOpaque(true);
	}

	@Override
	protected void buildDialog() {
		super.buildDialog();
		if (isUniversalChooserEnabled()) {
			super.addBrowseButton();
		} else {
			super.buildDMSButtons();
		}
		addToCenter(scrollPane);

		chooseLocalFiles();
	}

	private void chooseLocalFiles() {

		super.addDocIDs(docIds);
		if (docIds != null) {
			String[] docNames = new String[docIds.length];
			for (int i = 0; i < docIds.length; i++) {
				DocID docID = docIds[i];
				String name = docID.getDocName();
				if (name == null) {
					// Without a document name, a DMS document shows its DMS ID and any other
					// document shows its original URL.
					name = (docID.isDMS() ? docID.getDMSDocID() : docID.getOriginalUrl());
				}
				docNames[i] = name;
			}
			list.setListData(docNames);
		}
		// Runs the selection handler with no event, so the first button's state matches the new
		// list contents.
		valueChanged(null);
	}

	@Override
	public void dialogAction(ActionEvent evt) {
		Object source = evt.getSource();

		if (isUniversalChooserEnabled() && source == browseButton) {
			DocID docID = getUniversalFileChooser().openDocument();
			if (docID != null) {
				selectedDocID = docID;
				setResult(true);
				close();
			}
		} else {
			// Cleared first so that only a document added through onDocIDAdded during this
			// delegated call confirms the dialog.
			chosenDocID = null;
			super.dialogAction(evt);
			if (chosenDocID != null) {
				setResult(true);
				selectedDocID = chosenDocID;
				close();
			}
		}
	}

	@Override
	protected void onDocIDAdded(DocID docId) {
		super.onDocIDAdded(docId);
		chosenDocID = docId;

	}

	@Override
	public void valueChanged(EventObject e) {
		if (list.getSelectedIndex() != -1) {
			// The list row index is used directly on the inherited selectedDocIDs, so both must
			// hold the documents in the same order.
			selectedDocID = (DocID) selectedDocIDs.get(list.getSelectedIndex());
			getActionButtons()[0].setEnabled(true);
		} else {
			selectedDocID = null;
			getActionButtons()[0].setEnabled(false);
		}
	}

	@Override
	public DocID getSelectedDocID() {
		// Null unless the dialog ended with a positive result.
		return getResult() ? selectedDocID : null;
	}

	@Override
	public DocID[] getSelectedDocIDs() {
		return getResult() ? new DocID[] { selectedDocID } : null;
	}

}
