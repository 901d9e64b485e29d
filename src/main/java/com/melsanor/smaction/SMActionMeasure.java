package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.gui.CChangeListener;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.smaction.dialogs.MeasureLengthPage;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MeasureSurfacePage;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.hotspot.HotSpotListener;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Graphics;
import java.util.EventObject;

/**
 * Action to cause measuring to take place on a 3D page. The action manages the
 * measure dialog and applies measure events received from collaboration
 * sessions.
 */
public class SMActionMeasure extends VueActionMultiMenu implements
		CChangeListener, HotSpotListener {
	private static final String viewIds[] = new String[] {
			"SMVIEW_MEASURE",
			"SMVIEW_MEASURE_DISTANCE",
			"SMVIEW_MEASURE_ANGLE",
			"SMVIEW_MEASURE_ARC",
			"SMVIEW_MEASURE_MINDISTANCE",
			"SMVIEW_MEASURE_VERTEX",
			"SMVIEW_MEASURE_LENGTH",
			"SMVIEW_MEASURE_SURFACE" };

	/*
	 * Names of the measure menu choices.
	 */
	private static final String measureNames[] = new String[] { "Measure",
			"Distance", "Angle", "Arc", "MinDistance", "Vertex", "Length",
			"Surface" };

	// measure dialog that allows the user to choose other measuring options
	private MeasureDialog measureDialog = null;

	// Holds the page index selected when the dialog was last closed.
	private int selectedMeasureIndex = 0;

	// the entities selected before the dialog was opened
	private VueEntity[] savedSelection = null;

	// True while a conflicting operation suspends remote measure events.
	private boolean conflictSuspended = false;

	/**
	 * Constructor. Must set the viewIds to pass to our base class constructor.
	 */
	public SMActionMeasure() {
		super(null, viewIds, measureNames);
		setCheckboxes(true);
		setViewListener(true);
		setModelListener(true);
		setMarkupListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Open the dialog if it is not already open, otherwise select the given
	 * page. Any markup entity creation in progress is aborted.
	 */
	private void openMeasureDialog(boolean keepselection, int pageIndex) {

		// The selection is saved only on the first open, so closing restores the selection from
		// before the dialog.
		if (measureDialog == null) {
			// saving the current selection before opening the dialog
			savedSelection = getPerformer().getController().get3DController()
					.getSelector().get();

			measureDialog = new MeasureDialog(getFrame());
			addDialogListener(measureDialog);
			measureDialog.addChangeListener(this);

			// Make the HotSpotListener setup here when the measure dialog is
			// opened.
			HotSpotManager hotSpotManager = getHotSpotManager();
			if (hotSpotManager != null) {
				hotSpotManager.addHotSpotListener(this);
			}
			measureDialog.open(keepselection, pageIndex);
		} else if (!keepselection
				|| (measureDialog.getSelectedIndex() != pageIndex)) {
			measureDialog.setSelectedIndex(pageIndex);
		}

		setChoice(0, true);
		if (getMarkupBean() != null) {
			getMarkupBean().entityCreationAborted();
		}

		// Operation 2 on open pairs with operation 3 on close for feature 5.
		notifyOperationChanged(2, 5);
	}

	/**
	 * clear the flags for the measure dialog's selection when the dialog is
	 * closing.
	 */
	@Override
	protected void onDialogClosing() {
		// Choice 0 is cleared even when the dialog is already gone.
		setChoice(0, false);

		if (measureDialog == null) {
			return;
		}

		// releasing the hot spot once you close the measure dialog
		HotSpotManager hotSpotManager = getHotSpotManager();
		if (hotSpotManager != null) {
			hotSpotManager.removeHotSpotListener(this);
		}

		// saving the last selection in instance variable
		selectedMeasureIndex = measureDialog.getSelectedIndex();
		// Choice index is page index plus 1, as choice 0 is the main Measure menu; page 2 maps to
		// choice 3.
		setChoice(selectedMeasureIndex + 1, false);

		notifyOperationChanged(3, 5);

		// Restore the previous selection when closing the dialog
		getPerformer().getController().get3DController().getSelector()
				.set(savedSelection);
		savedSelection = null;
		measureDialog = null;
		if (getPerformer().is3dPage()) {
			// MeasureInfo(1, 2) has type 1 and command 2, which applyRemoteMeasure handles by
			// closing the dialog.
			notifyMeasureEvent(new MeasureInfo(1, 2));
		}
	}

	/**
	 * Close the measure dialog if it is open.
	 */
	private void closeMeasureDialog() {
		if (measureDialog == null) {
			return;
		}
		measureDialog.close();
	}

	/**
	 * Notify measure event.
	 * 
	 * @param measureInfo -
	 *          MeasureInfo object
	 */
	public void notifyMeasureEvent(MeasureInfo measureInfo) {
		// the selected page index, or -1 if the dialog is closed
		int index = -1;
		if (measureDialog != null) {
			index = measureDialog.getSelectedIndex();
		}
		// Slot 0 carries the page index, or -1 when the dialog is closed.
		measureInfo.addInfo(0, new Integer(index));
		VueModelEvent mevent = new VueModelEvent(11,
				null, null, measureInfo);
		getPerformer().getVueEventBroadcaster().notifyListeners(mevent);
	}

	/**
	 * Choice action. Opens the dialog or, if it is open, selects another page
	 * or closes it.
	 * 
	 * @param ci
	 *          Choice number. 0 toggles the dialog with the last used page,
	 *          others select page ci - 1.
	 */
	@Override
	public void choiceAction(int ci) {
		if (measureDialog == null) {
			if (ci == 0) { // The Measure menu.
				openMeasureDialog(false, selectedMeasureIndex);
				setChoice(selectedMeasureIndex + 1, true);
			} else {
				openMeasureDialog(false, ci - 1);
			}
		} else {
			// The current page choice is cleared before deciding whether to close or switch.
			setChoice(measureDialog.getSelectedIndex() + 1, false);
			// Choice 0, or the current page again, closes the dialog; with page 2 open, choice 3
			// closes it.
			if (ci == 0 || ci == (measureDialog.getSelectedIndex() + 1)) {
				// Choosing the current measure again closes the dialog.
				closeMeasureDialog();
			} else {
				measureDialog.setSelectedIndex(ci - 1);
			}
		}
	}

	/**
	 * Override onFileEvent to do things based on the current state of the
	 * measure.
	 * 
	 * @param ve
	 *          The vue event object to process for the given file event.
	 */
	@Override
	public void onFileEvent(VueEvent ve) {

		switch (ve.getEvent()) {

		case 1:
		case 18:
			// Enabled first, then narrowed by the current state.
			setEnabled(true);

			setEnabledByCurrentState();
			// In a compare view the open dialog is kept and told about the active view; otherwise
			// it is closed.
			if (getFrame().getActiveView() instanceof CompareFrame) {
				if (measureDialog != null) {
					measureDialog.getSelectedPage().onActiveView(ve);
				}
			} else {
				closeMeasureDialog();
			}
			break;

		case 6:
		case 19:
			closeMeasureDialog();
			setEnabled(false);
			break;

		default:
			// Do nothing, not needed or is not our business.
		}
	}

	/**
	 * Process paint events to draw the measure dialog's graphics on a 3D page.
	 * 
	 * @param ve
	 *          The vue event object to be processed.
	 */
	@Override
	public void onViewEvent(VueEvent ve) {
		if (getPerformer() == null || !getPerformer().is3dPage())
			return;
		switch (ve.getEvent()) {
		case 3011: {
			if ((measureDialog != null) && (measureDialog.isShowing())
					&& (ve.getSource() == getPerformer())
					&& (ve.getParameter() instanceof Graphics)) {
				measureDialog.draw((Graphics) ve.getParameter());
			}
		}
			break;

		default:
			super.onViewEvent(ve);
			break;
		}
	}

	/**
	 * A feature ID, used for notifications and avoiding conflicts between these
	 * features. Required by base class.
	 * 
	 * @return Feature ID.
	 */
	@Override
	protected int getFeature() {
		return 5;
	}

	/**
	 * On a conflict operation, we close our dialog and suspend remote measure
	 * events if the conflicting operation is 8.
	 * 
	 * @param opid
	 *          The operation ID.
	 */
	@Override
	protected void onConflictOpInvoked(int opid) {
		closeMeasureDialog();
		// Only operation 8 suspends remote measure events; any other operation clears the flag.
		conflictSuspended = (opid == 8);
	}

	/**
	 * While a conflicting operation is performing, we close our dialog and
	 * suspend remote measure events if the conflicting operation is 8.
	 * 
	 * @param opid
	 *          The operation ID.
	 */
	@Override
	protected void onConflictOpPerforming(int opid) {
		closeMeasureDialog();
		conflictSuspended = (opid == 8);
	}

	@Override
	protected void onConflictOpPerformed(int opid) {
		super.onConflictOpPerformed(opid);

		if (opid == 8) {
			// Only the end of operation 8 resumes remote measure events.
			conflictSuspended = false;
		}
	}

	/**
	 * Closes the measure dialog when markup features are created or updated.
	 * 
	 * @param me
	 *          The markup event to process.
	 */
	@Override
	public void onMarkupEvent(VueEvent me) {
		if (me.getEvent() == 12000
				|| me.getEvent() == 12001) {
			closeMeasureDialog();
		}
	}

	/**
	 * Called for model events. While the dialog is showing, entity, coordinate
	 * system and selection changes are passed to it; otherwise the base class
	 * handles the event.
	 */
	@Override
	public void onModelEvent(VueModelEvent ve) {
		if (getPerformer() == null || !getPerformer().is3dPage())
			return;
		if (measureDialog != null && measureDialog.isShowing()) {
			if (ve.getType() == 3) {
				measureDialog.onEntityChanged();
			} else if (ve.getType() == 21) {
				measureDialog.onCoordinateSystemChanged();
			} else if (ve.getType() == 9) {
				measureDialog.onSelectionChanged();
			}
		} else {
			super.onModelEvent(ve);
		}
	}

	/**
	 * When we get a state changed notification from the measure dialog, the
	 * menu choices are updated to the selected page.
	 * 
	 * @param e
	 *          The eventObject for the state change event.
	 */
	@Override
	public void stateChanged(EventObject e) {

		MeasureDialog dialog = measureDialog;

		if (dialog != null) {

			MeasurePage oldPage = dialog.getSelectedPage();

			/*
			 * Set all menu measure choices to false as the dialog state has just
			 * changed.
			 */
			for (int ii = 1; ii < measureNames.length; ++ii) {
				// Starts at 1 so choice 0, the open dialog state, is kept.
				setChoice(ii, false);
			}

			// The dialog updates first so the new selected index is read afterwards.
			dialog.stateChanged(e);

			setChoice(dialog.getSelectedIndex() + 1, true);

			/*
			 * Notify event to reset the measure event if the measure page has been
			 * changed away from a snap-capable page.
			 */
			if (isSnapCapablePage(oldPage)
					&& (!isSnapCapablePage(dialog.getSelectedPage()))) {
				notifyMeasureEvent(new MeasureInfo(1, 2));
			}
		}
	}

	/**
	 * On collaboration events, apply remote measure events and the view lock
	 * state.
	 * 
	 * @param ce
	 *          The collaboration event to process.
	 */
	@Override
	public void onCollaborationEvent(CollaborationEvent ce) {
		switch (ce.getEvent()) {
		case 9:
			// Remote measure events are applied only in a collaboration session with the view
			// locked.
			if (!isInClbModeAndViewLocked()) {
				return;
			}
			RemoteModelEvent rmev = (RemoteModelEvent) ce.getParameter();
			if (rmev != null && rmev.getEvent() == 14) {
				MeasureInfo measureInfo = (MeasureInfo) rmev.getParameter();
				if (measureInfo != null
						&& measureInfo.getType() == 1) {
					try {
						applyRemoteMeasure(measureInfo);
					} catch (Exception e) {
						Messages.error("Failed to apply ONMEASUREEVENT remote event: ",
								e);
					}
				}
			}
			break;
		case 13:
			if (measureDialog != null) {
				// Apply the view lock state to snap-capable pages.
				MeasurePage page = measureDialog.getSelectedPage();
				if (isSnapCapablePage(page)) {
					// The event parameter is expected to be a Boolean lock state.
					page.setReadOnly(((Boolean) ce.getParameter()).booleanValue());
					page.updateSnapOptions();
				}
			}
			break;
		}
	}

	/**
	 * Apply the measure event received from others.
	 * 
	 * @param measureInfo
	 *          - MeasureInfo object
	 */
	private void applyRemoteMeasure(MeasureInfo measureInfo) {

		// We NEVER act on measure events if a conflict op exists.
		if (conflictSuspended) {
			return;
		}
		switch (measureInfo.getCommand()) {

		case 1:
			Integer dialogTabId = (Integer) measureInfo
					.getInfo(0);
			setChoice(dialogTabId.intValue() + 1, true);
			// Commands 1 and 4 open with keepselection true, so an already shown page is not
			// reset.
			openMeasureDialog(true, dialogTabId.intValue());
			break;

		case 2:
			closeMeasureDialog();
			break;

		case 3:
			// Command 3 expects the dialog to be open.
			measureDialog.reset();
			break;
		case 4:
			Integer tabId = (Integer) measureInfo
					.getInfo(0);
			setChoice(tabId.intValue() + 1, true);
			openMeasureDialog(true, tabId.intValue());
			measureDialog.getSelectedPage().updateOnRemoteEvent(measureInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks whether the supplied measurement page is capable of measuring
	 * snap entities.
	 * 
	 * @param page -
	 *          measurement page
	 * @return whether this page can measure snap entities
	 */
	private boolean isSnapCapablePage(MeasurePage page) {
		return (((page instanceof MinDistancePage)
				|| (page instanceof MeasureLengthPage) || ((page instanceof MeasureSurfacePage))));
	}

	/**
	 * Resets the measure dialog on hot spot events.
	 * 
	 * @see com.melsanor.vueframe.hotspot.HotSpotListener#onHotSpotEvent()
	 */
	@Override
	public void onHotSpotEvent() {
		MeasureDialog dialog = measureDialog;
		if (dialog != null) {
			dialog.reset();
		}
	}

	/**
	 * Retrieves the hot spot manager from the view frame instance.
	 */
	private HotSpotManager getHotSpotManager() {
		return (HotSpotManager) getFrame().getFrameProperty(
				"HOTSPOT_MANAGER");
	}

}
