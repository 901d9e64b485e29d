package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MRUModel;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * This action class inserts the Most recently used list into the menu heirarchy.
 */


public class VueActionFileMRU extends VueActionAbstractMenu implements Observer {
	//---------------------------------------------------------
	// variables
	//---------------------------------------------------------
	private String menuLabel = ""; //$NON-NLS-1$
	/**
	 * Holds the menu items with the most recent first; it is null while no menu is attached and
	 * starts with one placeholder item.
	 */
	private Vector menuItems = null; // all items on the menu (MenuItems).
	private CMenu menu = null;
	private int menuInsertIndex = 0;
	//--- Persistence ---
	private static final int DEFAULT_LIST_SIZE = 4;
	private static final int DEFAULT_NAME_SIZE = 30;

	private static final String RECENT_FILE_LIST_SECTION = "Recent File List"; //$NON-NLS-1$
	private static final String FILE_SECTION = "File"; //$NON-NLS-1$
	private static final String LIST_SIZE_KEY = "ListSize"; //$NON-NLS-1$
	private static final String NAME_SIZE_KEY = "NameSize"; //$NON-NLS-1$
	private int listSize = DEFAULT_LIST_SIZE;
	private int nameSize = DEFAULT_NAME_SIZE;
	private static final String DOCNAME_KEY = "Docname"; //$NON-NLS-1$
	private static final String DOC_ID_KEY = "Doc ID"; //$NON-NLS-1$

	//================================
	// methods
	//================================
	public VueActionFileMRU() {
		super();
		// Despite its name, this loads the placeholder label into menuLabel.
		isButtonTextDisplayed();
	}//VueActionFileMRU()

	public void addViewToContext(Object viewContext, String location) {
		if (viewContext instanceof CMenu) {
			// Setup runs only on the first menu attach; later attaches just re-add the existing
			// items.
			if (null == menuItems) {
				registerContext(viewContext);
				menuItems = new Vector();
				// Register Observer
				Util.getMRUModel(getFrame()).addObserver(this);

				CMenuItem temp = GUIFactory.createMenuItem();
				listSize = getProfile().getInteger(RECENT_FILE_LIST_SECTION, LIST_SIZE_KEY, DEFAULT_LIST_SIZE);
				nameSize = getProfile().getInteger(RECENT_FILE_LIST_SECTION, NAME_SIZE_KEY, DEFAULT_NAME_SIZE);
				String menuLabelShort = MRUModel.createShortName(menuLabel, nameSize);
				temp.setName(menuLabel);
				setupAbstractButton(temp, menuLabelShort, null, null);
				menuItems.addElement(temp);
				loadRecentFromProfile();
			}
			menu = (CMenu)viewContext;
			// Items are inserted after whatever the menu already holds; reorderMenuItems relies on
			// this index.
			menuInsertIndex = menu.getItemCount();
			waitForActionLock();
		}
	}

	private void isButtonTextDisplayed() {
		menuLabel = loadResourceString("FILE_MRU"); //$NON-NLS-1$
	}

	public void removeViewFromContext(Object viewContext) {
		if (viewContext instanceof CMenu) {
			Util.getMRUModel(getFrame()).deleteObserver(this); //remove from Observable list
			CMenuItem temp = null;
			for (int i = 0; i < menuItems.size(); i++) {
				temp = (CMenuItem)menuItems.elementAt(i);
				temp.removeActionListener(this);
				removeComponentFromContext(viewContext, temp);
			}
			menuItems = null;
			menu = null;
		}
	}

	protected void setEnabled(boolean isEnabled) {
		CMenuItem temp = null;
		for (int i = 0; i < menuItems.size(); i++) {
			temp = (CMenuItem)menuItems.elementAt(i);
			temp.setEnabled(isEnabled);
		}//for
	}// setEnabled()

	public void actionPerformed(ActionEvent actEvent) {
		Object source = actEvent.getSource();
		//check
		if (!(source instanceof CMenuItem)) {
			return;
		}
		String menuName = ((CMenuItem)source).getName(); //*name contains docIDString
		// The placeholder item carries no action listener, and an empty name is ignored.
		if (menuName.equals("")) //$NON-NLS-1$
		{
			return;
		}
		getFrame().getVueController().setFile(DocID.parseDocID(menuName), true, false);
	}//actionPerformed()

