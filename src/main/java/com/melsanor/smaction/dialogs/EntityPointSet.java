/*
 * Holds a VueEntity with up to four PAN_CtlPoint values, a list index and a display label that
 * toString returns. Every constructor ends in the two-point one, which stores a new PAN_CtlPoint
 * built from each non-null point argument and takes the label from the entity.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;

public class EntityPointSet {

    private VueEntity entity = null;
    private PAN_CtlPoint pointOne = null;
    private PAN_CtlPoint pointTwo = null;
    private PAN_CtlPoint pointThree = null;
    private PAN_CtlPoint pointFour = null;
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    private String label;

    public EntityPointSet(VueEntity entityIn, PAN_CtlPoint pointOneIn) {
        // The single point fills both slots one and two, so getPointTwo also returns a point built
        // from this argument.
        this(entityIn, pointOneIn, pointOneIn);
    }

    public EntityPointSet(VueEntity entityIn, PAN_CtlPoint pointOneIn,
            PAN_CtlPoint pointTwoIn) {
        entity = entityIn;
        pointOne = pointOneIn == null ? null : new PAN_CtlPoint(pointOneIn);
        pointTwo = pointTwoIn == null ? null : new PAN_CtlPoint(pointTwoIn);
        // A null entity gives an empty label rather than a null one.
        label = entity != null ? entity.toString() : ""; 
    }

    public EntityPointSet(VueEntity entityIn, PAN_CtlPoint pointOneIn,
            PAN_CtlPoint pointTwoIn, PAN_CtlPoint pointThreeIn) {
        // The first point is passed twice, so it fills slots one and two, pointTwoIn goes to slot
        // three and pointThreeIn to slot four.
        this(entityIn, pointOneIn, pointOneIn, pointTwoIn, pointThreeIn);
    }

    public EntityPointSet(VueEntity entityIn, PAN_CtlPoint pointOneIn,
            PAN_CtlPoint pointTwoIn, PAN_CtlPoint pointThreeIn,
            PAN_CtlPoint pointFourIn) {
        this(entityIn, pointOneIn, pointTwoIn);
        pointThree = pointThreeIn == null ? null : new PAN_CtlPoint(
                pointThreeIn);
        pointFour = pointFourIn == null ? null : new PAN_CtlPoint(pointFourIn);
    }

    public VueEntity getEntity() {
        return entity;
    }

    void setEntity(VueEntity entityIn) {
        // The label keeps the text taken from the earlier entity; only setLabel changes it.
        entity = entityIn;

    }

    public PAN_CtlPoint getPointOne() {
        return pointOne;
    }

    void setPointOne(PAN_CtlPoint pointOneIn) {
        pointOne = new PAN_CtlPoint(pointOneIn);
    }

    public PAN_CtlPoint getPointTwo() {
        return pointTwo;
    }

    void setPointTwo(PAN_CtlPoint pointTwoIn) {
        pointTwo = new PAN_CtlPoint(pointTwoIn);
    }

    public PAN_CtlPoint getPointThree() {
        return pointThree;
    }

    public PAN_CtlPoint getPointFour() {
        return pointFour;
    }

    void setIndex(int indexIn) {
        index = indexIn;
    }

    int getIndex() {
        return index;
    }

    void setLabel(String labelIn) {
        label = labelIn;
    }

    @Override
    public String toString() {
        return label;
    }
}
