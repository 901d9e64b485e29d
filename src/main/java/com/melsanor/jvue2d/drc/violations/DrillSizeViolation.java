/*
 * Holds one entity, a kind code from 0 to 5 and a stored number, and turns them into CSV rows and
 * descriptions for the DRC report. The number is a drill size for kinds 0 to 3 and a via count for
 * kind 5. Both text builders read the entity's optional "Location" attribute, scale it and the
 * number by the context's value, and pick labels from the dialog string resources by kind. For
 * kinds 2, 3 and 5 the reported entities come from the context's lookup for the entity; every
 * other kind reports the entity alone.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a single-entity DRC violation: drill size, unconnected pin
 * or via count.
 */
public class DrillSizeViolation implements Violation {

    /** Entity in violation. */
    private Vue2DEntity _entity;

    /** The kind of violation. */
    private int _kind;

    /** The drill size, or the via count for via count violations. */
    private double _drillSize;

    /**
     * Constructor.
     * @param entity the entity in violation.
     */
    public DrillSizeViolation(Vue2DEntity entity, int kind, double drillSize) {
        // The kind is not checked here; a value outside 0 to 5 later yields an empty CSV row.
        this._entity = entity;
        this._kind = kind;
        this._drillSize = drillSize;
    }

    /**
     * Formats a floating point value
     */
    private String formatValue(double value) {
        // Scaled coordinates go through Util.formatDouble with arguments 10, 5 and false, but both
        // text builders concatenate the scaled drill size without this formatting.
        return Util.formatDouble(value, 10, 5, false);
    }

    /**
     * Returns a comma-separated-values string representing
     * this violation. Returns an empty string for unknown kinds.
     * @param context source context for this violation.
     */
    @Override
    public String toCsvRow(ViolationContext context) {
        String description = "";
        String itemDesc;
        String loc = "";
        double value = context.getValue();
        // If the attribute is missing or is not a PAN_CtlPoint, loc stays empty and the rows for
        // kinds 0, 1 and 4 end with a trailing comma.
        Object locationObj = _entity.getAttribute("Location");

        if (locationObj != null && (locationObj instanceof PAN_CtlPoint)) {
            PAN_CtlPoint pt = (PAN_CtlPoint) locationObj;
            // With a context value of 2 and a point (1.5, 3), loc holds the formatted forms of 3.0
            // and 6.0, joined by a comma and a space.
            loc = formatValue(value * pt.x) + ", " + formatValue(value * pt.y);
        }

        switch (getKind()) {
            case 0 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_DRILL_SIZE")
                        + ", " + Resources.loadDialogString("DRILL_HOLE_DIALMETER") + ",";
                // The drill size is scaled by the same context value as the location, so a size of
                // 0.5 with value 2 is written as 1.0.
                description = itemDesc + (value * _drillSize) + ","
                        + context.getName() + ",";
                description += _entity.getType() + ","
                               + _entity.getDisplayName() + ","
                               + loc;
                break;
            case 1 :
                itemDesc = Resources.loadDialogString("VIOLATION_MIN_DRILL_SIZE")
                            + ", " + Resources.loadDialogString("DRILL_HOLE_DIALMETER") + ",";
                description = itemDesc + (value * _drillSize) + ","
                        + context.getName() + ",";
                description += _entity.getType() + ","
                               + _entity.getDisplayName() + ","
                               + loc;
                break;
            // Padstack kinds 2 and 3 leave out the location column, so the row ends at the display
            // name.
            case 2 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_DRILL_SIZE")
                            + ", " + Resources.loadDialogString("PADSTACK_DRILL_HOLE_DIALMETER") + ",";
                description = itemDesc + (value * _drillSize) + ","
                        + context.getName() + ",";
                description += _entity.getType() + ","
                               + _entity.getDisplayName();
                break;
            case 3 :
                itemDesc = Resources.loadDialogString("VIOLATION_MIN_DRILL_SIZE")
                            + ", " + Resources.loadDialogString("PADSTACK_DRILL_HOLE_DIALMETER") + ",";
                description = itemDesc + (value * _drillSize) + ","
                        + context.getName() + ",";
                description += _entity.getType() + ","
                               + _entity.getDisplayName();
                break;

            case 4 :
                // The four commas leave empty the three columns that other kinds fill with a
                // measure label, a value and the context name, so type and display name fall in
                // the same columns as in the other rows.
                itemDesc = Resources.loadDialogString("VIOLATION_UNCONNECTED_PIN")
                            + ",,,,";
                description = itemDesc;
                description += _entity.getType() + ","
                               + _entity.getDisplayName() + ","
                               + loc;
                break;
            case 5 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_VIA_COUNT") + ","
                            + Resources.loadDialogString("VIA_COUNT") + ","
                                + (int) (_drillSize) + "," + context.getName() + ",";
                description = itemDesc;
                description += _entity.getType() + ","
                               + _entity.getDisplayName();
                break;
        }

        return description;
    }


