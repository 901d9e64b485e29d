package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Class holding the measurements of a mesh.
 */
class MeshMeasurements implements Evaluator {
    /** Geometry to which the measurments belong*/
    private GeometryEntity geometry = null;
    /** Flag to indicate whether the measurements are pending*/
    private boolean pending = true;
    /** Bit flags for the available measurements*/
    private short flags = 0;

    /** Flag to indicate availability of volume measurement*/
    private static final short FLAG_VOLUME = 0x0001;
    /** Flag to indicate availability of edge length/midpoints measurement*/
    private static final short FLAG_EDGE_DATA = 0x0002;
    /** Flag to indicate availability of area measurement*/
    private static final short FLAG_AREA = 0x0004;
    /** Flag to indicate availability of center of gravity measurement*/
    private static final short FLAG_CENTER = 0x0008;
    /** Flag to indicate availability of edge midpoint measurement*/
    private static final short FLAG_EDGE_MIDPOINT = 0x0010;
    /** Flag to indicate availability of edge length measurement*/
    private static final short FLAG_EDGE_LENGTH = 0x0020;
    /** Flag to indicate availability of inertia tensor measurement*/
    private static final short FLAG_INERTIA_TENSOR = 0x0040;
    /** Flag to indicate availability of oriented bounding box measurement*/
    private static final short FLAG_ORIENTED_BOX = 0x0080;
    /** Flag to indicate unavailability of measurements*/
    private static final short FLAG_UNAVAILABLE = 0x1000;

    /**Total area of the selected component*/
    private double area = 0;
    /**Total volume of the selected component*/
    private double volume = 0;
    /**
     * Center of gravity of the selected component
     */
    private PAN_CtlPoint centerOfGravity = null;
    /** Bounding box for the selected component*/
    private PAN_CtlOrientedRange orientedBox = null;
    /** Inertia tensor components (upper triangle)*/
    private double inertiaTensor[] = null;
    /**Array with each index i containing the face area for face ID i+1*/
    private double faceAreas[] = null;
    /**Array with each index i contaning the edge length for edge ID i+1*/
    private double edgeLengths[] = null;
    /**Point array with each index i contaning the edge midpoint for edge ID i+1*/
    private PAN_CtlPoint edgeMidpoints[] = null;

    /**
     * Constructs a new instance of MeshMeasurements class for the given geometry.
     * The new instance is initiated in pending state.
     * @param geometry The geometry on which the measurements are done.
     */
	public MeshMeasurements(GeometryEntity geometry)
	{
		// Measurements start pending, so the accessors throw until readFrom has run.
		this(geometry, true);
	}

	/**
	 * Constructs a new instance of MeshMeasurements class for the given geometry.
	 * @param geometry The geometry on which the measurements are done.
	 * @param pending the status of measurement.
	 */
	public MeshMeasurements(GeometryEntity geometry, boolean pending)
    {
        // pending may start false, which copyWith uses to carry over the source's state.
        this.pending = pending;
        setGeometry(geometry);
    }

    /**
     * This method returns the area of the given topology.
     */
    @Override
    public final double getMinParameter() throws GeometryException, IllegalStateException
    {
    	// isValid() returns the pending flag, so this throws while measurements are still pending
    	// and passes once readFrom has run.
    	if (isValid()) {
    		throw new IllegalStateException("Area not yet availble");
    	}
        if ((flags & FLAG_AREA) != 0) {
            return area;
        }
        else {
            // When the stream reported no measurements, FLAG_UNAVAILABLE makes this return 0; any
            // other missing bit is an error.
            if ((flags & FLAG_UNAVAILABLE) != 0) {
                return 0;
            }
            else {
                throw new GeometryException("Invalid center of gravity");
            }
        }
    }

    /**
     * This method returns the volume of the given topology.
     */
    @Override
    public final double getMaxParameter() throws GeometryException, IllegalStateException
    {
    	if (isValid()) {
    		throw new IllegalStateException("Volume not yet availble");
    	}
        if ((flags & FLAG_VOLUME) != 0) {
            return volume;
        }
        else {
            if ((flags & FLAG_UNAVAILABLE) != 0) {
                return 0;
            }
            else {
                throw new GeometryException("Invalid center of gravity");
            }
        }
    }

    /**
     * This method returns the center of gravity of the volume.
     */
    @Override
    public final PAN_CtlPoint evaluatePoint(PAN_CtlPoint point)
            throws GeometryException, IllegalStateException
    {
    	if (isValid()) {
    		throw new IllegalStateException("Center of gravity not yet availble");
    	}
        if ((flags & FLAG_CENTER) != 0) {
            if (centerOfGravity != null) {
                if (point == null) {
                    point = new PAN_CtlPoint(centerOfGravity);
                }
                else {
                    point.setPoint(centerOfGravity);
                }
            }
            else {
                point = null;
            }
        } else {
            if ((flags & FLAG_UNAVAILABLE) != 0) {
                point = null;
            } else {
                throw new GeometryException("Invalid center of gravity");
            }
        }
        return point;
    }

