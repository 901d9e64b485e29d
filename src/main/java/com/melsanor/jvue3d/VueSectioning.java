package com.melsanor.jvue3d;

import com.melsanor.geom3d.Tesselator;

/**
 * Sectioning of entities by a plane.
 */
public interface VueSectioning {
	/**
	 * Applies the sectioning options to their entities.
	 */
	public void setSectioning(SectioningOptions options);

	/**
	 * @return options to edit and set for the entities
	 */
	public SectioningOptions getSectioning(VueEntity[] entities);

	/**
	 * @return the options currently set on the entities
	 */
	public SectioningOptions[] retrieveSectioning(VueEntity[] entities);

	/**
	 * Takes off the sectioning that setSectioning applied to these entities.
	 */
	public void clearSectioning(VueEntity[] entities);

	/**
	 * @return a wire entity holding the section edges of the entity, or null
	 */
	public VueEntity getSectionEdges(VueEntity entity, SectioningOptions options, boolean closed);

	/**
	 * @return a body entity holding the shaded section faces of the entity, or null
	 */
	public VueEntity getShadedSection(VueEntity entity, SectioningOptions options, boolean closed,
		Tesselator tesselator);

	/**
	 * @return the area of the shaded section faces of the entity
	 */
	public double getShadedFaceArea(VueEntity entity);
}
