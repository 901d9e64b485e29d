/*
 * An insertion-point spec whose entity class name is the pointer markup class.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * the specs for a pointer markup
 *
 */
public class PointerSpec extends InsertionPointSpec {

	public PointerSpec(MarkupEntitySpec a, PAN_CtlPoint p) {
		super(a, p);
	}

	@Override
	public String getEntityClassName() {
		return "com.melsanor.markupbean.MarkupPointer";
	}
}
