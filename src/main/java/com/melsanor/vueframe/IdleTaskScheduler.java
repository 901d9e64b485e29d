package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Scheduler for tasks that will run in a background job when the user-request load is low.
 *
 * Multiple tasks can be registered with this scheduler. Whenever the user works with a registered
 * frame, the wait timer is reset. When the user has been idle for the configured idle detection
 * time, the scheduler runs each task.
 *
 */
public class IdleTaskScheduler {

  /** used as a default if no idle time is configured */
  private final int DEFAULT_IDLE_SECONDS = 60;

  /** idle state with no known activity */
  private final int STATE_WAITING = 0;

  /** busy state with user activity */
  private final int STATE_BUSY = 1;

  /** running registered idle tasks */
  private final int STATE_RUNNING_TASKS = 2;

  /** idle scheduler has been shutdown */
  private final int STATE_STOPPED = 3;

  /** workflow state */
  private int state = STATE_WAITING;

  /** synchronize access to state */
  private final Object stateLock = new Object();

  /** idle time before the registered tasks are run */
  private int idleSeconds = DEFAULT_IDLE_SECONDS;

  /** register of tasks to be executed once idle */
  private final LinkedList<IdleTask> idleTasks = new LinkedList<>();

  /** known frames that have registered that allows removing listener lookup */
  private final HashMap<VueFrame, IdleActivityListener> listenersByFrame =
      new HashMap<>();

  /** if job is already scheduled, then newly registered tasks will be picked up automatically */
  private boolean scheduled = false;

  /** Idle job waits until the application has been idle and then runs the tasks */
  private final Job idleJob =
      new Job("Idle Tasks Notifier") {
        @Override
        public void doWork() {

          int priority = getPriority();
          try {

            setPriority(Thread.MIN_PRIORITY);

            while (true) {
              synchronized (stateLock) {
                // Parks until some activity marks the state busy, so the tasks never run without
                // prior activity.
                if (state == STATE_WAITING) {
                  try {
                    // job scheduled but wait until activity or a stop request
                    stateLock.wait();
                  } catch (InterruptedException ex) {
                    // exception waiting
                  }
                }

                if (state == STATE_STOPPED) {
                  // tasks were canceled or workflows were shutdown
                  return;
                }

                // wait again whenever activity occurred during the idle interval
                while (state != STATE_RUNNING_TASKS && state != STATE_STOPPED) {
                  state = STATE_RUNNING_TASKS;
                  try {
                    // max wait time == idleSeconds
                    stateLock.wait(idleSeconds * 1000);
                  } catch (InterruptedException ex) {
                  }
                }

                if (state == STATE_STOPPED) {
                  return;
                }

                // Back to WAITING, which makes cancelToken report not canceled while the tasks
                // run.
                state = STATE_WAITING;
              }

              Object[] tasks;
              synchronized (idleTasks) {
                // Copied so tasks can be added or removed while others run.
                tasks = idleTasks.toArray();
              }

              // workflow tasks are canceled if the user is currently interacting with
              // the desktop
              for (int i = 0;
                  i < tasks.length && !cancelToken.isCanceled();
                  ++i) {
                try {
                  ((IdleTask) tasks[i]).execute(cancelToken);
                } catch (ThreadDeath td) {
                  throw td;
                } catch (Throwable ex) {
                  // don't let a bad task screw over other tasks
                  Messages.error("Idle task execution failed", ex);
                }
              }

              if (!VueFrame.isHeavyVersion()) {
                // only the heavy version keeps running idle tasks
                return;
              }
            }
          } finally {

            // remove all tasks and allow the job to be scheduled again
            setPriority(priority);
            idleTasks.clear();
            // The job may be scheduled again by a later registerFrame or addIdleTask.
            scheduled = false;
          }
        }
      };

  /** callback for indicating if work should be canceled */
  private final Cancelable cancelToken =
      new Cancelable() {
        @Override
        public boolean isCanceled() {
          // any state other than waiting cancels the running tasks
          synchronized (stateLock) {
            return state != STATE_WAITING;
          }
        }
      };

  /**
   * Registers a frame to monitor its activity. If the frame has no activity, then JVue is
   * considered idle.
   */
  public void registerFrame(VueFrame vueframe) {

    IdleActivityListener listener = new IdleActivityListener();
    vueframe.getVueEventBroadcaster().addStateListener(listener);
    vueframe.getVueEventBroadcaster().addModelListener(listener);
    vueframe.getVueEventBroadcaster().addFileListener(listener);
    vueframe.getVueEventBroadcaster().addMarkupListener(listener);
    vueframe.getVueEventBroadcaster().addViewListener(listener);

    synchronized (listenersByFrame) {
      listenersByFrame.put(vueframe, listener);
    }

    // in case a task was registered before any frames were registered
    scheduleIdleJob(vueframe, -1);
  }

