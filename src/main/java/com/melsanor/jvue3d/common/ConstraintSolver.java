package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;

import java.io.IOException;

/**
 * Holds the attributes of the entities below one root entity, loaded from the server on demand.
 * Attribute sets are addressed by global IDs, starting at the attribute set ID of the store.
 */
interface ConstraintSolver {
	/**
	 * Sets the first global attribute set ID of the store, which makes it ready.
	 */
	void setAttrSetId(int attrSetId);

	int getAttrSetId();

	/**
	 * @return true once the attribute set ID is known
	 */
	boolean hasAttrSet();

	/**
	 * Marks the store as no longer fully loaded.
	 */
	void resetFullyLoaded();

	/**
	 * Reads attribute data sent by the server.
	 */
	void load(AttributeData data) throws IOException;

	/**
	 * Requests the attribute sets that are not loaded yet.
	 *
	 * @return true if all are loaded
	 */
	boolean ensureLoaded(int[] attrSetIds);

	boolean isLoaded(int[] attrSetIds);

	/**
	 * @return true if a value of the attribute set contains the text
	 */
	boolean containsAttribute(int attrSetId, String text);

	/**
	 * @return the value of the named attribute in the attribute set, or null
	 */
	Object getAttributeValue(int attrSetId, Object name);
}
