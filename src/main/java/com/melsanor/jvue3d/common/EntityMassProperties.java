package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.util.GeometryMath;

import java.util.Vector;

class EntityMassProperties implements VueMassProperties {

    // Related vue scene entities and counters.
    private VueEntity[] entities        = null;
    private int solidCount		= 0;
    private int subTypeCount		= 0;
    private int smTypeCount		= 0;
    private int smSubTypeCount          = 0;
    private int faceCount		= 0;
    private int edgeCount		= 0;

    // Density use and units.
    private double defaultDensity	= 0;
    /**
     * The array is ordered {mass unit, length unit}, and 65535 is kept as given.
     */
    private int[] densityUnits		= {65535,
					   65535};
    private int densityUse		= 0;

    // Mesh and sheet metal part logic.
    private int meshLogic		= 1;
    private int sheetLogic		= 2;

    // Errors.
    private int errors			= 0;


    // constructor
    EntityMassProperties(VueEntity[] inputEntities) {
	// Store entities temporarily for counting.
	int count = (inputEntities == null) ? 0 : inputEntities.length;
	// A copy of the array is kept, so later changes to the caller's array do not alter the
	// selection. The counts are fixed at construction.
	entities = (count > 0) ? new VueEntity[count] : null;
	for (int n = 0; n < count; n++) {
	    entities[n] = inputEntities[n];
	}

	// Count the number of bodies, faces, edges, etc.
	countEntities(entities);

    }

    /**
     * Sets the default density.
     *
     * @param defaultDensity the default density
     *
     * @exception IllegalArgumentException if the specified density was less
     * than or equal to 0.
     */
    public void setDefaultDensity(double defaultDensity) {
	// Zero and negative densities are rejected, and the stored default is left unchanged.
	if (defaultDensity <= 0) {
	    Messages.error("Failed to set density: value not vaild");
	    throw new IllegalArgumentException("Density value should be > 0");
	}
	this.defaultDensity = defaultDensity;
    }

    /**
     * Returns the default specified density.
     *
     * @return the default density
     */
    public double getDefaultDensity()  {
	return defaultDensity;
    }

    /**
     * Specifies what density to use - the default or the one associated
     * with an entity - when calculating properties.
     *
     * @param densityUse the mode for density usage
     */
    public void setDensityUse(int densityUse)  {
	this.densityUse = densityUse;
    }


    /**
     * Gets the density use code.
     *
     * @return the value of  densityUse attribute
     */
    public int getDensityUse() {
	return densityUse;
    }


    /**
     * Sets the length unit of measure for output values.
     *
     * @param unit The length unit as defined by the Units class
     */
    public void setLengthUnit(int unit)  {
	setUnit(1, unit);
    }


    /**
     * Returns the length unit for output.
     *
     *
     * @return the unit of the measure.
     */
    public int getLengthUnit() {
	return getUnit(1);
    }

    /**
     * Sets the mass unit of measure for output values.
     *
     * @param unit The mass unit as defined by the Units class
     */
    public void setMassUnit(int unit)  {
	setUnit(2, unit);
    }


    /**
     * Returns the mass unit for output.
     *
     *
     * @return The measure unit.
     */
    public int getMassUnit() {
	return getUnit(2);
    }

    public double getLength() {
	return sumLength(getEntities());
    }

    public double getArea() {
	if (hasNoEntities()) {
	    // There are no related entities.
	    return -1.0;
	}
	return sumArea(getEntities());
    }

    public double getVolume() {
	// allSubTypesMatch is also true when there are no counted solids (0 == 0). So a selection of
	// only faces or edges yields -1 here, although getArea still works for it.
	if (hasNoEntities() || allSubTypesMatch()) {
	    // There are no related entities or
	    // not all bodies can be analysed.
	    return -1.0;
	}
	return sumVolume(getEntities());
    }

    public double getMass() {
	if (hasNoEntities() || allSubTypesMatch()) {
	    // There are no related entities or
	    // not all bodies can be analysed.
	    return -1.0;
	}
	double totalMass = sumMass(getEntities());

	// Report empty or not analysed bodies/parts.
	if ((errors & 0x02) != 0) {
	    addError(1);
	}

	return totalMass;
    }

