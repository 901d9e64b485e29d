/*
 * Coordinates a viewer frame's document actions: opening files (directly, queued as jobs, or into
 * one side of a compare view), single and batch printing with preview and a status dialog,
 * opening, saving and exporting markups, and starting, joining and leaving collaboration sessions.
 * Most work goes through getActiveVueBean2, so while a print preview is showing, actions reach the
 * bean behind the preview. Printing state is kept in fields: one reused VuePrinter, the status
 * array the dialog shows, and the status receiving print events. This object registers itself with
 * its own print event dispatcher, so events from the printer come back to onVuePrintEvent and
 * update those statuses. Markup save prompts and modification checks are serialized on a private
 * lock.
 */
package com.melsanor.vueframe;

import com.melsanor.clbaction.ClbActionInitSession;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintStatus;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.NoteSpec;
import com.melsanor.markupbean.convert.ColorTable;
import com.melsanor.util.Crypto;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.util.Task;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CancelDialog;
import com.melsanor.vueaction.dialogs.PrintStatusDialog;
import com.melsanor.vueaction.dialogs.PrintCancelListener;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.UnsupportedFeatureException;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.event.VuePrintEvent;
import com.melsanor.vueframe.event.VuePrintListener;
import com.melsanor.vueframe.markup.LayerSetUserData;
import com.melsanor.vueframe.markup.MarkupViewStateSync;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Listens both to cancel requests from the print status dialog (printingCanceled) and to progress
 * events from the printer (onVuePrintEvent); both act on the shared printer and status fields
 * below.
 */
public class VueController implements PrintCancelListener, VuePrintListener {
    private static final String SAVE_MARKUP_FILE_AS_KEY = "SAVE_MARKUP_FILE_AS";
    private static final String ERROR_MARKUP_PRO_KEY = "ERROR_MRKP_ONLYPRO";
    private static final String NON_PRO_MARKUP_MESSAGE = "Markup mode is not allowed with non professional versions of AutoVue";

    /**
     * Owning frame; the constructor rejects null, so every getFrame() call can dereference it
     * without checks.
     */
    private final VueFrame frame;
    private final String untitledName = Resources.loadFrameString("UNTITLED");
    private final String zeroName = Resources.loadFrameString("ZERO");
    /**
     * Monitor held while markup save prompts and modification checks run, so two threads cannot
     * prompt for or save the same markups at once.
     */
    private final Object lock = new Object();   
    /**
     * One formatter shared by all instances, used for the start and end times in the collaboration
     * session summary.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
    
    /**
     * Handed to the printer through setEventSupport when the printer is created, so the printer's
     * events reach this controller's onVuePrintEvent.
     */
    private com.melsanor.vueframe.event.VuePrintEventDispatcher printEventBroadcaster = new com.melsanor.vueframe.event.VuePrintEventDispatcher();
    private VuePrinter printer = null; // Printer that is printing or was used last
    /**
     * Statuses the status dialog shows: one entry for a single print, one per document for a
     * batch; isPrinting checks these to refuse a second print.
     */
    private PrintStatus[] printStatuses = null;
    /**
     * Status that incoming print events update; batch printing moves it from entry to entry as it
     * goes.
     */
    private PrintStatus currentPrintStatus = null;
    /**
     * At most one dialog at a time; showPrintStatus reuses it and closePrintStatusDialog drops it
     * before a new print or batch starts.
     */
    private PrintStatusDialog printStatusDialog = null;
    
    VueController(VueFrame parentFrame) {
        if (parentFrame == null) {
            throw new IllegalArgumentException("Parent VueFrame must not be null");
        }

        frame = parentFrame;
        // Registers for the printer events this dispatcher will carry once getPrinter hands it to
        // a new VuePrinter.
        printEventBroadcaster.addListener(this);
    }

    private VueFrame getFrame() {
        return frame;
    }

    /**
     * Used in place of frame.getActiveVueBean almost everywhere here, so file, markup, print and
     * collaboration actions keep targeting the document the user was viewing while a preview is
     * open.
     */
    private VueBean getActiveVueBean2() {
        // while the preview shows, the frame's bean is the printer's own copy
        VueBean original = (VueBean) frame.getFrameProperty("ORIGINAL_VUEBEAN");
        return original != null ? original : frame.getActiveVueBean();
    }

    private Object getLock() {
        return lock;
    }

    /**
     * Returns true if the file exists and is local; else will return false.
     * 
     * @param filename
     * @return
     */
    private boolean localFileExists2(String filename) {
        // Unlike most methods, this asks the frame's own active bean directly, bypassing the
        // preview substitution in getActiveVueBean2.
        return getFrame().getActiveVueBean().getController().localFileExists(filename);
    }

    /**
     * Cancel Jobs associated with printing.
     */
    public void cancelPrintJobs() {
        // With no dialog open there is nothing to cancel, and the call does nothing.
        if (printStatusDialog != null) {
            printStatusDialog.cancelPrinting(true);
        }
    }
  
    /**
    *  Exit compare mode.
    */
    public void exitCompareMode() {
        // Leaving compare mode only reinstalls the frame's key listener; that UI work must run on
        // the event dispatch thread.
        Runnable uiWork = new Runnable() {
            public void run() {
                getFrame().installKeyListener();
            }
        };

        try {
            // Runs inline when already on the event thread, because invokeAndWait from that thread
            // would fail; otherwise it blocks until the listener is installed.
            if (GUIFactory.getUtilities().isEventDispatchThread()) {
                uiWork.run();
            } else {
                GUIFactory.getUtilities().invokeAndWait(uiWork);
            }
        } catch (Throwable t) {
            Messages.error("Failed to exit compare mode", t);
        }
    }
   
    /**
     * Reverts what showPrintPreview set up: the preview panel is removed and the original bean
     * reference cleared, so getActiveVueBean2 falls back to the frame's bean.
     */
    public void exitPreviewMode() {
        Runnable uiWork = new Runnable() {
            public void run() {
                PreviewPanelBase pp = getFrame().getActiveView();
                // When the active view is not a preview, nothing changes, so callers may invoke
                // this unconditionally.
                if (pp instanceof PrintPreviewPanel) {
                    getFrame().setFrameProperty("ORIGINAL_VUEBEAN", null);
                    getFrame().removeView(pp);
                }
            }
        };

        try {
            if (GUIFactory.getUtilities().isEventDispatchThread()) {
                uiWork.run();
            } else {
                GUIFactory.getUtilities().invokeAndWait(uiWork);
            }
        } catch (Throwable t) {
            Messages.error("Failed to exit preview mode", t);
        }
    }
   
    /**
     * Change input file.
     * 
     * @param docID the identifier for file to open
     * @param queued true if input file should be open in a queued job, false
     *            otherwise.
     * 
     * @return true if the file was queued or opened, false otherwise.
     */
    public boolean setFile(final DocID docID, final boolean queued) {
        // Runs the open with compare mode forced off inside a Task and unboxes the Boolean that
        // Task.execute returns.
        return ((Boolean) (Task.execute(new Task() {
            public Object run() {
                boolean ret = setFile(docID, queued, true);
                return ret ? Boolean.TRUE : Boolean.FALSE;
            }
        }))).booleanValue();
    }
    
    public boolean setFile(final DocID docID, final boolean queued, final boolean forceExitCompareMode) {
        return setFile(docID, queued, forceExitCompareMode, false);
    }
    
    /**
     * A queued open returns true as soon as the job is queued, before the file is opened; only the
     * direct path reports whether the open succeeded.
     */
    public boolean setFile(final DocID docID, final boolean queued, final boolean forceExitCompareMode, final boolean collaborationEnabled) {
        if (queued) {
            queueFileOpen(docID, forceExitCompareMode, collaborationEnabled);
            return true;
        } else {
            return setFileInternal(docID, forceExitCompareMode, collaborationEnabled);
        }
    }
    
    private boolean setFileInternal(DocID docID, boolean forceExitCompareMode, boolean collaborationEnabled) {
        // Leaving compare mode first means the isCompareView test below fails, so the file
        // replaces the document instead of loading into one side of a comparison.
        if (forceExitCompareMode) {
            exitCompareMode();
        }

        // While a compare view stays active, the file goes into whichever side is current, and
        // none of the markup or collaboration handling below runs.
        if (isCompareView()) {
            return compareFile(docID);
        } else if (isPreviewView()) {
            // The preview is closed and its printer freed before the new file loads, so the reused
            // printer does not keep pointing at the old document.
            exitPreviewMode();
            freePrinters();
        }
        
        boolean result = false;
        VueBean vueBean = getActiveVueBean2();
                
        // With markup mode on, the user is asked to save modified markups first; choosing cancel
        // leaves the current file open and the method returns false.
        if (   (!vueBean.isMarkupModeEnabled()
                || saveModifiedMarkups())) {
            CollaborationBean clb = vueBean.getCollaborationBean();
                
            if (clb != null) {
                // Polling is paused for the whole open and resumed in the finally block, even on
                // an early return or exception.
                clb.suspendPolling();
            }

            try {
                boolean sameFile = true;

                if (collaborationEnabled) {
                    // The application's collaboration string is split at its first colon into a
                    // lower-cased action and its parameters; for example "Init:abc" gives action
                    // "init" and parameters "abc". With no colon, or a colon at index 0, both stay
                    // null.
                    String initClbStr = getFrame().getApp().getCollaborationInfo();
                    int colonAt = (initClbStr != null) ? initClbStr.indexOf(":") : -1;
                    String actionStr = null, paramStr = null;
                    if (colonAt > 0) {
                        actionStr = initClbStr.substring(0, colonAt).toLowerCase();
                        paramStr = initClbStr.substring(colonAt + 1);
                    }

                    // A successful join takes precedence over an init action; the one-second sleep
                    // below gives the session time to settle before its control state is read.
                    if (joinFromPropertyString(paramStr)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // ignore
                        }
                        
                        // A participant without control does not open the requested file; the
                        // session decides which document is shown.
                        if (!clb.isController()) {
                            sameFile = false;
                        }
                    } else {
                        // Init is attempted only after joining failed: the file is opened first,
                        // because initCollaborationSession refuses to start a session without a
                        // document.
                        if (actionStr != null && actionStr.equals("init")) {
                            sameFile = false;
                            result = vueBean.setFile(docID);
                            initCollaborationFromString(paramStr);
                        }
                    }
                }
                // Reached for a plain open, or after a join that left this client in control; a
                // null DocID skips the open and leaves result false.
                if (sameFile && docID != null) {
                    // A host in a session is prompted to save without a cancel option, so the
                    // prompt cannot abort the open.
                    if (collaborationEnabled && clb != null
                                && clb.isInSession() && clb.isHost()) {
                        saveModifiedMarkups(false);
                    }
                    // A participant without control who declines leaving the session aborts the
                    // open; polling still resumes through the finally block.
                    if (!confirmLeaveSession()) {
                        return false;
                    }                
                    result = vueBean.setFile(docID);
                }
            } finally {
                if (clb != null) {
                    clb.resumePolling();
                }
            }
        } 

