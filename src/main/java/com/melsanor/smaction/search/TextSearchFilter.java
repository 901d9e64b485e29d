package com.melsanor.smaction.search;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A filter that filters entities based on text matching.
 * 
 */
public class TextSearchFilter implements SearchFilter
{
	/**
	 * A scope value that describes searching of entity definition attribute
	 * names.
	 */
	public final static int SCOPE_ATTRIBUTE_NAMES = 0;
	/**
	 * A scope value that describes searching of values of entity attributes.
	 */
	public final static int SCOPE_ATTRIBUTE_VALUES = 1;
	/**
	 * A scope value that describes searching of values of entity attribute
	 * names and values.
	 */
	public final static int SCOPE_BOTH = 2;
	
	/**
	 * Lowercased once in the constructor, so every comparison lowercases only the other side; a
	 * null search text fails there.
	 */
	private String searchText = "";
	private int scope = SCOPE_ATTRIBUTE_NAMES;
	private VueBean vueBean = null;
	/**
	 * Maps an entity label to whether any attribute name of its definition contains the search
	 * text, filled lazily.
	 */
	private HashMap<String, Boolean> cache;
	
	
	/**
	 * Constructs a text search filter.
	 * 
	 * @param pVueBean Vue bean used to look up entity definitions and layers
	 * @param pSearchText Text to search for
	 * @param pScope Values are SCOPE_ATTRIBUTE_NAMES, SCOPE_ATTRIBUTE_VALUES or SCOPE_BOTH
	 */
	public TextSearchFilter(VueBean pVueBean, String pSearchText, int pScope)
	{
		pSearchText = pSearchText.toLowerCase();
		this.searchText = pSearchText;
		this.scope = pScope;
		this.vueBean = pVueBean;
	}
	
	/**
	 * Gets a render mode name
	 * 
	 * @param pRenderMode
	 * @return the Render Mode name
	 */
	private String renderModeName(Object pRenderMode) {
		// A missing or non-Integer render mode is treated as 1, the shaded name.
		int mode = 1;
		if (pRenderMode != null && pRenderMode instanceof Integer)
			mode = ((Integer)pRenderMode).intValue();	
		String name = null;
		switch(mode) { 
			case 1: 
				name = Resources.loadDialogString("SMVIEW_SHADED");
				break;
			case 2: 
				name = Resources.loadDialogString("SMVIEW_WIREPOLYGONS");			
				break;
			case 4: 
				name = Resources.loadDialogString("SMVIEW_WIREFRAME");
				break;
		case 8: 
				name = Resources.loadDialogString("SMVIEW_HIDDENLINE");
				break;
			case 16: 
				name = Resources.loadDialogString("SMVIEW_SILHOUETTE");
				break;
			case 32: 
				name = Resources.loadDialogString("SMVIEW_SHADEDWIRE");
				break;
			case 16384: 
				name = Resources.loadDialogString("SMVIEW_REFLECTIVE");
				break;
			case 32768: 
				name = Resources.loadDialogString("SMVIEW_REFLECTIVEWIRE");
				// Codes not listed yield null, and callers then skip the render mode comparison.
				break;
		}				
		return name;
	}

	/**
	 * Determines if the entity contains the search string based on the filter
	 * scope.
	 * 
	 * @param pEntity Entity to test
	 * @return true if the entity contains the search string based on the filter
	 *         scope, false otherwise
	 */
	@Override
	public boolean ok(VueEntity pEntity)
	{
		boolean itemFounded = false;
		switch (this.scope)
		{
			case SCOPE_ATTRIBUTE_NAMES: // search names
				itemFounded = matchesDefinitionAttribute(pEntity);
				break;
			case SCOPE_ATTRIBUTE_VALUES: // search values
				itemFounded = matchesAttributeValue(pEntity);
				break;
			case SCOPE_BOTH:
				itemFounded = matchesDefinitionAttribute(pEntity);
				// Names are tried first because their result is cached per label; values are read
				// only when names fail.
				if (!itemFounded)
					itemFounded = matchesAttributeValue(pEntity);
				break;
		}
		return itemFounded;
	}

	private HashMap<String, Boolean> getCache(){
		if (cache == null)
			cache = new HashMap<String, Boolean>();
		return cache;
	}
	
