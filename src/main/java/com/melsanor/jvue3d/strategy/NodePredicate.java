package com.melsanor.jvue3d.strategy;

/**
 * <p>Interface for a simple predicate class on view nodes.</p>
**/
public interface NodePredicate {
	/** Predicate method */
	public boolean accepts(ViewNode node);
}
