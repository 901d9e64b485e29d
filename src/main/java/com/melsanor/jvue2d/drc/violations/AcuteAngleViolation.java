package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a violation to the DRC acute angle rule check that warrants an error indication.
 */
public class AcuteAngleViolation implements Violation {

    /** Entity involved in violation. */
    private Vue2DEntity _entity;

    /** Entity involved in violation. */
    private Vue2DEntity _otherEntity;

    /** The point in the layout the violation was detected. */
    private PAN_CtlPoint _point;

    /** The angle of the violation. */
    private double _angle;

    /** The kind of violation. */
    private int _kind;

    /**
     * Constructor.
     * @param entity one of the entities involved in the violation.
     * @param otherEntity the other entity involved in the violation.
     * @param point the location of the violation.
     * @param angle the angle of the violation.
     * @param kind the kind of violation.
     */
    public AcuteAngleViolation(Vue2DEntity entity, Vue2DEntity otherEntity,
                               PAN_CtlPoint point, double angle, int kind) {
        this._entity = entity;
        this._otherEntity = otherEntity;
        this._point = point;
        this._angle = angle;
        this._kind = kind;
    }

    /**
     * Returns a comma-separated-values string representing
     * this violation.
     * @param context source context for this violation.
     */
    @Override
    public String toCsvRow(ViolationContext context) {
        String angleItem = Resources.loadDialogString("VIOLATION_ACUTE_ANGLE")
            + ", " + Resources.loadDialogString("ACUTE_ANGLE")
            + "," + _angle
            + ", " + Resources.loadDialogString("DEGREE") + ",";
        double value = context.getValue();
        // The same point is written for both entities, since this violation has only one location.
        String pt = (value * _point.x) + ", " + (value * _point.y);
        return angleItem + _entity.getType()
            + "," + _entity.getDisplayName()
            + "," + pt
            + "," + _otherEntity.getType()
            + "," + _otherEntity.getDisplayName()
            + "," + pt;
    }

    /**
     * Returns a description of this violation.
     * @param context source context for this violation.
     */
    @Override
    public String toDescription(ViolationContext context) {
        DocumentInsertionInfo insertionInfo = context.getInsertionInfo();

        // Only when both scale components are non-positive is an empty description returned; if
        // just one is zero the division below still runs.
        if ((insertionInfo.scale.x <= 0) && (insertionInfo.scale.y <= 0)) {
            return "";
        }

        double value = context.getValue();
        // Location is mapped back into document space by removing the insertion offset and scale,
        // then converted with the unit factor.
        String loc = "("
                     + ((_point.x - insertionInfo.offset.x) / insertionInfo.scale.x * value)
                     + ", "
                     + ((_point.y - insertionInfo.offset.y) / insertionInfo.scale.y * value)
                     + ")";
        String description = Resources.loadDialogString("VIOLATION_ACUTE_ANGLE") + ": "
                             + loc + " ";

        if (!context.isBrief()) {
            description += "\r\n" + _entity.getType() + " ("
                            + _entity.getDisplayName() + ") - "
                            + _otherEntity.getType() + " ("
                            + _otherEntity.getDisplayName() + ") \r\n"
                            + Resources.loadDialogString("ACUTE_ANGLE")
                            + " = "
                            + _angle;
        }

        return description;
    }

    /**
     * Enumeration of entities involved in this violation.
     * @param context source context for this violation.
     */
    @Override
    public Enumeration getEntities(ViolationContext context) {
        Vector entities = new Vector(2);
        entities.addElement(_entity);
        entities.addElement(_otherEntity);
        return entities.elements();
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
