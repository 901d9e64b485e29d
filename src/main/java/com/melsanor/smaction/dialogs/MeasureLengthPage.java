package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog page for measuring the length of edges.
 *
 */
public class MeasureLengthPage extends MeasurePage implements ItemListener {
	/**
	 * These (VueEntity) types are supported on this page.
	 */
	public static final short[] SUPPORTED_TYPES = {
			1
			};

	/**
	 * Preferred width, in columns, of the read-only length field.
	 */
	private static final int TEXT_FIELD_COLUMNS = 10;
	
	private CLabel lengthLabel;
	private TextFieldUnit lengthField;
	private CTextField lengthTextField;
	private CLabel unitsLabel;
	private ComboBoxUnit unitsHandler;
	private CComboBox unitsComboBox;	
	private CCheckBox cumulativeCheckBox;
	/**
	 * When true, enableSnapping never turns snapping on, and isSnapping reports true whatever the
	 * base class says.
	 */
	private boolean snapSuppressed = false;

	private static final int STEP_ONE = 1,STEP_TWO = 2, STEP_THREE = 3, STEP_FOUR = 4, STEP_FIVE = 5;

	/**
	 * Constructor. 
	 */
	public MeasureLengthPage(VueBasicDialog dialog) {
		super(dialog);
		// Load all GUI components
		loadIdMaps();

		// Layout components
		buildPanel();
	}

	/**
	 * Sets the desired snap types for this page.
	 * @param types An array of VueEntity type flags.
	 * @return boolean The result of the base snap option update.
	 */
	public boolean setSnapOptions(short[] types) {
		// A null type list skips the measure event but still goes to the base snap update.
		if (types != null)
			notifyMeasureEvent(buildMeasureInfo());
		return setSnapOptions(types, false, (byte) 0, 0);
	}

	/**
	 * Loads all GUI components.
	 */
	protected void loadIdMaps() {
		String bundleName = Resources.getBundleName();
		// The labels below are looked up in this bundle; the previous bundle name is put back at
		// the end of the method.
		Resources.setBundleName("VueDialog");

		// Measured length field
		lengthLabel = buildLabel("LENGTH_");
		lengthTextField = GUIFactory.createTextField();
		lengthField = new TextFieldUnit(lengthTextField, 1, 
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(lengthField);
		lengthField.setSupportedUnits(getSupportedUnits());

		// Units choice
		unitsLabel = buildLabel("UNITS_");
		int[] lengthUnits = Constants.LENGTHUNITS_LIST;

		unitsComboBox = GUIFactory.createComboBox();
		unitsComboBox.setMaximumRowCount(4);
		unitsHandler = new ComboBoxUnit(unitsComboBox, 1, lengthUnits, getUnitsListener(), getModelUnit());
		// Shows the units the user last chose, falling back to 1 when the profile has no entry.
		unitsHandler.setFirstValue(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));

		unitsComboBox.addItemListener(this);

		// Check box for cumulative length measurements
		cumulativeCheckBox = buildCheckBox("CUMULATIVE");
		cumulativeCheckBox.setSelected(false);
		cumulativeCheckBox.addActionListener(this);

		Resources.setBundleName(bundleName);
	}

	/**
	 * Creates and layout components for the length measurement page.
	 */
	public void buildPanel() {
		// Length and cumulative check box panel
		CPanel lengthPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		lengthPanel.setBorder(null);
		
		lengthTextField.setEditable(false);
		lengthTextField.setColumns(TEXT_FIELD_COLUMNS);

		lengthPanel.add(lengthTextField);
		lengthPanel.add(cumulativeCheckBox);

		// Units choice panel
		CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		unitsPanel.setBorder(null);

		unitsPanel.add(unitsLabel);
		unitsPanel.add(unitsComboBox);     

		// Measured length panel
		CPanel leftVPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		leftVPanel.setBorder(GUIFactory.createTitledBorder(getResource("MEASURED_LENGTH")));

		leftVPanel.add(lengthPanel);
		leftVPanel.add(unitsPanel);

		// Main panel
		CPanel workPanel = getPanel();
		workPanel.setLayout(new StackLayout(1, 3, 5, 5));
		workPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		workPanel.setBorder(null);
		workPanel.setName(getTitle());
		workPanel.add(leftVPanel);
	}

	/**
	 * Gets the VueEntity types supported by this measurement tool.
	 * @return short[] An array of VueEntity type flags
	 */
	public short[] getCurrentTypes() {
		return SUPPORTED_TYPES;
	}

	/**
	 * This override disables snapping when this page is read-only.
	 */
	public void updateSnapOptions() {
		if (isReadOnly())
			enableSnapping(false);
		else
			super.updateSnapOptions();
	}

	/**
	 * Recomputes the length of the last selected edge when a computation is pending.
	 */
	public void onEntityChanged() {
		// Busy is set only by updateLength after the geometry query threw, so this retries the
		// last edge once its data is ready.
		if (isBusy()) {
			setBusy(false);
			// Snapping was turned off while the length could not be computed.
			enableSnapping(true);
			updateLength(getEntity(getEntityCount() - 1), 1);
			notifyMeasureEvent(buildMeasureInfo());
		}
	}

