/*
 * Describes a symbol markup: a metafile, given by name and data, drawn into the rectangle held by
 * RectangleSpec. The name and data are fixed at construction, while the aspect-ratio flag and
 * rotation angle can still be set afterwards.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * the specs for a symbol markup: a metafile drawn into a rectangle
 */
public class SymbolSpec extends RectangleSpec {
    private final String metafileName;
    /**
     * Kept by reference.
     */
    private final byte[] metafileData;
    /**
     * Defaults are isotropic true, as in IntelliStampSpec, and rotation zero, until a setter is
     * called after construction.
     */
    private boolean isotropic = true;
    private double rotationAngle = 0.0;

    /**
     * Wraps the bean in a new MarkupEntitySpec and delegates, so both constructors set the same
     * fields.
     */
    public SymbolSpec(MarkupBean con, PAN_Rectangle rect, String metafileName, byte[] metafileData) {
        this(new MarkupEntitySpec(con), rect, metafileName, metafileData);
    }

    public SymbolSpec(MarkupEntitySpec la, PAN_Rectangle rect, String metafileName, byte[] metafileData) {
        super(la, rect);
        this.metafileName = metafileName;
        this.metafileData = metafileData;
    }

    public String getMetafileName() {
        return metafileName;
    }

    public byte[] getMetafileData() {
        return metafileData;
    }

    public boolean isIsotropic() {
        return isotropic;
    }

    public void setIsotropic(boolean isotropic) {
        this.isotropic = isotropic;
    }

    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupSymbol";
    }
}
