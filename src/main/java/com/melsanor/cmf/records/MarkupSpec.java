package com.melsanor.cmf.records;

/**
 * Base of the records that mark entities in the band stream: the start (BeginEntityRecord) and
 * end (IntPairSubRecord) of an entity and the handle of the entity (SetHandleRecord). The first
 * of the pair of values is the index of the entity.
 */
public abstract class MarkupSpec extends IntPairRecord {

	/**
	 * Returns the index of the entity the record marks.
	 */
	public int getEntityIndex() {
		// All three record kinds keep the entity index in the first value of the pair.
		return getFirst();
	}
}