	/**
	 * Adds a new edge selection and updates the measured length.
	 * @param entityPointModelArray The selection to add.
	 * @param replace True to remove an edge that is already selected.
	 * @return int The new entity count. 
	 */
	public int addEntity(EntityPointSet entityPointModelArray, boolean replace) {
		VueEntity entity = entityPointModelArray == null ? null : entityPointModelArray.getEntity();
		// Only entities of type 8 count as edges here; anything else is rejected and the selection
		// stays as it was.
		if (entity == null || entity.getType() != 8) {
			Messages.error("Failed to compute edge length: Invalid edge");
			return getEntityCount();
		}

		int index = 0;

		// Without cumulative mode every new edge replaces the previous one, so the field shows a
		// single length.
		if (!cumulativeCheckBox.isSelected())
			clear(false);
		else {
			index = indexOfEntity(entityPointModelArray);
			// A repeated edge is never added twice, so its length is never counted twice. With
			// replace it is taken out and its length subtracted, a toggle.
			if (index >= 0) { // edge is already in the queue
				if (replace)
					updateLength(removeEntity(index), -1); // remove this edge
				notifyMeasureEvent(buildMeasureInfo());
				return getEntityCount();
			}
		}

		super.addEntity(entityPointModelArray, replace);
		// Highlighting happens after the base add so the edge is already in the queue.
		addDefaultHighlight(entity);

		// Update the edge's length
		updateLength(getEntity(getEntityCount() - 1), 1);

		notifyMeasureEvent(buildMeasureInfo());

		return getEntityCount();
	}

	/**
	 * Creates measurement information describing the current measurement state.
	 * @return MeasureInfo A set of information describing the current measurement state.
	 */
	private MeasureInfo buildMeasureInfo() {
		MeasureInfo result = new MeasureInfo(1, 4);
		// The units are sent as a combo box index, not a unit code, so both ends need the same
		// unit list in the same order.
		Integer units = new Integer(unitsComboBox.getSelectedIndex());
		result.addInfo(2, units);

		boolean cumulative = cumulativeCheckBox.isSelected();
		result.addInfo(3, new Integer(cumulative ? 1 : 0));

		// Add highlights for remote measurement
		int[][] highlights = getHighlightState();
		// Key 4 is left out when nothing is highlighted; a receiver then gets null for it.
		if (highlights.length > 0)
			result.addInfo(4, highlights);

		// Add value for remote measurement
		double inModelUnits = lengthField.getValueInUnit(getModelUnit());
		result.addInfo(5, new Double(inModelUnits));

		return result;
	}

	/**
	 * Synchronize the user-interface with the remote computer.
	 * @param info The new measurement information from the remote computer.
	 */
	public void updateOnRemoteEvent(MeasureInfo info) {
		// Update units selection
		unitsComboBox.setSelectedIndex(((Integer) info.getInfo(2)).intValue());
		// The keys read here must match those written by buildMeasureInfo: 2 units index, 3
		// cumulative flag, 4 highlights, 5 length.
		cumulativeCheckBox.setSelected(((Integer) info.getInfo(3)).intValue() == 1);

		// Get cached measurement value
		Double value = (Double) info.getInfo(5);
		lengthField.setValueInUnitWithWidth(value.doubleValue(), getModelUnit(), getFractionalDigits());

		// Update highlight
		short[] typesArray;
		// A default highlight type is set up only when none exists yet, before the remote
		// highlight state is restored.
		if (getHighlightOptions() == null) {
			// default highlight type
			typesArray = new short[1];
			typesArray[0] = getHighlightType((short) 1);
			updateHighlights(typesArray);
		}
		int[][] highlights = (int[][]) info.getInfo(4);
		restoreHighlightState(highlights);
	}

	/**
	 * Applies the calibration factor to the length field.
	 * @param newFactor The calibration value.
	 */
	protected void setCalibration(double newFactor) {
		lengthField.setScale(Units.getCalibrationFactor(1, newFactor));
	}

	/**
	 * Resets measurement.
	 */
	public void reset() {
		super.reset();
		notifyMeasureEvent(new MeasureInfo(1, 3));
	}

	/**
	 * Resets measurement and clears selected entities.
	 * @param removeEntities True to clear the currently selected entities.
	 */
	public void clear(boolean removeEntities) {
		lengthField.clear();
		// The field is emptied before the base clear runs.
		super.clear(removeEntities);

		// Only a full clear tells listeners. The partial clear done by addEntity in non-cumulative
		// mode does not, since addEntity sends its own event.
		if (removeEntities)
			notifyMeasureEvent(new MeasureInfo(1, 3));
	}

