/*
 * Describes a sign off markup: the common properties and rectangle from RectangleSpec, plus a text
 * spec and symbol metafile fixed at construction, and a state and history that setters may change
 * later.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * the specs for a sign off markup: its rectangle, text, symbol metafile, state and history
 */
public class SignOffSpec extends RectangleSpec {
    private final TextSpec textSpec;
    /**
     * Kept by reference.
     */
    private final byte[] metafileData;
    /**
     * Starts at -1 with an empty history, so getHistory returns an empty string, not null, until
     * it is set.
     */
    private int state = -1;
    private String history = "";

    public SignOffSpec(MarkupEntitySpec la, PAN_Rectangle rect, TextSpec textSpec, byte[] metafileData) {
        super(la, rect);
        this.textSpec = textSpec;
        this.metafileData = metafileData;
    }

    public TextSpec getTextSpec() {
        return textSpec;
    }

    public byte[] getMetafileData() {
        return metafileData;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupSignOff";
    }
}
