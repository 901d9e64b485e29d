/*
 * Builds a dialog that shows a measured distance, area, angle or calibration value and lets the
 * user change its unit, pick a markup font, set a display-unit checkbox and choose a symbol. The
 * constructor lays out the panels and calls setupLabels, which fills unitCombo from
 * lengthUnitIndexes or angleUnitIndexes. itemStateChanged then rewrites the field text whenever
 * the combo selection changes, and currentUnit records the unit code the text is in. The value,
 * font, checkbox and symbol are read back through getters, and getValue only reflects the field
 * after OK has been pressed.
 */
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

public class MeasureDialog2 extends BaseDialog
    implements ActionListener, ItemListener {
  /**
   * Maps each unitCombo row to an index into Constants.UNITS[1]; the selected combo index is
   * looked up here to get the unit code stored in currentUnit and passed to getConversionFactor.
   */
  private static final int[] lengthUnitIndexes = { 1, 4, 14, 15, 13, 12, 2, 5, 6, 7,
    8, 9, 10, 11, 0 };
  /**
   * Angle-mode mapping into Constants.UNITS[0]; with two entries, an angle conversion only ever
   * swaps between codes 0 and 1.
   */
  private static final int[] angleUnitIndexes = { 0, 1 };

  /**
   * precision and width are handed to Util.formatDouble by formatValue each time a converted value
   * is written back.
   */
  private int precision = 6;
  private int width = 5;
  private CLabel measuredLabel = GUIFactory.createLabel();
  private CLabel unitLabel = GUIFactory.createLabel();
  private CLabel displayUnitLabel = GUIFactory.createLabel();
  private CLabel symbolLabel = GUIFactory.createLabel();
  private CTextField valueField = GUIFactory.createTextField();
  private CComboBox unitCombo = GUIFactory.createComboBox();
  private CCheckBox checkBox = GUIFactory.createCheckBox();
  private CComboBox symbolCombo = GUIFactory.createComboBox();
  private CButton okButton = GUIFactory.createButton();
  private CButton cancelButton = GUIFactory.createButton();
  private CButton fontButton = GUIFactory.createButton();
  private CFont font = null;
  private boolean area = false;
  /**
   * A unit code, not a combo index; it starts at 1, the code of the first length row, so the
   * initial length selection and currentUnit agree.
   */
  private int currentUnit = 1;
  /**
   * Copied from the field only when OK is pressed; it stays at its previous value after Cancel.
   */
  private String value = "";
  /**
   * The last nonzero converted length value, reused when the field reads as zero so that switching
   * units does not lose the figure.
   */
  private double lastValue = 0.0;
  private boolean angleMode = false;
  /**
   * Text of the first symbol entry, meaning no symbol; getSymbol turns it back into null. It stays
   * null for CALIB, where no symbol row is built.
   */
  private String noneSymbol = null;

  /**
   * Symbols offered after the none entry outside angle mode; greekSymbols below is used in angle
   * mode.
   */
  private static final char[] altSymbols = { 'Ø', 'R', 'r', 'D', 'd', '±', '©',
    '@', '#', '%', '®', '¥', '$', 'α', 'θ' };
  private static final char[] greekSymbols = { 'α', 'β', 'γ', 'θ', 'δ', 'ε', 'ζ',
    '±', '©', '@', '#', '%', '®', '¥', '$' };
  /**
   * Stays -1 until setConversionFactor is called; it is passed to Util.getConversionFactor along
   * with each unit code.
   */
  double conversionFactor = -1.0D;

  public MeasureDialog2(Frame owner, String caller) {
    this(owner, false, caller);
  }

  public MeasureDialog2(Frame owner, boolean area) {
    this(owner, area, "DISTANCE");
  }

  /**
   * caller selects the resource keys: ANGLE switches to angle units, and CALIB makes the field
   * editable and leaves out the font button, checkbox, display-unit label and symbol row. area
   * replaces the title key with AREA, but angle mode is still decided from caller.
   */
  public MeasureDialog2(Frame owner, boolean area, String caller) {
    super(owner, "Measure");
    this.angleMode = caller.equals("ANGLE");
    this.area = area;
    String title = caller;
    // calib is taken from caller before the title may be replaced by AREA, so an area dialog
    // opened for CALIB still gets the calibration layout.
    boolean calib = title.equals("CALIB");

    if (this.area)
      title = "AREA";

    setupLabels(title);
    if (calib)
      setSize(280, 140);
    else
      setSize(340, 160);

    CPanel gridpanel = GUIFactory
      .createPanel(new StackLayout(2, 16, 5, 5));
    gridpanel.setBorder(null);
    CPanel valuespanel = GUIFactory.createPanel(new StackLayout(2, 16, 5, 5));
    valuespanel.setBorder(null);
    this.valueField.setColumns(11);
    // Outside calibration the field shows a measured value that unit conversion rewrites, so the
    // user cannot type into it.
    this.valueField.setEditable(calib);
    this.valueField.setText("0");
    valuespanel.add((Component) this.valueField);
    if (!calib) {
      valuespanel.add((Component) this.fontButton);
    }
    CPanel unitpanel = GUIFactory.createPanel(new StackLayout(3, 16, 5, 5));
    unitpanel.setBorder(null);
    this.unitCombo.setMaximumRowCount(3);
    this.unitCombo.setPreferredSize(new Dimension(100, 20));
    unitpanel.add((Component) this.unitCombo);
    if (!calib) {
      unitpanel.add((Component) this.checkBox);
      unitpanel.add((Component) this.displayUnitLabel);
    }
    gridpanel.add((Component) this.measuredLabel);
    gridpanel.add((Component) valuespanel);
    gridpanel.add((Component) this.unitLabel);
    gridpanel.add((Component) unitpanel);
    if (!calib) {
      gridpanel.add((Component) this.symbolLabel);
      CPanel symbolpanel = GUIFactory.createPanel(new StackLayout(
        3, 16, 5, 5));
      symbolpanel.setBorder(null);
      this.symbolCombo.setMaximumRowCount(3);
      this.symbolCombo.setPreferredSize(new Dimension(100, 20));
      // Stays disabled until setSymbol is called, which enables it.
      this.symbolCombo.setEnabled(false);
      symbolpanel.add((Component) this.symbolCombo);
      this.noneSymbol = Resources.loadMrkDialogString("NO_SYMBOL");
      if (this.noneSymbol == null) {
        this.noneSymbol = "None";
      }
      this.symbolCombo.addItem(this.noneSymbol);

      char[] values = null;
      if (isAngleMode())
        values = greekSymbols;
      else {
        values = altSymbols;
      }
      for (int i = 0; i < values.length; i++) {
        this.symbolCombo.addItem("" + values[i]);
      }
      gridpanel.add((Component) symbolpanel);
    }

    CPanel buttonpanel = GUIFactory.createPanel(new StackLayout(3,
      5, 10, 10));
    buttonpanel.setBorder(null);

    buttonpanel.add((Component) this.okButton);
    buttonpanel.add((Component) this.cancelButton);

    CPanel mainpanel = GUIFactory.createPanel(new StackLayout(1,
      5, 10, 10));
    mainpanel.setBorder(null);

    mainpanel.add((Component) gridpanel);
    mainpanel.add((Component) buttonpanel);

    getContentPane().add((Component) mainpanel, "Center");

    // Listeners are added after setupLabels has filled the combo, so adding the first item, which
    // selects it, does not run itemStateChanged against the initial value.
    this.unitCombo.addItemListener(this);
    this.cancelButton.addActionListener(this);
    this.okButton.addActionListener(this);
    this.fontButton.addActionListener(this);
  }

  private boolean isAngleMode() {
    return this.angleMode;
  }

  public void setConversionFactor(double factor) {
    this.conversionFactor = factor;
  }

  public double getConversionFactor(int unitType) {
    return Util.getConversionFactor(unitType, this.conversionFactor);
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getPrecision() {
    return this.precision;
  }

  public void setFieldWidth(int width) {
    this.width = width;
  }

  public int getFieldWidth() {
    return this.width;
  }

  /**
   * Every conversion result passes through here, so setPrecision and setFieldWidth must be called
   * before the user changes units for them to take effect.
   */
  public String formatValue(double value) {
    return Util.formatDouble(value, this.width, this.precision, true);
  }

  /**
   * key is the caller name or AREA. A lookup that returns null leaves its label as it was. The
   * MEASURE_<key> text is appended to each found length unit name; when a unit name is missing,
   * the raw unit key is shown without that suffix.
   */
  private void setupLabels(String key) {
    String s = Resources.loadMrkDialogString(key);
    if (s != null)
      setTitle(s);
    String text;
    // CALIB takes its value label from MEASURED_DISTANCE rather than CALIB_LABEL.
    if (key.equals("CALIB"))
      text = Resources.loadMrkDialogString("MEASURED_DISTANCE");
    else {
      text = Resources.loadMrkDialogString(key + "_LABEL");
    }
    if (text != null)
      this.measuredLabel.setText(text);
    text = Resources.loadMrkDialogString(key + "_UNIT_LABEL");
    if (text != null)
      this.unitLabel.setText(text);
    text = Resources.loadMrkDialogString("MEASURE_" + key);
    if (text == null)
      text = "";
    // This works because the constructor sets angleMode before it calls setupLabels.
    if (isAngleMode()) {
      for (int i = 0; i < angleUnitIndexes.length; i++) {
        String unitKey = Constants.UNITS[0][angleUnitIndexes[i]];
        String unitName = Resources.loadMrkDialogString("UNIT_" + unitKey);
        if (unitName != null)
          this.unitCombo.addItem(unitName);
        else {
          this.unitCombo.addItem(unitKey);
        }
      }
    } else {
      for (int i = 0; i < lengthUnitIndexes.length; i++) {
        String unitKey;
        // 65535 marks an unknown unit
        if (lengthUnitIndexes[i] == 65535)
          unitKey = "UNKNOWN";
        else
          unitKey = Constants.UNITS[1][lengthUnitIndexes[i]];
        String unitName = Resources.loadMrkDialogString("MEASURE_" + unitKey);
        if (unitName != null)
          this.unitCombo.addItem(unitName + " " + text);
        else
          this.unitCombo.addItem(unitKey);
      }
    }
    text = Resources.loadMrkDialogString("DISPLAY_UNIT");
    if (text != null)
      this.displayUnitLabel.setText(text);
    text = Resources.loadMrkDialogString("SYMBOL");
    if (text != null)
      this.symbolLabel.setText(text);
    text = Resources.loadMrkDialogString("OK");
    if (text != null)
      this.okButton.setText(text);
    text = Resources.loadMrkDialogString("CANCEL");
    if (text != null)
      this.cancelButton.setText(text);
    text = Resources.loadMrkDialogString("FONT_LABEL");
    if (text != null)
      this.fontButton.setText(text);
  }

  /**
   * The font button opens MarkupFontDialog seeded with the current font, and keeps the new choice
   * only when that dialog reports a positive result.
   */
  public void actionPerformed(ActionEvent a) {
    Object source = a.getSource();
    if (source == this.cancelButton) {
      setResult(false);
      close();
    } else if (source == this.okButton) {
      setResult(true);
      this.value = this.valueField.getText();
      close();
    } else if (source == this.fontButton) {
      MarkupFontDialog dialog = new MarkupFontDialog(this.parentFrame);
      if (this.font != null)
        dialog.setSelectedFont(this.font);
      dialog.setComponentOwner(this);
      dialog.center();
      dialog.show();
      if (dialog.getResult())
        this.font = dialog.getSelectedFont();
      dialog.close();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == this.unitCombo) {
      if (isAngleMode()) {
        // With only two angle units, a real change is always radians-to-degrees or the reverse,
        // chosen by the current unit. If the field does not parse, the method returns and neither
        // the text nor currentUnit changes.
        int unit = angleUnitIndexes[this.unitCombo.getSelectedIndex()];
        if (unit == this.currentUnit)
          return;
        double value = 0.0D;
        try {
          value = Util.parseDouble(this.valueField.getText());
        } catch (ParseException p) {
          Messages.debugMsg("Bad format for double", p);
          return;
        }
        if (this.currentUnit == 0)
          value = Units.convertAngleUnit(value, 0, 1);
        else {
          value = Units.convertAngleUnit(value, 1, 0);
        }
        this.valueField.setText(formatValue(value));
        this.currentUnit = unit;
      } else {
        // The conversion is skipped when either side is the unknown code, but currentUnit is still
        // updated, so the next change converts from the unit now shown.
        int unit = lengthUnitIndexes[this.unitCombo.getSelectedIndex()];
        if ((this.currentUnit != 65535) && (unit != 65535) &&
          (unit != this.currentUnit))
        {
          double value = 0.0D;
          try {
            // A parse failure leaves value at 0, so the lastValue fallback below supplies the
            // number to convert.
            value = Util.parseDouble(this.valueField.getText());
          } catch (ParseException p) {
            Messages.debugMsg("Bad format for double", p);
          }

          // For example, with factors 1 for the old unit and 10 for the new one, 2.5 becomes 25;
          // in area mode the factor is squared, giving 250.
          double factor = getConversionFactor(unit) /
            getConversionFactor(this.currentUnit);
          if (this.area) {
            factor *= factor;
          }
          // A zero field is treated like an unreadable one: after a previous result of 12.5, a
          // field showing 0 converts 12.5 instead.
          if (value == 0.0D)
            value = this.lastValue;
          value *= factor;
          // Only nonzero results are stored, so a zero never replaces the fallback.
          if (value != 0.0D)
            this.lastValue = value;
          this.valueField.setText(formatValue(value));
        }
        this.currentUnit = unit;
      }
    }
  }

  /**
   * Only locking is handled; passing false leaves every control as it is, and the OK button and
   * value field are never disabled here.
   */
  public void setLocked(boolean locked)
  {
    if (locked) {
      this.unitCombo.setEnabled(false);
      this.symbolCombo.setEnabled(false);
      this.checkBox.setEnabled(false);
      this.cancelButton.setEnabled(false);
      this.fontButton.setEnabled(false);
    }
  }

  /**
   * Takes a unit code, not a combo index, and sets the matching row and currentUnit together; a
   * code in neither array changes nothing.
   */
  public void selectUnit(int unit) {
    if (isAngleMode()) {
      for (int i = 0; i < angleUnitIndexes.length; i++) {
        if (angleUnitIndexes[i] == unit) {
          this.unitCombo.setSelectedIndex(i);
          this.currentUnit = unit;
          return;
        }
      }
    } else {
      for (int i = 0; i < lengthUnitIndexes.length; i++)
        if (lengthUnitIndexes[i] == unit) {
          this.unitCombo.setSelectedIndex(i);
          this.currentUnit = unit;
          return;
        }
    }
  }

  public int getCurrentUnit()
  {
    return this.currentUnit;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String string) {
    if (string != null)
      this.valueField.setText(string);
  }

  public CFont getMarkupFont() {
    return this.font;
  }

  public void setMarkupFont(CFont font) {
    if (font != null)
      this.font = font;
  }

  public boolean isChecked()
  {
    return this.checkBox.isSelected();
  }

  public void setChecked(boolean value)
  {
    this.checkBox.setSelected(value);
  }

  public String getSymbol() {
    String symbol = (String)this.symbolCombo.getCSelectedItem();
    if (symbol.equals(this.noneSymbol))
      symbol = null;
    return symbol;
  }

  /**
   * A symbol not yet listed is appended so that it can be selected, and null selects the none
   * entry; in both cases the combo becomes enabled.
   */
  public void setSymbol(String symbol) {
    if (symbol != null) {
      boolean found = false;
      for (int i = 0; i < this.symbolCombo.getItemCount(); i++) {
        if (this.symbolCombo.getItemAt(i).equals(symbol)) {
          found = true;
          break;
        }
      }
      if (!found)
        this.symbolCombo.addItem(symbol);
      this.symbolCombo.setSelectedItem(symbol);
    } else {
      this.symbolCombo.setSelectedItem(this.noneSymbol);
    }
    this.symbolCombo.setEnabled(true);
  }

  /**
   * Replaces every entry, including the none entry, so afterwards getSymbol returns null only if
   * symbols contains noneSymbol. A null or empty array keeps the current list.
   */
  public void setSymbolOptions(String[] symbols) {
    if ((symbols != null) && (symbols.length > 0)) {
      this.symbolCombo.removeAllItems();
      for (int i = 0; i < symbols.length; i++)
        this.symbolCombo.addItem(symbols[i]);
    }
  }
}
