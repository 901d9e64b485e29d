package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.model.Vue3DPage;
import com.melsanor.smaction.SMActionCollisionDetection;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.view.PrintingPageRenderer;
import com.melsanor.view.RenderListener;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public final class SMVueCollisionDetection extends SMVueUnitDialog implements TaskProgressListener, SnapListener,
		KeyListener, TextListener
{
	static final String[] buttonNames = { "COMPUTE", "RESET", "CLOSE", "HELP" };

	public static final int MAX_DISPLAYED = 5;

	static final int COMPUTE_BUTTON_INDEX = 0;

	static final int DEFAULT_MODE = 0;

	static final int RESET_BUTTON_INDEX = 1;

	static final int CLOSE_BUTTON_INDEX = 2;

	static final int HELP_BUTTON_INDEX = 3;

	static final int ALL_TO_ALL_TYPE = 1;

	static final int SET_AGAINST_REST_TYPE = 2;

	static final int SET_WITHIN_TYPE = 3;

	static final double DEFAULT_TRANSLUCENCY = 0.35;

	static final Insets PANEL_INSETS = new Insets(5, 5, 5, 5);

	static final Dimension LIST_SIZE = new Dimension(100, 60);

	private static final Integer RESULTS_KEY = new Integer(1000);

	private static final Integer SELECTED_ROW_KEY = new Integer(1001);

	private static final Integer SELECTION_KEY = new Integer(1002);

	private CRadioButton allToAllButton;

	private CRadioButton setAgainstRestButton;

	private CRadioButton setWithinButton;

	private CRadioButton selectionToSelectionButton;

	private CTextField toleranceField;

	private ComboBoxUnit unitSelector;

	private TextFieldUnit toleranceUnitsHandler;

	private CLabel unitsLabel;

	private CComboBox unitsComboBox;

	private CPanel firstSetPanel;

	private CButton firstSetArrowButton;

	private CButton firstSetClearButton;

	private CList firstSetList;

	private CPanel secondSetPanel;

	private CButton secondSetArrowButton;

	private CButton secondSetClearButton;

	private CList secondSetList;

	private CTable resultsTable;

	private TableModel tableModel;

	private CPanel setsPanel;

	private CTextArea descriptionArea;

	private CButton optionsButton;

	private CButton exportButton;

	private Vector firstSet = new Vector();

	private Vector secondSet = new Vector();

	private boolean useSecondSet = false;

	private boolean showDistanceLine = true;

	private boolean zoomToResult = true;

	private int selectedPairMode = 2;

	private int restMode = 3;

	private boolean showIntersections = true;

	private RenderListener renderListener = null;

	private VueEntity[] pickedEntities = { null, null };

	private ViewState3D savedViewState = null;

	private VueEntity[] savedSelection = null;

	private ViewState3D resultViewState = null;

	private String computeLabel = "Compute";

	private String stopLabel = "Stop";

	private SMActionCollisionDetection action;

	private boolean closing = false;

	private Hashtable dialogOptions = null;

	private SnapTool snapTool;

	private boolean snappingEnabled = false;

	private CPopupMenu popupMenu;

	private VueEntity popupEntity = null;

	private Job computeJob = null;

	/**
	 * Creates the collision detection dialog.
	 * @param owner Window
	 * @param action SMActionCollisionDetection
	 */
	public SMVueCollisionDetection(Window owner, SMActionCollisionDetection action)
	{
		super(owner, "SMVIEW_COLLISION_DETECTION", buttonNames, null, true, UnitConstants.UNIT_TABLE);
		snapTool = new SnapTool(getFrame());
		buildControls();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(false);
		this.action = action;
	}

	/**
	 * @return Mouse Tool Manager
	 */
	public VueMouseToolManager getMouseToolManager()
	{
		return getPerformer().getMouseToolManager();
	}

	/**
	 * Method to control snapping and selection behavior in the model
	 * @param   enableSnapping  enable or disable snapping/selection
	 */
	public void enableSnapping(boolean enableSnapping)
	{
		if (this.snappingEnabled == enableSnapping)
		{
			return;
		}

		this.snappingEnabled = enableSnapping;

		int mouseToolLayer = 2;
		VueMouseToolManager mouseToolMgr = getMouseToolManager();
		if (enableSnapping)
		{
			snapTool.addSnapListener(this);
			mouseToolMgr.setMouseListener(mouseToolLayer, snapTool);
			mouseToolMgr.setMouseMotionListener(mouseToolLayer, snapTool);
			RayTraceOptionsImpl options = new RayTraceOptionsImpl(5.0, false, false, new int[] { 4 }, null);
			snapTool.setSnapOptions(options, false, 0);
		}
		else
		{
			snapTool.removeSnapListener(this);
			mouseToolMgr.removeMouseListener(mouseToolLayer, snapTool);
			mouseToolMgr.removeMouseMotionListener(mouseToolLayer, snapTool);
		}
	}

	/**
	 * Called by snapTool. Implements SmartSelect
	 * @param  options RayTraceOptions
	 */
	@Override
	public void onSnap(RayTraceOptions options)
	{
		if (popupMenu != null)
		{
			popupMenu.hide();
		}
		popupEntity = null;
	}

	/**
	 * Called by snapTool. Implements SmartSelect
	 * @param  rtOptions RayTraceOptions
	 * @param  alreadySelected boolean
	 */
	@Override
	public void onSelection(RayTraceOptions rtOptions, boolean alreadySelected)
	{
		// nothing hit
		if (rtOptions == null)
		{
			return;
		}

		// Take the first hit entity - the user can do repeated smart selects to locate other objects in the view
		VueEntity[] hitEntities = ((RayTraceOptionsImpl) rtOptions).getHitEntities();
		VueEntity hitS1 = (hitEntities == null || hitEntities.length <= 0) ? null : hitEntities[0];

		// empty space hit
		if (hitS1 == null)
		{
			return;
		}
		// passes CTRL qualifier - just select the picked object
		if (alreadySelected)
		{
			updateSelector(hitS1, alreadySelected);
		}
		else if (isSelectableType(hitS1) && findEntityInSet(activeSet(), hitS1, true) != null)
		{
			// smart select is limited to entities of the set(s)
			popupMenu = buildContextMenu(hitS1);
			PAN_CtlPoint center = rtOptions.getCenter(null);
			popupEntity = hitS1;
			popupMenu.show(getPerformer().getClientArea(), ((int) center.x - 5), ((int) center.y - 5));
		}
		else
		{
			updateSelector(hitS1, alreadySelected);
		}
	}

	/**
	 * updateSelector
	 * @param  hitS1 VueEntity
	 * @param  deselect boolean
	 */
	private void updateSelector(VueEntity hitS1, boolean deselect)
	{
		if (hitS1 == null)
		{
			return;
		}
		VueEntity[] selected = getController3D().getSelector().get();
		int selectedCount = (selected == null) ? 0 : selected.length;
		// Searches from the end; selectedCount ends at -1 when hitS1 is not currently selected.
		while (selectedCount-- > 0 && selected[selectedCount] != hitS1)
		{
		}
		if (selectedCount < 0)
		{
			// add entity not already selected
			getController3D().getSelector().add(hitS1);
		}
		else if (deselect)
		{
			// deselect entity currently selected
			getController3D().getSelector().remove(hitS1);
		}
	}

	/**
	 * findEntityInSet
	 * @param  vecSet Vector
	 * @param  e VueEntity
	 * @param  allowParent boolean
	 * @return VueEntity
	 */
	private VueEntity findEntityInSet(Vector vecSet, VueEntity e, boolean allowParent)
	{
		if (e == null)
		{
			return null;
		}
		for (int i = 0; i < vecSet.size(); i++)
		{
			VueEntity setEntity = (VueEntity) vecSet.elementAt(i);
			if (setEntity.equals(e))
			{
				return setEntity;
			}
		}
		if (allowParent)
		{
			// Walks up the parent chain until an ancestor is found in the set or the root's null
			// parent ends the search.
			return findEntityInSet(vecSet, e.getParent(), true);
		}
		return null;
	}

	/**
	 * isSelectableType() This method evaluates a vueEntity node to see if it
	 * is of a type that can be smart selected.
	 * This is a helper method to the Smart Select functionality.
	 * @param vueEntity VueEntity
	 * @return boolean true = selectable
	 */
	private boolean isSelectableType(VueEntity vueEntity)
	{
		if (vueEntity == null)
		{
			return false;
		}
		boolean isSelectableType = false;
		switch (vueEntity.getType())
		{
		case 2:
		case 3:
		case 4:
			isSelectableType = true;
			break;
		default:
			break;
		}
		return isSelectableType;
	}

	/**
	 * Actions associated with button handling are implemented here.
	 * @param index Button index
	 */
	@Override
	protected void buttonAction(int index)
	{
		switch (index)
		{
		case COMPUTE_BUTTON_INDEX:
			if (computeLabel.equals(getActionButton(COMPUTE_BUTTON_INDEX).getText()))
			{
				runDetection();
			}
			else
			{
				stopDetection();
			}
			break;
		case RESET_BUTTON_INDEX:
			reset();
			notifyOperationState(false);
			break;
		case CLOSE_BUTTON_INDEX:
			close();
			break;
		case HELP_BUTTON_INDEX:
			getFrame().help();
			break;
		default:
			super.buttonAction(index);
			break;
		}
	}

	/**
	 *  Compute button pressed. Start collision job
	 */
	private void runDetection()
	{
		setControlsEnabled(false);
		try
		{
			performDetection();
		}
		catch (Exception e)
		{
			Messages.debugMsg("Exception while performing collision detection", e);
		}

		notifyOperationState(true);
	}

	/**
	 *  Stop button pressed. Cancel collision job
	 */
	private void stopDetection()
	{
		cancelCurrentTask();
	}

	/**
	 *  cancelCurrentTask
	 */
	public void cancelCurrentTask()
	{
		if (!stopLabel.equals(getActionButton(COMPUTE_BUTTON_INDEX).getText()))
		{
			return; // nothing to do because stop button not enabled
		}

		// The field is cleared before cancel, so a second stop finds no job to cancel again.
		Job tempJob = computeJob;
		if (tempJob != null)
		{
			computeJob = null;
			// cancel the job performing the collision computation
			tempJob.cancel();
		}

		getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
		getActionButton(COMPUTE_BUTTON_INDEX).setText(computeLabel);
		getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
		getActionButton(CLOSE_BUTTON_INDEX).setEnabled(true);
	}

	/**
	 *  Reset dialog
	 */
	public void reset()
	{
		// If view is locked by an active clip, we cannot reset.
		if (isClbViewLocked())
		{
			return;
		}

		setControlsEnabled(true);
		cancelCurrentTask();
		setResults(null, false);
		updateComputeButton();
		getActionButton(RESET_BUTTON_INDEX).setEnabled(false);
		if (resultViewState != null)
		{
			getController3D().setViewState(resultViewState, true);
		}
		Color firstSetColor = getColorFromProfile(10);
		setColors(firstSet, firstSetColor);
		Color secondSetColor = getColorFromProfile(11);
		setColors(secondSet, secondSetColor);
	}

	/**
	 * @param computing boolean
	 */
	private void notifyOperationState(boolean computing)
	{
		int notifyState = computing ? 2 : 3;
		action.notifyOperationChanged(notifyState);
	}

	/**
	 * @return collision cache
	 */
	private CollisionsCache getResultsCache()
	{
		return action.getResultsCache();
	}

	/**
	 *  Run the collision detection, and populate the table with the results
	 */
	protected void performDetection()
	{
		double tolerance = 0.0;
		// validate the tolerance field
		try
		{
			tolerance = Util.parseDouble(toleranceField.getText());
			tolerance = toleranceUnitsHandler.getValueInUnit(getModelUnit());
		}
		catch (Exception ex)
		{
			GUIFactory.createOptionPane().showMessageDialog(this, getResource("TOLERANCE_") + " " + getResource("ASKDOUBLE"), getResource("JVUE_SHORTNAME", "VueFrame"), JOptionPane.WARNING_MESSAGE);
			setControlsEnabled(true);
			toleranceField.requestFocus();
			int initIndex = toleranceField.getSelectionEnd();
			toleranceField.setCaretPosition(initIndex);
			return; // no computation involved
		}
		PAN_CtlEntityHeader[] firstHeaders = null;
		PAN_CtlEntityHeader[] secondHeaders = null;
		// If tolerance has changed, the cached results are dropped
		if (tolerance != getResultsCache().getTolerance())
		{
			getResultsCache().setTolerance(tolerance);
		}
		// Disable compute button and clear the previous results
		getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
		setResults(null, false);

		if (allToAllButton.isSelected())
		{
			// all visible entities of the model against each other
			VueEntity myTreeRoot = getController3D().getVueEntity();
			VueEntity[] visibleIAndIPNodes = (new ICEntityFilter(null)).collectFilteredEntities(myTreeRoot);
			// All-to-all needs at least two visible entities; with fewer, firstHeaders stays null
			// and only the summary text is shown.
			if (visibleIAndIPNodes != null && visibleIAndIPNodes.length > 1)
			{
				firstHeaders = toHeaders(visibleIAndIPNodes);
			}
		}
		else if (setAgainstRestButton.isSelected())
		{
			if (firstSet.isEmpty())
			{
				getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
				return;
			}
			// the user specified set against the rest of the visible entities
			VueEntity[] maskEntity = toEntityArray(firstSet);
			VueEntity[] maskVueEntity = maskEntity;
			VueEntity[] restVueEntity = (new ICEntityFilter(maskVueEntity)).collectFilteredEntities(getController3D().getVueEntity());
			// take the entities whose results are all cached out of the computation
			maskVueEntity = filterUncachedEntities(maskVueEntity, restVueEntity);
			// The rest is filtered against the already reduced mask, so pairs answered by the
			// cache are not counted twice.
			restVueEntity = filterUncachedEntities(restVueEntity, maskVueEntity);

			firstHeaders = toHeaders(maskVueEntity);
			secondHeaders = toHeaders(restVueEntity);
		}
		else if (setWithinButton.isSelected())
		{
			if (firstSet.isEmpty())
			{
				getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
				return;
			}
			// the entities of the set against each other
			VueEntity[] maskEntity = toEntityArray(firstSet);
			VueEntity[] maskVueEntity = maskEntity;
			// Within a set, the mask is compared against itself; identical IDs are skipped by the
			// filter.
			maskVueEntity = filterUncachedEntities(maskEntity, maskVueEntity);
			firstHeaders = toHeaders(maskVueEntity);
			secondHeaders = toHeaders(maskVueEntity);
		}
		else if (selectionToSelectionButton.isSelected())
		{
			// Verifying Selections Sets for Empty Sets
			if (firstSet.isEmpty() || secondSet.isEmpty())
			{
				getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
				return;
			}
			VueEntity[] maskVueEntity = toEntityArray(firstSet);
			VueEntity[] targetVueEntity = toEntityArray(secondSet);
			// Checking the Cache
			VueEntity[] tempMaskVueEntity = filterUncachedEntities(maskVueEntity, targetVueEntity);
			// the target entities are filtered against the remaining mask entities
			VueEntity[] tempTargetVueEntity = filterUncachedEntities(targetVueEntity, tempMaskVueEntity);

			firstHeaders = toHeaders(tempMaskVueEntity);
			secondHeaders = toHeaders(tempTargetVueEntity);
		}

		// All-to-all passes a single header array, so the second is null only in that mode. In the
		// other modes a null header array means everything came from the cache or the set was
		// empty.
		if (firstHeaders == null || (secondHeaders == null && !allToAllButton.isSelected()))
		{
			StringBuffer text = new StringBuffer();
			if (tableModel == null || tableModel.getRowCount() == 0)
			{
				text.append(Resources.loadDialogString("IC_NO_RESULTS"));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_RESET"));
			}
			else
			{
				String msg = Resources.loadDialogString("IC_RESULTS_FOUND");
				int rowCount = tableModel.getRowCount();
				text.append(MessageFormat.format(msg, new String[] { Integer.toString(rowCount) }));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_VIEW_INFO"));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_RESET"));
			}
			descriptionArea.setText(text.toString());
			getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
			return;
		}

		/* Prepare the Description */
		String description = Resources.loadDialogString("IC_STOP");
		descriptionArea.setText(description);
		resultViewState = getController3D().getViewState();

		startCollisionJob(firstHeaders, secondHeaders, tolerance, false, false, this);
	}

	/**
	 * Adds the cached collisions to the results and removes the entities whose
	 * pairs are all found in the cache
	 * @param maskVueEntityArray VueEntity[]
	 * @param targetVueEntityArray VueEntity[]
	 * @return VueEntity[]
	 */
	private VueEntity[] filterUncachedEntities(VueEntity[] maskVueEntityArray, VueEntity[] targetVueEntityArray)
	{
		// Ensure that we have valid arrays
		if (maskVueEntityArray == null || targetVueEntityArray == null)
		{
			return maskVueEntityArray;
		}
		boolean cacheUsed = false;
		// For each mask entity, if every pair with a non-null target of a different ID is cached,
		// its cached results go straight into the table and the entity is set to null here. Null
		// entries are then compacted out, and null is returned when nothing remains. The caller's
		// array is modified in place.
		for (int maskIdx = 0; maskIdx < maskVueEntityArray.length; maskIdx++)
		{
			if (maskVueEntityArray[maskIdx] == null)
			{
				continue;
			}
			// Find which entities from the target set can be found in the cache
			long fbxUID = maskVueEntityArray[maskIdx].getID();
			boolean allInCache = true;
			for (int targetIdx = 0; targetIdx < targetVueEntityArray.length; targetIdx++)
			{
				if (targetVueEntityArray[targetIdx] == null)
				{
					continue;
				}
				long fbxUID2 = targetVueEntityArray[targetIdx].getID();
				if (fbxUID != fbxUID2)
				{
					// Pair key packs the larger ID into the high 32 bits and adds the smaller one,
					// so (a,b) and (b,a) give the same key; e.g. IDs 7 and 3 give (7 << 32) + 3.
					// The same formula is used in getPairKey and storeCollision, and all three
					// must stay identical or cache lookups miss.
					long sigUID = (fbxUID > fbxUID2) ? (fbxUID << 32) + fbxUID2 : (fbxUID2 << 32) + fbxUID;
					Long key = new Long(sigUID);
					if (!getResultsCache().containsKey(key))
					{
						allInCache = false;
					}
				}
			}
			if (allInCache)
			{
				// copy the cache results into an array
				Vector tempCollisions = new Vector();
				for (int targetIdx = 0; targetIdx < targetVueEntityArray.length; targetIdx++)
				{
					if (targetVueEntityArray[targetIdx] == null)
					{
						continue;
					}
					long fbxUID2 = targetVueEntityArray[targetIdx].getID();
					if (fbxUID != fbxUID2)
					{
						long sigUID = (fbxUID > fbxUID2) ? (fbxUID << 32) + fbxUID2 : (fbxUID2 << 32) + fbxUID;
						Vec3DCollision collisionResult = getResultsCache().get(new Long(sigUID));
						if (collisionResult != null)
						{
							tempCollisions.addElement(collisionResult);
						}
					}
				}
				// Nulling the entry also makes later passes skip it; the selection-to-selection
				// branch passes this result as the target of the second filter call.
				maskVueEntityArray[maskIdx] = null;
				cacheUsed = true;
				Object[] collisions = null;
				if (tempCollisions.size() > 0)
				{
					collisions = new Object[tempCollisions.size()];
					tempCollisions.copyInto(collisions);
					setResults(collisions, true);
					descriptionArea.setText("");
				}
			}
		}
		// With no cache hits the original array is returned unchanged, including any null entries
		// it already held.
		if (!cacheUsed)
		{
			return maskVueEntityArray; // no entities taken from cache
		}
		// count remaining entites
		int remainingCount = 0;
		for (int maskIdx = 0; maskIdx < maskVueEntityArray.length; maskIdx++)
		{
			if (maskVueEntityArray[maskIdx] != null)
			{
				remainingCount++;
			}
		}
		VueEntity[] newMaskVueEntityArray = null;
		if (remainingCount > 0)
		{
			newMaskVueEntityArray = new VueEntity[remainingCount];
			int pos = 0;
			for (int maskIdx = 0; maskIdx < maskVueEntityArray.length; maskIdx++)
			{
				if (maskVueEntityArray[maskIdx] != null)
				{
					newMaskVueEntityArray[pos++] = maskVueEntityArray[maskIdx];
				}
			}
		}
		return newMaskVueEntityArray;
	}

	/**
	 * Starts a job computing the collisions between the given entities
	 * @param firstHeaders PAN_CtlEntityHeader[]
	 * @param secondHeaders PAN_CtlEntityHeader[]
	 * @param tolerance double
	 * @param selfIntersection boolean
	 * @param incrementalMode boolean
	 * @param progressListener TaskProgressListener
	 */
	private void startCollisionJob(final PAN_CtlEntityHeader[] firstHeaders, final PAN_CtlEntityHeader[] secondHeaders,
			final double tolerance, final boolean selfIntersection, final boolean incrementalMode, final TaskProgressListener progressListener)
	{
		computeJob = new Job("Collision Detection Job")
		{
			@Override
			public void doWork()
			{
				// The button switches to Stop when the job starts running; isComputing and
				// cancelCurrentTask check this label as the computing flag.
				getActionButton(COMPUTE_BUTTON_INDEX).setText(stopLabel);
				getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(true);
				getActionButton(RESET_BUTTON_INDEX).setEnabled(false);
				getActionButton(CLOSE_BUTTON_INDEX).setEnabled(false);
				getController3D().get3DCollisions(firstHeaders, secondHeaders, tolerance, selfIntersection, incrementalMode, buildTreeModifier(), progressListener);
			}
		};
		getPerformer().getRootJobGroup().add(computeJob);
	}

	/**
	 *  called if the coordinate system changes
	 */
	public void onCoordinateSystemChanged()
	{
		// If view is locked by an active clip, we must ignore changes in 3D objects.
		if (isClbViewLocked())
		{
			return;
		}
		refreshSelectedCollision();
	}

	/**
	 * Called after the selection of entities has changed.
	 */
	public void onEntitiesSelectionChanged()
	{
		// If view is locked by an active clip, we must ignore changes in 3D objects.
		if (isClbViewLocked())
		{
			return;
		}
		// The sets follow the viewer selection only while there are no results and the scope isn't
		// all-to-all.
		if ((tableModel.rows == null ? 0 : tableModel.rows.length) != 0 || allToAllButton.isSelected())
		{
			return;
		}
		refreshSelectionSets();
	}

	/**
	 *  Rebuilds the active set from the current selection.
	 */
	private void refreshSelectionSets()
	{
		VueEntity[] selections = getController3D().getSelector().get();
		clearSetEntities(activeSet());
		for (int currentSelectionIndex = 0; selections != null && currentSelectionIndex < selections.length; currentSelectionIndex++)
		{
			VueEntity selectionNode = selections[currentSelectionIndex];
			if (isSelectableType(selectionNode))
			{
				clearPickedEntities();
				// Removing before adding keeps each entity in the set only once.
				activeSet().removeElement(selectionNode);
				activeSet().addElement(selectionNode);
				Color color = getSetHighlightColor(isSecondSetActive());
				setEntityColor(selectionNode, color);
			}
		}
		updateList(activeList(), activeSet());
		updateComputeButton();
	}

	/**
	 * @param collision Vec3DCollision
	 * @param mask boolean
	 * @return true if the collision has no minimum distance yet, or, with mask,
	 *         if it has a zero distance without intersection lines
	 */
	private boolean isAcceptable(Vec3DCollision collision, boolean mask)
	{
		PAN_CtlMinimumDistance minimumDistance = collision.getMinimumDistance();
		if (minimumDistance == null || minimumDistance.getFirstPosition() == null)
		{
			return true; // empty collision object!
		}
		if (mask)
		{
			if (minimumDistance.getDistance() == 0.0 && collision.getIntersectionLines() == null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param collision Vec3DCollision
	 * @return long
	 */
	private long getPairKey(Vec3DCollision collision)
	{
		PAN_CtlMinimumDistance minimumDistance = collision.getMinimumDistance();
		if (minimumDistance == null)
		{
			return -1;
		}
		long entID1 = minimumDistance.getFirstEntityHeader().getID();
		long entID2 = minimumDistance.getSecondEntityHeader().getID();
		return (entID1 > entID2) ? (entID1 << 32) + entID2 : (entID2 << 32) + entID1;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.TaskProgressListener#onResultsUpdate(com.melsanor.core.TaskResults)
	 */
	@Override
	public Object onResultsUpdate(TaskResults result)
	{
		Object[] collisionResultArray = (result != null) ? result.getResults() : null;
		// A null TaskResults marks the end of the job, so the buttons are put back to their idle
		// state only then.
		boolean processing = (result != null); // a null result ends the job
		if (processing)
		{
			if (collisionResultArray != null)
			{
				setResults(collisionResultArray, true);
			}
		}
		else
		{
			getActionButton(COMPUTE_BUTTON_INDEX).setText(computeLabel);
			getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
			getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
			getActionButton(CLOSE_BUTTON_INDEX).setEnabled(true);
		}
		// update the description
		StringBuffer text = new StringBuffer();
		if (tableModel == null || tableModel.getRowCount() <= 0)
		{
			if (!processing)
			{
				text.append(Resources.loadDialogString("IC_NO_RESULTS"));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_RESET"));
				descriptionArea.setText(text.toString());
				notifyStateChanged();
			}
		}
		else
		{
			if (resultsTable.getSelectedRow() != -1)
			{
				// if a selection is made, we will set text when selection handling code is executed
			}
			else
			{
				String msg = processing ? Resources.loadDialogString("IC_RESULTS_PARTIAL") : Resources.loadDialogString("IC_RESULTS_FOUND");
				int rowCount = tableModel.getRowCount();
				text.append(MessageFormat.format(msg, new String[] { Integer.toString(rowCount) }));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_VIEW_INFO"));
				text.append("\n");
				text.append(Resources.loadDialogString("IC_RESET"));
				descriptionArea.setText(text.toString());
			}
		}

		// Every batch also goes into the cache without replace or force, so complete cached
		// results stay as they are.
		addResults(collisionResultArray, false, false);
		return null;
	}

	/**
	 * @param rs Object[]
	 * @param replace boolean
	 * @param force boolean
	 */
	private void addResults(Object[] rs, boolean replace, boolean force)
	{
		if (rs == null || rs.length == 0)
		{
			return;
		}
		for (int i = 0; i < rs.length; i++)
		{
			Vec3DCollision collision = (Vec3DCollision) rs[i];
			storeCollision(collision, replace, force);
		}
	}

	/**
	 *  storeCollision
	 * @param smCollisionResult Vec3DCollision
	 * @param replace boolean
	 * @param force boolean
	 */
	private void storeCollision(Vec3DCollision smCollisionResult, boolean replace, boolean force)
	{
		if (smCollisionResult == null)
		{
			return;
		}
		PAN_CtlMinimumDistance minimumDistance = smCollisionResult.getMinimumDistance();
		if (minimumDistance == null)
		{
			return;
		}
		PAN_CtlEntityHeader header1 = minimumDistance.getFirstEntityHeader();
		PAN_CtlEntityHeader header2 = minimumDistance.getSecondEntityHeader();
		long m = header1.getID();
		long n = header2.getID();
		long sigUID = (m > n) ? (m << 32) + n : (n << 32) + m;
		Long key = new Long(sigUID);
		// Unless forced, a complete cached result is not replaced.
		if (!force)
		{
			Vec3DCollision cachedCollision = getResultsCache().get(key);
			if (cachedCollision != null && !isAcceptable(cachedCollision, false))
			{
				return; // already stored a better result
			}
		}
		// Removing first keeps the keys vector free of duplicates; put alone would append the key
		// a second time.
		getResultsCache().remove(key);
		getResultsCache().put(key, smCollisionResult);
	}

	/**
	 * @param ent VueEntity
	 * @return PAN_CtlEntityHeader
	 */
	private PAN_CtlEntityHeader toHeader(VueEntity ent)
	{
		return new PAN_CtlEntityHeader(ent.getID(), -1, ent.getType());
	}

	/**
	 * @param entities VueEntity[]
	 * @return PAN_CtlEntityHeader[]
	 */
	private PAN_CtlEntityHeader[] toHeaders(VueEntity[] entities)
	{
		if (entities == null || entities.length == 0)
		{
			return null;
		}
		PAN_CtlEntityHeader[] headers = new PAN_CtlEntityHeader[entities.length];
		for (int ind = 0; ind < entities.length; ind++)
		{
			headers[ind] = toHeader(entities[ind]);
		}
		return headers;
	}

	/**
	 * @param entities Vector
	 * @return VueEntity[ ]
	 */
	private VueEntity[] toEntityArray(Vector entities)
	{
		VueEntity[] partInstances = new VueEntity[entities.size()];
		entities.copyInto(partInstances);
		return partInstances;
	}

	/**
	 * From TextListener interface: get invoked after user makes change to any text field, will initiate disable/enable of Run button
	 * @param e TextEvent
	 */
	@Override
	public void textValueChanged(TextEvent e)
	{
		updateComputeButton();
	}

	/**
	 *  updateComputeButton
	 *  Does not enable the compute button if one is in the "stop" button state
	 */
	private void updateComputeButton()
	{
		// if "compute" button is in stop mode, then do nothing...else execute logic to enable or disable
		if (computeLabel.equals(getActionButton(COMPUTE_BUTTON_INDEX).getText()))
		{
			boolean so = false;
			if (isClbViewLocked())
			{
				// keep disabled if clip is loaded.
				so = false;
			}
			else
			{
				// Set-within needs at least two entities, since one entity has no pair.
				so = allToAllButton.isSelected() || (setAgainstRestButton.isSelected() && (!firstSet.isEmpty())) || (selectionToSelectionButton.isSelected() && (!firstSet.isEmpty()) && (!secondSet.isEmpty())) || (setWithinButton.isSelected() && (firstSet.size() > 1));
			}
			getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(so);
		}
	}

	/**
	 * Recomputes the incomplete results, then exports all results
	 */
	private void refreshResults()
	{
		int rows = tableModel.getRowCount();
		if (rows == 0)
		{
			return; // no results to refresh!
		}
		int filteredCount = 0;
		for (int i = 0; i < rows; i++)
		{
			Vec3DCollision collision = getCollisionAt(i);
			if (isAcceptable(collision, false))
			{
				filteredCount++;
			}
		}
		// When every row is already complete, the export runs straight away without starting a
		// job.
		if (filteredCount == 0)
		{
			exportToCsv();
			return; // no results to refresh!
		}
		PAN_CtlEntityHeader[] firstHeaders = new PAN_CtlEntityHeader[filteredCount];
		PAN_CtlEntityHeader[] secondHeaders = new PAN_CtlEntityHeader[filteredCount];
		int filteredIndex = 0;
		for (int i = 0; i < rows; i++)
		{
			Vec3DCollision collision = getCollisionAt(i);
			if (isAcceptable(collision, false))
			{
				PAN_CtlMinimumDistance minimumDistance = collision.getMinimumDistance();
				firstHeaders[filteredIndex] = minimumDistance.getFirstEntityHeader();
				secondHeaders[filteredIndex] = minimumDistance.getSecondEntityHeader();
				filteredIndex++;
			}
		}
		// The refresh recomputes only the incomplete rows as one-to-one pairs, with firstHeaders[k]
		// paired with secondHeaders[k]. The CSV is exported once the job signals completion with a
		// null result.
		TaskProgressListener tempProgress = new TaskProgressListener()
		{
			/* (non-Javadoc)
			 * @see com.melsanor.core.TaskProgressListener#onResultsUpdate(com.melsanor.core.TaskResults)
			 */
			@Override
			public Object onResultsUpdate(TaskResults result)
			{
				Object[] newResults = (result != null) ? result.getResults() : null;
				if (result != null)
				{
					// we received a partial result, need to replace
					// record with a matching key if it exists
					for (int i = 0; newResults != null && i < newResults.length; i++)
					{
						Vec3DCollision collision = (Vec3DCollision) newResults[i];
						long key = getPairKey(collision);
						// find matching row / replace
						Object[] rows = tableModel.rows;
						int rowCount = rows != null ? rows.length : 0;
						for (int j = 0; j < rowCount; j++)
						{
							Vec3DCollision rowcollision = (Vec3DCollision) rows[j];
							if (getPairKey(rowcollision) == key)
							{
								rows[j] = collision; // replacing old results with new
								break;
							}
						}
					}
				}
				else
				{
					getActionButton(COMPUTE_BUTTON_INDEX).setText(computeLabel);
					getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
					getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
					getActionButton(CLOSE_BUTTON_INDEX).setEnabled(true);

					exportToCsv();
				}

				addResults(newResults, true, false);
				return null;
			}
		};
		startCollisionJob(firstHeaders, secondHeaders, getResultsCache().getTolerance(), true, false, tempProgress);
	}

	/**
	 * Exports the collision results to a csv file
	 */
	private void exportToCsv()
	{
		FileDialog fd = buildFileDialog("SAVE_AS", FileDialog.SAVE);
		fd.setFile("results.csv");
		fd.show();
		if (fd.getFile() == null)
		{
			return;
		}

		String outputFilename = fd.getDirectory() + fd.getFile();

		try
		{
			FileOutputStream fos = new FileOutputStream(outputFilename);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			BufferedWriter outstream = new BufferedWriter(out);
			PrintWriter outprint = new PrintWriter(outstream);
			int rows = tableModel.getRowCount();
			outprint.println("First Entity,Second Entity,Minimum Distance,Pt1 X,Pt1 Y," + "Pt1 Z,Pt2 X,Pt2 Y,Pt2 Z");
			PAN_CtlPoint firstPosition = new PAN_CtlPoint();
			PAN_CtlPoint secondPosition = new PAN_CtlPoint();
			for (int i = 0; i < rows; i++)
			{
				Vec3DCollision collision = (Vec3DCollision) tableModel.rows[i];
				PAN_CtlMinimumDistance minimumDistance = collision.getMinimumDistance();
				int firstId = minimumDistance.getFirstEntityHeader().getID();
				int secondId = minimumDistance.getSecondEntityHeader().getID();
				outprint.print(findEntityById(firstId) + ",");
				outprint.print(findEntityById(secondId) + ",");
				try
				{
					firstPosition.setPoint(minimumDistance.getFirstPosition());
					secondPosition.setPoint(minimumDistance.getSecondPosition());
					int unit = unitSelector.getFirstValue();
					// Unit 16 stands for the model's own unit here and is resolved to the actual
					// model unit before converting.
					if (unit == 16)
					{
						unit = getModelUnit();
					}
					firstPosition = convertPointUnits(firstPosition, getModelUnit(), unit);
					secondPosition = convertPointUnits(secondPosition, getModelUnit(), unit);
					double dist = new PAN_CtlPoint(firstPosition).offset(secondPosition).norm();
					outprint.print(formatValue(dist) + ",");
					outprint.print(formatValue(firstPosition.x) + "," + formatValue(firstPosition.y) + "," + formatValue(firstPosition.z));

					// The second point is omitted when the two points are within 0.0001 of each
					// other in display units, since they then coincide.
					if (dist > 0.0001)
					{
						outprint.print("," + formatValue(secondPosition.x) + "," + formatValue(secondPosition.y) + "," + formatValue(secondPosition.z));
					}
				}
				catch (Exception ex)
				{
					Messages.debugMsg("Error while exporting interference results", ex);
				}
				outprint.println();
			}
			outprint.close();
		}
		catch (IOException e)
		{
			Messages.error("Error while export data to file", e);
		}
	}

	/**
	 * Handles the actions of the dialog's controls
	 * @param e ActionEvent
	 */
	@Override
	protected void dialogAction(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == firstSetClearButton)
		{
			clearSet(false);
		}
		else if (src == secondSetClearButton)
		{
			clearSet(true);
		}
		else if (src == firstSetArrowButton)
		{
			setActiveSet(false);
		}
		else if (src == secondSetArrowButton)
		{
			setActiveSet(true);
		}
		else if (src == allToAllButton || src == setAgainstRestButton || src == setWithinButton || src == selectionToSelectionButton)
		{
			updateControlState();
		}
		else if (src == optionsButton)
		{
			IntersectionOptionsDialog displayOptions = new IntersectionOptionsDialog(getFrame(), "OPTIONS_", dialogOptions);
			displayOptions.show();
			if (!displayOptions.getResult() || isClbViewLocked())
			{
				return;
			}
			// apply the changed options to the selected collision
			loadOptions();
			int row = resultsTable.getSelectedRow();
			if (row != -1)
			{
				if (getCollisionAt(row) != null)
				{
					applyModifiers();
				}
			}
		}
		else if (src == exportButton)
		{
			refreshResults();
		}
		else if (src == resultsTable)
		{
			try
			{
				// If view is locked by an active clip, we must ignore changes in 3D objects.
				if (isClbViewLocked())
				{
					return;
				}
				int row = resultsTable.getSelectedRow();
				if (row != -1)
				{
					selectCollision(getCollisionAt(row));
					notifyStateChanged();
				}
				else
				{
					// no detection results
					descriptionArea.setText("");
					clearPickedEntities();
				}
			}
			catch (Exception ex)
			{
				Messages.debugMsg("Exception in collision detection dialog", ex);
			}
		}
		// context menu selection
		else if (e.getSource() instanceof CMenuItem && ((CMenuItem) e.getSource()).getName().startsWith("000"))
		{
			// Menu item names are "000" plus the entity ID, so parsing the name gives back the ID.
			// The previously selected ancestor is deselected first, so only the chosen level stays
			// selected.
			int menuEntID = (new Integer(((CMenuItem) e.getSource()).getName())).intValue();
			VueEntity menuEntity = popupEntity;
			// remove parent node to support alternate selection at the same location
			updateSelector(findEntityInSet(activeSet(), menuEntity, true), true);
			while (menuEntity != null && menuEntity.getID() != menuEntID)
			{
				menuEntity = menuEntity.getParent();
			}
			if (menuEntity != null)
			{
				updateSelector(menuEntity, false);
			}
		}
		else
		{
			super.dialogAction(e);
		}
	}

	/**
	 * @param g Graphics
	 */
	public void draw(Graphics g)
	{
		if (!showDistanceLine)
		{
			return;
		}
		try
		{
			int row = resultsTable.getSelectedRow();
			if (row == -1)
			{
				return;
			}
			Vec3DCollision smCollisionResult = getCollisionAt(row);
			if (smCollisionResult == null)
			{
				return;
			}

			boolean drawn = drawDistanceLine(g, smCollisionResult.getMinimumDistance().getFirstPosition(), smCollisionResult.getMinimumDistance().getSecondPosition());
			if (!showIntersections)
			{
				PAN_CtlPoint[] lines = smCollisionResult.getIntersectionLines();
				int lineCount = lines != null ? lines.length : 0;
				// Intersection lines come as point pairs, and an odd trailing point is ignored.
				for (int i = 0; i < lineCount / 2; i++)
				{
					drawDistanceLine(g, lines[i * 2], lines[i * 2 + 1]);
				}
			}
		}
		catch (Exception ex)
		{
			Messages.debugMsg("Exception in collision detection dialog", ex);
		}
	}

	/**
	 * open
	 * @param disableDialog boolean
	 */
	public void open(boolean disableDialog)
	{
		show();
		savedSelection = getController3D().getSelector().get();
		savedViewState = getController3D().getViewState();

		loadOptions();

		getActionButton(COMPUTE_BUTTON_INDEX).setText(computeLabel);
		getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
		getActionButton(RESET_BUTTON_INDEX).setEnabled(false);
		int selType = getPerformerProfile().getInteger("SMView", "COLLISION_SEL_TYPE", 1);
		int unit = getPerformerProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		double tolerance = getPerformerProfile().getDouble("SMView", "COLLISION_TOLERANCE", 0.0);
		unitSelector.setFirstValue(unit);
		toleranceUnitsHandler.setValueInUnit(tolerance, unit);
		// Unit 16 is resolved to the model unit only for the conversion; the selector keeps 16.
		if (unit == 16)
		{
			unit = getModelUnit();
		}
		double internalTolerance = Units.convertLengthUnit(tolerance, unit, getModelUnit());

		getResultsCache().setTolerance(internalTolerance);

		switch (selType)
		{
		case ALL_TO_ALL_TYPE:
			allToAllButton.setSelected(true);
			break;
		case SET_AGAINST_REST_TYPE:
			setAgainstRestButton.setSelected(true);
			refreshSelectionSets();
			break;
		case SET_WITHIN_TYPE:
			setWithinButton.setSelected(true);
			refreshSelectionSets();
			break;
		case 4:
			selectionToSelectionButton.setSelected(true);
			refreshSelectionSets();
			break;
		default:
			break;
		}
		updateControlState();
		applyDialogEnabled(disableDialog);
		enableSnapping(!allToAllButton.isSelected());
	}

	/**
	 * Disables the dialog if requested
	 * @param canEnable boolean
	 */
	private void applyDialogEnabled(boolean canEnable)
	{
		// A true argument disables the dialog; false leaves it as it is.
		if (canEnable)
		{
			setDialogEnabled(false);
		}
	}

	/**
	 * setControlsEnabled
	 * @param enabled boolean
	 */
	private void setControlsEnabled(boolean enabled)
	{
		allToAllButton.setEnabled(enabled);
		setAgainstRestButton.setEnabled(enabled);
		setWithinButton.setEnabled(enabled);
		selectionToSelectionButton.setEnabled(enabled);
		firstSetArrowButton.setEnabled(enabled);
		firstSetClearButton.setEnabled(enabled);
		secondSetArrowButton.setEnabled(enabled);
		secondSetClearButton.setEnabled(enabled);
		toleranceField.setEnabled(enabled);
		unitSelector.setEnabled(enabled);
	}

	/**
	 * Closes the dialog and stores its settings in the profile.
	 */
	@Override
	public void close()
	{
		// Closing during a computation is refused; the job must be stopped first.
		if (isComputing())
		{
			GUIFactory.createOptionPane().showMessageDialog(this, Resources.loadDialogString("IC_STOP_BEFORE_CLOSE"), Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		enableSnapping(false);
		notifyOperationState(false);
		getPerformer().getRootJobGroup().add(new Job("Simplify Model")
		{
			@Override
			public void doWork()
			{
				PAN_CtlReleaseData releaseData = new PAN_CtlReleaseData(2, 3, null);
				getController3D().simplifyModel(releaseData);
			}
		});
		detachRenderer();
		// closing suppresses dialog-state notifications while the sets and results are being torn
		// down.
		closing = true;
		clearSet(false);
		clearSet(true);
		reset();
		detachRenderer();
		int selType = 4; // selection-to-selection default
		if (allToAllButton.isSelected())
		{
			selType = ALL_TO_ALL_TYPE;
		}
		else if (setAgainstRestButton.isSelected())
		{
			selType = SET_AGAINST_REST_TYPE;
		}
		else if (setWithinButton.isSelected())
		{
			selType = SET_WITHIN_TYPE;
		}
		getPerformerProfile().addInteger("SMView", "COLLISION_SEL_TYPE", selType);
		int currentUnit = unitSelector.getFirstValue();
		getPerformerProfile().addInteger("Options", "MEASUREMENTUNITS", currentUnit);
		double internalTolerance = toleranceUnitsHandler.getValueInUnit(currentUnit);
		getPerformerProfile().addDouble("SMView", "COLLISION_TOLERANCE", internalTolerance);
		setSelectionHighlight(true);
		super.close();
		// The view and selection that were saved in open are restored after the base close.
		getController3D().setViewState(savedViewState, true);
		getController3D().getSelector().set(savedSelection);
	}

	/**
	 * @param secondSet boolean
	 */
	protected void clearSet(boolean secondSet)
	{
		Vector selSet = secondSet ? this.secondSet : firstSet;
		CList list = secondSet ? secondSetList : firstSetList;
		clearSetEntities(selSet);
		setActiveSet(secondSet);
		updateList(list, selSet);
	}

	/**
	 *  setEntityColor
	 * @param ent VueEntity
	 * @param color Color
	 */
	protected void setEntityColor(VueEntity ent, Color color)
	{
		if (ent != null)
		{
			ent.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, color);
		}
	}

	/**
	 * @param ent VueEntity
	 * @return boolean
	 */
	protected boolean clearEntityColor(VueEntity ent)
	{
		if (ent == null)
		{
			return false;
		}
		ent.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, null);
		return true;
	}

	/**
	 *  Update list from vector.
	 * @param list CList
	 * @param set Vector
	 */
	private void updateList(CList list, Vector set)
	{
		Object[] selections = new Object[set.size()];
		int currentSelection = list.getSelectedIndex();
		for (int i = 0; i < set.size(); i++)
		{
			VueEntity treeNode = (VueEntity) set.elementAt(i);
			selections[i] = treeNode.toString();
		}
		list.setListData(selections);
		// The old list selection is kept, clamped to the new size; an empty set gives -1.
		currentSelection = Math.min(currentSelection, set.size() - 1);
		list.setSelectedIndex(currentSelection);
	}

	/**
	 *  Clear the colors of the set entities and empty the set.
	 * @param vec Vector
	 */
	private void clearSetEntities(Vector vec)
	{
		if (vec == null)
		{
			return;
		}
		clearPickedEntities();
		clearColors(vec);
		vec.removeAllElements();
	}

	/**
	 * Shows the given collision: highlights its entities, applies the display options
	 * and refreshes the description.
	 * @param smCollisionResult Vec3DCollision
	 */
	private void selectCollision(Vec3DCollision smCollisionResult)
	{
		clearColors(firstSet);
		clearColors(secondSet);
		clearPickedEntities();
		PAN_CtlEntityHeader firstHeader = smCollisionResult.getMinimumDistance().getFirstEntityHeader();
		VueEntity firstEntity = findEntityById(firstHeader.getID());
		if (firstEntity != null)
		{
			pickedEntities[0] = firstEntity;
		}
		PAN_CtlEntityHeader secondHeader = smCollisionResult.getMinimumDistance().getSecondEntityHeader();
		VueEntity secondEntity = findEntityById(secondHeader.getID());
		if (secondEntity != null)
		{
			pickedEntities[1] = secondEntity;
		}
		if (showDistanceLine && showIntersections)
		{
			attachRenderer();
		}
		applyModifiers();
		highlightPickedEntities();
		// refresh the description text for the selected collision
		refreshSelectedCollision();
	}

	/**
	 * Highlights the entities of the selected collision
	 */
	private void highlightPickedEntities()
	{
		VueEntity mask = pickedEntities[0];
		if (mask != null)
		{
			Color color = getColorFromProfile(10);
			setEntityColor(mask, color);
		}
		mask = pickedEntities[1];
		if (mask != null)
		{
			Color color = getColorFromProfile(11);
			setEntityColor(mask, color);
		}
	}

	/**
	 *  Display info about the currently selected collision
	 */
	private void refreshSelectedCollision()
	{
		// reset description
		descriptionArea.setText("");

		// get selected collision
		int row = resultsTable.getSelectedRow();
		if (row == -1 || pickedEntities[0] == null || pickedEntities[1] == null)
		{
			return; // nothing selected
		}

		Vec3DCollision collision = getCollisionAt(row);
		if (!isAcceptable(collision, true))
		{
			// complete result: just show it
			showCollisionDescription(collision);
			return;
		}

		// Execute a quick compute for just this pairing
		PAN_CtlEntityHeader[] firstHeaders = new PAN_CtlEntityHeader[1];
		PAN_CtlEntityHeader[] secondHeaders = new PAN_CtlEntityHeader[1];
		firstHeaders[0] = collision.getMinimumDistance().getFirstEntityHeader();
		secondHeaders[0] = collision.getMinimumDistance().getSecondEntityHeader();
		TaskProgressListener listener = new TaskProgressListener()
		{
			/* (non-Javadoc)
			 * @see com.melsanor.core.TaskProgressListener#onResultsUpdate(com.melsanor.core.TaskResults)
			 */
			@Override
			public Object onResultsUpdate(TaskResults result)
			{
				Object[] tempResult = (result != null) ? result.getResults() : null;
				if (tempResult != null && tempResult.length > 0)
				{
					Vec3DCollision smResult = (Vec3DCollision) tempResult[0];
					// replace entry with calculated results
					long key = getPairKey(smResult);
					for (int i = 0; i < tableModel.getRowCount(); i++)
					{
						long oldKey = getPairKey(getCollisionAt(i));
						if (oldKey == key)
						{
							tableModel.setRowObject(smResult, i);
							break;
						}
					}
					showCollisionDescription(smResult);
					if (zoomToResult)
					{
						zoomToResult();
					}
				}
				getActionButton(COMPUTE_BUTTON_INDEX).setText(computeLabel);
				getActionButton(COMPUTE_BUTTON_INDEX).setEnabled(false);
				getActionButton(RESET_BUTTON_INDEX).setEnabled(true);
				getActionButton(CLOSE_BUTTON_INDEX).setEnabled(true);
				addResults(tempResult, true, true);
				return null;
			}
		};

		startCollisionJob(firstHeaders, secondHeaders, getResultsCache().getTolerance(), true, true, listener);
	}

	/**
	 * @param point PAN_CtlPoint
	 * @param sourceUnit int
	 * @param targetUnit int
	 * @return PAN_CtlPoint
	 */
	private PAN_CtlPoint convertPointUnits(PAN_CtlPoint point, int sourceUnit, int targetUnit)
	{
		point.x = Units.convertLengthUnit(point.x, sourceUnit, targetUnit);
		point.y = Units.convertLengthUnit(point.y, sourceUnit, targetUnit);
		point.z = Units.convertLengthUnit(point.z, sourceUnit, targetUnit);
		return point;
	}

	/**
	 * Show the extended info for the specified collision
	 * @param smCollisionResult Vec3DCollision
	 */
	private void showCollisionDescription(Vec3DCollision smCollisionResult)
	{
		PAN_CtlMinimumDistance minimumDistance = smCollisionResult.getMinimumDistance();
		try
		{
			smCollisionResult.setMinimumDistance(minimumDistance);
			PAN_CtlPoint firstPosition = new PAN_CtlPoint(minimumDistance.getFirstPosition());
			PAN_CtlPoint secondPosition = new PAN_CtlPoint(minimumDistance.getSecondPosition());
			int unit = unitSelector.getFirstValue();
			if (unit == 16)
			{
				unit = getModelUnit();
			}
			firstPosition = convertPointUnits(firstPosition, getModelUnit(), unit);
			secondPosition = convertPointUnits(secondPosition, getModelUnit(), unit);
			double distance = new PAN_CtlPoint(firstPosition).offset(secondPosition).norm();
			CoordinateSystem cs = getController3D().getCoordinateSystem().getActiveSystem();
			if (cs != null)
			{
				firstPosition = CoordinateSystem.getCoordinate(firstPosition, null, null, cs);
				secondPosition = CoordinateSystem.getCoordinate(secondPosition, null, null, cs);
			}

			StringBuffer sb = new StringBuffer();
			sb.append(getResource("MINIMUM_DISTANCE_") + " ");
			sb.append(formatValue(distance));
			sb.append("\n");

			sb.append(getResource("POS1") + " ");
			sb.append("(" + formatValue(firstPosition.x) + ", " + formatValue(firstPosition.y) + ", " + formatValue(firstPosition.z) + ")" + "\n");

			if (distance > 0.0001)
			{
				sb.append(getResource("POS2") + " ");
				sb.append("(" + formatValue(secondPosition.x) + ", " + formatValue(secondPosition.y) + ", " + formatValue(secondPosition.z) + ")");
			}

			descriptionArea.setText(sb.toString());
			getViewController().requestRedraw();
			getPerformer().getViewer().requestRepaint();
			notifyStateChanged();
		}
		catch (Exception ex)
		{
			Messages.debugMsg("Exception while updating collision description", ex);
		}
	}

	/**
	 *  Need access to some deep viewer stuff
	 * @return PrintingPageRenderer
	 */
	private PrintingPageRenderer getViewController()
	{
		return (PrintingPageRenderer) ((Vue3DPage) getController3D().getVueEntity()).getContext().getPageView();
	}

	/**
	 *  Apply the node modifiers for the selected collision
	 */
	private void applyModifiers()
	{

		// restore modifiers associated with selected result
		if (resultViewState != null)
		{
			// Mask 255 restores all modifiers from the view saved at compute time before this
			// pair's modifiers are applied.
			getController3D().setModifiers(resultViewState.getModifiers(), 255);
		}

		// Vector to store the modifiers
		Vector nodeModifiersVector = new Vector();
		try
		{
			// get the root entity
			VueEntity rootNode = getController3D().getVueEntity();
			// collect the modifiers by traversing thru the hierarchy
			collectModifiers(rootNode, nodeModifiersVector);
		}
		catch (Exception Ex)
		{
			Ex.printStackTrace();
		}

		if (nodeModifiersVector.size() > 0)
		{
			// convert the vector to NodeModifier[]
			NodeModifier[] nodeModifierArray = new NodeModifier[nodeModifiersVector.size()];
			nodeModifiersVector.copyInto(nodeModifierArray);
			getController3D().setModifiers(nodeModifierArray, 0);
		}

		highlightPickedEntities();
		if (showDistanceLine && showIntersections)
		{
			attachRenderer();
		}

		if (zoomToResult)
		{
			zoomToResult();
		}
	}

	/**
	 * @param entity VueEntity
	 * @param viaParent boolean
	 * @return 1 or 2 for the first or second picked entity, 0 otherwise
	 */
	private int getEntitySetIndex(VueEntity entity, boolean viaParent)
	{
		if (entity == pickedEntities[0])
		{
			return 1;
		}
		if (entity == pickedEntities[1])
		{
			return 2;
		}
		// recurse if this entity or its parent not found in set
		return viaParent && entity.getParent() != null ? getEntitySetIndex(entity.getParent(), viaParent) : 0;
	}

	/**
	 *  Collects the node modifiers that show the picked pair and hide or fade the rest.
	 * @param vueEntity The currently traversed tree node
	 * @param nodeModifiersVector Vector receiving the collected modifiers
	 */
	private void collectModifiers(VueEntity vueEntity, Vector nodeModifiersVector)
	{
		int type = vueEntity.getType();
		// only solid entities are modified, their children are visited in any case
		if (type == 4 || type == 6 || type == 5)
		{
			NodeModifier nodeModifier = new NodeModifier(vueEntity.getID());
			boolean isVisible = Vue3DUtil.isVisible(vueEntity);
			Double modifiedTranslucency = (Double) vueEntity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
			if (getEntitySetIndex(vueEntity, true) > 0)
			{
				double translucencyValue = 1.0;
				switch (selectedPairMode)
				{
				case 2:
					// hidden line
					translucencyValue = DEFAULT_TRANSLUCENCY;
					Integer renderMode = (Integer) vueEntity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);

					if (renderMode != null && renderMode.intValue() != 1 && renderMode.intValue() != 32)
					{
						Integer newRenderMode = new Integer(1);
						vueEntity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE, newRenderMode);
					}
					break;
				case 3:
					// translucent
					translucencyValue = 0.0;
					break;
				default:
					break;
				}
				// only translucency is applied on the pair
				if (modifiedTranslucency == null && translucencyValue != 1.0 ||
						modifiedTranslucency != null && modifiedTranslucency.doubleValue() != translucencyValue)
				{
					nodeModifier.setTranslucency(translucencyValue);
					nodeModifier.addType(4);
				}
			}
			else if (isVisible)
			{
				// Visible entities outside the pair are faded when restMode is 2 and hidden for
				// every other mode.
				if (restMode == 2)
				{
					if (modifiedTranslucency == null || modifiedTranslucency.doubleValue() != DEFAULT_TRANSLUCENCY)
					{
						nodeModifier.setTranslucency(DEFAULT_TRANSLUCENCY);
						nodeModifier.addType(4);
					}
				}
				else
				{
					nodeModifier.setVisibility(false);
					nodeModifier.addType(1);
				}
			}
			if (nodeModifier.getType() != 0)
			{
				nodeModifiersVector.addElement(nodeModifier);
			}
		}
		//Check to see if the node has children and if so pass the children too for processing
		VueEntity[] children = vueEntity.getChildren();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				collectModifiers(children[i], nodeModifiersVector);
			}
		}
	}

	/**
	 * Shows the set panels in the sets panel
	 * @param firstSetActive boolean
	 * @param secondSetActive boolean
	 */
	private void updateSetBorders(boolean firstSetActive, boolean secondSetActive)
	{
		setsPanel.remove((Component) firstSetPanel);
		setsPanel.remove((Component) secondSetPanel);
		if (firstSetActive && secondSetActive)
		{
			String setTitle = getResource("SET_1");
			firstSetPanel.setBorder(GUIFactory.createTitledBorder(setTitle));
			setTitle = getResource("SET_2");
			secondSetPanel.setBorder(GUIFactory.createTitledBorder(setTitle));
		}
		else
		{
			if (firstSetActive)
			{
				String setTitle = getResource("SELECTED_SET");
				firstSetPanel.setBorder(GUIFactory.createTitledBorder(setTitle));
			}
			else if (secondSetActive)
			{
				String setTitle = getResource("SELECTED_SET");
				secondSetPanel.setBorder(GUIFactory.createTitledBorder(setTitle));
			}
		}
		if (firstSetActive)
		{
			setsPanel.add((Component) firstSetPanel);
		}
		if (secondSetActive)
		{
			setsPanel.add((Component) secondSetPanel);
		}
		if (firstSetActive)
		{
			firstSetPanel.invalidate();
			firstSetPanel.validate();
			firstSetPanel.repaint();
		}
		if (secondSetActive)
		{
			secondSetPanel.invalidate();
			secondSetPanel.validate();
			secondSetPanel.repaint();
		}
		// update all given container
		Container updateCont = (Container) setsPanel;
		while (updateCont != null)
		{
			updateCont.invalidate();
			updateCont.validate();
			updateCont.repaint();
			updateCont = updateCont.getParent();
		}
	}

	/**
	 * @param enabled boolean
	 */
	private void setSelectionHighlight(boolean enabled)
	{
		Color color = null;
		if (!enabled) // if disabling, use the highlight color of the active set
		{
			boolean useSecondSetColor = isSecondSetActive();
			color = getSetHighlightColor(useSecondSetColor);
		}
		Boolean b = enabled ? Boolean.TRUE : Boolean.FALSE;
		setFrameHighlight(b, color);
		getFrame().setFrameProperty("SelectionHighLight", b);
	}

	/**
	 *  Enable disable based on the state;
	 */
	private void updateControlState()
	{
		enableSnapping(!allToAllButton.isSelected());
		setSelectionHighlight(allToAllButton.isSelected());
		if (allToAllButton.isSelected())
		{
			clearSetEntities(firstSet);
			updateList(firstSetList, firstSet);
			firstSetClearButton.setEnabled(false);
			firstSetArrowButton.setEnabled(false);
			clearSetEntities(secondSet);
			updateList(secondSetList, secondSet);
			secondSetClearButton.setEnabled(false);
			secondSetArrowButton.setEnabled(false);
			updateSetBorders(false, false);
			getController3D().getSelector().set(null);
		}
		else if (setAgainstRestButton.isSelected())
		{
			clearSetEntities(secondSet);
			updateList(secondSetList, secondSet);
			secondSetClearButton.setEnabled(false);
			secondSetArrowButton.setEnabled(false);
			setActiveSet(false);
			firstSetClearButton.setEnabled(true);
			firstSetArrowButton.setEnabled(true);
			updateSetBorders(true, false);
		}
		else if (setWithinButton.isSelected())
		{
			clearSetEntities(secondSet);
			updateList(secondSetList, secondSet);
			secondSetClearButton.setEnabled(false);
			secondSetArrowButton.setEnabled(false);
			setActiveSet(false);
			firstSetClearButton.setEnabled(true);
			firstSetArrowButton.setEnabled(true);
			updateSetBorders(true, false);
		}
		else if (selectionToSelectionButton.isSelected())
		{
			setActiveSet(false);
			firstSetClearButton.setEnabled(true);
			firstSetArrowButton.setEnabled(true);
			secondSetClearButton.setEnabled(true);
			secondSetArrowButton.setEnabled(true);
			updateSetBorders(true, true);
		}
		updateComputeButton();
	}

	/**
	 *  Loads options dialog options from profile.
	 */
	private void loadOptions()
	{
		zoomToResult = getPerformerProfile().getBoolean("SMView", "IC_OPTS_ZOOM_TO", true);
		showDistanceLine = getPerformerProfile().getBoolean("SMView", "IC_OPTS_SHOW_INTER", true);
		selectedPairMode = getPerformerProfile().getInteger("SMView", "IC_OPTS_SEL_PAIR", 2);
		restMode = getPerformerProfile().getInteger("SMView", "IC_OPTS_THE_REST", 3);
	}

	/**
	 *  clearColors
	 * @param vec Vector
	 */
	private void clearColors(Vector vec)
	{
		for (int i = 0; i < vec.size(); i++)
		{
			VueEntity ent = (VueEntity) vec.elementAt(i);
			clearEntityColor(ent);
		}
	}

	/**
	 * setColors
	 * @param vec Vector
	 * @param color Color
	 */
	private void setColors(Vector vec, Color color)
	{
		for (int i = 0; i < vec.size(); i++)
		{
			VueEntity ent = (VueEntity) vec.elementAt(i);
			setEntityColor(ent, color);
		}
	}

	/**
	 * Clears the colors of the picked entities and forgets them
	 */
	private void clearPickedEntities()
	{
		for (int i = 0; i < pickedEntities.length; i++)
		{
			if (pickedEntities[i] != null)
			{
				clearEntityColor(pickedEntities[i]);
				pickedEntities[i] = null;
			}
		}
	}

	/**
	 * setActiveSet   controls what set is used for selections
	 * @param secondSet which set to make active
	 */
	private void setActiveSet(boolean secondSet)
	{
		useSecondSet = secondSet;
		String dropIcoSm = secondSet ? "DIST_ARROW_ICON_OFF" : "DIST_ARROW_ICON";
		String raiseIcoSm = secondSet ? "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF";
		setLabelIcon(firstSetArrowButton, dropIcoSm);
		setLabelIcon(secondSetArrowButton, raiseIcoSm);
		setFrameHighlight(Boolean.FALSE, getSetHighlightColor(secondSet));
		VueEntity[] partInstances = toEntityArray(secondSet ? this.secondSet : firstSet);
		getController3D().getSelector().set(partInstances.length == 0 ? null : partInstances);
	}

	/**
	 * @return TreeModifier
	 */
	private TreeModifier buildTreeModifier()
	{
		TreeModifier treeModifier = new TreeModifier();

		VueCamera camera = getController3D().getCamera();
		treeModifier.setModelTransform(camera.getModelTransform(null));
		treeModifier.setCameraPosition(camera.getCameraPosition(null));
		treeModifier.setCameraTargetPosition(camera.getCameraTargetPosition(null));
		treeModifier.setCameraUpDirection(camera.getCameraUpDirection(null));
		treeModifier.setNodeModifiers(resultViewState.getModifiers());
		return treeModifier;
	}

	/**
	 * Clear previous results if results == null, else add the new results
	 * that are not yet in the table.
	 * @param results Object[]
	 * @param addToExisting boolean
	 */
	private void setResults(Object[] results, boolean addToExisting)
	{
		descriptionArea.setText("");

		// Passing null clears the table; passing any array appends the rows that aren't
		// duplicates, even when addToExisting is false.
		if (results != null)
		{
			int existingLength = (tableModel.rows == null) ? 0 : tableModel.rows.length;
			int newLength = (results == null) ? 0 : results.length;
			// An empty batch arriving after rows already exist leaves the table untouched. That
			// includes not rebuilding the model or resetting the selection.
			if (existingLength > 0 && newLength == 0)
			{
				// if the refresh invocation that just came in is empty after a non-empty refresh, preserve the old results
				return;
			}
			else if (existingLength > 0 && newLength > 0)
			{
				// check for duplicate results before we add them to the list
				boolean someMatches = false;
				// Incoming rows whose pair key already appears in the table are dropped, so each
				// pair shows up only once; the first occurrence wins.
				for (int j = 0; j < newLength; j++)
				{
					long keyJ = getPairKey((Vec3DCollision) results[j]);
					for (int i = 0; i < existingLength; i++)
					{
						Vec3DCollision oldC = (Vec3DCollision) tableModel.rows[i];
						long keyI = getPairKey(oldC);
						if (keyI == keyJ)
						{
							results[j] = null;
							someMatches = true;
							break;
						}
					}
				}
				if (someMatches)
				{
					Vector tempv = new Vector(newLength);
					for (int j = 0; j < newLength; j++)
					{
						if (results[j] != null)
						{
							tempv.addElement(results[j]);
						}
					}
					newLength = tempv.size();
					results = new Object[newLength];
					tempv.copyInto(results);
				}
			}
			Object[] newResults = new Object[existingLength + newLength];
			if (existingLength > 0)
			{
				System.arraycopy(tableModel.rows, 0, newResults, 0, existingLength);
			}
			System.arraycopy(results, 0, newResults, existingLength, newLength);
			tableModel = new TableModel(newResults);
		}
		else
		{
			tableModel = new TableModel(null);
		}
		exportButton.setEnabled(tableModel != null && tableModel.getRowCount() > 0);
		resultsTable.setModel(tableModel);
		resultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultsTable.setPreferredColumnWidth(0, 115);
		resultsTable.setPreferredColumnWidth(1, 115);
		resultsTable.invalidate();
		resultsTable.validate();
		resultsTable.repaint();
		notifyStateChanged();
	}

	/**
	 * @param entityId int
	 * @return VueEntity
	 */
	private VueEntity findEntityById(int entityId)
	{
		return findChildById(getController3D().getVueEntity(), entityId);
	}

	/**
	 * findChildById
	 * @param currentNode VueEntity
	 * @param entityId int
	 * @return VueEntity
	 */
	private VueEntity findChildById(VueEntity currentNode, int entityId)
	{
		if (currentNode.getID() == entityId)
		{
			return currentNode;
		}
		// Check the node for children
		if (currentNode.getChildCount() > 0)
		{
			VueEntity[] children = currentNode.getChildren();
			VueEntity returnedChild = null;
			// If it has children process them as well
			for (int x = 0; x < currentNode.getChildCount(); x++)
			{
				// process all the children of the node calling the method again recursively
				returnedChild = findChildById(children[x], entityId);
				// if we found a child with that unique ID return it
				if (returnedChild != null)
				{
					return returnedChild;
				}
			}
		}
		// if we reached this code we did not find the node for the ID, return null
		return null;
	}

	/**
	 * Zooms to the currently selected collision pair.
	 */
	private void zoomToResult()
	{

		// locate the minimum collision result
		PAN_CtlRange size = null;
		int row = resultsTable.getSelectedRow();
		if (row != -1)
		{
			Vec3DCollision smCollisionResult = getCollisionAt(row);
			if (smCollisionResult == null)
			{
				return;
			}
			PAN_CtlMinimumDistance minimumDistance = smCollisionResult.getMinimumDistance();
			if (minimumDistance == null)
			{
				return;
			}
			PAN_CtlPoint firstPosition = minimumDistance.getFirstPosition();
			PAN_CtlPoint secondPosition = minimumDistance.getSecondPosition();
			if (firstPosition != null && secondPosition != null)
			{
				size = new PAN_CtlRange(firstPosition, secondPosition);
				// include all intersection points
				PAN_CtlPoint[] points = smCollisionResult.getIntersectionLines();
				for (int i = 0; points != null && i < points.length; i++)
				{
					PAN_CtlPoint point = points[i];
					size.add(point);
				}
				// The range of the minimum-distance points and intersection points is used only
				// when it normalizes to a valid, non-empty range. Otherwise the bounding box of
				// the picked pair is used.
				size = size.getMaxExtents(size);
				// check validity
				if (size.normalize() && size.isValidRange() && !size.isEmpty())
				{
					// valid range
				}
				else
				{
					size = null;
				}
			}
		}
		// otherwise show the union of the selected interfering parts
		if (size == null && pickedEntities[0] != null && pickedEntities[1] != null)
		{
			size = Vue3DUtil.getBoundingBox(pickedEntities);
		}
		if (size != null && size.isValidRange())
		{
			HMatrix transformMatrix = getController3D().getCamera().getModelTransform(null);
			PAN_CtlPoint rangeCenter = size.center();
			PAN_CtlPoint viewCenter = transformMatrix.transform(rangeCenter, null);
			// move camera to bounding box
			getController3D().getCamera().translate(viewCenter.scale(-1.0), false);
			PAN_CtlPoint screenCenter = getController3D().getCamera().getModelViewTransform(transformMatrix).transform(rangeCenter, viewCenter);
			PAN_CtlRange zoomExtents = size.getMaxExtents(size).moveTo(screenCenter);
			if (!zoomExtents.isValidRange())
			{
				return;
			}
			if (getController3D().getCamera().isWalkthrough())
			{
				getController3D().getCamera().lookAt(zoomExtents);
			}
			else
			{
				getController3D().setViewExtents(zoomExtents);
			}
		}
	}

	/**
	 * @return CComponent[]
	 */
	@Override
	protected CComponent[] getStateComponents()
	{
		return new CComponent[] { allToAllButton, setAgainstRestButton, setWithinButton, selectionToSelectionButton,
				toleranceUnitsHandler.getTextField(), unitsComboBox, firstSetArrowButton, firstSetClearButton, firstSetList, secondSetArrowButton,
				secondSetClearButton, secondSetList, exportButton, resultsTable, descriptionArea, getActionButton(COMPUTE_BUTTON_INDEX),
				getActionButton(RESET_BUTTON_INDEX) };
	}

	/**
	 * @return int
	 */
	@Override
	protected int getDialogType()
	{
		return 0;
	}

	/**
	 * Gets the state of the current dialog.
	 * @param dialogType   the dialog type for which the state is requested
	 * @return DialogState
	 */
	@Override
	public DialogState getDialogState(int dialogType)
	{
		DialogState dialogState = super.getDialogState(dialogType);
		if (dialogType == 0)
		{
			Hashtable state = dialogState.getState();
			if (tableModel.rows != null)
			{
				state.put(RESULTS_KEY, tableModel.rows);
				state.put(SELECTED_ROW_KEY, new Integer(resultsTable.getSelectedRow()));
			}
			state.put(SELECTION_KEY, IntersectionOptionsDialog.readOptions(getPerformer()));

		}
		return dialogState;
	}

	/**
	 * Notifies about a change in the dialog's state, unless the dialog is closing.
	 */
	private void notifyStateChanged()
	{
		if (!closing)
		{
			notifyDialogState(0);
		}
	}

	/**
	 * Sets the state of the current dialog.
	 * @param dialogState   dialog state
	 */
	@Override
	public void setDialogState(DialogState dialogState)
	{
		super.setDialogState(dialogState);
		// The first set's panel is shown for every scope except all-to-all, and the second only
		// for selection-to-selection.
		updateSetBorders(!allToAllButton.isSelected(), selectionToSelectionButton.isSelected());
		Hashtable state = dialogState.getState();
		if (state == null)
		{
			return;
		}
		Object[] results = (Object[]) state.get(RESULTS_KEY);
		tableModel.rows = results;
		resultsTable.updateLayout();
		resultsTable.clearSelection();
		Integer selectedRow = (Integer) state.get(SELECTED_ROW_KEY);
		if (selectedRow != null && selectedRow.intValue() >= 0)
		{
			resultsTable.setValueIsAdjusting(true);
			resultsTable.select(selectedRow);
			resultsTable.setValueIsAdjusting(false);
			if (showDistanceLine && showIntersections && getRenderController() != null)
			{
				attachRenderer();
			}
			getViewController().requestRedraw();
			getPerformer().getViewer().requestRepaint();
		}
		dialogOptions = (Hashtable) state.get(SELECTION_KEY);
	}

	/**
	 * Draws the intersection lines of the selected collision with OpenGL
	 * @return boolean
	 */
	private boolean drawIntersectionLines()
	{
		PAN_CtlPoint[] lines = null;
		// get currently selected collision
		int row = resultsTable.getSelectedRow();
		if (row == -1)
		{
			return false;
		}
		Vec3DCollision smCollisionResult = getCollisionAt(row);
		if (smCollisionResult == null)
		{
			return false;
		}
		lines = smCollisionResult.getIntersectionLines();
		int lineCount = lines != null ? lines.length : 0;
		if (lines == null || lines.length == 0)
		{
			return false;
		}
		PAN_CtlPoint line = new PAN_CtlPoint();

		GLContext context = GLContext.getCurrent();
		if (context == null)
		{
			return false;
		}
		GL2 gl = context.getGL().getGL2();
		Color Color = getColorFromProfile(6);
		if (null != Color)
		{
			gl.glColor4f(Color.getRed() / 255f, Color.getGreen() / 255f, Color.getBlue() / 255f, 1f);
		}
		gl.glPushAttrib(GL2.GL_LINE_BIT);

		// We disable any shading just to make sure that the colored object will be
		// drawn in this case.
		gl.glDisable(GL2.GL_LIGHTING);
		try
		{
			gl.glLineWidth(3);
			gl.glBegin(GL2.GL_LINES);
			int i = 0;
			try
			{
				// Consecutive points form GL_LINES segments; glEnd and glPopAttrib run even if
				// drawing throws.
				for (; i < lineCount; i++)
				{
					line.setPoint(lines[i]);
					gl.glVertex3d(line.x, line.y, line.z);
				}
			}
			finally
			{
				gl.glEnd();
			}

		}
		finally
		{
			gl.glPopAttrib();
		}
		return true;
	}

	/**
	 * attachRenderer
	 */
	private void attachRenderer()
	{
		if (renderListener == null)
		{
			renderListener = new RenderListener()
			{
				@Override
				public void afterRender()
				{
					if (showDistanceLine)
					{
						drawIntersectionLines();
					}
				}
			};
			getRenderController().renderStencilOutline(renderListener);
		}
	}

	/**
	 * detachRenderer
	 */
	private void detachRenderer()
	{
		if (renderListener != null)
		{
			getRenderController().renderLabels(renderListener);
			renderListener = null;
		}
	}

	/**
	 *  getRenderController
	 * @return PrintingPageRenderer
	 */
	private PrintingPageRenderer getRenderController()
	{
		return (PrintingPageRenderer) ((Vue3DPage) getController3D().getVueEntity()).getContext().getPageView();
	}

	/**
	 * Clear results.
	 * If view is not locked, clear results if necessary
	 */
	public void clearResults()
	{
		// If view is locked by an active clip, we must ignore changes in 3D objects.
		if (isClbViewLocked())
		{
			return;
		}

		if (tableModel.getRowCount() > 0)
		{
			showWarning(getResource("IC_RESULTS_NOT_VALID"));
			setResults(null, false);
		}
	}

	/**
	 * @return boolean
	 */
	private boolean isComputing()
	{
		return stopLabel.equals(getActionButton(COMPUTE_BUTTON_INDEX).getText());
	}

	/**
	 * Catches the key events on the list.
	 * Used to remove selections from lists.
	 * @param ke KeyEvent
	 */
	@Override
	public void keyPressed(KeyEvent ke)
	{
		switch (ke.getKeyCode())
		{
		case KeyEvent.VK_DELETE:
			try
			{
				VueEntity vuee = (VueEntity) activeSet().elementAt(activeList().getSelectedIndex());
				removeFromSelector(vuee);
			}
			catch (Exception e)
			{
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Required by the KeyListener interface.
	 * @param ke KeyEvent
	 */
	@Override
	public void keyReleased(KeyEvent ke)
	{
	}

	/**
	 * Required by the KeyListener interface.
	 * @param ke KeyEvent
	 */
	@Override
	public void keyTyped(KeyEvent ke)
	{
	}

	/**
	 * remove entity from selection list
	 * @param vueEntity VueEntity
	 */
	private void removeFromSelector(VueEntity vueEntity)
	{
		VueEntity[] selection = getController3D().getSelector().get();
		if (vueEntity != null && selection != null)
		{
			// A single-entry selection becomes null rather than an empty array.
			if (selection.length == 1)
			{
				selection = null;
			}
			else
			{
				for (int k = 0; k < selection.length; k++)
				{
					if (vueEntity.equals(selection[k]))
					{
						selection[k] = null;
						break;
					}
				}

			}
			getController3D().getSelector().set(selection);
		}
	}

	/**
	 * @return true if the second set is the active one
	 */
	private boolean isSecondSetActive()
	{
		return useSecondSet;
	}

	/**
	 * @return the currently active set
	 */
	private Vector activeSet()
	{
		return isSecondSetActive() ? secondSet : firstSet;
	}

	/**
	 * @return the list showing the active set
	 */
	private CList activeList()
	{
		return isSecondSetActive() ? secondSetList : firstSetList;
	}

	/**
	 * Gets the controller from the performer
	 * @return Vue3DController
	 */
	private Vue3DController getController3D()
	{
		return getPerformer().getController().get3DController();
	}

	/**
	 * Returns the color for the specified profile index
	 * @param profileEntry int
	 * @return Color
	 */
	private Color getColorFromProfile(int profileEntry)
	{
		return SMColorsConfiguration.getColor(getPerformerProfile(), profileEntry);
	}

	/**
	 * @param iconLabel CAbstractLabel
	 * @param attributeName String
	 */
	private void setLabelIcon(CAbstractLabel iconLabel, String attributeName)
	{
		String iconName = getResource(attributeName);
		String imageDir = "/";
		int lastPkgDelim = getClass().getName().lastIndexOf('/');
		StringTokenizer toks = new StringTokenizer(getClass().getName().substring(lastPkgDelim + 1), ".");
		int count = toks.countTokens();
		// one directory per package name part
		for (int i = 1; i++ < count; imageDir += toks.nextToken() + "/")
		{
		}
		imageDir += "images/";
		CIcon icon = null;
		if (icon == null)
		{
			icon = IconCache.loadIcon(imageDir + iconName);
		}
		if (icon == null && lastPkgDelim != -1)
		{
			String fillDir = "URL:" + getClass().getName().substring(0, lastPkgDelim);
			if ((icon = IconCache.loadIcon(fillDir + "/" + iconName)) == null)
			{
				icon = IconCache.loadIcon(fillDir + imageDir + iconName);
			}
		}
		if (icon != null)
		{
			iconLabel.setIcon(icon);
		}
		else
		{
			Messages.debugMsg("Failed to download icon from path " + iconName);
		}
	}

	/**
	 * @param g Graphics
	 * @param firstPosition PAN_CtlPoint
	 * @param secondPosition PAN_CtlPoint
	 * @return boolean
	 */
	private boolean drawDistanceLine(Graphics g, PAN_CtlPoint firstPosition, PAN_CtlPoint secondPosition)
	{
		boolean success = false;
		if (firstPosition != null && secondPosition != null)
		{
			success = true;
		}
		else
		{
			Messages.debugMsg("Failed to draw line: Input arguments are not valid");
			return false;
		}
		try
		{
			PAN_CtlPoint screenPt = new PAN_CtlPoint();
			getController3D().worldToClient(firstPosition, screenPt);
			int x1 = (int) screenPt.x;
			int y1 = (int) screenPt.y;
			getController3D().worldToClient(secondPosition, screenPt);
			int x2 = (int) screenPt.x;
			int y2 = (int) screenPt.y;
			g.setColor(getColorFromProfile(6));
			g.drawLine(x1 - 1, y1, x2 - 1, y2);
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
		}
		catch (Throwable throwable)
		{
			success = false;
		}
		return success;
	}

	/**
	 * Get highlight color for sets specified
	 * @param useSecond boolean
	 * @return Color
	 */
	private Color getSetHighlightColor(boolean useSecond)
	{
		return useSecond ? getColorFromProfile(11) : getColorFromProfile(10);
	}

	/**
	 * Not used by this dialog.
	 * @param factor double
	 */
	@Override
	protected void applyScale(double factor)
	{
	}

	/**
	 * @return Profile
	 */
	private Profile getPerformerProfile()
	{
		return getPerformer().getProfile();
	}

	/**
	 * Returns the collision result at index
	 * @param row int
	 * @return Vec3DCollision
	 */
	private Vec3DCollision getCollisionAt(int row)
	{
		return (Vec3DCollision) tableModel.getRowObject(row);
	}

	/**
	 * Sets the model tree deselection state and selection color of the frame
	 * @param deselection Boolean
	 * @param color Color
	 */
	private void setFrameHighlight(Boolean deselection, Color color)
	{
		getFrame().setFrameProperty("MODEL_TREE_DESLECTION", deselection);
		getFrame().setFrameProperty("MODEL_TREE_SLECTION_COLOR", color);
	}

	/**
	 * Builds the context menu listing the entity and its selectable parents
	 * @param entity VueEntity
	 * @return CPopupMenu
	 */
	private CPopupMenu buildContextMenu(VueEntity entity)
	{
		Vector set = activeSet();
		CPopupMenu menu = GUIFactory.createPopupMenu();
		// The menu lists the entity and then each selectable parent, stopping at the first
		// ancestor that is not selectable.
		for (; isSelectableType(entity); entity = entity.getParent())
		{
			CMenuItem item = GUIFactory.createMenuItem();
			item.setName("000" + Integer.toString(entity.getID()));
			item.setText(entity.toString());
			item.addActionListener(this);
			// entities of the set are shown in a larger bold font
			if (findEntityInSet(set, entity, false) != null)
			{
				Font font = item.getFont();
				Font boldFont;
				if (font == null)
				{
					boldFont = new Font("Dialog", Font.BOLD, 14);
				}
				else
				{
					boldFont = new Font(font.getName(), Font.BOLD, font.getSize() + 2);
				}
				item.setFont(boldFont);
			}
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Format value for display
	 * @param theValue double
	 * @return String
	 */
	private String formatValue(double theValue)
	{
		return Util.formatDouble(theValue, getNumIntegralDigits(), getNumFractionalDigits());
	}

	/**
	 * Build Controls all elements, pass to buildDialog().
	 */
	protected void buildControls()
	{

		CButtonGroup btnGroup = GUIFactory.createButtonGroup();
		// set up components
		allToAllButton = buildRadioButton("ALL_TO_ALL", btnGroup, null);
		setAgainstRestButton = buildRadioButton("SET_AGAINST_REST", btnGroup, null);
		setWithinButton = buildRadioButton("SET_WITHIN", btnGroup, null);
		selectionToSelectionButton = buildRadioButton("SELECTION_TO_SELECTION", btnGroup, null);

		selectionToSelectionButton.setSelected(true);
		toleranceField = GUIFactory.createTextField();

		toleranceUnitsHandler = new TextFieldUnit(toleranceField, 1,
				getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
		getUnitBroadCaster().addListener(toleranceUnitsHandler);

		toleranceUnitsHandler.setSupportedUnits(getSupportedUnits());
		unitsLabel = buildLabel("UNITS_");
		int[] milSupportedUnits = Constants.LENGTHUNITS_LIST;
		unitsComboBox = GUIFactory.createComboBox();
		unitsComboBox.setMaximumRowCount(4);
		unitSelector = new ComboBoxUnit(unitsComboBox, 1, milSupportedUnits, getUnitBroadCaster(), getModelUnit());

		toleranceUnitsHandler.setValueInUnitWithWidth(0.0, getModelUnit(), getNumFractionalDigits());

		String panelTitle = getResource("SET_1");
		firstSetPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		firstSetPanel.setBorder(GUIFactory.createTitledBorder(panelTitle));
		firstSetClearButton = buildButton("CLEAR");
		firstSetArrowButton = GUIFactory.createButton();
		setLabelIcon(firstSetArrowButton, "DIST_ARROW_ICON");
		firstSetList = GUIFactory.createList();
		firstSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		firstSetList.addKeyListener(this);

		panelTitle = getResource("SET_2");
		secondSetPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		secondSetPanel.setBorder(GUIFactory.createTitledBorder(panelTitle));
		secondSetClearButton = buildButton("CLEAR");
		secondSetArrowButton = GUIFactory.createButton();
		setLabelIcon(secondSetArrowButton, "DIST_ARROW_ICON");
		secondSetList = GUIFactory.createList();
		secondSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		secondSetList.addKeyListener(this);
		optionsButton = buildButton("OPTIONS_");
		exportButton = buildButton("EXPORT_");
		exportButton.setEnabled(false);
		resultsTable = GUIFactory.createTable();
		resultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resultsTable.setDeselectionEnabled(false);
		descriptionArea = GUIFactory.createTextArea();
		descriptionArea.setAlignment(0);
		descriptionArea.setEditable(false);
		// set separate compute and stop labels
		String[] labels = getButtonResource("COMPUTE");
		if (labels != null && labels.length > 0)
		{
			computeLabel = labels[0];
		}

		labels = getButtonResource("STOP");
		if (labels != null && labels.length > 0)
		{
			stopLabel = labels[0];
		}
		popupMenu = GUIFactory.createPopupMenu();

	}

	/**
	 *  Construct the panel
	 */
	@Override
	protected void buildDialog()
	{
		super.buildDialog();

		//build components
		CPanel dialogPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		dialogPanel.setBorder(null);

		CPanel setupPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		setupPanel.setBorder(null);

		String title = getResource("SCOPE");
		CPanel scopePanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		scopePanel.setBorder(GUIFactory.createTitledBorder(title));
		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
		panel.setBorder(GUIFactory.createEmptyBorder(PANEL_INSETS));
		panel.add((Component) allToAllButton);
		allToAllButton.addActionListener(this);
		panel.add((Component) setAgainstRestButton);
		setAgainstRestButton.addActionListener(this);
		panel.add((Component) setWithinButton);
		setWithinButton.addActionListener(this);
		panel.add((Component) selectionToSelectionButton);
		selectionToSelectionButton.addActionListener(this);
		scopePanel.add((Component) panel, BorderLayout.BEFORE_LINE_BEGINS);

		title = getResource("MIN_CLEARANCE_DIST");
		panel = GUIFactory.createPanel(new GridLayout(1, 0, 30, 10));
		panel.setBorder(GUIFactory.createTitledBorder(title));
		toleranceField.addTextListener(this);
		CPanel toleranceFieldPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		toleranceFieldPanel.setBorder(null);
		toleranceFieldPanel.add((Component) toleranceField, BorderLayout.CENTER);
		panel.add((Component) toleranceFieldPanel);
		CPanel unitsPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		unitsPanel.setBorder(null);
		unitsPanel.add((Component) unitsLabel, BorderLayout.BEFORE_LINE_BEGINS);
		unitsPanel.add((Component) unitsComboBox, BorderLayout.CENTER);
		panel.add((Component) unitsPanel);
		setupPanel.add((Component) panel, BorderLayout.AFTER_LAST_LINE);

		CPanel firstSetButtons = GUIFactory.createPanel(new GridLayout());
		firstSetButtons.setBorder(null);
		firstSetButtons.add((Component) firstSetArrowButton);
		firstSetArrowButton.addActionListener(this);
		firstSetButtons.add((Component) firstSetClearButton);
		firstSetClearButton.addActionListener(this);
		firstSetPanel.add((Component) firstSetButtons, BorderLayout.BEFORE_FIRST_LINE);
		CScrollPane pane = GUIFactory.createScrollPane(firstSetList);
		pane.setPreferredSize(LIST_SIZE);
		firstSetPanel.add((Component) pane, BorderLayout.CENTER);

		CPanel secondSetButtons = GUIFactory.createPanel(new GridLayout());
		secondSetButtons.setBorder(null);
		secondSetButtons.add((Component) secondSetArrowButton);
		secondSetArrowButton.addActionListener(this);
		secondSetButtons.add((Component) secondSetClearButton);
		secondSetClearButton.addActionListener(this);
		secondSetPanel.add((Component) secondSetButtons, BorderLayout.BEFORE_FIRST_LINE);
		pane = GUIFactory.createScrollPane(secondSetList);
		pane.setPreferredSize(LIST_SIZE);
		secondSetPanel.add((Component) pane, BorderLayout.CENTER);

		setsPanel = GUIFactory.createPanel(new StackLayout(2, 16, 0, 0));
		setsPanel.setBorder(null);
		setsPanel.add((Component) firstSetPanel);
		setsPanel.add((Component) secondSetPanel);
		scopePanel.add((Component) setsPanel, BorderLayout.CENTER);

		setupPanel.add((Component) scopePanel, BorderLayout.CENTER);

		dialogPanel.add((Component) setupPanel, BorderLayout.BEFORE_FIRST_LINE);

		title = getResource("RESULTS");
		CPanel resultsPanel = GUIFactory.createPanel(new BorderLayout());
		resultsPanel.setBorder(GUIFactory.createTitledBorder(title));
		CPanel resultsControlPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
		resultsControlPanel.setBorder(null);
		CScrollPane resultsTablePane = GUIFactory.createScrollPane();
		resultsTablePane.setPreferredSize(new Dimension(200, 100));
		resultsTablePane.setViewportView((Component) resultsTable);
		resultsTable.addActionListener(this); // using ENTER
		resultsTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (Util.isLeftButtonPressed(e) && e.getClickCount() == 2)
				{
					zoomToResult();
				}
			}
		});

		resultsControlPanel.add((Component) resultsTablePane, BorderLayout.CENTER);
		CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		buttonPanel.setBorder(null);
		buttonPanel.add((Component) optionsButton);
		optionsButton.addActionListener(this);
		buttonPanel.add((Component) exportButton);
		exportButton.addActionListener(this);
		resultsControlPanel.add((Component) buttonPanel, BorderLayout.AFTER_LINE_ENDS);
		resultsPanel.add((Component) resultsControlPanel, BorderLayout.CENTER);

		CPanel descriptionPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		descriptionPanel.setBorder(null);
		CLabel descriptionLabel = buildLabel("DESCRIPTION_");
		descriptionPanel.add((Component) descriptionLabel, BorderLayout.BEFORE_FIRST_LINE);
		CScrollPane resultsTextPane = GUIFactory.createScrollPane(descriptionArea);
		resultsTextPane.setPreferredSize(new Dimension(200, 75));
		descriptionPanel.add((Component) resultsTextPane, BorderLayout.CENTER);
		resultsPanel.add((Component) descriptionPanel, BorderLayout.AFTER_LAST_LINE);

		dialogPanel.add((Component) resultsPanel, BorderLayout.CENTER);
		setResults(null, false);

		//normalize compute (stop) button size
		CButton button = getActionButton(COMPUTE_BUTTON_INDEX);
		button.setText(computeLabel);
		Dimension compSize = button.getPreferredSize();
		button.setText(stopLabel);
		Dimension stopSize = button.getPreferredSize();
		// The button is sized to the wider of its two labels, so switching between Compute and
		// Stop doesn't change the layout.
		button.setPreferredSize(compSize.width > stopSize.width ? compSize : stopSize);

		button.setText(computeLabel);

		addToCenter(dialogPanel);
	}

	/**
	 * Refreshes the entity references when the file has changed
	 * @param event VueEvent
	 */
	@Override
	public void onFileEvent(VueEvent event)
	{
		super.onFileEvent(event); // handle units, etc.

		switch (event.getEvent())
		{
		case 5:
			if (!((Boolean) event.getParameter()).booleanValue())
			{
				refreshAfterFileEvent();
			}
			break;
		default:
			break;
		}
	}

	/**
	 *  Replaces the stored entities by those of the current model.
	 */
	private void refreshAfterFileEvent()
	{
		refreshList(firstSet);
		refreshList(secondSet);
		pickedEntities[0] = findCurrentEntity(pickedEntities[0]);
		pickedEntities[1] = findCurrentEntity(pickedEntities[1]);
		VueEntity[] savedSelection0 = this.savedSelection;
		if (savedSelection0 != null)
		{
			ArrayList list = new ArrayList();
			for (int i = 0; i < savedSelection0.length; i++)
			{
				VueEntity vueEntity = findCurrentEntity(savedSelection0[i]);
				if (vueEntity != null)
				{
					list.add(vueEntity);
				}
			}
			savedSelection0 = (list.size() > 0) ? (VueEntity[]) list.toArray(new VueEntity[list.size()]) : null;
			this.savedSelection = savedSelection0;
		}
		popupEntity = findCurrentEntity(popupEntity);
		// update the UI
		updateList(firstSetList, firstSet);
		updateList(secondSetList, secondSet);
		snapTool.reset();
		Color firstSetColor = getColorFromProfile(10);
		setColors(firstSet, firstSetColor);
		Color secondSetColor = getColorFromProfile(11);
		setColors(secondSet, secondSetColor);

	}

	/**
	 * @param e VueEntity
	 * @return VueEntity
	 */
	private VueEntity findCurrentEntity(VueEntity e)
	{
		if (e == null)
		{
			return null;
		}
		return getController3D().findEntity(e.getID());
	}

	/**
	 *  Replaces the entries by the current entities, removing those no longer found.
	 * @param list List
	 */
	private void refreshList(List list)
	{
		// The loop runs backwards so removing entries doesn't shift the indices still to visit.
		for (int i = list.size() - 1; i >= 0; i--)
		{
			VueEntity vueEntity = findCurrentEntity((VueEntity) list.get(i));
			if (vueEntity != null)
			{
				list.set(i, vueEntity);
			}
			else
			{
				list.remove(i);
			}
		}
	}

	/**
	 * Filters any entity defined in the exclude list
	 */
	private class ICEntityFilter
	{
		private VueEntity[] entities;

		/**
		 * @param array the entities to exclude
		 */
		public ICEntityFilter(VueEntity[] array)
		{
			entities = array;
		}

		/**
		 * Collects the visible entities below the given node that are not excluded
		 * @param rootFbxNode the node from which the traversal begins
		 * @return VueEntity[]
		 */
		public VueEntity[] collectFilteredEntities(VueEntity rootFbxNode)
		{
			Vector filteredVector = new Vector();
			collectEntities(rootFbxNode, filteredVector);
			if (filteredVector.size() > 0)
			{
				VueEntity[] filterArray = new VueEntity[filteredVector.size()];
				filteredVector.copyInto(filterArray);
				return filterArray;
			}
			return null;
		}

		/**
		 * collectEntities()
		 * Recursively collects the entities that are not excluded
		 * @param node the node from which the traversal begins
		 * @param cpyVector vector in which the filtered entities are stored
		 */
		private void collectEntities(VueEntity node, Vector cpyVector)
		{
			VueEntity[] childrenArray = node.getChildren();
			for (int i = 0; childrenArray != null && i < childrenArray.length; i++)
			{
				VueEntity childNode = childrenArray[i];

				if (isExcluded(childNode))
				{
					continue; // Excluded Entities Filtered out
				}

				int childType = childNode.getType();

				// Assemblies containing an excluded child are opened up, so only their
				// non-excluded children are collected.
				if (childType == 3 && hasExcludedChild(childNode))
				{
					/* assemblies with an excluded child are traversed */
					collectEntities(childNode, cpyVector);
				}

				else if ((childType == 3 ||
						childType == 4) &&
						Vue3DUtil.isVisible(childNode))
				{
					/* visible assemblies and parts are added to the list */
					if (childType == 3)
					{
						/* only assemblies holding parts */
						if (hasExcludedChildOfType(childNode))
						{
							cpyVector.addElement(childNode);
						}
					}
					else
					{
						cpyVector.addElement(childNode);
					}

				}
				else
				{
					/* other or invisible entities are traversed */
					collectEntities(childNode, cpyVector);
				}
			}
		}

		/**
		 * hasExcludedChildOfType()
		 * Decides if the rootNode for the Assembly has a Part Child
		 * @param rootNode the root of the Assembly
		 * @return boolean True if a child of part type exists
		 */
		private boolean hasExcludedChildOfType(VueEntity rootNode)
		{
			VueEntity[] rootChildren = rootNode.getChildren();
			for (int i = 0; rootChildren != null && i < rootChildren.length; i++)
			{
				if (rootChildren[i].getType() == 4)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * isExcluded()
		 * check whether the specified node is in the exclude list.
		 * @param node VueEntity
		 * @return boolean True if excluded and False otherwise
		 */
		private boolean isExcluded(VueEntity node)
		{
			for (int i = 0; entities != null && i < entities.length; i++)
			{
				if (node == entities[i])
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * hasExcludedChild()
		 * Decides if the rootNode for the Assembly has an excluded child
		 * @param rootNode the root of the Assembly
		 * @return boolean True if an excluded child exists
		 */
		private boolean hasExcludedChild(VueEntity rootNode)
		{
			VueEntity[] rootChildren = rootNode.getChildren();
			for (int i = 0; rootChildren != null && i < rootChildren.length; i++)
			{
				if (isExcluded(rootChildren[i]))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Cache of collision results of bounded size; when full, the oldest entries are replaced
	 */
	public static class CollisionsCache
	{
		int initialCapacity;

		int maxSize;

		double tolerance;

		Hashtable collisions;

		Vector keys;

		int nextIndex = 0;

		public CollisionsCache(int initialCapacity, int maxSize, double tolerance)
		{
			this.initialCapacity = initialCapacity;
			this.maxSize = maxSize;
			collisions = new Hashtable(initialCapacity);
			keys = new Vector(initialCapacity);
			this.tolerance = tolerance;
		}

		/**
		 * When full, entries are replaced round-robin at nextIndex, so the slot after the last
		 * replaced one is the next to go. The keys vector and the hashtable must always hold the
		 * same key set.
		 */
		public void put(Object key, Vec3DCollision collision)
		{
			if (collisions.size() >= maxSize)
			{
				// replace the entry at the current position
				collisions.remove(keys.elementAt(nextIndex));
				keys.setElementAt(key, nextIndex);
				nextIndex++;
				if (nextIndex >= keys.size())
				{
					nextIndex = 0;
				}
			}
			else
			{
				keys.addElement(key);
			}
			collisions.put(key, collision);
		}

		public Vec3DCollision get(Object key)
		{
			return (Vec3DCollision) collisions.get(key);
		}

		/**
		 * Removing a key shifts later keys down by one, so nextIndex is moved back to keep
		 * pointing at the same next victim, and wraps to the end when it drops below zero.
		 */
		public Vec3DCollision remove(Object key)
		{
			Vec3DCollision collision = (Vec3DCollision) collisions.remove(key);
			if (collision != null)
			{
				int indexOf = keys.indexOf(key);
				keys.removeElementAt(indexOf);
				if (nextIndex >= indexOf)
				{
					nextIndex--;
				}
				if (nextIndex < 0)
				{
					nextIndex = keys.isEmpty() ? 0 : keys.size() - 1;
				}
			}
			return collision;
		}

		public boolean containsKey(Object key)
		{
			return collisions.containsKey(key);
		}

		public void clear()
		{
			collisions.clear();
			keys.removeAllElements();
			nextIndex = 0;
		}

		public int size()
		{
			return collisions.size();
		}

		public Enumeration keys()
		{
			return collisions.keys();
		}

		/**
		 * Sets the tolerance; a changed tolerance clears the cache
		 * @param tolerance double
		 */
		public void setTolerance(double tolerance)
		{
			if (this.tolerance != tolerance)
			{
				clear();
			}
			this.tolerance = tolerance;
		}

		public double getTolerance()
		{
			return tolerance;
		}
	}

	/**
	 * Table model of the collision results
	 */
	class TableModel implements CSortableTableModel
	{
		String[] columnNames = {
				Resources.loadDialogString("FIRST_ENTITY"),
				Resources.loadDialogString("SECOND_ENTITY")
		};

		/**
		 * the collisions shown in the rows
		 */
		Object[] rows;

		/**
		 * @param data Object[]
		 */
		public TableModel(Object[] data)
		{
			rows = data;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount()
		{
			return (rows == null) ? 0 : rows.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass(int col)
		{
			// Fails on an empty table because row 0 is used to decide the column class.
			return getValueAt(0, col).getClass();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/**
		 * @param row int
		 * @return Object
		 */
		public Object getRowObject(int row)
		{
			if (rows == null)
			{
				return null;
			}
			return rows[row];
		}

		/**
		 * @param rowObject Object
		 * @param row int
		 */
		public void setRowObject(Object rowObject, int row)
		{
			if (rowObject == null || row >= getRowCount() || row < 0)
			{
				return;
			}
			rows[row] = rowObject;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int row, int col)
		{
			VueEntity result = null;
			try
			{
				PAN_CtlMinimumDistance minimumDistance = ((Vec3DCollision) rows[row]).getMinimumDistance();
				int entityId = -1;
				switch (col)
				{
				case 0:
					entityId = minimumDistance.getFirstEntityHeader().getID();
					break;
				case 1:
					entityId = minimumDistance.getSecondEntityHeader().getID();
					break;
				default:
					break;
				}
				result = findEntityById(entityId);
			}
			catch (Exception ex)
			{
				return "";
			}
			return result;
		}

		/* (non-Javadoc)
		 * @see com.melsanor.gui.CSortableTableModel#getComparableValueAt(int, int)
		 */
		@Override
		public Object getComparableValueAt(int row, int col)
		{
			return getValueAt(row, col);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
		 */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
		}

		/* (non-Javadoc)
		 * @see com.melsanor.gui.CSortableTableModel#sortable(int)
		 */
		@Override
		public boolean sortable(int col)
		{
			return true;
		}

		/* (non-Javadoc)
		 * @see com.melsanor.gui.CSortableTableModel#compare(Object, Object)
		 */
		@Override
		public boolean compare(Object first, Object second)
		{
			if (first == null)
			{
				return true;
			}
			if (second == null)
			{
				return false;
			}
			// Ordering compares the entities' toString values; null sorts first.
			return first.toString().compareTo(second.toString()) <= 0;
		}

		/* (non-Javadoc)
		 * @see com.melsanor.gui.CSortableTableModel#setOrder(int[])
		 */
		@Override
		public void setOrder(int[] newOrder)
		{
			Vector vec = new Vector(newOrder.length);
			for (int i = 0; i < newOrder.length; i++)
			{
				vec.addElement(rows[newOrder[i]]);
			}
			rows = new Vec3DCollision[newOrder.length];
			vec.copyInto(rows);

		}
	}
}
