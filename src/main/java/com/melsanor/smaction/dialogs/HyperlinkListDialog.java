/*
 * A resizable, single-selection list dialog of hyperlink strings with Fire, Close and Help
 * buttons. Fire closes with result true and Close closes with false. setReadOnly disables only
 * Fire, and Help opens the frame's help without closing the dialog.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.ListDialog;

import java.awt.Window;

import javax.swing.ListSelectionModel;

public class HyperlinkListDialog extends ListDialog
{
  public HyperlinkListDialog(Window owner)
  {
    super(owner, "HYPERLINKS", "LIST_OF_HYPERLINKS", new String[] {"FIRE","CLOSE","HELP"},null,true);
    setResizable(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setLinks(String[] strings)
  {
    super.setListData(strings);
  }
  
  public void setReadOnly(boolean flag)
  {
    getActionButtons()[0].setEnabled(!flag);
  }

  protected void buttonAction(int index)
  {
    switch (index)
    {
      case 0:
        setResult(true);
        close();
        break;
      case 1:
        setResult(false);
        close();
        break;
      case 2:
        getFrame().help();
        break;
      default:
        super.buttonAction(index);
      break;
    }    
  }
}
