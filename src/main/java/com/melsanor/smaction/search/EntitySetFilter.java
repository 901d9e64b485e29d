package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;

/**
 * EntitySetFilter is a Search Filter which filters a set of entities and
 * their children. The enities set can be matched or excluded (based on filter mode).
 * The entities are tested by identity. They are matched if they or one of
 * their ancestors is one of the entities in the set.
 * 
 */
public class EntitySetFilter implements SearchFilter {
	/**
	 * A filter mode to test the entity set
	 */
	public final static int MODE_ALL = -1;
	/**
	 * A filter mode to test the exclusion of the entity set
	 */	
	public final static int MODE_EXCLUDE = 0;
	/**	 
	 * A filter mode to test the inclusion of the entity set
	 */	
	public final static int MODE_MATCH = 1;
	/**
	 * a filter mode describes the inclusion or exclusion of the entity set.
	 */
	protected int mode = MODE_ALL;
	/**
	 * Null means no set was given; with it, both MODE_MATCH and MODE_EXCLUDE see no match, so
	 * EXCLUDE passes every entity and MATCH passes none.
	 */
	protected VueEntity[] entities = null;
	
	/**
	 * Constructs a filter with the given filter mode.
	 * @param pFilterMode MODE_ALL, MODE_EXCLUDE or MODE_MATCH
	 */
	public EntitySetFilter(int pFilterMode) {
	    mode = pFilterMode;
	}
	
	/**
	 * Gets the filter mode
	 * 
	 * @return the mode
	 */
	public int getMode() {
	    return mode;
	}
	
	/**
	 * Sets the entities to test against.
	 * @param pEntities Entities to match or exclude
	 */
	public void setEntities(VueEntity[] pEntities) {
	    // The array is stored as given, so later changes to it by the caller change what this
	    // filter matches.
	    entities = pEntities;
	}
	
	/**
	 * Determines if the entity passes the filter according to the filter mode.
	 * 
	 * @param tEntity Entity to test
	 * @return true if the entity passes the filter, false otherwise
	 */
	@Override
	public boolean ok(VueEntity tEntity) {
	    switch (mode) {
		case MODE_ALL:
	        return true;
		case MODE_EXCLUDE:
	    	return !matchesEntityOrAncestor(tEntity);
		case MODE_MATCH:
	    	return matchesEntityOrAncestor(tEntity);
		// Any mode other than the three constants rejects every entity.
		default:
		    return false;
	    }
	}
	
	/**
	 * Determines if the entity or any of its ancestors is contained
	 * in the current set.
	 * 
	 * @param tEntity Entity to test
	 * @return true if the entity or any of its ancestors is in the set, false otherwise
	 */
	protected boolean matchesEntityOrAncestor(VueEntity tEntity) {
	    if (entities == null)
		return false;
	    if (containsEntity(tEntity))
		return true;
	    // After the entity itself, each ancestor is tried up to the root, so a set member also
	    // matches its whole subtree.
	    tEntity = tEntity.getParent();
	    while (tEntity != null) {
	        if (containsEntity(tEntity))
	        	return true;
	        tEntity = tEntity.getParent();
	    }
	    return false;
	}
	
	/**
	 * Tests if the given entity is contained in the current set of entities.
	 * 
	 * @param pEntity
	 * @return true if the entity is contained in the current set of entities, otherwise false
	 */
	protected boolean containsEntity(VueEntity pEntity) {
	    // Membership is by reference identity, so an equal but distinct entity object does not
	    // match; a scan is linear in the set size.
	    for (int i = 0; i < entities.length; i++) {
		if (entities[i] == pEntity)
		    return true;
	    }
	    return false;
	}
	
}
