/*
 * Caches per-document results of remote calls (resource infos, convert formats, bookmarks, the
 * markup list and the markup policy) so repeat lookups skip the server. Each getter first drains
 * any method names queued by setPendingMethods, fetching them in one batched invoke through fetch
 * and storeResult, and then returns the cached value or makes a single remote call to fill it. A
 * null field means not yet fetched, and for resource infos and bookmarks a fetched null array is
 * kept as an empty array so it is not requested again. A failed remote call in a getter resets its
 * field to null and rethrows, so the next call retries.
 */
package com.melsanor.model;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.VueRemoteException;

import java.util.HashMap;

/**
 * Stores a document's formats and resource infos.
 */
public class RemoteDocumentCache implements RemoteMethodConstants {

    /**
     * Table of the names fetch can batch; findMethod matches names against it, and each batched
     * call sends the arguments listed here, so a markup list fetched this way is requested with
     * false as its only argument.
     */
    private static final RemoteMethod[] defaultMethods = new RemoteMethod[] {
        new RemoteMethod("fileGetResourceInfoState", null),
        new RemoteMethod("fileGetConvertFormats", null),
        new RemoteMethod("fileGetBookmarks", null),
        new RemoteMethod("fileMarkupGetList", new Object[] {new Boolean(false)})
    };

    /**
     * Guards only pendingMethods; the cached values are read and written without it.
     */
    private final Object lock = new Object();
    private BaseDocument document = null;
    private PAN_RESOURCEINFO[] resourceInfos = null;
    private PAN_Format[] formats = null;
    private Property markupList = null;
    private MarkupPolicy markupPolicy = null;
    private PAN_BOOKMARK[] bookmarks = null;
    /**
     * Bit set kept by setFlag and read by getFlags; nothing else in this class reads it.
     */
    private int flags = 0;
    private String[] pendingMethods = null;

    /**
     * Creates the cache for the given document.
     * @param document
     */
    RemoteDocumentCache(BaseDocument document) {
        super();
        this.document = document;
    }

    /**
     * Fetches the given cached values (see defaultMethods) in one remote call.
     */
    public void fetch(String[] methodNames) throws VueRemoteException {
        if (methodNames == null || methodNames.length == 0)
            return;

        // Each name becomes a fresh RemoteMethod copied from the matching defaultMethods entry, so
        // the shared table entries are not the objects passed to invoke.
        RemoteMethod[] methods = new RemoteMethod[methodNames.length];
        for (int i = 0; i < methodNames.length; i++)
            methods[i] = this.findMethod(methodNames[i]);

        Object[] result = this.getRemote().invoke(methods);

        // Results are matched to names by position, so a different count would store values under
        // the wrong names.
        if (result.length != methodNames.length)
            throw new IllegalStateException("Remote methods and return values don't match");

        for (int i = 0; i < result.length; i++)
            this.storeResult(methodNames[i], result[i]);
    }

    private RemoteMethod findMethod(String methodName) {
        for (int i = 0; i < defaultMethods.length; i++)
            if (defaultMethods[i].getName().equals(methodName))
                return new RemoteMethod(defaultMethods[i].getName(), defaultMethods[i].getArguments());
        return null;
    }

    /**
     * Casts the result to the type of the named method and ignores names it does not know. Null
     * arrays become empty arrays so the getters treat them as fetched; a null markup list stays
     * null and is fetched again by getMarkupList.
     */
    private void storeResult(String methodName, Object result) {
        if ("fileGetResourceInfoState".equals(methodName)) {
            this.resourceInfos = (PAN_RESOURCEINFO[])result;
            if (this.resourceInfos == null)
                this.resourceInfos = new PAN_RESOURCEINFO[0];
        } else if ("fileGetConvertFormats".equals(methodName)) {
            this.formats = (PAN_Format[])result;
            if (this.formats == null)
                this.formats = new PAN_Format[0];
        } else if ("fileMarkupGetList".equals(methodName)) {
            this.markupList = (Property)result;
        } else if ("fileGetBookmarks".equals(methodName)) {
            this.bookmarks = (PAN_BOOKMARK[])result;
            if (this.bookmarks == null)
                this.bookmarks = new PAN_BOOKMARK[0];
        }
    }

