package com.melsanor.collaboration;

import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

/**
 * RemoteEventDispatcher polls for remote events at regular intervals and
 * dispatches them to the remote event listeners and to child beans.
 * For a bean without a parent the events are also recorded by the
 * CollaborationBean.
 */

class RemoteEventDispatcher extends Job {

    /**
     * Both intervals are in milliseconds and are read once from the Collaboration profile section.
     */
    private static final int DEFAULT_IDLE_INTERVAL = 20000;   // defaults to 20 sec if resource not found
    private static final int DEFAULT_ACTIVE_INTERVAL = 1000;   // defaults to 1 sec if resource not found
    private static final String IDLE_INTERVAL_KEY = "IdlePollingInterval";
    private static final String ACTIVE_INTERVAL_KEY = "ActivePollingInterval";

    private CollaborationBean bean;
    private RemoteEventListener[] listeners;
    private final int idleInterval;
    private final int activeInterval;
    private int currentInterval;

    /**
     * Lock object used to synchronize the dispatcher job with the polling interval methods.
     */
    private Object lock = new Object();

    RemoteEventDispatcher(CollaborationBean bean) {
        super("Remote Event Dispatcher");
        this.bean = bean;
        createListeners();
        Profile profile = bean.getVueBean().getProfile();
        idleInterval = profile.getInteger("Collaboration", IDLE_INTERVAL_KEY, DEFAULT_IDLE_INTERVAL);
        activeInterval = profile.getInteger("Collaboration", ACTIVE_INTERVAL_KEY, DEFAULT_ACTIVE_INTERVAL);
        currentInterval = idleInterval;
    }

    /**
     * Every remote event goes to these listeners in this order.
     */
    private void createListeners() {
        listeners = new RemoteEventListener[]{
                new CollaborationStateListener(getBean()),
                new MarkupUpdater(getBean()),
                new CollaborationViewListener(getBean()),
                new ModelUpdater(getBean()),
                new MessageListener(getBean())
        };
    }

    private CollaborationBean getBean() {
        return bean;
    }

    /**
     * @see Job#doWork()
     */
    public void doWork() {
        while (!isCanceled()) {
            try {
                RemoteEvent[] events = null;
                // Wait for the current polling interval, then poll for events since the last check.
                synchronized (lock) {
                    long start = System.currentTimeMillis();
                    // The wait re-checks currentInterval after every wakeup. An interval change
                    // shortens or extends the wait, measured from start. Spurious wakeups do not
                    // end it early, but lowering the interval below the elapsed time ends it at
                    // once.
                    for (long time2wait = currentInterval; time2wait > 0; time2wait = currentInterval - (System.currentTimeMillis() - start)) {
                        lock.wait(time2wait);
                    }
                } // end sync(lock)
                try {
                    // A failed poll is logged and the loop goes on to the next interval.
                    events = getBean().receiveRemoteEvents();
                } catch (Exception ex) {
                    Messages.error("Failed to get remote events", ex);
                }
                if (events != null) {
                    // Dispatch the events locally and to child beans.
                    synchronized (getBean().getNotificationListener()) {
                        dispatchEvents(events);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the loop only once the job is canceled; otherwise polling
                // resumes.
                if (!isCanceled()) {
                    Messages.debugMsg("RemoteEventDispatcherJob got interrupted", ex);
                } else {
                    break;
                }
            }
        } // end while
    }

    /**
     * Logic to dispatch remote events either locally or to children based on
     * configuration of CollaborationBean.
     * To dispatch events to CHILDREN if any exist and local collaboration events to notify local listeners
     */
    void dispatchEvents(RemoteEvent[] events) {
        // Only the root bean records events; child beans get them through propagation.
        if (getBean().getParentBean() == null) {
            submitEvents(events);
        }
        notifyListeners(events);
        getBean().propagateEventsToChildren(events);
    }

    /**
     * Lets every listener process its pending events.
     */
    void processPending(boolean wait) {
        if (wait) {
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].processPendingEvents();
            }
        }
    }

    /**
     * Integer.MAX_VALUE milliseconds makes the wait effectively endless until another interval is
     * set.
     */
    void suspendPolling() {
        // use the largest polling interval to stop further polling
        synchronized (lock) {
            currentInterval = Integer.MAX_VALUE;
            lock.notify(); //interrupt lock.wait
        }
    }

    void useIdleInterval() {
        // set the polling interval for IDLE mode
        synchronized (lock) {
            currentInterval = idleInterval;
            lock.notify(); //interrupt lock.wait
        }
    }

    void useActiveInterval() {
        // set the polling interval for ACTIVE mode
        synchronized (lock) {
            currentInterval = activeInterval;
            lock.notify(); //interrupt lock.wait
        }
    }

    void applyCheckPoint(CheckPoint ckpt) {
        if (ckpt != null) {
            // The page comes from the bean rather than from the checkpoint.
            int pageNumber = bean.getCheckPointPage();
            ClbBeanID cid = bean.getClbBeanID();
            // replay the model/view events of the page and the markup events of the check point
            notifyListeners(ckpt.getRemoteModelViewEvents(cid, pageNumber));
            notifyListeners(ckpt.getRemoteMarkupEvents(cid));
        }
    }

    /**
     * Passes the events of this bean, and all state events, to every listener.
     */
    void notifyListeners(RemoteEvent[] events) {
        if (events != null) {
            ClbBeanID cid = getBean().getClbBeanID();
            for (int i = 0; i < events.length; i++) {
                RemoteEvent event = events[i];
                // Events for other beans are skipped, except state events, which every bean
                // receives. A listener exception is logged and does not keep the remaining
                // listeners from being notified.
                if (event.getClbBeanID().equals(cid)
                        || event instanceof RemoteStateEvent
                        ) {
                    for (int j = 0; j < listeners.length; j++) {
                        try {
                            listeners[j].onRemoteEvent(event);
                        } catch (Exception e) {
                            Messages.error("Exception while processing remote event", e);
                        }
                    }
                }
            }
        }
    }

    void notifySessionUpdate(CollaborationSessionInfo info) {
        for (int j = 0; j < listeners.length; j++) {
            try {
                listeners[j].onSessionUpdate(info);
            } catch (Exception e) {
                Messages.error("Exception while updating session", e);
            }
        }
    }

    private void submitEvents(RemoteEvent[] events) {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                bean.recordRemoteEvent(events[i]);
            }
        }
    }
}
