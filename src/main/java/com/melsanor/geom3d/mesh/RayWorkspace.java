/*
 * Holds the mutable scratch objects that one intersectRay call writes into, so repeated casts
 * reuse the same points, ranges, lists and visit table; each cast overwrites their contents.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.util.ArrayList;

/**
 * Scratch storage reused by VoxelRayCaster to avoid allocation while
 * ray casting.
 */
class RayWorkspace {
    public PAN_CtlPoint[] triangleVertices = new PAN_CtlPoint[] {
        new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()
    };
    public PAN_CtlPoint[] triangleAux = new PAN_CtlPoint[] {
        new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()
    };
    public PAN_CtlPoint[] projectedCorners = new PAN_CtlPoint[] {
        new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()
    };
    /**
     * Entry and exit ray parameters from clipRay; collectCellsBetween also overwrites them while
     * it tests each cell.
     */
    public double[] hitParams = new double[2];
    public IntTriple entryCell = new IntTriple();
    public IntTriple exitCell = new IntTriple();
    public PAN_CtlPoint stepDirection = new PAN_CtlPoint();
    public ArrayList     pendingCells = new ArrayList();
    public PAN_CtlRange cellBounds = new PAN_CtlRange();
    public ArrayList pendingHits = new ArrayList();
    public PAN_CtlPoint edgeA = new PAN_CtlPoint();
    public PAN_CtlPoint edgeB = new PAN_CtlPoint();
    public PAN_CtlPoint faceNormal = new PAN_CtlPoint();
    public PAN_CtlPoint projectedPoint = new PAN_CtlPoint();
    /**
     * One-element out-parameters for the proximity test, holding hit type 7, 8 or 9 and the vertex
     * or edge number.
     */
    public int[] hitType = new int[1];
    public int[] hitIndex = new int[1];
    public PAN_CtlPoint edgeVector = new PAN_CtlPoint();
    public PAN_CtlPoint toPoint = new PAN_CtlPoint();
    public PAN_CtlPoint closestPoint = new PAN_CtlPoint();
    /**
     * One flag per triangle, grown to the triangle count plus one and zeroed at the start of each
     * cast.
     */
    public byte[] visited = null;
    ArrayList hits = new ArrayList();
    ArrayList hitDistances = new ArrayList();
}
