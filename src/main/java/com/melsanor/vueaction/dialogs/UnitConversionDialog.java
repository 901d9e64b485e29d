package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueaction.ClosableDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/*
 * UnitConversionDialog.java
 *
 * Dialog to perform unit conversions
 */

public class UnitConversionDialog extends VueBasicDialog implements ActionListener,
	ItemListener
{

	private CTextField distanceField = null;
	private CComboBox unitCombo = null;
	private CRadioButton calibrateRadio = null;
	private CTextField calibrateField = null;
	private CRadioButton factorRadio = null;
	private CTextField factorField = null;
	/**
	 * Distances shown are baseDistance times unitScale times factor. The factor field starts from
	 * unitScale, and factor builds up the unit-change ratios from scaleBy.
	 */
	private double baseDistance;
	private double unitScale = 1.0;
	private int unitIndex = 0;
	private double factor = 1.0;
	private static final int[] UNIT_CODES = ClosableDialog.lengthUnits;

	/**
	 * Creates new form UnitConversionDialog
	 */
	public UnitConversionDialog(Window parent, String title)
	{
		super(parent, title, new String[] { "OK", "CANCEL", "HELP" }, null, false);
		setModal(true);
	}

	/**
	 * Creates dialog components
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		addToCenter(buildPanel());
		getPrimaryButtonPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(15, 0, 0, 0)));
		updateFields();
	}

	private CPanel buildPanel()
	{
		CPanel p = GUIFactory.createPanel();
		p.setBorder(null);
		p.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.insets.top = 2;
		g.insets.left = 2;
		g.insets.bottom = 0;
		g.insets.right = 2;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.WEST;

		CLabel distanceLabel = GUIFactory.createLabel(getResource("DISTANCE"));
		g.gridx = 0;
		g.gridy = 0;
		p.add((Component) distanceLabel, g);

		distanceField = GUIFactory.createTextField();
		distanceField.setEditable(false);
		distanceField.setPreferredSize(new Dimension(100, 25));
		g.gridy = 1;
		g.insets.top = 0;
		p.add((Component) distanceField, g);

		// Units combo box
		unitCombo = createUnitCombo();
		g.gridx = 1;
		p.add((Component) unitCombo, g);
		// Selecting the index before any real change; itemStateChanged ignores it because
		// unitIndex already matches.
		unitCombo.setSelectedIndex(unitIndex);

		CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

		// Calibrate radio button
		calibrateRadio = createRadioButton("ECAD_CALIBRATE_TO", buttonGroup);
		g.insets.top = 10;
		g.gridx = 0;
		g.gridy = 2;
		p.add((Component) calibrateRadio, g);
		calibrateRadio.setSelected(true);
		calibrateField = GUIFactory.createTextField();
		calibrateField.setPreferredSize(new Dimension(100, 25));
		g.gridx = 1;
		p.add((Component) calibrateField, g);

		// Set Factor radio button
		g.insets.top = 1;
		factorRadio = createRadioButton("ECAD_SET_FACTOR", buttonGroup);
		g.gridx = 0;
		g.gridy = 3;
		p.add((Component) factorRadio, g);
		factorField = GUIFactory.createTextField();
		factorField.setEditable(false);
		factorField.setPreferredSize(new Dimension(100, 25));
		g.gridx = 1;
		p.add((Component) factorField, g);
		return p;
	}

	private CComboBox createUnitCombo()
	{
		CComboBox unitCombo = GUIFactory.createComboBox();
		unitCombo.setMaximumRowCount(3);
		String defName = "";
		String item = null;
		for (int i = 0; i < UNIT_CODES.length; i++)
		{
			item = Units.getUnitString(1, UNIT_CODES[i], getUnits());
			unitCombo.addItem(item);
		}
		unitCombo.setEditable(false);
		unitCombo.setFont(new Font("SansSerif", Font.PLAIN, 12));
		unitCombo.addItemListener(this);
		return unitCombo;
	}

	/**
	 * Gets the working units of the current document
	 * @return units of selected document
	 */
	public int getUnits()
	{
		int drawingUnits = getPerformer().getFileInfo().getInsertion().units;
		// 65535 means the drawing has no units of its own, so the profile default is used.
		if (drawingUnits == 65535)
		{
			drawingUnits = getDefaultFileUnits();
		}
		return drawingUnits;
	}

	/**
	 * Gets the default working units for new files
	 * @return default file units
	 */
	public int getDefaultFileUnits()
	{
		return getFrame().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
	}

	/**
	 * Factory method for creating dialog radio buttons
	 * @param key button name resource key to load text from
	 * @param group button group of which to include button
	 * @return configured dialog radio button
	 */
	public CRadioButton createRadioButton(String key, CButtonGroup group)
	{
		CRadioButton b = GUIFactory.createRadioButton();
		String s = getResource(key);
		b.setText(s);
		b.setActionCommand(s);
		b.addActionListener(this);
		if (group != null)
		{
			group.add(b);
		}
		return b;
	}

	/**
	 * Sets base distance for scaling
	 * @param distance base distance
	 */
	public void setBaseDistance(double distance)
	{
		baseDistance = distance;
	}

	/**
	 * Sets initial unit index
	 * @param index initial unit index
	 */
	public void setUnitIndex(int index)
	{
		unitIndex = index;
	}

	/**
	 * Sets unit scale factor
	 * @param scale unit scale
	 */
	public void setUnitScale(double scale)
	{
		unitScale = scale;
	}

	private void updateFields()
	{
		distanceField.setText(formatDouble(baseDistance * unitScale));
		distanceField.setCaretPosition(0);
		calibrateField.setText(formatDouble(baseDistance * unitScale));
		calibrateField.setCaretPosition(0);
		factorField.setText(formatDouble(unitScale));
		factorField.setCaretPosition(0);
	}

	/**
	 * Handles button presses for OK, Cancel and Help buttons
	 * @param id button index
	 */
	protected void buttonAction(int id)
	{
		switch (id)
		{
			case 0:
				setResult(true);
				close();
				break;
			case 1:
				setResult(false);
				close();
				break;
			case 2:
				getFrame().help();
				break;
		}
	}

	/**
	 * Handles dialogs action performances.
	 * @param event the action event
	 */
	protected void dialogAction(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == calibrateRadio)
		{
			calibrateField.setEditable(true);
			factorField.setEditable(false);
			try
			{
				// Switching to calibrate: a positive factor sets calibrate =
				// baseDistance*factor*value; e.g. base 10, factor 1, value 2 gives 20. Otherwise
				// the factor is worked back from the calibrate field.
				double factor = Util.parseDouble(factorField.getText());
				if (factor > 0.0)
				{
					calibrateField.setText(formatDouble(baseDistance * this.factor * factor));
					calibrateField.setCaretPosition(0);
				}
				else
				{
					factor = Util.parseDouble(calibrateField.getText()) / this.factor;
					factorField.setText(formatDouble(factor / baseDistance));
				}
			}
			catch (ParseException ex)
			{
				Messages.debugMsg("Failed to parse calibration values", ex);
			}
		}
		else if (source == factorRadio)
		{
			factorField.setEditable(true);
			calibrateField.setEditable(false);
			try
			{
				double calibrate = Util.parseDouble(calibrateField.getText());
				// Switching to factor: the factor becomes calibrate/this.factor/baseDistance; e.g.
				// calibrate 20, base 10 gives 2.
				if (calibrate > 0.0)
				{
					calibrate = calibrate / this.factor;
					factorField.setText(formatDouble(calibrate / baseDistance));
					factorField.setCaretPosition(0);
				}
				else
				{
					double factor = Util.parseDouble(factorField.getText());
					calibrateField.setText(formatDouble(baseDistance * this.factor * factor));
				}
			}
			catch (ParseException ex)
			{
				Messages.debugMsg("Failed to parse calibration values", ex);
			}
		}
	}

	/**
	 * Gets the user entered scale factor
	 * @return scale factor
	 */
	public double getScaleFactor()
	{
		double factor = 0.0;
		try
		{
			if (calibrateRadio.isSelected())
			{
				// If a field does not parse, or baseDistance is 0, the result falls through to the
				// clamp below.
				factor = Util.parseDouble(calibrateField.getText()) / this.factor / baseDistance;
			}
			else
			{
				factor = Util.parseDouble(factorField.getText());
			}
		}
		catch (Exception ex)
		{
		}
		// Values within 0.001 of 1, or negative ones, become exactly 1 so the drawing is left
		// unscaled; a result of 0 is returned as is.
		if (Math.abs(factor - 1.0) < 0.001 || factor < 0)
		{
			factor = 1.0;
		}
		return factor;
	}

	/**
	 * Retrieves the Jcombo box placed at the conversion dialog
	 * @return combobox object
	 */
	public CComboBox getUnitCombo()
	{
		return unitCombo;
	}

	/**
	 * Scales current drawing by given factor
	 * @param factor scale factor
	 */
	public void scaleBy(double factor)
	{
		try
		{
			// The calibrate value is first put back into the units used before the change, then
			// rescaled, so the user's target distance keeps its physical length.
			double calibrate = Util.parseDouble(calibrateField.getText()) / this.factor;
			this.factor *= factor;
			distanceField.setText(formatDouble(baseDistance * unitScale * this.factor));
			distanceField.setCaretPosition(0);
			calibrateField.setText(formatDouble(calibrate * this.factor));
			calibrateField.setCaretPosition(0);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Handles combobox state changes
	 * @param evt combobox item event
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		if (unitIndex != getUnitCombo().getSelectedIndex())
		{
			int units = UNIT_CODES[getUnitCombo().getSelectedIndex()];
			int dpi = (int) getPerformer().getFileInfo().getInsertion().dpi.x;
			// The ratio turns values from the old unit into the new one at the document's
			// horizontal DPI; unitIndex is updated afterwards so the next change starts from this
			// unit.
			double factor = Util.getConversionFactor(units, dpi)
				/ Util.getConversionFactor(UNIT_CODES[unitIndex], dpi);
			scaleBy(factor);
			unitIndex = getUnitCombo().getSelectedIndex();
		}
	}

}