  /**
   * Unregisters a frame from having its activity monitored.
   *
   *
   * @param vueframe frame to unregister
   */
  public void unregisterFrame(VueFrame vueframe) {
    synchronized (listenersByFrame) {
      IdleActivityListener l = listenersByFrame.get(vueframe);
      listenersByFrame.remove(vueframe);

      vueframe.getVueEventBroadcaster().removeStateListener(l);
      vueframe.getVueEventBroadcaster().removeModelListener(l);
      vueframe.getVueEventBroadcaster().removeFileListener(l);
      vueframe.getVueEventBroadcaster().removeMarkupListener(l);
      vueframe.getVueEventBroadcaster().removeViewListener(l);
    }
  }

  /**
   * Adds a specified task to the set of tasks that will be executed once the user has stopped
   * interacting with the application.
   *
   * This will start the idle scheduler if it is not already started and a registered frame is
   * available to schedule it with.
   */
  public void addIdleTask(IdleTask t) {

    synchronized (idleTasks) {
      idleTasks.add(t);
    }

    // A frame is needed to read the profile and find the job group; without one the job starts
    // later, on registerFrame.
    scheduleIdleJob(null, 1);
  }

  /**
   * Removes a previously added task
   *
   * This does not stop a task that is currently executing but will prevent it from being run
   * again.
   *
   *
   * @param t task to remove
   * @see #addIdleTask(IdleTask)
   */
  public void removeIdleTask(IdleTask t) {
    synchronized (idleTasks) {
      idleTasks.remove(t);
    }
  }

  /** Stop all workflow processing. Cancels currently executing workflows and empties the schedule */
  public void stopIdleTasks() {
    synchronized (stateLock) {
      state = STATE_STOPPED;
      stateLock.notify();
    }

    // remove all idle tasks
    synchronized (idleTasks) {
      idleTasks.clear();
    }
  }

  /** Called when any registered frame has an activity. */
  private void onActivity() {

    // incoming activity forces current workflow to be canceled
    synchronized (stateLock) {
      state = STATE_BUSY;
      stateLock.notify();
    }

    synchronized (cancelToken) {
      // Wakes a task waiting on the token, such as IdleGcTask, so it sees the cancellation at
      // once.
      cancelToken.notify();
    }
  }

  /**
   * Starts the schedule job to monitor idle time and run idle tasks
   *
   * @param schedulingFrame the frame to schedule the job in
   * @param idleTaskCount number of tasks scheduled or -1 if not to check
   */
  private void scheduleIdleJob(VueFrame schedulingFrame, int idleTaskCount) {

    // The flag is read and set without a lock.
    if (scheduled) {
      return;
    }

    VueFrame vf = schedulingFrame;
    int taskCount = idleTaskCount;

    if (schedulingFrame == null) {
      // fall back to any registered frame
      synchronized (listenersByFrame) {
        Object[] frames = listenersByFrame.keySet().toArray();
        if (frames != null && frames.length > 0 && frames[0] != null) {
          vf = (VueFrame) frames[0];
        }
      }
    }

    if (idleTaskCount == -1) {
      synchronized (idleTasks) {
        taskCount = idleTasks.size();
      }
    }

    if (vf != null && taskCount > 0 && !scheduled) {
      scheduled = true;
      // read configured idle detection time
      idleSeconds =
          vf.getProfile()
              .getInteger("Options", "IDLE_DETECTION_TIME", DEFAULT_IDLE_SECONDS);

      // A new AWT listener is added each time the job is scheduled and never removed here.
      Toolkit.getDefaultToolkit()
          .addAWTEventListener(
              new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent ae) {
                  onActivity();
                }
              },
              eventMask);

      JobGroup.getRootJobGroup(vf).add(idleJob);
    }
  }

  private class IdleActivityListener
      implements VueFileListener,
          VueMarkupListener,
          VueModelListener,
          VueStateListener,
          VueViewListener {

    @Override
    public void onStateEvent(VueEvent vueevent) {
      onActivity();
    }

    @Override
    public void onModelEvent(VueModelEvent vuemodelevent) {
      onActivity();
    }

    @Override
    public void onFileEvent(VueEvent vueevent) {
      onActivity();
    }

    @Override
    public void onMarkupEvent(VueEvent vueevent) {
      onActivity();
    }

    @Override
    public void onViewEvent(VueEvent vueevent) {
      onActivity();
    }
  }

  /** AWT user interface events that will be interpreted as activity */
  private static final long eventMask =
      AWTEvent.KEY_EVENT_MASK
          | AWTEvent.MOUSE_EVENT_MASK
          | AWTEvent.MOUSE_WHEEL_EVENT_MASK;
}
