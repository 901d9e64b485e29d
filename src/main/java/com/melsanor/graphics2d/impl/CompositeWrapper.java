/*
 * Turns a CCompositeContext into an AWT Composite: each createContext call ignores the colour
 * models and hints and returns a fresh adapter around the same context object, which receives
 * every compose and dispose call.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CCompositeContext;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class CompositeWrapper extends CompositeImpl {

	CompositeWrapper(final CCompositeContext context) {
		super(new Composite() {
			public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints) {
				return new CompositeContextAdapter(context);
			}
		});
	}

	private static class CompositeContextAdapter implements CompositeContext {

		CompositeContextAdapter(CCompositeContext delegate) {
			this.delegate = delegate;
		}
			
		public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
			delegate.compose(src, dstIn, dstOut);
		}

		/**
		 * Every adapter forwards dispose, so the shared delegate is disposed once for each context
		 * AWT creates.
		 */
		public void dispose() {
			delegate.dispose();
		}

		private CCompositeContext delegate;
	}
}
