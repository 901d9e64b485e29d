/*
 * Menu action that opens and toggles the transform dialog, resets or rebuilds entity transforms,
 * and turns arrow keys into camera pans and rotations. Menu choices arrive in choiceAction, which
 * shows or closes a single lazily created dialog and keeps the Apply check marks in step. The
 * dialog reference is the shared state; onDialogClosing clears it so the next show builds a new
 * one. When this side controls a collaboration session, open and close are broadcast as
 * DialogState commands 0 and 1 for dialog index 3. handleRemoteDialogState replays those same
 * commands from peers in read-only form.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueTransformDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Action class to handle "Transform..." menu option
 */
public final class SMActionTransform extends VueActionMultiMenu implements KeyListener {
	// Constants

	private static final String MENU_NAME = "SMVIEW_TRANSFORM";

	CIcon icon = null;

	/**
	 * Labels of the choices
	 */
	private static final String[] choiceLabels = {"Apply", "Reset selected", "ResetAll", "ApplyWithIcon"};

	/**
	 * Keys to the choices
	 */
	private static final String[] choiceLabelKeys = {
		"SMVIEW_APPLY_TRANSF", "SMVIEW_RESET_TRANSF", "SMVIEW_RESETALL_TRANSF", "SMVIEW_APPLY_TRANSF_ICON"
	};

	/**
	 * Indices into choiceLabels and choiceLabelKeys that pass straight to setCheckbox,
	 * setEnabledChoice and setChoiceCheckState, so reordering the arrays changes which item each
	 * constant names.
	 */
	public static final int CHOICE_APPLY = 0;
	public static final int CHOICE_RESET_SELECTED = 1;
	public static final int CHOICE_RESET_ALL = 2;
	public static final int CHOICE_APPLY_WITH_ICON = 3;
	public static final int CHOICE_NONE = -1;

	// Members

    private SMVueTransformDialog dialog;

    // Constructors

	/**
	 * Public default constructor
	 */
	public SMActionTransform() {
		super(MENU_NAME, null, "SMVIEW_TRANSFORM", choiceLabelKeys, choiceLabels);

		// Only Apply and ApplyWithIcon are checkbox items, and setChoiceCheckState depends on this
		// when it casts the menu child at these indices to CCheckBoxMenuItem.
		setCheckbox(CHOICE_APPLY, true);
		setCheckbox(CHOICE_APPLY_WITH_ICON, true);

		setModelListener(true);
		setCollaborationEventListener(true);
		setViewListener(true);
	}

	public void register() {
		super.register();
		// Arrow keys on the client area reach keyPressed only after register has run.
		getPerformer().getClientArea().addKeyListener(this);
	}

	// Implementation

    private void panView(PAN_CtlPoint delta) {
        // The translation is pulled out of the view transform before it is transposed, and the
        // transposed matrix then maps screen-aligned deltas onto world axes.
        HMatrix transform = getViewCamera().getViewTransform(null);
        PAN_CtlPoint translation = new PAN_CtlPoint();

        // Get transform translation
        transform.translate(translation, true);

        // Transpose rotation
        transform.transpose();

		Rectangle rect = getPerformer().getClientRectEx();
		double height = (getController3D().getViewExtents(null)).height();
		// World units per pixel: view extents height over client height, with the pixel height
		// floored at 1 so a collapsed window cannot divide by zero. For example, extents 50 high
		// in a 500-pixel area give 0.1, so a 10-pixel delta moves the camera 1 unit.
		double scale = height / (double) Math.max(rect.height, 1);

        // Convert delta to world coordinates
        translation.setPoint(delta);
        // The same point object is reused here to hold the scaled delta.
        translation.scale(scale);

        PAN_CtlPoint result = transform.transform(translation, null);

        getViewCamera().translate(result, true);
    }

