package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;

/**
 * EntityTypeFilter2 is a filter which matches entities of a specific type.
 * 
*/
public class EntityTypeFilter2 implements SearchFilter {
	/**
	 * A constant for EntityTypeFilter2 to specify any type. This essentially
	 * turns off the filter.
	 */
	public final static int ANY_TYPE = -1;
	protected int type = ANY_TYPE;
	/**
	 * Subtype is only consulted when type is 5.
	 */
	protected int subType = ANY_TYPE; // if not subtype, any subType will pass
	
	public EntityTypeFilter2(String entityName) {
		// A null or empty name leaves both fields at ANY_TYPE, so the filter passes everything.
		if(entityName == null || entityName.equals(""))
			return;
		else{
			type = PmiSearchHelper.getTypeCode(entityName);
			// PMI entities (type 5) may also be filtered by subtype
			if (type == 5){
				// A PMI code of 0 leaves subType at ANY_TYPE, so every type 5 entity matches.
				if(PmiSearchHelper.getPmiCode(entityName)!= 0)
					subType = PmiSearchHelper.getPmiCode(entityName);
			}
		}
	}
	/**
	 * Constructs a filter which matches entities of the specified type.
	 * 
	 * @param type Entity type to match
	 * @param subType Entity subtype to match
	 */
	public EntityTypeFilter2(int type, int subType) {
	    this.type = type;
	    this.subType = subType;
	}
	
	/**
	 * Determines whether the entity matches the type.
	 * 
	 * @param pEntity Entity to test
	 * @return true if the entity matches the type, false otherwise
	 */
	@Override
	public boolean ok(VueEntity pEntity) {
	    // ANY_TYPE passes every entity without reading its type.
	    if (type == ANY_TYPE) {
		return true;
	    }
	    // For any type but 5 the subtype is ignored even when one was given to the constructor.
	    if (type == 5){
	    	if(subType == ANY_TYPE)
	    		return (pEntity.getType() == type);
	    	else
	    		return (pEntity.getType() == type && pEntity.getSubType() == subType);
	    }
	    else
	    	return (pEntity.getType() == type);
	}
	
}
