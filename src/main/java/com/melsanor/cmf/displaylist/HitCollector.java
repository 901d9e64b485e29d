package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.BeginEntityRecord;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.ImageDataRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MatrixRecord;
import com.melsanor.cmf.records.ObjectStyleRecord;
import com.melsanor.cmf.records.OverlayObjectRecord;
import com.melsanor.cmf.records.PathRecord;
import com.melsanor.cmf.records.PointsRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RectRecord;
import com.melsanor.cmf.records.SetHandleRecord;
import com.melsanor.cmf.records.ShortIndexRecord;
import com.melsanor.cmf.records.ShortOpRecord;
import com.melsanor.cmf.records.SymbolsRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.graphics2d.Transform2D;

import java.io.IOException;

/**
 * Hit tests display list records against a query point for {@link HitFinder}.
 *
 * <p>Each visited record is turned into geometry by a {@link GeometryBuilder}, in the record's
 * own coordinates, and the query point (given in the same coordinates) is tested against it:</p>
 * <ul>
 * <li>with a hit mode above 0 the nearest snap point within the radius is taken, among the end
 * points (hit mode bit 1, snapping type 1), the mid points (bit 2, type 2) and the centres (bit
 * 4, type 4);</li>
 * <li>otherwise, or when no snap point is near, a point inside a filled geometry or within the
 * radius of its outline is a hit, at the nearest outline point (snapping type 0);</li>
 * <li>records that give no geometry, such as text and images, are hit when the point lies in
 * their bounds; such a hit has no hit point.</li>
 * </ul>
 * <p>Hit points and geometry are reported in page coordinates, through the transform set with
 * {@link #setTransform(Transform2D)}.</p>
 */
class HitCollector implements RecordVisitor {

    private final DisplayCache cache;
    private final DisplayOptions options;

    /**
     * Not final: toPage replaces the pool and the builder after each hit, so the geometry already
     * returned is not reused.
     */
    private Pan2DGeometryPool pool = new Pan2DGeometryPool();
    private GeometryBuilder builder = new GeometryBuilder(pool);
    /**
     * A pool separate from the builder's, so the edges taken during a test do not disturb the
     * built geometry.
     */
    private final Pan2DGeometryPool edgePool = new Pan2DGeometryPool();
    private final PointNearestVisitor nearest = new PointNearestVisitor();
    /**
     * hitTest copies the caller's point here, so the caller may reuse its own point.
     */
    private final Pan2DPoint query = new Pan2DPoint();

    private LayoutRecord layout = null;
    private boolean filled = false;
    private Thickness thickness = null;
    private Transform2D transform = null;

    private double radius = 0.0;
    private int hitMode = 0;
    private boolean snapPoints = false;

    private Pan2DHitInfo result = null;
    private boolean complete = false;

    // best candidate of the current record
    private double bestDistance;
    /**
     * Coordinates are copied in by setPoint, so the shared scratch point can be offered again.
     */
    private final PAN_CtlPoint bestPoint = new PAN_CtlPoint();
    private int bestType;
    private final PAN_CtlPoint scratch = new PAN_CtlPoint();
    /**
     * Reused for every bounds test to avoid an allocation per record.
     */
    private final PAN_Rectangle bounds = new PAN_Rectangle();

    /**
     * @param cache   display cache giving the fill settings of the layouts
     * @param options display options of the query
     */
    HitCollector(DisplayCache cache, DisplayOptions options) {
        this.cache = cache;
        this.options = options;
    }

    /** Sets the layout of the records visited next; it tells whether their shapes are filled. */
    void setLayout(LayoutRecord layout) {
        this.layout = layout;
        boolean fill = false;
        // Shapes are filled only when the layout's flags B are non-zero, filling is enabled or no
        // options were given, and the cache's setting has a fill. A null layout gives unfilled
        // shapes.
        if (layout != null && layout.getFlagsB() != 0 && (options == null || options.isFillingEnabled())) {
            FillSetting setting = cache.getPointInfo(layout);
            fill = setting != null && setting.hasFill();
        }
        this.filled = fill;
    }

    /** Sets the record-to-page transform, or null when the records are in page coordinates. */
    void setTransform(Transform2D transform) {
        this.transform = transform;
    }

    /** Sets the line thickness of the records visited next, or null for hairlines. */
    void setThickness(Thickness thickness) {
        this.thickness = thickness;
    }

    /**
     * Starts a test of the next visited record.
     *
     * @param point          query point, in record coordinates
     * @param radius         largest distance of a hit, in record coordinates
     * @param hitMode        snap kinds wanted (bits 1 end points, 2 mid points, 4 centres); 0 or
     *                       less for plain hits
     * @param geometryFilter geometry types wanted; records of other types were filtered out before
     * @param snapPoints     true when snapping to geometry rather than to whole entities
     */
    void hitTest(PAN_CtlPoint point, double radius, int hitMode, int geometryFilter, boolean snapPoints) {
        query.setPoint(point);
        // A negative radius is raised to 0, so only exact hits count.
        this.radius = Math.max(radius, 0.0);
        // A negative hit mode counts as 0, which means plain hits only.
        this.hitMode = hitMode > 0 ? hitMode : 0;
        this.snapPoints = snapPoints;
        // Cleared so that a missed record reports null, not the hit of an earlier record.
        this.result = null;
        this.complete = false;
        // The builder takes the fill and thickness now. setLayout and setThickness must therefore
        // come before hitTest to apply to this record.
        builder.configure(filled, thickness, null);
    }