	/**
	 * Gets the length of the selected edge entity in model units.
	 * @param pam The selection representing the edge to measure.
	 * @return double The edge length in model units.
	 * @throws IllegalStateException
	 * @throws GeometryException
	 */
	private double computeEntityLength(EntityPointSet pam) throws IllegalStateException, GeometryException {
		VueEntity entity = pam.getEntity();
		VueMassProperties massProp = null;

		// Entities without geometry of their own are measured through the parent's shape
		if (entity.getGeometry() == null && entity.getParent() != null
				&& entity.getParent().getGeometry() instanceof GeomShape) {
			GeomShape gb = (GeomShape) entity.getParent().getGeometry();
			HMatrix matrix = entity.getEntityTransform().getCompleteTransform(null);
			double ans = gb.getWeight(entity.getID());
			if (matrix != null)
				ans *= matrix.getScale();
			return ans;
		}
		massProp = get3DController().getMassProperties(new VueEntity[] {pam.getEntity()});
		// A null mass property result counts as zero length, not as an error.
		return (massProp == null) ? 0.0 : massProp.getLength();
	}

	/**
	 * Updates the total length of the selected edges.
	 * @param pam The selection representing an edge.
	 * @param action 1 to add the edge's length, -1 to subtract it.
	 */
	private void updateLength(EntityPointSet pam, final int action) {
		if (pam == null)
			return;

		try {
			double length = 0.0;

			// Add to the current length if cumulative is checked
			if (cumulativeCheckBox.isSelected())
				length = lengthField.getValueInUnit(getModelUnit());

			// action is 1 to add or -1 to subtract. For example, a total of 12 minus an edge of 4
			// gives 8.
			double finalLen = length + computeEntityLength(pam) * action;
			lengthField.setValueInUnitWithWidth(finalLen, getModelUnit(), getFractionalDigits());

		} catch (IllegalStateException | GeometryException e) {
			// The field is left unchanged; onEntityChanged retries the computation and clears busy
			// when the entity changes.
			enableSnapping(false);
			setBusy(true);
		}
	}

	/**
	 * Clears the measurement and notifies listeners.
	 */
	protected void clearAndNotify() {
		clear(false);
		notifyMeasureEvent(new MeasureInfo(1, 3));
	}

	public void update(MeasureInfo info) {
		unitsComboBox.setSelectedIndex(((Integer) info.getInfo(2)).intValue());
		cumulativeCheckBox.setSelected(((Integer) info.getInfo(3)).intValue() == 1);
	}

	/**
	 * Converts the point from world to client coordinates and snaps to it.
	 */
	public void snapPoint(MeasureInfo mInfo) {
		update(mInfo);
		PAN_CtlPoint memberPoint = (PAN_CtlPoint) mInfo.getInfo(1);
		PAN_CtlPoint sP = get3DController().worldToClient(memberPoint, memberPoint);
		// The snap tool works in integer client pixels, so the converted coordinates are
		// truncated.
		getSnapTool().snapPoint((int) sP.x, (int) sP.y, true);
	}

	/**
	 * Determines if snapping is suppressed or active.
	 * @return boolean True if snapping is suppressed or active.
	 */
	public boolean isSnapping() {
		return snapSuppressed || super.isSnapping();
	}

	/**
	 * Enables or disables snapping; snapping stays off while it is suppressed.
	 * @param enable True to enable snapping.
	 */
	public void enableSnapping(boolean enable) {
		// Suppression overrides any request to enable.
		super.enableSnapping(enable && !snapSuppressed);
	}

	/**
	 * Determines if an edge is already in the current selection set.
	 * @param pointArray The selection representing the next edge.
	 * @return int If the edge is not found, -1 is returned.
	 */
	private int indexOfEntity(EntityPointSet pointArray) {
		for (int i = 0; pointArray != null && i < getEntityCount(); i++) {
			EntityPointSet pam = getEntity(i);
			// Edges are matched by entity equality, not by pick point, so picking the same edge at
			// another spot still finds it.
			if (pointArray.getEntity().equals(pam.getEntity()))
				return i;
		}
		return -1;
	}

	public String getTitle() {
		return getResource("EDGE_LENGTH");
	}

	/**
	 * Sets read-only mode and enables or disables the controls accordingly.
	 * @param readOnly True to set this page to read-only mode.
	 */
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		cumulativeCheckBox.setEnabled(!readOnly);
		unitsComboBox.setEnabled(!readOnly);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {
		// Units selection has changed.
		if (e.getSource() == unitsComboBox) {
			if (unitsHandler != null) {
				setMeasurementUnits(unitsHandler.getFirstValue());
			}
			// Listeners are told about unit changes only when something is measured. Failures are
			// reported, not thrown, because this runs on the UI event thread.
			if (getEntityCount() > 0) {
				try {
					notifyMeasureEvent(buildMeasureInfo());
				} catch (Exception exception) {
					Messages.error("Failed to create measure info", exception);
				}
			}
		}
	}

	@Override
	public void updateLengthUnitFromProfile() {
		unitsHandler.setFirstValue(getMeasurementUnits());
	}
}
