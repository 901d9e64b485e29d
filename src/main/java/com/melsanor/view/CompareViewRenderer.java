package com.melsanor.view;

import com.melsanor.vuebean.CompareVueBean;

import java.awt.Component;

/**
 * Renders the view of a compare bean (the two documents compared) onto another component, as
 * the magnifiers and the special view modes do.
 */
public class CompareViewRenderer extends OffscreenViewRenderer {

	/**
	 * @param compareBean the compare bean whose view is rendered
	 * @param component the component the view is rendered on
	 */
	public CompareViewRenderer(CompareVueBean compareBean, Component component) {
		// All drawing is done by OffscreenViewRenderer; this class only takes a CompareVueBean.
		super(compareBean, component);
	}
}
