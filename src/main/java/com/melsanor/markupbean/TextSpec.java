/*
 * Describes a text markup for the bean to build: the insertion point, the text, its alignment and,
 * optionally, rotation and obliquity. The six-argument constructor chains to the four-argument
 * one, which sets the alignment, then stores the two angles. The MarkupBean constructor sets no
 * alignment and leaves both angles at zero.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a text markup: insertion point, text, alignment, rotation and obliquity
 */
public class TextSpec extends InsertionPointSpec {
    /**
     * Package-visible, unlike the other fields; TextBoxSpec leaves it null and keeps its content
     * as RTF.
     */
    String text;
    private double rotation = 0.0;
    private double obliquity = 0.0;

    public TextSpec(MarkupBean con, PAN_CtlPoint p, String text) {
        super(con, p);
        this.text = text;
    }

    public TextSpec(MarkupEntitySpec la, PAN_CtlPoint p, String text, int alignment) {
        super(la, p);
        this.text = text;
        // The alignment is stored by the parent spec, not in a field of this class.
        setAlignment(alignment);
    }

    public TextSpec(MarkupEntitySpec la, PAN_CtlPoint p, String text, int alignment,
                    double rotation, double obliquity) {
        this(la, p, text, alignment);
        this.rotation = rotation;
        this.obliquity = obliquity;
    }

    public String getText() {
        return text;
    }

    public double getRotation() {
        return rotation;
    }

    public double getObliquity() {
        return obliquity;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupText";
    }
}