	public void onFileEvent(VueEvent fileEvent) {

		if (getPerformer() == null) {
			return;
		}

		switch (fileEvent.getEvent()) {
		case 1:
		case 18:

			boolean goEnabled = true;

			// disable for a compare document
			if (getPerformer() instanceof CompareVueBean) {
				goEnabled = false;
			}

			else if (getPerformer().is3dPage()) {
				// disable if this is a compare model

				PAN_CtlCompareFile cmp = (PAN_CtlCompareFile)getPerformer().getController()
						.get3DController().getVueEntity().getEntityAttributes()
						.getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
				if (cmp != null
						&& cmp.getFirstSet() != null
						&& cmp
								.getSecondSet() != null) {
					goEnabled = false;
				}
			}

			setEnabled(goEnabled);

			break;
		case 4:
			DocID doc = getPerformer().getDocID();
			// DMS documents are never added to the recent list, and the same filter is applied on
			// load.
			if (doc != null && !doc.isDMS()) {
				doc = new DocID(doc);
				MRUModel mru = Util.getMRUModel(getFrame());

				// Add the doc ID to the MRU model
				// When that is done & the model is changed
				// the update() of this class is called which
				// then updates the menu by adding the doc to the
				// list of choices on the menu.

				mru.addDocID(doc);
				// Profile keys are numbered from 1 in model order, e.g. "Doc ID1" for the first
				// element.
				saveRecentToProfile(mru);
				// recordRecentDocument has already reordered menuItems through update(), so the
				// menu is rebuilt to match.
				reorderMenuItems();
			}

			break;
		default:
			break;
		}
	}// onFileEvent()

	//======================================
	// menu/item helper methods
	//======================================
	private void waitForActionLock() {
		CMenuItem temp = null;

		for (int i = 0; i < menuItems.size();) {
			temp = (CMenuItem)menuItems.elementAt(i);
			menu.add(temp);
			i++;
		}

	}// waitForActionLock

	private void saveRecentToProfile(MRUModel mru) {
		Enumeration elements = mru.elements();

		int count = 1;
		while (elements.hasMoreElements()) {
			DocID id = (DocID)elements.nextElement();
			getProfile().addString(RECENT_FILE_LIST_SECTION, DOC_ID_KEY + count, DocID.toDocIDString(id));

			count++;
		}
	}

	private void reorderMenuItems() {
		// re-order it.
		for (int i = 0; i < menuItems.size(); ++i) {
			final CMenuItem item = (CMenuItem)menuItems.elementAt(i);
			menu.remove(item);
			menu.insert(item, menuInsertIndex + i);
		}
	}

	private void loadRecentFromProfile() {
		// Entries load from the highest number to the lowest, so "Doc ID1" is added last and ends
		// up first in the model.
		for (int i = listSize; i > 0; --i) {
			final String docIdKey = DOC_ID_KEY + i;
			String docID = getProfile().getString(RECENT_FILE_LIST_SECTION, docIdKey, ""); //$NON-NLS-1$

			if (!docID.equals("")) //$NON-NLS-1$
			{
				final DocID id = DocID.parseDocID(docID);
				if (id != null && !id.isDMS()) {
					Util.getMRUModel(getFrame()).addDocID(id);
				}
			}
		}
    }

	private void recordRecentDocument(DocID id) {
		if (menuItems == null) // not in menu yet
		{
			return;
		}
		String newDocString = id.getOriginalUrl();
		String docName = id.getDocName();
		String itemDocString = null;
		CMenuItem temp = null;

		// move an already listed document to the top
		for (int i = 0; i < menuItems.size(); i++) {
			temp = (CMenuItem)menuItems.elementAt(i);
			// A DocID already listed moves to the front without creating a new item.
			if (temp.getName().equals(DocID.toDocIDString(id))) {
				menuItems.removeElement(temp);
				menuItems.insertElementAt(temp, 0);
				return;
			}//if
		}//for

		String menuLabelShort = MRUModel.createShortName(docName != null ? docName : newDocString, nameSize);

		// If there is no recent items, we need to replace default menuItem
		if (menuItems.size() == 1) {
			temp = (CMenuItem)menuItems.elementAt(0); //menuLabel
			if (temp.getName().equals(menuLabel)) {
				temp.setName(DocID.toDocIDString(id));
				temp.setText(menuLabelShort);
				temp.addActionListener(this);
				return;
			}
		}

		// When the list is full, the oldest item is reused as the newest, which keeps the count at
		// listSize.
		if (menuItems.size() == listSize) {
			//recycle menuItem
			temp = (CMenuItem)menuItems.elementAt(listSize - 1);
			menuItems.removeElement(temp);
			temp.setName(DocID.toDocIDString(id));
			temp.setText(menuLabelShort);
			menuItems.insertElementAt(temp, 0);
		} else {
			// Increasing menu size
			//allocate menu item
			temp = GUIFactory.createMenuItem();
			temp.setText(menuLabelShort);
			temp.setName(DocID.toDocIDString(id));//contain docIDString
			temp.addActionListener(this);
			menuItems.insertElementAt(temp, 0);
		}//if
	}//recordRecentDocument

	public void update(Observable o, Object arg) {
		// Check if it is Observer is MRUModel
		if (o != Util.getMRUModel(getFrame())) {
			return;
		}

		// check if it is for update
		if (!(arg instanceof DocID)) {
			return;
		}

		recordRecentDocument((DocID)arg);
	}
}//class VueActionFileMRU
