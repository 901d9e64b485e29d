package com.melsanor.ecadaction;

import com.melsanor.ecadaction.dialogs.AscendHierarchyDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Follows a page link back to its source or target page.
 *
 */

public class EcadActionFollowLink extends VueActionMultiMenu {

	private static final int ASCEND_CHOICE = 0;

	private static final int DESCEND_CHOICE = 1;

	private static final String menuKeys[] = { "ECAD_ASCENDHIERARCHY", "ECAD_DESCENDHIERARCHY" };

	private static final String menuLabels[] = { "Ascend", "Descend" };

	/**
	 * Constructs the action and adds the necessary listeners.
	 */
	public EcadActionFollowLink() {
		super(null, null, menuKeys, menuLabels);
		setItemView((byte) 0, 1);
		setModelListener(true); // listen for Vue model events.
		setMarkupListener(true); // listen for Vue2D markup events.
		setCollaborationEventListener(true); // listen for collaboration events.
	}

	/**
	 * Subclasses override this method to react to the selection of a menu choice or a button press, or when this action is executed from another piece of code such as another action.
	 * @param choice
	 *            the choice index selected by user, or the index of the button pressed by user. If this method is called indirectly by another piece of code, this parameter defaults to zero.
	 */
	@Override
	public void choiceAction(int choice) {
		switch (choice) {
		case ASCEND_CHOICE:
			ascendHierarchy();
			break;
		case DESCEND_CHOICE:
			descendHierarchy();
			break;
		default:
			break;
		}
	}

	/**
	 * Ascends the hierarchy by selecting a parent page. Displays a dialog box to let the user chose a parent page if more than one is available.
	 */
	private void ascendHierarchy() {
		Vue2DEntity pageEntity = findPageEntity();
		if (pageEntity != null) {
			String parentPagesValue = (String) pageEntity.getAttribute("Parent Pages");
			// Now parse through the parent pages value tokenizing past return characters
			// and adding the page number to the vector.
			StringTokenizer st = new StringTokenizer(parentPagesValue != null ? parentPagesValue : "", "\r");
			Vector pageNumbers = new Vector();
			for (; st.hasMoreTokens();) {
				Integer pageNumber = null;
				try {
					pageNumber = new Integer(st.nextToken());	/* Retrieve all the parent pages */
				} catch (NumberFormatException e) {
					Messages.error("Failed to parse the parent pages: ", e);
				}
				// Insure that we do not add the same page number twice.
				if (pageNumber != null && !pageNumbers.contains(pageNumber)) {
					pageNumbers.addElement(pageNumber);
				}
			}
			int pageArray[] = new int[pageNumbers.size()];
			for (int i = 0; i < pageArray.length; i++) {
				pageArray[i] = ((Integer) pageNumbers.elementAt(i)).intValue();
			}
			// One parent opens directly; several let the user choose; none does nothing.
			if (pageArray.length == 1) {
				// The selection is cleared before the page switch so no entity stays selected from
				// the old page.
				clearSelection();
				getPerformer().setPage(pageArray[0]);
			}
			else if (pageArray.length > 1) {
				AscendHierarchyDialog dialog = new AscendHierarchyDialog(getFrame());
				dialog.setPageNumbers(pageArray);
				dialog.show();
				if (dialog.getResult()) {
					int pageNumber = dialog.getSelectedPageNumber();
					clearSelection();
					getPerformer().setPage(pageNumber);
				}
			}
		}
	}

	/**
	 * Clear the 2d selection and highlight.
	 */
	private void clearSelection() {
		getPerformer().getController().get2DController().getSelector().set(null, null);
		getPerformer().getController().get2DController().getHighlight().set(null);
	}

	/**
	 * Enumerates the Page entities of the document and returns the first one; returns null if none can be found.
	 * @return page entity or null
	 */
	private Vue2DEntity findPageEntity() {
		PageEntityEnumerator enumerator = new PageEntityEnumerator();
		enumerator.addType("Page");
		getPerformer().getController().get2DController().enumEntities(enumerator);
		Vector pageEntities = enumerator.getEntities();
		Vue2DEntity entity = null;
		if (pageEntities != null && pageEntities.size() > 0) {
			// Only the first Page entity is used; the enumerator gathers entities in no fixed
			// order.
			entity = (Vue2DEntity) pageEntities.elementAt(0);
		}
		return entity;
	}

