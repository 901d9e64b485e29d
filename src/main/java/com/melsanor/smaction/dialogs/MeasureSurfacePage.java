/*
 * Measures the area of picked faces on one tab of the measure dialog. The constructor calls
 * loadIdMaps and then buildPanel, because the panel lays out the area field, units combo and
 * cumulative check box that loadIdMaps creates. addEntity checks each picked face, either clears
 * the earlier measurement or keeps it, and lets updateArea add or subtract the face's shaded area
 * from the shown total. Each change is sent as a MeasureInfo, which updateOnRemoteEvent applies
 * back to the widgets.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.MeasureInfo;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog page for measuring the area of faces, one at a time or summed up.
 */
public class MeasureSurfacePage extends MeasurePage implements ItemListener {
	/**
	 * Snap option of faces, the only one supported on this page.
	 */
	public static final short[] SUPPORTED_TYPES = {
			4
			};

	private static final int TEXT_FIELD_COLUMNS = 10;

	private TextFieldUnit areaField;
	private CTextField areaTextField;
	private CLabel unitsLabel;
	private ComboBoxUnit unitsHandler;
	private CComboBox unitsComboBox;
	private CCheckBox cumulativeCheckBox;

	public MeasureSurfacePage(VueBasicDialog dialog) {
		super(dialog);
		loadIdMaps();
		buildPanel();
	}

	/**
	 * Loads all GUI components; the area field is in square units of the length unit chosen.
	 */
	protected void loadIdMaps() {
		// The current bundle name is saved here and restored at the end, so the labels built here
		// come from VueDialog without changing the bundle for other code.
		String bundleName = Resources.getBundleName();
		Resources.setBundleName("VueDialog");

		areaTextField = GUIFactory.createTextField();
		// The 3 matches the 3 used for getCalibrationFactor in setCalibration, so the field holds
		// an area rather than a length.
		areaField = new TextFieldUnit(areaTextField, 3,
				getIntegralDigits(), getFractionalDigits(), getModelUnit());
		getUnitsListener().addListener(areaField);
		areaField.setSupportedUnits(getSupportedUnits());

		unitsLabel = buildLabel("UNITS_");
		unitsComboBox = GUIFactory.createComboBox();
		unitsComboBox.setMaximumRowCount(4);
		unitsHandler = new ComboBoxUnit(unitsComboBox, 1, Constants.LENGTHUNITS_LIST, getUnitsListener(), getModelUnit());
		// The combo starts at the profile option MEASUREMENTUNITS, or at 1 when the profile has
		// none.
		unitsHandler.setFirstValue(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));
		unitsComboBox.addItemListener(this);

		cumulativeCheckBox = buildCheckBox("CUMULATIVE");
		cumulativeCheckBox.setSelected(false);
		cumulativeCheckBox.addActionListener(this);

