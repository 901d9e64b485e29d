package com.melsanor.jvue3d;

/**
 * Accepts the entities whose type is one of a given list of types.
 */
public class EntityTypeFilter implements EntityFilter {
	/** The accepted types; null accepts every type */
	private int[] types = null;

	/**
	 * Creates a filter that accepts every entity.
	 */
	public EntityTypeFilter() {
	}

	/**
	 * Creates a filter that accepts the entities of one type.
	 */
	public EntityTypeFilter(int type) {
		// A one-element list, so ok accepts exactly this type.
		this(new int[] { type });
	}

	/**
	 * Creates a filter that accepts the entities of the given types.
	 */
	public EntityTypeFilter(int[] types) {
		// The array is kept, not copied, so later changes to it change the filter. An empty array
		// accepts nothing.
		this.types = types;
	}

	@Override
	public boolean ok(VueEntity entity) {
		// With no list, every entity passes and its type is never read.
		if (types == null) {
			return true;
		}
		int type = entity.getType();
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				return true;
			}
		}
		return false;
	}
}
