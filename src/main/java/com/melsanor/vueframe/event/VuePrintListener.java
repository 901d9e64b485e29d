package com.melsanor.vueframe.event;

/**
 * Class for registering a method to receive notification from printing carried out on a vuejava frame
 * 
 */
public interface VuePrintListener {
    /**
     * Notify when there's a print event
     * 
     * @param event
     *            the print event that occurred
     */
    void onVuePrintEvent(VuePrintEvent event);
}
