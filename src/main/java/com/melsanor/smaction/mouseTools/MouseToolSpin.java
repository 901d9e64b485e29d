package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.job.Job;
import com.melsanor.job.RunnableJob;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * this class spins the 3D view
 */
public final class MouseToolSpin extends MouseToolRotate implements Runnable {

    /**
     * the scaling factor used to tweak the initial velocity of an auto spin
     */
    private static final double velocityScale = 1.7;

    /**
     * the minimum rotation angle per update to allow continued spin
     */
    private static final double minVelocity = 0.001;

    /**
     * the number of millis between auto spin updates
     */
    private static final int tickMillis = 100;

    /**
     * used to synch updates
     */
    private final Object stateLock = new Object();

    /**
     * the job causing the auto spin
     */
    private Job spinJob = null;

    /**
     * the rotation params for auto spinning
     */
    private RotationParams spinState = null;

    /**
     * the last time we updated our view, in ms
     */
    private long lastUpdateTime = 0;

    /**
     * the current speed of autospin
     */
    private double angularVelocity = 0d;

    /**
     * standard ctor
     * 
     * @param frame the frame that needs us
     */
    public MouseToolSpin(final VueFrame frame) {
        super(frame);
    }

    /**
     * notification of a mouse depression
     * 
     * @param event the mouse event that triggered the method
     */
    @Override
    public void mousePressed(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (!Util.isLeftButtonPressed(event)) {
            return;
        }
        super.mousePressed(event);
        // The timestamp and velocity reset on each press, so a press with no qualifying drag
        // leaves velocity 0 and startSpin will not start a job.
        this.lastUpdateTime = System.currentTimeMillis();
        this.angularVelocity = 0d;
    }

    /**
     * notification of a mouse drag
     * 
     * @param event the mouse event that triggered the method
     */
    @Override
    public void mouseDragged(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (isViewLockedByOther()) {
            return;
        }

        if (!Util.isLeftButtonPressed(event)) {
            return;
        }

        final PAN_CtlPoint pt0 = new PAN_CtlPoint(event.getPoint());
        final PAN_CtlPoint pt1 = computeOffset(getEndPoint(), pt0, null);

        // check to see if we exceed tolerances

        // finally if past tolerances, do the rotate
        if (isBeyondThreshold(pt1)) {

            getEndPoint().setPoint(pt0);

            synchronized (this.stateLock) {
                this.spinState = createRotation(pt1, 0);
                final double elapsed = System.currentTimeMillis() - this.lastUpdateTime;
                // Drags arriving under 10 ms apart keep the previous velocity, so a tiny divisor
                // cannot produce a huge spin speed.
                if (elapsed >= 10) { // avoid dividing by a tiny interval
                    // Velocity is angle per millisecond. A 0.05 angle over 50 ms gives 1.7 * 0.05
                    // / 50 = 0.0017 per ms, which is 0.17 per 100 ms tick.
                    this.angularVelocity = velocityScale * this.spinState.getAngle() / elapsed;
                }
            }

            updateCursor(MouseEvent.MOUSE_DRAGGED);

            startSpin();
        }

        event.consume();
    }

    /**
     * notification of a mouse up
     * 
     * @param event the mouse event that triggered the method
     */
    @Override
    public void mouseReleased(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (isViewLockedByOther()) {
            return;
        }

        if (Util.isLeftButtonPressed(event)) {
            // Release starts spinning with the last drag velocity. This requires the state set by
            // a drag and the velocity from mousePressed.
            startSpin();

            setMouseActionActivated(false);
        }

        super.mouseReleased(event);
    }

    /**
     * handles the mouse click which cancels the spin
     * 
     * @param event the mouse event that triggered the method
     */
    @Override
    public void mouseClicked(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (isViewLockedByOther()) {
            return;
        }

        // a single click turns off automatic rotation
        kill();
    }

    /**
     * Rotates the view
     */
    @Override
    public void run() {
        // The loop exits when kill() nulls the job or the job completes.
        while (this.spinJob != null && !this.spinJob.isCompleted()) {

            try {
                Thread.sleep(tickMillis);
                final long now = System.currentTimeMillis();
                // The angle grows with real elapsed time, so a slow tick rotates further rather
                // than dropping motion.
                final double angle = this.angularVelocity * (now - this.lastUpdateTime);
                // When the angle is at or below the threshold (for example after velocity is reset
                // to 0), lastUpdateTime is not advanced, so elapsed time keeps accumulating.
                if (angle > minVelocity) { // only rotate
                    synchronized (this.stateLock) {
                        if (this.spinState != null) {
                            this.spinState.setAngle(angle);
                            applyRotation(this.spinState, 0);
                            this.lastUpdateTime = now;
                        }
                    }
                }
            } catch (final InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * @see MouseToolRotate#reset()
     */
    @Override
    public void reset() {
        kill();
    }

    /**
     * stops the spin
     */
    public void kill() {
        if (this.spinJob != null) {
            this.spinJob.cancel();
            this.spinJob = null;
            // The rotation is cleared under the lock so a tick already inside the loop sees null
            // and skips applyRotation.
            synchronized (this.stateLock) {
                this.spinState = null;
            }
        }

    }

    /**
     * starts the spinning
     */
    private void startSpin() {
        synchronized (this.stateLock) {
            // A new job is created only if there is a rotation, a nonzero velocity, and the
            // current job is either absent or already completed.
            if ((this.spinJob == null || this.spinJob.isCompleted()) && this.spinState != null
                    && this.angularVelocity != 0) {

                this.spinJob =
                        new RunnableJob("MouseToolSpin Job", this, 1);
                getView().getRootJobGroup().add(this.spinJob);
            }
        }
    }

}
