package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.smaction.dialogs.AssemblyExplodeDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Menu Item to support the Exploded View
 */
public final class SMActionExplode extends VueActionMultiMenu {

  /**
   * Menu choice keys
   */

  private static final String[] menuKeys = {
    "SMVIEW_EXPLODE",
  };

  /**
   * Holds the exploded view dialog.
   */
  private AssemblyExplodeDialog explodeDialog = null;

  /**
   * Class variable initialization.
   */

  public SMActionExplode() {
    super(null, null, menuKeys, null);

    setCheckboxes(true);
    setCollaborationEventListener(true);
    setModelListener(true);
    setViewListener(true);
    setMarkupListener(true);
  }

  /**
   * Shows the explode dialog.
   *
   * @param asViewer If true the dialog is opened as a viewer dialog.
   */
  private void showExplodeDialog(boolean asViewer) {
    // Opening is a no-op while a dialog exists, so a second call never creates a duplicate dialog.
    if (explodeDialog == null) {
      explodeDialog = new AssemblyExplodeDialog(this.getFrame());
      addDialogListener(explodeDialog);
      explodeDialog.show();
      setChoice(0, true);
      updateOperations(true);
      // Read-only is set after show; viewer sessions pass true so the dialog mirrors the
      // controller's state.
      explodeDialog.setReadOnly(asViewer);
      broadcastDialogState(explodeDialog.getDialogState(0));
    }
  }

  /**
   * Updates the operations when the dialog opens or closes.
   *
   * @param openDialog true if dialog is being opened, otherwise false.
   */
  private void updateOperations(boolean openDialog) {
    // Opening sends operations 0 then 2, closing sends 2 then 3; the order of the two calls is
    // kept per direction.
    notifyOperationChanged(openDialog ? 0 : 2);
    notifyOperationChanged(openDialog ? 2 : 3);

  }

  /**
   * Called when the dialog is closing.
   *
   */
  @Override
  public void onDialogClosing() {
    // The reference is cleared first so a later choiceAction opens a fresh dialog instead of
    // closing a stale one.
    explodeDialog = null;
    setChoice(0, false);
    updateOperations(false);
    // Dialog index 5 with command 1 is the close message that handleDialogState on a viewer turns
    // into closeDialog.
    broadcastDialogState(new DialogState(5, 1, null));
  }

  /**
   * Destroys the explode dialog.
   */
  private void closeDialog() {
    if (explodeDialog != null)
      explodeDialog.close();
  }

  /**
   * Broadcasts the state of the dialog to viewer(s) or model.
   *
   * @param dState indicates the state of the dialog.
   */
  private void broadcastDialogState(DialogState dState) {
    // Only the collaboration controller broadcasts, so viewers replaying a state never echo it
    // back.
    if (isInClbModeAndController()) {
      VueModelEvent event = new VueModelEvent(25,
                                              null, null, dState);
      getPerformer().getVueEventBroadcaster().notifyListeners(event);
    }

  }

  /**
   * Shows or dismisses the start exploded view dialog.
   *
   * @param choiceIndex	Index of the menu choice to process.
   *
   */

  @Override
  public void choiceAction(int choiceIndex) {
    // The menu toggles: choosing it while the dialog is open closes it.
    if (explodeDialog != null) {
      closeDialog();
    } else {
      showExplodeDialog(false);
    }
  }

  /**
   * Called when a markup event occurs.
   *
   * @param event the details of the event.
   */
  @Override
  public void onMarkupEvent(VueEvent event) {
    if (event == null) return;

    switch(event.getEvent()) {
      case 12000:
      case 12001: {
          closeDialog();
      } break;
    }
  }

  /**
   * Called when a file event occurs.
   *
   * @param event the details of the event.
   */
  @Override
  public void onFileEvent(VueEvent event) {
    switch(event.getEvent()) {
      case 1:
      case 18: {
        setEnabledByCurrentState();
      } break;
      case 6:
      case 19: {
        closeDialog();
        setEnabled(false);
      } break;
    }
  }

  /**
   * Sets the menu item's state based on the states of the menu.
   * It is disabled in a locked collaboration view, on a 2d page
   * or if the walkthrough is active.
   */
  @Override
  protected void setEnabledByCurrentState() {
    if (isInClbModeAndViewLocked()) {
      setEnabled(false);
    } else {
      if (!getPerformer().is3dPage()) {
        setEnabled(false);
      } else {
        setEnabled(!isWalkthroughActive());
      }
    }
  }

  /**
   * Checks whether the walkthrough is active or not.
   * @return true when the walkthrough is active
   */
  private boolean isWalkthroughActive() {
    return getPerformer().is3dPage() && getPerformer().getController().
      get3DController().getCamera().isWalkthrough();
  }

  /**
   * Gets the feature of the menu item, which determines
   * when the item is disabled.
   * @return the feature number.
   */
  @Override
  protected int getFeature() {
    return 3;
  }

  /**
   * Responds to existence of a dialog. Removes a dialog that blocks this op.
   */
  @Override
  protected void onConflictOpInvoked(int op) {
    closeDialog();
  }

  /**
   * Handle model events.
   */
  @Override
  public void onModelEvent(VueModelEvent e) {
    int type = e.getType();
    switch (type) {
    case 9:
      setEnabledByCurrentState();
      break;
    }
  }


  /**
   * Handles collaboration events.
   *
   * @param e Details of a collaboration event.
   */
  @Override
  public void onCollaborationEvent(CollaborationEvent e) {
    switch (e.getEvent()) {
    //
    // Close the dialog if its read-only state no longer
    // matches the view lock.
    //
    case 6:
    case 7:
    case 11:
    case 13: {
      if (explodeDialog != null) {
        // The dialog closes when its read-only flag disagrees with the view lock, so a viewer
        // never keeps an editable dialog and a controller never keeps a read-only one.
        if ((isInClbModeAndViewLocked() && !explodeDialog.isReadOnly())
            || (!isInClbModeAndViewLocked() && explodeDialog.isReadOnly())) {
          closeDialog();
        }
      }
    }

    break;

    case 9: {
      //
      // Dialog state has changed.
      //
      if (isInClbModeAndViewLocked()) {
        RemoteModelEvent remoteModelEvent = (RemoteModelEvent) e.getParameter();
        if (remoteModelEvent != null) {
          // Only remote events of type 300 carry a DialogState parameter; other types are ignored
          // before the cast.
          if (remoteModelEvent.getEvent() == 300) {
            DialogState dState = (DialogState) ((RemoteModelEvent)e.
                                                getParameter()).getParameter();
            handleDialogState(dState);
          }
        }
      }
    } break;
    default:
      break;
    }

    // The base handler runs for every collaboration event after the local handling above.
    super.onCollaborationEvent(e);
  }

  /**
  * Shows or closes the Assembly Explode dialog at the client side.
  * @param dState the state of the dialog.
  */
  private void handleDialogState(DialogState dState) {

    // Only states for dialog index 5, the explode dialog, are handled here.
    if (dState.getDialogIndex() != 5)
        return;

    switch(dState.getCommand()) {
      case 0 : {
        // A state update reopens the dialog read-only if it was closed or hidden, then applies the
        // received state.
        if (explodeDialog == null || !explodeDialog.isShowing()) {
          showExplodeDialog(true);
        }
        if (explodeDialog != null) {
          explodeDialog.setDialogState(dState);
        }
      } break;
      case 1 : {
        closeDialog();
      } break;
    }

  }

}
