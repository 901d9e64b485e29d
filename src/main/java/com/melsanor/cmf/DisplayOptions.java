package com.melsanor.cmf;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.util.IntPacking;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

/** Controls various details of how a model is displayed when its 
 * DisplayList is drawn.
 */
public final class DisplayOptions
{
	
	/**
	 * Rendering state for one model; values are plain references set by the caller and are not
	 * copied, except viewports, which are deep-copied per layer.
	 */
	private boolean mirrored = false ;
	private boolean flipped = false;
	private boolean scaled = true;
	private boolean filled = true;
	private boolean smoothed = true; // smooth the path
	private Color foreground=null;
	private Color background=null;
	private Vector items=null;
	
	private PAN_XREF[] xrefs=null;
	
	// local copies of the viewports and their layers
	private PAN_VIEWPORT sourceViewports[] = null;
	private PAN_VIEWPORT viewports[] = null;
	private int layerCount = 0;
	private int layerLimit = 0;
	/**
	 * Built lazily by getLayerIndex and cleared by setSourceViewports, so it always matches the
	 * current source viewports.
	 */
	private int[] layerIndexMap = null;
	private int layerIndexViewport = -1;
	
	private boolean locked = false;
	private boolean loaded = false;
	
	
	private LongHashtable idMap = null;
	private Configuration configuration = null;
	private Vec2DShowEntity[] showEntities = null;
	private double[] scaleTable = null;
	private double[] weightTable = null;
	
	private int[] palette = null;
	private boolean colorMatching = true;
	private Hashtable colorCache = null;
	private boolean[] layerVisible = null;
	private boolean[] blankFlags = null;
	private PAN_LINK[] links = null;
	private int depth = 0;
	private ImageObserver imageObserver = null;
	private Object owner = null;
	private Image image = null;
	
	private boolean visible = true;
	private PAN_Rectangle bounds = null;
	private Pausable renderer = null;
	private ArrayCallback callback = null;
	private ScaleListener listener = null;
	private OverlayProvider overlayProvider = null;
	private long timestamp = 0;
	
	private boolean dirty = false;
	private boolean transparencyForced = false; // suppresses global transparency when set
	private boolean printMode = false;
	private boolean xrefsVisible = true;
	private boolean transparencyEnabled = false;
	private boolean platedHoleDefault = true;
	private boolean nonPlatedHoleDefault = true;
	private boolean padFilledDefault = true;
	private boolean lineCapsJoinsDefault = true;
	private boolean lineCapsEnabled = false;
	
	private com.melsanor.core.Path path = null;
	
	/** Returns the current default foreground color for the model. */
	public Color getForeground()
	{
		return (this.foreground);
	}

	/** Sets the current default foreground color for the model. */
	public void setForeground(Color fore)
	{
		this.foreground = fore;
	}
	
	/** Returns the current default background color for the model.*/
	public Color getBackground()
	{
		return (this.background);
	}

	/** Sets the current default background color for the model */
	public void setBackground(Color backg)
	{
		this.background = backg;
	}
	
	/** Returns <CODE>true</CODE> if model is in exclusive use. */
	public boolean isLocked()
	{
		return this.locked;
	}
	
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	/** Returns <CODE>true</CODE> if model data has been loaded into memory. */
	public boolean isLoaded()
	{
		return this.loaded;
	}
	
	/** Sets the flag indicating that model data has been loaded into memory. */
	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
	
	/** Returns <CODE>true</CODE> if the model is to be displayed in mirrored mode. */
	public boolean isMirrored() { return(mirrored); }

	/** Sets the mirrored state for the model. */
	public void setMirrored(boolean mirrored) { this.mirrored = mirrored; }

	/** Returns <CODE>true</CODE> if the model is to be displayed in flipped mode. */
	public boolean isFlipped() { return(flipped); }

	/** Sets the flip state for the model. */
	public void setFlipped(boolean flipped) { this.flipped = flipped; }

    /** Returns <CODE>true</CODE> if the model is to be displayed with an associated view scale. */
	public boolean isScaled() { return(scaled); }