	/**
	 * Descends the hierarchy by going to the page named in the "Target Page" attribute of the single selected entity.
	 */
	private void descendHierarchy() {
		Vue2DEntity selectedEntity[] = null;
		VueBean performer = getPerformer();
		if (performer.isEcadPage())
			selectedEntity = performer.getController().get2DController().getSelector().get();
		if (selectedEntity != null && selectedEntity.length == 1) {
			Object childPageValue = selectedEntity[0].getAttribute("Target Page");
			// Only an Integer "Target Page" is followed, although enabling needs just a non-null
			// value, so other types leave the choice enabled but inactive.
			if (childPageValue != null && childPageValue instanceof Integer) {
				int childPageNumber = ((Integer) childPageValue).intValue();
				clearSelection();
				performer.setPage(childPageNumber);
			}
		}
	}

	/**
	 * Handles a model event.
	 * @param event
	 *            the event being handled
	 */
	@Override
	public void onModelEvent(VueModelEvent event) {
		switch (event.getType()) {
		// Type 3 falls through on purpose and is treated like 9.
		case 3:

		case 9:
			// Refreshes enabling/disabling of options.
			setEnabledByCurrentState();
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * Calculates the appropriate enabling state of this menu based on the context of the document.
	 * 
	 */
	@Override
	protected void setEnabledByCurrentState() {
		VueBean performer = getPerformer();
		if (isInClbModeAndViewLocked() || !performer.isEcadPage()) {
			setEnabled(false);
		} else {
			Vue2DEntity selectedEntity[] = null;
			selectedEntity = performer.getController().get2DController().getSelector().get();
			if (selectedEntity != null) {
				if (selectedEntity.length == 1 && selectedEntity[0].getAttribute("Target Page") != null) {
					setEnabledChoice(DESCEND_CHOICE, true);
				} else {
					setEnabledChoice(DESCEND_CHOICE, false);
				}
			}
			else {
				setEnabledChoice(DESCEND_CHOICE, false);
			}
			// Ascend depends only on a Page entity being present, not on the selection. It does
			// not check that the entity has a "Parent Pages" attribute.
			if (findPageEntity() != null) {
				setEnabledChoice(ASCEND_CHOICE, true);
			} else {
				setEnabledChoice(ASCEND_CHOICE, false);
			}
		}
	}

	/**
	 * Inner class to enumerate the Page entities in this document.
	 */
	class PageEntityEnumerator implements Vue2DEntityEnumerator {

		Vector entitynames;

		Vector types;

		public PageEntityEnumerator() {
			super();
			entitynames = new Vector(); // collects the entities in an unknown order.
			types = new Vector(); // restrict the selection only to the types that have been registered here.
		}

		/**
		 * Returns the number of types to iterate through, or -1 to specify all.
		 * @return the number of types that have been added, or -1 if none were added.
		 */
		@Override
		public int getNumTypes() {
			// With no registered types, -1 asks the controller to enumerate every type.
			if (types.size() > 0)
				return types.size();
			return -1; // -1 means use all types
		}

		/**
		 * Adds a new type to the list of types to retrieve.
		 * @param type
		 *            the type to add
		 */
		public void addType(String type) {
			types.addElement(type);
		}

		/**
		 * Returns the number of [sub] entities to iterate through, or -1 to specify all.
		 * @param rootname
		 *            the parent name of the specified sub entity type.
		 * @return the number of [sub] entities to iterate through, -1 to specify all sub entities.
		 */
		@Override
		public int getNumEntities(String rootname) {
			// -1 asks for all sub-entities; getEntityName is then not expected to name individual
			// ones.
			return -1;
		}

		/**
		 * Returns the type of entity.
		 * @param i
		 *            the index of the added type to return.
		 * @return the type of entity.
		 */
		@Override
		public String getType(int i) {
			return (String) types.elementAt(i);
		}

		/**
		 * Returns the name of j-th sub-entity in this type.
		 * @param rootname
		 *            the parent name of the specified sub entity type.
		 * @param j
		 *            the j-th sub entity to return the name for.
		 * @return the name of j-th sub-entity in this type.
		 */
		@Override
		public String getEntityName(String rootname, int j) {
			return null;
		}

		/**
		 * Notifies the enumerator about the next entity, which is passed in as a parameter.
		 * @param entity
		 *            the current entity.
		 */
		@Override
		public void nextEntity(Vue2DEntity entity) {
			entitynames.addElement(entity); // store the entity for use later.
		}

		/**
		 * Gets the vector of collected entities.
		 * @return the vector.
		 */
		public Vector getEntities() {
			return entitynames;
		}

	}

}