    @Override
    public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange box)
            throws GeometryException, IllegalStateException
    {
    	if (isValid()) {
    		throw new IllegalStateException("Oriented Bounding box not yet availble");
    	}
        if ((flags & FLAG_ORIENTED_BOX) != 0) {
            if (orientedBox != null) {
                if (box == null) {
                    box = new PAN_CtlOrientedRange(orientedBox);
                }
                else {
                    box.setRange(orientedBox);
                }
            }
            else {
                box = null;
            }
        } else {
            // Unlike the other accessors, an unavailable box yields an empty cleared range instead
            // of null.
            if ((flags & FLAG_UNAVAILABLE) != 0) {
                if (box == null) {
                    box = new PAN_CtlOrientedRange();
                }
                else {
                    box.clear();
                }
            } else {
                throw new GeometryException("Invalid Oriented Bounding Box");
            }
        }
        return box;
    }


    /**
     * This method gets the center of the edge with given id.
     */
    @Override
    public final PAN_CtlPoint getPointAt(int id, PAN_CtlPoint point)
            throws IllegalStateException
    {
    	// Non-pickable geometry is answered by its style before the pending check, so this works
    	// even while pending.
    	if (!getGeometry().isPickable()) {
    		return getGeometry().getStyle().getCurvePointD(id, point);
    	}
        int paramCount = getGeometry().getStyle().getCurveParamCount(id);
        if (isValid()) {
            throw new IllegalStateException("Edge tangent not yet available");
        }
        // Edges with 0 or 2 curve parameters always come from the style; only other edges use the
        // stored midpoints.
        if ((edgeMidpoints != null) && (paramCount != 2) && (paramCount != 0)) {
            try {
                // Edge IDs are 1-based, so edge n is at index n-1; any failure, such as an index
                // outside the array, is logged and yields null.
                id -= 1;
                if (point == null) {
                    point = new PAN_CtlPoint(edgeMidpoints[id]);
                }
                else {
                    point.setPoint(edgeMidpoints[id]);
                }
            }
            catch (Exception ex) {
                Messages.error("Failed to get edge middle", ex);
                point = null;
            }
        }
        else {
            point = getGeometry().getStyle().getCurvePointD(id, point);
        }
        return point;
    }


    /**
     * This method gets the inertia tensor for the given topology.
     */
    @Override
    public final double[][] evaluateGrid(double[][] tensor)
            throws GeometryException, IllegalStateException
    {
    	if (isValid()) {
    		throw new IllegalStateException("Inertia tensor not yet available");
    	}
        if ((flags & FLAG_INERTIA_TENSOR) != 0) {
            // The inertia bit can be set while no tensor was read, in which case null is returned.
            if (inertiaTensor == null) {
                tensor = null;
            }
            else {
                if (tensor == null) {
                    tensor = new double[3][3];
                }
                try {
                    // The packed upper triangle is in row order, [0]=(0,0) [1]=(0,1) [2]=(0,2)
                    // [3]=(1,1) [4]=(1,2) [5]=(2,2), and off-diagonal entries are mirrored so the
                    // result is symmetric.
                    tensor[0][0] = inertiaTensor[0];
                    tensor[1][1] = inertiaTensor[3];
                    tensor[2][2] = inertiaTensor[5];
                    tensor[0][1] = tensor[1][0] = inertiaTensor[1];
                    tensor[0][2] = tensor[2][0] = inertiaTensor[2];
                    tensor[2][1] = tensor[1][2] = inertiaTensor[4];
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    // A caller array smaller than 3x3 is left partly filled and still returned.
                    Messages.error("Failed to get inertia tensor: "
                            + "provided return array size is not consistent",
                                   ex);
                }
            }
        } else {
            if ((flags & FLAG_UNAVAILABLE) != 0) {
                tensor = (double[][]) null;
            } else {
                throw new GeometryException("Invalid tensor");
            }
        }
        return tensor;
    }


    /**
     * This method gets the measure of the entity with the given type and ID.
     */
    @Override
    public final double getValueAt(int type, int id)
    throws IllegalStateException
    {
    	double result;
        // Type 7 reads a face area and type 8 an edge length; any other type is logged and yields
        // 0.
        switch (type) {
        	case 7: result = getFaceArea(id);
        	break;
        	case 8: result = getEdgeLength(id);
        	break;
        	default:
        		Messages.error("Failed to get entity measure: Bad type");
        		result = 0.0;
        }
        return result;
    }



    @Override
    public boolean readFrom(ConvertedInputStream in)
    {
        boolean success = true;
        try {
            // The version is read only to advance the stream; the layout read below does not
            // depend on it.
            in.readInt(); // version

            if (in.readByte() == 1) {
                area = in.readDouble();
                volume = in.readDouble();
                centerOfGravity = new PAN_CtlPoint(in.readDouble(), in.readDouble(), in.readDouble());
                inertiaTensor = new double[6];
                for (int count = 0; count < 6; count++) {
                    inertiaTensor[count] = in.readDouble();
                }
                // The stored flags replace all earlier bits; the oriented-box bit is then set from
                // the box itself, only when the box read is not cleared.
                flags = in.readShort();
                PAN_CtlPoint center = new PAN_CtlPoint();
                PAN_CtlPoint axis[] = {new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()};
                PAN_CtlPoint scale = new PAN_CtlPoint();
                // The stream order is scale, then center, then the three axes, each as x, y, z.
                scale.x = in.readDouble();
                scale.y = in.readDouble();
                scale.z = in.readDouble();
                center.x = in.readDouble();
                center.y = in.readDouble();
                center.z = in.readDouble();
                for (int count = 0; count < 3; count++) {
                    axis[count].x = in.readDouble();
                    axis[count].y = in.readDouble();
                    axis[count].z = in.readDouble();
                }
                orientedBox = new PAN_CtlOrientedRange(center, axis[0], axis[1], axis[2], scale);
	            if (!orientedBox.isCleared()) {
		            flags |= FLAG_ORIENTED_BOX;
	            }
            }
            else {
                // Earlier flag bits are kept; only FLAG_UNAVAILABLE is added.
                flags |= FLAG_UNAVAILABLE;
            }

            if (in.readByte() == 1) {
                int faceCount = in.readInt();
                int edgeCount = in.readInt();
                // sanity check for size of arrays!
                if ((faceCount < 0) || (edgeCount < 0)) {
                    success = false;
                } else {
                // Existing arrays are reused and must match the stream's counts exactly; for
                // example 12 stored face areas with a faceCount of 10 fails the read.
                if ((faceAreas != null) && (faceAreas.length != faceCount)) {
                    success = false;
                } else {
                if ((edgeLengths != null) && (edgeLengths.length
                                              != edgeCount)) {
                    success = false;
                } else {
                if ((edgeMidpoints != null) && (edgeMidpoints.length
                                                != edgeCount)) {
                    success = false;
                }
                }
                }
                }

                // On a size mismatch nothing further is read, so the face and edge records remain
                // unconsumed in the stream.
                if (success) {
                if (faceAreas == null) {
                    faceAreas = new double[faceCount];
                }
                if (edgeLengths == null) {
                    edgeLengths = new double[edgeCount];
                }
                if (edgeMidpoints == null) {
                    edgeMidpoints = new PAN_CtlPoint[edgeCount];
                }
                for (int count = 0; count < faceCount; count++) {
                    // Face areas and edge data are stored as floats and widened to double.
                    faceAreas[count] = in.readFloat();
                }
                for (int count = 0; count < edgeCount; count++) {
                    // An edge record is a byte and a boolean, and a length and midpoint follow
                    // only when both are set; other edges keep prior values, or null and zero in
                    // new arrays.
                    if (in.readByte() == 1) {
                        if (in.readBoolean()) {
                            edgeLengths[count] = in.readFloat();
                            edgeMidpoints[count] = new PAN_CtlPoint();
                            edgeMidpoints[count].x = in.readFloat();
                            edgeMidpoints[count].y = in.readFloat();
                            edgeMidpoints[count].z = in.readFloat();
                        }
                    }
                }
                } else {
                    Messages.error("Failed to restore mesh measurment: " +
                                   "Inconsistent size");
                }
            }
        } catch (IOException ioe) {
            Messages.error("Failed to restore mesh measurement", ioe);
            success = false;
        } finally {
            // pending is cleared even when reading fails, so afterwards the accessors return
            // whatever was read instead of throwing IllegalStateException.
            pending = false;
        }
        return success;
    }




    @Override
    public final boolean isValid()
    {
        return pending;
    }

    final GeometryEntity getGeometry()
    {
        return geometry;
    }

    private void setGeometry(GeometryEntity geometry)
    {
        this.geometry = geometry;
    }


    /**
     * This is a special method which is not part of the Evaluator
     * interface.
     * It allows a measurement to be re-attached to another geometry.
     */
    boolean attachTo(GeometryEntity geometry)
    {
        boolean success = false;
        // A null geometry leaves the current attachment unchanged.
        if (geometry == null) {
            success = false;
        }
        else {
            // The old mesh is detached first so it no longer refers to this measurement.
            if (this.getGeometry() instanceof AbstractMesh) {
                ( (AbstractMesh)this.getGeometry()).setMeasurement(null);
            }
            // The geometry is replaced even when the new one is not an AbstractMesh, and the call
            // then returns false.
            setGeometry(geometry);
            if (geometry instanceof AbstractMesh) {
                success = ( (AbstractMesh) geometry).setMeasurement(this);
            }
        }
        return success;
    }

    void clear()
    {
        // flags, area, volume and pending keep their values here.
        centerOfGravity = null;
        inertiaTensor = null;
        faceAreas = null;
        edgeLengths = null;
        edgeMidpoints = null;
        geometry = null;
        orientedBox = null;
    }

    synchronized void flush()
    {}

    MeshMeasurements copyWith(GeometryEntity geom) throws OutOfMemoryError {
        // The arrays, points and box are shared by reference with the copy, not duplicated, so
        // readFrom filling reused arrays on one instance also changes the other.
        MeshMeasurements copy = new MeshMeasurements(geom, this.pending);
        copy.flags = this.flags;
        copy.area = this.area;
        copy.volume = this.volume;
        copy.centerOfGravity = this.centerOfGravity;
        copy.inertiaTensor = this.inertiaTensor;
        copy.faceAreas = this.faceAreas;
        copy.edgeLengths = this.edgeLengths;
        copy.edgeMidpoints = this.edgeMidpoints;
        copy.orientedBox = this.orientedBox;
        return copy;
    }

    boolean matches(MeshMeasurements match, boolean computeFaceAreas)
    {
        return true;
    }

    @Override
	public boolean equals(Object o) {
    	// Equality depends only on the attached geometry.
    	return o instanceof MeshMeasurements ?
    			this.getGeometry().equals(((MeshMeasurements) o).getGeometry()) :
    				false;
    }

    private final int getFaceCount()
    {
    	return (faceAreas == null) ? 0 : faceAreas.length;
    }

    private final int getEdgeCount()
    {
    	return (edgeLengths == null) ? 0 : edgeLengths.length;
    }


    /**
     * This method returns the area of the given face ID.
     */
    private double getFaceArea(int faceId) throws IllegalStateException
    {
    	if (!getGeometry().isPickable()) {
    		// Non-pickable geometry is treated as a triangle: the area is half the cross-product
    		// length of the two edges from pts[0], e.g. (0,0,0),(2,0,0),(0,3,0) gives |(0,0,6)|/2
    		// = 3.
    		GeomSurface g = (GeomSurface) getGeometry();
    		PAN_CtlPoint[] pts = new PAN_CtlPoint[3];
    		g.transformPoints(faceId, pts, null);
    		pts[1].offset(pts[0]);
    		pts[2].offset(pts[0]);
    		return pts[1].cross(pts[2]).norm() / 2;
    	}

        if (isValid()) {
            throw new IllegalStateException("Edge length is not yet available");
        }
        // Without stored face areas the value comes from the mesh topology.
        if (faceAreas == null) {
        	return ((AbstractMesh) getGeometry()).getTopology().getFaceArea(faceId);
        }

        try {
            return faceAreas[faceId - 1];
        }
        catch (Exception ex) {
            Messages.error("Failed to get face area", ex);
        }
        return 0.0;
    }


    /**
     * This method gets the edge length of the given edge ID.
     */
    private double getEdgeLength(int edgeId) throws IllegalStateException
    {
    	if (!getGeometry().isPickable()) {
    		GeomSurface g = (GeomSurface) getGeometry();
    		// Three edges per face: edge ID e belongs to face (e-1)/3+1 and joins corners e%3 and
    		// (e-1)%3, e.g. e=4 gives face 2 with corners 1 and 0, and e=6 gives face 2 with
    		// corners 0 and 2.
    		int f = (edgeId-1)/3+1;
    		return g.getPoint(g.getIndexBetween(f, edgeId % 3),null).
    		offset(g.getPoint(g.getIndexBetween(f,(edgeId-1) % 3),null)).norm();
    	}

        int paramCount = ((AbstractMesh) this.getGeometry()).getTopology().getCurveParamCount(edgeId);
        if (isValid()) {
            throw new IllegalStateException("Edge length is not yet available");
        }
        // As in getPointAt, edges with 0 or 2 curve parameters are measured by the topology.
        if ( (edgeLengths == null) || (paramCount == 2) || (paramCount == 0)) {
            return ((AbstractMesh) getGeometry()).getTopology().getEdgeLength(edgeId);
        }
        try {
            return edgeLengths[edgeId - 1];
        }
        catch (Exception ex) {
            Messages.error("Failed to get edge length", ex);
        }
        return 0.0;
    }

}
