/*
 * Records constraints between pairs of vue entities under integer ids and hands them to a
 * ConstraintSolver. Each add request turns both entities into a ConstraintGeometry, which holds a
 * geometry kind, a location and an optional direction moved by the parent's transform. It then
 * checks the pair of kinds against a table for the constraint type and stores a Constraint built
 * from the two locations and directions. solve copies the stored constraints into a Vector for a
 * new solver. Faces of shape 0 can be given an explicit center and normal beforehand; these are
 * read while constraints are added and kept until removeAllConstraints.
 */
package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueFaceInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class can be used to define constraints on pairs of vue entities
 * and to solve them.  The supported constraint types are parallel (0),
 * perpendicular (1), concentric (2) and coincident (3).
 */
public class ConstraintManager implements VueConstraintSystem {
    /** Constraints are stored in a Hashtable, keyed by their id. */
    private Hashtable constraints = new Hashtable();
    /** The next available ID. */
    private int nextId = 0;
    /** Center and normal registered for faces whose shape is unknown. */
    private Hashtable unknownFaceGeometry;

    /** Add a constraint of the given type between the two vue entities.
     * @param constraintType the type of constraint to define.
     * @param entity1 the first entity to be used in the constraint.
     * @param entity2 the second entity to be used in the constraint.
     * @param allowChangesInSize passed on to the created constraint.
     * @return the id of the added constraint.
     * @exception IllegalArgumentException if the combination of constraint
     *                                     type and entity types is not
     *                                     supported.
     */
    @Override
    public int addConstraint(int constraintType,
                             VueEntity entity1,
                             VueEntity entity2,
                             boolean allowChangesInSize)
        throws IllegalArgumentException {
        // Dispatches on the type codes 0 to 3. Each helper either stores a new Constraint and
        // returns its id, or throws IllegalArgumentException when an entity yields no geometry or
        // the pair of geometry kinds is not accepted. When it throws, nothing is stored and nextId
        // does not move.
        int constraintId;
        switch (constraintType) {
        case 0:
            constraintId = addParallelConstraint(entity1, entity2, allowChangesInSize);
            break;
        case 1:
            constraintId = addPerpendicularConstraint(entity1, entity2, allowChangesInSize);
            break;
        case 2:
            constraintId = addConcentricConstraint(entity1, entity2, allowChangesInSize);
            break;
        case 3:
            constraintId = addCoincidentConstraint(entity1, entity2, allowChangesInSize);
            break;
        default:
            throw new IllegalArgumentException("Unsupported constraint type");
        }
        return constraintId;
    }

    /** Register the center and normal to use for a face of unknown shape
     * instead of the ones reported by its face info.  These values are used
     * as given, without applying the entity transform.
     * @param faceEntity the face entity.
     * @param center the center of the face.
     * @param normal the normal of the face. */
    @Override
    public void addUnknowFaceGeometry(VueEntity faceEntity, PAN_CtlPoint center, PAN_CtlPoint normal) {
        // The table is created on the first registration, so every later reader must allow it to
        // be null.
        if (unknownFaceGeometry == null) {
            unknownFaceGeometry = new Hashtable();
        }
        PAN_CtlPoint[] centerAndNormal = new PAN_CtlPoint[2];
        centerAndNormal[0] = center;
        centerAndNormal[1] = normal;
        // The array holds the caller's point objects themselves, not copies, and a second call for
        // the same entity replaces the earlier pair. Hashtable rejects a null key, so faceEntity
        // must not be null. The entry only matters for faces of shape 0 and is read when
        // constraints are added, so registering later does not change constraints already stored.
        unknownFaceGeometry.put(faceEntity, centerAndNormal);
    }

    /** Remove the constraint with the given id. */
    @Override
    public void removeConstraint(int constraintId) {
        // An id that is not present is ignored. A removed id is not handed out again, since nextId
        // only moves forward.
        constraints.remove(new Integer(constraintId));
    }

