/*
 * Callbacks from the document control: load changes and a request to shut down.
 */
package com.melsanor.jvueserver.docserver;

public interface ControlListener {
    void onLoad(int load);
    void onShutDown();    
}
