/*
 * Receives unit change events for the types it accepts through hasType.
 */
package com.melsanor.smaction.dialogs.units.event;

public interface UnitChangeListener {

  public boolean hasType(int type);

  public void onUnitChange(UnitChangeEvent event);
}
