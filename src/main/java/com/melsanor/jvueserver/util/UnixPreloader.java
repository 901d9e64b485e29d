/*
 * Prepares the Unix native runtime: it starts a virtual X server (Xvfb), builds a per-process WINE
 * configuration directory, then loads the UnixLauncher library and passes it the display number
 * and directory path. load runs these steps in a fixed order: the shutdown hook first, then Xvfb,
 * then WINE setup, then native init. The processes array and the shuttingDown flag are shared
 * between the watcher threads started by waitFor and the shutdown hook. A watched process that
 * ends while shutdown has not begun makes the JVM exit. The hook sets the flag first, so its own
 * stopping of processes does not trigger that exit. Every child process has its stdout and stderr
 * drained into the log by separate threads.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UnixPreloader implements Preloader {

    /**
     * Fallback security policy locations, tried in this order by getValidFile after the
     * xvfb.policy setting and the XVFB_SECURITY_POLICY environment variable; the first path that
     * exists is used.
     */
    private static final String[] securityPolicyPaths = { "/usr/lib/xserver/SecurityPolicy",
            "/usr/lib64/xserver/SecurityPolicy", "/etc/X11/xserver/SecurityPolicy" };

    /**
     * Fallback color map locations, searched the same way after xvfb.colormap and XVFB_COLOR_MAP.
     */
    private static final String[] colorMapPaths = { "/usr/share/X11/rgb.txt", "/usr/X11R6/lib/X11/rgb.txt" };

    private static final String[] wineRootDirs = { "../config", "~/.wine" };

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.configuration");

    private static final int retryLimit = 10;

    private static final int timeoutMillis = 5000;

    // slot 0 holds the Xvfb process, slot 1 the WINE process
    private final Process[] processes = { null, null };

    /**
     * Guards the setting of shuttingDown; the shutdown hook takes it before flagging shutdown.
     */
    private final Object processLock = new Object();

    // set by the shutdown hook with processLock held
    private boolean shuttingDown = false;

    /**
     * Starts Xvfb, prepares the WINE configuration directory and then loads and initializes the native launcher.
     *
     * @param settings Properties for configuration
     *
     * @throws InstantiationException if there is a problem running WINE or launching the server.
     */
    @Override
    public void load(JVueSettings settings) throws Exception {
        // install shutdown hook
        addShutdownHook(settings);

        // Xvfb has to be running before native init, which receives its display number.
        int display = startXvfb(settings);

        // Returns the absolute path of the per-process WINE directory, which becomes the winePath
        // argument of init.
        String winePrefix = startWineServer(settings);

        try {
            // Any Throwable from loading the library or from init, including a link error when
            // UnixLauncher is not on the library path, is logged and turned into an
            // InstantiationException.
            System.loadLibrary("UnixLauncher");
            init(display, winePrefix);
        } catch (Throwable t) {
            UnixPreloader.logger.error("Failed to load Unix loader, aborting initialization", t);
            throw new InstantiationException("Unix loader can not continue without initializing WINE, "
                    + "Verify your configuration and dependent packages.");
        }
    }

    public native void init(int display, String winePath);

    private final int getXvfbDisplay(JVueSettings settings) {
        // Each server process gets its own display, the xvfb.display base (default 909) plus the
        // process index; for example, index 2 gives display 911.
        return settings.getIntegerProperty("xvfb.display", 909) + settings.getProcessIndex();
    }

    private final String getXvfbExec(JVueSettings settings) {
        // The same executable name is used to start Xvfb and to build the pkill pattern, so both
        // commands match the same process.
        return settings.getStringProperty("xvfb.process", "Xvfb");
    }

    private final int startXvfb(JVueSettings settings) throws InstantiationException {
        String xvfb_new = settings.getStringProperty("xvfb.new", "0");
        UnixPreloader.logger.info("xvfb.new = " + xvfb_new);

        // xvfb.new = 1 starts Xvfb without the security policy and color map arguments.
        boolean newXvfb = xvfb_new.equals("1");

        // A security policy file is only required for the old Xvfb.
        String securityPolicy = getValidFile(settings, "xvfb.policy", "XVFB_SECURITY_POLICY", securityPolicyPaths);

        // Only the old command line passes -sp, so a missing policy file is fatal only when
        // xvfb.new is not "1".
        if (!newXvfb && null == securityPolicy) {
            throw new InstantiationException("Can not initialize Xvfb without a policy file");
        }

        // A color map file is required in both modes, even though only the old command line passes
        // it with -co.
        String colorMap = getValidFile(settings, "xvfb.colormap", "XVFB_COLOR_MAP", UnixPreloader.colorMapPaths);
        if (null == colorMap) {
            throw new InstantiationException("Can not initialize Xvfb withtout a valid color map file");

        }

        int display = getXvfbDisplay(settings);

        // Get the name of the new executable that will be used as the Xvfb server.
        String xvfb_exec = getXvfbExec(settings);

        String xvfb_args = settings.getStringProperty("xvfb.args",
                "-nolisten tcp -cc 4 -screen 0 1280x1024x24 -pixdepths 1 8 15 16 24 32");
        try {

            // Pattern such as "Xvfb :909"; pkill -f matches it against full command lines, so a
            // server left on this display by an earlier run is stopped before a new one binds it.
            String fullExec = xvfb_exec + " :" + display;

            String[] command = { "pkill", "-f", fullExec };

            String[] command2 = { "pgrep", "-l", "-f", fullExec };

            UnixPreloader.logger.debug("Killing previously started version of Xvfb with " + command[0]);
            // The array form runs pkill without a shell, and its exit status is not checked, so
            // finding nothing to kill is not an error.
            Process p = (Runtime.getRuntime()).exec(command);

            // Show any errors or warnings
            monitorStream("Xvfb killer", p, false);
            monitorStream("Xvfb killer", p, true);

            // Block until the kill command has finished, then give the old server time to go away.
            p.waitFor();
            // A fixed two-second pause after pkill returns gives the old server time to release
            // the display.
            Thread.sleep(2000L);
        } catch (IOException e1) {
            // A failed or interrupted kill is only logged, and startup goes on to launch Xvfb
            // anyway.
            UnixPreloader.logger.warn("Failed to kill Xvfb process", e1);
        } catch (InterruptedException e2) {
            UnixPreloader.logger.warn("Interrupted while killing Xvfb", e2);
        }

        String xvfb = null;
        if (!newXvfb) {
            // Old-style example: "Xvfb :909 -sp <policy> -co <colormap> -nolisten tcp -cc 4 ...",
            // with the extra arguments taken from xvfb.args.
            xvfb = xvfb_exec + " :" + display + " -sp " + securityPolicy + " -co " + colorMap + " " + xvfb_args;
        } else {
            xvfb = xvfb_exec + " :" + display + " " + xvfb_args;
        }

        try {

            Process process = (Runtime.getRuntime()).exec(xvfb);

            // Slot 0 is where the shutdown hook looks for the Xvfb process.
            processes[0] = process;

            // From here on, if Xvfb exits before shutdown has started, the watcher thread ends the
            // JVM.
            monitorAndShutdownOnExit("Xvfb." + display, 0, process);

        } catch (IOException e) {
            UnixPreloader.logger.error("Failed to start Xvfb process", e);
            throw new InstantiationException("Unable to start Xvfb");
        }

        return display;
    }

    private final String startWineServer(JVueSettings settings) throws InstantiationException {

        // Passing null defaults means only the wine.config.dir setting and the WINEPREFIX variable
        // are tried, and the result must be an existing directory.
        String configSourceDir = getValidFile(settings, "wine.config.dir", "WINEPREFIX", null);

        if (null == configSourceDir || !(new File(configSourceDir)).isDirectory()) {
            UnixPreloader.logger.error("No WINE or invalid configuration directory specified");
            throw new InstantiationException("Unable to start WINE. DIR error.");
        }

        UnixPreloader.logger.info("Using " + configSourceDir + " as WINE root");

        // The template file sits directly in the WINE root; its name defaults to jvuew_config.
        File configSourceTemplate = new File(new File(configSourceDir),
                settings.getStringProperty("wine.config.file", "jvuew_config"));

        if (configSourceTemplate.exists() == false) {
            UnixPreloader.logger.error("Invalid WINE configuration file " + configSourceTemplate);
            throw new InstantiationException("Unable to start WINE. FILE error.");
        }

        // Each process index gets its own subdirectory of the root, for example <root>/0, so
        // parallel servers do not share WINE state.
        File configSourceDestDir = new File(new File(configSourceDir), "" + settings.getProcessIndex());

        // Three steps run in order: remove any earlier copy of the subdirectory, recreate it, and
        // copy the template in as "config"; Runtime.exec(String) splits each string on whitespace
        // and runs it without a shell.
        String[] winePrep = new String[] { "rm -rf " + configSourceDestDir.getAbsolutePath(),

        "mkdir -p " + configSourceDestDir.getAbsolutePath(),

        "cp " + configSourceTemplate.getAbsolutePath() + " " + configSourceDestDir + File.separator + "config", };

        Process p;
        for (int i = 0; i < winePrep.length; ++i) {
            try {
                UnixPreloader.logger.debug("Executing " + winePrep[i]);
                p = (Runtime.getRuntime()).exec(winePrep[i]);

                // Shows any errors or warnings
                monitorStream("WINE setup", p, false);
                monitorStream("WINE setup", p, true);

                // Every step must exit with 0; a nonzero status, an I/O failure or an interrupt
                // aborts startup before the later steps run.
                int exitVal = p.waitFor();
                if (exitVal != 0) {
                    UnixPreloader.logger.error("WINE cleanup code returned " + exitVal + " instead of 0.");
                    throw new InstantiationException("WINE cleanup failed");
                }
            } catch (IOException e) {
                UnixPreloader.logger.error("Failed to execute WINE cleanup script.", e);
                throw new InstantiationException("Wine cleanup and configuration failed");
            } catch (InterruptedException e) {
                UnixPreloader.logger.error("Failed to finish WINE startup script.", e);
                throw new InstantiationException("Wine cleanup and configuration failed");
            }
        }

        return configSourceDestDir.getAbsolutePath();
    }

    /**
     * Candidates are checked in this order: the setting value, the environment variable, then the
     * defaults, which are copied in from index 2 so that slots 0 and 1 stay free. The first
     * non-null path that exists is returned, or null if none does.
     */
    private final String getValidFile(JVueSettings settings, String key, String envKey, String[] defaults) {

        String[] paths = null;
        if (null != defaults) {
            paths = new String[defaults.length + 2];
            System.arraycopy(defaults, 0, paths, 2, defaults.length);
        } else {
            paths = new String[2];
        }

        paths[0] = settings.getStringProperty(key, null);
        paths[1] = System.getenv().get(envKey);

        for (int i = 0; i < paths.length; ++i) {
            if (null != paths[i] && (new File(paths[i])).exists()) {
                return paths[i];
            }
        }
        return null;
    }

    /**
     * Returns an instance-specific lock object.
     *
     * @return an instance-specific lock object.
     */
    private Object getProcessLock() {
        return processLock;
    }

    /**
     * @return true iff shutdown has been initiated.
     */
    private boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Indicate that shutdown has started - only to be called within a processLock.
     */
    private void setShuttingDown() {
        shuttingDown = true;
    }

    private void addShutdownHook(JVueSettings settings) {
        final int index = settings.getProcessIndex();
        settings.getPrimaryRMIPort();
        // The hook is registered before any child is started, so processes launched later are
        // still stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread("WINE " + index + " Shutdown Hook") {
            @Override
            public void run() {
                // If the hook has already started shutdown, it returns without doing anything.
                if (isShuttingDown()) {
                    UnixPreloader.logger.info("Shutdown already called");
                    return;
                }

                synchronized (getProcessLock()) {
                    // The flag is set before any process is stopped, so a watcher thread that sees
                    // its process end does not call System.exit during shutdown.
                    setShuttingDown();
                }

                // Each slot is cleared before its process is stopped; WINE is handled before Xvfb.
                Process p = processes[1];
                processes[1] = null;

                Process p2 = processes[0];
                processes[0] = null;

                shutdownProcess(settings, "WINE", p);
                shutdownProcess(settings, "Xvfb", p2);

            }
        });
    }

    private void monitorAndShutdownOnExit(String name, int index, Process p) {
        // Both streams are drained before the watcher thread starts to wait for the process.
        monitorStream(name, p, false);
        monitorStream(name, p, true);
        waitFor(name, index, p);
    }

    /**
     * Each stream is read on its own thread so that a child never stalls on a full pipe. Stdout
     * lines are logged at info and stderr lines at error, under a logger named after the process.
     * The thread ends when the stream ends.
     */
    private void monitorStream(String name, Process p, boolean stdout) {
        final String name_ = name;
        final String streamName = stdout ? "stdout" : "stderr";
        final InputStream stream = stdout ? p.getInputStream() : p.getErrorStream();
        final JVueLogger streamLogger = JVueLogger.getJVueLogger(name_);
        final boolean isStdout = stdout;
        final Process process = p;

        (new Thread(name_ + " " + streamName) {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (isStdout) {
                            streamLogger.info(line);
                        } else {
                            streamLogger.error(line);
                        }
                    }
                } catch (IOException ioe) {
                    // A read error stops this reader thread only; the process itself is left
                    // alone.
                    UnixPreloader.logger.warn("Stopped reading " + streamName + " for process " + process);
                }
            }
        }).start();

    }

    /**
     * Starts a thread that blocks until the process ends and clears its slot in the processes
     * array. Unless shutdown has begun, it then ends the JVM with status 201.
     */
    private final void waitFor(final String pName, final int index, final Process p) {

        final Process[] procs = processes;
        (new Thread(pName) {
            @Override
            public void run() {
                try {
                    int eval = p.waitFor();
                    UnixPreloader.logger.warn("Process " + pName + " exit code = " + eval);
                } catch (InterruptedException e) {
                    UnixPreloader.logger.warn("Interrupted wait for process " + p, e);
                }
                // The slot is cleared even when the wait was interrupted.
                procs[index] = null;

                if (!isShuttingDown()) {
                    UnixPreloader.logger.error("Process " + pName + " stopped, shutting down server.");
                    System.exit(201);
                }
            }
        }).start();
    }

    /**
     * Xvfb is not destroyed directly. A background bash job waits 30 seconds and then runs pkill
     * with the same "<exec> :<display>" pattern as startXvfb. Any other non-null process is
     * destroyed at once, and a null process is only logged.
     */
    private final void shutdownProcess(JVueSettings settings, String name, Process p) {
        if (null != p) {
            UnixPreloader.logger.info("Killing process for " + name + " = " + p);
            if ("Xvfb".equals(name)) {

                String exec = "(sleep 30 ; pkill -f \"" + getXvfbExec(settings) + " :" + getXvfbDisplay(settings)
                        + "\" ) &";

                // Kills Xvfb in the background after 30 seconds.
                final String[] KILL_XVFB = { "bash", "-c", exec };

                try {
                    // Running it through bash -c is what lets the trailing "&" put the
                    // sleep-and-kill in the background, so this call returns without waiting the
                    // 30 seconds.
                    Process p2 = (Runtime.getRuntime()).exec(KILL_XVFB);

                    monitorStream("Xvfb-killer", p2, false);
                    monitorStream("Xvfb-killer", p2, true);

                } catch (IOException e) {
                    UnixPreloader.logger.info("Failed to execute " + name + " killer");
                }

            } else {
                p.destroy();
            }
        } else {
            UnixPreloader.logger.info("No process for " + name);
        }
    }
}
