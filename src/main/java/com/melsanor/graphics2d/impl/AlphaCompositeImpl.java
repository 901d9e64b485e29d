/*
 * Wraps a java.awt.AlphaComposite chosen from a Porter-Duff rule constant and an alpha between 0
 * and 1, handing it to CompositeImpl while keeping the rule and alpha for the package-private
 * getters. The static builder runs before the superclass constructor, so a bad rule or alpha
 * throws before any field is set.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CAlphaComposite;

import java.awt.AlphaComposite;

class AlphaCompositeImpl extends CompositeImpl implements CAlphaComposite {

	public AlphaCompositeImpl(int ruleValue, float alpha) {
		super(buildComposite(ruleValue, alpha));
		this.rule = ruleValue;
		this.alpha = alpha;
	}

	/**
	 * Accepts only the twelve AlphaComposite rule constants; at alpha 1 the shared predefined
	 * instance is reused, e.g. SRC_OVER gives AlphaComposite.SrcOver, while SRC_OVER at 0.5 gives
	 * a new getInstance(SRC_OVER, 0.5f).
	 */
	private static AlphaComposite buildComposite(int ruleValue, float alpha) {
		AlphaComposite composite;
		switch(ruleValue) {
		case AlphaComposite.CLEAR:
		case AlphaComposite.SRC:
		case AlphaComposite.SRC_OVER:
		case AlphaComposite.DST_OVER:
		case AlphaComposite.SRC_IN:
		case AlphaComposite.DST_IN:
		case AlphaComposite.SRC_OUT:
		case AlphaComposite.DST_OUT:
		case AlphaComposite.DST:
		case AlphaComposite.SRC_ATOP:
		case AlphaComposite.DST_ATOP:
		case AlphaComposite.XOR:
			// Both bounds are inclusive, so 0 and 1 pass the check.
			if(alpha < 0 || alpha > 1)
				throw new IllegalArgumentException(
				  "Invalid alpha value " + alpha );
			composite = alpha == 1 
			  ? ruleToComposite(ruleValue)
			  : AlphaComposite.getInstance(ruleValue, alpha); 
			break;
		default:
			throw new IllegalArgumentException(
			  "Invalid composite rule " + ruleValue);
		}
		return composite;
	}

	/**
	 * Maps a rule constant to the matching predefined opaque AlphaComposite; within this class it
	 * is called only with rules buildComposite has already accepted.
	 */
	private static AlphaComposite ruleToComposite(int ruleValue) {
		AlphaComposite composite;
		switch(ruleValue) {
		case AlphaComposite.CLEAR:     
			composite = AlphaComposite.Clear;
			break;
		case AlphaComposite.SRC:
			composite = AlphaComposite.Src;
			break;
		case AlphaComposite.SRC_OVER:
			composite = AlphaComposite.SrcOver;
			break;
		case AlphaComposite.DST_OVER:
			composite = AlphaComposite.DstOver;
			break;
		case AlphaComposite.SRC_IN:
			composite = AlphaComposite.SrcIn;
			break;
		case AlphaComposite.DST_IN:
			composite = AlphaComposite.DstIn;
			break;
		case AlphaComposite.SRC_OUT:
			composite = AlphaComposite.SrcOut;
			break;
		case AlphaComposite.DST_OUT:
			composite = AlphaComposite.DstOut;
			break;
		case AlphaComposite.DST:
			composite = AlphaComposite.Dst;
			break;
		case AlphaComposite.SRC_ATOP:
			composite = AlphaComposite.SrcAtop;
			break;
		case AlphaComposite.DST_ATOP:
			composite = AlphaComposite.DstAtop;
			break;
		case AlphaComposite.XOR:
			composite = AlphaComposite.Xor;
			break;
		default:
			throw new IllegalArgumentException(
			  "Invalid composite rule " + ruleValue);
		}
		return composite;
	}

	int getRule() {
		return rule;
	}

	/**
	 * Returns the alpha as it was passed to the constructor, not a value read back from the
	 * composite.
	 */
	float getAlpha() {
		return alpha;
	}

//\ private fields

	/**
	  * The composite rule.
	  * */
	private int rule;
	/**
	  * The alpha specified at creation.
	  * */
	private float alpha;

}
