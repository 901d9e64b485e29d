/*
 * Every public call method wraps its work in a ScriptCall and appends it to the shared queue,
 * which is also the monitor that guards the queue and the running call. The job thread in doWork
 * waits on that monitor, takes the first call, runs it outside the lock, then clears running and
 * notifies, so waitForLastMethod and new callers are never blocked by a long call. The frame's
 * controller and the active bean are looked up when a call runs, not when it is queued, so earlier
 * calls such as setFile change what later calls act on. Cancelling wakes the worker, which then
 * drops whatever is still queued.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.job.Job;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.VueBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Carries out the scripting calls of a frame (browser JavaScript through JVue, JSON-RPC through
 * JVueApp). Each call is queued and run in turn on the manager's job thread, so the caller
 * returns at once; {@link #waitForLastMethod()} waits for the queue. After each call the status
 * listener, if any, gets the status (0 done, -1 failed), the name of the call and its result (or
 * the error message).
 */
public class ScriptManager extends Job
{
    private static final int STATUS_DONE = 0;
    private static final int STATUS_FAILED = -1;

    private final VueFrame frame;
    /**
     * Pending calls in arrival order; also the lock and wait/notify object shared by queue(),
     * doWork, cancel and waitForLastMethod.
     */
    private final LinkedList queue = new LinkedList();
    /**
     * The call taken off the queue but not yet finished; without it waitForLastMethod could return
     * while the queue is empty but the last call is still running.
     */
    private ScriptCall running = null;
    /**
     * Written by any thread without the lock; doWork reads it once per call into a local.
     */
    private ScriptStatusListener statusListener = null;

    public ScriptManager(VueFrame frame)
    {
        super("Script Manager");
        this.frame = frame;
    }

    // ------------------------------------------------------------------ the job

