/*
 * Extends AsyncLoader so a page can also fetch named entity lists from the server.
 * requestEntityLists queues an EntityListRequest for names that have an entity definition and are
 * not already queued, then notifies the lock. loadNext picks the first request not fully loaded,
 * fetches its unloaded lists outside the lock and returns a ModelUpdate of type 2 with the
 * results. requestAndWait blocks on the same lock until its request is fully loaded or until an
 * error stored by loadEntityLists is rethrown. The shown code never removes a request from the
 * queue.
 */
package com.melsanor.model;

import com.melsanor.core.EntityListData;
import com.melsanor.core.VueRemoteException;

import java.util.ArrayList;
import java.util.Vector;

public class Vec2DLoader extends com.melsanor.model.AsyncLoader {
    /**
     * Every request queued so far; searched to avoid requesting a list twice, and scanned in order
     * by loadNext and hasPendingWork.
     */
    private final java.util.Vector requests;

    static class EntityListRequest {
        private com.melsanor.core.EntityListData[] datas;
        /**
         * When true, a server error is stored for the waiting caller instead of being thrown on
         * the loading thread.
         */
        private boolean retryable;
        private com.melsanor.core.VueRemoteException error;

        EntityListRequest(com.melsanor.core.EntityListData[] datas, boolean retryable) {
            super();
            this.datas = datas;
            this.retryable = retryable;
        }

        EntityListData[] getDatas() {
            return datas;
        }

        boolean isRetryable() {
            return retryable;
        }

        void setError(VueRemoteException error) {
            this.error = error;
        }

        // Rethrows (once) an error stored by the loading thread.
        boolean checkError() throws VueRemoteException {
            VueRemoteException e = this.error;
            if (e != null) {
                setError((VueRemoteException) null);
                throw e;
            }
            return true;
        }

        /**
         * True when every list reports fully loaded; an empty datas array counts as loaded.
         */
        boolean isFullyLoaded() {
            EntityListData[] rq = getDatas();
            boolean fl = true;

            for (int i = 0; i < rq.length; i++)
                if (!rq[i].isFullyLoaded()) {
                    fl = false;
                    break;
                }

            return fl;
        }

        /**
         * Returns copies of the lists not yet fully loaded, or null when there are none, so the
         * server call works on snapshots while the originals change only under the lock in
         * applyResults.
         */
        EntityListData[] getUnloadedCopies() {
            EntityListData[] datas = getDatas();
            ArrayList res = null;

            for (int i = 0; i < datas.length; i++)
                if (!datas[i].isFullyLoaded()) {
                    if (res == null) res = new ArrayList(datas.length);
                    res.add(new EntityListData(datas[i]));
                }

            EntityListData[] resA  = null;
            if (res != null) {
                resA = (EntityListData[]) res.toArray(new EntityListData[res.size()]);
            }
            else {
                resA = null;
            }
            return resA;
        }

        /**
         * Matches results to pending lists by name, records the total, and moves the start past
         * the entities just received with a count of zero; e.g. start 0 plus 50 received gives
         * start 50. Lists with no matching result stay unchanged.
         */
        private void applyResults(EntityListData[] results) {
            EntityListData[] datas = getDatas();

            for (int i = 0; i < datas.length; i++)
                if (!datas[i].isFullyLoaded()) for (int j = 0; j < results.length; j++)
                    if (datas[i].getListName().equals(results[j].getListName())) {
                        datas[i].setTotalNumberOfEntities(results[j].getTotalNumberOfEntities());
                        datas[i].setStartIndex(results[j].getStartIndex() + results[j].getNumberOfEntities());
                        datas[i].setNumberOfEntities(0);
                    }
        }
    }

    public Vec2DLoader(DocumentPage page, boolean loadViews, boolean requireThread) {
        super(page, loadViews, requireThread);
        requests = new Vector();
    }

    @Override
    public synchronized Layer init() throws VueRemoteException, InterruptedException {
        return (EcadModel) super.init();
    }

    @Override
    public synchronized void initProps() throws VueRemoteException, InterruptedException {
        super.initProps();
        int options = getPage().getPageInfo().getHints();
        // Entity lists are loaded only when either hint bit is set; definitions are loaded first
        // because requestEntityLists skips names that have no definition.
        boolean interactive = (options & 0x80000) != 0 || (options & 0x100000) != 0;

        if (interactive) {
            byte[] hdr = getViewContext().getEntityDefinitions();
            ((EcadModel) getPage().getPageModel()).loadBytes(hdr);
            requestEntityLists(new String[]{"LAYERSET", "LAYER", "Physical Layer", "PHYSICALLAYERMATRIX"}, false);
        }
    }

    @Override
    protected Layer wrapPage(Layer updated) {
        // Wraps an updated EcadModel in a new EcadModel, or builds a fresh model for the page when
        // none is given or the layer is another type.
        if (updated != null && (updated instanceof EcadModel))
            return new EcadModel((EcadModel) updated, this);
        else
            return new EcadModel(getPage(), this, getPage().getDocument().getSharedCache(), getModelOptions());
    }