	/** Sets the scaling state for the model. */
	public void setScaled(boolean scaled) { this.scaled = scaled; }
	
	/** Returns <CODE>true</CODE> if the model is rendered in "solid" filling mode. */
	public boolean isFilled() { return(filled); }

	/** Sets the filling mode of the model. */
	public void setFilled(boolean filled) { this.filled = filled; }
	
	/** Forces smoothed (rounded) edge for the path. */
	public void setSmoothed(boolean smoothed) {this.smoothed = smoothed; }

    /** Returns <CODE>true</CODE> shapes with smooth borders. */
	public boolean isSmoothed() {return(this.smoothed);}
	
	/** Returns the currently active list of selected entities (if any). */
	public Vector getItems()
	{
		return (this.items);
	}
	
	/** Sets the list of selected entities (if any). */
	public void setItems(Vector items)
	{
		this.items = items;
	}
	
	public Vec2DShowEntity[] getShowEntities() { return (showEntities); }
	
	public void setShowEntities(Vec2DShowEntity[] showEntities) 
	{ 
		this.showEntities = showEntities; 
	}
	
	private PAN_XREF[] getXrefArray()
	{
		return this.xrefs;
	}
	
	public PAN_XREF getXref(int id)
	{
		PAN_XREF xref = null;
		PAN_XREF[] array = this.getXrefArray();
		
		// Returns null for a missing array or an id out of range rather than throwing.
		if (array != null && id >= 0 && id < array.length)
			xref = array[id];
		
		return xref;
	}
	
	/** Sets the array of XREFs controlling the model display. */
	public void setXrefs(PAN_XREF[] xrefs)
	{
		this.xrefs = xrefs;
	}
			
	/** Returns a layer record. */
	public PAN_LAYER getLayer(int viewportId, int layerId)
	{
		PAN_LAYER layer = null;
		
		// Throws NullPointerException if setViewports has not been called, because viewports is
		// not null-checked here.
		if (viewportId >= 0 && viewportId < this.viewports.length)
		{
			if (this.viewports[viewportId] != null)
			{
				PAN_LAYER[] array = this.viewports[viewportId].getLayers();
			
				if (layerId >=0 && layerId < array.length)
					layer = array[layerId];
			}
		}
		
		return layer;
	}
	
	/** Returns <CODE>true</CODE> if the specified layer is visible. */
	public boolean isLayerVisible(byte viewportId, short layerId)
	{
		boolean visible = true;
		PAN_LAYER layer;
		
		// if no local layer id is used bypass
		if (layerId == (short) -1)
			return true;
		
		/* get the layer id */
		layer = this.getLayer((int)viewportId, (int)layerId);
		
		/* return visibility */
		if (layer == null)
			visible = true;
		else
			if (layer.getState() == 0)
				visible = false;
			else
				visible = true;
		
		return visible;
	}
	
	
	/** Returns the index of a layer in the viewport.
	 * 
	 * @param viewportId reference viewport index
	 * @param id layer id
	 * @return layer index
	 */
	public int getLayerIndex(int viewportId, int id)
	{
		int index=Integer.MAX_VALUE;
		int[] layerIndexMap=this.layerIndexMap;
		PAN_LAYER[] layers;
		
		if (layerIndexMap == null || this.layerIndexViewport != viewportId)
		{
			layerIndexMap = null;
			layers = this.getLayers2(viewportId);
			
			if (layers != null)
			{
				PAN_VIEWPORT vp = this.viewports[viewportId];
				PAN_LAYER[] srcLayers = vp.getLayers();
				
				layerIndexMap = new int[layers.length];
				this.layerIndexMap = layerIndexMap;
				this.layerIndexViewport = viewportId;
				
				for (int i = 0; i < layers.length; i++)
				{
					// Maps each source layer's position to its position in the copied layer list;
					// a layer id not found in srcLayers maps to slot 0.
					layerIndexMap[this.indexOfLayer(srcLayers, (int)layers[i].getID())] = i;
				}
			}
		}
		
		if (layerIndexMap != null && id >= 0 && id < layerIndexMap.length)
			index = layerIndexMap[id];
		
		return index;
	}
	
