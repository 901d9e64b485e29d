package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Represents a violation to the DRC clearance rule check that warrants an error indication.
 */
public class ClearanceViolation implements Violation {

	/** First entity in violation. */
	private Vue2DEntity _entity;

	/** Second entity in violation. */
	private Vue2DEntity _otherEntity;

	/** The first point in the violation. */
	private PAN_CtlPoint _firstPoint;

	/** The second point in the violation. */
	private PAN_CtlPoint _secondPoint;

	/** The distance between the entity that is in violation. */
	private double _distance;

	/** DRC Violation report sort order for entities involved in this violation. */
	private int _sortOrder;

	/** The layer the violation is on. */
	private String _layer;

	/** The kind of violation. */
	private int _kind;

	/**
	 * Constructor.
	 * @param entity the first entity in the violation.
	 * @param otherEntity the other entity which is also in violation with the entity.
	 * @param firstPoint the first point in the violation.
	 * @param secondPoint the second point in the violation.
	 * @param distance the distance between the entity that is in violation.
	 * @param sortOrder the sort order of the entity violation.
	 * @param layer the layer of the violation.
	 * @param kind the kind of violation.
	 */
	public ClearanceViolation(Vue2DEntity entity, Vue2DEntity otherEntity,
			PAN_CtlPoint firstPoint, PAN_CtlPoint secondPoint,
			double distance, int sortOrder, String layer, int kind) {
		this._entity = entity;
		this._otherEntity = otherEntity;
		this._firstPoint = firstPoint;
		this._secondPoint = secondPoint;
		this._distance = distance;
		this._sortOrder = sortOrder;
		this._layer = layer;
		this._kind = kind;
	}

	/**
	 * Returns a comma-separated-values string representing
	 * this violation.
	 * @param context source context for this violation.
	 */
	@Override
	public String toCsvRow(ViolationContext context) {
		String item = null;
		double value = context.getValue();
		String pt1 = formatValue(value * _firstPoint.x) + ", " +
			formatValue(value * _firstPoint.y);
		String pt2 = formatValue(value * _secondPoint.x) + ", " +
			formatValue(value * _secondPoint.y);
		String dist = "" + formatValue(value * _distance);
		// Kinds 10 to 12 are shorts, which leave the distance out of the row; any other kind is
		// reported as a clearance.
		switch(getKind()) {
			case 10:
				item = Resources.loadDialogString("VIOLATION_TRACE_TRACE_SHORT")+",,";
				break;
			case 11:
				item = Resources.loadDialogString("VIOLATION_TRACE_PAD_SHORT")+",,";
				break;
			case 12:
				item = Resources.loadDialogString("VIOLATION_PAD_PAD_SHORT")+",,";
				break;
			default:
				item = Resources.loadDialogString("VIOLATION_CLEARANCE")
					+ ", " +Resources.loadDialogString("MIN_DISTANCE") + ","
					+ dist;
		}
		String description = item + "," + context.getName();
		String common = "," + _entity.getType() + ","
					+ _entity.getDisplayName() + ","
					+ pt1 + "," +
			_otherEntity.getType() + "," + _otherEntity.getDisplayName()
			+ "," + pt2 + "," +
			Resources.loadDialogString("LAYER") + "," + _layer;
		return description + common;
	}

	/**
	 * Returns a description of this violation.
	 * @param context source context for this violation.
	 */
	@Override
	public String toDescription(ViolationContext context) {
		String description = "";

		DocumentInsertionInfo insertionInfo = context.getInsertionInfo();

		// Only when both scale components are non-positive is an empty description returned.
		if ((insertionInfo.scale.x <= 0) && (insertionInfo.scale.y <= 0)) {
			return description;
		}

		double value = context.getValue();
		String pt1 = "("
			+ formatValue(((_firstPoint.x - insertionInfo.offset.x) / insertionInfo.scale.x) * value)
			+ ", " + formatValue(((_firstPoint.y - insertionInfo.offset.y)
				/ insertionInfo.scale.y) * value) + ")";
		String pt2 = "("
			+ formatValue(((_secondPoint.x - insertionInfo.offset.x) / insertionInfo.scale.x) * value)
			+ ", " + formatValue(((_secondPoint.y - insertionInfo.offset.y)
					/ insertionInfo.scale.y) * value) + ")";
		// The distance is scaled by the x scale only, which assumes a uniform scale.
		String distItem = "" + formatValue((_distance / insertionInfo.scale.x) * value);
		switch(getKind()) {
			case 10:
				description = Resources.loadDialogString("VIOLATION_TRACE_TRACE_SHORT")+ ": " + pt1 + " ";
				break;
			case 11:
				description = Resources.loadDialogString("VIOLATION_TRACE_PAD_SHORT")+ ": " + pt1 + " ";
				break;
			case 12:
				description = Resources.loadDialogString("VIOLATION_PAD_PAD_SHORT")+ ": " + pt1 + " ";
				break;
			default:
				description = Resources.loadDialogString("VIOLATION_CLEARANCE") + " ("
					+ pt1 + ", " + pt2 + ") ";
				// Only clearance kinds label the distance; for shorts the raw number follows the
				// layer line.
				distItem = Resources.loadDialogString("MIN_DIST_BETWEEN_ENTITIES") + " = " + distItem;
		}
		if (!context.isBrief()) {
			description += "\r\n" + _entity.getType() + " ("
				+ _entity.getDisplayName() + ") - " + _otherEntity.getType()
				+ " (" + _otherEntity.getDisplayName() + ")"
				+ "\r\n" + Resources.loadDialogString("LAYER")
				+ " = " + _layer + "\r\n" + distItem;
		}
		return description;
	}

	/**
	 * Formats a floating point value.
	 */
	private String formatValue(double value) {
		return Util.formatDouble(value, 10, 5, false);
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
	 */
	@Override
	public int getSortOrder() {
		return _sortOrder;
	}

	/**
	 * Returns the kind of violation.
	 */
	@Override
	public int getKind() {
		return _kind;
	}
}
