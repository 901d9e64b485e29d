package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Dialog for choosing which kind of point is snapped to in the 3D view.
 */
public class SMVuePointSelectionDialog extends SMVueMeasureDialog {

	// button for vertices
	private CRadioButton vertexButton;

	// button for edges
	private CRadioButton edgeButton;

	// button for surfaces
	private CRadioButton faceButton;

	// button for midpoints on edges
	private CRadioButton midEdgeButton;

	// button for arc centers
	private CRadioButton arcCenterButton;

	// button group
	private CButtonGroup buttonGroup;

	// current selection
	private short pointSelection = 0;

	/**
	 * Point selection dialog constructor.
	 * 
	 * @param par Parent window
	 * @param title Dialog title
	 */
	public SMVuePointSelectionDialog(Window par, String title) {
		super(par, title, null, null);

		setResizable(true);

		getTypeMappings();
	}

	/**
	 * Opens the dialog and restores the saved point selection.
	 */
	public void open() {
		super.open(false);

		// The saved value is stored under SMView/PointSelection and defaults to 0, the vertex
		// type, when nothing has been saved yet.
		pointSelection = (short) getPerformer().getProfile().getInteger(
				"SMView", "PointSelection", 0);

		getTypeHighlight(pointSelection);

		enableSnapForType(pointSelection);
	}

	/**
	 * Saves the point selection and closes the dialog.
	 */
	@Override
	public void close() {
		getPerformer().getProfile().addInteger("SMView", "PointSelection",
				pointSelection);

		super.close();
	}

	/**
	 * Closes the dialog on reset.
	 */
	@Override
	public void reset() {
		// Reset closes the dialog, so the current selection is saved as well.
		close();
	}

	/**
	 * Selects the radio button matching the input type.
	 * 
	 * @param type Entity type
	 */
	protected void getTypeHighlight(short type) {
		// Type codes are 0 vertex, 1 edge, 2 midpoint, 3 arc center, 4 face; any other value, such
		// as -1, selects no button.
		switch (type) {
		case 0: // vertex
			vertexButton.setSelected(true);
			break;
		case 1: // edge
			edgeButton.setSelected(true);
			break;
		case 2: // midpoint of edge
			midEdgeButton.setSelected(true);
			break;
		case 3: // arc center
			arcCenterButton.setSelected(true);
			break;
		case 4: // face
			faceButton.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the snap on a dialog executed change.
	 */
	@Override
	protected boolean enableSnapForType(short type) {
		// Edge snapping uses mode 2 and faces mode 1; vertex, midpoint and arc center use mode 0.
		int doSnap = 0;

		if (type == 1) {
			doSnap = 2;
		} else if (type == 4) {
			doSnap = 1;
		}

		return super.setSnapForType(type, true, (byte) doSnap,
				type == 1 ? 1 : 0);
	}

	/**
	 * Handles the radio group events.
	 */
	@Override
	protected void dialogAction(ActionEvent e) {
		Object source = e.getSource();
		if (source == vertexButton) {
			enableSnapForType((short) 0);
			pointSelection = 0;
		} else if (source == edgeButton) {
			enableSnapForType((short) 1);
			pointSelection = 1;
		} else if (source == faceButton) {
			enableSnapForType((short) 4);
			pointSelection = 4;
		} else if (source == midEdgeButton) {
			enableSnapForType((short) 2);
			pointSelection = 2;
		} else if (source == arcCenterButton) {
			enableSnapForType((short) 3);
			pointSelection = 3;
		} else { // dispatch everything else to super handler
			super.dialogAction(e);
			// Any other action leaves no point type chosen, so -1 is reported by
			// getCurrentEntityType and saved on close.
			pointSelection = -1;
		}
	}

	/**
	 * @see com.melsanor.smaction.dialogs.SMVueMeasureDialog#getCurrentEntityType()
	 */
	@Override
	public short getCurrentEntityType() {
		return pointSelection;
	}

	/**
	 * @see com.melsanor.smaction.dialogs.SMVueMeasureDialog#addEntityInfo(com.melsanor.smaction.dialogs.SMVueMeasureDialog.EntityInfo,
	 *      boolean)
	 */
	@Override
	protected int addEntityInfo(EntityInfo info, boolean clear) {
		PAN_CtlPoint ctlPoint = null;
		// For edges the raw hit point is used for recentering; every other type uses the snapped
		// point.
		if (getCurrentEntityType() == 1) {
			ctlPoint = info.getHitPoint();
		} else {
			ctlPoint = info.getSnapPoint();
		}
		// The entity is added before recentering, so recentering only runs after the base class
		// has recorded it.
		int index = super.addEntityInfo(info, clear);
		if (ctlPoint != null) {
			getPerformer().getController().get3DController().recenter(ctlPoint,
					true);
		}
		return index;
	}

	/**
	 * Not handling draw events.
	 */
	@Override
	public void draw(Graphics g) {
	}

	/**
	 * Not scaling in this dialog.
	 */
	@Override
	protected void applyScale(double scale) {
	}

	/**
	 * @return true
	 */
	@Override
	protected boolean isSnapListening() {
		return true;
	}

	/**
	 * Enables the add dimensions checkbox.
	 * 
	 * @return true
	 */
	public boolean isAddDimensions() {
		return true;
	}

	/**
	 * If the checkbox is unselected we close this dialog.
	 * 
	 * @param add Is on or off.
	 */
	public void setAddDimensions(boolean add) {
		// Turning the add dimensions option off closes the dialog, which also saves the point
		// selection.
		if (!add) {
			close();
		}
	}

	/**
	 * Builds the button controls for the dialog.
	 * 
	 */
	protected void getTypeMappings() {
		String bundleName = Resources.getBundleName();
		// The labels come from the VueDialog bundle; the previous bundle name is restored
		// afterwards, so this must stay paired with the reset below.
		Resources.setBundleName("VueDialog");

		buttonGroup = GUIFactory.createButtonGroup();

		// buttons for each type
		vertexButton = buildRadioButton("VERTEX", buttonGroup, this);
		edgeButton = buildRadioButton("EDGE", buttonGroup, this);
		faceButton = buildRadioButton("FACE", buttonGroup, this);
		midEdgeButton = buildRadioButton("MIDEDGE", buttonGroup, this);
		arcCenterButton = buildRadioButton("ARC_CENTER", buttonGroup, this);

		Resources.setBundleName(bundleName);
	}

	@Override
	protected void buildDialog() {
		super.buildDialog();

		// Buttons are stacked in the order vertex, edge, face, midpoint, arc center, which differs
		// from the type code order.
		CPanel panel = GUIFactory.createPanel(new StackLayout(1));
		panel.setBorder(null);

		// add vertex button
		panel.add((Component) vertexButton);

		// add edge button
		panel.add((Component) edgeButton);

		// add surface button
		panel.add((Component) faceButton);

		// add midedge button
		panel.add((Component) midEdgeButton);

		// add arc center button
		panel.add((Component) arcCenterButton);

		addToCenter(panel);
	}
}
