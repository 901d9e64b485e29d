/*
 * Pause and stop switch for a worker: controller threads call suspend, resume or interrupt, and
 * the worker calls checkState at safe points. checkState blocks while suspended and throws
 * InterruptedException once interrupted. Every method synchronizes on the instance, and each state
 * change wakes all waiters so a blocked checkState reads the state again.
 */
package com.melsanor.model;

import com.melsanor.util.Pausable;

/**
 * Controls suspension and interruption of a running job.
 */
class ExecutionControl implements Pausable {

  private static final int RUNNING = 0;
  private static final int SUSPENDED = 1;
  private static final int INTERRUPTED = 2;
  private int state = RUNNING; // "state" is one of the above constants

  private Pausable delegate = null;

  ExecutionControl() {
    this.state = RUNNING;
  }

  /**
   * The state field initializer already sets RUNNING, so this constructor only needs the delegate.
   */
  ExecutionControl(Pausable delegate) {
    this.delegate = delegate;
  }

  public synchronized void suspend() {
    this.state = SUSPENDED;
    notifyAll();
  }

  public synchronized void resume() {
    this.state = RUNNING;
    notifyAll();
  }

  public synchronized void interrupt() {
    this.state = INTERRUPTED;
    notifyAll();
  }

  public synchronized void checkState() throws InterruptedException {
    while (this.state == SUSPENDED) {
      String name = Thread.currentThread().getName();
      // A thread whose name contains EventQueue gets an exception instead of blocking, so the AWT
      // event thread never freezes while suspended.
      if (name.indexOf("EventQueue") >= 0) {
        throw new InterruptedException("Cannot suspend the event queue");
      }
      this.wait();
    }
    if (this.state == INTERRUPTED) {
      throw new InterruptedException("User interrupted");
    }
    // The thread's interrupt flag is read without being cleared.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException("Thread interrupted");
    }
    // The delegate is consulted only after this object's own state has passed.
    if (this.delegate != null) {
      this.delegate.checkState();
    }
  }

}
