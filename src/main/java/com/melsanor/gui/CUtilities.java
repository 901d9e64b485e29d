package com.melsanor.gui;

import java.lang.reflect.InvocationTargetException;

/**
 * Event thread utilities of the GUI system, from {@link GUIFactory#getUtilities()}.
 */
public interface CUtilities {

    /**
     * Runs a task on the event dispatch thread later.
     * @param task The task
     */
    void invokeLater(Runnable task);

    /**
     * Runs a task on the event dispatch thread and waits until it is done.
     * @param task The task
     * @throws InterruptedException If the wait is interrupted
     * @throws InvocationTargetException If the task throws
     */
    void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException;

    /**
     * @return <code>true</code> if the current thread is the event dispatch thread
     */
    boolean isEventDispatchThread();
}
