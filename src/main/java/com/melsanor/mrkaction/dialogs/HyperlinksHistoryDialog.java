/*
 * Shows the hyperlink history list with OK and JUMP_TO buttons; JUMP_TO sets a true result.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.ListDialog;

import java.awt.Window;

/**
 * Hyperlinks history dialog.
 * 
 */
public class HyperlinksHistoryDialog extends ListDialog {

  public HyperlinksHistoryDialog(Window owner) {
    super(owner, "HYPERLINKS_HISTORY", "LINKS", new String[] {"OK", "JUMP_TO"}, null, true);
  }

  public void buttonAction(int index) {
    // Index 0 (OK) sets false and index 1 (JUMP_TO) sets true. Any other index leaves the result
    // alone, yet the dialog still closes.
    switch (index) {
      case 0:
        setResult(false);
        break;
      case 1:
        setResult(true);
        break;
    }
    close();
  }
}
