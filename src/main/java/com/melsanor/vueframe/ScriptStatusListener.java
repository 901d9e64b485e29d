package com.melsanor.vueframe;

/**
 * Interface for a listener to receive notification about the status of the scripts.
 */
public interface ScriptStatusListener
{
   /**
    * Method called as scripts run.
    *
    * @param status The status id.
    * @param text The text associated with the status, if any.
    * @param additionalInformation Any additional objects if needed, null otherwise.
    */
   public void onScriptStatus(int status, String text, Object additionalInformation);
}
