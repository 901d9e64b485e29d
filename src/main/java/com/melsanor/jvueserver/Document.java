/*
 * Keeps one remote control session per opened document and forwards viewing, query, conversion and
 * 3D calls to it. Most forwarding methods follow the same path: take the document lock, mark the
 * document busy with preProcess, skip the call when controlId is 0, call the control, turn any
 * RemoteException into a VueRemoteException, and mark the document idle again in postProcess. A
 * session is set up by createControl and then setFile, or lazily by ensureControlCreated, and is
 * released by fileClose through destroy. Alongside the control handle, the class records imported
 * or compared model files in three index-aligned vectors and client-resolved resources keyed by
 * remote name. getPartialResults and fileGetResourceInfoState use these records to turn
 * server-local paths back into client-visible ones. cancelCurrentTask and getPartialResults skip
 * the document lock so they can reach the control while a long call holds it.
 */
package com.melsanor.jvueserver;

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
import com.melsanor.core.ResourceFile;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.docserver.JVcetControl;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.UserProfile;
import com.melsanor.util.Crypto;
import com.melsanor.util.Decrypter;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.ArchiveUtil;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class Document
{
    /**
     * One logger is shared by all instances and is reached through getLogger, including from the
     * static-free helper methods.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.document");
    /**
     * The numeric state values. preProcess and postProcess pass the matching literals 2L and 1L to
     * setState, and isWorking compares against 1L, so the meanings must stay in step with these
     * constants.
     */
    private static final long STATE_IDLE = 1;
    private static final long STATE_BUSY = 2;
    public static final String STATE_EXTRACTING = "STATE_EXTRACTING";
    public static final String STATE_LOADING = "STATE_LOADING";
    public static final String STATE_ERROR_PAGE = "ERROR_PAGE";

    /**
     * This single monitor serialises every control call and also guards localName and controlId
     * reads. getVcetLock and getDocLock both return it, so holding either one blocks the other.
     */
    private final Object docLock = new Object();
    private final Object spareLock = new Object();
    /**
     * Guards only accessTime. Because it is separate from docLock, getAccessTime can answer while
     * a long control call is running.
     */
    private final Object accessLock = new Object();
    /**
     * Guards only state, for the same reason: isWorking and getState must answer without waiting
     * for the document lock.
     */
    private final Object stateLock = new Object();
    private String localName = null;
    private String metafileName = null;
    /**
     * Handle returned by the control host. 0 means no control exists, and almost every forwarding
     * method tests for it before calling out.
     */
    private long controlId = 0L;
    private String userName = null;
    private UserProfile profile = null;
    private DocID docID = null;
    /**
     * Key used to file and look up client-resolved resources. It equals docID except while an
     * import or comparison is running, when it points at the incoming model's DocID.
     */
    private DocID currentlyLoadingDocID = null;
    /**
     * Milliseconds since the epoch, refreshed by touch at the start and end of each control call.
     */
    private long accessTime = 0L;
    private long state = 1L;
    /**
     * Free-form status string guarded by its own lock. The lock is exposed through
     * getPrerequisiteStatusLock, so a caller can hold it across a read and a later write.
     */
    private String prerequisiteStatus = null;
    private Object prerequisiteStatusLock = new Object();
    /**
     * Set only by a successful setFile and by the clone constructor. ensureControlCreated treats
     * false as "file still has to be opened".
     */
    private boolean fileOpened = false;
    private boolean isCloneFlag = false;
    private JVcetControl vcetControl;
    /**
     * Remote process identifier. It appears in every wrapped remote error message and stays null
     * if the lookup in the constructor failed.
     */
    private String processId;
    private String hostName;
    /**
     * The import records. This vector and the two below are null until the first import or
     * comparison, and all three are created and grown together.
     */
    private Vector importedFiles = null;
    private Vector importedFileLocalNames = null;
    private Vector importedFileMetafileNames = null;
    /**
     * Maps a remote name to a List of PAN_RESOURCEINFO entries the client has resolved.
     * copyDocInfo and setDocInfo can make two documents point at the same table.
     */
    private Hashtable resolvedResourcesByRemoteName = new Hashtable();
    /**
     * Cached result of fileGetFormatClassesAccessed. It stays null until fileInfo is called with
     * includeFormatClasses set.
     */
    private int[] formatClassesAccessed = null;

    /**
     * A failure to fetch the process ID is only logged. processId then stays null and appears that
     * way in wrapped remote errors.
     */
    Document(DocID docID, String userName, UserProfile profile, String hostName, JVcetControl control) throws VueRemoteException {
        // Delegating first means a null DocID is rejected before the control, host or user fields
        // are stored.
        this(docID);
        this.vcetControl = control;
        this.hostName = hostName;
        this.userName = userName;
        this.profile = profile;
        try {
            // The process ID is fetched once, here, and reused for all later error messages.
            this.processId = this.vcetControl.getProcessID();
        }
        catch (Exception e) {
            getLogger().error("Failed to get process ID", e);
        }
    }

    /**
     * Idempotent. A control is created only while controlId is 0, the value every method treats as
     * "no control".
     */
    void createControl() throws VueRemoteException {
        if (this.controlId == 0L) {
            try {
                // The new handle is stored only when the remote call returns. If it throws,
                // controlId stays 0, so a later createControl or ensureControlCreated tries again.
                this.controlId = this.vcetControl.createControl(this.docID, this.hostName, this.userName, this.profile);
                getLogger().info("Created VCET control on host: " + this.hostName);
            }
            catch (RemoteException e) {
                // toVueRemoteException always throws, so the log line above is skipped on failure.
                toVueRemoteException(e);
            }
        }
    }

    /**
     * Opens the file on this document's control. The lock is held for the whole open, so no other
     * call reaches the control while it is loading.
     */
    void setFile(String localName, String metafileName, byte[] encryptedPassword, Map options, String taskInfoName, TaskProgressListener listener) throws VueRemoteException {
        // Checked before any lock is taken, so an empty name fails without marking the document
        // busy.
        if (localName == null || localName.length() == 0) {
            throw new VueRemoteException("File name not specified");
        }

        // The lock is taken before preProcess, so the document shows as busy only while this
        // thread actually owns the control.
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                // The names are stored before the open is tried, so they remain set even if the
                // open fails, and a later ensureControlCreated reopens with them.
                this.localName = localName;
                this.metafileName = metafileName;
                char[] password = null;
                byte[] passBytes = null;
                // The decrypted bytes are wiped in finally, and the char copy is wiped right after
                // the open call returns. If decryption fails, the file is opened with no password
                // instead of aborting.
                if (encryptedPassword != null) {
                    try {
                        // The decrypter yields raw bytes, which are turned into chars because the
                        // control's open call takes a char array.
                        passBytes = Decrypter.getDecrypter().decrypt(encryptedPassword);
                        password = Crypto.toCharArray(passBytes);
                    }
                    catch (Exception ex) {
                        Messages.msg("Server failed to decrypt file password.", ex);
                        Crypto.obliterate(password);
                        password = null;
                    }
                    finally {
                        Crypto.obliterate(passBytes);
                    }
                }
                // Any non-empty string the control returns is only logged. It does not stop the
                // open from being treated as successful.
                final String fileEx = this.getVcetControl().fileOpen(this.controlId, localName, metafileName, 1, password, options, taskInfoName, listener);
                Crypto.obliterate(password);
                if (fileEx != null && !fileEx.isEmpty()) {
                    getLogger().info(fileEx);
                }
                // fileOpened is set only after the open and the scroll setting both succeed. A
                // failed open leaves ensureControlCreated free to retry.
                this.getVcetControl().enableExcessScroll(this.controlId, true);
                this.fileOpened = true;
                // usesMetafile calls fileInfo, which takes the same document lock again. Java
                // monitors are reentrant, so this nested call does not deadlock.
                if (getLogger().isInfoEnabled()) {
                    getLogger().info("Uses Metafile: " + this.usesMetafile());
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                // Runs on success and on failure, so the document is marked idle again even when
                // the open throws.
                this.postProcess();
            }
        }
    }

    /**
     * A clone shares the source's file names and control host and gets its own cloned control. It
     * counts as already opened, so ensureControlCreated never reopens the file.
     */
    Document(DocID docID, Document doc) throws VueRemoteException {
        // The private constructor records the new DocID. The source's DocID is not copied.
        this(docID);
        this.localName = doc.localName;
        this.metafileName = doc.metafileName;
        // The clone talks to the same control host object as its source, so isUsingControl is true
        // for both.
        this.vcetControl = doc.vcetControl;
        this.isCloneFlag = true;
        this.fileOpened = true;
        try {
            // getVcetCtrl takes the source's document lock, so cloning waits until any call
            // running on the source has finished.
            this.controlId = this.getVcetControl().cloneControl(doc.getVcetCtrl());
        }
        catch (RemoteException e) {
            // If cloning fails, controlId stays 0 while fileOpened is already true. Later
            // forwarding calls then skip the control.
            toVueRemoteException(e);
        }
    }

    /**
     * Both the main DocID and the currently loading DocID start as the given ID. A null ID is
     * rejected with an unchecked exception.
     */
    private Document(DocID docID) throws VueRemoteException {
        if (docID == null) {
            throw new IllegalArgumentException("Null Doc ID");
        }
        this.docID = docID;
        this.currentlyLoadingDocID = docID;
        // Creation counts as the first access, so a document that was never used still reports a
        // real access time.
        this.accessTime = System.currentTimeMillis();
        // Every document starts idle. Only preProcess moves it to busy.
        this.state = 1L;
    }

    private static JVueLogger getLogger() {
        return Document.logger;
    }

    public final boolean isClone() {
        return this.isCloneFlag;
    }

    public long getVcetCtrl() {
        // Reading the handle under the document lock means the value cannot be read in the middle
        // of fileClose resetting it.
        synchronized (this.getVcetLock()) {
            return this.controlId;
        }
    }

    public long getAccessTime() {
        // Reads under accessLock only, so it returns at once even while a control call is running.
        synchronized (this.getAccessLock()) {
            return this.accessTime;
        }
    }

    String prerequisiteStatus() {
        // Readers and writers share getPrerequisiteStatusLock, so a read never sees a
        // half-finished update by another thread.
        synchronized (this.getPrerequisiteStatusLock()) {
            return this.prerequisiteStatus;
        }
    }

    void setPrerequisiteStatus(String status) {
        synchronized (this.getPrerequisiteStatusLock()) {
            this.prerequisiteStatus = status;
        }
    }

    Object getPrerequisiteStatusLock() {
        return this.prerequisiteStatusLock;
    }

    public long getState() {
        synchronized (this.getStateLock()) {
            return this.state;
        }
    }

    /**
     * Reads state under its own lock, so it can be polled while another thread holds the document
     * lock for a long task.
     */
    public boolean isWorking() {
        synchronized (this.getStateLock()) {
            // Any value other than 1 counts as working. Only setState writes the field, and it is
            // given only 1 or 2.
            if (this.state == 1L) {
                return false;
            }
            return true;
        }
    }

    public void setDocID(DocID docID) {
        // Replaces only the main ID. currentlyLoadingDocID keeps its old value until an import or
        // comparison restores it from docID.
        this.docID = docID;
    }

    /**
     * Returns a copy, so callers cannot change the stored ID.
     */
    public DocID getDocID() {
        synchronized (this.getDocLock()) {
            // The copy is made under the document lock, so it cannot see docID half-cleared by
            // destroy.
            return new DocID(this.docID);
        }
    }

    public String getOriginalUrl() {
        // The field is read once into a local variable. A concurrent destroy that nulls docID then
        // cannot cause a null dereference between the check and the use.
        final DocID docID = this.docID;
        if (docID != null) {
            return docID.getOriginalUrl();
        }
        return null;
    }

    public String getMetafileName() {
        return this.metafileName;
    }

    public void setMetafileName(String metafileName) {
        this.metafileName = metafileName;
    }

    /**
     * docID and the file names are cleared even when closing the control fails. The close error is
     * thrown again only after the document lock is released.
     */
    public void destroy() throws VueRemoteException {
        // Holds the last failure seen. If both cancelling and closing fail, the close error
        // replaces the cancel error.
        VueRemoteException ex = null;
        // The running task is cancelled before the lock is taken. The task holds the lock, so
        // waiting for it first would block until the task finished.
        if (this.isWorking()) {
            try {
                this.cancelCurrentTask();
            }
            catch (VueRemoteException e) {
                ex = e;
            }
        }
        synchronized (this.getDocLock()) {
            try {
                // fileClose checks isWorking and cancels again, but by this point the lock is
                // held, so no other control call can start in between.
                this.fileClose();
            }
            catch (VueRemoteException e) {
                ex = e;
            }
            this.docID = null;
            this.localName = null;
            this.metafileName = null;
        }
        if (ex != null) {
            throw ex;
        }
    }

    public void updateProfile(String section, String entryName, String entryValue) throws VueRemoteException {
        // Wraps the single entry in a one-element array so both overloads share one remote path.
        this.updateProfile(new WIN_INIENTRY[] { new WIN_INIENTRY(section, entryName, entryValue) });
    }

    public void updateProfile(WIN_INIENTRY[] entries) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                // The control is updated first. The local profile copy changes only if that call
                // returned without a RemoteException.
                this.getVcetControl().updateProfile(this.controlId, entries);
                this.profile.update(entries);
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void updateResolvedResources(PAN_RESOURCEINFO[] resolvedInfo, String defaultPath) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                // The resources are recorded locally only after the control accepts them.
                // addResolvedResources files them under currentlyLoadingDocID.
                this.getVcetControl().updateResolvedResources(this.controlId, resolvedInfo, defaultPath);
                this.addResolvedResources(resolvedInfo);
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    JVcetControl getVcetControl() {
        return this.vcetControl;
    }

    public boolean isUsingControl(JVcetControl control) {
        // Compares references, not contents. Two different control objects for the same host never
        // match.
        return this.vcetControl == control;
    }

    public String getControlHostName() throws VueRemoteException {
        try {
            // Takes no lock and does not mark the document busy, so it can run while a long call
            // is in progress.
            return this.getVcetControl().getHostName();
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
            // Never reached, because toVueRemoteException always throws. It only satisfies the
            // compiler.
            return null;
        }
    }

    public DocID getCurrentlyLoadingDocID() {
        // Read without a lock. It can briefly point at an imported model's DocID while an import
        // or comparison runs.
        return this.currentlyLoadingDocID;
    }

    private void setCurrentlyLoadingDocID(DocID docID) {
        this.currentlyLoadingDocID = docID;
    }

    /**
     * Three parallel vectors hold the import record, its local file name and its metafile name.
     * They are created together and must stay the same length and order. setDocInfo and
     * getPartialResults look them up by a shared index.
     */
    private void addImportedFile(final PAN_CtlImportFile importFile, final String localName, final String metafileName) {
        // All three vectors are created together, so a non-null importedFiles means the other two
        // exist as well.
        if (this.importedFiles == null) {
            this.importedFiles = new Vector();
            this.importedFileLocalNames = new Vector();
            this.importedFileMetafileNames = new Vector();
        }
        this.importedFiles.addElement(importFile);
        this.importedFileLocalNames.addElement(localName);
        this.importedFileMetafileNames.addElement(metafileName);
    }

    public PAN_CtlImportFile[] getImportedFiles() {
        if (this.importedFiles == null) {
            return null;
        }
        // Returns a copy in an array. Changing the array does not change the stored records, and
        // null means nothing was ever imported.
        final PAN_CtlImportFile[] returnedList = new PAN_CtlImportFile[this.importedFiles.size()];
        this.importedFiles.copyInto(returnedList);
        return returnedList;
    }

    public PAN_CtlImportFile getImportedFile(final int fileID) {
        if (this.importedFiles == null) {
            return null;
        }
        PAN_CtlImportFile result = null;
        // Linear search that returns the first record whose ID matches. An unknown ID, or no
        // imports at all, gives null.
        for (int i = 0; i < this.importedFiles.size(); ++i) {
            result = (PAN_CtlImportFile)this.importedFiles.elementAt(i);
            if (result.getID() == fileID) {
                return result;
            }
        }
        return null;
    }

    /**
     * The matching element is removed from all three vectors at the same index, which keeps them
     * aligned.
     */
    public PAN_CtlImportFile deleteImportedFile(final int fileID) {
        if (this.importedFiles == null) {
            return null;
        }
        final PAN_CtlImportFile result = this.getImportedFile(fileID);
        if (result != null) {
            // indexOf finds the first element equal to the record that was found, so the same
            // index is removed from all three vectors.
            final int ind = this.importedFiles.indexOf(result);
            if (ind >= 0) {
                this.importedFiles.removeElementAt(ind);
                this.importedFileLocalNames.removeElementAt(ind);
                this.importedFileMetafileNames.removeElementAt(ind);
            }
        }
        return result;
    }

    /**
     * A running task is cancelled before taking the document lock. The task holds that lock, so
     * waiting for the lock first would block until the task finished.
     */
    private void fileClose() throws VueRemoteException {
        if (this.isWorking()) {
            this.cancelCurrentTask();
        }
        synchronized (this.getVcetLock()) {
            try {
                // With no control this is a no-op, so calling close twice is harmless.
                if (this.controlId != 0L) {
                    this.getVcetControl().destroyControl(this.controlId);
                    this.controlId = 0L;
                    // The document no longer holds a cloned control, so the clone flag is dropped
                    // together with the handle.
                    this.isCloneFlag = false;
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
        }
    }

    /**
     * Always throws. Callers that return a value after calling it do so only to satisfy the
     * compiler.
     */
    private void toVueRemoteException(final Throwable th) throws VueRemoteException {
        throw new VueRemoteException("Remote exception received from " + this.processId, th);
    }

    public Object fileRender(final Hashtable idMap, final RenderOptions renderOptions, final String alternateFont) throws VueRemoteException {
        Object result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                // A null map gives a null array. Otherwise the array is the flattened key/value
                // pairs built by getIdsPairs.
                final int[] idArray = this.getIdsPairs(idMap);
                // Unlike most forwarding calls, this one does not check controlId before calling
                // the control.
                result = this.getVcetControl().fileRender(this.controlId, renderOptions, idArray, alternateFont);
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    /**
     * Each returned entry's resolved path is rewritten to the name the client used, where one is
     * known.
     */
    public PAN_RESOURCEINFO[] fileGetResourceInfoState() throws VueRemoteException {
        PAN_RESOURCEINFO[] res = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // With no control, the result stays null and no rewriting happens.
                    res = this.getVcetControl().fileGetResourceInfoState(this.controlId);
                    if (res != null) {
                        for (int i = 0; i < res.length; ++i) {
                            // Each entry is changed in place, so the array returned to the caller
                            // already carries the rewritten paths and file details.
                            this.updateResolvedPath(res[i]);
                        }
                    }
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return res;
    }

    public Object fileGetGlobalAttributeInfo(final String attrName, final Object userArg) throws VueRemoteException {
        Object result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The caller's userArg is passed through unchanged. With no control the result
                    // is null.
                    result = this.getVcetControl().fileGetGlobalAttributeInfo(this.controlId, attrName, userArg);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    /**
     * When the control exists, the reported name is the original URL, falling back to the document
     * name. When that name is an existing local file, only its base name is exposed. Requesting
     * format classes also caches them for getFormatClassesAccessed.
     */
    public PAN_CtlFileInfo fileInfo(final boolean includeFormatClasses, final boolean includeBookmarks, final TaskProgressListener listener) throws VueRemoteException {
        // Read once into a local, so a concurrent destroy cannot null it between this check and
        // the reads below.
        final DocID docID = this.docID;
        if (docID == null) {
            return null;
        }
        PAN_CtlFileInfo info = null;
        // Example: with no original URL and a document name of "a.dwg", url becomes "a.dwg".
        String url = docID.getOriginalUrl();
        if (url == null) {
            url = docID.getDocName();
        }
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // fileInfoEx also receives the listener, so progress can be reported while
                    // format classes or bookmarks are gathered.
                    info = this.getVcetControl().fileInfoEx(this.controlId, includeFormatClasses, includeBookmarks, listener);
                    info.setFileName(url);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        if (info != null) {
            info.setFileName(url);
            // The name check below compares url with the document name, so it can only pass when
            // the original URL was missing or equal to that name.
            info.setDocName(this.docID.getDocName());
            final File file = new File(url);
            // Example: url and document name both "C:\in\a.dwg", and the file exists, gives
            // "a.dwg" for both names. A remote URL that is not a local path keeps its full form.
            if (url.contentEquals(this.docID.getDocName()) && file.exists()) {
                info.setFileName(file.getName());
                info.setDocName(file.getName());
            }
        }
        if (includeFormatClasses) {
            // A separate locked call made after the first lock is released. It runs even when info
            // is null, and then caches an empty array.
            this.formatClassesAccessed = this.fileGetFormatClassesAccessed();
        }
        return info;
    }

    public void fileSetPage(final int pageNo, final boolean visible) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The page number and visibility flag are passed through unchanged, with no
                    // range check here.
                    this.getVcetControl().fileSetPage(this.controlId, pageNo, visible);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    /**
     * -1 is returned when there is no control.
     */
    public int fileGetPage() throws VueRemoteException {
        int retval = -1;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    retval = this.getVcetControl().fileGetPage(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    public PAN_BOOKMARK[] fileGetBookmarks() throws VueRemoteException {
        PAN_BOOKMARK[] retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // With no control the result stays null, which callers cannot tell apart from
                    // a control that has no bookmarks.
                    retval = this.getVcetControl().fileGetBookmarks(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    public PAN_LINK[] fileGetLinks() throws VueRemoteException {
        PAN_LINK[] retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Returns whatever the control reports, or null when there is no control.
                    retval = this.getVcetControl().fileGetLinks(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    public int[][] fileGetSpreadSheetDimensions(final PrintInfo printInfo) throws VueRemoteException {
        int[][] dims = (int[][])null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The print settings decide how the sheet is split. The result is null when
                    // there is no control.
                    dims = this.getVcetControl().fileGetSpreadSheetDimensions(this.controlId, printInfo);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return dims;
    }

    public byte[] fileGet3DEntityDefinitions(final int startEntity, final int endEntity) throws VueRemoteException {
        byte[] data = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The start and end entity numbers are passed unchanged, with no checks here,
                    // and the bytes are returned as the control encodes them.
                    data = this.getVcetControl().fileGet3DEntityDefinitions(this.controlId, startEntity, endEntity);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return data;
    }

    public byte[] fileGet3DTree(final int startEntity, final int endEntity) throws VueRemoteException {
        byte[] data = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Uses the control's stream form of the tree call. The range is passed
                    // unchanged.
                    data = this.getVcetControl().fileGet3DTreeStream(this.controlId, startEntity, endEntity);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return data;
    }

    public ModelDataResponse fileGet3DModelData(final int reference, final ModelDataRequest[] requested, final boolean includeAttrs, final boolean includeGeometry, final byte precision, final long startEntityID) throws VueRemoteException {
        ModelDataResponse data = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // All request flags, the precision byte and the start entity ID go straight
                    // through. A null result means there is no control.
                    data = this.getVcetControl().fileGet3DModelData(this.controlId, reference, requested, includeAttrs, includeGeometry, precision, startEntityID);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return data;
    }

    /**
     * The import record is registered before the remote call, and currentlyLoadingDocID points at
     * it. Resources resolved during the comparison are then filed under the compared document. The
     * finally block restores the main DocID even when the call fails.
     */
    public PAN_CtlCompareFile fileCompare3DModel(PAN_CtlCompareFile doc, final String localNameImp, final String metafileNameImp, final TaskProgressListener progress) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            // The record is stored before the remote call, so resources resolved during the
            // comparison have a record to map against in getPartialResults.
            this.addImportedFile(doc, localNameImp, metafileNameImp);
            // The index is taken while holding the document lock, so it still points at this
            // record when the returned object replaces it.
            final int importedFileIndex = this.importedFiles.size() - 1;
            this.setCurrentlyLoadingDocID(doc.getDocID());
            try {
                if (this.controlId != 0L) {
                    // The control returns a new record, which replaces the registered one in place
                    // so the parallel vectors stay aligned.
                    doc = this.getVcetControl().fileCompare3DModel(this.controlId, doc, localNameImp, metafileNameImp, progress);
                    if (importedFileIndex >= 0) {
                        this.importedFiles.setElementAt(doc, importedFileIndex);
                    }
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                // Runs even when the comparison fails, so later resources are filed under the main
                // document again.
                this.setCurrentlyLoadingDocID(this.docID);
                this.postProcess();
            }
            // With no control, the caller's own record is returned, and it is also the one left
            // registered.
            return doc;
        }
    }

    public void fileEndCompare(final int localCompareMode) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileEndCompare(this.controlId, localCompareMode);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    /**
     * Same registration pattern as the comparison: the record is added first,
     * currentlyLoadingDocID is switched to it, and it is restored in finally.
     */
    public PAN_CtlImportFile fileImport3DModel(PAN_CtlImportFile doc, final String localNameImp, final String metafileNameImp, final TaskProgressListener progress) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            this.addImportedFile(doc, localNameImp, metafileNameImp);
            // Index of the record just added, used to swap in the control's returned record at the
            // same position.
            final int importedFileIndex = this.importedFiles.size() - 1;
            // From here until finally, addResolvedResources and getResolvedResources use the
            // imported model's DocID as their key.
            this.setCurrentlyLoadingDocID(doc.getDocID());
            try {
                if (this.controlId != 0L) {
                    doc = this.getVcetControl().fileImport3DModel(this.controlId, doc, localNameImp, metafileNameImp, progress);
                    // Replacing in place, instead of appending, keeps the three parallel vectors
                    // the same length.
                    if (importedFileIndex >= 0) {
                        this.importedFiles.setElementAt(doc, importedFileIndex);
                    }
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.setCurrentlyLoadingDocID(this.docID);
                this.postProcess();
            }
            // A failed import comes back with ID -1 and is not kept
            if (doc.getID() == -1) {
                // Deletion goes by ID, so it removes the first stored record whose ID is -1. This
                // line is reached only when no remote exception escaped.
                this.deleteImportedFile(doc.getID());
            }
            return doc;
        }
    }

    public byte[] fileGet3DEntityAttributes(final int[] entities) throws VueRemoteException {
        byte[] data = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The entity IDs are passed unchanged, and the attributes come back as the
                    // control's byte encoding.
                    data = this.getVcetControl().fileGet3DEntityAttributes(this.controlId, entities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return data;
    }

    public AttributeData fileGet3DAttributeData(final AttributeData input) throws VueRemoteException {
        AttributeData output = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The input object is sent as the request, and the control's reply is returned
                    // as a new object.
                    output = this.getVcetControl().fileGet3DAttributeData(this.controlId, input);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return output;
    }

    public void fileShow3DEntity(final int view, final Vue3DShowEntity[] showEntities) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The view index and the show list are passed unchanged. Nothing is returned.
                    this.getVcetControl().fileShow3DEntity(this.controlId, view, showEntities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public double[] fileGet3DModelViewTransform() throws VueRemoteException {
        double[] matrix = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The matrix comes back as a flat double array. It is null when there is no
                    // control.
                    matrix = this.getVcetControl().fileGet3DModelViewTransform(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return matrix;
    }

    public void fileSet3DState(final TreeModifier state) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The modifier is applied by the control. Nothing about it is kept on this
                    // side.
                    this.getVcetControl().fileSet3DState(this.controlId, state);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileRestore3DState(final int[] entities) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The entity list is passed unchanged. With no control the call is skipped.
                    this.getVcetControl().fileRestore3DState(this.controlId, entities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_CtlMinimumDistance fileGet3DMinimumDistance(final int resultType, final PAN_CtlEntityHeader[] firstEntities, final PAN_CtlEntityHeader[] secondEntities) throws VueRemoteException {
        PAN_CtlMinimumDistance result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Both entity lists and the result type go through unchanged, and the result
                    // is null when there is no control.
                    result = this.getVcetControl().fileGet3DMinimumDistance(this.controlId, resultType, firstEntities, secondEntities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public TaskResults fileGet3DCollisions(final int resultType, final PAN_CtlEntityHeader[] firstEntities, final PAN_CtlEntityHeader[] secondEntities, final double cutOffDistance, final boolean boxTest, final boolean boxFallback, final TreeModifier modifier, final TaskProgressListener listener) throws VueRemoteException {
        TaskResults result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Holds the document lock for the whole collision run. cancelCurrentTask and
                    // getPartialResults skip that lock so they still work during the run.
                    result = this.getVcetControl().fileGet3DCollisions(this.controlId, resultType, firstEntities, secondEntities, cutOffDistance, boxTest, boxFallback, modifier, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public PAN_VIEWPORT[] fileGetViewportsState() throws VueRemoteException {
        PAN_VIEWPORT[] viewports = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Returns the control's current viewport state. fileSetViewportsState sends
                    // such an array back.
                    viewports = this.getVcetControl().fileGetViewportsState(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return viewports;
    }

    public void fileSetViewportsState(final PAN_VIEWPORT[] vports) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetViewportsState(this.controlId, vports);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_LAYER[] fileGetLayersState() throws VueRemoteException {
        PAN_LAYER[] layers = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Get and set form a pair, so a client can read the layer state, change it and
                    // send it back.
                    layers = this.getVcetControl().fileGetLayersState(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return layers;
    }

    public void fileSetLayersState(final PAN_LAYER[] layers) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetLayersState(this.controlId, layers);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_XREF[] fileGetXRefsState() throws VueRemoteException {
        PAN_XREF[] xrefs = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Same get/set pairing as layers, for external references.
                    xrefs = this.getVcetControl().fileGetXRefsState(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return xrefs;
    }

    public void fileSetXRefsState(final PAN_XREF[] xrefs) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetXRefsState(this.controlId, xrefs);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_BLOCK[] fileGetBlocksNames() throws VueRemoteException {
        PAN_BLOCK[] blocks = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The returned entries describe the blocks. fileSetBlock selects one of them
                    // by its int value.
                    blocks = this.getVcetControl().fileGetBlocksNames(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return blocks;
    }

    public int fileGetBlock() throws VueRemoteException {
        int block = -1;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // -1 is kept as the result when there is no control.
                    block = this.getVcetControl().fileGetBlock(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return block;
    }

    public void fileSetBlock(final int block, final TaskProgressListener listener) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Takes a listener because switching blocks can report progress.
                    this.getVcetControl().fileSetBlock(this.controlId, block, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileAddEntityHighlight(final PAN_CtlShowEntity[] entities) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Adds to the current highlight set. fileClearEntityHighlight empties it
                    // entirely.
                    this.getVcetControl().fileAddEntityHighlight(this.controlId, entities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileRemoveEntityHighlight(final PAN_CtlShowEntity[] entities) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileRemoveEntityHighlight(this.controlId, entities);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileClearEntityHighlight() throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileClearEntityHighlight(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_VIEW[] fileGetViewsNames() throws VueRemoteException {
        PAN_VIEW[] retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The view names come back as view records, which can be passed to
                    // fileSetView.
                    retval = this.getVcetControl().fileGetViewsNames(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    public PAN_VIEW fileGetView() throws VueRemoteException {
        PAN_VIEW retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    retval = this.getVcetControl().fileGetView(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    /**
     * Null view and mode -1 ask the control for its default view.
     */
    public void resetToDefaultView() throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            // Calls the locked fileSetView while already holding the same lock. Java monitors are
            // reentrant, so this does not block.
            this.fileSetView(null, -1, null);
        }
    }

    public void fileSetView(final PAN_VIEW view, final int modes, final TaskProgressListener listener) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The modes int and the listener are passed through unchanged.
                    this.getVcetControl().fileSetView(this.controlId, view, modes, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileSetRotate(final int rotateAngle) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The angle is passed unchanged, with no range check here.
                    this.getVcetControl().fileSetRotate(this.controlId, rotateAngle);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileSetFlip(final int flipMode) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetFlip(this.controlId, flipMode);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public long fileGetImageEx(final int id) throws VueRemoteException {
        long result = 0L;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // 0 is returned when there is no control.
                    result = this.getVcetControl().fileGetImageEx(this.controlId, id);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public void fileSetImageEx(final int id, final long value) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetImageEx(this.controlId, id, value);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileSetTileMode(final int tileMode) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileSetTileMode(this.controlId, tileMode);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileSetBaseFont(final Font baseFont) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The font object itself is sent to the control.
                    this.getVcetControl().fileSetBaseFont(this.controlId, baseFont);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileEnableModes(final int modes, final boolean enable) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The enable flag chooses whether the given mode bits are switched on or off,
                    // as the control interprets them.
                    this.getVcetControl().fileEnableModes(this.controlId, modes, enable);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public void fileEnableOptions(final int options, final int where) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    this.getVcetControl().fileEnableOptions(this.controlId, options, where);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public PAN_CtlSearchInfo fileSearch(final PAN_CtlSearchInfo searchInfo) throws VueRemoteException {
        PAN_CtlSearchInfo info = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The caller's search record is sent in, and the control's record is returned.
                    // With no control, null is returned, not the input.
                    info = this.getVcetControl().fileSearch(this.controlId, searchInfo);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return info;
    }

    public String[] fileGetStrings() throws VueRemoteException {
        String[] retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    retval = this.getVcetControl().fileGetStrings(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    /**
     * Returns an empty array instead of null when there is no control or no data.
     */
    public int[] fileGetFormatClassesAccessed() throws VueRemoteException {
        int[] list = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The control can return null. That case is turned into an empty array below,
                    // still under the lock.
                    list = this.getVcetControl().fileGetFormatClassesAccessed(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
            if (list == null) {
                list = new int[0];
            }
        }
        return list;
    }

    /**
     * The password is handled the same way as in setFile: decrypted only for the call, wiped
     * afterwards, and replaced by null if decryption fails.
     */
    public byte[] fileGetDrawingInfo(byte[] encryptedPassword, String id, PAN_CtlRange resolvedRange) throws VueRemoteException {
        byte[] drawingInfo = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    char[] password = null;
                    byte[] passBytes = null;
                    if (encryptedPassword != null) {
                        try {
                            passBytes = Decrypter.getDecrypter().decrypt(encryptedPassword);
                            password = Crypto.toCharArray(passBytes);
                        }
                        catch (Exception ex) {
                            Messages.msg("Server failed to decrypt file password.", ex);
                            Crypto.obliterate(password);
                            password = null;
                        }
                        finally {
                            Crypto.obliterate(passBytes);
                        }
                    }
                    // getLocalName takes the document lock again. Java monitors are reentrant, so
                    // this is allowed while the lock is already held.
                    final String fileName = this.getLocalName();
                    // The control receives the local file name together with the password, so it
                    // can read the file again itself.
                    drawingInfo = this.getVcetControl().fileGetDrawingInfo(this.controlId, id, fileName, password, resolvedRange);
                    Crypto.obliterate(password);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return drawingInfo;
    }

    public PAN_Format[] fileGetConvertFormats() throws VueRemoteException {
        PAN_Format[] retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Returns the formats the control can convert this file to. It is null when
                    // there is no control.
                    retval = this.getVcetControl().fileGetConvertFormats(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    /**
     * Conversion can run on a document whose file was never opened in this control, so the file is
     * opened lazily first.
     */
    public String fileConvert(final ConvertOptions2D options, final Hashtable idMap, final String fileName, final TaskProgressListener listener) throws VueRemoteException {
        String oopsInfo = null;
        synchronized (this.getVcetLock()) {
            // Done before preProcess, because setFile runs its own preProcess and postProcess.
            // This order keeps the document marked busy for the conversion itself.
            this.ensureControlCreated();
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    final int[] idArray = this.getIdsPairs(idMap);
                    oopsInfo = this.getVcetControl().fileConvert(this.controlId, options, idArray, fileName, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return oopsInfo;
    }

    public String fileConvert3D(final ConvertOptions3D options, final String fileName, final TaskProgressListener listener) throws VueRemoteException {
        String oopsInfo = null;
        synchronized (this.getVcetLock()) {
            // The 3D conversion opens the file lazily in the same way, and for the same ordering
            // reason.
            this.ensureControlCreated();
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    oopsInfo = this.getVcetControl().fileConvert3D(this.controlId, options, fileName, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return oopsInfo;
    }

    // Flattens a Long-to-Long map into consecutive key/value int pairs
    private int[] getIdsPairs(final Hashtable idMap) {
        int[] result = null;
        if (idMap != null) {
            // The array is twice the map size, because each entry takes a key slot and a value
            // slot.
            result = new int[idMap.size() * 2];
            final Enumeration keys = idMap.keys();
            int i = 0;
            // The loop runs once per entry. Example: {10L=20L, 11L=21L} gives [10, 20, 11, 21], or
            // [11, 21, 10, 20], depending on the Hashtable's order.
            while (i + 1 < idMap.size() * 2) {
                final Long key = (Long)keys.nextElement();
                // intValue keeps only the low 32 bits, so a Long outside int range is truncated.
                result[i] = key.intValue();
                result[i + 1] = ((Long)idMap.get(key)).intValue();
                i += 2;
            }
        }
        return result;
    }

    public byte[] fileConvertMarkup(final byte[] markupData, final MarkupConvertOptions options) throws VueRemoteException {
        byte[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The control gets the document's local file name along with the markup bytes,
                    // so the markup is converted against this file.
                    final String fileName = this.getLocalName();
                    result = this.getVcetControl().convertMarkup(this.controlId, fileName, markupData, options);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    /**
     * Needs no open file, so unlike the other calls it does not check controlId.
     */
    public byte[] fileConvertToWMF(final byte[] data) throws VueRemoteException {
        byte[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                result = this.getVcetControl().convertToWMF(data);
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    /**
     * Every control call is wrapped in preProcess/postProcess. This marks the document busy and
     * refreshes its access time, and isWorking and getAccessTime report that without taking the
     * document lock.
     */
    private void preProcess() {
        this.touch();
        this.setState(2L);
    }

    /**
     * Called from finally blocks, so the state returns to idle even when the remote call throws.
     */
    private final void postProcess() {
        this.touch();
        this.setState(1L);
    }

    private final void touch() {
        synchronized (this.getAccessLock()) {
            // A single timestamp serves both the start and the end of a call, so after a long call
            // it reflects when that call finished.
            this.accessTime = System.currentTimeMillis();
        }
    }

    /**
     * 1 is STATE_IDLE and 2 is STATE_BUSY.
     */
    private final void setState(final long state) {
        synchronized (this.getStateLock()) {
            this.state = state;
        }
    }

    /**
     * The control lock and the document lock are the same object. Code holding either one excludes
     * every control call.
     */
    private final Object getVcetLock() {
        return this.docLock;
    }

    final Object getDocLock() {
        return this.docLock;
    }

    private final Object getAccessLock() {
        return this.accessLock;
    }

    private final Object getStateLock() {
        return this.stateLock;
    }

    public String getLocalName() {
        synchronized (this.getDocLock()) {
            // Read under the document lock, so a reader waits for any setFile or destroy in
            // progress.
            return this.localName;
        }
    }

    public String getUserName() {
        return this.userName;
    }

    public UserProfile getProfile() {
        return this.profile;
    }

    /**
     * The resolved-resource table is shared with the source document, not copied. Later additions
     * through either document are seen by both.
     */
    public void copyDocInfo(final Document doc) {
        this.localName = doc.localName;
        this.metafileName = doc.metafileName;
        this.resolvedResourcesByRemoteName = doc.resolvedResourcesByRemoteName;
    }

    public void copyDocInfo(final Document doc, final PAN_RESOURCEINFO[] resolvedInfo) {
        // Unlike the one-argument form, the resources are added to this document's own table,
        // under its currently loading DocID.
        this.localName = doc.localName;
        this.metafileName = doc.metafileName;
        this.addResolvedResources(resolvedInfo);
    }

    /**
     * Looks up the import record's names by its index in the source document. The record must be
     * present in doc's importedFiles.
     */
    public void setDocInfo(final PAN_CtlImportFile importedFile, final Document doc) {
        final int index = doc.importedFiles.indexOf(importedFile);
        this.localName = (String)doc.importedFileLocalNames.elementAt(index);
        this.metafileName = (String)doc.importedFileMetafileNames.elementAt(index);
        // As in copyDocInfo, the table is shared with the source document, not copied.
        this.resolvedResourcesByRemoteName = doc.resolvedResourcesByRemoteName;
    }

    private boolean isFileOpened() {
        return this.fileOpened;
    }

    /**
     * Lazily opens the file on a document that has not opened it yet. The order matters. The
     * control must exist before resources can be pushed to it. Resources the client already
     * resolved are sent before the open, and automatic resolving is turned off, so the open reuses
     * them instead of asking again.
     */
    private void ensureControlCreated() throws VueRemoteException {
        try {
            if (!this.isFileOpened()) {
                // createControl checks again for a zero handle, so this test only saves an extra
                // call.
                if (this.controlId == 0L) {
                    this.createControl();
                }
                // Looked up under the currently loading DocID. During an import this finds the
                // imported model's resources.
                PAN_RESOURCEINFO[] res = this.getResolvedResources(this.getCurrentlyLoadingDocID());
                if (res != null) {
                    // Called directly on the control, without preProcess, because the caller
                    // already holds the lock and controls the state.
                    this.getVcetControl().updateResolvedResources(this.controlId, res, null);
                }
                this.fileSetResourceResolvingEnabled(false);
                // The password and options are null here. The reopen uses only the stored local
                // and metafile names.
                this.setFile(this.localName, this.metafileName, null, null, null, null);
            }
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
        }
    }

    /**
     * Formats listed as unsupported, metafile-backed files, clones and disallowed files are
     * rejected first. PDF and Illustrator are accepted only if the settings enable them. In the
     * end only file types 5 and 2 qualify.
     */
    public boolean canCreateMetafile(final JVueSettings jvueSettings) throws VueRemoteException {
        // The file has to be open before fileInfo and isMetafileAllowed can ask the control
        // anything.
        this.ensureControlCreated();
        // Asking for format classes here also refreshes the cached formatClassesAccessed.
        final PAN_CtlFileInfo fileInfo = this.fileInfo(true, false, null);
        if (fileInfo == null || fileInfo.getDescription() == null) {
            return false;
        }
        // isMetafileAllowed is a remote call made without the document lock.
        if (fileInfo.isFromMetafile() || !this.isMetafileAllowed() || this.isClone()) {
            return false;
        }
        final String desc = fileInfo.getDescription();
        if (desc.startsWith("Unknown Format") || desc.startsWith("ASCII Text") || desc.startsWith("PostScript")) {
            return false;
        }
        if (desc.startsWith("Adobe PDF") || desc.startsWith("Adobe Illustrator")) {
            if (!jvueSettings.isPDFMetafileCachingEnabled()) {
                return false;
            }
        }
        final int fileFormat = fileInfo.getType();
        final DocID docID = this.docID;
        final String remoteName = docID.getRemoteName();
        // When zip-file caching is off and the remote name is a zip archive, the file is kept only
        // if its name equals its own archive base name and its format is not 6.
        if (docID == null || (!jvueSettings.isMetacacheZipfileEnabled() && ArchiveUtil.isZipArchive(remoteName))) {
            if (remoteName == null || !remoteName.equals(ArchiveUtil.getArchiveBaseName(remoteName))) {
                return false;
            }
            if (6 == fileFormat) {
                return false;
            }
        }
        // Example: a format-5 file that passes all the checks above returns true, and a format-3
        // file returns false.
        return fileFormat == 5 || fileFormat == 2;
    }

    public boolean isMetafileAllowed() throws VueRemoteException {
        boolean allowed = false;
        try {
            // Not locked and does not check controlId. The handle is sent as it is.
            allowed = this.getVcetControl().fileIsMetafileAllowed(this.controlId);
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
        }
        return allowed;
    }

    public boolean usesMetafile() throws VueRemoteException {
        // Asks for neither format classes nor bookmarks, so the formatClassesAccessed cache is not
        // changed.
        final PAN_CtlFileInfo info = this.fileInfo(false, false, null);
        return info.isFromMetafile();
    }

    /**
     * Without a metafile name nothing is attempted and false is returned.
     */
    public boolean createMetafile() throws VueRemoteException {
        if (this.metafileName != null) {
            return this.createMetafile(this.metafileName);
        }
        getLogger().debug("Trying to create a metafile with  a null file name.  Aborting");
        return false;
    }

    public boolean createMetafile(final String fname) throws VueRemoteException {
        boolean success = false;
        try {
            // Opens the file first if needed, so a metafile can be built for a document that was
            // only cloned or copied.
            this.ensureControlCreated();
            // The boolean the control returns is passed on as the result. No metafile name is
            // stored here.
            success = this.getVcetControl().fileCreateMetafile(this.controlId, fname);
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
        }
        return success;
    }

    /**
     * Runs the native prc2hsf tool from the settings' bin/hoops directory, with ".exe" added on
     * Windows. Success is judged by a non-empty output file, not by the exit code, which is only
     * logged.
     */
    public void createMobileRendition(final String prcFile, final String outputHsfFile, final JVueSettings settings) throws VueRemoteException {
        try {
            // The header is checked before looking for the tool, so an invalid input fails first
            // even when no tool is installed.
            if (!this.isValidPRCFile(prcFile)) {
                throw new VueRemoteException("'" + prcFile + "' Not a valid PRC file");
            }
            final String hoopsBinDir = FileUtil.joinPath(settings.getBinDir(), "hoops");
            // Example: a bin dir of "/srv/app/bin" gives "/srv/app/bin/hoops/prc2hsf", or
            // "...\hoops\prc2hsf.exe" on Windows.
            String prc2HsfNative = FileUtil.joinPath(hoopsBinDir, "prc2hsf");
            if (JavaVendor.isWindows()) {
                prc2HsfNative += ".exe";
            }
            if (!FileUtil.hasFileLength(prc2HsfNative, -1)) {
                throw new VueRemoteException("Failed to generate rendition because mobile support is not available");
            }
            Process prc2hsfProcess = null;
            try {
                final String[] args = { prc2HsfNative, prcFile, outputHsfFile };
                getLogger().debug("Invoking conversion " + Arrays.toString(args));
                // A null environment means the child inherits this process's environment. The
                // working directory is the tool's own directory.
                prc2hsfProcess = Runtime.getRuntime().exec(args, null, new File(hoopsBinDir));
                // Both output streams of the process are drained, so the child does not block on a
                // full pipe.
                IOUtil.monitorProcessStream("com.melsanor.document.native", prc2hsfProcess, true);
                IOUtil.monitorProcessStream("com.melsanor.document.native", prc2hsfProcess, false);
                // Blocks this thread until the tool exits. No document lock is held while it
                // waits.
                final int processResult = prc2hsfProcess.waitFor();
                getLogger().debug("Conversion exit code = " + processResult);
            }
            catch (InterruptedException e) {
                throw new VueRemoteException("Mobile Conversion native tool process got interrupted");
            }
            finally {
                // The process is destroyed in every case, including after an interrupt.
                if (prc2hsfProcess != null) {
                    prc2hsfProcess.destroy();
                }
            }
            // A missing file or a zero-length file counts as failure, whatever exit code the tool
            // gave.
            if (FileUtil.getFileLength(outputHsfFile) <= 0L) {
                throw new VueRemoteException("Failed to generate Mobile Rendition: Conversion native tool failure");
            }
        }
        catch (VueRemoteException ire) {
            // Rethrown as is, so the IOException handler below does not wrap it again.
            throw ire;
        }
        catch (IOException e) {
            throw new VueRemoteException("Failed to get Mobile Conversion native tool", e);
        }
    }

    /**
     * Any failure, including remote errors, is logged and reported as not protected.
     */
    public boolean isPasswordProtected() {
        boolean isPwProtected = false;
        try {
            // Not locked and does not mark the document busy. It can be called during a running
            // task.
            isPwProtected = this.getVcetControl().fileIsPasswordProtected(this.controlId);
        }
        catch (Throwable th) {
            getLogger().error("Error calling fileIsPasswordProtected", th);
        }
        return isPwProtected;
    }

    public byte[] fileGetExtentsForEntityRange(final String listName, final int startInc, final int endExc) throws VueRemoteException {
        byte[] extents = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The list name and both indexes are passed unchanged, and the extents come
                    // back as the control's byte encoding.
                    extents = this.getVcetControl().fileGetExtentsForEntityRange(this.controlId, listName, startInc, endExc);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return extents;
    }

    public byte[] fileGetEntityDefinitions() throws VueRemoteException {
        byte[] entDefs = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The definitions come back as bytes in the control's encoding. The result is
                    // null when there is no control.
                    entDefs = this.getVcetControl().fileGetEntityDefinitions(this.controlId);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return entDefs;
    }

    /**
     * -1.0 is returned when there is no control.
     */
    public double fileGetMinAcuteAngle(final String userEpsilon) throws VueRemoteException {
        double angle = -1.0;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The epsilon is passed as the string the caller gave. It is not parsed here.
                    angle = this.getVcetControl().fileGetMinAcuteAngle(this.controlId, userEpsilon);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return angle;
    }

    public EntityListData[] fileGetEntityLists(final EntityListData[] requests) throws VueRemoteException {
        EntityListData[] lists = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The request array is sent as it is. The reply is a separate array from the
                    // control.
                    lists = this.getVcetControl().fileGetEntityLists(this.controlId, requests);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return lists;
    }

    public void fileSetEntityAttributes(final String[] guid, final Hashtable[] entityAttributes) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The id and attribute arrays are passed to the control unchanged.
                    this.getVcetControl().fileSetEntityAttributes(this.controlId, guid, entityAttributes);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public String[] fileExtractTo(final String dir) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            String[] extractedFiles = null;
            try {
                if (this.controlId != 0L) {
                    // The control writes the extracted files into dir and returns their names. The
                    // result is null when there is no control.
                    extractedFiles = this.getVcetControl().fileExtractTo(this.controlId, dir);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
            return extractedFiles;
        }
    }

    public byte[] fileSetHighlight(final Vec2DShowEntity[] vec2DShowEnts) throws VueRemoteException {
        byte[] refresh = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The returned bytes are whatever the control sends back after changing the
                    // highlights.
                    refresh = this.getVcetControl().fileSetHighlight(this.controlId, vec2DShowEnts);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return refresh;
    }

    public Pan2DHitInfo fileGetHits(final PAN_Snap snap) throws VueRemoteException {
        Pan2DHitInfo hits = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The snap settings describe where to test for hits. The result is null when
                    // there is no control.
                    hits = this.getVcetControl().fileGetHits(this.controlId, snap);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return hits;
    }

    /**
     * Starts as an empty array, so a missing control yields no hits instead of null.
     */
    public int[] fileGetLinkHits(final PAN_CtlRange page) throws VueRemoteException {
        int[] hits = new int[0];
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    hits = this.getVcetControl().fileGetLinkHits(this.controlId, page);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return hits;
    }

    public void fileReleaseCachedData(final int cacheAreas) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The bit set of cache areas is passed unchanged.
                    this.getVcetControl().fileReleaseCachedData(this.controlId, cacheAreas);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public DRCViolation[] fileGetDRCViolationDetails(final DRCViolation[] drcViolations) throws VueRemoteException {
        DRCViolation[] violations = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The given violations go in and the detailed versions come back. The result
                    // is null when there is no control.
                    violations = this.getVcetControl().fileGetDRCViolationDetails(this.controlId, drcViolations);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return violations;
    }

    public TaskResults fileGetDesignRuleViolations(final DRCRequest drcRequest, final TaskProgressListener listener) throws VueRemoteException {
        TaskResults violations = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // Runs the design-rule check under the document lock. Progress goes to the
                    // listener, and partial results can be fetched without the lock.
                    violations = this.getVcetControl().fileGetDesignRuleViolations(this.controlId, drcRequest, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return violations;
    }

    public int fileGetPageForEntity(final String layer, final String cadID) throws VueRemoteException {
        int page = -1;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // -1 is kept as the result when there is no control.
                    page = this.getVcetControl().fileGetPageForEntity(this.controlId, layer, cadID);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return page;
    }

    public RasterData fileGetRasterData(final RasterData src) throws VueRemoteException {
        RasterData rasterData = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The source object acts as the request. A new RasterData is returned from the
                    // control.
                    rasterData = this.getVcetControl().fileGetRasterData(this.controlId, src);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return rasterData;
    }

    public BandListData[] fileGetMetafileBandListData(final BandListData[] bandListData) throws VueRemoteException {
        BandListData[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The given band requests go in and the filled-in ones come back. The result
                    // is null when there is no control.
                    result = this.getVcetControl().fileGetMetafileBandListData(this.controlId, bandListData);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public Vec2DMinimumDistance fileGetMinimumDistance(final Vec2DMinimumDistance begin) throws VueRemoteException {
        Vec2DMinimumDistance retval = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The starting measurement is sent in, and the control's completed measurement
                    // is returned.
                    retval = this.getVcetControl().fileGetMinimumDistance(this.controlId, begin);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return retval;
    }

    public boolean fileProcessSymbolLibrary(final SymbolLibraryRequest request, final String libraryOutputFile, final TaskProgressListener listener) throws VueRemoteException {
        boolean success = false;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // false is kept as the result when there is no control. Otherwise the
                    // control's success flag is returned.
                    success = this.getVcetControl().fileProcessSymbolLibrary(this.controlId, request, libraryOutputFile, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return success;
    }

    public void fileSimplifyModel(final PAN_CtlReleaseData data) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The release data is passed unchanged. Nothing is returned.
                    this.getVcetControl().fileSimplifyModel(this.controlId, data);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    /**
     * Not synchronized. It must reach the control while another thread holds the document lock for
     * the task being cancelled.
     */
    public void cancelCurrentTask() throws VueRemoteException {
        try {
            if (this.controlId != 0L) {
                // The handle is read without the lock. If close has already reset it to 0, nothing
                // is cancelled.
                this.getVcetControl().cancelCurrentTask(this.controlId);
            }
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
        }
    }

    /**
     * Not synchronized, so partial results can be fetched while a lengthy task holds the document
     * lock.
     */
    public TaskResults getPartialResults(final Object exclusion) throws VueRemoteException {
        TaskResults results = null;
        try {
            // Resources the client resolved with this request are recorded before the partial
            // results are fetched. The rewrite below can then map them back to their remote paths.
            if (exclusion instanceof TaskRequest) {
                // A request that is not a TaskRequest, including null, skips this recording step.
                this.addResolvedResources(((TaskRequest)exclusion).getResolvedResources());
            }
            if (this.controlId != 0L) {
                results = this.getVcetControl().getPartialResults(this.controlId, exclusion);
            }
            if (results == null) {
                return null;
            }
            // Resource-resolution results carry search paths built from server-local locations.
            // Those paths are rewritten to the client-visible remote locations. The order is:
            // first the main document, then each resolved resource, then each imported file.
            if (results.getResults() instanceof PAN_RESOURCEINFO[]) {
                final PAN_RESOURCEINFO[] res = (PAN_RESOURCEINFO[])results.getResults();
                String localName = this.localName;
                // The main document's original URL. When it is null, the main-file rewrite is
                // skipped and the other mappings still run.
                String remoteName = this.docID.getOriginalUrl();
                if (remoteName != null) {
                    this.replaceLocalWithRemote(res, localName, remoteName);
                }
                // Each resolved resource contributes its own server-to-remote pair, because
                // resources can live in directories other than the main file's.
                final PAN_RESOURCEINFO[] resolvedResources = this.getResolvedResources(this.getCurrentlyLoadingDocID());
                if (resolvedResources != null) {
                    for (int i = 0; i < resolvedResources.length; ++i) {
                        // The server path is the one to replace, and the client's resolved path is
                        // what replaces it.
                        localName = resolvedResources[i].getServerResolvedPath();
                        remoteName = resolvedResources[i].getResolvedPath();
                        this.replaceLocalWithRemote(res, localName, remoteName);
                    }
                }
                // The three imported-file vectors are index-aligned. Element i of the local-name
                // vector belongs to element i of importedFiles.
                if (this.importedFiles != null) {
                    for (int i = 0; i < this.importedFiles.size(); ++i) {
                        localName = (String)this.importedFileLocalNames.elementAt(i);
                        final DocID importedDocID = ((PAN_CtlImportFile)this.importedFiles.elementAt(i)).getDocID();
                        // Each imported model maps from its local file to its own original URL.
                        remoteName = importedDocID.getOriginalUrl();
                        this.replaceLocalWithRemote(res, localName, remoteName);
                    }
                }
            }
        }
        catch (RemoteException e) {
            toVueRemoteException(e);
        }
        return results;
    }

    // Replaces the local directory prefix in each search path with the remote directory
    private void replaceLocalWithRemote(final PAN_RESOURCEINFO[] resourceInfos, final String localName, final String remoteFullName) {
        if (localName == null || remoteFullName == null || resourceInfos == null) {
            return;
        }
        // 92 is '\' and 47 is '/'. The later of the two separators marks where the directory part
        // ends, so both Windows-style and slash-style names work.
        final int localBackslash = localName.lastIndexOf(92);
        final int localSlash = localName.lastIndexOf(47);
        // For "C:\a/b\c.dwg" the backslash at index 8 is later than the slash at index 4, so the
        // local directory is "C:\a/b\".
        final int localSeparator = (localBackslash >= localSlash) ? localBackslash : localSlash;
        // A name with no separator has no directory to replace, so the search paths are left
        // unchanged.
        if (localSeparator < 0) {
            return;
        }
        // The prefix keeps its trailing separator. That way "C:\tmp\" does not match inside
        // "C:\tmp2\".
        final String localPath = localName.substring(0, localSeparator + 1);
        final int remoteBackslash = remoteFullName.lastIndexOf(92);
        final int remoteSlash = remoteFullName.lastIndexOf(47);
        final int remoteSeparator = (remoteBackslash >= remoteSlash) ? remoteBackslash : remoteSlash;
        if (remoteSeparator < 0) {
            return;
        }
        final String remotePath = remoteFullName.substring(0, remoteSeparator + 1);
        int i;
        int start;
        for (i = 0; i < resourceInfos.length; ++i) {
            String paths = resourceInfos[i].getSearchPaths();
            // Each pass resumes the search just past the inserted remote prefix, so a remote path
            // that itself contains the local prefix is not rewritten again. Example: localPath
            // "C:\tmp\" and remotePath "\\srv\docs\", with paths "C:\tmp\a;C:\tmp\b", becomes
            // "\\srv\docs\a;\\srv\docs\b".
            for (start = paths.indexOf(localPath, 0); start >= 0; start = paths.indexOf(localPath, start + remotePath.length())) {
                final String before = paths.substring(0, start);
                final String after = paths.substring(start + localPath.length(), paths.length());
                paths = before + remotePath + after;
            }
            // Written back even when nothing matched. The value is then the same string.
            resourceInfos[i].setSearchPaths(paths);
        }
    }

    /**
     * Resolved resources are grouped per remote name of the document being loaded. The list is
     * created on first use, so this never returns null.
     */
    private List getResolvedResourcesList(final DocID docID) {
        // The remote name must be non-null, because Hashtable throws NullPointerException for a
        // null key.
        List resourcesFiles = (List)this.resolvedResourcesByRemoteName.get(docID.getRemoteName());
        if (resourcesFiles == null) {
            resourcesFiles = new ArrayList();
            this.resolvedResourcesByRemoteName.put(docID.getRemoteName(), resourcesFiles);
        }
        return resourcesFiles;
    }

    /**
     * Only entries that have a selected file are kept. Entries with nothing chosen add nothing to
     * the list.
     */
    private void addResolvedResources(final PAN_RESOURCEINFO[] resolvedInfo) {
        if (resolvedInfo != null) {
            // The key is the currently loading DocID, not the main one. During an import or
            // compare, resources are filed under the imported document.
            final List resourceFiles = this.getResolvedResourcesList(this.getCurrentlyLoadingDocID());
            for (int i = 0; i < resolvedInfo.length; ++i) {
                final PAN_RESOURCEINFO info = resolvedInfo[i];
                if (info.hasSelectedFile()) {
                    // Nothing checks for duplicates, so adding the same entry twice stores it
                    // twice.
                    resourceFiles.add(info);
                }
            }
        }
    }

    /**
     * An empty list returns null rather than an empty array. Callers test for null before passing
     * the result to the control.
     */
    PAN_RESOURCEINFO[] getResolvedResources(final DocID docID) {
        // Looking up a name for the first time leaves an empty list in the table, even though null
        // is returned.
        final List resolvedResources = this.getResolvedResourcesList(docID);
        final int nres = resolvedResources.size();
        if (nres == 0) {
            return null;
        }
        // The returned array is a snapshot. Later additions to the list do not appear in it.
        return (PAN_RESOURCEINFO[])resolvedResources.toArray(new PAN_RESOURCEINFO[nres]);
    }

    private void updateResolvedPath(final PAN_RESOURCEINFO info) {
        // A null entry or a missing server path leaves the entry unchanged.
        final String serverResolvedPath = (info != null) ? info.getServerResolvedPath() : null;
        if (serverResolvedPath == null) {
            return;
        }
        boolean pathReplaced = false;
        // A path the client resolved earlier is shown by its client-side name. If no earlier
        // resolution matches, the server path itself is reported (see below). The comparison
        // ignores case.
        for (final PAN_RESOURCEINFO resourcesInfo : (List<PAN_RESOURCEINFO>)this.getResolvedResourcesList(this.getCurrentlyLoadingDocID())) {
            final ResourceFile[] resolvedFiles = resourcesInfo.getResolvedFiles();
            for (int i = 0; resolvedFiles != null && i < resolvedFiles.length; ++i) {
                final ResourceFile resolvedFile = resolvedFiles[i];
                // Example: a server path of "C:\TMP\X.DWG" matches a stored file with
                // "c:\tmp\x.dwg", and the entry then shows that file's client path.
                if (serverResolvedPath.equalsIgnoreCase(resolvedFile.getServerResolvedPath())) {
                    final String localName = resolvedFile.getResolvedPath();
                    info.setResolvedPath(localName);
                    pathReplaced = true;
                    break;
                }
            }
            if (pathReplaced) {
                break;
            }
        }
        if (!pathReplaced) {
            info.setResolvedPath(serverResolvedPath);
        }
        // Missing resources and type 1 resources get no size or timestamp. Otherwise the first
        // resolved file gets the size and modification time from the server file, if that file
        // exists.
        if (info.isMissing() || info.getType() == 1) {
            return;
        }
        final File resolved = new File(serverResolvedPath);
        if (resolved.exists()) {
            // Only the first resolved file is updated. The entry is assumed to have at least one
            // resolved file here.
            final ResourceFile file = info.getResolvedFiles()[0];
            file.setLastModified(resolved.lastModified());
            file.setSize(resolved.length());
        }
    }

    public Object execLengthyTask(final long taskType, final long args) throws VueRemoteException {
        Object result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The task type and argument are passed as raw longs, and the result is
                    // returned untyped.
                    result = this.getVcetControl().execLengthyTask(this.controlId, taskType, args);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public Object[] fileGetBomAttributes(final boolean uniqueBomOnly, final TaskProgressListener listener) throws VueRemoteException {
        Object[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The listener receives progress from the control. With no control the result
                    // stays null.
                    result = this.getVcetControl().fileGetBomAttributes(this.controlId, uniqueBomOnly, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public Object[] fileGetBom(final String[] col, final boolean uniqueBomOnly, final TaskProgressListener listener) throws VueRemoteException {
        Object[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The column names select what the control returns. With no control the result
                    // stays null.
                    result = this.getVcetControl().fileGetBom(this.controlId, col, uniqueBomOnly, listener);
                }
            }
            catch (RemoteException e) {
                toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public boolean fileIsPrintingUsesDIB() throws VueRemoteException {
        boolean result = false;
        try {
            // Not locked and does not check controlId. The handle is sent as it is.
            result = this.getVcetControl().fileIsPrintingUsesDIB(this.controlId);
        }
        catch (RemoteException e) {
            this.toVueRemoteException(e);
        }
        return result;
    }

    public PAN_Configuration fileGet3DConfiguration() throws VueRemoteException {
        PAN_Configuration result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The configuration is returned as the control builds it. It is null when
                    // there is no control.
                    result = this.getVcetControl().fileGet3DConfiguration(this.controlId);
                }
            }
            catch (RemoteException e) {
                this.toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    public void fileSetResourceResolvingEnabled(final boolean enabled) throws VueRemoteException {
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // ensureControlCreated calls this while a caller may already hold the document
                    // lock. The reentrant monitor lets it proceed.
                    this.getVcetControl().fileSetResourceResolvingEnabled(this.controlId, enabled);
                }
            }
            catch (RemoteException e) {
                this.toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
    }

    public boolean isResourceResolvingEnabled() throws VueRemoteException {
        boolean enabled = false;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // false is reported when there is no control.
                    enabled = this.getVcetControl().isResourceResolvingEnabled(this.controlId);
                }
            }
            catch (RemoteException e) {
                this.toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return enabled;
    }

    int[] getFormatClassesAccessed() {
        // The cached array. It is null until fileInfo has been called with includeFormatClasses.
        return this.formatClassesAccessed;
    }

    public ServerFontMetrics[] fileGetFontMetrics(final int[] requestedFonts) throws VueRemoteException {
        ServerFontMetrics[] result = null;
        synchronized (this.getVcetLock()) {
            this.preProcess();
            try {
                if (this.controlId != 0L) {
                    // The font IDs are passed unchanged. The result is null when there is no
                    // control.
                    result = this.getVcetControl().fileGetFontMetrics(this.controlId, requestedFonts);
                }
            }
            catch (RemoteException e) {
                this.toVueRemoteException(e);
            }
            finally {
                this.postProcess();
            }
        }
        return result;
    }

    /**
     * A PRC file is recognised by its first three bytes being "PRC". A file shorter than three
     * bytes does not match.
     */
    boolean isValidPRCFile(final String fileName) throws VueRemoteException {
        try {
            final FileInputStream fis = new FileInputStream(fileName);
            final BufferedInputStream bis = new BufferedInputStream(fis);
            final byte[] b = new byte[3];
            // A single read call. The bytes it does not fill stay zero, so a short read cannot
            // give "PRC".
            bis.read(b);
            // Only the underlying stream is closed. Closing it is enough to release the file.
            fis.close();
            // Decoded with the platform's default charset. The three ASCII letters decode the same
            // way in the common charsets.
            final String header = new String(b, 0, 3);
            return header.equals("PRC");
        }
        catch (FileNotFoundException fne) {
            throw new VueRemoteException("Unable to open file '" + fileName + "'");
        }
        catch (IOException ie) {
            throw new VueRemoteException("Error reading file '" + fileName + "'");
        }
    }
}