    /** @return the hit of the last visited record, or null if it was missed. */
    Pan2DHitInfo getResult() {
        return result;
    }

    /**
     * @return true when the last hit was direct (the point lies on the geometry or inside a filled
     * one), so records drawn below it cannot be the one meant.
     */
    boolean isComplete() {
        return complete;
    }

    /** Tests the geometry built for the record just visited, or its bounds if there is none. */
    private void collect(MetaRecord rec) {
        Pan2DGeometry geometry = builder.getResult();
        if (geometry == null) {
            collectBounds(rec);
            return;
        }
        // The best candidate starts over for each record.
        bestDistance = Double.MAX_VALUE;
        bestType = -1;
        if (hitMode > 0) {
            findSnapPoint(geometry);
        }
        boolean direct = false;
        // With no snap point inside the radius, the plain hit test runs instead.
        if (bestType < 0) {
            // A point inside a filled shape is its own hit point, at distance 0.
            if (geometry.isFilled() && geometry.contains(query)) {
                bestDistance = 0.0;
                bestPoint.setPoint(query);
                bestType = 0;
                direct = true;
            } else {
                findNearestPoint(geometry, 0);
                // An outline hit is direct only when the outline passes exactly through the point.
                direct = bestType == 0 && bestDistance == 0.0;
            }
        }
        if (bestType < 0) {
            return;
        }
        Pan2DHitInfo hit = new Pan2DHitInfo();
        // The point is copied because bestPoint is overwritten by the next record.
        PAN_CtlPoint at = new PAN_CtlPoint(bestPoint);
        if (transform != null) {
            transform.transform(at, at);
        }
        hit.setHitPoint(at);
        hit.setSnappingType(bestType);
        hit.setGeometry(toPage(geometry));
        result = hit;
        // Snap hits are never direct, so records below a snapped one are still tested.
        complete = direct;
    }

    /** Bounds test for records without geometry: a hit without a hit point. */
    private void collectBounds(MetaRecord rec) {
        PAN_Rectangle box = rec.getBounds(bounds);
        // Visibility is checked only for records without geometry.
        if (box == null || !rec.isVisible()) {
            return;
        }
        double x = query.x;
        double y = query.y;
        // The box is grown by the radius. For x = 10, width 20 and radius 2, hits run from 8 to
        // 32.
        if (x >= box.getX() - radius && x <= box.getX() + box.getWidth() + radius
                && y >= box.getY() - radius && y <= box.getY() + box.getHeight() + radius) {
            Pan2DHitInfo hit = new Pan2DHitInfo();
            hit.setSnappingType(0);
            result = hit;
            // The hit is direct only inside the box itself, not in the radius margin.
            complete = box.contains(x, y);
        }
    }

