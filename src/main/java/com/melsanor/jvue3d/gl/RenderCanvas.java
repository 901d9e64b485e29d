/*
 * A GLCanvas that keeps at most one of its own GL event listeners and, when given a Renderable,
 * paints that renderer's background before the GL content and its foreground after it. Built with
 * another RenderCanvas to share, it registers a listener that relays each call to whatever
 * listener that canvas holds at the moment. Removal from the component tree sets needsRealize,
 * which unrealizes the drawable on re-add and realizes it again at the next paint that has a
 * listener. Without a listener, the canvas only fills its background.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;
import com.melsanor.util.Renderable;

import java.awt.Component;
import java.awt.Graphics;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;

/**
 * JOGL GLCanvas implementation.
 * Paints through an optional Renderable that supplies the RenderOptions.
 *
 */
public class RenderCanvas extends GLCanvas implements RenderOptionsProvider {

	/**
	 * The single listener registered through addGLEventListener; paintContent draws GL content
	 * only while it is set.
	 */
	private GLEventListener listener = null;
	private Renderable optionsProvider;
	private boolean needsRealize = false;
	
	/**
	 * Creates RenderCanvas.
	 */
	public RenderCanvas() {
		this(null, null);
	}
	
	/**
	 * Creates RenderCanvas.
	 *   
	 * @param shared canvas whose GL context is shared, or null
	 * @param optionsProvider renderer painting around the GL content, or null
	 */
	public RenderCanvas(Component shared, Renderable optionsProvider) {
		// A non-null shared component is cast to GLAutoDrawable so its context can be shared.
		super(null, null, shared != null ? ((GLAutoDrawable)shared).getContext() : null, null);
		this.optionsProvider = optionsProvider;
		if(shared instanceof RenderCanvas) {
			// The forwarder becomes this canvas's single listener, so adding another listener
			// later replaces it.
			addGLEventListener(new ForwardingListener((RenderCanvas)shared));
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if(needsRealize) {
			// The drawable is only unrealized here; paintContent realizes it again once a listener
			// exists.
			getContext().getGLDrawable().setRealized(false);
		}
	}
	
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		needsRealize = true;
	}

	@Override
	public void paint(Graphics g) {
		if(optionsProvider != null) {
			// The foreground is drawn in finally, after the clip is cleared, even if the
			// background or GL paint throws.
			try {
				optionsProvider.render(g);
				paintContent(g);
			} finally {
				g.setClip(null);
				optionsProvider.renderForeground(g);
			}
		} else {
			paintContent(g);
		}
	}

	private void paintContent(Graphics g) {
		if(listener != null) {
			if(needsRealize) {
				needsRealize = false;
				getContext().getGLDrawable().setRealized(true);
			}
			super.paint(g);
		} else {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Returns JOGL RenderOptions.
	 * 
	 * @return RenderOptions
	 */
	@Override
	public RenderOptions getRenderOptions() {
		// Null when no Renderable was supplied.
		return optionsProvider != null ? optionsProvider.getRenderOptions2() : null;
	}
	
	@Override
	public void addGLEventListener(GLEventListener listener) {
		// The previous listener is removed first so only one stays registered; null on the first
		// call is handled by removeGLEventListener.
		removeGLEventListener(this.listener);
		super.addGLEventListener(listener);
		this.listener = listener;
	}
	
	@Override
	public GLEventListener removeGLEventListener(GLEventListener listener) {
		// Null is ignored and returned without calling the superclass.
		if(listener != null) {
			if(this.listener == listener) {
				this.listener = null;
			}
			return super.removeGLEventListener(listener);
		} else {
			return null;
		}
	}
	
	/**
	 * Forwards listener calls to dynamically configured secondary listener.
	 *
	 */
	private class ForwardingListener implements GLEventListener {

		private RenderCanvas canvas;
		
		public ForwardingListener(RenderCanvas canvas) {
			this.canvas = canvas;
		}
		
		@Override
		public void init(GLAutoDrawable drawable) {
			// The field is read on every call, so a change to the shared canvas's listener takes
			// effect right away.
			GLEventListener l = canvas.listener;
			if(l != null) l.init(drawable);
		}

		@Override
		public void display(GLAutoDrawable drawable) {
			GLEventListener l = canvas.listener;
			if(l != null) l.display(drawable);
		}

		@Override
		public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
			GLEventListener l = canvas.listener;
			if(l != null) l.reshape(drawable, x, y, width, height);
		}

		@Override
		public void dispose(GLAutoDrawable drawable) {
			GLEventListener l = canvas.listener;
			if(l != null) l.dispose(drawable);
		}
		
	}
	
}
