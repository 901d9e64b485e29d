/*
 * Shows a titled dialog that keeps an enlarged view of a point the user picks with a left press or
 * drag over the performing bean's view. Its bounds come from the Options/MagWinBounds profile
 * entry when it is built and are saved back there when the user closes the window. Like the popup,
 * it suspends the markup action mode, turns off the frame's popup menu and installs itself under
 * key 4 of each relevant mouse tool manager, and close undoes all of these. centerAt computes a
 * scaled source range and queues a repaint; until a range exists, paint only fills the window with
 * the background.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.gui.SDialog;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.BeanViewRenderer;
import com.melsanor.view.CompareViewRenderer;
import com.melsanor.view.ViewRenderer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

class MagnifierWindow extends SDialog implements ViewMode, VueViewListener, MouseListener, MouseMotionListener, WindowListener
{
    /**
     * Size of 200x160, used when there are no usable saved bounds and always returned as the
     * preferred size.
     */
    private static final Dimension defaultSize;
    private final VueActionViewSpecialViewModes specialViewModes;
    private ViewRenderer renderer;
    private PAN_CtlRange sourceRange;
    /**
     * Set by a left press and cleared by any unconsumed release; drags move the view only while it
     * is set.
     */
    boolean dragging;
    
    public MagnifierWindow(final VueActionViewSpecialViewModes specialViewModes, final String title) {
        super(specialViewModes.getFrame());
        this.sourceRange = null;
        this.dragging = false;
        // Must be assigned before loadBounds, which reads the performer's profile through
        // specialViewModes.
        this.specialViewModes = specialViewModes;
        this.setLayout(new BorderLayout());
        // Runs before the window is shown, so it opens at the saved position and size.
        this.loadBounds();
        this.setTitle(title);
        this.specialViewModes.removeMarkupActionMode();
        this.getFrame().getVueEventBroadcaster().addViewListener(this);
        // Listening to its own window events lets windowClosing save the bounds and end the mode.
        this.addWindowListener(this);
        if (this.getFrame().getActiveView() instanceof CompareFrame) {
            final CompareFrame compareFrame = (CompareFrame)this.getFrame().getActiveView();
            this.addMouseListeners(compareFrame.getFirstBean().getMouseToolManager());
            this.addMouseListeners(compareFrame.getSecondBean().getMouseToolManager());
            this.addMouseListeners(compareFrame.getCompareBean().getMouseToolManager());
        }
        else {
            this.addMouseListeners(this.getPerformer().getMouseToolManager());
        }
        this.getFrame().enablePopupMenu(false);
        this.updateRenderer();
        this.show();
    }
    
    private final VueFrame getFrame() {
        return this.specialViewModes.getFrame();
    }
    
    private final VueBean getPerformer() {
        return this.specialViewModes.getPerformer();
    }
    
    private final MarkupBean getMarkupBean() {
        return this.specialViewModes.getMarkupBean();
    }
    
    private ViewRenderer getRenderer() {
        return this.renderer;
    }
    
    @Override
    public void reset() {
        this.updateRenderer();
        this.getRenderer().onStop();
        this.getRenderer().requestRepaint();
    }
    
    @Override
    public void pointAt(final Point point, final boolean visible) {
        this.centerAt(point);
    }
    
    // Recreates the renderer when the performing bean has changed.
    private void updateRenderer() {
        final VueBean performer = this.getPerformer();
        // The old renderer is unregistered and disposed before it is replaced.
        if (this.renderer != null && performer != this.renderer.getVueBean()) {
            this.getFrame().getVueEventBroadcaster().removeModelListener(this.renderer);
            this.renderer.dispose();
            this.renderer = null;
        }
        if (this.renderer == null) {
            // A CompareVueBean gets a CompareViewRenderer; any other bean gets a BeanViewRenderer.
            this.renderer = ((performer instanceof CompareVueBean) ? new CompareViewRenderer((CompareVueBean)performer, this) : new BeanViewRenderer(performer, this));
            this.getFrame().getVueEventBroadcaster().addModelListener(this.renderer);
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return MagnifierWindow.defaultSize;
    }
    
    @Override
    public void paint(final Graphics graphics) {
        if (this.sourceRange != null) {
            final RenderOptions renderOptions = this.getPerformer().getRenderOptions();
            renderOptions.setSource(this.sourceRange);
            renderOptions.setDestination(new PAN_CtlRange(this.getSize()));
            renderOptions.setFraction(-3);
            renderOptions.setComponent(this);
            try {
                this.getRenderer().onRefresh();
                this.getRenderer().paint(graphics, renderOptions);
            }
            catch (InterruptedException ex) {}
            if (this.getPerformer().isMarkupModeEnabled() && this.getPerformer().isMarkupVisible()) {
                final RenderOptions renderOptions2 = new RenderOptions(renderOptions);
                renderOptions2.setRotate(this.getMarkupBean().getRotationAngle());
                renderOptions2.setFlip(this.getMarkupBean().getFlip());
                this.getMarkupBean().renderOntoGraphics(graphics, renderOptions2);
            }
        }
        else {
            // Before the first point is chosen, the window is filled with the performer's
            // background, or left alone if the background is null.
            final Dimension size = this.getSize();
            final Color background = this.getPerformer().getBackground();
            if (background != null) {
                graphics.setColor(background);
                graphics.fillRect(0, 0, size.width, size.height);
            }
        }
    }
    
    @Override
    public void close() {
        this.getFrame().getVueEventBroadcaster().removeViewListener(this);
        this.getFrame().getVueEventBroadcaster().removeModelListener(this.renderer);
        if (this.getFrame().getActiveView() instanceof CompareFrame) {
            final CompareFrame compareFrame = (CompareFrame)this.getFrame().getActiveView();
            this.removeMouseListeners(compareFrame.getFirstBean().getMouseToolManager());
            this.removeMouseListeners(compareFrame.getSecondBean().getMouseToolManager());
            this.removeMouseListeners(compareFrame.getCompareBean().getMouseToolManager());
        }
        else {
            final VueBean performer = this.getPerformer();
            this.removeMouseListeners(performer.getMouseToolManager());
        }
        this.specialViewModes.restablishMarkupActionMode();
        this.getRenderer().dispose();
        this.dispose();
        this.getFrame().enablePopupMenu(true);
    }
    
    @Override
    public void windowClosing(final WindowEvent windowEvent) {
        // Bounds are saved before the mode is stopped, so the next window opens where this one
        // was.
        this.saveBounds();
        this.specialViewModes.stopWindowMagnifier();
        this.specialViewModes.setMagnifierCenter(null);
    }
    
    @Override
    public void windowActivated(final WindowEvent windowEvent) {
    }
    
    @Override
    public void windowClosed(final WindowEvent windowEvent) {
    }
    
    @Override
    public void windowDeactivated(final WindowEvent windowEvent) {
    }
    
    @Override
    public void windowDeiconified(final WindowEvent windowEvent) {
    }
    
    @Override
    public void windowIconified(final WindowEvent windowEvent) {
    }
    
    @Override
    public void windowOpened(final WindowEvent windowEvent) {
    }
    
    /**
     * Takes the event's coordinates in its source component as they are, with no screen
     * conversion.
     */
    public void moveToEvent(final MouseEvent mouseEvent) {
        this.centerAt(mouseEvent.getPoint());
    }
    
    public void centerAt(final Point point) {
        // Builds a rectangle the size of the window around the point; a 300x200 window at (50,40)
        // gives (-100,-60) to (200,140). That rectangle goes to computeViewExtents and is then
        // scaled by 0.3.
        final Dimension size = this.getSize();
        final PAN_CtlRange source = new PAN_CtlRange(new PAN_CtlPoint(point.x - size.width / 2, point.y - size.height / 2, 0.0), new PAN_CtlPoint(point.x + size.width / 2, point.y + size.height / 2, 0.0));
        this.getPerformer().computeViewExtents(source);
        source.scale(0.3);
        this.sourceRange = source;
        // Queues a repaint instead of painting at once.
        this.repaint();
        this.specialViewModes.setMagnifierCenter(new PAN_CtlPoint(point.x, point.y));
    }
    
    @Override
    public void mousePressed(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            this.moveToEvent(mouseEvent);
            this.dragging = true;
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseReleased(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        this.dragging = false;
        if (Util.isRightButtonPressed(mouseEvent)) {
            this.specialViewModes.stopWindowMagnifier();
            this.specialViewModes.setMagnifierCenter(null);
        }
        else if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseDragged(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (this.dragging) {
            this.moveToEvent(mouseEvent);
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseMoved(final MouseEvent mouseEvent) {
    }
    
    @Override
    public void mouseClicked(final MouseEvent mouseEvent) {
    }
    
    @Override
    public void mouseEntered(final MouseEvent mouseEvent) {
    }
    
    @Override
    public void mouseExited(final MouseEvent mouseEvent) {
    }
    
    @Override
    public void onViewEvent(final VueEvent vueEvent) {
        // Event code 3020 stops the renderer and repaints the window; all other view events are
        // ignored.
        if (vueEvent.getEvent() == 3020) {
            this.getRenderer().onStop();
            this.repaint();
        }
    }
    
    private void addMouseListeners(final VueMouseToolManager vueMouseToolManager) {
        vueMouseToolManager.setMouseListener(4, this);
        vueMouseToolManager.setMouseMotionListener(4, this);
    }
    
    private void removeMouseListeners(final VueMouseToolManager vueMouseToolManager) {
        vueMouseToolManager.removeMouseListener(4, this);
        vueMouseToolManager.removeMouseMotionListener(4, this);
    }
    
    // Restores the window bounds from the profile, falling back to the default size.
    private void loadBounds() {
        final String string = this.getPerformer().getProfile().getString("Options", "MagWinBounds", null);
        boolean b = false;
        if (string != null) {
            try {
                final StringTokenizer stringTokenizer = new StringTokenizer(string, ",");
                // Needs exactly four comma-separated integers, x,y,width,height such as
                // "100,80,300,240"; any other count falls back to the default size.
                if (stringTokenizer.countTokens() == 4) {
                    this.setBounds(Integer.valueOf(stringTokenizer.nextToken()), Integer.valueOf(stringTokenizer.nextToken()), Integer.valueOf(stringTokenizer.nextToken()), Integer.valueOf(stringTokenizer.nextToken()));
                    b = true;
                }
            }
            catch (RuntimeException ex) {
                Messages.debugMsg("Failed to parse magnify window bounds profile", ex);
            }
        }
        if (!b) {
            this.setSize(MagnifierWindow.defaultSize);
        }
    }
    
    private void saveBounds() {
        // Writes the same x,y,width,height format that loadBounds parses; bounds (100,80,300,240)
        // are stored as "100,80,300,240".
        final Rectangle bounds = this.getBounds();
        this.getPerformer().getProfile().addString("Options", "MagWinBounds", new StringBuffer().append(bounds.x).append(",").append(bounds.y).append(",").append(bounds.width).append(",").append(bounds.height).toString());
    }
    
    static {
        defaultSize = new Dimension(200, 160);
    }
}
