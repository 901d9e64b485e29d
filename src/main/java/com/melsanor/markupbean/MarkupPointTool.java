/*
 * Turns AWT mouse and key events on a markup bean into point-listener callbacks with world
 * coordinates. A left press adds a point, a left drag beyond a small tolerance starts and
 * continues a move, and a left release ends that move. A right release cancels, a left
 * double-click ends point entry, and Escape aborts entity creation through the bean. Handlers
 * share lastPoint, currentPoint and dragState, so the order of press, drag and release events
 * decides which callbacks fire. Events already consumed are ignored, and handled ones are
 * consumed.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Basic point tool behaviors that standard event binding for markup point-based
 * behaviors.
 */
public class MarkupPointTool implements PointListenerTool {

    
    /**
     * Device point of the previous press, release or drag step; drag and re-press distances are
     * measured from it.
     */
    protected final Point lastPoint = new Point();

    /**
     * Latest device point; the key handlers send it again with new modifiers.
     */
    protected final Point currentPoint = new Point();

    /**
     * Reused buffer for toWorldPoint.
     */
    protected final PAN_CtlPoint worldPoint = new PAN_CtlPoint();

    private final MarkupBean markupBean;

    /**
     * -1 means no press since activation, 0 means pressed but not yet dragging, and 1 means
     * dragging beyond the tolerance.
     */
    protected int dragState = -1;

    private PointListener pointListener = null;
    private final static int dragLimitState = 2;
    /**
     * Compared with the squared pixel distance, so a move must exceed 2 pixels; for example dx 2
     * and dy 1 give 5, which passes.
     */
    protected final static int dragTolerance = 4;

    
    /**
     * Rejects a null bean because every handler calls into it.
     */
    public MarkupPointTool(MarkupBean markupBean) {
        super();
        if (markupBean == null) {
            throw new IllegalArgumentException("Markup bean cannot be null");
        }
        this.markupBean = markupBean;
    }

    protected MarkupBean getMarkupBean() {
        return markupBean;
    }

    private final PAN_CtlPoint transformPoint(PAN_CtlPoint point, PAN_CtlPoint result) {
        return markupBean.getPageTransform().transformForward(point, result);
    }

    /* (non-Javadoc)
     * @see com.melsanor.markupbean.PointListenerTool#getPointListener()
     */
    @Override
    public PointListener getPointListener() {
        return pointListener;
    }

    /* (non-Javadoc)
     * @see com.melsanor.markupbean.PointListenerTool#setPointListener(com.melsanor.markupbean.PointListener)
     */
    @Override
    public void setPointListener(PointListener pointListener) {
        this.pointListener = pointListener;
    }

    /**
     * Returns the shared worldPoint field, so every listener call gets the same object, and its
     * value is overwritten on the next conversion.
     */
    protected final PAN_CtlPoint toWorldPoint(int x, int y) {
        worldPoint.setPoint(x, y, 0d);
        markupBean.deviceToWorld(worldPoint);
        return worldPoint;
    }

    /**
     * The two extra arguments are always 0.
     */
    protected void notifyAddPoint(int x, int y) {
        if (pointListener != null) {
            pointListener.addPoint(toWorldPoint(x, y), 0, 0);
        }
    }

    private void notifyEndPoint(int x, int y) {
        if (pointListener != null) {
            pointListener.endPoint(toWorldPoint(x, y));
        }
    }

    
    /**
     * Sends a move with no modifiers.
     */
    protected void notifyMove(int x, int y) {
    	notifyMovePoint(x, y, 0);
    }
    
    protected void notifyMovePoint(int x, int y, int modifiers) {
        if (pointListener != null) {
            pointListener.movePoint(toWorldPoint(x, y), modifiers);
        }
    }

    protected void notifyEndMovePoint(int x, int y, int modifiers) {
        if (pointListener != null) {
            pointListener.endMovePoint(toWorldPoint(x, y), modifiers);
        }
    }

    protected void notifyStartMovePoint(int x, int y, int modifiers) {
        if (pointListener != null) {
            pointListener.startMovePoint(toWorldPoint(x, y), modifiers);
        }
    }