	/**
	 * Determines if the entity matches the specified definition attribute text.
	 * 
	 * @param pEntity Entity to test
	 * @return true if the entity matches the specified definition attribute
	 *         text, false otherwise
	 */
	private boolean matchesDefinitionAttribute(VueEntity pEntity)
	{
		String entityLabel = PmiSearchHelper.getEntityLabel(pEntity.getType(), pEntity.getSubType());
		HashMap<String, Boolean> map = getCache();
		// Caching by label is sound because the result depends only on the definition and the
		// fixed search text, not on the entity.
		Boolean b = map.get(entityLabel);
		if (b != null){
			return b.booleanValue();
		}
		//not found in map
		VueEntityDefinition def = vueBean.getController().get3DController().getEntityDefinition(entityLabel);
		if (def == null){
			// Misses are cached too, so a label with no definition is looked up only once.
			map.put(entityLabel, Boolean.FALSE);
			return false;
		}
		Enumeration<VueEntityDefinitionAttribute> attrNames = def.getAttributes();
		if (attrNames == null){
			map.put(entityLabel, Boolean.FALSE);
			return false;
		}
		VueEntityDefinitionAttribute attr;
		boolean founded = false;
		// The loop keeps going after a hit; the result is the same either way.
		while (attrNames.hasMoreElements())
		{
			attr = attrNames.nextElement();
			if (attr.getName().toLowerCase().indexOf(searchText) > -1)
			{
				founded = true;
			}
		}
		map.put(entityLabel, founded?Boolean.TRUE:Boolean.FALSE);
		return founded;		
	}
	
	/**
	 * Determines if the entity matches the specified attribute value text.
	 * 
	 * @param pEntity Entity to test
	 * @return true if the entity matches the specified attribute value text,
	 *         false otherwise
	 */
	private boolean matchesAttributeValue(VueEntity pEntity)
	{
		VueEntityAttributes definedAttrValue = pEntity.getEntityAttributes();
	
		//first some special cases....	
			
		//special case - search for entity name
		Object entityName = definedAttrValue.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
		if (entityName != null) {
			String name = (String) entityName;
			if (name != null && name.toLowerCase().indexOf(searchText) != -1) 
				return true;
		}			
			
		//special case - search for render mode name
		Object renderMode = definedAttrValue.getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
		if (renderMode != null) {
			String rName = renderModeName(renderMode);
			if (rName != null && rName.toLowerCase().indexOf(searchText) != -1) 
				return true;
		}	
								
		//special case - search for text (r, g, b)
		Object color = definedAttrValue.getEffectiveAttribute(VueEntityAttributes.ATTRIB_COLOR);
		
		if (color != null) {
			
			if(color instanceof Color) {
				Color c = (Color) color;
				int red, green, blue ;
				red = c.getRed();
				green = c.getGreen();
				blue = c.getBlue();
				// For example red 255, green 0, blue 10 gives "(255, 0, 10)", so searching "0, 10"
				// matches.
				String strCol = "("+red+", "+green+", "+blue+")";
				if (strCol.toLowerCase().indexOf(searchText) != -1) 
					return true;
			} 
		}
		
		//special case - search for layer index and name
		Object layerIndex = definedAttrValue.getEffectiveAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX);
		if(layerIndex != null) {
			if(layerIndex instanceof Integer) {
				int index = ((Integer)layerIndex).intValue();
				// Negative layer indexes are skipped entirely, including the layer name lookup.
				if(index >= 0) {
					String strIndex = layerIndex.toString();
					if (strIndex.toLowerCase().indexOf(searchText) > -1) 
						return true;

					//	get layer name
					PAN_LAYER[] layersState = vueBean.getLayersState();
					if(layersState !=null) {
						// The index is bounds checked against the layer table, so a stale index
						// just yields no layer name.
						if(index < layersState.length) {							
							PAN_LAYER layer = layersState[index];
							if(layer != null) {
								String layerName = layer.getName();
								if (layerName.toLowerCase().indexOf(searchText) > -1) 
									return true;								
							}							
						}
					}		
				}
			}
		}
		
		//special case - search for mesh resolution
		Object meshResolution = definedAttrValue.getEffectiveAttribute(VueEntityAttributes.ATTRIB_MESHRESOLUTION);
		if(meshResolution != null) {
			if(meshResolution instanceof Number) {
				int meshRes = ((Number)meshResolution).intValue();
				String meshResolData = null;
				switch (meshRes) {
					case 0:
						meshResolData = "Low";
						break;
					case 1:
						meshResolData = "Medium";
						break;
					case 2:
						meshResolData = "High";
						break;
					case 3:
						meshResolData = "Very High";
						break;
				}
				// Values outside 0 to 3 fall back to their plain number text, for example 7 gives
				// "7".
				if(meshResolData == null) {
					meshResolData = meshResolution.toString() ;
				}
				
				if (meshResolData.toLowerCase().indexOf(searchText) > -1) 
					return true;
			}
		}			
			