	/** Returns the index of a layer with a specific id.
	 *
	 * @param layers array of layers to search
	 * @param id layer id 
	 * @return  layer array index
	 */
		
	private int indexOfLayer(PAN_LAYER[] layers, int id)
	{
		int index=0;
		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i].getID() == id)
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
		
	/** Returns the array of layers for the specified source viewport. */
	public PAN_LAYER[] getLayers2(int vpId)
	{
		PAN_LAYER[] layers = null;
		PAN_VIEWPORT vp;
		
		if ((this.sourceViewports != null) &&
			(vpId >= 0 && vpId < this.sourceViewports.length))
		{
			vp = this.sourceViewports[vpId];
			if (vp != null)
				layers = vp.getLayers();
		}
		
		return layers;
	}
	
	/** Returns <CODE>true</CODE> if two entities with the specified ids are
	 * considered to be the same item.
	 *
	 * @param id1 first entity id
	 * @param id2 second entity id
	 * @return <CODE>true</CODE> if entities are the same
	 */
	public boolean isSameEntity(int id1, int id2)
	{
		boolean result;
		LongHashtable idMap = this.idMap;
		
		if (idMap == null || idMap.size() == 0)
			result = (id1 == id2);
		else
		{
			// both entities must have a mapped id
			boolean containsId1 = idMap.containsKey(id1);
			boolean containsId2 = idMap.containsKey(id2);
			
			if (containsId1 && containsId2)
				result = idMap.get(id1) == idMap.get(id2);
			else
				result = false;
		}
		
		return result;
	}
	
	/** Sets the model to instance id remap table. */
	public void setIdMap(LongHashtable idMap)
	{
		this.idMap = idMap;
	}
	
	/** Returns <CODE>true</CODE> if the model has an instance id remap table. */
	public boolean hasIdMap()
	{
		return (this.idMap != null && idMap.size() > 0);
	}
	
	/** Returns the mapped model instance id. */
	public int mapId(int id)
	{
		int newId;
		LongHashtable idMap = this.idMap;
		
		if (idMap == null || idMap.size() == 0)
			newId = id;
		else
			if (idMap.containsKey(id))
				newId = (int)this.idMap.get(id);
			else
				newId = -1;
		
		return newId;
	}
		
	/** Sets the viewport state for the model. */
	public void setViewports(PAN_VIEWPORT[] vps)
	{
		this.viewports = this.copyViewports(vps);
	}
	
	/** Sets the source viewport state for the model. */
	public void setSourceViewports(PAN_VIEWPORT[] vps)
	{
		// The cached index map depends on the source viewports and must be rebuilt after they
		// change.
		this.layerIndexMap = null;
		this.sourceViewports = this.copyViewports(vps);
	}
	
	/** Copies the viewports and their layer arrays allowing local modification of state. */
	private PAN_VIEWPORT[] copyViewports(PAN_VIEWPORT[] vps)
	{
		PAN_VIEWPORT[] viewports = null;
		PAN_LAYER[] layers, srcLayers;
		
		if (vps != null)
		{
			viewports = new PAN_VIEWPORT[vps.length];
			
			for (int i = 0; i < vps.length; i++)
			{
				srcLayers = vps[i].getLayers();
				
				if (srcLayers != null)
				{
					layers = new PAN_LAYER[srcLayers.length];
					viewports[i] = new PAN_VIEWPORT(layers);
			
					for (int j = 0; j < layers.length; j++)
						layers[j] = new PAN_LAYER(srcLayers[j]);
				}
			}
		}
		
		return viewports;
	}
	
	/** Returns the total number of layers in all viewports. */
	public int getLayerCount()
	{
		return this.layerCount;
	}
	
	/** Sets the total number of layers in all viewports. */
	public void setLayerCount(int count)
	{
		this.layerCount = count;
	}
	
	/** Sets the layer limit.
	 * 
	 *  @param limit layer limit
	 */
	public void setLayerLimit(int limit)
	{
		this.layerLimit = limit;
	}
	
	/** Returns the layer limit.
	 * 
	 * @return layer limit
	 */
	public int getLayerLimit()
	{
		return this.layerLimit;
	}
	
	/** Sets the detailed configuration to be used at the time the metafile
	 * is rendered.
	 *
	 * @param config configuration object
	 */
	public void setConfiguration(Configuration config)
	{
		this.configuration = config;
	}
	
	public boolean isOptionEnabled(int option)
	{
		return this.configuration.isOptionEnabled(option);
	}

	public boolean isAllOptionsEnabled()
	{
		// Option value 127 is taken to mean all options.
		return this.configuration.isOptionEnabled(127);
	}

	public boolean isTextEnabled()
	{
		return this.configuration.isTextEnabled();
	}

	public boolean isFontEnabled()
	{
		return this.configuration.isFontEnabled();
	}

	public boolean isDimensionsEnabled()
	{
		return this.configuration.isDimensionsEnabled();
	}

	public boolean isFillingEnabled()
	{
		return this.configuration.isFillingEnabled();
	}
	
	public boolean isLinestyleEnabled()
	{
		return this.configuration.isLinestyleEnabled();
	}

	public boolean isLineWeightEnabled()
	{
		return this.configuration.isLineWeightEnabled();
	}
	
	public boolean isXRefsEnabled()
	{
		return this.configuration.isXRefsEnabled();
	}
	
	/** Enables or disables global transparency for the metafile.
	 *
	 * @param arg <CODE>true</CODE> to enable global transparency
	 */
	public void setTransparencyEnabled(boolean arg)
	{
		this.transparencyEnabled = arg;
	}
	
	/** Sets plated hole visibility to be used when drawing the model when
	 * the configuration leaves it undefined.
	 * 
	 * @param arg static plated hole visibility state
	 */
	public void setPlatedHoleDefault(boolean arg)
	{
		this.platedHoleDefault = arg;
	}
	
	/** Sets default visibility of non-plated holes. */
	public void setNonPlatedHoleDefault(boolean arg)
	{
		this.nonPlatedHoleDefault = arg;
	}
	
	/** Sets default pad filling state. */
	public void setPadFilledDefault(boolean arg)
	{
		this.padFilledDefault = arg;
	}
	
	/** Sets default line caps and joins visibility state. */
	public void setLineCapsJoinsDefault(boolean arg)
	{
		this.lineCapsJoinsDefault = arg;
	}
	
	/** Enables custom line caps and joins.
	 * 
	 * @param arg <CODE>true</CODE> to use custom caps and joins
	 */
	
	public void setLineCapsEnabled(boolean arg)
	{
		this.lineCapsEnabled = arg;
	}
	
	/**
	 * The ECAD visibility settings below share one rule: with no ECAD configuration the result is
	 * true; a value of 0 falls back to the matching default field; otherwise only 1 means true.
	 */
	public boolean isPlatedHoleVisible()
	{
		boolean visible;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		int value;
		
		if (ecadConfig == null)
			visible = true;
		else
		{
			value = ecadConfig.getPlatedHoleVisibility();
			
			if (value == 0)
				visible = this.platedHoleDefault;
			else
				visible = (value == 1);
		}
		
		return visible;
	}
	
	public boolean isNonPlatedHoleVisible()
	{
		boolean visible;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		int value;
		
		if (ecadConfig == null)
			visible = true;
		else
		{
			value = ecadConfig.getNonPlatedHoleVisibility();
			
			if (value == 0)
				visible = this.nonPlatedHoleDefault;
			else
				visible = (value == 1);
		}
		
		return visible;
	}
	
	public boolean isPadFilled()
	{
		boolean filled;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		int value;
		
		if (ecadConfig == null)
			filled = true;
		else
		{
			value = ecadConfig.getPadFilling();
			
			if (value == 0)
				filled = this.padFilledDefault;
			else
				filled = (value == 1);
		}
		
		return filled;	
	}
	
	public boolean isLineCapsJoinsVisible()
	{
		boolean visible;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		int value;
		
		// When custom caps are disabled the configuration is ignored and caps and joins are always
		// visible.
		if (ecadConfig == null || !this.lineCapsEnabled)
			visible = true;
		else
		{
			value = ecadConfig.getLineCapsJoins();
			
			if (value == 0)
				visible = this.lineCapsJoinsDefault;
			else
				visible = (value == 1);
		}
		
		return visible;
	}
	
	public boolean usesNativePlatedHoleColor()
	{
		boolean useNative;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		
		if (ecadConfig == null)
			useNative = true;
		else
			useNative = ecadConfig.useNativePlatedHoleColor();
		
		return useNative;
	}
	
	public boolean usesNativeNonPlatedHoleColor()
	{
		boolean useNative;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		
		if (ecadConfig == null)
			useNative = true;
		else
			useNative = ecadConfig.useNativeNonPlatedHoleColor();
		
		return useNative;
	}
	
	/**
	 * Returns 0 when no ECAD configuration exists.
	 */
	public int getPlatedHoleColor()
	{
		int color;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
	
		if (ecadConfig == null)
			color = 0;
		else
			color = ecadConfig.getPlatedHoleColor();
		
		return color;	
	}
	
	public int getNonPlatedHoleColor()
	{
		int color;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		
		if (ecadConfig == null)
			color = 0;
		else
			color = ecadConfig.getNonPlatedHoleColor();
		
		return color;	
	}
	
	/**
	 * @return true when global transparency applies: it is enabled for the metafile and
	 * transparency is not forced
	 */
	public boolean isGlobalTransparencyEnabled()
	{
		return this.transparencyEnabled && !this.isTransparencyForced();
	}

	public byte getGlobalTransparency()
	{
		byte transparency;
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		
		// 255 is returned when transparency is disabled, forced off, or there is no ECAD
		// configuration.
		if (ecadConfig == null || !this.transparencyEnabled ||
			this.isTransparencyForced())
			transparency = (byte)255;
		else
			transparency = (byte)ecadConfig.getGlobalTransparency();
		
		return transparency;
	}
	
	/** Returns the path set by setPath(), or <NULL> if none has been set.
	 * 
	 * @return the current path
	 */
	public com.melsanor.core.Path getPath()
	{
		return this.path;
	}
	
	/** Sets the path to be used when the model is drawn.
	 * 
	 * @param path path to be used, or <NULL> for none
	 */
	public void setPath(com.melsanor.core.Path path)
	{
		this.path = path;
	}
	
	/** Returns the current scale table for the metafile or <NULL> if there is none. */
	public double[] getScaleTable()
	{
		return this.scaleTable;
	}
	
	/** Sets the current scale table for the metafile. */
	public void setScaleTable(double[] scaleTable)
	{
		this.scaleTable = scaleTable;
	}
	
	/** Sets the weight table used when no scale table applies.
	 *
	 * @param table array of multipliers for line weights
	 */
	public void setWeightTable(double[] table)
	{
		this.weightTable = table;
	}
	
	/** Returns the weight table if it exists. */
	public double[] getWeightTable()
	{
		return this.weightTable;
	}
	
	/** Returns the RGB color palette, creating the default one if none is set. */
	public int[] getPalette()
	{
		if (this.palette == null)
			this.palette = this.createPalette();
		
		return this.palette;
	}
	
	/** Sets the RGB color palette to be used for mono color mapping
	 * of line colors. Each entry defines the color to be used for an
	 * index with the same value as the array entry.
	 *
	 * @param array table of color values in 0x00RRGGBB format
	 */
	public void setPalette(int[] array)
	{
		this.palette = array;
	}
	
	/** Finds the index of the nearest matching palette color to define the
	 * monochrome equivalent of the color.
	 *
	 * @param color image color in 0x00RRGGBB format
	 * @return index of nearest equivalent palette color
	 */
	public int nearestColorIndex(int color)
	{
		int result = 0;
		// Starts at the largest possible squared RGB distance, 3*255*255 = 195075, so any palette
		// entry beats it.
		int distance, minDistance = 3 * 255 * 255;
		Integer cacheValue = null;
		int[] palette = this.getPalette();
		
		// The cache is never cleared, so results stay tied to the palette in use when they were
		// first computed, even after setPalette.
		if (this.colorCache == null)
			this.colorCache = new Hashtable();
		else
			cacheValue = (Integer)this.colorCache.get(new Integer(color));
		
		if (cacheValue != null)
			result = cacheValue.intValue();
		else
		{
			int r1 = (color >> 16) & 0xff;
			int g1 = (color >> 8) & 0xff;
			int b1 = (color >> 0) & 0xff;
			
			/* find closest matching color */
			for (int i = 0; i < palette.length; i++)
			{
				// An exact RGB match ends the search at once; the alpha byte is ignored on both
				// sides.
				if ((palette[i] & 0xFFFFFF) == (color & 0xffffff))
				{
					result = i;
					break;
				}
				else
				{
					int r2 = (palette[i] >> 16) & 0xff;
					int g2 = (palette[i] >> 8) & 0xff;
					int b2 = (palette[i] >> 0) & 0xff;
					
					// Squared Euclidean RGB distance; on a tie the earlier index is kept. Example:
					// 0x102030 against 0x000000 gives 256+1024+2304 = 3584.
					distance = (r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2);
					if (distance < minDistance)
					{
						minDistance = distance;
						result = i;
					}
				}
			}
				
			
			this.colorCache.put(new Integer(color), new Integer(result));
		}
				
		return result;
	}
	
	/** Returns the scale multiplier to be used for a specific color if any.
	 * If no mapping happens for the color index the default scale value is
	 * always set to 1.0.
	 *
	 * @param color color index in RGB format (0x00RRGGBB)
	 * @return multipler for display size
	 */
	public double getScale(int color)
	{
		return this.lookupScale(color, 1.0);
	}
	
	/** Returns the scale multiplier associated with the specified color.
	 *
	 * @param color color value or palette index
	 * @param defaultValue default value to be used when no mapping exists
	 * @return scaling multiplier
	 */
	public double lookupScale(int color, double defaultValue)
	{
		double result = defaultValue;
		
		if (this.scaleTable != null)
		{
			int index; 
			
			// With matching on, color is an RGB value mapped to the nearest palette index;
			// otherwise it is used as the index directly.
			if (this.isColorMatching())
				index = this.nearestColorIndex(color);
			else
				index = color;
				
			if (index >= 0 && index < this.scaleTable.length)
			{
				result = this.scaleTable[index];
				if (result < 0)
					result = defaultValue;
				return result;
			}
		}
		
		/* older style pens-only tables */
		if (this.weightTable != null)
		{
			int index = (int)defaultValue;
			// Only whole-number defaults select a weight; for example, 1.0 picks weightTable[1]
			// and 1.5 keeps 1.5. A negative whole value is not bounds-checked.
			if (index == defaultValue && index < this.weightTable.length)
				result = this.weightTable[index];
		}		
		return result;
	}
		
	/** Turns on or off color mapping for line weight control. The default is to match colors
	 * to palette.
	 *
	 * @param colorMatching mapping flag
	 */
	public void setColorMatching(boolean colorMatching)
	{
		this.colorMatching = colorMatching;
	}
	
	/** Returns <CODE>true</CODE> is color mapping for line weight control is enabled. */
	public boolean isColorMatching()
	{
		return this.colorMatching;
	}
	
	/** Builds the default 256-entry palette.
	 */
	private int[] createPalette()
	{
		int[] palette = new int[256];
		int r = 0, g = 0, b = 0;
		
		for (int i = 0; i < palette.length; i++)
		{
			palette[i] = (r << 16) | (g << 8) | (b << 0);
			b = (b + 32) & 0xff;
			
			// Each channel wraps to 0 past 255, carrying into green and then red.
			if (b == 0)
			{
				g = (g + 32) & 0xff;
				if (g == 0)
					r = (r + 64) & 0xff;
			}
		}
		
		// The last entry is forced to white.
		palette[palette.length - 1] = 0x00ffffff;
		return palette;
	}
	
	/** Returns the visibility state of an entity with a given color.
	 *
	 * @param color value from which the layer visible array index is taken
	 */
	public boolean isVisibleIndex(int color)
	{
		boolean result = true;
		boolean[] layerVisible = this.getLayerVisibleArray();
		
		/* return visibility */
		if (layerVisible != null)
		{
			// The visibility index is the tag part of the packed color value; a tag outside the
			// array counts as visible.
			int index = IntPacking.getTag(color);
			
			if (index >= 0 && index < layerVisible.length)
				result = layerVisible[index];
		}
		
		return result;
	}
		
	public void setLayerVisible(boolean[] layerVisible)
	{
		this.layerVisible = layerVisible;
	}
	
	private boolean[] getLayerVisibleArray()
	{
		return this.layerVisible;
	}
	
	public void setDepth(int depth)
	{
		this.depth = depth;
	}
	
	public int getDepth()
	{
		return this.depth;
	}
	
	/** Sets an ImageObserver object to be notified when progressively built images change state.
	 * 
	 */
	public final void setImageObserver(ImageObserver observer)
	{
		this.imageObserver = observer;
	}
	
	/** Returns an ImageObserver object if one has been set, or null otherwise. */
	public final ImageObserver getImageObserver()
	{
		return this.imageObserver;
	}
	
	/** Sets an arbitrary object whose identity can be used by the caller for other
	 * purposes.
	 */
	public final void setOwner(Object owner)
	{
		this.owner = owner;
	}
	
	/** Returns the object set by setOwner() or null if none have been set. */
	public final Object getOwner()
	{
		return this.owner;
	}
	
	/** Sets the image that is being progressively built, so rendering code can determine
	 * when it has changed and notify the image observer.
	 */
	public final void setImage(Image image)
	{
		this.image = image;
	}
	
	/** Returns the image that was set by setImage(). */
	public final Image getImage()
	{
		return this.image;
	}

	public final void setBlankFlags(boolean[] flags)
	{
		this.blankFlags = flags;
	}
	
	public boolean[] getBlankFlags()
	{
		return this.blankFlags;
	}
	
	public void setLinks(PAN_LINK[] links)
	{
		this.links = links;
	}
	
	public PAN_LINK[] getLinks()
	{
		return this.links;
	}
	
	public boolean isVisible()
	{
		return this.visible;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public PAN_Rectangle getBounds()
	{
		return this.bounds;
	}
	
	public void setBounds(PAN_Rectangle bounds)
	{
		this.bounds = bounds;
	}
	
	/** Sets the Renderer object that tells whether the scaling and rendering process has been stopped.
	 * 
	 */
	public void setRenderer(Pausable renderer)
	{
		this.renderer = renderer;
	}
	
	/** Returns the renderer set by setRenderer(), or null if none has been set. */
	public Pausable getRenderer()
	{
		return this.renderer;
	}
	
	/** Registers an optional callback object to be notified as various stages of a band or line rendering occur.
	 */
	public void setCallback(ArrayCallback callback)
	{
		this.callback = callback;
	}
	
	/** Returns the object set with setCallback(), or null if none has been set. */
	public ArrayCallback getCallback()
	{
		return this.callback;
	}
	
	/** Sets a scale listener to be notified periodically with scale progress.
	 * 
	 *  @param listener scale listener or <NULL> if none
	 */
	public void setListener(ScaleListener listener)
	{
		this.listener = listener;
	}
	
	/** Returns the current listener or <NULL> if not set. */
	public ScaleListener getListener()
	{	
		return this.listener;
	}
	
	/** Sets an optional overlay provider.
	 * 
	 * @param provider overlay provider
	 */
	public void setOverlayProvider(OverlayProvider provider)
	{
		this.overlayProvider = provider;
	}
	
	/** Returns the provider set by setOverlayProvider(),
	 * or null if none has been set.
	 */
	public OverlayProvider getOverlayProvider()
	{
		return this.overlayProvider;
	}
	
	public void setTimestamp(long value)
	{
		this.timestamp = value;
	}
	
	public long getTimestamp()
	{
		return this.timestamp;
	}
	
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
	
	public boolean isDirty()
	{
		return this.dirty;
	}
	
	public void setTransparencyForced(boolean value)
	{
		this.transparencyForced = value;
	}
	
	public boolean isTransparencyForced()
	{
		return this.transparencyForced;
	}
	
	public void setPrintMode(boolean value)
	{
		this.printMode = value;
	}
	
	public boolean isPrintMode()
	{
		return this.printMode;
	}
	
	/**
	 * Returns false when not loaded, locked, when xrefs or layer counts differ, and also when either
	 * viewport set differs. Returns true only when the viewports compare the same.
	 */
	public boolean isDisplayEquivalent(DisplayOptions options)
	{
		boolean result;
		
		if (!this.loaded)
			result = false;
		else
			if (this.locked)
				result = false;
			else
				if (!this.sameXrefs(this.xrefs, options.xrefs))
					result = false;
				else
					if (this.layerCount != options.layerCount)
						result = false;
					else
						result = this.sameViewports(this.sourceViewports, options.sourceViewports) && 
							this.sameViewports(this.viewports, options.viewports);
		
		return result;
	}
	
	public void setXrefsVisible(boolean value)
	{
		this.xrefsVisible = value;
	}
	
	public boolean isXrefsVisible()
	{
		return this.xrefsVisible;
	}
		
	private boolean sameXrefs(PAN_XREF[] xrefs1, PAN_XREF[] xrefs2)
	{
		boolean result;
		
		if (xrefs1 == null && xrefs2 == null)
			result = true;
		else
			if ((xrefs1 == null || xrefs2 == null) || xrefs1.length != xrefs2.length)
				result = false;
			else
			{
				result = true;
				for (int i = 0; i < xrefs1.length; i++)
				{
					if (xrefs1[i].getID() != xrefs2[i].getID())
					{
						result = false;
						break;
					}
				}
			}
		
		return result;
	}

	private boolean sameViewports(PAN_VIEWPORT[] vps1, PAN_VIEWPORT[] vps2)
	{
		boolean result;
		
		if (vps1 == null && vps2 == null)
			result = true;
		else
			if ((vps1 == null || vps2 == null) || vps1.length != vps2.length)
				result = false;
			else
			{
				result = true;
				for (int i = 0; i < vps1.length; i++)
				{
					// compare layers
					if (!this.sameViewport(vps1[i], vps2[i]))
					{
						result = false;
						break;
					}
				}
			}
		
		return result;
	}
	
	private boolean sameViewport(PAN_VIEWPORT vp1, PAN_VIEWPORT vp2)
	{
		boolean result;
		
		if (vp1 == null && vp2 == null)
			result = true;
		else
			if ((vp1 == null || vp2 == null))
				result = false;
			else
				result = this.sameLayers(vp1.getLayers(), vp2.getLayers());
		
		return result;
	}
	
	private boolean sameLayers(PAN_LAYER[] layers1, PAN_LAYER[] layers2)
	{
		boolean result;
		
		if (layers1 == null && layers2 == null)
			result = true;
		else
			if ((layers1 == null || layers2 == null) || layers1.length != layers2.length)
				result = false;
			else
			{
				result = true;
				for (int i = 0; i < layers1.length; i++)
				{
					// Layers match only when id, color and state are all equal at the same
					// position.
					if (layers1[i].getID() != layers2[i].getID() ||
						layers1[i].getColor() != layers2[i].getColor() ||
						layers1[i].getState() != layers2[i].getState())
					{
						result = false;
						break;
					}
				}
			}
		
		return result;
	}
}
