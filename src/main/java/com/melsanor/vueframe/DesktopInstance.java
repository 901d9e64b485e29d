package com.melsanor.vueframe;

import com.melsanor.core.DocID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The primary instance of the desktop edition, as later launches reach it through RMI (name
 * "JVueDesktopInstance" in the registry whose port is in the lock file).
 */
interface DesktopInstance extends Remote
{
    /**
     * Opens the document in the primary instance.
     *
     * @param newWindow true for a new window, false to replace the current document
     */
    void openDocument(DocID docID, boolean newWindow) throws RemoteException;

    /**
     * Shows the primary instance's window again when it is minimized or in the system tray.
     */
    void restoreInstance() throws RemoteException;
}
