/*
 * Looks up the inherited colors array in both directions: from a color to its index and from an
 * index to its color.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionMultiMenuColor;

import java.awt.Color;

/**
 * Color menu.
 * 
 */
public class ColorChoiceMenu extends MrkActionMultiMenuColor {
	
  public ColorChoiceMenu() {
    super(null, null);
  }  
  
  public int indexOfColor(Color color) {
    for (int i = 0; i < colors.length; i++) {
      // Compares with equals, so the first equal entry wins and -1 means no match.
      if (colors[i].equals(color)) {
        return i;
      }
    }
    return -1;
  }
  
  public Color colorAt(int index) {
    // An out-of-range index returns null instead of throwing.
    if (index >= 0 && index < colors.length) {
      return colors[index];
    }
    return null;
  }
}
