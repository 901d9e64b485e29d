/*
 * Copies the date picked in a JDateChooser popup into the owning dialog's start-date spinner
 * whenever the chooser reports a change; the calendar button's handler creates one listener per
 * popup.
 */
package com.melsanor.jvueserver.console;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ScheduleDialog$1_1DateChangeListener implements ChangeListener {
  final ScheduleDialog dialog;

  private final JDateChooser dateChooser;

  ScheduleDialog$1_1DateChangeListener(ScheduleDialog dialog, JDateChooser dateChooser) {
    this.dialog = dialog;
    this.dateChooser = dateChooser;
  }

  public void stateChanged(ChangeEvent e) {
    dialog.m_startDateSpinner.setValue(dateChooser.getDate());
  }

}
