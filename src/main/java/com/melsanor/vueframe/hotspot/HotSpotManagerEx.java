/*
 * Keeps a registry of named hotspot definitions for one viewer bean, builds them from property
 * tables, shows them once a page is loaded, and drives highlighting, zooming, hit testing and
 * painting over them. Scripting entry points go through setHotSpotHandler and performHotSpot,
 * which parse property strings and dispatch by kind or action, while file and model events reset
 * and re-show the definitions. All definitions live in one insertion-ordered map guarded by a
 * single lock object, which painting, hit testing and every mutator take. When a definition
 * finishes loading, its init function is reported back to the hosting application through
 * callJavaScript.
 */
package com.melsanor.vueframe.hotspot;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue.JVueApp;
import com.melsanor.model.BandListView;
import com.melsanor.util.Messages;
import com.melsanor.util.JsBridge;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Besides the base manager's work, this subclass owns the definition map and registers itself with
 * the bean's event broadcaster on construction, so file and model events reach onFileEvent and
 * onModelEvent for its whole lifetime.
 */
public class HotSpotManagerEx extends com.melsanor.vueframe.hotspot.HotSpotManager
{
	public static final String ONHOTSPOT_CLICKED = "onHotSpotClicked"; //$NON-NLS-1$
	public static final String ONHOTSPOT_DOUBLE_CLICKED = "onHotSpotDoubleClicked"; //$NON-NLS-1$
	private static final String TYPE_KEY = "DEFINITION_TYPE"; //$NON-NLS-1$
	static final String NATIVE_TYPE = "DEFINITION_TYPE_NATIVE"; //$NON-NLS-1$
	static final String TEXT_TYPE = "DEFINITION_TYPE_TEXT"; //$NON-NLS-1$
	static final String ATTRIBUTE_3D_TYPE = "DEFINITION_TYPE_3D_ATTRIBUTE"; //$NON-NLS-1$
	static final String BOX_TYPE = "DEFINITION_TYPE_BOX"; //$NON-NLS-1$
	static final String POLYGON_TYPE = "DEFINITION_TYPE_POLYGON"; //$NON-NLS-1$
	private static final String COLOR_KEY = "HOTSPOT_COLOR"; //$NON-NLS-1$
	static final String ACTION_HIGHLIGHT = "highlight"; //$NON-NLS-1$
	static final String ACTION_ZOOM_TO = "zoomTo"; //$NON-NLS-1$
	static final String ACTION_ZOOM_NEXT = "zoomNext"; //$NON-NLS-1$
	static final String ACTION_ZOOM_PREV = "zoomPrev"; //$NON-NLS-1$
	private VueFrame m_vueFrame = null;
	private VueBean m_vueBean = null;
	/**
	 * Name of the most recently registered native definition, or null; cleared when that
	 * definition or all definitions are removed.
	 */
	private String m_nativeDefinitionKey = null;
	private Stroke m_stroke = null;
	private Color m_color = null;
	/**
	 * Same RGB as the outline color but with alpha 128 out of 255, so the default highlight is
	 * drawn about half transparent.
	 */
	private Color m_highlightColor = null;
	/**
	 * Spot under the mouse as reported by mouseOnHotSpot; painted in its definition's color and
	 * dropped on every reset.
	 */
	private HotSpot m_hoveredHotSpot = null;
	/**
	 * Keyed by definition name; a LinkedHashMap keeps registration order, which fixes paint order
	 * and which definition wins a hit test; re-registering an existing name replaces the value but
	 * keeps its original position.
	 */
	private Map m_definitions = new LinkedHashMap();
	/**
	 * Guards m_definitions and the state of the definitions in it; Java monitors are reentrant, so
	 * locked methods can call findDefinition and other locked helpers without deadlocking
	 * themselves.
	 */
	private Object m_lock = new Object();
	/**
	 * Created lazily on the first add, so it stays null until a listener is registered.
	 */
	private Vector m_listeners = null;

	public HotSpotManagerEx(VueBean vue)
	{
		this(null, vue);
	}

	public HotSpotManagerEx(VueFrame frame, VueBean vue)
	{
		// Defaults to a one-pixel red outline (255, 0, 0).
		this(frame, vue, 1, 255, 0, 0);
	}

