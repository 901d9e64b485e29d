/*
 * Runs one document server process. It loads the native library, creates an RMI registry on the
 * base port plus the process index, and binds the control object there. The process exits when the
 * control asks for it, or when a timer finds the load still at zero. Load reports reach onLoad,
 * which moves to the Swing event thread: zero load starts the reboot timer and any other load
 * stops it. Status changes go to an optional remote listener. Settings are read from system
 * properties on every call.
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.jvueserver.VueRMISocketFactory;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.logger.JVuePatternConverter;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.Preloader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The main class that sets up the document server, binds JVcetControl
 * and shuts down the JVM when done.
 */
public class DocServer implements ControlListener {

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.document");
    private JVcetControlImpl control;
    private JVueSettings settings;

    /**
     * Stays null until createRebootTimer runs in start, so an onLoad arriving earlier neither
     * starts nor stops anything.
     */
    private Timer rebootTimer = null;

    private DocServer(String propertiesFile) {
        JVuePatternConverter.setSettings(getProcessIndex());
        settings = new JVueSettings(propertiesFile);
    }

    /**
     * Any RemoteException ends start at its step, so listener event 12 is sent only after every
     * earlier step succeeded. The registry is created before the control is bound into it.
     */
    private void start() throws RemoteException {
        outputSystemInfo();
        initPreloader();
        initLibrary(getIniFile());
        initRegistry();
        initVCETControl();
        createRebootTimer();
        cleanupTempProfiles();
        notifyRemoteEventListener(12, null);
    }

