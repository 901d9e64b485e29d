/*
 * Represents one DocServer. Index 0 runs it inside this JVM through DocServer.createVcetControl.
 * With the process-manager flag and an index above 0, it launches a child JVM, watches it,
 * restarts it, and reaches it over RMI. The constructor registers a status listener and starts a
 * monitoring thread, then blocks until the state reaches 12 or 14. Events from the child about
 * load or being up arrive through that listener and lead to setLoad or connect. The state field is
 * guarded by stateLock and the child process by processLock. When this is a process manager, state
 * and load changes are broadcast as type 1 ServerEvents.
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.JavaVendor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocServerProxy implements ControlListener {

    private static final JVueLogger logger = JVueLogger.getJVueLogger(
        "com.melsanor.jvueserver.document");
    private JVcetControl vcetControl;
    private Process process;
    private String processId;
    private final String hostName;
    private final int index;
    private final JVueSettings settings;
    /**
     * Starts at 10, the same value set after each child exit and on disconnect; read and written
     * only under stateLock, which waitForServerUp also waits on.
     */
    private int state = 10;
    /**
     * Last document count reported; written by the listener thread, the monitoring thread and
     * onLoad without any lock.
     */
    private int load = 0;
    /**
     * Set only by the shutdown hook while holding processLock; the monitoring loop reads it to
     * decide whether to launch again or stop.
     */
    private boolean shuttingDown = false;
    private final Object stateLock = new Object();
    private final Object processLock = new Object();
    private final boolean processManager;

    public DocServerProxy(final String hostName, final int index,
        final JVueSettings settings, final boolean procMgr)
        throws InstantiationException,  RemoteException {
        this.hostName = hostName;
        this.index = index;
        this.settings = settings;
        this.processManager = procMgr;
        // A non-manager with an index above 0 takes neither branch, so vcetControl stays null and
        // the state stays 10.
        if (processManager && (index  > 0)) {
            long uptime = System.currentTimeMillis();
            // The listener is registered before the child is launched so the child's code 12
            // event, which triggers connect, cannot arrive before anyone is listening.
            setupStatusListener();
            startDocServer(index);
            // Returns once the state is 12 (connected) or 14 (monitoring gave up); in the second
            // case vcetControl is still null and the check below throws.
            waitForServerUp();
            getLogger().debug("Startup time[" + index + "]= " + (System.currentTimeMillis() - uptime));
            if (vcetControl == null) {
                throw new InstantiationException("Failed to connect to DocServer");
            }
            addShutdownHook();
        } else if (index == 0) {
            // The in-process server gets through system properties the same two values that child
            // JVMs receive as -D arguments.
            System.setProperty("jvueserver.recovery.attempts",
                "" + settings.getNumRecoveryAttempts());
            System.setProperty("jvueserver.stack.size",
                "" + settings.getStackSize());
            vcetControl = DocServer.createVcetControl(this, settings);
            setState(12);
        }
    }

    private static JVueLogger getLogger() {
        return logger;
    }

    public JVcetControl getVcetControl() {
        return vcetControl;
    }

    private ServerEventBroadcaster getEventBroadcaster() {
        return ServerEventBroadcaster.getBroadcaster();
    }

    private void setState(final int newState) {
        setState(newState, -1);
    }

    /**
     * notifyAll wakes waitForServerUp. The event is sent after the lock is released, and only for
     * non-negative states. An exitCode of -1 means none was given; otherwise the exit code is
     * added as a third parameter after index and process ID.
     */
    private void setState(final int newState, final int exitCode) {
        synchronized (getStateLock()) {
            state = newState;
            getStateLock().notifyAll();
        }
        if ((newState >= 0) && processManager) {
            ServerEvent event = null;
            if (exitCode != -1) {
                event = new ServerEvent(1,
                    newState, hostName,
                    new Object[]{new Integer(index), getProcessID(), new Integer(exitCode)});
            } else {
                event = new ServerEvent(1,
                    newState, hostName, new Object[]{new Integer(index), getProcessID()});
            }
            getEventBroadcaster().notifyListeners(event);
        }
    }

    public int getState() {
        synchronized (getStateLock()) {
            return state;
        }
    }

    /**
     * An interrupt is logged and ends the wait early with any state, so the caller must still
     * check vcetControl.
     */
    private void waitForServerUp() {
        synchronized (getStateLock()) {
            try {
                while ((state != 12) && (state != 14)) {
                    getStateLock().wait();
                }
            } catch (InterruptedException ex) {
                getLogger().error("Wait interrupted", ex);
            }
        }
    }

    public boolean isServerUp() {
        return getState() == 12;
    }

    private Object getStateLock() {
        return stateLock;
    }

    private Object getProcessLock() {
        return processLock;
    }

    private void setupStatusListener() {
        ServerEventBroadcaster.registerRemoteEventListener(new ServerEventListener() {
            @Override
            public void onServerEvent(ServerEvent event) {
                // Only type 1 events whose source matches this proxy's hostName are handled; for
                // code 1 the parameter must be an Integer load, and code 12 makes this proxy look
                // up the child's control.
                if ((event.getType() == 1) &&
                    hostName.equals(event.getSource())) {
                    switch (event.getCode()) {
                    case 10:
                        getLogger().info("DocServer " + index + " shut down in progress");
                        break;
                    case 1:
                        setLoad(((Integer)event.getParameter()).intValue());
                        break;
                    case 12:
                        connect();
                        break;
                    }
                }
            }
        }, getStatusListenerBindName());
    }

    private String getStatusListenerBindName() {
        return "//" + settings.getServerName() + "/DocServerStatusListener";
    }

    public int getDocumentCount() {
        return getLoad();
    }

    private boolean isShuttingDown() {
        return shuttingDown;
    }

    private void setShuttingDown(final boolean val) {
        shuttingDown = val;
    }

    private void startDocServer(final int index) {
        // Monitoring runs on its own thread so the constructor can block in waitForServerUp while
        // the child starts.
        new Thread("DocServer " + index + " Monitoring") {
            @Override
            public void run() {
                monitorProcess(index);
            }
        }.start();
    }

    /**
     * Launches the child, waits for it to exit, and relaunches it until shutdown. A fast failure
     * (exit code other than 0xCA, uptime under 10000 ms) raises actionCount and adds a 10 s pause.
     * For example, six such crashes in a row bring the count to 6, above 5, and the loop stops
     * with state 14. Exit code 0xCA, or any run of 10 s or more, resets the count and relaunches
     * at once.
     */
    public void monitorProcess(final int index) {
        int actionCount = 0;
        // In manual mode no process is spawned; startProcess only logs the command and returns
        // null.
        final boolean manual = settings.getBooleanProperty("docserver.start.manual",  false);
        int exitValue = -1;
        try {
            while (true) {
                exitValue = -1;
                long stamp = 0;
                synchronized (getProcessLock()) {
                    if (!isShuttingDown()) {
                        setState(11);
                        stamp = System.currentTimeMillis();
                        getLogger().info("Starting process: " + index);
                        process = startProcess(index, manual);
                        if (manual) {
                            while (!isShuttingDown()) {
                                // wait releases processLock while the thread blocks, so the
                                // shutdown hook can take the lock and set the flag.
                                getProcessLock().wait();
                            }
                        } else if (process != null) {
                            monitorStreams(process);
                        } else {
                            setState(14);
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // With no process (manual mode), exit code 0xCA is assumed, so the run counts as a
                // clean end and not a failure.
                if (process != null) {
                    exitValue = process.waitFor();
                } else {
                    exitValue = 0xCA;
                }
                stamp = System.currentTimeMillis() - stamp;
                if (exitValue == 0xCA) {
                    if (isShuttingDown()) {
                        getLogger().info("Ending process " + index + " uptime :" + stamp + " ms");
                    } else {
                        getLogger().info("Rebooting process " + index + " uptime :" + stamp + " ms");
                    }
                } else if (isShuttingDown()) {
                    getLogger().info("Process " + index + " exit code = " + exitValue + " uptime :" + stamp + " ms");
                } else {
                    getLogger().error("Process " + index + " exit code = " + exitValue + " uptime :" + stamp + " ms");
                }
                // Clearing process under the lock and calling notifyAll lets shutdownProcess see
                // that the child has gone and stop its 15 s wait early.
                synchronized (getProcessLock()) {
                    process = null;
                    getProcessLock().notifyAll();
                    if (isShuttingDown()) {
                        break;
                    }
                }
                // The exit code travels with the state 10 event so listeners learn why the child
                // stopped; the load drops to 0 because the child's documents are gone.
                setState(10, exitValue);
                setLoad(0);
                if ((exitValue != 0xCA) && (stamp < 10000L)) {
                    actionCount += 1;
                } else {
                    actionCount = 0;
                }
                if (actionCount > 5) {
                    getLogger().error("Stopping process loop for " + index + " due to unrecoverable error, delta = " + stamp);
                    break;
                }
                if (actionCount > 0) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException intr) {
                    }
                }
            }
        } catch (Exception ex) {
            getLogger().error("Process " + index + " failed to start", ex);
        }
        if (!isShuttingDown()) {
            setState(14);
        }
        getLogger().info("Process " + index + " monitoring thread exits");
    }

    /**
     * Builds the child command: the JRE (docserver.jre, else jvueserver.jre), then fixed -D
     * settings, then -classpath, then tokens split from docserver.cmdline. A missing JRE,
     * classpath or cmdline throws IllegalArgumentException.
     */
    private Process startProcess(final int index, final boolean manual) throws IOException {
        final int processCount = settings.getProcessPoolSize();
        String jre = settings.getSystemStringProperty("docserver.jre",  null);
        if (jre == null) {
            jre = settings.getSystemStringProperty("jvueserver.jre",  null);
        }
        if (jre == null) {
            throw new IllegalArgumentException("JRE not specified in properties file");
        }
        String classpath = settings.getSystemStringProperty("jvueserver.classpath",  null);
        if (classpath == null) {
            throw new IllegalArgumentException("CLASSPATH not specified in properties file");
        }
        String cmdline = settings.getSystemStringProperty("docserver.cmdline", null);
        if (cmdline == null) {
            throw new IllegalArgumentException("Command line not specified in properties file");
        }
        final String listener = getStatusListenerBindName();
        final String objectPorts = settings.getStringProperty("jvueserver.rmi.objectPorts", null);
        jre = protectPath(jre);
        classpath = protectPath(classpath);
        final List args = new ArrayList();
        args.add(jre);
        args.add("-Djvueserver.processIndex=" + index);
        args.add("-Djvueserver.processPoolSize=" + processCount);
        args.add("-Djvueserver.inifile=" + settings.getIniFile());
        args.add("-Djvueserver.properties=" + settings.getFileName());
        args.add("-Djvueserver.status.listener=" + listener);
        args.add("-Djvueserver.rmiport=" + settings.getRMIPort());
        args.add("-Djvueserver.hostname=" + settings.getHostName());
        // Quotes added by protectPath are removed again, since each list element already reaches
        // exec as one argument.
        args.add("-Djvueserver.user.dir=" + getUserDir().replaceAll("\"", ""));
        args.add("-Djvueserver.preloader=" + settings.getPreloader());
        args.add("-Ddocserver.reboot.delay=" + settings.getRebootDelay());
        args.add("-Djvueserver.recovery.attempts=" +
            settings.getNumRecoveryAttempts());
        args.add("-Djvueserver.stack.size=" +
            settings.getStackSize());
        args.add("-Djvueserver.diagnostics.docstats.size=" +
            settings.getDocStatsSize());
        if (objectPorts != null) {
            args.add("-Djvueserver.rmi.objectPorts=" + protectPath(objectPorts));
        }
        args.add("-classpath");
        args.add(classpath);
        // parse cmdline into set of args, parsing is done using the
        // following reg-ex statements:
        //   "[^"]*" pick all quoted arguments
        //   '[^']*' pick all quoted arguments
        //   [^\s"']+ pick all non-whitespace chars that are not quotes
        //   (-D[^\s"]*="[^"]*") picks all system properties with quoted values (e.g. -DHELLO="What Ho")
        //
        final Pattern p = Pattern.compile("(-D[^\\s\"]*=\"[^\"]*\")|[^\\s\"']+|\"[^\"]*\"|'[^']*'");
        final Matcher m = p.matcher(cmdline);
        while (m.find()) {
            final String systemProperty = m.group(1);
            if (systemProperty != null) {
                args.add(systemProperty.replaceAll("\"", ""));
            } else {
                args.add(m.group());
            }
        }
        getLogger().debug("Executing: " + args);
        // In manual mode the debug line above is the only output, and null is returned in place of
        // a process.
        if (!manual) {
            return Runtime.getRuntime().exec(
                (String[])args.toArray(new String[0]));
        }
        return null;
    }

    private String getUserDir() {
        // A trailing separator is dropped, so on Windows "C:\app\" becomes "C:\app" before
        // protectPath runs.
        String dir = settings.getUserDir();
        if ((dir != null) && dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return protectPath(dir);
    }

    /**
     * Each output pipe of the child is drained on its own thread, so the child cannot block
     * writing to a full pipe; error lines are logged as warnings and standard output lines as
     * info.
     */
    private void monitorStreams(final Process proc) {
        redirectStream("DocServer " + getIndex() + " Error Stream", proc.getErrorStream(), true);
        redirectStream("DocServer " + getIndex() + " Input Stream", proc.getInputStream(), false);
    }

    private void redirectStream(final String type, final InputStream in, final boolean error) {
        if (type == null) {
            throw new IllegalArgumentException("Redirect type is null");
        }
        if (in == null) {
            throw new IllegalArgumentException("Input stream is null");
        }
        final PrintStream printStream = error? System.err : System.out;
        new Thread(type) {
            @Override
            public void run() {
                try {
                    final JVueLogger procLogger = JVueLogger.getJVueLogger(
                        "com.melsanor.jvueserver.document.native");
                    final PrintWriter writer = new PrintWriter(printStream);
                    final InputStreamReader inputSource = new InputStreamReader(in);
                    final BufferedReader inputReader = new BufferedReader(inputSource);
                    String line = null;
                    while ((line = inputReader.readLine()) != null) {
                        if (error) {
                            procLogger.warn("DocServer " + getIndex() + " : " + line);
                        } else {
                            procLogger.info("DocServer " + getIndex() + " : " + line);
                        }
                    }
                } catch (IOException ex) {
                    getLogger().error("Unexpecetd exception in redirect thread", ex);
                }
            }
        }.start();
    }

    /**
     * Null becomes an empty string. On non-Unix systems a path with a space and no quote is
     * wrapped in quotes, so C:\Program Files\Java becomes "C:\Program Files\Java".
     */
    private static final String protectPath(final String path) {
        if (path == null) {
            return "";
        } else if (!JavaVendor.isUnix() && (path.indexOf(" ") >= 0) && (path.indexOf("\"") < 0)) {
            return "\"" + path + "\"";
        }
        return path;
    }

    /**
     * Added only after a successful connect. It sets shuttingDown under processLock so the
     * monitoring loop won't relaunch the child once the hook has asked it to stop.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(
            "DocServer " + index + " Shutdown Hook") {
                @Override
                public void run() {
                    synchronized (getProcessLock()) {
                        setShuttingDown(true);
                        shutdownProcess();
                    }
                }
            });
    }

    /**
     * Snapshots control and process, then asks the control to shut down. It waits up to 15 s on
     * processLock, which the wait releases so the monitoring thread can clear process and notify.
     * process is compared by reference with the snapshot: if it is still the same object, the
     * child is destroyed.
     */
    public final void shutdownProcess() {
        synchronized (getProcessLock()) {
            final JVcetControl control = vcetControl;
            final Process proc = process;
            if (control != null) {
                try {
                    control.shutDown();
                } catch (Exception ex) {
                    getLogger().error(
                        "Unexpected error in JVcetControl.shutDown()", ex);
                }
            }
            if (process == proc) {
                try {
                    getProcessLock().wait(15000L);
                } catch (InterruptedException ex) {
                    getLogger().debug("Wait for doc server shut down interrupted", ex);
                }
            }
            if (process == proc) {
                getLogger().info(
                    "DocServer " + index + " did not shut down in"
                        + " given amount of time, destroying process");
                // no process exists when the server was started manually
                if (process != null) {
                    process.destroy();
                }
            } else {
                getLogger().info(
                    "DocServer " + index + " shut down normally");
            }
        }
    }

    public int getLoad() {
        return this.load;
    }

    /**
     * Broadcasts code 1 with the load as an Integer, the same shape the status listener reads back
     * into setLoad.
     */
    public  void setLoad(final int load) {
        this.load = load;
        getLogger().debug("DocServer " + index + " load: " + load);
        if (processManager) {
            final ServerEvent event = new ServerEvent(1,
                1, hostName, new Integer(load));
            getEventBroadcaster().notifyListeners(event);
        }
    }

    @Override
    public void onLoad(final int load) {
        setLoad(load);
    }

    @Override
    public void onShutDown() {}

    public String getProcessID() {
        return processId;
    }

    public String getHostName() {
        return hostName;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isProcessManager() {
        return processManager;
    }

    /**
     * Runs under stateLock so setState and disconnect cannot interleave. If the lookup returns
     * null the state is left unchanged. If fetching the process ID fails, the error is logged and
     * the proxy still reports state 12 with processId left as it was.
     */
    public void connect() {
        synchronized (getStateLock()) {
            vcetControl = DocServer.lookup(hostName);
            if (vcetControl != null) {
                try {
                    processId = vcetControl.getProcessID();
                } catch (Exception ex) {
                    getLogger().error(
                        "Failed to get process ID for DocServer @ " + hostName, ex);
                }
                getLogger().info("Successfully connected to " + hostName);
                setState(12);
            }
        }
    }

    /**
     * vcetControl is cleared under stateLock; setLoad runs after the lock is released and
     * broadcasts a load of 0.
     */
    public void disconnect() {
        synchronized (getStateLock()) {
            vcetControl = null;
            setState(10);
        }
        setLoad(0);
    }

    /**
     * Holds stateLock so vcetControl cannot be replaced by connect or cleared by disconnect
     * mid-call; remote failures are logged and not thrown to the caller.
     */
    public void destroyControls(final String id) {
        synchronized (getStateLock()) {
            if (vcetControl != null) {
                try {
                    vcetControl.destroyControls(id);
                } catch (Exception ex) {
                    getLogger().error("Failed to cleanup remote control", ex);
                }
            }
        }
    }
}