    /** Remove all constraints. */
    @Override
    public void removeAllConstraints() {
        // nextId is left unchanged, so ids keep counting up after a full clear. The registered
        // face centers and normals are dropped along with the constraints.
        constraints.clear();
        if (unknownFaceGeometry != null) {
            unknownFaceGeometry.clear();
        }
    }

    /** Determine if the combination of vue entities and constraint type is
     *  supported.
     * @param constraintType the type of constraint to define.
     * @param entity1 the first entity to be used in the constraint.
     * @param entity2 the second entity to be used in the constraint.
     * @return true if the constraint is supported for the pair of entities.
     */
    @Override
    public boolean isConstraintSupported(int constraintType,
                                         VueEntity entity1,
                                         VueEntity entity2) {
        // This only classifies the entities. The answer can therefore be true for an arc with
        // missing axes or a type-9 entity with no parent geometry, which getConstraintGeometry
        // turns into null so that addConstraint throws. Neither entity may be null, since
        // getGeometryKind calls getType without a check.
        int entity1Type = getGeometryKind(entity1);
        int entity2Type = getGeometryKind(entity2);
        return isValidPair(constraintType, entity1Type, entity2Type);
    }

    /** Determine what constraint types can be set on the given entity.
     * @param entity1 the vue entity for which to determine the supported
     *             constraint types.
     * @return an array of ints representing the supported constraint types.
     */
    @Override
    public int[] getSupportedConstraintTypes(VueEntity entity1) {
        // The code here is the raw face or edge shape, not the kind getGeometryKind returns, and
        // it is matched against the values of getSupportedGeometry below.
        int type = entity1.getType();
        int entity1Type = -1;
        switch (type) {
        case 7:
            VueFaceInfo faceInfo_1 = (VueFaceInfo) entity1.getEntityInfo();
            entity1Type = faceInfo_1.getShape();
            // A face of shape 0 is looked up as 8, so shapes 0 and 8 give the same result, just as
            // getGeometryKind maps both to kind 4.
            if (entity1Type == 0) {
                entity1Type = 8;
            }
            break;
        case 8:
            VueEdgeInfo edgeInfo = (VueEdgeInfo) entity1.getEntityInfo();
            entity1Type = edgeInfo.getShape();
            break;
        case 9:
            entity1Type = 1;
            break;
        // Any other entity type keeps -1, which appears in no table, so the method returns an
        // empty array.
        default:
            break;
        }
        Vector ints = new Vector();

        // Example: a type-9 entity gets code 1. That code is absent from the tables of types 0 and
        // 1 but occurs in those of 2 and 3, so the result is {2, 3}, in the order given by
        // getAllConstraintTypes.
        int[] allConstraintTypes = getAllConstraintTypes();
		for (int i = 0; i < allConstraintTypes.length; i++) {
            int[] supportedGeometry = getSupportedGeometry(allConstraintTypes[i]);
            if (supportedGeometry == null) continue;
            for ( int j = 0; j < supportedGeometry.length; j++) {
                // A code counts wherever it occurs in the flat array, as the first or second
                // member of a pair. The break stops after the first hit, so each constraint type
                // is added at most once.
                if (supportedGeometry[j] == entity1Type) {
                    ints.addElement(new Integer(allConstraintTypes[i]));
                    break;
                }
            } // for j

        } // for i

        int[] types = new int[ints.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((Integer) ints.elementAt(i)).intValue();
        }
        return types;
    }

    /** Return an array of all types of constraints. */
    private int[] getAllConstraintTypes() {
        // A new array is built on each call. The order 0 to 3 fixes the order of the types
        // returned by getSupportedConstraintTypes.
        int[] allConstraints = new int[4];
        allConstraints[0] = 0;
        allConstraints[1] = 1;
        allConstraints[2] = 2;
        allConstraints[3] = 3;
        return allConstraints;
    }

    /** Solve the constraint system.
     * @param initialGuess the initial guess in the form of a 3D point.
     */
    @Override
    public HMatrix solve(PAN_CtlPoint initialGuess) {
        // A new solver is made on every call, so nothing carries over between solves except the
        // stored constraints.
        ConstraintSolver solver = new ConstraintSolver();
        Vector constr = new Vector(constraints.size());
        // Hashtable enumeration follows neither insertion nor id order, so the solver gets the
        // constraints in an unspecified order. With no constraints an empty Vector is passed.
        Enumeration elements = constraints.elements();
        while (elements.hasMoreElements()) {
            constr.addElement(elements.nextElement());
        }
        return solver.solve(constr, initialGuess);
    }

