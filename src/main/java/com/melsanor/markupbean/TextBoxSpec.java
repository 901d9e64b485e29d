/*
 * Describes a text box markup by two corners, the inherited insertion point and the lower-right
 * point, and by RTF bytes that take the place of plain text. The shorter constructor passes zero
 * rotation and obliquity to the longer one.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a text box markup: the box corners and its RTF text
 */
public class TextBoxSpec extends TextSpec {
    private final byte[] rtfText;
    private final PAN_CtlPoint lowerRight;

    public TextBoxSpec(MarkupEntitySpec la, PAN_CtlPoint insertionPoint, byte[] rtfText,
                       PAN_CtlPoint lowerRight, int alignment) {
        this(la, insertionPoint, rtfText, lowerRight, alignment, 0.0, 0.0);
    }

    public TextBoxSpec(MarkupEntitySpec la, PAN_CtlPoint insertionPoint, byte[] rtfText,
                       PAN_CtlPoint lowerRight, int alignment, double rotation, double obliquity) {
        // The plain text is passed as null, so getText returns null for a box and its content
        // lives only in the RTF bytes.
        super(la, insertionPoint, null, alignment, rotation, obliquity);
        this.rtfText = rtfText;
        this.lowerRight = lowerRight;
    }

    /**
     * @return the RTF bytes, kept by reference
     */
    public byte[] getRtfText() {
        return rtfText;
    }

    public PAN_CtlPoint getLowerRight() {
        return lowerRight;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupTextBox";
    }
}
