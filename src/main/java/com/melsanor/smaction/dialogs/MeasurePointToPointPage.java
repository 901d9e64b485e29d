package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog page for measuring the distance between two points.
 *
 */
public class MeasurePointToPointPage extends MeasurePage implements ItemListener {
	/**
	 * Not used in this class.
	 */
	private static final int SNAP_TOLERANCE = 8;

	// measured points
	protected PAN_CtlPoint startPoint, endPoint;

	private CLabel fromIconLabel, toIconLabel;
	private CCheckBox fixPositionCheckBox;
	private CComboBox unitsComboBox;

	private CButton vertexSnapButton, edgeSnapButton, faceSnapButton, calibrateButton;

	protected ComboBoxUnit unitsHandler;
	// current component value handlers
	private TextFieldUnit dxHandler, dyHandler, dzHandler, distanceHandler;
	protected CoordFields startCoords, endCoords;

	// GUI components
	private CTextField distanceTextField, dxTextField, dyTextField, dzTextField;
	private CLabel unitsLabel, dxLabel, dyLabel, dzLabel;

	/**
	 * Constructor.
	 */
	public MeasurePointToPointPage(VueBasicDialog dia) {
		super(dia);
		// Load all GUI components
		loadIdMaps();

		// Layout components
		layoutPanels();

		// Entity types accepted for selection
		setEntityFilter(new EntityTypeFilter(new int[] {
				4,
				6
		}));

		// Both points exist from construction on, so getPoint and draw never see null. They are
		// filled in by copying with setPoint.
		startPoint = new PAN_CtlPoint();
		endPoint = new PAN_CtlPoint();
	}

	/**
	 * Passes the selection on unless no entity is found under the cursor or the
	 * found entity is rejected.
	 * @param rtOptions A ray-trace result.
	 */
	public void onSelection(RayTraceOptions rtOptions, boolean typeNeutral) {
		if (rtOptions == null)
			return;

		VueEntity foundEntity = getFirstEntity(rtOptions);
		if (foundEntity == null)
			return;

		// Entities that are part of an assembly are ignored, and the selection is not passed on.
		if (isInAssembly(foundEntity))
			return;

		super.onSelection(rtOptions, typeNeutral);
	}

