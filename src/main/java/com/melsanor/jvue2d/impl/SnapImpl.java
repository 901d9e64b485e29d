/*
 * Answers snap queries by passing the snap rays straight to the owning model's getSnapHits and
 * returning its hits.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DSnap;

public class SnapImpl implements Vue2DSnap {
	private AbstractVue2DModel model = null;

	SnapImpl(AbstractVue2DModel model) {
		this.model = model;
	}
	
	public Pan2DHitInfo[] getHits(PAN_Snap snapRays) {
		return this.model.getSnapHits(snapRays);
	}

}