    /** Get 3D geometry information for the given vue entity, or null if
     *  it cannot be determined. */
    private ConstraintGeometry getConstraintGeometry(VueEntity entity) {
        // A null entity yields null, which the add helpers turn into an IllegalArgumentException.
        if (entity == null) {
            return null;
        }
        int geometryType = 0;
        PAN_CtlPoint location = null;
        PAN_CtlPoint direction = null;
        int type = entity.getType();
        boolean transformGeometry = true;
        switch (type) {
        case 7:
            VueFaceInfo faceInfo = (VueFaceInfo) entity.getEntityInfo();
            // Center and direction come from the face info first. For a face of shape 0 with a
            // registered entry, they are replaced below.
            location = faceInfo.getCenter(location);
            direction = faceInfo.getDirection(direction);
            switch (faceInfo.getShape()) {
            case 0:
                geometryType = 4;
                // Use the registered center and normal if there are any.
                if (unknownFaceGeometry != null) {
                    PAN_CtlPoint[] centerAndNormal =
                        (PAN_CtlPoint[]) unknownFaceGeometry.get(entity);
                    if (centerAndNormal != null) {
                        transformGeometry = false;
                        location = centerAndNormal[0];
                        direction = centerAndNormal[1];
                    }
                }
                break;
            // Face shapes map to kinds as 4 to 7, 5 to 5, 6 to 6 and 8 to 4. getGeometryKind
            // repeats this mapping, so a change here needs the same change there for
            // isConstraintSupported to agree with the add methods.
            case 4:
                geometryType = 7;
                break;
            case 5:
                geometryType = 5;
                break;
            case 6:
                geometryType = 6;
                break;
            case 8:
                geometryType = 4;
                break;
            // Any other face shape leaves the kind at 0, so the method returns null.
            default:
                break;
            }
            break;
        case 8:
            VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
            int shape = edgeInfo.getShape();
            if (shape == 2) {
                // Subtract the start point from the end point to get a
                // direction vector.
                location = edgeInfo.getStartPoint(location);
                PAN_CtlPoint lastVertex = edgeInfo.getEndPoint(direction);
                direction = lastVertex;
                // The end-point object becomes the direction and is changed in place by adding -1
                // times the start. Example: an edge from (1, 2, 0) to (4, 6, 0) gives location (1,
                // 2, 0) and direction (3, 4, 0). The direction is not normalized, so its length is
                // the edge length, 5.
                direction.add(location, -1.0);
                geometryType = 2;
            } else if (shape == 3) {
                VueArcInfo arcInfo = edgeInfo.getArcInfo();
                // An arc edge without arc info, or with either axis missing, yields null.
                if (arcInfo == null) {
                    return null;
                }
                // Get the center.
                location = arcInfo.getCenter(location);
                PAN_CtlPoint majAxis = arcInfo.getMajorAxis(null);
                PAN_CtlPoint minAxis = arcInfo.getMinorAxis(null);
                // The arc's axis is the cross product of its major and
                // minor axes.
                if (majAxis != null && minAxis != null) {
                    // Example: a major axis (2, 0, 0) and a minor axis (0, 1, 0) give the
                    // direction (0, 0, 2), perpendicular to both. Its length is the product of the
                    // two axis lengths when they are perpendicular.
                    direction = majAxis.cross(minAxis);
                    geometryType = 3;
                } else {
                    return null;
                }
            }
            // Edge shapes other than 2 and 3 leave the kind at 0 and end in null.
            break;
        case 9:
            // The position of a type-9 entity is the point at the entity's id in the curve that
            // getStyle returns for the parent's geometry. If either the geometry or the curve is
            // null, the method returns null.
            GeometryEntity geometry = entity.getParent().getGeometry();
            if (geometry == null) {
                return null;
            }
            GeomCurve vertices = geometry.getStyle();
            if (vertices == null) {
                return null;
            }
            location = vertices.getPoint(entity.getID(), location);
            // A type-9 entity carries only a location. Its direction stays null and is still
            // passed to the transform step below.
            direction = null;
            geometryType = 1;
            break;
        default:
            break;
        }
        if (geometryType != 0) {
            VueEntityTransform transformer = entity.getParent().getEntityTransform();
            // When the parent has a transform and no registered face values are in use, location
            // is mapped with transform and direction with transformRelative. Otherwise the values
            // read above are used unchanged.
            if (transformer != null && transformGeometry) {
                HMatrix m = transformer.getCompleteTransform(null);
                location = m.transform(location, null);
                direction = m.transformRelative(direction, null);
            }
            ConstraintGeometry cons =  new ConstraintGeometry(geometryType,
                                                   location, direction);
            return cons;
        }

        // Kind 0 means the entity type or shape is not handled.
        return null;
    }

