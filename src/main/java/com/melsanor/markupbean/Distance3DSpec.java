/*
 * Carries the settings of a 3D distance measure beyond those the constructor passes to
 * MeasureSpec: point types, a delta point, a snap point with its flag, a last-hit index and an
 * insertion index. Getters and setters are plain field access, and arrays and points are shared by
 * reference rather than copied.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a 3D distance measure markup
 */
public class Distance3DSpec extends MeasureSpec {
    private int insertionIndex = 5;
    /**
     * Starts at -1, which is never a valid array index, until a value is set.
     */
    private int lastHit = -1;
    private short[] ptsType;
    private PAN_CtlPoint delta;
    private PAN_CtlPoint snapPoint;
    private boolean isSnapped;

    public Distance3DSpec(MeasureSpec a) {
        super(a);
    }

    public int getInsertionIndex() {
        return insertionIndex;
    }

    public void setInsertionIndex(int insertionIndex) {
        this.insertionIndex = insertionIndex;
    }

    public int getLastHit() {
        return lastHit;
    }

    public void setLastHit(int lastHit) {
        this.lastHit = lastHit;
    }

    public short[] getPtsType() {
        return ptsType;
    }

    public void setPtsType(short[] ptsType) {
        this.ptsType = ptsType;
    }

    public PAN_CtlPoint getDelta() {
        return delta;
    }

    public void setDelta(PAN_CtlPoint delta) {
        this.delta = delta;
    }

    public PAN_CtlPoint getSnapPoint() {
        return snapPoint;
    }

    public void setSnapPoint(PAN_CtlPoint snapPoint) {
        this.snapPoint = snapPoint;
    }

    public boolean getIsSnapped() {
        return isSnapped;
    }

    public void setIsSnapped(boolean isSnapped) {
        this.isSnapped = isSnapped;
    }

    @Override
    public String getEntityClassName() {
        // This is a plain string, so the compiler does not catch a renamed or moved class.
        return "com.melsanor.markupbean.Markup3DDistance";
    }
}