    // Queues the entity lists not yet requested; returns the new request or null.
    EntityListRequest requestEntityLists(String[] listnames, boolean errorByGetLayers) {
        if (listnames != null && listnames.length != 0) {
            EntityListRequest res = null;

            synchronized (getLock()) {
                Vector allSrcData = new Vector(listnames.length);
                Vector newSrcData = new Vector(listnames.length);

                for (int i = 0; i < listnames.length; i++) {
                    // Names without a definition in the page model are dropped entirely.
                    if (((EcadModel) getPage().getPageModel()).getEntityDefinition(listnames[i]) == null) continue;

                    EntityListData listData = null;
                    // A name already present in any queued request reuses that entry, so repeated
                    // calls add no duplicate server work.
                    for (int j = 0; j < requests.size(); j++) {
                        EntityListData[] ed = ((EntityListRequest) requests.elementAt(j)).getDatas();

                        for (int k = 0; k < ed.length; k++)
                            if (listnames[i].equals(ed[k].getListName())) {
                                listData = ed[k];
                                break;
                            }

                        if (listData != null) break;
                    }

                    if (listData == null) {
                        listData = new EntityListData(listnames[i], 0);
                        newSrcData.addElement(listData);
                    }

                    allSrcData.addElement(listData);
                }

                allSrcData.copyInto(new EntityListData[allSrcData.size()]);
                // A request is queued only when at least one name is new; if every name is already
                // queued, null is returned and callers have nothing to wait on.
                if (newSrcData.size() > 0) {
                    EntityListData[] ed = new EntityListData[newSrcData.size()];
                    newSrcData.copyInto(ed);
                    res = new EntityListRequest(ed, errorByGetLayers);
                    requests.addElement(res);
                    // notifyAll lets threads waiting on the lock see the new request.
                    getLock().notifyAll();
                }
            }

            return res;
        } else {
            return null;
        }
    }

    void requestAndWait(String[] layersToLoad) throws VueRemoteException, InterruptedException {
        // Requests made here are retryable, so a server failure is stored and rethrown to this
        // caller by checkError rather than thrown on the loading thread.
        EntityListRequest req = requestEntityLists(layersToLoad, true);

        if (req != null) {
            synchronized (getLock()) {
                // checkError either throws a stored error or returns true, so the loop ends only
                // on an error or a full load, re-testing after every notifyAll.
                while (req.checkError() && req.isFullyLoaded() == false)
                    getLock().wait();
            }
        }
    }

    @Override
    protected boolean hasPendingWork() {
        // The size is checked without the lock and the scan under it; any request not fully loaded
        // means pending work, otherwise the base class decides.
        if (requests.size() > 0)
            synchronized (getLock()) {
                boolean loaded = true;

                for (int i = 0; i < requests.size(); i++)
                    if (((EntityListRequest) requests.elementAt(i)).isFullyLoaded() == false) {
                        loaded = false;
                        break;
                    }

                if (!loaded) return true;
            }

        return super.hasPendingWork();
    }

    @Override
    protected Object loadNext() throws VueRemoteException, InterruptedException {
        EntityListRequest our_req = null;
        Object res;

        // Only choosing the request is locked; the server call below runs without the lock.
        synchronized (getLock()) {
            for (int i = 0; i < requests.size(); i++) {
                EntityListRequest req = (EntityListRequest) requests.elementAt(i);

                if (req.isFullyLoaded() == false) {
                    our_req = req;
                    break;
                }
            }
        }

        if (our_req != null) {
            EntityListData[] lastReq = loadEntityLists(our_req);
            // Null means nothing was left to fetch or a retryable error was stored, so the base
            // loader's next item is returned instead.
            if (lastReq != null)
                res = new ModelUpdate(2, lastReq);
            else
                res = super.loadNext();
        } else
            res = super.loadNext();

        return res;
    }

    /**
     * The server call runs outside the lock; results and errors are published under the lock with
     * notifyAll so requestAndWait re-checks its condition.
     */
    private EntityListData[] loadEntityLists(EntityListRequest req) throws VueRemoteException {
        EntityListData[] todo_copy = req.getUnloadedCopies();
        EntityListData[] resultedData = null;

        if (todo_copy != null) {
            try {
                resultedData = getViewContext().getEntityLists(todo_copy, getPage().getPageIndex(), getPage().getPageIndex());

                synchronized (getLock()) {
                    req.applyResults(resultedData);
                    getLock().notifyAll();
                }
            } catch (VueRemoteException ex) {
                // Non-retryable requests, such as the one from initProps, throw the error on the
                // loading thread; retryable ones store it for requestAndWait.
                if (!req.isRetryable())
                    throw ex;

                synchronized (getLock()) {
                    req.setError(ex);
                    getLock().notifyAll();
                }
            }
        }

        return resultedData;
    }
}
