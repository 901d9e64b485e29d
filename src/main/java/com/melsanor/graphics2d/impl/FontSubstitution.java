/*
 * Picks a replacement for a CFont, first by name through a table mapping common font names to the
 * Serif, SansSerif or Monospaced logical families, extended by mappings read from a profile, then
 * by a fixed-width test, and for text display by scanning the listed font families for one that
 * can show the given characters. The table is built on the first substituteFont call and kept in a
 * static field, so only the profile passed to that first call is read. Everything is static, and
 * findDisplayableFont builds on substituteFont.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
  * This class provides support for substituting fonts.
  * */
class FontSubstitution {

	/**
	 * Name lookup is exact and case-sensitive; an unmapped fixed-width font becomes Monospaced and
	 * any other unmapped font SansSerif, and the new font keeps the style, width and height of the
	 * original.
	 */
	static CFont substituteFont(CFont theFont, Profile profile) {
		if(substitutionMap == null)
			substitutionMap = loadSubstitutionMap(profile);
		String substitutedName = (String) substitutionMap.get(theFont.getName());
		if(substitutedName == null && isFixedWidth(theFont))
			substitutedName = MONOSPACED_FAMILY;
		if(substitutedName == null)
			substitutedName = SANS_SERIF_FAMILY;
		return Graphics2DFactory.createFont(substitutedName, theFont.getStyle(),
		  theFont.getWidth(), theFont.getHeight());
	}

	/**
	  * Return substituteFont(theFont, profile) if it can display charsToDisplay,
	  * otherwise enumerate the fonts of Graphics2DFactory.getFontList() until
	  * one is found that can display charsToDisplay. If such a font is not
	  * found then <code>null</code> is returned.
	  * */
	static CFont findDisplayableFont(CFont theFont, String charsToDisplay, 
					Profile profile) {
		CFont substitutedFont = substituteFont(theFont, profile);
		// A negative result from canDisplayUpTo is taken to mean every character in the string can
		// be shown.
		if(substitutedFont.canDisplayUpTo(charsToDisplay) < 0)
			return substitutedFont;
		CFont displayableFont = null;
		String[] fontFamilies = Graphics2DFactory.getFontList();
		// Families are tried in list order and the first that can show all the text wins; these
		// candidates are built from getSize rather than from width and height.
		for(int i = 0; i < fontFamilies.length; i++) {
			CFont f = Graphics2DFactory.createFont(fontFamilies[i], 
			  theFont.getStyle(), theFont.getSize());
			if(f.canDisplayUpTo(charsToDisplay) < 0) {
				displayableFont = f;
				break;
			}
		}
		return displayableFont;
	}

	private static Map loadSubstitutionMap(Profile profile) {
		Map map = new HashMap();
		map.put("Arial", SANS_SERIF_FAMILY);
		map.put("Arial Black", SANS_SERIF_FAMILY);
		map.put("Arial Narrow", SANS_SERIF_FAMILY);
		map.put("Arial Unicode MS", SANS_SERIF_FAMILY);
		map.put("Batang", SERIF_FAMILY);
		map.put("Book Antiqua", SERIF_FAMILY);
		map.put("Bookman Old Style", SERIF_FAMILY);
		map.put("Century", SERIF_FAMILY);
		map.put("Century Gothic", SANS_SERIF_FAMILY);
		map.put("Comic Sans MS", SANS_SERIF_FAMILY);
		map.put("Dauphin", SERIF_FAMILY);
		map.put("Dotum", SANS_SERIF_FAMILY);
		map.put("Franklin Gothic Medium", SANS_SERIF_FAMILY);
		map.put("Garamond", SERIF_FAMILY);
		map.put("Georgia", SERIF_FAMILY);
		map.put("Gulim", SANS_SERIF_FAMILY);
		map.put("Gungsuh", SERIF_FAMILY);
		map.put("Impact", SANS_SERIF_FAMILY);
		map.put("Kartika", SANS_SERIF_FAMILY);
		map.put("Lucida Bright", SERIF_FAMILY);
		map.put("Lucida Sans", SANS_SERIF_FAMILY);
		map.put("Lucida Sans Unicode", SANS_SERIF_FAMILY);
		map.put("MS PGothic", SANS_SERIF_FAMILY);
		map.put("MS PMincho", SERIF_FAMILY);
		map.put("MS UI Gothic", SANS_SERIF_FAMILY);
		map.put("Microsoft Sans Serif", SANS_SERIF_FAMILY);
		map.put("Monotype Corsiva", SERIF_FAMILY);
		map.put("Nina", SANS_SERIF_FAMILY);
		map.put("PMingLiU", SERIF_FAMILY);
		map.put("Palatino Linotype", SERIF_FAMILY);
		map.put("Sylfaen", SERIF_FAMILY);
		map.put("Tahoma", SANS_SERIF_FAMILY);
		map.put("Times New Roman", SERIF_FAMILY);
		map.put("Trebuchet MS", SANS_SERIF_FAMILY);
		map.put("Verdana", SANS_SERIF_FAMILY);
		map.put("Vrinda", SANS_SERIF_FAMILY);

		// read custom settings from ini file
		String fontMappings = profile.getString("Markup Options", SUBSTITUTE_FONTS_KEY, "");
		
		// The setting comes from the Markup Options section under SUBSTITUTE_FONTS, defaulting to
		// an empty string, and is parsed with "," and ":" as separators; if parsing throws, an
		// empty map is used so the built-in table still applies.
		Map customMap = null;
		try {
		  customMap = StringUtil.parseKeyValuesWithSeparators(fontMappings, ",", ":");
		}
		catch(Exception e) {
			Messages.debugMsg("Failed to parse INI " + SUBSTITUTE_FONTS_KEY);
			customMap = new HashMap();
		}
	  
		Set keys = customMap.entrySet();
		Iterator i = keys.iterator();
		while(i.hasNext()) {
			try {
			  Map.Entry entry = (Map.Entry) i.next();
			  String desiredFontName = (String)entry.getKey();
			  String substituteFontName = (String)entry.getValue();
			  // put replaces an existing key, so a custom entry overrides a built-in one with the
			  // same name; keys and values are trimmed so surrounding spaces do not matter. A
			  // failure on one entry, such as a null value, is logged and only that entry is
			  // skipped.
			  map.put(desiredFontName.trim(), substituteFontName.trim());
			}
			catch(Exception e) {
				Messages.debugMsg("Failed to parse a font mapping in INI " + SUBSTITUTE_FONTS_KEY);
			}
		}
		return map;
	}

	/**
	 * Compares the measured widths of twelve 'l' and twelve 'm' characters; only a font that draws
	 * both strings at the same width counts as fixed-width, and a font that cannot display either
	 * string counts as proportional.
	 */
	public static boolean isFixedWidth(CFont font) {
	  String test1 = "llllllllllll";
	  String test2 = "mmmmmmmmmmmm";
	  if(font.canDisplayUpTo(test1) < 0 && font.canDisplayUpTo(test2) < 0) {
	    return font.getTextMetrics(test1).getWidth() == font.getTextMetrics(test2).getWidth();
	  }
	  return false;
	}

	private static final String SERIF_FAMILY = "Serif";
	private static final String SANS_SERIF_FAMILY = "SansSerif";
	private static final String MONOSPACED_FAMILY = "Monospaced";
	private static final String SUBSTITUTE_FONTS_KEY = "SUBSTITUTE_FONTS";

	/**
	 * Filled lazily by substituteFont and null until its first call.
	 */
	private static Map substitutionMap = null;

}
