/*
 * Exports a remote API over RMI in which most document calls are forwarded to a VcetControlBridge,
 * serialized on one JNI lock and timed. Each such method runs prepare before taking the lock, then
 * preProcess, the bridge call, and postProcess in a finally block, so lock-wait time, run time and
 * the hang monitor's state are updated even when the call throws. Open-document records keyed by
 * context handle, server-wide timing figures and pending creations sit behind a separate stats
 * lock, and the open-plus-pending count is reported to a ControlListener as the server's load. A
 * dedicated worker thread runs the bridge's loop, restarting it after errors until a daily crash
 * limit is reached and then shutting the server down. A Swing timer, restarted around each call,
 * logs a warning and may call a configured handler when a call runs past a timeout.
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.core.AttributeData;
import com.melsanor.core.BandListData;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.EntityListData;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.io.VueBaOutputStream;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.Diagnostics;
import com.melsanor.jvueserver.util.DocServerCallbackHandler;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.UserProfile;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.swing.Timer;

/**
 * This is the core server-side implementation of the VCET API.  It runs within
 * the DocServer process and exports the API over RMI.  All native calls are
 * serialized on a single JNI lock.
 */

class JVcetControlImpl extends UnicastRemoteObject implements JVcetControl {

    /**
     * Static so the worker thread and the nested monitor class can reach it through getLogger; the
     * monitor writes its own setup messages to a separate management logger instead.
     */
    private static final JVueLogger logger =
            JVueLogger.getJVueLogger("com.melsanor.jvueserver.document");

    /**
     * Every document operation below goes through this bridge. Most calls happen inside
     * synchronized(getLock()); runVcetThread on the worker, fileCancelCurrentTask,
     * fileGetPartialResults and the memory query in getDocServerStats are called without that
     * lock.
     */
    private final VcetControlBridge m_ctl;
    /**
     * Holds the open-document records keyed by context handle plus the server-wide blocked, exec
     * and crash figures; every read and write in this class happens while holding m_statsLock, and
     * getDocServerStats hands out copies rather than this object.
     */
    private final DocServerStats m_docServerStats;
    /**
     * Long handle to Task entries for runs of execLengthyTask; it is guarded by its own monitor so
     * cancelCurrentTask and getPartialResults can reach a running task while execLengthyTask holds
     * the JNI lock.
     */
    private final Map m_tasks = new HashMap();
    /**
     * Receives onLoad whenever the load changes and onShutDown from shutDown; notifyLoad skips the
     * call when it is null.
     */
    private ControlListener m_listener;
    /**
     * Directory in which generateProfileFile creates one profile file per created control.
     */
    private final String m_userDir;
    /**
     * Next reservation key; seeded with the current time and post-incremented under the stats lock
     * in createControl, so two creations running at once never share a key.
     */
    private long m_runningReservedID = System.currentTimeMillis();
    /**
     * Reservation key to user id for controls whose native creation is still running; getLoad
     * counts these, so a server busy creating a control already reports the higher load.
     */
    private final Map m_reservedContexts = new HashMap();
    /**
     * Times, as Long milliseconds, of crashes the worker recovered from; getCrashCount drops
     * entries older than a day before counting.
     */
    private final ArrayList m_crashLog = new ArrayList();
    /**
     * Set at the start of shutDown; the worker thread checks it after leaving its loop and calls
     * shutDown itself only when no shutdown has begun.
     */
    private boolean m_shuttingDown = false;
    /**
     * Hang monitor, null until init is called; until then preProcess, postProcess and shutDown
     * skip it, so no timeout warnings are produced.
     */
    private JVcetControlMonitor m_monitor = null;

    /**
     * Single lock around native calls: while one thread holds it, every other wrapper waits in
     * synchronized(getLock()), and that wait is what preProcess records as blocked time. The same
     * object is handed to JVueSettings; the toString override only gives it a readable name when
     * printed.
     */
    private final Object m_jniLock = new Object() {
        @Override
        public String toString() {
            return "JNI Access Lock";
        }
    };
    /**
     * Guards m_docServerStats, m_reservedContexts and the monitor's start and stop. Where both
     * locks are held, as in preProcess, postProcess and fileInfoEx, this one is taken inside
     * m_jniLock and in this class never the other way round, which is why destroyControls copies
     * its handle list before calling destroyControl.
     */
    private final Object m_statsLock = new Object() {
        @Override
        public String toString() {
            return "DocServer Stats Lock";
        }
    };

    private static final boolean DEBUG = false;

    /**
     * Allocates 1 MB byte arrays, at most 450, keeping each referenced from memBlock so none can
     * be collected before the method returns. For example, if the heap runs out on the 301st
     * allocation, the loop stops, logs "Allocated 300 byte arrays" and then the figures from
     * getAvailableMemory.
     */
    private void testMemory() {
        final int MB = 1024*1024;
        final int MAX = 450;
        Object[] memBlock = new Object[MAX];

        int count = 0;

        // allocate 1 MB blocks until the limit or the first OutOfMemoryError
        while (count < MAX) {
            try {
                memBlock[count] = new byte[MB];
                count++;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                break;
            }
        }

        getLogger().info("Allocated " + count + " byte arrays");

        getAvailableMemory();
    }

    /**
     * Estimates how many more bytes the heap could still hand out. Example: with max 1,024 MB,
     * total 512 MB and free 100 MB the result is (1,024 − 512) + 100 − 51.2 = 560.8 MB.
     */
    private long getAvailableMemory() {

        Runtime rt = Runtime.getRuntime();

        // The maximum amount of memory that the virtual machine will attempt
        // to use.  If there is no inherent limit then the value
        // Long.MAX_VALUE will be returned.

        final long max = rt.maxMemory();

        // Returns the total amount of memory currently available for current
        // and future objects, measured in bytes

        final long total = rt.totalMemory();

        // The amount of free memory within the current total memory

        final long free = rt.freeMemory();

        // Logged in whole kilobytes by integer division, while the return value stays in bytes.
        getLogger().info("max: " + max / 1024 + ", total: " + total / 1024 +
                        ", free: " + free / 1024);

        // unallocated plus free memory, keeping 5% of the maximum in reserve
        return (max - total) + free - max / 20L;
    }

    /**
     * Creates a new control implementation and starts the VCET thread.
     *
     * @param listener     callback notified of load changes and shutdown
     * @param userTempDir  directory in which temporary profile files are created
     *
     * @throws java.rmi.RemoteException  if the object cannot be exported
     */

    public JVcetControlImpl(ControlListener listener, String userTempDir)
            throws RemoteException {

        // Fields are assigned before startVcetThread because the worker starts at once and reads
        // m_ctl and, after an error, m_docServerStats; the worker therefore runs before the
        // constructor has returned.
        m_ctl = new VcetControlBridge();
        // Capacity comes from getDocStatsSize, default 10.
        m_docServerStats = new DocServerStats(getDocStatsSize());
        m_listener = listener;
        m_userDir = userTempDir;

        startVcetThread();

        JVueSettings.setJNILock(getLock());
    }

    /**
     * Creates the hang monitor on the first call only, so later calls keep the first settings;
     * operations run before this are not watched for hangs.
     */
    void init(JVueSettings settings) {
        if (m_monitor == null) {
            m_monitor = new JVcetControlMonitor(settings);
        }
    }

    static JVueLogger getLogger() {
        return logger;
    }

    private Object getLock() {
        return m_jniLock;
    }

    private Object getStatsLock() {
        return m_statsLock;
    }

    /**
     * Every caller in this class invokes it while holding the stats lock, so the load passed to
     * onLoad matches the counters at that moment, and a slow listener delays every preProcess and
     * postProcess waiting on the same lock.
     */
    private void notifyLoad() {
        if (m_listener != null) {
            m_listener.onLoad(getLoad());
        }
    }

    /**
     * Current load of this server.
     * @return number of open documents plus controls being created
     */

