package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Walks the camera through the model.
 * <ul>
 * <li>Up/Down or the wheel: forward/backward; Left/Right: turn.</li>
 * <li>Ctrl with Up/Down: up/down; Ctrl with Left/Right: sideways.</li>
 * <li>Alt with Up/Down: look up/down.</li>
 * <li>Shift: steps twice as long.</li>
 * <li>Dragging with the left button: forward/backward and turn.</li>
 * </ul>
 * The step is the speed of the walkthrough dialog (SMView/WalkthroughStep) per mill of the model
 * size. Without ghost mode (SMView/WalkthroughGhost) the camera stops before the model surfaces.
 */
public class MouseToolWalkthrough extends MouseToolBase implements KeyListener, MouseWheelListener {
	/**
	 * The default of 50 per mill makes a step 5% of the model radius.
	 */
	private static final double DEFAULT_STEP = 50.0;

	/** turn per key press, in degrees */
	private static final double TURN_ANGLE = 5.0;

	/** pixels of drag for one step or one turn */
	private static final double PIXELS_PER_STEP = 10.0;

	/** told of the key events, e.g. the walkthrough dialog */
	private KeyListener keyListener = null;

	public MouseToolWalkthrough(VueFrame frame) {
		super(frame);
	}

	/**
	 * Sets the listener told of the key events the tool receives.
	 */
	public void setKeyListener(KeyListener listener) {
		this.keyListener = listener;
	}

	public void reset() {
		setMouseActionActivated(false);
	}