    /**
     * Returns a description of this violation.
     * @param context source context for this violation.
     */
    @Override
    public String toDescription(ViolationContext context) {
        String description = "";
        String info = null;
        String info2 = null;
        String itemDesc;
        String loc = "";
        double value = context.getValue();
        Object locationObj = _entity.getAttribute("Location");

        if (locationObj != null && (locationObj instanceof PAN_CtlPoint)) {
            PAN_CtlPoint pt = (PAN_CtlPoint) locationObj;
            loc = "(" + formatValue(value * pt.x) + ", "
                  + formatValue(value * pt.y) + ")";
        }

        String detailTitle = null;
        // This is computed for every kind before the switch; kind 5 replaces it with the unscaled
        // integer count.
        String drillValString = ""+(value * _drillSize);


        switch (getKind()) {
            case 0 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_DRILL_SIZE") + ": " + loc;
                description = itemDesc;
                // detailTitle is set only for kinds 0, 1 and 4, whose heading shows the location;
                // kinds 2, 3 and 5 put the type and display name into the heading instead, so they
                // add no title line.
                detailTitle = _entity.getType() + " ("
                        + _entity.getDisplayName() + ") ";
                info2 = Resources.loadDialogString("DRILL_HOLE_DIALMETER") + " = ";
                break;
            case 1 :
                itemDesc = Resources.loadDialogString("VIOLATION_MIN_DRILL_SIZE") + ": " + loc;
                description = itemDesc;
                detailTitle = _entity.getType() + " ("
                            + _entity.getDisplayName() + ") ";
                info2 = Resources.loadDialogString("DRILL_HOLE_DIALMETER") + " = ";
                break;
            case 2 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_DRILL_SIZE") + ": "
                        + _entity.getType() + " (" + _entity.getDisplayName() + ") ";
                description = itemDesc;
                // Padstack kinds add a bracketed hint, which becomes the last detail line.
                info = "(" + Resources.loadDialogString("VIOLATION_PADSTACK_DBL_CLICK_DESC")+")";
                info2 = Resources.loadDialogString("PADSTACK_DRILL_HOLE_DIALMETER") + " = ";
                break;
            case 3 :
                itemDesc = Resources.loadDialogString("VIOLATION_MIN_DRILL_SIZE") + ": "
                        + _entity.getType() + " (" + _entity.getDisplayName() + ") ";
                description = itemDesc;
                info = "(" + Resources.loadDialogString("VIOLATION_PADSTACK_DBL_CLICK_DESC")+")";

                info2 = Resources.loadDialogString("PADSTACK_DRILL_HOLE_DIALMETER") + " = ";
                break;
            case 4 :
                itemDesc = Resources.loadDialogString("VIOLATION_UNCONNECTED_PIN") + ": " + loc;
                description = itemDesc;
                detailTitle = _entity.getType() + " ("
                            + _entity.getDisplayName() + ") ";
                break;
            case 5 :
                itemDesc = Resources.loadDialogString("VIOLATION_MAX_VIA_COUNT") + ": "
                        + _entity.getType() + " (" + _entity.getDisplayName() + ") ";
                description = itemDesc;
                drillValString=(int) (_drillSize)+"";
                info2 = Resources.loadDialogString("VIA_COUNT") + " = ";
                break;
        }

        

        // Brief mode returns only the heading; otherwise detail lines are appended in the order
        // title, measure, hint, each on its own line after a CRLF.
        if (!context.isBrief()) {
        	 
            if (detailTitle != null) {
                description += "\r\n" + detailTitle;
            }
            
            // A negative stored number suppresses the measure line, while zero still prints it.
            if(_drillSize>=0){
            	description += "\r\n" + info2 + drillValString;
            }

            if (info != null) {
                description += "\r\n" + info;
            }
            
            
        }

        return description;
    }

    /**
     * Enumeration of entities involved in this violation.
     * @param context source context for this violation.
     */
    @Override
    public Enumeration getEntities(ViolationContext context) {
        Enumeration entities;
        switch (getKind()) {
            case 2 :
            case 3 :
                // For padstack and via-count kinds the listed entities come from the context's
                // lookup for the stored entity instead of the entity alone.
                entities = context.getEntities(_entity);
                break;
            case 5 :
                entities = context.getEntities(_entity);
                break;
            default :
                Vector single = new Vector(1);
                single.addElement(_entity);
                entities = single.elements();
        }
        return entities;
    }

    /**
     * Returns the sort order of this violation.
     * Returns -1 for violations that are not sorted.
     */
    @Override
    public int getSortOrder() {
        return -1;
    }

    /**
     * Returns the kind of violation.
     */
    @Override
    public int getKind() {
        return _kind;
    }
}
