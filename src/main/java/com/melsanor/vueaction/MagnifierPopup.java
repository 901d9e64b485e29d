/*
 * Shows an undecorated 200x160 dialog with an enlarged view of the area around the pointer while
 * the left button is held over the performing bean's view. The constructor suspends the markup
 * action mode, registers as a view listener, turns off the frame's popup menu and installs itself
 * under key 4 of each relevant mouse tool manager; close reverses each of these steps. A press or
 * drag is converted to client-area coordinates and passed to pointAt, which moves the dialog onto
 * the pointer, computes the source range, paints at once and reports the center back to
 * specialViewModes. updateRenderer keeps the renderer matched to the current performer.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.gui.SDialog;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Util;
import com.melsanor.view.BeanViewRenderer;
import com.melsanor.view.CompareViewRenderer;
import com.melsanor.view.ViewRenderer;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class MagnifierPopup extends SDialog implements ViewMode, VueViewListener, MouseListener, MouseMotionListener
{
    /**
     * Supplies the frame, performer and markup bean on each call, and receives magnifier-center
     * updates and the stop request.
     */
    private final VueActionViewSpecialViewModes specialViewModes;
    /**
     * Bound to one VueBean and registered as a model listener; updateRenderer replaces it when the
     * performer changes, and close disposes it.
     */
    private ViewRenderer renderer;
    /**
     * Stays null until the first pointAt, and paint draws nothing while it is null.
     */
    private PAN_CtlRange sourceRange;
    
    public MagnifierPopup(final VueActionViewSpecialViewModes specialViewModes) {
        super(specialViewModes.getFrame());
        this.sourceRange = null;
        // Set before the dialog is ever shown, because AWT refuses to change decoration once a
        // window is displayable.
        this.setUndecorated(true);
        this.setSize(new Dimension(200, 160));
        this.specialViewModes = specialViewModes;
        // The markup action mode stays removed while the magnifier is active and is restored in
        // close.
        this.specialViewModes.removeMarkupActionMode();
        this.getFrame().getVueEventBroadcaster().addViewListener(this);
        this.getFrame().enablePopupMenu(false);
        // In a compare frame, listeners go on the first, second and compare beans, so a press over
        // any of the three panes drives the magnifier.
        if (this.getFrame().getActiveView() instanceof CompareFrame) {
            final CompareFrame compareFrame = (CompareFrame)this.getFrame().getActiveView();
            this.addMouseListeners(compareFrame.getFirstBean().getMouseToolManager());
            this.addMouseListeners(compareFrame.getSecondBean().getMouseToolManager());
            this.addMouseListeners(compareFrame.getCompareBean().getMouseToolManager());
        }
        else {
            this.addMouseListeners(this.getPerformer().getMouseToolManager());
        }
        // renderer is still null here, so this call always creates the first renderer.
        this.updateRenderer();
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
    
    private final ViewRenderer getRenderer() {
        return this.renderer;
    }
    
    @Override
    public void reset() {
        this.updateRenderer();
        this.getRenderer().onStop();
        this.getRenderer().requestRepaint();
    }
    
    // Recreates the renderer when the performing bean has changed.
    private void updateRenderer() {
        final VueBean performer = this.getPerformer();
        // The old renderer is unregistered and disposed before it is replaced, so the discarded
        // renderer stops getting model events.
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
    public void paint(final Graphics graphics) {
        if (this.sourceRange != null) {
            final Dimension size = this.getSize();
            final RenderOptions renderOptions = this.getPerformer().getRenderOptions();
            renderOptions.setSource(this.sourceRange);
            renderOptions.setDestination(new PAN_CtlRange(size));
            renderOptions.setFraction(-3);
            renderOptions.setComponent(this);
            try {
                this.getRenderer().onRefresh();
                this.getRenderer().paint(graphics, renderOptions);
            }
            catch (InterruptedException ex) {}
            // Border color contrasts with the background: white on black, black on anything else.
            graphics.setColor(this.getPerformer().getBackground().equals(Color.black) ? Color.white : Color.black);
            // Two nested rectangles make a 2-pixel frame; at 200x160 they are 199x159 and 198x158.
            graphics.drawRect(0, 0, size.width - 1, size.height - 1);
            graphics.drawRect(0, 0, size.width - 2, size.height - 2);
            // Markup is drawn only when markup mode is on and markup is visible, using a copy of
            // the options that adds the markup bean's rotation and flip.
            if (this.getPerformer().isMarkupModeEnabled() && this.getPerformer().isMarkupVisible()) {
                final RenderOptions renderOptions2 = new RenderOptions(renderOptions);
                renderOptions2.setRotate(this.getMarkupBean().getRotationAngle());
                renderOptions2.setFlip(this.getMarkupBean().getFlip());
                this.getMarkupBean().renderOntoGraphics(graphics, renderOptions2);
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
    
    // Converts the event location into client area coordinates of the performer.
    private void pointAtEvent(final MouseEvent mouseEvent, final boolean b) {
        // Example: source component at screen (100,50) and event at (10,20) give screen point
        // (110,70); with the client area at (90,40) the result is (20,30).
        final Point locationOnScreen = ((Component)mouseEvent.getSource()).getLocationOnScreen();
        locationOnScreen.x += mouseEvent.getX();
        locationOnScreen.y += mouseEvent.getY();
        final Point locationOnScreen2 = this.getPerformer().getClientArea().getLocationOnScreen();
        locationOnScreen.x -= locationOnScreen2.x;
        locationOnScreen.y -= locationOnScreen2.y;
        this.pointAt(locationOnScreen, b);
    }
    
    @Override
    public void pointAt(final Point point, final boolean visible) {
        if (visible || this.isVisible()) {
            final Point locationOnScreen = this.getPerformer().getClientArea().getLocationOnScreen();
            locationOnScreen.x += point.x;
            locationOnScreen.y += point.y;
            final Dimension size = this.getSize();
            // Centers the dialog on the pointer: a 200x160 dialog at screen point (300,200) gets
            // bounds starting at (200,120).
            this.setBounds(locationOnScreen.x - size.width / 2, locationOnScreen.y - size.height / 2, size.width, size.height);
            if (visible) {
                this.setVisible(true);
            }
            // Builds a rectangle the size of the dialog around the client point; point (20,30)
            // gives (-80,-50) to (120,110). The performer's computeViewExtents receives it, and it
            // is scaled by 0.3 before paint uses it.
            final PAN_CtlRange source = new PAN_CtlRange(new PAN_CtlPoint(point.x - size.width / 2, point.y - size.height / 2, 0.0), new PAN_CtlPoint(point.x + size.width / 2, point.y + size.height / 2, 0.0));
            this.getPerformer().computeViewExtents(source);
            source.scale(0.3);
            this.sourceRange = source;
            // Paints right away through getGraphics instead of queueing a repaint, and disposes
            // that graphics object in the finally block.
            final Graphics graphics = this.getGraphics();
            try {
                this.paint(graphics);
            }
            finally {
                graphics.dispose();
            }
            this.specialViewModes.setMagnifierCenter(new PAN_CtlPoint(point.x, point.y));
        }
    }
    
    @Override
    public void mousePressed(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            this.pointAtEvent(mouseEvent, true);
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseReleased(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        this.setVisible(false);
        if (Util.isRightButtonPressed(mouseEvent)) {
            this.specialViewModes.stopPopupMagnifier();
        }
        this.specialViewModes.setMagnifierCenter(null);
        if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseDragged(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            this.pointAtEvent(mouseEvent, false);
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseMoved(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseClicked(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseEntered(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void mouseExited(final MouseEvent mouseEvent) {
        if (mouseEvent.isConsumed()) {
            return;
        }
        if (Util.isLeftButtonPressed(mouseEvent)) {
            mouseEvent.consume();
        }
    }
    
    @Override
    public void onViewEvent(final VueEvent vueEvent) {
        if (vueEvent.getEvent() == 3020) {
            this.getRenderer().onStop();
        }
    }
    
    /**
     * Registers for both plain and motion events under key 4; removeMouseListeners must use the
     * same key to undo it.
     */
    private void addMouseListeners(final VueMouseToolManager vueMouseToolManager) {
        vueMouseToolManager.setMouseListener(4, this);
        vueMouseToolManager.setMouseMotionListener(4, this);
    }
    
    private void removeMouseListeners(final VueMouseToolManager vueMouseToolManager) {
        vueMouseToolManager.removeMouseListener(4, this);
        vueMouseToolManager.removeMouseMotionListener(4, this);
    }
}