    public int getLoad() {
        // Example: with three open documents and one createControl still inside its native call
        // the load is 4; when that creation succeeds the reservation turns into an open document
        // and the load stays 4.
        synchronized (getStatsLock()) {
            return m_docServerStats.getOpenDocCount() + m_reservedContexts.size();
        }
    }

    @Override
    public String getHostName() throws RemoteException, VueRemoteException {

        // Both system properties must be set; with jvueserver.hostname=hostA and
        // jvueserver.rmiport=1099 the result is hostA:1099, otherwise null.
        String hostname = System.getProperty("jvueserver.hostname");
        String rmiPort = System.getProperty("jvueserver.rmiport");

        if (hostname != null && rmiPort != null) {
            return hostname + ":" + rmiPort;
        } else {
            return null;
        }
    }

    /**
     * API method for retrieving the name of the running JVM process
     */

    @Override
    public String getProcessID() throws RemoteException, VueRemoteException {
        // The runtime name's format is not fixed by the platform; common JVMs report it as
        // pid@hostname.
        RuntimeMXBean runtimeMBean = ManagementFactory.getRuntimeMXBean();
        return runtimeMBean.getName();
    }

    /**
     * Convenience wrapper method that allocates runtime stats
     * @param methodName    Name of executed method
     * @return new runtime stats object
     */

    private RuntimeContext prepare(long vcetContextHandle, String methodName) {
        // Most wrappers use this form with an empty method name, so they write no Exec log lines
        // and a hang warning for them shows an empty Method field.
        return prepare(vcetContextHandle, methodName, false);
    }

    /**
     * Allocates runtime stats and initializes it with method start time
     * @param methodName    Name of executed method
     * @param isLoggingEnabled true to log the execution of the method
     * @return new runtime stats object
     */

    private RuntimeContext prepare(long vcetContextHandle, String methodName,
                                         boolean isLoggingEnabled) {
        // The method start time is taken here, before the caller enters synchronized(getLock()),
        // so preProcess can later measure how long the call waited for the lock; calling it inside
        // the lock would always record zero wait.
        RuntimeContext runtimeContext = new RuntimeContext(vcetContextHandle,
                                                        methodName, isLoggingEnabled);
        runtimeContext.recordMethodStartTime();
        return runtimeContext;
    }

    /**
     * Called while holding the JNI lock right before executing an API method.
     * Records the time spent waiting for the lock and restarts the hang
     * monitor.
     *
     * @param runtimeContext context of the executed method
     *
     */

    private void preProcess(RuntimeContext runtimeContext) {

        // The exec start time is recorded first and its distance from the method start is the
        // wait. Example: method start 1,000 ms and exec start 1,250 ms give time = 250, added to
        // the document's blocked total and logged as ", blocked time: 250" because it exceeds 10.
        runtimeContext.recordExecStartTime();

        long startMethodTime = runtimeContext.getMethodStartTime();
        long startExecTime = runtimeContext.getExecStartTime();
        long time = startExecTime - startMethodTime;

        DocStats docStats;

        synchronized (getStatsLock()) {

            m_docServerStats.setLastRuntimeContext(runtimeContext);

            m_docServerStats.updateBlockedTime(startMethodTime, startExecTime);

            // Null when no open document is registered under the handle; then only the server-wide
            // totals change and no MDC keys are set below.
            docStats = m_docServerStats.getOpenDoc(runtimeContext.getVcetContextHandle());

            if (docStats != null) {
                docStats.incTotalBlockedTime(time);
                docStats.updateLastAccessTime();
            }

            // m_monitor is read into a local once, since init assigns it from another thread
            // without this lock.
            JVcetControlMonitor monitor = m_monitor;

            if (monitor != null) {
                monitor.setRuntimeContext(runtimeContext);
                // The timer restarts at every call, so each operation gets a full timeout measured
                // from its own start rather than from an earlier call.
                monitor.restartTimer();
            }
        }

        // The diagnostic MDC keys are set only when this method is logged and a document record
        // exists; postProcess removes them under the same logging condition.
        if (runtimeContext.isLoggingEnabled() &&
            getLogger().isInfoEnabled()) {
            if (docStats != null) {
                JVueLogger.putMDC("DocServer", ""+getProcessIndex());
                JVueLogger.putMDC("User", docStats.getUserName());
                JVueLogger.putMDC("Document", docStats.getDocID().getShortDocName());
            }

            getLogger().info("Exec " + runtimeContext.getMethodName() +
                            (time > 10 ? ", blocked time: " + time : ""));
        }
    }

    /**
     * Called while holding the JNI lock right after executing an API method
     *
     * @param runtimeContext context of the executed method
     *
     */

    private void postProcess(RuntimeContext runtimeContext) {
        // Runs from the callers' finally blocks, so it also runs when the bridge throws. Example:
        // exec start 5,000 ms and end 5,600 ms add 600 ms to the document's processed time and to
        // the server's exec figures.
        runtimeContext.recordExecEndTime();
        long startExecTime = runtimeContext.getExecStartTime();
        long endExecTime = runtimeContext.getExecEndTime();

        long execTime = endExecTime - startExecTime;
        synchronized (getStatsLock()) {
            m_docServerStats.updateExecTime(startExecTime, endExecTime);

            DocStats docStats = m_docServerStats.getOpenDoc(
                    runtimeContext.getVcetContextHandle());

            if (docStats != null) {
                docStats.incTotalProcessedTime(execTime);
                docStats.updateLastAccessTime();
            }

            JVcetControlMonitor monitor = m_monitor;

            if (monitor != null) {
                // Stopping the timer and clearing the context together means a tick that still
                // fires finds no context and returns without a warning.
                monitor.stopTimer();
                monitor.setRuntimeContext(null);
            }
        }

        if (runtimeContext.isLoggingEnabled() && getLogger().isInfoEnabled()) {
            getLogger().info("Exec " + runtimeContext.getMethodName() +
                            ", time: " + execTime);

            // Clears the per-call MDC keys so later log lines on this RMI thread carry no user or
            // document from this call.
            JVueLogger.removeMDC("DocServer");
            JVueLogger.removeMDC("User");
            JVueLogger.removeMDC("Document");
        }
    }

    /**
     * Starts the VCET thread.  After an unexpected error the thread is
     * restarted until the allowed number of crashes per day is exceeded,
     * then the server is shut down.
     */

