package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * Idle task that runs garbage collection a few times after a file event has re-armed it.
 */
class IdleGcTask implements VueFileListener, IdleTask {

  /**
   * Number of gc runs after each file event with id 18.
   */
  private final int activeTicks = 3;
  private final int waitMillis = 2000;

  /** count of gcs to fire upon next idle time */
  private int remainingTicks = 0;
  private final Object lock = new Object();

  /**
   * Run gc, waiting between runs, until the remaining ticks are used up or the task is canceled.
   * Interruptions while waiting are ignored.
   */
  @Override
  public void execute(Cancelable cancel) {
    // Ticks are checked each pass, so an event during the run refills them and extends it.
    while (!cancel.isCanceled() && hasRemainingTicks()) {
      System.gc();
      decrementTicks();
      // Waits on the cancel token, so the scheduler's notify on the token cuts the pause short
      // when user activity arrives.
      synchronized (cancel) {
        try {
          cancel.wait(waitMillis);
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  /** File events with id 18 reset the ticks. */
  @Override
  public void onFileEvent(VueEvent vueevent) {
    if (vueevent.getEvent() == 18) {
      resetTicks();
    }
  }

  private boolean hasRemainingTicks() {
    synchronized (lock) {
      return remainingTicks > 0;
    }
  }

  private void resetTicks() {
    synchronized (lock) {
      remainingTicks = activeTicks;
    }
  }

  private void decrementTicks() {
    synchronized (lock) {
      --remainingTicks;
    }
  }
}
