/*
 * Lays out a grid settings form: a grid-enable check box, X and Y offset fields, a
 * dotted-or-hatched style choice and X and Y spacing fields. buildDialog builds each group with
 * its own factory helper, stacks the toggle over the offsets and the style over the spacing, and
 * places the two stacks side by side. Closing hides the dialog, and the window starts at 300 by
 * 150 pixels. Each control is held only by its panel, not by a field of the dialog.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CTitledBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.WindowConstants;

public class GridSettingsDialog extends VueBasicDialog
{
  /**
   * Width, in character columns, of each of the four number fields.
   */
  private static final int textFieldColumns = 8;
  
  public GridSettingsDialog(Window owner, String title)
  {
    super(owner, title, null, true);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    setSize(300, 150);
  }

  protected void buildDialog()
  {
    super.buildDialog();
    
    CPanel enableGridPanel = createGridTogglePanel();
    CPanel gridOffsetPanel = createOffsetPanel();
    CPanel gridStylePanel = createStylePanel();
    CPanel gridSpacingPanel = createSpacingPanel();
    
    // Left stack: the enable toggle above the offset group.
    CPanel topHalfPanel = GUIFactory.createPanel(new BorderLayout());
    topHalfPanel.add((Component)enableGridPanel, BorderLayout.PAGE_START);
    topHalfPanel.add((Component)gridOffsetPanel, BorderLayout.PAGE_END);
    
    // Right stack: the style choice above the spacing group.
    CPanel bottomHalfPanel = GUIFactory.createPanel(new BorderLayout());
    bottomHalfPanel.add((Component)gridStylePanel, BorderLayout.PAGE_START);
    bottomHalfPanel.add((Component)gridSpacingPanel, BorderLayout.PAGE_END);

    CPanel resultPanel = GUIFactory.createPanel(new BorderLayout());
    // LINE_START and LINE_END put the stacks at the left and right edges in left-to-right layouts
    // and swap them in right-to-left ones.
    resultPanel.add((Component)topHalfPanel, BorderLayout.LINE_START);
    resultPanel.add((Component)bottomHalfPanel, BorderLayout.LINE_END);

    addToCenter(resultPanel);

  }

  private CPanel createGridTogglePanel()
  {
    CPanel panel = GUIFactory.createPanel();
    CCheckBox checkBox = GUIFactory.createCheckBox();
    checkBox.setText("ENABLE GRID");
    panel.add((Component)checkBox);
    
    return panel;
  }

  private CPanel createOffsetPanel()
  {
    // Each axis gets its own panel holding a label and an eight-column field.
    CPanel offsetPanelX = GUIFactory.createPanel();
    CLabel labelX = GUIFactory.createLabel("X:");

    CTextField gridOffsetXTextField = GUIFactory.createTextField();
    gridOffsetXTextField.setColumns(textFieldColumns);
    
    offsetPanelX.add((Component)labelX);
    offsetPanelX.add((Component)gridOffsetXTextField);
    
    CPanel offsetPanelY = GUIFactory.createPanel();
    CLabel labelY = GUIFactory.createLabel("Y:");
    
    CTextField gridOffsetYTextField = GUIFactory.createTextField();
    gridOffsetYTextField.setColumns(textFieldColumns);
    
    offsetPanelY.add((Component)labelY);
    offsetPanelY.add((Component)gridOffsetYTextField);
    
    // With only PAGE_START and PAGE_END filled, the X row sits above the Y row inside the titled
    // group.
    CPanel someJPanel = GUIFactory.createPanel(new BorderLayout());
    someJPanel.setBorder(GUIFactory.createTitledBorder("GRID_OFFSET"));
    someJPanel.add((Component)offsetPanelX, BorderLayout.PAGE_START);
    someJPanel.add((Component)offsetPanelY, BorderLayout.PAGE_END);
    return someJPanel;
  }

  private CPanel createStylePanel()
  {
    CRadioButton rbDotted = GUIFactory.createRadioButton();
    rbDotted.setText("GRID_DOTTED");
    
    CRadioButton rbHatched = GUIFactory.createRadioButton();
    rbHatched.setText("GRID_HATCHED");
    
    // Both radio buttons join one group, so the style is a single choice between dotted and
    // hatched.
    CButtonGroup buttonGroupDottedOrHatched = GUIFactory.createButtonGroup();
    buttonGroupDottedOrHatched.add(rbDotted);
    buttonGroupDottedOrHatched.add(rbHatched);
    
    CTitledBorder gridStyleTitledBorder = GUIFactory.createTitledBorder("GRID_DOTTED");
    
    CPanel someJPanel = GUIFactory.createPanel(new BorderLayout());
    someJPanel.setBorder(gridStyleTitledBorder);
    someJPanel.add((Component)rbDotted, BorderLayout.PAGE_START);
    someJPanel.add((Component)rbHatched, BorderLayout.PAGE_END);
    
    return someJPanel;
  }

  private CPanel createSpacingPanel()
  {
    // Same shape as the offset group: one labelled field per axis, X above Y.
    CPanel spacingPanelX = GUIFactory.createPanel();
    CLabel labelX = GUIFactory.createLabel("X:");
    CTextField spacingXTextField = GUIFactory.createTextField();
    spacingXTextField.setColumns(textFieldColumns);

    spacingPanelX.add((Component)labelX);
    spacingPanelX.add((Component)spacingXTextField);
    
    CPanel spacingPanelY = GUIFactory.createPanel();
    CLabel labelY = GUIFactory.createLabel("Y:");
    CTextField spacingYTextField = GUIFactory.createTextField();
    spacingYTextField.setColumns(textFieldColumns);
    
    spacingPanelY.add((Component)labelY);
    spacingPanelY.add((Component)spacingYTextField);
    
    CPanel someJPanel = GUIFactory.createPanel(new BorderLayout());
    someJPanel.setBorder(GUIFactory.createTitledBorder("GRID_SPACING"));
    someJPanel.add((Component)spacingPanelX, BorderLayout.PAGE_START);
    someJPanel.add((Component)spacingPanelY, BorderLayout.PAGE_END);
    return someJPanel;
  }

}
