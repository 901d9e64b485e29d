package com.melsanor.job;

/**
 * A worker thread whose interrupts can be held back while a task must not be cut off halfway,
 * for example a request whose reply is still on the connection. An interrupt that arrives during
 * such a task is delivered when the task ends.
 */
public class SafelyStopableThread extends Thread
{
    private final Object taskLock = new Object();
    private boolean inTask = false;
    /**
     * Set only while inTask is true; both flags are guarded by taskLock.
     */
    private boolean interruptPending = false;

    public SafelyStopableThread(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
    }

    /**
     * Runs the task on this thread with interrupts held back. Must be called on this thread.
     *
     * @param task the work that must not be interrupted
     * @throws InterruptedException when the thread was interrupted before or during the task;
     *         the task itself has then still run to its end (or not started, if the interrupt came
     *         before)
     */
    public void doUninterruptedTask(Runnable task) throws InterruptedException
    {
        synchronized (taskLock) {
            // Thread.interrupted() checks and clears the calling thread's flag, so this must run
            // on this thread. Because the check and setting inTask happen under taskLock, an
            // interrupt either lands before them or is held back.
            if (interrupted())
                throw new InterruptedException("Interrupted before task");
            inTask = true;
        }
        try {
            task.run();
        }
        finally {
            // Clearing inTask and re-raising under the lock means a concurrent interrupt() is
            // neither lost nor delivered twice.
            synchronized (taskLock) {
                inTask = false;
                if (interruptPending) {
                    interruptPending = false;
                    super.interrupt();
                }
            }
        }
        // Sees the re-raised interrupt, clears it, and reports it as an exception.
        if (interrupted())
            throw new InterruptedException("Interrupted during task");
    }

    /**
     * Interrupts the thread, or holds the interrupt back until the running task ends.
     */
    @Override
    public void interrupt()
    {
        synchronized (taskLock) {
            if (inTask) {
                interruptPending = true;
                return;
            }
        }
        super.interrupt();
    }
}
