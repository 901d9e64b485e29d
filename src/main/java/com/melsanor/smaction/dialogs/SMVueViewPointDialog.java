/*
 * A modal dialog that edits a view point as three vectors: camera position, target position and
 * direction. Each vector is shown as X, Y and Z text fields in a grid. The setters store the
 * points and fill the fields. Both OK and Enter in any field run commit, which parses all nine
 * fields and checks the direction. Commit replaces the stored points and reports a true result
 * only when something changed, and it closes the dialog in both cases. Callers then read getResult
 * and the getters.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

public final class SMVueViewPointDialog extends VueBasicDialog {

	/**
	 * Read once when the class loads and shared by every instance for the column count of all nine
	 * fields.
	 */
	private static int textFieldWidth = GUIFactory.getDefaultTextFieldWidth();

	private CTextField cameraX;

	private CTextField cameraY;

	private CTextField cameraZ;

	private CTextField targetX;

	private CTextField targetY;

	private CTextField targetZ;

	private CTextField directionX;

	private CTextField directionY;

	private CTextField directionZ;

	private PAN_CtlPoint cameraPos = null;

	private PAN_CtlPoint targetPos = null;

	private PAN_CtlPoint direction = null;

	public SMVueViewPointDialog(Window parent) {
		super(parent, "VPOINT", true);
		cameraX = GUIFactory.createTextField();
		cameraY = GUIFactory.createTextField();
		cameraZ = GUIFactory.createTextField();
		targetX = GUIFactory.createTextField();
		targetY = GUIFactory.createTextField();
		targetZ = GUIFactory.createTextField();
		directionX = GUIFactory.createTextField();
		directionY = GUIFactory.createTextField();
		directionZ = GUIFactory.createTextField();
		cameraX.setColumns(textFieldWidth);
		cameraY.setColumns(textFieldWidth);
		cameraZ.setColumns(textFieldWidth);
		targetX.setColumns(textFieldWidth);
		targetY.setColumns(textFieldWidth);
		targetZ.setColumns(textFieldWidth);
		directionX.setColumns(textFieldWidth);
		directionY.setColumns(textFieldWidth);
		directionZ.setColumns(textFieldWidth);
		center();

	}

	protected void buildDialog() {
		super.buildDialog();
		CLabel cameraLabel = buildLabel("VPOINT_CAMERA");
		CLabel targetLabel = buildLabel("VPOINT_TARGET");
		CLabel directionLabel = buildLabel("VPOINT_DIRECTION");
		CLabel xLabel = buildLabel("X");
		CLabel yLabel = buildLabel("Y");
		CLabel zLabel = buildLabel("Z");
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		CPanel main_panel = GUIFactory.createPanel(layout);
		main_panel.setBorder(GUIFactory
				.createEmptyBorder(new Insets(0, 0, 15, 0)));
		// A right gap of 6 separates the columns; the z column drops it.
		constraints.insets = new Insets(3, 0, 3, 6);
		// label column
		constraints.gridx = 0;
		// Row labels sit right-aligned in column 0, rows 1 to 3. Row 0 holds the X, Y and Z
		// headers in columns 1 to 3.
		constraints.anchor = GridBagConstraints.LINE_END;
		constraints.gridy = 1;
		main_panel.add(cameraLabel, constraints);
		constraints.gridy = 2;
		main_panel.add(targetLabel, constraints);
		constraints.gridy = 3;
		main_panel.add(directionLabel, constraints);
		// x column
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridx = 1;
		constraints.gridy = 0;
		main_panel.add(xLabel, constraints);
		constraints.gridy = 1;
		main_panel.add(cameraX, constraints);
		constraints.gridy = 2;
		main_panel.add(targetX, constraints);
		constraints.gridy = 3;
		main_panel.add(directionX, constraints);
		// y column
		constraints.gridx = 2;
		constraints.gridy = 0;
		main_panel.add(yLabel, constraints);
		constraints.gridy = 1;
		main_panel.add(cameraY, constraints);
		constraints.gridy = 2;
		main_panel.add(targetY, constraints);
		constraints.gridy = 3;
		main_panel.add(directionY, constraints);
		// z column
		constraints.gridx = 3;
		// GridBagLayout copies the constraints, insets included, on each add, so this change
		// affects only the z column.
		constraints.insets.right = 0;
		constraints.gridy = 0;
		main_panel.add(zLabel, constraints);
		constraints.gridy = 1;
		main_panel.add(cameraZ, constraints);
		constraints.gridy = 2;
		main_panel.add(targetZ, constraints);
		constraints.gridy = 3;
		main_panel.add(directionZ, constraints);
		addToCenter(main_panel);
		addButton(true, "HELP");
		buttonPanelAutoLayout();
	}

	/**
	 * The point is kept by reference and must not be null. The caret is moved to 0 so that the
	 * start of a long formatted number stays visible.
	 */
	public void setCameraPos(PAN_CtlPoint pos) {
		cameraPos = pos;
		cameraX.setText(this.formatValue(pos.x));
		cameraY.setText(this.formatValue(pos.y));
		cameraZ.setText(this.formatValue(pos.z));
		cameraX.setCaretPosition(0);
		cameraY.setCaretPosition(0);
		cameraZ.setCaretPosition(0);
	}

	public PAN_CtlPoint getCameraPos() {
		return cameraPos;
	}

	public void setTargetPos(PAN_CtlPoint pos) {
		targetPos = pos;
		targetX.setText(this.formatValue(pos.x));
		targetY.setText(this.formatValue(pos.y));
		targetZ.setText(this.formatValue(pos.z));
		targetX.setCaretPosition(0);
		targetY.setCaretPosition(0);
		targetZ.setCaretPosition(0);
	}

	public PAN_CtlPoint getTargetPos() {
		return targetPos;
	}

	public void setDirection(PAN_CtlPoint direction) {
		this.direction = direction;
		directionX.setText(this.formatValue(direction.x));
		directionY.setText(this.formatValue(direction.y));
		directionZ.setText(this.formatValue(direction.z));
		directionX.setCaretPosition(0);
		directionY.setCaretPosition(0);
		directionZ.setCaretPosition(0);
	}

	public PAN_CtlPoint getDirection() {
		return direction;
	}

	/**
	 * Index 0 commits and index 2 opens help; every other index is handled by the base class.
	 */
	protected void buttonAction(int index) {
		switch (index) {
		case 0: // OK
			commit();
			break;
		case 2: // help
			getFrame().help();
			break;
		default:
			super.buttonAction(index);
			break;
		}
	}

	/**
	 * Pressing Enter in any of the nine fields acts like OK.
	 */
	protected void dialogAction(ActionEvent event) {
		Object source = event.getSource();
		if (source == cameraX || source == cameraY || source == cameraZ
				|| source == targetX || source == targetY || source == targetZ
				|| source == directionX || source == directionY
				|| source == directionZ) {
			commit();
		}
	}

	/**
	 * Needs all three setters to have been called first, since the stored points are compared with
	 * the parsed ones. A field that fails to parse triggers the ENTERNUM warning and leaves the
	 * dialog open.
	 */
	private void commit() {
		try {
			PAN_CtlPoint newCamera = new PAN_CtlPoint(Util.parseDouble(cameraX
					.getText()), Util.parseDouble(cameraY.getText()), Util
					.parseDouble(cameraZ.getText()));
			PAN_CtlPoint newTarget = new PAN_CtlPoint(Util.parseDouble(targetX
					.getText()), Util.parseDouble(targetY.getText()), Util
					.parseDouble(targetZ.getText()));
			PAN_CtlPoint newDirection = new PAN_CtlPoint(Util
					.parseDouble(directionX.getText()), Util
					.parseDouble(directionY.getText()), Util
					.parseDouble(directionZ.getText()));
			// A direction equal to a default-constructed point is rejected before the geometry
			// check.
			if(newDirection.equals(new PAN_CtlPoint())){
				showWarning(getResource("INVALID_DIRECTION"));
				return;
				
			}
			// Builds the unit vector from target toward camera, as (target minus camera)
			// normalized and negated, then crosses the direction with it. For example, camera
			// (0,0,10) and target (0,0,0) give (0,0,1). A direction of (0,0,5) gives a zero cross
			// product and is rejected, while (0,1,0) gives (1,0,0) and passes.
			PAN_CtlPoint reverseTarget = new PAN_CtlPoint(newCamera).scale(-1);
			PAN_CtlPoint View = new PAN_CtlPoint(newTarget).translate(
					reverseTarget).normalize();
			View = View.scale(-1);
			PAN_CtlPoint tmp = new PAN_CtlPoint(newDirection).cross(View);
			boolean isError = !(tmp.normalize().norm() > 0.0001);
			if (isError) {
				showWarning(getResource("INVALID_DIRECTION"));
				return;
			}
			// The result is true for any edited value. New values are
			// stored only when the result is true, and the dialog closes either way.
			isError = !cameraPos.equals(newCamera)
					|| !targetPos.equals(newTarget)
					|| !direction.equals(newDirection);
			setResult(isError);
			if (getResult()) {
				cameraPos = newCamera;
				targetPos = newTarget;
				direction = newDirection;
			}
			close();
		} catch (Exception ex) {
			showWarning(getResource("ENTERNUM"));
		}
	}

	/**
	 * Formats with 12 and the dialog's fractional digit count; if that throws, it falls back to
	 * the default formatting.
	 */
	private String formatValue(double value) {
		try {
			return formatDouble(value, 12, getNumFractionalDigits());
		} catch (Exception e) {
			return formatDouble(value);
		}
	}
}
