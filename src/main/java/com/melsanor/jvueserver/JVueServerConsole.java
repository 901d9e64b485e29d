/*
 * Loads settings from a property file, optionally limits RMI to a port range, then opens a Swing
 * console that talks to a server's admin object found by RMI lookup at
 * "//host:port/JVueServerAdmin". The frame is shown at once, and a background thread polls every
 * five seconds until the lookup succeeds. It then hands off to attachFrame, which wires the
 * process state, sessions, event listener and button actions. Refresh repeats the lookup and the
 * attach, and connection failures strip the buttons except the last entry of BUTTON_LIST. The
 * constructor must load properties before initialize, because initialize reads them.
 */
package com.melsanor.jvueserver;

import com.melsanor.jvueserver.console.CacheUtilityFrame;
import com.melsanor.jvueserver.console.JVueServerFrame;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

class JVueServerConsole {
    /**
     * RMI name appended after "//host:port" in getManager; the server must be bound under this
     * same name.
     */
    private static final String adminPath = "/JVueServerAdmin";

    private final Properties properties = new Properties();

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.console");

    static final JVueLogger getLogger() {
        return logger;
    }

    /**
     * Clears first so a reload never mixes old keys with new ones. If the file is missing or
     * unreadable the error is only logged, so properties stay empty and every getter returns its
     * default.
     */
    private final void loadProperties(String configFile) {
        properties.clear();

        File propFile = new File(configFile);
        getLogger().info("AutoVue server console: Loading properties from " + configFile);

        // load the property file
        try {
            BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(propFile));
            properties.load(iStream);
            iStream.close();
        }        // end try
        catch (Exception e) {
            getLogger().error("AutoVue server: Failed to load property file: ", e);
        }        // end catch
    }

    /**
     * Expects "min-max", for example "5000-5010", giving minPort 5000 and maxPort 5010. A single
     * value or a non-number throws inside the try, and that exception is swallowed. One bound is
     * then still 0, so no socket factory is installed. RMISocketFactory allows one factory per
     * JVM, so a second setting fails with an IOException that is only logged.
     */
    private final void initialize() {
        String ports = getStringProperty("jvueserver.rmi.objectPorts", null);
        int minPort = 0;
        int maxPort = 0;
        if (ports != null) {
            // check for a port range option
            StringTokenizer tok = new StringTokenizer(ports, "-");
            try {
                minPort = (new Integer(tok.nextToken())).intValue();
                maxPort = (new Integer(tok.nextToken())).intValue();
            } // end try

            catch (Exception e) {
            } // end catch
        }        // end if minport

        if (minPort != 0 && maxPort != 0) {
            try {
                getLogger().info("AutoVue server: Setting RMI remote ports to ["+minPort+", "+maxPort+"]");
                RMISocketFactory.setSocketFactory(
                        new VueRMISocketFactory(minPort, maxPort));
            }
            catch (IOException ioe) {
                getLogger().error("AutoVue server: Error in setSocketFactory", ioe);
            }        // end catch ioe
        }

    }        // end initialize

    public final String getStringProperty(String key, String defaultValue) {
        if (properties==null) return defaultValue;
        return properties.getProperty(key, defaultValue);
    }        // end getStringProperty

    /**
     * The default is passed as a string so that a missing key parses back to the same number. A
     * malformed value such as "abc" is logged at debug level and the default is returned.
     */
    public final int getIntegerProperty(String key, int defaultValue) {
        String val = getStringProperty(key, "" + defaultValue);
        try {
            return Integer.parseInt(val);
        }        // end try
        catch (Exception e) {
            getLogger().debug("Error while parsing integer property"+key, e);
        } // end catch
        return defaultValue;
    }        // end getIntegerProperty

    public final boolean getBooleanProperty(String key, boolean defaultValue) {
        // Boolean(String) yields true only for "true" in any case, so a value like "yes" gives
        // false even when the default is true.
        String val = getStringProperty(key, defaultValue ? "true" : "false");
        return (new Boolean(val)).booleanValue();
    }        // end getBooleanProperty

    /**
     * Creates the console from the given property file
     */
    public JVueServerConsole(String configFile) throws InstantiationException, IOException {
        this.loadProperties(configFile);
        this.initialize();
    } // end JVueServerConsole()

    private String getHostName() {
        // Defaults to "localhost". A name equal to "localhost" in any case is replaced by the
        // local IP address, so the lookup and the listener key use a reachable address. If
        // resolution fails the name stays "localhost".
        String name = getStringProperty("jvueserver.hostname", "localhost");
        if ("localhost".equalsIgnoreCase(name)) {
            try {
                name = InetAddress.getLocalHost().getHostAddress();
            }            // end try
            catch (Exception e) {
                getLogger().debug("AutoVue server: Warning localhost is being used, wait for notification ", e);
            }        // end catch
        }        // end if
        return name;
    }

    public int getRMIPort() {
        // 1099 is the standard RMI registry port, used when the key is absent or not a number.
        return getIntegerProperty("jvueserver.rmi.port", 1099);
    }

    public boolean isMetafileProcessEnabled() {
        // Both flags must be on, and a missing key counts as on. Setting either one to anything
        // but "true" disables the metafile entry.
        return (getBooleanProperty("jvueserver.metacache.process", true) &&
                getBooleanProperty("jvueserver.metacache.enable", true));        
    }

    public void start() {
        displayConsole();
    } // end start()

    public void shutdown() throws RemoteException {
        // Uses a fresh lookup; -1 is the same argument the Shutdown button passes.
        getManager().shutDownServer(-1);
    }

    /**
     * Returns null instead of throwing when the lookup fails, so every caller checks for null.
     * With defaults and a failed resolution the URL is "//localhost:1099/JVueServerAdmin".
     */
    private AdminManager getManager() {
        String hostName = getHostName();
        int port = getRMIPort();
        String server = hostName +":"+port;

        AdminManager manager = null;

        try {
            manager = (AdminManager) Naming.lookup("//"+ server + adminPath);
        }
        catch (Exception e) {
            getLogger().error("Unable to get server : "+server, e);
        }

        return manager;
    }

    private void displayConsole() {
        // The frame is shown before any server contact, and the lookup runs on its own thread so
        // the caller does not block on it.
        final JVueServerFrame frame = new JVueServerFrame();
        frame.setMetafileGeneratorEnabled(getBooleanProperty("jvueserver.metacache.generator", false));

        frame.setupFrame();
        frame.setSize(500, 450);
        frame.setVisible(true);
        frame.setHostName(getHostName() + ":" + getRMIPort());

        Thread t= new Thread("Console Launcher") {
            public void run() {
                AdminManager manager = getManager();
                if (manager == null) {
                    frame.log("Server starting up, please wait...");
                    // try every five seconds until the server answers
                    while (manager==null) {
                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ie) {
                            // ignore
                        }
                        manager = getManager();
                    }
                }
                // Runs on the launcher thread, not on the Swing event thread.
                attachFrame(frame, manager);
            }
        };
        t.start();
    }

    private void attachFrame(final JVueServerFrame frame, final AdminManager manager) {

        // Clears every button listener, Refresh included, so a repeated attach starts from a clean
        // frame. Refresh and Diagnostics are installed again at the end whether or not a manager
        // exists.
        removeActions(frame, true);

        if (manager != null) {
            try {
                frame.setAdminManager(manager);
                frame.setSessionCloseAllowed(
                        getBooleanProperty("console.session.close.allowed", false));

                String buildInfo = manager.getBuildInfo();
                frame.log("Build " + buildInfo);

                // Registered under "host:port"; the Refresh action removes it with the same
                // string, so the two keys must be built the same way.
                ServerEventBroadcaster.addRemoteEventListener(frame,
                                                              getHostName() + ":" + getRMIPort());
                int[] processState = manager.getProcessState();
                String[] docServerProcessIDs = manager.getDocServerProcessIDs();
                
                boolean enableMetafile = isMetafileProcessEnabled();

                ActionListener[] processActions = null;
                // Slot 0 is always null, followed by one slot per process plus one more if
                // metafile processing is on. Example: with 3 processes and metafile on, the size
                // is 5, and slots 1 to 4 get indexes 0 to 3. With no process state and metafile
                // on, the size is 1, so processActions stays null.
                int aActions = (processState!=null?processState.length+1:0) + (enableMetafile?1:0);
                if (aActions > 1) {
                    processActions = new ActionListener[aActions];
                    processActions[0]=null;
                    for (int c=1; c<aActions; c++) {
                        // Copied into a final local so each listener keeps its own index instead
                        // of the loop counter.
                        final int processIndex = c-1;
                        processActions[c]=new ActionListener() {  
                            public void actionPerformed(ActionEvent ae){
                                showPopupMenu((Component)ae.getSource(), processIndex);
                            } 
                        };
                    }
                }
                
                frame.setProcessState(processState, docServerProcessIDs, enableMetafile, processActions);

                frame.setPrimaryActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        displayLoadInfo(frame, manager);
                    } // end actionPerformed
                }); // end setPrimaryActionListener

                frame.log("Looking for session status");
                frame.setSessions(manager.getSessionInfo());
                frame.log("done");
                // "Ready." is logged here only when no process state is reported.
                if (processState==null || processState.length < 1) {
                    frame.log("Ready.");
                }

                frame.setButtonListener("Shutdown", new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        shutdown(frame, manager);
                    }
                });


                // Wired only when the generator flag is set, matching the flag given to the frame
                // in displayConsole.
                if (getBooleanProperty("jvueserver.metacache.generator", false)) {
                    frame.setButtonListener("Metafile", new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            showCacheUtility(frame, manager);
                        }
                    });
                }

            }        // end try
            catch (RemoteException re) {
                getLogger().error("Unable to addStatusListener", re);
                serverError(frame, re);
            } // end catch
        }        // end if

        else {
            frame.log("No server attached");
            // The same primary state is set after a shutdown and on a connection error.
            frame.setPrimaryState(10);
        }

        frame.setButtonListener("Refresh", new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The old listener is removed first, because attachFrame registers the frame again
                // under the same key.
                ServerEventBroadcaster.removeRemoteEventListener(frame, getHostName()+":"+getRMIPort());
                attachFrame(frame, getManager());
            }
        });

        frame.setButtonListener("Diagnostics", new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int msgtype;
                String msg;
                try {
                    // Looks the manager up again on each click instead of using the captured one,
                    // so it follows a restarted server.
                    AdminManager admin = getManager();
                    // getManager can return null here, which is reported like a remote failure.
                    if (admin == null) throw new RemoteException("Server not reachable");
                    String filename = admin.generateDiagnosticsReport();
                    msg = "Diagnostics report has been saved in file: "+filename;
                    msgtype = JOptionPane.PLAIN_MESSAGE;
                }
                catch (RemoteException re) {
                    getLogger().error("Failed to generate diagnostics report", re);
                    msg = "Failed to generate diagnostics report";
                    msgtype = JOptionPane.ERROR_MESSAGE;
                }
                JOptionPane.showMessageDialog(frame, msg, "Diagnostics",
                                              msgtype);
            }
        });
    }

    /**
     * The popup opens at offset 10,10 from the clicked component. Restart sends this process index
     * to shutDownServer through a fresh lookup, and a failure is only logged.
     */
    private void showPopupMenu(Component invoker, final int processIndex) {
        JPopupMenu jpm = new JPopupMenu();

        JMenuItem restart = new JMenuItem("Restart");
        restart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae){
                try {
                    AdminManager admin = getManager();
                    if (admin == null) throw new RemoteException("Server not reachable");
                    admin.shutDownServer(processIndex);
                }        // end try
                catch (RemoteException re) {
                    getLogger().error("Failed to shutdown process: "+processIndex, re);
                } // end catch
            } // end actionPerformed
        });
        jpm.add(restart);

        jpm.show(invoker, 10, 10);
    }        // end showPopupMenu

    /**
     * The server's load info is shown as HTML in a modal dialog, which blocks until it is closed.
     * A remote failure goes through serverError.
     */
    private static final void displayLoadInfo(JVueServerFrame frame, AdminManager manager) {
        // popup a scrolling panel with the contents
        try {
            String content = manager.getLoadInfo();
            JDialog dialog = new JDialog();
            JEditorPane pane = new JEditorPane();
            pane.setContentType("text/html");
            pane.setEditable(false);
            pane.setText(content);

            dialog.getContentPane().add(
                    new JScrollPane(pane));
            dialog.setModal(true);
            dialog.setSize(new Dimension(400, 200));
            dialog.setLocationRelativeTo(frame);
            dialog.show();
        }        // end try
        catch (RemoteException re) {
            serverError(frame, re);
        }        // end catch
    }        // end displayLoadInfo

    /**
     * Actions are removed afterwards even if the call fails, so after any shutdown attempt no
     * button keeps a listener.
     */
    private static final void shutdown(JVueServerFrame frame, AdminManager manager) {
        frame.log("Shutting down server ...");
        try {
            manager.shutDownServer(-1);
            frame.setPrimaryState(10);
            frame.log("... done");
        } // end try
        catch (RemoteException re) {
            frame.log("Exception in shutdown", re);
        }        // end catch
        removeActions(frame, true);
    }        // end shutdown()

    /**
     * When false, only the last entry of BUTTON_LIST keeps its listener; serverError relies on
     * this when it asks the user to refresh.
     */
    private static final void removeActions(JVueServerFrame frame, boolean removeRefresh) {
        int len = JVueServerFrame.BUTTON_LIST.length;
        if (!removeRefresh) {
            len--;
        }
        for (int i = 0; i < len; i++) {
            frame.setButtonListener(
                    JVueServerFrame.BUTTON_LIST[i], null);
        }        // end for
    }        // end removeActions

    private static final void serverError(JVueServerFrame frame, Exception e) {
        // Only ConnectException strips the buttons. Other remote errors are logged and leave the
        // actions in place.
        if (e instanceof ConnectException) {
            removeActions(frame, false);
            frame.setPrimaryState(10);
            frame.log("Server not reachable, please refresh to try to reconnect");
        }  // end ConnectException
        else {
            frame.log("Error on server method", e);
        }
    }

    /**
     * Any exception while building or showing the utility frame is logged to the console instead
     * of being thrown.
     */
    private static final void showCacheUtility(JVueServerFrame srvFrame, AdminManager manager) {
        try {
            new CacheUtilityFrame(srvFrame, manager).show();
        } catch (Exception e) {
            srvFrame.log("Unable to start metafile cache utility", e);
        }
    }

}  // end class JVueServerConsole