	public HotSpotManagerEx(VueFrame frame, VueBean vue, int thickness, int red, int green, int blue)
	{
		super(frame, vue, thickness, red, green, blue);

		m_vueFrame = frame;
		m_vueBean = vue;

		m_stroke = new BasicStroke(thickness);
		m_color = new Color(red, green, blue);
		m_highlightColor = new Color(red, green, blue, 128);

		// Runs last because it reads m_vueBean, which must already be assigned.
		registerListeners();
	}

	public String getNativeDefinitionKey()
	{
		return m_nativeDefinitionKey;
	}

	@Override
	public void setHotSpotHandler(String key, String type, String properties)
	{
		// Parses the property string into a table and delegates; a null table from parsing would
		// take the removal branch below.
		Hashtable tbl = HotSpotDefinition.parseDefinitions(properties);
		setHotSpotHandler(key, type, tbl);
	}

	/**
	 * Here key selects the definition kind and type is the definition's name in the map; e.g.
	 * ("DEFINITION_TYPE_BOX", "parts", props) builds a BoxHotSpot stored under "parts".
	 */
	public void setHotSpotHandler(String key, String type, Hashtable properties)
	{
		try
		{
			// Highlights are cleared before a full removal or before an existing name is replaced,
			// so no colors of the old definition stay on screen.
			if (type == null || m_definitions.get(type) != null)
			{
				removeAllHighlight();
			}

			// A null name removes every definition, a null table removes just the named one, and
			// otherwise the definition is built and registered; failures are logged, never thrown.
			if (type == null)
			{
				removeAllDefinitions();
			}
			else if (properties == null)
			{
				removeHotSpotHandler(type);
			}
			else
			{
				registerDefinition(key, type, properties);
			}
		}
		catch (Exception e)
		{
			Messages.error(new StringBuilder().append("Failed to setup hotspot handler: ").append(type).toString(), e); //$NON-NLS-1$
		}
	}

	@Override
	public void performHotSpot(String key, String defkey, String action, String properties)
	{
		Hashtable tbl = HotSpotDefinition.parseDefinitions(properties);
		performHotSpot(key, defkey, action, tbl);
	}

