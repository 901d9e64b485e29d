/*
 * Shows one conflict found while offline files are synchronized and reads back how the user wants
 * it resolved. The constructor only stores the conflict; buildDialog reads it to fill the labels
 * (document, name, offline and server values) and to preselect a resolution from the conflict's
 * kind. After the dialog closes, getResolution and getNote read the controls, falling back to
 * keep-left and null when the controls were never built.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueaction.ConflictInfo;

import java.awt.Component;
import java.awt.Window;

/**
 * Asks the user how to resolve a conflict found while offline files are synchronized: keep the
 * offline (left) version, keep the server (right) version, or merge them; a note can be added.
 */
public class ConflictResolutionDialog extends VueBasicDialog
{
   private final ConflictInfo conflict;
   private CRadioButton keepLeftRadio;
   private CRadioButton keepRightRadio;
   private CRadioButton mergeRadio;
   private CTextField noteField;

   /**
    * @param owner the owner window
    * @param titleKey the resource key of the title
    * @param conflict the conflict to resolve
    */
   public ConflictResolutionDialog(Window owner, String titleKey, ConflictInfo conflict)
   {
      super(owner, titleKey);
      this.conflict = conflict;
      setModal(true);
   }

   @Override
   protected void buildDialog()
   {
      super.buildDialog();
      CPanel info = GUIFactory.createPanel(new StackLayout(2, 16, 10, 10));
      DocID docId = conflict.getDocId();
      // Without a DocID the name is empty; with one, the original URL stands in when the document
      // has no name.
      String docName = (docId == null) ? "" : ((docId.getDocName() != null) ? docId.getDocName() : docId.getOriginalUrl());
      info.add((Component) buildLabel("CONFLICT_DOCUMENT"));
      info.add((Component) GUIFactory.createLabel(docName));
      info.add((Component) buildLabel("CONFLICT_NAME"));
      info.add((Component) GUIFactory.createLabel(conflict.getName()));
      info.add((Component) buildLabel("CONFLICT_OFFLINE_VALUE"));
      // The left property is the offline value and the right one the server value, each shown
      // empty when missing.
      info.add((Component) GUIFactory.createLabel(valueOf(conflict.getLeftProperty())));
      info.add((Component) buildLabel("CONFLICT_SERVER_VALUE"));
      info.add((Component) GUIFactory.createLabel(valueOf(conflict.getRightProperty())));

      CButtonGroup group = GUIFactory.createButtonGroup();
      keepLeftRadio = buildRadioButton("CONFLICT_KEEP_OFFLINE", group, null);
      keepRightRadio = buildRadioButton("CONFLICT_KEEP_SERVER", group, null);
      mergeRadio = buildRadioButton("CONFLICT_MERGE", group, null);
      // Merging is offered only for MERGE conflicts, so for any other kind the user can keep just
      // one side.
      mergeRadio.setEnabled(conflict.getKind() == ConflictInfo.MERGE);
      // The proposed resolution follows the kind of conflict.
      switch (conflict.getKind())
      {
         // RIGHT_WINS preselects keep-server, MERGE preselects merge, and every other kind falls
         // to keep-offline, so one button is always selected when the dialog opens.
         case ConflictInfo.RIGHT_WINS:
            keepRightRadio.setSelected(true);
            break;
         case ConflictInfo.MERGE:
            mergeRadio.setSelected(true);
            break;
         default:
            keepLeftRadio.setSelected(true);
            break;
      }
      CPanel choices = buildBorderedPanel("CONFLICT_RESOLUTION");
      // The bordered panel's layout is replaced by a one-column stack so the three choices sit one
      // below another.
      choices.setLayout(new StackLayout(1, 5, 5, 5));
      choices.add((Component) keepLeftRadio);
      choices.add((Component) keepRightRadio);
      choices.add((Component) mergeRadio);

      noteField = GUIFactory.createTextField();
      noteField.setColumns(30);
      CPanel notePanel = buildComboPanel("CONFLICT_NOTE", noteField, true);

      CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
      panel.add((Component) info);
      panel.add((Component) choices);
      panel.add((Component) notePanel);
      addToCenter(panel);
   }

   private static String valueOf(Property property)
   {
      // A missing property and a property without a value both show as an empty label.
      return (property == null || property.getValue() == null) ? "" : property.getValue();
   }

   /**
    * @return ConflictInfo.RESOLUTION_KEEP_LEFT, RESOLUTION_KEEP_RIGHT or RESOLUTION_MERGE
    */
   public int getResolution()
   {
      // The three buttons share one group, so at most one is selected; checking merge, then
      // keep-right, leaves keep-left for every other case, including a dialog that was never
      // built.
      if (mergeRadio != null && mergeRadio.isSelected())
         return ConflictInfo.RESOLUTION_MERGE;
      if (keepRightRadio != null && keepRightRadio.isSelected())
         return ConflictInfo.RESOLUTION_KEEP_RIGHT;
      return ConflictInfo.RESOLUTION_KEEP_LEFT;
   }

   /** @return the note entered, or null when none */
   public String getNote()
   {
      if (noteField == null)
         return null;
      // A note of only spaces trims to empty and is reported as no note.
      String note = noteField.getText().trim();
      return (note.length() == 0) ? null : note;
   }
}
