package com.melsanor.vueconnection;

import com.melsanor.core.Authorization;
import com.melsanor.core.GUIElement;
import com.melsanor.core.VueRemoteException;

/**
 * Asks the user for what the server or the document management system needs to grant access.
 */
public interface AuthorizationHandler
{
    /**
     * Asks the user for the values the DMS requests (the GUI elements of a DMSRemoteException).
     *
     * @return the authorization, or null when the user cancels
     */
    public Authorization authorize(GUIElement[] elements);

    /**
     * Asks the user for access after the given refusal, for example a protected markup.
     *
     * @return the authorization, or null when none is given
     */
    public Authorization authorize(VueRemoteException remoteException);

    /**
     * Asks the user for the password of the active file.
     *
     * @return the password encrypted with the server's key, or null
     */
    public byte[] getPasswordFromUser();
}
