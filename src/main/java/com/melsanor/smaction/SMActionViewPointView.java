/*
 * Menu action that lets the user edit camera position, target and up direction in a dialog and
 * then applies them to the 3D camera. choiceAction builds a fresh dialog each time and seeds it
 * from the camera. After show returns, it applies the edited values only when getResult is true.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.smaction.dialogs.SMVueViewPointDialog;
import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * The action class for View Point view
 */
public final class SMActionViewPointView extends VueActionMultiMenu {

	private static final String MENU_NAME = "SMVIEW_VIEWS_VIEW_POINT";

	/**
	 * Public default constructor
	 */
	public SMActionViewPointView() {
		super(MENU_NAME);

		setItemView((byte) 0, 1);

		setCollaborationEventListener(true);
	}

	public void choiceAction(int index) {
		SMVueViewPointDialog vpd = new SMVueViewPointDialog(getFrame());
		VueCamera camera = getPerformer().getController().get3DController().getCamera();

		vpd.setCameraPos(camera.getCameraPosition(null));
		vpd.setTargetPos(camera.getCameraTargetPosition(null));
		vpd.setDirection(camera.getCameraUpDirection(null));

		vpd.show();

		if (vpd.getResult()) {
			applyCameraState(vpd.getCameraPos(), vpd.getTargetPos(), vpd.getDirection());
		}
	}

	private void applyCameraState(PAN_CtlPoint cameraPos, PAN_CtlPoint targetPos, PAN_CtlPoint upVector) {
		getPerformer().getController().get3DController().getCamera().setCameraPosition(cameraPos, false);
		getPerformer().getController().get3DController().getCamera().setCameraTargetPosition(targetPos, false);
		// The model transform is cleared before the up direction is set, and recenter runs last
		// after all four camera changes.
		getPerformer().getController().get3DController().getCamera().setModelTransform(null, false);
		getPerformer().getController().get3DController().getCamera().setCameraUpDirection(upVector, false);
		getPerformer().getController().get3DController().recenter(true);
	}
}
