/*
 * Checkbox menu action that, on an ECAD page with block 0 and while the profile's ECAD/Tooltip
 * setting is true, shows a tooltip describing the entity under the mouse. View, file and model
 * events and the conflict-operation callbacks decide when a BrowseTipTool is registered in slot 2
 * of the bean's mouse tool manager or removed from it. On each mouse move the tool limits hits to
 * the mixed entity types marked visible, cached in visibleTypes until an event clears it. The tip
 * text lists the entity's attributes flagged for browse tips. conflictOpActive keeps the tool out
 * while a conflicting operation runs.
 */
package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vueaction.dialogs.SnapTooltipTool;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

public class EcadActionBrowseTips
  extends VueActionMultiMenu
{
  private static final String[] MENU_NAMES = { "ECAD_BROWSETIPS" };
  /**
   * Cache of visible mixed type names; null means it is rebuilt on the next mouse move.
   */
  private String[] visibleTypes = null;
  /**
   * Null whenever no tool is registered; removeTipTool resets it, so a later install creates a
   * fresh tool.
   */
  private BrowseTipTool tipTool = null;
  /**
   * Set between onConflictOpInvoked and onConflictOpCanceled; installTipTool does nothing while it
   * is true.
   */
  private boolean conflictOpActive = false;
  
  public EcadActionBrowseTips()
  {
    super(null, null, MENU_NAMES, null);
    setItemView((byte)0, 3);
    setCheckboxes(true);
    setViewListener(true);
    setModelListener(true);
  }
  
  public void addViewToContext(Object context, String flags)
  {
    super.addViewToContext(context, flags);
    setEnabledByCurrentState();
  }
  
  public void onViewEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
    case 3020: 
      setEnabledByCurrentState();
      break;
    case 3040: 
      // The tool is installed only if tips are allowed, enabled and no tool exists yet; every
      // other case, including an already installed tool, removes it.
      if ((isTipAllowed()) && (isTooltipEnabled()) && (this.tipTool == null)) {
        installTipTool();
      } else {
        removeTipTool();
      }
      break;
    }
    super.onViewEvent(event);
  }
  
  protected int getFeature()
  {
    return 33;
  }
  
  protected void onConflictOpInvoked(int feature)
  {
    this.conflictOpActive = true;
    removeTipTool();
  }
  
  protected void onConflictOpCanceled(int feature)
  {
    this.conflictOpActive = false;
    // installTipTool rechecks the page, block and profile, so cancelling a conflict does not
    // always restore the tool.
    installTipTool();
  }
  
  public void onFileEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
    case 1: 
      // Removing before installing drops the old tool, so the new one is bound to the current
      // performer.
      removeTipTool();
      installTipTool();
      setEnabledByCurrentState();
      break;
    case 6: 
    case 19: 
      this.visibleTypes = null;
      removeTipTool();
      setEnabled(false);
      break;
    case 18: 
      // In compare mode only the event from this action's own performer installs the tool, so
      // other compared views do not.
      if ((!isInCompareMode()) || ((VueBean)event.getSource() == getPerformer()))
      {
        installTipTool();
        setEnabledByCurrentState();
      }
      break;
    }
  }
  
  private boolean isTipAllowed()
  {
    return (getPerformer().isEcadPage()) && (getPerformer().getBlock() == 0);
  }
  
  protected void setEnabledByCurrentState()
  {
    setEnabled(isTipAllowed());
  }
  
  public void onModelEvent(VueModelEvent event)
  {
    switch (event.getType())
    {
    case 30: 
      this.visibleTypes = null;
      break;
    }
  }
  
  private String[] getVisibleTypes()
  {
    // Only successful results are cached; a null result is recomputed on each call.
    if (this.visibleTypes != null) {
      return this.visibleTypes;
    }
    String[] mixedTypes = getMixedTypes();
    if (mixedTypes == null) {
      return null;
    }
    Boolean[] visibility = getTypeVisibility(mixedTypes);
    if ((visibility == null) || (visibility.length != mixedTypes.length)) {
      return null;
    }
    Vector visible = new Vector();
    // Keeps types whose visibility is TRUE: types ["A","B","C"] with visibility [TRUE, FALSE,
    // TRUE] give ["A","C"].
    for (int i = 0; i < mixedTypes.length; i++) {
      if (Boolean.TRUE.equals(visibility[i])) {
        visible.addElement(mixedTypes[i]);
      }
    }
    this.visibleTypes = new String[visible.size()];
    visible.copyInto(this.visibleTypes);
    return this.visibleTypes;
  }
  
  /**
   * Collects the type names of all entity definitions marked mixed; returns an empty array when
   * there are none and null off an ECAD page.
   */
  private String[] getMixedTypes()
  {
    if (!getPerformer().isEcadPage()) {
      return null;
    }
    final Vector mixedTypes = new Vector();
    Vue2DEntityDefinitionEnumerator enumerator = new Vue2DEntityDefinitionEnumerator()
    {
      public int getNumTypes()
      {
        return -1;
      }
      
      public String getType(int index)
      {
        return null;
      }
      
      public void nextDefinition(Vue2DEntityDefinition definition)
      {
        if (definition.isMixed()) {
          mixedTypes.addElement(definition.getType());
        }
      }
    };
    getController2D().enumEntityDefinitions(enumerator);
    String[] typeNames = new String[mixedTypes.size()];
    mixedTypes.copyInto(typeNames);
    return typeNames;
  }
  
  /**
   * A type is visible unless its ENTITY_TYPE_ATTRIBUTES entity has a Visible attribute that is
   * false; without custom entities the whole result is null.
   */
  private Boolean[] getTypeVisibility(String[] types)
  {
    Vue2DCustomEntities customEntities = getController2D().getCustomEntities();
    if (customEntities == null) {
      return null;
    }
    Boolean[] visibility = new Boolean[types.length];
    for (int i = 0; i < visibility.length; i++)
    {
      Vue2DEntity typeEntity = customEntities.getEntity("ENTITY_TYPE_ATTRIBUTES", types[i]);
      if (typeEntity != null) {
        visibility[i] = ((Boolean)typeEntity.getAttribute("Visible"));
      }
      if (visibility[i] == null) {
        visibility[i] = Boolean.TRUE;
      }
    }
    return visibility;
  }
  
  private Vue2DController getController2D()
  {
    return getPerformer().getController().get2DController();
  }
  
  /**
   * Starts with the entity type, adds " : " before the first written attribute and ",\n" before
   * each further one, and skips null or empty values. An entity type "Via" with Net "GND" and a
   * Double width with suffix "mm" gives "Via : Net = GND,\nWidth = <formatted number> mm"; control
   * points are written as "(x)(y)".
   */
  private String buildTipText(Vue2DEntity entity, String entityType)
  {
    Enumeration attributes = getPerformer().getController().get2DController().getEntityDefinition(entity.getType()).getAttributes();
    Object ctlPoint = null;
    StringBuffer tipText = new StringBuffer(entityType);
    int valueWritten = 0;
    while (attributes.hasMoreElements())
    {
      Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute)attributes.nextElement();
      if (attribute.isForBrowseTip())
      {
        Object value = entity.getResolvedAttribute(attribute.getName());
        if ((value == null) || (value.toString().length() == 0)) {
          continue;
        }
        if (valueWritten == 0)
        {
          valueWritten = 1;
          tipText.append(" : ");
        }
        else
        {
          tipText.append(",\n");
        }
        String suffix = attribute.getSuffix();
        if ((value instanceof PAN_CtlPoint))
        {
          ctlPoint = (PAN_CtlPoint)value;
          tipText.append(attribute.getName() + " = " + "(" + ((PAN_CtlPoint)ctlPoint).x + ")" + "(" + ((PAN_CtlPoint)ctlPoint).y + ")" + (suffix != null ? " " + suffix : ""));
        }
        else
        {
          ctlPoint = null;
          String valueText = null;
          if (((value instanceof Double)) || ((value instanceof Float))) {
            // Doubles and Floats go through the profile's digit settings; other numbers use
            // toString.
            valueText = formatNumber(((Number)value).doubleValue());
          } else {
            valueText = value.toString();
          }
          tipText.append(attribute.getName() + " = " + valueText + (suffix != null ? " " + suffix : ""));
        }
      }
    }
    return tipText.toString();
  }
  
  private void installTipTool()
  {
    if ((isTipAllowed()) && (isTooltipEnabled()) && (!this.conflictOpActive))
    {
      VueBean bean = getPerformer();
      VueMouseToolManager toolManager = bean.getMouseToolManager();
      // An existing tool is reused; the same object serves as both mouse and motion listener in
      // slot 2.
      if (this.tipTool == null) {
        this.tipTool = new BrowseTipTool(getPerformer());
      }
      toolManager.setMouseListener(2, this.tipTool);
      toolManager.setMouseMotionListener(2, this.tipTool);
    }
  }
  
  private void removeTipTool()
  {
    if (this.tipTool != null)
    {
      // Uses the tool's own bean, so removal reaches the manager it was registered with even if
      // the performer has changed.
      VueMouseToolManager toolManager = this.tipTool.getBean().getMouseToolManager();
      toolManager.removeMouseListener(2, this.tipTool);
      toolManager.removeMouseMotionListener(2, this.tipTool);
      this.tipTool.releaseTip();
      this.tipTool = null;
    }
  }
  
  private boolean isTooltipEnabled()
  {
    // Tips are on unless the profile sets ECAD/Tooltip to false.
    return getProfile().getBoolean("ECAD", "Tooltip", true);
  }
  
  private String formatNumber(double value)
  {
    return Util.formatDouble(value, getIntegralDigits(), getDecimalDigits(), true);
  }
  
  private int getIntegralDigits()
  {
    // Defaults to 5 integral digits when the profile has no value.
    return getProfile().getInteger("Options", "IntegralDigitsNumber", 5);
  }
  
  private int getDecimalDigits()
  {
    // Defaults to 6 decimal digits when the profile has no value.
    return getProfile().getInteger("Options", "DigitsNumber", 6);
  }
  
  /**
   * Mouse tool that asks the base tooltip tool for hits and turns each hit entity into tip text
   * via the enclosing action.
   */
  private class BrowseTipTool
    extends SnapTooltipTool
    implements MouseListener, MouseMotionListener
  {
    public BrowseTipTool(VueBean bean)
    {
      super(EcadActionBrowseTips.this.getFrame(), bean);
      setGeometryMode(false);
      setHitMode(0);
      setSnapFilter(255);
      setTipMode(0);
      setSnapTolerance(1200);
      setSnapEnabled(false);
    }
    
    public void mouseClicked(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {}
    
    public void mouseReleased(MouseEvent e) {}
    
    public void mouseEntered(MouseEvent e) {}
    
    public void mouseExited(MouseEvent e)
    {
      hideTip();
    }
    
    public void mouseDragged(MouseEvent e) {}
    
    public void mouseMoved(MouseEvent e)
    {
      // Events already consumed by another tool produce no tip.
      if (e.isConsumed()) {
        return;
      }
      setHandleSnap(false);
      // The layer filter is reset on every move from the cached visible types, so a cleared cache
      // takes effect on the next move.
      setLayers(EcadActionBrowseTips.this.getVisibleTypes());
      hideTip();
      super.mouseMoved(e);
    }
    
    protected Pan2DHitInfo findSnapHit(Point point)
    {
      HotSpotManager hotSpotManager = (HotSpotManager)EcadActionBrowseTips.this.getFrame().getFrameProperty("HOTSPOT_MANAGER");
      // No tip is offered while the pointer is over a hotspot.
      if ((hotSpotManager != null) && (hotSpotManager.hotspotHitTest(point) != null)) {
        return null;
      }
      Pan2DHitInfo hit = super.findSnapHit(point);
      if ((hit != null) && (hit.getHandle() != -1))
      {
        // A hit without a position gets the pointer converted to world coordinates.
        if (hit.getHitPoint() == null)
        {
          PAN_CtlPoint worldPoint = new PAN_CtlPoint(point);
          getBean().clientToWorld(worldPoint);
          hit.setHitPoint(worldPoint);
        }
        Vue2DEntity entity = EcadActionBrowseTips.this.getController2D().getEntity(hit.getHandle());
        if (entity == null)
        {
          // Hits whose entity is not yet available from the 2D controller are kept as pending and
          // not reported now.
          setPendingHit(hit);
          hit = null;
        }
      }
      return hit;
    }
    
    protected int getTipTimeout()
    {
      // The largest int value is used as the tip timeout.
      return Integer.MAX_VALUE;
    }
    
    protected String describeHit(Pan2DHitInfo hit)
    {
      // Returns null when there is no hit or its entity cannot be found, so no text is produced.
      if (hit != null)
      {
        Vue2DEntity entity = EcadActionBrowseTips.this.getController2D().getEntity(hit.getHandle());
        if (entity != null) {
          return EcadActionBrowseTips.this.buildTipText(entity, hit.getEntityType());
        }
      }
      return null;
    }
  }
}
