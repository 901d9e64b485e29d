/*
 * Menu action that opens or closes a transparency dialog and reads and writes the transparency
 * attribute of the selection, or of the root entity when nothing is selected. The value the dialog
 * works with is the complement of the stored attribute: getTransparency returns one minus it, and
 * setTransparency stores one minus its argument. The dialog is created lazily and refreshed from
 * the model on selection and transparency changes while visible. onDialogClosing drops it, so the
 * next open builds a new one.
 */
package com.melsanor.smaction;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.SMVueTransparencyDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Action class to handle "Transparency..." menu option
 */
public final class SMActionTransparency extends VueActionMultiMenu {
	// Constants

	private static final String MENU_NAME = "SMVIEW_TRANSPARENCY";

	// Members

    private SMVueTransparencyDialog dialog;

    // Constructors

	/**
	 * Public default constructor
	 */
	public SMActionTransparency() {
		super(MENU_NAME);
		setCheckboxes(true);
		setItemView((byte) 0, 3);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	// Implementation

	public double getTransparency() {
		VueEntity[] entities = getPerformer().getController().get3DController().getSelector().get();
		if (entities == null) {
			entities = new VueEntity[] {getPerformer().getController().get3DController().getVueEntity()};
		}

		// Only the first entity with an effective attribute counts: an attribute of 0.25 yields
		// 0.75, and 0 comes back when no entity has one.
		for (int i = 0; i < entities.length; i++) {
			Double transparency = (Double) entities[i].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
			if (transparency != null)
				return 1 - transparency.doubleValue();
		}

		return 0;
	}

	public void setTransparency(double value) {
		VueEntity[] entities = getPerformer().getController().get3DController().getSelector().get();
		if (entities == null) {
			entities = new VueEntity[] {getPerformer().getController().get3DController().getVueEntity()};
		}

		// Every target entity gets the same user attribute, so a value of 0.75 is stored as 0.25.
		for (int i = 0; i < entities.length; i++) {
			entities[i].getEntityAttributes().setUserAttribute(
				VueEntityAttributes.ATTRIB_TRANSPARENCY,
				new Double(1 - value));
		}
	}

    /**
     * Returns the dialog. This method can be used to determine if the dialog has already been instantiated.
     * @return <CODE>SMVueTransparencyDialog</CODE>
     */
    protected SMVueTransparencyDialog getDialog() {
        return dialog;
    }
    /**
     * Sets the dialog.
     * @param dialog <CODE>SMVueTransparencyDialog</CODE>
     */
    protected void setDialog(SMVueTransparencyDialog dialog) {
        this.dialog = dialog;
    }
    public void displayTransparencyDialog() {
        if (getDialog() == null) {
            setDialog(new SMVueTransparencyDialog(getFrame(), this));
   			addDialogListener(getDialog());
        }
		// The value is refreshed before each show, so a reused dialog shows the current model
		// value.
		getDialog().setTransparency(getTransparency());
        getDialog().show();
    }
    public void clearTransparencyDialog() {
		SMVueTransparencyDialog dialog = getDialog();
        if (dialog != null) {
            dialog.close();
        }
    }

    protected void onDialogClosing() {
		setChoice(0, false);
        setDialog((SMVueTransparencyDialog) null);
    }

	public void choiceAction(int index) {
		if (getDialog() != null && getDialog().isShowing()) {
			clearTransparencyDialog();
		} else {
			displayTransparencyDialog();
		}
	}

	public void onFileEvent(VueEvent file) {
		switch (file.getEvent()) {
			case 1:
			case 18:
				clearTransparencyDialog();
				setEnabledByCurrentState();
				break;
			case 6:
			case 19:
				clearTransparencyDialog();
				setEnabled(false);
				break;
			default:
				break;
		}
	}

	public void onModelEvent(VueModelEvent mvent) {
		// && binds tighter than ||, so this matches type 9, or type 5 for the transparency
		// attribute, and only while the dialog is visible. Events matched here do not reach the
		// base class handler.
		if ((mvent.getType() == 9
			|| mvent.getType() == 5
			&& mvent.getArgument() == VueEntityAttributes.ATTRIB_TRANSPARENCY)
			&& getDialog() != null && getDialog().isShowing()) {
			getDialog().setTransparency(getTransparency());
		} else {
			super.onModelEvent(mvent);
		}
	}

}
