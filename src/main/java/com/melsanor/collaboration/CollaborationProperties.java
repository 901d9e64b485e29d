/*
 * Reads collaboration settings out of Property trees. getCollaborationProperty finds the
 * collaboration property, first among the session properties and then on the bean itself. The
 * other helpers walk down from it through a GUI child and a DisplayOptions child to named options.
 * Failed lookups are absorbed and answered with null or a default supplied by the caller, not an
 * exception.
 */
package com.melsanor.collaboration;

import com.melsanor.core.Property;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

/**
 * This class contains names of collaboration property tags and helpers to read them.
 */
public class CollaborationProperties {

  public static final String ALLOW_ADD = "AllowAdd";
  public static final String ALLOW_ADD_NEW = "AllowAddNew";
  public static final String ALLOW_REMOVE = "AllowRemove";
  public static final String ALLOW_LAYER_COLOR = "AllowLayerColor";

  public static final String getPropertyValue(Property property, String propertyName) {
    try {
      // Any exception from the lookup is printed and turned into a null result.
      return property.getSinglePropertyValue(propertyName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Searches the property set for the Collaboration property
   * 
   * @return the first Collaboration property found; otherwise null
   */
  public static Property getCollaborationProperty(VueBean vueBean) {
    final String collaboration = "CSI_Collaboration";
    Property property = null;
    try {
      Property[] properties = vueBean.getCollaborationBean().getSessionProperties(new String[] {collaboration});
      // A null or empty answer from the session triggers the bean fallback; an exception from
      // either source leaves the result null.
      if (properties != null && properties.length > 0) {
        property = properties[0];
      }
      else {
        // Fall back to the property of the bean itself.
        property = vueBean.getProperty(collaboration);
      }
    }
    catch (Exception e) {
      Messages.debugMsg("Cannot get the collaboration property of this file");
    }
    return property;
  }

  public static Property getGuiProperty(Property property) {
    Property gui = null;
    if (property != null) {
      Property[] guis = property.getChildrenWithName("GUI");
      // Only a single GUI child counts; zero or several yield null.
      if (guis != null && guis.length == 1) {
        gui = guis[0];
      }
    }
    return gui;
  }

  public static boolean isDisplayOptionEnabled(Property property, String option) {
    // Defaults to false when the GUI, DisplayOptions or option node is missing.
    return isGuiDisplayOptionEnabled(property, option, false);
  }

  public static boolean isGuiDisplayOptionEnabled(Property property, String option, boolean defaultValue) {
    boolean enabled = defaultValue;
    try {
      // Takes the first GUI child even if several exist, unlike getGuiProperty; a null property or
      // a missing child lands in the empty catch, and the default stands.
      Property guiProperty = property.getChildrenWithName("GUI")[0];
      enabled = isDisplayOptionEnabled(guiProperty, option, defaultValue);
    }
    catch (Exception e) {
    }
    return enabled;
  }

  public static boolean isDisplayOptionEnabled(Property guiProperty, String option, boolean defaultValue) {
    boolean enabled = defaultValue;
    try {
      Property displayOptions = guiProperty.getChildrenWithName("DisplayOptions")[0];
      Property optionProperty = displayOptions.getChildrenWithName(option)[0];
      // The option's value is parsed as a Boolean, so only "true" in any letter case gives true;
      // any other text, or null, gives false rather than the default.
      enabled = (new Boolean(optionProperty.getValue())).booleanValue();
    }
    catch (Exception e) {
    }
    return enabled;
  }

  public static Property[] getGuiChildren(Property property, String changeTypeName) {
    Property gui = getGuiProperty(property);
    if (gui != null) {
      // Returns null both when there is no single GUI child and, depending on getChildrenWithName,
      // when no child matches.
      return gui.getChildrenWithName(changeTypeName);
    }
    return null;
  }
}
