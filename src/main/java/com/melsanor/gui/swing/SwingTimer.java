package com.melsanor.gui.swing;

import com.melsanor.gui.CTimer;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * An adapter class for the swing Timer class.
 */
public class SwingTimer
    extends Timer
    implements CTimer {

  /**
   * Delay is in milliseconds.
   */
  public SwingTimer(int delay, ActionListener listener) {
    super(delay, listener);
  }
}
