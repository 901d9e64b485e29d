package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The primary instance of the desktop edition: it starts an RMI registry on a free local port,
 * binds itself there as "JVueDesktopInstance" and writes the port into the lock file, where later
 * launches find it.
 */
class DesktopInstanceImpl extends UnicastRemoteObject implements DesktopInstance
{
    private static final String SERVICE_NAME = "JVueDesktopInstance";

    private final DesktopInstanceLauncher launcher;
    private final VueFrame frame;

    /**
     * @param fileChannel the lock file, opened and locked by the caller
     */
    DesktopInstanceImpl(DesktopInstanceLauncher launcher, VueFrame frame, FileChannel fileChannel)
            throws IOException
    {
        super();
        this.launcher = launcher;
        this.frame = frame;

        final int port;
        // Port 0 asks for any free port on the loopback address; the probe only finds the number.
        final ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            port = probe.getLocalPort();
        }
        finally {
            // Closed in finally so the socket is released even when reading the port fails,
            // leaving the port free for the registry.
            probe.close();
        }
        final Registry registry = LocateRegistry.createRegistry(port);
        // rebind replaces any earlier binding of the name in this registry.
        registry.rebind(SERVICE_NAME, this);

        // Truncate before writing so a shorter port leaves no old digits: "50123" overwritten by
        // "5012" would otherwise read "50123".
        fileChannel.truncate(0);
        fileChannel.position(0);
        fileChannel.write(ByteBuffer.wrap(Integer.toString(port).getBytes()));
        // Forced to disk so a later launch reading the lock file sees the port.
        fileChannel.force(true);
    }

    /**
     * A new window is opened only once the primary window is up; before that the document goes
     * into the current window.
     */
    public void openDocument(final DocID docID, final boolean newWindow) throws RemoteException
    {
        // The remote call only queues the work through invokeLater and returns, so the frame is
        // changed away from the RMI call thread.
        GUIFactory.getUtilities().invokeLater(new Runnable() {
            public void run()
            {
                try {
                    if (newWindow && launcher.isStartNew())
                        new VueFrame(frame, docID);
                    else
                        frame.getVueController().setFile(docID, true);
                }
                catch (Exception ex) {
                    // The remote caller has already returned, so failures can only be logged here.
                    Messages.error("Can not open " + docID, ex);
                }
            }
        });
    }

    public void restoreInstance() throws RemoteException
    {
        GUIFactory.getUtilities().invokeLater(new Runnable() {
            public void run()
            {
                // Only the iconified bit is cleared, so a maximized state is kept.
                if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
                    frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
                frame.setVisible(true);
                frame.toFront();
            }
        });
    }
}