    /**
     * Returns false when no listener is set.
     */
    protected boolean notifyCancelPoint(int x, int y, int modifiers) {
        if (pointListener != null) {
            return pointListener.cancelPoint(toWorldPoint(x, y), modifiers);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.melsanor.markupbean.PointListenerTool#activate()
     */
    @Override
    public void activate() {
        // Resets to -1 so the first press after activation always adds a point.
        dragState = -1;
    }

    /* (non-Javadoc)
     * @see com.melsanor.markupbean.PointListenerTool#deactivate()
     */
    @Override
    public void deactivate() {
    }

    /* (non-Javadoc)
     * @see com.melsanor.markupbean.PointListenerTool#isActive2()
     */
    @Override
    public boolean isActive2() {
        return false;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent e) {

        // event has already been consumed
        if (e.isConsumed()) {
            return;
        }

        // Presses are dropped without changing any state while point entry is blocked.
        if (isLayerUnavailable()) {
            return;
        }
        markupBean.requestFocus();

        currentPoint.x = e.getX();
        currentPoint.y = e.getY();

        // On the first press after activation the last point equals the current point, so no
        // distance is measured.
        if (dragState < 0) {
            lastPoint.x = currentPoint.x;
            lastPoint.y = currentPoint.y;
        }
        boolean newPoint = false;

        // A later left press adds a point only if it lies more than the tolerance from the last
        // point, so a second press at almost the same spot, as in a double-click, adds nothing; a
        // press with another button never adds a point.
        if (Util.isLeftButtonPressed(e)) {
            if (dragState < 0) {
                newPoint = true;
            } else {
                int dx = currentPoint.x - lastPoint.x;
                int dy = currentPoint.y - lastPoint.y;
                newPoint = (dx*dx + dy*dy) > dragTolerance;
            }
        }

        lastPoint.x = currentPoint.x;
        lastPoint.y = currentPoint.y;
        // Any press moves the state to 0, so a following drag can start a move.
        dragState = 0;

        if (newPoint) {
            notifyAddPoint(currentPoint.x, currentPoint.y);
        }


        e.consume();
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e) {

        if (e.isConsumed()) {
            return;
        }

        // While entry is blocked, a right release still sends a cancel, and any other release is
        // dropped.
        if (isLayerUnavailable()) {
            if (! Util.isRightButtonPressed(e)) {
                return;
            }
            notifyCancelPoint(e.getX(), e.getY(), 0);
        }
        // Releases with no press since activation are ignored.
        if (dragState < 0) {
            return;
        }

        dragState = 0;
        currentPoint.x = e.getX();
        currentPoint.y = e.getY();

        if (Util.isRightButtonPressed(e)) {
            notifyCancelPoint(currentPoint.x, currentPoint.y, 0);
        } else if (Util.isLeftButtonPressed(e)) {
            // The release of a double-click does not end a move; mouseClicked handles that click
            // as the end of point entry.
            if (e.getClickCount() < 2) {
                notifyEndMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
            }
        }

        lastPoint.x = currentPoint.x;
        lastPoint.y = currentPoint.y;

        e.consume();
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        if (e.isConsumed()) {
            return;
        }
        if (isLayerUnavailable()) {
            return;
        }

        // Only a left double-click ends point entry, at the click position.
        if (Util.isLeftButtonPressed(e)) {
            if (e.getClickCount() == 2) {
                currentPoint.x = e.getX();
                currentPoint.y = e.getY();
                notifyEndPoint(currentPoint.x, currentPoint.y);
            }
        }


        e.consume();
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseDragged(MouseEvent e) {

        // event has already been consumed
        if (e.isConsumed()) {
            return;
        }
        // no usable markup layer
        if (isLayerUnavailable()) {
            return;
        }
        // not in a state where dragging is expected
        if (dragState < 0) {
            return;
        }

        if (Util.isLeftButtonPressed(e)) {
            currentPoint.x = e.getX();
            currentPoint.y = e.getY();
            int dx = currentPoint.x - lastPoint.x;
            int dy = currentPoint.y - lastPoint.y;
            // The first drag past the tolerance sends start-move and sets state 1, and later drags
            // send moves; drags inside the tolerance while in state 0 send nothing and leave
            // lastPoint unchanged.
            if ( (dragState == 0) && ((dx*dx + dy*dy) > dragTolerance) ) {
                dragState = 1;
                notifyStartMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
            } else if (dragState == 1) {
                notifyMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
            }
        }

        // lastPoint follows the pointer only once a move has started.
        if (dragState > 0) {
            lastPoint.x = currentPoint.x;
            lastPoint.y = currentPoint.y;
        }

        e.consume();
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // Plain moves follow the drag path, so they send callbacks only when the button test in
        // mouseDragged passes.
        mouseDragged(e);
    }


    /**
     * Determines whether point entry is currently blocked: there is no active markup layer,
     * or in add mode the active layer is not visible.
     */
    protected boolean isLayerUnavailable() {
        if (markupBean.getActiveMarkupLayer() == null) {
            return true;
        }
        if ((markupBean.getActionMode() == 'A') && (! markupBean.getActiveMarkupLayer().isVisible())) {
            return true;
        }
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Escape aborts the entity through the bean and sends no point callback.
        if (e.getKeyCode() ==KeyEvent.VK_ESCAPE) {
            markupBean.entityCreationAborted();
        } else {
            // Any other key sends the last point again with the key's modifiers, so the listener
            // sees modifier changes without any mouse motion.
            notifyMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Releasing a key sends the same point again with the modifiers that remain.
        notifyMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
    }

}
