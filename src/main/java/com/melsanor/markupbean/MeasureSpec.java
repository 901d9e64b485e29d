/*
 * Adds the data of a measurement markup to a polyline spec: the displayed text, a unit code,
 * whether the unit is shown, a unit symbol, and whether an area is measured. Every constructor
 * sets text and unit, and the longer ones also set the display flag and symbol. The area flag
 * changes only through setArea or the copy constructor, which copies all five values.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the specs for a measure markup
 */
public class MeasureSpec extends PolyLineSpec {
    /**
     * These defaults (text "0", unit 65535, unit hidden, no symbol, not an area) remain where a
     * constructor does not set the field.
     */
    String text = "0";
    int unit = 65535;
    boolean displayUnit = false;
    String symbol = null;
    boolean area = false;


    public MeasureSpec(MarkupBean con, PAN_CtlPolygon polygon,
		       String text, int units) {
	super(con, polygon);
        this.text = text;
        this.unit = units;
    }

    public MeasureSpec(PolyLineSpec plspec, String text, int units) {
        super(plspec);
        this.text = text;
        this.unit = units;
    }

    public MeasureSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon,
                               String text, int units) {
        super(la, polygon);
        this.text = text;
        this.unit = units;
    }

    public MeasureSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon,
                               String text, int units, boolean display) {
        super(la, polygon);
        this.text = text;
        this.unit = units;
        this.displayUnit = display;
    }

    public MeasureSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon,
                               String text, int units, boolean display, String returnedSymbol) {
        super(la, polygon);
        this.text = text;
        this.unit = units;
        this.displayUnit = display;
        symbol = returnedSymbol;
    }

    public MeasureSpec(MeasureSpec a) {
        super(a);
        text = a.getText();
        unit = a.getUnit();
        displayUnit = a.isDisplayingUnit();
        symbol = a.getSymbol();
        area = a.isArea();
    }

    public String getText() {
        return text;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * @param b a boolean indicating whether the unit is displayed along the measurement
     */
    public void setDisplayingUnit(boolean b) {
        displayUnit = b;
    }

    public boolean isDisplayingUnit() {
        return displayUnit;
    }

    public void setArea(boolean b) {
	area = b;
    }

    public boolean isArea() {
	return area;
    }

    public String getSymbol() {
	return symbol;
    }

    @Override
    public String paramString() {
	// Text, symbol and flags are not part of the parameter string.
	return super.paramString() + ", unit = " + unit +
	    " polygon = " + getPolygon();
    }
}
