/*
 * Lets the user pick a font family, size and bold or italic style, and previews the choice in a
 * sample label. The current choice lives in fontName, fontStyle and fontSize, and each change
 * rebuilds font from all three through Graphics2DFactory; the sample label, getFont and getCFont
 * then share that object. initComponents, run from the constructor, creates the controls.
 * buildDialog lays them out and registers this dialog as their action listener, and dialogAction
 * reacts to their events. applyFont pushes a font from outside into the fields and controls.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.StringUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class FontDialog
  extends VueBasicDialog
{
  private boolean readOnly = false;
  /**
   * Sizes are strings because they feed the size combo directly; dialogAction parses the selection
   * back, and selectSize relies on this ascending order.
   */
  String[] fontSizes = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" };
  String[] fontNames = Graphics2DFactory.getFontList();
  int fontSize = 12;
  String fontName = "Dialog";
  int fontStyle = 0;
  /**
   * Field initializers run in declaration order, so font is built from the three fields above:
   * Dialog, plain, 12. Moving this line above them would build it from null and zeros.
   */
  CFont font = Graphics2DFactory.createFont(this.fontName, this.fontStyle, this.fontSize);
  CComboBox fontComboBox;
  CComboBox sizeComboBox;
  CLabel fontLabel;
  CLabel sizeLabel;
  CCheckBox boldCheckBox;
  CCheckBox italicCheckBox;
  CPanel samplePanel;
  CLabel sampleLabel;
  CPanel stylePanel;
  CPanel sampleGroupPanel;
  
  public FontDialog(Window owner)
  {
    super(owner, "FONT", false);
    // Creates the controls in the constructor, since applyFont, setReadOnly and buildDialog all
    // dereference them.
    initComponents();
    center();
  }
  
  protected void initComponents()
  {
    this.samplePanel = GUIFactory.createPanel();
    Dimension sampleSize = new Dimension(200, 80);
    this.samplePanel.setPreferredSize(sampleSize);
    this.samplePanel.setMaximumSize(sampleSize);
    this.stylePanel = GUIFactory.createPanel(new StackLayout(2));
    this.sampleGroupPanel = GUIFactory.createPanel(new StackLayout(1));
    this.fontComboBox = GUIFactory.createComboBox(this.fontNames);
    this.fontComboBox.setMaximumRowCount(8);
    this.sizeComboBox = GUIFactory.createComboBox(this.fontSizes);
    this.sizeComboBox.setMaximumRowCount(6);
    this.fontLabel = buildLabel("FONT");
    this.sizeLabel = buildLabel("SIZE");
    this.boldCheckBox = GUIFactory.createCheckBox();
    this.boldCheckBox.setText(getResource("BOLD"));
    this.boldCheckBox.setActionCommand(getResource("BOLD"));
    this.italicCheckBox = GUIFactory.createCheckBox();
    this.italicCheckBox.setText(getResource("ITALIC"));
    this.italicCheckBox.setActionCommand(getResource("ITALIC"));
    this.sampleLabel = buildLabel("SMPLTEXT");
    this.sampleLabel.setFont((Font)this.font);
  }
  
  @Override
  protected void buildDialog()
  {
    super.buildDialog();
    // The action button at index 1 is disabled only if setReadOnly(true) came before the build;
    // the null checks cover a dialog without that button array.
    if ((this.readOnly) && (getActionButtons() != null) && (getActionButtons()[1] != null)) {
      getActionButtons()[1].setEnabled(false);
    }
    this.fontComboBox.addActionListener(this);
    this.fontComboBox.setEditable(false);
    this.sizeComboBox.addActionListener(this);
    this.sizeComboBox.setEditable(false);
    this.boldCheckBox.addActionListener(this);
    this.italicCheckBox.addActionListener(this);
    this.stylePanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("STYLE") + ": "));
    this.sampleGroupPanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("SAMPLE") + ": "));
    this.stylePanel.add(this.boldCheckBox);
    this.stylePanel.add(this.italicCheckBox);
    this.samplePanel.add(this.sampleLabel);
    this.sampleGroupPanel.add(this.samplePanel);
    CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 5, 3, 3));
    mainPanel.add(this.fontLabel);
    mainPanel.add(this.fontComboBox);
    mainPanel.add(this.sizeLabel);
    mainPanel.add(this.sizeComboBox);
    mainPanel.add(this.stylePanel);
    mainPanel.add(this.sampleGroupPanel);
    addToCenter(mainPanel);
  }
  
  @Override
  public Font getFont()
  {
    // The dialog's own font accessors are overridden to mean the chosen font; the cast requires
    // the CFont made by Graphics2DFactory to be an AWT Font.
    return (Font)this.font;
  }
  
  public CFont getCFont()
  {
    return this.font;
  }
  
  @Override
  public void setFont(Font awtFont)
  {
    // Converts the AWT font to a CFont and routes it through applyFont, so the fields and controls
    // stay in step.
    applyFont(Graphics2DFactory.createFont(awtFont));
  }
  
  public void applyFont(CFont newFont)
  {
    // The size, name and style are copied into the fields so that later edits in dialogAction
    // start from this font; the checkboxes, combos and sample then mirror it.
    this.font = newFont;
    this.fontSize = newFont.getSize();
    this.fontName = newFont.getName();
    this.fontStyle = newFont.getStyle();
    this.boldCheckBox.setSelected(newFont.isBold());
    this.italicCheckBox.setSelected(newFont.isItalic());
    this.fontComboBox.setSelectedItem(newFont.getName());
    selectSize(newFont.getSize());
    this.sampleLabel.setFont((Font)this.font);
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
    // Passing false only stores the flag; controls disabled by an earlier true call stay disabled.
    if (readOnly)
    {
      this.fontComboBox.setEnabled(false);
      this.sizeComboBox.setEnabled(false);
      this.boldCheckBox.setEnabled(false);
      this.italicCheckBox.setEnabled(false);
    }
  }
  
  // selects the first listed size that is not smaller than the requested one
  private void selectSize(int size)
  {
    // A request of 13 selects "14" and 12 selects "12"; anything above 72 matches nothing and
    // leaves the size combo unchanged.
    for (int i = 0; i < this.fontSizes.length; i++) {
      if (size <= StringUtil.parseIntSafe(this.fontSizes[i]))
      {
        this.sizeComboBox.setSelectedItem(this.fontSizes[i]);
        return;
      }
    }
  }
  
  @Override
  protected void buttonAction(int button)
  {
    switch (button)
    {
    // The switch has only the default branch, so every button gets the base behavior.
    default: 
      super.buttonAction(button);
    }
  }
  
  @Override
  protected void dialogAction(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == this.sizeComboBox)
    {
      // The size combo holds only the listed numeric strings and is not editable, so the parse
      // always gets a number.
      this.fontSize = new Integer((String)this.sizeComboBox.getCSelectedItem()).intValue();
      this.font = Graphics2DFactory.createFont(this.fontName, this.fontStyle, this.fontSize);
      this.sampleLabel.setFont((Font)this.font);
    }
    if (source == this.fontComboBox)
    {
      this.fontName = ((String)this.fontComboBox.getCSelectedItem());
      this.font = Graphics2DFactory.createFont(this.fontName, this.fontStyle, this.fontSize);
      this.sampleLabel.setFont((Font)this.font);
    }
    if ((source == this.boldCheckBox) || (source == this.italicCheckBox))
    {
      // Bold adds 1 and italic adds 2, the values of Font.BOLD and Font.ITALIC; both checked gives
      // 3, and neither gives plain.
      this.fontStyle = (0x0 | (this.boldCheckBox.isSelected() ? 1 : 0) | (this.italicCheckBox.isSelected() ? 2 : 0));
      this.font = Graphics2DFactory.createFont(this.fontName, this.fontStyle, this.fontSize);
      this.sampleLabel.setFont((Font)this.font);
    }
  }
}
