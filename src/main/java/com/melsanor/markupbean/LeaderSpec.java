package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a leader markup: the leader line points and the spec of its text box, whose
 * common properties are also those of the leader
 */
public class LeaderSpec extends PolyLineSpec {
    private final TextSpec textSpec;

    public LeaderSpec(TextSpec textSpec, PAN_CtlPolygon polygon) {
        // The text spec also serves as the common entity spec, so the leader takes the line
        // properties of its text box.
        super(textSpec, polygon);
        this.textSpec = textSpec;
    }

    public TextSpec getTextSpec() {
        return textSpec;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupLeader";
    }
}