    @Override
    public void doWork()
    {
        // Runs until the job is cancelled or the thread is interrupted; each pass handles exactly
        // one call.
        while (true) {
            final ScriptCall call;
            synchronized (queue) {
                try {
                    // Waiting in a loop covers spurious wakeups; queue() and cancel() both notify,
                    // so the wait ends on new work or on cancellation.
                    while (queue.isEmpty() && !isCanceled())
                        queue.wait();
                }
                catch (InterruptedException ex) {
                    // An interrupt ends the job like a cancel; the calls still queued are
                    // discarded after the loop.
                    break;
                }
                // Checked after waiting so that a cancel with calls still pending stops without
                // running them.
                if (isCanceled())
                    break;
                // Removal and setting running happen under one lock, so no other thread ever sees
                // an empty queue with running still null while a call is starting.
                call = (ScriptCall) queue.removeFirst();
                running = call;
            }
            int status = STATUS_DONE;
            Object result = null;
            try {
                // Run without the lock, so callers can keep queuing and waiting while a long call
                // such as printing is in progress.
                result = call.run();
            }
            catch (Throwable t) {
                Messages.error("Script call " + call.method + " failed", t);
                status = STATUS_FAILED;
                result = t.getMessage();
            }
            // Clearing running and notifying lets waitForLastMethod recheck its condition after
            // each call.
            synchronized (queue) {
                running = null;
                queue.notifyAll();
            }
            // The local copy keeps a concurrent setStatusListener(null) between the check and the
            // call from causing a NullPointerException; the listener runs on the job thread,
            // outside the lock.
            final ScriptStatusListener listener = statusListener;
            if (listener != null)
                listener.onScriptStatus(status, call.method, result);
        }
        // Pending calls are dropped rather than run, and any thread in waitForLastMethod is woken
        // to recheck.
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    @Override
    public void cancel()
    {
        // The notify wakes a worker blocked in queue.wait() so that it sees the cancellation;
        // without it the worker would sleep until the next queued call.
        super.cancel();
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Appends at the tail and wakes the worker; every public call method goes through here and
     * returns at once.
     */
    private void queue(ScriptCall call)
    {
        synchronized (queue) {
            queue.addLast(call);
            queue.notifyAll();
        }
    }

    /**
     * Waits until every queued call has run.
     */
    public void waitForLastMethod() throws InterruptedException
    {
        synchronized (queue) {
            // Also returns once the job is completed, so a stopped worker doesn't leave callers
            // waiting forever. Calling this from inside a queued call would wait on that call
            // itself, since running is still set while it runs.
            while ((!queue.isEmpty() || running != null) && !isCompleted())
                queue.wait();
        }
    }

    /**
     * Sets who is told the outcome of each call; null for nobody.
     */
    public void setStatusListener(ScriptStatusListener listener)
    {
        this.statusListener = listener;
    }

    // ------------------------------------------------------------------ documents

    public void setFile(final String fileName)
    {
        queue(new ScriptCall("setFile") {
            Object run()
            {
                // The name becomes a DocID with the application's DMS information, and the
                // controller's boolean result is reported to the listener.
                return Boolean.valueOf(frame.getVueController().setFile(toDocID(fileName), false));
            }
        });
    }

    public void setPage(final int page)
    {
        queue(new ScriptCall("setPage") {
            Object run()
            {
                // getBean() is evaluated when the call runs, so the page is set on whichever bean
                // is active then.
                getBean().setPage(page);
                return null;
            }
        });
    }

    public void setCompareFile(final String fileName)
    {
        queue(new ScriptCall("setCompareFile") {
            Object run()
            {
                frame.setCompareFile(toDocID(fileName));
                return null;
            }
        });
    }

    /**
     * Adds overlays; several files are separated by ';'.
     */
    public void addOverlay(final String fileNames)
    {
        queue(new ScriptCall("addOverlay") {
            Object run() throws Exception
            {
                // Empty pieces are skipped by the tokenizer: "a.dwg;;b.dwg" adds a.dwg and then
                // b.dwg, in that order.
                final StringTokenizer files = new StringTokenizer(fileNames, ";");
                while (files.hasMoreTokens())
                    getBean().addOverlay(files.nextToken());
                return null;
            }
        });
    }

    public void closeDocument()
    {
        queue(new ScriptCall("closeDocument") {
            Object run()
            {
                frame.getVueController().closeDocument();
                return null;
            }
        });
    }

    public void import3DFile(final String fileName, final HMatrix transform)
    {
        queue(new ScriptCall("import3DFile") {
            Object run()
            {
                frame.getVueController().import3DFile(fileName, transform);
                return null;
            }
        });
    }

    /**
     * Re-reads the DMS parameters of the application into the active view.
     */
    public void setDMS(final String dms)
    {
        queue(new ScriptCall("setDMS") {
            Object run()
            {
                frame.updateDMSInfo();
                return null;
            }
        });
    }

    public void convertFile(final ConvertOptions options)
    {
        queue(new ScriptCall("convertFile") {
            Object run()
            {
                getBean().convert(options);
                return null;
            }
        });
    }

    public void createMobilePack(final MobilePackOptions options)
    {
        queue(new ScriptCall("createMobilePack") {
            Object run() throws Exception
            {
                // A false or an exception from the controller both reach the listener: false with
                // status 0, an exception with status -1.
                return Boolean.valueOf(getBean().getController().createMobilePack(options));
            }
        });
    }

    public void syncMobilePack(final MobilePackSyncOptions options)
    {
        queue(new ScriptCall("syncMobilePack") {
            Object run()
            {
                return Boolean.valueOf(getBean().getController().syncMobilePack(options));
            }
        });
    }

    // ------------------------------------------------------------------ printing

    /**
     * Prints the active document without the print dialog.
     *
     * @param showStatus true to show the print status dialog
     */
    public void printFile(final PrintProperties properties, final boolean showStatus)
    {
        queue(new ScriptCall("printFile") {
            Object run()
            {
                return Boolean.valueOf(frame.getVueController().printFile(properties, true, showStatus));
            }
        });
    }

    /**
     * Prints the listed documents without the print dialog.
     *
     * @param fileNames the documents (Strings)
     * @param openMarkups true to print the markups of each document with it
     * @param showStatus true to show the print status dialog
     */
    public void batchPrint(final Vector fileNames, final PrintProperties properties,
            final boolean openMarkups, final boolean showStatus)
    {
        queue(new ScriptCall("batchPrint") {
            Object run()
            {
                // Each element is cast to String, so a non-String element fails the whole call
                // before anything is printed.
                final DocID[] ids = new DocID[fileNames.size()];
                for (int i = 0; i < ids.length; i++)
                    ids[i] = toDocID((String) fileNames.elementAt(i));
                return frame.getVueController().batchPrint(ids, properties, openMarkups, true,
                        showStatus);
            }
        });
    }

    // ------------------------------------------------------------------ markups

    /**
     * Opens the markup of the document with the given name; "*" opens all of them. A name that
     * is no markup of the document is imported as a markup file.
     */
    public void openMarkup(final String name)
    {
        queue(new ScriptCall("openMarkup") {
            Object run()
            {
                // "*" is checked before the lookup, so it always means all markups, never a markup
                // named "*".
                if ("*".equals(name)) {
                    frame.getVueController().openAllMarkups();
                    return null;
                }
                // Matched by document name against the markups listed for the active bean; a name
                // with no match is treated as a markup file to import.
                final Property markup = findMarkup(name);
                if (markup != null)
                    frame.getVueController().openMarkup(markup);
                else
                    frame.getVueController().importMarkup(name);
                return null;
            }
        });
    }

    /**
     * Saves the active markup; with a file name, into that file.
     */
    public void saveActiveMarkup(final String fileName)
    {
        queue(new ScriptCall("saveActiveMarkup") {
            Object run()
            {
                // A null or empty name saves the active markup instead of exporting it.
                if (fileName != null && fileName.length() > 0) {
                    frame.getVueController().exportMarkup(fileName);
                    return null;
                }
                final VueBean bean = getBean();
                final Markup active = (bean.getMarkupBean() != null) ? bean.getMarkupBean().getActiveMarkup() : null;
                // The result is null when the bean has no markup bean or no active markup,
                // otherwise the controller's boolean from the save.
                return (active != null) ? Boolean.valueOf(frame.getVueController().saveMarkup(bean, active)) : null;
            }
        });
    }

    /**
     * Saves the modified markups.
     *
     * @param allowCancel true to let the user cancel the save
     */
    public void saveModifiedMarkups(final boolean allowCancel)
    {
        queue(new ScriptCall("saveModifiedMarkups") {
            Object run()
            {
                return Boolean.valueOf(frame.getVueController().saveModifiedMarkups(allowCancel));
            }
        });
    }

    public void setMarkupMode(final boolean mode)
    {
        queue(new ScriptCall("setMarkupMode") {
            Object run()
            {
                frame.getVueController().setMarkupMode(mode);
                return null;
            }
        });
    }

    public void importMarkup(final String fileName)
    {
        queue(new ScriptCall("importMarkup") {
            Object run()
            {
                frame.getVueController().importMarkup(fileName);
                return null;
            }
        });
    }

    public void exportMarkup(final String fileName)
    {
        queue(new ScriptCall("exportMarkup") {
            Object run()
            {
                frame.getVueController().exportMarkup(fileName);
                return null;
            }
        });
    }

    private Property findMarkup(String name)
    {
        // Returns the first "Markup" child whose document name equals the given name, so of two
        // markups with the same name only the first can be opened this way; null when the bean has
        // no markup property.
        final Property list = getBean().getMarkupProperty();
        final Property[] markups = (list != null) ? list.getChildrenWithName("Markup") : null;
        for (int i = 0; markups != null && i < markups.length; i++) {
            if (name.equals(markups[i].getSinglePropertyValue(Property.CSI_DocName)))
                return markups[i];
        }
        return null;
    }

    // ------------------------------------------------------------------ collaboration

    /**
     * Starts a collaboration session from its parameter string.
     */
    public void collaborationInit(final String parameters)
    {
        queue(new ScriptCall("collaborationInit") {
            Object run()
            {
                frame.getVueController().initCollaborationFromString(parameters);
                return null;
            }
        });
    }

    /**
     * Joins the collaboration session named by the parameter string.
     */
    public void collaborationJoin(final String parameters)
    {
        queue(new ScriptCall("collaborationJoin") {
            Object run()
            {
                return Boolean.valueOf(frame.getVueController().joinFromPropertyString(parameters));
            }
        });
    }

    public void collaborationEnd()
    {
        queue(new ScriptCall("collaborationEnd") {
            Object run()
            {
                frame.getVueController().leaveCollaborationSession();
                return null;
            }
        });
    }

    // ------------------------------------------------------------------ user interface

    public void setGUI(final String guiFile)
    {
        queue(new ScriptCall("setGUI") {
            Object run()
            {
                frame.setGUI(guiFile);
                return null;
            }
        });
    }

    /**
     * Performs an action of the user interface, by the action name of the GUI file (for example
     * VueZoom), with an optional sub-action.
     */
    public void invokeAction(final String action, final String subAction)
    {
        queue(new ScriptCall("invokeAction") {
            Object run() throws Exception
            {
                getAction(action).invoke(subAction);
                return null;
            }
        });
    }

    /**
     * Cross-probes the given item with the cross-probe action of the frame.
     */
    public void crossProbe(final String itemID)
    {
        queue(new ScriptCall("crossProbe") {
            Object run() throws Exception
            {
                getAction("EcadActionFileCrossProbe").invoke(itemID);
                return null;
            }
        });
    }

    /**
     * The action as the frame's user interface holds it, or a new one for this frame.
     */
    private AbstractVueAction getAction(String name) throws Exception
    {
        final ToolbarManager toolbars = frame.getToolbarManager();
        // The toolbar manager's action map is preferred so that the call acts on the same action
        // instance as the toolbar; a missing manager or an unknown name falls through to a new
        // instance.
        AbstractVueAction action = (toolbars != null) ? (AbstractVueAction) toolbars.getActions().get(name) : null;
        if (action == null) {
            // A new instance is created by reflection for each call and not kept; errors from
            // resolving the class or creating it propagate and are reported with status -1.
            action = (AbstractVueAction) GuiLayoutBuilder.resolveActionClass(name).newInstance();
            action.setFrame(frame);
        }
        return action;
    }

    public void setHotSpotHandler(final String type, final String name, final String definitions)
    {
        queue(new ScriptCall("setHotSpotHandler") {
            Object run()
            {
                frame.getHotSpotManager(true).setHotSpotHandler(type, name, definitions);
                return null;
            }
        });
    }

    public void performHotSpot(final String name, final String key, final String action,
            final String parameter)
    {
        queue(new ScriptCall("performHotSpot") {
            Object run()
            {
                frame.getHotSpotManager(true).performHotSpot(name, key, action, parameter);
                return null;
            }
        });
    }

    /**
     * Reports information through the status listener. Kinds: tabName (title of the active
     * view), activeMarkup, markupList, loadedDocs (documents of all views of the frame and its
     * child frames), loadedTabs (titles of the views), fileInfo (the active document).
     */
    public void getInfo(final String kind, final String parameter)
    {
        queue(new ScriptCall("getInfo") {
            Object run()
            {
                // Kinds are matched ignoring case; an unknown kind ends in the exception below,
                // which reaches the listener as status -1 with its message.
                if ("tabName".equalsIgnoreCase(kind)) {
                    return frame.getActiveView().getViewTitle();
                }
                if ("activeMarkup".equalsIgnoreCase(kind)) {
                    final VueBean bean = getBean();
                    final Markup active = (bean.getMarkupBean() != null) ? bean.getMarkupBean().getActiveMarkup() : null;
                    return (active != null) ? active.getName() : null;
                }
                if ("markupList".equalsIgnoreCase(kind)) {
                    final Property list = getBean().getMarkupProperty();
                    final Property[] markups = (list != null) ? list.getChildrenWithName("Markup") : null;
                    final List names = new ArrayList();
                    for (int i = 0; markups != null && i < markups.length; i++)
                        names.add(markups[i].getSinglePropertyValue(Property.CSI_DocName));
                    // Names come in the order of the markup property's children, one per "Markup"
                    // child.
                    return names.toArray(new String[names.size()]);
                }
                if ("loadedDocs".equalsIgnoreCase(kind) || "loadedTabs".equalsIgnoreCase(kind)) {
                    // loadedDocs and loadedTabs share one traversal; the flag only chooses between
                    // a view's title and its document URL.
                    final boolean titles = "loadedTabs".equalsIgnoreCase(kind);
                    final List items = new ArrayList();
                    // The frame's own views come first, then the views of each of its child frames
                    // in their array order.
                    addViews(frame, titles, items);
                    final VueFrame[] children = frame.getChildFrames();
                    for (int i = 0; children != null && i < children.length; i++)
                        addViews(children[i], titles, items);
                    return items.toArray(new String[items.size()]);
                }
                if ("fileInfo".equalsIgnoreCase(kind)) {
                    final DocID id = getBean().getDocID();
                    return (id != null) ? id.getOriginalUrl() : null;
                }
                throw new IllegalArgumentException("Unknown information " + kind);
            }
        });
    }

    private static void addViews(VueFrame owner, boolean titles, List items)
    {
        final Vector views = owner.getViews();
        for (int i = 0; views != null && i < views.size(); i++) {
            final PreviewPanelBase view = (PreviewPanelBase) views.elementAt(i);
            if (titles) {
                items.add(view.getViewTitle());
            }
            else {
                // For loadedDocs a view whose bean has no DocID adds nothing, while loadedTabs
                // always adds a title, so for the same frames the two lists can differ in length.
                final DocID id = view.getVueBean().getDocID();
                if (id != null)
                    items.add(id.getOriginalUrl());
            }
        }
    }

    /**
     * Ends the application once the exit checks (unsaved markups, running prints) pass.
     */
    public void close()
    {
        queue(new ScriptCall("close") {
            Object run()
            {
                // When the checks fail, the job keeps running and the listener gets FALSE.
                if (frame.runExitChecks()) {
                    // Cancelling before destroying the application means that any call queued
                    // after close is discarded instead of run; the listener still gets TRUE for
                    // this call before the loop ends.
                    cancel();
                    frame.getApp().destroy(true);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private VueBean getBean()
    {
        return frame.getActiveVueBean();
    }

    private DocID toDocID(String fileName)
    {
        // The DMS information is read from the application each time a call converts a name, so a
        // later setDMS affects later conversions.
        return new DocID(fileName, frame.getApp().getDMSInfo());
    }

    /**
     * One queued scripting call.
     */
    private abstract static class ScriptCall
    {
        /**
         * Reported to the status listener and used in the error log when the call fails.
         */
        final String method;

        ScriptCall(String method)
        {
            this.method = method;
        }

        abstract Object run() throws Exception;
    }
}
