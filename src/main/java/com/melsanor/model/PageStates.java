/*
 * Keeps per-page overlay bookkeeping and per-share-id band cursors, so loading can tell whether a
 * page still has work and can build follow-up band requests. registerOverlays records each
 * overlay's share id under its page and creates or updates the cursors for that share id from
 * band-list or raster data. setOverlayCount sets how many overlays a page expects, and hasPending
 * compares that count with the registered ids before checking the cursors. applyLoadState marks
 * the page's overlays as info-loaded and, for every share id, either adds requests for unfinished
 * cursors or marks the data as loaded. Page states and cursor lists are created lazily on first
 * lookup.
 */
package com.melsanor.model;

import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_OverlayData;
import com.melsanor.core.RasterData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PageStates {
    /**
     * Maps an Integer page index to its PageState; entries are created on first lookup, even by
     * hasPending.
     */
    private HashMap pageStates;
    /**
     * Maps a Long share id to an ArrayList of BandListCursor; overlays with the same share id, on
     * any page, use one list.
     */
    private HashMap sharedBands;

    private class PageState {
        /**
         * Number of overlays the page is expected to hold; until that many ids are registered, the
         * page counts as pending.
         */
        private int overlayCount;
        /**
         * Maps an overlay id to its Long share id; putting the same id twice keeps the last share
         * id.
         */
        private HashMap overlayShareIds;

        public PageState() {
            super();
            this.overlayShareIds = new HashMap();
        }

        public void setOverlayCount(int c) {
            overlayCount = c;
        }

        public void putOverlay(String id, long shareId) {
            overlayShareIds.put(id, new Long(shareId));
        }

        public long getOverlayShareId(String overlayId) {
            return ((Long) overlayShareIds.get(overlayId)).longValue();
        }

        /**
         * Pending while fewer ids than overlayCount are registered, or while any cursor under
         * their share ids is incomplete; e.g. count 3 with 2 ids registered is pending whatever
         * the cursors say.
         */
        public boolean hasPendingLoads() {
            if (overlayShareIds.size() < overlayCount) return true;

            Iterator i = overlayShareIds.values().iterator();

            while (i.hasNext()) {
                Long shareId = (Long) i.next();
                // getSharedBands creates an empty list for an unknown share id, so such an overlay
                // adds nothing to this check.
                ArrayList bands = getSharedBands(shareId.longValue());

                for (int j = 0; j < bands.size(); j++) {
                    BandListCursor cursor = (BandListCursor) bands.get(j);

                    if (!cursor.isComplete()) return true;
                }
            }

            return false;
        }

        public void markInfoLoaded(BandListData info) {
            Iterator i = overlayShareIds.keySet().iterator();

            while (i.hasNext()) {
                String id = (String) i.next();
                info.setOverlayInfoLoaded(id);
            }
        }
    }

    PageStates() {
        super();
        this.pageStates = new HashMap();
        this.sharedBands = new HashMap();
    }

    private PageState getPageState(int pageIndex) {
        Integer key = new Integer(pageIndex);
        PageState ps = (PageState) pageStates.get(key);

        if (ps == null) {
            ps = new PageState();
            pageStates.put(key, ps);
        }

        return ps;
    }

    public boolean hasPending(int pageIndex) {
        return getPageState(pageIndex).hasPendingLoads();
    }

    public void applyLoadState(int pageIndex, BandListData info) {
        getPageState(pageIndex).markInfoLoaded(info);

        // Walks every share id known to this object, not only those registered for pageIndex.
        Iterator i = sharedBands.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            Long shareId = (Long) e.getKey();
            ArrayList shared = (ArrayList) e.getValue();
            ArrayList bandReqs = new ArrayList();

            for (int j = 0; j < shared.size(); j++) {
                BandListCursor cursor = (BandListCursor) shared.get(j);

                // One request per unfinished cursor, from its next band to its end index.
                if (!cursor.isComplete())
                    bandReqs.add(new BandListData(cursor.getIndex(), cursor.getNextRequestBandIndex(),
                                                  cursor.getEndBandIndex()));
            }

            int count = bandReqs.size();

            // A share id with no unfinished cursors, including one whose list is empty, is
            // reported as fully loaded.
            if (count > 0) {
                BandListData[] reqs = (BandListData[]) bandReqs.toArray(new BandListData[count]);
                info.addOverlayBandListReq(shareId, reqs);
            } else {
                info.setOverlayDataLoaded(shareId);
            }
        }
    }

    public void setOverlayCount(int pageIndex, int count) {
        getPageState(pageIndex).setOverlayCount(count);
    }

    public void registerOverlays(int pageIndex, PAN_OverlayData[] data) {
        if (data == null) return;

        for (int i = 0; i < data.length; i++) {
            registerOverlay(pageIndex, data[i]);
        }
    }

    private void registerOverlay(int pageIndex, PAN_OverlayData data) {
        PAN_Overlay ov = data.getOverlay();
        String id = ov.getOverlayID();
        long shareId = ov.getShareID();
        getPageState(pageIndex).putOverlay(id, shareId);

        // Type 1 carries band lists and type 0 raster data; any other type only records the share
        // id.
        switch (data.getDataType()) {
            case 1:
                BandListData[] bandData = data.getBandListData();

                if (bandData != null) {
                    ArrayList shared = getSharedBands(shareId);

                    for (int i = 0; i < bandData.length; i++) {
                        BandListCursor cursor = null;

                        // Reusing the cursor with the same band list index makes re-registration
                        // update progress instead of adding a duplicate.
                        for (int j = 0; shared != null && j < shared.size(); j++) {
                            BandListCursor cursor2 = (BandListCursor) shared.get(j);

                            if (bandData[i].getBandListIndex() == cursor2.getIndex()) {
                                cursor = cursor2;
                                break;
                            }
                        }

                        if (cursor == null) {
                            cursor = new BandListCursor(bandData[i].getBandListIndex());
                            shared.add(cursor);
                        }

                        // The data's end index is inclusive, while the cursor keeps an exclusive
                        // end; e.g. last band 9 gives end 10.
                        int endBandIdx = bandData[i].getEndBandIndex() + 1;
                        int nextBandIdx = bandData[i].getNextRequestBandIndex();
                        // A negative next index is replaced by the exclusive end, so the cursor
                        // reads as complete whenever that end is positive; e.g. end 9 with next -1
                        // gives next 10 and end 10.
                        if (nextBandIdx < 0) nextBandIdx = bandData[i].getEndBandIndex() + 1;
                        cursor.setEndBandIndex(endBandIdx);
                        cursor.setNextRequestBandIndex(nextBandIdx);
                    }
                } else {
                    System.out.println("-------------- cmf shared: " + id);
                }

                break;
            case 0:
                RasterData rasterData = data.getRasterData();

                if (rasterData != null) {
                    BandListCursor cursor = null;
                    ArrayList shared = getSharedBands(shareId);

                    // Raster data uses one cursor at index 0 per share id, whose end is the band
                    // count and whose next request starts past the bands already loaded; e.g.
                    // start 4 with 6 loaded gives next 10.
                    if (shared.size() == 0) {
                        cursor = new BandListCursor(0);
                        shared.add(cursor);
                    } else cursor = (BandListCursor) shared.get(0);

                    cursor.setEndBandIndex(rasterData.getNumBands());
                    cursor.setNextRequestBandIndex(
                            rasterData.getStartBandIndex() + rasterData.getNumLoadedBands());
                } else {
                    System.out.println("-------------- bitmap shared: " + id);
                }

                break;
        }
    }

    public void noteFonts(int pageIndex, String name, int[] styles) {
    }

    /**
     * Returns the cursor list for a share id, creating and storing an empty one when absent, so
     * the result is never null.
     */
    private ArrayList getSharedBands(long shareId) {
        Long id = new Long(shareId);
        ArrayList shared = (ArrayList) sharedBands.get(id);

        if (shared == null) {
            shared = new ArrayList();
            sharedBands.put(id, shared);
        }

        return shared;
    }
}
