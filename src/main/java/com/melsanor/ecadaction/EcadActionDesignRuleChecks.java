/*
 * Menu action that opens at most one design rule check dialog at a time and, in collaboration
 * mode, shares its open and close state with other participants. As the collaboration controller
 * it broadcasts a DialogState for dialog 4 (command 0 on open, 1 on close) as a model event. A
 * participant whose view is locked gets these states through collaboration events and opens a
 * locked dialog or closes it to match. The menu item is enabled only on an ECAD page with block 0,
 * without the checked file hint bit, outside a locked view and while no dialog is open.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.DesignRuleCheckDialog2;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

public class EcadActionDesignRuleChecks
  extends VueActionMultiMenu
{
  private static final String[] MENU_NAMES = { "ECAD_DESIGN_RULE_CHECKS" };
  /**
   * Null while no dialog is open; choiceAction checks it to keep a single instance.
   */
  private DesignRuleCheckDialog2 dialog = null;
  
  public EcadActionDesignRuleChecks()
  {
    super(null, null, MENU_NAMES, null);
    setItemView((byte)0, 3);
    setViewListener(true);
    setCollaborationEventListener(true);
  }
  
  public void choiceAction(int choice)
  {
    if (this.dialog != null) {
      return;
    }
    this.dialog = new DesignRuleCheckDialog2(getFrame());
    addDialogListener(this.dialog);
    this.dialog.show();
    // Command 0 reports the opening to the other participants.
    notifyDialogState(new DialogState(4, 0, null));
  }
  
  /**
   * Clears the dialog, refreshes the enabled state and reports command 1, the same steps as
   * dialogClosed.
   */
  protected void onDialogClosing()
  {
    this.dialog = null;
    setEnabledByCurrentState();
    notifyDialogState(new DialogState(4, 1, null));
  }
  
  public void closeDialog()
  {
    if (this.dialog != null) {
      this.dialog.close();
    }
  }
  
  public void dialogClosed()
  {
    this.dialog = null;
    setEnabledByCurrentState();
    notifyDialogState(new DialogState(4, 1, null));
  }
  
  private void notifyDialogState(DialogState state)
  {
    // Only the controller in collaboration mode broadcasts; otherwise the state change stays
    // local.
    if (isInClbModeAndController())
    {
      VueModelEvent event = new VueModelEvent(25, null, null, state);
      getPerformer().getVueEventBroadcaster().notifyListeners(event);
    }
  }
  
  public void onViewEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
    case 3020: 
      setEnabledByCurrentState();
      break;
    }
  }
  
  public void onCollaborationEvent(CollaborationEvent event)
  {
    switch (event.getEvent())
    {
    // These collaboration events refresh the enabled state and close any open dialog.
    case 6: 
    case 7: 
    case 11: 
    case 13: 
      setEnabledByCurrentState();
      if (this.dialog != null) {
        closeDialog();
      }
      break;
    case 9: 
      // Only a locked view applies remote states, and only from a RemoteModelEvent with code 300.
      if ((isInClbModeAndViewLocked()) && ((event.getParameter() instanceof RemoteModelEvent)))
      {
        RemoteModelEvent remoteEvent = (RemoteModelEvent)event.getParameter();
        if (remoteEvent.getEvent() == 300) {
          applyDialogState((DialogState)remoteEvent.getParameter());
        }
      }
      break;
    }
  }
  
  private void applyDialogState(DialogState state)
  {
    // States for other dialog indexes are ignored.
    if (state.getDialogIndex() != 4) {
      return;
    }
    switch (state.getCommand())
    {
    case 0: 
      if (this.dialog == null)
      {
        // A remote open creates a locked dialog if none is open; the state is then passed to the
        // dialog, new or existing.
        this.dialog = new DesignRuleCheckDialog2(getFrame());
        addDialogListener(this.dialog);
        this.dialog.show();
        this.dialog.lockDialog(true);
      }
      if (this.dialog != null) {
        this.dialog.setDialogState(state);
      }
      break;
    case 1: 
      closeDialog();
    }
  }
  
  protected void setEnabledByCurrentState()
  {
    // Any one of these conditions disables the item; otherwise it stays enabled only while no
    // dialog is open.
    if ((isInClbModeAndViewLocked()) || (!getPerformer().isEcadPage()) || (hasDrcHint()) || (getPerformer().getBlock() != 0)) {
      setEnabled(false);
    } else {
      setEnabled(this.dialog == null);
    }
  }
  
  private boolean hasDrcHint()
  {
    PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
    if (fileInfo != null) {
      // Tests bit 0x80000 of the file hints; no file info counts as no hint.
      return (fileInfo.getHints() & 0x80000) != 0;
    }
    return false;
  }
}
