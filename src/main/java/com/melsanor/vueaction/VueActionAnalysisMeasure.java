package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.vueaction.dialogs.ArcMeasureDialog;
import com.melsanor.vueaction.dialogs.AngleMeasureDialog;
import com.melsanor.vueaction.dialogs.MeasureAngleMode;
import com.melsanor.vueaction.dialogs.MeasureArcMode;
import com.melsanor.vueaction.dialogs.MeasureDialog2;
import com.melsanor.vueaction.dialogs.MeasureOptionsPanel;
import com.melsanor.vueaction.dialogs.MinimumDistancePage;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseListener;
import java.util.EventObject;

/**
 * The VueActionAnalysisMeasure class implements the measure action.
 */
public class VueActionAnalysisMeasure extends VueActionMultiMenu implements CChangeListener, ClosableDialog {
	
	/**
	 * Resource key for the title; it is not referenced in the lines shown.
	 */
	private static final String MEASURE_TITLE_KEY = "ECAD_VIEW_MEASURE";
	
	/**
	 * Index 0 is the parent menu entry; indexes 1 to 5 match the CHOICE_ constants, so both arrays
	 * and the constants must stay in step.
	 */
	private static final String[] MEASURE_LABELS = { "Measure", "Distance", "Area", "Angle", "Arc", "MinDistance" };
	
	private static final String[] MEASURE_ACTION_KEYS = { "VIEW_MEASURE_", "VIEW_MEASURE_DISTANCE", "VIEW_MEASURE_AREA",
			"VIEW_MEASURE_ANGLE", "VIEW_MEASURE_ARC", "VIEW_MEASURE_MIN_DISTANCE", };
	
	private static final int CHOICE_DISTANCE = 1;
	
	private static final int CHOICE_AREA = 2;
	
	private static final int CHOICE_ANGLE = 3;
	
	private static final int CHOICE_ARC = 4;

    private static final int CHOICE_MIN_DISTANCE = 5;

	private static final int CHOICE_NONE = -1;
	
	private MeasureDialog2 measureDialog;
	
	private MouseListener currentMouseListener = null;
	
	private PolygonSketchTool measureMouseTool = null;
	
	private int currentChoice = CHOICE_NONE;
	
