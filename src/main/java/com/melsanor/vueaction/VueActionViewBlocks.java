package com.melsanor.vueaction;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.BlockSelectDialog;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

public class VueActionViewBlocks extends VueActionMultiMenu implements
    VueFileListener {

  //
  // *** STATIC FIELDS ***
  //

  /** The items displayed in the Block menu. */
  private static final String[] blockMenuLabels = new String[] { "VIEW_BLOCKS" };

  //
  // *** CONSTRUCTORS ***
  //

  /**
   * Create the block menu and all associated items.
   */
  public VueActionViewBlocks() {
    // The only item opens a dialog and has no check state.
    super(null, null, blockMenuLabels, null);
    setItemView((byte) 0, 3);
    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
    setMarkupListener(true);
  }

  //
  // *** ACTIONS ***
  //

  /**
   * "View / Blocks ..."
   * <P>
   * Choose from a list of drawing blocks that are predefined in the current
   * drawing.
   */
  public void choiceAction(int choice) {

    try {

      PAN_BLOCK[] blocks = getPerformer().getBlocksNames();

      // Create a block dialog to handle selection. Populate the dialog with the
      // block names. Once filled in, prepare it for display.
      BlockSelectDialog blockDialog = new BlockSelectDialog(getFrame());
      blockDialog.populateBlocks(blocks);
      blockDialog.setSelectedBlock(getPerformer().getBlock());
      blockDialog.show();

      // If the dialog returned a positive result,
      // then issue a call to set the active block.
      if (blockDialog.getResult()) {

        final int blockIndex = blockDialog.getSelectedBlock();
        final VueBean vueBean = getPerformer();
        // The block change is queued as a job rather than run on the calling thread; the index and
        // bean are captured as finals for the anonymous job.
        getPerformer().getRootJobGroup().add(new Job("Set Blocks") {

          public void doWork() {
            vueBean.setBlock(blockIndex);
          }

        });

      }

    }
    catch (Exception e) {
      // Any failure while building the dialog is reported, and the menu stays usable.
      Messages.error(" exception raised while trying to prepare blocks dialog.", e);
    }
  }

  //
  // *** METHODS PROVIDED BY MULTIMENU ***
  //

  /**
   * Enable the menu if the current file is a drawing with at least one block
   * defined. The menu stays disabled for the compare bean of a compare view
   * and for metafile content of a package file.
   */
  protected void enableAll() {
    boolean enabled = false;
    PAN_CtlFileInfo fi = getPerformer().getFileInfo();
    if ((fi != null) && (fi.getType() == 2)) {
      PAN_BLOCK[] blocks = getPerformer().getBlocksNames();
      if ((blocks != null) && (blocks.length > 0)) {
        enabled = true;
        try {
          // Errors while looking up the active view are swallowed and leave the menu enabled.
          if (getFrame().getActiveView() instanceof CompareFrame) {
	          CompareFrame cf = (CompareFrame) getFrame().getActiveView();
	          if(getPerformer() == cf.getCompareBean())
	            enabled = false;
	        }
        }catch(Exception e){}
      }
    }
    // fi cannot be null here, because enabled is true only after the null check above.
    if (enabled && getPerformer().getDocID().isPackageFile()
        && fi.isFromMetafile()) {
      enabled = false;
    }
    setEnabled(enabled);
  }

  /**
   * After a mark-up event 12000 or 12001, update the menu state from the
   * current state.
   */
  public void onMarkupEvent(VueEvent e) {

    switch (e.getEvent()) {
      // Without a break this falls through to the end; any later case would need one.
      case 12000:
      case 12001:
        setEnabledByCurrentState();
    }
  }

}