		//check all others...	
		return definedAttrValue.anyValueContains(searchText);
	}
	
	/**
	 * Determines if an entity contains the string to search for.
	 * 
	 * @param entity Entity to test
	 * @return true if the entity contains the string to search for, false
	 *         otherwise
	 */
	public boolean matchesEntity(VueEntity entity)
	{
		// Unlike ok, this walks every definition attribute once and checks names and values per
		// attribute, with no cache.
		String entityLabel = PmiSearchHelper.getEntityLabel(entity.getType(), entity.getSubType());
		VueEntityDefinition def = vueBean.getController().get3DController().
											getEntityDefinition(entityLabel);
		if (def == null)
			return false;
		Enumeration<VueEntityDefinitionAttribute> attrNames = def.getAttributes();
		if (attrNames == null)
			return false;
		VueEntityAttributes definedAttrValue = entity.getEntityAttributes();
		if (definedAttrValue == null)
			return false;

		VueEntityDefinitionAttribute attr;

		while (attrNames != null && attrNames.hasMoreElements())
		{
			attr = attrNames.nextElement();
			if (scope == SCOPE_ATTRIBUTE_NAMES || scope == SCOPE_BOTH)
			{
				// The search text is already lowercase, so lowercasing it again has no effect.
				if (attr.getName().toLowerCase().indexOf(searchText.toLowerCase()) > -1)
					return true;
			}
			
			if (scope == SCOPE_ATTRIBUTE_VALUES || scope == SCOPE_BOTH)
			{
				Object attrValue;
				attrValue = definedAttrValue.getEffectiveAttribute(attr.getName());
				byte attrType = attr.getType();
				if (attrValue != null)
				{
					String valueString = "";

					if (VueEntityAttributes.ATTRIB_RENDERMODE.equals(attr.getName())) {						
						// An unknown render mode gives null here.
						valueString = renderModeName(attrValue);	
					}
					else if (VueEntityAttributes.ATTRIB_COLOR.equals(attr.getName()) && attrValue instanceof Color)
					{
						Color c = (Color) attrValue;
						int red, green, blue ;
						red = c.getRed();
						green = c.getGreen();
						blue = c.getBlue();
						valueString = "("+red+", "+green+", "+blue+")";
					}
					else if (VueEntityAttributes.ATTRIB_LAYERINDEX.equals(attr.getName())) {
						if(attrValue != null) {
							if (attrValue instanceof Integer) {
								int index = ((Integer)attrValue).intValue();
								if(index >= 0) {
									String strIndex = attrValue.toString();
									// A match on the index number returns at once; otherwise the
									// layer name becomes the value compared below.
									strIndex = strIndex.toLowerCase();
									if (strIndex.indexOf(searchText.toLowerCase()) > -1) 
										return true;
				
									//	get layer name
									PAN_LAYER[] layersState = vueBean.getLayersState();
									if (layersState !=null) {
										if (index < layersState.length) {							
											PAN_LAYER layer = layersState[index];
											if (layer != null) {
												valueString = layer.getName();												
											}							
										}							
									}		
								}
							}
						}
						
					}
					else if (VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals(attr.getName())) {
						if(attrValue instanceof Number) {
							int meshRes = ((Number)attrValue).intValue();
							String meshResolData = null;
							switch (meshRes) {
								case 0:
									meshResolData = "Low";
									break;
								case 1:
									meshResolData = "Medium";
									break;
								case 2:
									meshResolData = "High";
									break;
								case 3:
									meshResolData = "Very High";
									break;
							}
							if (meshResolData != null)
								valueString = meshResolData;
						}
						
						if(valueString == null) {
							valueString = attrValue.toString() ;
						}
						
						
					}
					else if(attrType == 13) { // character attribute
						valueString = Integer.toString(((Character)attrValue).charValue());
					}
					else
					{
						valueString = attrValue.toString();
					}
					if (valueString != null && valueString.toLowerCase().indexOf(searchText.toLowerCase()) > -1)
						return true;					
				}
			}
		}

		return false;
	}
}
