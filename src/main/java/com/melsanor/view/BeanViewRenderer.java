package com.melsanor.view;

import com.melsanor.vuebean.VueBean;

import java.awt.Component;

/**
 * Renders the view of a bean onto another component, as the magnifiers do: the page of the
 * bean is drawn offscreen and copied to the component.
 */
public class BeanViewRenderer extends OffscreenViewRenderer {

	/**
	 * @param vueBean the bean whose view is rendered
	 * @param component the component the view is rendered on
	 */
	public BeanViewRenderer(VueBean vueBean, Component component) {
		// All drawing is done by OffscreenViewRenderer; this class only takes a VueBean.
		super(vueBean, component);
	}
}
