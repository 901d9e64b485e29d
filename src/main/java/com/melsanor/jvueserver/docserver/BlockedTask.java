/*
 * Callback whose single perform method BlockedTaskHandler runs on the thread that calls run.
 */
package com.melsanor.jvueserver.docserver;

public interface BlockedTask {
    void perform();
}
