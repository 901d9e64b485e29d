/*
 * Tracks one band list's loading progress: the index that identifies it, an exclusive end band
 * index and the next band index to request. PageStates creates and updates these cursors and uses
 * isComplete to decide whether more bands must be requested.
 */
package com.melsanor.model;

class BandListCursor {
    private int index;
    private int endBandIndex;
    private int nextRequestBandIndex;

    BandListCursor(int index) {
        super();
        this.index = index;
        this.endBandIndex = 0;
        this.nextRequestBandIndex = 0;
    }

    final int getIndex() {
        return index;
    }

    final void setEndBandIndex(int endBandIndex) {
        this.endBandIndex = endBandIndex;
    }

    final int getEndBandIndex() {
        return endBandIndex;
    }

    final void setNextRequestBandIndex(int nextRequestBandIndex) {
        this.nextRequestBandIndex = nextRequestBandIndex;
    }

    final int getNextRequestBandIndex() {
        return nextRequestBandIndex;
    }

    /**
     * isComplete returns false for such a cursor, because it needs a positive end.
     */
    final boolean isUnbounded() {
        return endBandIndex == -1;
    }

    /**
     * The initial end of 0 also counts as incomplete; e.g. end 5 with next 5 is complete, and next
     * 3 is not.
     */
    final boolean isComplete() {
        int end = getEndBandIndex();
        return end > 0 && getNextRequestBandIndex() >= end;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BandListCursor)
            return this.getIndex() == ((BandListCursor) object).getIndex();
        else
            return false;
    }
}
