/*
 * Lets the user pick a base font by family, size, bold and italic, with a sample label that shows
 * the result as it changes. The controls are built in the constructor, so setConfiguration can
 * load the configured font into them through applyFont before getPage lays them out. getPage
 * builds its panel once and reuses it. Each control event rebuilds the font from the three fields
 * fontName, fontStyle and fontSize and redraws the sample. updateProperties stores the last built
 * font back in the configuration.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FontPage extends CompositePropertyPage implements ActionListener
{
   /**
    * Sizes are strings so they can serve as combo items; selectSize and actionPerformed parse them
    * back, and selectSize relies on their ascending order.
    */
   private String[] fontSizes =
   {
      "8",
      "9",
      "10",
      "11",
      "12",
      "14",
      "16",
      "18",
      "20",
      "22",
      "24",
      "26",
      "28",
      "36",
      "48",
      "72"

   };
      
   private String[] fontFamilies = Graphics2DFactory.getFontList();
      
   private CComboBox fontCombo;
   private CComboBox sizeCombo;
      
   private CLabel fontLabel;
   private CLabel sizeLabel;
      
   private CCheckBox boldBox;
   private CCheckBox italicBox;
      
   private CPanel sampleArea;
   private CLabel sampleLabel;
   private CPanel stylePanel;
   private CPanel sampleBox;
      
   /**
    * These three fields are what every control event rebuilds the font from, and font starts out
    * matching them.
    */
   private int     fontSize = 12;
   private String  fontName = "Dialog";
   private int     fontStyle = Font.PLAIN;
   
   private Font    font = new Font(fontName, fontStyle, fontSize);
   private boolean readOnly = false;
   private Configuration configuration = null;
   private Component     page = null;
   /**
    * FontPage constructor.
    */
   public FontPage(VueBasicDialog targetDialog)
   {
      super(targetDialog);
      // Building here, not in getPage, lets setConfiguration update the controls even if the page
      // was never shown.
      this.buildControls();
   }
   /**
   * Build the controls for the font page.
   */
   protected void buildControls()
   {
      fontLabel = getDialog().buildLabel("FONT");
         
      fontCombo = GUIFactory.createComboBox(fontFamilies);
      fontCombo.setMaximumRowCount(8);
      fontCombo.addActionListener(this);
      fontCombo.setEditable(false);
      
      sizeLabel = getDialog().buildLabel("SIZE");
      sizeCombo = GUIFactory.createComboBox(fontSizes);
      sizeCombo.setMaximumRowCount(6);
      sizeCombo.addActionListener(this);
      sizeCombo.setEditable(false);
      
      boldBox = GUIFactory.createCheckBox();   
      boldBox.setText(getResource("BOLD"));
      boldBox.addActionListener(this);
      
      italicBox = GUIFactory.createCheckBox();
      italicBox.setText(getResource("ITALIC"));
      italicBox.addActionListener(this);

      stylePanel = GUIFactory.createPanel(new StackLayout(2));
      stylePanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("STYLE")));

      stylePanel.add((Component) boldBox);
      stylePanel.add((Component) italicBox);
      
      sampleArea = GUIFactory.createPanel();
      Dimension size = new Dimension(200, 80);
      sampleArea.setPreferredSize(size);
      sampleArea.setMaximumSize(size);

      sampleBox = GUIFactory.createPanel(new StackLayout(1));
      sampleLabel = getDialog().buildLabel("SMPLTEXT");
      // The sample shows the default 12-point plain Dialog font until setConfiguration applies the
      // configured one.
      sampleLabel.setFont(font);

      sampleBox.setBorder(GUIFactory.createTitledBorder(" " + getResource("SAMPLE")));
      sampleArea.add((Component) sampleLabel);

      sampleBox.add((Component) sampleArea);
      
   }
   /**
    * Set the configuration properties for this page
    * @param arg contains the configuration parameters.
    */
   public void setConfiguration(Configuration arg)
   {
		configuration = arg;
      // The font is loaded straight away, so a null configuration throws a NullPointerException
      // here.
      applyFont(this.configuration.getBaseFont());
   }
   //--------------------------------------------------------------------------
   // getName -
   //--------------------------------------------------------------------------
   public String getName()
   {
      return (Resources.getText(getResource("BASEFONT")));
   }
   //--------------------------------------------------------------------------
   // getTitle -
   //--------------------------------------------------------------------------
   public String getTitle()
   {
      return (getResource("GENERAL-FONT"));
   }
   //--------------------------------------------------------------------------
   //updateProperties -
   //--------------------------------------------------------------------------
   public void updateProperties()
   {
      // Saves whichever font was last built by applyFont or a control event.
      configuration.setBaseFont(font);
   }
   //--------------------------------------------------------------------------
   // getPage -
   //--------------------------------------------------------------------------
   public Component getPage()
   {
      if (page != null)
      {
         return page;
      }
      // A single column: odd rows hold the labels, combos, style panel and sample, and even rows
      // are 5dlu gaps.
      FormLayout layout = new FormLayout("pref", "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");

      PanelBuilder builder = new PanelBuilder(layout);

      builder.setDefaultDialogBorder();

      CellConstraints cc = new CellConstraints();

      builder.addLabel(getResource("FONT"), cc.xy(1, 1));
      builder.add((Component) fontCombo, cc.xy(1, 3));
      builder.addLabel(getResource("SIZE"), cc.xy(1, 5));
      builder.add((Component) sizeCombo, cc.xy(1, 7));
      builder.add((Component) stylePanel, cc.xy(1, 9));
      builder.add((Component) sampleBox, cc.xy(1, 11));

      page = builder.getPanel();

      return page;
   }
   /**
    * applyFont
    * @param afont - new font to apply to the sample
    */
   private void applyFont(Font afont)
   {
      // The fields are updated before the controls, so any later event rebuilds the font from the
      // applied values, not the old ones.
      font      = afont;
      fontSize  = font.getSize();
      fontName  = font.getName();
      fontStyle = font.getStyle();
      
      boldBox.setSelected(font.isBold());
      italicBox.setSelected(font.isItalic());
      fontCombo.setSelectedItem(font.getName());
      selectSize(font.getSize());
      sampleLabel.setFont(font);
   }
   /**
	* set read-only mode for dialog (for browse mode)
	* */
   public void setReadOnly(boolean arg)
   {
      readOnly = arg;
      // Only true changes the controls: passing false sets the flag but leaves them as they are.
      if (readOnly)
      {
         fontCombo.setEnabled(false);
         sizeCombo.setEnabled(false);
         boldBox.setEnabled(false);
         italicBox.setEnabled(false);
      }

   }
   /**
    * selectSize - selects the size specifed in the size combo box
    * @param size - Size that needs to be selected in size combo
    */
   private void selectSize(int size)
   {
      // Selects the first listed size at least as large as the one asked for. For example, 12
      // selects "12" and 13 rounds up to "14". Anything above 72 matches nothing, so the previous
      // selection stays.
      int c = fontSizes.length;
      
      for (int i = 0; i < c; i++)
      {
         if (size <= StringUtil.parseIntSafe(this.fontSizes[i]))
         {
            this.sizeCombo.setSelectedItem(this.fontSizes[i]);
            break;
         }
      }
   }
   /**
    * actionPerformed - 
    * @param evt - the corresponding action event
    */
   public final void actionPerformed(ActionEvent evt)
   {
      Object source = evt.getSource();

      if (source == this.sizeCombo)
      {
         // The selected item is always one of the numeric size strings, so the parse succeeds.
         // Name and style are kept from the fields.
         this.fontSize = (new Integer((String)this.sizeCombo.getCSelectedItem())).intValue();
         font = new Font(fontName, fontStyle, fontSize);
         this.sampleLabel.setFont(font);
      }
      else if (source == this.fontCombo)
      {
         // A family change keeps the current style and size.
         fontName  = (String)this.fontCombo.getCSelectedItem();
         font = new Font(fontName, fontStyle, fontSize);
         this.sampleLabel.setFont(font);
      }
      else if (source == this.boldBox || source == this.italicBox)
      {
         // The style is rebuilt from both boxes rather than toggled, so it always matches them.
         // For example, both ticked gives BOLD|ITALIC, which is 3.
         fontStyle = 0;
         fontStyle |= this.boldBox.isSelected() ? Font.BOLD : 0;
         fontStyle |= this.italicBox.isSelected() ? Font.ITALIC : 0;
         
         font = new Font(this.fontName, this.fontStyle, this.fontSize);
         this.sampleLabel.setFont(this.font);
      }
   }
}
