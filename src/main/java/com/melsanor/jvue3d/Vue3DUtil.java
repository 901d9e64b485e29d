package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.util.Hashtable;

/**
 * Static helpers on entities, ranges and transforms.
 * A result argument, when not null, receives the result and is returned.
 */
public final class Vue3DUtil {
	/** Render mode of an entity with no render mode attribute: shaded */
	private static final int DEFAULT_RENDER_MODE = 1;

	/** PMI subtype (PmiSearchHelper codes, 16 for wires) to PMIProfile category, -1 for none */
	private static final int[] PROFILE_TYPES = {
		-1, // 0: unknown
		0, // 1: coordinate system
		1, // 2: datum feature symbol
		2, // 3: datum target
		3, // 4: dimension
		4, // 5: feature control frame
		-1, // 6: PMI group
		5, // 7: line weld
		6, // 8: locator
		7, // 9: note
		8, // 10: reference geometry
		9, // 11: spot weld
		10, // 12: surface finish
		12, // 13: capture
		13, // 14: view
		14, // 15: reference
		11 // 16: wire
	};

	/**
	 * Only static helpers are offered, so no instance is created.
	 */
	private Vue3DUtil() {
	}

	/**
	 * Transforms the 8 corners of a range and answers the axis-aligned range of the result.
	 *
	 * @param matrix the transform
	 * @param range the range to transform
	 * @param buffer receives the transformed corners if not null
	 * @param result receives the resulting range if not null; may be the range itself
	 * @return the transformed range, or null if there is no range
	 */
	public static PAN_CtlRange transform(HMatrix matrix, PAN_CtlRange range, PAN_CtlPolygon buffer,
		PAN_CtlRange result) {
		// A null range returns null before the buffer is touched.
		if (range == null) {
			return null;
		}
		// The buffer's previous points are replaced by the 8 corners.
		PAN_CtlPolygon corners = getPolygon(range, buffer);
		for (int i = 0; i < corners.npoints; i++) {
			// Each corner is transformed in place, with the same point as source and target.
			matrix.transform(corners.points[i], corners.points[i]);
		}
		// The corners are taken from range before result is written, which is why result may be
		// range itself. The axis-aligned range can grow: a 2 by 2 square rotated 45 degrees about
		// its center becomes about 2.83 wide.
		return getBoundingBox(corners, result);
	}

	/**
	 * @param polygon receives the corners if not null
	 * @return the 8 corners of the range
	 */
	public static PAN_CtlPolygon getPolygon(PAN_CtlRange range, PAN_CtlPolygon polygon) {
		if (polygon == null) {
			polygon = new PAN_CtlPolygon(8);
		} else {
			// A passed polygon is reset to 8 points and reused, not appended to.
			polygon.reset(8);
		}
		// Bit 4 picks X, bit 2 picks Y and bit 1 picks Z. For example, i = 5 (binary 101) gives
		// (maxX, minY, maxZ); 0 is the min corner and 7 the max corner.
		for (int i = 0; i < 8; i++) {
			polygon.addPoint((i & 4) == 0 ? range.getMinX() : range.getMaxX(),
				(i & 2) == 0 ? range.getMinY() : range.getMaxY(),
				(i & 1) == 0 ? range.getMinZ() : range.getMaxZ());
		}
		return polygon;
	}

	/**
	 * @return the axis-aligned range of the points of the polygon, or null if it has none
	 */
	public static PAN_CtlRange getBoundingBox(PAN_CtlPolygon polygon, PAN_CtlRange result) {
		// Both a null polygon and one with no points give null.
		if (polygon == null || polygon.npoints == 0) {
			return null;
		}
		// Seeding with the first point avoids sentinel values, so the loop starts at 1.
		PAN_CtlPoint p = polygon.points[0];
		double minX = p.x, minY = p.y, minZ = p.z;
		double maxX = p.x, maxY = p.y, maxZ = p.z;
		for (int i = 1; i < polygon.npoints; i++) {
			p = polygon.points[i];
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			minZ = Math.min(minZ, p.z);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
			maxZ = Math.max(maxZ, p.z);
		}
		// The min and max of result are overwritten, not merged with what it held.
		if (result == null) {
			result = new PAN_CtlRange();
		}
		result.min.setPoint(minX, minY, minZ);
		result.max.setPoint(maxX, maxY, maxZ);
		return result;
	}

	/**
	 * @return the range, in model coordinates, of the bounding boxes of the entities, or null if
	 *         none has a bounding box
	 */
	public static PAN_CtlRange getBoundingBox(VueEntity[] entities) {
		// The first entity's range becomes the accumulator, and later ranges are added into it.
		PAN_CtlRange result = null;
		// One 8-point buffer is shared by all entities to hold their transformed corners.
		PAN_CtlPolygon buffer = new PAN_CtlPolygon(8);
		// A null array gives null, and entities with no bounding box are skipped.
		for (int i = 0; entities != null && i < entities.length; i++) {
			PAN_CtlRange range = getModelBoundingBox(entities[i], buffer);
			if (range != null) {
				if (result == null) {
					result = range;
				} else {
					result.add(range);
				}
			}
		}
		return result;
	}

	/**
	 * @return the box of a single entity oriented by its transform, else the box of
	 *         {@link #getBoundingBox(VueEntity[])}; null if there is none
	 */
	public static PAN_CtlOrientedRange getOrientedBoundingBox(VueEntity[] entities) {
		// A single entity keeps its own box oriented by its transform, which fits tighter than an
		// axis-aligned model range. Several entities get the axis-aligned model range.
		if (entities != null && entities.length == 1) {
			PAN_CtlRange range = entities[0].getEntityInfo().getBoundingBox(null);
			if (range == null) {
				return null;
			}
			PAN_CtlOrientedRange result = new PAN_CtlOrientedRange(range);
			result.transform(entities[0].getEntityTransform().getCompleteTransform(null));
			return result;
		}
		PAN_CtlRange range = getBoundingBox(entities);
		return (range == null) ? null : new PAN_CtlOrientedRange(range);
	}

