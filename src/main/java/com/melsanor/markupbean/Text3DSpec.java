package com.melsanor.markupbean;

/**
 * the 3D text markup specs: the leader points and the spec of the text at its end
 */
public class Text3DSpec extends PolyLineSpec {
    private final TextSpec textSpec;
    /**
     * Until the setters are called the text is attached to 1 and the leader has at most 2 points.
     */
    private int attachedTo = 1;
    private short maxPoints = 2;

    public Text3DSpec(PolyLineSpec plspec, TextSpec textSpec) {
        // The copy shares the polygon of plspec and takes its common properties.
        super(plspec);
        this.textSpec = textSpec;
    }

    public TextSpec getTextSpec() {
        return textSpec;
    }

    public void setAttachedTo(int nTo) {
        attachedTo = nTo;
    }

    public int getAttachedTo() {
        return attachedTo;
    }

    public void setMaxPoints(short maxPoints) {
        this.maxPoints = maxPoints;
    }

    public short getMaxPoints() {
        return maxPoints;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.Markup3DText";
    }
}
