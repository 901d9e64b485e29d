/*
 * Records which points connect to which for line and polygon records, and tracks the smallest
 * corner angle seen in polygons. The caller picks a key with setCurrentKey before visiting.
 * Neighbors are filed in the shared IntHashtable under that key, as a map from each point to a
 * list of its neighboring points. Every other record type is ignored.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PointAdjacency implements RecordVisitor {
    /**
     * Stays at Double.MAX_VALUE until a polygon with at least three points has been visited.
     */
    private double minAngle = Double.MAX_VALUE;
    private IntHashtable pointTable = null;
    /**
     * Starts at -1, so entries are filed under key -1 unless setCurrentKey is called first.
     */
    private int currentKey = -1;

    PointAdjacency(IntHashtable pointTable) {

        this.pointTable = pointTable;
    }

    /**
     * Appends to source's list in the current key's map. Duplicates are kept, so a point shared by
     * two segments gets two entries.
     */
    private void addNeighbor(PAN_CtlPoint source, PAN_CtlPoint neighbor) {

        Map map = mapForKey(currentKey);
        List neighbors = listForPoint(source, map);

        neighbors.add(neighbor);
    }

    /**
     * Creates and stores an empty map on a key's first use, so every later lookup for that key
     * returns the same map.
     */
    private Map mapForKey(int key) {

        Map map = (Map) getPointTable().get(key);

        if (map == null) {
            map = new HashMap();
            getPointTable().put(key, map);
        }
        return map;
    }

    private IntHashtable getPointTable() {

        return pointTable;
    }

    /**
     * The point itself is the map key, so points that compare equal share one list, which is
     * created on first use.
     */
    private List listForPoint(PAN_CtlPoint point, Map map) {

        List list = (List) map.get(point);

        if (list == null) {
            list = new ArrayList();
            map.put(point, list);
        }
        return list;
    }

    void setCurrentKey(int key) {

        currentKey = key;
    }

    double getMinAngle() {

        return minAngle;
    }

    @Override
    public void visit(LineRecord rec) throws IOException, InterruptedException {

        addLineNeighbors(rec.getLine());
    }

    @Override
    public void visit(ArrowLine arrow) throws IOException, InterruptedException {

        addLineNeighbors(arrow.getLine());
    }

    /**
     * A line links its endpoints in both directions: P1 gets P2 and P2 gets P1.
     */
    private void addLineNeighbors(PAN_Line line) {

        PAN_CtlPoint p1 = line.getP1();
        PAN_CtlPoint p2 = line.getP2();

        addNeighbor(p1, p2);
        addNeighbor(p2, p1);
    }

    @Override
    public void visit(PolygonRecord2 rec) throws IOException, InterruptedException {

        addPolygonAngles(rec.getPolygon());
    }

    @Override
    public void visit(PolygonRecord rec) throws IOException, InterruptedException {

        addPolygonAngles(rec.getPolygon());
    }

    /**
     * Only the polygon's two ends get neighbors; interior points only feed minAngle. For points A,
     * B, C and D this adds A to B and D to C, and measures the angles at B and C. Two points are
     * read before the loop, so the polygon needs at least two.
     */
    private void addPolygonAngles(PAN_CtlPolygon pts) {

        final int nPoints = pts.getNumPoints();
        int iPoint = 0;

        PAN_CtlPoint p1 = pts.getPoint(iPoint++);
        PAN_CtlPoint p2 = pts.getPoint(iPoint++);

        addNeighbor(p1, p2);

        while (iPoint < nPoints) {
            PAN_CtlPoint p3 = pts.getPoint(iPoint++);
            final double angle = Util.compute2DAngle(p1, p2, p3);

            // An angle and its complement to 360 describe the same corner, so the smaller one is
            // kept: 270 counts as 90.
            minAngle = Math.min(minAngle, Math.min(angle, 360.0 - angle));
            p1 = p2;
            p2 = p3;
        }

        // After the loop, p1 and p2 are the last two points; with exactly two points this adds the
        // reverse of the first link.
        addNeighbor(p2, p1);
    }

    @Override
    public void visit(com.melsanor.cmf.records.RectRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(EllipticArcRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.EllipseRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ImageRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ClipRectRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.MatrixRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ObjectStyleRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.PolyPolygonRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.PointsRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.SymbolsRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.TextRecord rec) {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.TrueTypeTextRecord rec) {

        // don't care

    }

    @Override
    public void visit(com.melsanor.cmf.records.TextStringRecord rec) throws IOException, InterruptedException {

        // don't care
    }

   @Override
   public void visit(com.melsanor.cmf.records.ShortOpRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ShortIndexRecord rec) throws IOException, InterruptedException {

        // don't care
    }
    @Override
    public void visit(com.melsanor.cmf.records.BeginEntityRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(IntPairSubRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(PushBlockRecord rec) throws IOException, InterruptedException {

       // don't care
    }

    @Override
    public void visit(PopBlockRecord rec) throws IOException, InterruptedException {
  // don't care
    }

    @Override
    public void visit(CompressedDibRecord rec) throws IOException, InterruptedException {
       // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.SetHandleRecord rec) throws IOException, InterruptedException {
       // don't care
    }


	@Override
	public void visit(com.melsanor.cmf.records.OverlayObjectRecord rec) throws IOException, InterruptedException {}

	@Override
	public void visit(com.melsanor.cmf.records.PathRecord rec) throws IOException, InterruptedException {}

	@Override
	public void visit(com.melsanor.cmf.records.ImageDataRecord rec) throws IOException, InterruptedException {}

}
