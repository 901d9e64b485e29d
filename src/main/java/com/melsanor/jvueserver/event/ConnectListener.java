/*
 * Callback run after a listener registers, given its address and distributed flag.
 */
package com.melsanor.jvueserver.event;

interface ConnectListener {

    void onConnect(String cacheid, boolean jfarm);

}
