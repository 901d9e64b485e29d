package com.melsanor.jvue2d.drc.violations;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Represents a violation to the DRC empty net rule check that warrants an error indication.
 */
public class EmptyNetViolation implements Violation {

	/** The entity in violation. */
	private Vue2DEntity _entity = null;

	/**
	 * Constructor.
	 * @param entity the entity in violation.
	 */
	public EmptyNetViolation(Vue2DEntity entity) {
		this._entity = entity;
	}

	/**
	 * Returns a comma-separated-values string representing
	 * this violation.
	 * @param context source context for this violation.
	 */
	@Override
	public String toCsvRow(ViolationContext context) {
		// The empty columns keep the entity type and name in the same column positions as the
		// other violation kinds.
		return " " + Resources.loadDialogString("VIOLATION_EMPTY_NET") + ",,,,"
			+ _entity.getType() + "," + _entity.getDisplayName();
	}

	/**
	 * Returns a description of this violation.
	 * @param context source context for this violation.
	 */
	@Override
	public String toDescription(ViolationContext context) {
		if (context.isBrief()) {
			return " " + Resources.loadDialogString("VIOLATION_EMPTY_NET") + ": "
				+  _entity.getDisplayName();
		} else {
			return  " " + Resources.loadDialogString("VIOLATION_EMPTY_NET") + ": "
				+ "\r\n" + _entity.getType() + " (" + _entity.getDisplayName() + ")";
		}
	}

	/**
	 * Enumeration of entities involved in this violation.
	 * @param context source context for this violation.
	 */
	@Override
	public Enumeration getEntities(ViolationContext context) {
		Vector entities = new Vector(1);
		entities.addElement(_entity);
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
		// Fixed kind; this class is not built with a kind value.
		return 13;
	}
}
