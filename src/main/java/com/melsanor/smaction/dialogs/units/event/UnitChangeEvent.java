/*
 * An event that carries a source, a unit type, an array of integer values and optional data.
 * Values are read with 1-based indexes, and any index that has no value gives 65535.
 * getValueForRange uses Units.range to turn the event's type and a range number into that index.
 */
package com.melsanor.smaction.dialogs.units.event;

import com.melsanor.util.Units;

import java.util.EventObject;

/* Used for unit change messages */
public final class UnitChangeEvent extends EventObject {

  private int type;

  private int values[] = null;

  private Object data;

  public UnitChangeEvent(Object source) {
    // Both nulls select the array constructor, so values stays null and every getValue call
    // returns 65535.
    this(source,65535,null,null);
  }

  public UnitChangeEvent(Object source, int type) {
    this(source,type,null,null);
  }

  public UnitChangeEvent(Object source, int type, int value) {
    this(source,type,value,null);
  }

  public UnitChangeEvent(Object source, int type, int values[]) {
    this(source,type,values,null);
  }

  public UnitChangeEvent(Object source, int type, int value, Object data) {
    super(source);
    // A single value is wrapped in a one-element array, so getFirstValue and getValue(1) return
    // it.
    int values[] = { value };
    this.type = type;
    this.values = values;
    this.data = data;
  }

  public UnitChangeEvent(Object source, int type, int values[], Object data) {
    super(source);
    this.type = type;
    // The caller's array is kept as given, not copied, so later changes to it show through
    // getValues and getValue.
    this.values = values;
    this.data = data;
  }

  public int getType() {
    return this.type;
  }

  public int[] getValues() {
    return this.values;
  }

  /**
   * Unit values are indexed starting with 1, so this method adjusts
   * the index when accessing the internal array.
   * @param index index of the value to retrieve
   */
  public int getValue(int index) {
    // The decrement runs only when index is above 0. With values {7, 9}, getValue(2) reads slot 1
    // and gives 9, while getValue(0) or getValue(3) gives 65535.
    if ((getValues() != null) && (index > 0) && (--index < getValues().length)) {
      return getValues()[index];
    }
    return 65535;
  }

  public int getFirstValue() {
    return getValue(1);
  }

  public int getValueForRange(int range) {
    return getValue(Units.range(getType(), range));
  }

  public Object getData() {
    return this.data;
  }
}