    /**
     * Rotates the camera by degrees about an axis given in view space, pivoting on the translation
     * taken from the current view transform. The transposed matrix turns the axis into world
     * coordinates the same way panView turns its delta.
     */
    private void rotateView(PAN_CtlPoint axis, double degrees) {
        HMatrix transform = getViewCamera().getViewTransform(null);
        PAN_CtlPoint translation = new PAN_CtlPoint();
        transform.translate(translation, true);
        transform.transpose();

        PAN_CtlPoint result = transform.transform(axis, null);
        getViewCamera().rotate(translation, result, degrees, true);
    }

    /**
     * Reset all selected objects' transform
     */
    private void resetSelectedTransforms() {
        VueEntity[] entities = getController3D().getSelector().get();
        // A null selection means nothing is selected, so the root entity is reset instead; an
        // empty array resets nothing.
        if (entities == null) {
            getController3D().getVueEntity().getEntityTransform().setUserTransform(null);
        } else {
            for (int i = 0; i < entities.length; i++) {
                entities[i].getEntityTransform().setUserTransform(null);
            }
        }
    }

    /**
     * Apply/accept transform changes to all child objects (recursively)
     */
    private void applyAllTransforms() {
        // Uses the same null fallback to the root entity as resetSelectedTransforms. Every target
        // entity and all its descendants get a modifier, and setModifiers is skipped when the list
        // stays empty.
        Vector modifiers = new Vector();

        VueEntity[] entities = getController3D().getSelector().get();
        if (entities == null) {
            entities = new VueEntity[] {getController3D().getVueEntity()};
        }
        for (int i = 0; i < entities.length; i++) {
            collectModifiers(entities[i], modifiers);
        }

        if (modifiers.size() > 0) {
            NodeModifier[] result = new NodeModifier[modifiers.size()];
            modifiers.copyInto(result);
            getController3D().setModifiers(result, 0);
        }
    }

    private void collectModifiers(VueEntity entity, Vector modifiers) {
        // Pre-order walk: each entity is added before its children. An entity reached twice, as
        // when both it and an ancestor are selected, is added twice. Recursion depth equals the
        // subtree depth.
        modifiers.addElement(new NodeModifier(entity.getID(), 128));
        if (entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();
            for (int i = 0; i < children.length; i++) {
                collectModifiers(children[i], modifiers);
            }
        }
    }

   /**
     * Returns the dialog. This method can be used to determine if the dialog has already been instantiated.
     * @return <CODE>SMVueTransformDialog</CODE>
     */
    protected SMVueTransformDialog getDialog() {
        return dialog;
    }
    /**
     * Sets the dialog.
     * @param dialog <CODE>SMVueTransformDialog</CODE>
     */
    protected void setDialog(SMVueTransformDialog dialog) {
        this.dialog = dialog;
    }
    public void displayTransformDialog() {
		showDialog(false);
    }

	private void showDialog(boolean readonly) {
		notifyOperationChanged(0);
        // The dialog is created once and reused while it exists; onDialogClosing clears the
        // reference, so a closed dialog is rebuilt next time.
        if (getDialog() == null) {
            setDialog(new SMVueTransformDialog(getFrame()));
   			addDialogListener(getDialog());
        }

		getDialog().setReadOnly(readonly);
        getDialog().show();
		// The selection is pushed after show so the dialog starts from the current selection,
		// which may be null.
		getDialog().onSelectionChanged(getController3D().getSelector().get());

		// Dialog index 3 with command 0 is what handleRemoteDialogState on a peer answers by
		// opening a read-only copy.
		notifyDialogState(new DialogState(3, 0, null));
	}

    protected void onDialogClosing() {
		// Runs however the dialog closes, so the Apply check marks are cleared here and not only
		// in choiceAction. Command 1 tells peers to close their copy.
		setChoice(CHOICE_APPLY, false);
		setChoice(CHOICE_APPLY_WITH_ICON, false);
        setDialog((SMVueTransformDialog) null);
		notifyDialogState(new DialogState(3, 1, null));
    }