	/**
	 * Creates and initializes all GUI components.
	 */
	protected void loadIdMaps() {
		calibrateButton = buildButton("CALIBRATE");
		calibrateButton.setEnabled(false);
		calibrateButton.addActionListener(this);

		// FROM point panel
		fromIconLabel = GUIFactory.createLabel();
		setLabelIcon(fromIconLabel, "DIST_ARROW_ICON");

		// start point coordinate text fields
		startCoords = new CoordFields();

		fixPositionCheckBox = buildCheckBox("FIX_POS");
		fixPositionCheckBox.addActionListener(this);
		fixPositionCheckBox.setSelected(false);

		// TO point panel
		toIconLabel = GUIFactory.createLabel();
		setLabelIcon(toIconLabel, "DIST_ARROW_ICON");

		// end point coordinate text fields
		endCoords = new CoordFields();

		// measured distance
		distanceTextField = GUIFactory.createTextField();
		distanceHandler = new TextFieldUnit(distanceTextField, 1, 
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(distanceHandler);
		distanceHandler.setSupportedUnits(getSupportedUnits());

		// snapping mode
		vertexSnapButton = createToolButton("SM_SNAP_VERTEX");
		edgeSnapButton  = createToolButton("SM_SNAP_EDGE");
		faceSnapButton = createToolButton("SM_SNAP_POINT_FACE");

		// units selection
		unitsLabel = buildLabel("UNITS_");
		unitsLabel.setCHorizontalAlignment(2);
		int[] lengthUnits = Constants.LENGTHUNITS_LIST;

		unitsComboBox = GUIFactory.createComboBox();
		unitsComboBox.setMaximumRowCount(5);
		unitsHandler = new ComboBoxUnit(unitsComboBox, 1, 
				lengthUnits, getUnitsListener(), getModelUnit());
		unitsComboBox.addItemListener(this);

		// dx, dy, dz labels and fields
		dxLabel = buildLabel("DX");
		dxLabel.setCHorizontalAlignment(0);
		dxTextField = GUIFactory.createTextField();
		dxHandler = new TextFieldUnit(dxTextField, 1, 
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(dxHandler);
		dxHandler.setSupportedUnits(getSupportedUnits());

		dyLabel = buildLabel("DY");
		dyLabel.setCHorizontalAlignment(0);
		dyTextField = GUIFactory.createTextField();
		dyHandler = new TextFieldUnit(dyTextField, 1, 
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(dyHandler);
		dyHandler.setSupportedUnits(getSupportedUnits());

		dzLabel = buildLabel("DZ");
		dzLabel.setCHorizontalAlignment(0);
		dzTextField = GUIFactory.createTextField();
		dzHandler = new TextFieldUnit(dzTextField, 1, 
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(dzHandler);
		dzHandler.setSupportedUnits(getSupportedUnits());

		// display the units last set by user
		unitsHandler.setFirstValue(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));
	}

	/**
	 * Creates the dialog's user-interface.
	 */
	protected void layoutPanels() {
		CPanel distancePanel = createDistancePanel();

		// FROM panel
		CPanel fromPointPanel = createFromPanel();
		// TO panel
		CPanel toPointPanel = createToPanel();
		// snapping toolbar buttons
		CPanel snapModePanel = createSnapModePanel();

		// all point coordinate input panels
		CPanel coordsPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 0));
		coordsPanel.setBorder(null);
		coordsPanel.add(fromPointPanel);
		coordsPanel.add(toPointPanel);

		CPanel calibratePanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		calibratePanel.setBorder(null);
		calibratePanel.add(calibrateButton);

		CPanel entityPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		entityPanel.setBorder(null);
		entityPanel.add(snapModePanel);
		entityPanel.add(calibratePanel);
		// work panel
		CPanel workPanel = getPanel();
		workPanel.setLayout(new StackLayout(1, 3, 0, 0));
		workPanel.setBorder(null);
		workPanel.setName(getTitle());
		workPanel.add(coordsPanel);
		workPanel.add(entityPanel);
		workPanel.add(distancePanel);

	}

	/**
	 * Creates the FROM coordinate fields.
	 * @return CPanel containing GUI components for the starting point x, y, and z values.
	 */
	protected CPanel createFromPanel() {
		CPanel iconPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		iconPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 15, 5, 15)));
		iconPanel.add(fromIconLabel);

		CPanel fromLeftPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		fromLeftPanel.setBorder(null);
		fromLeftPanel.add(startCoords.getCoordTextField_GUI());
		fromLeftPanel.add(fixPositionCheckBox);
		CPanel fromPointPanel = GUIFactory.createPanel(new BorderLayout());
		fromPointPanel.setBorder(GUIFactory.createTitledBorder(getResource("FROM")));

		fromPointPanel.add(iconPanel, BorderLayout.LINE_START);
		fromPointPanel.add(fromLeftPanel, BorderLayout.CENTER);
		return fromPointPanel;
	}

	/**
	 * Creates the TO coordinate fields.
	 * @return CPanel containing GUI components for the ending point x, y, and z values.
	 */
	protected CPanel createToPanel() {
		CPanel iconPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		iconPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 15, 5, 15)));
		iconPanel.add(toIconLabel);

		CPanel toLeftPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		toLeftPanel.setBorder(null);
		toLeftPanel.add(endCoords.getCoordTextField_GUI());
		CPanel toPointPanel = GUIFactory.createPanel(new BorderLayout());
		toPointPanel.setBorder(GUIFactory.createTitledBorder(getResource("TO")));

		toPointPanel.add(iconPanel, BorderLayout.LINE_START);
		toPointPanel.add(toLeftPanel, BorderLayout.CENTER);
		return toPointPanel;
	}

	/**
	 * Creates the panel with the snapping mode buttons and restores their saved state.
	 * @return CPanel containing the snapping mode buttons.
	 */
	protected CPanel createSnapModePanel() {
		CPanel panel = GUIFactory.createPanel(new StackLayout(3, 5, 5, 5));
		panel.setBorder(GUIFactory.createTitledBorder(getResource("SM_SNAPPING_MODE")));

		panel.add(vertexSnapButton);
		panel.add(edgeSnapButton);
		panel.add(faceSnapButton);

		// The profile holds a bit mask: 1 vertex, 2 edge, 4 face. It defaults to 7, all three on.
		// saveOptions writes the same bits back.
		int mode = getProfile().getInteger("Options", "DIST_GEOM_SNAP", 7);
		setButtonSelected(vertexSnapButton, (mode & 1) != 0);
		setButtonSelected(edgeSnapButton,  (mode & 2) != 0);
		setButtonSelected(faceSnapButton,  (mode & 4) != 0);

		return panel;
	}

	/**
	 * Creates components for the distance and differential value editboxes, plus the
	 * units combo box.
	 * @return CPanel containing the computed distance and its components.
	 */
	protected CPanel createDistancePanel() {
		CPanel leftHPanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
		leftHPanel.setBorder(GUIFactory.createTitledBorder(getResource("MEASURED_DISTANCE")));

		distanceTextField.setEditable(false);
		distanceTextField.setColumns(8);

		dxTextField.setEditable(false);
		dxTextField.setColumns(8);
		dyTextField.setEditable(false);
		dyTextField.setColumns(8);
		dzTextField.setEditable(false);
		dzTextField.setColumns(8);

		leftHPanel.add(distanceTextField);
		leftHPanel.add(unitsLabel);
		leftHPanel.add(unitsComboBox);
		leftHPanel.add(dxLabel);
		leftHPanel.add(dyLabel);
		leftHPanel.add(dzLabel);
		leftHPanel.add(dxTextField);
		leftHPanel.add(dyTextField);
		leftHPanel.add(dzTextField);

		return leftHPanel;
	}

	/**
	 * Gets the current selection for position fixing.
	 * @return boolean True if the current position is fixed. 
	 */
	public boolean isFixedPosition() {
		return fixPositionCheckBox.isSelected();
	}

	/**
	 * Handles the calibrate button, the fix position check box and the snapping mode
	 * buttons, then updates the snap options.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == calibrateButton) {
			showCalibrationDialog();
		} else if (source == fixPositionCheckBox) {
			// Unchecking fix position drops both points; checking it only changes which icon is
			// active.
			if (!isFixedPosition())
				clear(false);
			else
				updateArrowIcons();
		} else if (source == vertexSnapButton) {
			setButtonSelected(vertexSnapButton, !vertexSnapButton.isSelected());
		} else if (source == edgeSnapButton) {
			setButtonSelected(edgeSnapButton, !edgeSnapButton.isSelected());
		} else if (source == faceSnapButton) {
			setButtonSelected(faceSnapButton, !faceSnapButton.isSelected());
		} else {
			super.actionPerformed(ae);
		}

		// Runs after every action, so toggling a snap button takes effect at once.
		updateSnapOptions();
	}

	/**
	 * Updates the measurement units.
	 */
	public void itemStateChanged(ItemEvent e) {
		if ((unitsHandler != null && e.getSource() == unitsComboBox)) {
			setMeasurementUnits(unitsHandler.getFirstValue());
		}
	}

	/**
	 * This override never adds more than two points. When two points are present,
	 * the end point (and the start point unless it is fixed) is removed before the
	 * new point is added.
	 */
	public int addEntity(EntityPointSet pam, boolean definition) {
		// Order matters here: make room first, then reject a duplicate start point, then add.
		int result = getEntityCount();
		PAN_CtlPoint point = pam.getPointOne();
		if (point == null) {
			Messages.debugMsg("Failed to get snap point");
			return result;
		}

		// With two points present, the end point is always dropped; the start point is kept only
		// when fix position is checked.
		if (result > 1) {
			// Both points are set
			removeEndPoints(!isFixedPosition());
			result = getEntityCount(); // update count
		}

		// A second point equal to the first would give a zero distance, so it is refused with a
		// warning.
		if (result == 1 && point.equals(getEntity(0).getPointOne())) {
			// Same point as the start point
			String msg = getResource("DIFFERENT_VERTEX");
			getDialog().showWarning(msg);
			return result;
		}

		result = super.addEntity(pam, definition);

		//Store point in PAN_CtlPoint & coordFields
		if (result == 1) {
			startPoint.setPoint(point);
			startCoords.setPoint(point);
		} else if (result == 2) {
			endPoint.setPoint(point);
			endCoords.setPoint(point);
			updateDistanceFields();
		}

		updateArrowIcons();

		return result;
	}

	/**
	 * Updates the coordinate fields when the coordinate system changes.
	 */
	public void onCoordinateSystemChanged() {
		if (getEntityCount() > 0) { // Show FROM
			startCoords.setPoint(startPoint);
		}

		if (getEntityCount() > 1) { // Show TO
			endCoords.setPoint(endPoint);
		}
	}

	/**
	 * Draws the measured points and the line between them.
	 */
	public void draw(Graphics g) {
		super.draw(g);

		// Draw all points
		for (int i = 0; i < getEntityCount(); i++) {
			// getPoint returns the stored copies, not the entities' own points.
			drawPoint(g, getPoint(i), 0);
		}

		// Draw the dimension line between the two points
		if (getEntityCount() == 2)
			drawLine(g, startPoint, endPoint);
	}


	/**
	 * Shows a calibration dialog so users can correct the measured distance. If a markup
	 * is present, measurement entities are prompted for recalibration as well.
	 */
	private void showCalibrationDialog() {
		SMVueCalibratDialog dialog = new SMVueCalibratDialog(getDialog());
		dialog.setRes("DIST_CALIBRATION", "MEASURED_DISTANCE");
		dialog.set(distanceHandler.getValue(), getCurrentUnit(1));
		dialog.show();

		if (dialog.getResult()) {
			// Defaults to 1 when no markup is open, so the calibration still applies.
			int recalibrateEntities = 1;

			boolean noRecalibrate = false;
			MarkupBean markupBean = getActiveBean().getMarkupBean();
			if (markupBean != null) {
				recalibrateEntities = getRecalibrateMeasurementEntities(getFrame());
				// Only answers 0 and 1 go on to apply the calibration; any other answer stops here
				// and leaves the calibration unchanged.
				if (recalibrateEntities != 0 &&
						recalibrateEntities != 1)
					noRecalibrate = true;
			}

			if (noRecalibrate == true)
				return;

			setCalibration(dialog.getCalibration());
			// Answer 0 also relabels the markup's existing measurement entities. markupBean is not
			// null here because the value only changes from 1 inside the null check.
			if (recalibrateEntities == 0)
				updateMeasurementEntityLabels(markupBean, markupBean.getPage());
		}
	}

	/**
	 * Applies the calibration to the coordinate and distance fields.
	 * @param newFactor The calibration value.
	 */
	protected void setCalibration(double newFactor) {
		double value = Units.getCalibrationFactor(1, newFactor);
		startCoords.setCalibration(value);
		endCoords.setCalibration(value);
		distanceHandler.setScale(value);
		dxHandler.setScale(value);
		dyHandler.setScale(value);
		dzHandler.setScale(value);

		// All point and distance fields get the same factor, so coordinates, offsets and distance
		// stay consistent.
		applyCalibration(value);
	}

	/**
	 * Stores the measurement units and snapping mode in the dialog profile.
	 */
	protected void saveOptions() {
		// update measurement units
		getProfile().addInteger("Options", "MEASUREMENTUNITS", unitsHandler.getFirstValue());

		// snapping mode
		int mode = 0;
		if (vertexSnapButton.isSelected())
			mode |= 1;
		if (edgeSnapButton.isSelected())
			mode |= 2;
		if (faceSnapButton.isSelected())
			mode |= 4;

		getProfile().addInteger("Options", "DIST_GEOM_SNAP", mode);
	}

	/**
	 * Removes both measurement points and clears the editboxes.
	 */
	public void reset() {
		clear(false, true);
	}

	/**
	 * Removes both measurement points and clears the editboxes.
	 * @param removeEntities True to clear the currently selected entities.
	 */
	public void clear(boolean removeEntities) {
		clear(removeEntities, true);
	}

	/**
	 * Clears entities and point coordinates.
	 * @param removeEntities True to clear the currently selected entities.
	 * @param clearPoints True to remove the start point even if it is fixed.
	 */
	public void clear(boolean removeEntities, boolean clearPoints) {
		setMeasurementPerformed(false);
		if (removeEntities) {
			super.clear(true);
		}

		// Every clear also saves the units and snap mode to the profile.
		saveOptions();
		removeEndPoints(clearPoints);
		updateArrowIcons();

		getActiveBean().repaint();
	}

	public boolean setSnapOptions(short[] types) {
		// Unlike the length page, this passes true as the second flag.
		return setSnapOptions(types, true, (byte) 0, 0);
	}

	/**
	 * Updates the start and end point icons based on the current FROM and TO selections.
	 */
	protected void updateArrowIcons() {
		int count = getEntityCount();
		// FROM is the active icon when no point is set, or when both are set and the next pick
		// will start again. A fixed start point keeps TO active.
		boolean showFrom = count == 0 || count == 2 && !isFixedPosition();
		setLabelIcon(fromIconLabel, showFrom ? "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF");
		setLabelIcon(toIconLabel, showFrom ? "DIST_ARROW_ICON_OFF" : "DIST_ARROW_ICON");
	}

	/**
	 * Recomputes and formats the offsets along X, Y, and Z and the measured distance.
	 */
	protected void updateDistanceFields() {
		int units = getModelUnit();
		int digits = getFractionalDigits();
		// The offset is end minus start. For example, start (1,2,3) and end (4,6,3) give dx 3, dy
		// 4, dz 0 and a distance of 5.
		PAN_CtlPoint offset = new PAN_CtlPoint(endPoint).offset(startPoint);
		dxHandler.setValueInUnitWithWidth(offset.x, units, digits);
		dyHandler.setValueInUnitWithWidth(offset.y, units, digits);
		dzHandler.setValueInUnitWithWidth(offset.z, units, digits);

		distanceHandler.setValueInUnitWithWidth(offset.norm(), units, digits);
		// Calibration is offered only once a real distance exists. removeEndPoints turns it off
		// again.
		calibrateButton.setEnabled(true);

		setMeasurementPerformed(true);
	}

	/**
	 * Removes the end point, and the start point unless it is fixed, and clears the
	 * distance fields.
	 * @param entireAssembly True to remove the start point even if it is fixed.
	 */
	protected void removeEndPoints(boolean entireAssembly) {
		// A fixed start point is kept unless the caller forces removal.
		boolean removeBoth = entireAssembly || !isFixedPosition();

		// Remove the end point
		removeEntity(1);
		endCoords.clear();

		if (removeBoth) {
			removeEntity(0);
			startCoords.clear();
		}

		distanceHandler.clear();
		dxHandler.clear();
		dyHandler.clear();
		dzHandler.clear();
		calibrateButton.setEnabled(false);
	}


	/**
	 * Gets one of the two point coordinates.
	 * @param index The index of the point in the measurement queue.
	 * @return PAN_CtlPoint The point coordinate stored by this measurement tool.
	 */
	public PAN_CtlPoint getPoint(int index) {
		if (index == 0)
			return startPoint;
		if (index == 1)
			return endPoint;
		return null;
	}

	/**
	 * Gets the snap types selected with the snapping mode buttons.
	 * @return short[] The selected types, or null if none is selected.
	 */
	public short[] getCurrentTypes() {
		// The order here is edge, vertex, face, which is not the order of the profile bits. The
		// array's size of 5 only needs to hold up to three entries.
		short[] ans = new short[5];
		int tally = 0;

		if (edgeSnapButton.isSelected())
			ans[tally++] = 1;
		if (vertexSnapButton.isSelected())
			ans[tally++] = 0;
		if (faceSnapButton.isSelected())
			ans[tally++] = 4;

		short[] result = null;
		// With no button selected this returns null, not an empty array.
		if (tally > 0) {
			result = new short[tally];
			for (int i = 0; i < tally; i++)
				result[i] = ans[i];
		}
		return result;
	}

	public String getTitle() {
		return getResource("POINT_TO_POINT");
	}

	@Override
	public void updateLengthUnitFromProfile() {
		unitsHandler.setFirstValue(getMeasurementUnits());
	}
}
