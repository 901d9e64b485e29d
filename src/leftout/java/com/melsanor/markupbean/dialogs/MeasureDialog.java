package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/**
 * Dialog for showing a measured distance, area or angle.
 */
public class MeasureDialog extends MarkupBaseDialog
implements ActionListener, ItemListener
{
	/**
	 * Combo rows map one-to-one to this table: unitCombo index i stands for unit code
	 * lengthUnitCodes[i], so reordering here reorders the combo and changes which code setUnit and
	 * itemStateChanged pick.
	 */
	private final static int lengthUnitCodes[] = { 1, 4, 14, 15, 13, 12, 2,
		5, 6, 7, 8, 9, 10, 11, 0 };

	/**
	 * Index into this table matches the angle unit combo row; the codes also index
	 * Constants.UNITS[0] for the unit names.
	 */
	private final static int angleUnitCodes[] =
	{0, 1};

	/**
	 * Each entry becomes one symbolCombo row after the leading no-symbol row, so row i + 1 shows
	 * lengthSymbols[i].
	 */
	private final static char lengthSymbols[] = {'\u00d8', 'R', 'r', 'D',
			'd', '\u00b1', '\u00a9', '@', '#', '%', '\u00ae', '\u00a5',
			'$', '\u03b1', '\u03b8'};

	private final static char angleSymbols[] = {'\u03b1', '\u03b2',
		'\u03b3', '\u03b8', '\u03b4', '\u03b5', '\u03b6', '\u00b1',
		'\u00a9', '@', '#', '%', '\u00ae', '\u00a5', '$'};

	private int precision = 6;
	private int width = 5;

	private CLabel measuredLabel = GUIFactory.createLabel();
	private CLabel unitLabel = GUIFactory.createLabel();
	private CLabel displayUnitLabel = GUIFactory.createLabel();
	private CLabel symbolLabel = GUIFactory.createLabel();
	private CTextField valueField = GUIFactory.createTextField();
	private CComboBox unitCombo = GUIFactory.createComboBox();
	private CCheckBox optionCheckBox = GUIFactory.createCheckBox();
	private CComboBox symbolCombo = GUIFactory.createComboBox();
	private CButton okButton = GUIFactory.createButton();
	private CButton cancelButton = GUIFactory.createButton();
	private CButton fontButton = GUIFactory.createButton();

	private CFont measureFont = null;    // selected measureFont

	private boolean area = false;
	private int unitCode = 1;    // selected unit code
	private String valueText = "";
	private double lastValue = 0.0;
	private boolean angleMode = false;
	private String noSymbolText = null;
	/**
	 * A negative value means no scale has been set; it is passed unchanged to
	 * Util.getConversionFactor.
	 */
	double scale = -1.0;

	/**
	 * Creates a new MeasureDialog object.
	 * @param owner the Frame which displays this dialog
	 * @param theMode the dialog mode
	 */
	public MeasureDialog(Frame owner, String theMode)
	{
		this(owner, false,
				theMode);
	}

	/**
	 * Creates a new MeasureDialog object.
	 *
	 * @param owner the Frame which displays this dialog
	 * @param theArea true means show area, false means show distance
	 */
	public MeasureDialog(Frame owner, boolean theArea)
	{
		this(owner, theArea, "DISTANCE");
	}

	/**
	 * Creates a new MeasureDialog object.
	 *
	 * @param owner the Frame which displays this dialog
	 * @param theArea true means show area, false means show distance
	 * @param theMode the dialog mode (e.g. DISTANCE, AREA, ANGLE or CALIB)
	 */
	public MeasureDialog(Frame owner, boolean theArea, String theMode)
	{
		super(owner, "Measure");
		// Angle mode is fixed at construction and picks both the unit table and the symbol table;
		// it is not recomputed later.
		angleMode = theMode.equals("ANGLE");
		area = theArea;

		boolean calibrate = theMode.equals("CALIB");
		// An area dialog always loads the AREA resource keys, whatever mode string was passed, but
		// a CALIB request keeps calibrate true.
		if (area)
		{
			theMode = "AREA";
		}
		initLabels(theMode);

		CPanel panelA, panelB;

		if (calibrate)
		{
			setSize(280, 140);
		}
		else
		{
			setSize(340, 160);
		}

		panelA = GUIFactory.createPanel(new StackLayout(2, 16, 5, 5));
		panelA.setBorder(null);
		valueField.setColumns(11);
		// Only the calibration dialog lets the user type a value; other modes display a computed
		// value.
		valueField.setEditable(calibrate);
		valueField.setText("0");
		panelA.add((Component) valueField);

		if (!calibrate)
		{
			panelA.add((Component) fontButton);
		}

		panelB = GUIFactory.createPanel(new StackLayout(3, 16, 5, 5));
		panelB.setBorder(null);
		unitCombo.setMaximumRowCount(3);
		unitCombo.setPreferredSize(new Dimension(100, 20));
		panelB.add((Component) unitCombo);

		if (!calibrate)
		{
			panelB.add((Component) optionCheckBox);
			panelB.add((Component) displayUnitLabel);
		}

		CPanel panelC = GUIFactory
				.createPanel(new StackLayout(2, 16, 5, 5));
		panelC.setBorder(null);
		panelC.add((Component) measuredLabel);
		panelC.add((Component) panelA);
		panelC.add((Component) unitLabel);
		panelC.add((Component) panelB);

		if (!calibrate)
		{
			panelC.add((Component) symbolLabel);

			CPanel panelD = GUIFactory.createPanel(new StackLayout(
					3, 16, 5, 5));
			panelD.setBorder(null);
			symbolCombo.setMaximumRowCount(3);
			symbolCombo.setPreferredSize(new Dimension(100, 20));
			// Symbol choice stays disabled until setSymbol is called.
			symbolCombo.setEnabled(false);
			panelD.add((Component) symbolCombo);

			noSymbolText = Resources.loadMrkDialogString("NO_SYMBOL");

			// Fallback so getSymbol can still recognise the no-symbol row when the resource is
			// missing.
			if (noSymbolText == null)
			{
				noSymbolText = "None";
			}

			symbolCombo.addItem(noSymbolText);

			char[] chars = null;

			if (isAngleMode())
			{
				chars = angleSymbols;
			}
			else
			{
				chars = lengthSymbols;
			}

			for (int i = 0; i < chars.length; i++)
			{
				symbolCombo.addItem("" + chars[i]);
			}

			panelC.add((Component) panelD);
		}

		CPanel panelE = GUIFactory.createPanel(new StackLayout(
				3, 5, 10, 10));
		panelE.setBorder(null);
		panelE.add((Component) okButton);
		panelE.add((Component) cancelButton);

		CPanel dialogPanel = GUIFactory.createPanel(new StackLayout(
				1, 5, 10, 10));
		dialogPanel.setBorder(null);
		dialogPanel.add((Component) panelC);
		dialogPanel.add((Component) panelE);

		getContentPane().add((Component) dialogPanel, BorderLayout.CENTER);

		// Listeners are added last so the items added during setup do not fire itemStateChanged.
		unitCombo.addItemListener(this);
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
		fontButton.addActionListener(this);
	}

	private boolean isAngleMode()
	{
		return angleMode;
	}

	/**
	 * Sets the scale factor.
	 *
	 * @param s the scale factor
	 */
	public void setScale(double s)
	{
		scale = s;
	}

	/**
	 * Returns the conversion factor.
	 *
	 * @param unit the unit desired
	 *
	 * @return The conversion factor for this unit
	 */
	public double getConversionFactor(int unit)
	{
		return Util.getConversionFactor(unit, scale);
	}

	/**
	 * Sets the precision.
	 *
	 * @param n The desired precision
	 */
	public void setPrecision(int n)
	{
		precision = n;
	}

	/**
	 * Returns the precision.
	 *
	 * @return The precision
	 */
	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Sets the field width used for formatting values.
	 *
	 * @param n The desired width
	 */
	public void setFieldWidth(int n)
	{
		width = n;
	}

	/**
	 * Returns the field width used for formatting values.
	 *
	 * @return The width
	 */
	public int getFieldWidth()
	{
		return width;
	}

	/**
	 * Format a value for display.
	 *
	 * @param value the value to be formated
	 *
	 * @return The formated value
	 */
	public String formatValue(double value)
	{
		return Util.formatDouble(value, width, precision, true);
	}

	/**
	 * Sets title, labels and unit combo rows from resources keyed by theMode; a missing resource
	 * leaves the default text, and a missing unit name falls back to the raw name from
	 * Constants.UNITS.
	 */
	private void initLabels(String theMode)
	{
		String labelText;

		CComboBox combo = unitCombo;

		labelText = Resources.loadMrkDialogString(theMode);

		if (labelText != null)
		{
			setTitle(labelText);
		}

		if (theMode.equals("CALIB"))
		{
			labelText = Resources.loadMrkDialogString("MEASURED_DISTANCE");
		}
		else
		{
			labelText = Resources.loadMrkDialogString(theMode + "_LABEL");
		}

		if (labelText != null)
		{
			measuredLabel.setText(labelText);
		}

		labelText = Resources.loadMrkDialogString(theMode + "_UNIT_LABEL");

		if (labelText != null)
		{
			unitLabel.setText(labelText);
		}

		String appendString = "";
		String s = Resources.loadMrkDialogString("MEASURE_" +
			theMode);

		if (s != null)
		{
			appendString = s;
		}

		if (isAngleMode())
		{
			for (int i = 0; i < angleUnitCodes.length; i++)
			{
				String unitName = Constants.UNITS[0][angleUnitCodes[i]];
				String vStr = Resources.loadMrkDialogString("UNIT_" +
					unitName);

				if (vStr != null)
				{
					combo.addItem(vStr);
				}
				else
				{
					combo.addItem(unitName);
				}
			}
		}
		else
		{
			for (int i = 0; i < lengthUnitCodes.length; i++)
			{
				// A code of 65535 maps to the name UNKNOWN instead of indexing Constants.UNITS.
				String unitName = (lengthUnitCodes[i] == 65535) ?
					"UNKNOWN"
					:
						Constants.UNITS[1][lengthUnitCodes[i]];
				String vStr = Resources.loadMrkDialogString("MEASURE_" +
					unitName);

				if (vStr != null)
				{
					// Length rows get the mode suffix appended, for example the localized unit
					// name followed by the MEASURE_AREA text.
					combo.addItem(vStr + " " + appendString);
				}
				else
				{
					combo.addItem(unitName);
				}
			}
		}

		labelText = Resources.loadMrkDialogString("DISPLAY_UNIT");

		if (labelText != null)
		{
			displayUnitLabel.setText(labelText);
		}

		labelText = Resources.loadMrkDialogString("SYMBOL");

		if (labelText != null)
		{
			symbolLabel.setText(labelText);
		}

		labelText = Resources.loadMrkDialogString("OK");

		if (labelText != null)
		{
			okButton.setText(labelText);
		}

		labelText = Resources.loadMrkDialogString("CANCEL");

		if (labelText != null)
		{
			cancelButton.setText(labelText);
		}

		labelText = Resources.loadMrkDialogString("FONT_LABEL");

		if (labelText != null)
		{
			fontButton.setText(labelText);
		}
	}

	/**
	 * Action handler.
	 *
	 * @param theEvent the action event
	 */
	public void actionPerformed(ActionEvent theEvent)
	{
		Object src = theEvent.getSource();

		if (src == cancelButton)
		{
			setResult(false);
			close();
		}
		else if (src == okButton)
		{
			setResult(true);
			// The text is captured only on OK; after Cancel getValueText keeps its earlier value.
			valueText = valueField.getText();
			close();
		}
		else if (src == fontButton)
		{
			MarkupFontDialog fd = new MarkupFontDialog(ownerFrame);

			if (measureFont != null)
			{
				fd.setSelectedFont(measureFont);
			}

			fd.setComponentOwner(this);
			fd.center();
			fd.show();

			// The chosen font is kept only when the font dialog is confirmed.
			if (fd.getResult())
			{
				measureFont = fd.getSelectedFont();
			}

			fd.close();
		}
	}

	/**
	 * Items state changed.
	 *
	 * @param theEvent the item event
	 */
	public void itemStateChanged(ItemEvent theEvent)
	{
		if (theEvent.getSource() == unitCombo)
		{
			if (isAngleMode())
			{
				double value = 0.0;
				double newvalue = 0.0;
				// Assumes combo index i matches angleUnitCodes[i]; selecting the current unit does
				// nothing.
				int nUnitCode = angleUnitCodes[unitCombo.getSelectedIndex()];

				if (nUnitCode == unitCode)
				{
					return;
				}

				try
				{
					value = Util.parseDouble(valueField.getText());
				}
				catch (ParseException pe)
				{
					Messages.debugMsg("Bad format for double", pe);

					// On unparsable text the field and unitCode are left unchanged, so the next
					// change converts from the old unit.
					return;
				}

				// Only two angle units exist, so the direction follows from the current code
				// alone.
				if (unitCode == 0)
				{
					newvalue = Units.convertAngleUnit(value, 0,
							1);
				}
				else
				{
					newvalue = Units.convertAngleUnit(value, 1,
							0);
				}

				valueField.setText(formatValue(newvalue));
				unitCode = nUnitCode;
			}
			else
			{
				double value = 0.0;
				int lengthUnit = lengthUnitCodes[unitCombo.getSelectedIndex()];

				// Conversion is skipped when either side is the unknown unit 65535, but unitCode
				// is still updated below.
				if ((unitCode != 65535) && (lengthUnit != 65535) &&
						(lengthUnit != unitCode))
				{
					try
					{
						value = Util.parseDouble(valueField.getText());
					}
					catch (ParseException pe)
					{
						Messages.debugMsg("Bad format for double", pe);
					}

					// Ratio of factors converts from the old unit to the new one; area squares it,
					// so a factor of 10 for length becomes 100.
					double cf = getConversionFactor(lengthUnit) /
						getConversionFactor(unitCode);

					if (area)
					{
						cf *= cf;
					}

					// A zero or unparsable value is replaced by the last non-zero converted value,
					// so switching units does not lose the measurement after a round through zero.
					if (value == 0.0)
					{
						value = lastValue;
					}

					double nvalue = value * cf;

					if (nvalue != 0.0)
					{
						lastValue = nvalue;
					}

					valueField.setText(formatValue(nvalue));
				}

				unitCode = lengthUnit;
			}
		}
	}

	/**
	 * Locks the controls.
	 *
	 * @param lockState the contorl lock state
	 */
	public void lockControls(boolean lockState)
	{
		// Passing false enables nothing; controls stay locked once locked.
		if (lockState)
		{
			unitCombo.setEnabled(false);
			symbolCombo.setEnabled(false);
			optionCheckBox.setEnabled(false);
			cancelButton.setEnabled(false);
			fontButton.setEnabled(false);
		}
	}

	/**
	 * Sets the selected unit.
	 *
	 * @param u the desired unit
	 */
	public void setUnit(int u)
	{
		// An unmatched code leaves both the selection and unitCode unchanged.
		if (isAngleMode())
		{
			for (int i = 0; i < angleUnitCodes.length; i++)
			{
				if (angleUnitCodes[i] == u)
				{
					unitCombo.setSelectedIndex(i);
					unitCode = u;

					break;
				}
			}
		}
		else
		{
			for (int i = 0; i < lengthUnitCodes.length; i++)
			{
				if (lengthUnitCodes[i] == u)
				{
					unitCombo.setSelectedIndex(i);
					unitCode = u;

					break;
				}
			}
		}
	}

	/**
	 * Returns the selected unit.
	 *
	 * @return The selected unit
	 */
	public int getUnit()
	{
		return unitCode;
	}

	/**
	 * Returns the value text.
	 *
	 * @return The value text
	 */
	public String getValueText()
	{
		return valueText;
	}

	/**
	 * Sets the value text.
	 *
	 * @param s the desired value string
	 */
	public void setValueText(String s)
	{
		if (s != null)
		{
			valueField.setText(s);
		}
	}

	/**
	 * Returns the measureFont.
	 *
	 * @return The measure font
	 */
	public CFont getMeasureFont()
	{
		return measureFont;
	}

	/**
	 * Sets the measureFont.
	 *
	 * @param f the desired measureFont
	 */
	public void setMeasureFont(CFont f)
	{
		if (f != null)
		{
			measureFont = f;
		}
	}

	/**
	 * Returns the option checkbox state.
	 *
	 * @return The checkbox state
	 */
	public boolean isOptionSelected()
	{
		return optionCheckBox.isSelected();
	}

	/**
	 * Sets the desired option checkbox state.
	 *
	 * @param b the desired state
	 */
	public void setOptionSelected(boolean b)
	{
		optionCheckBox.setSelected(b);
	}

	/**
	 * Returns the symbol.
	 *
	 * @return The symbol
	 */
	public String getSymbol()
	{
		String s = (String) symbolCombo.getCSelectedItem();

		// Assumes a row is selected; the no-symbol row is reported as null.
		if (s.equals(noSymbolText))
		{
			s = null;
		}

		return s;
	}

	/**
	 * Sets the symbol.
	 *
	 * @param s the desired symbol
	 */
	public void setSymbol(String s)
	{
		if (s != null)
		{
			boolean found = false;

			// A symbol not in the list is appended so it can be selected.
			for (int i = 0; i < symbolCombo.getItemCount(); i++)
			{
				if (symbolCombo.getItemAt(i).equals(s))
				{
					found = true;

					break;
				}
			}

			if (!found)
			{
				symbolCombo.addItem(s);
			}

			symbolCombo.setSelectedItem(s);
		}
		else
		{
			symbolCombo.setSelectedItem(noSymbolText);
		}

		symbolCombo.setEnabled(true);
	}

	/**
	 * Sets the symbols.
	 *
	 * @param symbols the desired symbols
	 */
	public void setSymbols(String symbols[])
	{
		// Null or empty input keeps the current list; otherwise the no-symbol row is removed too
		// unless included in symbols.
		if ((symbols != null) && (symbols.length > 0))
		{
			symbolCombo.removeAllItems();

			for (int i = 0; i < symbols.length; i++)
			{
				symbolCombo.addItem(symbols[i]);
			}
		}
	}
}
