package com.melsanor.gui.swing;

import com.melsanor.gui.CUtilities;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Swing version of CUtilities: runs code on the AWT event dispatch thread.
 */
class UtilitiesAdapter implements CUtilities {

    UtilitiesAdapter() {
    }

    /**
     * Queues the runnable on the event dispatch thread and returns at once.
     */
    public void invokeLater(Runnable runnable) {
        // Runnables queued from any thread run one at a time, in the order they were queued.
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Runs the runnable on the event dispatch thread and waits until it has finished. Like
     * SwingUtilities.invokeAndWait, this must not be called on the event dispatch thread.
     */
    public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        // An exception thrown by the runnable comes back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * True only while called on the AWT event dispatch thread.
     */
    public boolean isEventDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }
}
