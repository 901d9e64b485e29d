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

/**
 * Checkbox menu item that shows hover tips for ECAD entities, with attribute values for the types
 * the user has left visible.
 */
public class EcadActionBrowseTips
  extends VueActionMultiMenu
{
  private static final String[] MENU_NAMES = { "ECAD_BROWSETIPS" };
  private String[] visibleTypes = null;
  private BrowseTipTool tipTool = null;
  private boolean conflictOpActive = false;
  
  public EcadActionBrowseTips()
  {
    super(null, null, MENU_NAMES, null);
    setItemView((byte)0, 3);
    setCheckboxes(true);
    setViewListener(true);
    setModelListener(true);
  }
  
  public void addViewToContext(Object paramObject, String paramString)
  {
    super.addViewToContext(paramObject, paramString);
    setEnabledByCurrentState();
  }
  
  public void onViewEvent(VueEvent paramVueEvent)
  {
    switch (paramVueEvent.getEvent())
    {
    case 3020: 
      setEnabledByCurrentState();
      break;
    case 3040: 
      // On 3040 the tool is installed only when none exists; in every other case it is removed, so
      // a second 3040 with the tool present takes it away.
      if ((isTipAllowed()) && (isTooltipEnabled()) && (this.tipTool == null)) {
        installTipTool();
      } else {
        removeTipTool();
      }
      break;
    }
    super.onViewEvent(paramVueEvent);
  }
  
  protected int getFeature()
  {
    return 33;
  }
  
  protected void onConflictOpInvoked(int paramInt)
  {
    // The flag stops installTipTool from reinstalling while a conflicting operation runs.
    this.conflictOpActive = true;
    removeTipTool();
  }
  
  protected void onConflictOpCanceled(int paramInt)
  {
    this.conflictOpActive = false;
    installTipTool();
  }
  
  public void onFileEvent(VueEvent paramVueEvent)
  {
    switch (paramVueEvent.getEvent())
    {
    case 1: 
      removeTipTool();
      installTipTool();
      setEnabledByCurrentState();
      break;
    case 6: 
    case 19: 
      // The cached visible types are cleared so the next mouse move rebuilds them for the new
      // content.
      this.visibleTypes = null;
      removeTipTool();
      setEnabled(false);
      break;
    case 18: 
      // In compare mode only the event from this action's own bean installs the tool.
      if ((!isInCompareMode()) || ((VueBean)paramVueEvent.getSource() == getPerformer()))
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
  
  public void onModelEvent(VueModelEvent paramVueModelEvent)
  {
    switch (paramVueModelEvent.getType())
    {
    case 30: 
      // Model event 30 invalidates the cached visible types; they are rebuilt lazily on the next
      // mouse move.
      this.visibleTypes = null;
      break;
    }
  }
  
  private String[] getVisibleTypes()
  {
    if (this.visibleTypes != null) {
      return this.visibleTypes;
    }
    String[] arrayOfString1 = getMixedTypes();
    if (arrayOfString1 == null) {
      return null;
    }
    Boolean[] arrayOfBoolean = getTypeVisibility(arrayOfString1);
    // A null or mismatched visibility array disables filtering and caches nothing, so the lookup
    // repeats on the next move.
    if ((arrayOfBoolean == null) || (arrayOfBoolean.length != arrayOfString1.length)) {
      return null;
    }
    Vector localVector = new Vector();
    for (int i = 0; i < arrayOfString1.length; i++) {
      if (Boolean.TRUE.equals(arrayOfBoolean[i])) {
        localVector.addElement(arrayOfString1[i]);
      }
    }
    this.visibleTypes = new String[localVector.size()];
    localVector.copyInto(this.visibleTypes);
    return this.visibleTypes;
  }
  
  private String[] getMixedTypes()
  {
    if (!getPerformer().isEcadPage()) {
      return null;
    }
    final Vector localVector = new Vector();
    Vue2DEntityDefinitionEnumerator local1 = new Vue2DEntityDefinitionEnumerator()
    {
      public int getNumTypes()
      {
        // -1 and null here leave the enumeration over all types; only mixed definitions are
        // collected.
        return -1;
      }
      
      public String getType(int paramAnonymousInt)
      {
        return null;
      }
      
      public void nextDefinition(Vue2DEntityDefinition paramAnonymousVue2DEntityDefinition)
      {
        if (paramAnonymousVue2DEntityDefinition.isMixed()) {
          localVector.addElement(paramAnonymousVue2DEntityDefinition.getType());
        }
      }
    };
    getController2D().enumEntityDefinitions(local1);
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);
    return arrayOfString;
  }
  
  private Boolean[] getTypeVisibility(String[] paramArrayOfString)
  {
    Vue2DCustomEntities localVue2DCustomEntities = getController2D().getCustomEntities();
    if (localVue2DCustomEntities == null) {
      return null;
    }
    Boolean[] arrayOfBoolean = new Boolean[paramArrayOfString.length];
    for (int i = 0; i < arrayOfBoolean.length; i++)
    {
      Vue2DEntity localVue2DEntity = localVue2DCustomEntities.getEntity("ENTITY_TYPE_ATTRIBUTES", paramArrayOfString[i]);
      if (localVue2DEntity != null) {
        arrayOfBoolean[i] = ((Boolean)localVue2DEntity.getAttribute("Visible"));
      }
      // A type with no stored "Visible" attribute counts as visible.
      if (arrayOfBoolean[i] == null) {
        arrayOfBoolean[i] = Boolean.TRUE;
      }
    }
    return arrayOfBoolean;
  }
  
  private Vue2DController getController2D()
  {
    return getPerformer().getController().get2DController();
  }
  
  private String buildTipText(Vue2DEntity paramVue2DEntity, String paramString)
  {
    Enumeration localEnumeration = getPerformer().getController().get2DController().getEntityDefinition(paramVue2DEntity.getType()).getAttributes();
    Object localObject1 = null;
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int i = 0;
    while (localEnumeration.hasMoreElements())
    {
      Vue2DEntityDefinitionAttribute localVue2DEntityDefinitionAttribute = (Vue2DEntityDefinitionAttribute)localEnumeration.nextElement();
      if (localVue2DEntityDefinitionAttribute.isForBrowseTip())
      {
        Object localObject2 = paramVue2DEntity.getResolvedAttribute(localVue2DEntityDefinitionAttribute.getName());
        // Empty or null attribute values are skipped so no "name = " is written alone; the first
        // written value is joined with " : ", later ones with ",\n".
        if ((localObject2 == null) || (localObject2.toString().length() == 0)) {
          continue;
        }
        if (i == 0)
        {
          i = 1;
          localStringBuffer.append(" : ");
        }
        else
        {
          localStringBuffer.append(",\n");
        }
        String str2 = localVue2DEntityDefinitionAttribute.getSuffix();
        if ((localObject2 instanceof PAN_CtlPoint))
        {
          localObject1 = (PAN_CtlPoint)localObject2;
          // A control point prints as "name = (x)(y)", followed by the suffix when one is set.
          localStringBuffer.append(localVue2DEntityDefinitionAttribute.getName() + " = " + "(" + ((PAN_CtlPoint)localObject1).x + ")" + "(" + ((PAN_CtlPoint)localObject1).y + ")" + (str2 != null ? " " + str2 : ""));
        }
        else
        {
          localObject1 = null;
          String str1 = null;
          // Only Double and Float go through the digit settings; integers and other values use
          // toString.
          if (((localObject2 instanceof Double)) || ((localObject2 instanceof Float))) {
            str1 = formatNumber(((Number)localObject2).doubleValue());
          } else {
            str1 = localObject2.toString();
          }
          localStringBuffer.append(localVue2DEntityDefinitionAttribute.getName() + " = " + str1 + (str2 != null ? " " + str2 : ""));
        }
      }
    }
    return localStringBuffer.toString();
  }
  
  private void installTipTool()
  {
    if ((isTipAllowed()) && (isTooltipEnabled()) && (!this.conflictOpActive))
    {
      VueBean localVueBean = getPerformer();
      VueMouseToolManager localVueMouseToolManager = localVueBean.getMouseToolManager();
      if (this.tipTool == null) {
        this.tipTool = new BrowseTipTool(getPerformer());
      }
      // Listeners are set on slot 2 of the mouse tool manager; removeTipTool clears the same slot.
      localVueMouseToolManager.setMouseListener(2, this.tipTool);
      localVueMouseToolManager.setMouseMotionListener(2, this.tipTool);
    }
  }
  
  private void removeTipTool()
  {
    if (this.tipTool != null)
    {
      VueMouseToolManager localVueMouseToolManager = this.tipTool.getBean().getMouseToolManager();
      localVueMouseToolManager.removeMouseListener(2, this.tipTool);
      localVueMouseToolManager.removeMouseMotionListener(2, this.tipTool);
      // The tool is dropped after release, so the next install builds a new one for the current
      // bean.
      this.tipTool.releaseTip();
      this.tipTool = null;
    }
  }
  
  private boolean isTooltipEnabled()
  {
    return getProfile().getBoolean("ECAD", "Tooltip", true);
  }
  
  private String formatNumber(double paramDouble)
  {
    return Util.formatDouble(paramDouble, getIntegralDigits(), getDecimalDigits(), true);
  }
  
  private int getIntegralDigits()
  {
    return getProfile().getInteger("Options", "IntegralDigitsNumber", 5);
  }
  
  private int getDecimalDigits()
  {
    return getProfile().getInteger("Options", "DigitsNumber", 6);
  }
  
  private class BrowseTipTool
    extends SnapTooltipTool
    implements MouseListener, MouseMotionListener
  {
    public BrowseTipTool(VueBean paramVueBean)
    {
      super(EcadActionBrowseTips.this.getFrame(), paramVueBean);
      setGeometryMode(false);
      setHitMode(0);
      // Hit testing is set up for entities rather than geometry, and snapping is turned off so the
      // tip follows the cursor.
      setSnapFilter(255);
      setTipMode(0);
      setSnapTolerance(1200);
      setSnapEnabled(false);
    }
    
    public void mouseClicked(MouseEvent paramMouseEvent) {}
    
    public void mousePressed(MouseEvent paramMouseEvent) {}
    
    public void mouseReleased(MouseEvent paramMouseEvent) {}
    
    public void mouseEntered(MouseEvent paramMouseEvent) {}
    
    public void mouseExited(MouseEvent paramMouseEvent)
    {
      hideTip();
    }
    
    public void mouseDragged(MouseEvent paramMouseEvent) {}
    
    public void mouseMoved(MouseEvent paramMouseEvent)
    {
      // Moves already consumed by another tool get no tip.
      if (paramMouseEvent.isConsumed()) {
        return;
      }
      setHandleSnap(false);
      setLayers(EcadActionBrowseTips.this.getVisibleTypes());
      hideTip();
      super.mouseMoved(paramMouseEvent);
    }
    
    protected Pan2DHitInfo findSnapHit(Point paramPoint)
    {
      HotSpotManager localHotSpotManager = (HotSpotManager)EcadActionBrowseTips.this.getFrame().getFrameProperty("HOTSPOT_MANAGER");
      // A hit on a hotspot suppresses the tip so the two do not overlap.
      if ((localHotSpotManager != null) && (localHotSpotManager.hotspotHitTest(paramPoint) != null)) {
        return null;
      }
      Pan2DHitInfo localPan2DHitInfo = super.findSnapHit(paramPoint);
      if ((localPan2DHitInfo != null) && (localPan2DHitInfo.getHandle() != -1))
      {
        // When the hit gives no point, the cursor position is converted to world coordinates and
        // used instead.
        if (localPan2DHitInfo.getHitPoint() == null)
        {
          PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(paramPoint);
          getBean().clientToWorld(localPAN_CtlPoint);
          localPan2DHitInfo.setHitPoint(localPAN_CtlPoint);
        }
        Vue2DEntity localVue2DEntity = EcadActionBrowseTips.this.getController2D().getEntity(localPan2DHitInfo.getHandle());
        if (localVue2DEntity == null)
        {
          // An entity not yet available is left as a pending hit and no tip is shown for now.
          setPendingHit(localPan2DHitInfo);
          localPan2DHitInfo = null;
        }
      }
      return localPan2DHitInfo;
    }
    
    protected int getTipTimeout()
    {
      // The tip stays until the mouse moves or leaves; it has no timeout.
      return Integer.MAX_VALUE;
    }
    
    protected String describeHit(Pan2DHitInfo paramPan2DHitInfo)
    {
      if (paramPan2DHitInfo != null)
      {
        Vue2DEntity localVue2DEntity = EcadActionBrowseTips.this.getController2D().getEntity(paramPan2DHitInfo.getHandle());
        if (localVue2DEntity != null) {
          return EcadActionBrowseTips.this.buildTipText(localVue2DEntity, paramPan2DHitInfo.getEntityType());
        }
      }
      return null;
    }
  }
}