	private void closeDialog() {
		if (getDialog() != null) {
            getDialog().close();
        }
	}

	public void choiceAction(int index) {
		switch (index) {
			case CHOICE_APPLY:
			case CHOICE_APPLY_WITH_ICON:
				// Apply and ApplyWithIcon act as one toggle: a visible dialog is closed and both
				// marks cleared, otherwise the dialog is opened and both marks set.
				if (getDialog() != null && getDialog().isShowing()) {
					closeDialog();
                    // Reset selected is enabled only while at least one entity is selected.
                    setEnabledChoice(CHOICE_RESET_SELECTED, getController3D().getSelector().count() > 0);
                    setChoiceCheckState(CHOICE_APPLY, false);
					setChoiceCheckState(CHOICE_APPLY_WITH_ICON, false);
                } else {
                    closeDialogIfShowing();
                    displayTransformDialog();
					setChoiceCheckState(CHOICE_APPLY, true);
					setChoiceCheckState(CHOICE_APPLY_WITH_ICON, true);
                }
                break;

			case CHOICE_RESET_SELECTED:
                resetSelectedTransforms();
                resetDialog();
                break;

			case CHOICE_RESET_ALL:
                // Issues modifiers for the selected subtrees, or the whole model when nothing is
                // selected, then resets the dialog fields if a dialog exists.
                applyAllTransforms();
                resetDialog();
				break;

			default:
				break;
		}
	}

    private void setChoiceCheckState(int choiceIndex, boolean checkState) {
        for (Enumeration contexts = getContexts(); contexts.hasMoreElements();) {
            Object context = contexts.nextElement();
            // Only menu and button-menu contexts hold check items, and other contexts are skipped.
            // The cast holds only for the indices marked as checkboxes in the constructor.
            if (context instanceof CMenu || context instanceof CButtonMenu) {
                ((CCheckBoxMenuItem) getChildItem(context, choiceIndex)).setState(checkState);
            }
        }
    }

	private void closeDialogIfShowing() {
		if (getDialog() != null && getDialog().isShowing()) {
			closeDialog();
		}
	}

    private void resetDialog() {
        if (getDialog() != null) {
            getDialog().reset();
        }
    }

    private void notifyDialogState(DialogState info) {
        // Sent only in collaboration mode as controller, as model event type 25 with the
        // DialogState as its parameter; otherwise nothing is broadcast.
        if (isInClbModeAndController()) {
            VueModelEvent rfile = new VueModelEvent(25,
                                                    null, null, info);
            getPerformer().getVueEventBroadcaster().notifyListeners(rfile);
        }
    }

	public void onFileEvent(VueEvent file) {
		switch (file.getEvent()) {
			// Events 1 and 18 close the dialog and re-derive the enabled state. The Reset selected
			// check is added only on a 3D page outside walkthrough. Events 6 and 19 close the
			// dialog and disable the action.
			case 1:
			case 18:
				closeDialog();
				setEnabledByCurrentState();
				if (getPerformer().is3dPage() && !getViewCamera().isWalkthrough()) {
                    setEnabledChoice(CHOICE_RESET_SELECTED, getController3D().getSelector().count() > 0);
                }
				break;
			case 6:
			case 19:
				closeDialog();
				setEnabled(false);
				break;
			default:
				break;
		}
	}

	public void onCollaborationEvent(CollaborationEvent event) {
		switch (event.getEvent()) {
			case 9 :
                // Remote dialog state is applied only while the session locks this view.
                // Collaboration event 9 carrying remote model event 300 holds the DialogState.
                if (isInClbModeAndViewLocked()) {
                    switch (((RemoteModelEvent) event.getParameter()).getEvent()) {
                        case 300:
                            handleRemoteDialogState((DialogState) ((RemoteModelEvent) event.getParameter()).getParameter());
                            break;
                        default:
                            break;
                    }
                }
				break;

			default:
				break;
		}
		// The base class sees every collaboration event, whether it was handled here or not.
		super.onCollaborationEvent(event);
	}