	/**
	 * The listener is told first, even when the view is locked. If it consumes the event, the tool
	 * does not move.
	 */
	public void keyPressed(KeyEvent e) {
		if (keyListener != null) {
			keyListener.keyPressed(e);
		}
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		int modifiers = e.getModifiers();
		// Shift doubles both the walk distance and the turn angle.
		double steps = ((modifiers & InputEvent.SHIFT_MASK) != 0) ? 2.0 : 1.0;
		boolean ctrl = (modifiers & InputEvent.CTRL_MASK) != 0;
		boolean alt = (modifiers & InputEvent.ALT_MASK) != 0;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			if (alt) {
				pitch(TURN_ANGLE * steps);
			} else if (ctrl) {
				climb(steps);
			} else {
				walk(steps);
			}
			break;
		case KeyEvent.VK_DOWN:
			if (alt) {
				pitch(-TURN_ANGLE * steps);
			} else if (ctrl) {
				climb(-steps);
			} else {
				walk(-steps);
			}
			break;
		case KeyEvent.VK_LEFT:
			if (ctrl) {
				strafe(-steps);
			} else {
				turn(TURN_ANGLE * steps);
			}
			break;
		case KeyEvent.VK_RIGHT:
			if (ctrl) {
				strafe(steps);
			} else {
				turn(-TURN_ANGLE * steps);
			}
			break;
		// Other keys are left unconsumed for other listeners.
		default:
			return;
		}
		e.consume();
	}

	public void keyReleased(KeyEvent e) {
		if (keyListener != null) {
			keyListener.keyReleased(e);
		}
		// Releasing any key ends the mouse action.
		setMouseActionActivated(false);
	}

	public void keyTyped(KeyEvent e) {
		if (keyListener != null) {
			keyListener.keyTyped(e);
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		// A negative rotation, the wheel turned away from the user, walks forward.
		walk(-e.getWheelRotation());
		e.consume();
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		if (Util.isLeftButtonPressed(e)) {
			PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
			PAN_CtlPoint offset = computeOffset(getEndPoint(), point, null);
			// The end point moves only past the threshold, so small drags add up until they count.
			if (isBeyondThreshold(offset)) {
				setEndPoint(point);
				// dragging up walks forward, dragging sideways turns
				walk(-offset.y / PIXELS_PER_STEP);
				// 10 pixels give one step or 5 degrees. For example, 30 pixels sideways turn 15
				// degrees.
				turn(-offset.x / PIXELS_PER_STEP * TURN_ANGLE);
				updateCursor(506);
			}
			e.consume();
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		setMouseActionActivated(false);
		super.mouseReleased(e);
	}

	private VueCamera getCamera() {
		return get3DController().getCamera();
	}

	/**
	 * @return the length of one step
	 */
	private double getStepLength() {
		double speed = getFrame().getProfile().getDouble("SMView", "WalkthroughStep", DEFAULT_STEP);
		// For example, radius 200 and speed 50 give 200 * 50 / 1000 = 10 per step.
		return get3DController().getModelExtents().getRadius() * speed / 1000.0;
	}

	/**
	 * @return the unit view direction
	 */
	private PAN_CtlPoint getViewDirection(VueCamera camera) {
		PAN_CtlPoint direction = camera.getCameraTargetPosition(null);
		direction.offset(camera.getCameraPosition(null));
		return direction.normalize();
	}

	/**
	 * Moves the eye and the target along the view direction.
	 */
	private void walk(double steps) {
		VueCamera camera = getCamera();
		PAN_CtlPoint direction = getViewDirection(camera);
		move(camera, direction, steps);
	}

	/**
	 * Moves the eye and the target along the up direction.
	 */
	private void climb(double steps) {
		VueCamera camera = getCamera();
		PAN_CtlPoint up = camera.getCameraUpDirection(null).normalize();
		move(camera, up, steps);
	}

	/**
	 * Moves the eye and the target sideways, positive to the right.
	 */
	private void strafe(double steps) {
		VueCamera camera = getCamera();
		// The view direction crossed with up gives the right-hand direction used by strafe and
		// pitch.
		PAN_CtlPoint right = getViewDirection(camera).cross(camera.getCameraUpDirection(null));
		move(camera, right.normalize(), steps);
	}

	private void move(VueCamera camera, PAN_CtlPoint unit, double steps) {
		double distance = getStepLength() * steps;
		PAN_CtlPoint eye = camera.getCameraPosition(null);
		// The ray is cast in the direction of travel, backwards for a negative distance, and
		// reaches only as far as the move.
		if (distance != 0 && isBlocked(camera, eye, new PAN_CtlPoint(unit).scale(Math.signum(distance)), Math.abs(distance))) {
			return;
		}
		// Eye and target move by the same delta, so the view direction and up are kept.
		PAN_CtlPoint delta = new PAN_CtlPoint(unit).scale(distance);
		PAN_CtlPoint target = camera.getCameraTargetPosition(null).translate(delta);
		camera.setCamera(eye.translate(delta), target, camera.getCameraUpDirection(null), true);
		setMouseActionActivated(true);
	}

	/**
	 * @return true if ghost mode is off and the model is closer than the distance along the way
	 */
	private boolean isBlocked(VueCamera camera, PAN_CtlPoint eye, PAN_CtlPoint unit, double distance) {
		// Ghost mode is on unless the profile turns it off, and then nothing blocks.
		if (getFrame().getProfile().getBoolean("SMView", "WalkthroughGhost", true)) {
			return false;
		}
		// The ray trace works in model coordinates, so the eye and direction are mapped by the
		// inverse model transform.
		HMatrix toModel = camera.getModelTransform(null).invert();
		PAN_CtlPoint origin = toModel.transform(eye, null);
		RayTraceOptionsImpl options = new RayTraceOptionsImpl();
		options.setCenter(origin);
		options.setDirection(toModel.transformRelative(unit, null));
		// Only one hit is asked for.
		options.setMaxHits(1);
		get3DController().getRayTrace().rayTrace(options);
		VueEntity[] hits = options.getHitEntities();
		for (int i = 0; hits != null && i < hits.length; i++) {
			PAN_CtlPoint hit = options.getHitPoint(hits[i], null);
			if (hit != null && hit.distanceFrom(origin) <= distance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the view direction around the up direction, positive to the left.
	 */
	private void turn(double degrees) {
		VueCamera camera = getCamera();
		rotateTarget(camera, camera.getCameraUpDirection(null).normalize(), degrees);
	}

	/**
	 * Turns the view direction up or down.
	 */
	private void pitch(double degrees) {
		VueCamera camera = getCamera();
		PAN_CtlPoint right = getViewDirection(camera).cross(camera.getCameraUpDirection(null));
		rotateTarget(camera, right.normalize(), degrees);
	}

	private void rotateTarget(VueCamera camera, PAN_CtlPoint axis, double degrees) {
		PAN_CtlPoint eye = camera.getCameraPosition(null);
		// The rotation is about an axis through the eye: the sight vector is rotated and put back
		// at the eye. The up direction is turned too, so a pitch keeps it across the view.
		HMatrix rotation = new HMatrix(axis, Math.toRadians(degrees));
		PAN_CtlPoint sight = camera.getCameraTargetPosition(null).offset(eye);
		PAN_CtlPoint target = rotation.transformRelative(sight, null).translate(eye);
		PAN_CtlPoint up = rotation.transformRelative(camera.getCameraUpDirection(null), null);
		camera.setCamera(eye, target, up, true);
		setMouseActionActivated(true);
	}
}