	/**
	 * key names the definition and defkey names a spot inside it; the action word is matched
	 * case-insensitively.
	 */
	public void performHotSpot(String key, String defkey, String action, Hashtable properties)
	{
		try
		{
			if ("highlight".equalsIgnoreCase(action)) //$NON-NLS-1$
			{
				Color color = null;
				// With a HOTSPOT_COLOR value the spot is colored; without one the call falls back
				// from a single spot, to a whole definition, to everything, depending on which ids
				// are non-null.
				String value = (properties != null) ? (String) properties.get("HOTSPOT_COLOR") : null; //$NON-NLS-1$
				if (value != null)
				{
					addHighlight(key, defkey, HotSpotDefinition.parseColor(value));
				}
				else if (defkey != null)
				{
					removeHighlight(key, defkey);
				}
				else if (key != null)
				{
					clearDefinitionHighlight(key);
				}
				else
				{
					removeAllHighlight();
				}
			}
			else if ("zoomTo".equalsIgnoreCase(action)) //$NON-NLS-1$
			{
				zoomTo(key, defkey);
			}
			else if ("zoomNext".equalsIgnoreCase(action)) //$NON-NLS-1$
			{
				zoomNext(key, defkey);
			}
			else if ("zoomPrev".equalsIgnoreCase(action)) //$NON-NLS-1$
			{
				zoomPrev(key, defkey);
			}
			else
			{
				Messages.msg(new StringBuilder().append("Unkown hotspot action: ").append(action).toString()); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			Messages.error(new StringBuilder().append("Failed to perform hotspot action: ").append(action).toString(), e); //$NON-NLS-1$
		}
	}

	/**
	 * key is the kind string, matched case-insensitively, and def becomes the definition's name;
	 * an unknown kind only logs a message and registers nothing.
	 */
	private void registerDefinition(String key, String def, Hashtable properties)
	{
		HotSpotDefinition definition = null;

		if ("DEFINITION_TYPE_NATIVE".equalsIgnoreCase(key)) //$NON-NLS-1$
		{
			definition = new NativeHotSpotDefinition(this, def, properties);
			m_nativeDefinitionKey = def;
		}
		else if ("DEFINITION_TYPE_TEXT".equalsIgnoreCase(key)) //$NON-NLS-1$
		{
			definition = new RegexHotSpot(this, def, properties);
		}
        //extended text highlighter
        else if ("DEFINITION_TYPE_TEXT_EX".equalsIgnoreCase(key)) //$NON-NLS-1$
        {
            definition = new StringHighlight(this, def, properties);
        }
		else if ("DEFINITION_TYPE_3D_ATTRIBUTE".equalsIgnoreCase(key)) //$NON-NLS-1$
		{
			definition = new HotSpot3D(this, def, properties);
		}
		else if ("DEFINITION_TYPE_BOX".equalsIgnoreCase(key)) //$NON-NLS-1$
		{
			definition = new BoxHotSpot(this, def, properties);
		}
		else if ("DEFINITION_TYPE_POLYGON".equalsIgnoreCase(key)) //$NON-NLS-1$
		{
			definition = new PolygonHotSpotDefinition(this, def, properties);
		}
		else
		{
			Messages.msg(new StringBuilder().append("Unkown hotspot definition type: ").append(key).toString()); //$NON-NLS-1$
		}

		if (definition != null)
		{
			synchronized (m_lock)
			{
				m_definitions.put(def, definition);
			}

			// Registration before a page is loaded only stores the definition; it is shown later
			// by resetOnFileEvent or a band list load via showDefinition.
			if (getVueBean().isPageLoaded())
			{
				if (getVueBean().is3dPage())
				{
					refreshDefinition(definition);
				}
				else
				{
					showDefinition(definition);
				}
			}
		}
	}

	/**
	 * Builds the same property table a script would pass and registers it as the native kind;
	 * color must be non-null because its packed ARGB int is stored as a decimal string.
	 */
	public void enableNativeCGMHotSpotHandler(String definition, String tooltip, String onInit, String onEvent, String events, Color color)
	{
		Hashtable tbl = new Hashtable();

		tbl.put("DEFINITION_TOOLTIP", tooltip); //$NON-NLS-1$
		tbl.put("DEFINITION_ONINIT", onInit); //$NON-NLS-1$
		tbl.put("DEFINITION_FUNCTION", onEvent); //$NON-NLS-1$
		tbl.put("DEFINITION_ACTIONS", events); //$NON-NLS-1$
		tbl.put("DEFINITION_COLOR", new StringBuilder().append(color.getRGB()).toString()); //$NON-NLS-1$

		registerDefinition("DEFINITION_TYPE_NATIVE", definition, tbl); //$NON-NLS-1$
	}

	/**
	 * Same table as the native variant plus the pattern and a "true"/"false" match-case flag,
	 * registered as the text kind.
	 */
	public void addTextHotSpotHandler(String definition, String regex, boolean caseSensitive, String tooltip, String onInit, String onEvent, String events, Color color)
	{
		Hashtable tbl = new Hashtable();

		tbl.put("DEFINITION_TOOLTIP", tooltip); //$NON-NLS-1$
		tbl.put("DEFINITION_ONINIT", onInit); //$NON-NLS-1$
		tbl.put("DEFINITION_FUNCTION", onEvent); //$NON-NLS-1$
		tbl.put("DEFINITION_ACTIONS", events); //$NON-NLS-1$
		tbl.put("DEFINITION_COLOR", new StringBuilder().append(color.getRGB()).toString()); //$NON-NLS-1$
		tbl.put("DEFINITION_REGEX", regex); //$NON-NLS-1$
		tbl.put("DEFINITION_MATCHCASE", caseSensitive ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$

		registerDefinition("DEFINITION_TYPE_TEXT", definition, tbl); //$NON-NLS-1$
	}

	@Override
	public void removeHotSpotHandler(String key)
	{
		if (key != null)
		{
			synchronized (m_lock)
			{
				// Colors are cleared before the map entry disappears, because
				// clearDefinitionHighlight looks the definition up by key.
				clearDefinitionHighlight(key);
				m_definitions.remove(key);

				if (key.equals(m_nativeDefinitionKey))
				{
					m_nativeDefinitionKey = null;
				}
			}

			repaint2();
		}
		else
		{
			Messages.msg(new StringBuilder().append("Invalid hotspot definition key: ").append(key).toString()); //$NON-NLS-1$
		}
	}

	@Override
	public void removeAllDefinitions()
	{
		synchronized (m_lock)
		{
			// Runs inside the lock, so no other thread can add a definition between clearing
			// colors and emptying the map.
			removeAllHighlight();

			m_definitions.clear();
			m_nativeDefinitionKey = null;
		}
	}

	/**
	 * This and the four getters below return null when no definition has the name; findDefinition
	 * logs that case.
	 */
	public String getJavaScriptFunction(String key)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getFunction() : null;
	}

	public String getJavaScriptInitFunction(String key)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getOnInit() : null;
	}

