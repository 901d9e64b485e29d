/*
 * Holds one AWT Composite for the package, exposed through getComposite; subclasses supply it
 * through the constructor.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CComposite;

import java.awt.Composite;

class CompositeImpl implements CComposite {

	CompositeImpl(Composite composite) {
		this.composite = composite;
	}

	Composite getComposite() {
		return composite;
	}

	private Composite composite;

}