        return result;
    }
     
    /**
     * queueFileOpen.
     * <br>Add job to queue with file open action.
     * 
     * @param docID input file
     * @param forceExitCompareMode true if compare mode should be exited before opening the file, false otherwise.
     * @param collaborationEnabled
     */
    private void queueFileOpen(final DocID docID,
                               final boolean forceExitCompareMode,
                               final boolean collaborationEnabled) {
        // The job calls setFile with queued false, so when it runs it opens the file directly
        // instead of queuing itself again.
        Job setFileJob = new Job("File open") {
            public void doWork() {
                setFile(docID, false, forceExitCompareMode, collaborationEnabled);
            } /* doWork(). */
        };
        
        // Queued on the job group of the bean returned by getActiveVueBean2 when this is called.
        getActiveVueBean2().getRootJobGroup().add(setFileJob); 
    }

    /**
     * Opens the given file in the active view.
     * @param docID the identifier for file to open
     */
    public boolean setFile(DocID docID) {
        return setFile(docID, false);
    }

    /**
     * Returns true if the active view of the current VueFrame is a CompareFrame.
     * @return true if the active view of the current VueFrame is a CompareFrame.
     */
    private boolean isCompareView() {
        return getFrame().getActiveView() instanceof CompareFrame ;
    }
    
    private boolean isPreviewView() {
        return getFrame().getActiveView() instanceof PrintPreviewPanel;
    }

    
    /**
     * Loads a file in the active single view of the Compare Frame and returns the result.
     * @param docID Id of the document to be loaded in the active single view.
     * @return true if file loaded successfully, false otherwise. 
     */
    private boolean compareFile(DocID docID) {
        CompareFrame cf = (CompareFrame)getFrame().getActiveView();
        VueBean first = cf.getFirstBean(), second = cf.getSecondBean();
        CompareVueBean cb = cf.getCompareBean();
        VueBean active = getActiveVueBean2();
        PAN_CtlCompareFile ccf = null;
        // In 3D compare mode the current comparison model is captured before the comparison is
        // torn down, so its document and page can be restored or reused below.
        if (cb.is3DMode()) {
            ccf = (PAN_CtlCompareFile)cb.getController().get3DController().getVueEntity()
                    .getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
            cb.getController().get3DController().endCompare();
            cb.reset3DCompare();
        }
        
        // Profile option Options/SynchronizePages, default false; when set, both sides are kept on
        // the same page number.
        boolean sync = getFrame().getProfile().getBoolean("Options", "SynchronizePages", false);
        boolean result = false;
        // Loading into the first side: the second side is the reference, or the captured 3D model
        // when one was captured.
        if (active == first) {
            result = first.setFile(docID);
            if (sync) {
                // Example: with sync on and the second side on page 3, the newly loaded first
                // document is moved to page 3 unless it already opened there.
                int page = ccf != null ? ccf.getPage() : second.getPage();
                if (first.getPage() != page) {
                    first.setPage(page);
                }   
            }
            // When both sides are 3D, the captured model is reused, or a new one is built from the
            // second side's document and page, and the 3D comparison is restarted against it.
            if (first.is3dPage() && second.is3dPage()) {
                if (ccf == null) {
                    ccf = new PAN_CtlCompareFile(second.getDocID());
                    ccf.setPage(second.getPage());
                }
                if (first.getController().get3DController().compare3DFile(ccf)) {
                    cb.setup3DCompare();
                    result = true;
                } else {
                    result = false;
                    Messages.error("Not able to compare 3D files");
                }
            } else if (ccf != null) {
                result = second.setFile(ccf.getDocID());
                if (second.getPage() != ccf.getPage()) {
                    second.setPage(ccf.getPage());
                } 
            }
        } else if (active == second) {
            // Loading into the second side: if the first side shows a 3D page, the new document is
            // compared as a 3D model instead of being loaded into the second bean.
            boolean compare3D = false;
            if (first.is3dPage()) {
                ccf = new PAN_CtlCompareFile(docID);
                if (sync) {
                    ccf.setPage(first.getPage());
                }
                if (first.getController().get3DController().compare3DFile(ccf)) {
                    compare3D = true;
                    cb.setup3DCompare();
                    result = true;
                } else {
                    result = false;
                }
            } 
            // A failed 3D comparison falls through to a plain load of the second side, so result
            // reflects that load.
            if (!compare3D) {
                result = second.setFile(docID);
                if (sync && second.getPage() != first.getPage()) {
                    second.setPage(first.getPage());
                }
            }
        } 
        // Titles are refreshed and the view's current bean and fit zoom restored whichever branch
        // ran, including when neither side was active and result stays false.
        cf.updateTitles();
        cb.notifyVueEvent(1, 12);
        getFrame().getActiveView().setCurrentBean(active);
        active.getController().zoomFit();
        return result;
    }

    /**
     * printFile.
     * <br>Print current input file.
     * 
     * @param pp print properties, this is use for both print dialog and actual print property.
     * @return print successful or not. true, if print successful, false otherwise.
     */
    public boolean printFile(PrintProperties pp) {
        return printActiveFile(pp, true);
    }

    /**
     * printFile.
     * <br>print current input file.
     * 
     * @param pp print properties, this is use for both print dialog and actual print property.
     * @param skipPrintDialog true to print without showing the print dialog.
     * @param showStatusDialog value flag if we should show the status dialog.
     * @return print successful or not. true, if print successful, false otherwise.
     */
    public boolean printFile(PrintProperties pp, boolean skipPrintDialog, boolean showStatusDialog) {
        if (!skipPrintDialog) {
            pp = showPrintDialog(pp, getActiveVueBean2(), null);
            if (pp == null) {
                return false;
            }
        }
        return printActiveFile(pp, showStatusDialog);
    }
    
    /**
     * printFile.
     * <br>Print current input file(can be 3d or compare file). flow: applyPrintDefaults(), printBean().
     * 
     * @param pp print properties, this is use for both print dialog and actual print property.
     * @param showStatus flag to show print status dialog. true, if show print status dialog, false otherwise.
     * @return print successful or not. true, if print successful, false otherwise.
     */
    private boolean printActiveFile(PrintProperties pp, boolean showStatus) {
        // A second print is refused while any status from the previous one is still printing or
        // pending.
        if (printStatuses != null && isPrinting()) {
            // already printing
            return false;
        }
        
        // Clearing the shared statuses makes printBean build a fresh one-element status array for
        // this print.
        printStatuses = null;
        currentPrintStatus = null;
        boolean result = false;
        VueBean bean = null;
        try {
            // A compare view prints its combined compare bean instead of one side.
            if (getFrame().getActiveView() instanceof CompareFrame) {
                bean = ((CompareFrame)getFrame().getActiveView()).getCompareBean();
            } else {
                bean = getActiveVueBean2();
            }

            pp = applyPrintDefaults(pp, bean);
            // A multi-content document whose contents option is anything but 1 is split into one
            // DocID per content and handed to batch printing instead of printBean.
            if (bean.getDocID().isMultiContent() &&
                // check if we need to split by content
                pp.getOptions().getContents() != 1) {
                
                DocID[] docIDs = splitContents(bean.getDocID(), pp);
                if (docIDs != null && docIDs.length > 0) {
                    // Print each content separately
                    PrintProperties printProp = new PrintProperties(pp);
                    printProp.getOptions().setContents(1);

                    PrintStatus[] contentStatuses =
                        this.batchPrint(docIDs,
                                printProp,
                                false, 
                                true,  // Do not display the properties dialog for each content 
                                showStatus);
                    // The early return still passes through the finally block, so the printer is
                    // freed after the batch as well.
                    return (contentStatuses != null && contentStatuses.length > 0);
                }
            }
            // Reached for single-content documents, when the contents option is 1, or when
            // splitContents produced no DocIDs.
            result = printBean(pp, false, showStatus, bean, null);
        } 
        catch (InstantiationException ex) {
            Messages.error("Failed to initialize printer", ex);
        } 
        catch (Throwable t) {
            Messages.error("Error while printing", t);
        } 
        finally {
            // The printer is freed after every attempt, successful or not, so the next print
            // creates a new VuePrinter.
            freePrinters();
        }
        return result;
    }

    private PrintProperties showPrintDialog(PrintProperties p, VueBean bean, DocID[] docIDs) {
        // The dialog only collects settings; suppressPrint keeps it from printing, since the
        // caller prints with the properties it returns.
        PrintPropertiesDialog dialog = new PrintPropertiesDialog(getFrame(), bean);
        dialog.setBatchDocIDs(docIDs);
        dialog.construct();
        dialog.applyFileInfo(bean.getFileInfo());
        dialog.setPrintProperties(p);
        dialog.setSuppressPrint(true);
        dialog.show();

        // Null tells the caller the user dismissed the dialog, and every caller stops printing in
        // that case.
        return (dialog.getResult() ? dialog.getPrintProperties() : null);
    }
    
    /**
     * applyPrintDefaults.
     * <br>print properties of current bean, plus default print properties.
     * 
     * @param pp print properties to apply, or null to use the default properties.
     * @param vb current active vuebean
     * @return print properties which will apply to current active vuebean.
     */
    private PrintProperties applyPrintDefaults(PrintProperties pp, VueBean vb) {
        // A null argument becomes new properties using the server control's profile when a server
        // connection exists, else the frame's profile.
        if (pp == null) {
            pp = new PrintProperties();
            ServerControl sc = getFrame().getServerControl();
            if (sc != null) {
                pp.setProfile(sc.getProfile());
            } else {
                pp.setProfile(getFrame().getProfile());
            }
        } 
        PrintOptions po = pp.getOptions();
        // The passed properties' options are changed in place for this file type, which is why
        // batch printing restores a clean copy before the next document.
        if (vb.getFileType() == 5) {
            po.setScaling(0);
        }
        return pp;
    }
    
    private boolean printBean(PrintProperties pp, 
                              boolean openMarkups, 
                              boolean showStatus,
                              VueBean bean, 
                              VueBean topBean) throws InstantiationException {
        // A missing file info counts as no permission, so printing stops here with false and no
        // dialog.
        if (!hasPrintPermission(bean.getFileInfo())) {
            Messages.debugMsg("File does not have print permission");
            return false;
        }

        // The shared printer is reused and retargeted at this bean; topBean is only set for the
        // duration of this call.
        VuePrinter vp = getPrinter(bean, pp);
        vp.setTopBean(topBean);
        try {
            // Only a single print arrives with no statuses; batch printing has already installed
            // its statuses and set the current one.
            if (printStatuses == null) {
                closePrintStatusDialog();
                printStatuses = new PrintStatus[] {
                    new PrintStatus(bean.getDocID())
                };
                currentPrintStatus = printStatuses[0];
            } 
            if (currentPrintStatus != null) {
                // set number of pages
                int numFilePages = bean.getPagesNumber(),
                    fromPage = 1, numPages = 1;
                // Example: a 10-page file with page option 2, from 3 to 20 gives fromPage 3 and
                // numPages min(10, 20) = 10, so 1 + 10 - 3 = 8 pages; from 12 exceeds 10 and gives
                // fromPage -1, so 0 pages. Options other than 0 and 2 count one page.
                switch (pp.getOptions().getPages()) {
                    case 0: 
                        numPages = numFilePages;
                        break;
                    case 2:
                        fromPage = pp.getOptions().getFromPage();
                        if (fromPage > numFilePages) {
                            fromPage = -1;
                        }
                        numPages = Math.min(numFilePages, pp.getOptions().getToPage());
                        break;
                }

                // A zero page count is recorded when the range starts past the end of the file or
                // the file reports no pages.
                if (numPages > 0 && fromPage > 0) {
                    currentPrintStatus.setNumPages(1 + numPages - fromPage);
                } else {
                    currentPrintStatus.setNumPages(0);
                }
            }
            
            // update print status
            if (showStatus) {
                // The dialog is opened before printing starts so it can follow the printer's
                // events from the first page.
                showPrintStatus(printStatuses, true, false);
            }
            // print
            vp.print();
        } finally {
            // The printer is reused, so clearing the top bean keeps a batch's work bean from
            // staying attached to it after this print.
            vp.setTopBean((VueBean)null);
        }
        return true;
    }
    
    private PrintStatus[] printAllContents(DocID docID, PrintProperties pp, 
                                           boolean openMarkups, boolean showStatus) {
        DocID[] docIDs = splitContents(docID, pp);
        if (docIDs != null && docIDs.length > 0) {
            PrintProperties printProp = new PrintProperties(pp);
            printProp.getOptions().setContents(1);

            return this.batchPrint(docIDs,
                                   printProp,
                                   openMarkups,
                                   true, // Do not display the properties dialog for each content
                                   showStatus);
        }
        return null;
    }

    /**
     * printPreview.
     * <br>Print preview of a file.<br>flow: showPrintPreview()
     * 
     * @param pp print properties to set.
     */
    public void printPreview(PrintProperties pp) {
        VueBean bean = null;
        try {
            if (getFrame().getActiveView() instanceof CompareFrame) {
                bean = ((CompareFrame)getFrame().getActiveView()).getCompareBean();
            } else {
                bean = getActiveVueBean2();
            }
            showPrintPreview(pp, bean);
        } catch (InstantiationException ex) {
            Messages.error("Failed to initialize printer", ex);
        } catch (Throwable t) {
            Messages.error("Error while printing", t);
        } 
    }

    private void showPrintPreview(PrintProperties pp, final VueBean bean) throws InstantiationException {
        if (!hasPrintPermission(bean.getFileInfo())) {
            Messages.debugMsg("File does not have print permission");
            return;
        }
        
        bean.setState("STATE_WAIT", "CLIENT_IDLE");
        // Defaults are applied to a copy, so the caller's properties are not changed; a second
        // copy is given to the preview as override properties.
        PrintProperties defaults = applyPrintDefaults(new PrintProperties(pp), bean);
        final PrintProperties printProperties = new PrintProperties(defaults);
    
        // The preview shares the controller's single printer, which exitPreviewMode's callers free
        // through freePrinters.
        final VuePrinter printer = getPrinter(bean, defaults);
        final PrintPreviewPanel preview = new PrintPreviewPanel(getFrame(), printer,
                pp);
        preview.setOverrideProperties(printProperties);

        // Swapping views must happen on the event thread; the bean's state is set there as well,
        // after the preview has been added.
        GUIFactory.createUtilities().invokeLater(new Runnable() {
            public void run() {
                // a preview asked from within the preview takes the place of that one
                exitPreviewMode();
                // the bean that was showing, which the preview's exit goes back to
                getFrame().setFrameProperty("ORIGINAL_VUEBEAN", bean);
                getFrame().addView(preview);
                bean.setState("CLIENT_IDLE", "STATE_WAIT");
            }
        });
    }
    
    public VuePrinter getPrinter(VueBean bean, PrintProperties pp) {
        if (pp == null) {
            pp = new PrintProperties();
            ServerControl sc = getFrame().getServerControl();
            if (sc != null) {
                pp.setProfile(sc.getProfile());
            } else {
                pp.setProfile(getFrame().getProfile());
            }
        }
        
        VueFrame frame = getFrame();
        PrintOptions options = pp.getOptions();
        
        VuePrinter ppc = null;
        // Only one printer exists per controller: the first call creates it and hooks it to the
        // event dispatcher, later calls retarget it at the given bean and properties.
        VuePrinter oldPrinter = printer;
        if (oldPrinter == null) {
            ppc = VuePrinter.getInstance(frame, bean, pp);
            ppc.setEventSupport(printEventBroadcaster);
            printer = ppc;
            Messages.debugMsg("Java printing");
        } else {
            ppc = oldPrinter;
            ppc.setActiveBean(bean, pp);
        }

        // Set on both paths, so even a newly created printer ends up with exactly the properties
        // passed here.
        ppc.setPrintProperties(pp);

        return ppc;
    }
    
    public void freePrinters() {
        Messages.debugMsg("Freeing printing resources");
        
        // Freeing and clearing the field forces the next getPrinter call to build a new printer
        // wired to the dispatcher.
        if (printer != null) {
            printer.free();
            printer = null;
        }
    }
    
    private boolean hasPrintPermission(PAN_CtlFileInfo fi) {
        // Example: hints 0x20000001 has the bit set and printing is refused; hints 1 allows it as
        // long as the file info exists.
        int hints = fi != null ? fi.getHints() : 0;
        // hint bit that disables printing for the file
        boolean noPrintPerm = (hints & 0x20000000) != 0;
        return fi != null && !noPrintPerm;
    }
  
    /**
     * batchPrint.
     * <br>flow: batchPrintInternal()
     * 
     * @param docIDs
     * @param pp
     * 
     * @return
     */
    public PrintStatus[] batchPrint(DocID[] docIDs, PrintProperties pp) {    
        // Prints without a properties dialog but with the status dialog, and without opening
        // markups.
        return batchPrintInternal(docIDs, pp, false, true, true, null);
    }

  
    /**
     * batchPrint.
     * <br> flow:<br>if docIDs is null, return null.<br>
     * else, showPrintDialog(), printBean().
     * 
     * @param docIDs
     * @param p
     * @param openMarkups open markups
     * @param skipPrintDialog true to print without showing the print dialog
     * @param showStatusDialog show status dialog, true, if show, false otherwise
     * 
     * @return status about printing file
     */
    public PrintStatus[] batchPrint(DocID[] docIDs,
                                    PrintProperties p,
                                    boolean openMarkups,
                                    boolean skipPrintDialog,
                                    boolean showStatusDialog) 
    {    
        return batchPrintInternal(docIDs, p, openMarkups, skipPrintDialog, showStatusDialog, null);
    }

    /**
     * batchPrint.
     * 
     * @param docIDs
     * 
     * @param pp
     * 
     * @param openMarkups open markups
     * 
     * @param skipPrintDialog true to print without showing the print dialog
     * 
     * @param showStatusDialog show status dialog, true, if show, false otherwise
     * 
     * @param parentStatus
     * 
     * @return
     */

    private PrintStatus[] batchPrintInternal(DocID[] docIDs,
                                             PrintProperties pp,
                                             boolean openMarkups,
                                             boolean skipPrintDialog,
                                             boolean showStatusDialog,
                                             PrintStatus parentStatus) 
    {
        // Batch printing needs the product feature tested by isOption4 and throws
        // UnsupportedFeatureException otherwise; a null array returns null.
        if (!getFrame().getProduct().isOption4()) {
            throw new UnsupportedFeatureException("Batch Printing not supported.");
        } else if (docIDs == null || docIDs.length < 0) {
            return null;
        } else if (pp == null) {
            throw new IllegalArgumentException("Printing properties should not be null");
        }
        // A dialog left from an earlier print is closed so a new one can be built around this
        // batch's statuses.
        closePrintStatusDialog();

        boolean inMemoryOnly = false;
        // A separate work bean loads each document in turn, so the user's open document is not
        // replaced; it is destroyed in the outer finally block.
        VueBean bean = new VueBean(getFrame().getFormat());
        getFrame().setupVueBean(bean, inMemoryOnly);
        VueBean clone = null;
        PrintStatus[] statuses = null;
        try {
            if (!skipPrintDialog) {
                pp = showPrintDialog(pp, bean, docIDs);
                if (pp == null) {
                    return null;
                }
            }

            statuses = new PrintStatus[docIDs.length];
            for (int i = 0; i < docIDs.length; i++) {
                statuses[i] = new PrintStatus(docIDs[i]);
                statuses[i].setParentStatus(parentStatus);
            }

            // The batch takes over the shared statuses only when nothing else is printing; a batch
            // started from printActiveFile installs its own here because that method cleared them
            // first.
            if (printStatuses == null || !isPrinting()) {
                printStatuses = statuses;
                if (showStatusDialog) {
                    showPrintStatus(statuses, false, true);
                }
            }

            // Unchanged copy of the chosen properties; pp is reset from it after each document so
            // per-file defaults do not carry over to the next file.
            PrintProperties configPP = new PrintProperties(pp);

            for (int i = 0; i < statuses.length; i++) {
                PrintStatus status = statuses[i];
                if (status == null) {
                    continue;
                }
                // Print events arriving while this document prints update this status.
                currentPrintStatus = status;

                try {
                    clone = null;
                    // A document canceled before its turn is skipped; a pending one is given
                    // status 1 before loading.
                    if (status.isCanceled()) {
                        continue; // canceled, do not print
                    }
                    if (status.isPending()) {
                        status.setStatus(1);
                    }
                    // The status is given the bean's DocID after the load, which can differ from
                    // the one requested.
                    boolean converted = bean.setFile(status.getDocID());

                    if (converted) { // update status
                        status.setDocID(bean.getDocID());
                        if (status.isCanceled()) {
                            continue; // canceled
                        } else if (openMarkups) {
                            try {
                                openAllMarkupsOf(bean, false);
                            } catch (UnsupportedFeatureException ufe) {
                                Messages.debugMsg("Cannot open markups for file: " + status.getDocID() + ". " + ufe.getMessage());
                            }
                        }
                        
                        // Defaults are applied per document because they depend on the loaded
                        // file's type.
                        pp = applyPrintDefaults(pp, bean);
                        
                        // split by content
                        DocID[] contentIDs = null;
                        contentIDs = splitContents(bean.getDocID(), pp);
                        
                        // Content splitting happens only with more than one content ID; a single
                        // ID prints the whole bean through the else branch.
                        if (contentIDs != null && contentIDs.length > 1) {
                            PrintProperties printContentProp = new PrintProperties(pp);
                            printContentProp.getOptions().setContents(1);

                            // print each content separately
                            PrintStatus[] contentStatuses = new PrintStatus[contentIDs.length];
                            for (int j = 0; j < contentIDs.length; j++) {
                                contentStatuses[j] = new PrintStatus(contentIDs[j]);
                                contentStatuses[j].setParentStatus(status);
                            }
                            status.setMultiContentStatus(contentStatuses);
                            
                            for (int j = 0; j < contentIDs.length; j++) {
                                status.setMultiContentIndex(j);
                                try {
                                    if (bean.setFile(contentIDs[j])) {
                                        // Each content is printed from a clone built with the
                                        // content-level options, with the work bean passed as top
                                        // bean, and the clone is destroyed in the finally block
                                        // right after.
                                        clone = VuePrinter.cloneBean(bean, printContentProp.getOptions());
                                        if (!printBean(printContentProp, openMarkups, false, clone, bean)) {
                                            contentStatuses[j].setStatus(4);
                                            status.setStatus(4); //Consider as failed
                                        }
                                    }
                                } catch (Throwable t) {
                                    contentStatuses[j].setStatus(4);
                                    status.setStatus(4); //Consider as failed
                                    Messages.error("Error while printing", t);
                                } finally {
                                    if (clone != null) {
                                        clone.destroy();
                                        clone = null;
                                    }
                                }
                            }
                        } else {
                            clone = VuePrinter.cloneBean(bean, pp == null ? null : pp.getOptions());
                            if (!printBean(pp, openMarkups, false, clone, bean)) {
                                status.setStatus(4);
                            }
                        }
                    } else {
                        status.setStatus(4);
                    }
                    // Reached only when no exception occurred; an exception leaves pp as it was
                    // for the next document.
                    pp = new PrintProperties(configPP); // clone
                } 
                catch (InstantiationException ex) {
                    // A printer that cannot be created ends the whole batch: the remaining
                    // documents keep their current statuses and the array is returned at once.
                    status.setStatus(4);
                    Messages.error("Failed to initialize printer", ex);
                    return statuses;
                } catch (Throwable t) {
                    status.setStatus(4);
                    Messages.error("Error while printing", t);
                } finally {
                    if (clone != null) { 
                        clone.destroy();
                        clone = null;
                    }
                }
            }
        } finally {
            // Runs on every exit, including a canceled dialog and the early return above,
            // releasing the work bean and the printer and refreshing the dialog with the last
            // current status.
            bean.destroy();
            freePrinters();
            PrintStatusDialog statusDialog = printStatusDialog;
            if (statusDialog != null) {
                statusDialog.refreshState(currentPrintStatus);
            }
        }

        return statuses;
    }

    private DocID[] splitContents(DocID docID, PrintProperties pp) {
        PrintOptions po = pp.getOptions();
        int contentType = po.getContents();
        
        // Contents option 0 takes every content, 1 through getMultiContentSize; any other value
        // uses the from/to options. Example: from 2 to 4 gives three copies of the DocID with
        // content indexes 2, 3 and 4; from greater than to gives null.
        int f = contentType == 0 ? 1 : po.getFromContent();;
        int t = contentType == 0 ? docID.getMultiContentSize() : po.getToContent();;
        if (f <= t) {
            DocID[] docIDs = new DocID[t - f + 1];
            for (int j = f; j <= t; j++) {
                DocID nDocId = new DocID(docID);
                nDocId.setMultiContentIndex(j);
                docIDs[j - f] = nDocId;    
            }
            return docIDs;
        } 
        return null;
    }
    
    /**
     * The bean argument is not used; every new or imported markup gets the same untitled name plus
     * the VueBean markup suffix.
     */
    private final String getMarkupFileName(VueBean vb) {
        return untitledName + VueBean.getMarkupSuffix();
    }

    /**
     * createNewMarkup.
     * <br>currently for markup only.<br>flow: getMarkupFileName().
     * 
     * @param bean
     * 
     * @return
     */
    public Markup createNewMarkup(VueBean bean) {
        if (bean == null) {
            return null;
        }
        
        MarkupBean markupBean = bean.getMarkupBean();
        if (markupBean == null) { 
            return null;
        }
                
        // preserve action mode
        char actionMode = markupBean.getActionMode();

        // The new markup gets the untitled name, the file's insertion parameters and a first layer
        // named from the ZERO resource before listeners are notified.
        Markup newMarkup = markupBean.createMarkup(true);
        newMarkup.setName(getMarkupFileName(bean));

        MarkupLayer markupLayer = newMarkup.getActiveLayer();
        
        newMarkup.setParameters(bean.getFileInfo().getInsertion());
        markupLayer.getInformation().setName(zeroName);
        markupBean.notifyMarkupChanged();

        // restore action mode
        markupBean.setActionMode(actionMode);

        // A 3D page gets no rotation or flip; a 2D page copies the bean's current rotation and
        // flip so the markup lines up with the drawing.
        if (bean.is3dPage()) {
            markupBean.setRotate(0);
            markupBean.setFlip(0); 
        } else {
            markupBean.setRotate(bean.getRotate());
            markupBean.setFlip(bean.getFlip()); 
        }

        return newMarkup;
    }

    /**
     * setMarkupMode.
     * <br>After calling <code>setMarkupMode(true)</code> call
     * VueView.repaint() for proper painting. It is a two step process.
     * 
     * @exception UnsupportedFeatureException if the VueBean does not support markup.
     * 
     * @param markupMode true for enabling markup mode, false for disabling markup mode first prompting user to save markups if a markup is modified.
     */
    public void setMarkupMode(boolean markupMode) {
        // Assumes the active view is a MarkupVueFrame; the cast throws otherwise. A call that
        // matches the current mode changes nothing.
        MarkupVueFrame vf = ((MarkupVueFrame) getFrame().getActiveView());
        
        if (markupMode != vf.isMarkupModeEnabled()) {
            VueBean bean = getActiveVueBean2();
            
            if (markupMode) {	// Enable markup mode
                // Enabling requires the product feature tested by isOption9; the error is shown
                // and also thrown as UnsupportedFeatureException.
                if (!getFrame().getProduct().isOption9()) {	// Professional only
                    String err = Resources.loadString(ERROR_MARKUP_PRO_KEY, "VueFrame");
                    
                    // When the resource lookup hands back the key string itself, the built-in
                    // English message is used instead.
                    if (err == ERROR_MARKUP_PRO_KEY) {
                        err = NON_PRO_MARKUP_MESSAGE;
                    }
                    Messages.error(err);
                    throw new UnsupportedFeatureException(err);
                } else {
                    // Unsupported file types are refused before the frame switches mode, so a
                    // failure here leaves markup mode off.
                    if (!AttributeSet2.isMarkupSupported(bean)) {
                        throw new UnsupportedFeatureException("Markups not supported for file type: " + bean.getFileInfo().getTypeString());
                    }
                    
                    vf.setMarkupMode(true);
                    bean.getMarkupBean().getActiveMarkup().setName("NoName");
                    initMarkupBean(bean.getMarkupBean());
                } /* If pro only or not file supported markup intialisation. */
            } else {	// Disable markup mode
                boolean skipSave = false;
                // prevent saving modified markups
                DocID docID = bean.getDocID();
                // Modified markups of a package file that cannot be written locally are discarded
                // without a prompt when leaving markup mode.
                if (docID.isPackageFile() && !bean.getController().isWriteableLocalFile(docID.getOriginalUrl())) {
                    skipSave = true;
                }
                // A canceled save prompt keeps markup mode on.
                if (skipSave || saveModifiedMarkups()) { // ask user for saving
                    vf.setMarkupMode(false);
                }
            } /* if enabling of markup mode or not. */
        } /* If new markup mode is same as old markup mode. */
    }

    final void initMarkupBean(MarkupBean markupBean) {
        if (markupBean != null) {
            // Each handler is installed only when missing, so calls from markup mode, session
            // start and session join do not replace handlers already in place; the tooltip manager
            // is reset on every call.
            synchronized (markupBean) {
                if (markupBean.getUserDataHandler("ViewState") == null) {
                    markupBean.setUserDataHandler("ViewState", new MarkupViewStateSync(getFrame()));
                }
                if (markupBean.getUserDataHandler("UserCoordSys") == null) {
                    markupBean.setUserDataHandler("UserCoordSys", new com.melsanor.vueframe.markup.CoordinateSystemMarkupHandler(getFrame()));
                }               
                if (markupBean.getUserDataHandler("UserLayerset") == null) {
                    markupBean.setUserDataHandler("UserLayerset", new LayerSetUserData(getFrame()));
                }               
                if (markupBean.getUserDataHandler("UserView") == null) {
                    markupBean.setUserDataHandler("UserView", new com.melsanor.vueframe.markup.UserViewHandler());
                }               
                markupBean.setProperty("TOOLTIP_MANAGER", getFrame().getFrameProperty("TOOLTIP_MANAGER"));
            }
        }
    }

    /**
     * importMarkup.
     * <br>flow: openMarkup().
     * 
     * @param fileName markup file whose full name is this parameter
     */
    public void importMarkup(String fileName) {
        // The IMPORT property carries the file path; loadMarkup reads it from the local file
        // system and names the markup as untitled.
        openMarkup(new Property("IMPORT", fileName));
    }

    /**
     * exportMarkup.
     * <br>flow: getActiveVueBean2(), saveMarkup()
     * 
     * @param fileName markup file to save
     */
    public void exportMarkup(String fileName) {
        VueBean bean = getActiveVueBean2();
        if (bean.getMarkupBean() == null || bean.getMarkupBean().getActiveMarkup() == null) {
            return; // nothing to save
        }
        Property p = new Property("EXPORT", fileName);
        // The EXPORT property carries the target path; saveMarkup then skips the save dialog
        // because a property is given.
        saveMarkup(getActiveVueBean2(), getActiveVueBean2().getMarkupBean().getActiveMarkup(), p);
    }

    /**
     * openMarkup.
     * <br>currently for markup only.
     * 
     * @param markupProperty Markup Property
     */
    public final void openMarkup(Property markupProperty) {
        Property[] props = new Property[1];
        props[0] = markupProperty;
        // Adds to the markups already open instead of clearing them.
        openMarkupArray(props, false);
    }

    /**
     * openAllMarkups.
     * <br>currently for markup only.<br>flow: getActiveVueBean2(), openAllMarkupsOf().
     */
    void openAllMarkups() {
        openAllMarkupsOf(getActiveVueBean2(), true);
    }

    /**
     * openAllMarkupsOf.
     * <br>currently for markup only.<br>flow:<br>if children of 'Markup' is null, 
     *    new Property[0].
     * 
     * @param bean
     * @param setMode
     */
    void openAllMarkupsOf(VueBean bean, boolean setMode) {
        // Each child property named Markup describes one stored markup; with none, the empty array
        // makes openMarkups create a new untitled markup.
        Property[] props = bean.getMarkupProperty().getChildrenWithName("Markup");
        if (props == null) {
            Messages.debugMsg("No markups available for openAllMarkups, creating new Untitled markup"); 
            props = new Property[0];
        }
        openMarkups(props, null, true, bean, setMode);
    }
    
    /**
     * openMarkupArray.
     * <br>currently for markup only.
     * 
     * @param markupProperties Markup Property
     * @param open true to clear the markups already open, false otherwise
     */
    void openMarkupArray(Property[] markupProperties, boolean open) {
        openMarkups(markupProperties, null, open);
    }

    /**
     * openMarkups.
     * <br>currently for markup only.<br>flow: getActiveVueBean2(), openMarkups()
     * 
     * @param markupProperties Markup Property
     * @param newMarkupProp
     * @param open true to clear the markups already open, false otherwise
     * 
     * @return
     */
    public Markup openMarkups(Property[] markupProperties, Property newMarkupProp, boolean open) {
        return openMarkups(markupProperties, newMarkupProp, open, getActiveVueBean2(), true);
    }
    
    /**
     * openMarkups.
     * <br>Opens the given markups in the given bean.
     * 
     * @param markupProps
     * @param newMarkupRef
     * @param open
     * @param bean
     * @param setMode
     * 
     * @return
     * 
     */

    public Markup openMarkups(Property[] markupProps, 
                              Property newMarkupRef, 
                              boolean open, 
                              VueBean bean, 
                              boolean setMode) {
        // The earlier mode is kept because markups are cleared below whenever markup mode was off
        // before this call, even when open is false.
        boolean modeStatus = bean.isMarkupModeEnabled();
        if (!modeStatus) {
            Messages.debugMsg(20, "Setting markup mode");
            // With setMode false, only the bean's flag is set and the frame's view mode is left as
            // it is; batch printing's work bean takes that path.
            if (setMode) {
                setMarkupMode(true);
                // The window changes to markup mode on the event thread: a job waits until it is
                // laid out, so the markups and the views they bring come after it.
                if (!GUIFactory.getUtilities().isEventDispatchThread()) {
                    try {
                        GUIFactory.getUtilities().invokeAndWait(new Runnable() {
                            public void run() {
                            }
                        });
                    } catch (Throwable t) {
                        Messages.error("Failed to wait for markup mode", t);
                    }
                }
            } else {
                bean.setMarkupModeEnabled(true);
            }
        }

        Markup selectedMarkup = null;
        if (markupProps == null) {
            Messages.msg("Empty markup list");
        } else {
            // Clearing happens before the empty-list check, so an open of no markups still
            // replaces existing ones with a new markup.
            if (open || !modeStatus) {
                bean.getMarkupBean().clearAll();
            }
    
            if (markupProps.length == 0) {
                Messages.debugMsg(20, "Creating new markup");
                selectedMarkup = createNewMarkup(bean);
            } else {
                Messages.debugMsg(20, "Opening specified markups");
        
                MarkupBean markupBean = bean.getMarkupBean();
                char mode = markupBean.getActionMode();
                // Action mode is switched to 'N' for the loads and the saved mode restored after
                // all markups are read.
                markupBean.setActionMode('N');
                for (int i = 0; markupProps != null && i < markupProps.length; i++) {
                    if (markupProps[i] == null) {
                        Messages.msg("Null markup property in markup list");
                    } else {
                        Property markupProp = markupProps[i];
                        // In a package file the last markup in the list is tagged with the
                        // last-open marker before loading.
                        if (bean.getDocID().isPackageFile() && i == markupProps.length - 1) {
                            markupProp = addLastOpenMarker(markupProp);
                        }
                        if (openMarkupProperty(bean, markupProp)) {
                            // The selected markup is the one whose property is the same object as
                            // newMarkupRef, or the only one when a single markup is opened; with
                            // no match it stays null.
                            if (newMarkupRef == markupProps[i] || markupProps.length == 1) {
                                selectedMarkup = bean.getMarkupBean().getActiveMarkup();
                            }
                        } else {
                            Messages.msg("Failed to open markup " + markupProps[i]);
                        }
                    }
                }
        
                // The selected markup becomes active and its stored entity settings become the
                // bean's current ones.
                if (selectedMarkup != null) {
                    markupBean.setActiveMarkup(selectedMarkup);
                    MarkupEntitySpec spec = selectedMarkup.getMarkupSettings();
                    
                    if (spec != null) {
                        markupBean.setMarkupEntitySpec(spec);
                    }
                }

                // When none loaded and none were open before, an empty markup is created so markup
                // mode always has a markup to draw on.
                Markup[] markups = markupBean.getMarkups();
                if (markups == null || markups.length <= 0) {
                    createNewMarkup(bean);
                }
    
                markupBean.setActionMode(mode);
                markupBean.notifyMarkupChanged();
            }
        }
        
        Messages.debugMsg(20, "Opening markups done");
        
        return selectedMarkup;
    }

    /**
     * Builds a new Property with the original's name and values and a new child array holding its
     * children plus the last-open marker; the passed property's child array is not modified here.
     */
    private Property addLastOpenMarker(Property markupProp) {
        Property[] children = markupProp.getChildren();
        ArrayList<Property> childList = new ArrayList<Property>();
        if (children != null) {
            for (int i=0; i < children.length; i++) {
                childList.add(children[i]);
            }
        }
        childList.add(new Property("$_LAST_OPEN_MARKUP_", "_TRUE_"));
        
        Property[] newChildren = new Property[childList.size()];
        newChildren = childList.toArray(newChildren);
        return new Property(markupProp.getName(), markupProp.getValues(), newChildren);
    }
    
    public void openMarkupInClbMode(Property markupProp, boolean replace) {
        if (markupProp == null) {
            return;
        }
        
        VueBean bean = getActiveVueBean2();
        CollaborationBean clb = bean.getCollaborationBean();
        // Outside a session nothing happens; markups are opened through the collaboration bean
        // only during one.
        if (clb != null && clb.isInSession()) {
            // The markup is loaded without being opened locally; the collaboration bean opens it
            // for all participants. A failed load gives null and nothing is opened.
            Markup markup = loadMarkup(bean, markupProp, false);
            if (markup == null) {
                return;
            }
            clb.openMarkup(markup, replace);
            MarkupEntitySpec spec = markup.getMarkupSettings();
            if (spec != null) {
                bean.getMarkupBean().setMarkupEntitySpec(spec);
            }
        }
    } 

    /**
     * saveModifiedMarkups.
     * <br>calls saveModifiedMarkups(true)
     * 
     * @return false if the user cancelled saving, true otherwise
     */
    public boolean saveModifiedMarkups() {
        return saveModifiedMarkups(true);
    }
  
    /**
     * saveModifiedMarkups.
     * <br>call promptSaveMarkups().
     * 
     * @param allowCancel
     * 
     * @return false if saving was cancelled, true otherwise
     */
    public boolean saveModifiedMarkups(boolean allowCancel) {
        // Any non-null result, including the empty string for nothing saved, counts as success.
        return (promptSaveMarkups(allowCancel) != null);
    }
    
    /**
     * promptSaveMarkups.
     * <br>Asks the user to save each modified markup.
     * 
     * @param allowCancel
     * 
     * @return the saved markup file name, "" if nothing was saved, null if cancelled
     */
    private String promptSaveMarkups(boolean allowCancel) {
        final VueBean bean = getActiveVueBean2();
        // With no bean or markup support there is nothing to save, so the result is the empty
        // string, which callers treat as success.
        if (bean == null || bean.getMarkupBean() == null) {
            return "";
        }
        
        // The selection is cleared on the event thread before checking for modifications, blocking
        // until done when called from another thread.
        if (bean.getMarkupBean().selectionGetEntity() != null) {
            if (GUIFactory.createUtilities().isEventDispatchThread()) {
                bean.getMarkupBean().selectionClear();
            } else {
                try {
                    GUIFactory.createUtilities().invokeAndWait(new Runnable() {
                        public void run() {
                            bean.getMarkupBean().selectionClear();
                        }
                    });
                } catch (InterruptedException e) {
                    Messages.error("Markup Saving Interrupted", e);
                } catch (InvocationTargetException e) {
                    Messages.error("Error Saving Markups", e.getCause());
                }
            }
        }
        
        Markup[] markups = bean.getMarkupBean().getMarkups();
        if (markups == null) {
            return "";
        }

        CollaborationBean clb = bean.getCollaborationBean();
        // Participants who are not host are never prompted; the host saves the session's markups.
        if (clb != null && clb.isInSession() && !clb.isHost()) {
            return "";
        }
        
        String title = DialogStrings.getString("SAVE_MARKUP");
        String yes_str = DialogStrings.getString("YES");
        String no_str = DialogStrings.getString("NO");
        String cancel_str = Resources.getText(DialogStrings.getString("CANCEL"));
        // Without cancel the dialog offers only yes and no, so a cancel answer (2) is not among
        // its buttons.
        int buttonType = allowCancel ? 1 : 0;
        Object[] options = allowCancel ? new Object[] { yes_str, no_str, cancel_str } : new Object[] { yes_str, no_str };
        MessageFormat messageFormat = new MessageFormat(DialogStrings.getString("MARKUP_MODIFIED"));
        
        String markupPropFile = "";
        
        // Markups are checked and saved under the shared lock, so saveMarkup and
        // checkModifiedMarkups wait until the prompts finish.
        synchronized (getLock()) {
        	// If markup's name is longer than 30 characters, use 8.3 format file name.
            MarkupPolicy policy = bean.getController().getMarkupPolicy(false);
            for (int i = 0; i < markups.length; i++) { 
                Markup m = markups[i];
                if (AttributeSet2.isMarkupModified(m, policy, bean)) {
                    String markupName = m.getName();
                    if (markupName == null) { 
                        markupName = "No name";
                    }
                    // Names over 30 characters are shortened to six characters, "~1" and at most
                    // four characters of the extension. Example:
                    // "SiteReviewMarkupForBuildingB-Rev2.markup" becomes "SiteRe~1.mar".
                    if (markupName.length() > 30) {
                        int lastDot = markupName.lastIndexOf(".");
                        String suffix = lastDot > 0 ? markupName.substring(lastDot) : "";
                        if (suffix.length() > 4) {
                            suffix = suffix.substring(0, 4);
                        }
                        markupName = markupName.substring(0, 6) + "~1" + suffix;
                    }
                    String questionMsg = messageFormat.format(new String[] { markupName });
                    Object initialValue = options[0];

                    int result = -1;
                    // Choosing yes repeats the prompt until saveMarkupProperty returns a non-empty
                    // name; any other answer ends the loop after one prompt.
                    do {
                        // Prompt user for saving modified markup
                        result = DialogStrings.showOptions(bean, questionMsg, title, buttonType,
                                3, null, options,
                                initialValue);

                        if (result == 0) {  // Save markup requested
                            markupPropFile = saveMarkupProperty(bean, m, m.getProperty());
                            if (markupPropFile == null) {
                                markupPropFile = "";
                            }
                        }
                    }
                    while (result == 0 && markupPropFile.isEmpty()); // retry on failure to save

                    // Cancel aborts the whole prompt with null, leaving later markups unchecked;
                    // closing the dialog aborts only when cancel is allowed, otherwise the next
                    // markup is checked.
                    switch (result) {
                        case 0: // Saved
                        case 1: // No, do not save
                            break;
                        case 2: // Markup save request was cancelled
                            return null;
                        default: // Dialog closed
                            if (allowCancel) {
                                return null;
                            }
                            break;
                    }
                }
            }
        }
        // Holds the file name of the last successful save, or the empty string when nothing was
        // saved.
        return markupPropFile;
    }
    
    /**
     * checkModifiedMarkups.
     * 
     * @return true if any markup needs to be saved
     */
    public boolean checkModifiedMarkups() {
        VueBean bean = getActiveVueBean2();
        CollaborationBean clb = bean.getCollaborationBean();
        // Matches promptSaveMarkups: a participant who is not host reports nothing to save.
        if (clb != null && clb.isInSession() && !clb.isHost()) {
            return false;
        }
        
        MarkupBean markupBean = bean.getMarkupBean();
        if (markupBean == null) {
            return false; // markup is not enabled
        }
        Markup[] markups = markupBean.getMarkups();
        if (markups == null) {
            return false; // no markups
        }

        // Stops at the first modified markup, using the same markup policy as promptSaveMarkups.
        synchronized (getLock()) {
          MarkupPolicy policy = bean.getController().getMarkupPolicy(false);
          for (Markup m : markups) {
                if (AttributeSet2.isMarkupModified(m, policy, bean)) {
                    return true;
                }
            }
        }
        return false;
    }
  
    /**
     * saveMarkup.
     * <br>saves the given markup with its own property.
     * 
     * @param b
     * @param m
     * 
     * @return
     */
    public boolean saveMarkup(VueBean b, Markup m) {
        if (m != null) {
            return saveMarkup(b, m, m.getProperty());
        }
        return false;
    }

    /**
     * saveMarkup.
     * 
     * @param bean input file bean
     * @param markup current of activated markup
     * @param prop property of current markup
     * 
     * @return true if the markup was saved, false otherwise.
     */
    public boolean saveMarkup(VueBean bean, Markup markup, Property prop) {
        // Returns true when saveMarkupProperty produced any name, including the empty one.
        synchronized (getLock()) {
            return (saveMarkupProperty(bean, markup, prop) != null);
        }
    }
    
    private String saveMarkupProperty(VueBean bean, Markup markup, Property mp) {
        if (bean == null || markup == null) {
            return null;
        }

        boolean overwrite = false;
        // Without a property, or for an imported markup, the save dialog is shown; the loop shows
        // it again whenever the overwrite confirmation returns null, and a canceled dialog returns
        // null.
        if (mp == null || mp.getName() == "IMPORT") {
            do {
                Property initProp = applyMarkupPolicy(AttributeSet2.getDefaultSaveProperty(bean));
                mp = AttributeSet2.showSaveMarkupDialog(getFrame(), markup, SAVE_MARKUP_FILE_AS_KEY, initProp);
                if (mp == null) {
                    return null;
                }
                
                // Properties other than EXPORT are resolved against the bean into a savable
                // property; resolution may give null, which shows the dialog again.
                if (mp.getName() != "EXPORT") {
                	mp = AttributeSet2.resolveSaveProperty(bean, mp); 
                }
                if (mp != null) {
                    // The overwrite answer decides whether an open markup with the same name is
                    // removed after a successful write.
                    Boolean ow = AttributeSet2.confirmOverwrite(bean, mp);
                    if (ow == null) {
                        mp = null;
                    } else {
                        overwrite = ow.booleanValue();
                    }
                }
            }
            while (mp == null);
        }

        // A failed write shows the cannot-save message and returns null, so prompt loops ask
        // again.
        if (!writeMarkupTo(bean, markup, mp)) {
            AttributeSet2.showMessageDialog(getFrame(), Resources.loadDialogString("MARKUP_CANNOT_SAVE"),
                    Resources.loadFrameString("JVUE_SHORTNAME"), 0);
            return null;
        } else if (overwrite) {
            Markup otherMarkups[] = bean.getMarkupBean().getMarkups();
            if (otherMarkups != null && otherMarkups.length > 0) {
                for (int i = 0; i < otherMarkups.length; i++) {
                    if (otherMarkups[i] != markup && otherMarkups[i].getName().equals(markup.getName())) {
                        bean.getMarkupBean().deleteMarkup(otherMarkups[i]);
                        bean.getMarkupBean().repaint();
                        break;
                    }
                }
            }
        }

        // A normal save reports the CSI_DocName value of the property; an export reports the
        // target path stored as the property value.
        try {
            if (!mp.getName().equals("EXPORT")) {
                return mp.getSinglePropertyValue("CSI_DocName");
            } else {
                return mp.getValue();
            }
        } catch (Exception e) {
            Messages.error("Error getting file name", e);
            AttributeSet2.showMessageDialog(getFrame(), Resources.loadDialogString("MARKUP_CANNOT_SAVE"),
                    Resources.loadFrameString("JVUE_SHORTNAME"), 0);
            return null;
        }
    }

    private Property applyMarkupPolicy(Property defProp) {
        VueBean bean = getActiveVueBean2();
        MarkupPolicy policy = bean.getController().getMarkupPolicy(false);

        // Without a policy the default save property is used unchanged.
        if (policy == null) {
            return defProp;
        }

        // Each child in the array getChildren returns is replaced by its filtered form, and a new
        // Property is built from that array.
        Property[] childProps = defProp.getChildren();
        for (int i = 0; i < childProps.length; i++) {
            childProps[i] = filterEditProperty(childProps[i], policy);
        }

        return new Property(defProp.getName(), defProp.getValues(), childProps);
    }

    private Property filterEditProperty(Property edit, MarkupPolicy policy) {
        // Only children named Edit are filtered; any other child, or an Edit without children, is
        // returned as is.
        if (!"Edit".equals(edit.getName())) {
            return edit;
        }

        Property[] children = edit.getChildren();

        if (children == null) {
            return edit;
        }

        // Policy actions are named from this prefix, the element ID and, for list values, the
        // value: "FilterAttrFromGUI.Edit.<ID>.<value>".
        String prefix = "FilterAttrFromGUI.Edit";

        for (int i = 0; i < children.length; i++) {
            GUIElement currentGEL = (GUIElement)children[i];

            // An edit field whose action the policy allows is rebuilt with its label and default
            // value and true as its last argument.
            if (currentGEL instanceof GUIElementEdit) {
                if (policy.isActionAllowed(prefix + "." + currentGEL.getID(), "", false)) {
                    children[i] = new GUIElementEdit(currentGEL.getID(),
                            currentGEL.getLabel(), currentGEL.getDefaultValue(),
                            true);
                }
            } else if ((currentGEL instanceof GUIElementCombo)
                    || (currentGEL instanceof GUIElementList)) {
                String comboPrefix = prefix + "." + currentGEL.getID();
                String[] values = currentGEL.getValues();
                String[] currentValues;

                // When the policy allows the action for the whole control, the rebuilt control
                // gets no values at all.
                if (policy.isActionAllowed(comboPrefix, "", false)) {
                    // Empty list for this control
                    currentValues = new String[0];
                } else {
                    // Otherwise values are dropped one by one where the policy allows their
                    // action. Example: ID Type with values A, B, C and the action for Type.B
                    // allowed leaves A and C.
                    ArrayList<String> remaining = new ArrayList<String>(values.length);

                    for (int j = 0; j < values.length; j++) {
                        if (!policy.isActionAllowed(comboPrefix + "."
                                    + values[j], "", false)) {
                            remaining.add(values[j]);
                        }
                    }
                    currentValues = remaining.toArray(new String[remaining.size()]);
                }

                // A default no longer among the values is replaced by the first remaining one, or
                // null when none remain; in the example above a default of B becomes A.
                String defaultValue = currentGEL.getDefaultValue();

                if (defaultValue != null) {
                    boolean valueExists = false;

                    for (int j = 0; j < currentValues.length; j++) {
                        if (defaultValue.equals(currentValues[j])) {
                            valueExists = true;
                            break;
                        }
                    }

                    if (!valueExists) {
                        defaultValue = currentValues.length > 0 ? currentValues[0] : null;
                    }
                }

                // The rebuilt control keeps its kind, ID and label, and is passed the inverse of
                // the old element's isEditable result.
                if (children[i] instanceof GUIElementCombo) {
                    children[i] = new GUIElementCombo(currentGEL.getID(), currentGEL.getLabel(),
                            defaultValue, currentValues, !currentGEL.isEditable());
                } else {
                    children[i] = new GUIElementList(currentGEL.getID(), currentGEL.getLabel(),
                            defaultValue, currentValues, !currentGEL.isEditable());
                }
            }
        }

        return new Property(edit.getName(), edit.getValues(), children);
    }

    /**
     * exportMarkup.
     * <br>flow: saveAs, writeMarkupTo()
     * 
     * @param b input file bean
     * @param m current activated markup
     * 
     * @return true, if markup was written, false otherwise
     */
    public boolean exportMarkup(VueBean b, Markup m) {
        if (b == null || m == null) {
            return false;
        }

        // call saveAs with export format
        Property prop = AttributeSet2.showExportMarkupDialog(getFrame(), m, SAVE_MARKUP_FILE_AS_KEY, AttributeSet2.getDefaultSaveProperty(b), true);
        if (prop == null) {
            return false;
        }
        if (prop.getName() != "EXPORT") { // saved in Vue format
        	prop = AttributeSet2.resolveSaveProperty(b, prop);
        }
        return writeMarkupTo(b, m, prop);
    }

    private boolean writeMarkupTo(VueBean b, Markup m, Property prop) {
        if (prop == null) {
            return false;
        }

        OutputStream os = null;
        // An export writes straight to the chosen file path; any other save writes into memory and
        // hands the bytes to the bean below.
        if (prop.getName() == "EXPORT") {
            try {
                os = new FileOutputStream(prop.getValue());
            } catch (IOException ex) {
                Messages.debugMsg(5, "Errot while creating export file", ex);
            }
        } else {
            os = new ByteArrayOutputStream();
        }
        if (os == null) {
            AttributeSet2.onSaveFailed(b, prop);
            return false;
        }

        // The markup must be active because the markup bean writes its active markup.
        b.getMarkupBean().setActiveMarkup(m);
        MarkupEntity noteAnnot = null;
        try {
            // When this client is host, a hidden note with the session summary and transcript is
            // added just for this write and removed in the finally block.
            if ((getActiveVueBean2().getCollaborationBean() != null) 
                    /* and client is Host */
                    && getActiveVueBean2().getCollaborationBean().isHost()) {
                b.getMarkupBean().setProperty("HIDDEN_ENTITY_OPERATION", Boolean.TRUE);
                noteAnnot = addChatTranscriptNote();
            }
            // Any write error returns false; the finally block still removes the temporary note.
            b.getMarkupBean().writeMarkup(os);
            os.close();
        } catch (Exception e) {
            return false;
        } finally {
            if (noteAnnot != null) { // remove from markup bean
                b.getMarkupBean().removeMarkupEntity(noteAnnot);
                b.getMarkupBean().setProperty("HIDDEN_ENTITY_OPERATION", null);
            }
        }

        if (prop.getName() == "EXPORT") {
            String exportedMarkupName = prop.getValue();
            // A FORMAT child with a nonzero number converts the exported file in place; zero or no
            // FORMAT keeps the written format.
            Property[] format = prop.getChildrenWithName("FORMAT");
            
            if (format != null && format.length > 0) {
                String strformat = format[0].getValue();
                int intformat = new Integer(strformat).intValue();
                if (intformat != 0) { 
                    convertMarkupFile(exportedMarkupName, intformat);
                }
            }
            b.getMarkupBean().notifyMarkupChanged();
            return true;
        }

        // The bean stores the bytes and returns the markup's new property; the markup takes its
        // name from it and is marked unmodified.
        Property markupProp = b.writeMarkup(prop, (ByteArrayOutputStream)os);

        if (markupProp != null) {
            m.setProperty(markupProp);

            String name = AttributeSet2.getMarkupName(markupProp);
            if (name != null) {
                m.setName(name);
            }
            m.setModified(false);
            b.getMarkupBean().notifyMarkupChanged(11, m);
            b.getMarkupBean().notifyMarkupChanged();
            return true;
        } else {
            AttributeSet2.onSaveFailed(b, prop);
            return false;
        }
    }

    private void convertMarkupFile(final String exportedMarkupName, 
                                   final int targetFileFormat) {
        // Modal wait dialog shown while the conversion job runs; its cancel button is the only way
        // to stop the job early.
        final CancelDialog orm = new CancelDialog(getFrame(), "CONVERT_MARKUP", "CONVERT_MARKUP_WAIT_MSG");

        // The controller converts the exported file and returns the converted data, which is
        // copied over the same file in 1 KB chunks; a null stream leaves the file as exported.
        Job convertMarkupJob = new Job("Convert Markup") {
            public void doWork() {
                try {
                    MarkupConvertOptions mo = new MarkupConvertOptions();
                    mo.setTargetFormat(targetFileFormat);
                    InputStream in = getActiveVueBean2().getController()
                            .convertMarkup(exportedMarkupName, null, mo);
                    if (in != null) {
                        File markupFile = new File(exportedMarkupName);
                        FileOutputStream outf = new FileOutputStream(markupFile);

                        // overwrite the exported file with the converted markup
                        byte[] originalMarkupBuff = new byte[1024];
                        int len = in.read(originalMarkupBuff);
                        while (len > 0) {
                            outf.write(originalMarkupBuff, 0, len);
                            len = in.read(originalMarkupBuff);
                        }
                        outf.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The job closes the dialog when it ends unless the user already canceled it,
                    // which lets orm.show() below return.
                    if (!orm.isCanceled()) {
                        orm.close();
                    }
                }
            }
        };

        // Schedule job for execution
        getActiveVueBean2().getRootJobGroup().add(convertMarkupJob);

        // Open modal dialog while the conversion runs
        orm.show();

        // show() returns once the dialog closes; a canceled dialog cancels the job, which may
        // still be running.
        if (orm.isCanceled()) {

            // Cancel job before modal dialog returns
            convertMarkupJob.cancel();
        }
    }
    
    private boolean openMarkupProperty(VueBean bean, Property markupProp) {
        // Loads and opens the markup in the bean; only success or failure is reported.
        return loadMarkup(bean, markupProp, true) != null;
    }

    private Markup loadMarkup(VueBean bean, Property markupProp, boolean setAsOpen) {
        MarkupBean mb = bean.getMarkupBean();
        InputStream is = null;
        String markupName = null;

        // An imported markup is read from a local file path; a missing file is reported to the
        // bean as a FILE_NOTFOUND error event and leaves the stream null.
        if (markupProp.getName() == "IMPORT") {
            try {
                is = new FileInputStream(markupProp.getValue());
                markupName = getMarkupFileName(bean);
            } catch (FileNotFoundException e) {
                Messages.debugMsg(5,
                    "Error while opening markup file for import", e);
                VueErrorState es = new VueErrorState();
                es.push("FILE_NOTFOUND");
                es.setErrorDetail(e);
                bean.notifyVueEvent(4, 9002, es);
            }
        } else {
            /* Read Markup from Bean. */
            is = bean.readMarkup(markupProp);
            // markup name from markup property
            markupName = AttributeSet2.getMarkupName(markupProp);
        }
        
        // A null stream makes readMarkupStream return null, so a missing import file ends here
        // without a further error.
        Markup markup = readMarkupStream(mb, is, markupProp, markupName, setAsOpen);
        if (markup == null) {
            return null;   
        }
        else if (setAsOpen) { // if needs to be opened
            // An opened markup keeps the property it came from, which later saves reuse instead of
            // showing the save dialog.
            mb.getActiveMarkup().setProperty(markupProp);
        }    
        try {
            is.close();
        } catch (IOException e) {
            // A failure to close the stream counts as a failed load: the markup just opened is
            // deleted and null returned.
            if (setAsOpen) {
                mb.deleteMarkup(mb.getActiveMarkup());
            }
            return null;
        }

        return markup;
    }

    /**
     * readMarkupStream.
     * 
     * @param mb
     * @param is
     * @param markupProp
     * @param markupName
     * @param setAsOpen
     * 
     * @return the markup read, or null on failure
     */
    private Markup readMarkupStream(MarkupBean mb, InputStream is, 
                                    Property markupProp, String markupName, 
                                    boolean setAsOpen) {
        if (is == null) {
            return null;
        }
        
        Markup markup = null;
        try {
            /* Read Markups from Bean. */
            markup = mb.readMarkup(is, setAsOpen);
            // Only opened markups get a name and read-only flag; markups loaded for a
            // collaboration session are returned as read.
            if (setAsOpen) { // set the name of the new markup and its read-only flag
                markup.setName(markupName);
                boolean readonly = AttributeSet2.isReadOnly(markupProp);
                if (!readonly) {
                    MarkupPolicy policy = getActiveVueBean2()
                    .getController().getMarkupPolicy(false);
                    if (policy != null) {
                        // A markup not marked read-only in its property still becomes read-only
                        // when the policy disallows EditMarkup for its name.
                        readonly = !policy.isActionAllowed("EditMarkup", markupName);
                    }
                }
                markup.setReadOnly(readonly);
            }
        } catch (IOException e) {
            Messages.debugMsg("Error while opening markup", e);
            if (setAsOpen) {
                mb.deleteMarkup(mb.getActiveMarkup());
            }
            markup = null;
        }
        return markup;
    }

    /**
     * Reads the color table from a markup's data, from a local file for an IMPORT property or from
     * the bean otherwise; any missing stream or read error gives null.
     */
    public ColorTable getMarkupFile(VueBean bean, Property markupProp) {
    
        InputStream is = null;
    
        if (markupProp.getName() == "IMPORT") {
          try {
            is = new FileInputStream(markupProp.getValue());
          }
          catch (FileNotFoundException e) {
            Messages.debugMsg(5, "Error while opening markup file for import", e);
          }
        }
        else {
          /* Read Markup from Bean. */
          is = bean.readMarkup(markupProp);
        }
    
        if (is == null) {
          return null;
        }
    
        // The table is read through a ConvertedInputStream wrapping the raw markup stream.
        ConvertedInputStream cis = new ConvertedInputStream(is);
        ColorTable ctm = null;
    
        try {
          ctm = new ColorTable();
          ctm.read(cis);
          is.close();
        }
        catch (IOException e) {
          Messages.debugMsg("Error while opening markup", e);
          ctm = null;
        }
    
        return ctm;
      }
    
    /**
     * setCollaborationEnabled.
     * <br>Enables or disables collaboration for the active bean.
     * 
     * @param enableCollaboration
     */
    public void setCollaborationEnabled(boolean enableCollaboration) {
        enableCollaboration(enableCollaboration, null);
    }
    
    void enableCollaboration(boolean enableCollaboration, ClbBeanID beanID) {
        
        // A child frame's bean is linked to the collaboration bean of its parent frame's active
        // bean.
        VueFrame parentFrame = getFrame().getParentFrame();
        CollaborationBean parentClb = null;
        if (parentFrame != null) {
            parentClb = parentFrame.getActiveVueBean().getCollaborationBean();
        }
        
        VueBean bean = getActiveVueBean2();
        // The bean creates or drops its collaboration bean here; everything below runs only if one
        // exists afterwards.
        bean.setCollaborationEnabled(parentClb, beanID, enableCollaboration);
        CollaborationBean clb = bean.getCollaborationBean();
        
        if (clb != null) {
            clb.setClbEventBroadcaster(getFrame().getClbEventBroadcaster());
            
            // Questions from the collaboration bean are asked as yes/no dialogs: yes gives "true",
            // no "false", and closing the dialog the empty string.
            clb.setInputHandler(new com.melsanor.util.ValueEvaluator() {
                public String evaluate(String key) {
                    String yesStr = Resources.loadDialogString("YES");
                    String noStr = Resources.loadDialogString("NO");
                    String defaultMessage = Resources.loadFrameString(key);

                    Object[] options = { yesStr, noStr };
                    Object initialValue = options[0];

                    int result = DialogStrings.showOptions(getActiveVueBean2(), defaultMessage, 
                            Resources.loadFrameString("JVUE_SHORTNAME"),
                            0, 3,
                            null, options, initialValue);

                    switch (result) {
                    case 0:
                        return "true";
                    case 1:
                        return "false";
                    default:
                        return "";
                    }
                }
            });
        }
        
        // A child whose parent is already in a session joins the same session, with the parent's
        // observer flag and participant mode -1.
        if (parentClb != null && clb != null
                && parentClb.isInSession()) {
            clb.joinSession(parentClb.getSessionInfo().getSessionID(), null,
                            parentClb.isObserver(), -1);
        }
    }
    
    void initCollaborationFromString(String paramStr) {
        
        // Unparsable input returns without starting a session.
        Property[] props = Util.parsePropertyString(paramStr);
        if (props == null) {
            return;
        }
        
        CollaborationSessionID sessID = null;
        String title = "No subject";
        User[] users = null;
        boolean isPrivate = false;
        byte[] password = null;
        
        for (int i = 0; i < props.length; i++) {
            Property p = props[i];
            
            try {
                if ("CSI_ClbSessionID".equals(p.getName())) {
                    String id = p.getValue();
                    // The session ID is created by the first session property seen, and later ones
                    // fill in more of the same object, in any order.
                    if (sessID == null) {
                        sessID = new CollaborationSessionID();
                    }
                    sessID.setDMSSessionID(id);
                } else if ("CSI_ClbDMS".equals(p.getName())) {
                    String info = p.getValue();
                    if (sessID == null) {
                        sessID = new CollaborationSessionID();
                    }
                    sessID.setDMSInfo(new DMSInfo(info));
                } else if ("CSI_ClbSessionData".equals(p.getName())) {
                    String data = p.getValue();
                    if (sessID == null) {
                        sessID = new CollaborationSessionID();
                    }
                    sessID.setSessionData(data);
                } else if ("CSI_ClbSessionSubject".equals(p.getName())) {
                    title = p.getValue();
                } else if ("CSI_ClbSessionType".equals(p.getName())) {
                    isPrivate = "private".equalsIgnoreCase(p.getValue());
                } else if ("CSI_ClbUsers".equals(p.getName())) {
                    users = Util.parseUserListString(p.getValue());
                } else if ("CSI_ClbPassword".equals(p.getName())) {
                    password = Crypto.stringToHex(p.getValue());
                }
            } catch (Exception e) {
                Messages.debugMsg("Exception while parsing properties", e);
            }
        }
        // Starts the session with defaulted layer colors, no markup and no color modes; a string
        // with no session properties passes a null session ID.
        initCollaborationSession(sessID, title, users, isPrivate, password, null, null, false, null);
    }
    
    public void initCollaborationSession(CollaborationSessionID sessID, String title, 
            User[] users, boolean isPrivate, byte[] password,
            Object layerColors, Property markupProp, boolean replace, boolean[] colorModes) {
        
        // Without colors from the caller, the profile's layer colors are used, each converted with
        // Util.jToWinRGB into an int array.
        if (layerColors == null) {
            ClbActionInitSession action = new ClbActionInitSession();
            action.setFrame(getFrame());
            Color[] layers = action.getProfileLayerColor();
            
            int[] iColors = new int[layers.length];
            for (int i = 0; i < layers.length; i++) {
                iColors[i] = Util.jToWinRGB(layers[i]);
            }
            layerColors = iColors;
        }

        CollaborationBean clb = getActiveVueBean2().getCollaborationBean();
        if (clb != null) {
            // With no user list, the session's only user is this client's own user; the first user
            // is passed separately to the session info.
            if (users == null || users.length == 0) {
                users = new User[] { clb.getUser() };
            }
            DocID docID = getActiveVueBean2().getDocID();
            // Starting a session requires an open document; without one an error is shown and
            // nothing else happens.
            if (docID == null) {
                Messages.error("Trying to initiate collaboration session without file set.");
                return;
            }
            CollaborationSessionInfo sessInfo 
                = new CollaborationSessionInfo(sessID, title, docID, users[0],
                        users, isPrivate, layerColors);
            // Profile collaboration/MaxUsers caps participants; the Integer.MAX_VALUE default
            // leaves the count unlimited in practice.
            sessInfo.setMaxUsers(getFrame().getProfile().getInteger("collaboration", "MaxUsers", Integer.MAX_VALUE));
            sessInfo.setColorByUsers(colorModes);

            clb.initSession(sessInfo, password);
            
            MarkupBean markupBean = getActiveVueBean2().getMarkupBean();
            if (markupBean != null) {
                // Markup handlers and the frame's broadcaster are installed before the initial
                // markup is opened, so the session sees it.
                initMarkupBean(markupBean);
                
                markupBean.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
                
                openMarkupInClbMode(markupProp, replace);
            }   
            
            // Child frames are enabled only when the session actually started.
            if (clb.isInSession()) {
                propagateCollaborationToChildren();
            }
        } else {
            Messages.debugMsg("Collaboration is not enabled");
        }    
    }
    
    private void propagateCollaborationToChildren() {
        // Each child is enabled and then its own children in turn, depth first; enabling joins the
        // parent's session as enableCollaboration does.
        VueFrame[] children = getFrame().getChildFrames();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                children[i].getVueController().enableCollaboration(true, null);
                children[i].getVueController().propagateCollaborationToChildren();
            }
        }
    }

    boolean joinFromPropertyString(String paramStr) {
        CollaborationSessionID sessID = null;
        byte[] password = null;
        boolean observer = false;
        
        // Recognized properties fill the session ID, password and observer flag; an entry that
        // fails to parse is logged and skipped, and the join is still attempted.
        Property[] props = Util.parsePropertyString(paramStr);
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                Property p = props[i];
                try {
                    if ("CSI_ClbSessionID".equals(p.getName())) {
                        String id = p.getValue();
                        if (sessID == null) {
                            sessID = new CollaborationSessionID();
                        }
                        sessID.setDMSSessionID(id);
                    } else if ("CSI_ClbInternalSessionID".equals(p.getName())) {
                        String id = p.getValue();
                        if (sessID == null) {
                            sessID = new CollaborationSessionID();
                        }
                        // The internal session ID must be a decimal long; anything else throws and
                        // is skipped by the catch below.
                        sessID.setSessionID(Long.parseLong(id));
                    } else if ("CSI_ClbDMS".equals(p.getName())) {
                        String info = p.getValue();
                        if (sessID == null) {
                            sessID = new CollaborationSessionID();
                        }
                        sessID.setDMSInfo(new DMSInfo(info));
                    } else if ("CSI_ClbSessionData".equals(p.getName())) {
                        String data = p.getValue();
                        if (sessID == null) {
                            sessID = new CollaborationSessionID();
                        }
                        sessID.setSessionData(data);
                    } else if ("CSI_ClbPassword".equals(p.getName())) {
                        password = Crypto.stringToHex(p.getValue());
                    } else if ("CSI_ClbObserver".equals(p.getName())) {
                        // Boolean.parseBoolean gives true only for "true", ignoring case; any
                        // other value joins as a full participant.
                        observer = Boolean.parseBoolean(p.getValue());
                    }
                } catch (Exception e) {
                    Messages.debugMsg("Exception while parsing properties", e);
                }
            }
        }
        
        // Tried even when nothing was parsed, in which case the session ID stays null.
        return joinSessionAndCheck(sessID, password, observer);
    }
    
    boolean joinSessionAndCheck(final CollaborationSessionID sessID, final byte[] password, 
                                final boolean observer) {
        // The join opens the session's document and switches the window's mode, which lays the
        // window out: from a document-open job it runs on the event thread.
        Runnable join = new Runnable() {
            public void run() {
                joinCollaborationSession(sessID, password, observer, -1);
            }
        };
        try {
            if (GUIFactory.getUtilities().isEventDispatchThread()) {
                join.run();
            } else {
                GUIFactory.getUtilities().invokeAndWait(join);
            }
        } catch (Throwable t) {
            Messages.error("Failed to join the collaboration session", t);
        }
        // Success is judged by whether the bean now holds session info, since the join's own
        // result and exceptions are not passed back.
        CollaborationBean clb = getActiveVueBean2().getCollaborationBean();
        return (clb != null && clb.getSessionInfo() != null);
    }
    
    public CollaborationSessionInfo joinCollaborationSession(CollaborationSessionID sessID, 
                        byte[] password, boolean observer, int participantMode) {
        
        CollaborationBean clb = getActiveVueBean2().getCollaborationBean();
        if (clb != null) {
            // Participant mode -1 is what enableCollaboration and joinSessionAndCheck pass for an
            // automatic join.
            CollaborationSessionInfo sessInfo = clb.joinSession(sessID, password, observer, participantMode);

            // Markup handlers and the broadcaster are installed only when the join left session
            // info in place.
            if (clb.getSessionInfo() != null) {
                MarkupBean markupBean = getActiveVueBean2().getMarkupBean();
                if (markupBean != null) {
                    initMarkupBean(markupBean);
                    markupBean.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
                }
            }
            return sessInfo;
        } 
        
        Messages.debugMsg("Collaboration is not enabled");
        return null;
    }
    
    public void inviteCollaborationUsers(User[] users) {
        if (getActiveVueBean2().getCollaborationBean() != null) {
            getActiveVueBean2().getCollaborationBean().inviteUsers(users);
        } else {
            Messages.debugMsg("Collaboration is not enabled");
        }
    }
    
    public void leaveCollaborationSession() {
        CollaborationBean clb = getActiveVueBean2().getCollaborationBean();
        if (clb != null) {
            boolean host = clb.isHost();
            boolean saveOK = true;
            String propStr = null;
            // Only the host is asked to save; canceling keeps the session open, and the saved file
            // name goes to closeSession.
            if (host) {
                propStr = promptSaveMarkups(true);
                saveOK = (propStr != null);
                // Child frames' markups are saved without a cancel option once the host has agreed
                // to leave.
                if (saveOK) {
                    saveChildFrameMarkups();
                }
            }
            
            if (saveOK) {
                if (host) {
                    byte[] chatTranscript = null;
                    try {
                        CollaborationSessionInfo sessionInfo = clb.getSessionInfo();
                        // A transcript is made only for DMS sessions: the session summary followed
                        // by one line per remote event.
                        if (sessionInfo != null && sessionInfo.getSessionID().isDMS()) {
                            StringBuffer info = buildSessionInfoText(sessionInfo);
                            info = appendEventLines(info, clb.getCheckPoint().getSessionRemoteEvents());
                            chatTranscript = Util.stringToBytes(info.toString(), true);
                        }
                    } catch (Exception e) {
                        Messages.debugMsg("Failed to create chatTranscript");
                    }
                    // The host closes the session for everyone; others only leave, and in both
                    // cases child frames are removed.
                    clb.closeSession(propStr, chatTranscript);
                } else {
                    clb.leaveSession();
                }
                getFrame().removeAllChildFrames();
            }

        } else {
            Messages.debugMsg("Collaboration is not enabled");
        }
    }
    
    private void saveChildFrameMarkups() {
        VueFrame[] children = getFrame().getChildFrames();
        // Recurses into each child frame that takes part in collaboration, saving its markups and
        // then its own children's.
        if (children != null && children.length >= 0) {
            for (int i = 0; i < children.length; i++) {
                VueBean childBean = children[i].getActiveVueBean();
                if (childBean.getCollaborationBean() != null) {
                    // save child markups
                    children[i].getVueController().saveModifiedMarkups(false);
                    children[i].getVueController().saveChildFrameMarkups();
                }
            }
        }
    }
    
    /**
     * buildSessionInfoText.
     * <br>Builds the session summary that heads the chat transcript.
     * 
     * @param sessInfo
     * 
     * @return
     */
    private StringBuffer buildSessionInfoText(CollaborationSessionInfo sessInfo) {
        // Summary lines: header, subject, host, start time, the current time as end time, then one
        // tab-indented line per participant, ending with the transcript heading.
        StringBuffer sb = new StringBuffer();
        sb.append(Resources.loadFrameString("CLBINFO") + "\n"); // header
        sb.append(Resources.loadFrameString("CLBINFO_SUBJECT"));
        sb.append(" " + sessInfo.getTitle() + "\n");
        sb.append(Resources.loadFrameString("CLBINFO_HOST"));
        sb.append(" " + sessInfo.getHost().getDisplayName() + "\n");
        sb.append(Resources.loadFrameString("CLBINFO_STARTED"));
        sb.append(" " + dateFormat.format(new Date(sessInfo.getStartTime())) + "\n");
        sb.append(Resources.loadFrameString("CLBINFO_ENDED"));
        sb.append(" " + dateFormat.format(new Date(System.currentTimeMillis())) + "\n");
        sb.append(Resources.loadFrameString("CLBINFO_PARTICIPANTS") + "\n");
        User[] users = sessInfo.getUsers();
        if (users != null) { 
            for (int i = 0; i < users.length; i++) {
                sb.append("\t" + users[i].getDisplayName() + "\n");
            }
        }
        sb.append("\n" + Resources.loadFrameString("CLBINFO_CHATTRANSCRIPT") + "\n");
        return sb;
    }

    /**
     * Returns collaboration session info and chat transcript as a hidden note entity added to the top layer
     */    
    private MarkupEntity addChatTranscriptNote() {

        VueBean bean = getActiveVueBean2();

        CollaborationSessionInfo sessInfo 
            = bean.getCollaborationBean().getSessionInfo();
        // Without session info no note is added and writeMarkupTo writes the markup unchanged.
        if (sessInfo == null) {
            return null;
        }

        MarkupEntity noteAnnot = null;
        
        try {
            StringBuffer transcript = buildSessionInfoText(sessInfo);
            // Only events since the last document change are rendered into the note as RTF.
            byte[] contents = buildTranscriptRtf(transcript, getTranscriptEvents());

            PAN_CtlRange pageSize = bean.getPageSize();
            // For this file type the page range is flipped vertically before its min corner is
            // used as the note's anchor.
            if (bean.getFileType() == 2) {
                pageSize.swapY();
            }
            // The note is anchored at the min corner of the page range and uses the default 2D
            // font.
            NoteSpec noteSpec = new NoteSpec(bean.getMarkupBean(), pageSize.min, null, contents);
            noteSpec.setFont(Graphics2DFactory.getDefaultFont());
            noteAnnot = bean.getMarkupBean().createMarkupEntity(noteSpec);
            ((MarkupEntityImpl)noteAnnot).setVisible(false); // default hidden
            // add to the top layer
            bean.getMarkupBean().addMarkupEntity((MarkupEntityImpl)noteAnnot, -1);
        } catch (Exception e) {
            Messages.error("Failed to save chat transcript", e);
            noteAnnot = null;
        }
        
        return noteAnnot;
    }
    
    boolean confirmLeaveSession() {
        CollaborationBean clb = getActiveVueBean2().getCollaborationBean();
        // Only a participant in a session without control is asked; others continue at once.
        if (clb != null && clb.isInSession() && !clb.isController()) {
            String msg = Resources.loadFrameString("CLB_ENDINGSESSION");
            // Anything but OK, including closing the dialog, keeps the session and stops the
            // caller's action.
            if (askConfirm(msg) != 0) {
                return false;
            }
            leaveCollaborationSession();
        }
        return true;
    }
    
    private int askConfirm(String msg) {
        String title = Resources.loadFrameString("JVUE_SHORTNAME");
        String yes_str = Resources.getText(DialogStrings.getString("OK"));
        String no_str = Resources.getText(DialogStrings.getString("CANCEL"));
                 
        Object[] options = {yes_str, no_str};
        Object initialValue = options[0];
        
        // Returns the chosen button's index, 0 for OK and 1 for cancel, or another value when the
        // dialog is closed.
        return DialogStrings.showOptions(getActiveVueBean2(), msg, title,
                2, 3,
                null, options, initialValue);
    }

    public String format(RemoteEvent re) {
        String text = null;

        // Only message and state events produce text; any other event, or null, gives null.
        if (re instanceof RemoteMessageEvent) {
            text = formatMessageEvent((RemoteMessageEvent)re);
        } else if (re instanceof RemoteStateEvent) {
            text = formatStateEvent((RemoteStateEvent)re);
        }        
        return text;
    }

    private StringBuffer appendEventLines(StringBuffer sb, RemoteEvent[] events) {

        if (sb == null) {
            sb = new StringBuffer();
        }

        String line = null;
        for (int i = 0; i < events.length; i++) {
            line = format(events[i]);
            // Events that format to null or the empty string add no line.
            if (line != null && !line.equals("")) {
                sb.append(line);
                sb.append("\n");
            }
        }
        return sb;
    }

    private byte[] buildTranscriptRtf(StringBuffer info, RemoteEvent[] events) {

        CRTFEditorPane rtfPane = GUIFactory.createRTFEditorPane();
        rtfPane.setForeground(Color.black);

        String line = null;
        if (info != null) {
            rtfPane.append(info.toString());
        }
        for (int i = 0; i < events.length; i++) {
            line = format(events[i]);
            if (line != null) {
                Color color = null;
                // A sender whose session user data holds a layer gets their name drawn in that
                // layer's color.
                User user = getActiveVueBean2().getCollaborationBean().getUserInSession(events[i].getSourceID());
                if (user != null && user.getUserData() != null) {
                    color = new Color(Util.winToJRGB(((PAN_LAYER) user.getUserData()).getColor()));
                }
                if (color != null) {
                    // Example: "Host: hello" has its colon at index 3, so "Host:" is drawn in the
                    // sender's color and " hello" in black; a colon at index 0 or no colon draws
                    // the whole line in black.
                    int nameSize = line.indexOf(':');
                    if ( nameSize++ > 0) {
                        rtfPane.append(line.substring(0, nameSize), color);
                        line = line.substring(nameSize);
                    }
                }
                rtfPane.append(line + "\n", Color.black);
            }
        }
        return rtfPane.getRTF();
    }

    private String formatMessageEvent(RemoteMessageEvent mre) {
        String retVal;
        // Messages from senders not found in the session are shown without a name prefix.
        User user = getActiveVueBean2().getCollaborationBean().getUserInSession(mre.getSourceID());
        if (user == null) {
            retVal = mre.getMessage();
        } else {
            retVal = user.getDisplayName() + ": " + mre.getMessage();
        }      
        return retVal;
    }

    /**
     * formatStateEvent.
     * 
     * @param sre
     * 
     * @return
     */
    private String formatStateEvent(RemoteStateEvent sre) {
        String message = null;
        
        // Each event code maps to a resource message; codes not listed give null and are left out
        // of transcripts.
        switch (sre.getEvent()) {
            // The parameter must be an array with the DocID first and the user name second; the
            // time is the current time, not the time of the event.
            case 13: // file set
                String date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa").format(new Date());
                String formatter = Resources.loadFrameString("CLB_ONSETFILE");
                MessageFormat format = new MessageFormat(formatter);
                Object[] params = (Object[])sre.getParameter();
                DocID docID = (DocID)params[0];
                String docName = docID.getDocName();
                String userName = (String)params[1];
                message = format.format(new Object[] {
                        docName, userName, date });
                break;
            case 0:
                message = Resources.loadFrameString("CLB_ONLOGONSESSION");
                break;
            case 1:
                message = Resources.loadFrameString("CLB_ONLOGOFFSESSION");
                break;
            // Only non-host participants see this message; the host gets null.
            case 11:
                if (!getActiveVueBean2().getCollaborationBean().isHost()) {
                    message = Resources.loadFrameString("CLB_ONREQUESTSETFILE");
                }
                break;
            case 12:
                message = Resources.loadFrameString("CLB_ONDENYSETFILE");
                break;
            case 9:
                message = Resources.loadFrameString("CLB_ONASSIGNHOST");
                break;
            case 3:
                message = Resources.loadFrameString("CLB_ONREQUESTCONTROL");
                break;
            case 4:
                message = Resources.loadFrameString("CLB_ONGRANTCONTROL");
                break;
            case 10:
                message = Resources.loadFrameString("CLB_ONDENYCONTROL");
                break;
            default:
                break;  
        }
        
        // Messages are formatted again with the event's user display name as argument 0 when a
        // user can be found.
        if (message != null) {
            User user = findUser(sre.getParameter());
            if (user != null) {
                message = new MessageFormat(message).format(new Object[] { user.getDisplayName() });
            }
        }
        return message;
    }


    /**
     * Takes the user from the parameter itself, looks one up by UserID in the session, or picks
     * the first User in an array; otherwise null.
     */
    private User findUser(Object param) {
        if (param instanceof User) {
            return (User)param;
        } else if (param instanceof UserID) {
            return getActiveVueBean2().getCollaborationBean().getUserInSession(((UserID)param).getID());
        } else if (param instanceof Object[]) {
            Object[] params = (Object[])param;
            for (int i = 0; params != null && i < params.length; i++) {
                if (params[i] instanceof User) {
                    return (User)params[i];
                }           
            }
        }
        return null;
    }

    private RemoteEvent[] getTranscriptEvents() {
        RemoteEvent[] events = getActiveVueBean2().getCollaborationBean().getCheckPoint().getSessionRemoteEvents();
        
        // find the last file set event
        int firstEvent = events.length - 1;
        // Scans backwards from the last event until the last state event with code 13 and starts
        // there; with none found the scan stops at index 0 and the whole history is used. Example:
        // events [set, msg, msg, set, msg] start at index 3.
        while (firstEvent > 0) {
            if (events[firstEvent] instanceof RemoteMessageEvent) {
                RemoteMessageEvent rme = (RemoteMessageEvent)events[firstEvent]; 
                if (rme.getDestinationIDs() != null) {
                    firstEvent--;
                    continue;
                }
            } else if (events[firstEvent] instanceof RemoteStateEvent
              && events[firstEvent].getEvent() == 13) {
                break;
            }
            firstEvent--;
        }
        

        // Private messages skipped below leave null slots; format returns null for them and
        // buildTranscriptRtf passes over them.
        RemoteEvent[] transcript = new RemoteEvent[events.length - firstEvent];
        for (int i = firstEvent; i < events.length; i++) {
            // ignore private messages
            if (events[i] instanceof RemoteMessageEvent) {
                RemoteMessageEvent rme = (RemoteMessageEvent)events[i]; 
                if (rme.getDestinationIDs() != null) {
                    continue;
                }
            }
            transcript[i-firstEvent] = events[i];
        }
        
        return transcript;
    }

    public void closeDocument() {
        VueBean bean = getActiveVueBean2();

        CollaborationBean clb = bean.getCollaborationBean();
        // A document cannot be closed during a collaboration session; the request is only logged.
        if (clb != null && clb.isInSession()) {
            Messages.debugMsg("Cannot close document during collaboration session");
        } else {
            exitCompareMode();
            // The save prompt offers no cancel here; the document is closed when markup mode is
            // off or the prompt reports success.
            if (!bean.isMarkupModeEnabled() || saveModifiedMarkups(false)) {
                bean.closeFile();
            }
        }    
    }

    /**
     * Imports a 3D data source into active 3D VueBean.
     *
     * @param importPath Data source file to import.
     * @param userXForm user transform applied to the imported entity.
     */
    public void import3DFile(String importPath, HMatrix userXForm) {
        VueBean activeBean = getActiveVueBean2();
                
        if (activeBean == null)
            return;

        //Import Data source to Entity

        DocID importFile = new DocID(importPath);

        // The imported file is fetched from the same document server as the active document, when
        // it has one.
        if (activeBean.getDMSInfo() != null) {
            importFile.setDMSInfo(activeBean.getDMSInfo());
        }
            
        PAN_CtlImportFile importControl = new PAN_CtlImportFile(importFile);
        VueEntity importEntity = null;

        // An unsupported format is logged and leaves the import entity null, so no transform is
        // applied.
        try {
            importEntity = activeBean.getController().get3DController().import3DFile(importControl);
        } catch (UnsupportedFormatException unsupported) {
            Messages.debugMsg("Failed to import 3D file");
        }

        if (importEntity != null) {
            // The user transform is set only on a successfully imported entity.
            importEntity.getEntityTransform().setUserTransform(userXForm);
        }
    }

    /**
     * createDropTarget.
     * <br>will load the file that was dropped using
     * drag and drop
     * 
     * @param bean the bean component that receives drops
     * 
     * @return the <code>DropTarget</code>.
     */
    DropTarget createDropTarget(final VueBean bean) {
        DropTargetAdapter dta = new DropTargetAdapter() {
            public void drop(DropTargetDropEvent event) {
                
                try {
                    Transferable t = event.getTransferable();
                    
                    DataFlavor[] df = t.getTransferDataFlavors();
                    // Only the first file-list flavor is used, and only the first file of that
                    // list is opened.
                    for (int i = 0; i < df.length; i++) {
                        if (df[i].isFlavorJavaFileListType()) {
                            event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                            List fileList = (List)t.getTransferData(df[i]);
                            // Directories and missing files are accepted as drops but not opened.
                            if (fileList.size() > 0) {
                                File f = (File)fileList.get(0);
                                if (f.exists()) {
                                    // activate the view of the drop target before opening the file there
                                    if (getActiveVueBean2() != bean) {
                                        getFrame().getActiveView().setCurrentBean(bean);
                                    }
                                    // Opened as a queued job without forcing compare mode off, so
                                    // a drop onto one side of a compare view loads into that side.
                                    setFile(new DocID(PathUtil.normalizePath(f.getPath())), true, false);
                                }
                            }
                            // Completion is reported for any file-list drop; a drop without a
                            // file-list flavor is neither accepted nor completed.
                            event.dropComplete(true);
                            return;
                        }
                    }
                } 
                catch (Exception ex) {
                    Messages.error("Failed to open dropped file", ex);
                }
            }
        };   
        return new DropTarget(bean, dta);
    }

    private String[] getDocNames(DocID[] docIDs) {
        if (docIDs == null) {
            return null;
        }
        
        // Entries for null DocIDs or blank document names stay null.
        String[] docNames = new String[docIDs.length];
        for (int i = 0; i < docIDs.length; i++) {
            DocID id = docIDs[i];
            if (id != null) {
                String name = id.getDocName();
                if (name != null && name.trim().length() > 0) {
                    docNames[i] = name;
                }
            }
        }
        return docNames;
    }

    public boolean isPrinting() {
        PrintStatus[] jobs = printStatuses;
        // Reads the field once into a local, so a concurrent replacement of the array does not
        // affect this scan.
        for (int i = 0; (jobs != null && i < jobs.length); i++) {
            PrintStatus jobStatus = jobs[i];
            if (jobStatus != null && (jobStatus.isPrinting() || jobStatus.isPending())) {
                return true;
            }
        }
        return false;
    }

    public void showPrintStatusDialog() {
        showPrintStatus(printStatuses, false, true);
    }

    protected void showPrintStatus(PrintStatus[] status, boolean canceling, boolean show) {
        // An existing dialog is only made visible again; the arguments apply only when a new one
        // is built, and with no statuses no dialog is created.
        if (printStatusDialog != null) {
            printStatusDialog.setVisible(true);
        } else if (status != null) {
            printStatusDialog = new PrintStatusDialog(getFrame(), this, canceling, show, status);
            try {
                Messages.debugMsg(30, "Setting abort dialog");
                Dimension size = printStatusDialog.getToolkit().getScreenSize();
                Rectangle rect = printStatusDialog.getBounds();
                // Places the dialog 50 pixels from the screen's bottom-right corner; for a
                // 1920x1080 screen and a 400x300 dialog that is x 1470, y 730.
                printStatusDialog.setBounds(size.width - rect.width - 50, size.height - rect.height - 50, rect.width, rect.height);
                printStatusDialog.showAsync();
            } catch (Exception ex) {
                Messages.debugMsg("Failed to show print abort dialog", ex);
            }
        }
    }

    protected void closePrintStatusDialog() {
        // Dropping the reference lets showPrintStatus build a new dialog around the next print's
        // statuses.
        if (printStatusDialog != null) {
            printStatusDialog.close();
            printStatusDialog = null;
        }
    }

    /**
     * printingCanceled.
     * <br>notify printing canceled.  VuePrinter will interrupt further printing jobs
     */
    @Override
    public void printingCanceled() {
        if (currentPrintStatus == null) {
            return;
        }

        // Reads the shared printer once; cancellation is forwarded only when the current status
        // was actually marked canceled.
        VuePrinter pp = printer;
        
        if (pp != null && currentPrintStatus.isCanceled()) {
            pp.printingCanceled();
        }
    }

    /**
     * onVuePrintEvent.
     * <br>Event listeners
     * <br>flow:<br>
     * if current status is canceled, return.<br>else if multi content, use the status of the current content.<br>
     * update the status according to the event type.<br>
     * if current dialog is not null, refresh status.
     * 
     * @param vpEvent print event.
     */
    @Override
    public void onVuePrintEvent(VuePrintEvent vpEvent) {
        PrintStatus currentStatus = currentPrintStatus;
        
        if (currentStatus == null || currentStatus.isCanceled()) {
            return;
        }
        PrintStatus multiContentStatus = null;
        // split by content
        int multiIndex = currentStatus.getMultiContentIndex();
        // During a multi-content print the event applies to the current content's status and is
        // mirrored to its document status.
        if (multiIndex >= 0) {
            PrintStatus[] statuses = currentStatus.getMultiContentStatus();
            if (statuses != null && multiIndex < statuses.length) {
                multiContentStatus = currentStatus;
                currentStatus = statuses[multiIndex];
            }
        }

        switch (vpEvent.getType()) {
            case 1: // started
                // The current page starts at 1, or at 0 when the status counts no pages.
                int status = currentStatus.getNumPages() > 0 ? 1 : 0;
                currentStatus.setCurrentPage(status);
                currentStatus.setStatus(1);
        
                if (multiContentStatus != null) {
                    multiContentStatus.setCurrentPage(status);
                    multiContentStatus.setStatus(1);
                }
                break;
            case 2: // page complete
                currentStatus.setCurrentPage(
                    ((Integer)vpEvent.getParameter()).intValue()
                );
                if (multiContentStatus != null) {
                    multiContentStatus.setCurrentPage(
                        ((Integer)vpEvent.getParameter()).intValue()
                    );
                }
                break;
            case 4: // complete
                currentStatus.setStatus(2);   
                currentStatus.setSelected(false);
                if (multiContentStatus != null) {
                    multiContentStatus.setStatus(2);
                    multiContentStatus.setSelected(false);
                }
                break;
            case 7:
                currentStatus.setStatus(3);
                currentStatus.setSelected(false);
                if (multiContentStatus != null) {
                    multiContentStatus.setStatus(3);
                    multiContentStatus.setSelected(false);
                }
                break;
            case 6: // failed
                currentStatus.setStatus(4);
                currentStatus.setSelected(false);
                if (multiContentStatus != null) {
                    multiContentStatus.setStatus(4);
                    multiContentStatus.setSelected(false);
                }
                break;
            default:
        } 
        // The dialog is refreshed with the content-level status when a content is printing.
        PrintStatusDialog statusDialog = printStatusDialog;
        if (statusDialog != null) {
            statusDialog.refreshState(currentStatus);
        }
    }

    /**
     * Gives other components access to the same dispatcher the printer reports to, so they can
     * listen to print events too.
     */
    public com.melsanor.vueframe.event.VuePrintEventDispatcher getVuePrintEventBroadcaster() {
        return printEventBroadcaster;
    }
}
