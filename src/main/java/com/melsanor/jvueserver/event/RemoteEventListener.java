/*
 * Callback interface whose single method is handed a RemoteEvent.
 */
package com.melsanor.jvueserver.event;

import com.melsanor.core.RemoteEvent;

public interface RemoteEventListener
{
    public void remoteEventReceived(final RemoteEvent evt);
}