    private void outputSystemInfo() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        getLogger().info("DocServer " + getProcessIndex() + " JVM ID: " + runtime.getName());
    }

    /**
     * Tries the name VueServer, then vueserver. Throwable is caught so that UnsatisfiedLinkError
     * lands here too. If both names fail, the thrown RemoteException ends start, and main exits
     * with 201.
     */
    public void initLibrary(String properties) throws RemoteException {
        getLogger().info("Loading VueServer library");
        try {
            System.loadLibrary("VueServer");
        } catch (Throwable e) {
            try {
                System.loadLibrary("vueserver");
            } catch (Throwable t) {
                getLogger().fatal("Failed to load VueServer library. Aborting.", t);
                throw new RemoteException("Unable to load native library");
            }
        }
        getLogger().info("VueServer library loaded");
        VcetControlBridge.initializeLibrary(properties);
    }

    /**
     * Creates RMI Registry, if it's not already running.  If the property
     * jvueserver.rmi.objectPorts gives a port range, that range is used
     * for all object connections.
     */
    private void initRegistry() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }

        // Expects "min-max". For example, "5000-5010" gives portMin 5000 and portMax 5010. Given
        // "5000" alone, the second nextToken throws, portMax stays 0, and the default factory is
        // kept.
        String ports = System.getProperty("jvueserver.rmi.objectPorts", null);

        int portMin = 0;
        int portMax = 0;

        if (ports != null && ports.trim().length() > 0) {
            StringTokenizer s = new StringTokenizer(ports, "-");
            try {
                portMin = new Integer(s.nextToken()).intValue();
                portMax = new Integer(s.nextToken()).intValue();
            } catch (Exception e) {
            }
        }

        // Both values must be set else use default
        if (portMin != 0 && portMax != 0) {
            try {
                getLogger().info("Setting RMI remote ports to [" + portMin + ", " + portMax + "]");
                RMISocketFactory.setSocketFactory(new VueRMISocketFactory(portMin, portMax));
            } catch (IOException e) {
                getLogger().error("Error in setSocketFactory", e);
            }
        }

        // For example, jvueserver.rmiport 1100 with process index 2 puts the registry on port
        // 1102.
        int port = getProcessRMIPort();

        try {
            // Fails if a registry already holds this port; startup goes on and binds into that
            // one.
            LocateRegistry.createRegistry(port);
            getLogger().info("Started RMI Registry on port: " + port);
        } catch (Exception e) {
            getLogger().warn("Unable to create registry on port " + port + "\n" +
                    "Is rmiregistry already running? " +
                    "Continuing anyway...\n", e
            );
        }
    }

    JVcetControlImpl getVCETControl() {
        return control;
    }

    private void initVCETControl() throws RemoteException {
        this.control = createVcetControl(this, getSettings());
        // Yields a name like "//host:1102/JVcetControl".
        String host = getBindName(getServerName());
        getLogger().debug("Trying to bind to " + host);
        try {
            // rebind replaces any object already bound under this name instead of failing.
            Naming.rebind(host, control);
        } catch (Exception e) {
            throw new RemoteException("Unable to bind the JVcetControl", e);
        }
        getLogger().debug("JVcetControl bound in registry.");
    }

    @Override
    public void onLoad(final int load) {
        // Running on the event thread keeps timer start and stop on the same thread where the
        // Swing timer fires its action. Event 1 carries the load as its parameter.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (load == 0) {
                    startRebootTimer();
                } else {
                    stopRebootTimer();
                }
                notifyRemoteEventListener(1, new Integer(load));
            }
        });
    }

    @Override
    public void onShutDown() {
        shutDown();
    }

    /**
     * A failed unbind is only logged, so the listener is still told and the exit still happens.
     */
    private void shutDown() {
        getLogger().info("Shutting down doc server.");
        try {
            Naming.unbind(getBindName(getServerName()));
        } catch (Exception e) {
            getLogger().error("Failed to unbind JVcetControl", e);
        }

        notifyRemoteEventListener(10, null);

        // The exit is queued rather than called here, so shutDown itself returns without ending
        // the JVM.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // exit status that marks a requested shutdown
                System.exit(202);
            }
        });
    }

    /**
     * Returns null on any failure, after logging it.
     */
    public static JVcetControl lookup(String name) {
        JVcetControl control = null;
        try {
            control = (JVcetControl) Naming.lookup(getBindName(name));
        } catch (Exception e) {
            getLogger().error("JVcetControl lookup failed for " + name, e);
        }

        return control;
    }

    private void createRebootTimer() {
        ActionListener action = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // hold the control's lock while checking its load
                synchronized (control) {
                    // The load is read again when the timer fires, because work may have arrived
                    // after the timer was started.
                    if (control.getLoad() == 0) {
                        shutDown();
                    }
                }
            }
        };

        // Comes from docserver.reboot.delay in milliseconds and defaults to 0. A Swing Timer
        // repeats after each delay until it is stopped.
        int delay = getRebootDelay();
        rebootTimer = new Timer(delay, action);

    }

    private void startRebootTimer() {
        if (rebootTimer != null && !rebootTimer.isRunning()) {
            rebootTimer.start();
        }
    }

    private void stopRebootTimer() {
        if (rebootTimer != null && rebootTimer.isRunning()) {
            rebootTimer.stop();
        }
    }

    private void cleanupTempProfiles() {
        File dir = new File(getUserDir());
        if (dir.exists()) {
            // For example, process index 3 matches "profile.3.tmp", so temp files of other pool
            // processes in the same directory are kept.
            final String suffix = "." + getProcessIndex() + ".tmp";
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(suffix);
                }
            });
            // listFiles returns null on an I/O error; the loop check then skips deletion.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }

    }

    static JVueLogger getLogger() {
        return logger;
    }

    private static String getBindName(String name) {
        return "//" + name + "/JVcetControl";
    }

    int getProcessIndex() {
        // Unset means index 0. A non-numeric value throws NumberFormatException; from the
        // constructor, that ends main with exit status 201.
        return Integer.parseInt(System.getProperty("jvueserver.processIndex", "0"));
    }

    int getProcessPoolSize() {
        return Integer.parseInt(System.getProperty("jvueserver.processPoolSize", "0"));
    }

    int getProcessRMIPort() {
        return getRMIPort() + getProcessIndex();
    }

    private int getRMIPort() {
        return Integer.parseInt(System.getProperty("jvueserver.rmiport", "0"));
    }

    String getServerName() {
        // Also used to build the bind name and as the server name in listener events, so both
        // agree with the registry port.
        return getHostName() + ":" + getProcessRMIPort();
    }

    private String getStatusListener() {
        return System.getProperty("jvueserver.status.listener");
    }

    private String getHostName() {
        return System.getProperty("jvueserver.hostname");
    }

    private String getIniFile() {
        return System.getProperty("jvueserver.inifile");
    }

    private static String getPropertiesFile() {
        return System.getProperty("jvueserver.properties");
    }

    private JVueSettings getSettings() {
        return settings;
    }

    private String getUserDir() {
        return System.getProperty("jvueserver.user.dir");
    }

    private int getRebootDelay() {
        return Integer.parseInt(System.getProperty("docserver.reboot.delay", "0"));
    }

    private String getPreloader() {
        return System.getProperty("jvueserver.preloader");
    }

    private void initPreloader() {
        String preloader = getPreloader();
        // The class is loaded by name and built with its no-argument constructor. Any failure, or
        // a class that is not a Preloader, is only logged, and startup continues.
        if (preloader != null && preloader.trim().length() > 0) {
            getLogger().info("Preload class: " + preloader);
            try {
                Object o = Class.forName(preloader.trim()).newInstance();
                if (o instanceof Preloader) {
                    ((Preloader) o).load(getSettings());
                    getLogger().info("Preload done.");
                } else {
                    getLogger().error("Invalid preloader class");
                }
            } catch (Throwable t) {
                getLogger().error("Failed to initialize preloader class", t);
            }
        }
    }

    private void notifyRemoteEventListener(int actionEvent, Object param1) {
        String listener = getStatusListener();
        // With jvueserver.status.listener unset, nothing is sent. Send failures are logged, not
        // thrown, so they never stop start or shutdown.
        if (listener != null) {
            try {
                ServerEventBroadcaster.notifyRemoteEventListener(new ServerEvent(1, actionEvent, getServerName(), param1), listener);
            } catch (Exception e) {
                getLogger().error("Failed to notify remote status listener", e);
            }
        }
    }

    static JVcetControlImpl createVcetControl(ControlListener listener, JVueSettings settings) throws RemoteException {
        JVcetControlImpl control = new JVcetControlImpl(listener, settings.getUserDir());
        // Settings are applied before the control is returned, so it is initialized by the time it
        // is bound.
        control.init(settings);
        return control;
    }

    /**
     * Main DocServer entry point
     */
    public static void main(String[] args) {

        try {
            DocServer server = new DocServer(getPropertiesFile());
            server.start();

            try {
                // Registered only after start succeeds. A JMX failure is logged, and the server
                // keeps running unmonitored.
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName("AutoVue:type=DocumentServerMonitor");
                DocServerMonitor monitor = new DocServerMonitor(server);
                mbs.registerMBean(monitor, name);
            } catch (Exception e) {
                getLogger().error("Failed to start register JMX", e);
            }

        } catch (Exception e) {
            getLogger().fatal("Failed to start DocServer", e);
            // exit status that marks a failed start
            System.exit(201);
        }

    }


}
