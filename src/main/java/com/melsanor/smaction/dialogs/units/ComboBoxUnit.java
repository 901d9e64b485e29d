package com.melsanor.smaction.dialogs.units;

import com.melsanor.gui.CComboBox;
import com.melsanor.smaction.dialogs.units.event.UnitChangeDispatcher;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.util.Units;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ComboBoxUnit Binding for use with <tt>CComboBox</tt> combo boxes. The
 * ComboBoxUnit class will listen for selection changes in the combo box and
 * report the selected unit through its UnitChangeDispatcher.
 */
public class ComboBoxUnit extends UnitBinding
    implements ItemListener {

  private static final boolean DEFAULT_FLAG = false;

  private UnitChangeDispatcher unitSource = null;

  /**
   * Constructor initializing using the full unit specification.
   *
   * @param componentIn The instance of <tt>CComboBox</tt> that will act as
   *          the connected component to this ComboBoxUnit.
   * @param typeIn The unit type of this ComboBoxUnit.
   * @param unitListIn A list of integers, representing the supported units to
   *          use in the ComboBoxUnit.
   * @param unitSourceIn An instance of UnitChangeDispatcher to use to send
   *          events to when the unit value of the ComboBoxUnit changes, and to
   *          notify this ComboBoxUnit of unit changes as well.
   * @param defaultUnitIn The default unit; unless it is set, entries with unit
   *          code 16 are left out of the combo box.
   */
  public ComboBoxUnit(
      CComboBox componentIn,
      int typeIn,
      int[] unitListIn,
      UnitChangeDispatcher unitSourceIn,
      int defaultUnitIn) {

    // The superclass constructor calls this class's setList override before unitSource is
    // assigned, so the combo box is filled before the listener is registered.
    super(componentIn, typeIn, unitListIn, defaultUnitIn);
    setUnitSource(unitSourceIn);

    componentIn.addItemListener(this);

    // Publishes the initial selection so the dispatcher starts in agreement with the combo box; an
    // empty box gives 65535.
    if (getUnitSource() != null) {
      int unit = getUnitAt(toListIndex(getComboBox().getSelectedIndex()));
      getUnitSource().setUnitValue(getUnitType(), unit);
    }
  }

  /**
   * Constructor initializing using the full unit specification.
   *
   * @param componentIn The instance of <tt>CComboBox</tt> that will act as
   *          the connected component to this ComboBoxUnit.
   * @param typeIn The unit type of this ComboBoxUnit.
   * @param unitListIn A list of integers, representing the supported units to
   *          use in the ComboBoxUnit.
   * @param unitSourceIn An instance of UnitChangeDispatcher to use to send
   *          events to when the unit value of the ComboBoxUnit changes, and to
   *          notify this ComboBoxUnit of unit changes as well.
   */
  public ComboBoxUnit(
      CComboBox componentIn,
      int typeIn,
      int[] unitListIn,
      UnitChangeDispatcher unitSourceIn) {

    super(componentIn, typeIn, unitListIn);
    setUnitSource(unitSourceIn);

    componentIn.addItemListener(this);
    if (getUnitSource() != null) {
      int unit = getUnitAt(toListIndex(getComboBox().getSelectedIndex()));
      getUnitSource().setUnitValue(getUnitType(), unit);
    }
  }

  /**
   * Constructor without a UnitChangeDispatcher.
   *
   * @param componentIn The instance of <tt>CComboBox</tt> that will act as
   *          the connected component to this ComboBoxUnit.
   * @param typeIn The unit type of this ComboBoxUnit.
   * @param unitListIn A list of integers, representing the supported units to
   *          use in the ComboBoxUnit.
   */
  public ComboBoxUnit(
      CComboBox componentIn,
      int typeIn,
      int[] unitListIn) {

    this(componentIn, typeIn, unitListIn, null);
  }

  /**
   * Constructor without an explicit list of units.
   *
   * @param componentIn The instance of <tt>CComboBox</tt> that will act as
   *          the connected component to this ComboBoxUnit.
   * @param typeIn The unit type of this ComboBoxUnit.
   * @param unitSourceIn An instance of UnitChangeDispatcher to use to send
   *          events to when the unit value of the ComboBoxUnit changes, and to
   *          notify this ComboBoxUnit of unit changes as well.
   */
  public ComboBoxUnit(
      CComboBox componentIn,
      int typeIn,
      UnitChangeDispatcher unitSourceIn) {

    this(componentIn, typeIn, null, unitSourceIn);
  }

  /**
   * Constructor without an explicit list of units or a
   * UnitChangeDispatcher.
   *
   * @param componentIn The instance of <tt>CComboBox</tt> that will act as
   *          the connected component to this ComboBoxUnit.
   * @param typeIn The unit type of this ComboBoxUnit.
   */
  public ComboBoxUnit(
      CComboBox componentIn,
      int typeIn) {

    this(componentIn, typeIn, null, null);
  }

  /**
   * Retrieves the number of units supported by this ComboBoxUnit. The count of
   * units is based upon the first list of supported units.
   *
   * @return The number of units supported by this ComboBoxUnit.
   */
  public int getCount() {
    // Counts the whole first list, including code-16 entries that setList may leave out of the
    // combo box.
    return getFirstList() != null ? getFirstList().length : 0;
  }

  /**
   * Retrieves the unit indicated by the specified index within the first list
   * of supported units.
   *
   * @param indexIn The index of the unit for which to retrieve the unit value.
   *          Valid values are determined by {@link #getCount()}. Indices range
   *          from <i>0</i> up to the count of units.
   * @return The unit value indicated by the index, or 65535 if the index is
   *         out of range.
   */
  public int getUnitAt(
      int indexIn) {
    if (indexIn < 0 || indexIn >= getCount()) {
      return 65535;
    } else {
      return getFirstList()[indexIn];
    }
  }

  /**
   * Retrieves the index of the specified unit in the first list of units
   * associated with this ComboBoxUnit.
   *
   * @param unitIn A unit value for which to search in the first list of
   *          units for this ComboBoxUnit.
   * @return The index of the unit in the first list of units for this
   *         ComboBox, or -1 if it is not found.
   */
  public int indexOfUnit(
      int unitIn) {
    int i = 0;
    // The loop runs to i == getCount(), where getUnitAt returns 65535. Searching for 65535 itself
    // therefore ends one past the end, and that is mapped to -1 below.
    while (i <= getCount() && getUnitAt(i) != unitIn) {
      i++;
    }
    return i + 1 > getCount() ? -1 : i;
  }

  @Override
  public boolean setList(
      int[] unitListIn) {
    // Items are removed only when an old list exists, so a first call starts from whatever the
    // combo box already contains.
    if (getCount() > 0) {
      getComboBox().removeAllItems();
    }
    boolean result = super.setList(unitListIn);
    if (getCount() > 0) {
      for (int i = 0; i < getFirstList().length; i++) {
        // Code 16 entries are shown only when a default unit is set. When they are hidden, combo
        // box positions no longer match list indexes, so rows and list indexes are translated
        // with toListIndex and toComboIndex.
        if (getDefaultUnit() != 65535
            || getFirstList()[i] != 16) {
          String string = Units.getUnitString(
              getUnitType(),
              getFirstList()[i],
              getDefaultUnit());
          // A unit with no display string still gets a row, so positions stay aligned with the
          // list.
          getComboBox().addItem(string != null ? string : "???");
        }
      }
    }
    return result;
  }

  @Override
  protected void refresh() {
    // A value not in the list, including 65535, leaves the current selection unchanged.
    int index = indexOfUnit(getFirstValue());
    if (index >= 0 && isShown(index)) {
      getComboBox().setSelectedIndex(toComboIndex(index));
    }
  }

  private boolean isShown(int listIndex) {
    return getDefaultUnit() != 65535 || getFirstList()[listIndex] != 16;
  }

  private int toListIndex(int comboIndex) {
    int row = 0;
    for (int i = 0; comboIndex >= 0 && i < getCount(); i++) {
      if (isShown(i) && row++ == comboIndex) {
        return i;
      }
    }
    return -1;
  }

  private int toComboIndex(int listIndex) {
    int row = 0;
    for (int i = 0; i < listIndex; i++) {
      if (isShown(i)) {
        row++;
      }
    }
    return row;
  }

  public CComboBox getComboBox() {
    return (CComboBox)getComponent();
  }

  public UnitChangeDispatcher getUnitSource() {
    return unitSource;
  }

  public void setUnitSource(
      UnitChangeDispatcher sourceIn) {
    // Detaches from the old dispatcher first, so this binding is never registered with two
    // dispatchers.
    if (getUnitSource() != null) {
      getUnitSource().removeListener(this);
    }
    unitSource = sourceIn;
    if (unitSource != null) {
      unitSource.addListener(this);
    }
  }

  @Override
  public void itemStateChanged(
      ItemEvent ie) {
    // Without a dispatcher, selection changes are not reported anywhere.
    if (ie.getSource() == getComboBox() && getUnitSource() != null) {
      int unit = getUnitAt(toListIndex(getComboBox().getSelectedIndex()));
      getUnitSource().dispatchUnitChange(
          new UnitChangeEvent(
              this,
              getUnitType(),
              unit,
              getComboBox()));
    }
  }

  /**
   * Sets the editable status of the associated CComboBox.
   *
   * @param typeIn A boolean indicating whether the associated CComboBox
   *          should be editable.
   */
  public void setEditable(
      boolean typeIn) {
    getComboBox().setEditable(typeIn);
  }

  /**
   * Sets the enabled status of the associated CComboBox.
   *
   * @param enabledIn A boolean indicating whether the associated CComboBox
   *          should be enabled.
   */
  public void setEnabled(
      boolean enabledIn) {
    getComboBox().setEnabled(enabledIn);
  }
}
