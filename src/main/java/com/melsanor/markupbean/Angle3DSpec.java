/*
 * Adds to the MeasureSpec state the mutable values of a 3D angle measure: an insertion index, a
 * last hit index, start and end angles, an angle type and a normal point, each with a plain getter
 * and setter, plus the entity class name it reports.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a 3D angle measure markup
 */
public class Angle3DSpec extends MeasureSpec {
    /**
     * The constructor only calls super(a), so these start at 6, -1, zero and a null normal even
     * when a is itself an Angle3DSpec.
     */
    private int insertionIndex = 6;
    private int lastHit = -1;
    private double startAngle;
    private double endAngle;
    private short angleType;
    private PAN_CtlPoint normal;

    public Angle3DSpec(MeasureSpec a) {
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

    public double getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
    }

    public short getAngleType() {
        return angleType;
    }

    public void setAngleType(short angleType) {
        this.angleType = angleType;
    }

    public PAN_CtlPoint getNormal() {
        return normal;
    }

    public void setNormal(PAN_CtlPoint normal) {
        this.normal = normal;
    }

    @Override
    public String getEntityClassName() {
        // The class is named by a string literal, so moving or renaming that class needs this text
        // changed too.
        return "com.melsanor.markupbean.Markup3DAngle";
    }
}
