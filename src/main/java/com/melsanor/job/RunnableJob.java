/*
 * Wraps a Runnable as a named job with a priority; the job's work is one call to its run method.
 */
package com.melsanor.job;

/**
 * A job that runs a Runnable.
 */
public class RunnableJob extends Job
{
    private final Runnable runnable;

    public RunnableJob(String name, Runnable runnable, int priority)
    {
        super(name, priority);
        this.runnable = runnable;
    }

    @Override
    public void doWork()
    {
        runnable.run();
    }
}
