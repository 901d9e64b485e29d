/*
 * Rotates by left-button drags and by arrow keys. Both turn a screen offset into RotationParams.
 * The axis is the offset with x and y swapped, mapped out of view space. The angle grows with the
 * offset's share of the view size. Without Shift the 3D controller applies the rotation. With
 * Shift the axis is normalized, and a matrix built here is folded into each selected entity's user
 * transform around the selection's bounding-box center. Drags use the base class's shared end
 * point and its mouse-action timer.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class MouseToolRotate extends MouseToolBase {

	public MouseToolRotate(VueFrame frame) {
		super(frame);
	}

	public void mouseDragged(MouseEvent e) {

		if (e.isConsumed())
			return;

		if( isViewLockedByOther() ) {
			return ; //don't allow mouse interaction
		}	
		
		if (!Util.isLeftButtonPressed(e))
			return;

		PAN_CtlPoint rotPoint = new PAN_CtlPoint(e.getPoint());
		// This is the shared end point itself. The offset is computed before setEndPoint replaces
		// it, so the offset measures the movement since the last accepted step.
		PAN_CtlPoint lastRotPoint = getEndPoint();

		PAN_CtlPoint offset = computeOffset(lastRotPoint, rotPoint, null);

		if (isBeyondThreshold(offset)) {
			setEndPoint(rotPoint);

			int modifiers = e.getModifiers();
			// Mouse-action mode is turned on before the rotation is applied. The base class timer
			// turns it off again 500 ms after the last drag step.
			setMouseActionActivated(true);
			RotationParams rotParams = createRotation(offset, modifiers);
			applyRotation(rotParams, modifiers);
			updateCursor(506);
		}

		// Any left-button drag is consumed, even one below the threshold.
		e.consume();
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed())
			return;

		if( isViewLockedByOther() ) {
			return ; //don't allow rotations
		}
		 
		if (Util.isLeftButtonPressed(e)) {
			setMouseActionActivated(false);
		}
		super.mouseReleased(e);
	}

	protected RotationParams createRotation(PAN_CtlPoint offset, int modifiers) {
		if (offset == null) {
			return (null);
		} else {
			Dimension dim = getView().getSize();

			// Swapping the components turns a horizontal drag (dx, 0) into the vertical axis (0,
			// dx), and a vertical drag into a horizontal axis.
			PAN_CtlPoint axisOfRotation = new PAN_CtlPoint(offset.y, offset.x);

			// The larger share of the view size sets the angle. For example, a 30-pixel drag
			// across a 600-pixel-wide view gives 30/600 × 180 = 9 degrees.
			double aspectRatio = Math.max(Math.abs(offset.x) / dim.width, Math
					.abs(offset.y)
					/ dim.height);

			double angle = aspectRatio * 180.0;

			HMatrix matrix;

			// Shift picks the model-view matrix, the same frame used for the selection rotation in
			// applyRotation. Otherwise the view matrix is used.
			if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
				matrix = get3DController().getCamera().getModelViewTransform(null);
			} else {
				matrix = get3DController().getCamera().getViewTransform(null);
			}

			// Only the rotation part is kept. Its transpose carries the screen-space axis back
			// into the frame the rotation is applied in.
			matrix = matrix.removeTranslation().transpose();
			axisOfRotation = matrix.transform(axisOfRotation, axisOfRotation);

			return (new RotationParams(new PAN_CtlPoint(), axisOfRotation, angle));
		}

	}

	protected void applyRotation(RotationParams rotParams, int modifiers) {

		if (rotParams == null) {
			return;
		}

		if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
			PAN_CtlPoint n = rotParams.getAxis();
			// rotate expects a unit axis, because the rotation matrix it builds is correct only
			// for a normalized n.
			n = n.normalize();
			rotate(rotParams.getCenter(), n, rotParams.getAngle());
		} else {
			get3DController().rotate(rotParams.getCenter(), rotParams.getAxis(),
					rotParams.getAngle(), true);
		}
	}

	public void rotate(PAN_CtlPoint c, PAN_CtlPoint n, double dTheta) {

		double dX = n.getX();
		double dY = n.getY();
		double dZ = n.getZ();

		// dTheta is in degrees and is converted to radians here.
		double cosTheta = Math.cos(dTheta * Math.PI / 180.0);
		double sinTheta = Math.sin(dTheta * Math.PI / 180.0);

		double oneMinusCosTheta = (1 - cosTheta);
		// These three rows form the axis-angle rotation matrix about the unit vector n, combining
		// cos, sin and (1 − cos) terms.
		PAN_CtlPoint rotatePoint1 = new PAN_CtlPoint(oneMinusCosTheta * dX * dX
				+ cosTheta, oneMinusCosTheta * dX * dY - sinTheta * dZ,
				oneMinusCosTheta * dX * dZ + sinTheta * dY);
		PAN_CtlPoint rotatePoint2 = new PAN_CtlPoint(oneMinusCosTheta * dY * dX
				+ sinTheta * dZ, oneMinusCosTheta * dY * dY + cosTheta,
				oneMinusCosTheta * dY * dZ - sinTheta * dX);
		PAN_CtlPoint rotatePoint3 = new PAN_CtlPoint(oneMinusCosTheta * dZ * dX
				- sinTheta * dY, oneMinusCosTheta * dZ * dY + sinTheta * dX,
				oneMinusCosTheta * dZ * dZ + cosTheta);

		PAN_CtlPoint translatePoint = new PAN_CtlPoint(rotatePoint1.dot(c), //
				rotatePoint2.dot(c), //
				rotatePoint3.dot(c));

		// This gives c − R·c, so the finished transform rotates about the point c rather than the
		// origin, and c maps onto itself.
		translatePoint.scale(-1).translate(c);

		// The sixteen values list each rotation row followed by one translation component, then
		// the bottom row 0 0 0 1.
		double[] m0 = new double[] { rotatePoint1.x, rotatePoint1.y,
				rotatePoint1.z, translatePoint.x, rotatePoint2.x, rotatePoint2.y,
				rotatePoint2.z, translatePoint.y, rotatePoint3.x, rotatePoint3.y,
				rotatePoint3.z, translatePoint.z, 0, 0, 0, 1 };

		HMatrix t1 = new HMatrix(m0);

		applyTransform(t1);
	}

	private void applyTransform(HMatrix transform) {

		VueEntity[] selection = get3DController().getSelector().get();

		// With nothing selected, the root entity is transformed instead.
		if (selection == null) {
			selection = new VueEntity[] { get3DController().getVueEntity() };
		}

		// Two separate centers are computed so that one can be changed in place during the loop
		// while the other keeps the original value.
		PAN_CtlPoint initialRotateCenter = getSelectionCenter(selection);
		PAN_CtlPoint rotateCenter = getSelectionCenter(selection);

		HMatrix changeUserTransform = new HMatrix();
		HMatrix localUserTransform = new HMatrix();

		for (int i = 0; i < selection.length; i++) {
			VueEntity entity = selection[i];

			// A null transform clears each entity's user transform instead of combining anything.
			if (transform == null) {
				entity.getEntityTransform().setUserTransform(null);
			} else {
				PAN_CtlPoint translation = rotateCenter;
				// The transform and scale calls below overwrite rotateCenter in place, so it is
				// reset from the untouched copy at the start of each entity.
				translation.setPoint(initialRotateCenter);

				changeUserTransform.loadIdentity();

				// The change is built from identity in this order: translate to the center, apply
				// the transform, then translate by the negated transformed center.
				changeUserTransform = changeUserTransform.translate(translation, false);

				changeUserTransform = changeUserTransform.mult(transform);

				translation = transform.transform(translation, translation);

				changeUserTransform = changeUserTransform.translate(translation
						.scale(-1), false);

				// For a child entity, the change is multiplied by the parent's complete transform
				// and then pre-multiplied by its inverse, so it takes effect in the parent's local
				// frame.
				if (entity.getParent() != null) {
					HMatrix completeTransform = entity.getParent().getEntityTransform().getCompleteTransform(
							localUserTransform);

					changeUserTransform = changeUserTransform
							.mult(completeTransform);

					localUserTransform = completeTransform.invert();

					changeUserTransform = localUserTransform
							.mult(changeUserTransform);
				}

				HMatrix userTransform = entity.getEntityTransform().getUserTransform(
						localUserTransform);

				// The change is applied on top of the entity's existing user transform, so
				// successive steps add up.
				changeUserTransform = changeUserTransform.mult(userTransform);
				entity.getEntityTransform().setUserTransform(changeUserTransform);
			}
		}
	}

	private PAN_CtlPoint getSelectionCenter(VueEntity[] selection) {
		PAN_CtlRange selectionRange = Vue3DUtil.getBoundingBox(selection);

		// A selection without a bounding box gives a null center.
		if (selectionRange == null) {
			return (null);
		} else {
			return (selectionRange.center());
		}
	}

	public void setAccelerators(Window win) {

		win.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {

				// Unlike panning, any modifiers are accepted here, and Shift is passed on to
				// choose selection rotation.
				VueBean view = getView();

				if (view == null) {
					return;
				}

				if (!view.is3dPage()) {
					return;
				}

				int code = e.getKeyCode();
				Dimension dim = getView().getSize();
				PAN_CtlPoint rotateOffset = null;

				// The offset is a view dimension divided by 18, using integer division. A
				// 540-pixel-high view gives 30 pixels, which createRotation turns into 30/540 ×
				// 180 = 10 degrees.
				int rotationPixel = 18;
				if (code == KeyEvent.VK_UP) {
					rotateOffset = new PAN_CtlPoint(0.0, -dim.height / rotationPixel);
				} else if (code == KeyEvent.VK_DOWN) {
					rotateOffset = new PAN_CtlPoint(0.0, dim.height / rotationPixel);
				} else if (code == KeyEvent.VK_RIGHT) {
					rotateOffset = new PAN_CtlPoint(dim.width / rotationPixel, 0.0);
				} else if (code == KeyEvent.VK_LEFT) {
					rotateOffset = new PAN_CtlPoint(-dim.width / rotationPixel, 0);
				}

				// For keys other than the arrows, rotateOffset stays null, createRotation returns
				// null, and applyRotation does nothing.
				RotationParams rotParams = createRotation(rotateOffset, e.getModifiers());
				applyRotation(rotParams, e.getModifiers());
			}
		});
	}

	/**
	 * Holds the center, axis and angle in degrees that createRotation produces and applyRotation
	 * uses.
	 */
	static class RotationParams {

		private PAN_CtlPoint center = null;
		private PAN_CtlPoint axis = null;
		private double angle = 0.0;

		RotationParams(PAN_CtlPoint center, PAN_CtlPoint axis, double angle) {
			setCenter(center);
			setAxis(axis);
			setAngle(angle);
		}

		PAN_CtlPoint getCenter() {
			return (center);
		}

		void setCenter(PAN_CtlPoint center) {
			this.center = center;
		}

		PAN_CtlPoint getAxis() {
			return (axis);
		}

		void setAxis(PAN_CtlPoint axis) {
			this.axis = axis;
		}

		double getAngle() {
			return (angle);
		}

		void setAngle(double angle) {
			this.angle = angle;
		}
	}
}