	/**
	 * Holds a zero-based tab index (choice minus one), unlike currentChoice; CHOICE_DISTANCE - 1 =
	 * 0 selects the first tab.
	 */
	private int lastChoice = CHOICE_DISTANCE - 1;
	
	
	/**
	 * Create a new VueActionAnalysisMeasure
	 * 
	 */
	public VueActionAnalysisMeasure() {
		super(null, MEASURE_ACTION_KEYS, MEASURE_LABELS);
		
		setCheckboxes(true);
		
		setViewListener(true);
		setMarkupListener(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionMultiMenu#choiceAction(int)
	 */
	@Override
	public void choiceAction(int item) {
		// Unchecks the previous entry before the new choice is read; with CHOICE_NONE the index is
		// -1.
		setChoice(currentChoice, false);
		// An unchecked entry means the user turned measuring off, which closes the dialog.
		currentChoice = getChoice(item) ? item : CHOICE_NONE;
		if (currentChoice > 0) {
			// Converts the one-based menu choice to a zero-based tab index, e.g. choice 3 (Angle)
			// opens tab 2.
			lastChoice = currentChoice - 1;
		}
		
		if (currentChoice == CHOICE_NONE) {
			closeDialog();
		} else {
			openDialog(lastChoice, false);
		}
	}
	
	/**
	 * The method to update current mouse tool of frame for measure tool
	 * 
	 */
	private void updateMouseTool() {
		VueMouseToolManager mouseToolManager = getMouseToolManager();
		
		// Just to ensure a fresh start!
		removeMouseTools(mouseToolManager);
		
		// Getting the appropriate tool if necessary.
		currentMouseListener = null;
		
		// Only the minimum-distance page may supply its own snapping listener; every other choice
		// uses the polygon sketch tool.
		if (currentChoice == CHOICE_MIN_DISTANCE) {
			MeasureOptionsPanel optionpanel = measureDialog.getSelectedTab();
			if (optionpanel instanceof MinimumDistancePage) {
				currentMouseListener = ((MinimumDistancePage) optionpanel).usesSnapping();
			}
		}
		
		if (currentMouseListener != null) {
			// Slot 2 is the mouse tool slot shared by install and removal in removeMouseTools;
			// they must use the same index.
			mouseToolManager.setMouseListener(2, currentMouseListener);
		} else {
			mouseToolManager.setMouseListener(2, measureMouseTool);
			mouseToolManager.setMouseMotionListener(2, measureMouseTool);
		}
	}
	
	/**
	 * Open the measure dialog on the given tab, creating the dialog and its
	 * mouse tool if it is not opened yet
	 * 
	 * @param measuringType
	 *            the type of measurement
	 * @param selectHistoryTabAsFirst
	 *            true if select the history tab as first tab
	 */
	private void openDialog(int measuringType, boolean selectHistoryTabAsFirst) {

		// Entry 0 is the parent "Measure" item, checked while the dialog is open.
		setChoice(0, true);

		// Dialog, mouse tool and tabs are built once per opening; onDialogClosing sets
		// measureDialog back to null so the next open rebuilds them.
		if (measureDialog == null) {
			measureDialog = new MeasureDialog2(getFrame());
			measureDialog.addChangeListener(this);

			// Initializing the measure mouse tool!
			measureMouseTool = new PolygonSketchTool(getFrame(), getPerformer());
			measureMouseTool.setView(measureDialog);
			measureDialog.setResultListener(measureMouseTool);
			getFrame().getVueEventBroadcaster().addViewListener(measureMouseTool);

			// some actions need to be done
			// when the dialog is closing
			addDialogListener(measureDialog);

			// Adding all the options.
			measureDialog.addTab(new MeasureArcMode(measureDialog));
			measureDialog.addTab(new MeasureAngleMode(measureDialog));
			measureDialog.addTab(new AngleMeasureDialog(measureDialog));
			measureDialog.addTab(new ArcMeasureDialog(measureDialog));

			// Checking for hints
			boolean showMinDistance = (getPerformer().isEcadPage() && hasMeasureHint()) && (getPerformer().isEcadPage()
					&& getPerformer().getBlock() == 0);
			// ECAD page, measure hint 0x100000 and block 0 must all hold, the same test
			// updateEcadChoiceEnabled uses for the menu entry.
			if (showMinDistance) {
				MeasureOptionsPanel option = new MinimumDistancePage(measureDialog);
				measureDialog.addTab(option);
			} else {
				// lastChoice is a zero-based tab index, so comparing it with CHOICE_MIN_DISTANCE
				// (5) matches a sixth tab, not the fifth.
				if (lastChoice == CHOICE_MIN_DISTANCE) {
					lastChoice = CHOICE_DISTANCE - 1;
				}
			}
		}

		// Must follow dialog creation, since updateMouseTool reads the dialog's selected tab.
		updateMouseTool();

		measureDialog.openTab(measuringType, selectHistoryTabAsFirst);

		// Phase 2 marks the operation as performing, so conflicting actions disable themselves.
		notifyOperationChanged(2);

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#onDialogClosing()
	 */
	@Override
	protected void onDialogClosing() {
		
		setChoice(0, false);
		removeMouseTools(getMouseToolManager());
		
		if (measureMouseTool != null) {
			getFrame().getVueEventBroadcaster().removeViewListener(measureMouseTool);
			measureMouseTool.detachListeners();
			measureMouseTool = null;
		}
		// Remembers the selected tab so the next open can start from it; must run before
		// measureDialog is cleared.
		lastChoice = measureDialog.getSelectedIndex();
		
		measureDialog = null;
		currentMouseListener = null;
		
		setChoice(currentChoice, false);
		currentChoice = CHOICE_NONE;
		
		// Phase 3 tells conflicting actions the operation is over, so they re-check their enabled
		// state.
		notifyOperationChanged(3);
	}
	
	/**
	 * Remove the mouse listeners of the measure tool from the given manager
	 * 
	 * @param manager
	 *            the VueMouseToolManager to manage the mouse listeners
	 */
	private void removeMouseTools(VueMouseToolManager manager) {
		
		if (manager != null) {
			
			if (currentMouseListener != null) {
				manager.removeMouseListener(2, currentMouseListener);
			}
			
			if (measureMouseTool != null) {
				manager.removeMouseListener(2, measureMouseTool);
				manager.removeMouseMotionListener(2, measureMouseTool);
			}
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#getFeature()
	 */
	@Override
	protected int getFeature() {
		// Feature id used with ConflictOpFilter to find operations that conflict with measuring.
		return 23;
	}
	
	@Override
	public void closeDialog() {
		if (measureDialog != null) {
			// close() is expected to fire the dialog listener, which runs onDialogClosing and
			// performs all cleanup.
			measureDialog.close();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#setEnabled(boolean)
	 */
	@Override
	protected void setEnabled(boolean enable) {
		super.setEnabled(enable);
		
		if (enable) {
			updateEcadChoiceEnabled();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#onViewEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	@Override
	public void onViewEvent(VueEvent event) {
		// This override replaces the default, so operation-changed events (4000) no longer reach
		// onOperationChanged for this action.
		switch (event.getEvent()) {
		case 3020:
			updateEcadChoiceEnabled();
			break;
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	@Override
	public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
		case 1:
			// For code 1 the parameter is the previous VueBean, whose mouse tool manager still
			// holds the measure tools.
			VueBean oldVueBean = (VueBean) event.getParameter();
			if (oldVueBean != null) {
				VueMouseToolManager manager = oldVueBean.getMouseToolManager();
				removeMouseTools(manager);
			}
			closeDialog();
			break;
		case 18:
            // Re-enables only when the product is available; otherwise the action stays disabled.
            if ((getProduct()).isOption8()) {
				setEnabled(true);
			}
			break;
		case 6:
		case 19:
		case 16:
			setEnabled(false);
			closeDialog();
			updateEcadChoiceEnabled();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Update the enable state of Minimum Distance choice of the menu
	 */
	private void updateEcadChoiceEnabled() {
		VueBean performer = getPerformer();
		// getPerformer() is not null-checked here.
		setEnabledChoice(CHOICE_MIN_DISTANCE,
				hasMeasureHint() && performer.isEcadPage() && performer.getBlock() == 0);
	}
	
	/**
	 * Return <code>true</code> if the hints of the current file info have the
	 * flag 0x100000 set, which the minimum distance measuring needs
	 * 
	 * @return boolean
	 */
	private boolean hasMeasureHint() {
		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		if (fileInfo != null) {
			// Only bit 0x100000 of the hints is tested; other bits do not matter.
			return (fileInfo.getHints() & 0x100000) != 0;
		} else {
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionAbstractMenu#onMarkupEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	@Override
	public void onMarkupEvent(VueEvent event) {
		switch (event.getEvent()) {
		case 12000:
		case 12001:
			closeDialog();
			updateEcadChoiceEnabled();
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.gui.CChangeListener#stateChanged(java.util.EventObject)
	 */
	@Override
	public void stateChanged(EventObject event) {
		if (measureDialog != null) {
			// Values of 0 or less mean no entry to uncheck.
			if (currentChoice > 0) { // Deselect it.
				setChoice(currentChoice, false);
			}
			measureDialog.stateChanged(event);
			
			int oldChoice = currentChoice;
			// Converts the zero-based tab index back to a one-based menu choice, e.g. tab 0 gives
			// 1 (Distance).
			currentChoice = measureDialog.getSelectedIndex() + 1;
			
			updateMouseTool();
			setChoice(currentChoice, true);
		}
	}
	
	
	
}
