package com.melsanor.core;

/**
 * Options of a conversion to a 3D format: the flags (0x2 positive triangulation), the entities
 * converted (null for all) and the state of the model tree.
 */
public class ConvertOptions3D extends ConvertOptions {

	static final long serialVersionUID = -2571864000718342087L;

	private int flags = 0;
	private int[] selectedEntities = null;
	private TreeModifier treeModifier = null;

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** Returns the IDs of the entities converted, or null for all. */
	public int[] getSelectedEntities() {
		return selectedEntities;
	}

	/**
	 * The array is kept, not copied, so changing it afterwards changes the selection; null
	 * converts all entities.
	 */
	public void setSelectedEntities(int[] ids) {
		selectedEntities = ids;
	}

	public void setTreeModifier(TreeModifier modifier) {
		treeModifier = modifier;
	}
}
