/*
 * Swing panel that draws GL content framed by an optional painter: the painter renders behind and
 * in front of the GL image, the GL image comes from the parent panel or from this one, and a panel
 * without a listener fills its background instead. Render options are handed to the parent only
 * for the length of one paint.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;
import com.melsanor.util.Renderable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLJPanel;

/**
 * <p>OpenGL panel that paints its content through an optional painter
 * and may share the GL event listener of a parent panel.</p>
**/
public class RenderPanel extends GLJPanel implements RenderOptionsProvider {
    private GLEventListener listener = null;
    private Renderable painter;
    private RenderPanel parent;

    private RenderOptions renderOptions = null;
    private boolean attached = false;

    /**
     * Shared by every panel; the stencil depth comes from the gl.stencilBits property, default 8.
     */
    private static final GLCapabilities capabilities = new GLCapabilities(GLProfile.get("GL2"));
    static {
        int bits = 8; // default when the property is not set

        String value = System.getProperty("gl.stencilBits");
        if (value != null) {
            try {
                bits = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                // An unparseable value, like any negative one, skips setStencilBits and keeps the
                // capability default.
                bits = -1;
            }
        }

        if (bits > -1) {
            capabilities.setStencilBits(bits);
        }
    }

    public RenderPanel() {
        this(null, null);
    }

    public RenderPanel(Component parentContext, Renderable panelPainter) {
        super(capabilities, null, null);
        painter = panelPainter;
        if (parentContext instanceof RenderPanel) {
            parent = (RenderPanel) parentContext;
            // Copying the parent's listener makes paintOrFill here take the GL path, not the fill.
            listener = parent.listener;
        }
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocus();
            }
        });
    }
    
    /** Marks the panel as attached before it is added. */
    public void addNotify() {
    	// Set before super.addNotify so isShowing already reports true while the peer is created.
    	attached = true;
    	super.addNotify();
    }
    
    /** Marks the panel as detached after it is removed. */
    public void removeNotify() {
    	super.removeNotify();
    	attached = false;
    }
    
    /** Reports the panel as showing while it is attached. */
    public boolean isShowing() {
    	return attached || super.isShowing();
    }

    protected void paintComponent(Graphics g) {
        if (painter != null) {
            RenderOptions opt = getRenderOptions();
            try {
                // While printing, both painter passes are skipped and only the GL image or fill is
                // drawn.
                if(opt==null || !opt.isPrinting())
                    painter.render(g);
                if (parent != null) {
                    try {
                        parent.setRenderOptions(opt);
                        parent.paintOrFill(g);
                    }
                    finally {
                        // Reset in finally so the parent returns to its own painter's options even
                        // if painting throws.
                        parent.setRenderOptions((RenderOptions) null);
                    }
                }
                else
                    paintOrFill(g);
            }
            finally {
                // In finally, the foreground is drawn even when the GL paint fails.
                if(opt==null || !opt.isPrinting())
                    painter.renderForeground(g);
            }
        }
        else
            paintOrFill(g);
    }
    
    private void paintOrFill(Graphics g) {
    	if(listener!=null)
    	    super.paintComponent(g);
    	else {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
    	}
    }

    public RenderOptions getRenderOptions() {
        RenderOptions opt = renderOptions;
        // Options set explicitly win; null falls back to the painter's.
        if (opt == null && painter != null)
            opt = painter.getRenderOptions2();
        return opt;
    }

    public void setRenderOptions(RenderOptions options) {
        this.renderOptions = options;
    }

    public void addGLEventListener(GLEventListener listener) {
        // Only one listener is kept: the previous one is removed before the new one is added.
        removeGLEventListener(this.listener);
        super.addGLEventListener(listener);
        this.listener = listener;
    }

    public GLEventListener removeGLEventListener(GLEventListener listener) {
        // Removing null touches nothing and returns null.
        if (listener != null) {
            if (this.listener == listener)
                this.listener = null;
            return super.removeGLEventListener(listener);
        }
        else
            return null;
    }
}
