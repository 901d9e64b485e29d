/*
 * Extends the file properties dialog for vector files, adding a units row to the general panel and
 * a grid of minimum and maximum X, Y and Z extents to the details panel. setFileInfo takes the
 * file's coordinates, or the 3D model extents on 3D pages. It undoes the insertion scale and
 * offset, turns pixels at a known DPI into inches, and fills the labels. When the code has no
 * units name, it falls back to the profile default. createInfoPanel reads fileInfo, so fileInfo
 * must be set before buildDialog runs.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Window;

public class VectorFilePropertiesDialog
  extends FilePropertiesDialog
{
  CLabel minXLabel;
  CLabel maxXLabel;
  CLabel minYLabel;
  CLabel maxYLabel;
  CLabel minZLabel;
  CLabel maxZLabel;
  CLabel unitsValueLabel;
  CLabel dimsLabel;
  CLabel minLabel;
  CLabel maxLabel;
  CLabel xLabel;
  CLabel yLabel;
  CLabel zLabel;
  CLabel unitsLabel;
  
  public VectorFilePropertiesDialog(Window owner)
  {
    super(owner);
    initComponents();
    center();
  }
  
  @Override
  protected void initComponents()
  {
    super.initComponents();
    this.dimsLabel = buildLabel("DIMS");
    this.minLabel = buildLabel("MIN");
    this.maxLabel = buildLabel("MAX");
    this.xLabel = buildLabel("X");
    this.yLabel = buildLabel("Y");
    this.zLabel = buildLabel("Z");
    this.unitsLabel = GUIFactory.createLabel();
    this.unitsLabel.setText(Resources.getText(getResource("UNITS")));
    this.minXLabel = GUIFactory.createLabel();
    this.maxXLabel = GUIFactory.createLabel();
    this.minYLabel = GUIFactory.createLabel();
    this.maxYLabel = GUIFactory.createLabel();
    this.minZLabel = GUIFactory.createLabel();
    this.maxZLabel = GUIFactory.createLabel();
    this.unitsValueLabel = GUIFactory.createLabel();
  }
  
  @Override
  public void buildDialog()
  {
    // The base build runs first; the units row and the extents grid are then appended to its
    // generalPanel and detailsPanel.
    super.buildDialog();
    this.generalPanel.add(this.unitsLabel);
    this.generalPanel.add(this.unitsValueLabel);
    this.detailsPanel.add(createInfoPanel());
  }
  
  @Override
  protected boolean getProperties()
  {
    // Always reports false and reads nothing.
    return false;
  }
  
  protected CPanel createInfoPanel()
  {
    // three-column grid: axis name, minimum, maximum
    CPanel panel = GUIFactory.createPanel(new StackLayout(3, 16, 50, 10));
    panel.setBorder(null);
    // Labels go in row order: the DIMS/MIN/MAX header, then one row per axis holding its name,
    // minimum and maximum.
    panel.add(this.dimsLabel);
    panel.add(this.minLabel);
    panel.add(this.maxLabel);
    panel.add(this.xLabel);
    panel.add(this.minXLabel);
    panel.add(this.maxXLabel);
    panel.add(this.yLabel);
    panel.add(this.minYLabel);
    panel.add(this.maxYLabel);
    panel.add(this.zLabel);
    panel.add(this.minZLabel);
    panel.add(this.maxZLabel);
    // Dereferences fileInfo. For files loaded from a metafile, the grid and a note label are
    // stacked in a single-column panel, which becomes the return value.
    if (this.fileInfo.isFromMetafile())
    {
      CLabel metafileLabel = GUIFactory.createLabel(getResource("LOADED_FROM_METAFILE"));
      CPanel metafilePanel = GUIFactory.createPanel(new StackLayout(3, 16, 50, 10));
      metafilePanel.setBorder(null);
      metafilePanel.add(metafileLabel);
      CPanel combinedPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 10));
      combinedPanel.setBorder(null);
      combinedPanel.add(panel);
      combinedPanel.add(metafilePanel);
      panel = combinedPanel;
    }
    return panel;
  }
  
  @Override
  public void setFileInfo(PAN_CtlFileInfo info)
  {
    super.setFileInfo(info);
    // Kept here as well as in the base call, because the extents code below reads this.fileInfo.
    this.fileInfo = info;
    try
    {
      VueBean bean = getFrame().getActiveView().getVueBean();
      boolean is3dPage = bean.is3dPage();
      // On 3D pages the model extents from the 3D controller replace the file's own coordinates.
      PAN_CtlRange extents = is3dPage ? bean.getController().get3DController().getModelExtents() : info.getCoordinates();
      PAN_CtlPoint min = extents.min;
      PAN_CtlPoint max = extents.max;
      // undo the insertion transform on axes with a non-trivial scale
      if ((Math.abs(this.fileInfo.getInsertion().scale.x) > 1.1920928955078125E-7D) && (Math.abs(Math.abs(this.fileInfo.getInsertion().scale.x) - 1.0D) > 1.1920928955078125E-7D))
      {
        // Reached only when |scale.x| is neither within 2^-23 (the float epsilon) of 0, which the
        // division cannot use, nor of 1, so a scale of 1 or -1 leaves the offset in place.
        // Example: scale 2, offset 10 and min 30 give (30 - 10) / 2 = 10.
        min.x = ((min.x - this.fileInfo.getInsertion().offset.x) / this.fileInfo.getInsertion().scale.x);
        max.x = ((max.x - this.fileInfo.getInsertion().offset.x) / this.fileInfo.getInsertion().scale.x);
      }
      if ((Math.abs(this.fileInfo.getInsertion().scale.y) > 1.1920928955078125E-7D) && (Math.abs(Math.abs(this.fileInfo.getInsertion().scale.y) - 1.0D) > 1.1920928955078125E-7D))
      {
        min.y = ((min.y - this.fileInfo.getInsertion().offset.y) / this.fileInfo.getInsertion().scale.y);
        max.y = ((max.y - this.fileInfo.getInsertion().offset.y) / this.fileInfo.getInsertion().scale.y);
      }
      // Z is converted only on 3D pages, because 2D pages zero it further down.
      if ((is3dPage) && (Math.abs(this.fileInfo.getInsertion().scale.z) > 1.1920928955078125E-7D) && (Math.abs(Math.abs(this.fileInfo.getInsertion().scale.z) - 1.0D) > 1.1920928955078125E-7D))
      {
        min.z = ((min.z - this.fileInfo.getInsertion().offset.z) / this.fileInfo.getInsertion().scale.z);
        max.z = ((max.z - this.fileInfo.getInsertion().offset.z) / this.fileInfo.getInsertion().scale.z);
      }
      int unitType = this.fileInfo.getInsertion().units;
      // pixel coordinates with a known resolution are shown in inches
      if ((unitType == 0) && (this.fileInfo.getInsertion().dpi.x > 1.0D) && (this.fileInfo.getInsertion().dpi.y > 1.0D))
      {
        // Applies when the units code is 0 and both DPI values exceed 1: 600 at 300 DPI becomes
        // 2.0, and the code switches to 1 so the label names inches; Z is divided only on 3D pages
        // with its own DPI above 1.
        min.x /= this.fileInfo.getInsertion().dpi.x;
        max.x /= this.fileInfo.getInsertion().dpi.x;
        min.y /= this.fileInfo.getInsertion().dpi.y;
        max.y /= this.fileInfo.getInsertion().dpi.y;
        if ((is3dPage) && (this.fileInfo.getInsertion().dpi.z > 1.0D))
        {
          min.z /= this.fileInfo.getInsertion().dpi.z;
          max.z /= this.fileInfo.getInsertion().dpi.z;
        }
        unitType = 1;
      }
      String unitsText = getUnitsName(unitType);
      // A null name, from code 3 or any code outside the table, falls back to the profile's
      // Options DEFAULTFILEUNITS, default 1, and the result is suffixed with the DEFAULT text in
      // parentheses.
      if (unitsText == null)
      {
        if (unitsText == null) {
          unitsText = getUnitsName(getFrame().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1));
        }
        if (unitsText != null) {
          unitsText = unitsText + " (" + getResource("DEFAULT") + ")";
        }
      }
      // If the profile code is unknown too, the units cell is left empty rather than null.
      if (unitsText == null) {
        unitsText = "";
      }
      this.unitsValueLabel.setText(unitsText);
      // 2D pages show zero for both Z bounds whatever the extents hold.
      if (!getFrame().getActiveView().getVueBean().is3dPage())
      {
        min.z = 0.0D;
        max.z = 0.0D;
      }
      // Every coordinate gets the same digits and decimals arguments, so all six cells share one
      // format.
      int digits = 7;
      int decimals = 3;
      this.minXLabel.setText(formatDouble(min.x, digits, decimals));
      this.minYLabel.setText(formatDouble(min.y, digits, decimals));
      this.minZLabel.setText(formatDouble(min.z, digits, decimals));
      this.maxXLabel.setText(formatDouble(max.x, digits, decimals));
      this.maxYLabel.setText(formatDouble(max.y, digits, decimals));
      this.maxZLabel.setText(formatDouble(max.z, digits, decimals));
    }
    catch (NullPointerException ex)
    {
      // A null anywhere in the frame, view, bean, info or insertion lands here; labels already set
      // keep their new text, and the rest keep their old values.
      Messages.debugMsg("null file info recieved in Vector file properties dialog.");
    }
  }
  
  /**
   * Maps the insertion units code to its localized name; code 3 and codes outside 0 to 15 return
   * null, which setFileInfo treats as unknown.
   */
  protected String getUnitsName(int unitCode)
  {
    String str = null;
    switch (unitCode)
    {
    case 0: 
      str = getResource("PIXELS");
      break;
    case 1: 
      str = getResource("INCHES");
      break;
    case 2: 
      str = getResource("MM_SMALL");
      break;
    case 4: 
      str = getResource("TWIPS");
      break;
    case 5: 
      str = getResource("CMS");
      break;
    case 6: 
      str = getResource("DCMS");
      break;
    case 7: 
      str = getResource("MS");
      break;
    case 8: 
      str = getResource("KMS");
      break;
    case 9: 
      str = getResource("FEET");
      break;
    case 10: 
      str = getResource("YARD");
      break;
    case 11: 
      str = getResource("MILES");
      break;
    case 12: 
      str = getResource("THOUSANDTHINCH");
      break;
    case 13: 
      str = getResource("TENTHOUSANDTHINCH");
      break;
    case 14: 
      str = getResource("MICRON");
      break;
    case 15: 
      str = getResource("MICROINCH");
    }
    return str;
  }
}
