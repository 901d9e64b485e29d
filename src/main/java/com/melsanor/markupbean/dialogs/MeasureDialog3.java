package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/**
 * A dialog for measurement values, using conversion factors to convert between
 * different units.
 */
public class MeasureDialog3
		extends BaseDialog
		implements ActionListener, ItemListener
{
	/**
	 * The combo box lists units in this order, so a combo index maps to a unit code through this
	 * array; setUnit and itemStateChanged depend on the order matching.
	 */
	private static final int[] unitCodes =
			{
				1, 9, 10, 11, 2, 5, 7, 8, 14, 12, 15
			};

	private int precision = 6;
	private int width = 5;

	private static final String[] axisLabels = {"X: ", "Y: ", "Z: "};

	private CTextField[] valueFields =
			{
				GUIFactory.createTextField(), GUIFactory.createTextField(),
				GUIFactory.createTextField()
			};

	private String[] values = {"", "", ""};

	private CComboBox unitBox = GUIFactory.createComboBox();
	private CCheckBox displayUnitCheck = GUIFactory.createCheckBox();
	private CButton okButton = GUIFactory.createButton("OK");
	private CButton cancelButton = GUIFactory.createButton("Cancel");
	private CButton fontButton = GUIFactory.createButton("Font...");

	private CFont selectedFont = null;

	/**
	 * Holds the unit the fields are currently expressed in; it starts at 1, the code of the first
	 * combo entry.
	 */
	private int previousUnit = 1;

	/**
	 * Constructs a measure dialog.
	 * @param owner The parent frame.
	 * @param title Not used.
	 */
	public MeasureDialog3(Frame owner, String title)
	{
		super(owner, "Measure");

		buildLayout(title);
	}

	// build the layout of the dialog
	private void buildLayout(String title)
	{
		String measureLabel = Resources.loadMrkDialogString("VERTEX_DIMENSION");
		if(measureLabel != null)
		{
			setTitle(measureLabel);
		}

		// Set up layout and get content pane
		getContentPane().setLayout(new BorderLayout(0, 0));

		// create and set up the largest panel
		CPanel firstPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		firstPanel.setBorder(null);

		CPanel dimensionPanel = GUIFactory.createPanel(new GridLayout(3, 0, 5, 5));
		measureLabel = Resources.loadMrkDialogString("DIMENSION_VALUES");
		dimensionPanel.setBorder(GUIFactory.createTitledBorder(measureLabel));

		for(int i = 0; i < 3; ++i)
		{
			CPanel coordinatePanel = GUIFactory.createPanel(new BorderLayout());
			coordinatePanel.setBorder(null);
			coordinatePanel.add((Component) GUIFactory.createLabel(axisLabels[i]),
					BorderLayout.BEFORE_LINE_BEGINS);

			valueFields[i].setEditable(false);

			coordinatePanel.add((Component) valueFields[i], BorderLayout.CENTER);
			dimensionPanel.add((Component) coordinatePanel);
		}

		CPanel unitPanel = GUIFactory.createPanel(new GridLayout(0, 2, 5, 5));
		measureLabel = Resources.loadMrkDialogString("VERTEX_UNIT_LABEL");
		unitPanel.setBorder(GUIFactory.createTitledBorder(measureLabel));

		for(int i = 0; i < unitCodes.length; ++i)
		{
			String unitLabel;
			// No entry here equals 65535, so this branch is not reached for the current list.
			if(unitCodes[i] == 65535)
			{
				unitLabel = "UNKNOWN";
			}
			else
			{
				// Row 1 of Constants.UNITS supplies the name that forms the "MEASURE_" resource
				// key and the fallback label.
				unitLabel = Constants.UNITS[1][unitCodes[i]];
			}

			measureLabel = Resources.loadMrkDialogString("MEASURE_" + unitLabel);

			if(measureLabel != null)
			{
				unitBox.addItem(measureLabel);
			}
			else
			{
				unitBox.addItem(unitLabel);
			}
		}

		unitBox.setMaximumRowCount(5);
		unitBox.addItemListener(this);
		unitPanel.add((Component) unitBox);

		CPanel displayUnitPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
		displayUnitPanel.setBorder(null);

		measureLabel = Resources.loadMrkDialogString("DISPLAY_UNIT");
		displayUnitPanel.add((Component) GUIFactory.createLabel(measureLabel));

		displayUnitPanel.add((Component) displayUnitCheck, BorderLayout.AFTER_LINE_ENDS);
		unitPanel.add((Component) displayUnitPanel);

		CPanel buttonPanel = GUIFactory.createPanel(new GridLayout(0, 3, 5, 5));
		buttonPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10,
				10, 10)));

		measureLabel = Resources.loadMrkDialogString("OK");
		if(measureLabel != null)
		{
			okButton.setText(measureLabel);
		}
		buttonPanel.add((Component) okButton);
		okButton.addActionListener(this);

		measureLabel = Resources.loadMrkDialogString("FONT_LABEL");
		if(measureLabel != null)
		{
			fontButton.setText(measureLabel);
		}
		buttonPanel.add((Component) fontButton);
		// Each listener is attached once per button, so every button receives exactly one action
		// per click.
		cancelButton.addActionListener(this);

		measureLabel = Resources.loadMrkDialogString("CANCEL");
		if(measureLabel != null)
		{
			cancelButton.setText(measureLabel);
		}
		buttonPanel.add((Component) cancelButton);
		fontButton.addActionListener(this);

		firstPanel.add((Component) dimensionPanel, BorderLayout.CENTER);
		firstPanel.add((Component) unitPanel, BorderLayout.AFTER_LAST_LINE);

		getContentPane().add((Component) firstPanel, BorderLayout.CENTER);
		getContentPane().add((Component) buttonPanel, BorderLayout.AFTER_LAST_LINE);

		pack();
	}

	/**
	 * Calculates the conversion factor for the passed in unit.
	 * @param unit The unit code.
	 * @return The conversion factor.
	 */
	public static double unitFactor(int unit)
	{
		return Util.getConversionFactor(unit);
	}

	/**
	 * Sets the amount of decimal places to round off to.
	 * @param precision The amount of decimals.
	 */
	public void setPrecision(int precision)
	{
		this.precision = precision;
	}

	/**
	 * Retrieves the current amount of decimal spaces.
	 * @return The current decimal precision.
	 */
	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Sets the width of the format string.
	 * @param width The current width.
	 */
	public void setFormatWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Retrieves the width of the format string.
	 * @return The current width.
	 */
	public int getFormatWidth()
	{
		return width;
	}

	/**
	 * Converts a double to a formatted string using the width and precision.
	 * @param value The value that will be formatted.
	 * @return The formatted value.
	 */
	public String formatValue(double value)
	{
		return Util.formatDouble(value, width, precision, true);
	}

	/**
	 * Performs an action on this event.
	 * @param evt The action event to perform.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if(evt.getSource() == cancelButton)
		{
			// set result to cancelled
			setResult(false);
			this.close();
		}

		if(evt.getSource() == okButton)
		{
			// set result to confirmed
			setResult(true);

			for(int i = 0; i < 3; ++i)
			{
				values[i] = valueFields[i].getText();
			}

			this.close();
		}

		if(evt.getSource() == fontButton)
		{
			// A new font dialog is built on every click and closed afterward, unlike
			// TextEntryDialog, which reuses one.
			MarkupFontDialog fontDialog = new MarkupFontDialog(parentFrame);

			if(selectedFont != null)
			{
				fontDialog.setSelectedFont(selectedFont);
			}

			fontDialog.setComponentOwner(this);
			fontDialog.center();
			fontDialog.show();

			if(fontDialog.getResult())
			{
				selectedFont = fontDialog.getSelectedFont();
			}

			fontDialog.close();
		}
	}

	/**
	 * Locks the dialog so the values can't be changed.
	 * @param locked true if fields should be locked, false if they should be
	 * editable
	 */
	public void setLocked(boolean locked)
	{
		if(locked)
		{
			unitBox.setEnabled(false);
			displayUnitCheck.setEnabled(false);
			cancelButton.setEnabled(false);
			fontButton.setEnabled(false);
		}
	}

	/**
	 * Calculates a value in the new units if the user has selected a different
	 * unit, and updates the value fields to reflect this.
	 * @param event The item event that occurred.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		// Runs on both the deselect and the select events; the second sees newUnit equal to
		// previousUnit and skips the conversion.
		int newUnit = unitCodes[unitBox.getSelectedIndex()];

		// no conversion to or from the unknown unit
		if(previousUnit != 65535
				&& newUnit != 65535 && newUnit != previousUnit)
		{
			// Factor is new over previous: with factors of 1 and 25.4, switching from the first
			// unit to the second multiplies each value by 25.4.
			double conversionFactor = unitFactor(newUnit)
					/ unitFactor(previousUnit);
			// Declared outside the loop, so an empty or unparsable field reuses the previous axis
			// value before conversion.
			double value = 0.0;

			for(int i = 0; i < 3; ++i)
			{
				try
				{
					// keep the previous value if the field is empty
					if(valueFields[i].getText().length() > 0)
					{
						value = Util.parseDouble(valueFields[i].getText());
					}
				}
				catch(ParseException pe)
				{
					Messages.debugMsg("Bad format for double", pe);
				}

				value *= conversionFactor;

				valueFields[i].setText(formatValue(value));
			}
		}

		// Updated even when no conversion ran, so the next change converts from the unit now
		// shown.
		previousUnit = newUnit;
	}

	/**
	 * Sets the unit, updating the combo box as well.
	 * @param unit The integer unit constant of the new unit.
	 */
	public void setUnit(int unit)
	{
		// A code not in unitCodes leaves both the selection and previousUnit unchanged.
		for(int i = 0; i < unitCodes.length; ++i)
		{
			if(unitCodes[i] == unit)
			{
				unitBox.setSelectedIndex(i);
				// Set after setSelectedIndex, whose item event has already converted the fields
				// from the old unit.
				previousUnit = unit;
				break;
			}
		}
	}

	/**
	 * Retrieves the current unit code.
	 * @return An integer unit code (one of the unit constants in Constants).
	 */
	public int getUnit()
	{
		return previousUnit;
	}

	/**
	 * Sets the vertex.
	 * @param vertex The vertex whose coordinates are shown.
	 */
	public void setVertex(PAN_CtlPoint vertex)
	{
		// Values are written unconverted, so they must already be in the current unit.
		valueFields[0].setText(formatValue(vertex.x));
		valueFields[1].setText(formatValue(vertex.y));
		valueFields[2].setText(formatValue(vertex.z));
	}

	/**
	 * Retrieves the selected font.
	 * @return The current font.
	 */
	public CFont getSelectedFont()
	{
		return selectedFont;
	}

	/**
	 * Assigns a selected font value.
	 * @param font The currently selected font.
	 */
	public void setSelectedFont(CFont font)
	{
		// Null is ignored, keeping the previous font.
		if(font != null)
		{
			selectedFont = font;
		}
	}

	/**
	 * Determines whether to display the unit.
	 * @return True if the unit should be shown.
	 */
	public boolean isDisplayUnit()
	{
		return displayUnitCheck.isSelected();
	}

	/**
	 * Sets the display unit flag, which determines whether to display the unit.
	 * @param displayUnit True if the unit should be set to be displayed.
	 */
	public void setDisplayUnit(boolean displayUnit)
	{
		displayUnitCheck.setSelected(displayUnit);
	}
}