    void setPendingMethods(String[] methodNames) {
        synchronized (lock) {
            this.pendingMethods = methodNames;
        }
    }

    /**
     * The unlocked null check is only a quick path; the swap under the lock hands the queued names
     * to one caller and clears the queue, so a concurrent caller finds null and does not fetch the
     * same names twice.
     */
    private void flushPendingMethods() throws VueRemoteException {
        if (this.pendingMethods != null) {
            String[] methodNames = null;
            synchronized (lock) {
                methodNames = this.pendingMethods;
                this.pendingMethods = null;
            }
            if (methodNames != null)
                this.fetch(methodNames);
        }
    }

    private final RemoteDocument getRemote() {
        return this.document.getDocumentHandle();
    }

    /**
     * Only resource infos and formats are dropped, so their next getters reload them from the
     * server, while bookmarks, the markup list and the policy stay cached.
     */
    protected void clearCache() {
        this.resourceInfos = null;
        this.formats = null;
    }

    /**
     * Sets or clears the given bits; for example flags 0b0101 with setFlag(0b0100, false) becomes
     * 0b0001, and with setFlag(0b0010, true) becomes 0b0111.
     */
    public void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    public int getFlags() {
        return flags;
    }

    public PAN_RESOURCEINFO[] getResourceInfos() throws VueRemoteException {
        this.flushPendingMethods();
        if (resourceInfos != null)
            return resourceInfos;
        try {
            this.resourceInfos = this.getRemote().getResourceInfoState();
            if (resourceInfos == null)
                resourceInfos = new PAN_RESOURCEINFO[0];
        } catch (VueRemoteException e) {
            // Leaving the field null makes the next call try the server again instead of keeping a
            // value from a failed call.
            this.resourceInfos = null;
            throw e;
        }
        return resourceInfos;
    }

    public PAN_Format[] getFormats() throws VueRemoteException {
        this.flushPendingMethods();
        if (this.formats != null)
            return this.formats;
        try {
            // Unlike the resource infos, a null result is stored as null here, so the next call
            // asks the server again.
            this.formats = this.getRemote().getConvertFormats();
        } catch (VueRemoteException e) {
            this.formats = null;
            throw e;
        }
        return this.formats;
    }

    public final void clearMarkupList() {
        this.markupList = null;
    }

    /**
     * Only the list without public markups is cached: a call with includePublic true always goes
     * to the server and leaves the cache untouched, and reload true forces a refetch whose result
     * replaces the cached list.
     */
    public Property getMarkupList(boolean reload, boolean includePublic)
            throws VueRemoteException {
        this.flushPendingMethods();
        if (!reload && !includePublic && this.markupList != null)
            return this.markupList;
        Property list = null;
        try {
            list = this.getRemote().getMarkupList(new Boolean(includePublic));
        } catch (VueRemoteException e) {
            if (!includePublic)
                this.markupList = null;
            throw e;
        }
        if (!includePublic)
            this.markupList = list;
        return list;
    }

    public PAN_BOOKMARK[] getBookmarks() throws VueRemoteException {
        this.flushPendingMethods();
        if (this.bookmarks != null)
            return this.bookmarks;
        try {
            this.bookmarks = this.getRemote().getBookmarks();
        } catch (VueRemoteException e) {
            this.bookmarks = null;
            throw e;
        }
        return this.bookmarks;
    }

    /**
     * Returns null without a remote call unless the document's id is a package file. Otherwise the
     * policy stays cached until reload is true, and a refetch sends the current user to the server
     * as the $CURRENT_USER variable.
     */
    public MarkupPolicy getMarkupPolicy(boolean reload, String currentUser)
            throws VueRemoteException {
        this.flushPendingMethods();
        if (!this.document.getDocId().isPackageFile())
            return null;
        if (this.markupPolicy != null && !reload)
            return this.markupPolicy;
        HashMap vars = new HashMap();
        vars.put("$CURRENT_USER", currentUser);
        this.markupPolicy = this.getRemote().getMarkupPolicy(vars);
        return this.markupPolicy;
    }

}
