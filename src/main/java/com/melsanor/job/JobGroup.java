package com.melsanor.job;

import com.melsanor.util.Messages;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;

/**
 * Runs jobs on worker threads of its own thread group. A group runs at most a given number of
 * jobs at once and queues the rest in the order they were added. Each window tree has one root
 * group (see {@link #getRootJobGroup(Component)}); sub-groups are created under a parent and are
 * killed with it. A killed group drops its queued jobs, cancels its running ones and refuses new
 * ones.
 */
public class JobGroup
{
    /** Root groups keyed by the top component of a window tree. */
    private static final Map roots = new WeakHashMap();

    private final String name;
    private final int maxThreads;
    private final ThreadGroup threadGroup;

    private final LinkedList queue = new LinkedList();
    private final List running = new ArrayList();
    private final List workers = new ArrayList();
    private final List children = new ArrayList();
    private boolean killed = false;

    /**
     * Creates a sub-group.
     *
     * @param parent the group this one belongs to; killing it kills this group too
     * @param name name of the group and of its thread group
     * @param priority the highest thread priority of the group's jobs
     * @param maxThreads how many jobs of the group run at the same time
     */
    public JobGroup(JobGroup parent, String name, int priority, int maxThreads)
    {
        this.name = name;
        // A group always has at least one worker.
        this.maxThreads = Math.max(1, maxThreads);
        this.threadGroup = (parent != null) ? new ThreadGroup(parent.getThreadGroup(), name)
                : new ThreadGroup(name);
        // This caps the priority of every thread in the group, including jobs that ask for more.
        this.threadGroup.setMaxPriority(priority);
        // A parent that is already killed kills the new child at once.
        if (parent != null)
            parent.addChild(this);
    }

    /**
     * Gives the root group of the window tree the component belongs to, and creates it on first
     * use. The component must be in its window tree already.
     */
    public static JobGroup getRootJobGroup(Component component)
    {
        final Component top = getTop(component);
        synchronized (roots) {
            JobGroup group = (JobGroup) roots.get(top);
            if (group == null) {
                // The thread limit is Integer.MAX_VALUE, so every queued job of a root group gets
                // its own worker.
                group = new JobGroup(null, "Root jobs of " + top.getClass().getName(),
                        Thread.MAX_PRIORITY, Integer.MAX_VALUE);
                roots.put(top, group);
            }
            return group;
        }
    }

    /**
     * Kills the root group of the component's window tree, if it has one. A later
     * {@link #getRootJobGroup(Component)} creates a new one.
     */
    public static void killRootJobGroup(Component component)
    {
        final JobGroup group;
        synchronized (roots) {
            // The group is removed under the lock and killed outside it, so its jobs never hold
            // the map.
            group = (JobGroup) roots.remove(getTop(component));
        }
        if (group != null)
            group.kill(false);
    }

    private static Component getTop(Component component)
    {
        Component top = component;
        while (top.getParent() != null)
            top = top.getParent();
        return top;
    }

    public ThreadGroup getThreadGroup()
    {
        return threadGroup;
    }

    /**
     * Queues the job; it runs as soon as the group has a free thread. A killed group drops it.
     */
    public void add(Job job)
    {
        synchronized (this) {
            if (!killed) {
                queue.addLast(job);
                startWorkers();
                return;
            }
        }
        // The job is dropped outside the lock.
        job.drop();
    }

    /**
     * Queues a job that performs the action, named after the action's NAME value.
     */
    public void add(final Action action)
    {
        add(new Job((String) action.getValue(Action.NAME)) {
            @Override
            public void doWork()
            {
                action.actionPerformed(new java.awt.event.ActionEvent(action,
                        java.awt.event.ActionEvent.ACTION_PERFORMED, getName()));
            }
        });
    }

    /**
     * Drops the queued jobs, cancels the running ones and kills the sub-groups. The group takes
     * no new jobs afterwards.
     *
     * @param wait true to wait until the running jobs have ended
     */
    public void kill(boolean wait)
    {
        final Object[] dropped;
        final Object[] canceled;
        final Object[] subGroups;
        final Object[] threads;
        // The lists are copied under the lock and acted on after it is released. This way,
        // cancelling jobs and killing sub-groups never holds this group's lock.
        synchronized (this) {
            killed = true;
            dropped = queue.toArray();
            queue.clear();
            canceled = running.toArray();
            subGroups = children.toArray();
            children.clear();
            threads = workers.toArray();
        }
        for (int i = 0; i < dropped.length; i++)
            ((Job) dropped[i]).drop();
        for (int i = 0; i < canceled.length; i++)
            ((Job) canceled[i]).cancel();
        for (int i = 0; i < subGroups.length; i++)
            ((JobGroup) subGroups[i]).kill(wait);
        if (wait) {
            for (int i = 0; i < threads.length; i++) {
                // A job that kills its own group with wait would otherwise join its own thread and
                // never return.
                if (threads[i] == Thread.currentThread())
                    continue;
                try {
                    ((Thread) threads[i]).join();
                }
                catch (InterruptedException ex) {
                    // The interrupt is restored, and the remaining workers are not waited for.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private synchronized void addChild(JobGroup child)
    {
        // A child added to a killed group is killed at once instead of being kept.
        if (killed)
            child.kill(false);
        else
            children.add(child);
    }

    /**
     * Starts worker threads while there are queued jobs and free threads. Called with the lock
     * held.
     */
    private void startWorkers()
    {
        // one idle worker per queued job: the workers take jobs only once this lock is released
        while (workers.size() - running.size() < queue.size() && workers.size() < maxThreads) {
            // Each worker runs queued jobs until the queue is empty and then ends.
            final Thread worker = new SafelyStopableThread(threadGroup, new Runnable() {
                public void run()
                {
                    runJobs();
                }
            }, name);
            // Daemon workers do not keep the JVM running.
            worker.setDaemon(true);
            // The worker is listed before it starts, so its removal in runJobs always finds it.
            workers.add(worker);
            worker.start();
        }
    }

    /**
     * Worker loop: runs queued jobs one after the other and ends when the queue is empty.
     */
    private void runJobs()
    {
        final Thread self = Thread.currentThread();
        while (true) {
            final Job job;
            synchronized (this) {
                if (queue.isEmpty()) {
                    // The worker is removed under the same lock as the empty check. An add that
                    // follows sees one worker fewer and starts a new one.
                    workers.remove(self);
                    return;
                }
                // Jobs run in the order they were added.
                job = (Job) queue.removeFirst();
                // A running job is listed so that kill can cancel it.
                running.add(job);
            }
            // The thread keeps the job's name until the next job renames it.
            self.setName(job.getName());
            try {
                job.execute();
            }
            catch (Throwable t) {
                // A failing job is reported and the worker goes on to the next one.
                Messages.error("Job \"" + job.getName() + "\" failed", t);
            }
            finally {
                synchronized (this) {
                    running.remove(job);
                }
                // an interrupt meant for the finished job must not reach the next one
                Thread.interrupted();
            }
        }
    }
}