    /** Get the type of geometry used for the given entity.  This does not
     *  create a constraint geometry, but just the type of geometry.  If
     *  the type of geometry cannot be determined 0 is returned.
     */
    private int getGeometryKind(VueEntity entity) {
        // Uses the same kind numbers as getConstraintGeometry but reads no points, axes, parent
        // geometry or registered face values.
        int geometryType = 0;
        int type = entity.getType();
        switch (type) {
        case 7:
            VueFaceInfo faceInfo = (VueFaceInfo) entity.getEntityInfo();
            switch (faceInfo.getShape()) {
            case 0:
                geometryType = 4;
                break;
            case 4:
                geometryType = 7;
                break;
            case 5:
                geometryType = 5;
                break;
            case 6:
                geometryType = 6;
                break;
            case 8:
                geometryType = 4;
                break;
            default:
                break;
            }
            break;
        case 8:
            VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
            int shape = edgeInfo.getShape();
            if (shape == 2) {
                geometryType = 2;
            } else if (shape == 3) {
                VueArcInfo arcInfo = edgeInfo.getArcInfo();
                // Only the presence of arc info is checked here, not its axes.
                if (arcInfo != null) {
                    geometryType = 3;
                }
            }
            break;
        case 9:
            // Type-9 entities are always kind 1 here, even when getConstraintGeometry would find
            // no parent geometry for them.
            geometryType = 1;
            break;
        default:
            break;
        }
        return geometryType;
    }