    /**
     * Gets the centre of gravity for the related entities.
     *
     * @param centerOfGravity
     *        the PAN_CtlPoint object for the resulting center of gravity.
     *
     * @return the return argument.
     */
    public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint centerOfGravity) {
	if (hasNoEntities() || allSubTypesMatch()) {
	    // There are no related entities or
	    // not all bodies can be analysed.
	    return null;
	}

	// Create point if not passed in.
	if (centerOfGravity == null) {
	    centerOfGravity = new PAN_CtlPoint();
	}

	double totalMass = sumCenterOfGravity(getEntities(),
					      centerOfGravity);
	// The accumulated point holds sum(mass·position), so dividing by total mass gives the centre.
	// If no body had positive mass, null is returned and the point passed in is left holding the
	// zero sum.
	return (totalMass > 0.0)? centerOfGravity.scale(1.0/totalMass) : null;
    }

    public PAN_CtlOrientedRange getOrientedBBox()
	throws IllegalStateException, GeometryException {
	Vector bboxes = new Vector();
	PAN_CtlOrientedRange result = new PAN_CtlOrientedRange();
	// Entities of type 7, 8 or 9 log an error and are skipped.
	collectOrientedBBoxes(getEntities(), bboxes);
	// Create the aggregate bounding box of the enclosed list.
	GeometryMath.mergeOrientedRanges(bboxes, result);
	return result;
    }

    public double[] getMomentOfInertia(PAN_CtlPoint[] principalAxes) {
	double[] prinMoments = null;
	double[][] tensor = getInertiaTensor(true);
	if (tensor != null) {
	    double[][] prinAxes = (principalAxes == null) ?
		null : new double[3][3];
	    // prinAxes is allocated only when the caller wants axes back. Existing points in the
	    // caller's array are overwritten in place.
	    prinMoments = 
		GeometryMath.eigenSystem(tensor, prinAxes);
	    if (prinMoments != null && principalAxes != null) {
		for (int n = 0; n < 3; n++) {
		    if (principalAxes[n] == null) {
			principalAxes[n] = new PAN_CtlPoint(prinAxes[n]);
		    } else {
			principalAxes[n].setPoint(prinAxes[n]);
		    }
		}
	    }
	}

	// Report empty or not analysed bodies/parts.
	if ((errors & 0x10) != 0) {
	    addError(32);
	}


	return prinMoments;
    }


    /**
     * Returns the  inertia tensor matrix.
     *
     * @param parallelAxis
     *        <tt>true</tt> to apply the parallel axis theorem,
     *        <tt>false</tt> otherwise.
     *
     * @return the inertia tensor for all associated solid bodies.
     */
    public double[][] getInertiaTensor(boolean parallelAxis) {
	if (hasNoEntities() || allSubTypesMatch()) {
	    // There are no related entities or
	    // not all bodies can be analysed.
	    return null;
	}
	double[][] tensor = new double[3][3];
	// The parallel axis step runs only after a successful sum. A failure in either step makes the
	// whole tensor null.
	if (!sumInertiaTensor(getEntities(), tensor)
	    || (parallelAxis && !applyParallelAxis(tensor))) {
	    Messages.debugMsg("Failed to get inertia tensor");
	    tensor = null;
	}
	return tensor;
    }

    // Private methods.

    private VueEntity[] getEntities() {
	return entities;
    }


    private int[] getDensityUnits() {
	// Units are of the form {mass unit, length unit}.
	return densityUnits;
    }

    private int getUnit(int unitType) {
	// Type 2 selects the mass slot at index 0, and any other type selects the length slot.
	return (unitType == 2) ? getDensityUnits()[0] : getDensityUnits()[1];
    }

    /**
     * Sets the mass or length unit of the density units.
     *
     * @param unit The unit to change to as defined by the Units class
     */
    private void setUnit(int unitType, int unit)  {
	getDensityUnits()[(unitType == 2) ? 0 : 1] = unit;
    }



    /**
     * Computes the sum of length of selected entites.
     *
     * @param someEntities
     *        some selected entities - bodies, parts or entities.
     *
     * @return the sum of the length of entities.
     */
    private double sumLength(VueEntity[] someEntities) {
	double length = 0.0;
	int entityCount = (someEntities == null) ? 0 : someEntities.length;
	for (int n = 0; n < entityCount; n++) {
	    length += entityLength((VueEntityNode)someEntities[n]);
	}
	return length;
    }


    /**
     * Computes the length of a selected entity.
     *
     * @param someEntity an selected entity - body, part or edge.
     *
     * @return the length of the entity.
     */
    private double entityLength(VueEntityNode someEntity) {
	double length = 0.0;
	switch (someEntity.getType()) {
	case 8:
	    if (((VueEntityNode)someEntity.getParent()).isInScene()) {
		GeometryEntity geom = ((VueEntityNode)someEntity.getParent()).
		    getGeometry();
		if (geom == null) {
		    Messages.debugMsg("Failed to get length: Geometry not valid");
		    break;
		}
		// Edge length is read from the parent body's evaluator by the edge ID, then scaled
		// linearly. getMeasure throws IllegalStateException if the geometry is null.
		length = Math.abs(getMeasure(geom).getValueAt(
					    8,
					    someEntity.getID()));
		// Take the absolute value since the direction of integration is of no concern.
		// Apply scaling to get length.
		length *= getEntityScale((VueEntity)someEntity);
	    }
	    break;

	case 4:
	case 7:
	case 9:
	    break;

	default:
	    // Sum up child elements.
	    length = sumLength(getSolids((VueEntity)someEntity));
	    break;
	}
	return length;
    }

    /**
     * Computes the sum of area of selected entites.
     *
     * @param someEntities
     *        selected entities - bodies, parts or entities.
     *
     * @return the sum of the area of entities.
     */
    private double sumArea(VueEntity[] someEntities) {
	double area = 0.0;
	int entityCount = (someEntities == null) ? 0 : someEntities.length;
	for (int n = 0; n < entityCount; n++) {
	    area += entityArea((VueEntityNode)someEntities[n]);
	}
	return area;
    }


    /**
     * Computes the area of selected entites.
     *
     * @param someEntity an selected entity - body, part, face, or edge
     *
     * @return the area of the entity.
     */
    private double entityArea(VueEntityNode someEntity) {
	double area = 0.0;
	Evaluator evaluator = null;
	switch (someEntity.getType()) {
	case 4:
	    // Check if body can be analyzed.
	    if (someEntity.isInScene() && passesLogic(someEntity)) {
		GeometryEntity geom = someEntity.getGeometry();
		if (geom == null) {
		    Messages.debugMsg("Failed to get area: Geometry not valid");
		    break;
		}
		try {
		    // Body area is taken from getMinParameter and scaled by the square of the entity
		    // scale.
		    area = Math.abs(getMeasure(geom).getMinParameter());
		    if (area != 0.0) {
			// Apply scaling to get area.
			double scale = getEntityScale((VueEntity)someEntity);
			area *= scale * scale;
		    }
		} catch (IllegalStateException ex) {
		    Messages.error("Failed to get area: Empty measurement - " + someEntity);
		    addError(4);
		} catch (GeometryException ex) {
		    Messages.error("Failed to get body area: Measurements not valid " + someEntity);
		    addError(4);
		}
	    }
	    break;

	case 7:
	    if (((VueEntityNode)someEntity.getParent()).isInScene()) {
		GeometryEntity geom = ((VueEntityNode)someEntity.getParent()).
		    getGeometry();
		if (geom == null) {
		    Messages.debugMsg("Failed to get face area: Geometry not valid");
		    break;
		}
		try {
		    // Face area is read from the parent body's evaluator by the face ID.
		    area = Math.abs(getMeasure(geom).getValueAt(
		    7,
		    someEntity.getID()));
		    if (area != 0.0) {
			// Apply scaling to get area.
			double scale = getEntityScale((VueEntity)someEntity);
			area *= scale * scale;
		    }
		} catch (IllegalStateException ex) {
		    Messages.debugMsg("Failed to get area (empty measurement): "
				      + someEntity);
		    addError(4);
		}
	    }
	    break;

	case 8:
	case 9:
	    break;

	default:
	    // Child evaluation, sum up.
	    area = sumArea(getSolids((VueEntity)someEntity));
	    break;
	}
	return area;
    }

    /**
     * Computes the sum of volume of selected entites.
     *
     * @param someEntities
     *        selected entities - parts or bodies.
     *
     * @return the sum of the volume of entities.
     */
    private double sumVolume(VueEntity[] someEntities) {
	double volume = 0.0;
	int entityCount = (someEntities == null) ? 0 : someEntities.length;
	for (int n = 0; n < entityCount; n++) {
	    volume += entityVolume((VueEntityNode)someEntities[n]);
	}
	return volume;
    }


    /**
     * Computes the volume of selected entities.
     *
     * @param someEntity an selected entity - body or part
     *
     * @return the volume of the entity.
     */
    private double entityVolume(VueEntityNode someEntity) {
	double volume = 0.0;
	switch (someEntity.getType()) {
	case 4:
	    // Check if body can be analyzed.
	    if (someEntity.isInScene() && passesLogic(someEntity)) {
		GeometryEntity geom = someEntity.getGeometry();
		if (geom == null) {
		    Messages.debugMsg("Failed to get volume: Geoemtry not valid");
		    break;
		}
		try {
		    // Body volume is taken from getMaxParameter and scaled by the cube of the entity
		    // scale.
		    volume = Math.abs(getMeasure(geom).getMaxParameter());
		    // Apply scaling to get volume.
		    double scale = getEntityScale((VueEntity)someEntity);
		    volume *= scale * scale * scale;
		} catch (IllegalStateException ex) {
		    Messages.error("Failed to get volume: Empty measurement");
		    addError(2);
		} catch (GeometryException ex) {
		    Messages.error("Failed to get volume: Measurements not valid");
		    addError(2);
		}
	    }
	    break;

	case 7:
	case 8:
	case 9:
	    break;

	default:
	    // Child evaluation, sum up volume.
	    volume = sumVolume(getSolids((VueEntity)someEntity));
	    break;
	}
	return volume;
    }

    /**
     * Computes the sum of mass of selected entities.
     *
     * @param someEntities
     *        selected entities - parts or bodies.
     *
     * @return the sum of the mass of entities.
     */
    private double sumMass(VueEntity[] someEntities) {
	double mass = 0.0;
	int entityCount = (someEntities == null) ? 0 : someEntities.length;
	for (int n = 0; n < entityCount; n++) {
	    mass += entityMass((VueEntityNode)someEntities[n]);
	}
	return mass;
    }


    /**
     * Computes the mass of selected entites.
     *
     * @param someEntity an selected entity - body or part
     *
     * @return the mass of the entity.
     */
    private double entityMass(VueEntityNode someEntity) {
	double mass = 0.0;
	switch (someEntity.getType()) {
	case 4:
	    // Get volume of body.
	    double volume = 0;
	    // Mass is computed only for bodies with positive volume. Bodies that fail the logic checks
	    // have volume 0 and so add no mass.
	    if (someEntity.isInScene()) {
		volume = entityVolume(someEntity);
	    }
	    if (volume > 0.0) {
		mass = volume * getEffectiveDensity((VueEntity)someEntity);
	    }
	    break;

	case 7:
	case 8:
	case 9:
	    break;

	default:
	    // Sum mass of contained bodies.
	    mass = sumMass(getSolids((VueEntity)someEntity));
	    break;
	}
	return mass;
    }

    /**
     * Gets the centre of gravity for the related entities.
     *
     * @param someEntities
     *        element of entities, designated by either the complete scene,
     *        or by selected nodes.
     *
     * @param centerOfGravity
     *        the PAN_CtlPoint object for the resulting center of gravity.
     *
     * @return the total mass before scaling the center of gravity.
     */
    private double sumCenterOfGravity(VueEntity[] someEntities,
				      PAN_CtlPoint centerOfGravity) {
	double totalMass = 0.0;
	if (centerOfGravity == null) {
	    Messages.debugMsg("Failed to get center of gravity: Return argument is not valid");
	    return totalMass;
	}

	// Create point.
	centerOfGravity.setPoint(0.0, 0.0, 0.0);
	PAN_CtlPoint cog = new PAN_CtlPoint();
	int entityCount = (someEntities == null) ? 0 : someEntities.length;
	for (int n = 0; n < entityCount; n++) {
	    double entityMass = entityCenterOfGravity(
		(VueEntityNode)someEntities[n], cog);
	    if (entityMass > 0.0) {
		totalMass += entityMass;
		// Only bodies with positive mass contribute. cog is reused for each entity because
		// entityCenterOfGravity overwrites it.
		centerOfGravity.translate(cog);
	    }
	}
	return totalMass;
    }

    /**
     * Computes the centre of gravity for a given entity.
     *
     * @param entity
     *        the entity.
     *
     * @param centerOfGravity
     *        the PAN_CtlPoint object for the resulting center of gravity.
     *
     * @return the entity mass before scaling for the center of gravity (i.e mass times center of geometry).
     */
    private double entityCenterOfGravity(VueEntityNode someEntity, PAN_CtlPoint centerOfGravity) {
	double mass = 0.0;
	switch (someEntity.getType()) {
	case 4:
            // Check if body can be analyzed.
	    if (someEntity.isInScene() && passesLogic(someEntity)) {
		GeometryEntity geom = someEntity.getGeometry();

		if (geom == null) {
		    Messages.debugMsg("Failed to get center of gravity: Geometry not valid");
		    break;
		}
		try {
		    // The point must be zeroed, since evaluatePoint writes into the shared point passed in
		    // by the caller.
		    centerOfGravity.setPoint(0.0, 0.0, 0.0);
		    getMeasure(geom).evaluatePoint(centerOfGravity);
		    // This recomputes the volume through entityMass, so a failing volume also raises flag
		    // 2.
		    mass = entityMass(someEntity);
		    // Scale to mass, and translate to this origin.
		    if (mass != 0.0) {
			HMatrix transform
			    = getEntityTransform(someEntity, new HMatrix());
			if (transform != null) {
			    centerOfGravity = transform.transform(
						    centerOfGravity,
						    centerOfGravity);
			}
			// The point is scaled after the transform, giving mass times the global position for
			// the caller to sum.
			centerOfGravity.scale(mass);
		    }
		} catch (IllegalStateException ex) {
		    Messages.error("Failed to get center of gravity: Empty measurement");
		    addError(8);
		} catch (GeometryException ex) {
		    Messages.error("Failed to get center of gravity: Measurements not valid");
		    addError(8);
		}
	    }
	    break;

	case 7:
	case 8:
	case 9:
	    break;

	default:
	    // Sum up mass times distance of child bodies.
	    mass = sumCenterOfGravity(getSolids((VueEntity)someEntity),
				      centerOfGravity);
	    break;
	}
	return mass;
    }

    /**
     * Collects the oriented bounding boxes of the given entities.
     *
     * @param bboxes        
     *        a vector for adding the entities' bounding boxes.
     */
    public void collectOrientedBBoxes(VueEntity[] someEntities, Vector bboxes)
    	throws IllegalStateException, GeometryException {
        int entityCount = (someEntities == null) ? 0 : someEntities.length;
        for (int n = 0; n < entityCount; n++) {
            collectOrientedBBox((VueEntityNode)someEntities[n], bboxes);
        }
    }

    /**
     * Collects the oriented bounding boxes related to an entity.
     *
     * @param someEntity an selected entity - body or part
     */
    public void collectOrientedBBox(VueEntityNode someEntity, Vector bboxes)
    	throws IllegalStateException, GeometryException {
        PAN_CtlOrientedRange obb = new PAN_CtlOrientedRange();
        switch (someEntity.getType()) {
        case 7:
        case 8:
        case 9:
            // Invalid type.
            Messages.error("Failed to get OBB: Entity not valid");
            break;
       
        case 4:
            // Use the bounding range from the evaluator class.
            GeometryEntity geom = someEntity.getGeometry();
            if (geom == null) {
                Messages.debugMsg("Failed to get OBB: Geoemtry not valid");
                break;
            }
            // Get the evaluator for the object.
            Evaluator evaluator = getMeasure(geom);
            // Get the oriented bounding box.
            evaluator.getOrientedRange(obb);
		if (obb != null) {
		    // Transform to the current location.
		    obb.transform(getEntityTransform(someEntity, null));
		    bboxes.addElement(obb);
		}
		break;

	default:
	    // Sum up child elements.
            collectOrientedBBoxes(getSolids((VueEntity)someEntity), bboxes);
	    break;
	}
    }
    
    private boolean sumInertiaTensor(VueEntity[] someEntities, double[][] inertia) {

        if (inertia == null) {
            Messages.debugMsg("Failed to get inertia tensor: Return argument is not valid");
            return false;
        }

        // Reset inertia tensor for summation of body addition.
        for (int i = 0; i < 3; i++) {
        	for (int j = 0; j < 3; j++) {
        		inertia[i][j] = 0;
        	}        	
        }
               
        // Sum all entity body inertia tensors.
        boolean known = false;
        double[][] entInertia = new double[3][3];
        int entityCount = (someEntities == null) ? 0 : someEntities.length;
        for (int n = 0; n < entityCount; n++) {
            VueEntityNode entity = (VueEntityNode)someEntities[n];
        	// entInertia is reused for every entity; each call either fills it or leaves the
        	// summed result untouched.
        	if (entityInertiaTensor(entity, entInertia)) {
                known = true;   
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                		inertia[i][j] += entInertia[i][j];
                    }        	
                }
        	}            	
        }
        return known;
    }
    
    private boolean entityInertiaTensor(VueEntityNode entity, double[][] entInertia) {
        boolean known = false;
        switch (entity.getType()) {
        case 4:
            // Check if body can be analyzed.
            if (entity.isInScene() && passesLogic(entity)) {
                GeometryEntity geom = entity.getGeometry();
                if (geom == null) {
                    Messages.debugMsg("Failed to get inertia tensor: Geometry not valid");
                    break;
                }
                try {
                    // Get the inertia at origin.
                    if ((entInertia
                    		= getMeasure(geom).evaluateGrid(entInertia)) != null
                    		&& transformInertia(entity, entInertia)) {
                    	// Scale to density.
                        GeometryMath.scaleMatrix(getEffectiveDensity((VueEntity)entity),
                            entInertia, entInertia);
                        known = true;
                    }
                } catch (IllegalStateException ex) {
                    Messages.error("Failed to get inertia tensor: Empty measurement");
                    addError(16);
                } catch (GeometryException ex) {
                    Messages.error("Failed to get inertia tensor: Measurements not valid");
                    addError(16);
                }
            }
            break;

        case 7:
        case 8:
        case 9:
            break;

        default:
            // Child evaluation, sum up.
            known = sumInertiaTensor(getSolids((VueEntity)entity), entInertia);
            break;
        }
        return known;
    }
    
    /**
     * Applies the parallel axis theorem to move the inertia tensor
     * to the center of gravity.
     *
     * @param inertiaTensor the inertia tensor to be transformed in place.
     *
     * @return <tt>false</tt> if there is no center of gravity,
     * <tt>true</tt> otherwise.
     */
    private boolean applyParallelAxis(double[][] inertiaTensor) {
        // Squared distance of the center of gravity from the origin.
        double sumMr = 0.0;
        // This calls the public getters, which recompute the centre of gravity and the mass over
        // all entities. getMass can also add error flag 1.
        PAN_CtlPoint cog = getCenterOfGravity(null);
        if (cog == null) {
            return false;
        }		
        
        for (int axis = 0; axis < 3; axis++) {
        	// This is |c|², the squared distance of the centre of gravity from the origin. The
        	// diagonal terms subtract mass times (|c|² − c_i²) and the off-diagonal terms subtract
        	// mass·c_i·c_j.
        	sumMr += cog.coord(axis) * cog.coord(axis);
        }

        double mass = getMass();
        for (int axis = 0; axis < 3; axis++) {
        	// Diagonal terms.
        	inertiaTensor[axis][axis] -= mass * (sumMr - cog.coord(axis) * cog.coord(axis));
        	// Symmetric off diagonal terms.
        	for (int i = axis + 1; i < 3; i++) {
        		// Both halves of the symmetric pair are given the same value, so the tensor stays
        		// symmetric for the eigenvalue solve.
        		inertiaTensor[i][axis] = inertiaTensor[axis][i] -= mass * cog.coord(axis) * cog.coord(i);
        	}        	
        }
        return true;        	
    }
    
    
    /**
     * Transforms the inertia tensor of a body by the body's transform.
     *
     * @param entity the body.
     *
     * @param inertiaTensor the inertia tensor, transformed in place.
     *
     * @return <tt>false</tt> if the tensor could not be transformed,
     * <tt>true</tt> otherwise.
     */
    private boolean transformInertia(VueEntityNode entity, double[][] inertiaTensor) {
        // Body transform relative to root part.
        boolean known = true;
        HMatrix entityTransform = getEntityTransform(entity, new HMatrix());
        if (entityTransform != null && !entityTransform.isIdentity()) {
            try {
                    PAN_CtlPoint scale = entityTransform.getScales();
                    // Only uniform scale can be folded into one volume factor. If x, y and z
                    // scales differ by more than 0.0001 in total, the body's tensor is reported
                    // unknown and is left out of the sum.
                    if (Math.abs(scale.x - scale.y)  + Math.abs(scale.y - scale.z) > 0.0001) {
                        // Non-homogene scaling not supported
                        // for mass properties.
                        Messages.debugMsg("Failed to transform inertia tensor: Non homogene scaling not supported");
                        known = false;
                    } else {
                        // Scaling factor of the volume.
                        double scaleFactor = scale.x * scale.y * scale.z;
            
                        // Rotation part of the transform.
                        double[][] rotation = new double[3][3];
                        for (int r = 0; r < 3; r++) {
                            for (int c = 0; c < 3; c++) {
                                rotation[r][c] = entityTransform.getElement(r, c);
                            }
                        }
                        
                        double entityScale = getEntityScale(entity);
                        // Get the c.o.g of this entity relative to the origin.
                        PAN_CtlPoint translation = new PAN_CtlPoint();
                        double mmt = entityCenterOfGravity(entity, translation);
                        // A massless body keeps its untransformed tensor and still counts as
                        // known. The transform work below is skipped for it.
                        if (mmt == 0) {
                            // Body has no mass.
                            return true;
                        }  
                        // Remove mass from giving the centre of gravity.
                        translation.scale(1/mmt);
                        double[] center = translation.coord();
                        
                        // Outer product of the center of gravity.
                        double[][] T = GeometryMath.outerProduct(center, center, null);
                        // Displace by the translation of the transform.
                        GeometryMath.subtractVectors(center, entityTransform.getTranslation().coord(), center);
                       	                        
                        // Outer product of the displaced center of gravity.
                        double[][] C = GeometryMath.outerProduct(center, center, null);
                        double[] cm = {0.5* (inertiaTensor[1][1] + inertiaTensor[2][2] - inertiaTensor[0][0]),
                                       0.5* (inertiaTensor[0][0] +inertiaTensor[2][2] - inertiaTensor[1][1]),
                                       0.5* (inertiaTensor[0][0] +inertiaTensor[1][1] - inertiaTensor[2][2])};
                        for (int i = 0; i < 3; i++) {
                            inertiaTensor[i][i] = cm[i];
                        }
                        // Rotate to the global axes.  
                        GeometryMath.multiplyMatrices(rotation,inertiaTensor, inertiaTensor);                       
                        // R·I·Rᵀ turns the body-local tensor into global axes. The same rotation
                        // array is passed as both source and target of the transpose.
                        GeometryMath.multiplyMatrices(inertiaTensor,  GeometryMath.transposeMatrix(rotation, rotation), inertiaTensor);                    
                        
                        // Apply scaling and the displacement.
                        GeometryMath.linearCombination(scaleFactor, inertiaTensor,
                                                             entityScale, GeometryMath.subtractMatrices(T, C, T), inertiaTensor);         
                        cm[0] = inertiaTensor[1][1] + inertiaTensor[2][2];
                        // This reverses the diagonal rebuild above. Each moment is the sum of the
                        // other two diagonal entries, so 5, 3 and 2 become 5, 7 and 8 again.
                        cm[1] = inertiaTensor[0][0] + inertiaTensor[2][2];
                        cm[2] = inertiaTensor[0][0] + inertiaTensor[1][1];
                        // Put cm in diagonal.
                        for (int i = 0; i < 3; i++) {
                            inertiaTensor[i][i] = cm[i];
                        }                        
                    }
                } catch (IllegalArgumentException ex) {
                    Messages.debugMsg("Failed to transform inertia tensor", ex);
                    known = false;
                }
        }
        return known;
    }

    /**
     * Gets the solid descendants of an entity.
     * 
     * @param element the entity.
     *
     * @return the solid descendants of the entity.
     */
    private VueEntity[] getSolids(VueEntity element) {
    	return element.getDescendants(new EntityTypeFilter(4));
    }    
    
    /**
     * Gets the density to use.
     *
     * @param entity an selected entity - body.
     *
     * @return the density to use for the body.
     */
    private double getEffectiveDensity(VueEntity entity) {
	double density = 0;
	Double entityDensity;
	switch (getDensityUse()) {
	// Mode 0 gives a density of 1, so mass equals volume.
	case 0:
	    density = 1.0;
	    break;
	case 1:
	    {
	    // From density settings on the body, if valid, else the
		// default density.
		short[] units = (short[]) entity.getEntityAttributes(
				).getEffectiveAttribute(
							VueEntityAttributes.ATTRIB_DENSITY_UNITS);
		// Get the effective density value.
		entityDensity = (units == null || units.length < 2 ||
				 (units[0] & 0xFFFF) == 65535 || (units[1] & 0xFFFF) == 65535) ?
		    null : (Double) entity.getEntityAttributes(
						    ).getEffectiveAttribute(
						    VueEntityAttributes.ATTRIB_DENSITY_VALUE);
		// The body's own density is used only when both stored units are set, that is, not 65535.
		// It is converted from the body's units to the output units; otherwise the default density
		// is used.
		density = (entityDensity == null) ? getDefaultDensity()  :
		    entityDensity.doubleValue() *
		    Units.getConversionFactor(5,
					      getDensityUnits()) /
		    Units.getConversionFactor(5,
					      (new int[]{
					  units[0], units[1]}));
	    }
	    break;
	case 2:
	    density = getDefaultDensity();
	    break;
	default:
	    Messages.error("Failed to get effective entity density: Density use not set properly");
	    density = 1.0;
	}
	return density;
    }

    /**
     * Returns the measure for the evaluator object given its geometry entity.
     *
     * @param geom the geometry entity of which the evaluator is asked for.
     *
     * @exception IllegalStateExeption if the geometry entity is missing or
     * was not streamed yet.
     *
     * @return the measure for the evaluator object.
     */
    private Evaluator getMeasure(GeometryEntity geom)
    throws IllegalStateException {
	// An evaluator is present only once the geometry has been streamed, and this throws otherwise.
	Evaluator eval = ((geom == null) ? null : geom.getMarkup());
	if (eval == null) {
	    throw new IllegalStateException("Geometry still not streamed");
	}
	return eval;
    }

    /**
     * Gets the entity transform for the given entity.
     *
     * @param entity The entity we want the transform for
     *
     * @return the Transform for the given entity
     */
    private final HMatrix getEntityTransform(VueEntity entity, HMatrix toGlobal) {
	return entity.getEntityTransform().getCompleteTransform(toGlobal);
    }

    /**
     * Gets the entity scale for the given entity.
     *
     * @param entity The entity we want the scale for
     *
     * @return the scale factor for the given entity
     */
    private double getEntityScale(VueEntity entity) {
	HMatrix toGlobal = getEntityTransform(entity, null);
	// A missing complete transform counts as scale 1.
	return (toGlobal == null) ? 1:
	    toGlobal.getScale();
    }

    /**
     * Counts the number of bodies, parts, faces and edges.
     *
     * @param someEntities
     *        element of entities, designated by either the complete scene,
     *        or by selected nodes.
     *
     */
    private void countEntities(VueEntity[] someEntities) {
	// Sum up related entities.
	for (int n = 0; someEntities != null && n < someEntities.length; n++) {
	    VueEntityNode node = (VueEntityNode)someEntities[n];
	    // Children are counted even when their parent is not in the scene. Only the node itself is
	    // gated.
	    if (node.isInScene()) {
		// Add related entity.
		switch (node.getType()) {
		case 4:
		    {
			// Skip bodies whose geometry has any of the 0x0F00 flags.
			GeometryEntity geom = node.getGeometry();
			// Bodies whose geometry has any 0x0F00 flag, or no geometry, are not counted, and so
			// they do not affect the all-match checks.
			if (geom != null && (geom.getFlags() & 0x0F00) == 0) {
			    solidCount++;
			    if (hasSubTypeThree(node)) {
				subTypeCount++;
			    }
			    if (hasSheetMetalType((VueEntity)node)) {
				smTypeCount++;
			    }
			    if (isSheetMetalPart(node)) {
				smSubTypeCount++;
			    }
			}
		    }
		    break;

		case 7:
		    faceCount++;
		    break;

		case 8:
		    edgeCount++;
		    break;

		default:
		    break;
		}
	    }

	    // Count the children.
	    if (node.getChildCount() > 0) {
		countEntities(node.getChildren());
	    }
	}
    }

    /**
     * Sets the mesh logic used in the calculation of mass properties.
     * Values other than 0, 1 and 2 are ignored.
     *
     * @param logic an integer with the value of the logic to use
     */
    public void setMeshLogic(int logic) {
	if (isValidLogic(logic)) {
	    meshLogic = logic;
	}
    }

    /**
     * Returns the mesh logic used in the calculation of mass properties.
     *
     * @return an integer with the value of the logic being used
     *
     * @see #setMeshLogic
     */
    public int getMeshLogic() {
	return meshLogic;
    }

    /**
     * Sets the sheet logic used in the calculation of mass properties.
     * Values other than 0, 1 and 2 are ignored.
     *
     * @param logic an integer with the value of the logic to use
     */
    public void setSheetLogic(int logic) {
	if (isValidLogic(logic)) {
	    sheetLogic = logic;
	}
    }

    /**
     * Returns the sheet logic used in the calculation of mass properties.
     *
     * @return an integer with the value of the logic being used
     *
     * @see #setSheetLogic
     */
    public int getSheetLogic() {
	return sheetLogic;
    }

    /**
     * Checks whether the given entity has sheet metal types.
     *
     * @return <tt>true</tt> if the specified entity has sheet metal
     * type,  <tt>false</tt> otherwise.
     */
    private boolean hasSheetMetalType(VueEntity entity) {
	return (entity != null) &&
	    (entity.getSMType() == 2 ||
	     entity.getSMType() == 5);
    }

    /**
     * Checks whether the given entity is of subtype three.
     *
     * @return <tt>true</tt> if the specified entity is of subtype three
     * type,  <tt>false</tt> otherwise.
     */
    private boolean hasSubTypeThree(VueEntity entity) {
	return ((entity != null) && entity.getSubType() ==  3);
    }

    /**
     * Checks for a sheet metal part.
     *
     * @return <tt>true</tt> if the specified entity is a sheet metal part,
     *  <tt>false</tt> otherwise.
     */
    private boolean isSheetMetalPart(VueEntity entity) {
	return hasSubTypeThree(entity) && hasSheetMetalType(entity);
    }

    /**
     * Checks whether the specified entity passes the mesh logic.
     */
    private boolean passesMeshLogic(VueEntity entity) {
	if (hasSheetMetalType(entity)) {
	    // Mode 2 accepts sheet-metal-typed bodies only when every counted solid has that type.
	    // Mode 1 accepts them and mode 0 rejects them. Bodies of other types always pass.
	    if (meshLogic == 2) {
		// Require all body types to be the same.
		return allSmTypesMatch();
	    } else
		return meshLogic == 1;
	} else
	    return true;
    }

    /**
     * Checks whether the specified entity passes the sheet logic.
     */
    private boolean passesSheetLogic(VueEntity entity) {
	if (hasSubTypeThree(entity)) {
	    // This follows the same rule as the mesh logic, but for bodies of subtype 3.
	    if (sheetLogic == 2) {
		// Require all body types to be the same.
		return allSubTypesMatch();
	    } else
		return sheetLogic == 1;
	} else
	    return true;
    }

    /**
     * Checks whether the specified entity passes the sheet
     * and mesh logic.
     */
    private boolean passesLogic(VueEntity entity) {
	return passesSheetLogic(entity) && passesMeshLogic(entity);
    }

    /**
     * Checks whether all counted bodies are of sub-type 3.
     */
    private boolean allSubTypesMatch() {
	// True also when there are no solids at all, since both counts are 0.
	return subTypeCount == solidCount;
    }

    /**
     * Checks whether all counted bodies have a sheet metal type.
     */
    private boolean allSmTypesMatch() {
	return smTypeCount == solidCount;
    }

    /**
     * Checks whether the entity element has no related entities.
     */
    private boolean hasNoEntities() {
	return (solidCount == 0) &&
	    (faceCount == 0) &&
	    (edgeCount == 0);
    }

    /**
     * Checks whether the logic is valid.
     */
    static boolean isValidLogic(int logic) {
	switch (logic) {
	case 0:
	case 1:
	case 2:
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Adds an error value to the running error flags.
     */
    private void addError(int error) {
	// Error values are bit flags combined with OR, so repeated failures of one kind keep a single
	// bit set.
	errors |= error;
    }

    /**
     * Returns the accumulated error flags of the mass properties
     * calculations.
     *
     * @return an integer with the value of the error flags
     */
    public int getErrors() {
	return errors;
    }



}
