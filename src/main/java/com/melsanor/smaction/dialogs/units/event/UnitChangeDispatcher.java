package com.melsanor.smaction.dialogs.units.event;

import com.melsanor.core.Constants;
import com.melsanor.util.Units;

import java.util.Vector;

/**
 * Routes unit changes for three ranges (0, 1, 2) to the listeners registered for each, and sends
 * an event only when a range's stored value actually changes.
 */
public class UnitChangeDispatcher {
  /**
   * Listeners that want to know via type 0 when unit
   * values in the 0th range change.
   */
  private Vector typeZeroListeners = null;

  /**
   * Listeners that want to know via type 1 when unit
   * values in the 1st range change.
   */
  private Vector typeOneListeners = null;

  /**
   * Listeners that want to know via type 2 when unit
   * values in the 2nd range change.
   */
  private Vector typeTwoListeners = null;

  /**
   * The stored unit value for each unit type, used to tell whether an
   * incoming change differs from the current value.
   */
  private int[] unitValues = null;

  /**
   * Constructor to create and initialize all objects used by the
   * UnitChangeDispatcher object
   */
  public UnitChangeDispatcher() {
    this.typeZeroListeners = new Vector();
    this.typeOneListeners = new Vector();
    this.typeTwoListeners = new Vector();
    
    // One stored value per entry of Constants.UNITS; indexes outside that length are ignored on
    // store and read back as 65535.
    unitValues = new int[Constants.UNITS.length];

    // Every slot starts at 65535, the same value returned for an unknown index, so the first real
    // value dispatched for a range always differs and is sent.
    for (int unit_index = 0; unit_index < getUnitValues().length; unit_index++) {
      getUnitValues()[unit_index] = 65535;
    }
  }

  /**
   * Returns the listeners that need to be notified when a change
   * occurs within range 0
   * @return The listeners that need to know when a change occurs within range 0
   */
  private Vector getTypeZeroListeners() {
    return this.typeZeroListeners;
  }

  /**
   * Returns the listeners that need to be notified when a change
   * occurs within range 1
   * @return The listeners that need to know when a change occurs within range 1
   */
  private Vector getTypeOneListeners() {
    return this.typeOneListeners;
  }

  /**
   * Returns the listeners that need to be notified when a change
   * occurs within range 2
   * @return The listeners that need to know when a change occurs within range 2
   */
  private Vector getTypeTwoListeners() {
    return this.typeTwoListeners;
  }

  /**
   * Returns the stored unit values
   * @return Current list of stored unit values
   */
  private int[] getUnitValues() {
    return this.unitValues;
  }

  /**
   * Gets the value of the unit stored within the specified index
   * @param unit Index of the unit type to retrieve
   * @return The stored constant value associated with the specified
   *         type
   */
  public int getUnitValue(int unit) {
    // Out-of-range indexes, negative ones included, answer 65535 instead of throwing.
    return ((0 <= unit) && (unit < getUnitValues().length))? getUnitValues()[unit] : 65535;
  }

  /** 
   * Sets the unit value for a particular unit type.
   * @param unit Index of the unit type to set
   * @param value The value of the unit type
   **/
  public void setUnitValue (int unit, int value) {
    storeUnitValue (unit, value);
  }

  /** 
   * @param unit Index of the unit type to set
   * @param value The value of the unit type
   **/
  private void storeUnitValue (int unit, int value) {
    // Writes outside the array are silently dropped.
    if ((0 <= unit) && (unit < getUnitValues().length)) {
      getUnitValues()[unit] = value;
    }
  }

  /**
   * Adds a listener to the list of registered listeners that need
   * to be notified when a change occurs.  This will check for
   * range 0, 1, and 2 types and add the listener to that vector
   * when needed.
   * @param listener Listener that needs to be notified when a change occurs
   **/
  public void addListener(UnitChangeListener listener) {
    // A listener reporting several types is added to each matching list and is notified once per
    // range it belongs to. Adding the same listener twice makes it notified twice.
    if (listener.hasType(0)) { 
      getTypeZeroListeners().addElement(listener);
    }
    if (listener.hasType(1)) {
      getTypeOneListeners().addElement(listener);
    }
    if (listener.hasType(2)) {
      getTypeTwoListeners().addElement(listener);
    }
  }

  /**
   * Removes a listener from the list of registered listeners that
   * need to be notified when a change occurs.  This will check for
   * range 0, 1, and 2 types and remove the listener from that vector
   * when needed.
   * @param listener Listener that needs to be notified when a change occurs
   **/
  public void removeListener(UnitChangeListener listener) {
    // Removal asks hasType again, so a listener whose types changed after registration may stay in
    // a list.
    if (listener.hasType(0)) {
      getTypeZeroListeners().removeElement(listener);
    }
    if (listener.hasType(1)) {
      getTypeOneListeners().removeElement(listener);
    }
    if (listener.hasType(2)) {
      getTypeTwoListeners().removeElement(listener);
    }
  }

  /**
   * Sends all listeners that expect range values a change event so
   * that they can synchronize themselves.  
   * @param event The assorted unit range changes that have occurred
   **/
  public void dispatchUnitChange(UnitChangeEvent event) {
    //send for range 0
    int range = Units.range(event.getType(), 0);
    // Units.range returning 0 means the incoming type carries no value for this range; otherwise
    // it is the 1-based index passed to getValue.
    if (range != 0) {
      int value = event.getValue(range);
      // The value is stored before listeners run, so a listener that dispatches again with the
      // same value does not cause a second notification.
      if (value != getUnitValue(0)) {
        //save store value
        storeUnitValue(0, value);
        //send the event
        UnitChangeEvent unitEvent = new UnitChangeEvent(event.getSource(), 0, value, event.getData());
        // The size is read on every pass, so a listener added during notification is also called;
        // one removed during notification can shift the next listener past the loop index.
        for (int listener_index = 0; listener_index < getTypeZeroListeners().size(); listener_index++) {
          UnitChangeListener listener = (UnitChangeListener)getTypeZeroListeners().elementAt(listener_index);
          listener.onUnitChange(unitEvent);
        }
      }
    }

    //send for range 1
    range = Units.range(event.getType(), 1);
    // Range 1 follows the same rules as range 0, using its own stored slot and listener list.
    if (range != 0) {
      int value = event.getValue(range);
      if (value != getUnitValue(1)) {
        //save store value
        storeUnitValue(1, value);
        //send the event
        UnitChangeEvent unitEvent = new UnitChangeEvent(event.getSource(), 1, value, event.getData());
        for (int listener_index = 0; listener_index < getTypeOneListeners().size(); listener_index++) {
          UnitChangeListener listener = (UnitChangeListener)getTypeOneListeners().elementAt(listener_index);
          listener.onUnitChange(unitEvent);
        }
      }
    }

    //send for range 2
    range = Units.range(event.getType(), 2);
    // Range 2 follows the same rules as range 0, using its own stored slot and listener list.
    if (range != 0) {
      int value = event.getValue(range);
      if (value != getUnitValue(2)) {
        //save store value
        storeUnitValue(2, value);
        //send the event
        UnitChangeEvent unitEvent = new UnitChangeEvent(event.getSource(), 2, value, event.getData());
        for (int listener_index = 0; listener_index < getTypeTwoListeners().size(); listener_index++) {
          UnitChangeListener listener = (UnitChangeListener)getTypeTwoListeners().elementAt(listener_index);
          listener.onUnitChange(unitEvent);
        }
      }
    }
  }
}
