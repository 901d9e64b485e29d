/*
 * Translates entity IDs inside model events between session IDs and persistent IDs, using two
 * lookup tables set by setMaps. remapEvent passes events through untouched before the maps are set
 * and after clear; otherwise remapModelEvent picks a strategy by event code. Some codes get a new
 * RemoteModelEvent with remapped entity and parameter IDs, while others rewrite the modifiers
 * inside the original event in place and return it. Each ID is looked up in the table for the
 * requested direction, and IDs with no entry pass through as they are.
 */
package com.melsanor.collaboration;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState3D;

import java.util.Hashtable;

/**
 * This class remaps entity IDs in remote model events. If the maps of IDs are not set, then no
 * remapping is done.
 */
class EntityIdRemapper {

  private Hashtable idToPersistentMap = null;
  private Hashtable persistentToIdMap = null;

  void clear() {
    idToPersistentMap = null;
    persistentToIdMap = null;
  }

  void setMaps(Hashtable idToPersistentMap, Hashtable persistentToIdMap) {
    this.idToPersistentMap = idToPersistentMap;
    this.persistentToIdMap = persistentToIdMap;
  }

  RemoteEvent remapEvent(RemoteEvent event, boolean convertToPersistent) {
    // A null event or unset maps return the input unchanged.
    if (idToPersistentMap == null || event == null) {
      return event;
    }
    return remapModelEvent(event, convertToPersistent);
  }

  private RemoteEvent remapModelEvent(RemoteEvent event, boolean convertToPersistent) {
    if (!(event instanceof RemoteModelEvent)) {
      return event;
    }

    RemoteEvent newEvent = null;
    RemoteModelEvent modelEvent = (RemoteModelEvent)event;
    Object parameter = modelEvent.getParameter();
    switch (modelEvent.getEvent()) {

      // parameter is an array of IDs
      case 3:
        // remapIds builds a fresh array, so the event's own ID array is left intact and the result
        // goes into a new event.
        int[] oldIds = (int[])parameter;
        int entityID = modelEvent.getEntityID();
        int[] newIds = remapIds(oldIds, convertToPersistent);
        int newEntityID = remapId(entityID, convertToPersistent);
        newEvent = new RemoteModelEvent(modelEvent.getEvent(), modelEvent.getSourceID(),
            modelEvent.getPage(), newEntityID, newIds);
        // The constructor does not take the bean ID, so it is copied over explicitly.
        newEvent.setClbBeanID(event.getClbBeanID());
        break;

      // parameter is a view state
      case 1:
        // The modifiers are edited in place, so the same event object is returned.
        remapModifiers(((ViewState3D)parameter).getModifiers(), convertToPersistent);
        newEvent = event;
        break;

      // parameter is an array of modifiers
      case 101:
        remapModifiers((NodeModifier[])parameter, convertToPersistent);
        newEvent = event;
        break;

      // parameter is a single modifier
      case 102:
        // The modifier is updated in place and then reused in the new event together with the
        // remapped entity ID.
        NodeModifier newModifier = (NodeModifier)parameter;
        remapModifier(newModifier, convertToPersistent);
        int oldID = modelEvent.getEntityID();
        int newID = remapId(oldID, convertToPersistent);
        newEvent = new RemoteModelEvent(modelEvent.getEvent(), modelEvent.getSourceID(),
            modelEvent.getPage(), newID, newModifier);
        newEvent.setClbBeanID(event.getClbBeanID());
        break;

      default:
        newEvent = event;
    }
    return newEvent;
  }

  private void remapModifiers(NodeModifier[] modifiers, boolean convertToPersistent) {
    if (modifiers == null) {
      return;
    }
    for (int i = 0; i < modifiers.length; i++) {
      remapModifier(modifiers[i], convertToPersistent);
    }
  }

  private void remapModifier(NodeModifier modifier, boolean convertToPersistent) {
    if (modifier == null) {
      return;
    }
    // Converting to persistent reads the ID and writes the persistent ID; the reverse reads the
    // persistent ID and writes the ID, so each direction fills the field the other side reads.
    if (convertToPersistent) {
      modifier.setPersistentID(remapId(modifier.getID(), convertToPersistent));
    }
    else {
      modifier.setID(remapId(modifier.getPersistentID(), convertToPersistent));
    }
  }

  private int[] remapIds(int[] ids, boolean convertToPersistent) {
    if (ids == null) {
      return null;
    }

    int[] newIds = new int[ids.length];
    for (int i = 0; i < newIds.length; i++) {
      newIds[i] = remapId(ids[i], convertToPersistent);
    }
    return newIds;
  }

  /**
   * Picks the table for the direction and falls back to the input when it has no entry, e.g. with
   * idToPersistentMap {5=42}, 5 becomes 42 and 7 stays 7.
   */
  private int remapId(int id, boolean convertToPersistent) {
    Integer newInt = (Integer)(convertToPersistent ? idToPersistentMap : persistentToIdMap).get(new Integer(
      id));
    return newInt != null ? newInt.intValue() : id;
  }
}
