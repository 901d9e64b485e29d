/*
 * Callback interface whose single no-argument method reports a hotspot event.
 */
package com.melsanor.vueframe.hotspot;

public interface HotSpotListener{
    /** 
     * hotspot event            
     */
    void onHotSpotEvent();
}
