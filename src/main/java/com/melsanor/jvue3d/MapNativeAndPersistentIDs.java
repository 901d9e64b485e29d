package com.melsanor.jvue3d;

import java.util.Hashtable;

/**
 * Maps the native IDs of the entities of a model, which change when models are imported, to
 * their persistent IDs, which are kept with saved view states. The persistent ID of an entity is
 * its identifier attribute: the persistent ID string, and the persistent ID when it is a number.
 */
public class MapNativeAndPersistentIDs {
	/**
	 * Native ID to the numeric persistent ID; this and the reverse table hold only identifiers
	 * that parse as integers.
	 */
	private final Hashtable nativeToPersistent = new Hashtable();
	private final Hashtable persistentToNative = new Hashtable();
	/**
	 * Native ID to the identifier string; this and the reverse table hold every entity with an
	 * identifier.
	 */
	private final Hashtable nativeToString = new Hashtable();
	private final Hashtable stringToNative = new Hashtable();

	/**
	 * Adds the entity and its descendants.
	 */
	void load(VueEntity entity) {
		// Only the part attribute is read, so a user value set on the client does not change the
		// mapping.
		Object identifier = entity.getEntityAttributes().getPartAttribute(
			VueEntityAttributes.ATTRIB_IDENTIFIER);
		// An entity without an identifier is skipped, but its children are still loaded.
		if (identifier != null) {
			Integer nativeId = Integer.valueOf(entity.getID());
			String idString = identifier.toString();
			nativeToString.put(nativeId, idString);
			// Two entities with the same identifier string leave the one loaded last, in
			// depth-first order, in this table.
			stringToNative.put(idString, nativeId);
			try {
				// Surrounding whitespace is allowed: " 42 " maps to 42, while the string tables
				// keep " 42 " as it is.
				Integer persistentId = Integer.valueOf(idString.trim());
				nativeToPersistent.put(nativeId, persistentId);
				persistentToNative.put(persistentId, nativeId);
			} catch (NumberFormatException e) {
				// An identifier that is not a number has a persistent ID string only
			}
		}
		VueEntity[] children = entity.getChildren();
		// A null children array counts as no children.
		for (int i = 0; children != null && i < children.length; i++) {
			load(children[i]);
		}
	}

	/**
	 * @return the persistent ID (Integer) of the native ID, or null
	 */
	public Object getPersistentFromNativeId(Integer nativeId) {
		// A null nativeId throws NullPointerException, since Hashtable takes no null keys.
		return nativeToPersistent.get(nativeId);
	}

	/**
	 * @return the native ID (Integer) of the persistent ID, or null
	 */
	public Object getNativeFromPersistentId(int persistentId) {
		return persistentToNative.get(Integer.valueOf(persistentId));
	}

	/**
	 * @return the persistent ID string of the native ID, or null
	 */
	public String getPersistentStringFromNativeId(int nativeId) {
		return (String) nativeToString.get(Integer.valueOf(nativeId));
	}

	/**
	 * @return the persistent ID of the entity with the persistent ID string, or -1
	 */
	public int retrievePersistentIdFromModel(String persistentIdString) {
		// Goes from the string to the native ID to the number. A null string, an unknown string or
		// an identifier that is not a number all give -1.
		Integer nativeId = (persistentIdString == null) ? null
			: (Integer) stringToNative.get(persistentIdString);
		Integer persistentId = (nativeId == null) ? null
			: (Integer) nativeToPersistent.get(nativeId);
		return (persistentId == null) ? -1 : persistentId.intValue();
	}

	/**
	 * Copies the entries into result, so changing the returned table leaves this map untouched.
	 * Entries already in result are kept, and equal keys are replaced.
	 */
	Hashtable getNativeToPersistentMap(Hashtable result) {
		if (result == null) {
			result = new Hashtable();
		}
		result.putAll(nativeToPersistent);
		return result;
	}

	/**
	 * Same as getNativeToPersistentMap, in the reverse direction.
	 */
	Hashtable getPersistentToNativeMap(Hashtable result) {
		if (result == null) {
			result = new Hashtable();
		}
		result.putAll(persistentToNative);
		return result;
	}
}
