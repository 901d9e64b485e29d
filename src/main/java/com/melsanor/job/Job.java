package com.melsanor.job;

/**
 * A unit of background work. A job is run once by the {@link JobGroup} it is added to, on a
 * worker thread of that group, by calling {@link #doWork()}. Cancelling sets the cancel flag and
 * interrupts the worker thread; long-running jobs poll {@link #isCanceled()}.
 */
public abstract class Job
{
    private final String name;
    private int priority;
    private volatile boolean canceled = false;
    private volatile boolean completed = false;
    private Thread thread = null;

    /**
     * Creates a job named after its class, at normal priority.
     */
    public Job()
    {
        this(null);
    }

    public Job(String name)
    {
        this(name, Thread.NORM_PRIORITY);
    }

    /**
     * @param name name of the job, also used for its worker thread
     * @param priority thread priority the job runs at
     */
    public Job(String name, int priority)
    {
        // Without a name, an anonymous job is named after its generated class name, such as
        // Outer$1.
        this.name = (name != null) ? name : getClass().getName();
        this.priority = priority;
    }

    /**
     * The work of the job. It runs once, on a worker thread of the job group.
     */
    public abstract void doWork();

    public String getName()
    {
        return name;
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * Sets the thread priority of the job; a running job's thread changes at once.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
        // The worker sets and clears the thread field under this lock. Without it, the priority
        // could reach a thread that has moved on to another job.
        synchronized (this) {
            if (thread != null)
                thread.setPriority(priority);
        }
    }

    /**
     * Asks the job to stop: sets the cancel flag and interrupts the thread running it. A job that
     * has not started yet will not start.
     */
    public void cancel()
    {
        // The flag is set before the interrupt, so a job woken by the interrupt already sees
        // isCanceled() as true.
        canceled = true;
        synchronized (this) {
            if (thread != null)
                thread.interrupt();
        }
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * @return true once the job has run to its end, or has been dropped by its group before
     *         running
     */
    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Runs the job on the current thread; called by the job group's worker.
     */
    final void execute()
    {
        synchronized (this) {
            thread = Thread.currentThread();
            // The thread group caps this at its maximum priority.
            thread.setPriority(priority);
        }
        try {
            // A job cancelled before it starts skips doWork, yet is still marked completed.
            if (!canceled)
                doWork();
        }
        finally {
            synchronized (this) {
                // The thread is cleared before completed is set, so a later cancel interrupts
                // nothing.
                thread = null;
            }
            completed = true;
        }
    }

    /**
     * Marks a job its group dropped without running it.
     */
    final void drop()
    {
        canceled = true;
        completed = true;
    }
}
