package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.util.Compatible;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * The Class <code>SMVueCoordinateSystemDialog</code> performs coordinate
 * system creation/deletion and activation/deactivation.
 * 
 */
public class SMVueCoordinateSystemDialog extends SMVueMeasureDialog implements
		CChangeListener, CListSelectionListener, ActionListener, TextListener {

	/** The button keys. */
	private static final String[] buttonKeys = { "OK", "CANCEL", "HELP" };

	/** The action keys. */
	private static final String[] actionKeys = { "NEW", "DELETE", "SET_ACTIVE" };

	/** The ok button index. */
	private static final int okButtonIndex = 0;

	/** The cancel button index. */
	private static final int cancelButtonIndex = 1;

	/** The help button index. */
	private static final int helpButtonIndex = 2;

	/** The new button index. */
	private static final int newButtonIndex = 3;

	/** The delete button index. */
	private static final int deleteButtonIndex = 4;

	/** The activate button index. */
	private static final int activateButtonIndex = 5;

	/** The axis labels. */
	private static final String[] axisLabels = { "XX", "YY", "ZZ" };

	/** The axis keys. */
	private static final String[] axisKeys = { "X_AXIS", "Y_AXIS", "Z_AXIS" };

	/** The position type codes. */
	private static final short[] positionTypeCodes = { -1, 0, 1, 2, 3, 4 };

	/** The orientation type codes. */
	private static final short[] orientationTypeCodes = { -1, 1, 4, 10, 11 };

	/** The default index. */
	private static final int defaultIndex = 0;

	/** The tabs. */
	private CTabbedPane tabs = null;

	/** The system list. */
	private CList systemList = null;

	/** The label cache. */
	private Hashtable labelCache = new Hashtable();

	/** The name field. */
	private CTextField nameField = null;

	/** The name label. */
	private CLabel nameLabel = null;

	/** The trihedron check box. */
	private CCheckBox trihedronCheckBox = null;

	/** The position panel. */
	private CPanel positionPanel = null;

	/** The position type combo. */
	private CComboBox positionTypeCombo = null;

	/** The position apply button. */
	private CButton positionApplyButton = null;

	/** The position axis labels. */
	private CLabel[] positionAxisLabels = new CLabel[3];

	/** The position unit labels. */
	private CLabel[] positionUnitLabels = new CLabel[3];

	/** The position fields. */
	private CTextField[] positionFields = new CTextField[3];

	/** The position values. */
	private TextFieldUnit[] positionValues = new TextFieldUnit[3];

	/** The orientation panel. */
	private CPanel orientationPanel = null;

	/** The orientation type combo. */
	private CComboBox orientationTypeCombo = null;

	/** The orientation apply button. */
	private CButton orientationApplyButton = null;

	/** The matrix labels. */
	private CLabel[][] matrixLabels = new CLabel[3][3];

	/** The matrix fields. */
	private CTextField[][] matrixFields = new CTextField[3][3];

	/** The matrix values. */
	private TextFieldUnit[][] matrixValues = new TextFieldUnit[3][3];

	/** The axis radio buttons. */
	private CRadioButton[] axisRadioButtons = new CRadioButton[3];

	/** The axis button group. */
	private CButtonGroup axisButtonGroup = null;

	/** The relative to combo. */
	private CComboBox relativeToCombo = null;

	/** The entity type. */
	private short entityType = -1;

	/** The name prefix. */
	private String namePrefix = "UCS";

	/** The read-only state. */
	private boolean readOnly2 = false;

	/** The selected system. */
	private CoordinateSystem selectedSystem = null;

	/** The position reference. */
	private CoordinateSystem positionReference = null;

	/** The orientation reference. */
	private CoordinateSystem orientationReference = null;

	/** The active system id. */
	private int activeSystemId = defaultIndex;

	/** The system wrappers. */
	private Hashtable systemWrappers = new Hashtable(11);

	/** The action none. */
	private Object actionNone = "ACTION_NONE";

	/** The action new. */
	private Object actionNew = "ACTION_NEW";

	/** The action delete. */
	private Object actionDelete = "ACTION_DELETE";

	/** The action update. */
	private Object actionUpdate = "ACTION_UPDATE";

	/**
	 * Constructs the <code>SMVueCoordinateSystemDialog</code>.
	 * 
	 * @param parent
	 *            the parent
	 */
	public SMVueCoordinateSystemDialog(Window parent) {
		super(parent, "USER_COORDINATE_SYSTEMS", null, buttonKeys, actionKeys,
				true);
		CoordinateSystem cs = getBaseSystem();
		positionReference = cs;
		orientationReference = cs;
		// The components are created with the dialog resource bundle, and the previous bundle is
		// restored afterwards.
		String oldBundle = Resources.getBundleName();
		Resources.setBundleName("VueDialog");
		getTypeMappings();
		Resources.setBundleName(oldBundle);
		readConfiguration();
		setModal(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setCurrentUnit(1, getMeasurementUnits());
		String prefix = Resources.loadDialogString("UCS");
		if (prefix != null) {
			namePrefix = prefix;
		}
	}

	/**
	 * Shows the dialog.
	 * 
	 */
	public void open() {
		super.open(false);
		Enumeration systems = getVueCoordinateSystem().get();
		while (systems.hasMoreElements()) {
			CoordinateSystem orig_sys = (CoordinateSystem) systems
					.nextElement();
			// The dialog edits copies; originals are kept in the wrappers so Cancel can restore
			// them.
			CoordinateSystem sys = new CoordinateSystem(orig_sys);
			CoordSysWrapper wpr = new CoordSysWrapper(sys, orig_sys, actionNone);
			systemWrappers.put(sys, wpr);
		}
		populateRelativeTo((CoordinateSystem) null);
		CoordinateSystem curSys = getActiveSystem2();
		// With no active system, a copy of the base system becomes active so the dialog always has
		// one.
		if (curSys == null) {
			curSys = new CoordinateSystem(getBaseSystem());
			getVueCoordinateSystem().setActiveSystem(curSys.getID());
		} else {
			curSys = new CoordinateSystem(curSys);
		}
		activeSystemId = curSys.getID();
		setSelectedSystem(curSys);
		refreshList(curSys);
		showSystem(curSys);
		getComboBoxes();
		// Setup steps above may have flagged systems as updated; every wrapper is reset so only
		// user edits count as changes.
		Enumeration list = systemWrappers.elements();
		while (list.hasMoreElements()) {
			CoordSysWrapper wpr = (CoordSysWrapper) list.nextElement();
			wpr.action = actionNone;
		}
	}

	/**
	 * Draws the picked points and, on the orientation tab, the direction
	 * derived from them.
	 * 
	 * @param g
	 *            the g
	 */
	public void __draw(Graphics g) {
		int count = getEntityCount();
		if (count < 1) {
			return;
		}
		Component current = tabs.getSelectedComponent();
		if (current == positionPanel) {
			drawPoint(g, getEntityInfo(0).getSnapPoint(), 0);
		} else if (current == orientationPanel) {
			for (int i = 0; i < count; i++) {
				drawPoint(g, getEntityInfo(i).getSnapPoint(), 0);
			}
			PAN_CtlPoint V = pointFromEntity(getEntityInfo(0), count);
			if (V != null) {
				drawVector(g, getEntityInfo(0).getSnapPoint(), V,
						getProfileColor(6));
			}
		}
	}

	/**
	 * Sets the dialog as read-only.
	 * 
	 * @param state
	 *            the state
	 */
	public void setReadOnly(boolean state) {
		readOnly2 = state;
	}

	/**
	 * Checks if is snap listening.
	 * 
	 * @return true, if is snap listening
	 */
	@Override
	protected boolean isSnapListening() {
		return true;
	}

	/**
	 * Checks if trihedron is displayed.
	 * 
	 * @return true, if is trihedron displayed
	 */
	public boolean isTrihedronDisplayed() {
		return trihedronCheckBox.isSelected();
	}

	/**
	 * Called when the selection in the system list changes.
	 * 
	 * @param e
	 *            the e
	 */
	@Override
	public void valueChanged(EventObject e) {
		CoordinateSystem selected = getSelectedSystem();
		CoordSysWrapper selectedWrapper = (CoordSysWrapper) systemList.getSelectedValue();
		// The previous selection's field values must be saved before showSystem overwrites the
		// fields with the new system.
		if (selectedWrapper == null || !selectedWrapper.system.equals(selected)) {
			/**
			 * Apply the field values to the previously selected system before
			 * the newly selected one is shown.
			 */
			applyFieldsTo(selected);
		}
		// Showing a system resets the fields to base-system coordinates, so both references are
		// reset to match.
		CoordinateSystem cs = getBaseSystem();
		positionReference = cs;
		orientationReference = cs;
		if (selectedWrapper != null && selectedWrapper.system != null) {
			if (!selectedWrapper.system.equals(selected)) {
				setSelectedSystem(selectedWrapper.system);
				showSystem(selectedWrapper.system);
				populateRelativeTo(selectedWrapper.system);
			}
		}
		getComboBoxes();
	}

	/**
	 * Enables or disables the controls according to the selected system and
	 * the read-only state.
	 */
	private void getComboBoxes() {
		// The base system (id 0) is never editable or deletable, even when the dialog is not
		// read-only.
		boolean isBase = (getSelectedSystem().getID() == defaultIndex);
		boolean isReadOnly = isBase || readOnly2;
		trihedronCheckBox.setEnabled(!readOnly2);
		getActionButton(newButtonIndex).setEnabled(!readOnly2);
		getActionButton(deleteButtonIndex).setEnabled(!isReadOnly);
		getActionButton(activateButtonIndex).setEnabled(
				(!getSelectedSystem().equals(getActiveSystem2())) && !readOnly2);
		getActionButton(cancelButtonIndex).setEnabled(!readOnly2);
		nameField.setEnabled(!isReadOnly);
		positionTypeCombo.setEnabled(!isReadOnly);
		for (int i = 0; i < 3; i++) {
			positionFields[i].setEnabled(!isReadOnly);
		}
		orientationTypeCombo.setEnabled(!isReadOnly);
		int j;
		// j ends at 3 if no radio button is selected, which disables every matrix field.
		for (j = 0; j < 3; j++) {
			if (axisRadioButtons[j].isSelected()) {
				break;
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 3; k++) {
				// Only the row of the selected axis is editable; the other two rows are derived
				// from it by alignAxes.
				matrixFields[i][k].setEnabled(!isReadOnly && (i == j));
			}
		}
		relativeToCombo.setEnabled(!isReadOnly);
	}

	/**
	 * Called when text changes in the name text box.
	 * 
	 * @param e
	 *            the e
	 */
	@Override
	public void textValueChanged(TextEvent e) {
		try {
			String name = nameField.getText();
			CoordinateSystem selected = getSelectedSystem();
			if (name == null || name.equals("") || selected == null
					|| selected.getName().equals(name)
					|| getBaseSystem().getName().equals(name)) {
				return;
			}
			CoordSysWrapper wpr = (CoordSysWrapper) systemWrappers
					.get(selected);
			if (wpr == null) {
				return;
			}
			// Re-inserting the wrapper keeps the map entry consistent after the action changes; a
			// new system keeps its "new" action.
			if (wpr.action == actionNone) {
				setSelectedSystem(selected);
				systemWrappers.remove(selected);
				wpr.action = actionUpdate;
				systemWrappers.put(selected, wpr);
			}
			selected.setName(name);
			refreshList(selected);
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Resets the "define from" selections and removes the picked entities.
	 */
	private void getEntityInfos() {
		positionTypeCombo.setSelectedIndex(defaultIndex);
		orientationTypeCombo.setSelectedIndex(defaultIndex);
		entityType = -1;
		enableSnapForType(entityType);
		removeAllEntityInfos();
	}

	/**
	 * Called when the relative coordinate system dropdown changes.
	 * 
	 * @param e
	 *            the e
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			CoordinateSystem reference;
			CoordSysWrapper selectedWrapper = (CoordSysWrapper) relativeToCombo
					.getCSelectedItem();
			if (selectedWrapper == null) {
				reference = new CoordinateSystem(getBaseSystem());
			} else {
				reference = selectedWrapper.system;
			}
			int precision = getNumFractionalDigits();
			int modelUnits = getModelUnit();
			Component current = tabs.getSelectedComponent();
			if (current == positionPanel) {
				// The references are compared by identity; choosing the same entry again does
				// nothing, so values are not transformed twice.
				if (reference == positionReference) {
					return;
				}
				if (getSelectedSystem() != null) {
					CoordinateSystem selected = getSelectedSystem();
					CoordSysWrapper wpr = (CoordSysWrapper) systemWrappers
							.get(selected);
					if (wpr.action == actionNone) {
						setSelectedSystem(selected);
						systemWrappers.remove(selected);
						wpr.action = actionUpdate;
						systemWrappers.put(selected, wpr);
						refreshList(selected);
					}
				}
				PAN_CtlPoint tempP = new PAN_CtlPoint();
				int index;
				for (index = 0; index < 3; index++) {
					tempP.set(index, positionValues[index]
							.getValueInUnit(modelUnits));
				}
				// Convert the field values from the old reference back to base coordinates first,
				// then into the new reference.
				if (positionReference != null
						&& !positionReference.equals(getBaseSystem())) {
					tempP = CoordinateSystem.getCoordinate(tempP,
							positionReference, tempP, null);
				}
				tempP = CoordinateSystem.getCoordinate(tempP, null, tempP, reference);
				for (index = 0; index < 3; index++) {
					positionValues[index].setValueInUnitWithWidth(tempP
							.coord(index), modelUnits, precision);
					positionUnitLabels[index]
							.setText(getTypeMapping(getMeasurementUnits()));
				}
				positionReference = reference;
			} else if (current == orientationPanel) {
				if (reference == orientationReference) {
					return;
				}
				if (getSelectedSystem() != null) {
					CoordinateSystem selected = getSelectedSystem();
					CoordSysWrapper wpr = (CoordSysWrapper) systemWrappers
							.get(selected);
					if (wpr.action == actionNone) {
						setSelectedSystem(selected);
						systemWrappers.remove(selected);
						wpr.action = actionUpdate;
						systemWrappers.put(selected, wpr);
						refreshList(selected);
					}
				}
				PAN_CtlPoint P = new PAN_CtlPoint();
				HMatrix hmat = new HMatrix();
				HMatrix oldRotation;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						P.set(j, matrixValues[i][j].getValueInUnit(1));
					}
					// Axes are directions, so only the rotation part is used: the old reference's
					// inverse rotation first, then the new reference's rotation.
					if (orientationReference != null
							&& !orientationReference.equals(getBaseSystem())) {
						oldRotation = orientationReference.getMatrixData(hmat);
						oldRotation.removeTranslation();
						hmat = oldRotation.invert();
						P = hmat.transform(P, P);
					}
					hmat = reference.getMatrixData(hmat);
					hmat.removeTranslation();
					P = hmat.transform(P, P);
					for (int j = 0; j < 3; j++) {
						matrixValues[i][j].setValueInUnitWithWidth(P.coord(j),
								1, precision);
					}
				}
				orientationReference = reference;
			}
		}
	}

	/**
	 * Called when a combo box, field, check box or radio button fires an
	 * action.
	 * 
	 * @param e
	 *            the e
	 */
	@Override
	protected void dialogAction(ActionEvent e) {
		Object source = e.getSource();
		if (source == positionTypeCombo) {
			removeAllEntityInfos();
			int sel = positionTypeCombo.getSelectedIndex();
			entityType = positionTypeCodes[sel];
			enableSnapForType(entityType);
		} else if (source == orientationTypeCombo) {
			removeAllEntityInfos();
			int sel = orientationTypeCombo.getSelectedIndex();
			entityType = orientationTypeCodes[sel];
			enableSnapForType(entityType);
		} else {
			if (getSelectedSystem() != null) {
				CoordinateSystem selected = getSelectedSystem();
				CoordSysWrapper wpr = (CoordSysWrapper) systemWrappers
						.get(selected);
				// Only the first edit of an unchanged system needs this; later edits already carry
				// the update action.
				if (wpr.action == actionNone) {
					applyFieldsTo(selected);
					setSelectedSystem(selected);
					systemWrappers.remove(selected);
					wpr.action = actionUpdate;
					systemWrappers.put(selected, wpr);
					refreshList(selected);
				}
			}
			getComboBoxes();
			boolean isAxis = true;
			for (int i = 0; i < 3; i++) {
				if (axisRadioButtons[i] == source) {
					isAxis = false;
					break;
				}
			}
			// Radio button clicks only change which row is editable, so field values are applied
			// only for other sources.
			if (isAxis) {
				applyFieldsTo(getSelectedSystem());
			}
		}
	}

	/**
	 * Called when a button is pressed.
	 * 
	 * @param buttonIndex
	 *            the button index
	 */
	@Override
	protected void buttonAction(int buttonIndex) {
		switch (buttonIndex) {
		case okButtonIndex:
			applyFieldsTo(getSelectedSystem());
			commitSystem((CoordinateSystem) null, true);
			close();
			break;
		case cancelButtonIndex:
			getEntityHighlights();
			close();
			break;
		case helpButtonIndex:
			getFrame().help();
			break;
		case newButtonIndex:
			loadIdMaps();
			break;
		case deleteButtonIndex:
			clearTypeHighlights();
			break;
		case activateButtonIndex:
			activateSelected();
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes the changes made in the dialog when the Cancel button is pressed.
	 */
	private void getEntityHighlights() {
		// Cancel undoes each change: new systems are removed, updated and deleted systems get
		// their originals back, and the active system is restored.
		CoordinateSystem cur_sys = getActiveSystem2();
		Enumeration list = systemWrappers.elements();
		while (list.hasMoreElements()) {
			CoordSysWrapper wpr = (CoordSysWrapper) list.nextElement();
			if (wpr.action == actionNew) {
				getVueCoordinateSystem().remove(wpr.system.getID());
				if (wpr.system.equals(cur_sys)) {
					getVueCoordinateSystem().setActiveSystem(defaultIndex);
				}
			} else if (wpr.action == actionUpdate
					|| wpr.action == actionDelete) {
				if (wpr.originalSystem != null) {
					getVueCoordinateSystem().add(wpr.originalSystem);
				}
			}
		}
		// The active id saved when the dialog opened is restored if anything changed it.
		if (getVueCoordinateSystem().getActiveSystem().getID() != activeSystemId) {
			getVueCoordinateSystem().setActiveSystem(activeSystemId);
		}
		systemWrappers.clear();
	}

	/**
	 * Commits a changed system to the coordinate system manager.
	 * 
	 * @param system
	 *            the system, may be null
	 * @param all
	 *            whether to clear the working copies afterwards
	 */
	private void commitSystem(CoordinateSystem system, boolean all) {
		if (system != null) {
			CoordSysWrapper wrapper = (CoordSysWrapper) systemWrappers
					.get(system);
			// Unchanged systems are not written back, so opening and pressing OK does not mark the
			// markup modified.
			if (wrapper != null && wrapper.action != actionNone) {
				getVueCoordinateSystem().add(system);
				markMarkupModified();
			}
		}
		// OK clears all working copies; further edits then find no wrapper and are ignored until
		// the next open.
		if (all) {
			systemWrappers.clear();
		}
	}

	/**
	 * Close dialog.
	 * 
	 */
	@Override
	public void close() {
		getEntityInfos();
		super.close();
	}

	/**
	 * Creates a new coordinate system when the New button is pressed.
	 */
	private void loadIdMaps() {
		int id = nextSystemId();
		String name = namePrefix + " " + Integer.toString(id);
		CoordinateSystem system = new CoordinateSystem(id, name);
		CoordSysWrapper wpr = new CoordSysWrapper(system, null, actionNew);
		systemWrappers.put(system, wpr);
		// The previous selection's fields are saved before they are overwritten with base-system
		// values for the new system.
		applyFieldsTo(getSelectedSystem());
		trihedronCheckBox.setSelected(true);
		setSelectedSystem(system);
		getTypeHighlights();
		applyFieldsTo(system);
		nameField.setText(name);
		populateRelativeTo(system);
		refreshList(system);
		getComboBoxes();
		nameField.requestFocus();
		nameField.selectAll();
		// A new system becomes active immediately.
		activateSelected();
	}

	/**
	 * Fills the entry fields with the base system's position and axes.
	 */
	private void getTypeHighlights() {
		int precision = getNumFractionalDigits();
		PAN_CtlPoint P = getBaseSystem().getPosition(null);
		int index;
		for (index = 0; index < 3; index++) {
			positionValues[index].setValueInUnit(P.coord(index), precision);
		}
		for (index = 0; index < 3; index++) {
			getBaseSystem().getAxis(index, P);
			for (int j = 0; j < 3; j++) {
				matrixValues[index][j].setValueInUnitWithWidth(P.coord(j),
						1, precision);
			}
		}
	}

	/**
	 * Deletes the selected system when the Delete button is pressed.
	 */
	private void clearTypeHighlights() {
		deleteSystem(getSelectedSystem());
	}

	/**
	 * Delete system.
	 * 
	 * @param system
	 *            the system to be deleted
	 */
	private void deleteSystem(CoordinateSystem system) {
		if (system == null || system.equals(getBaseSystem())) {
			return;
		}
		CoordSysWrapper wrapper = (CoordSysWrapper) systemWrappers.get(system);
		// The wrapper is re-added as deleted only if it existed before the dialog opened; a system
		// created in this session is simply forgotten.
		systemWrappers.remove(system);
		getVueCoordinateSystem().remove(system.getID());
		// The wrapper is fetched without a null check, so system must be a key in systemWrappers.
		if (wrapper.action != actionNew) {
			wrapper.action = actionDelete;
			systemWrappers.put(system, wrapper);
		}
		if (system.equals(getActiveSystem2())) {
			getVueCoordinateSystem().setActiveSystem(defaultIndex);
		}
		CoordinateSystem selected = getSelectedSystem();
		if (system.equals(selected)) {
			int selIndex = systemList.getSelectedIndex();
			// don't select 0-th element, ie.
			// the Base CoordSys.
			if (selIndex > 1) {
				systemList.setSelectedIndex(--selIndex);
				selected = ((CoordSysWrapper) systemList.getSelectedValue()).system;
			} else {
				selected = new CoordinateSystem(getBaseSystem());
			}
		}
		setSelectedSystem(selected);
		relativeToCombo.removeItem(system);
		labelCache.remove(wrapper);
		showSystem(selected);
		refreshList(selected);
		getComboBoxes();
	}

	/**
	 * Activate system selected.
	 * 
	 */
	private void activateSelected() {
		CoordinateSystem selected = getSelectedSystem();
		if (getVueCoordinateSystem().getActiveSystem().getID() != selected
				.getID()) {
			getVueCoordinateSystem().setActiveSystem(selected.getID());
			refreshList(selected);
			getComboBoxes();
		}
	}

	/**
	 * From the entry fields into the coordinate system structure.
	 * 
	 * @param system
	 *            the system
	 */
	private void applyFieldsTo(CoordinateSystem system) {
		if (system == null) {
			return;
		}
		CoordSysWrapper wrapper = (CoordSysWrapper) systemWrappers.get(system);
		// Deleted systems and systems no longer tracked by the dialog are left untouched.
		if (wrapper == null || wrapper.action == actionDelete) {
			return;
		}
		boolean changed = false;
		int units = getModelUnit();
		PAN_CtlPoint P = new PAN_CtlPoint();
		
		for (int i = 0; i < 3; ++i) {
			// Invalid input is reset to its last valid value before being read, so a bad field
			// never reaches the system.
			if (!positionValues[i].isInputValid())
				positionValues[i].resetInput();
			P.set(i, positionValues[i].getValueInUnit(units));
		}
		if (positionReference != null
				&& !positionReference.equals(getBaseSystem())) {
			P = CoordinateSystem.getCoordinate(P, positionReference, P, null);
		}
		PAN_CtlPoint P2 = new PAN_CtlPoint();
		PAN_CtlPoint V = system.getPosition(P2);
		if (!V.equals(P)) {
			system.setPosition(P);
			changed = true;
		}
		// The selected axis is normalized and the other two rebuilt before the matrix is read,
		// keeping the three axes orthonormal.
		alignAxes((PAN_CtlPoint) null);
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				if (!matrixValues[i][j].isInputValid())
					matrixValues[i][j].resetInput();
				P.set(j, matrixValues[i][j].getValueInUnit(1));
			}
			if (orientationReference != null
					&& !orientationReference.equals(getBaseSystem())) {
				HMatrix mk = orientationReference.getMatrixData(null);
				mk.removeTranslation();
				P = mk.invert().transform(P, P);
			}
			V = system.getAxis(i, P2);
			if (!V.equals(P)) {
				system.setAxis(i, P);
				changed = true;
			}
		}
		if (system.isTrihedronDisplayed() != trihedronCheckBox.isSelected()) {
			system.displayTrihedron(trihedronCheckBox.isSelected());
			changed = true;
		}
		/**
		 * Now commit the changes to the cs objects in systemWrappers, and to
		 * the actual ones in the app.
		 */
		if (changed && wrapper.action != actionNew) {
			systemWrappers.remove(system);
			wrapper.action = actionUpdate;
			systemWrappers.put(system, wrapper);
		}
		wrapper.system = system;
		commitSystem(system, false);
	}

	/**
	 * Resets the dialog before starting a new session.
	 * 
	 */
	@Override
	public void reset() {
		getVueCoordinateSystem().setActiveSystem(defaultIndex);
		showSystem(getBaseSystem());
		getComboBoxes();
	}

	/**
	 * Gets the current entity type.
	 * 
	 * @return the current entity type
	 */
	@Override
	public short getCurrentEntityType() {
		return entityType;
	}

	/**
	 * Called when the coordinate system manager changes systems.
	 * 
	 */
	@Override
	public void onCoordinateSystemChanged() {
		systemList.invalidate();
		systemList.validate();
		systemList.repaint();
	}

	/**
	 * Adds a new entity information object to the list and fills the fields
	 * of the current tab from it.
	 * 
	 * @param entityInfo
	 *            the information to be added
	 * @param highlight
	 *            the highlight
	 * 
	 * @return the value returned by the superclass
	 */
	@Override
	protected int addEntityInfo(EntityInfo entityInfo, boolean highlight) {
		// Type 1 uses the raw hit point rather than the snapped point.
		PAN_CtlPoint P = getCurrentEntityType() == 1 ? entityInfo
				.getHitPoint() : entityInfo.getSnapPoint();
		// Vertex-pair mode (10) keeps 2 picks and three-vertex mode (11) keeps 3; once the limit
		// is reached the earlier picks are dropped so a new set begins.
		int maxEntityCount = 1;
		if (entityType == 10) {
			maxEntityCount = 2;
		} else if (entityType == 11) {
			maxEntityCount = 3;
		}
		if (getEntityCount() >= maxEntityCount) {
			removeAllEntityInfos();
		}
		int count = super.addEntityInfo(entityInfo, highlight);
		draw(getPerformer().getClientArea().getGraphics());
		if (P != null) {
			if (getSelectedSystem() != null) {
				CoordinateSystem selected = getSelectedSystem();
				CoordSysWrapper wpr = (CoordSysWrapper) systemWrappers
						.get(selected);
				if (wpr.action == actionNone) {
					setSelectedSystem(selected);
					systemWrappers.remove(selected);
					wpr.action = actionUpdate;
					systemWrappers.put(selected, wpr);
				}
			}
			setCurrentUnit(1, getMeasurementUnits());
			int precision = getNumFractionalDigits();
			int modelUnits = getModelUnit();
			CoordSysWrapper selectedWrapper = (CoordSysWrapper) relativeToCombo
					.getCSelectedItem();
			CoordinateSystem reference = null;
			if (selectedWrapper != null) {
				if (selectedWrapper.system.equals(getBaseSystem())) {
					reference = null;
				} else {
					reference = selectedWrapper.system;
				}
			}
			Component current = tabs.getSelectedComponent();
			if (current == positionPanel) {
				// A null reference means the base system, where model coordinates are used as they
				// are.
				if (reference != null) {
					P = CoordinateSystem.getCoordinate(P, null, P, reference);
				}
				for (int i = 0; i < 3; i++) {
					positionValues[i].setValueInUnitWithWidth(P.coord(i),
							modelUnits, precision);
					positionUnitLabels[i]
							.setText(getTypeMapping(getMeasurementUnits()));
				}
			} else if (current == orientationPanel) {
				P = pointFromEntity(entityInfo, count);
				if (P == null) {
					return count;
				}
				if (reference != null) {
					HMatrix transform = reference.getMatrixData(null);
					transform.removeTranslation();
					P = transform.transform(P, P);
				}
				// The direction becomes the selected axis and the two others are rebuilt around
				// it.
				alignAxes(P);
			}
			// The updated fields are written back into the working copy at once.
			applyFieldsTo(getSelectedSystem());
		}
		return count;
	}

	/**
	 * Sets the selected axis to the given direction (or to its normalized
	 * field values when null) and derives the two other axes from it.
	 * 
	 * @param P
	 *            the direction, may be null
	 */
	private void alignAxes(PAN_CtlPoint P) {
		int precision = getNumFractionalDigits();
		int i;
		for (i = 0; i < 3; i++) {
			if (axisRadioButtons[i].isSelected()) {
				break;
			}
		}
		// If no axis radio button is selected, i is 3 and nextAxis/previousAxis become 4 and 2; the
		// code below then relies on P being non-null and on i staying within 0..2.
		if (i < 3) {
			if (P == null) {
				P = new PAN_CtlPoint(matrixValues[i][0].getValueInUnit(1),
						matrixValues[i][1].getValueInUnit(1),
						matrixValues[i][2].getValueInUnit(1));
			}
			P.normalize();
			for (int k = 0; k < 3; k++) {
				// Components below 0.0001 are snapped to zero so near-axis directions do not show
				// tiny residues in the fields.
				if (Math.abs(P.coord(k)) < 0.0001) {
					P.set(k, 0.0);
				}
				matrixValues[i][k].setValueInUnitWithWidth(P.coord(k),
						1, precision);
			}
		}
		// With P still null there is no direction to derive the other two axes from, so the fields
		// are left as they are.
		if (P == null) {
			return;
		}
		// nextAxis and previousAxis follow and precede i cyclically; e.g. i = 0 gives nextAxis = 1,
		// previousAxis = 2 and i = 2 gives nextAxis = 0, previousAxis = 1.
		int nextAxis = (i == 2) ? 0 : (i + 1);
		int previousAxis = (i == 0) ? 2 : (i - 1);
		PAN_CtlPoint axis1 = new PAN_CtlPoint();
		// drop the smallest component and swap the other two to get a
		// perpendicular axis
		if ((Math.abs(P.x) <= Math.abs(P.y))
				&& (Math.abs(P.x) <= Math.abs(P.z))) {
			// The smallest component is dropped and the other two are swapped with one sign
			// flipped, so the dot product with P is zero; e.g. P = (0.1, 0.6, 0.8) gives axis1 =
			// (0, -0.8, 0.6).
			axis1.setPoint(0.0, -P.z, P.y);
		} else if ((Math.abs(P.z) <= Math.abs(P.x))
				&& (Math.abs(P.z) <= Math.abs(P.y))) {
			axis1.setPoint(-P.y, P.x, 0.0);
		} else {
			axis1.setPoint(-P.z, 0.0, P.x);
		}
		axis1.normalize();
		for (int k = 0; k < 3; k++) {
			matrixValues[nextAxis][k].setValueInUnitWithWidth(axis1.coord(k),
					1, precision);
		}
		// P and axis1 are unit length and perpendicular, so their cross product is already a unit
		// vector and needs no normalization.
		PAN_CtlPoint axis2 = P.cross(axis1);
		for (int k = 0; k < 3; k++) {
			matrixValues[previousAxis][k].setValueInUnitWithWidth(axis2.coord(k),
					1, precision);
		}
	}

	/**
	 * Computes a normalized direction from the picked entity: a face normal,
	 * an edge tangent, or the direction defined by two or three vertices.
	 * 
	 * @param entityInfo
	 *            the info
	 * @param count
	 *            the number of picked entities
	 * 
	 * @return the direction, or null if none can be computed
	 */
	private PAN_CtlPoint pointFromEntity(EntityInfo entityInfo, int count) {
		if (entityInfo == null || entityInfo.getEntity() == null) {
			return null;
		}
		PAN_CtlPoint P = null;
		try {
			switch (entityInfo.getEntity().getType()) {
			case 7:
				P = entityInfo.getNormal();
				break;
			case 8:
				P = entityInfo.getTangent();
				if (P == null) {
					VueEntity edge = entityInfo.getEntity();
					VueEdgeInfo einfo = (VueEdgeInfo) edge.getEntityInfo();
					HMatrix transform = edge.getEntityTransform()
							.getCompleteTransform(null);
					int shape = einfo.getShape();
					// Without a tangent, a direction is built only for edge shape 2, from its
					// transformed start point to its end point; other shapes yield null.
					if (shape == 2) {
						PAN_CtlPoint st = einfo.getStartPoint(null);
						PAN_CtlPoint et = einfo.getEndPoint(null);
						P = transform.transform(et, et)
								.offset(transform.transform(st, st))
								.normalize();
					}
				}
				break;
			case 9:
				// Two-vertex mode needs both picks; the direction runs from the first picked
				// vertex to the second.
				if ((entityType == 10) && (count > 1)) {
					PAN_CtlPoint P1 = getEntityInfo(0).getSnapPoint();
					PAN_CtlPoint P2 = getEntityInfo(1).getSnapPoint();
					P = new PAN_CtlPoint(P2);
					P = P.offset(P1);
				} else if ((entityType == 11) && (count > 2)) {
					PAN_CtlPoint P1 = getEntityInfo(0).getSnapPoint();
					PAN_CtlPoint P2 = getEntityInfo(1).getSnapPoint();
					PAN_CtlPoint P3 = getEntityInfo(2).getSnapPoint();
					PAN_CtlPoint V1 = new PAN_CtlPoint(P2);
					V1 = V1.offset(P1);
					PAN_CtlPoint V2 = new PAN_CtlPoint(P3);
					V2 = V2.offset(P2);
					P = V1.cross(V2);
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			Messages.msg("Exception  while updating coordinate system.", ex);
		}
		if (P != null) {
			P.normalize();
		}
		return P;
	}

	/**
	 * Enables snapping for the given entity type.
	 * 
	 * @param type
	 *            the type
	 * 
	 * @return the result of the superclass
	 */
	@Override
	protected boolean enableSnapForType(short type) {
		int flags = 0;
		// Type 1 gets flag 2 and type 4 flag 1; all other types get no flags.
		if (type == 1) {
			flags = 2;
		} else if (type == 4) {
			flags = 1;
		}
		return super.setSnapForType(type, true, (byte) flags, type == 1 ? 1 : 0);
	}

	/**
	 * Creates the dialog components.
	 */
	protected void getTypeMappings() {
		systemList = GUIFactory.createList();
		systemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		systemList.addListSelectionListener(this);
		systemList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (Util.isLeftButtonPressed(e) && (e.getClickCount() == 2)) {
					CoordSysWrapper selected = (CoordSysWrapper) systemList
							.getSelectedValue();
					if (selected != null) {
						getVueCoordinateSystem().setActiveSystem(
								selected.system.getID());
						refreshList(selected.system);
						getComboBoxes();
						getActionButton(activateButtonIndex).setEnabled(
								!readOnly2);
					}
				}
			}
		});
		CListCellRenderer cellRenderer = new CListCellRenderer() {
			private Font labelFont = null;
			private Font selectedLabelFont = null;

			@Override
			public CComponent getListCellRendererComponent(CList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				CLabel label = null;
				if (value != null) {
					Object cached = labelCache.get(value);
					if (cached instanceof CLabel) {
						label = (CLabel) cached;
					}
				}
				if (label == null) {
					label = GUIFactory.createLabel();
					// Labels are cached per wrapper so each row reuses its label; deleteSystem
					// removes the entry for a deleted wrapper.
					labelCache.put(value, label);
				}
				label.setText(value == null ? "" : value.toString());
				if (isSelected) {
					label.setOpaque(true);
					label.setBackground(list.getSelectionBackground());
					label.setForeground(list.getSelectionForeground());
				} else {
					label.setBackground(list.getBackground());
					label.setForeground(list.getForeground());
				}
				CoordinateSystem activeSystem = getActiveSystem2();
				if (activeSystem != null
						&& activeSystem
								.equals(((CoordSysWrapper) value).system)) {
					if (selectedLabelFont == null) {
						selectedLabelFont = deriveLabelFont(label, nameField,
								Font.BOLD);
					}
					label.setFont(selectedLabelFont);
				} else {
					if (labelFont == null) {
						labelFont = deriveLabelFont(label, nameField, Font.PLAIN);
					}
					label.setFont(labelFont);
				}
				label.setEnabled(list.isEnabled());
				return label;
			}
		};
		systemList.setCellRenderer(cellRenderer);
		nameField = GUIFactory.createTextField();
		nameField.addTextListener(this);
		nameLabel = buildLabel("NAME");
		trihedronCheckBox = GUIFactory.createCheckBox();
		String label = Resources.loadDialogString("DISPLAY_TRIHEDRON");
		if (label == null) {
			label = "Display Trihedron";
		}
		trihedronCheckBox.setText(label);
		trihedronCheckBox.addActionListener(this);
		tabs = GUIFactory.createTabbedPane();
		positionPanel = GUIFactory.createPanel();
		positionPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8,
				8)));
		positionTypeCombo = GUIFactory.createComboBox();
		positionTypeCombo.addActionListener(this);
		positionApplyButton = buildButton("APPLY");
		positionApplyButton.addActionListener(this);
		int unit = getModelUnit();
		for (int i = 0; i < 3; i++) {
			positionAxisLabels[i] = buildLabel(axisLabels[i]);
			positionUnitLabels[i] = GUIFactory.createLabel(getTypeMapping(getMeasurementUnits()));
			positionFields[i] = GUIFactory.createTextField();
			positionFields[i].addActionListener(this);
			positionFields[i].addTextListener(this);
			// Position fields are length values in model units; the matrix fields below use mode 0
			// and hold plain unitless numbers.
			positionValues[i] = new TextFieldUnit(positionFields[i],
					1, getNumIntegralDigits(),
					getNumFractionalDigits(), unit);
			getUnitBroadCaster().addListener(positionValues[i]);
			positionValues[i].setSupportedUnits(getSupportedUnits());
		}
		orientationPanel = GUIFactory.createPanel();
		orientationPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8,
				8, 8)));
		orientationTypeCombo = GUIFactory.createComboBox();
		orientationTypeCombo.addActionListener(this);
		orientationApplyButton = buildButton("APPLY");
		orientationApplyButton.addActionListener(this);
		axisButtonGroup = GUIFactory.createButtonGroup();
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 3; k++) {
				matrixLabels[i][k] = buildLabel(axisLabels[k]);
				matrixFields[i][k] = GUIFactory.createTextField();
				matrixFields[i][k].addActionListener(this);
				matrixFields[i][k].addTextListener(this);
				matrixValues[i][k] = new TextFieldUnit(matrixFields[i][k],
						0, getNumIntegralDigits(),
						getNumFractionalDigits());
				getUnitBroadCaster().addListener(matrixValues[i][k]);
				matrixValues[i][k].setSupportedUnits(getSupportedUnits());
			}
			axisRadioButtons[i] = buildRadioButton(axisKeys[i], axisButtonGroup,
					null);
			axisRadioButtons[i].addActionListener(this);
		}
		relativeToCombo = GUIFactory.createComboBox();
		relativeToCombo.addItemListener(this);
	}

	private Font deriveLabelFont(CComponent primary, CComponent fallback, int type) {
		Font f = primary.getFont();
		if (f == null)
			f = fallback.getFont();
		if (f == null)
			return new Font("Serif", type, 12);

		return f.deriveFont(type);
	}

	/**
	 * Build the dialog UI.
	 * 
	 */
	@Override
	protected void buildDialog() {
		super.buildDialog();
		CPanel coordPanel = GUIFactory.createPanel(new BorderLayout());
		coordPanel.setBorder(null);
		tabs.addChangeListener(this);
		buildPositionTab();
		tabs.add(positionPanel);
		tabs.setTitleAt(0, getResource("POSITION"));
		buildOrientationTab();
		tabs.add(orientationPanel);
		tabs.setTitleAt(1, getResource("ORIENTATION"));
		CPanel coordProps = GUIFactory.createPanel(new BorderLayout(10, 10));
		coordProps.setBorder(null);
		coordProps.add(nameLabel, BorderLayout.LINE_START);
		coordProps.add(nameField, BorderLayout.CENTER);
		CPanel userCoordPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
		userCoordPanel.setBorder(GUIFactory.createTitledBorder(
				getResource("PROPS")));
		userCoordPanel.add(coordProps, BorderLayout.PAGE_START);
		userCoordPanel.add(tabs, BorderLayout.CENTER);
		CPanel propsPanel = GUIFactory.createPanel(new BorderLayout());
		propsPanel.setBorder(null);
		CPanel relToPanel = GUIFactory.createPanel(new GridLayout());
		relToPanel.setBorder(GUIFactory.createTitledBorder(
				getResource("RELATIVE_TO")));
		relToPanel.add(relativeToCombo);
		propsPanel.add(relToPanel, BorderLayout.CENTER);
		propsPanel.add(trihedronCheckBox, BorderLayout.PAGE_END);
		userCoordPanel.add(propsPanel, BorderLayout.PAGE_END);
		CScrollPane sysScroll = GUIFactory.createScrollPane(systemList);
		sysScroll.setPreferredSize(new Dimension(150, 75));
		CPanel sysPanel = GUIFactory.createPanel(new GridLayout());
		sysPanel.setBorder(GUIFactory.createTitledBorder(
				getResource("COORDINATE_SYSTEMS")));
		sysPanel.add(sysScroll);
		coordPanel.add(sysPanel, BorderLayout.PAGE_START);
		coordPanel.add(userCoordPanel, BorderLayout.CENTER);
		addToCenter(coordPanel);
	}

	/**
	 * Builds the positioning UI.
	 * 
	 */
	private void buildPositionTab() {
		positionPanel.setLayout(new BorderLayout(5, 5));
		CPanel positionMenu = GUIFactory.createPanel(new BorderLayout(10, 10));
		positionMenu.setBorder(null);
		positionTypeCombo.addItem(getResource("XYZ_COORDINATES"));
		positionTypeCombo.addItem(getResource("VERTEX"));
		positionTypeCombo.addItem(getResource("EDGE"));
		positionTypeCombo.addItem(getResource("MIDEDGE"));
		positionTypeCombo.addItem(getResource("ARC_CENTER"));
		positionTypeCombo.addItem(getResource("FACE"));
		positionMenu.add(buildLabel("DEFINE_FROM"), BorderLayout.LINE_START);
		positionMenu.add(positionTypeCombo, BorderLayout.CENTER);
		positionMenu.add(positionApplyButton, BorderLayout.LINE_END);
		positionPanel.add(positionMenu, BorderLayout.PAGE_START);
		CPanel positionGrid = GUIFactory.createPanel(new GridLayout(3, 0, 5, 5));
		positionGrid.setBorder(null);
		for (int i = 0; i < 3; i++) {
			CPanel entryPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
			entryPanel.setBorder(null);
			entryPanel.add(positionAxisLabels[i], BorderLayout.LINE_START);
			entryPanel.add(positionFields[i], BorderLayout.CENTER);
			entryPanel.add(positionUnitLabels[i], BorderLayout.LINE_END);
			positionGrid.add(entryPanel);
		}
		positionPanel.add(positionGrid, BorderLayout.CENTER);
	}

	/**
	 * Builds the orientation UI.
	 * 
	 */
	private void buildOrientationTab() {
		orientationPanel.setLayout(new BorderLayout(5, 5));
		CPanel orientationMenu = GUIFactory
				.createPanel(new BorderLayout(10, 10));
		orientationMenu.setBorder(null);
		orientationTypeCombo.addItem(getResource("XYZ_COORDINATES"));
		orientationTypeCombo.addItem(getResource("EDGE_TANGENT"));
		orientationTypeCombo.addItem(getResource("FACE_NORMAL"));
		orientationTypeCombo.addItem(getResource("TWVERTICES"));
		orientationTypeCombo.addItem(getResource("THVERTICES"));
		orientationMenu.add(buildLabel("DEFINE_FROM"), BorderLayout.LINE_START);
		orientationMenu.add(orientationTypeCombo, BorderLayout.CENTER);
		orientationMenu.add(orientationApplyButton, BorderLayout.LINE_END);
		orientationPanel.add(orientationMenu, BorderLayout.PAGE_START);
		CPanel orientationGrid = GUIFactory.createPanel(new GridLayout(0, 4, 5,
				5));
		orientationGrid.setBorder(null);
		for (int i = 0; i < 3; i++) {
			orientationGrid.add(axisRadioButtons[i]);
			for (int k = 0; k < 3; k++) {
				CPanel entryPanel = GUIFactory
						.createPanel(new BorderLayout(5, 5));
				entryPanel.setBorder(null);
				entryPanel.add(matrixLabels[i][k], BorderLayout.LINE_START);
				entryPanel.add(matrixFields[i][k], BorderLayout.CENTER);
				orientationGrid.add(entryPanel);
			}
		}
		orientationPanel.add(orientationGrid, BorderLayout.CENTER);
	}

	/**
	 * Executed when the active tab in the tabbed pane is changed.
	 * 
	 * @param e
	 *            the event
	 */
	@Override
	public void stateChanged(EventObject e) {
		Component current = tabs.getSelectedComponent();
		// Changing tabs drops picked entities and resets the pick types, since picks for one tab
		// do not apply to the other.
		getEntityInfos();
		if (current == positionPanel) {
			relativeToCombo.setSelectedItem(positionReference);
		} else if (current == orientationPanel) {
			relativeToCombo.setSelectedItem(orientationReference);
		}
	}

	/**
	 * This dialog shows no measured value.
	 * 
	 * @param value
	 *            the value
	 */
	@Override
	protected void applyScale(double value) {
	}

	/**
	 * Gets the entity type name.
	 * 
	 * @param entityType
	 *            the {@code VueEntity} type
	 * 
	 * @return the entity type name
	 */
	@Override
	protected String getEntityTypeName(short entityType) {
		if (entityType == -1) {
			return "NONE";
		}
		return super.getEntityTypeName(entityType);
	}

	/**
	 * Get the unit label shown next to the position fields.
	 * 
	 * @param unitId
	 *            the unit id
	 * 
	 * @return the unit label
	 */
	private String getTypeMapping(int unitId) {
		// Unit id 16 stands for the model unit; ids out of range fall back to entry 1.
		if (unitId == 16) {
			unitId = getModelUnit();
		}
		String label;
		if (unitId >= 0 && unitId < Constants.UNITS[1].length) {
			label = Constants.UNITS[1][unitId];
		} else {
			label = Constants.UNITS[1][1];
		}
		return " (" + getResource("UNIT_" + label) + ") ";
	}

	/**
	 * Populate the relative to dropdown.
	 * 
	 * @param ignoreSys
	 *            the ignore sys
	 */
	private void populateRelativeTo(CoordinateSystem ignoreSys) {
		try {
			Enumeration list = systemWrappers.elements();
			relativeToCombo.removeAllItems();
			// The base system (id 0) may only be relative to itself, so the dropdown then holds
			// just its own wrapper and nothing else.
			if ((ignoreSys != null) && ignoreSys.getID() == 0) {
				// This looks the wrapper up by the system object, so it is found only if ignoreSys
				// is a key of systemWrappers; otherwise null is added.
				relativeToCombo.addItem(systemWrappers.get(ignoreSys));
				return;
			}
			Vector sortList = new Vector();
			while (list.hasMoreElements()) {
				CoordSysWrapper wrapper = (CoordSysWrapper) list.nextElement();
				if (wrapper.action == actionDelete
						|| (ignoreSys != null && wrapper.system
								.equals(ignoreSys))) {
					continue;
				}
				sortList.addElement(wrapper);
			}
			// The Hashtable enumerates in no fixed order, so the entries are sorted by id before
			// they are shown.
			Util.sort(sortList, "QuickSort", sortList.size());
			for (int i = 0; i < sortList.size(); i++) {
				relativeToCombo.addItem(sortList.elementAt(i));
			}
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Refresh list.
	 * 
	 * @param select
	 *            the select
	 */
	private void refreshList(CoordinateSystem select) {
		try {
			Enumeration list = systemWrappers.elements();
			Vector sortList = new Vector();
			CoordSysWrapper current = null;
			while (list.hasMoreElements()) {
				CoordSysWrapper wrapper = (CoordSysWrapper) list.nextElement();
				// Systems marked deleted stay in systemWrappers so Cancel can restore them, but
				// they must not appear in the list.
				if (wrapper.action == actionDelete) {
					continue;
				}
				sortList.addElement(wrapper);
			}
			Util.sort(sortList, "QuickSort", sortList.size());
			systemList.setListData(sortList);
			current = (select == null) ? null
					: (CoordSysWrapper) systemWrappers.get(select);
			if (current != null) {
				systemList.setSelectedValue(current, true);
			}
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Show current coordinate system values.
	 * 
	 * @param system
	 *            the system
	 */
	private void showSystem(CoordinateSystem system) {
		try {
			if (system == null) {
				system = getBaseSystem();
			}
			if (!nameField.getText().equals(system.getName())) {
				nameField.setText(system.getName());
			}
			int precision = getNumFractionalDigits();
			int modelUnits = getModelUnit();
			PAN_CtlPoint P = system.getPosition(null);
			if (positionReference != null
					&& !positionReference.equals(getBaseSystem())) {
				P = CoordinateSystem.getCoordinate(P, null, P,
						positionReference);
			}
			for (int i = 0; i < 3; ++i) {
				positionValues[i].setValueInUnitWithWidth(P.coord(i),
						modelUnits, precision);
				positionUnitLabels[i]
						.setText(getTypeMapping(getMeasurementUnits()));
			}
			for (int i = 0; i < 3; ++i) {
				system.getAxis(i, P);
				if (orientationReference != null
						&& !orientationReference.equals(getBaseSystem())) {
					HMatrix mk = orientationReference.getMatrixData(null);
					mk.removeTranslation();
					P = mk.transform(P, P);
				}
				P.normalize();
				for (int j = 0; j < 3; ++j) {
					matrixValues[i][j].setValueInUnitWithWidth(P.coord(j),
							1, precision);
				}
			}
			CoordSysWrapper wrapper = (CoordSysWrapper) systemWrappers
					.get(system);
			if (wrapper != null) {
				systemList.setSelectedValue(wrapper, true);
			}
			axisRadioButtons[0].setSelected(true);
			trihedronCheckBox.setSelected(system.isTrihedronDisplayed());
			relativeToCombo.setSelectedItem(getBaseSystem());
			nameField.requestFocus();
		} catch (Exception ex) {
			Messages.msg("Exception while updating coordinate system.", ex);
		}
	}

	/**
	 * Get next id from systemWrappers.
	 * 
	 * @return the id
	 */
	private int nextSystemId() {
		int id = 0;
		Enumeration list = systemWrappers.keys();
		while (list.hasMoreElements()) {
			// Ids include deleted systems still held in the map, so a new id never reuses one that
			// Cancel could restore; with only the base system (id 0) the result is 1.
			int i = ((CoordinateSystem) list.nextElement()).getID();
			if (i > id) {
				id = i;
			}
		}
		id++;
		return id;
	}

	/**
	 * Gets the selected system.
	 * 
	 * @return the selected system
	 */
	public CoordinateSystem getSelectedSystem() {
		// Before anything is selected, a copy of the base system stands in so callers never get
		// null; being a copy, it is not a key in systemWrappers.
		if (selectedSystem == null) {
			selectedSystem = new CoordinateSystem(getBaseSystem());
		}
		return selectedSystem;
	}

	/**
	 * Sets the selected system.
	 * 
	 * @param selectedSystem
	 *            the new selected system
	 */
	private void setSelectedSystem(CoordinateSystem selectedSystem) {
		this.selectedSystem = selectedSystem;
	}

	/**
	 * Encapsulate a coordinate system for storage inside the dialog, and basic
	 * list handling.
	 * 
	 */
	class CoordSysWrapper implements Compatible {
		
		/** The copy of the coordinate system. */
		CoordinateSystem system;
		/** The original system; null if is just created. */
		CoordinateSystem originalSystem;
		/** The action. */
		Object action;

		/**
		 * Instantiates a new coord sys wrapper.
		 * 
		 * @param system
		 *            the system
		 * @param originalSystem
		 *            the original system
		 * @param action
		 *            the action
		 */
		public CoordSysWrapper(CoordinateSystem system,
				CoordinateSystem originalSystem, Object action) {
			// Each wrapper pairs the working copy edited by the dialog with the system it was
			// copied from, so Cancel can put the original back; originalSystem is null for systems
			// created with New, which Cancel removes instead of restoring.
			this.system = system;
			this.originalSystem = originalSystem;
			this.action = action;
		}

		/**
		 * Compares this object to the specified object by system id.
		 * 
		 * @param other
		 *            the other system's wrapper
		 * 
		 * @return true if this system's id is not greater than the other's
		 */
		@Override
		public boolean isCompatibleWith(Compatible other) {
			// Used as the ordering test for Util.sort, so lists show systems by ascending id;
			// equal ids compare as compatible both ways.
			return this.system.getID() <= ((CoordSysWrapper) other).system
					.getID();
		}

		/**
		 * Returns a string representation of the object.
		 * 
		 * @return the object's string representation
		 */
		@Override
		public String toString() {
			return system.toString();
		}
	}

	
	private VueCoordinateSystem getVueCoordinateSystem() {
		return getVue3DController().getCoordinateSystem();
	}
	
	private CoordinateSystem getActiveSystem2() {
		return getVueCoordinateSystem().getActiveSystem();
	}
	
	private CoordinateSystem getBaseSystem() {
		return getVue3DController().getCoordinateSystem().get(0);
	}
	
	private void markMarkupModified() {
		if (getPerformer().isMarkupModeEnabled() && getPerformer().getMarkupBean() != null)
			getPerformer().getMarkupBean().getActiveMarkup().setModified(true);
	}
	
    private int getMeasurementUnits() {
        return getFrame().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
    }
}
