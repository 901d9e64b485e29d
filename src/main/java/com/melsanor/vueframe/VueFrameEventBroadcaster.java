package com.melsanor.vueframe;

import com.melsanor.vuebean.event.VueEventBroadcaster;

/**
 * The event broadcaster of a frame: the beans of the frame's views share it, so the frame's
 * listeners hear the events of every view.
 */
public class VueFrameEventBroadcaster extends VueEventBroadcaster
{
}
