package com.melsanor.job;

import com.melsanor.util.Messages;

import java.util.LinkedList;

/**
 * A job that handles queued requests in the order they were added, until it is cancelled. Each
 * request goes to the listener given at construction; subclasses without a listener override
 * {@link #processRequest(Object)}. An optional delay before each request lets later requests
 * replace earlier ones that are still waiting.
 */
public class RequestHandlerJob extends Job implements RequestListener
{
    private final RequestListener listener;
    /**
     * The queue is also the monitor for wait and notify, so every access to it holds its lock.
     */
    private final LinkedList queue = new LinkedList();
    /**
     * Volatile so a delay set from another thread applies to the next request without taking the
     * lock.
     */
    private volatile int delay = 0;

    public RequestHandlerJob(String name)
    {
        this(name, null);
    }

    public RequestHandlerJob(String name, RequestListener listener)
    {
        super(name);
        this.listener = listener;
    }

    /**
     * Queues a request and wakes the job.
     */
    public void addRequest(Object request)
    {
        synchronized (queue) {
            queue.addLast(request);
            // Wakes doWork when it is waiting on an empty queue.
            queue.notifyAll();
        }
    }

    /**
     * Removes the first waiting request that equals the given one.
     */
    public void removeRequest(Object request)
    {
        synchronized (queue) {
            queue.remove(request);
        }
    }

    /**
     * Removes every waiting request.
     */
    public void clearQueue()
    {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Sets the time to wait before a request is handled, in milliseconds.
     */
    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    /**
     * Hands the request to the listener.
     */
    public void processRequest(Object request)
    {
        if (listener != null)
            listener.processRequest(request);
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // Without this notify, a job waiting on an empty queue would not notice the cancel until
        // the next request arrived.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    @Override
    public void doWork()
    {
        try {
            while (!isCanceled()) {
                synchronized (queue) {
                    // The loop rechecks after each wake-up, so spurious wake-ups are harmless.
                    while (queue.isEmpty() && !isCanceled())
                        queue.wait();
                }
                if (isCanceled())
                    break;
                // The sleep runs outside the lock, so requests can be added, removed or cleared
                // during the delay.
                if (delay > 0)
                    Thread.sleep(delay);
                final Object request;
                synchronized (queue) {
                    // The queue may have been emptied during the delay; the loop then goes back to
                    // waiting.
                    if (queue.isEmpty())
                        continue;
                    request = queue.removeFirst();
                }
                try {
                    processRequest(request);
                }
                catch (RuntimeException ex) {
                    Messages.error("Request of \"" + getName() + "\" failed", ex);
                }
            }
        }
        catch (InterruptedException ex) {
            // cancelled while waiting
        }
    }
}
