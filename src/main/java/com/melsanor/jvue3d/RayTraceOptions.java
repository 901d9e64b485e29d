package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The ray to trace (center and direction, with a pick radius), the filters applied to the hit
 * entities, and the hits found: per hit entity the hit point, the snap point, the normal and the
 * tangent.
 */
public interface RayTraceOptions {
	/**
	 * A null array traces the whole model, as getEntities reports it.
	 */
	public void setEntities(VueEntity[] entities);

	/**
	 * @return the entities to trace; null means the whole model
	 */
	public VueEntity[] getEntities();

	public PAN_CtlPoint getCenter(PAN_CtlPoint result);

	public void setCenter(PAN_CtlPoint center);

	public PAN_CtlPoint getDirection(PAN_CtlPoint result);

	public void setDirection(PAN_CtlPoint direction);

	/**
	 * The pick radius around the ray given by center and direction.
	 */
	public double getRadius();

	public void setRadius(double radius);

	public int getMaxHits();

	public void setMaxHits(int maxHits);

	public boolean getExact();

	public void setExact(boolean exact);

	/**
	 * This and the geometric filter select which hit entities are kept.
	 */
	public int[] getTopologicalFilter();

	public void setTopologicalFilter(int[] filter);

	public int[] getGeometricFilter();

	public void setGeometricFilter(int[] filter);

	/**
	 * Whether getTangent has a value to give for each hit.
	 */
	public boolean getComputeTangent();

	public void setComputeTangent(boolean compute);

	public boolean getComputeNormal();

	public void setComputeNormal(boolean compute);

	/**
	 * Records one hit entity with its hit point, normal and tangent. The snap point is given apart
	 * through setSnapPoint.
	 */
	public void addHit(VueEntity entity, PAN_CtlPoint hit, PAN_CtlPoint normal,
		PAN_CtlPoint tangent);

	/**
	 * @return the hit entities, or null if there is no hit
	 */
	public VueEntity[] getHitEntities();

	/**
	 * Hit and snap points are kept per hit entity, so the entity is the key for each lookup.
	 */
	public boolean setHitPoint(VueEntity entity, PAN_CtlPoint hitPoint);

	public PAN_CtlPoint getHitPoint(VueEntity entity, PAN_CtlPoint result);

	public boolean setSnapPoint(VueEntity entity, PAN_CtlPoint snapPoint);

	public PAN_CtlPoint getSnapPoint(VueEntity entity, PAN_CtlPoint result);

	public PAN_CtlPoint getNormal(VueEntity entity, PAN_CtlPoint result);

	public PAN_CtlPoint getTangent(VueEntity entity, PAN_CtlPoint result);

	public void clearHits();

	/**
	 * @return the snap option used as a hint, -1 when not set
	 */
	public int getSnapOption();

	public void setSnapOption(int snapOption);

	public long getCreationTime();
}
