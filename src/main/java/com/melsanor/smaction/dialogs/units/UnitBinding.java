/*
 * Ties a CComponent to a unit type, keeping three unit lists and two selected unit values, with
 * 65535 meaning undefined. Lists and values are read and written through Units helpers, and
 * Units.range turns a subtype into a 1-based value slot, where 0 means the subtype is not part of
 * this binding. setValue stores a checked value and then calls the subclass's refresh so the
 * component can show it, and onUnitChange feeds dispatched events into that same path.
 */
package com.melsanor.smaction.dialogs.units;

import com.melsanor.gui.CComponent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Units;

public abstract class UnitBinding implements UnitChangeListener {

  private CComponent component = null;

  // 65535 marks an undefined or unsupported unit.
  private int unitType = 65535;
  private int[][] lists = { null, null, null };
  /**
   * Addressed with 1-based indexes by getValue and setValue: index 1 is values[0] and index 2 is
   * values[1].
   */
  private int[] values = {
      65535,
      65535 };

  private int defaultUnit = 65535;

  public UnitBinding(
      CComponent componentIn,
      int unitTypeIn,
      int[] unitListIn,
      int defaultUnitIn) {
    unitType = unitTypeIn;
    component = componentIn;
    // The default unit is set before setList because a subclass setList, such as the one in
    // ComboBoxUnit, reads it while filling its component.
    setDefaultUnit(defaultUnitIn);
    setList(unitListIn);
  }

  public UnitBinding(
      CComponent componentIn,
      int unitTypeIn,
      int[] unitListIn) {
    unitType = unitTypeIn;
    component = componentIn;
    setList(unitListIn);
  }

  public UnitBinding(
      CComponent componentIn,
      int unitTypeIn,
      int[][] unitListsIn) {
    unitType = unitTypeIn;
    component = componentIn;
    setTypeLists(unitListsIn);
  }

  protected CComponent getComponent() {
    return component;
  }

  public int getUnitType() {
    return unitType;
  }

  public int[][] getLists() {
    return lists;
  }

  public int[] getFirstList() {
    return getUnitList(1);
  }

  public int[] getUnitList(int index) {
    return Units.getList(getLists(), getUnitType(), index);
  }

  public int[] getTypeList(int typeIn) {
    return Units.range(getUnitType(), typeIn) != 0
        ? Units.getList(getLists(), typeIn)
        : null;
  }

  public int[][] getBothLists() {
    return Units.getBothLists(getLists(), getUnitType());
  }

  public boolean setLists(int[][] listsIn) {
    // A null argument empties every slot of the current array yet still returns false.
    if (listsIn == null) {
      for (int i = 0; i < getLists().length; i++) {
        getLists()[i] = null;
      }
      return false;
    }
    if (getLists().length != listsIn.length) {
      return false;
    } else {
      // Keeps the caller's array itself; a different length leaves the lists unchanged.
      lists = listsIn;
      return true;
    }
  }

  public boolean setList(int[] unitListIn) {
    return setUnitList(unitListIn, 1);
  }

  public boolean setUnitList(int[] unitListIn, int indexIn) {
    return Units.setList(getLists(), getUnitType(), indexIn, unitListIn);
  }

  public boolean setTypeList(int[] unitListIn, int typeIn) {
    return Units.range(getUnitType(), typeIn) != 0
        ? Units.setList(getLists(), typeIn, unitListIn)
        : false;
  }

  public boolean setTypeLists(int[][] unitListsIn) {
    return Units.setList(getLists(), getUnitType(), unitListsIn);
  }

  public int[] getValues() {
    return values;
  }

  public int getValue(int unitIndexIn) {
    // Example: getValue(1) gives values[0], getValue(2) gives values[1]; 0, negative indexes and 3
    // or more give 65535.
    if (unitIndexIn > 0) {
      unitIndexIn--;
      if (unitIndexIn < getValues().length) {
        return getValues()[unitIndexIn];
      }
    }
    return 65535;
  }

  public int getFirstValue() {
    return getValue(1);
  }

  public int getTypeValue(int typeIn) {
    return getValue(Units.range(getUnitType(), typeIn));
  }

  /**
   * Checks each entry the way setValue does but never calls refresh, so the component is not
   * updated.
   */
  public boolean setValues(int[] unitValuesIn) {
    if (unitValuesIn == null) {
      for (int i = 0; i < getValues().length; i++) {
        getValues()[i] = 65535;
      }
      return false;
    }

    if (getValues().length != unitValuesIn.length) {
      return false;
    } else {
      boolean allValid = true;

      for (int i = 0; i < unitValuesIn.length; i++) {
        int unitValue = unitValuesIn[i];
        // Validity is checked with the 1-based index, as setValue passes it.
        if (!Units.isSupported(getLists(), getUnitType(), i + 1, unitValue)) {
          unitValue = 65535;
          allValid = false;
        }
        getValues()[i] = unitValue;
      }

      return allValid;
    }
  }

  public boolean setValue(int unitValueIn, int unitIndexIn) {
    int unitValue = unitValueIn;
    // The post-decrement hands the 1-based index to Units.isSupported and leaves the 0-based one
    // for the write, so setValue(u, 2) checks index 2 and writes values[1].
    if (
        !Units.isSupported(
            getLists(),
            getUnitType(),
            unitIndexIn--,
            unitValue)) {
      unitValue = 65535;
    }

    try {
      getValues()[unitIndexIn] = unitValue;
    } catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }

    refresh();

    // An unsupported value is still stored as 65535 and refreshed, but reports false.
    return unitValue != 65535;
  }

  public boolean setFirstValue(int unitValueIn) {
    return setValue(unitValueIn, 1);
  }

  public boolean setTypeValue(int typeIn, int unitValueIn) {
    return setValue(unitValueIn, Units.range(getUnitType(), typeIn));
  }

  public void setDefaultUnit(int defaultUnitIn) {
    defaultUnit = defaultUnitIn;
  }

  public int getDefaultUnit() {
    return defaultUnit;
  }

  @Override
  public void onUnitChange(UnitChangeEvent eventIn) {
    int[] types = Units.getSubTypes(eventIn.getType());
    for (int i = 0; i < types.length; i++) {
      // Event values are read 1-based in subtype order, and each setTypeValue call refreshes the
      // component on its own.
      setTypeValue(types[i], eventIn.getValue(i + 1));
    }
  }

  @Override
  public boolean hasType(int typeIn) {
    return Units.range(getUnitType(), typeIn) != 0;
  }

  protected abstract void refresh();
}