    /** Determine if the combination of constraint type and geometry types
     * is valid.
     * @param constraintType the type of constraint to define.
     * @param geometry1 the first type of geometry to use in the constraint.
     * @param geometry2 the second type of geometry to use in the constraint.
     */
    private boolean isValidPair(int constraintType, int geometry1, int geometry2) {
        // Type codes outside 0 to 3 are rejected at once.
        if (constraintType != 0 &&
            constraintType != 1 &&
            constraintType != 3 &&
            constraintType != 2) {
            return false;
        }
        // Each table lists ordered pairs of geometry kinds, and every pair appears in both orders,
        // so swapping the two entities never changes the answer. Example for parallel: kind 2 with
        // kind 5 is accepted, while kind 1 with anything is not.
        if (constraintType == 0) {
            if ((geometry1 == 4 && geometry2 == 4) ||
                (geometry1 == 2 && geometry2 == 2) ||
                (geometry1 == 5 && geometry2 == 5) ||
                (geometry1 == 3 && geometry2 == 3) ||
                (geometry1 == 2 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 2) ||
                (geometry1 == 3 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 3) ||
                (geometry1 == 3 && geometry2 == 4) ||
                (geometry1 == 4 && geometry2 == 3) ||
                (geometry1 == 6 && geometry2 == 2) ||
                (geometry1 == 2 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 6)) {
                return true;
            }
            return false;
        } else if (constraintType == 1) {
            // No perpendicular pair has two equal kinds, and kind 1 never occurs. Kind 2 pairs
            // with 3 or 4, and kind 4 pairs with 2, 5 or 6.
            if ((geometry1 == 3 && geometry2 == 2) ||
                (geometry2 == 3 && geometry1 == 2) ||
                (geometry1 == 4 && geometry2 == 2) ||
                (geometry2 == 4 && geometry1 == 2) ||
                (geometry1 == 4 && geometry2 == 5) ||
                (geometry2 == 4 && geometry1 == 5) ||
                (geometry1 == 4 && geometry2 == 6) ||
                (geometry2 == 4 && geometry1 == 6)) {
                return true;
            }
            return false;
        } else if (constraintType == 3) {
            // Coincident is the only table that accepts two kind-1 entities, or kind 1 with kind 2
            // or 4. Every pair here needs a matching block in addCoincidentConstraint.
            if ((geometry1 == 1 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 1) ||
                (geometry1 == 2 && geometry2 == 2) ||
                (geometry1 == 4 && geometry2 == 4) ||
                (geometry1 == 4 && geometry2 == 3) ||
                (geometry2 == 4 && geometry1 == 3) ||
                (geometry1 == 2 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 2) ||
                (geometry1 == 4 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 4) ||
                (geometry1 == 6 && geometry2 == 4) ||
                (geometry1 == 4 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 6) ||
                (geometry1 == 5 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 5) ||
                (geometry1 == 7 && geometry2 == 2) ||
                (geometry1 == 2 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 4) ||
                (geometry1 == 4 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 7)) {
                return true;
            }
            return false;
        } else if (constraintType == 2) {
            // In the concentric table, kind 7 pairs with 1, 2, 3, 5, 6 and 7, and kind 4 occurs in
            // no pair.
            if ((geometry1 == 5 && geometry2 == 5) ||
                (geometry1 == 3 && geometry2 == 3) ||
                (geometry1 == 2 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 2) ||
                (geometry1 == 3 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 3) ||
                (geometry1 == 3 && geometry2 == 2) ||
                (geometry2 == 3 && geometry1 == 2) ||
                (geometry1 == 6 && geometry2 == 6) ||
                (geometry1 == 2 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 2) ||
                (geometry1 == 3 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 3) ||
                (geometry1 == 6 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 6) ||
                (geometry1 == 5 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 5) ||
                (geometry1 == 5 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 5) ||
                (geometry1 == 7 && geometry2 == 1) ||
                (geometry1 == 1 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 2) ||
                (geometry1 == 2 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 3) ||
                (geometry1 == 3 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 6) ||
                (geometry1 == 6 && geometry2 == 7) ||
                (geometry1 == 7 && geometry2 == 7) ||
                (geometry1 == 1 && geometry2 == 3) ||
                (geometry1 == 3 && geometry2 == 1)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Get the geometry that can be used with the specified constraint type.
     * @param constraintType the type of constraint to query.
     * @return an int array representing the supported pairs of geometry,
     *         each pair of integers corresponding to a supported combination,
     *         or null if the constraint type is not supported.
     */
    @Override
    public int[] getSupportedGeometry(int constraintType) {
        // A new array is built per call. The values are not the kinds isValidPair checks:
        // getSupportedConstraintTypes compares them with raw face or edge shapes, 8 for a face of
        // shape 0 and 1 for a type-9 entity. The tables hold ten pairs for parallel, four for
        // perpendicular, fourteen for coincident and seventeen for concentric. Any other code
        // returns null, which getSupportedConstraintTypes skips.
        int[] geometryPairs = null;

        if (constraintType == 0) {
            geometryPairs = new int[] {
                                8, 8, 2, 2, 5, 5, 3, 3, 2, 5,
                                3, 5, 3, 8, 6, 2, 6, 5, 6, 6
                            };
        } else if (constraintType == 1) {
            geometryPairs = new int[] {
                                3, 2, 8, 2, 8, 5, 8, 6
                            };
        } else if (constraintType == 3) {
            geometryPairs = new int[] {
                                1, 1, 1, 6, 2, 2, 8, 8, 8, 3,
                                2, 1, 8, 1, 6, 8, 6, 6, 5, 4,
                                4, 2, 4, 8, 4, 6, 4, 4
                            };
        } else if (constraintType == 2) {
            geometryPairs = new int[] {
                                5, 5, 3, 3, 2, 5, 3, 5, 3, 2,
                                6, 6, 6, 2, 6, 3, 6, 5, 6, 1,
                                5, 1, 5, 4, 4, 1, 4, 2, 4, 3,
                                4, 6, 4, 4, 1, 3
                            };
        }

        return geometryPairs;
    }

    /** Add a parallel constraint. */
    private int addParallelConstraint(VueEntity entity1,
                                      VueEntity entity2,
                                      boolean allowChangesInSize)
         throws IllegalArgumentException {
        // If either geometry is null, the method skips to the final throw, so nothing is stored.
        ConstraintGeometry geometry1 = getConstraintGeometry(entity1);
        ConstraintGeometry geometry2 = getConstraintGeometry(entity2);
        if (geometry1 != null && geometry2 != null) {
            int type1 = geometry1.getGeometryType();
            int type2 = geometry2.getGeometryType();
            if (!isValidPair(0,
                            type1,
                            type2)) {
                throw new IllegalArgumentException("Unsupported parallel constraint");
            }
            // A parallel constraint is stored with solver type 3 and 1 as the fourth argument,
            // which addCoincidentConstraint names degreesOfFreedom. addPerpendicularConstraint
            // passes the same arguments, so the two differ only in which pairs isValidPair
            // accepts.
            Constraint constraint = new Constraint(
                                         3,
                                         geometry1.getLocation(),
                                         geometry2.getLocation(), 1,
                                         geometry1.getDirection(),
                                         geometry2.getDirection(), allowChangesInSize
                                    );
            constraints.put(new Integer(nextId), constraint);
            // Returns the current id and then advances nextId, so ids run 0, 1, 2 and so on across
            // all constraint types.
            return nextId++;
        }
        throw new IllegalArgumentException("Unsupported parallel constraint");
    }

    /** Add a perpendicular constraint. */
    private int addPerpendicularConstraint(VueEntity entity1,
                                           VueEntity entity2,
                                           boolean allowChangesInSize)
         throws IllegalArgumentException {
        ConstraintGeometry geometry1 = getConstraintGeometry(entity1);
        ConstraintGeometry geometry2 = getConstraintGeometry(entity2);
        if (geometry1 != null && geometry2 != null) {
            int type1 = geometry1.getGeometryType();
            int type2 = geometry2.getGeometryType();
            if (!isValidPair(1,
                            type1,
                            type2)) {
                throw new IllegalArgumentException("Unsupported perpendicular constraint");
            }
            // Same solver type 3 and fourth argument 1 as a parallel constraint.
            Constraint constraint = new Constraint(
                                         3,
                                         geometry1.getLocation(),
                                         geometry2.getLocation(), 1,
                                         geometry1.getDirection(),
                                         geometry2.getDirection(), allowChangesInSize
                                     );
            constraints.put(new Integer(nextId), constraint);
            return nextId++;
        }
        throw new IllegalArgumentException("Unsupported perpendicular constraint");
    }

    /** Add a concentric constraint. */
    private int addConcentricConstraint(VueEntity entity1,
                                         VueEntity entity2,
                                         boolean allowChangesInSize)
         throws IllegalArgumentException {
        ConstraintGeometry geometry1 = getConstraintGeometry(entity1);
        ConstraintGeometry geometry2 = getConstraintGeometry(entity2);
        if (geometry1 != null && geometry2 != null) {
            int type1 = geometry1.getGeometryType();
            int type2 = geometry2.getGeometryType();
            if (!isValidPair(2,
                            type1,
                            type2)) {
                throw new IllegalArgumentException("Unsupported concentric constraint");
            }
            // Every concentric pair becomes solver type 1 with a fourth argument of 1, whatever
            // the kinds. Only coincident constraints choose these values per pair.
            Constraint constraint = new Constraint(
                                         1,
                                         geometry1.getLocation(),
                                         geometry2.getLocation(), 1,
                                         geometry1.getDirection(),
                                         geometry2.getDirection(), allowChangesInSize
                                     );
            constraints.put(new Integer(nextId), constraint);
            return nextId++;
        }
        throw new IllegalArgumentException("Unsupported concentric constraint");
    }

    /** Add a coincident constraint. */
    private int addCoincidentConstraint(VueEntity entity1,
                                         VueEntity entity2,
                                         boolean allowChangesInSize)
         throws IllegalArgumentException {
        ConstraintGeometry geometry1 = getConstraintGeometry(entity1);
        ConstraintGeometry geometry2 = getConstraintGeometry(entity2);
        if (geometry1 != null && geometry2 != null) {
            int type1 = geometry1.getGeometryType();
            int type2 = geometry2.getGeometryType();
            if (!isValidPair(3,
                             type1,
                             type2)) {
                throw new IllegalArgumentException("Unsupported coincident constraint");
            }
            // Maps the accepted pair of kinds to a solver type and degreesOfFreedom. Both start at
            // 3, but every pair accepted above overwrites them.
            boolean isSupported = false;
            int newType = 3;
            int degreesOfFreedom = 3;
            // The blocks do not overlap and together cover every pair isValidPair accepts for type
            // 3, so their order does not matter. A pair added to that table needs a block here
            // too, or the check below throws. Example: kind 4 with kind 1 gives newType 2 and 3
            // degrees of freedom.
            if ((type1 == 1 && type2 == 1) ||
                (type1 == 1 && type2 == 6) ||
                (type1 == 6 && type2 == 1) ||
                (type1 == 7 && type2 == 7)) {
                newType = 0;
                degreesOfFreedom = 3;
                isSupported = true;
            }
            if (type1 == 2 && type2 == 2) {
                newType = 1;
                degreesOfFreedom = 1;
                isSupported = true;
            }
            if (type1 == 4 && type2 == 4) {
                newType = 2;
                degreesOfFreedom = 1;
                isSupported = true;
            }
            if ((type1 == 4 && type2 == 3) ||
                (type2 == 4 && type1 == 3)) {
                newType = 2;
                degreesOfFreedom = 1;
                isSupported = true;
            }
            if ((type1 == 2 && type2 == 1) ||
                (type1 == 1 && type2 == 2)) {
                newType = 1;
                degreesOfFreedom = 3;
                isSupported = true;
            }
            if ((type1 == 4 && type2 == 1) ||
                (type1 == 1 && type2 == 4)) {
                newType = 2;
                degreesOfFreedom = 3;
                isSupported = true;
            }
            if ((type1 == 4 && type2 == 6) ||
                (type1 == 6 && type2 == 4)) {
                newType = 2;
                degreesOfFreedom = 1;
                isSupported = true;
            }
            if (type1 == 6 && type2 == 6) {
                newType = 0;
                degreesOfFreedom = 1;
                isSupported = true;
            }
            if ((type1 == 5 && type2 == 7) ||
                (type1 == 7 && type2 == 5) ||
                (type1 == 2 && type2 == 7) ||
                (type1 == 7 && type2 == 2) ||
                (type1 == 6 && type2 == 7) ||
                (type1 == 7 && type2 == 6)) {
                newType = 1;
                degreesOfFreedom = 3;
                isSupported = true;
            }
            if ((type1 == 4 && type2 == 7) ||
                (type1 == 7 && type2 == 4)) {
                newType = 2;
                degreesOfFreedom = 3;
                isSupported = true;
            }
            if (!isSupported) {
                throw new IllegalArgumentException("Unsupported concentric constraint");
            }
            // Locations and directions reach the Constraint in entity order, the first entity's
            // values before the second's.
            Constraint constraint = new Constraint(
                                         newType,
                                         geometry1.getLocation(),
                                         geometry2.getLocation(), degreesOfFreedom,
                                         geometry1.getDirection(),
                                         geometry2.getDirection(), allowChangesInSize
                                    );
            constraints.put(new Integer(nextId), constraint);
            return nextId++;
        }
        throw new IllegalArgumentException("Unsupported coincident constraint");
    }

}
