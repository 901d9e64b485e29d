package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EntityPropertiesDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Displays the "Entity Properties Dialog".
 *
 */



public class EcadActionEntityProperties extends VueActionMultiMenu {

	private static final String[] menuKeys = {"ECAD_ENTITYPROPERTIES"};

	/**
	 * Holds the one open dialog; it is null when no dialog is showing, and onDialogClosing resets
	 * it.
	 */
	private EntityPropertiesDialog dialog = null;

	public EcadActionEntityProperties() {
		super(null, null, menuKeys, null);
		this.setItemView((byte) 0, 1);
		this.setModelListener(true); // listen for Vue model events.
		this.setMarkupListener(true); // listen for Vue2D markup events.
		this.setCollaborationEventListener(true); // listen for collaboration events.
	}

	/**
	 * Subclasses override this method to react to the selection of a menu choice or a button press, or when this action is executed from
	 * another piece of code such as another action.
	 * @param choice
	 *            the choice index selected by user, or the index of the button pressed by user. If this method is called indirectly by another
	 *            piece of code, this parameter defaults to zero.
	 */
	@Override
	public void choiceAction(int choice) {
		Vue2DEntity[] selected = null;        //Get selected Entity(s) & Open Dialog
		VueBean performer = getPerformer();
		if (performer.isEcadPage())
			selected = performer.getController().get2DController().getSelector().get();
		// Only one dialog at a time: when it is already showing, a new selection just retargets
		// it, and only the first selected entity is used.
		if (dialog != null && dialog.isShowing()) { // already opened, update selection
			if (selected != null && selected.length > 0) {
				dialog.setCurrentEntity(selected[0]);
			}
		} else { // not opened yet, open
			// Nothing opens when the selection is empty or the page is not an ECAD page.
			if (selected != null && selected.length > 0) {
				dialog = new EntityPropertiesDialog(getFrame());
				dialog.setCurrentEntity(selected[0]);
				addDialogListener(dialog);
				dialog.show();
			}
		}
	}

	/**
	 * Notifies this action that the dialog associated with it is closing.
	 */
	@Override
	protected void onDialogClosing() {
		// Dropping the reference lets the next choiceAction build a new dialog instead of
		// retargeting a closed one.
		dialog = null;
		setChoice(0, false);
		notifyDialogState(new DialogState(7, 1, null));	// alerting the parent to the change in this dialog's state
	}

	/**
	 * Handles a model event.
	 * @param event
	 *            the event being handled
	 */
	@Override
	public void onModelEvent(VueModelEvent event) {
		if (getPerformer().isEcadPage()) {
			switch (event.getType()) {
			case 9:
				setEnabledByCurrentState();
				break;
			case 32:
				// Runs the same path as a menu click, so an open dialog follows the new selection.
				choiceAction(0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 
	 * Calculates the appropriate enabling state of this menu based on the context of the document.
	 * 
	 */
	@Override
	protected void setEnabledByCurrentState() {
		if (isInClbModeAndViewLocked() || getPerformer() instanceof CompareVueBean) {
			setEnabled(false);
		} else {
			Vue2DEntity[] selected = null;
			VueBean performer = getPerformer();
			if (performer.isEcadPage())
				selected = performer.getController().get2DController().getSelector().get();
			// Enabled only for exactly one selected entity; multiple selections disable it even
			// though choiceAction would use the first.
			if (selected != null && selected.length == 1) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	}


	/**
	 * Handles collaboration event
	 * 
	 * @param event
	 */
	@Override
	public void onCollaborationEvent(CollaborationEvent event) {
		switch (event.getEvent()) {
			case 6:
			case 7:
			case 11:
			case 13:
				setEnabledByCurrentState();
				break;
			case 9:
				// Only locked clients mirror the controller's dialog; the parameter is an array of
				// two id pairs, the entity followed by an optional second entity.
				if (isInClbModeAndViewLocked() && ((RemoteModelEvent) event.getParameter()).getEvent() == 21) {
					// parameter contains pair of ids of entities 
					Object[] parameter =  (Object[]) ((RemoteModelEvent) event.getParameter()).getParameter();
					
					// A null parameter means the remote dialog was closed, so the local one closes
					// too.
					if (parameter == null) {
						if (dialog != null)
							dialog.close();
					} else {
						Object[] idc = (Object[]) parameter[0];
						Object[] idd = (Object[]) parameter[1];
						Vue2DEntity ece = null;
						Vue2DEntity ede = null;
						if (idc != null) {
							Vue2DController ctrl = getPerformer().getController().get2DController();
							// Each id pair is passed as two strings, index 0 then index 1, to
							// getEntity; the second entity is looked up only if the first pair
							// exists.
							ece = ctrl.getEntity((String) idc[0], (String) idc[1]);
							if (idd != null)
								ede = ctrl.getEntity((String) idd[0], (String) idd[1]);
						}	
						if (ece != null) {
							if (dialog == null) {
								dialog = new EntityPropertiesDialog(getFrame());
								dialog.setCurrentEntity(ece);
								// Dialogs opened on behalf of the controller are locked so the
								// client cannot change the selection.
								dialog.setSelectionLocked(true);
								addDialogListener(dialog);
								dialog.show();
							}
							if (dialog != null) {
								dialog.selectEntity(ece, ede);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	private void notifyDialogState(DialogState dialogState) {
		// Dialog state is broadcast only by the controller of a collaboration session.
		if (isInClbModeAndController()) {
			VueModelEvent vueModelEvent = new VueModelEvent(25, null, null, dialogState);
			getPerformer().getVueEventBroadcaster().notifyListeners(vueModelEvent);
		}
	}
}