	private static PAN_CtlRange getModelBoundingBox(VueEntity entity, PAN_CtlPolygon buffer) {
		PAN_CtlRange range = entity.getEntityInfo().getBoundingBox(null);
		if (range == null) {
			return null;
		}
		// The range is passed as result, so it is transformed in place and returned.
		return transform(entity.getEntityTransform().getCompleteTransform(null), range, buffer,
			range);
	}

	/**
	 * @return the rotation by the angle (radians) around the axis through the center
	 */
	public static HMatrix getRotationMatrix(PAN_CtlPoint center, PAN_CtlPoint axis, double angle) {
		// The axis is normalized as a copy, so the caller's axis is not changed.
		PAN_CtlPoint unitAxis = new PAN_CtlPoint(axis);
		unitAxis.normalize();
		HMatrix rotation = new HMatrix(unitAxis, angle);
		// Rotating about the origin moves the center. The translation by center minus moved puts
		// it back, so the center stays fixed. For example, 90 degrees about Z through (1,0,0)
		// moves the center to (0,1,0), so the translation is (1,-1,0).
		PAN_CtlPoint moved = rotation.transform(center, null);
		rotation.translate(new PAN_CtlPoint(center.x - moved.x, center.y - moved.y,
			center.z - moved.z), true);
		return rotation;
	}

	/**
	 * @return false if the visibility attribute of the entity is false
	 */
	public static boolean isVisible(VueEntity entity) {
		// An entity with no attributes is visible. Only an explicit Boolean.FALSE hides it; null
		// or any other value counts as visible.
		VueEntityAttributes attributes = entity.getEntityAttributes();
		return attributes == null || !Boolean.FALSE.equals(attributes.getEffectiveAttribute(
			VueEntityAttributes.ATTRIB_VISIBILITY));
	}

	/**
	 * PMI entities are displayed only while their PMI category is on in the model's PMI tree.
	 *
	 * @return false for a PMI entity whose category is off
	 */
	public static boolean isDisplayable(VueEntity entity) {
		int type = entity.getType();
		// Only PMI and wire entities depend on the PMI tree.
		if (type != VueEntity.TYPE_PMI && type != VueEntity.TYPE_WIRE) {
			return true;
		}
		// The PMI tree visibility is held on the root of the model tree.
		VueEntity root = entity;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		boolean[] treeVisibility = (boolean[]) root.getEntityAttributes().getEffectiveAttribute(
			VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
		// Wires use subtype 16, which the table maps to category 11.
		int profileType = entSubTypeToProfileType(type == VueEntity.TYPE_WIRE ? 16
			: entity.getSubType());
		// A missing array, an unmapped subtype (such as 0 or 6) or a category past the array end
		// counts as displayable.
		if (treeVisibility == null || profileType < 0 || profileType >= treeVisibility.length) {
			return true;
		}
		return treeVisibility[profileType];
	}

	/**
	 * @return the render mode attribute of the entity, shaded (1) if it has none
	 */
	public static int getRenderMode(VueEntity entity) {
		Object value = entity.getEntityAttributes().getEffectiveAttribute(
			VueEntityAttributes.ATTRIB_RENDERMODE);
		// A missing value or one that is not an Integer gives shaded (1).
		return (value instanceof Integer) ? ((Integer) value).intValue() : DEFAULT_RENDER_MODE;
	}

	/**
	 * A configuration is a PMI entity that only groups a setup of other entities; it has no
	 * bounds and is not drawn itself.
	 */
	public static boolean isConfiguration(VueEntity entity) {
		// Only Boolean.TRUE marks a configuration.
		return Boolean.TRUE.equals(entity.getEntityAttributes().getEffectiveAttribute(
			VueEntityAttributes.ATTRIB_PMI_CONFIGURATION));
	}

	/**
	 * @param subType a PMI subtype, 16 for PMI wires
	 * @return the PMIProfile category of the subtype, or -1
	 */
	public static int entSubTypeToProfileType(int subType) {
		// Out-of-range subtypes, negatives included, give -1. For example, 13 gives 12 and 16
		// gives 11.
		return (subType >= 0 && subType < PROFILE_TYPES.length) ? PROFILE_TYPES[subType] : -1;
	}

	/**
	 * @return the native and persistent IDs of the root and its descendants
	 */
	public static MapNativeAndPersistentIDs getMapNativeAndPersistentIDs(VueEntity root,
		MapNativeAndPersistentIDs result) {
		// Loading into an existing map merges the roots, with later entries replacing equal keys.
		if (result == null) {
			result = new MapNativeAndPersistentIDs();
		}
		result.load(root);
		return result;
	}

	/**
	 * @param result receives the entries if not null
	 * @return native ID (Integer) to persistent ID (Integer) of the root and its descendants
	 */
	public static Hashtable getNativeToPersistentIdMap(VueEntity root, Hashtable result) {
		// A fresh map is built on each call and its entries copied into result.
		return getMapNativeAndPersistentIDs(root, null).getNativeToPersistentMap(result);
	}

	/**
	 * @param result receives the entries if not null
	 * @return persistent ID (Integer) to native ID (Integer) of the root and its descendants
	 */
	public static Hashtable getPersistentToNativeIdMap(VueEntity root, Hashtable result) {
		// A fresh map is built on each call and its entries copied into result.
		return getMapNativeAndPersistentIDs(root, null).getPersistentToNativeMap(result);
	}
}
