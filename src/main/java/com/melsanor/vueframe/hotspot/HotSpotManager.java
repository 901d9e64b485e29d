package com.melsanor.vueframe.hotspot;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue.JVueApp;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.model.BandListView;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.util.JsBridge;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class HotSpotManager implements VueFileListener, VueModelListener
{
  public static final String ONHOTSPOT_CLICKED = "onHotSpotClicked";
  public static final String ONHOTSPOT_DOUBLE_CLICKED = "onHotSpotDoubleClicked";
  
  private static final String DEFINITION_TYPE_KEY = "DEFINITION_TYPE";
  static final String NATIVE_TYPE_VALUE = "DEFINITION_TYPE_NATIVE";
  static final String TEXT_TYPE_VALUE = "DEFINITION_TYPE_TEXT";
  static final String ATTRIBUTE_3D_TYPE_VALUE = "DEFINITION_TYPE_3D_ATTRIBUTE";
  static final String BOX_TYPE_VALUE = "DEFINITION_TYPE_BOX";
  static final String POLYGON_TYPE_VALUE = "DEFINITION_TYPE_POLYGON";
  
  private static final String HOTSPOT_COLOR_KEY = "HOTSPOT_COLOR";

  static final String HIGHLIGHT_ACTION = "highlight";
  static final String ZOOM_TO_ACTION = "zoomTo";
  static final String ZOOM_NEXT_ACTION = "zoomNext";
  static final String ZOOM_PREV_ACTION = "zoomPrev";
  
  private VueFrame frame = null;
  private VueBean bean = null;
  
  private String nativeDefinitionKey = null;
  private Stroke highlightStroke = null;
  private Color highlightColor = null;
  private Color highlightFillColor = null;
  private HotSpot mouseOverHotSpot = null;

  private Map definitions = new LinkedHashMap(); // name -> definition
  private Object lock = new Object();
  private Vector hotSpotListeners = null;
  
  public HotSpotManager(VueBean bean)
  {
    this(null, bean);
  }
  
  public HotSpotManager(VueFrame frame, VueBean bean)
  {
    this(frame, bean, 1, 255, 0, 0);
  }
  
  public HotSpotManager(VueFrame frame, VueBean bean, int width, int red, int green, int blue)
  {
    this.frame = frame;
    this.bean = bean;
    highlightStroke = new BasicStroke(width);
    highlightColor = new Color(red, green, blue);
    highlightFillColor = new Color(red, green, blue, 128);
    registerListeners();
  }

  public String getNativeDefinitionKey()
  {
    return nativeDefinitionKey;
  }
  
  public void setHotSpotHandler(String defType, String name, String defs)
  {
    setHotSpotHandler(defType, name, HotSpotDefinition.parseDefinitions(defs));
  }
  
  public void setHotSpotHandler(String defType, String name, Hashtable defs)
  {
    try
    {
      // Highlights are cleared before an existing name is replaced or removed, or before
      // everything is cleared when the name is null. This keeps old colors from remaining on
      // screen.
      if (name == null || definitions.get(name) != null)
      {
        removeAllHighlight();
      }

      // A null name clears every definition, and null defs removes only the named one. Otherwise
      // the definition is added or replaces the existing one with that name.
      if (name == null)
      {
        removeAllDefinitions();
      }
      else if (defs == null)
      {
        removeHotSpotHandler(name);
      }
      else
      {
        addDefinition(defType, name, defs);
      }
    }
    catch (Exception ex)
    {
      Messages.error("Failed to setup hotspot handler: " + name, ex);
    }
  }
  
  public void performHotSpot(String name, String hotSpotKey, String action, String colorString)
  {
    performHotSpot(name, hotSpotKey, action, HotSpotDefinition.parseDefinitions(colorString));
  }
  
  public void performHotSpot(String name, String hotSpotKey, String action, Hashtable defs)
  {
    try
    {
      // A highlight with a color adds that color. Without a color, the scope of removal narrows
      // with each argument given: one key, then one definition, then everything.
      if (HIGHLIGHT_ACTION.equalsIgnoreCase(action))
      {
        Color color = null;
        String colorString = defs != null ? (String)defs.get(HOTSPOT_COLOR_KEY) : null;
        if (colorString != null)
        {
          addHighlight(name, hotSpotKey, HotSpotDefinition.parseColor(colorString));
        }
        else if (hotSpotKey != null)
        {
          removeHighlight(name, hotSpotKey);
        }
        else if (name != null)
        {
          clearHighlight(name);
        }
        else
        {
          removeAllHighlight();
        }
      }
      else if (ZOOM_TO_ACTION.equalsIgnoreCase(action))
      {
        zoomTo(name, hotSpotKey);
      }
      else if (ZOOM_NEXT_ACTION.equalsIgnoreCase(action))
      {
        zoomNext(name, hotSpotKey);
      }
      else if (ZOOM_PREV_ACTION.equalsIgnoreCase(action))
      {
        zoomPrev(name, hotSpotKey);
      }
      else
      {
        Messages.msg("Unkown hotspot action: " + action);
      }
    }
    catch (Exception ex)
    {
      Messages.error("Failed to perform hotspot action: " + action, ex);
    }
  }

  private void addDefinition(String defType, String name, Hashtable defs)
  {
    HotSpotDefinition definition = null;

    // parse definition and create the proper instance
    if (NATIVE_TYPE_VALUE.equalsIgnoreCase(defType))
    {
      definition = new NativeHotSpotDefinition(this, name, defs);
      // Only one native definition key is kept, and the most recently added native definition
      // wins.
      nativeDefinitionKey = name;
    }
    else if (TEXT_TYPE_VALUE.equalsIgnoreCase(defType))
    {
      definition = new RegexHotSpot(this, name, defs);
    }
    else if (ATTRIBUTE_3D_TYPE_VALUE.equalsIgnoreCase(defType))
    {
      definition = new HotSpot3D(this, name, defs);
    }
    else if (BOX_TYPE_VALUE.equalsIgnoreCase(defType))
    {
      definition = new BoxHotSpot(this, name, defs);
    }
    else if (POLYGON_TYPE_VALUE.equalsIgnoreCase(defType))
    {
      definition = new PolygonHotSpotDefinition(this, name, defs);
    }
    else
    {
      Messages.msg("Unkown hotspot definition type: " + defType);
    }
    
    // save the definition
    if (definition != null)
    {
      // The map is insertion-ordered. Painting and hit testing visit definitions in the order they
      // were added, so earlier definitions win overlapping hits.
      synchronized (lock)
      {
        definitions.put(name, definition);
      }

      // process changes immediately if a page is loaded
      if (getBean().isPageLoaded())
      {
        // On 3D pages the entity attributes may need loading first, so the definition goes through
        // applyDefinition.
        if (getBean().is3dPage())
        {
          applyDefinition(definition);
        }
        else
        {
          revalidateDefinition(definition);
        }
      }
    }
  }
  
  /**
   * Adds a native hotspot handler by name.
   * @param name the name of the definition
   * @param description the tooltip text
   * @param onInit the javascript function called when the hotspot handler is initialized
   * @param onHotSpot the javascript function to call for hotspots
   * @param actions the list of actions that will cause the call of the javascript function.
   * @param color the hotspot color. Null color is not supported.
   */
  public void enableNativeCGMHotSpotHandler(String name, String description, String onInit, String onHotSpot, String actions, Color color)
  {
    Hashtable defs = new Hashtable();
    defs.put("DEFINITION_TOOLTIP", description);
    defs.put("DEFINITION_ONINIT", onInit);
    defs.put("DEFINITION_FUNCTION", onHotSpot);
    defs.put("DEFINITION_ACTIONS", actions);
    // The color is stored as its packed ARGB integer in decimal. A null color throws a
    // NullPointerException here.
    defs.put("DEFINITION_COLOR", color.getRGB() + "");
    addDefinition(NATIVE_TYPE_VALUE, name, defs);
  }
  
  /**
   * Adds a text based hotspot handler by name.
   * @param name the name of the definition
   * @param regex regular expression to use to find text.
   * @param caseSensitive whether the search is case sensitive or not.
   * @param tooltip the tooltip to be displayed whenever the mouse hovers on the hotspot text.
   * @param onInit the javascript function called when the hotspot handler is initialized
   * @param onHotSpot the javascript function to call for hotspots
   * @param actions the list of actions that will cause the call of the javascript function.
   * @param color the hotspot color. Null color is not supported.
   */
  public void addTextHotSpotHandler(String name, String regex, boolean caseSensitive, String tooltip, String onInit, String onHotSpot, String actions, Color color)
  {
    Hashtable defs = new Hashtable();
    defs.put("DEFINITION_TOOLTIP", tooltip);
    defs.put("DEFINITION_ONINIT", onInit);
    defs.put("DEFINITION_FUNCTION", onHotSpot);
    defs.put("DEFINITION_ACTIONS", actions);
    defs.put("DEFINITION_COLOR", color.getRGB() + "");
    defs.put("DEFINITION_REGEX", regex);
    defs.put("DEFINITION_MATCHCASE", caseSensitive ? "true" : "false");
    addDefinition(TEXT_TYPE_VALUE, name, defs);
  }
  
  /**
   * Removes the definition with the given name
   * @param name the name of the definition
   */
  public void removeHotSpotHandler(String name)
  {
    if (name == null)
    {
      Messages.msg("Invalid hotspot definition key: " + name);
      return;
    }

    synchronized (lock)
    {
      // The highlight is cleared and the entry removed under one lock, so painting never sees a
      // removed definition with colors still set.
      clearHighlight(name);
      definitions.remove(name);
      // The native key is reset only if it names the definition being removed.
      if (name.equals(nativeDefinitionKey))
      {
        nativeDefinitionKey = null;
      }
    }
    
    repaint();
  }
  
  /**
   * Clears out all existing hotspot definition handlers 
   */
  public void removeAllDefinitions()
  {
    synchronized (lock)
    {
      removeAllHighlight();
      definitions.clear();
      nativeDefinitionKey = null;
    }
  }
  
  /**
   * Returns the javascript function name related to the specified name
   * @param name the name of the definition
   * @return javascript function name
   */
  public String getJavaScriptFunction(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getFunction() : null;
  }
  
  /**
   * Returns the javascript init function name related to the specified name
   * @param name the name of the definition
   * @return javascript function name 
   */
  public String getJavaScriptInitFunction(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getOnInit() : null;
  }
  
  /**
   * Returns the list of actions related to the specified name that will result in calling the javascript function 
   * @param name the name of the definition
   * @return the list of actions 
   */
  public String[] getActions(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getActions() : null;
  }
  
  /**
   * Returns the tooltip text related to the specified name 
   * @param name the name of the definition
   * @return the tooltip text
   */
  public String getToolTip(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getTooltip() : null;
  }

  public String getType(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getType() : null;
  }
  
  /**
   * Returns the names of all hotspot definition handlers
   */
  public String[] getDefinitions()
  {
    synchronized (lock)
    {
      // The array is sized and filled under the lock, so its length always matches the number of
      // definitions.
      String[] names = new String[definitions.size()];
      int i = 0;
      Iterator iter = definitions.values().iterator();
      while (iter.hasNext())
      {
        HotSpotDefinition definition = (HotSpotDefinition)iter.next();
        names[i++] = definition.getName();
      }
      return names;
    }
  }

  /**
   * Highlights the hotspot(s) in the drawing.
   * @param name the name of the definition
   * @param hotSpotKey the hotspot id
   * @param color the color to highlight the hotspot(s) in
   */
  public void addHighlight(String name, String hotSpotKey, Color color)
  {
    synchronized (lock)
    {
      HotSpotDefinition definition = getDefinition(name);
      if (definition == null)
      {
        return;
      }
      else if (!definition.isHighlighted())
      {
        Messages.msg("Hotspot handler not ready: " + name);
        return;
      }

      definition.setHotSpotColor(hotSpotKey, color);
    }
    
    // Listeners are notified and the view repainted outside the lock.
    notifyHotSpotListeners();
    repaint();
  }
  
  /**
   * Stop highlighting of the hotspot(s) in the drawing.
   * @param name the name of the definition
   * @param hotSpotKey the hotspot id
   */
  public void removeHighlight(String name, String hotSpotKey)
  {
    synchronized (lock)
    {
      HotSpotDefinition definition = getDefinition(name);
      if (definition == null)
      {
        return;
      }
      else if (!definition.isHighlighted())
      {
        Messages.msg("Hotspot handler not ready: " + name);
        return;
      }

      definition.clearHotSpotColor(hotSpotKey);
    }

    notifyHotSpotListeners();
    repaint();
  }

  /**
   * Stops highlighting all hotspot(s) in the drawing for all definition handlers.
   */
  public void removeAllHighlight()
  {
    synchronized (lock)
    {
      Iterator iter = definitions.values().iterator();
      while (iter.hasNext())
      {
        HotSpotDefinition definition = (HotSpotDefinition)iter.next();
        definition.clearColors();
      }
    }
    
    // Listeners are notified even when there were no definitions to clear.
    notifyHotSpotListeners();
    repaint();
  }

  /**
   * Zooms to hotspot(s) in the drawing with the specified name.
   * @param name the name of the definition
   * @param hotSpotKey the hotspot id
   */
  public void zoomTo(String name, String hotSpotKey)
  {
    // Both names are required, because zooming needs one specific hotspot.
    if (name == null)
    {
      Messages.msg("Invalid hotspot definition key: " + name);
      return;
    }
    else if (hotSpotKey == null)
    {
      Messages.msg("Invalid hotspot key: " + hotSpotKey);
      return;
    }
    
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (!definition.isHighlighted())
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
      else
      {
        // A null range, meaning nothing was found, makes zoomToRange return without moving the
        // view.
        zoomToRange(definition.getRange(hotSpotKey, (PAN_CtlRange)null));
      }
    }
  }

  private void zoomStep(String name, String hotSpotKey, boolean reverse)
  {
    if (name == null)
    {
      Messages.msg("Invalid hotspot definition key: " + name);
      return;
    }
    else if (hotSpotKey == null)
    {
      Messages.msg("Invalid hotspot key: " + hotSpotKey);
      return;
    }
    
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (!definition.isHighlighted())
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
      else
      {
        // Zoom next passes true and zoom previous passes false as the reverse flag.
        zoomToRange(definition.nextRange(hotSpotKey, reverse, null));
      }
    }
  }
  
  /**
   * Zooms to the next hotspot(s) in the drawing with the specified name.
   * @param name the name of the definition
   * @param hotSpotKey the hotspot id
   */
  public void zoomNext(String name, String hotSpotKey)
  {
    zoomStep(name, hotSpotKey, true);
  }

  /**
   * Zooms to the previous hotspot(s) in the drawing with the specified name.
   * @param name the name of the definition
   * @param hotSpotKey the hotspot id
   */
  public void zoomPrev(String name, String hotSpotKey)
  {
    zoomStep(name, hotSpotKey, false);
  }
  
  /**
   * Returns the spot names count in the drawing with the specified name.
   * @param name the name of the definition
   * @return spots count in the drawing with the specified name
   */
  public int getHotSpotCount(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (definition.isHighlighted())
      {
        return definition.getSpotCount();
      }
      else
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
    }
    // Returns 0 both for an unknown definition and for one that is not loaded.
    return 0;
  }
  
  /**
   * Returns the hotspot count in the drawing with the specified definition name and along the specified index
   * @param name the name of the definition
   * @param index the key index
   * @return spots count in the drawing with the spot name at the given key 
   */
  public int getHotSpotCount(String name, int index)
  {
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (definition.isHighlighted())
      {
        return definition.countSpotsAt(index);
      }
      else
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
    }
    return 0;
  }

  /**
   * Returns the spot name at the specified index
   * @param name the name of the definition
   * @param index the key index
   * @return the spot name at the specified index
   */
  public String getHotSpot(String name, int index)
  {
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (definition.isHighlighted())
      {
        return definition.getSpotName(index);
      }
      else
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
    }
    
    return null;
  }
  
  /**
   * Returns the definition value of the specified key
   * @param name the name of the definition
   * @param key the key of the definition to return its value
   * @return the definition value of the specified key
   */
  public String getProperty(String name, String key)
  {
    synchronized (lock)
    {
      // The map is read directly, so an unknown name logs a single message.
      HotSpotDefinition definition = (HotSpotDefinition)definitions.get(name);
      if (definition == null)
      {
        Messages.msg("Hotspot handler not found: " + name);
        return null;
      }
      return definition.getDefinition(key);
    }
  }

  /**
   * Returns hotspot names of the hotspot definition with the specified name
   * @param name the name of the definition
   * @return hotspot names of the hotspot definition with the specified name
   */
  public String[] getHotSpots(String name)
  {
    HotSpotDefinition definition = getDefinition(name);
    if (definition != null)
    {
      if (definition.isHighlighted())
      {
        return definition.getSpotNames();
      }
      else
      {
        Messages.msg("Hotspot handler not ready: " + name);
      }
    }
    return null;
  }
  
  /**
   * Returns hotspots properties of the hotspot definition with the specified name
   * @param name the name of the definition
   * @param hotSpotName the hotspot name
   * @return hotspots properties of the hotspot definition with the specified name
   */
  public String[][] getProperties(String name, String hotSpotName)
  {
    HotSpotDefinition definition = getDefinition(name);
    return definition != null ? definition.getProperties(hotSpotName) : (String[][])null;
  }
  
  public void mouseOnHotSpot(HotSpot hotSpot)
  {
    mouseOverHotSpot = hotSpot;
    repaint();
  }
  
  public void paint(Graphics g)
  {
    Graphics2D g2d = (Graphics2D) g;
    // The caller's stroke and color are restored at the end, so the highlight settings do not leak
    // into later painting.
    Stroke oldStroke = g2d.getStroke();
    Color oldColor = g2d.getColor();
    g2d.setStroke(highlightStroke);
    g2d.setColor(highlightFillColor);

    synchronized (lock)
    {
      // paint highlights
      Iterator iter = definitions.values().iterator();
      while (iter.hasNext())
      {
        HotSpotDefinition definition = (HotSpotDefinition)iter.next();
        definition.paint(g);
      }

      // paint mouse over highlight
      HotSpot mouseOver = mouseOverHotSpot;
      if (mouseOver != null)
      {
        // hotspot could have been deleted 
        HotSpotDefinition definition = getDefinition(mouseOver.getDefinitionKey());
        Color color = definition != null ? definition.getColor() : null;
        if (color != null)
        {
          definition.paintSpots(g, mouseOver.getHotSpotKey(), color, false);
        }
      }
    }
    
    g2d.setStroke(oldStroke);
    g2d.setColor(oldColor);
  }
  
  /**
   * Applies the hotspot definition on a 3D page, loading entity attributes first when needed.
   */
  private void applyDefinition(final HotSpotDefinition definition)
  {
    // determine whether to load attributes
    boolean loadAttributes = false;
    
    Iterator iter = definitions.values().iterator();
    while (iter.hasNext())
    {
      HotSpotDefinition def = (HotSpotDefinition)iter.next();
      if (!(def instanceof HotSpot3D))
      {
        continue;
      }
      
      HotSpot3D hotSpot3D = (HotSpot3D)def;
      if (hotSpot3D.hasAttribute() && !hotSpot3D.isPredefinedAttribute())
      {
        loadAttributes = true;
        break;
      }
    }
    
    if (loadAttributes)
    {
      // load attributes in a background job
      getBean().getRootJobGroup().add(new Job("HotSpots 3D Attributes")
      {
        @Override
        public void doWork()
        {
          HotSpot3D.TypeFilter filter = new HotSpot3D.TypeFilter(5);
          VueEntity root = get3DController().getVueEntity();
          VueEntity entities[] = root.getDescendants(filter);
          getBean().getController().get3DController().ensureEntityAttributes(entities);
          revalidateDefinition(definition);
        }
      });
    }
    else
    {
      revalidateDefinition(definition);
    }
  }

  /**
   * Listens to the document change events and re-highlight the hotspots.
   */
  @Override
  public void onFileEvent(VueEvent event)
  {
    // Codes 5 and 18 reload every definition for the new content; codes 6, 8 and 19 only drop
    // hover state. Any other code is ignored.
    switch (event.getEvent())
    {
      case 5:
      case 18:
        reloadDefinitions();
      break;
      case 6:
      case 8:
      case 19:
        resetMouseOver();
      break;
    }
  }
  
  /**
   * re-loads the hotspot definitions for the current page.
   */
  private void reloadDefinitions()
  {
    // Hover state is reset before reloading, because the old hotspot may not exist in the new
    // content.
    resetMouseOver();

    if (getBean().is3dPage())
    {
      // re-apply all definitions, reloading 3D attributes when needed
      applyDefinition(null);
    }
    else
    {
      // re-run all definitions
      revalidateDefinition(null);
    }
  }
  
  void callJavaScript(String function, Object[] params)
  {
    if (function != null)
    {
      try
      {
        Messages.msg("Call hotspot javascript function: " + function);
        
        // The call is routed by the host application type. Any other host makes the call do
        // nothing, and errors are only logged.
        if (frame.getApp() instanceof JVue)
        {
          JsBridge bridge = new JsBridge((JVue)frame.getApp());
          bridge.invokeMethod("call", bridge.getWindow(), new Object[]{function, params}); 
        }
        else if (frame.getApp() instanceof JVueApp)
        {
          JVueApp browserApp = (JVueApp)frame.getApp();
          browserApp.notifyCallback(function, params, frame.getFrameID());
        }
      }
      catch (Exception ex)
      {
        Messages.error("Error while processing hotspot", ex);
      }
    
    }
  }
  
  private void registerListeners()
  {
    VueEventBroadcaster broadcaster = bean.getVueEventBroadcaster();
    broadcaster.addFileListener(this);
    broadcaster.addModelListener(this);
  }
    
  private void unregisterListeners()
  {
    VueEventBroadcaster broadcaster = bean.getVueEventBroadcaster();
    broadcaster.removeFileListener(this);
    broadcaster.removeModelListener(this);
  }

  @Override
  public void onModelEvent(VueModelEvent event)
  {
    switch(event.getType())
    {
      case 3:
        Object source = event.getSource();
        // Only a band list that has finished loading triggers revalidation of all definitions.
        if (source instanceof BandListView)
        {
          BandListView bandListView =(BandListView)source;
          if (bandListView.isBandListLoaded())
          {
            revalidateDefinition(null);
          }
        }
      break;
    }
  }
  
  HotSpotDefinition getDefinition(String name)
  {
    HotSpotDefinition definition;
    synchronized (lock)
    {
      definition = (HotSpotDefinition)definitions.get(name);
      if (definition == null)
      {
        // Lookups for a missing name log a message and return null. Callers must check for null.
        Messages.msg("Hotspot handler not found: " + name);
      }
    }
    return definition;
  }

  private void clearHighlight(String name)
  {
    synchronized (lock)
    {
      HotSpotDefinition definition = (HotSpotDefinition)definitions.get(name);
      if (definition != null)
      {
        definition.clearColors();
        repaint();
      }
    }
  }

  /**
   * Loads the given definition, or all definitions when null
   */
  private void revalidateDefinition(HotSpotDefinition definition)
  {
    // A null argument revalidates every definition, one at a time.
    if (definition == null)
    {
      ArrayList snapshot;
      synchronized (lock)
      {
        snapshot = new ArrayList(definitions.values());
      }
      Iterator iter = snapshot.iterator();
      while (iter.hasNext())
      {
        definition = (HotSpotDefinition)iter.next();
        if (definition != null)
        {
          revalidateDefinition(definition);
        }
      }
    }
    // revalidate hotspot definition if its visible
    else if (definition.isVisible() && !definition.isHighlighted())
    {
      synchronized (lock)
      {
        definition.load();
        
        // definitions that are no longer visible must be deleted 
        if (!definition.isVisible())
        {
          definitions.remove(definition.getName());
          Messages.msg("Hotspot handler is invalid: " + definition.getName());
        }
        // call the init function once the definition is ready
        else if (definition.isHighlighted())
        {
          // The init function receives the definition name. It is called once, when loading first
          // makes the definition ready.
          callJavaScript(definition.getOnInit(), new Object[]{definition.getName()});
        }
      }
    }
  }
  
  private void resetMouseOver()
  {
    // The field is cleared before each definition resets its own state.
    mouseOverHotSpot = null;
    synchronized (lock)
    {
      Iterator iter = definitions.values().iterator();
      while (iter.hasNext())
      {
        HotSpotDefinition definition = (HotSpotDefinition)iter.next();
        definition.reset();
      }
    }
  }
  
  public HotSpot hotspotHitTest(Point pt)
  {
    synchronized (lock)
    {
      // The matched-expression cache is shared across all definitions during one hit test.
      HashMap matchedExpressions = new HashMap();
      Iterator iter = definitions.values().iterator();
      while (iter.hasNext())
      {
        HotSpotDefinition definition = (HotSpotDefinition)iter.next();
        if (definition.isHighlighted())
        {
          // Only loaded definitions take part in hit testing, and the first match in insertion
          // order is returned.
          HotSpot hotSpot = definition.findHotSpot(pt, matchedExpressions);
          if (hotSpot != null)
          {
            return hotSpot;
          }
        }
      } 
      return null;
    }
  }
  
  private Vue3DController get3DController()
  {
    return getBean().getController().get3DController();
  }

  private void zoomToRange(PAN_CtlRange range)
  {
    if (range == null)
    {
      return;
    }

    // increase range by 10%
    range.expandAdd(range.getRadius() * 0.1);

    if (getBean().is3dPage())
    {
      // move to view transform space
      HMatrix xform = get3DController().getCamera().getModelTransform(null);

      // calculate center point move to view transform space
      PAN_CtlPoint mcp = range.center();
      PAN_CtlPoint vcp = xform.transform(mcp, null);

      // calculate the camera to model translate vector
      get3DController().getCamera().translate(vcp.scale(-1.0), false);

      // get model view transform
      xform = get3DController().getCamera().getModelViewTransform(xform);

      // move the center to view space
      mcp = xform.transform(mcp, vcp);

      // The view is sized from the range's maximum extents, placed around the re-projected center.
      PAN_CtlRange maxRange = range.getMaxExtents(range);
      range = maxRange.moveTo(mcp);

      // In walkthrough mode the camera only turns to look at the range. Otherwise the view extents
      // are set, which moves the camera.
      if (get3DController().getCamera().isWalkthrough())
      {
        // just move view
        get3DController().getCamera().lookAt(range);
      }
      else
      {
        // move camera
        get3DController().setViewExtents(range);
      }
    }
    else
    {
      // Both corners are taken back to unrotated page space. Rotation or flipping can swap which
      // corner is smaller, so the points are sorted afterwards.
      toPageSpace(range.min);
      toPageSpace(range.max);
      range.sortpoints();
      // For file type 2 the Y axis is swapped before the extents are applied to the bean.
      if (getBean().getFileType() == 2)
      {
        range.swapY();
      }
      getBean().setViewExtents(range);
    }
  }

  private void toPageSpace(PAN_CtlPoint pt)
  {
    int iAngle =  getBean().getRotate();
    int iFlip = getBean().getFlip();
    PAN_CtlRange  extents = getBean().getFileInfo().getPageSize();
    // The page is rotated back by the inverse angle, so 90 becomes 270 and 0 stays 0. The point is
    // then flipped using the same page extents.
    Util.rotate(pt, (iAngle == 0) ? iAngle : (360 - iAngle), extents);
    Util.flip(pt, iFlip, extents);
  }
  
  VueBean getBean()
  {
    return bean;
  }

  /**
   * Adds an hotspot listener to be notified of highlight changes
   * @param listener an hotspot listener
   */
  public void addHotSpotListener(HotSpotListener listener)
  {
    if (listener == null) 
    {
      return;
    }
    if (hotSpotListeners == null) 
    {
      hotSpotListeners = new Vector();
    }
    // Duplicate registrations are ignored, so each listener is notified only once per change.
    if (!hotSpotListeners.contains(listener)) 
    {
      hotSpotListeners.addElement(listener);
    }
  }

  /**
   * Removes an hotspot listener to be notified of highlight changes
   * @param listener an hotspot listener
   */
  public void removeHotSpotListener(HotSpotListener listener)
  {
    if (listener == null || hotSpotListeners == null)
    {
      return;
    }
    hotSpotListeners.removeElement(listener);
  }

  void notifyHotSpotListeners()
  {
    // Listeners run later on the GUI thread. A failing listener is logged and does not stop the
    // rest from being notified.
    GUIFactory.getUtilities().invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if (hotSpotListeners != null)
        {
          Enumeration e = hotSpotListeners.elements();
          while (e.hasMoreElements()) 
          {
            HotSpotListener listener = (HotSpotListener)e.nextElement();
            try
            {
              listener.onHotSpotEvent();
            }
            catch (Exception ex)
            {
              Messages.debugMsg(10, "Error while notifying hotspot listener " + listener, ex);
            }
          }
        }
      }
    });
  }
  
  private void repaint()
  {
    getBean().getClientArea().repaint();
  }
}
