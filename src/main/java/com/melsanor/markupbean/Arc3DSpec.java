/*
 * Carries the settings of a 3D arc measure on top of the measure settings the constructor passes
 * to MeasureSpec: radius, axis ratio, major and minor axes, start and end angles, a normal, an
 * elliptic flag, a display type and an insertion index. Each accessor is plain field access with
 * no range checks. Points are stored and returned by reference, so changing a returned point
 * changes the spec.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a 3D arc measure markup
 */
public class Arc3DSpec extends MeasureSpec {
    /**
     * Starts at 4, while the distance specs start at 5; the setter accepts any value.
     */
    private int insertionIndex = 4;
    private short isElliptic;
    private int displayType;
    private double radius = 1.0;
    private double ratio = 1.0;
    private PAN_CtlPoint majorAxis;
    private PAN_CtlPoint minorAxis;
    private double startAngle;
    private double endAngle;
    private PAN_CtlPoint normal;

    /**
     * Only the measure part comes from the given spec; the arc fields keep their defaults: radius
     * and ratio 1.0, angles 0 and points null.
     */
    public Arc3DSpec(MeasureSpec a) {
        super(a);
    }

    public int getInsertionIndex() {
        return insertionIndex;
    }

    public void setInsertionIndex(int insertionIndex) {
        this.insertionIndex = insertionIndex;
    }

    public short getIsElliptic() {
        return isElliptic;
    }

    public void setIsElliptic(short isElliptic) {
        this.isElliptic = isElliptic;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public PAN_CtlPoint getMajorAxis() {
        return majorAxis;
    }

    public void setMajorAxis(PAN_CtlPoint majorAxis) {
        this.majorAxis = majorAxis;
    }

    public PAN_CtlPoint getMinorAxis() {
        return minorAxis;
    }

    public void setMinorAxis(PAN_CtlPoint minorAxis) {
        this.minorAxis = minorAxis;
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

    public PAN_CtlPoint getNormal() {
        return normal;
    }

    public void setNormal(PAN_CtlPoint normal) {
        this.normal = normal;
    }

    @Override
    public String getEntityClassName() {
        // This is a plain string, so the compiler does not catch a renamed or moved class.
        return "com.melsanor.markupbean.Markup3DArc";
    }
}