		Resources.setBundleName(bundleName);
	}

	public void buildPanel() {
		CPanel areaPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		areaPanel.setBorder(null);
		areaTextField.setEditable(false);
		areaTextField.setColumns(TEXT_FIELD_COLUMNS);
		areaPanel.add(areaTextField);
		areaPanel.add(cumulativeCheckBox);

		CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		unitsPanel.setBorder(null);
		unitsPanel.add(unitsLabel);
		unitsPanel.add(unitsComboBox);

		CPanel leftVPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		leftVPanel.setBorder(GUIFactory.createTitledBorder(getResource("MEASURED_AREA")));
		leftVPanel.add(areaPanel);
		leftVPanel.add(unitsPanel);

		CPanel workPanel = getPanel();
		workPanel.setLayout(new StackLayout(1, 3, 5, 5));
		workPanel.setBorder(null);
		workPanel.setName(getTitle());
		workPanel.add(leftVPanel);
	}

	public short[] getCurrentTypes() {
		return SUPPORTED_TYPES;
	}

	public String getTitle() {
		return getResource("SURFACE_AREA");
	}

	/**
	 * Adds a face and updates the measured area: without cumulative mode the face replaces the
	 * previous one; in cumulative mode a face picked again is ignored, or taken out with replace.
	 */
	public int addEntity(EntityPointSet entry, boolean replace) {
		VueEntity entity = entry == null ? null : entry.getEntity();
		// A null entry or entity is rejected. An entity that is not a face is rejected unless its
		// ID is -1. In either case the error is reported and the count is returned unchanged.
		if (entity == null || (entity.getType() != VueEntity.TYPE_FACE && entity.getID() != -1)) {
			Messages.error("Failed to compute face area: Invalid face");
			return getEntityCount();
		}

		// Outside cumulative mode, clear(false) blanks the area field without sending an event.
		// updateArea then starts again from 0.
		if (!cumulativeCheckBox.isSelected())
			clear(false);
		else {
			// In cumulative mode, a face already in the list is not added twice. With replace, it
			// is removed and its area subtracted. Either way the current state is sent.
			int index = indexOfEntity(entity);
			if (index >= 0) {
				if (replace)
					updateArea(removeEntity(index), -1);
				notifyMeasureEvent(buildMeasureInfo());
				return getEntityCount();
			}
		}

		super.addEntity(entry, replace);
		addDefaultHighlight(entity);
		// The entry read back is the last one, taken as the face that super.addEntity just added.
		updateArea(getEntity(getEntityCount() - 1), 1);
		notifyMeasureEvent(buildMeasureInfo());
		return getEntityCount();
	}

	private int indexOfEntity(VueEntity entity) {
		for (int i = 0; i < getEntityCount(); i++)
			if (entity.equals(getEntity(i).getEntity()))
				return i;
		return -1;
	}

	/**
	 * Adds (action 1) or subtracts (action -1) the area of the face, in model units.
	 */
	private void updateArea(EntityPointSet entry, int action) {
		if (entry == null)
			return;
		// In cumulative mode, the running total is read from the field in model units. For
		// example, 12.5 plus a face of 3 gives 15.5, and removing that face brings it back to
		// 12.5. Otherwise the total starts at 0, so the field shows only the new face.
		double area = cumulativeCheckBox.isSelected() ? areaField.getValueInUnit(getModelUnit()) : 0.0;
		area += get3DController().getSectioning().getShadedFaceArea(entry.getEntity()) * action;
		areaField.setValueInUnitWithWidth(area, getModelUnit(), getFractionalDigits());
	}

	/**
	 * Same keys as the length page: 2 units index, 3 cumulative flag, 4 highlights, 5 area.
	 */
	private MeasureInfo buildMeasureInfo() {
		// reset and clear send MeasureInfo(1, 3) with no entries, while this one carries keys 2,
		// 3, 5 and, only when highlights exist, 4.
		MeasureInfo result = new MeasureInfo(1, 4);
		result.addInfo(2, new Integer(unitsComboBox.getSelectedIndex()));
		result.addInfo(3, new Integer(cumulativeCheckBox.isSelected() ? 1 : 0));
		int[][] highlights = getHighlightState();
		if (highlights.length > 0)
			result.addInfo(4, highlights);
		// The area is stored in model units, which is also the unit that updateOnRemoteEvent uses
		// to write it back.
		result.addInfo(5, new Double(areaField.getValueInUnit(getModelUnit())));
		return result;
	}

	public void updateOnRemoteEvent(MeasureInfo info) {
		// The casts expect keys 2, 3 and 5 to hold an Integer, an Integer and a Double, as
		// buildMeasureInfo puts them.
		unitsComboBox.setSelectedIndex(((Integer) info.getInfo(2)).intValue());
		cumulativeCheckBox.setSelected(((Integer) info.getInfo(3)).intValue() == 1);
		Double value = (Double) info.getInfo(5);
		areaField.setValueInUnitWithWidth(value.doubleValue(), getModelUnit(), getFractionalDigits());
		// When no highlight options exist yet, the face highlight type is set up before the
		// received highlight state is restored.
		if (getHighlightOptions() == null)
			updateHighlights(new short[] { getHighlightType(SUPPORTED_TYPES[0]) });
		restoreHighlightState((int[][]) info.getInfo(4));
	}

	protected void setCalibration(double newFactor) {
		areaField.setScale(Units.getCalibrationFactor(3, newFactor));
	}

	public void reset() {
		super.reset();
		// Sent after the base reset, so the cleared state is announced.
		notifyMeasureEvent(new MeasureInfo(1, 3));
	}

	public void clear(boolean removeEntities) {
		areaField.clear();
		super.clear(removeEntities);
		if (removeEntities)
			notifyMeasureEvent(new MeasureInfo(1, 3));
	}

	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		cumulativeCheckBox.setEnabled(!readOnly);
		unitsComboBox.setEnabled(!readOnly);
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == unitsComboBox) {
			// The new unit is always stored, but an event is sent only when faces are measured. A
			// failure to build it is reported rather than thrown out of the listener.
			if (unitsHandler != null)
				setMeasurementUnits(unitsHandler.getFirstValue());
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
		// Brings the combo into line with the stored measurement units.
		unitsHandler.setFirstValue(getMeasurementUnits());
	}
}
