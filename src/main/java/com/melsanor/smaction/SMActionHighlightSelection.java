package com.melsanor.smaction;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SMActionHighlightSelection extends VueActionMultiMenu {

  /** maps the entity to an attribute */
  private Hashtable highlightedEntities = null;

  /**
   * Class constructor. This class doesn't have any associated
   * key, images or items.
   */
  public SMActionHighlightSelection() {
    super();
    setModelListener(true);
    highlightedEntities = new Hashtable();
  }

  /**
   * Handles model events. Refreshes the geometry selection highlight.
   *
   * @param e the details of the event.
   */
  @Override
  public void onModelEvent(VueModelEvent e) {
    if (!getPerformer().is3dPage()) {
      return;
    }

    switch (e.getType()) {
      case 2: {
        VueEntity entity = (VueEntity)e.getTarget();
        if (entity != null) {
          unhighlightEntity(entity);
        }
      }
      break;
      // Event 28 clears every highlight and then falls through to event 9 to highlight the current
      // selection again.
      case 28: {
        clearHighlights();
      }
      // NOTE: FALL THROUGH INTENTIONAL
      case 9: {
        refreshHighlight();
      }
      break;
      default:
        break;
    }
  }

  /**
   * Clears the highlight set when file closes
   *
   * @param e the details of the event.
   */
  @Override
  public void onFileEvent(VueEvent e) {
    switch (e.getEvent()) {
      case 6:
      case 19:
      {
        // On file close the table is emptied without resetting attributes, because the entities
        // are going away.
        getHighlightedEntities().clear();
      }
      break;
      default: {
        // ignore unhandled events.
        break;
      }
    }
  }

  /**
   * Returns the table of currently highlighted entities.
   *
   * @return the hashtable of highlighted entities and their highlight mode.
   */
  private Hashtable getHighlightedEntities() {
    return highlightedEntities;
  }

  /**
   * Refreshes the display by unhiliting unselected entities
   * and highliting selected ones.
   */
  private void refreshHighlight() {
    Object isSet = getFrame().getFrameProperty("SelectionHighLight");
    // Only an explicit FALSE property turns highlighting off; a null property keeps it on.
    if (Boolean.FALSE.equals(isSet)) {
      clearHighlights();
    }
    else {
      updateHighlight(getPerformer().getController().get3DController().getSelector().get());
    }
  }

  /**
   * Highlights the passed in selected entities and unhighlights
   * any entity not in the selected list that is highlighted.
   *
   *
   * @param selectedEntities array of selected entities.
   */
  private void updateHighlight(VueEntity[] selectedEntities) {
    int selectedLen = (selectedEntities == null) ? 0 : selectedEntities.length;
    // Any exception while updating is logged and ignored, which can leave highlights partly
    // applied.
    try {
      // unselect previously selected entities if they
      // are not in the current selection
      Enumeration highlighted = getHighlightedEntities().keys();
      while (highlighted.hasMoreElements()) {
        VueEntity previouslySelected = (VueEntity)highlighted.nextElement();
        int i = selectedLen;
        // The backward scan ends with i equal to -1 when the previous entity is not in the current
        // selection.
        while (i-- > 0 && selectedEntities[i] != previouslySelected)
          ;
        if (i < 0) {
          unhighlightEntity(previouslySelected);
        }
      }
      // and now select the ones in the current selection list
      int selectionHighlightMode = getProfile().getInteger("Options",
          "SelectionHighLight", 0);
      Color color = SMColorsConfiguration.getColor(getProfile(), 2);
      for (int i = selectedLen; i-- > 0;) {
        highlightEntity(selectedEntities[i], selectionHighlightMode, color);
      }
    }
    catch (Exception ex) {
      Messages.debugMsg(100, "Exception while updating highlight.", ex);
    }
  }


  /**
   * Returns true if the entity has no children or if all its
   * descendants are assemblies.
   *
   * @param entity entity whose children are checked.
   */
  private boolean areChildrenHighlightable(VueEntity entity) {
    int childCount = entity.getChildCount();
    if (childCount > 0) {
      VueEntity[] children = entity.getChildren();
      for (int i = 0; i < children.length; i++) {
        VueEntity childEntity = children[i];
        int childType = childEntity.getType();
        // Returns false as soon as any child is not of type 5 or has such a descendant, at any
        // depth.
        if (childType != 5 ||
            areChildrenHighlightable(childEntity) == false) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Highlights the entity according to the specified mode and color.
   *
   * @param entity the entity to highlight.
   * @param mode an integer representing the highlight mode.
   * @param color the highlight color.
   *
   */
  private void highlightEntity(VueEntity entity, int mode, Color color) {
    // Mode 0 highlights with the bounding box.
    boolean highlightWithBBox = mode == 0;
    if (highlightWithBBox && entity.getType() == 5) {
      // An assembly uses the bounding box only if it is of sub type 6
      // and has a descendant that is not an assembly.
      highlightWithBBox = (entity.getSubType() == 6) &&
          areChildrenHighlightable(entity) == false;
    }
    //
    // Clear the previous highlight attribute if it differs
    // from the new one.
    //
    Object userAttrib = getHighlightedEntities().get(entity);
    Object newUserAttrib = highlightWithBBox ?
        VueEntityAttributes.ATTRIB_BBOX_COLOR :
        VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR;
    // When the mode changes from box to color or back, the old attribute is cleared first so only
    // one highlight stays on the entity.
    if (userAttrib != newUserAttrib) {
      setEntityAttribute(entity, userAttrib, null);
    }
    setEntityAttribute(entity, newUserAttrib, color);
    getHighlightedEntities().put(entity, newUserAttrib);
  }

  /**
   * Removes the highlight/dim of all entities.
   */
  private void clearHighlights() {
    if (getHighlightedEntities().size() == 0) {
      return;
    }
    Enumeration highlighted = getHighlightedEntities().keys();
    while (highlighted.hasMoreElements()) {
      VueEntity entity = (VueEntity)highlighted.nextElement();
      unhighlightEntity(entity);
    }
  }

  /**
   * Unhilites the entity and removes it from the highlighted set.
   *
   * @param entity the entity to unhilite.
   */
  private void unhighlightEntity(VueEntity entity) {
    // Removing from the table first means a second unhighlight of the same entity does nothing.
    Object userAttrib = getHighlightedEntities().remove(entity);
    if (userAttrib == null)
      return;
    setEntityAttribute(entity, userAttrib, null);
  }

  /**
   * Sets the entity's attribute.
   *
   * @param entity the entity to modify.
   * @param attributeName the attribute to change.
   * @param attributeValue the new value for the attribute.
   */
  private void setEntityAttribute(VueEntity entity, Object attributeName,
                                  Object attributeValue) {
    entity.getEntityAttributes().setUserAttribute(attributeName,
                                                  attributeValue);
  }

}
