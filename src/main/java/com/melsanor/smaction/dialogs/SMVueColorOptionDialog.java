/*
 * Edits a set of named colors through one chooser, with one radio button per color slot. Edits go
 * to a working copy duplicated from the caller's configuration. Selecting another radio first
 * saves the chooser color into the current slot, then loads the new slot's color. OK saves the
 * last color and copies the working copy into the original only if they differ. RESET swaps in
 * defaults while keeping the selected slot, and cancel leaves the original untouched.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class SMVueColorOptionDialog extends VueBasicDialog {
   /**
    * Array position is the slot index passed to setCurrent and returned by getCurrent.
    */
   public static final String[] COLOR_KEYS = new String[] { "BACKGROUND", "ENTITY_DEF", "SELECTION", "SECTION_EDGES", "SECTION_FILL_HATCH",
         "SECTION_FILL", "MEASURE", "VERTEX_HIGHLIGHT", "EDGE_HIGHLIGHT", "FACE_HIGHLIGHT", "MINDIST_SET1", "MINDIST_SET2" };

   /**
    * OK is index 0, CANCEL is 1 and RESET is 2, matching the buttonAction cases.
    */
   public static final String[] BUTTON_LABELS = new String[] { "OK", "CANCEL", "RESET" };

   private CColorChooser colorChooser;
   private CRadioButton[] colorRadios;
   private CButtonGroup radioGroup;

   private SMColorsConfiguration originalConfig;
   private SMColorsConfiguration workingConfig;

   public SMVueColorOptionDialog(final Window parent, final SMColorsConfiguration config) {
      super(parent, "COLOR_OPTIONS", BUTTON_LABELS, null, true);
      colorChooser = GUIFactory.createColorChooser();
      colorRadios = new CRadioButton[COLOR_KEYS.length];
      radioGroup = GUIFactory.createButtonGroup();

      // A null configuration falls back to defaults. Edits go to the duplicate until OK copies
      // them back.
      originalConfig = (config != null) ? config : new SMColorsConfiguration();
      workingConfig = originalConfig.duplicate();
      setModal(true);
      center();
   }

   @Override
   protected void buildDialog() {
      super.buildDialog();
      colorChooser.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
      colorChooser.setColor(getOriginalConfig().getCurrentColor());
      addToCenter(colorChooser);
      final CTitledBorder border2 = GUIFactory.createTitledBorder(getResource("COLOR_"));

      final CPanel panel2 = GUIFactory.createPanel(new GridLayout(COLOR_KEYS.length, 1, 5, 5));
      panel2.setBorder(border2);

      for (int i = 0; i < COLOR_KEYS.length; i++) {
         colorRadios[i] = GUIFactory.createRadioButton();
         final String resource = Resources.getText(getResource(COLOR_KEYS[i]));
         // Text and action command are set only when the key resolves to a resource.
         if (getResource(COLOR_KEYS[i]) != null) {
            colorRadios[i].setText(resource);
            colorRadios[i].setActionCommand(resource);
         }
         colorRadios[i].setFont(labelFont);
         if (radioGroup != null) {
            radioGroup.add(colorRadios[i]);
         }
         colorRadios[i].addActionListener(this);
         panel2.add(colorRadios[i]);
      }
      // Preselects the slot that is current in the configuration; getCurrent must lie within the
      // COLOR_KEYS range.
      colorRadios[getOriginalConfig().getCurrent()].setSelected(true);
      addToEast(panel2);
      addToEast(getPrimaryButtonPanel());

   }

   private SMColorsConfiguration getOriginalConfig() {
      return originalConfig;
   }

   private SMColorsConfiguration getWorkingConfig() {
      return workingConfig;
   }

   @Override
   protected void buttonAction(final int button) {
      switch (button) {
      case 0:
         // The last edit exists only in the chooser, so it is stored before the comparison.
         getWorkingConfig().setCurrentColor(colorChooser.getColor().getRGB());
         setResult(!getOriginalConfig().equals(getWorkingConfig()));
         if (getResult()) {
            getOriginalConfig().copy(getWorkingConfig());
         }
         close();
         break;
      case 2:
         final int current = workingConfig.getCurrent();
         // The selected slot index carries over to the fresh default configuration, so the radio
         // selection stays valid.
         workingConfig = new SMColorsConfiguration();
         workingConfig.setCurrent(current);
         colorChooser.setColor(getWorkingConfig().getCurrentColor());
         break;
      default:
         super.buttonAction(button);
      }

   }

   @Override
   protected void dialogAction(final ActionEvent event) {
      final Object source = event.getSource();
      int i = -1;
      // Scans for the index of the radio that fired the event.
      while ((source != colorRadios[++i]) && (i < colorRadios.length)) {
         ;
      }
      if (i < colorRadios.length) {
         // Saves the outgoing slot's color before switching, so moving between slots loses no
         // edit.
         getWorkingConfig().setCurrentColor(colorChooser.getColor().getRGB());
         getWorkingConfig().setCurrent(i);
         colorChooser.setColor(getWorkingConfig().getCurrentColor());
      }
   }

   private CPanel createTitledPanel(final Container parent, final String key, final int x, final int y, final int width, final int height) {
      final CTitledBorder border = GUIFactory.createTitledBorder(getResource(key));
      // A null layout means the panel's children need explicit bounds, as the panel itself gets
      // from setBounds.
      final CPanel panel1 = GUIFactory.createPanel(null);
      panel1.setBorder(border);
      panel1.setBounds(x, y, width, height);
      parent.add((Container) panel1);
      return panel1;
   }
}