	public String[] getActions(String key)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getActions() : null;
	}

	public String getToolTip(String key)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getTooltip() : null;
	}

	public String getType(String key)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getType() : null;
	}

	/**
	 * Returns a snapshot of names in registration order, so callers can iterate it after the lock
	 * is released.
	 */
	public String[] getDefinitions()
	{
		synchronized (m_lock)
		{
			String[] list = new String[m_definitions.size()];

			int i = 0;

			for (Iterator it = m_definitions.values().iterator(); it.hasNext();)
			{
				list[(i++)] = ((HotSpotDefinition) it.next()).getName();
			}

			return list;
		}
	}

	/**
	 * The definition must have finished loading (isHighlighted) before spot colors can be set;
	 * otherwise a "not ready" message is logged and nothing changes.
	 */
	public void addHighlight(String key, String id, Color color)
	{
		synchronized (m_lock)
		{
			HotSpotDefinition definition = findDefinition(key);
			if (definition == null)
			{
				return;
			}

			if (!definition.isHighlighted())
			{
				Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
				return;
			}

			definition.setHotSpotColor(id, color);
		}

		// Both a deferred repaint and an immediate client-area repaint are issued, outside the
		// lock.
		requestRepaint();
		repaint2();
	}

	public void removeHighlight(String key, String id)
	{
		synchronized (m_lock)
		{
			HotSpotDefinition definition = findDefinition(key);
			if (definition == null)
			{
				return;
			}

			if (!definition.isHighlighted())
			{
				Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
				return;
			}

			definition.clearHotSpotColor(id);
		}

		requestRepaint();
		repaint2();
	}

	/**
	 * Clears every definition's spot colors, then repaints; the hovered spot is left as it is.
	 */
	public void removeAllHighlight()
	{
		synchronized (m_lock)
		{
			for (Iterator it = m_definitions.values().iterator(); it.hasNext();)
			{
				((HotSpotDefinition) it.next()).clearColors();
			}
		}

		requestRepaint();
		repaint2();
	}

	/**
	 * Both names are required; a missing or not-yet-loaded definition leaves the view unchanged.
	 */
	public void zoomTo(String key, String id)
	{
		if (key == null)
		{
			Messages.msg(new StringBuilder().append("Invalid hotspot definition key: ").append(key).toString()); //$NON-NLS-1$
			return;
		}
		if (id == null)
		{
			Messages.msg(new StringBuilder().append("Invalid hotspot key: ").append(id).toString()); //$NON-NLS-1$
			return;
		}

		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (!definition.isHighlighted())
			{
				Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
				return;
			}

			// A null range from the definition is ignored by zoomToRange.
			PAN_CtlRange range = definition.getRange(id, (PAN_CtlRange) null);

			zoomToRange(range);
		}
	}

	/**
	 * Shared by zoomNext and zoomPrev; forward picks the direction that nextRange steps from the
	 * spot id.
	 */
	private void zoomStep(String key, String id, boolean forward)
	{
		if (key == null)
		{
			Messages.msg(new StringBuilder().append("Invalid hotspot definition key: ").append(key).toString()); //$NON-NLS-1$
			return;
		}
		if (id == null)
		{
			Messages.msg(new StringBuilder().append("Invalid hotspot key: ").append(id).toString()); //$NON-NLS-1$
			return;
		}

		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (!definition.isHighlighted())
			{
				Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
				return;
			}

			PAN_CtlRange range = definition.nextRange(id, forward, null);

			zoomToRange(range);
		}
	}

	public void zoomNext(String key, String id)
	{
		zoomStep(key, id, true);
	}

	public void zoomPrev(String key, String id)
	{
		zoomStep(key, id, false);
	}

	/**
	 * Returns 0 both for an unknown name and for a definition that has not loaded, so 0 does not
	 * prove the definition is empty.
	 */
	public int getHotSpotCount(String key)
	{
		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (definition.isHighlighted())
				return definition.getSpotCount();
			Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public int getHotSpotCount(String key, int type)
	{
		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (definition.isHighlighted())
				return definition.countSpotsAt(type);
			Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Returns null when the definition is missing or not loaded.
	 */
	public String getHotSpot(String key, int index)
	{
		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (definition.isHighlighted())
				return definition.getSpotName(index);
			Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Reads the map directly rather than through findDefinition but logs the same "not found"
	 * message.
	 */
	public String getProperty(String id, String property)
	{
		synchronized (m_lock)
		{
			HotSpotDefinition definition = (HotSpotDefinition) m_definitions.get(id);
			if (definition != null)
			{
				return definition.getDefinition(property);
			}
			Messages.msg(new StringBuilder().append("Hotspot handler not found: ").append(id).toString()); //$NON-NLS-1$
			return null;
		}
	}

	public String[] getHotSpots(String key)
	{
		HotSpotDefinition definition = findDefinition(key);
		if (definition != null)
		{
			if (definition.isHighlighted())
				return definition.getSpotNames();
			Messages.msg(new StringBuilder().append("Hotspot handler not ready: ").append(key).toString()); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Unlike the spot queries, this does not require the definition to have loaded.
	 */
	public String[][] getProperties(String key, String fileName)
	{
		HotSpotDefinition definition = findDefinition(key);

		return (definition != null) ? definition.getProperties(fileName) : null;
	}

	/**
	 * Passing null clears the hover effect on the next paint.
	 */
	public void mouseOnHotSpot(HotSpot hosp)
	{
		m_hoveredHotSpot = hosp;
		repaint2();
	}

	/**
	 * The caller's stroke and color are saved and restored at the end, so the hotspot drawing does
	 * not leak into later painting.
	 */
	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;

		Stroke stroke = g2.getStroke();
		Color color = g2.getColor();

		g2.setStroke(m_stroke);
		g2.setColor(m_highlightColor);

		synchronized (m_lock)
		{
			for (Iterator it = m_definitions.values().iterator(); it.hasNext();)
			{
				((HotSpotDefinition) it.next()).paint(g);
			}

			// Read once into a local so the check and the use see the same spot even if
			// mouseOnHotSpot runs concurrently.
			HotSpot hovered = m_hoveredHotSpot;
			if (hovered != null)
			{
				HotSpotDefinition definition = findDefinition(hovered.getDefinitionKey());

				// the hovered hotspot's definition may have been removed meanwhile
				Color highColor = (definition != null) ? definition.getColor() : null;
				if (highColor != null)
				{
					definition.paintSpots(g, hovered.getHotSpotKey(), highColor, false);
				}
			}
		}

		g2.setStroke(stroke);
		g2.setColor(color);
	}

	/**
	 * On a 3D page a HotSpot3D loads the entity attributes it needs itself when it is shown, so no
	 * definition has to wait for another. The argument may be null, which shows every definition.
	 */
	private void refreshDefinition(HotSpotDefinition definition)
	{
		showDefinition(definition);
	}

	public void onFileEvent(VueEvent event)
	{
		// Two groups of event codes lead to different work: the first resets and then re-shows all
		// definitions, the second only resets them.
		switch (event.getEvent())
		{
		case 5:
		case 18:
			resetOnFileEvent();
			break;
		case 6:
		case 8:
		case 19:
			resetDefinitions();
			break;
		default:
			break;
		}
	}

	/**
	 * On both page types every definition is reset and then loaded again from the new content.
	 */
	private void resetOnFileEvent()
	{
		resetDefinitions();
		if (getVueBean().is3dPage())
		{
			refreshDefinition(null);
		}
		else
		{
			showDefinition(null);
		}
	}

	/**
	 * A null function does nothing; any exception is logged and not rethrown.
	 */
	void callJavaScript(String function, Object[] args)
	{
		if (function != null)
		{
			try
			{
				Messages.msg(new StringBuilder().append("Call hotspot javascript function: ").append(function).toString()); //$NON-NLS-1$

				// A JVue host gets the call through its script window's call method with the
				// function name and argument array, a JVueApp host gets a callback tagged with
				// this frame's ID, and any other app is only logged.
				if (((Object) m_vueFrame.getApp() instanceof JVue))
				{
					JsBridge h = new JsBridge((JVue) (Object) m_vueFrame.getApp());
					h.invokeMethod("call", h.getWindow(), new Object[] { function, args }); //$NON-NLS-1$
				}
				else if (((Object) m_vueFrame.getApp() instanceof JVueApp))
				{
					((JVueApp) (Object) m_vueFrame.getApp()).notifyCallback(function, args, m_vueFrame.getFrameID());
				}
			}
			catch (Exception e)
			{
				Messages.error("Error while processing hotspot", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Called once from the constructor; unregisterListeners detaches the same two listeners.
	 */
	private void registerListeners()
	{
		VueEventBroadcaster broadcaster = m_vueBean.getVueEventBroadcaster();
		broadcaster.addFileListener(this);
		broadcaster.addModelListener(this);
	}

	private void unregisterListeners()
	{
		VueEventBroadcaster broadcaster = m_vueBean.getVueEventBroadcaster();
		broadcaster.removeFileListener(this);
		broadcaster.removeModelListener(this);
	}

	/**
	 * Only model event type 3 is handled; every other type is ignored.
	 */
	public void onModelEvent(VueModelEvent event)
	{
		switch (event.getType())
		{
		case 3:
			Object source = event.getSource();
			// Only a band list that has finished loading triggers re-showing the definitions.
			if ((source instanceof BandListView))
			{
				if (((BandListView) source).isBandListLoaded())
				{
					showDefinition(null);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Logs every miss, so callers that only return null or 0 still leave a trace of the unknown
	 * name.
	 */
	HotSpotDefinition findDefinition(String key)
	{
		synchronized (m_lock)
		{
			HotSpotDefinition definition = (HotSpotDefinition) m_definitions.get(key);
			if (definition == null)
			{
				Messages.msg(new StringBuilder().append("Hotspot handler not found: ").append(key).toString()); //$NON-NLS-1$
			}
			return definition;
		}
	}

	/**
	 * Silently does nothing for an unknown key.
	 */
	private void clearDefinitionHighlight(String key)
	{
		synchronized (m_lock)
		{
			HotSpotDefinition definition = (HotSpotDefinition) m_definitions.get(key);
			if (definition != null)
			{
				definition.clearColors();

				repaint2();
			}
		}
	}

	/**
	 * With null, the values are copied under the lock and each definition is shown after the lock
	 * is released, so a show call may remove its own entry without disturbing the loop.
	 */
	private void showDefinition(HotSpotDefinition definition)
	{
		HotSpotDefinition e;
		if (definition == null)
		{
			ArrayList copy;
			synchronized (m_lock)
			{
				copy = new ArrayList(m_definitions.values());
			}
			for (Iterator it = copy.iterator(); it.hasNext();)
			{
				e = (HotSpotDefinition) it.next();
				if (e != null)
				{
					showDefinition(e);
				}
			}

			return;
		}

		// Only a visible definition that has not loaded yet is loaded; already loaded ones are
		// skipped, so repeated show calls do not rerun the init function.
		if (definition.isVisible())
		{
			if (!definition.isHighlighted())
			{
				synchronized (m_lock)
				{
					definition.load();
					// A definition that turns invisible while loading is dropped from the
					// registry; one that loaded successfully has its init function called with its
					// name.
					if (!definition.isVisible())
					{
						// The null-argument loop above iterates over a copy of the map's values,
						// so this removal does not disturb it.
						m_definitions.remove(definition.getName());
						Messages.msg("Hotspot handler is invalid: " + definition.getName());
					}
					else if (definition.isHighlighted())
					{
						callJavaScript(definition.getOnInit(), new Object[] { definition.getName() });
					}
				}
			}
		}
	}

	/**
	 * The hovered spot is cleared first so paint does not draw a spot from the previous content.
	 */
	private void resetDefinitions()
	{
		m_hoveredHotSpot = null;
		synchronized (m_lock)
		{
			for (Iterator it = m_definitions.values().iterator(); it.hasNext();)
			{
				((HotSpotDefinition) it.next()).reset();
			}
		}
	}

	/**
	 * Definitions are tried in registration order and only loaded ones take part; the first hit
	 * wins, and the rect cache is shared by all definitions during this one test.
	 */
	public HotSpot hotspotHitTest(Point mouse)
	{
		synchronized (m_lock)
		{
			HashMap rectCache = new HashMap();

			for (Iterator it = m_definitions.values().iterator(); it.hasNext();)
			{
				HotSpotDefinition e = (HotSpotDefinition) it.next();
				if (e.isHighlighted())
				{
					HotSpot hotSpot = e.findHotSpot(mouse, rectCache);
					if (hotSpot != null)
					{
						return hotSpot;
					}
				}
			}
		}
		return null;
	}

	private Vue3DController getController3D()
	{
		return getVueBean().getController().get3DController();
	}

	/**
	 * The range is grown by a tenth of its radius, e.g. radius 50 adds 5, so the target is not
	 * flush with the view edges.
	 */
	private void zoomToRange(PAN_CtlRange range)
	{
		if (range == null)
		{
			return;
		}

		range.expandAdd(range.getRadius() * 0.1D);

		if (getVueBean().is3dPage())
		{
			// The center is moved into model space and the camera is translated by its negation;
			// the model-view transform is then recomputed into the same matrix and the center is
			// transformed again, so the range is re-centered on the point as seen by the moved
			// camera.
			HMatrix transform = getController3D().getCamera().getModelTransform(null);
			PAN_CtlPoint center = range.center();
			PAN_CtlPoint xCenter = transform.transform(center, null);
			getController3D().getCamera().translate(xCenter.scale(-1.0D), false);
			transform = getController3D().getCamera().getModelViewTransform(transform);
			xCenter = transform.transform(center, xCenter);
			range = range.getMaxExtents(range).moveTo(xCenter);

			// Walkthrough cameras look at the range, while other cameras get the extents set
			// directly.
			if (getController3D().getCamera().isWalkthrough())
			{
				getController3D().getCamera().lookAt(range);
			}
			else
			{
				getController3D().setViewExtents(range);
			}
		}
		else
		{
			// In 2D the corners are sorted first; for file type 2 the Y values are also swapped
			// before the bean's view extents are set.
			range.sortpoints();

			if (getVueBean().getFileType() == 2)
			{
				range.swapY();
			}

			getVueBean().setViewExtents(range);
		}
	}

	/**
	 * Undoes the view rotation by rotating the other way, e.g. 90 becomes 270 and 0 stays 0, then
	 * applies the flip against the page size.
	 */
	private void SetPoint(PAN_CtlPoint point)
	{
		int rotate = getVueBean().getRotate();
		int flip = getVueBean().getFlip();
		PAN_CtlRange pageSize = getVueBean().getFileInfo().getPageSize();

		rotate = (rotate != 0) ? 360 - rotate : rotate;
		Util.rotate(point, rotate, pageSize);
		Util.flip(point, flip, pageSize);
	}

	VueBean getVueBean()
	{
		return m_vueBean;
	}

	/**
	 * A null or already present listener is ignored, so each listener is stored once.
	 */
	public void addHotSpotListener(com.melsanor.vueframe.hotspot.HotSpotListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (m_listeners == null)
		{
			m_listeners = new Vector();
		}

		if (!m_listeners.contains(listener))
		{
			m_listeners.addElement(listener);
		}
	}

	public void removeHotSpotListener(com.melsanor.vueframe.hotspot.HotSpotListener listener)
	{
		if ((listener == null) || (m_listeners == null))
		{
			return;
		}

		m_listeners.removeElement(listener);
	}

	/**
	 * Schedules an hRun built on this manager for later execution through the GUI utilities
	 * instead of painting on the calling thread.
	 */
	void requestRepaint()
	{
		GUIFactory.getUtilities().invokeLater(
				new hRun(this));
	}

	/**
	 * Repaints the bean's client area directly from the current thread.
	 */
	private void repaint2()
	{
		getVueBean().getClientArea().repaint();
	}
}
