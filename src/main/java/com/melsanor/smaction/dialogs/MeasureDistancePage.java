package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.jvue3d.EntityTypeFilter;

/**
 * Dialog page for measuring the distance between two points snapped on bodies, PMI or wires.
 * Unlike the point to point page, PMI entities can be picked too.
 */
public class MeasureDistancePage extends MeasurePointToPointPage {
	public MeasureDistancePage(VueBasicDialog dialog) {
		super(dialog);
		// Accepts entity types 4, 5 and 6; no other type can be picked on this page.
		setEntityFilter(new EntityTypeFilter(new int[] { 4, 5, 6 }));
	}

	public String getTitle() {
		return getResource("DISTANCE");
	}
}