    /** Keeps the snap point nearest to the query among the kinds wanted by the hit mode. */
    private void findSnapPoint(Pan2DGeometry geometry) {
        switch (geometry.getGeometryType()) {
            case Pan2DGeometry.TYPE_POINT:
                // A point geometry counts as an end point, kind 1.
                offer((PAN_CtlPoint) geometry, 1);
                break;
            case Pan2DGeometry.TYPE_LINE: {
                Pan2DLine line = (Pan2DLine) geometry;
                offerSegment(line.getStartPoint(), line.getEndPoint());
                break;
            }
            case Pan2DGeometry.TYPE_ARC: {
                Pan2DArc arc = (Pan2DArc) geometry;
                offer(arc.getStartPoint(), 1);
                offer(arc.getEndPoint(), 1);
                // An arc's centre is offered as kind 4, like the centre of a polygon.
                offer(arc.getCenter(), 4);
                break;
            }
            case Pan2DGeometry.TYPE_POLY:
            case Pan2DGeometry.TYPE_RECTANGLE:
            case Pan2DGeometry.TYPE_TEXTBBOX: {
                Pan2DPoly poly = (Pan2DPoly) geometry;
                for (int i = 0, n = poly.getNumBoundingGeometries(); i < n; i++) {
                    Pan2DLine edge = (Pan2DLine) poly.getBoundingGeometry(i, edgePool);
                    offerSegment(edge.getStartPoint(), edge.getEndPoint());
                }
                // The centre used is that of the bounding box, and only for closed polygons of at
                // least 3 points. A box at (0, 0) of 10 by 4 gives (5, 2).
                if (poly.isClosed() && poly.npoints > 2) {
                    PAN_Rectangle box = poly.getBounds();
                    scratch.setPoint(box.getX() + box.getWidth() / 2.0, box.getY() + box.getHeight() / 2.0);
                    offer(scratch, 4);
                }
                break;
            }
            case Pan2DGeometry.TYPE_POLYPOLYGON:
                for (int i = 0, n = geometry.getNumBoundingGeometries(); i < n; i++) {
                    Pan2DGeometry piece = geometry.getBoundingGeometry(i, edgePool);
                    // Pieces that are not lines are skipped. A polypolygon has no centre snap.
                    if (piece instanceof Pan2DLine) {
                        Pan2DLine edge = (Pan2DLine) piece;
                        offerSegment(edge.getStartPoint(), edge.getEndPoint());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void offerSegment(PAN_CtlPoint a, PAN_CtlPoint b) {
        offer(a, 1);
        offer(b, 1);
        // The midpoint of (0, 0) and (10, 4) is (5, 2).
        scratch.setPoint((a.x + b.x) / 2.0, (a.y + b.y) / 2.0);
        offer(scratch, 2);
    }

    private void offer(PAN_CtlPoint p, int kind) {
        // Kinds not set in the hit mode, and null points, are not considered.
        if (p == null || (hitMode & kind) == 0) {
            return;
        }
        double d = Math.hypot(p.x - query.x, p.y - query.y);
        // With the strict < a tie keeps the point offered first, so an end point wins over a
        // midpoint at the same distance.
        if (d <= radius && d < bestDistance) {
            bestDistance = d;
            bestPoint.setPoint(p.x, p.y);
            bestType = kind;
        }
    }

    /** Keeps the outline point nearest to the query, within the radius. */
    private void findNearestPoint(Pan2DGeometry geometry, int depth) {
        int type = geometry.getGeometryType();
        if (type == Pan2DGeometry.TYPE_POINT || type == Pan2DGeometry.TYPE_LINE || type == Pan2DGeometry.TYPE_ARC) {
            nearest.setQueryPoint(query);
            // a strictly smaller limit makes the visitor keep only a better point
            double limit = bestType < 0 ? radius + 1e-9 : bestDistance;
            nearest.setLimit(limit);
            // The visitor is shared, so its previous result must be cleared before each call.
            nearest.distance = NearestVisitor.NO_RESULT;
            geometry.accept(nearest);
            if (nearest.isFound()) {
                bestDistance = nearest.getDistance();
                bestPoint.setPoint(nearest.getTargetPoint());
                bestType = 0;
            }
        } else if (depth > 2) {
            if (geometry.isFilled() && geometry.contains(query)) {
                bestDistance = 0.0;
                bestPoint.setPoint(query);
                bestType = 0;
            }
        } else {
            for (int i = 0, n = geometry.getNumBoundingGeometries(); i < n; i++) {
                findNearestPoint(geometry.getBoundingGeometry(i, edgePool), depth + 1);
            }
        }
    }

    /**
     * Maps the built geometry into page coordinates and detaches it from the builder, whose pooled
     * instances are reused by the next record.
     */
    private Pan2DGeometry toPage(Pan2DGeometry geometry) {
        // The new pool and builder must be made before the geometry is returned, so the next
        // record cannot overwrite it.
        pool = new Pan2DGeometryPool();
        builder = new GeometryBuilder(pool);
        if (transform != null) {
            if (geometry instanceof Pan2DPoly) {
                Pan2DPoly poly = (Pan2DPoly) geometry;
                // The transform is applied in place to the geometry that is handed out.
                transform.transform(poly, poly);
            } else if (geometry instanceof Pan2DLine) {
                Pan2DLine line = (Pan2DLine) geometry;
                transform.transform(line.p1, line.p1);
                transform.transform(line.p2, line.p2);
            } else if (geometry instanceof Pan2DPoint) {
                Pan2DPoint point = (Pan2DPoint) geometry;
                transform.transform(point, point);
            } else if (geometry instanceof Pan2DArc) {
                Pan2DArc arc = (Pan2DArc) geometry;
                transform.transform(arc.getCenter(), arc.getCenter());
                transform.transform(arc.getStartPoint(), arc.getStartPoint());
                transform.transform(arc.getEndPoint(), arc.getEndPoint());
                // The axes are vectors, so only the linear part of the transform applies and the
                // translation does not.
                transform.transformRelative(arc.getMajorAxis(), arc.getMajorAxis());
                transform.transformRelative(arc.getMinorAxis(), arc.getMinorAxis());
            }
        }
        // Geometry of any other class is returned untransformed.
        return geometry;
    }

    @Override
    public void visit(LineRecord rec) throws IOException, InterruptedException {
        // Every visit builds first and then tests. A record that builds no geometry falls to the
        // bounds test in collect.
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ArrowLine rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PolygonRecord2 rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PolygonRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(RectRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(EllipticArcRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(EllipseRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ImageRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(MatrixRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ClipRectRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ObjectStyleRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PolyPolygonRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PointsRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(SymbolsRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ShortOpRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ShortIndexRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(BeginEntityRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(IntPairSubRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PushBlockRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PopBlockRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(CompressedDibRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(SetHandleRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(TrueTypeTextRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(TextRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(TextStringRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(OverlayObjectRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(PathRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }

    @Override
    public void visit(ImageDataRecord rec) throws IOException, InterruptedException {
        builder.visit(rec);
        collect(rec);
    }
}
