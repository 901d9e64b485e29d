/*
 * Caches the results of several remote calls for one document: resource infos, convert formats,
 * bookmarks, the markup list and the markup policy. Each getter fetches lazily through the
 * document's DocumentControl. prefetch instead runs named methods from REMOTE_METHODS in one batch
 * and stores each result. setPending queues such names, and every getter first runs fetchPending,
 * so a queued batch runs before the cache is read. A failed single fetch clears that cached value
 * and rethrows.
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

public class RemoteDocumentCache implements RemoteMethodConstants {
    /**
     * The calls that may be batched. The markup list entry passes false, the same argument the
     * non-DMS getMarkupList uses.
     */
    static private final RemoteMethod[] REMOTE_METHODS = {
            new RemoteMethod("fileGetResourceInfoState", null),
            new RemoteMethod("fileGetConvertFormats", null),
            new RemoteMethod("fileGetBookmarks", null),
            new RemoteMethod("fileMarkupGetList", new Object[]{new Boolean(false)}),
    };
    private final Object lock = new Object();
    private Document2 document = null;
    private PAN_RESOURCEINFO[] resourceInfos = null;
    private PAN_Format[] formats = null;
    private Property markupList = null;
    private MarkupPolicy markupPolicy = null;
    private PAN_BOOKMARK[] bookmarks = null;
    private int flags = 0;
    private String[] pendingMethods = null;

    RemoteDocumentCache(Document2 doc) {
        document = doc;
    }

    public void prefetch(String[] methods) throws VueRemoteException {
        if (methods == null || methods.length == 0)
            return;

        // findRemoteMethod returns null for a name that is not in the table.
        RemoteMethod[] rm = new RemoteMethod[methods.length];
        for (int i = 0; i < methods.length; ++i) {
            rm[i] = findRemoteMethod(methods[i]);
        }
        Object[] results = getService().batchExec2(rm);
        // Results are matched to names by position, so their counts must agree.
        if (results.length != methods.length)
            throw new IllegalStateException("Remote methods and return values don't match");
        for (int i = 0; i < results.length; ++i)
            storeResult(methods[i], results[i]);
    }

    private RemoteMethod findRemoteMethod(String method) {
        for (int i = 0; i < REMOTE_METHODS.length; ++i) {
            if (REMOTE_METHODS[i].getName().equals(method))
                return new RemoteMethod(REMOTE_METHODS[i].getName(), REMOTE_METHODS[i].getArguments());
        }
        return null;
    }

    /**
     * Null array results become empty arrays, so a null field means not fetched yet. A null markup
     * list stays null. Unknown names are ignored.
     */
    private void storeResult(String method, Object value) {
        if ("fileGetResourceInfoState".equals(method)) {
            resourceInfos = (PAN_RESOURCEINFO[]) value;
            if (resourceInfos == null)
                resourceInfos = new PAN_RESOURCEINFO[0];
        } else if ("fileGetConvertFormats".equals(method)) {
            formats = (PAN_Format[]) value;
            if (formats == null)
                formats = new PAN_Format[0];
        } else if ("fileMarkupGetList".equals(method)) {
            markupList = (Property) value;
        } else if ("fileGetBookmarks".equals(method)) {
            bookmarks = (PAN_BOOKMARK[]) value;
            if (bookmarks == null)
                bookmarks = new PAN_BOOKMARK[0];
        }
    }

    void setPending(String[] pending) {
        synchronized (lock) {
            pendingMethods = pending;
        }
    }

    /**
     * The queue is taken and cleared under the lock, so each queued batch is run by only one
     * caller. The unlocked null test is just a shortcut.
     */
    private void fetchPending() throws VueRemoteException {
        if (pendingMethods == null) return;
        String[] pending;
        synchronized (lock) {
            pending = pendingMethods;
            pendingMethods = null;
        }
        if (pending != null)
            prefetch(pending);
    }

    private final DocumentControl getService() {
        return document.getDocumentControl();
    }

    /**
     * Only resource infos and formats are reset; bookmarks and the markup list stay cached.
     */
    protected void clearCache() {
        resourceInfos = null;
        formats = null;
    }

    public void setFlag(int flag, boolean value) {
        // Example: flags 0b0101 with setFlag(2, true) becomes 0b0111, then setFlag(4, false) gives
        // 0b0011.
        if (value) flags |= flag;
        else flags &= ~flag;
    }

    public int getFlags() {
        return flags;
    }

    public PAN_RESOURCEINFO[] getResourceInfos() throws VueRemoteException {
        fetchPending();
        if (resourceInfos != null) return resourceInfos;
        try {
            resourceInfos = getService().getResourceInfos();
            if (resourceInfos == null)
                resourceInfos = new PAN_RESOURCEINFO[0];
        } catch (VueRemoteException e) {
            resourceInfos = null;
            throw e;
        }
        return resourceInfos;
    }

    public PAN_Format[] getFormats() throws VueRemoteException {
        fetchPending();
        if (formats != null) return formats;
        try {
            // A null result is not replaced here, so the next call asks the server again.
            formats = getService().getConvertFormats();
        } catch (VueRemoteException e) {
            formats = null;
            throw e;
        }
        return formats;
    }

    public final void clearMarkupList() {
        markupList = null;
    }

    public Property getMarkupList(boolean refresh, boolean dms) throws VueRemoteException {
        fetchPending();
        // The cached list is used only when neither refresh nor DMS is requested. DMS results are
        // never cached and do not touch the stored list.
        if (!refresh && !dms && markupList != null)
            return markupList;

        Property results = null;
        try {
            results = getService().getMarkupList(new Boolean(dms));
        } catch (VueRemoteException e) {
            if (!dms)
                markupList = null;
            throw e;
        }
        if (!dms)
            markupList = results;
        return results;
    }

    public PAN_BOOKMARK[] getBookmarks() throws VueRemoteException {
        fetchPending();
        if (bookmarks != null) return bookmarks;
        try {
            bookmarks = getService().getBookmarks();
        } catch (VueRemoteException e) {
            bookmarks = null;
            throw e;
        }
        return bookmarks;
    }

    /**
     * Get the Markup Policy for the document.  Will always return null
     * if the document isn't a package file.
     *
     * @param refresh - Whether to ignore the cached versions
     * @param user - Current user's name
     */

    public MarkupPolicy getMarkupPolicy(boolean refresh, String user) throws VueRemoteException {
        fetchPending();

        if (!document.getDocID().isPackageFile())
            return null;

        if (markupPolicy != null && !refresh)
            return markupPolicy;

        // The user name goes in under the "$CURRENT_USER" key. A null policy is not kept as
        // cached, so it is asked for again next time.
        HashMap properties = new HashMap();
        properties.put("$CURRENT_USER", user);
        markupPolicy = getService().getMarkupPolicy(properties);
        return markupPolicy;
    }
}