    private void handleRemoteDialogState(DialogState info) {
        // States for other dialog indices are ignored, as are commands other than 0 and 1.
        if (info.getDialogIndex() != 3)
            return;

        switch (info.getCommand()) {
            case 0:
                if (dialog == null || !dialog.isShowing()) {
					// A remote open shows the dialog read-only, creating it if needed, and then
					// copies the peer's values into it. An already visible dialog only gets the
					// update.
					showDialog(true);
                }
                if (dialog != null) {
                    dialog.onRemoteUpdate(info);
                }
                break;

            case 1:
				closeDialog();
                break;
        }
    }

	// overrides VueActionMultiMenu
	protected int getFeature() {
		return 2;
	}

    protected void onConflictOpInvoked(int resolution) {
        // Any conflict resolution closes a visible dialog; the resolution value is not inspected.
        closeDialogIfShowing();
    }

	public void onModelEvent(VueModelEvent mvent) {
		// The camera is read only for the events handled below: a page being loaded fires other
		// events before it holds its model.
		int type = mvent.getType();
		if (!getPerformer().is3dPage() || (type != 9 && type != 4 && type != 21) || getViewCamera().isWalkthrough()) {
			return;
		}
		switch (type) {
			case 9 :
                // Type 9 falls through after updating Reset selected, so it also refreshes the
                // dialog like types 4 and 21.
                setEnabledChoice(CHOICE_RESET_SELECTED, getController3D().getSelector().count() > 0);
			case 4 :
			case 21 :
                if (getDialog() != null) {
                    getDialog().onSelectionChanged(getController3D().getSelector().get());
				}
				break;
			default :
				break;
		}
	}

	public void keyPressed(KeyEvent k) {
		if (!getPerformer().is3dPage() || getViewCamera().isWalkthrough()) {
			return;
		}
		// Shift is tested before Control, so Shift with Control pans. Up and Down rotate 10
		// degrees about the view x axis with opposite signs. Left and Right rotate about y, or
		// about z with Control. Pan deltas are pixels that panView converts.
		switch (k.getKeyCode()) {
			case KeyEvent.VK_UP :
				if (k.isShiftDown()) {
					panView(new PAN_CtlPoint(0, 10.0, 0));
				} else {
					rotateView(new PAN_CtlPoint(1.0, 0.0, 0.0), -10.0);
				}
				break;
			case KeyEvent.VK_DOWN :
				if (k.isShiftDown()) {
					panView(new PAN_CtlPoint(0, -10.0, 0));
				} else {
					rotateView(new PAN_CtlPoint(1.0, 0.0, 0.0), 10.0);
				}
				break;
			case KeyEvent.VK_LEFT :
				if (k.isShiftDown()) {
					panView(new PAN_CtlPoint(-10.0, 0, 0));
				} else if (k.isControlDown()) {
					rotateView(new PAN_CtlPoint(0.0, 0.0, 1.0), -10.0);
				} else {
					rotateView(new PAN_CtlPoint(0.0, 1.0, 0.0), -10.0);
				}
				break;
			case KeyEvent.VK_RIGHT :
				if (k.isShiftDown()) {
					panView(new PAN_CtlPoint(10.0, 0, 0));
				} else if (k.isControlDown()) {
					rotateView(new PAN_CtlPoint(0.0, 0.0, 1.0), 10.0);
				} else {
					rotateView(new PAN_CtlPoint(0.0, 1.0, 0.0), 10.0);
				}
				break;
			default :
				break;
		}
	}

	public void keyReleased(KeyEvent k) {
	}

	public void keyTyped(KeyEvent k) {
	}

	private Vue3DController getController3D() {
		// Resolved through the performer on every call rather than cached.
		return getPerformer().getController().get3DController();
	}

	private VueCamera getViewCamera() {
		return getController3D().getCamera();
	}
}
