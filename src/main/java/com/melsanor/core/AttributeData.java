package com.melsanor.core;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A request for, and the answer with, attribute data of a 3D model. The request names the
 * attribute sets wanted and the root entity; the answer holds pages of data by page type (1 to 4)
 * and page index, the number of pages of each type, the page size, the sets delivered (-1 for all)
 * and whether everything has been sent. The ID offset maps the local set IDs of a group to the
 * IDs of the model.
 */
public class AttributeData implements Serializable {

	static final long serialVersionUID = 2606712203377004541L;

	private int[] requestedAttributeSets;
	private int[] loadedAttributeSets = null;
	private int rootID = 0;
	private int attrSetIDOffset = 0;
	private boolean fullyLoaded = false;
	private int pageDataSize = 0;
	/**
	 * Length 5, so page types 1 to 4 index the array directly and slot 0 is unused.
	 */
	private int[] numPages = new int[5];
	private int[][] pageIndices = new int[5][];
	private HashMap data = new HashMap();

	/**
	 * Creates a request.
	 * @param requestedAttributeSets the IDs of the attribute sets wanted
	 */
	public AttributeData(int[] requestedAttributeSets) {
		// The array is kept, not copied.
		this.requestedAttributeSets = requestedAttributeSets;
	}

	public int[] getRequestedAttributeSets() {
		return requestedAttributeSets;
	}

	/** Returns the IDs of the sets delivered (-1 for all of the group), or null. */
	public int[] getLoadedAttributeSets() {
		return loadedAttributeSets;
	}

	public int getRootID() {
		return rootID;
	}

	public void setRootID(int id) {
		rootID = id;
	}

	public int getAttrSetIDOffset() {
		return attrSetIDOffset;
	}

	public void setAttrSetIDOffset(int offset) {
		attrSetIDOffset = offset;
	}

	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	/** Returns the size of a data page. */
	public int getPageDataSize() {
		return pageDataSize;
	}

	/** Returns the number of pages of a type, or 0. */
	public int getNumPages(int type) {
		// A type outside 0 to 4 gives 0 instead of throwing.
		return type >= 0 && type < numPages.length ? numPages[type] : 0;
	}

	/** Returns the indices of the pages of a type held by the answer, or null. */
	public int[] getPageIndices(int type) {
		return type >= 0 && type < pageIndices.length ? pageIndices[type] : null;
	}

	/**
	 * Returns a page of data.
	 * @param type the page type
	 * @param index the page index (for type 3, the attribute set ID)
	 * @return the data, or null if the answer does not hold it
	 */
	public byte[] getData(int type, int index) {
		// The key puts the type in the high 32 bits and the index, unsigned, in the low 32 bits.
		// The mask keeps a negative index from overwriting the type bits. For example, type 3 with
		// index -1 gives 0x3FFFFFFFF.
		return (byte[]) data.get(Long.valueOf(((long) type << 32) | (index & 0xFFFFFFFFL)));
	}
}