    private void startVcetThread() {

        // The worker keeps calling m_ctl.runVcetThread; a normal return simply starts it again,
        // and only a ThreadDeath or too many errors end the loop.
        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                JVueLogger.putMDC("DocServer", ""+getProcessIndex());

                for (;;) {
                    try {
                        m_ctl.runVcetThread();

                    } catch (ThreadDeath t) {
                        // ThreadDeath leaves the loop at once without counting as a crash and then
                        // falls through to the shutdown step below.
                        break;
                    } catch (Throwable t) {

                        DocStats docStats = null;

                        // A VcetException carries the handle of the context that failed, so the
                        // crash is blamed on that document and added to the crashed-documents
                        // list; other errors are logged without a document.
                        if (t instanceof VcetException) {
                            long vcetContextHandle = ((VcetException)t).getVcetContextHandle();

                            synchronized (getStatsLock()) {
                                docStats = m_docServerStats.getOpenDoc(vcetContextHandle);

                                if (docStats != null) {
                                    m_docServerStats.addCrashedDoc(docStats);
                                }
                            }
                        }

                        if (docStats != null) {
                            JVueLogger.putMDC("User", docStats.getUserName());
                            JVueLogger.putMDC("Document", docStats.getDocID().getShortDocName());
                        }

                        String msg = docStats != null ? "caused by " + docStats.getDocID() : "";

                        getLogger().error("Unexpected error in VCET thread " + msg, t);

                        JVueLogger.removeMDC("User");
                        JVueLogger.removeMDC("Document");

                        // Recovery limit, default 5, counted over the last 24 hours: the first
                        // five crashes in a day are recorded and the loop resumes; at the sixth,
                        // getCrashCount returns 5, which is not below 5, so the loop ends.
                        if (getCrashCount() < getNumRecoveryAttempts()) {
                            recordCrashTime();
                        } else {
                            getLogger().error("Number of errors in VCET " +
                                    "thread exceeded allowed limit.");

                            break;
                        }
                    }
                }

                // Starts a shutdown only if shutDown has not already begun, so a shutdown
                // requested from outside is not repeated by the worker.
                if (!m_shuttingDown) {
                    try {
                        shutDown();
                    } catch (Exception ex) {
                        getLogger().error(
                                "Unexpected error in shutDown()", ex);
                    }
                }

                JVueLogger.removeMDC("DocServer");
            }
        };

        ThreadGroup group = Thread.currentThread().getThreadGroup();

        // The property is in kilobytes; the default 2,048 becomes 2,097,152 bytes. The Thread
        // constructor treats this size as a hint that some platforms ignore.
        int stackSize = getStackSize() * 1024;

        final Thread vcetThread = new Thread(group, worker, "VCET Thread", stackSize);

        vcetThread.start();
    }

    /**
     * Keys are boxed Long values; Long compares by value, so a new Long for the same handle finds
     * the stored entry.
     */
    private Task getTask(long handle) {
        synchronized (m_tasks) {
            return (Task) m_tasks.get(new Long(handle));
        }
    }

    private void putTask(long handle, Object task) {
        synchronized (m_tasks) {
            m_tasks.put(new Long(handle), task);
        }
    }

    private Task removeTask(long handle) {
        synchronized (m_tasks) {
            return (Task) m_tasks.remove(new Long(handle));
        }
    }

    @Override
    public void cancelCurrentTask(long handle) throws RemoteException, VueRemoteException {
        // A lengthy task started by execLengthyTask is cancelled here; any other goes to the engine.
        Task task = getTask(handle);
        // Taking no JNI lock here is what lets a cancel reach execLengthyTask, which keeps that
        // lock for its whole run.
        if (task != null) {
            task.cancel();
        } else {
            m_ctl.fileCancelCurrentTask(handle);
        }
    }

    @Override
    public TaskResults getPartialResults(long handle, Object user) throws RemoteException, VueRemoteException {
        Task task = getTask(handle);
        if (task != null) {
            // For a task from execLengthyTask the progress value is always 0.0 and the array holds
            // the results added so far; other handles are answered by the bridge together with the
            // user object.
            return new TaskResults(0.0, task.getResults());
        }
        return m_ctl.fileGetPartialResults(handle, user);
    }

    // simulated lengthy task: adds a partial result every interval until the
    // timeout expires or the task is canceled

    @Override
    public Object execLengthyTask(long handle, long timeoutMillis, long intervalMillis) throws RemoteException, VueRemoteException {
        // Holds the JNI lock for the whole run, so every other wrapper waits until it ends; it
        // skips preProcess and postProcess, so its time appears in no statistics and the hang
        // monitor is not started.
        synchronized (getLock()) {
            long now = System.currentTimeMillis();
            long lastTime = now;
            long startTime = now;

            Object results[] = null;

            long seed = 1L;

            Task task = new Task();

            // Registered before the loop so cancelCurrentTask and getPartialResults on other RMI
            // threads can find it by handle.
            putTask(handle, task);

            try {
                getLogger().debug("execLengthyTask");

                // Polls every 100 ms. Example: timeout 1,000 and interval 300 add result 1 at
                // about 400 ms and result 2 at about 800 ms, since a result is added only once
                // more than the interval has passed since the last one; the loop then ends near
                // 1,000 ms.
                while (now - startTime < timeoutMillis) {

                    if (task.isCanceled()) {

                        getLogger().debug("execLengthyTask - canceled");

                        break;
                    }

                    if (now - lastTime > intervalMillis) {
                        lastTime = now;

                        getLogger().debug("execLengthyTask - adding partial result: " + seed);

                        task.addResult(new Long(seed++));
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the run early, returning the results gathered so far.
                        break;
                    }

                    now = System.currentTimeMillis();
                }

                getLogger().debug("execLengthyTask - done");

            } finally {
                // Removing the task in finally means later cancels for this handle go to the
                // bridge, even if the loop threw.
                removeTask(handle);
            }

            results = task.getResults();

            return results;
        }
    }

    /**
     * Generates a diagnostics report for the server which includes recent
     * performance statistics along with the general system properties.
     *
     * @return  server statistics report
     * @throws RemoteException      if there is a failure to generate report
     * @throws VueRemoteException   melsanor-specific exception from server
     */
    @Override
    public StringBuffer getDiagnosticsReport(Tagger tagger)
            throws RemoteException, VueRemoteException {

        // The system report comes first and the server statistics second; the statistics come from
        // the snapshot built by getDocServerStats, not from the live object.
        StringBuffer sb = new StringBuffer();

        sb.append(Diagnostics.getReport(tagger));

        sb.append(getDocServerStats().toString(tagger));

        return sb;
    }

    /**
     * Returns a copy of the server statistics, including the private memory
     * usage and uptime of the DocServer process.
     *
     * @return  snapshot of the server statistics
     */
    @Override
    public DocServerStats getDocServerStats() throws RemoteException, VueRemoteException {
        DocServerStats results;

        synchronized (getStatsLock()) {
            // The copy is made under the stats lock so the caller gets a consistent snapshot;
            // memory and uptime are then set on the copy outside both locks.
            results = new DocServerStats(m_docServerStats);
        }

        results.setMemoryPrivateBytes(m_ctl.getMemoryPrivateBytes());
        results.setUptime(ManagementFactory.getRuntimeMXBean().getUptime());

        return results;
    }

    /**
     * Allocates a server-side control for a new document.
     *
     * @param docID             document ID info
     * @param userId            user ID info, keep track of user performance
     * @param clientHost        Clients host address
     * @param userProfile       User profile info
     *
     * @return VCET control handle, 0 if the control could not be created
     */

    @Override
    public long createControl(DocID docID, String userId, String clientHost, UserProfile userProfile)
            throws RemoteException, VueRemoteException {

        // Reservation, load notification, profile file and DocStats are all created in one
        // stats-lock block, so the higher load is visible before the slow native creation starts;
        // the profile file's I/O also runs under that lock.
        Long reserved;
        String profileFile;
        DocStats docStats;

        synchronized (getStatsLock()) {
            reserved = new Long(m_runningReservedID++);
            m_reservedContexts.put(reserved, userId);
            notifyLoad();

            profileFile = generateProfileFile(userProfile);

            docStats = new DocStats(docID, userId, clientHost, profileFile);
        }

        long vcetContextHandle = 0;

        // First access time is stamped before waiting for the JNI lock, so it includes that wait.
        docStats.updateFirstAccessTime();

        try {
            // Handle 0 and an empty name: no context exists yet, so preProcess finds no document
            // record and writes no log line.
            RuntimeContext runtimeContext = prepare(0, "");
            synchronized (getLock()) {
                preProcess(runtimeContext);
                try {
                    // If the bridge throws, vcetContextHandle stays 0 and the outer finally treats
                    // it as a failed creation before the exception propagates.
                    vcetContextHandle = m_ctl.createVcetControl(profileFile);
                } finally {
                    postProcess(runtimeContext);
                }
            }
        } finally {

            // Example: load 2 before the call, 3 once reserved. On success the reservation is
            // swapped for an open document, so the load stays 3 and no new notification is sent;
            // on a 0 handle or an exception only the reservation goes and the listener is told the
            // load is back to 2.
            synchronized (getStatsLock()) {
                m_reservedContexts.remove(reserved);

                // if the control was created successfully add it to the
                // open documents

                if (vcetContextHandle != 0L) {
                    m_docServerStats.putOpenDoc(vcetContextHandle, docStats);
                } else {
                    // the reservation was dropped, notify the changed load
                    notifyLoad();
                }
            }
        }


        return vcetContextHandle;
    }

    /**
     * Falls back to 0 when unset or not a number; the index tags the worker's log context and,
     * when above 0, the profile file names.
     */
    private int getProcessIndex() {
        try {
            return Integer.parseInt(System.getProperty("jvueserver.processIndex", "0"));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Number of crashes within 24 hours the worker recovers from; unset or non-numeric values fall
     * back to 5.
     */
    private int getNumRecoveryAttempts() {
        final int defaultNum = 5;

        try {
            return Integer.parseInt(System.getProperty("jvueserver.recovery.attempts", "" + defaultNum));
        } catch (NumberFormatException ex) {
            return defaultNum;
        }
    }

    /**
     * Worker thread stack size in kilobytes; 128*16 gives the default of 2,048.
     */
    private int getStackSize() {
        final int defaultNum = 128*16;

        try {
            return Integer.parseInt(System.getProperty("jvueserver.stack.size", "" + defaultNum));
        } catch (NumberFormatException ex) {
            return defaultNum;
        }
    }
    /**
     * Size passed to DocServerStats; falls back to 10 when unset or not a number.
     */
    private int getDocStatsSize() {
        final int defaultNum = 10;

        try {
            return Integer.parseInt(System.getProperty("jvueserver.diagnostics.docstats.size", "" + defaultNum));
        } catch (NumberFormatException ex) {
            return defaultNum;
        }
    }

    // Number of crashes recorded during the last 24 hours

    private int getCrashCount() {

        synchronized (m_crashLog) {
            // 86,400,000 ms back from now; only entries strictly older are removed, so a crash
            // exactly 24 hours old still counts.
            long timeThresh = System.currentTimeMillis() - 1000L * 60 * 60 * 24;

            for (Iterator iter = m_crashLog.iterator(); iter.hasNext();) {
                Long crashTime = (Long) iter.next();

                if (crashTime.longValue() < timeThresh) {
                    iter.remove();
                }
            }

            return m_crashLog.size();
        }
    }

    /**
     * Called only after getCrashCount has pruned the log and found it below the limit.
     */
    private void recordCrashTime() {
        synchronized (m_crashLog) {
            long curTime = System.currentTimeMillis();
            m_crashLog.add(new Long(curTime));
        }
    }

    private String generateProfileFile(UserProfile userProfile) {
        String tempext = ".tmp";
        // Names are the current time in milliseconds plus a suffix: with time T, process index 0
        // gives "T.tmp" and index 2 gives "T.2.tmp", so processes sharing m_userDir pick different
        // names.
        int processIndex = getProcessIndex();

        if (processIndex > 0) {
            tempext = "." + processIndex + tempext;
        }

        String filename;
        long time = System.currentTimeMillis();
        File file;

        // When a name is taken the time is bumped by one and tried again, so the loop ends at the
        // first name that does not exist.
        do {
            filename = "" + time + tempext;

            file = new File(m_userDir, filename);

            time++;

        } while (file.exists());

        try {
            file.createNewFile();

            // deleteOnExit removes the file when the JVM exits normally; destroyControl deletes it
            // earlier when the control is destroyed.
            file.deleteOnExit();

            userProfile.write(file);

        } catch (IOException ex) {
            // On an IOException the error is logged and the path is still returned, so
            // createControl goes ahead with whatever the file holds.
            getLogger().error("Failed to generate temp profile", ex);
        }

        return file.getPath();
    }

    /**
     * Clones the control of an open document.  The cloned handle shares the
     * document statistics of the parent handle.
     *
     * @param vcetContextHandle     parent JVCET handle
     *
     * @return cloned JVCET handle
     *
     * @throws com.melsanor.core.VueRemoteException if the parent handle is unknown
     */

    @Override
    public long cloneControl(long vcetContextHandle) throws RemoteException, VueRemoteException {

        DocStats docStats;

        synchronized (getStatsLock()) {
            // The parent must be a registered open document; otherwise the call fails before
            // reaching the native layer.
            docStats = m_docServerStats.getOpenDoc(vcetContextHandle);
        }

        if (docStats == null) {
            throw new VueRemoteException("Unknown context: " + vcetContextHandle);
        }

        long clonedHandle = 0;
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                clonedHandle = m_ctl.cloneVcetControl(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        synchronized(getStatsLock()) {
            // The clone is registered with the same DocStats object as its parent, so time and
            // access figures from either handle accumulate in one record; no reservation is made,
            // so the load is reported only after registration.
            m_docServerStats.putOpenDoc(clonedHandle, docStats);
            notifyLoad();
        }

        return clonedHandle;
    }

    @Override
    public void destroyControl(long vcetContextHandle)
        throws RemoteException, VueRemoteException {

        // The native control is destroyed first; if that throws, the open-document record and
        // profile file are left as they are and the exception propagates.
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.destroyVcetControl(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        synchronized(getStatsLock()) {
            // Because clones share their parent's DocStats, destroying any handle registered with
            // the record removes it and deletes the profile file named in it.
            DocStats docStats = m_docServerStats.removeOpenDoc(vcetContextHandle);

            if (docStats != null) {
                String path = docStats.getProfileFile();

                if (path != null) {
                    try {
                        File file = new File(path);

                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ex) {
                        getLogger().error("Failed to delete profile file", ex);
                    }
                }
            }

            // The load is reported even when the handle had no record.
            notifyLoad();
        }
    }

    @Override
    public void destroyControls(String remoteHost) throws RemoteException, VueRemoteException {
        List list;

        // The handles for that host are copied under the stats lock and destroyed afterwards; each
        // destroyControl takes the JNI lock, which must not be acquired while holding the stats
        // lock.
        synchronized (getStatsLock()) {
            list = m_docServerStats.getDocsFromRemoteHost(remoteHost);
        }

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Long handle = (Long)iter.next();
            destroyControl(handle.longValue());
        }
    }

    @Override
    public void shutDown() throws RemoteException {

        // Set first so the worker, if it later leaves its loop, does not call shutDown a second
        // time.
        m_shuttingDown = true;

        try {

            // Works on the snapshot from getDocServerStats; a VueRemoteException from it is only
            // logged and the shutdown continues.
            DocServerStats docServerStats = getDocServerStats();

            if (docServerStats.getOpenDocCount() > 0) {
                getLogger().error("Closing server with open document(s)\n" +
                                docServerStats.toString());
            }
        } catch (VueRemoteException ex) {
            getLogger().error("Shutdown can not verity for open documents, " +
                    "possible server crash");
        }

        // Stops the hang timer so no timeout warnings fire during teardown.
        JVcetControlMonitor monitor = m_monitor;

        if (monitor != null) {
            monitor.stopTimer();
            monitor.setRuntimeContext(null);
        }

        m_listener.onShutDown();
    }

    @Override
    public String fileOpen(long vcetContextHandle, String filename,
                        String openPassword, int fileType, char[] profile,
                        Map attributes, String path, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {

        String cacheID;

        // Logged under the name fileOpen; fileCreateMetafile, fileRender and fileGetDrawingInfo
        // also take a cacheID string like the one returned here.
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileOpen", true);

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                cacheID = m_ctl.fileOpen(vcetContextHandle, filename, openPassword,
                        fileType, profile, attributes, path, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return cacheID;
    }

    /**
     * Gzips the buffer in memory. close finishes the gzip stream and writes its trailer, so
     * toByteArray must be called after it.
     */
    private byte[] compress(byte[] buffer) throws VueRemoteException {

        // Only fileSetHighlight uses it; an IOException becomes a VueRemoteException carrying the
        // cause.
        try {

            VueBaOutputStream buf = new VueBaOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(buf);

            gout.write(buffer);
            gout.flush();
            gout.close();

            return buf.toByteArray();

        } catch (IOException ex) {
            throw new VueRemoteException("Exception while compressing stream", ex);
        }
    }

    /**
     * Pushes WIN_INIENTRY settings into an existing context; the profile file written by
     * createControl is not touched here.
     */
    @Override
    public void updateProfile(long vcetContextHandle, WIN_INIENTRY[] settings)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.updateProfile(vcetContextHandle, settings);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }


    /**
     * The resource array and EDrawingPath go to the bridge unchanged; this class keeps no copy of
     * them.
     */
    @Override
    public void updateResolvedResources(long vcetContextHandle,
                                        PAN_RESOURCEINFO[] resourcesArray,
                                        String EDrawingPath)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.updateResolvedResources(vcetContextHandle, resourcesArray, EDrawingPath);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * retv is assigned only if the bridge returns, so a throw skips the return yet still passes
     * through postProcess.
     */
    @Override
    public boolean fileIsMetafileAllowed(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileIsMetafileAllowed(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged as fileCreateMetafile, so its Exec lines and any hang warning name this method.
     */
    @Override
    public boolean fileCreateMetafile(long vcetContextHandle, String cacheID)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileCreateMetafile", true);
        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileCreateMetafile(vcetContextHandle, cacheID);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged; the Object from the bridge is returned as is, without the compression
     * fileSetHighlight applies.
     */
    @Override
    public Object fileRender(long vcetContextHandle, RenderOptions options,
                            int[] pages, String cacheID)
            throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileRender", true);
        Object retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileRender(vcetContextHandle, options, pages, cacheID);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * With an empty method name, a hang during this call shows a blank Method field in the
     * warning.
     */
    @Override
    public void enableExcessScroll(long vcetContextHandle, boolean flag)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.enableExcessScroll(vcetContextHandle, flag);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * filter and futureUse are passed through untouched.
     */
    @Override
    public Object fileGetGlobalAttributeInfo(long vcetContextHandle,
                                        String filter, Object futureUse)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        Object retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetGlobalAttributeInfo(vcetContextHandle, filter, futureUse);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Obtains file information from the specified vcet context.  When
     * measuring, the memory and time used by the first call are stored as
     * the loading memory and loading time of the document.
     *
     * @param vcetContextHandle     VCET context handle
     * @param measure               compute the memory usage? (SLOW)
     * @param futureUse             passed through to the VCET control
     * @param listener              progress listener
     * @return                      file information
     */

    @Override
    public PAN_CtlFileInfo fileInfoEx(long vcetContextHandle, boolean measure,
                        boolean futureUse,
                        TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        // Logging follows the measure flag, so only measured calls write Exec lines.
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileInfoEx", measure);
        PAN_CtlFileInfo retv;
        long startMem = 0;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            // The memory baseline is read after preProcess and inside the JNI lock, so no other
            // locked native call runs between it and the later reading.
            if (measure) {
                startMem = m_ctl.getMemoryPrivateBytes();
            }

            try {
                retv = m_ctl.fileInfoEx(vcetContextHandle, measure, futureUse, listener);
            } finally {
                postProcess(runtimeContext);
                // Measured in finally, so a failing call still records figures. Example: 200 MB
                // before and 260 MB after store 60 MB as loading memory, with the exec span
                // recorded by postProcess as loading time.
                if (measure) {
                    long endMem = m_ctl.getMemoryPrivateBytes() - startMem;

                    synchronized (getStatsLock()) {
                        DocStats docStats = m_docServerStats.getOpenDoc(
                                runtimeContext.getVcetContextHandle());
                        // -1 marks a document not yet measured, so only the first measured call
                        // per DocStats is kept.
                        if (docStats != null &&
                                docStats.getLoadingMemory() == -1) {
                            docStats.setLoadingMemory(endMem);
                            docStats.setLoadingTime(runtimeContext.getExecEndTime()
                                    -runtimeContext.getExecStartTime());
                        }
                    }
                }
            }
        }

        return retv;
    }

    /**
     * Nothing is cached in this class, so fileGetPage always asks the bridge for the current page.
     */
    @Override
    public void fileSetPage(long vcetContextHandle, int pageID, boolean sheet)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetPage(vcetContextHandle, pageID, sheet);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * The int from the bridge is returned only after postProcess has recorded the call.
     */
    @Override
    public int fileGetPage(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        int retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetPage(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns the bridge's array directly; this class neither copies nor inspects it.
     */
    @Override
    public PAN_RESOURCEINFO[] fileGetResourceInfoState(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_RESOURCEINFO[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetResourceInfoState(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Even short reads like this take the JNI lock, so they queue behind any long conversion
     * running for another document.
     */
    @Override
    public PAN_BOOKMARK[] fileGetBookmarks(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_BOOKMARK[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetBookmarks(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * A null from the bridge is passed on unchanged; there is no check here.
     */
    @Override
    public PAN_LINK[] fileGetLinks(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_LINK[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetLinks(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * printInfo is forwarded and the int[][] result comes back unchanged.
     */
    @Override
    public int[][] fileGetSpreadSheetDimensions(long vcetContextHandle,
                        PrintInfo printInfo)
            throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        int[][] retv;
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetSpreadSheetDimensions(vcetContextHandle, printInfo);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns an int of the same type fileSetBlock takes as ref.
     */
    @Override
    public int fileGetBlock(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        int retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetBlock(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * No caching here; each call reaches the bridge.
     */
    @Override
    public PAN_BLOCK[] fileGetBlocksNames(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_BLOCK[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetBlocksNames(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged as fileSetBlock and given a progress listener; the JNI lock is held until the bridge
     * returns, so calls for other documents wait.
     */
    @Override
    public void fileSetBlock(long vcetContextHandle, int ref,
                        TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileSetBlock", true);

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetBlock(vcetContextHandle, ref, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * fileRemoveEntityHighlight and fileClearEntityHighlight take the same lock, so the three
     * highlight calls never interleave.
     */
    @Override
    public void fileAddEntityHighlight(long vcetContextHandle,
                                        PAN_CtlShowEntity[] list)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileAddEntityHighlight(vcetContextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Takes the same PAN_CtlShowEntity list type as the add call; the list is not checked here.
     */
    @Override
    public void fileRemoveEntityHighlight(long vcetContextHandle,
                                            PAN_CtlShowEntity[] list)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileRemoveEntityHighlight(vcetContextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Needs only the handle; like the other highlight calls it returns nothing.
     */
    @Override
    public void fileClearEntityHighlight(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileClearEntityHighlight(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Returns PAN_VIEW entries, the same type fileSetView accepts as fileView.
     */
    @Override
    public PAN_VIEW[] fileGetViewsNames(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_VIEW[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetViewsNames(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged; the view object comes straight from the bridge.
     */
    @Override
    public PAN_VIEW fileGetView(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_VIEW retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetView(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns the same element type that fileSetViewportsState accepts.
     */
    @Override
    public PAN_VIEWPORT[] fileGetViewportsState(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_VIEWPORT[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetViewportsState(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * The viewport array goes to the bridge without validation in this class.
     */
    @Override
    public void fileSetViewportsState(long vcetContextHandle,
                                    PAN_VIEWPORT[] list)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetViewportsState(vcetContextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Returns the same element type that fileSetLayersState accepts.
     */
    @Override
    public PAN_LAYER[] fileGetLayersState(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_LAYER[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetLayersState(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }


    /**
     * The layer array is forwarded as received over RMI.
     */
    @Override
    public void fileSetLayersState(long vcetContextHandle,
                                PAN_LAYER[] list)
        throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetLayersState(vcetContextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Returns the same element type that fileSetXRefsState accepts.
     */
    @Override
    public PAN_XREF[] fileGetXRefsState(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_XREF[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetXRefsState(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Sets the state of the xrefs.
     *
     * @param vcetContextHandle
     * @param list
     * @throws RemoteException
     * @throws VueRemoteException
     */
    @Override
    public void fileSetXRefsState(long vcetContextHandle, PAN_XREF[] list)
            throws RemoteException, VueRemoteException {
        // Unlogged, so only the statistics record this call.
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetXRefsState(vcetContextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Logged as fileSetView with a progress listener; the view object and viewIndex are both
     * forwarded, and choosing between them is left to the bridge.
     */
    @Override
    public void fileSetView(long vcetContextHandle,
                                PAN_VIEW fileView,  int viewIndex,
                                TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileSetView", true);
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetView(vcetContextHandle, fileView, viewIndex, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * factor is passed unchecked.
     */
    @Override
    public void fileSetRotate(long vcetContextHandle, int factor)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetRotate(vcetContextHandle, factor);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * flipMode is passed unchecked.
     */
    @Override
    public void fileSetFlip(long vcetContextHandle, int flipMode)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetFlip(vcetContextHandle, flipMode);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * fileSetImageEx takes a description and a long in the same order as this call's argument and
     * result.
     */
    @Override
    public long fileGetImageEx(long vcetContextHandle, int description)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        long retv;
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetImageEx(vcetContextHandle, description);
            } finally {
                postProcess(runtimeContext);
            }
        }
        return retv;
    }

    /**
     * The long argument named retv is an input here, passed to the bridge with the description.
     */
    @Override
    public void fileSetImageEx(long vcetContextHandle, int description, long retv)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetImageEx(vcetContextHandle, description, retv);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Logged as fileSetTileMode, so slow tile-mode changes show up in the Exec lines.
     */
    @Override
    public void fileSetTileMode(long vcetContextHandle, int mode)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileSetTileMode", true);
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetTileMode(vcetContextHandle, mode);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * java.awt.Font is Serializable, so over RMI this arrives as a copy of the client's font;
     * logged as fileSetBaseFont.
     */
    @Override
    public void fileSetBaseFont(long vcetContextHandle, Font font)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileSetBaseFont", true);
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetBaseFont(vcetContextHandle, font);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * modes and enable go through unchanged; the meaning of the mode bits is left to the bridge.
     */
    @Override
    public void fileEnableModes(long vcetContextHandle, int modes, boolean enable)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileEnableModes(vcetContextHandle, modes, enable);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * options and dataSource go through unchanged.
     */
    @Override
    public void fileEnableOptions(long vcetContextHandle, int options, int dataSource)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileEnableOptions(vcetContextHandle, options, dataSource);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * The returned PAN_CtlSearchInfo is whatever the bridge gives back, not necessarily the object
     * passed in.
     */
    @Override
    public PAN_CtlSearchInfo fileSearch(long vcetContextHandle,
                                        PAN_CtlSearchInfo searchInfo)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_CtlSearchInfo retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileSearch(vcetContextHandle, searchInfo);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged; the string array comes straight from the bridge.
     */
    @Override
    public String[] fileGetStrings(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        String[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetStrings(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged; the int array comes straight from the bridge.
     */
    @Override
    public int[] fileGetFormatClassesAccessed(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        int[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetFormatClassesAccessed(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Passes openPassword and readKey to the bridge; with an empty method name this wrapper logs
     * none of its arguments.
     */
    @Override
    public byte[] fileGetDrawingInfo(long vcetContextHandle, String cacheID,
                                String openPassword, char[] readKey, PAN_CtlRange range)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetDrawingInfo(vcetContextHandle, cacheID,
                                                openPassword, readKey, range);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Fetched anew from the bridge on each call.
     */
    @Override
    public PAN_Format[] fileGetConvertFormats(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        PAN_Format[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetConvertFormats(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged with a progress listener; the conversion holds the JNI lock throughout, while
     * cancelCurrentTask, which takes no lock, can still reach the bridge.
     */
    @Override
    public String fileConvert(long vcetContextHandle, ConvertOptions2D options,
                            int[] pages, String path, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileConvert", true);
        String retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileConvert(vcetContextHandle, options, pages, path, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Same pattern as fileConvert, logged as fileConvert3D, without a page list.
     */
    @Override
    public String fileConvert3D(long vcetContextHandle, ConvertOptions3D options,
                                String path, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileConvert3D", true);
        String retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileConvert3D(vcetContextHandle, options, path, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Not tied to a document: the handle is 0, so no document record receives its time, yet it
     * still takes the JNI lock and queues with every other call.
     */
    @Override
    public byte[] convertToWMF(byte[] imageBuf)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(0, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.convertToWMF(imageBuf);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * format, data and options are forwarded; the byte result is returned uncompressed.
     */
    @Override
    public byte[] convertMarkup(long vcetContextHandle,
                                String format, byte[] data,
                                MarkupConvertOptions options)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.convertMarkup(vcetContextHandle, format, data, options);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * dataSource and future are forwarded unchanged.
     */
    @Override
    public byte[] fileGet3DEntityDefinitions(long vcetContextHandle, int dataSource, int future)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DEntityDefinitions(vcetContextHandle, dataSource, future);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged as fileGet3DTreeStream, so the time to build the stream appears in the Exec lines.
     */
    @Override
    public byte[] fileGet3DTreeStream(long vcetContextHandle, int dataSource, int detailLevel)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileGet3DTreeStream", true);
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DTreeStream(vcetContextHandle, dataSource, detailLevel);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged; all seven arguments are forwarded in the same order to the bridge.
     */
    @Override
    public ModelDataResponse fileGet3DModelData(long vcetContextHandle, int detailLevel,
                                    ModelDataRequest[] requests,
                                    boolean futureUse1, boolean useNames,
                                    byte transcode, long futureUse2)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileGet3DModelData", true);
        ModelDataResponse retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DModelData(vcetContextHandle, detailLevel, requests, futureUse1, useNames, transcode, futureUse2);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged with a progress listener; fileEndCompare later takes only an int compareID.
     */
    @Override
    public PAN_CtlCompareFile fileCompare3DModel(long vcetContextHandle, PAN_CtlCompareFile compareFile,
                    String path1, String path2, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileCompare3DModel", true);
        PAN_CtlCompareFile retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileCompare3DModel(vcetContextHandle, compareFile, path1, path2, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged; returns nothing.
     */
    @Override
    public void fileEndCompare(long vcetContextHandle, int compareID)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileEndCompare(vcetContextHandle, compareID);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }


    /**
     * Logged with a progress listener, mirroring fileCompare3DModel's arguments.
     */
    @Override
    public PAN_CtlImportFile fileImport3DModel(long vcetContextHandle, PAN_CtlImportFile importFile,
                    String path1, String path2, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileImport3DModel", true);
        PAN_CtlImportFile retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileImport3DModel(vcetContextHandle, importFile, path1, path2, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * The entity id array is forwarded as received.
     */
    @Override
    public byte[] fileGet3DEntityAttributes(long vcetContextHandle, int[] entities)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DEntityAttributes(vcetContextHandle, entities);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns whatever AttributeData the bridge gives back.
     */
    @Override
    public AttributeData fileGet3DAttributeData(long vcetContextHandle, AttributeData attributeData)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        AttributeData retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DAttributeData(vcetContextHandle, attributeData);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * operation and the entity array go through unchanged.
     */
    @Override
    public void fileShow3DEntity(long vcetContextHandle, int operation, Vue3DShowEntity[] show3DEntities)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileShow3DEntity(vcetContextHandle, operation, show3DEntities);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * The double array comes straight from the bridge.
     */
    @Override
    public double[] fileGet3DModelViewTransform(long vcetContextHandle)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        double[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DModelViewTransform(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * The TreeModifier is forwarded as received.
     */
    @Override
    public void fileSet3DState(long vcetContextHandle, TreeModifier treeMod)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSet3DState(vcetContextHandle, treeMod);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * The entity id array is forwarded as received.
     */
    @Override
    public void fileRestore3DState(long vcetContextHandle, int[] entities)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileRestore3DState(vcetContextHandle, entities);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Logged as fileGet3DMinimumDistance; both entity header arrays are forwarded.
     */
    @Override
    public PAN_CtlMinimumDistance fileGet3DMinimumDistance(long vcetContextHandle, int dataSource,
                                                    PAN_CtlEntityHeader[] entities1, PAN_CtlEntityHeader[] entities2)
            throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileGet3DMinimumDistance", true);
        PAN_CtlMinimumDistance retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DMinimumDistance(vcetContextHandle, dataSource, entities1, entities2);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged; releaseData is forwarded as received.
     */
    @Override
    public void fileSimplifyModel(long vcetContextHandle, PAN_CtlReleaseData releaseData)
            throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSimplifyModel(vcetContextHandle, releaseData);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Logged with a progress listener; the nine arguments are forwarded in order and a TaskResults
     * is returned.
     */
    @Override
    public TaskResults fileGet3DCollisions(long vcetContextHandle, int dataSource,
                                        PAN_CtlEntityHeader[] entities1, PAN_CtlEntityHeader[] entities2,
                                        double futureUse, boolean notFirst, boolean insensitive,
                                        TreeModifier treeModifier, TaskProgressListener listener)
            throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(vcetContextHandle, "fileGet3DCollisions", true);
        TaskResults retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGet3DCollisions(vcetContextHandle, dataSource,
                                entities1, entities2,
                                futureUse, notFirst, insensitive,
                                treeModifier, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Needs only the handle; the byte array comes straight from the bridge.
     */
    @Override
    public byte[] fileGetEntityDefinitions(long vcetContextHandle) throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetEntityDefinitions(vcetContextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * startingId and count are forwarded without range checks here.
     */
    @Override
    public byte[] fileGetExtentsForEntityRange(long vcetContextHandle, String inputPropertyType,
                                        int startingId, int count)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        byte[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetExtentsForEntityRange(vcetContextHandle, inputPropertyType, startingId, count);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns the double from the bridge.
     */
    @Override
    public double fileGetMinAcuteAngle(long vcetContextHandle, String inputPropertyName)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        double retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetMinAcuteAngle(vcetContextHandle, inputPropertyName);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * The input array is forwarded and the bridge's array returned.
     */
    @Override
    public EntityListData [] fileGetEntityLists(long vcetContextHandle, EntityListData [] listAry)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        EntityListData[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetEntityLists(vcetContextHandle, listAry);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * ids and hashArray are forwarded as two arrays with no length check in this class.
     */
    @Override
    public void fileSetEntityAttributes(long vcetContextHandle, String[] ids, Hashtable[] hashArray)
        throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileSetEntityAttributes(vcetContextHandle, ids, hashArray);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }


    /**
     * buf is forwarded as a string.
     */
    @Override
    public String[] fileExtractTo(long vcetContextHandle, String buf)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        String[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileExtractTo(vcetContextHandle, buf);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    @Override
    public byte[] fileSetHighlight(long vcetContextHandle, Vec2DShowEntity[] list)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                byte[] retv = m_ctl.fileSetHighlight(vcetContextHandle, list);

                // A null result is returned uncompressed; callers receiving non-null data get gzip
                // bytes.
                if (retv == null) {
                    return null;
                }

                // Compression runs inside the try, so its time is counted as exec time by
                // postProcess in finally.
                return compress(retv);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * snapInfo is forwarded and a Pan2DHitInfo returned.
     */
    @Override
    public Pan2DHitInfo fileGetHits(long vcetContextHandle, PAN_Snap snapInfo)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        Pan2DHitInfo retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetHits(vcetContextHandle, snapInfo);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * range is forwarded and an int array returned.
     */
    @Override
    public int[] fileGetLinkHits(long vcetContextHandle, PAN_CtlRange range)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(vcetContextHandle, "");
        int[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetLinkHits(vcetContextHandle, range);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Releases data cached by the VCET control.
     *
     * @param contextHandle
     * @param operationID
     * @throws RemoteException
     * @throws VueRemoteException
     */

    @Override
    public void fileReleaseCachedData(long contextHandle, int operationID)
            throws RemoteException, VueRemoteException {
        // Unlogged; operationID is forwarded as received.
        RuntimeContext runtimeContext = prepare(contextHandle, "");

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                m_ctl.fileReleaseCachedData(contextHandle, operationID);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * The DRCViolation array is forwarded and the bridge's array returned.
     */
    @Override
    public DRCViolation[] fileGetDRCViolationDetails(long contextHandle, DRCViolation[] list)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");

        DRCViolation[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetDRCViolationDetails(contextHandle, list);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged with a progress listener, returning the bridge's TaskResults.
     */
    @Override
    public TaskResults fileGetDesignRuleViolations(long contextHandle,
            DRCRequest request, TaskProgressListener listener) throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(contextHandle, "fileGetDesignRuleViolations", true);

        TaskResults retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetDesignRuleViolations(contextHandle,
                        request, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Both property strings are forwarded; the page number comes from the bridge.
     */
    @Override
    public int fileGetPageForEntity(long contextHandle, String inputPropertyType,
                    String inputPropertyName)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");
        int retv;
        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetPageForEntity(contextHandle, inputPropertyType, inputPropertyName);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns whatever RasterData the bridge gives back.
     */
    @Override
    public RasterData fileGetRasterData(long contextHandle, RasterData raster)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");
        RasterData retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetRasterData(contextHandle, raster);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * The band array is forwarded and the bridge's array returned.
     */
    @Override
    public BandListData[] fileGetMetafileBandListData(long contextHandle,
                        BandListData[] bands)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");
        BandListData[] retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetMetafileBandListData(contextHandle, bands);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns whatever Vec2DMinimumDistance the bridge gives back.
     */
    @Override
    public Vec2DMinimumDistance fileGetMinimumDistance(long contextHandle, Vec2DMinimumDistance distanceData)
            throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");
        Vec2DMinimumDistance retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                retv = m_ctl.fileGetMinimumDistance(contextHandle, distanceData);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged with a progress listener; request and cacheID are forwarded.
     */
    @Override
    public boolean fileProcessSymbolLibrary(long contextHandle,
            SymbolLibraryRequest request, String cacheID, TaskProgressListener listener) throws RemoteException,
            VueRemoteException {

        RuntimeContext runtimeContext = prepare(contextHandle, "fileProcessSymbolLibrary", true);

        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                retv = m_ctl.fileProcessSymbolLibrary(contextHandle, request, cacheID, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Unlogged boolean query.
     */
    @Override
    public boolean fileIsPasswordProtected(long contextHandle) throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(contextHandle, "");

        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                retv = m_ctl.fileIsPasswordProtected(contextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Logged with a progress listener; the Object array comes straight from the bridge.
     */
    @Override
    public Object[] fileGetBomAttributes(long contextHandle, boolean getAllAttributeNames,
            TaskProgressListener listener) throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "fileGetBomAttributes", true);

        Object[] result;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                result = m_ctl.fileGetBomAttributes(contextHandle, getAllAttributeNames, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return result;
    }

    /**
     * Logged with a progress listener; the attribute names and default flag are forwarded.
     */
    @Override
    public Object[] fileGetBom(long contextHandle, String[] attributesToFetch,
            boolean provideDefaultAttributes, TaskProgressListener listener) throws RemoteException,
            VueRemoteException {

        RuntimeContext runtimeContext = prepare(contextHandle, "fileGetBom", true);

        Object[] result;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                result = m_ctl.fileGetBom(contextHandle, attributesToFetch,
                        provideDefaultAttributes, listener);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return result;
    }

    /**
     * Unlogged boolean query.
     */
    @Override
    public boolean fileIsPrintingUsesDIB(long contextHandle) throws RemoteException, VueRemoteException {

        RuntimeContext runtimeContext = prepare(contextHandle, "");

        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                retv = m_ctl.fileIsPrintingUsesDIB(contextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Returns whatever PAN_Configuration the bridge gives back.
     */
    @Override
    public PAN_Configuration fileGet3DConfiguration(long contextHandle) throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");

        PAN_Configuration retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                retv = m_ctl.fileGet3DConfiguration(contextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * Sets the flag that isResourceResolvingEnabled reads back through the bridge.
     */
    @Override
    public void fileSetResourceResolvingEnabled(long contextHandle, boolean flag) throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");
        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                m_ctl.fileSetResourceResolvingEnabled(contextHandle, flag);
            } finally {
                postProcess(runtimeContext);
            }
        }
    }

    /**
     * Asks the bridge each time; no copy of the flag is kept here.
     */
    @Override
    public boolean isResourceResolvingEnabled(long contextHandle) throws RemoteException, VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");

        boolean retv;

        synchronized (getLock()) {
            preProcess(runtimeContext);

            try {
                retv = m_ctl.isResourceResolvingEnabled(contextHandle);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return retv;
    }

    /**
     * futureUse is forwarded; the metrics array comes straight from the bridge.
     */
    @Override
    public ServerFontMetrics[] fileGetFontMetrics(long contextHandle, int[] futureUse) throws RemoteException,
            VueRemoteException {
        RuntimeContext runtimeContext = prepare(contextHandle, "");

        ServerFontMetrics[] metrics;

        synchronized (getLock()) {
            preProcess(runtimeContext);
            try {
                metrics = m_ctl.fileGetFontMetrics(contextHandle, futureUse);
            } finally {
                postProcess(runtimeContext);
            }
        }

        return metrics;
    }


    /**
     * Timer listener that warns when the active VCET operation runs longer
     * than the configured timeout and notifies an optional callback handler.
     *
     */

    private class JVcetControlMonitor implements ActionListener {

        /**
         * Timing constants in milliseconds; configured minutes are multiplied by MINUTE_MILLIS.
         */
        private static final int MINUTE_MILLIS = 60*1000;
        private static final int HOUR_MILLIS = 3600*1000;
        /**
         * Floor for the timer period, so a configured timeout of 0 still gives a 60,000 ms period.
         */
        private static final int MIN_TIMER_MILLIS = 1*MINUTE_MILLIS;
        private static final int DEFAULT_TIMEOUT_MILLIS = 10*MINUTE_MILLIS;

        /**
         * A javax.swing.Timer repeats by default and fires on the event dispatch thread, so while
         * an operation stays stuck the warning is logged again every period.
         */
        private Timer timer = null;

        /**
         * Context of the call now holding the JNI lock, set by preProcess and cleared by
         * postProcess and shutDown; actionPerformed reads it once into a local.
         */
        private RuntimeContext runtimeContext = null;
        /**
         * Optional hook from the setting's second field; stays null when absent or unusable.
         */
        private DocServerCallbackHandler callbackHandler = null;

        /**
         * Reads the timeout in minutes and an optional callback class name
         * from the "docserver.timeout" setting ("minutes[,className]").
         */

        public JVcetControlMonitor(JVueSettings settings) {

            // Example: "15" gives 900,000 ms and no handler; "15, MyHandler" also instantiates
            // MyHandler. An empty or missing setting keeps the 10 minute default.
            String timeoutPair = "";
            String dev = "docserver.timeout";
            int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

            if (settings != null) {
                timeoutPair = settings.getStringProperty(dev, null);
            }

            if (timeoutPair != null && timeoutPair.length() > 0) {
                String[] params = timeoutPair.split(",");

                try {
                    // A non-numeric first field leaves timeoutMillis at its default and logs the
                    // error; the handler field is still processed.
                    timeoutMillis = Integer.parseInt(params[0].trim())*MINUTE_MILLIS;

                    getManagementLog().info("Document level hang detection " +
                            "enabled every " +
                            (timeoutMillis/MINUTE_MILLIS) + " minute(s)");
                } catch (NumberFormatException ex) {
                    getManagementLog().error("Error while parsing doc server " +
                            "timeout.  The default timeout of 10 minutes " +
                            "will be used instead.", ex);
                }

                if (params.length > 1) {
                    String className = params[1].trim();

                    try {
                        // The class needs a public no-argument constructor; any failure, including
                        // the interface check, is logged and the handler stays null.
                        Object handler = Class.forName(className).newInstance();

                        if (!(handler instanceof DocServerCallbackHandler)) {
                            throw new IllegalStateException(
                                    "Callback class does not implement mandatory interface");
                        }

                        callbackHandler = (DocServerCallbackHandler) handler;

                        getManagementLog().info("Document level hang detection " +
                                "callback defined " + callbackHandler);
                    } catch (Exception ex) {
                        getManagementLog().error("Callback class " + className +
                                " can not be used", ex);
                    }
                }
            }

            // Created but not started; restartTimer from preProcess starts it.
            timer = new Timer(Math.max(timeoutMillis, MIN_TIMER_MILLIS), this);
        }

        private JVueLogger getManagementLog() {
            return JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
        }

        public void setRuntimeContext(RuntimeContext docContext) {
            this.runtimeContext = docContext;
        }

        /**
         * Called by the timer when the active operation has not completed
         * within the timeout.
         *
         * @param ae event data associated with timer
         */

        @Override
        public void actionPerformed(ActionEvent ae) {

            try {
                RuntimeContext docContext = runtimeContext;

                // No context means no call is in progress.
                if (docContext == null) {
                    return;
                }

                // timer is ignored when operation completes

                if (docContext.getExecEndTime() >= docContext.getExecStartTime()) {
                    // A tick that races with postProcess ends here once the end time has been
                    // recorded.
                    return;
                }

                    long currentTimeMillis = System.currentTimeMillis();

                    // Example: 5,400,000 ms elapsed gives hours 1 and minutes 90 % 60 = 30, logged
                    // as 1h 30m; minutes wrap at 60 because hours are shown separately.
                    int elapsedTime = (int) (currentTimeMillis - docContext.getExecStartTime());
                    StringBuffer msg = new StringBuffer("An operation is taking " +
                            "too long to complete, possible stability issue." +
                            "\n  Please verify.");

                    int hours = 0;
                    int minutes = 0;

                    DocStats docStats = null;

                    // The record is looked up under the stats lock on the timer thread; when
                    // missing, the warning shows the raw handle instead.
                    synchronized (getStatsLock()) {
                        docStats = m_docServerStats.getOpenDoc(
                            docContext.getVcetContextHandle());
                    }

                    msg.append("\nDocument= ");

                    if (docStats != null) {
                        msg.append(docStats.getDocID() + "");
                    } else {
                        msg.append("Unknown.  VCET ID = " + docContext.getVcetContextHandle());
                    }

                    msg.append("\nMethod= " + docContext.getMethodName());

                    hours = elapsedTime / 3600000;
                    minutes = (elapsedTime / 60000) % 60;

                    msg.append("\nElapsedTime= " + hours + "h " + minutes + "m");

                    if (docStats != null) {
                        msg.append("\nUser= " + docStats.getUserName());
                    }

                    getLogger().warn(msg);

                // The handler gets whole minutes, 90 in the example above, and a null DocID when
                // no record was found.
                if (callbackHandler != null) {
                    DocID docID = docStats != null
                            ? docStats.getDocID()
                            : null;

                    callbackHandler.processTimeout(docID,
                            docContext.getMethodName(), elapsedTime / 60000);
                }

            } catch (Throwable ex) {
                // Catching Throwable keeps an error from logging or the handler from escaping into
                // the timer's thread.
                getLogger().error("Failed to handle doc server runtime stats", ex);
            }
        }

        /**
         * Only stops a running timer; called after each operation and at shutdown.
         */
        void stopTimer() {
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }
        }

        /**
         * Timer.restart cancels pending ticks and starts the delay over, which also starts the
         * timer the first time.
         */
        void restartTimer() {
            if (timer != null) {
                timer.restart();
            }
        }
    }
}
